/*
 * Stand-in for the host platform's metadata service: reads the entity schema files that ship with the
 * code (schema/<entity number>.json on the class path) and builds the entity types from them.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;

public final class Schemas {
    private static final String FOLDER = "schema/";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Schemas() {
    }

    /** The parsed schema file of an entity, or null when none ships. */
    public static JSONObject raw(String number) {
        try (InputStream in = Schemas.class.getClassLoader().getResourceAsStream(FOLDER + number + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean exists(String number) {
        return number != null && (TYPES.containsKey(number) || raw(number) != null);
    }

    public static MainEntityType get(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = raw(number);
            if (json == null) {
                throw new KDBizException("Entity metadata not found: " + number);
            }
            type = TYPES.computeIfAbsent(number, key -> build(json));
        }
        return type;
    }

    /** The type of a referenced entity; one with no schema file gets id, number and name. */
    public static MainEntityType getReferenced(String number) {
        if (exists(number)) {
            return get(number);
        }
        return TYPES.computeIfAbsent(number, key -> build(JSON.parseObject("{\"number\":\"" + key
                + "\",\"fields\":[{\"key\":\"number\",\"type\":\"text\"},{\"key\":\"name\",\"type\":\"text\"}]}")));
    }

    /** Every entity number that has a schema file on the class path. */
    public static Set<String> allNumbers() {
        Set<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> roots = Schemas.class.getClassLoader().getResources(FOLDER);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        addNumber(numbers, file.getName());
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    for (JarEntry entry : java.util.Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                        if (entry.getName().startsWith(FOLDER)) {
                            addNumber(numbers, entry.getName().substring(FOLDER.length()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        numbers.addAll(TYPES.keySet());
        return numbers;
    }

    private static void addNumber(Set<String> numbers, String fileName) {
        if (fileName.endsWith(".json") && fileName.indexOf('/') < 0) {
            numbers.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    private static MainEntityType build(JSONObject json) {
        String number = json.getString("number");
        MainEntityType type = json.containsKey("selectFields")
                ? new QueryEntityType(number, json.getJSONArray("selectFields").toJavaList(String.class)) : new MainEntityType(number);
        type.setAlias(json.getString("table") != null ? json.getString("table") : "t_" + number);
        type.setDisplayName(new LocaleString(json.getString("name") != null ? json.getString("name") : number));
        if (json.getString("route") != null) {
            type.setDBRouteKey(json.getString("route"));
        }
        type.setAppId(json.getString("app"));
        type.setMainOrg(json.getString("mainOrg"));
        if ("text".equals(json.getString("pk"))) {
            // an entity keyed by text, such as the entity objects keyed by their number
            DynamicProperty pk = typed(new TextProp(), String.class);
            pk.setName("id");
            pk.setAlias("fid");
            type.registerProperty(pk);
        } else {
            addKey(type, "id", "fid");
        }
        addFields(type, type, json.getJSONArray("fields"));
        return type;
    }

    private static void addKey(EntityType owner, String key, String column) {
        LongProp pk = new LongProp();
        pk.setName(key);
        pk.setAlias(column);
        pk.setPropertyType(Long.class);
        owner.registerProperty(pk);
    }

    private static void addFields(MainEntityType main, EntityType owner, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String kind = field.getString("type") == null ? "text" : field.getString("type");
            DynamicProperty property = newProperty(kind, field);
            property.setName(key);
            property.setDisplayName(new LocaleString(field.getString("name") != null ? field.getString("name") : key));
            property.setMustInput(field.getBooleanValue("must"));
            boolean reference = property instanceof BasedataProp;
            property.setAlias(field.getString("column") != null ? field.getString("column") : "f" + key + (reference ? "id" : ""));
            String table = field.getString("table");
            if (property instanceof EntryProp) {
                EntryType entryType = new EntryType(key);
                entryType.setAlias(table != null ? table : main.getAlias() + "_" + key);
                entryType.setParent(owner);
                entryType.setDisplayName(property.getDisplayName());
                addKey(entryType, "id", "fentryid");
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                seq.setPropertyType(Integer.class);
                entryType.registerProperty(seq);
                addFields(main, entryType, field.getJSONArray("fields"));
                ((EntryProp) property).setItemType(entryType);
                main.getAllEntities().put(key, entryType);
            } else if (property instanceof MulBasedataProp) {
                EntityType itemType = new EntityType(key);
                itemType.setAlias(table != null ? table : owner.getAlias() + "_" + key);
                itemType.setParent(owner);
                addKey(itemType, "pkid", "fpkid");
                BasedataProp value = new BasedataProp();
                value.setName("fbasedataid");
                value.setAlias("fbasedataid");
                value.setBaseEntityId(field.getString("ref"));
                itemType.registerProperty(value);
                ((MulBasedataProp) property).setItemType(itemType);
            } else {
                property.setTableName(table);
            }
            owner.registerProperty(property);
        }
    }

    private static DynamicProperty newProperty(String kind, JSONObject field) {
        switch (kind) {
            case "decimal":
            case "amount":
                DecimalProp decimal = "amount".equals(kind) ? new AmountProp() : new DecimalProp();
                decimal.setPrecision(field.getIntValue("precision") > 0 ? field.getIntValue("precision") : 23);
                decimal.setScale(field.containsKey("scale") ? field.getIntValue("scale") : 10);
                decimal.setPropertyType(java.math.BigDecimal.class);
                return decimal;
            case "integer":
                return typed(new IntegerProp(), Integer.class);
            case "bigint":
                return typed(new BigIntProp(), Long.class);
            case "long":
                return typed(new LongProp(), Long.class);
            case "boolean":
                return typed(new BooleanProp(), Boolean.class);
            case "date":
                return typed(new DateProp(), java.util.Date.class);
            case "datetime":
                return typed(new DateTimeProp(), java.util.Date.class);
            case "time":
                return typed(new TimeProp(), java.util.Date.class);
            case "combo":
            case "mulcombo":
                ComboProp combo = "mulcombo".equals(kind) ? new kd.bos.entity.property.MulComboProp() : new ComboProp();
                JSONArray items = field.getJSONArray("items");
                java.util.List<ValueMapItem> list = new ArrayList<>();
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    list.add(new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("name"))));
                }
                combo.setComboItems(list);
                return typed(combo, String.class);
            case "basedata":
            case "org":
                BasedataProp basedata = "org".equals(kind) ? new OrgProp() : new BasedataProp();
                basedata.setBaseEntityId(field.getString("ref"));
                basedata.setOrgProp(field.getString("orgProp"));
                return basedata;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(field.getString("ref"));
                mul.setOrgProp(field.getString("orgProp"));
                return mul;
            case "entry":
                return new EntryProp();
            default:
                return typed(new TextProp(), String.class);
        }
    }

    private static DynamicProperty typed(DynamicProperty property, Class<?> type) {
        property.setPropertyType(type);
        return property;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
