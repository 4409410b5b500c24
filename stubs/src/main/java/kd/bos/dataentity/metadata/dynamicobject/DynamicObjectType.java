/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

/** Types are shared and registered by key, so a serialized object comes back with the same type. */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, DynamicObjectType> REGISTRY = new ConcurrentHashMap<>();
    private final String name;
    private final String key;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String key) {
        this.name = name;
        this.key = key;
        REGISTRY.put(key, this);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty addProperty(String propName, String type) {
        DynamicProperty p = "checkbox".equals(type) ? new kd.bos.entity.property.BooleanProp() : new DynamicProperty();
        p.setName(propName);
        p.setType(type);
        properties.add(p);
        return p;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new Ref(key);
    }

    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String key;

        Ref(String key) {
            this.key = key;
        }

        private Object readResolve() throws ObjectStreamException {
            DynamicObjectType t = REGISTRY.get(key);
            if (t == null) {
                EntityMetadataCache.getDataEntityType(key.split("\\.")[0]);
                t = REGISTRY.get(key);
            }
            return t;
        }
    }
}
