package kd.bos.ext.tmc.duplicatecheck.check;

import static example.HostExample.PAYBILL;
import static example.HostExample.payApply;
import static example.HostExample.payBill;
import static example.HostExample.push;
import static example.HostExample.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoBase;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;

public class DuplicatePushCheckServiceTest {

    @BeforeClass
    public static void host() {
        HostExample.setUpHost();
    }

    private static List<String> tables(long sourceId) {
        List<String> all = rows("SELECT FSBILLNO, FTAMOUNT FROM T_CAS_DUPLICATEHEAD WHERE FSBILLID = " + sourceId);
        all.addAll(rows("SELECT FSBILLENTRYID, FTAMOUNT FROM T_CAS_DUPLICATEENTRY WHERE FSBILLID = " + sourceId + " ORDER BY FSBILLENTRYID"));
        all.addAll(rows("SELECT FTBILLENTRYID, FTAMOUNT, FISRETURN FROM T_CAS_DUPLICATEDETAIL WHERE FSBILLID = " + sourceId + " ORDER BY FTBILLENTRYID"));
        return all;
    }

    private static String refusal(Runnable call) {
        try {
            call.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("the check passed");
        return null;
    }

    @Test
    public void occupiesWithinSourceAmountRefusesOverPushAndReturns() {
        payApply(31, "PA-31", 600, 400);
        DynamicObject first = payBill(41, "PB-41", new long[]{31, 311, 600}, new long[]{31, 312, 300});
        push(OperateEnum.OCCUPY, first);
        List<String> occupied = Arrays.asList("PA-31 | 900", "311 | 600", "312 | 300", "411 | 600 | 0", "412 | 300 | 0");
        assertEquals(occupied, tables(31));

        String refused = refusal(() -> push(OperateEnum.OCCUPY, payBill(42, "PB-42", new long[]{31, 312, 200})));
        assertTrue(refused, refused.startsWith("本次操作将导致源单出现超额下推，操作已被中止 【"));
        assertTrue(refused, refused.contains("PA-31 (1000.0000 --> 1100.0000) ") && refused.contains("PA-31 (400.0000 --> 500.0000) "));
        assertEquals(occupied, tables(31));

        push(OperateEnum.RETURN, first);
        assertEquals(Arrays.asList("411 | 600 | 1", "412 | 300 | 1"), tables(31));
        push(OperateEnum.OCCUPY, first);
        assertEquals(occupied, tables(31));
    }

    @Test
    public void refusesOutsideTransactionAndSeveralTargetTypes() {
        payApply(32, "PA-32", 100);
        Collection<BillDataInfo> infos = BuildBillInfoBase.getInstance().doBuildBillInfo(
                new DynamicObject[]{payBill(43, "PB-43", new long[]{32, 321, 50}, new long[]{32, 321, 10})}, PAYBILL, OperateEnum.OCCUPY);
        assertEquals("操作不在事务中，防重校验失败。", refusal(() -> DuplicatePushCheckService.getInstance().duplicatePushCheck(PAYBILL, infos, OperateEnum.OCCUPY)));
        infos.iterator().next().settType("cas_recbill");
        try (TXHandle tx = TX.requiresNew()) {
            assertEquals("防重校验不能一次传递多个目标单类型，防重检验失败。",
                    refusal(() -> DuplicatePushCheckService.getInstance().duplicatePushCheck(PAYBILL, infos, OperateEnum.OCCUPY)));
            tx.markRollback();
        }
    }

    @Test
    public void sourceLockedByAnotherCheckIsRefusedAndKeptForIt() throws Exception {
        payApply(33, "PA-33", 100);
        List<String> ids = Collections.singletonList("33");
        Thread other = new Thread(() -> MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_cas_payapplybill"));
        other.start();
        other.join();
        assertEquals("其他用户正在进行业务防重校验，请稍后再试。", refusal(() -> push(OperateEnum.OCCUPY, payBill(44, "PB-44", new long[]{33, 331, 10}))));
        assertEquals(Collections.singletonMap("33", false), MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_cas_payapplybill"));
        assertEquals(Collections.singletonMap("33", true), MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_other"));
    }
}
