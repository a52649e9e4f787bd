/*
 * The two operations of the duplicate check: occupying pushed amounts or returning them.
 */
package kd.bos.ext.tmc.duplicatecheck.enums;

/**
 * 防重操作：占用、返还
 */
public enum OperateEnum {
    OCCUPY,
    RETURN
}
