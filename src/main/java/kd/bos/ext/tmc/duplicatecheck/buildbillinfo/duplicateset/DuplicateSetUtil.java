/*
 * Gathers the settings for a pair of bill types from two sources, the code-defined
 * DuplicateSetCode and the database-backed DuplicateSetDB. It merges them so that a code setting
 * wins over a stored setting with the same number. buildDuplicateSetInfo is the shared factory
 * both sources use to turn raw values into a DuplicateSetInfo.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

/**
 * <h3> 防重信息设置</h3>
 */
public class DuplicateSetUtil
{


    /**
     * Both sources are always queried. The result is null only when the code source found nothing
     * and the database also gave nothing; otherwise the code map is returned, grown with the
     * database-only entries.
     */
    public static Map<String, DuplicateSetInfo> getDuplicateSetInfo(String souceBillType, String targetBillType)
    {

        // 1.从代码中读取
        Map<String, DuplicateSetInfo> firsts =
            DuplicateSetCode.getInstance().getDuplicateSetInfo(souceBillType, targetBillType);

        // 2.数据库中读取
        Map<String, DuplicateSetInfo> seconds =
            DuplicateSetDB.getInstance().getDuplicateSetInfo(souceBillType, targetBillType);

        // 代码中没有设置时，以数据库中的设置为准
        if (firsts == null && seconds != null && seconds.size() != 0)
        {
            // An empty map to merge into, since the code source reports no match as null.
            firsts = new HashMap<>(seconds.size());
        }

        // 3.合并（item）
        mixSetInfo(firsts, seconds);
        return firsts;
    }

    /**
     * 以firsts为主，忽略 seconds 中重复项
     */
    private static void mixSetInfo(Map<String, DuplicateSetInfo> firsts, Map<String, DuplicateSetInfo> seconds)
    {
        // Nothing to add, so firsts reaches the caller unchanged.
        if(seconds == null || seconds.size() == 0)
        {
            return;
        }

        if(firsts == null || firsts.size() == 0)
        {
            firsts.putAll(seconds);
        }
        // Copies only keys missing from firsts, so for a shared key the code setting stays.
        // Example: firsts {A} and seconds {A, B} give A from code and B from the database.
        for(Map.Entry<String, DuplicateSetInfo> second:seconds.entrySet())
        {
            if(!firsts.containsKey(second.getKey()))
            {
                firsts.put(second.getKey(), second.getValue());
            }
        }
    }



    /**
     * Copies each argument onto a new DuplicateSetInfo unchanged, except that a null or blank
     * target entry id field is stored as an empty string.
     */
    public static DuplicateSetInfo buildDuplicateSetInfo(String sBillType,
                                                         String sPushEntity,
                                                         String sTotalField,
                                                         String sPushField,
                                                         String tBillType,
                                                         String tPushedEntity,
                                                         String tPushedField,
                                                         int verId,
                                                         String tsEntryidField,
                                                         String tsidPos,
                                                         String tsidField,
                                                         String tsTypePos,
                                                         String tsTypeField,
                                                         boolean isUseABS ,
                                                         String conditions)
    {

        DuplicateSetInfo dupInfo = new DuplicateSetInfo();
        dupInfo.setsType(sBillType);
        dupInfo.setsPushEntity(sPushEntity);
        dupInfo.setsTotalField(sTotalField);
        dupInfo.setsPushField(sPushField);
        dupInfo.settType(tBillType);
        dupInfo.settPushedEntity(tPushedEntity);
        dupInfo.settPusedField(tPushedField);
        dupInfo.setVer(verId);
        dupInfo.settsEntryidField(StringUtils.isBlank(tsEntryidField) ? "" : tsEntryidField);
        dupInfo.settsIdPos(tsidPos);
        dupInfo.settsIdField(tsidField);
        dupInfo.settsTypePos(tsTypePos);
        dupInfo.settsTypeField(tsTypeField);
        dupInfo.setUseABS(isUseABS);
        dupInfo.setConditions(conditions);
        return dupInfo;
    }
}
