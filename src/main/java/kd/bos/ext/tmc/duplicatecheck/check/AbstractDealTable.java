/*
 * Base for the handlers that turn a batch of bill data into insert, update and delete rows for a
 * duplicate-check table. dealTable and doZeroDelete hold the fixed flow and call overridable hooks
 * for the table-specific parts: the table type, the TableSaveSql holder with its value lists, the
 * row arrays, the existing-key set and the zero-amount filter. Every hook here returns null,
 * false, nothing or an empty result, so a subclass must override them before any rows are
 * produced. setTable resolves the table name and database route from the target bill type.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.pojo.TableSaveSql;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <h3> 对表的处理实现类</h3>
 */
public abstract class AbstractDealTable implements IDealTable
{
    protected static final Log logger = LogFactory.getLog(AbstractDealTable.class);

    /**
     * 防重表名
     */
    protected String table;

    /**
     * 数据库信息
     */
    protected DBRoute dbRoute;

    /**
     * The table name also depends on getTableType, so a subclass's override decides which table is
     * used for the same target bill type.
     */
    public void setTable(String targetBillType)
    {
        this.table = TableUtil.getTable(targetBillType, getTableType());
        this.dbRoute = TableUtil.getDBRoute(targetBillType);
    }

    public TableTypeEnum getTableType()
    {
        return null;
    }

    @Override
    public TableSaveSql dealTable(String targetBillType,
                                   Collection<BillDataInfo> billDataInfos,
                                   OperateEnum operate,
                                   Collection<DetailTableDataInfo> detailTableInfos)
    {
        // Empty input or no operation yields null, not an empty holder.
        if (billDataInfos == null || billDataInfos.size() == 0 || operate == null)
        {
            return null;
        }
        // The holder's strValues map must hold insert and update lists, because later steps add to
        // them by those keys.
        TableSaveSql returns = iniTableSaveSql(operate);
        // 取表中已存在的数据用作一次检验
        Set<String> existTableData = getExistTableData(billDataInfos, detailTableInfos);

        // Collects, per target bill id, the distinct alreadyReturn flags of its detail rows; for
        // example, two rows for id 5 flagged true and false give 5 -> {true, false}.
        // detailTableInfos must be non-null here.
        Map<Long, Set<Boolean>> detailTableInfo = detailTableInfos.stream()
            .collect(Collectors.groupingBy(e -> e.gettId(),
                Collectors.mapping(o -> o.isAlreadyReturn(), Collectors.toSet())));

        // Keys each detail row's old push amount by target id and entry id joined with !, for
        // example 5!12. A repeated key makes Collectors.toMap throw IllegalStateException, and a
        // null amount makes it throw NullPointerException.
        Map<String, BigDecimal> detailTableOldAmount = detailTableInfos.stream()
            .collect(Collectors.toMap(o -> StringUtils.join(o.gettId(), "!", o.gettEntryId())
                , o -> o.gettPushAmount()));

        logger.info(StringUtils.join("duplicatePushCheck:", "table." , returns.getTable() , ".begin dealTable."));

        for (BillDataInfo billDataInfo : billDataInfos)
        {
            if (null == billDataInfo)
            {
                continue;
            }
            // One bill without a setting number aborts the whole batch with a business exception,
            // before anything collected so far is inserted.
            if (StringUtils.isBlank(billDataInfo.getDuplicateSetNumber()))
            {
                throw new KDBizException(ResManager.loadKDString("打包数据没有防重信息设置，防重校验失败。", "AbstractDealTable_1",
                    "bos-ext-tmc", new Object[0]));
            }

            // Bills whose key is already in the table, or was inserted earlier in this batch, take
            // the update path; the others take the insert path.
            if (isExist(existTableData,billDataInfo))
            {
                getUpdateObjs(billDataInfo, operate, detailTableInfo, detailTableOldAmount, returns);
            }
            else
            {
                getInsertObjs(billDataInfo,operate, returns);
                // 记录新插入的数据，同批次再次出现时按已存在处理
                addtoExistTableData(existTableData,billDataInfo);
            }
        }

        // 批量insert得到fid
        DuplicateCheckUtil.doInsertObjFID(returns.getTable(), returns.getStrValues().get("insert"));

        logger.info(StringUtils.join("duplicatePushCheck:" , "table." , returns.getTable() , ".end dealTable."));

        return returns;
    }

    /**
     * 判断是否需要更新已处理防重表的表
     */
    private void getUpdateObjs(BillDataInfo billDataInfo,
                               OperateEnum operate,
                               Map<Long, Set<Boolean>>  detailTableInfo,
                               Map<String, BigDecimal>  detailTableOldAmount,
                               TableSaveSql returns)
    {

        // Only OCCUPY and RETURN can produce update rows; any other operation leaves an existing
        // row alone.
        switch (operate)
        {
            case OCCUPY:
                doOccupy(billDataInfo, operate, detailTableInfo, detailTableOldAmount, returns);
                break;
            case RETURN:
                doReturn(billDataInfo, operate, detailTableInfo, returns);
                break;
            default:
                break;

        }
    }

    /**
     * 更新占用防重表的信息，判断是否需要占用，需要则加入更新数据
     */
    private void doOccupy(BillDataInfo billDataInfo,
                          OperateEnum operate,
                          Map<Long, Set<Boolean>>  detailTableInfo,
                          Map<String, BigDecimal>  detailTableOldAmount,
                          TableSaveSql returns)
    {

        // 1.判断是否需要占用
        if (DuplicateCheckUtil.isNeedOccupy(
            billDataInfo, detailTableInfo, detailTableOldAmount,operate))
        {
            // 2.获取Update的Obj
            Object[] updateObj = getUpdateObjs(billDataInfo, operate);

            // The hook may return null or an empty array, in which case no update is queued.
            if (null != updateObj && updateObj.length > 0)
            {
                returns.getStrValues().get("update").add(updateObj);
            }
        }
    }

    /**
     * 更新回写防重表的信息，判断是否需要回写，需要则加入更新数据
     */
    private void doReturn(BillDataInfo billDataInfo,
                          OperateEnum operate,
                          Map<Long, Set<Boolean>>  detailTableInfo,
                          TableSaveSql returns)
    {

        // 1.判断是否需要回写
        // 回写不需要判断回写金额大小
        if (DuplicateCheckUtil.isNeedReturn(billDataInfo, detailTableInfo))
        {
            // 2.获取Update的Obj
            Object[] updateObj = getUpdateObjs(billDataInfo, operate);

            if (null != updateObj && updateObj.length > 0)
            {
                returns.getStrValues().get("update").add(updateObj);

            }
        }
    }

    /**
     * 获取插入防重表的信息
     */
    private void getInsertObjs(BillDataInfo billDataInfo, OperateEnum operate, TableSaveSql returns)
    {

        // 只有占用生成
        if(operate.equals(OperateEnum.OCCUPY))
        {
            // 1.获取Insert的Obj
            Object[] insertObj = getInsertObjs(billDataInfo);

            // Reached only for OCCUPY, so a RETURN on a bill not yet in the table queues no
            // insert. A null or empty array from the hook is skipped as well.
            if (null != insertObj && insertObj.length > 0)
            {

                returns.getStrValues().get("insert").add(insertObj);
            }
        }
    }


    /**
     * 获取插入防重表的信息
     */
    public Object[] getInsertObjs(BillDataInfo billDataInfo)
    {
        // Default hook gives no row, so nothing is inserted unless a subclass overrides it.
        return null;
    }

    /**
     * 获取删除防重表的信息
     */
    public Object[] getDeleteObjs(BillDataInfo billDataInfo)
    {
        return null;
    }

    /**
     * 获取更新防重表的信息
     */
    public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate)
    {
        // Default hook gives no row, so doOccupy and doReturn queue no update.
        return null;
    }


    /**
     * Default returns a new, empty DuplicateCheckResult without looking at the bills.
     */
    @Override
    public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos)
    {
        return new DuplicateCheckResult();
    }


    /**
     * 获取表中已存在的数据
     */
    public Set<String> getExistTableData(Collection<BillDataInfo> billDataInfos,
        Collection<DetailTableDataInfo> detailTableInfos)
    {
        // Default returns null. dealTable hands this set straight to isExist and
        // addtoExistTableData, so those overrides must accept whatever this returns.
        return null;
    }

    /**
     * Default returns null. dealTable and doZeroDelete read the table name and value lists from
     * the holder returned here, so a subclass must supply one.
     */
    public TableSaveSql iniTableSaveSql(OperateEnum operate)
    {
        return null;
    }

    /**
     * 回写操作时删除零金额的防重数据
     */
    @Override
    public TableSaveSql doZeroDelete(String targetBillType,
                                      Collection<BillDataInfo> billDataInfos,
                                      OperateEnum operate,
                                      Collection<DetailTableDataInfo> detailTableInfos)
    {
        // Runs only for RETURN; other operations and empty input give null.
        if (billDataInfos == null || billDataInfos.size() == 0 || operate != OperateEnum.RETURN)
        {
            return null;
        }
        TableSaveSql returns = iniTableSaveSql(operate);

        logger.info(StringUtils.join("duplicatePushCheck:", "table." , returns.getTable() , ".begin doZeroDelete."));

        // 剔除非零金额数据
        Collection<BillDataInfo> zeroDatas = getZeroDatas(billDataInfos);

        // Keyed by string, unlike the Long-keyed map built in dealTable, so the subclass's
        // getDetailDataStatus sets the key format and its IsZeroDelete reads it.
        Map<String, Set<Boolean>> detailTableInfo = getDetailDataStatus(detailTableInfos);

        // 循环分录
        for (BillDataInfo zeroData : zeroDatas)
        {
            // 是否需要删除0金额防重信息
            if (IsZeroDelete(zeroData,detailTableInfo))
            {
                // 执行删除
                Object[] delObj = this.getDeleteObjs(zeroData);
                if (null != delObj && delObj.length > 0)
                {
                    // Queued under delete; a null or empty array from getDeleteObjs adds nothing.
                    returns.getStrValues().get("delete").add(delObj);
                }

            }
        }
        logger.info(StringUtils.join("duplicatePushCheck:" , "table." , returns.getTable() , ".end doZeroDelete."));

        return returns;
    }

    /**
     * Default false sends every bill down the insert path.
     */
    public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo)
    {
        return false;
    }

    /**
     * 剔除非零金额数据
     */
    public Collection<BillDataInfo> getZeroDatas(Collection<BillDataInfo> billDataInfos)
    {
        // Default returns an empty list, so doZeroDelete queues no deletes.
        return new ArrayList<>(1);
    }

    public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Map<String, Set<Boolean>> detailTableInfo)
    {
        // Default false keeps every zero-amount row.
        return false;
    }

    public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos)
    {
        return null;
    }

    /**
     * 将数据加入已存在数据集合
     */
    public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo)
    {
    }


}
