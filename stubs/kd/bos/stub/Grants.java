/*
 * Stand-in for the host platform's permission store: the grants that the permission stand-ins answer from
 * are rows of the stand-in's own entities (schema/perm_*.json), saved like any other data.
 *   perm_superuser     user                                              a super user holds every right
 *   perm_userpermitem  user, bizapp, entity, permitem, org, allorg       a functional right in one org, or in all
 *   perm_dimgrant      user, bizapp, entity, permitem, dimension, dimvalue, allvalue   a value of a data dimension
 *   perm_datarule      user, bizapp, entity, permitem, prop, operation, rule           a row rule (QFilter.toSerializedString)
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Grants {

    private Grants() {
    }

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("perm_superuser", new QFilter[] {new QFilter("user", "=", userId)});
    }

    /** The user's rows of a grant entity for the app, entity and permission item; a null argument matches any. */
    public static List<DynamicObject> rows(String grantEntity, String fields, long userId, String appId, String entity,
                                           String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(grantEntity, "bizapp,entity,permitem," + fields,
                new QFilter[] {new QFilter("user", "=", userId)})) {
            if (matches(appId, row.getString("bizapp")) && matches(entity, row.getString("entity"))
                    && matches(permItemId, row.getString("permitem"))) {
                result.add(row);
            }
        }
        return result;
    }

    /** The orgs of the user's functional grants; null when one of them covers all orgs. */
    public static Set<Long> orgs(long userId, String appId, String entity, String permItemId) {
        if (isSuperUser(userId)) {
            return null;
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : rows("perm_userpermitem", "org,allorg", userId, appId, entity, permItemId)) {
            if (row.getBoolean("allorg")) {
                return null;
            }
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /** The rules of the user's data-rule rows joined by or; null when there is none. */
    public static QFilter rule(long userId, String appId, String entity, String permItemId, String prop, String operation) {
        QFilter result = null;
        for (DynamicObject row : rows("perm_datarule", "prop,operation,rule", userId, appId, entity, permItemId)) {
            if (same(prop, row.getString("prop")) && same(operation, row.getString("operation"))) {
                QFilter rule = QFilter.fromSerializedString(row.getString("rule"));
                result = result == null ? rule : result.or(rule);
            }
        }
        return result;
    }

    private static boolean matches(String wanted, String granted) {
        return wanted == null || same(wanted, granted);
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
