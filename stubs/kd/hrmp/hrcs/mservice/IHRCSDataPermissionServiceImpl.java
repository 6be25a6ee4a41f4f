/*
 * Stand-in for the HR permission application (hrcs), reached by name through DispatchServiceHelper: a user's row
 * rules on an entity, or on a base data field of it, from the stand-in's data rules (see kd.bos.stub.Grants),
 * joined by or; null when the user has none.
 */
package kd.hrmp.hrcs.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Grants;

public class IHRCSDataPermissionServiceImpl {

    public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> params) {
        return Grants.rule(userId, appId, entityNumber, permItemId, null, null);
    }

    public QFilter getDataRuleForBdProp(Long userId, String appId, String parentEntityNumber, String propFullKey,
                                        String permItemId, Map<String, Object> params) {
        return Grants.rule(userId, appId, parentEntityNumber, permItemId, propFullKey, null);
    }
}
