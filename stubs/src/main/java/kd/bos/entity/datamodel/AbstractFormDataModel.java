/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The form's data: one object of the form's entity; entry fields follow each entry's current row. */
public abstract class AbstractFormDataModel implements IBillModel, IParameterModel {
    private final MainEntityType type;
    private DynamicObject data;
    private boolean dataChanged;
    private int initDepth;
    private Long orgId;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** field or entry key (case-insensitive, as property names are) -> the entry keys that lead to it from the header */
    private final Map<String, List<String>> paths = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicProperty> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<AfterAddRowEventArgs> addRowListener = e -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        index(type, new ArrayList<>());
        this.data = new DynamicObject(type);
    }

    private void index(DynamicObjectType t, List<String> path) {
        for (Object o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!paths.containsKey(p.getName()) || path.isEmpty()) {
                paths.put(p.getName(), path);
                props.put(p.getName(), p);
            }
            if ("entry".equals(p.getType())) {
                List<String> sub = new ArrayList<>(path);
                sub.add(p.getName());
                index(p.getItemType(), sub);
            }
        }
    }

    public void setListeners(Consumer<PropertyChangedArgs> changeListener, Consumer<AfterAddRowEventArgs> addRowListener) {
        this.changeListener = changeListener;
        this.addRowListener = addRowListener;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }

    private List<String> path(String key) {
        List<String> p = paths.get(key);
        if (p == null) {
            throw new IllegalArgumentException("field " + key + " not in " + type.getName());
        }
        return p;
    }

    /** The rows of an entry, under the current rows of its parent entries (parentRow overrides the last one). */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        List<String> chain = path(entryKey);
        DynamicObject owner = data;
        for (int i = 0; i < chain.size(); i++) {
            String e = chain.get(i);
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(e);
            int idx = i == chain.size() - 1 && parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(e);
            if (idx < 0 || idx >= rows.size()) {
                return new DynamicObjectCollection(props.get(entryKey).getItemType(), null);
            }
            owner = rows.get(idx);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject owner(String key, int row, int parentRow) {
        List<String> chain = path(key);
        if (chain.isEmpty()) {
            return data;
        }
        String entry = chain.get(chain.size() - 1);
        DynamicObjectCollection rows = rows(entry, parentRow);
        int idx = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return idx >= 0 && idx < rows.size() ? rows.get(idx) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (!paths.containsKey(key)) {
            return data.get(key);
        }
        DynamicObject owner = owner(key, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        // another collection object counts as a change even with the same rows
        boolean same = old instanceof DynamicObjectCollection ? old == now
                : old == null ? now == null : now != null && QFilter.compare(old, now) == 0;
        if (same || initDepth > 0) {
            return;
        }
        dataChanged = true;
        List<String> chain = path(key);
        int rowIndex = 0;
        int parentIndex = -1;
        if (!chain.isEmpty()) {
            String entry = chain.get(chain.size() - 1);
            rowIndex = row >= 0 ? row : getEntryCurrentRowIndex(entry);
            if (chain.size() > 1) {
                parentIndex = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(chain.get(chain.size() - 2));
            }
        }
        changeListener.accept(new PropertyChangedArgs(this, props.get(key),
                new ChangeData[]{new ChangeData(owner, old, now, rowIndex, parentIndex)}));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and always returns the same object as getDataEntity(). In
        // the platform, getDataEntity(true) is the call that also makes sure the entry rows are
        // loaded, so code that depends on that difference cannot be checked against this class.
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return props.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return batchCreateNewEntryRow(entryKey, new TableValueSetter(), rowCount);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return batchCreateNewEntryRow(entryKey, setter, setter.getCount());
    }

    private int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter, int count) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            if (row.containsProperty("seq")) {
                row.set("seq", rows.size() + 1);
            }
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (getEntryCurrentRowIndex(entryKey) < 0 && !rows.isEmpty()) {
            currentRows.put(entryKey, 0);
        }
        if (initDepth == 0) {
            dataChanged = true;
        }
        addRowListener.accept(new AfterAddRowEventArgs(this, props.get(entryKey), added));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return rows(entryKey, -1).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        if (type.getProperty("id") != null) {
            data.set("id", 0L);
        }
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject loaded = DataStore.load(type.getName(), pk);
        if (loaded != null) {
            setDataEntity(loaded);
        }
        dataChanged = false;
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public void setPKValue(Object pk) {
        data.set("id", pk);
    }
}
