/*
 * Tests building the duplicate-check data: how settings are read and merged, that concurrent reads
 * of code settings stay whole, what each pushed target row produces, and when building gives
 * nothing or refuses. Every test shares the database and static state set up once by
 * HostExample.setUpHost, so each one uses its own bill ids. Tests that switch the head setting on
 * switch it off again in finally, so the other tests see only the entry setting.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import static example.HostExample.PAYAPPLY;
import static example.HostExample.PAYBILL;
import static example.HostExample.payApply;
import static example.HostExample.payBill;
import static example.HostExample.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetCode;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildBillInfoBaseTest {
    /**
     * Key of the entry-level setting: source type, source entry, source amount field, target type,
     * target entry, target amount field, source id field, source entry id field and version,
     * separated by "!".
     */
    private static final String ENTRY_SET = "cas_payapplybill!cas_payinfo!entry_payeeamount!cas_paybill!entry!e_payableamt!e_sourcebillid!e_sourcebillentryid!1";

    /**
     * Runs once for the class, so the tests depend on not reusing each other's ids.
     */
    @BeforeClass
    public static void host() {
        HostExample.setUpHost();
    }

    private static Collection<BillDataInfo> build(OperateEnum operate, DynamicObject... paybills) {
        return BuildBillInfoBase.getInstance().doBuildBillInfo(paybills, PAYBILL, operate);
    }

    @Test
    public void settingsMergeCodeAndTableRows() {
        HostExample.setHeadSetting(true);
        try {
            Map<String, DuplicateSetInfo> sets = DuplicateSetUtil.getDuplicateSetInfo(PAYAPPLY, PAYBILL);
            assertEquals(2, sets.size());
            assertEquals("e_sourcebillentryid", sets.get(ENTRY_SET).gettsEntryidField());
            // The blank entry-id field written by setHeadSetting reads back as "" and appears as
            // "-" in the key.
            assertEquals("", sets.get("cas_payapplybill!head!payeeamount!cas_paybill!head!actpayamt!sourcebillid!-!2").gettsEntryidField());
            assertNull(DuplicateSetUtil.getDuplicateSetInfo("cas_recbill", PAYBILL));
        } finally {
            HostExample.setHeadSetting(false);
        }
    }

    @Test
    public void codeSettingsStayWholeWhenThreadsReadThemAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Map<String, DuplicateSetInfo>>> reads = new ArrayList<>();
            // 2000 reads from 4 threads raise the chance of overlap, and every read must still see
            // both settings; a map read while half filled would show fewer.
            for (int i = 0; i < 2000; i++) {
                reads.add(pool.submit(() -> DuplicateSetCode.getInstance().getDuplicateSetInfo("bei_intelrec", "cas_recbill")));
            }
            for (Future<Map<String, DuplicateSetInfo>> read : reads) {
                assertEquals(2, read.get().size());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void buildsOneInfoPerPushedTargetRow() {
        payApply(11, "PA-11", 600, 400);
        // Row 213 names source bill 99, for which no application was saved, so only rows 211 and
        // 212 match PA-11.
        DynamicObject paybill = payBill(21, "PB-21", new long[]{11, 111, 600}, new long[]{11, 112, 300}, new long[]{99, 991, 50});
        List<BillDataInfo> infos = new ArrayList<>(build(OperateEnum.OCCUPY, paybill));
        assertEquals(3, infos.size());
        assertNull(infos.get(2)); // the row pushed from another source bill
        BillDataInfo second = infos.get(1);
        // The second info links source row 112 (400 of a 1000 total) to target row 212, which
        // pushes 300.
        assertEquals(Arrays.asList(11L, 112L, 21L, 212L), Arrays.asList(second.getsId(), second.getsEntryId(), second.gettId(), second.gettEntryId()));
        assertEquals(0, new BigDecimal("300").compareTo(second.gettPusedAmount()));
        assertEquals(0, new BigDecimal("400").compareTo(second.getsPushAmount()));
        assertEquals(0, new BigDecimal("1000").compareTo(second.getsTotalAmount()));
        assertEquals(ENTRY_SET, second.getDuplicateSetNumber());
        // A return gives the first row's 600 as -600.
        assertEquals(0, new BigDecimal("-600").compareTo(build(OperateEnum.RETURN, paybill).iterator().next().gettPusedAmount()));
    }

    @Test
    public void billsWithoutSourceOrInNoCheckConfigGiveNothing() {
        payApply(12, "PA-12", 100);
        // A bill with no rows and no head source gives an empty collection, not nulls.
        assertTrue(build(OperateEnum.OCCUPY, payBill(22, "PB-22")).isEmpty());
        DynamicObject config = HostExample.bill("cas_extend_config", 1, "cfg");
        config.set("number", "fi.cas.model.nocheckrelation");
        // The configured pair is wrapped in spaces and written in capitals, and the build is still
        // expected to skip it.
        config.set("configvalue", " cas_recbill!cas_paybill,CAS_PAYAPPLYBILL!cas_paybill ");
        BusinessDataServiceHelper.save(config);
        try {
            assertTrue(build(OperateEnum.OCCUPY, payBill(23, "PB-23", new long[]{12, 121, 100})).isEmpty());
        } finally {
            config.set("configvalue", "");
        }
    }

    @Test
    public void sourcePushedBeforeUnderAnotherSettingIsRefused() {
        payApply(13, "PA-13", 500);
        // PA-13 is first occupied through the entry setting: 200 of 500 on row 131.
        push(OperateEnum.OCCUPY, payBill(24, "PB-24", new long[]{13, 131, 200}));
        DynamicObject byHead = payBill(25, "PB-25");
        byHead.set("sourcebillid", 13L);
        HostExample.setHeadSetting(true);
        try {
            build(OperateEnum.OCCUPY, byHead);
            fail("a push under another setting passed");
        } catch (KDBizException e) {
            // The refusal names both the target bill (PB-25) and the source bill (PA-13).
            assertTrue(e.getMessage(), e.getMessage().startsWith("目标单(PB-25)对应源单(PA-13)已经下推过"));
        } finally {
            HostExample.setHeadSetting(false);
        }
    }

    @Test
    public void singleStreamPayBillKeepsOnlyFeeSettings() {
        // Two head settings with the payment bill as their own source, one on fee and one on
        // dpamt, differing only in the amount field.
        DuplicateSetInfo fee = DuplicateSetUtil.buildDuplicateSetInfo("cas_paybill", "head", "fee", "fee", PAYBILL, "head", "actpayamt", 1, "", "head", "sourcebillid", "head", "sourcebilltype", false, "");
        DuplicateSetInfo amount = DuplicateSetUtil.buildDuplicateSetInfo("cas_paybill", "head", "dpamt", "dpamt", PAYBILL, "head", "actpayamt", 1, "", "head", "sourcebillid", "head", "sourcebilltype", false, "");
        java.util.Set<DuplicateSetInfo> both = new java.util.HashSet<>(Arrays.asList(fee, amount));
        DynamicObject paybill = HostExample.bill(PAYBILL, 26, "PB-26");
        paybill.set("singlestream", true);
        // singlestream true keeps only the fee setting and false only the dpamt one, while a bill
        // of another type keeps both.
        assertEquals(java.util.Collections.singleton(fee), SpecialCondition.getInstance().fitSetInfos(paybill, both));
        paybill.set("singlestream", false);
        assertEquals(java.util.Collections.singleton(amount), SpecialCondition.getInstance().fitSetInfos(paybill, both));
        assertEquals(both, SpecialCondition.getInstance().fitSetInfos(HostExample.bill(PAYAPPLY, 14, "PA-14"), both));
    }
}
