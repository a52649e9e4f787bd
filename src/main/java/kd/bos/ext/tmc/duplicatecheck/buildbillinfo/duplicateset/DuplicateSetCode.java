/*
 * Supplies built-in duplicate-check settings defined in code, each describing how an amount pushed
 * from a source bill type is tracked on a target bill type. One shared instance serves all
 * callers. Each call to getDuplicateSetInfo replaces the list and refills it through registerSys,
 * which calls register once per setting, then filters the list by source and target type. register
 * turns its fifteen arguments into a DuplicateSetInfo through DuplicateSetUtil and appends it, so
 * it only works while a lookup has the list in place.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.fs.util.StringUtils;

/**
 * <h3> 从代码中获取防重信息</h3>
 */
public class DuplicateSetCode implements IDuplicateSetInfoGet
{

    /**
     * Working list of settings, replaced with a fresh list at the start of each lookup; it is null
     * until the first lookup runs.
     */
    private List<DuplicateSetInfo> register;

    //静态内部类形式的单例模式
    static class Singleton {
        /**
         * Created once, when the holder class is first initialized; the JVM does this on the first
         * getInstance call and does it thread-safely.
         */
        private static DuplicateSetCode instance = new DuplicateSetCode();
    }

    public static DuplicateSetCode getInstance() {
        return Singleton.instance;
    }

    /**
     * Returns the built-in settings whose source and target bill types match, ignoring case, keyed
     * by each setting's number. A null or empty type means no filtering on that side, and no match
     * gives null rather than an empty map.
     */
    @Override
    public synchronized Map<String, DuplicateSetInfo> getDuplicateSetInfo(String souceBillType, String targetBillType)
    {

        // The list is rebuilt on every call, so entries added in registerSys always reflect the
        // current code and never pile up across calls. Calls on the shared instance take turns, so
        // one call never rebuilds the list while another fills or reads it.
        this.register = new ArrayList<>(16);
        // 系统提供的
        registerSys();

        // 根据 sType\tType 返回防重设置规则
        List<DuplicateSetInfo> values = this.register;
        // Example: source cas_paybill with an empty target leaves only the last registered
        // setting, the cas_paybill to cas_paybill one.
        if (StringUtils.isNotEmpty(souceBillType))
        {
            values =
                this.register.stream().filter(o -> o.getsType().equalsIgnoreCase(souceBillType)).collect(Collectors.toList());
        }
        // Narrows whatever the source filter left, so the two filters combine; for example,
        // bei_intelpay with cas_paybill keeps two settings.
        if (StringUtils.isNotEmpty(targetBillType))
        {
            values =
                values.stream().filter(o -> o.gettType().equalsIgnoreCase(targetBillType)).collect(Collectors.toList());
        }
        if (values.size() == 0)
        {
            return null;
        }
        else
        {
            // If two settings share a number, the merge function keeps the one registered earlier,
            // since the list keeps registerSys order.
            return values.stream().collect(Collectors.toMap(o -> o.getNumber(), o -> o, (o1, o2) -> o1));
        }
    }

    /**
     * 加载每种防重设置的汇总字段
     */
    private void register(String sBillType,
                          String sPushEntity,
                          String sTotalField,
                          String sPushField,
                          String tBillType,
                          String tPushedEntity,
                          String tPushedField,
                          int verId,
                          String tsEntryIdField,
                          String tsIdPos,
                          String tsIdFeild,
                          String tsTypePos,
                          String tsTypeField,
                          boolean isUseABS ,
                          String conditions)
    {

        DuplicateSetInfo set = DuplicateSetUtil.buildDuplicateSetInfo(
            sBillType , sPushEntity, sTotalField , sPushField , tBillType , tPushedEntity ,
            tPushedField , verId , tsEntryIdField, tsIdPos , tsIdFeild , tsTypePos , tsTypeField , isUseABS ,
            conditions);
        // Relies on the list created by the current lookup, so this is only reached through
        // getDuplicateSetInfo.
        this.register.add(set);
    }

    /**
     * Registers eight settings, all with version 1, isUseABS false and empty conditions; only the
     * payment-application one names a target entry id field, and the others pass an empty one.
     * Source types bei_intelrec, bei_intelpay and cas_claimcenterbill each get two settings: one
     * tracks an entry-level field on the target and one tracks a head-level field.
     */
    private void registerSys()
    {
        // 付款申请单--》付款单
        register("cas_payapplybill",
                "cas_payinfo",
                "payeeamount",
                "entry_payeeamount",
                "cas_paybill",
                "entry",
                "e_payableamt",
                1,
                "e_sourcebillentryid",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");

        // bei_intelrec--》收款单
        register("bei_intelrec",
                "head",
                "creditamount",
                "creditamount",
                "cas_recbill",
                "entry",
                "e_actamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");
        // Second variant for the same pair: it tracks actrecamt on the target head and reads the
        // source id from the head-level sourcebillid.
        register("bei_intelrec",
                "head",
                "creditamount",
                "creditamount",
                "cas_recbill",
                "head",
                "actrecamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");

        // bei_intelpay--》付款单
        register("bei_intelpay",
                "head",
                "debitamount",
                "debitamount",
                "cas_paybill",
                "entry",
                "e_payableamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");
        // Head-level variant: it tracks dpamt on the target head and reads the source id from
        // sourcebillid on the head.
        register("bei_intelpay",
                "head",
                "debitamount",
                "debitamount",
                "cas_paybill",
                "head",
                "dpamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");

        // cas_claimcenterbill--》付款单
        register("cas_claimcenterbill",
                "head",
                "payamount",
                "payamount",
                "cas_paybill",
                "entry",
                "e_payableamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");
        // Head-level counterpart of the previous setting, again tracking dpamt and the head-level
        // sourcebillid.
        register("cas_claimcenterbill",
                "head",
                "payamount",
                "payamount",
                "cas_paybill",
                "head",
                "dpamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");
        // 付款单--》付款单
        register("cas_paybill",
                "head",
                "dpamt",
                "dpamt",
                "cas_paybill",
                "head",
                "actpayamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                false ,
                "");
    }


}
