/*
 * Carries one push link checked under a duplicate-check setting, and can be serialized. The
 * s-prefixed fields describe the bill that was pushed from: its type, push entry, bill number,
 * ids, entry total and entry pushed amount. The t-prefixed fields describe the pushing bill: its
 * type, bill number, ids, pushed entry and pushed amount. Besides these it stores the setting
 * number, a previous pushed amount that starts at zero, and an isUseABS flag. It holds no logic
 * beyond plain accessors.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Description:唯一关联信息数据
 */
public class BillDataInfo implements Serializable{
    /**
     * Fixed serial version, so serialized instances stay readable across builds only while field
     * changes keep to Java's compatible-change rules.
     */
    private static final long serialVersionUID = 1L;

    //关联设置标识
    private String duplicateSetNumber;

    /**
     * 被推单据
     */
    //被推单据标识
    private String sType;
    //推单号分录
    private String sPushEntity;
    //被推单据number
    private String sBillNo;
    //被推单据ID
    private Long sId;
    //被推单据entryId
    private Long sEntryId;
    //被推单据分录金额
    private BigDecimal sTotalAmount;
    //被推单据分录推单金额
    private BigDecimal sPushAmount;

    /**
     * 推单单据
     */
    //推单单据类型
    private String tType;
    //推单单据NUMBER
    private String tBillNo;
    //推单单据ID
    private Long tId;
    //推单单据entryId
    private Long tEntryId;
    //推单分录
    private String tPushedEntity;
    /**
     * Pushed amount of the target entry; unlike oldtPusedAmount it has no default and stays null
     * until settPusedAmount is called.
     */
    private BigDecimal tPusedAmount;

    /**
     * Starts at zero instead of null, so a reader that never sees setOldtPusedAmount gets 0;
     * passing null to the setter still makes it null.
     */
    private BigDecimal oldtPusedAmount = new BigDecimal(0);

    /**
     * Defaults to false; this bean only stores the flag and does no absolute-value arithmetic
     * itself.
     */
    private boolean isUseABS;

    public boolean isUseABS() {
        return isUseABS;
    }

    public void setUseABS(boolean useABS) {
        isUseABS = useABS;
    }

    public String gettPushedEntity() {
        return tPushedEntity;
    }

    public void settPushedEntity(String tPushedEntity) {
        this.tPushedEntity = tPushedEntity;
    }

    public BigDecimal getOldtPusedAmount() {
        return oldtPusedAmount;
    }

    public void setOldtPusedAmount(BigDecimal oldtPusedAmount) {
        this.oldtPusedAmount = oldtPusedAmount;
    }

    public String getDuplicateSetNumber() {
        return duplicateSetNumber;
    }

    public void setDuplicateSetNumber(String duplicateSetNumber) {
        this.duplicateSetNumber = duplicateSetNumber;
    }

    /**
     * Accessor names keep the lower-case s/t prefix right after get/set, so code that maps by
     * accessor name sees properties such as sType, not SType.
     */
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

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
    }

    public Long getsEntryId() {
        return sEntryId;
    }

    public void setsEntryId(Long sEntryId) {
        this.sEntryId = sEntryId;
    }

    /**
     * Null until set; the bean does not derive it from any other field.
     */
    public BigDecimal getsTotalAmount() {
        return sTotalAmount;
    }

    public void setsTotalAmount(BigDecimal sTotalAmount) {
        this.sTotalAmount = sTotalAmount;
    }

    public BigDecimal getsPushAmount() {
        return sPushAmount;
    }

    public void setsPushAmount(BigDecimal sPushAmount) {
        this.sPushAmount = sPushAmount;
    }

    public String gettType() {
        return tType;
    }

    public void settType(String tType) {
        this.tType = tType;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public Long gettEntryId() {
        return tEntryId;
    }

    public void settEntryId(Long tEntryId) {
        this.tEntryId = tEntryId;
    }

    /**
     * Returns null until settPusedAmount is called, as the field has no default.
     */
    public BigDecimal gettPusedAmount() {
        return tPusedAmount;
    }

    public void settPusedAmount(BigDecimal tPusedAmount) {
        this.tPusedAmount = tPusedAmount;
    }


}
