/*
 * Checks the duplicate-check rules: which bills DealHeadTable.checkAmount reports for their stored
 * head amounts, and when DuplicateCheckUtil says to occupy, return or delete zero rows. Only the
 * first test touches the database, inserting head rows after HostExample.setUpHost; the others
 * pass in-memory maps and sets.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import static example.HostExample.PAYBILL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import example.HostExample;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public class DuplicateRulesTest {

    /**
     * Source and target ids share one number and the entry id is 1, which is why the occupy test
     * keys the old amount "61!1".
     */
    private static BillDataInfo info(long sId, boolean useABS) {
        BillDataInfo info = new BillDataInfo();
        info.setsId(sId);
        info.settId(sId);
        info.settEntryId(1L);
        info.setsBillNo("S" + sId);
        info.settPusedAmount(new BigDecimal("50"));
        info.setUseABS(useABS);
        return info;
    }

    private static Set<Boolean> flags(Boolean... flags) {
        return new HashSet<>(Arrays.asList(flags));
    }

    /**
     * Passes only when the call throws KDBizException; a normal return fails with "passed", and
     * any other exception ends the test as an error.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("passed");
        } catch (KDBizException expected) {
        }
    }

    @Test
    public void headComparesBySignUnlessAbsoluteIsAsked() {
        HostExample.setUpHost();
        String table = TableUtil.getTable(PAYBILL, TableTypeEnum.HEAD);
        // Each row is {id, FSAMOUNT, FTAMOUNT}. Rows 54 and 55 hold the same 5 and -6 and differ
        // only in useABS, and only 55, which asks for absolute values, is expected among the
        // invalid bills. The negative-source rows 51 and 53 are expected there too.
        long[][] amounts = {{51, -2, -3}, {53, -2, 1}, {54, 5, -6}, {55, 5, -6}};
        for (long[] a : amounts) {
            DB.execute(HostExample.CAS, "INSERT INTO " + table + " (FID, FSBILLNO, FSBILLID, FSAMOUNT, FTAMOUNT) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{a[0], "S" + a[0], a[0], a[1], a[2]});
        }
        Set<String> invalid = new DealHeadTable(PAYBILL).checkAmount(PAYBILL,
                Arrays.asList(info(51, false), info(53, false), info(54, false), info(55, true))).getInValiadInfos();
        // TreeSets make the check order-free; each message is the bill number, then both amounts
        // at four decimals, then a trailing space.
        assertEquals(new TreeSet<>(Arrays.asList("S51 (-2.0000 --> -3.0000) ", "S53 (-2.0000 --> 1.0000) ", "S55 (5.0000 --> -6.0000) ")), new TreeSet<>(invalid));
    }

    @Test
    public void occupyIsNeededUnlessAmountAndStatusAreUnchanged() {
        BillDataInfo info = info(61, false);
        assertTrue(DuplicateCheckUtil.isNeedOccupy(info, Collections.emptyMap(), Collections.emptyMap(), OperateEnum.OCCUPY));
        Map<Long, Set<Boolean>> occupied = Collections.singletonMap(61L, flags(false));
        Map<String, BigDecimal> old = Collections.singletonMap("61!1", new BigDecimal("50.0000"));
        // Expected false though 50.0000 and the bill's 50 differ in scale, so scale alone must not
        // count as a change.
        assertFalse(DuplicateCheckUtil.isNeedOccupy(info, occupied, old, OperateEnum.OCCUPY));
        assertTrue(DuplicateCheckUtil.isNeedOccupy(info, Collections.singletonMap(61L, flags(true)), old, OperateEnum.OCCUPY));
        // The calls above leave the stored old amount on the info.
        assertEquals(0, new BigDecimal("50").compareTo(info.getOldtPusedAmount()));
        refused(() -> DuplicateCheckUtil.isNeedOccupy(info, Collections.singletonMap(61L, flags(true, false)), old, OperateEnum.OCCUPY));
    }

    @Test
    public void returnIsNeededOnlyForUnreturnedDetails() {
        BillDataInfo info = info(62, false);
        assertFalse(DuplicateCheckUtil.isNeedReturn(info, Collections.emptyMap()));
        assertTrue(DuplicateCheckUtil.isNeedReturn(info, Collections.singletonMap(62L, flags(false))));
        refused(() -> DuplicateCheckUtil.isNeedReturn(info, Collections.singletonMap(62L, flags(true, false))));
    }

    @Test
    public void zeroRowsAreDeletedOnlyWhenAllDetailsAreReturned() {
        BillDataInfo info = info(63, false);
        assertTrue(DuplicateCheckUtil.IsZeroDelete(info, flags(true)));
        assertFalse(DuplicateCheckUtil.IsZeroDelete(info, flags(true, false)));
        refused(() -> DuplicateCheckUtil.IsZeroDelete(info, null));
    }
}
