/*
 * Shared constants and helpers of the duplicate check: the route to the cas database and an amount
 * reader that never returns null.
 */
package kd.bos.ext.tmc.duplicatecheck.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;

/**
 * 防重公共常量与方法
 */
public class DuplicateCommon {

    /**
     * cas 防重设置表、防重表记录表所在的库
     */
    public static final DBRoute DBROUTE_CAS = DBRoute.of("cas");

    /**
     * 取对象字段的金额；对象、字段名或值为空时返回0
     */
    public static BigDecimal getAmount(DynamicObject obj, String field) {
        if (obj == null || StringUtils.isBlank(field)) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = obj.getBigDecimal(field);
        // A field that exists but holds null also gives 0, so a sum such as 600 + null gives 600.
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
