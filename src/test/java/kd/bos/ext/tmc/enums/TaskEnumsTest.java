/*
 * Checks the task enums' lookups: getEnumByValue and getName match the lower-case value exactly
 * and give null for an unknown or null value.
 */
package kd.bos.ext.tmc.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TaskEnumsTest {

	@Test
	public void looksUpValuesAndTheirNames() {
		assertEquals(TaskExecuteStatusEnum.FAIL, TaskExecuteStatusEnum.getEnumByValue("fail"));
		assertEquals("失败", TaskExecuteStatusEnum.getName("fail"));
		assertEquals(TaskQueryDerictionEnum.DOWNTOUP, TaskQueryDerictionEnum.getEnumByValue("downtoup"));
		assertEquals("从上游往下游查", TaskQueryDerictionEnum.getName("uptodown"));
	}

	@Test
	public void unknownOrNullValueGivesNull() {
		// Upper case does not match, so the value lookup is case-sensitive.
		assertNull(TaskExecuteStatusEnum.getEnumByValue("FAIL"));
		assertNull(TaskExecuteStatusEnum.getName(null));
		assertNull(TaskQueryDerictionEnum.getEnumByValue("sideways"));
		assertNull(TaskQueryDerictionEnum.getName(null));
	}
}
