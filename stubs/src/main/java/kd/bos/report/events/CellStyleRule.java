/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.report.events;

import java.io.Serializable;

public class CellStyleRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private String foreColor;
    private String backgroundColor;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
