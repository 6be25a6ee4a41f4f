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
}
