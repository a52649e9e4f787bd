/*
 * Builds the duplicate-check data for a batch of target bills that were pushed from source bills.
 * doBuildBillInfo first groups the target bills under a key made of the source type and target
 * type joined by "!", skipping bills with no source type and pairs listed as exempt in a cached
 * config entry. For each remaining pair it loads the duplicate settings and earlier push records
 * of each source bill. It then walks the source bills in batches across every target bill, using
 * BillRelationUtil and helper utilities to resolve the relation, pick the setting, compare it with
 * the earlier push and assemble BillDataInfo results. A single RelationParams object carries the
 * relation state through all of these calls.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.RelationParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 防重检查的单据信息构造基类，下推字段信息由BillRelationUtil处理
 *
 */
public class BuildBillInfoBase implements IBuildBillInfo {
    protected static final Log logger = LogFactory.getLog(BuildBillInfoBase.class);

    /**
     * Holder class: class initialisation creates the single instance on the first call to
     * getInstance, and only once.
     */
    static class Singleton {
        private static BuildBillInfoBase instance = new BuildBillInfoBase();

    }

    public static BuildBillInfoBase getInstance() {
        return Singleton.instance;
    }

    /**
     * The source type is read from the target bill's sourcebilltype field and forms the first half
     * of the grouping key.
     */
    public String getSBillType(DynamicObject tbill) {
        return tbill.getString("sourcebilltype");
    }

    @Override
    public Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] tbills, String targetBillType, OperateEnum operate) {
        // Returns null, not an empty collection, when there are no bills or no operation.
        if (tbills == null || tbills.length == 0 || operate == null) {
            return null;
        }
        Collection<BillDataInfo> returns = new ArrayList<>(tbills.length);
        try {
            // 按上下游关系分组
            logger.info("{}begin do getSBills.{}", "duplicatePushCheck:", RequestContext.get().getTraceId());
            RelationParams curParams = new RelationParams();
            // The map is keyed "sourceType!targetEntity", and each key holds the union of source
            // ids found on its target bills.
            Map<String, Set<Long>> sBillTypeAndIdMap = getSBills(targetBillType, tbills, curParams);
            logger.info("{}begin do buildInfos.sBillTypeAndIdMap:{}", "duplicatePushCheck:", sBillTypeAndIdMap.size());

            for (Map.Entry<String, Set<Long>> sBillTypeAndId : sBillTypeAndIdMap.entrySet()) {
                String stBillType = sBillTypeAndId.getKey();
                if (!checkOk(stBillType)) {
                    // 不走检测的关系
                    continue;
                }
                // The target half of each key is the bill's own entity name, so any bill whose
                // entity differs from targetBillType aborts the whole call.
                if (!targetBillType.equals(stBillType.split("!")[1])) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("数据包的目标单据类型(%1$s)不是本次操作类型(%2$s),防重校验失败。", "BuildBillInfoBase_1",
                            "bos-ext-tmc", new Object[0]),
                        stBillType.split("!")[1], targetBillType));
                }
                returns.addAll(getBuildInfos(stBillType, sBillTypeAndId.getValue(), tbills, operate, curParams));
            }
            logger.info("{}after do buildInfos.", "duplicatePushCheck:");
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("{}doBuildBillInfo：{}", "duplicatePushCheck:", ex);
            throw new KDBizException(String.format(
                ResManager.loadKDString("防重检查发生异常，请联系管理员查看日志(traceId:%1$s)", "BuildBillInfoBase_3", "bos-ext-tmc",
                    new Object[0]),
                RequestContext.get().getTraceId()));
        }
        return returns;
    }

    /**
     * @param stBillType
     * @param sIds
     * @param tbills
     * @param operate
     * @param curParams
     * @return java.util.Collection<kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo>
     */
    private Collection<BillDataInfo> getBuildInfos(String stBillType, Set<Long> sIds, DynamicObject[] tbills,
        OperateEnum operate, RelationParams curParams) {
        Collection<BillDataInfo> returns = new ArrayList<>(tbills.length);
        logger.info("{}sIds.size:{}", "duplicatePushCheck:", sIds == null ? 0 : sIds.size());
        String sBillType = stBillType.split("!")[0];
        String tBillType = stBillType.split("!")[1];
        // Resets the field maps and source entry names in curParams for this pair before any
        // target bill is examined.
        BillRelationUtil.iniRelation(sBillType, tBillType, curParams);
        if (sIds == null || sIds.isEmpty()) {
            return returns;
        }
        // Both maps are keyed by source bill id: the settings that apply to each source bill, and
        // a record of the earlier push whose part before "!!" checkDuplicate compares with the
        // current setting number.
        Map<Long, Set<DuplicateSetInfo>> sbillSetInfos = BuildBillInfosBillUtil.getSBillDuplicateSetInfos(sIds, sBillType, tBillType);
        Map<Long, String> pushedInfos = BuildBillInfosBillUtil.getSourceBillPushedInfos(tBillType, sIds);
        logger.info("{}sbillSetInfos.size:{}", "duplicatePushCheck:", sbillSetInfos == null ? 0 : sbillSetInfos.size());
        if (sbillSetInfos == null || sbillSetInfos.size() <= 0) {
            // 该关系没有配置防重设置，直接返回
            return returns;
        }
        // 分批次组装
      BuildBillInfosBillUtil.getBatchSet(sIds).forEach(e -> returns
          .addAll(getBuildInfos(BuildBillInfosBillUtil.loadSbillObj(sBillType, e), tbills, sbillSetInfos, operate, curParams, pushedInfos)));
        return returns;
    }

    /**
     * 按上下游关系分组，分批次调用
     *
     * @param sbills
     * @param tbills
     * @param sbillSetInfos
     * @param operate
     * @param curParams
     */
    private Collection<BillDataInfo> getBuildInfos(Map<Long, DynamicObject> sbills, DynamicObject[] tbills,
        Map<Long, Set<DuplicateSetInfo>> sbillSetInfos, OperateEnum operate, RelationParams curParams,
        Map<Long, String> pushedInfos) {
        Collection<BillDataInfo> returns = new ArrayList<>(tbills.length);
        if (sbillSetInfos == null) {
            return returns;
        }
        for (DynamicObject tbill : tbills) {
            // A target bill may point to several source bills; each id found here drives the inner
            // loop.
            Set<Long> sIds = BuildBillInfotBillUtil.getSBillIdInTBill(tbill, curParams);
            if (sIds == null || sIds.size() <= 0) {
                // 下游没有上游单据id（下推行id），不匹配防重设置
                BuildBillInfotBillUtil.clearCurParams(curParams);
                continue;
            }
            for (Long sId : sIds) {
                DynamicObject sbill = sbills.get(sId);
                // Ids outside the current batch have no loaded bill and are skipped; the batch
                // that loads them handles them.
                if (sId != null && sId.compareTo(0L) > 0 && sbill != null) {
                    // 按源单过滤防重设置
                    Set<DuplicateSetInfo> setInfos = SpecialCondition.getInstance().fitSetInfos(sbill, sbillSetInfos.get(sId));
                    if (setInfos == null || setInfos.size() == 0) {
                        // 本单不需要校验
                        continue;
                    }
                    // 识别下推关系
                    BillRelationUtil.settBillRelation(sbill, tbill, setInfos, curParams);

                    // Logs the billno together with the relation number resolved just above, to
                    // trace which relation each target bill used.
                    logger.info("{}{}:{}",
                        "duplicatePushCheck:", tbill.getString("billno"), curParams.getRelationInfo().getNumber());
                    // setInfo选择上下游都用到的防重设置
                    DuplicateSetInfo setinfo = BuildBillInfotBillUtil.getMatchSetInfo(sbill, tbill, setInfos, curParams);

                    logger.info("{}{}:setInfo:{}",
                        "duplicatePushCheck:", tbill.getString("billno"), setinfo == null ? "null" : setinfo.getNumber());

                    // 校验上次下推是否一致
                    checkDuplicate(sbill, tbill, setinfo, setInfos, curParams, pushedInfos);
                    if (setinfo == null) {
                        continue;
                    }
                    // Each matched source and target pair adds its assembled infos, so one target
                    // bill can add entries for several source bills.
                    returns.addAll(BuildBillInfotBillUtil.assemblyBillInfo(sbill, tbill, setinfo, operate, curParams));
                }

            }
            BuildBillInfotBillUtil.clearCurParams(curParams);
        }
        return returns;
    }

    /**
     * 判断防重中之重，判断上次下推是否一致
     *
     * @param sbill
     * @param tbill
     * @param curSetInfo
     * @param curParams
     */
    private void checkDuplicate(DynamicObject sbill, DynamicObject tbill, DuplicateSetInfo curSetInfo, Set<DuplicateSetInfo> setInfo,
        RelationParams curParams, Map<Long, String> pushedInfos) {
        // notNull is true when the source bill has a non-blank earlier push record.
        boolean notNull = pushedInfos != null && StringUtils.isNotBlank(pushedInfos.get(sbill.getLong("id")));
        // Example: with an earlier record starting "DS01!!", a current setting numbered "ds01"
        // passes because case is ignored, while "DS02" or no current setting at all throws.
        if (curSetInfo == null && notNull
            || curSetInfo != null && notNull
            && !curSetInfo.getNumber().equalsIgnoreCase(pushedInfos.get(sbill.getLong("id")).split("!!")[0])) {
            // 配置不同,抛出异常
            throw new KDBizException(String.format(
                ResManager.loadKDString("目标单(%1$s)对应源单(%2$s)已经下推过，本次下推与上次下推的信息不一致。 (本次下推信息为：%3$s)。", "BuildBillInfoBase_4",
                    "bos-ext-tmc", new Object[0]),
                tbill.getString("billno"), sbill.getString("billno"), curParams.getRelationInfo().getKey()));
        }
        // Reached when no earlier push is recorded; having candidate settings but no matched one
        // is still rejected.
        if (curSetInfo == null && setInfo != null) {
            // 源单-目标单本次获取不到防重设置,防重校验失败
            throw new KDBizException(String.format(
                ResManager.loadKDString("源单(%1$s)-目标单(%2$s)本次获取不到防重设置,防重校验失败 (获取防重时的信息为：%3$s)。", "BuildBillInfoBase_2",
                    "bos-ext-tmc", new Object[0]),
                sbill.getString("billno"), tbill.getString("billno"), curParams.getRelationInfo().getKey()));
        }
    }

    /**
     * 获取目标单上可用的源单id
     * 
     * @param tBillType
     * @param tbills
     * @param curParams
     * @return
     */
    private Map<String, Set<Long>> getSBills(String tBillType, DynamicObject[] tbills, RelationParams curParams) {
        Map<String, Set<Long>> returns = new HashMap<>(tbills.length);
        // Only the target type is known here, so the field maps are built without a source type
        // and the source entry names are left as they were.
        BillRelationUtil.iniRelation(null, tBillType, curParams);
        for (int i = 0; i < tbills.length; i++) {
            Set<Long> sbillIds = BuildBillInfotBillUtil.getSBillIdInTBill(tbills[i], curParams);
            if (sbillIds == null || sbillIds.size() == 0) {
                continue;
            }
            // Bills without a source type are left out of the grouping and so are never checked.
            String sBillType = getSBillType(tbills[i]);
            if (StringUtils.isBlank(sBillType)) {
                continue;
            }
            // Example: bills A and B, both from source type srcbill with entity tgtbill, pointing
            // to source ids {1, 2} and {2, 3}, give one key "srcbill!tgtbill" mapped to {1, 2, 3}.
            final Set<Long> sbillIdAll = returns.computeIfAbsent(sBillType + "!" + tbills[i].getDataEntityType().getName(),
                k -> new HashSet<>(sbillIds.size()));
            sbillIdAll.addAll(sbillIds);
            BuildBillInfotBillUtil.clearCurParams(curParams);
        }
        BuildBillInfotBillUtil.clearCurParams(curParams);
        return returns;
    }

    /**
     * A pair is checked only when the source type is non-blank and the pair is not on the
     * exemption list.
     */
    private boolean checkOk(String stBillType) {
        String sBillType = stBillType.split("!")[0];
        String tBillType = stBillType.split("!")[1];
        if (!StringUtils.isBlank(sBillType) && !isNotNeedDo(sBillType, tBillType)) {
            // 有上游单据，且不是特例，继续检查
            return true;
        }
        return false;
    }

    private boolean isNotNeedDo(String sBillType, String tBillType) {
        // The exemption list is the configvalue of the cas_extend_config record with this number,
        // read from cache on every call and holding comma-separated "source!target" pairs.
        QFilter qFilterNum = new QFilter("number", "=", "fi.cas.model.nocheckrelation");
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[] {qFilterNum});
        if (payWriteConfig != null) {
            // The value is trimmed and lower-cased with the default locale before splitting on
            // commas; an empty value exempts nothing, and the lookup needs an exact match of the
            // joined pair.
            String relations = payWriteConfig.getString("configvalue").trim().toLowerCase(Locale.getDefault());
            if (StringUtils.isEmpty(relations)) {
                return false;
            }
            Set<String> relationSets = new HashSet<>(Arrays.asList(relations.split(",")));
            return relationSets.contains(sBillType + "!" + tBillType);
        }
        return false;
    }
}
