package kd.bos.entity.property;

import java.util.Date;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;

/**
 * Stand-in of the host's field property, read from a form layout: key, display name, type (text,
 * combo, long, boolean, date, localetext or basedata with its entity), the entry it belongs to, its
 * default value, and whether it is stored with the form's entity.
 */
public class FieldProp {

    private final String name;
    private final LocaleString displayName;
    private final String type;
    private final String baseEntity;
    private final String entryKey;
    private final JsonNode defaultValue;
    private final boolean stored;

    public FieldProp(JsonNode layout, String entryKey) {
        this.name = layout.path("key").asText();
        this.displayName = new LocaleString(layout.path("name").asText(name));
        this.type = layout.path("type").asText("text");
        this.baseEntity = layout.path("entity").asText(null);
        this.entryKey = entryKey;
        this.defaultValue = layout.get("default");
        this.stored = entryKey == null && !layout.path("virtual").asBoolean(false);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public boolean isStored() {
        return stored;
    }

    public Object getDefaultValue() {
        return convert(defaultValue == null ? null : defaultValue.isBoolean() ? defaultValue.asBoolean() : defaultValue.asText());
    }

    /** The value as this field's type holds it; a basedata field loads the referenced row by id. */
    public Object convert(Object value) {
        if (value instanceof String && ((String) value).isEmpty() && !"text".equals(type) && !"combo".equals(type)) {
            value = null;
        }
        switch (type) {
            case "long":
                return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "boolean":
                return value == null ? Boolean.FALSE : value instanceof Boolean ? value
                    : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
            case "date":
                return (Date) value;
            case "localetext":
                return new OrmLocaleValue(value == null ? "" : value.toString());
            case "basedata":
                return loadBasedata(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            default:
                return value == null ? null : value.toString();
        }
    }

    private DynamicObject loadBasedata(Object id) {
        if (id == null || Long.parseLong(id.toString()) == 0L) {
            return null;
        }
        try (DataSet ds = DB.queryDataSet(baseEntity, null, "select * from t_" + baseEntity + " where fid = ?",
            new Object[] {Long.valueOf(id.toString())})) {
            for (Row row : ds) {
                DynamicObject object = new DynamicObject();
                for (String column : row.getFieldNames()) {
                    object.set(column.substring(1).toLowerCase(), row.get(column));
                }
                return object;
            }
        }
        return null;
    }
}
