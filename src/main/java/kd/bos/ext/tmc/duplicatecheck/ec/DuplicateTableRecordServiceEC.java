/*
 * Records, inside a distributed-transaction step, that a table has been linked for duplicate
 * checking. doExecute casts the incoming param to CommonParam and reads its "tablename" entry.
 * recordTable then inserts one row into T_CAS_DUPLICATECHECKTABLE on the
 * DuplicateCommon.DBROUTE_CAS route, holding a generated global id, the current user id and the
 * current time. On success the response carries success=true. Any exception is logged and rethrown
 * as a KDException with a system error code, so no response is returned on failure.
 */
package kd.bos.ext.tmc.duplicatecheck.ec;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description:记录一些关联数据库表的关联表单，保存完，记录这个单据标识
 */
public class DuplicateTableRecordServiceEC extends BaseECService {

    private static final Log log = LogFactory.getLog(DuplicateTableRecordServiceEC.class);


    //Description:执行方法
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {

        log.info("duplicatePushCheck:DuplicateTableRecordEC.begin：");
        //返回信息
        CommonDtxResponse result = new CommonDtxResponse();
        // The flag is set before the insert runs, but a caller only receives it when the insert
        // succeeds.
        result.put("success", true);
        try {
            //接收更新信息
            CommonParam paramMap = (CommonParam) param;
            String tableNumber = (String) paramMap.get("tablename");
            recordTable(tableNumber);
            return result;
        } catch (Exception ex) {
            log.error("duplicatePushCheck:" + ex);
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * Nothing here looks for an existing row for the same table before inserting.
     */
    private static void recordTable(String tableName) {
        // The new id and the current user id are written into the SQL text as numbers; the table
        // name and the date are bound as parameters.
        String sql = String.format(" insert into T_CAS_DUPLICATECHECKTABLE (FID,FTABLE,FCREATER,FCREATDATE ) values (%1$s,?,%2$s,?) ",
                DBServiceHelper.genGlobalLongId(),RequestContext.get().getUserId());
        // The Date is built at call time, so FCREATDATE holds the moment of this insert as read
        // from the JVM clock.
        DB.execute(DuplicateCommon.DBROUTE_CAS,sql,new Object[]{tableName, new Date(System.currentTimeMillis())});
    }

}
