/*
 * Describes one duplicate-check setting. On the source side it names the bill type, the entry it
 * is pushed from, the total-amount field and the push field. On the target side it names the bill
 * type, where the source type, id and entry id are found, and the pushed-amount field. It also
 * holds extra conditions, a version and an isUseABS flag. getKey normalises eight identifying
 * fields into one "!"-separated string, and getNumber appends the version to it. So settings
 * differing only in case, surrounding spaces, version, sTotalField, the position fields,
 * tsTypeField, conditions or isUseABS share a key.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;

public class DuplicateSetInfo {

    /**
     * 被推单据标识 number
     */
    private String sType;

    /**
     * 推单信息
     */
    // 推单号  body\head
    private String sPushEntity;

    /**
     * 被推单据数据信息
     */
    //被推单据分录 金额字段
    private String sTotalField;

    //被推单推单信息
    private String sPushField;
    /**
     * 推单单据
     */
    //推单单据类型
    private String tType;
    //推单单据类型位置
    private String tsTypePos;

    //推单单据类型字段
    private String tsTypeField;

    //推单单据id字段所属单据位置
    private String tsIdPos;
    //推单单据id字段
    private String tsIdField;

    //推单单据推单分录
    private String tPushedEntity;
    //推单单据entryid字段
    private String tsEntryidField;

    //推单单据下推金额字段
    private String tPusedField;

    /**
     * 版本
     */
    private int ver;

    /**
     * Part of neither getKey nor getNumber.
     */
    private boolean isUseABS;

    /**
     * Adds "!" and the version to the key. Because ver is a primitive int, a setting whose version
     * was never set ends in "!0".
     */
    public String getNumber(){
        return StringUtils.join(getKey(),"!",ver);
    }

    /**
     * sType and tType are trimmed and lower-cased with no blank check, so a null in either throws
     * a NullPointerException. The other six parts become "-" when blank. Lower-casing uses the
     * default locale, so keys can differ between JVMs with different locales. For example, sType "
     * Src " with only sPushEntity "HEAD" and tType "Tgt" also set gives "src!head!-!tgt!-!-!-!-".
     */
    public String getKey(){
        return StringUtils.join(sType.trim().toLowerCase(Locale.getDefault()),"!",
                        (StringUtils.isBlank(sPushEntity)?"-":sPushEntity.trim().toLowerCase(Locale.getDefault())),"!",
                        (StringUtils.isBlank(sPushField)?"-":sPushField.trim().toLowerCase(Locale.getDefault())),"!",
                        tType.trim().toLowerCase(Locale.getDefault()),"!",
                        (StringUtils.isBlank(tPushedEntity)?"-":tPushedEntity.trim().toLowerCase(Locale.getDefault())),"!",
                        (StringUtils.isBlank(tPusedField)?"-":tPusedField.trim().toLowerCase(Locale.getDefault())),"!",
                        (StringUtils.isBlank(tsIdField)?"-":tsIdField.trim().toLowerCase(Locale.getDefault())),"!",
                        (StringUtils.isBlank(tsEntryidField)?"-":tsEntryidField.trim().toLowerCase(Locale.getDefault())));
    }

    public boolean isUseABS() {
        return isUseABS;
    }

    public void setUseABS(boolean useABS) {
        isUseABS = useABS;
    }

    /**
     * Left out of getKey, so two settings that differ only in conditions produce the same key and
     * the same number.
     */
    private String conditions;

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getsType() {
        return sType;
    }

    public void setsType(String sType) {
        this.sType = sType;
    }

    public String getsPushEntity() {
        return sPushEntity;
    }

    public void setsPushEntity(String sPushEntity) {
        this.sPushEntity = sPushEntity;
    }

    public String getsTotalField() {
        return sTotalField;
    }

    public void setsTotalField(String sTotalField) {
        this.sTotalField = sTotalField;
    }

    public String getsPushField() {
        return sPushField;
    }

    public void setsPushField(String sPushField) {
        this.sPushField = sPushField;
    }

    public String gettType() {
        return tType;
    }

    public void settType(String tType) {
        this.tType = tType;
    }

    public String gettsTypePos() {
        return tsTypePos;
    }

    public void settsTypePos(String tsTypePos) {
        this.tsTypePos = tsTypePos;
    }

    public String gettsTypeField() {
        return tsTypeField;
    }

    public void settsTypeField(String tsTypeField) {
        this.tsTypeField = tsTypeField;
    }

    public String gettsIdPos() {
        return tsIdPos;
    }

    public void settsIdPos(String tsIdPos) {
        this.tsIdPos = tsIdPos;
    }

    public String gettsIdField() {
        return tsIdField;
    }

    public void settsIdField(String tsIdField) {
        this.tsIdField = tsIdField;
    }

    public String gettPushedEntity() {
        return tPushedEntity;
    }

    public void settPushedEntity(String tPushedEntity) {
        this.tPushedEntity = tPushedEntity;
    }

    public String gettsEntryidField() {
        return tsEntryidField;
    }

    public void settsEntryidField(String tsEntryidField) {
        this.tsEntryidField = tsEntryidField;
    }

    public String gettPusedField() {
        return tPusedField;
    }

    public void settPusedField(String tPusedField) {
        this.tPusedField = tPusedField;
    }

    /**
     * An unset version reads as 0.
     */
    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }
}
