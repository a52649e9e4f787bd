/*
 * Defines the two directions a task query can run, upstream to downstream or the reverse, each
 * pairing a localized label with a code string. Both static lookups scan the constants linearly
 * and return null for an unknown or null code, so callers must handle null.
 */
package kd.bos.ext.tmc.enums;

import kd.bos.ext.tmc.utils.commitToBe.constants.MultiLangEnumBridge;

public enum TaskQueryDerictionEnum {
	
	UPTODOWN(new MultiLangEnumBridge("从上游往下游查", "TaskQueryDerictionEnum_0", "bos-ext-tmc"),"uptodown"),
	DOWNTOUP(new MultiLangEnumBridge("从下游往上游查", "TaskQueryDerictionEnum_1", "bos-ext-tmc"),"downtoup");


	private MultiLangEnumBridge name;

	private String value;

	TaskQueryDerictionEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	}

	public static String getName(String value) {
		String name = null;
		for (TaskQueryDerictionEnum direction : values()) {
			if (direction.getValue().equals(value)) {
				name = direction.getName();
				break;
			}
		}
		return name;
	}

	/**
	 * For example, "downtoup" returns DOWNTOUP, while "DownToUp" returns null because matching is
	 * case-sensitive.
	 */
	public static TaskQueryDerictionEnum getEnumByValue(String value) {
		TaskQueryDerictionEnum result = null;
		for (TaskQueryDerictionEnum direction : values()) {
			if (direction.getValue().equals(value)) {
				result = direction;
				break;
			}
		}
		return result;
	}
}
