/*
 * Defines the four task execution states, each pairing a localized display label with a lowercase
 * code string. The static lookups scan values() in declaration order, stop at the first match and
 * return null when no code matches, including null input, because equals is called on the
 * constant's own value.
 */
package kd.bos.ext.tmc.enums;

import kd.bos.ext.tmc.utils.commitToBe.constants.MultiLangEnumBridge;

public enum TaskExecuteStatusEnum {

	/**
	 * 任务执行状态
	 */
	//未执行、成功、失败、执行中
	NONEXECUTE(new MultiLangEnumBridge("未执行", "TaskExecuteStatusEnum_0", "bos-ext-tmc"), "nonexecute"),
	SUCCESS(new MultiLangEnumBridge("成功", "TaskExecuteStatusEnum_1", "bos-ext-tmc"), "success"),
	FAIL(new MultiLangEnumBridge("失败", "TaskExecuteStatusEnum_2", "bos-ext-tmc"), "fail"),
	EXECUTING(new MultiLangEnumBridge("执行中", "TaskExecuteStatusEnum_3", "bos-ext-tmc"), "executing");


	private MultiLangEnumBridge name;

	private String value;

	TaskExecuteStatusEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The label is loaded again on each call, so it follows the current language.
	 */
	public String getName() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	}

	public static String getName(String value) {
		String name = null;
		for (TaskExecuteStatusEnum status : values()) {
			if (status.getValue().equals(value)) {
				name = status.getName();
				break;
			}
		}
		return name;
	}

	public static TaskExecuteStatusEnum getEnumByValue(String value) {
		TaskExecuteStatusEnum result = null;
		for (TaskExecuteStatusEnum status : values()) {
			if (status.getValue().equals(value)) {
				result = status;
				break;
			}
		}
		return result;
	}
	
}
