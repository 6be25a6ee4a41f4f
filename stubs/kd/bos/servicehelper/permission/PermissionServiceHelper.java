/* Stand-in for the host platform: functional rights and permitted orgs of a user, answered from the stand-in's grants (see kd.bos.stub.Grants). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Grants;

public class PermissionServiceHelper {

    /** The view permission item, which a right to see a form is granted under. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static boolean isSuperUser(long userId) {
        return Grants.isSuperUser(userId);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        Set<Long> orgs = Grants.orgs(userId, appId, entityNum, permItemId);
        return orgs == null || !orgs.isEmpty();
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return hasSpecificPerm(userId, appId, entityNum, VIEW_PERM_ITEM);
    }

    /** The orgs of the user's grants for the entity and item; the org view type does not narrow them here. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                                  String permItemId) {
        return result(Grants.orgs(userId, appId, entityNum, permItemId));
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return result(Grants.orgs(userId, null, null, null));
    }

    private static HasPermOrgResult result(Set<Long> orgs) {
        return orgs == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** Encrypts with the stored scheme of the id (perm_encryptscheme): "success", "data" or "description". */
    public static com.alibaba.fastjson.JSONObject encryptData(Long schemeId, String data) {
        return cryptData(schemeId, data, true);
    }

    public static com.alibaba.fastjson.JSONObject decryptData(Long schemeId, String data) {
        return cryptData(schemeId, data, false);
    }

    private static com.alibaba.fastjson.JSONObject cryptData(Long schemeId, String data, boolean encrypt) {
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        kd.bos.permission.cache.model.EncryptionScheme scheme = kd.bos.permission.util.SchemeUtil.getEncryptionScheme(schemeId);
        try {
            if (scheme == null) {
                throw new IllegalArgumentException("No encryption scheme " + schemeId + ".");
            }
            result.put("data", encrypt ? kd.bos.crypto.MultiEncrypters.encrypt("AES/GCM/NoPadding", scheme.getSecret(), 256, data)
                    : kd.bos.crypto.MultiEncrypters.decrypt("AES/GCM/NoPadding", scheme.getSecret(), 256, data));
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("description", e.getMessage());
        }
        return result;
    }
}
