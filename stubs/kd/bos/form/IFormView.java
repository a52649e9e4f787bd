package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the host platform: a form's view, as the plug-ins use it. */
public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    IFormView getMainView();

    IFormView getParentView();

    void showTipNotification(String tip);

    void openUrl(String url);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);
}
