package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform: what a form is to be shown with. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public String toString() {
        return "form " + formId + " (" + openStyle.getShowType() + ", caption " + caption + ", params " + customParams + ")";
    }
}
