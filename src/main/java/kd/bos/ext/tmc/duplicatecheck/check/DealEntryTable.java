/*
 * Builds the SQL column lists and parameter values for the bill information table, where each row
 * holds one source bill line with its source amount FSAMOUNT and the target amount FTAMOUNT
 * accumulated against it. Updates and deletes find rows by source bill type, id and entry id. In
 * memory, lines are tracked by keys of the form sourceId!sourceEntryId. The class also queries for
 * existing lines, for lines whose target amount is zero and for lines whose target amount exceeds
 * the source amount. It groups relation rows by source line so IsZeroDelete can decide what to do
 * with zero-amount lines.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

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
 * 
 * <p>
 * 单据信息表的相关操作
 *
 */
public class DealEntryTable extends AbstractDealTable
{
	/**
	 * 处理单据信息表时用于更新的字段
	 */
	private static final List<String> updateFields = Arrays.asList(" FTAMOUNT = FTAMOUNT + ? "," FEDITDATE = ? "," FMODIFIER = ? ");

	/**
	 * 更新操作需要的where语句的字段
	 */
	private static final List<String> updateWhereFields = Arrays.asList(" FSBILLTYPE = ? "," FSBILLID = ? "," FSBILLENTRYID = ? ");

	/**
	 * 删除操作需要的where语句的字段
	 */
	private static final List<String> deleteWhereFields = Arrays.asList(" FSBILLTYPE = ? "," FSBILLID = ? "," FSBILLENTRYID = ? ");

	/**
	 * 新增操作需要的字段
	 */
	private static final List<String> insertFields = Arrays.asList("FID", "FDUPLICATESETNUMBER", "FSBILLTYPE", "FSPUSHENTITY", "FSBILLNO", "FSBILLID", "FSBILLENTRYID",
			"FSAMOUNT", "FTBILLTYPE", "FTAMOUNT", "FCREATDATE", "FCREATER");

	public DealEntryTable(String targetBillType)
	{
		setTable(targetBillType);
	}

	@Override
	public Object[] getInsertObjs(BillDataInfo billDataInfo)
	{
		List<Object> valueLst = new ArrayList<>(insertFields.size());
		// Only lines with an entry id above zero get values; a null or non-positive entry id
		// yields an empty array instead of the 12 values insertFields expects.
		if (billDataInfo.getsEntryId() != null && billDataInfo.getsEntryId().compareTo(0L) > 0)
		{
			valueLst.add(0L);
			valueLst.add(billDataInfo.getDuplicateSetNumber());
			valueLst.add(billDataInfo.getsType());
			valueLst.add(billDataInfo.getsPushEntity());
			valueLst.add(billDataInfo.getsBillNo());
			valueLst.add(billDataInfo.getsId());
			valueLst.add(billDataInfo.getsEntryId());
			valueLst.add(billDataInfo.getsPushAmount());
			valueLst.add(billDataInfo.gettType());
			valueLst.add(billDataInfo.gettPusedAmount());
			valueLst.add(new Date(System.currentTimeMillis()));
			valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		}
		return valueLst.toArray();
	}

	@Override
	public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate)
	{
		List<Object> valueLst = new ArrayList<>(updateFields.size() + updateWhereFields.size());
		// When the old and new amounts are equal, the whole new amount is added to FTAMOUNT;
		// otherwise only the difference is added. For example, old 80 and new 80 add 80, old 80
		// and new 100 add 20, and old 0 and new 0 add 0.
		if (billDataInfo.getOldtPusedAmount().compareTo(billDataInfo.gettPusedAmount()) == 0)
		{
			valueLst.add(billDataInfo.gettPusedAmount());
		}
		else
		{
			valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));
		}
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		// After the three SET values come the WHERE values, in the order of updateWhereFields.
		valueLst.add(billDataInfo.getsType());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		return valueLst.toArray();
	}

	@Override
	public Object[] getDeleteObjs(BillDataInfo billDataInfo)
	{
		List<Object> valueLst = new ArrayList<>(deleteWhereFields.size());
		valueLst.add(billDataInfo.getsType());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		return valueLst.toArray();
	}

	@Override
	public Set<String> getExistTableData(Collection<BillDataInfo> billDataInfos, Collection<DetailTableDataInfo> detailTableInfos)
	{
		Set<String> returns = new HashSet<>(billDataInfos.size());
		Set<Long> sBillIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId()).collect(Collectors.toSet());
		Set<Long> sBillEntryIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsEntryId()).collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		// Each column is filtered against its own IN list, so a stored pair matches whenever its
		// id and its entry id each appear somewhere in the input, even if no single input line
		// carries both.
		sql.append("SELECT FSBILLID,FSBILLENTRYID FROM ").append(table).append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray()).append(" AND ")
				.appendIn("FSBILLENTRYID", sBillEntryIds.toArray());
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql))
		{
			while (ds.hasNext())
			{
				Row row = ds.next();
				returns.add(StringUtils.join(row.getLong("FSBILLID"), "!", row.getLong("FSBILLENTRYID")));
			}
		}
		return returns;
	}

	@Override
	public Collection<BillDataInfo> getZeroDatas(Collection<BillDataInfo> billDataInfos)
	{
		Collection<BillDataInfo> returns = new ArrayList<>(16);
		Set<Long> sBillIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId()).collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLTYPE,FSBILLNO,FSBILLID,FSBILLENTRYID FROM ").append(table).append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray())
				.append(" AND FTAMOUNT = 0 ");
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql))
		{
			while (ds.hasNext())
			{
				Row row = ds.next();
				BillDataInfo dataInfo = new BillDataInfo();
				dataInfo.setsType(row.getString("FSBILLTYPE"));
				dataInfo.setsBillNo(row.getString("FSBILLNO"));
				dataInfo.setsId(row.getLong("FSBILLID"));
				dataInfo.setsEntryId(row.getLong("FSBILLENTRYID"));
				returns.add(dataInfo);
			}
		}
		return returns;
	}

	@Override
	public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos)
	{
		DuplicateCheckResult returns = new DuplicateCheckResult();
		returns.setInValiadInfos(new HashSet<>(16));
		Set<Long> sBillIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId()).collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		// Absolute values are compared, so sign is ignored: with FSAMOUNT -100, FTAMOUNT 80 is not
		// reported and FTAMOUNT 120 is.
		sql.append("SELECT FSBILLNO,FTAMOUNT,FSAMOUNT FROM ").append(table).append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray())
				.append(" and ABS(FTAMOUNT) > ABS(FSAMOUNT) ");
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql))
		{
			while (ds.hasNext())
			{
				Row row = ds.next();
				String samount = String.format("%.4f", row.getBigDecimal("FSAMOUNT"));
				String tamount = String.format("%.4f", row.getBigDecimal("FTAMOUNT"));
				// Each message holds the bill number and both amounts to four decimals: FSAMOUNT
				// 100 and FTAMOUNT 120.5 give "SB01 (100.0000 --> 120.5000) ". Identical messages
				// collapse in the set.
				returns.getInValiadInfos().add(StringUtils.join(row.getString("FSBILLNO"), " (", samount, " --> ", tamount, ") "));
			}
		}
		return returns;
	}

	@Override
	public TableSaveSql iniTableSaveSql(OperateEnum operate)
	{
		TableSaveSql returns = new TableSaveSql();
		// The same column lists serve every operation, so operate does not change the SQL for this
		// table.
		returns.setStrSqls(SqlUtil.iniSqlStrs(table, updateFields, updateWhereFields, deleteWhereFields, insertFields));
		returns.setStrValues(SqlUtil.iniSqlValues());
		returns.setTable(table);
		return returns;
	}

	@Override
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo)
	{
		return existTableData.contains(StringUtils.join(billDataInfo.getsId(), "!", billDataInfo.getsEntryId()));
	}

	@Override
	public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Map<String, Set<Boolean>> detailTableInfo)
	{
		// Fetches the return flags of the relation rows for this source line, using the key
		// getDetailDataStatus builds. The set is null when no relation row has that key, and
		// DuplicateCheckUtil.IsZeroDelete receives it as it is.
		Set<Boolean> detailInfos = detailTableInfo.get(StringUtils.join(billDataInfoZero.getsId(), "!", billDataInfoZero.getsEntryId()));
		return DuplicateCheckUtil.IsZeroDelete(billDataInfoZero, detailInfos);
	}

	@Override
	public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos)
	{
		// Groups relation rows by sourceId!sourceEntryId into the set of their return flags,
		// skipping null entries. Two rows for one line, one returned and one not, give {true,
		// false}.
		return detailTableInfos.stream().filter(o -> o != null)
				.collect(Collectors.groupingBy(info -> StringUtils.join(info.getsId(), "!", info.getsEntryId()), Collectors.mapping(o -> o.isAlreadyReturn(), Collectors.toSet())));
	}

	@Override
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo)
	{
		// Once the key is added, isExist returns true for this line on the same set.
		existTableData.add(StringUtils.join(billDataInfo.getsId(), "!", billDataInfo.getsEntryId()));

	}

	@Override
	public TableTypeEnum getTableType()
	{
		return TableTypeEnum.ENTRY;
	}

}
