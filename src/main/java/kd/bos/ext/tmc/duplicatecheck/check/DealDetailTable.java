/*
 * Builds the SQL column lists and positional parameter values for the relation split table, where
 * each row pairs one source bill line with one target bill line. The table is chosen by the target
 * bill type given to the constructor. iniTableSaveSql hands the column lists to SqlUtil, and
 * getInsertObjs, getUpdateObjs and getDeleteObjs return values in the same order as those lists.
 * Updates find rows by target bill type, id and entry id, while deletes find them by the source
 * triple. getExistTableData, isExist and addtoExistTableData track target lines through keys of
 * the form targetId!targetEntryId.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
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
import kd.bos.ext.tmc.duplicatecheck.pojo.TableSaveSql;

/**
 * 
 * <p>
 * 关联关系拆分表相关类
 *
 */
public class DealDetailTable extends AbstractDealTable
{
	/**
	 * 更新操作需要更新的字段
	 */
	private final static List<String> updateFields_occupy = Arrays.asList(" FISRETURN = ? "," FTAMOUNT = FTAMOUNT + ? "," FEDITDATE = ? "," FMODIFIER = ? ");

	/**
	 * Used for RETURN: it sets the returned flag and stamps the editor without touching FTAMOUNT,
	 * whereas the occupy list above also adds a delta to FTAMOUNT.
	 */
	private final static List<String> updateFields_return = Arrays.asList(" FISRETURN = ? "," FEDITDATE = ? "," FMODIFIER = ? ");
	/**
	 * 更新操作的where语句需要带的字段
	 */
	private final static List<String> updateWhereFields = Arrays.asList(" FTBILLTYPE = ? "," FTBILLID = ? "," FTBILLENTRYID = ? ");
	/**
	 * 删除操作需要带的字段
	 */
	private final static List<String> deleteWhereFields = Arrays.asList(" FSBILLTYPE = ? "," FSBILLID = ? "," FSBILLENTRYID = ? ");
	/**
	 * 新增操作需要的字段
	 */
	private final static List<String> insertFields = Arrays.asList("FID", "FDUPLICATESETNUMBER", "FSBILLTYPE", "FSPUSHENTITY", "FSBILLNO", "FSBILLID", "FSBILLENTRYID",
			"FTBILLTYPE", "FTBILLNO", "FTBILLID", "FTBILLENTRYID", "FTAMOUNT", "FISRETURN", "FCREATDATE", "FCREATER");

	/**
	 * The target bill type goes to setTable before any SQL is built, because every query and
	 * column list below reads the inherited table field.
	 */
	public DealDetailTable(String targetBillType)
	{
		setTable(targetBillType);
	}

	@Override
	public Object[] getInsertObjs(BillDataInfo billDataInfo)
	{
		List<Object> valueLst = new ArrayList<>(insertFields.size());
		// Values follow insertFields one for one, so a new or reordered column needs a matching
		// change here; FISRETURN starts as '0' and the RETURN update sets it to '1'.
		valueLst.add(0L);
		valueLst.add(billDataInfo.getDuplicateSetNumber());
		valueLst.add(billDataInfo.getsType());
		valueLst.add(billDataInfo.getsPushEntity());
		valueLst.add(billDataInfo.getsBillNo());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		valueLst.add(billDataInfo.gettType());
		valueLst.add(billDataInfo.gettBillNo());
		valueLst.add(billDataInfo.gettId());
		valueLst.add(billDataInfo.gettEntryId());
		valueLst.add(billDataInfo.gettPusedAmount());
		valueLst.add('0');
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		return valueLst.toArray();
	}

	@Override
	public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate)
	{
		List<Object> valueLst = new ArrayList<>(updateFields_return.size() + updateWhereFields.size());
		// Values bind to the SET fragments first and the WHERE fragments after, so each branch
		// must mirror the list iniTableSaveSql picks for the same operation: RETURN gives flag,
		// date, modifier; otherwise flag, amount delta, date, modifier.
		if (operate == OperateEnum.RETURN)
		{
			valueLst.add('1');
		}
		else
		{
			valueLst.add('0');
			// The difference between the new and old pushed amount is added to FTAMOUNT: old 100
			// and new 150 add 50; old 150 and new 100 add -50.
			valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));
		}
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		valueLst.add(billDataInfo.gettType());
		valueLst.add(billDataInfo.gettId());
		valueLst.add(billDataInfo.gettEntryId());
		return valueLst.toArray();
	}

	@Override
	public Object[] getDeleteObjs(BillDataInfo billDataInfo)
	{
		List<Object> valueLst = new ArrayList<>(deleteWhereFields.size());
		// Removes every relation row of the source line, matched by source bill type, id and entry
		// id.
		valueLst.add(billDataInfo.getsType());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		return valueLst.toArray();
	}

	/**
	 * 获取关联信息表中已存在的信息 主要给判断关联信息表是否存在对应单据来进行新增和更新标记 取关联信息表中的目标单号
	 */
	@Override
	public Set<String> getExistTableData(Collection<BillDataInfo> billDataInfos, Collection<DetailTableDataInfo> detailTableInfos)
	{
		// Target id and entry id are joined with '!', so 1001 and 2 give "1001!2"; isExist and
		// addtoExistTableData build the same key, so all three must change together.
		return detailTableInfos.stream().map(o -> StringUtils.join(o.gettId(), "!", o.gettEntryId())).collect(Collectors.toSet());
	}

	@Override
	public TableSaveSql iniTableSaveSql(OperateEnum operate)
	{
		TableSaveSql returns = new TableSaveSql();
		if (operate == OperateEnum.RETURN)
		{
			returns.setStrSqls(SqlUtil.iniSqlStrs(table, updateFields_return, updateWhereFields, deleteWhereFields, insertFields));
		}
		else
		{
			returns.setStrSqls(SqlUtil.iniSqlStrs(table, updateFields_occupy, updateWhereFields, deleteWhereFields, insertFields));
		}
		returns.setStrValues(SqlUtil.iniSqlValues());
		returns.setTable(table);
		return returns;
	}

	/**
	 * 获取关联关系拆分表的数据
	 * 
	 * @param isDoZero
	 *            是否为撤销业务
	 * @param billDataInfos
	 *            当前所有下游单据对应的信息集合
	 * @param targetBillType
	 *            当前下游单据实体标识
	 * @return 取到与当前单据有关的DetailTableDataInfo集合
	 */
	public Collection<DetailTableDataInfo> getDetailTableInfos(boolean isDoZero, String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate)
	{
		Collection<DetailTableDataInfo> returns = new ArrayList<>(16);
		// Null or empty input returns an empty list without querying the database.
		if (billDataInfos == null || billDataInfos.size() == 0)
		{
			return returns;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLID,FSBILLENTRYID,FTBILLID,FTBILLENTRYID,FISRETURN,FTAMOUNT FROM  ").append(table)
				.append(" WHERE ");
		Set<Long> billIds;
		// Cancellation fetches rows by source bill id, so every pairing of the cancelled source
		// lines is loaded; otherwise rows are fetched by target bill id. Null entries are skipped
		// and repeated ids collapse in the set.
		if(isDoZero) {
			//撤销操作按源单ID查询
			billIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId()).collect(Collectors.toSet());
			sql.appendIn("FSBILLID", billIds.toArray());
		} else {
			//新增修改操作按目标单ID查询
			billIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.gettId()).collect(Collectors.toSet());
			sql.appendIn("FTBILLID", billIds.toArray());
		}
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql))
		{
			while (ds.hasNext())
			{
				Row row = ds.next();
				returns.add(buildDetailTableInfo(row));
			}
		}
		return returns;
	}

	/**
	 * A null row yields null, and getDetailTableInfos adds that result to its list as it is.
	 */
	private DetailTableDataInfo buildDetailTableInfo(Row row)
	{
		DetailTableDataInfo detailInfo = null;
		if (row != null)
		{
			detailInfo = new DetailTableDataInfo();
			detailInfo.setsId(row.getLong("FSBILLID"));
			detailInfo.setsEntryId(row.getLong("FSBILLENTRYID"));
			detailInfo.settId(row.getLong("FTBILLID"));
			detailInfo.settEntryId(row.getLong("FTBILLENTRYID"));
			detailInfo.setAlreadyReturn(row.getBoolean("FISRETURN"));
			detailInfo.settPushAmount(row.getBigDecimal("FTAMOUNT"));
		}
		return detailInfo;
	}

	@Override
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo)
	{
		return existTableData.contains(StringUtils.join(billDataInfo.gettId(), "!", billDataInfo.gettEntryId()));
	}

	@Override
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo)
	{
		existTableData.add(StringUtils.join(billDataInfo.gettId(), "!", billDataInfo.gettEntryId()));
	}

	@Override
	public TableTypeEnum getTableType()
	{
		return TableTypeEnum.DETAIL;
	}
}
