/*
 * Holds one detail link between a source bill entry (sId, sEntryId) and a target bill entry (tId,
 * tEntryId). It also holds the target's pushed amount and a flag marking the link as already
 * returned. It is a mutable bean with no logic; the ids and the amount start null and the flag
 * starts false.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.math.BigDecimal;

public class DetailTableDataInfo {

    /**
     * 被推单据
     */
    //被推单据ID
    private Long sId;
    //被推单据entryId
    private Long sEntryId;

    /**
     * 推单单据
     */
    //推单单据ID
    private Long tId;
    //推单单据entryId
    private Long tEntryId;
    /**
     * Defaults to false and is changed only through setAlreadyReturn.
     */
    private boolean isAlreadyReturn;

    /**
     * Null until settPushAmount is called; this class does no arithmetic on it.
     */
    private BigDecimal tPushAmount;

    public BigDecimal gettPushAmount() {
        return tPushAmount;
    }

    public void settPushAmount(BigDecimal tPushAmount) {
        this.tPushAmount = tPushAmount;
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

    public boolean isAlreadyReturn() {
        return isAlreadyReturn;
    }

    public void setAlreadyReturn(boolean alreadyReturn) {
        isAlreadyReturn = alreadyReturn;
    }
}
