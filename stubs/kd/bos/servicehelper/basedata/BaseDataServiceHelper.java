/*
 * Stand-in for the host platform: which base data rows an org may use. The stand-in keeps the assignments as rows
 * (entity, dataid, useorg) of its entity bos_bd_useorg; a row of a base data entity is usable by the orgs it is
 * assigned to, and the filters below pick exactly those rows.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return getBaseDataFilter(entityId, Collections.singletonList(orgId), true);
    }

    /** Rows usable by any of the orgs; each row is picked once, so isRemoveDup makes no difference here. */
    public static QFilter getBaseDataFilter(String entityId, java.util.List<Long> orgIds, boolean isRemoveDup) {
        return new QFilter("id", "in", usableIds(entityId, orgIds));
    }

    public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityId, selectFields, new QFilter[] {filter, getBaseDataFilter(entityId, orgId)});
    }

    private static Set<Long> usableIds(String entityId, Collection<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bd_useorg", "dataid", new QFilter[] {
                new QFilter("entity", "=", entityId), new QFilter("useorg", "in", new ArrayList<>(orgIds))})) {
            ids.add(row.getLong("dataid"));
        }
        return ids;
    }
}
