/*
 * Stand-in for the host platform's entity metadata (not part of this module): an entity of
 * src/main/resources/entity-metadata.json with its table (alias), primary key type, plain fields,
 * references to other entities (field -> column and entity) and entry collections (child tables
 * joined to the parent's fid through a parent column).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private final String name;
    private final String alias;
    private final boolean stringPk;
    private final String parentColumn;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String[]> refs = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    MainEntityType(String name, JSONObject spec) {
        this.name = name;
        this.alias = spec.getString("table");
        this.stringPk = "string".equals(spec.getString("pk"));
        this.parentColumn = spec.getString("parent");
        JSONObject f = spec.getJSONObject("fields");
        if (f != null) {
            f.forEach((k, v) -> fields.put(k, (String) v));
        }
        JSONObject r = spec.getJSONObject("refs");
        if (r != null) {
            r.forEach((k, v) -> refs.put(k, ((JSONArray) v).toJavaList(String.class).toArray(new String[0])));
        }
        JSONObject e = spec.getJSONObject("entries");
        if (e != null) {
            e.forEach((k, v) -> entries.put(k, new MainEntityType(k, (JSONObject) v)));
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /** Reference name -> {column, referenced entity}. */
    public Map<String, String[]> getRefs() {
        return refs;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        fields.keySet().forEach(k -> all.put(k, new IDataEntityProperty() { }));
        refs.keySet().forEach(k -> all.put(k, new IDataEntityProperty() { }));
        return all;
    }
}
