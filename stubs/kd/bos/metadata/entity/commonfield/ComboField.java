/* Stand-in for the host platform: a design-time combo field with the choices of its schema entry. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ComboField extends Field<Object> {

    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(JSONArray items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            this.items.add(new ComboItem(item.getString("value"), new LocaleString(item.getString("name"))));
        }
    }

    public List<ComboItem> getItems() { return items; }
}
