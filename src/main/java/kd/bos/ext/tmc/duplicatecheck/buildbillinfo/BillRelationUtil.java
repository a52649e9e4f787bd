/*
 * Works out, for one pair of source and target bills, which entity and fields carry the push link,
 * and stores the result in the relation info held by RelationParams. iniRelation first gathers
 * candidate id fields per target entity from code-defined and database duplicate settings.
 * setisPushedToHead then reads the target bill through those fields to collect source entry ids
 * and to locate the source id field. settBillRelation then finds which source entry holds those
 * ids and copies the push fields of the matching setting. Every step reads and writes the same
 * RelationParams, and settBillRelation relies on the ids and target entity written by
 * setisPushedToHead.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetCode;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetDB;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.RelationParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * 防重用，下推关系计算工具类
 * 
 */
public class BillRelationUtil {
    protected static final Log logger = LogFactory.getLog(BillRelationUtil.class);

    /**
     * 识别并设置下推关系
     *
     * @param sbill      上游单据
     * @param tbill      下游单据
     * @param setInfos   防重设置
     * @param curParams  当前context
     */
    public static void settBillRelation(DynamicObject sbill, DynamicObject tbill, Set<DuplicateSetInfo> setInfos,
        RelationParams curParams) {
        curParams.getRelationInfo().setsType(sbill.getDynamicObjectType().getName());
        curParams.getRelationInfo().settType(tbill.getDynamicObjectType().getName());
        // 识别源单的下推实体
        setisPushByHead(sbill, curParams);

        // 获取下推字段
        settAmountField(sbill, tbill, setInfos, curParams);
    }

    private static void settAmountField(DynamicObject sbill, DynamicObject tbill, Set<DuplicateSetInfo> setInfos,
        RelationParams curParams) {
        // With no target bill or no settings, the push fields keep whatever values they already
        // had.
        if (tbill == null || setInfos == null) {
            return;
        }
        // Every setting is checked and the loop never breaks, so when several settings match both
        // the source push entity and the target pushed entity (ignoring case), the last one
        // iterated supplies the push fields.
        for (DuplicateSetInfo setInfo : setInfos) {
            if (setInfo.getsPushEntity().equalsIgnoreCase(curParams.getRelationInfo().getsPushEntity())
                && setInfo.gettPushedEntity().equalsIgnoreCase(curParams.getRelationInfo().gettPushedEntity())) {
                curParams.getRelationInfo().setsPushField(setInfo.getsPushField());
                curParams.getRelationInfo().settPusedField(setInfo.gettPusedField());
            }

        }
    }

    /**
     * 识别源单的下推实体：在源单各分录中查找包含下推行id的分录，找不到则按单头下推处理
     */
    private static void setisPushByHead(DynamicObject sourceBill, RelationParams curParams) {
        Set<Long> sEntryIds = curParams.getsEntryIds();
        DuplicateSetInfo relationInfo = curParams.getRelationInfo();
        // With no source entry ids collected from the target bill, the push is treated as coming
        // from the source head.
        if (sEntryIds == null || sEntryIds.size() == 0) {
            relationInfo.setsPushEntity("head");
            return;
        }
        // Entries are tried in getsEntryNames order, and the first one sharing any id wins; for
        // example, with source entry ids {101} and an entry whose rows have ids {100, 101}, that
        // entry becomes sPushEntity.
        for (String sEntryName : curParams.getsEntryNames()) {
            if ("head".equalsIgnoreCase(sEntryName)) {
                continue;
            }
            DynamicObjectCollection sEntryLists = sourceBill.getDynamicObjectCollection(sEntryName);
            // A fresh set is built for each entry because isExist trims it in place.
            Set<Long> sBillEntryIds = sEntryLists.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            if (isExist(sBillEntryIds, sEntryIds)) {
                relationInfo.setsPushEntity(sEntryName);
                return;
            }
        }
        // No listed entry holds any of the ids, so head is used, as for an empty id set.
        relationInfo.setsPushEntity("head");
    }

    /**
     * Returns true when the two sets share at least one element; a null or empty set on either
     * side gives false. retainAll turns a into the intersection, so the caller must pass a set it
     * owns.
     */
    private static boolean isExist(Set<Long> a, Set<Long> b) {
        if (a == null || a.size() == 0) {
            return false;
        }
        if (b == null || b.size() == 0) {
            return false;
        }
        a.retainAll(b);
        return a.size() > 0;
    }

    /**
     * 从下游识别下推行，其实是下推关系的id记录点，这块逻辑，不能识别同一下推行可能存在对多，所以要放在单个来遍历
     */
    public static void setisPushedToHead(DynamicObject tBill, RelationParams curParams) {
        // Entry ids are collected before the source id field is looked for; both write into
        // curParams and its relation info.
        getsEntryIds(tBill, curParams);

        getsIds(tBill, curParams);
    }

    private static void getsEntryIds(DynamicObject tBill, RelationParams curParams) {
        // entry_ids::fields
        Map<String, LinkedHashSet<String>> tbillEntrys = curParams.getInitsEntryIdFields();
        // Every non-head entity and field pair is scanned, so ids from all matching fields
        // accumulate, while tPushedEntity and tsEntryidField end up naming the last pair that
        // yielded an id.
        for (Map.Entry<String, LinkedHashSet<String>> tbillEntry : tbillEntrys.entrySet()) {
            for (String field : tbillEntry.getValue()) {
                if ("head".equalsIgnoreCase(tbillEntry.getKey())) {
                    continue;
                } else {
                    setEntryId(tbillEntry.getKey(), field, tBill, curParams);
                }
            }
        }
        // head也有可能是赋值id
        LinkedHashSet<String> idFields = tbillEntrys.get("head");
        // The head fields are only a fallback: they are consulted when no entry produced an id,
        // and the first head field with a positive value wins and supplies a single id.
        if (!CollectionUtils.isEmpty(curParams.getsEntryIds()) || idFields == null) {
            return;
        }
        for (String field : idFields) {
            if (StringUtils.isNotBlank(field) && tBill.getLong(field) > 0) {
                setEntry("head", field, Sets.newHashSet(tBill.getLong(field)), curParams);
                return;
            }
        }
    }

    private static void setEntryId(String entity, String field, DynamicObject tBill, RelationParams curParams) {
        DynamicObjectCollection tbEntrys = tBill.getDynamicObjectCollection(entity);
        Set<Long> sentryIds = new HashSet<>(tbEntrys.size());
        for (DynamicObject tbEntry : tbEntrys) {
            // Only positive values count, so zero or unset link fields are ignored; a blank field
            // name skips every row.
            if (StringUtils.isNotBlank(field) && tbEntry.getLong(field) > 0) {
                sentryIds.add(tbEntry.getLong(field));
            }
        }
        // An entity whose rows carry no id leaves the relation info untouched.
        if (sentryIds.size() > 0) {
            setEntry(entity, field, sentryIds, curParams);
        }
    }

    private static void setEntry(String entity, String field, Set<Long> sentryIds, RelationParams curParams) {
        curParams.getRelationInfo().settPushedEntity(entity);
        // Ids are added to the existing set rather than replacing it, so ids from earlier calls
        // stay until curParams is reset.
        curParams.getsEntryIds().addAll(sentryIds);
        curParams.getRelationInfo().settsEntryidField(field);
        curParams.setHasSourceBill(true);
    }

    private static void setHead(String entity, String field, RelationParams curParams) {
        // A tPushedEntity already set by the entry-id scan takes precedence; the id position only
        // fills it when that scan found nothing.
        if (StringUtils.isBlank(curParams.getRelationInfo().gettPushedEntity())) {
            curParams.getRelationInfo().settPushedEntity(entity);
        }
        curParams.getRelationInfo().settsIdPos(entity);
        curParams.getRelationInfo().settsIdField(field);
        curParams.setHasSourceBill(true);
    }

    private static void getsIds(DynamicObject tBill, RelationParams curParams) {
        // entry::fields
        Map<String, LinkedHashSet<String>> tbillEntrys = curParams.getInitsIdFields();
        // entry
        for (Map.Entry<String, LinkedHashSet<String>> tbillEntry : tbillEntrys.entrySet()) {
            // field
            for (String field : tbillEntry.getValue()) {
                // For each non-head entity, setsId records that entity as the id position once any
                // row carries a positive value. Later qualifying entities overwrite it, so the
                // last one in the map's iteration order wins.
                if ("head".equalsIgnoreCase(tbillEntry.getKey())) {
                    // 单头一条数据，在外层处理
                    continue;
                } else {
                    setsId(tbillEntry.getKey(), field, tBill, curParams);
                }
            }
        }
        LinkedHashSet<String> idFields = tbillEntrys.get("head");
        // The head is tried only when the entries left the id field or the id position unset.
        // Fields are taken in insertion order, code-defined settings before database ones, and the
        // first with a positive value wins.
        if ((StringUtils.isEmpty(curParams.getRelationInfo().gettsIdField())
            || StringUtils.isEmpty(curParams.getRelationInfo().gettsIdPos())) && idFields != null) {
            for (String field : idFields) {
                if (tBill.getLong(field) > 0) {
                    setHead("head", field, curParams);
                    return;
                }
            }
        }
    }

    private static void setsId(String entity, String field, DynamicObject tBill, RelationParams curParams) {
        DynamicObjectCollection tbEntrys = tBill.getDynamicObjectCollection(entity);
        for (DynamicObject tbEntry : tbEntrys) {
            if (tbEntry.getLong(field) > 0) {
                // 不拿其他确认，直接拿第一个
                setHead(entity, field, curParams);
                return;
            }
        }
    }

    /**
     * mix配置的防重设置字段
     * 
     * @param existDupSets
     * @param targetBillType
     */
    private static void mixDuplicateEntrySet(Map<String, DuplicateSetInfo> existDupSets, String targetBillType,
        RelationParams curParams) {
        // Missing or empty settings add nothing.
        if (existDupSets == null || existDupSets.size() <= 0) {
            return;
        }
        existDupSets.values().forEach(e -> {
            // Only settings for the given target type count. Source id fields are grouped under
            // tsIdPos and source entry id fields under tPushedEntity, and getsIds and getsEntryIds
            // later read these keys as entity names.
            if (StringUtils.isNotBlank(e.gettsIdField()) && targetBillType.equalsIgnoreCase(e.gettType())) {
                LinkedHashSet<String> ids =
                    curParams.getInitsIdFields().computeIfAbsent(e.gettsIdPos(), k -> new LinkedHashSet<>(16));
                ids.add(e.gettsIdField());
            }
            if (StringUtils.isNotBlank(e.gettsEntryidField()) && targetBillType.equalsIgnoreCase(e.gettType())) {
                LinkedHashSet<String> entryIds =
                    curParams.getInitsEntryIdFields().computeIfAbsent(e.gettPushedEntity(), k -> new LinkedHashSet<>(16));
                entryIds.add(e.gettsEntryidField());
            }
        });
    }

    /**
     * 构造时初始化下推关系和数据字段关系
     *
     * @param sBillType
     * @param tBillType
     * @param curParams
     */
    public static void iniRelation(String sBillType, String tBillType, RelationParams curParams) {
        // Fresh maps are created on each call, so fields from a previous pair do not carry over.
        // Code-defined settings are merged before database ones, which fixes the order in which
        // the field sets are tried.
        curParams.setInitsIdFields(new HashMap<>(16));
        curParams.setInitsEntryIdFields(new HashMap<>(16));
        mixDuplicateEntrySet(DuplicateSetCode.getInstance().getDuplicateSetInfo(sBillType, tBillType), tBillType, curParams);
        mixDuplicateEntrySet(DuplicateSetDB.getInstance().getDuplicateSetInfo(sBillType, tBillType), tBillType, curParams);

        // With no source type, as in getSBills, the source entry names from the previous call are
        // kept.
        if (StringUtils.isNotBlank(sBillType)) {
            curParams.setsEntryNames(BuildBillInfosBillUtil.getEntryName(sBillType));
        }
    }
}
