/*
 * Collects the descriptions of failed duplicate checks and turns them into one localized over-push
 * error message.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class DuplicateCheckResult {
    private Set<String> inValiadInfos;

    public Set<String> getInValiadInfos() {
        return inValiadInfos;
    }

    public void setInValiadInfos(Set<String> inValiadInfos) {
        this.inValiadInfos = inValiadInfos;
    }

    public String getErrMsg(){
        // An unset result gives an empty string, but an empty set still yields the full message
        // with empty brackets.
        if(inValiadInfos==null){
            return "";
        }
        // For example, infos {A, B} put "A,B" inside the brackets, in the set's iteration order.
        String inValiadInfo = StringUtils.join(inValiadInfos.toArray(), ",");
        return String.format(ResManager.loadKDString("本次操作将导致源单出现超额下推，操作已被中止 【%1$s】", "DuplicateCheckResult_1", "bos-ext-tmc"), inValiadInfo);
    }
}
