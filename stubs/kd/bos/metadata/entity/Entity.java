/*
 * Stand-in for the host platform: an entity or entry in design-time metadata, with its table and
 * items built from the schema file's fields (an entry becomes an EntryEntity, a field a Field of its
 * kind). Table names follow the stand-in's storage: t_<number>, entries <main table>_<key> and
 * multi-select base data <table>_<key> unless the file names a table.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public abstract class Entity extends EntityItem<Object> {

    private String tableName;

    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() { return tableName; }

    public List<EntityItem<?>> getItems() { return items; }

    protected void build(String key, String tableName, String mainTable, JSONArray fields, List<String> splitTables) {
        setKey(key);
        this.tableName = tableName;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject json = fields.getJSONObject(i);
            String kind = json.getString("type") == null ? "text" : json.getString("type");
            String table = json.getString("table");
            EntityItem<?> item;
            if ("entry".equals(kind)) {
                EntryEntity entry = new EntryEntity();
                entry.build(json.getString("key"), table != null ? table : mainTable + "_" + json.getString("key"), mainTable,
                        json.getJSONArray("fields"), splitTables);
                item = entry;
            } else {
                Field<?> field = newField(kind, json, table != null ? table : tableName + "_" + json.getString("key"));
                field.setKey(json.getString("key"));
                field.setName(json.getString("name") != null ? json.getString("name") : json.getString("key"));
                if (table != null && !"mulbasedata".equals(kind) && !splitTables.contains(table)) {
                    splitTables.add(table);
                }
                item = field;
            }
            items.add(item);
        }
    }

    private static Field<?> newField(String kind, JSONObject json, String ownTable) {
        switch (kind) {
            case "text":
                TextField text = new TextField();
                text.setMaxLength(json.getIntValue("maxLength"));
                return text;
            case "combo":
                return new ComboField(json.getJSONArray("items"));
            case "mulcombo":
                return new kd.bos.metadata.entity.commonfield.MulComboField(json.getJSONArray("items"));
            case "decimal":
            case "amount":
                DecimalField decimal = new DecimalField();
                decimal.setPrecision(json.getIntValue("precision") > 0 ? json.getIntValue("precision") : 23);
                decimal.setScale(json.containsKey("scale") ? json.getIntValue("scale") : 10);
                return decimal;
            case "date":
                return new kd.bos.metadata.entity.commonfield.DateField();
            case "datetime":
                return new DateTimeField();
            case "bigint":
            case "long":
                return new BigIntField();
            case "basedata":
            case "org":
                return new BasedataField(json.getString("ref"));
            case "mulbasedata":
                return new MulBasedataField(json.getString("ref"), ownTable);
            default:
                return new Field<>();
        }
    }
}
