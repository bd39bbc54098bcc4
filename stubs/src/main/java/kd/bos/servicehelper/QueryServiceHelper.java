package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's ORM query service over the stand-in database. Entity {@code e} is table
 * {@code t_e}; field {@code x} is column {@code fx}, {@code id} is {@code fid}; a reference field
 * {@code r}, listed with the entity it points to in the {@value #REFS} resources
 * ({@code entity.r=target}), is column {@code frid}, and {@code r.x} reads {@code x} of the
 * referenced row.
 */
public class QueryServiceHelper {

    public static final String REFS = "orm/refs.properties";

    private static Properties refs;

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        Query query = new Query(entity);
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            columns.add(query.column(field.trim()));
        }
        String where = query.where(filters);
        DynamicObjectCollection result = new DynamicObjectCollection();
        try (DataSet ds = DB.queryDataSet(entity, null, "select " + String.join(", ", columns) + query.from + where, query.params.toArray())) {
            for (Row row : ds) {
                DynamicObject object = new DynamicObject();
                for (int i = 0; i < fields.length; i++) {
                    object.set(fields[i].trim(), row.get(i));
                }
                result.add(object);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entity, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    private static synchronized Properties refs() {
        if (refs == null) {
            refs = new Properties();
            try {
                Enumeration<URL> urls = QueryServiceHelper.class.getClassLoader().getResources(REFS);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        refs.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return refs;
    }

    /** One query: its joins, grown as dotted fields are met, and its parameters. */
    private static final class Query {
        private final String entity;
        private final StringBuilder from;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        Query(String entity) {
            this.entity = entity;
            this.from = new StringBuilder(" from t_" + entity + " t");
        }

        String column(String path) {
            return column(entity, "t", path.toLowerCase());
        }

        private String column(String owner, String alias, String path) {
            int dot = path.indexOf('.');
            if (dot < 0) {
                return "id".equals(path) ? alias + ".fid" : alias + ".f" + path + (refs().containsKey(owner + "." + path) ? "id" : "");
            }
            String ref = path.substring(0, dot);
            String target = refs().getProperty(owner + "." + ref);
            if (target == null) {
                throw new IllegalArgumentException("no reference " + owner + "." + ref);
            }
            String joined = joins.get(alias + "." + ref);
            if (joined == null) {
                joined = "j" + joins.size();
                joins.put(alias + "." + ref, joined);
                from.append(" left join t_").append(target).append(' ').append(joined)
                    .append(" on ").append(joined).append(".fid = ").append(alias).append(".f").append(ref).append("id");
            }
            return column(target, joined, path.substring(dot + 1));
        }

        String where(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        conditions.add(filter.toSql(this::column, params));
                    }
                }
            }
            return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
        }
    }
}
