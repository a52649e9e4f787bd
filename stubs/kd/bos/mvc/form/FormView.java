package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** Stand-in for the host platform: a form view of the form engine; the views record, in order, what they were asked to do. */
public class FormView implements IFormView {
    private final String entityId;
    private final String pageId;
    private final DynamicObject dataEntity;
    private final Map<String, Object> controls = new HashMap<>();
    private IFormView mainView;
    private IFormView parentView;
    public static final List<String> ASKED = new ArrayList<>();

    public FormView(String entityId, String pageId, DynamicObject dataEntity) {
        this.entityId = entityId;
        this.pageId = pageId;
        this.dataEntity = dataEntity;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    public void setParent(IFormView mainView, IFormView parentView) {
        this.mainView = mainView;
        this.parentView = parentView;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public IDataModel getModel() {
        return () -> dataEntity;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getPageId() {
        return pageId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    /**
     * This stub only adds the tip to ASKED, so nothing is shown to a user, unlike the platform's
     * form view.
     */
    public void showTipNotification(String tip) {
        ASKED.add(pageId + " tip: " + tip);
    }

    public void openUrl(String url) {
        ASKED.add(pageId + " openUrl: " + url);
    }

    public void showForm(FormShowParameter parameter) {
        ASKED.add(pageId + " showForm: " + parameter);
    }

    public void sendFormAction(IFormView view) {
        ASKED.add(pageId + " sendFormAction: " + view.getPageId());
    }
}
