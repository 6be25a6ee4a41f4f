/* Stand-in for the host platform: a design-time multi-select combo field, a kind of combo field. */
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONArray;

public class MulComboField extends ComboField {

    public MulComboField(JSONArray items) {
        super(items);
    }
}
