/*
 * Loads duplicate-check settings stored in a database table chosen from the target bill type.
 * getDuplicateSetInfo builds a parameterized SELECT with getFilter, which adds a clause and a
 * bound value for each non-blank bill type. It runs the query on the DuplicateCommon.DBROUTE_CAS
 * route and turns each row into a DuplicateSetInfo through buildDuplicateSetInfo.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * <h3> 从数据库中获取防重信息</h3>
 */
public class DuplicateSetDB implements IDuplicateSetInfoGet
{
    //静态内部类形式的单例模式
    static class Singleton {
        private static DuplicateSetDB instance = new DuplicateSetDB();
    }

    public static DuplicateSetDB getInstance() {
        return Singleton.instance;
    }

    @Override
    public Map<String, DuplicateSetInfo> getDuplicateSetInfo(String souceBillType, String targetBillType)
    {
        Collection<DuplicateSetInfo> returns = new ArrayList<>(16);

        // 从数据库读取
        String tableName = TableUtil.getTable(targetBillType , TableTypeEnum.SET);
        // Filled by getFilter in the same order as its placeholders, so the bound values line up
        // with the ? marks.
        List<Object> params = new ArrayList<>(2);
        String sql = String.format("SELECT FID,FSBILLTYPE,FSPUSHENTITY,FSTOTALFIELD,FSPUSHFIELD,FTBILLTYPE,FTPUSEDENTITY,"
                                       + "FTPUSEDFIELD,FVERID,FTSENTRYIDFIELD,FTSIDPOS,FTSIDFIELD,FTSTYPEPOS,FTSTYPEFIELD "
                                       + "FROM %1$s %2$s ",
            tableName,
            getFilter(souceBillType, targetBillType, params).toString());
        // Try-with-resources closes the DataSet even if building a setting throws.
        try (DataSet ds = DB.queryDataSet("DuplicateSetDB" , DuplicateCommon.DBROUTE_CAS , sql , params.toArray()))
        {
            while (ds.hasNext())
            {
                Row row = ds.next();
                returns.add(buildDuplicateSetInfo(row));
            }
        }
        // No rows yield an empty map, not null. Two rows with the same number make
        // Collectors.toMap throw IllegalStateException, since no merge function is given.
        return returns.stream().collect(Collectors.toMap(o -> o.getNumber(), o -> o));
    }

    /**
     * Maps one row's columns onto a setting. Stored rows carry no ABS flag or conditions, so those
     * are always false and an empty string, and a null row gives null.
     */
    private DuplicateSetInfo buildDuplicateSetInfo(final Row row)
    {
        DuplicateSetInfo dupInfo = null;
        if (null != row)
        {
            dupInfo = DuplicateSetUtil.buildDuplicateSetInfo(
                row.getString("FSBILLTYPE"),
                row.getString("FSPUSHENTITY"),
                row.getString("FSTOTALFIELD"),
                row.getString("FSPUSHFIELD"),
                row.getString("FTBILLTYPE"),
                row.getString("FTPUSEDENTITY"),
                row.getString("FTPUSEDFIELD"),
                row.getInteger("FVERID"),
                row.getString("FTSENTRYIDFIELD"),
                row.getString("FTSIDPOS"),
                row.getString("FTSIDFIELD"),
                row.getString("FTSTYPEPOS"),
                row.getString("FTSTYPEFIELD"),
                false ,
                ""
                                                          );

        }
        return dupInfo;
    }

    private StringBuilder getFilter(String souceBillType, String targetBillType, List<Object> params)
    {
        // Starting with 1 = 1 lets each optional condition begin with and; with both types blank,
        // the query reads the whole table. Example: source cas_paybill and a blank target give
        // WHERE 1 = 1 and FSBILLTYPE = ? with params [cas_paybill].
        StringBuilder filter = new StringBuilder(" WHERE 1 = 1 ");
        if(StringUtils.isNotBlank(souceBillType)) {
            filter.append(" and FSBILLTYPE = ?");
            params.add(souceBillType);
        }
        if(StringUtils.isNotBlank(targetBillType)) {
            filter.append(" and FTBILLTYPE = ?");
            params.add(targetBillType);
        }
        return filter;
    }


}
