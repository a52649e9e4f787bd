package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/** Stand-in for the host platform: the list view of a bill form. */
public class ListView extends FormView implements IListView {
    private final String billFormId;

    public ListView(String billFormId, String pageId) {
        super(billFormId, pageId, null);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
