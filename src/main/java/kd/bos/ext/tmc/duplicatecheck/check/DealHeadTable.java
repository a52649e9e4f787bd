/*
 * Keeps a per-source-bill summary table of pushed-down amounts for duplicate-push checking, and
 * builds the rows and bind values that the shared save SQL writes to it. Each insert, update and
 * delete value array is filled in the same column order as the static column lists, and
 * iniTableSaveSql hands those lists to SqlUtil to form the matching statements. Lookups by source
 * bill id find which rows already exist and which have fallen to a zero target amount. checkAmount
 * then reports every source bill whose accumulated target amount exceeds its source amount.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.pojo.TableSaveSql;

/**
 * 物理表处理
 */
public class DealHeadTable extends AbstractDealTable {

    // -----所有数据库操作语句列的一一对应说明----------------------------------------------------------
    /**
     * 源单据更新字段  
     */
    private static final List<String> updateFields = Arrays.asList(" FTAMOUNT = FTAMOUNT + ? ", " FEDITDATE = ? ", " FMODIFIER = ? ");

    /**
     * 源单据更新条件字段
     */
    private static final List<String> updateWhereFields = Arrays.asList(" FSBILLTYPE = ? ", " FSBILLID = ? ");

    /**
     * 源单据删除条件字段
     */
    private static final List<String> deleteWhereFields = Arrays.asList(" FSBILLTYPE = ? ", " FSBILLID = ? ");

    /**
     * 源数据新增字段
     */
    private static final List<String> insertFields = Arrays.asList("FID", "FDUPLICATESETNUMBER", "FSBILLTYPE", "FSPUSHENTITY", "FSBILLNO", "FSBILLID", "FSAMOUNT",
            "FTBILLTYPE", "FTAMOUNT", "FCREATDATE", "FCREATER");
    //-----------------------------------------------------------------------

    public DealHeadTable(String targetBillType) {
        // The parent's setTable sets this.table, which every query and the save SQL in this class
        // read.
        this.setTable(targetBillType);
    }

    @Override
    public Object[] getInsertObjs(BillDataInfo billDataInfo) {
        // A bill without a source total amount gets no row; returning null tells the caller to
        // skip it.
        if (billDataInfo.getsTotalAmount() == null) {// 没配置金额不处理
            return null;
        }
        List<Object> valueLst = new ArrayList<Object>(insertFields.size());
        // Placeholder for FID, later replaced through doInsertObjFID before the insert runs.
        valueLst.add(0L);
        valueLst.add(billDataInfo.getDuplicateSetNumber());
        valueLst.add(billDataInfo.getsType());
        valueLst.add(billDataInfo.getsPushEntity());
        valueLst.add(billDataInfo.getsBillNo());
        valueLst.add(billDataInfo.getsId());
        valueLst.add(billDataInfo.getsTotalAmount());
        valueLst.add(billDataInfo.gettType());
        valueLst.add(billDataInfo.gettPusedAmount());
        valueLst.add(new Date(System.currentTimeMillis()));
        valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
        return valueLst.toArray();
    }

    @Override
    public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate) {
        if (billDataInfo.getsTotalAmount() == null) {// 没配置金额不处理
            return null;
        }
        List<Object> valueLst = new ArrayList<Object>(updateFields.size() + updateWhereFields.size());
        // The first value is added onto FTAMOUNT, so it is the amount change: old 100, new 150
        // adds 50, while equal old and new (100 and 100) adds the whole 100.
        if (billDataInfo.getOldtPusedAmount().compareTo(billDataInfo.gettPusedAmount()) == 0) {
            valueLst.add(billDataInfo.gettPusedAmount());
        } else {
            valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));
        }
        valueLst.add(new Date(System.currentTimeMillis()));
        valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
        valueLst.add(billDataInfo.getsType());
        valueLst.add(billDataInfo.getsId());
        return valueLst.toArray();
    }

    @Override
    public Object[] getDeleteObjs(BillDataInfo billDataInfo) {
        // Only the two where values are needed, source bill type then source bill id, matching
        // deleteWhereFields.
        List<Object> valueLst = new ArrayList<>(deleteWhereFields.size());
        valueLst.add(billDataInfo.getsType());
        valueLst.add(billDataInfo.getsId());
        return valueLst.toArray();
    }

    @Override
    public Set<String> getExistTableData(Collection<BillDataInfo> billDataInfos, Collection<DetailTableDataInfo> detailTableInfos) {
        Set<String> returns = new HashSet<>(billDataInfos.size());
        Set<Long> sBillIds = billDataInfos.stream().filter(bill -> bill != null).map(info -> info.getsId()).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FSBILLID FROM ");
        sql.append(this.table);
        sql.append(" WHERE ");
        sql.appendIn("FSBILLID", sBillIds.toArray());
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                returns.add(row.getString("FSBILLID"));
            }
        }
        return returns;
    }

    @Override
    public Collection<BillDataInfo> getZeroDatas(Collection<BillDataInfo> billDataInfos) {
        Collection<BillDataInfo> returns = new ArrayList<>(16);
        Set<Long> sBillIds = billDataInfos.stream().filter(bill -> bill != null).map(info -> info.getsId()).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FSBILLTYPE,FSBILLNO,FSBILLID FROM ");
        sql.append(this.table).append(" WHERE ");
        sql.appendIn("FSBILLID", sBillIds.toArray());
        sql.append(" AND FTAMOUNT = 0 ");
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                BillDataInfo dataInfo = new BillDataInfo();
                dataInfo.setsType(row.getString("FSBILLTYPE"));
                dataInfo.setsBillNo(row.getString("FSBILLNO"));
                dataInfo.setsId(row.getLong("FSBILLID"));
                returns.add(dataInfo);
            }
        }
        return returns;
    }

    @Override
    public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
        DuplicateCheckResult returns = new DuplicateCheckResult();
        returns.setInValiadInfos(new HashSet<String>(16));
        this.checkAmount(billDataInfos, returns, false);
        this.checkAmount(billDataInfos, returns, true);
        return returns;
    }

    private void checkAmount(Collection<BillDataInfo> billDataInfos, DuplicateCheckResult returns, boolean isUseABS) {
        // Only bills whose isUseABS flag matches this pass are queried; an empty selection returns
        // without touching the database.
        Set<Long> sBillIds = billDataInfos.stream().filter(bill -> (bill != null && bill.isUseABS() == isUseABS)).map(info -> info.getsId())
                .collect(Collectors.toSet());
        if (sBillIds == null || sBillIds.size() == 0) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FSBILLNO,FTAMOUNT,FSAMOUNT FROM ");
        sql.append(this.table).append(" WHERE ");
        sql.appendIn("FSBILLID", sBillIds.toArray());
        // Rows with equal source and target amounts cannot exceed, so the database filters them
        // out.
        sql.append(" AND FSAMOUNT <> FTAMOUNT ");
        boolean isErr = false;
        BigDecimal samount;
        BigDecimal tamount;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                samount = row.getBigDecimal("FSAMOUNT");
                tamount = row.getBigDecimal("FTAMOUNT");
                // Example: source -2, target -3 share a sign, so 3 is compared with 2 and fails;
                // source 5, target -3 differ in sign, so -3 is compared with 5 and passes.
                if (isSameDic(samount, tamount, isUseABS)) {// 使用绝对值或源单、目标单金额同号时按绝对值比较
                    isErr = tamount.abs().compareTo(samount.abs()) == 1;// 源单：-2 目标单：-3 是报错的
                } else {
                    isErr = tamount.compareTo(samount) == 1;
                }
                if (isErr) {
                    // Each failure adds a message such as "B001 (5.0000 --> 6.0000) "; the result
                    // is a set, so identical messages appear once.
                    String samountstr = String.format("%.4f", row.getBigDecimal("FSAMOUNT"));
                    String tamountstr = String.format("%.4f", row.getBigDecimal("FTAMOUNT"));
                    returns.getInValiadInfos()
                            .add(StringUtils.join(row.getString("FSBILLNO"), " (", samountstr, " --> ", tamountstr, ") "));
                }
            }
        }
    }

    private boolean isSameDic(BigDecimal samount, BigDecimal tamount, boolean isUseABS) {
        // Forcing true makes the caller compare absolute values whatever the signs.
        if (isUseABS) {
            return true;
        }
        // Zero counts as neither sign, so any zero amount leads to a plain signed comparison.
        return (samount.compareTo(BigDecimal.ZERO) == 1 && tamount.compareTo(BigDecimal.ZERO) == 1)
                || (samount.compareTo(BigDecimal.ZERO) == -1 && tamount.compareTo(BigDecimal.ZERO) == -1);
    }

    @Override
    public TableSaveSql iniTableSaveSql(OperateEnum operate) {
        TableSaveSql returns = new TableSaveSql();
        returns.setStrSqls(SqlUtil.iniSqlStrs(this.table, updateFields, updateWhereFields, deleteWhereFields, insertFields));
        returns.setStrValues(SqlUtil.iniSqlValues());
        returns.setTable(this.table);
        return returns;
    }

    @Override
    public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo) {
        return existTableData.contains(billDataInfo.getsId().toString());
    }

    @Override
    public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Map<String, Set<Boolean>> detailTableInfo) {
        // The detail map is keyed by source id string, as built by getDetailDataStatus.
        Set<Boolean> detailInfos = detailTableInfo.get(billDataInfoZero.getsId().toString());
        return DuplicateCheckUtil.IsZeroDelete(billDataInfoZero, detailInfos);
    }

    @Override
    public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos) {
        // Collects, per source id, the distinct return flags of its detail rows; {true} means
        // every row is returned, {true, false} means mixed.
        return detailTableInfos.stream().collect(Collectors.groupingBy(info -> info.getsId().toString(),
                Collectors.mapping(detail -> detail.isAlreadyReturn(), Collectors.toSet())));
    }

    @Override
    public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo) {
        // Records a newly inserted source id so that later bills in the same batch are treated as
        // existing.
        existTableData.add(billDataInfo.getsId().toString());
    }

    @Override
    public TableTypeEnum getTableType() {
        return TableTypeEnum.HEAD;
    }
}
