/*
 * Handles the "queryreceipt" operation on a bill list or a single bill form by looking up and
 * opening the electronic receipts for the chosen bills. It collects bill primary keys and the bill
 * form id, and asks the bei service for a map from bill id to receipt ids. It then flattens that
 * map in selection order and asks the service for a preview URL. The URL is opened either directly
 * or in a print-preview tab of the parent view. If no bill has receipts, a tip is shown instead;
 * if either service returns null, nothing more happens.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ElecReceiptQueryPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(ElecReceiptQueryPlugin.class);
    private static final String RECEIPT = "queryreceipt";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (RECEIPT.equals(operateKey)) {
            List<Long> pkList = new ArrayList<>(10);
            String billFormId;
            // In a list view the keys come from every selected row and the form id from the list;
            // otherwise only the current bill's key and the view's entity id are used. Each key is
            // cast to Long, so keys of another type fail here.
            if (this.getView() instanceof IListView) {
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    pkList.add((Long) row.getPrimaryKeyValue());
                }
                ListView listView = (ListView) this.getView();
                billFormId = listView.getBillFormId();
            } else {
                pkList.add((Long) this.getModel().getDataEntity().getPkValue());
                billFormId = this.getView().getEntityId();
            }
            logger.info(billFormId + pkList + "调用bei联查电子回单微服务");
            // The service gets a set, so duplicate ids are dropped, while pkList keeps selection
            // order for building receiptIds below, each bill once.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getReceiptIdByIds", new Object[]{billFormId, new HashSet<>(pkList)});
            if (result != null) {
                Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) result;
                List<Object> receiptIds = new ArrayList<>(receiptMap.size());
                // Iterating a LinkedHashSet keeps the first-seen order and visits each bill once.
                // For example, pkList [5, 3, 5] is visited as 5 then 3. A bill that is absent from
                // the map or has an empty set is only logged.
                for (Long id : new LinkedHashSet<>(pkList)) {
                    if (receiptMap.containsKey(id) && !receiptMap.get(id).isEmpty()) {
                        receiptIds.addAll(receiptMap.get(id));
                    } else {
                        logger.warn("单据" + id + "暂无对应的电子回单记录");
                    }
                }
                // Returning here means no preview service call is made when no selected bill has
                // any receipt.
                if (receiptIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "ElecReceiptQueryPlugin_0", "bos-ext-tmc"));
                    return;
                }
                logger.info("查询到" + receiptIds.size() + "条电子回单" + receiptIds);
                showReceipt(receiptIds);
            }
        }
    }

    private void showReceipt(List<Object> receiptIds) {
        logger.info("调用bei获取电子回单预览链接微服务");
        // The page id goes with the receipt ids as an Object array, and the result's toString() is
        // treated as the URL to open.
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getReceiptPdfUrl", new Object[]{this.getView().getPageId(), receiptIds.toArray()});
        if (result != null) {
            openForm(this.getView(), result.toString());
        }
    }

    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        // With no main view, the URL is opened straight from this view. Otherwise the preview form
        // is shown in the parent view, and sendFormAction is called only after showForm has queued
        // it.
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查回单", "ElecReceiptQueryPlugin_1", "bos-ext-tmc"));
            view.getParentView().showForm(parm);
            view.sendFormAction(view.getParentView());
        }
    }

    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        // The preview opens as a new main tab, and bos_printpreview receives the URL through the
        // custom parameter "src".
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }
}
