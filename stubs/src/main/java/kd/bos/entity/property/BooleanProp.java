/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setType("checkbox");
        setDefaultValue(Boolean.FALSE);
    }
}
