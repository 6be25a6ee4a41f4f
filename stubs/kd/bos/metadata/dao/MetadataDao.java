/*
 * Stand-in for the host platform: reads design-time metadata. An entity's metadata is built from its
 * schema file (schema/<number>.json, the file the runtime metadata comes from), a form's from its
 * form file (form/<number>.json); the metadata id of both is the number.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Schemas;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return Schemas.exists(number) || FormMetadata.read(number) != null ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form && FormMetadata.read(id) != null) {
            return new FormMetadata(FormMetadata.read(id));
        }
        JSONObject schema = id == null ? null : Schemas.raw(id);
        if (schema == null) {
            throw new KDBizException("Metadata not found: " + id);
        }
        return new EntityMetadata(schema);
    }
}
