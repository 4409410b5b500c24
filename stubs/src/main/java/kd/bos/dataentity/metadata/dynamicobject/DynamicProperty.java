/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Field types: text, localetext, combo, checkbox, integer, long, decimal, date, basedata, mulbasedata, entry. */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private Object defaultValue;
    private String type = "text";
    private String refEntity;
    private Map<String, String> items = new LinkedHashMap<>();
    private boolean mustInput;
    private String caption;
    private DynamicObjectType itemType;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getCaption() {
        return caption == null ? name : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The row type of an entry, or the link-row type of a mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }
}
