/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/** A form's metadata, read from metadata/form/&lt;formId&gt;.json. */
public class FormConfig {
    private static final Map<String, FormConfig> CACHE = new ConcurrentHashMap<>();
    private final JSONObject json;

    private FormConfig(JSONObject json) {
        this.json = json;
    }

    public static FormConfig get(String formId) {
        return CACHE.computeIfAbsent(formId, id -> {
            JSONObject json = EntityMetadataCache.readJson("metadata/form/" + id + ".json");
            if (json == null) {
                throw new IllegalArgumentException("no form metadata: " + id);
            }
            return new FormConfig(json);
        });
    }

    public String getId() {
        return json.getString("id");
    }

    public String getEntity() {
        return json.getString("entity");
    }

    /** The entity a list shows (defaults to the form's entity). */
    public String getListEntity() {
        return json.containsKey("listEntity") ? json.getString("listEntity") : getEntity();
    }

    /** The form a list opens its rows in (defaults to the entity id). */
    public String getBillForm() {
        return json.containsKey("billForm") ? json.getString("billForm") : getListEntity();
    }

    public String getKind() {
        return json.containsKey("kind") ? json.getString("kind") : "dynamic";
    }

    public String getCaption() {
        return json.getString("caption");
    }

    public JSONObject getFields() {
        return json.getJSONObject("fields");
    }

    public List<String> getPlugins() {
        return list("plugins");
    }

    public List<String> getColumns() {
        return list("columns");
    }

    public List<String> getFilters() {
        return list("filters");
    }

    public String getReportDataPlugin() {
        return json.getString("reportDataPlugin");
    }

    public Map<String, String> getControls() {
        return map("controls");
    }

    public Map<String, String> getOperations() {
        return map("operations");
    }

    public Map<String, String> getItems() {
        return map("items");
    }

    public String getString(String key) {
        return json.getString(key);
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        if (json.containsKey(key)) {
            json.getJSONArray(key).forEach(o -> result.add(String.valueOf(o)));
        }
        return result;
    }

    private Map<String, String> map(String key) {
        Map<String, String> result = new LinkedHashMap<>();
        if (json.containsKey(key)) {
            json.getJSONObject(key).forEach((k, v) -> result.put(k, String.valueOf(v)));
        }
        return result;
    }
}
