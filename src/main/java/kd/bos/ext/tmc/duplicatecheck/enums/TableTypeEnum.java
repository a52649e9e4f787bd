/*
 * Names the four kinds of duplicate table; HEAD, ENTRY and DETAIL equal the suffixes of the
 * T_CAS_DUPLICATE tables the example drops.
 */
package kd.bos.ext.tmc.duplicatecheck.enums;

/**
 * 防重表类型：设置表、表头、分录、明细；value 用于索引名
 */
public enum TableTypeEnum {
    SET("SET"),
    HEAD("HEAD"),
    ENTRY("ENTRY"),
    DETAIL("DETAIL");

    private String value;

    TableTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
