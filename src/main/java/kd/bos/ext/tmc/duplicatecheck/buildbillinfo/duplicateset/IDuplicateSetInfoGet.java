/*
 * Contract for a source of duplicate-check settings, looked up by source and target bill type and
 * keyed by setting number.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.Map;

import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

/**
 * <h3> 获取防重信息的接口</h3>
 */
public interface IDuplicateSetInfoGet
{
    Map<String, DuplicateSetInfo> getDuplicateSetInfo(String souceBillType, String targetBillType);
}
