/* Stand-in for the host platform: runtime form metadata; a form's application is the "app" of its schema or form file. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Schemas;

public class FormMetadataCache {

    public static String getFormAppId(String formId) {
        JSONObject file = Schemas.raw(formId) != null ? Schemas.raw(formId) : FormMetadata.read(formId);
        return file == null ? null : file.getString("app");
    }
}
