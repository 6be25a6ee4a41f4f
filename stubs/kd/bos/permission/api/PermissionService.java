/* Stand-in for the host platform: the permission service (found through ServiceFactory) that matches records against a user's data rules. */
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder notMatchTips);
}
