/*
 * Bundles the state used while checking one relation. It holds the DuplicateSetInfo being applied,
 * the source entry ids gathered, whether a source bill exists, the source entry names, and per-key
 * ordered sets of entry-id and id field names. The three head checks read a position string from
 * the setting and compare it with "head", ignoring case.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RelationParams {

    /**
     * Starts as an empty set, so callers can add ids without a null check; setsEntryIds can
     * replace it, including with null.
     */
    private Set<Long> sEntryIds = new HashSet<>(16);

    /**
     * Starts as an empty setting whose position fields are null, so every head check returns false
     * until a populated setting is supplied.
     */
    private DuplicateSetInfo relationInfo = new DuplicateSetInfo();

    private boolean hasSourceBill = false;

    /**
     * Unlike sEntryIds, this field and the two maps below start null.
     */
    private Set<String> sEntryNames;

    private Map<String,LinkedHashSet<String>> initsEntryIdFields;

    private Map<String,LinkedHashSet<String>> initsIdFields;

    /**
     * Calling equalsIgnoreCase on the literal makes a null or blank position count as not head
     * instead of throwing.
     */
    public boolean isPushedToHead(){
        return "head".equalsIgnoreCase(relationInfo.gettPushedEntity());
    }

    public boolean isPushBysHead(){
        return "head".equalsIgnoreCase(relationInfo.getsPushEntity());
    }

    public boolean istsIdinHead(){
        return "head".equalsIgnoreCase(relationInfo.gettsIdPos());
    }

    public Set<Long> getsEntryIds() {
        return sEntryIds;
    }

    public void setsEntryIds(Set<Long> sEntryIds) {
        this.sEntryIds = sEntryIds;
    }

    public DuplicateSetInfo getRelationInfo() {
        return relationInfo;
    }

    public void setRelationInfo(DuplicateSetInfo relationInfo) {
        this.relationInfo = relationInfo;
    }

    public boolean isHasSourceBill() {
        return hasSourceBill;
    }

    public void setHasSourceBill(boolean hasSourceBill) {
        this.hasSourceBill = hasSourceBill;
    }

    public Set<String> getsEntryNames() {
        return sEntryNames;
    }

    public void setsEntryNames(Set<String> sEntryNames) {
        this.sEntryNames = sEntryNames;
    }

    public Map<String, LinkedHashSet<String>> getInitsEntryIdFields() {
        return initsEntryIdFields;
    }

    public void setInitsEntryIdFields(Map<String, LinkedHashSet<String>> initsEntryIdFields) {
        this.initsEntryIdFields = initsEntryIdFields;
    }

    public Map<String, LinkedHashSet<String>> getInitsIdFields() {
        return initsIdFields;
    }

    public void setInitsIdFields(Map<String, LinkedHashSet<String>> initsIdFields) {
        this.initsIdFields = initsIdFields;
    }
}
