/*
 * Names the duplicate-check tables of a target bill type's application, creates them when missing,
 * and gives the database route for that bill type. getTable builds the name from the application
 * number, then probes the table. If the probe fails, it creates the head, entry and detail tables
 * together in a separate transaction and registers the head table's name with a global session.
 * The set table has one fixed name and is always reported as existing, so it is never created
 * here.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableUtil {
    protected static final Log logger = LogFactory.getLog(TableUtil.class);

    /**
     * 获取防重表，若不存在自动创建表。
     */
    public static String getTable(String targetBillType, TableTypeEnum tableType) {
        // Whichever of HEAD, ENTRY or DETAIL is requested, a failed probe makes createTable build
        // all three. A table type without a case gives an empty name, which skips the probe and is
        // returned empty.
        String table = getTableName(targetBillType, tableType);
        DBRoute route = getDBRoute(targetBillType);

        if (StringUtils.isNotBlank(table)) {
            if (!isExistTable(route, table)) {
                createTable(route, targetBillType);
            }
        }
        return table;
    }

    private static String getTableName(String targetBillType, TableTypeEnum tableType) {
        // HEAD, ENTRY and DETAIL tables are per application, and SET is shared. For example, an
        // application number "abc" gives T_ABC_DUPLICATEHEAD, T_ABC_DUPLICATEENTRY and
        // T_ABC_DUPLICATEDETAIL.
        switch (tableType) {
            case SET:
                return "T_CAS_DUPLICATESET";
            case HEAD:
                return String.format("T_%1$s_DUPLICATEHEAD", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            case ENTRY:
                return String.format("T_%1$s_DUPLICATEENTRY", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            case DETAIL:
                return String.format("T_%1$s_DUPLICATEDETAIL", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            default:
                return "";
        }
    }

    private static String getAppNum(String targetBillType) {
        // Reads the business application number from the bill type's cached entity metadata. All
        // three table names and all index names are built from it.
        return EntityMetadataCache.getDataEntityType(targetBillType).getBizAppNumber();
    }

    public static DBRoute getDBRoute(String targetBillType) {
        // The route comes from the target bill's entity metadata, so the duplicate tables are
        // created and written on the same route as that bill's data.
        return DBRoute.of(EntityMetadataCache.getDataEntityType(targetBillType).getDBRouteKey());
    }

    /**
     * 在新事务中创建表头、分录、明细防重表，并记录表。
     */
    private static void createTable(DBRoute route, String targetBillType) {
        // The DDL and the registration run in a new transaction, apart from the transaction that
        // DuplicatePushCheckService requires the caller to hold. On any error the new transaction
        // is marked for rollback, and a KDBizException carrying the trace id is thrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                createHeadTable(targetBillType, getTableName(targetBillType, TableTypeEnum.HEAD), route);
                createEntryTable(targetBillType, getTableName(targetBillType, TableTypeEnum.ENTRY), route);
                createDetailTable(targetBillType, getTableName(targetBillType, TableTypeEnum.DETAIL), route);
                // Only the head table's name is registered, even though all three tables are
                // created above.
                recordTable(getTableName(targetBillType, TableTypeEnum.HEAD), route);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("duplicatePushCheck:createTable：" + ex);
                throw new KDBizException(ResManager.loadResFormat("创建防重表发生异常，请联系管理员查看日志[%1$s]。", "TableUtil_1", "bos-ext-tmc", new Object[]{RequestContext.get().getTraceId()}));
            }
        }
    }


    /**
     * 记录表
     */
    private static void recordTable(String tableName, DBRoute route) {
        // Opens a global session named "cas_duplicatecheck" on this route. It then registers
        // DuplicateTableRecordServiceEC with the table name as its only parameter.
        ECGlobalSession.begin("cas_duplicatecheck", route, true);
        CommonParam purParam = new CommonParam();
        purParam.put("tablename", tableName);
        ECGlobalSession.register("fi", "cas", "DuplicateTableRecordServiceEC", purParam);
    }

    /**
     * 校验表是否存在
     */
    private static boolean isExistTable(DBRoute dbRoute, String tableName) {
        if (StringUtils.isEmpty(tableName)) {
            return false;
        } else if (tableName.equalsIgnoreCase("T_CAS_DUPLICATESET")) {
            return true;
        } else {
            // The probe runs with the caller's transaction not applied. Because of "where 1 = 2"
            // it reads no rows, and the handler returns true whenever the query itself succeeds.
            // Any Throwable, not only a missing table, is read as absent.
            try (TXHandle tx = TX.notSupported()) {
                try {
                    return DB.query(dbRoute, "/*dialect*/select 1 from " + tableName + " where 1 = 2", rs -> true);
                } catch (Throwable ex) {
                    return false;
                }
            }
        }
    }

    /**
     * Builds the head table: one row per source bill, holding the source amount (FSAMOUNT) and the
     * target amount (FTAMOUNT), each DECIMAL(23,10). The unique index on (FSBILLTYPE, FSBILLID)
     * rejects a second head row for the same source bill. Index names combine the upper-cased
     * application number with the TableTypeEnum value.
     */
    private static void createHeadTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        //拼接sql
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append("    \t\tFID                  BIGINT DEFAULT 0 NOT NULL, ");
        sql.append("    \t\tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("    \t\tFSAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append("    \t    FTBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append("    \t\tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append("    \t\tFCREATDATE           DATETIME,  ");
        sql.append("    \t\tFEDITDATE            DATETIME,  ");
        sql.append("    \t\tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("    \t\tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");

        // The table must exist before the two index statements after it can run.
        DB.execute(route, sql.toString());

        //createIndex
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FSBILLTYPE, FSBILLID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.HEAD.getValue(), table));

        // This non-unique index on FSBILLID serves lookups by bill id alone.
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FSBILLID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.HEAD.getValue(), table));
    }

    /**
     * Builds the entry table, which adds FSBILLENTRYID. Its unique index on (FSBILLTYPE, FSBILLID,
     * FSBILLENTRYID) allows one row per source bill entry.
     */
    private static void createEntryTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        //拼接sql
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append(" \t    \tFID                  BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSBILLENTRYID        BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append(" \t    \tFTBILLTYPE           NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append(" \t    \tFCREATDATE           DATETIME,  ");
        sql.append(" \t    \tFEDITDATE            DATETIME,  ");
        sql.append(" \t    \tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");

        DB.execute(route, sql.toString());

        //createIndex
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FSBILLTYPE, FSBILLID,FSBILLENTRYID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.ENTRY.getValue(), table));
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FSBILLID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.ENTRY.getValue(), table));
    }


    /**
     * Builds the detail table, which links target rows to source entries and adds FISRETURN,
     * defaulting to '0'. Its unique index is on the target side, (FTBILLTYPE, FTBILLID,
     * FTBILLENTRYID), so each target entry can be recorded only once.
     */
    private static void createDetailTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        //拼接sql
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append(" \t    \tFID                  BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,   ");
        sql.append(" \t    \tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL,\t  ");
        sql.append(" \t    \tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSBILLENTRYID        BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTBILLTYPE           NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTBILLENTRYID         BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append(" \t    \tFISRETURN            CHAR(1)  DEFAULT '0' NOT NULL,  ");
        sql.append(" \t    \tFCREATDATE           DATETIME,  ");
        sql.append(" \t    \tFEDITDATE            DATETIME,  ");
        sql.append(" \t    \tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");

        DB.execute(route, sql.toString());

        //createIndex
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FTBILLTYPE, FTBILLID, FTBILLENTRYID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.DETAIL.getValue(), table));
        // This non-unique index on FTBILLID serves lookups by target bill id.
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FTBILLID)",
                getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.DETAIL.getValue(), table));
    }


}
