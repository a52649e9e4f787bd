/*
 * Declares the check that receives one target bill type's BillDataInfo records and applies the
 * given occupy or return operation to them.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.Collection;

import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

/**
 * 下推防重校验
 */
public interface IDuplicatePushCheck {
    void duplicatePushCheck(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate);
}
