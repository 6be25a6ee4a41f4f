/* Stand-in for the host platform: the permission service, answered from the stand-in's data rules (see kd.bos.stub.Grants). */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Grants;

public class PermissionServiceImpl implements PermissionService {

    /** A record matches when the user is a super user, has no rule, or a rule keeps the record the filters pick. */
    @Override
    public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        if (Grants.isSuperUser(userId)) {
            return true;
        }
        QFilter rule = Grants.rule(userId, appId, entityNum, permItemId, null, null);
        if (rule == null) {
            return true;
        }
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(rule);
        return QueryServiceHelper.exists(entityNum, all.toArray(new QFilter[0]));
    }

    /** The current user's rules for the operation, or null when there is none. */
    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder notMatchTips) {
        return Grants.rule(RequestContext.get().getCurrUserId(), appId, entityNum, null, null, operationKey);
    }
}
