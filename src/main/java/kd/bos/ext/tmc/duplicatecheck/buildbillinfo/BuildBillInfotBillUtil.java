/*
 * Turns a target bill and its source bill into BillDataInfo records for duplicate checking, one
 * for the head or one per target entry row. A RelationParams object acts as shared mutable state.
 * getSBillIdInTBill must first let BillRelationUtil.setisPushedToHead fill in its flags and
 * relation info, and the assembly methods then read those flags to choose between head and entry
 * fields. clearCurParams resets the object before it is reused. For the RETURN operation, pushed
 * amounts are negated.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.RelationParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BuildBillInfotBillUtil {

    protected static final Log logger = LogFactory.getLog(BuildBillInfotBillUtil.class);

    /**
     * For RETURN the amount is negated, so a pushed value of 100 is recorded as -100.
     */
    public static BigDecimal gettPushedAmount(DynamicObject tEntrybill, DuplicateSetInfo setInfo, OperateEnum operate) {
        if (operate == OperateEnum.RETURN) {
            return DuplicateCommon.getAmount(tEntrybill, setInfo.gettPusedField()).negate();
        } else {
            return DuplicateCommon.getAmount(tEntrybill, setInfo.gettPusedField());
        }
    }

    /**
     * Returns null when sbill or setInfos is missing, or when no setting's key matches the current
     * relation key, compared without regard to case.
     */
    public static DuplicateSetInfo getMatchSetInfo(DynamicObject sbill, DynamicObject tbill, Set<DuplicateSetInfo> setInfos, RelationParams curParams) {
        if (sbill == null || setInfos == null || setInfos.size() == 0) {
            return null;
        }

        return setInfos.stream()
                .filter(e -> e.getKey().equalsIgnoreCase(curParams.getRelationInfo().getKey()))
                .sorted(Comparator.comparing(o -> o.getVer(), Comparator.reverseOrder()))
                .findFirst().orElse(null);
    }


    /**
     * Resets the relation info, the source entry id set and the hasSourceBill flag, so state from
     * one bill does not carry over to the next.
     */
    public static void clearCurParams(RelationParams curParams) {
        curParams.setRelationInfo(new DuplicateSetInfo());
        curParams.setsEntryIds(new HashSet<>(16));
        curParams.setHasSourceBill(false);
    }

    public static Set<Long> getSBillIdInTBill(DynamicObject tbill, RelationParams curParams) {
        // Must run first, because it sets hasSourceBill, the head flags and the relation info that
        // the lines below read.
        BillRelationUtil.setisPushedToHead(tbill, curParams);
        if (!curParams.isHasSourceBill()) {
            return null;
        }
        if (curParams.istsIdinHead()) {
            // When the source id sits on the head, the result is a one-element set.
            return Sets.newHashSet(tbill.getLong(curParams.getRelationInfo().gettsIdField()));
        }
        return getSBillIdInEntry(tbill, curParams);
    }

    /**
     * Collects the source id field from every row of the entry named by tsIdPos; repeated ids
     * collapse into one.
     */
    private static Set<Long> getSBillIdInEntry(DynamicObject tbill, RelationParams curParams) {
        DuplicateSetInfo relationInfo = curParams.getRelationInfo();
        DynamicObjectCollection tbEntrys = tbill.getDynamicObjectCollection(relationInfo.gettsIdPos());
        Set<Long> returns = new HashSet<>(16);
        tbEntrys.forEach(o -> returns.add(o.getLong(relationInfo.gettsIdField())));
        return returns;
    }

    /**
     * Adds one element when pushed to head, otherwise one per row of the pushed entity. Elements
     * can be null for rows that assemblyBillInfoSingle rejects.
     */
    public static Collection<BillDataInfo> assemblyBillInfo(DynamicObject sbill, DynamicObject tbill
            , DuplicateSetInfo setInfo, OperateEnum operate, RelationParams curParams) {

        Collection<BillDataInfo> returns = new ArrayList<>(16);
        if (curParams.isPushedToHead()) {
            returns.add(assemblyBillInfoSingle(sbill, tbill, null, setInfo, operate, curParams));
        } else {
            DynamicObjectCollection tEntryLists = tbill.getDynamicObjectCollection(curParams.getRelationInfo().gettPushedEntity());
            tEntryLists.forEach(e -> returns.add(assemblyBillInfoSingle(sbill, tbill, e, setInfo, operate, curParams)));
        }
        return returns;
    }

    private static BillDataInfo assemblyBillInfoSingle(DynamicObject sbill, DynamicObject tbill
            , DynamicObject tEntryList, DuplicateSetInfo setInfo, OperateEnum operate, RelationParams curParams) {
        DuplicateSetInfo relationInfo = curParams.getRelationInfo();
        if (!curParams.istsIdinHead()) {
            // Rows whose source id belongs to a different source bill are skipped.
            if (tEntryList.getLong(relationInfo.gettsIdField()) != sbill.getLong("id")) {
                return null;
            }
        }
        String sEntryIdField = relationInfo.gettsEntryidField();
        if (!curParams.istsIdinHead()) {
            // When a source entry id field is configured, a row with source entry id 0 is skipped.
            if (StringUtils.isNotBlank(sEntryIdField) && tEntryList.getLong(sEntryIdField) == 0) {
                return null;
            }
        }

        BillDataInfo dataInfo = new BillDataInfo();
        dataInfo.setUseABS(setInfo.isUseABS());
        dataInfo.setDuplicateSetNumber(setInfo.getNumber());
        dataInfo.setsType(setInfo.getsType());
        dataInfo.setsBillNo(sbill.getString("billno"));
        dataInfo.setsId(sbill.getLong("id"));
        // A blank total field leaves the total null instead of reading a field.
        if (StringUtils.isBlank(setInfo.getsTotalField())) {
            dataInfo.setsTotalAmount(null);
        } else {
            dataInfo.setsTotalAmount(sbill.getBigDecimal(setInfo.getsTotalField()));
        }
        dataInfo.setsPushEntity(setInfo.getsPushEntity());
        dataInfo.settType(setInfo.gettType());
        dataInfo.settPushedEntity(setInfo.gettPushedEntity());
        dataInfo.settBillNo(tbill.getString("billno"));
        dataInfo.settId(tbill.getLong("id"));
        // When pushed to head, the target entry id is 0 and the pushed amount is read from the
        // target head.
        if (curParams.isPushedToHead()) {
            dataInfo.settEntryId(0L);
            dataInfo.settPusedAmount(gettPushedAmount(tbill, setInfo, operate));
            if (curParams.isPushBysHead()) {
                dataInfo.setsEntryId(0L);
            } else {
                dataInfo.setsEntryId(tbill.getLong(relationInfo.gettsEntryidField()));
            }
        } else {
            dataInfo.settEntryId(tEntryList.getLong("id"));
            dataInfo.settPusedAmount(gettPushedAmount(tEntryList, setInfo, operate));
            if (curParams.isPushBysHead()) {
                dataInfo.setsEntryId(0L);
            } else {
                dataInfo.setsEntryId(tEntryList.getLong(relationInfo.gettsEntryidField()));
            }
        }
        // Must come after setsEntryId, because getsPushAmount uses that id to find the source
        // entry row; the id is 0 when pushing by head.
        dataInfo.setsPushAmount(BuildBillInfosBillUtil.getsPushAmount(sbill, dataInfo.getsEntryId(), setInfo,
                curParams));
        return dataInfo;
    }

}
