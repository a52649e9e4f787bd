/*
 * Works out which duplicate-check settings apply to each source bill being pushed to a target bill
 * type, and provides helpers for loading source bills, splitting ids into batches and reading a
 * source bill's push amount. The public entry point gets the configured settings from
 * DuplicateSetUtil. It then queries the target type's head table to find which setting number each
 * source bill was already pushed with. getSourceBillPushedInfos packs that into a
 * "setting!!billno" string, and the private overload splits it again.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.RelationParams;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildBillInfosBillUtil {

    /**
     * Upper bound on how many ids getBatchSet puts in one set.
     */
    private static final int sQueryBatch = 500;

    /**
     * Returns null rather than an empty map when no ids are given or no settings exist for the
     * bill-type pair, so callers must check for null.
     */
    public static Map<Long, Set<DuplicateSetInfo>> getSBillDuplicateSetInfos(Set<Long> sourceBillIDs, String souceBillType, String targetBillType) {
        if (sourceBillIDs == null || sourceBillIDs.size() == 0) {
            return null;
        }
        Map<String, DuplicateSetInfo> pushSets = DuplicateSetUtil.getDuplicateSetInfo(souceBillType, targetBillType);
        if (pushSets == null || pushSets.size() <= 0) {
            return null;
        }
        return getSBillDuplicateSetInfos(targetBillType, sourceBillIDs, pushSets);
    }

    /**
     * 已下推过的源单只取其下推时使用的设置，未下推过的源单取全部设置
     */
    private static Map<Long, Set<DuplicateSetInfo>> getSBillDuplicateSetInfos(String targetBillType, Set<Long> sourceBillIDs,
                                                                              Map<String, DuplicateSetInfo> pushSets) {

        Map<Long, Set<DuplicateSetInfo>> returns = new HashMap<>(sourceBillIDs.size());
        // Holds entries only for source bills that have a row in the target head table; absent ids
        // are treated as never pushed.
        Map<Long, String> pushedInfos = getSourceBillPushedInfos(targetBillType, sourceBillIDs);
        for (Long sourceBillID : sourceBillIDs) {
            String pushedDupId = pushedInfos.get(sourceBillID);
            Set<DuplicateSetInfo> setinfos = returns.computeIfAbsent(sourceBillID, k -> new HashSet<>(16));
            if (StringUtils.isNotBlank(pushedDupId)) {
                // The text before "!!" is the setting number used as the key into pushSets, and
                // the text after it is the source bill number, used only in the error message. For
                // example, "DS01!!SB100" looks up "DS01".
                DuplicateSetInfo dy = pushSets.get(pushedDupId.split("!!")[0]);
                if (dy == null) {
                    // A bill pushed under a setting that is no longer configured aborts the whole
                    // check instead of falling back to all settings.
                    throw new KDBizException(String.format(ResManager.loadKDString("下推过的源单(%1$s)在防重设置中找不到设置信息,防重校验失败。", "BuildBillInfosBillUtil_1", "bos-ext-tmc",
                            new Object[]{}), pushedDupId.split("!!")[1]));
                }
                setinfos.add(dy);
            } else {
                // A bill that was never pushed gets every configured setting as a candidate.
                setinfos.addAll(pushSets.values());
            }
        }
        return returns;
    }


    public static Map<Long, String> getSourceBillPushedInfos(String targetBillType, Set<Long> sourceBillIDs) {
        Map<Long, String> returns = new HashMap<>(16);
        // The target bill type's head table, read through the route from TableUtil.getDBRoute,
        // stores each pushed source id with its setting number and source bill number.
        String tableName = TableUtil.getTable(targetBillType, TableTypeEnum.HEAD);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FDUPLICATESETNUMBER,FSBILLNO,FSBILLID FROM ");
        sql.append(tableName).append(" WHERE ").appendIn("FSBILLID", sourceBillIDs.toArray());

        try (DataSet ds = DB.queryDataSet("BuildBillInfoUtil", TableUtil.getDBRoute(targetBillType), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // If several rows carry the same source id, the last row read overwrites the
                // earlier ones.
                returns.put(row.getLong("FSBILLID"), StringUtils.join(row.getString("FDUPLICATESETNUMBER"), "!!"
                        , row.getString("FSBILLNO")));
            }
        }

        return returns;
    }


    /**
     * Builds a blank object only to read the form's metadata, and returns "head" plus the name of
     * each entry property.
     */
    public static Set<String> getEntryName(String formId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        Set<String> returns = new HashSet<>(16);
        returns.add("head");
        for (IDataEntityProperty property : propertys) {
            if (property instanceof EntryProp) {
                returns.add(property.getName());
            }
        }
        return returns;
    }

    public static Map<Long, DynamicObject> loadSbillObj(String formId, Set<Long> sBillIds) {
        // Ids not found in the cache are simply absent from the returned map.
        Map<Object, DynamicObject> sObj = BusinessDataServiceHelper.loadFromCache(sBillIds.toArray(), formId);
        return sObj.values().stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }


    /**
     * Splits ids into sets of at most 500. For example, 1201 ids give 500, 500 and 201. On the
     * pass where pos equals the size, fetchSize drops to 0, which adds nothing and ends the loop.
     * Empty input yields an empty collection.
     */
    public static Collection<Set<Long>> getBatchSet(Set<Long> sIds) {
        Collection<Set<Long>> returns = new ArrayList<>(16);
        List<Long> temp = new ArrayList<>(sIds);
        if (sIds.size() > 0 && !sIds.isEmpty()) {
            int fetchSize = sQueryBatch;
            for (int pos = 0; pos <= sIds.size() && fetchSize > 0; pos += fetchSize) {
                if (fetchSize > sIds.size() - pos) {
                    fetchSize = sIds.size() - pos;
                }
                if (fetchSize > 0) {
                    returns.add(new HashSet<>(temp.subList(pos, pos + fetchSize)));
                }
            }
        }
        return returns;
    }

    /**
     * When pushing by source head, the amount comes from a head field. Otherwise it comes from the
     * row of the push entity whose id equals sEntryId, and if no row matches, null is passed to
     * getAmount.
     */
    public static BigDecimal getsPushAmount(DynamicObject sbill, Long sEntryId, DuplicateSetInfo setInfo,
                                            RelationParams curParams) {
        if (curParams.isPushBysHead()) {
            return DuplicateCommon.getAmount(sbill, setInfo.getsPushField());
        } else {
            DynamicObjectCollection sEntryLists = sbill.getDynamicObjectCollection(setInfo.getsPushEntity());
            // compareTo compares the Long by value, which a boxed == check would not.
            DynamicObject sEntryObj = sEntryLists.stream().filter(o -> sEntryId.compareTo(o.getLong("id")) == 0).findFirst().orElse(null);
            return DuplicateCommon.getAmount(sEntryObj, setInfo.getsPushField());
        }
    }


}
