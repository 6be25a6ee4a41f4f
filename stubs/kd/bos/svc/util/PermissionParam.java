/*
 * Stand-in for the host platform: attachment permission parameters. genAttacId packs app, entity,
 * file kind, record id and permission item into an attachment id (URL-safe Base64 of JSON);
 * cachePermissionParam keeps a parameter map under a new id; getPermissionParamList gives back the
 * parameters behind either kind of id.
 */
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class PermissionParam {

    private static final Map<String, Map<String, Object>> CACHED = new ConcurrentHashMap<>();

    public static String genAttacId(String appId, String entityNum, String fileKind, long pkId, String permItem) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("entityNum", entityNum);
        params.put("fileKind", fileKind);
        params.put("pkId", pkId);
        params.put("permItem", permItem);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8));
    }

    public static String cachePermissionParam(Map<String, Object> params) {
        String id = UUID.randomUUID().toString().replace("-", "");
        CACHED.put(id, new HashMap<>(params));
        return id;
    }

    public static List<Map<String, Object>> getPermissionParamList(String attachId) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        if (attachId == null) {
            return list;
        }
        if (CACHED.containsKey(attachId)) {
            list.add(new HashMap<>(CACHED.get(attachId)));
            return list;
        }
        try {
            list.add(JSONObject.parseObject(new String(Base64.getUrlDecoder().decode(attachId), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            // not an attachment id: no parameters
        }
        return list;
    }
}
