/*
 * Checks the "queryreceipt" operation of the receipt-query plug-in against the strings
 * HostExample.lookUp returns for a view. Receipts are linked once per class: bill 81 to 901, bill
 * 82 to 902 and 903, and none to 83 or 84.
 */
package kd.bos.ext.tmc.plugin;

import static example.HostExample.PAYBILL;
import static example.HostExample.RECEIPTS;
import static example.HostExample.lookUp;
import static example.HostExample.payBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import example.HostExample;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ElecReceiptQueryPluginTest {
    /**
     * Parent of each list view, so the preview opens as a new tab of this main view.
     */
    private static final FormView MAIN = new FormView("bos_portal", "main", null);

    @BeforeClass
    public static void host() {
        HostExample.setUpHost();
        RECEIPTS.link(PAYBILL, 81L, 901L);
        RECEIPTS.link(PAYBILL, 82L, 902L);
        RECEIPTS.link(PAYBILL, 82L, 903L);
    }

    private static ListView list(Long... ids) {
        ListView list = new ListView(PAYBILL, "list");
        list.setParent(MAIN, MAIN);
        ListSelectedRowCollection rows = new ListSelectedRowCollection(Collections.emptyList());
        Arrays.stream(ids).forEach(id -> rows.add(new ListSelectedRow(id)));
        // The selected bills reach the plug-in through the bill list control keyed "billlistap".
        list.addControl("billlistap", new BillList(rows));
        return list;
    }

    @Test
    public void listOpensPreviewOfAllSelectedBillsReceipts() {
        // Receipt ids of every selected bill are joined with commas and the page id of the list is
        // passed; bill 83 adds none.
        assertEquals(Arrays.asList("main showForm: form bos_printpreview (MainNewTabPage, caption 联查回单, "
                + "params {src=/tmc/bei/receipt/preview?pageId=list&receiptIds=901,902,903})", "list sendFormAction: main"), lookUp(list(81L, 82L, 83L), "queryreceipt"));
    }

    @Test
    public void billsWithoutReceiptGetATip() {
        assertEquals(Collections.singletonList("list tip: 暂无关联的电子回单。"), lookUp(list(83L, 84L), "queryreceipt"));
    }

    @Test
    public void billWithoutMainViewOpensTheAddress() {
        // A bill view with no parent gets openUrl instead of a new tab.
        FormView bill = new FormView(PAYBILL, "bill", payBill(82, "PB-82"));
        assertEquals(Collections.singletonList("bill openUrl: /tmc/bei/receipt/preview?pageId=bill&receiptIds=902,903"), lookUp(bill, "queryreceipt"));
    }

    @Test
    public void otherOperationDoesNothing() {
        assertTrue(lookUp(list(81L), "submit").isEmpty());
    }
}
