/*
 * Contract for one duplicate-check table. DuplicatePushCheckService asks each implementation for
 * the SQL that records a push (dealTable) and the SQL that clears records on a return
 * (doZeroDelete), then runs that SQL itself through saveTable. checkAmount reports mismatches,
 * which the service merges across all tables.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.Collection;

import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.pojo.TableSaveSql;

public interface IDealTable {
    /**
     * 处理表
     */
    TableSaveSql dealTable(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate, Collection<DetailTableDataInfo> detailTableInfos);

    /**
     * 源头单，目标单，下推金额核对
     */
    DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos);

    /**
     * 清零删除
     */
    TableSaveSql doZeroDelete(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate, Collection<DetailTableDataInfo> detailTableInfos);
}
