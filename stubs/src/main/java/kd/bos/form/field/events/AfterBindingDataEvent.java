/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterBindingDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject dataEntity;
    private String displayProp;
    private String editSearchProp;

    public AfterBindingDataEvent(Object source, DynamicObject dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }
}
