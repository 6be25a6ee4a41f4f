/* Stand-in for the host platform: user lookups on the stored users (bos_user). */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** The user's id, number and name, or null when no such user is stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[] {new QFilter("id", "=", userId)});
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(4);
        info.put("id", user.getLong("id"));
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}
