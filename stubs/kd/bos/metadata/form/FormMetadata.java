/*
 * Stand-in for the host platform: a form's design-time metadata, read from its form file
 * (form/<number>.json on the class path): its controls in file order, an "embedform" item as an
 * EmbedFormAp, any other item as a plain ControlAp.
 */
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.embedform.EmbedFormAp;

public class FormMetadata {

    private final List<ControlAp> items = new ArrayList<>();

    public FormMetadata(JSONObject form) {
        JSONArray array = form.getJSONArray("items");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add("embedform".equals(item.getString("type")) ? new EmbedFormAp(item) : new ControlAp(item.getString("key")));
        }
    }

    public List<ControlAp> getItems() { return items; }

    /** The form file of a form, or null when none ships. */
    public static JSONObject read(String number) {
        if (number == null) {
            return null;
        }
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("form/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
