/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private String fieldKey;
    private String fieldName;

    public HRExportHeadObject() {
    }

    public HRExportHeadObject(String fieldKey, String fieldName) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
