/*
 * The page cache of one form view. The host keeps text only: a value that is not a string is
 * kept as its JSON text and read back into the type asked for.
 */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SWCPageCache {

    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        String text = value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
        view.getPageCache().put(key, text);
    }

    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        if (text == null || type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }
}
