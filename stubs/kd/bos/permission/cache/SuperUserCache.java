/* Stand-in for the host platform: whether a user is a super user, from the stand-in's grants (perm_superuser). */
package kd.bos.permission.cache;

import kd.bos.stub.Grants;

public class SuperUserCache {

    public static boolean isSuperUser(long userId) {
        return Grants.isSuperUser(userId);
    }
}
