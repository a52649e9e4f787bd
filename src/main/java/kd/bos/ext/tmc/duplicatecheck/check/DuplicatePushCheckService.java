/*
 * Checks that bills pushed to one target bill type do not push more than their source allows. It
 * validates the input, then, inside the caller's transaction, has the head, entry and detail table
 * handlers write their records, clear zeroed records on a return, and compare source and target
 * amounts. The three handlers are held per thread for one call and are walked in head, entry,
 * detail order by every step. Failures surface as KDBizException. The finally block releases the
 * bills' mutex and clears the thread-local on every path past the first guard.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.pojo.TableSaveSql;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DuplicatePushCheckService implements IDuplicatePushCheck {
    private static final Log logger = LogFactory.getLog(DuplicatePushCheckService.class);
    // Each thread's own tables, so calls for other target bill types at the same time never swap them.
    private static final ThreadLocal<List<IDealTable>> tables = new ThreadLocal<>();

    /**
     * Holder class. The JVM runs its initialiser once, on the first getInstance call, and
     * class-initialisation rules stop racing threads from building a second instance.
     */
    static class Singleton {
        private static DuplicatePushCheckService instance = new DuplicatePushCheckService();
    }

    public static DuplicatePushCheckService getInstance() {
        return Singleton.instance;
    }

    @Override
    public void duplicatePushCheck(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        // Null or empty bills, or a null operate, return at once, before validation and before the
        // finally block. A null targetBillType is not caught here.
        if (billDataInfos == null || billDataInfos.size() == 0 || operate == null) return;
        try {
            logger.info("duplicatePushCheck:begin duplicatePushCheck." + RequestContext.get().getTraceId());
            //入参validate
            DuplicateCheckUtil.valiadCheck(billDataInfos);

            logger.info("duplicatePushCheck:begin saveAndCheck.");
            // This list order is the order in which dealTables, doZeroDelete and checkAmount visit
            // the handlers. Rows are written head first and detail last.
            tables.set(Arrays.asList(new DealHeadTable(targetBillType), new DealEntryTable(targetBillType), new DealDetailTable(targetBillType)));
            doCheck(targetBillType, billDataInfos, operate);
            logger.info("duplicatePushCheck:end duplicatePushCheck.");
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other exception is logged and replaced by a generic message that carries only
            // the trace id, for finding the log entry.
            logger.error("duplicatePushCheck:" + ex);
            throw new KDBizException(String.format(ResManager.loadKDString("防重校验发生异常，请联系管理员查看日志[traceId:%1$s]。", "DuplicatePushCheckService_2", "bos-ext-tmc", new Object[0]), RequestContext.get().getTraceId()));
        } finally {
            //释放锁
            DuplicateCheckUtil.releaseTMutex(billDataInfos);
            // Clearing the thread-local stops a pooled thread from carrying this call's handlers
            // into a later call.
            tables.remove();
        }
    }

    /**
     * 执行防重校验。
     */
    private void doCheck(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        DuplicateCheckResult checkResult = new DuplicateCheckResult();
        // The transaction test comes before any write. Outside a transaction, nothing is written
        // and the call fails at once.
        boolean isInTX = TX.inTX();
        if (isInTX) {
            //源头单写入防重表记录。
            dealTables(targetBillType, billDataInfos, operate);
            //清零删除。
            doZeroDelete(targetBillType, billDataInfos, operate);
            //执行校验。
            checkResult = checkAmount(targetBillType, billDataInfos);
            // Writing, zero-deleting and checking all run in one transaction, so the amount check
            // sees the rows just written. Any invalid entry fails the whole call with the merged
            // message.
            if (checkResult.getInValiadInfos().size() > 0) {
                throw new KDBizException(checkResult.getErrMsg());
            }
        } else {
            //不在事务中。
            throw new KDBizException(ResManager.loadKDString("操作不在事务中，防重校验失败。", "DuplicatePushCheckService_1", "bos-ext-tmc", new Object[0]));
        }
    }

    /**
     * 处理表。
     */
    private void dealTables(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        // The detail infos are computed once, with the flag false, and the same collection is
        // passed to all three handlers.
        Collection<DetailTableDataInfo> detailTableInfos = new DealDetailTable(targetBillType).getDetailTableInfos(false, targetBillType, billDataInfos, operate);

        tables.get().forEach(e -> saveTable(targetBillType, e.dealTable(targetBillType, billDataInfos, operate, detailTableInfos)));
    }

    /**
     * 保存表数据。
     */
    private void saveTable(String targetBillType, TableSaveSql tableSaveSqls) {
        // The size test is on the values map, not on its lists. Empty row lists still reach
        // SqlUtil.saveTableBatch, which skips them.
        if (tableSaveSqls == null || tableSaveSqls.getStrValues() == null || tableSaveSqls.getStrValues().size() <= 0) {
            return;
        }
        // Each statement is paired with the parameter rows stored under the same key in the values
        // map.
        tableSaveSqls.getStrSqls().forEach((key, value) -> SqlUtil.saveTableBatch(targetBillType, value, tableSaveSqls.getStrValues().get(key)));
    }

    /**
     * 源头单，目标单，下推金额核对
     */
    private DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
        logger.info("duplicatePushCheck:begin checkAmount.");
        List<DuplicateCheckResult> checkResults = new ArrayList<>(16);
        // One result is collected per handler in list order, then merged into a single result
        // whose invalid infos decide failure.
        tables.get().forEach(e -> checkResults.add(e.checkAmount(targetBillType, billDataInfos)));
        return DuplicateCheckUtil.mergeCheckResult(checkResults);
    }

    private void doZeroDelete(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        logger.info("duplicatePushCheck:begin doZeroDelete.");
        // Unlike dealTables, this passes true. The detail infos are built for every operate, but
        // only RETURN goes on to write zero-delete SQL.
        Collection<DetailTableDataInfo> detailTableInfos = new DealDetailTable(targetBillType).getDetailTableInfos(true, targetBillType, billDataInfos, operate);
        if (operate == OperateEnum.RETURN) {
            tables.get().forEach(e -> saveTable(targetBillType, e.doZeroDelete(targetBillType, billDataInfos, operate, detailTableInfos)));
        }
    }
}
