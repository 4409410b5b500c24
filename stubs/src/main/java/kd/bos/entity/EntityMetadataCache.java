/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Loads entity metadata from the classpath: metadata/entity/&lt;name&gt;.json. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * In this stub, types are built only from classpath JSON files, each with an added long "id"
     * property. The platform builds entity types from its published entity metadata instead.
     */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject json = readJson("metadata/entity/" + name + ".json");
            if (json == null) {
                throw new IllegalArgumentException("no entity metadata: " + name);
            }
            type = new MainEntityType(name);
            type.addProperty("id", "long");
            addFields(type, name, json.getJSONObject("fields"));
            TYPES.put(name, type);
        }
        return type;
    }

    /** The model type of a form: its entity's type (the form's own fields added), or a type of the form's fields alone. */
    public static MainEntityType getFormEntityType(String formId, String entity, JSONObject fields) {
        MainEntityType type = entity != null ? getDataEntityType(entity) : TYPES.get(formId);
        if (type == null) {
            type = new MainEntityType(formId);
            type.addProperty("id", "long");
            TYPES.put(formId, type);
        }
        addFields(type, type.getName(), fields);
        return type;
    }

    public static JSONObject readJson(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, String keyPrefix, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            JSONObject def = entry.getValue() instanceof JSONObject ? (JSONObject) entry.getValue()
                    : new JSONObject().fluentPut("type", entry.getValue());
            String fieldType = def.getString("type");
            DynamicProperty p = type.getProperty(field) != null ? type.getProperty(field) : type.addProperty(field, fieldType);
            p.setRefEntity(def.getString("entity"));
            p.setMustInput(def.getBooleanValue("must"));
            p.setCaption(def.getString("caption"));
            JSONObject items = def.getJSONObject("items");
            if (items != null) {
                items.forEach((k, v) -> p.getItems().put(k, String.valueOf(v)));
            }
            if (def.containsKey("default")) {
                p.setDefaultValue(def.get("default"));
            }
            String itemKey = keyPrefix + "." + field;
            if ("entry".equals(fieldType)) {
                DynamicObjectType rowType = new DynamicObjectType(field, itemKey);
                rowType.setParent(type);
                rowType.addProperty("id", "long");
                rowType.addProperty("seq", "integer");
                addFields(rowType, itemKey, def.getJSONObject("fields"));
                p.setItemType(rowType);
            } else if ("mulbasedata".equals(fieldType)) {
                DynamicObjectType rowType = new DynamicObjectType(field, itemKey);
                rowType.setParent(type);
                rowType.addProperty("id", "long");
                rowType.addProperty("fbasedataid", "basedata").setRefEntity(p.getRefEntity());
                p.setItemType(rowType);
            }
        }
    }
}
