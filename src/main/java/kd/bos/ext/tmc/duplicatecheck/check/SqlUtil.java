/*
 * Builds parameterised insert, delete and update statements for one table, and runs parameter rows
 * against the database route of a target bill type. iniSqlStrs and iniSqlValues use the same three
 * keys, so each statement can be paired with its list of parameter rows by key. Rows are executed
 * one at a time, and the first failed row stops the rest with a KDBizException.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class SqlUtil {
    public static final String INSERT = "insert";
    public static final String DELETE = "delete";
    public static final String UPDATE = "update";
    private static final Log log = LogFactory.getLog(SqlUtil.class);

    /**
     * ini-sql对象
     *
     * @param tableName            操作表名
     * @param updateFields         更新字段
     * @param updateWhereFields    更新条件字段
     * @param deleteWhereFields    删除条件字段
     * @param insertFields         插入字段
     * @return Map<String, String>
     */
    public static Map<String, String> iniSqlStrs(String tableName, List<String> updateFields, List<String> updateWhereFields, List<String> deleteWhereFields, List<String> insertFields) {
        // For table T with insert fields [A, B], the INSERT key holds "insert into T (A,B)  values
        // (? , ?)". The DELETE and UPDATE keys hold the statements built from the where and update
        // lists.
        Map<String, String> returns = new HashMap<>(16);
        //insert
        returns.put(INSERT, getInsertSql(tableName, insertFields));
        //delete
        returns.put(DELETE, getDeleteSql(tableName, deleteWhereFields));
        //update
        returns.put(UPDATE, getUpdateSql(tableName, updateFields, updateWhereFields));
        return returns;
    }

    public static Map<String, List<Object[]>> iniSqlValues() {
        // These are empty lists under the same keys as iniSqlStrs, for callers to fill with one
        // Object[] per row to execute.
        Map<String, List<Object[]>> sqlValues = new HashMap<>(16);
        List<Object[]> insertSqlList = new ArrayList<>(16);
        List<Object[]> deleteSqlList = new ArrayList<>(16);
        List<Object[]> updateSqlList = new ArrayList<>(16);
        sqlValues.put(INSERT, insertSqlList);
        sqlValues.put(DELETE, deleteSqlList);
        sqlValues.put(UPDATE, updateSqlList);
        return sqlValues;
    }

    private static String getInsertSql(String table, List<String> fields) {
        String fieldstr = StringUtils.join(fields.toArray(), ",");
        List<String> values = new ArrayList<>(fields.size());
        // One "?" placeholder per field keeps the parameter count equal to the column count. Each
        // row array must supply values in the same field order.
        fields.forEach((e) -> values.add("?"));
        return StringUtils.join("insert into ",
                table, " (", fieldstr, ")  values (", StringUtils.join(values.toArray(), " , "), ")");
    }

    private static String getUpdateSql(String table, List<String> updateFields, List<String> whereFields) {
        // Items are joined verbatim, so each update item must already be an assignment such as
        // "FTAMOUNT = ?". Each where item must be a full predicate such as "FID = ?". For example,
        // with update items [FTAMOUNT = ?] and where items [FID = ?] on table T, this gives
        // "update T set FTAMOUNT = ? where FID = ?".
        String values = StringUtils.join(updateFields.toArray(), " , ");
        String conditions = StringUtils.join(whereFields.toArray(), " and ");
        return StringUtils.join("update ", table, " set ", values, " where ", conditions);
    }

    private static String getDeleteSql(String table, List<String> whereFields) {
        // As with updates, each where item is a complete predicate joined with " and ". For
        // example, [FID = ?] on table T gives "delete from T where FID = ?".
        return StringUtils.join("delete from ", table,
                " where ", StringUtils.join(whereFields.toArray(), " and "));
    }

    public static void saveTableBatch(String targetBillType, String sql, List<Object[]> sqlList) {
        // A null or empty row list returns before the route lookup, so no metadata is read when
        // there is nothing to run.
        if (CollectionUtils.isEmpty(sqlList) || sqlList.size() == 0) {
            return;
        }
        DBRoute route = TableUtil.getDBRoute(targetBillType);
        if (!sqlList.isEmpty() && sqlList.size() > 0) {
            // Each row is sent as its own DB.execute call with the same SQL. An exception in one
            // row stops the rows after it.
            sqlList.forEach((e) -> executeSql(route, sql, e));
        }
    }

    private static void executeSql(DBRoute route, String sql, Object[] sqlvalue) {
        // Null or zero-length parameter arrays are skipped without executing.
        if (sqlvalue != null && sqlvalue.length > 0) {
            boolean result = DB.execute(route, sql, sqlvalue);
            // A false result logs the SQL and its values, then throws KDBizException.
            // DuplicatePushCheckService rethrows that exception unchanged.
            if (!result) {
                log.info("{}executeSql.sqlvalue.sql:{},values:{}"
                        , "duplicatePushCheck:"
                        , sql, Arrays.toString(sqlvalue));
                throw new KDBizException(ResManager.loadKDString("sql执行错误,防重检查失败。", "SqlUtil_1", "bos-ext-tmc", new Object[0]));
            }
        }
    }
}
