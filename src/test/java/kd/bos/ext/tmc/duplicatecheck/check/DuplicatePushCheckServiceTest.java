/*
 * Tests the duplicate-push check itself: occupying within the source amounts, refusing an
 * over-push, returning, and occupying again. It also covers refusals outside a transaction, for
 * mixed target types and for a source locked by another check, and checks that two target types
 * checked at once keep to their own tables. Bills are built with HostExample and sent through
 * push, which rolls back on refusal, so after a refusal the tables must read as before. The class
 * shares the database with the other tests, so each test uses its own source ids.
 */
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
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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

    /**
     * Lists one source's head, entry and detail rows in that order; the head query has no ORDER BY
     * because a single head row per source is expected.
     */
    private static List<String> tables(long sourceId) {
        List<String> all = rows("SELECT FSBILLNO, FTAMOUNT FROM T_CAS_DUPLICATEHEAD WHERE FSBILLID = " + sourceId);
        all.addAll(rows("SELECT FSBILLENTRYID, FTAMOUNT FROM T_CAS_DUPLICATEENTRY WHERE FSBILLID = " + sourceId + " ORDER BY FSBILLENTRYID"));
        all.addAll(rows("SELECT FTBILLENTRYID, FTAMOUNT, FISRETURN FROM T_CAS_DUPLICATEDETAIL WHERE FSBILLID = " + sourceId + " ORDER BY FTBILLENTRYID"));
        return all;
    }

    /**
     * Gives the refusal message; any other exception propagates, and fail throws if the call
     * passes, so the final return is never reached.
     */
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
        // PA-31 has 900 occupied on its head and rows 311 = 600 and 312 = 300, and detail rows 411
        // and 412 with FISRETURN 0.
        List<String> occupied = Arrays.asList("PA-31 | 900", "311 | 600", "312 | 300", "411 | 600 | 0", "412 | 300 | 0");
        assertEquals(occupied, tables(31));

        // 200 more on row 312 would take it from 400 to 500 and the total from 1000 to 1100, and
        // the message is expected to show both changes.
        String refused = refusal(() -> push(OperateEnum.OCCUPY, payBill(42, "PB-42", new long[]{31, 312, 200})));
        assertTrue(refused, refused.startsWith("本次操作将导致源单出现超额下推，操作已被中止 【"));
        assertTrue(refused, refused.contains("PA-31 (1000.0000 --> 1100.0000) ") && refused.contains("PA-31 (400.0000 --> 500.0000) "));
        // The refused push was rolled back, so nothing changed.
        assertEquals(occupied, tables(31));

        push(OperateEnum.RETURN, first);
        // After the return only the detail rows remain, flagged 1; the head and entry rows for
        // source 31 are gone.
        assertEquals(Arrays.asList("411 | 600 | 1", "412 | 300 | 1"), tables(31));
        push(OperateEnum.OCCUPY, first);
        // Occupying PB-41 again restores exactly the first state, with the flags back at 0 and no
        // duplicate rows.
        assertEquals(occupied, tables(31));
    }

    @Test
    public void refusesOutsideTransactionAndSeveralTargetTypes() {
        payApply(32, "PA-32", 100);
        Collection<BillDataInfo> infos = BuildBillInfoBase.getInstance().doBuildBillInfo(
                new DynamicObject[]{payBill(43, "PB-43", new long[]{32, 321, 50}, new long[]{32, 321, 10})}, PAYBILL, OperateEnum.OCCUPY);
        // Built and checked with no transaction open, so the check is expected to refuse with its
        // not-in-a-transaction message.
        assertEquals("操作不在事务中，防重校验失败。", refusal(() -> DuplicatePushCheckService.getInstance().duplicatePushCheck(PAYBILL, infos, OperateEnum.OCCUPY)));
        // Retargeting one info mixes two target types in one call, which the check refuses even
        // inside a transaction.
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
        // The lock is taken by a thread that then ends, so nothing releases it later.
        Thread other = new Thread(() -> MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_cas_payapplybill"));
        other.start();
        other.join();
        assertEquals("其他用户正在进行业务防重校验，请稍后再试。", refusal(() -> push(OperateEnum.OCCUPY, payBill(44, "PB-44", new long[]{33, 331, 10}))));
        // The lock is still held by the other thread, so the check neither released it nor took it
        // over; the same id under another group is a different lock.
        assertEquals(Collections.singletonMap("33", false), MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_cas_payapplybill"));
        assertEquals(Collections.singletonMap("33", true), MutexServiceHelper.batchRequest(ids, "cas_payapplybill", "dup_other"));
    }

    @Test
    public void checksOfTwoTargetTypesAtOnceKeepToTheirOwnTables() throws Exception {
        // Registers a second target type and drops its tables so the test starts with them empty.
        EntityMetadataCache.register(new MainEntityType("ap_paybill", "ap", "ap"));
        for (String table : new String[]{"HEAD", "ENTRY", "DETAIL"}) {
            DB.execute(HostExample.CAS, "DROP TABLE IF EXISTS T_AP_DUPLICATE" + table);
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        CyclicBarrier start = new CyclicBarrier(2);
        try {
            // Ten rounds over ids 60..79: even ids target cas_paybill and odd ids are retargeted
            // to ap_paybill, and both checks start together.
            for (long id = 60; id < 80; id += 2) {
                payApply(id, "PA-" + id, 100);
                payApply(id + 1, "PA-" + (id + 1), 100);
                Collection<BillDataInfo> cas = BuildBillInfoBase.getInstance().doBuildBillInfo(
                        new DynamicObject[]{payBill(id, "PB-" + id, new long[]{id, id * 10 + 1, 50})}, PAYBILL, OperateEnum.OCCUPY);
                Collection<BillDataInfo> ap = BuildBillInfoBase.getInstance().doBuildBillInfo(
                        new DynamicObject[]{payBill(id + 1, "PB-" + (id + 1), new long[]{id + 1, (id + 1) * 10 + 1, 50})}, PAYBILL, OperateEnum.OCCUPY);
                ap.forEach(info -> info.settType("ap_paybill"));
                List<Future<Object>> checks = Arrays.asList(pool.submit(() -> occupy(start, PAYBILL, cas)), pool.submit(() -> occupy(start, "ap_paybill", ap)));
                for (Future<Object> check : checks) {
                    check.get();
                }
            }
        } finally {
            pool.shutdown();
        }
        // Only the ten even-id sources belong in the cas head table, and no row in either table
        // may carry the other target type.
        assertEquals(10, rows("SELECT FSBILLID FROM T_CAS_DUPLICATEHEAD WHERE FSBILLID BETWEEN 60 AND 79").size());
        assertEquals(Collections.emptyList(), rows("SELECT FSBILLID, FTBILLTYPE FROM T_CAS_DUPLICATEHEAD WHERE FSBILLID BETWEEN 60 AND 79 AND FTBILLTYPE <> 'cas_paybill'"));
        assertEquals(Collections.emptyList(), rows("SELECT FSBILLID, FTBILLTYPE FROM T_AP_DUPLICATEHEAD WHERE FTBILLTYPE <> 'ap_paybill'"));
    }

    /**
     * The barrier sits inside the transaction, so both threads hold open transactions before
     * either check runs; a refusal reaches check.get() wrapped in an ExecutionException, which
     * fails the test.
     */
    private static Object occupy(CyclicBarrier start, String targetType, Collection<BillDataInfo> infos) throws Exception {
        try (TXHandle tx = TX.requiresNew()) {
            start.await();
            DuplicatePushCheckService.getInstance().duplicatePushCheck(targetType, infos, OperateEnum.OCCUPY);
        }
        return null;
    }
}
