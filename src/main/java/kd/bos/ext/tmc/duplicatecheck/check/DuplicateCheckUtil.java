/*
 * Shared helpers for the duplicate-check flow: they validate a batch, take and release
 * per-source-bill locks, decide from detail-table return flags whether a target bill must be
 * returned or occupied, and merge check results. valiadCheck is called before any table work, and
 * releaseTMutex undoes the locks that checkMutex took, grouped and keyed the same way.
 * isNeedOccupy stores the previous amount on the bill, which the table classes later use to
 * compute the update delta.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;

public class DuplicateCheckUtil {
    private static final String MUTEX_KEY = "dup_";

    /**
     * 校验目标单类型是否唯一，并获取源单锁
     */
    public static void valiadCheck(Collection<BillDataInfo> billDataInfos) {
        // The type check runs first, so a batch with mixed target types fails before any lock is
        // requested.
        checkTBillType(billDataInfos);
        checkMutex(billDataInfos);
    }

    private static void checkTBillType(Collection<BillDataInfo> billDataInfos) {
        // Groups by target bill type; more than one key means mixed types, while an empty batch
        // passes.
        Map<String, Set<String>> tbills = billDataInfos.stream().filter(bill -> bill != null)
                .collect(Collectors.groupingBy(info -> info.gettType(), Collectors.mapping(bill -> bill.gettId().toString(), Collectors.toSet())));
        if (tbills.size() > 1) {
            throw new KDBizException(
                    ResManager.loadKDString("防重校验不能一次传递多个目标单类型，防重检验失败。", "DuplicateCheckUtil_1", "bos-ext-tmc", new Object[0]));
        }
    }

    public static DuplicateCheckResult mergeCheckResult(List<DuplicateCheckResult> checkResults) {
        DuplicateCheckResult returns = new DuplicateCheckResult();
        returns.setInValiadInfos(new HashSet<String>(checkResults.size()));
        // Results with a null message set are skipped, and duplicate messages across results
        // collapse into one.
        checkResults.forEach(e -> {
            if (e.getInValiadInfos() != null) {
                returns.getInValiadInfos().addAll(e.getInValiadInfos());
            }
        });
        return returns;
    }

    public static boolean IsZeroDelete(BillDataInfo billDataInfoZero, Set<Boolean> detailInfos) {
        if (detailInfos == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("源单(%1$s)在下推明细表中不存在,防重返还失败。", "DuplicateCheckUtil_3", "bos-ext-tmc", new Object[0]),
                    billDataInfoZero.getsBillNo()));
        }
        // True when the source's detail rows carry only the flag true, that is, all of them are
        // already returned.
        if (detailInfos.size() <= 1 && detailInfos.iterator().next()) {
            return true;
        }
        return false;
    }

    public static boolean isNeedReturn(BillDataInfo billDataInfo, Map<Long, Set<Boolean>> detailTableInfo) {
        // Looked up by target bill id, unlike the string source-id keys used by DealHeadTable.
        Set<Boolean> detailInfos = detailTableInfo.get(billDataInfo.gettId());
        if (detailInfos == null) {// 防重表存在但下推明细不存在,继续处理
            return false;
        }
        if (detailInfos.size() > 1) {
            // 这种情况不应该存在这种业务场景
            throw new KDBizException(String.format(
                    ResManager.loadKDString("目标单(%1$s)在下推明细表中同时存在返还、非返还,或者防重表存在但下推明细不存在，防重返还失败。", "DuplicateCheckUtil_4",
                            "bos-ext-tmc", new Object[0]),
                    billDataInfo.gettBillNo()));
        }
        // With a single flag, a return is needed only when the rows are not yet returned.
        return !detailInfos.iterator().next();
    }

    public static boolean isNeedOccupy(BillDataInfo billDataInfo, Map<Long, Set<Boolean>> detailTableInfo,
            Map<String, BigDecimal> detailTableOldAmount, OperateEnum operate) {
        Set<Boolean> detailInfos = detailTableInfo.get(billDataInfo.gettId());
        // A target bill without detail rows has never occupied an amount, so it must be occupied.
        if (detailInfos == null) {
            return true;
        }
        if (detailInfos.size() > 1) {
            // 这种情况不应该存在这种业务场景
            throw new KDBizException(String.format(
                    ResManager.loadKDString("目标单(%1$s)在下推明细表中同时存在返还、非返还,或者防重表存在但下推明细不存在，防重返还失败。", "DuplicateCheckUtil_5",
                            "bos-ext-tmc", new Object[0]),
                    billDataInfo.gettBillNo()));
        }
        // Old amounts are keyed as target id, "!", then target entry id, for example "1001!2002";
        // with no map at all the old amount is zero.
        BigDecimal oldAmount = detailTableOldAmount == null ? new BigDecimal(0)
                : detailTableOldAmount.get(StringUtils.join(billDataInfo.gettId(), "!", billDataInfo.gettEntryId()));
        // Example: old 100, current used 100, operation not RETURN and rows not returned means no
        // change, so false; old 100 and current 120 continue instead.
        if (oldAmount != null && detailTableInfo != null && oldAmount.compareTo(billDataInfo.gettPusedAmount()) == 0
                && isSameStatus(operate, detailInfos.iterator().next())) {
            // 金额和返还状态都未变化，不处理明细表
            return false;
        }
        // The stored old amount (zero when unknown) is what getUpdateObjs subtracts to get the
        // change, so 100 to 120 adds 20.
        billDataInfo.setOldtPusedAmount(oldAmount == null ? new BigDecimal(0) : oldAmount);
        return true;
    }

    private static boolean isSameStatus(OperateEnum operate, boolean isAlreadyReturn) {
        // The status matches when a RETURN meets already returned rows, or any other operation
        // meets rows not returned.
        return (operate.equals(OperateEnum.RETURN) && isAlreadyReturn) || (!operate.equals(OperateEnum.RETURN) && !isAlreadyReturn);
    }

    public static void doInsertObjFID(String table, List<Object[]> values) {
        if (values != null && values.size() > 0) {
            // One id is generated per row, and each is written into slot 0, the FID placeholder of
            // the insert arrays.
            long[] globalIds = DBServiceHelper.genLongIds(table, values.size());
            for (int i = 0; i < values.size(); i++) {
                if (!CollectionUtils.isEmpty(values)) {
                    values.get(i)[0] = globalIds[i];
                }
            }
        }
    }

    /**
     * 校验源单锁
     */
    public static void checkMutex(Collection<BillDataInfo> billDataInfos) {
        // Source ids are grouped by source bill type so that one batch lock request is sent per
        // type, using the key prefix "dup_" plus that type.
        Map<String, Set<String>> sBilllocks = billDataInfos.stream().filter(bill -> bill != null)
                .collect(Collectors.groupingBy(info -> info.getsType(), Collectors.mapping(bill -> bill.getsId().toString(), Collectors.toSet())));
        Map<String, Boolean> mutexs = new HashMap<String, Boolean>(billDataInfos.size());
        for (Map.Entry<String, Set<String>> sBilllock : sBilllocks.entrySet()) {
            mutexs.putAll(MutexServiceHelper.batchRequest(new ArrayList<String>(sBilllock.getValue()), sBilllock.getKey(), MUTEX_KEY + sBilllock.getKey()));
        }
        for (Map.Entry<String, Boolean> entry : mutexs.entrySet()) {
            // Any single lock that was not granted fails the whole batch.
            if (!entry.getValue()) {
                // 获取锁失败，抛异常
                throw new KDBizException(
                        ResManager.loadKDString("其他用户正在进行业务防重校验，请稍后再试。", "DuplicateCheckUtil_6", "bos-ext-tmc", new Object[0]));
            }
        }
    }

    /**
     * 释放源单锁
     */
    public static void releaseTMutex(Collection<BillDataInfo> billDataInfos) {
        // Uses the same grouping and key as checkMutex, so it releases exactly the locks requested
        // there.
        Map<String, Set<String>> sBilllocks = billDataInfos.stream().filter(bill -> bill != null)
                .collect(Collectors.groupingBy(info -> info.getsType(), Collectors.mapping(bill -> bill.getsId().toString(), Collectors.toSet())));
        for (Map.Entry<String, Set<String>> sBilllock : sBilllocks.entrySet()) {
            MutexServiceHelper.batchRelease(new ArrayList<String>(sBilllock.getValue()), sBilllock.getKey(), MUTEX_KEY + sBilllock.getKey());
        }
    }
}
