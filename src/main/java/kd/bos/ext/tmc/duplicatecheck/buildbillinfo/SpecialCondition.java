/*
 * Narrows the candidate duplicate-check settings for a source bill using rules specific to its
 * bill type, through a single shared instance.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

public class SpecialCondition {

    /**
     * The holder class is initialised only when getInstance first runs, which creates the instance
     * lazily and once.
     */
    static class Singleton {
        private static SpecialCondition instance = new SpecialCondition();
    }


    public static SpecialCondition getInstance() {
        return Singleton.instance;
    }


    /**
     * 特殊情况处理,获取与单据匹配的设置
     */
    public Set<DuplicateSetInfo> fitSetInfos(DynamicObject sbill, Set<DuplicateSetInfo> setInfos) {
        // Never returns null; null or empty input gives an empty set.
        Set<DuplicateSetInfo> returns = new HashSet<>(setInfos == null ? 16 : setInfos.size());
        if (setInfos == null || setInfos.size() <= 0) {
            return returns;
        }
        for (DuplicateSetInfo setInfo : setInfos) {
            if (isFit(sbill, setInfo)) {
                returns.add(setInfo);
            }
        }
        return returns;
    }

    private boolean isFit(DynamicObject bill, DuplicateSetInfo setInfo) {
        String billType = bill.getDataEntityType().getName();
        // For cas_paybill, a true singlestream keeps only settings whose push field is "fee", and
        // false keeps all other settings. Every other bill type keeps all settings.
        if ("cas_paybill".equalsIgnoreCase(billType)) {
            if (bill.getBoolean("singlestream")) {
                return "fee".equalsIgnoreCase(setInfo.getsPushField());
            } else {
                return !"fee".equalsIgnoreCase(setInfo.getsPushField());
            }
        } else {
            return true;
        }
    }
}
