/*
 * Checks that DuplicateTableRecordServiceEC writes one T_CAS_DUPLICATECHECKTABLE row per created
 * table, whether reached through TableUtil.getTable or called directly with a CommonParam, and
 * that it refuses any other parameter type.
 */
package kd.bos.ext.tmc.duplicatecheck.ec;

import static example.HostExample.PAYBILL;
import static example.HostExample.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import example.HostExample;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.kdtx.common.CommonParam;

public class DuplicateTableRecordServiceECTest {

    @Test
    public void creatingTheTablesRecordsTheHeadTable() {
        HostExample.setUpHost();
        assertEquals("T_CAS_DUPLICATEENTRY", TableUtil.getTable(PAYBILL, TableTypeEnum.ENTRY));
        // Called only for the side effect of creating and recording the head table.
        TableUtil.getTable(PAYBILL, TableTypeEnum.HEAD);
        List<String> recorded = rows("SELECT FTABLE, FCREATER, FCREATDATE FROM T_CAS_DUPLICATECHECKTABLE WHERE FTABLE = 'T_CAS_DUPLICATEHEAD'");
        assertEquals(1, recorded.size());
        // Row text is table | creator | date; 1001 is the user id the stubbed RequestContext gives
        // when tmc.user.id is unset.
        assertTrue(recorded.get(0), recorded.get(0).matches("T_CAS_DUPLICATEHEAD \\| 1001 \\| \\d{4}-\\d\\d-\\d\\d .*"));
    }

    @Test
    public void recordsTheTableWhateverTheServerTimeZone() throws Exception {
        // Cleared first so the count of one holds when the test runs again on the same database.
        DB.execute(HostExample.CAS, "DELETE FROM T_CAS_DUPLICATECHECKTABLE WHERE FTABLE = ?", new Object[]{"T_ZONE_DUPLICATEHEAD"});
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
        try {
            CommonParam param = new CommonParam();
            param.put("tablename", "T_ZONE_DUPLICATEHEAD");
            new DuplicateTableRecordServiceEC().doExecute(param, null);
        } finally {
            // Restored in finally so later tests see the usual zone even if doExecute throws.
            TimeZone.setDefault(zone);
        }
        assertEquals(1, rows("SELECT FTABLE FROM T_CAS_DUPLICATECHECKTABLE WHERE FTABLE = 'T_ZONE_DUPLICATEHEAD'").size());
    }

    @Test(expected = KDException.class)
    public void paramThatIsNotCommonParamIsRefused() throws Exception {
        new DuplicateTableRecordServiceEC().doExecute("T_CAS_DUPLICATEHEAD", null);
    }
}
