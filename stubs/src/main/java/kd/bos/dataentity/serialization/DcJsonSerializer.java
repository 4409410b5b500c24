/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Serializes a data object's simple values that differ from their defaults (and, if asked, basedata ids) to JSON. */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(DynamicObject obj, Object context) {
        return JSON.toJSONString(toMap(obj));
    }

    private Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Object o : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            Object v = obj.get(p.getName());
            if (p.isBasedata() || p.isCollection()) {
                if (serializeComplexProperty && v instanceof DynamicObject) {
                    map.put(p.getName(), ((DynamicObject) v).getPkValue());
                }
                continue;
            }
            if (v != null && !v.equals(p.getDefaultValue())) {
                map.put(p.getName(), v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            }
        }
        return map;
    }
}
