/*
 * Declares the step that turns target bills of one type into the BillDataInfo records the
 * duplicate-push check uses, for an occupy or a return.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

/**
 * 构造防重检查的单据信息
 */
public interface IBuildBillInfo {
    Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] tbills, String targetBillType, OperateEnum operate);
}
