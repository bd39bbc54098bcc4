package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in of the host's form data model: the header values and the entries' rows, typed by the
 * form layout. A change of value outside beginInit/endInit is handed to the listener.
 */
public class DataModel {

    private final Map<String, FieldProp> props = new LinkedHashMap<>();
    private final DynamicObject data = new DynamicObject();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private final Consumer<PropertyChangedArgs> listener;
    private int initLevel;

    public DataModel(Collection<FieldProp> fields, Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
        for (FieldProp field : fields) {
            props.put(field.getName(), field);
            if (field.getEntryKey() == null) {
                data.set(field.getName(), field.getDefaultValue());
            } else {
                entries.putIfAbsent(field.getEntryKey(), new DynamicObjectCollection());
            }
        }
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public Object getValue(String key, int row) {
        return getEntryEntity(props.get(key).getEntryKey()).get(row).get(key);
    }

    public void setValue(String key, Object value) {
        set(data, key, value);
    }

    public void setValue(String key, Object value, int row) {
        set(getEntryEntity(props.get(key).getEntryKey()).get(row), key, value);
    }

    private void set(DynamicObject target, String key, Object value) {
        FieldProp prop = props.get(key);
        Object newValue = prop.convert(value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        boolean same = oldValue instanceof DynamicObject && newValue instanceof DynamicObject
            ? ((DynamicObject) oldValue).getLong("id") == ((DynamicObject) newValue).getLong("id") : Objects.equals(oldValue, newValue);
        if (initLevel == 0 && !same) {
            listener.accept(new PropertyChangedArgs(prop, new PropertyChangedArgs.ChangeData[] {new PropertyChangedArgs.ChangeData(newValue)}));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.get(entryKey);
    }

    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject();
            props.values().stream().filter(p -> entryKey.equals(p.getEntryKey())).forEach(p -> row.set(p.getName(), p.getDefaultValue()));
            entries.get(entryKey).add(row);
        }
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.get(entryKey).remove(sorted[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        entries.get(entryKey).clear();
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }
}
