/* Stand-in for the host platform: a design-time field, made from one field of a schema file. */
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;

public class Field<T> {

    private String key;
    private LocaleString name;

    /** The field class for the schema field's type. */
    public static Field<?> of(JSONObject json) {
        String type = json.getString("type") == null ? "text" : json.getString("type");
        Field<?> field;
        switch (type) {
            case "text":
                field = new TextField(json.getIntValue("maxLength"));
                break;
            case "decimal":
            case "amount":
                field = new DecimalField(json.getIntValue("precision") > 0 ? json.getIntValue("precision") : 23,
                        json.containsKey("scale") ? json.getIntValue("scale") : 10);
                break;
            case "date":
                field = new DateField();
                break;
            case "datetime":
                field = new DateTimeField();
                break;
            case "combo":
                field = new ComboField(json.getJSONArray("items"));
                break;
            case "mulcombo":
                field = new MulComboField(json.getJSONArray("items"));
                break;
            case "basedata":
            case "org":
                field = new BasedataField();
                break;
            case "mulbasedata":
                field = new MulBasedataField();
                break;
            case "bigint":
                field = new BigIntField();
                break;
            default:
                field = new Field<>();
        }
        field.key = json.getString("key");
        field.name = new LocaleString(json.getString("name") != null ? json.getString("name") : field.key);
        return field;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
