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

    /** Whether the base data entity is under organization control: its schema file says "baseDataCtrl": true. */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        com.alibaba.fastjson.JSONObject schema = kd.bos.stub.Schemas.raw(entityNumber);
        return schema != null && schema.getBooleanValue("baseDataCtrl");
    }

    /**
     * The rate from one currency to another in a rate table that is in effect at the date (the
     * latest effective date of the stored bd_exrate rows not after it): "exchangeRate" and
     * "quoteType" (true for an indirect quote); null when there is none.
     */
    public static java.util.Map<String, Object> getExchangeRateMap(Long orgCurId, Long curId, Long exRateTableId, java.util.Date date) {
        DynamicObject[] rates = kd.bos.servicehelper.BusinessDataServiceHelper.load("bd_exrate", "excval,indirect,effdate", new QFilter[] {
                new QFilter("orgcur", "=", orgCurId), new QFilter("cur", "=", curId),
                new QFilter("exratetable", "=", exRateTableId), new QFilter("effdate", "<=", date)}, "effdate desc", 1);
        if (rates.length == 0) {
            return null;
        }
        java.util.Map<String, Object> rate = new java.util.HashMap<>(2);
        rate.put("exchangeRate", rates[0].getBigDecimal("excval"));
        rate.put("quoteType", rates[0].getBoolean("indirect"));
        return rate;
    }
}
