package kd.bos.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

/** Stand-in for the host platform: a form plug-in; the form engine hands it its view and fires its events. */
public abstract class AbstractBillPlugIn {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
}
