/*
 * Stand-in for the HR admin-org application (haos): answers admin-org structure queries from the
 * orgs stored in haos_adminorg (number, name, parent org, valid from startdate to enddate). An
 * org's structure long number joins the numbers from the root down with '!'.
 */
package kd.hrmp.haos.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IHAOSBatchAdminOrgInfoQueryServiceImpl {

    /**
     * Every org under each top org (the top org first), valid at the date; the third argument
     * (further options) is not used here.
     */
    public List<Map<String, Object>> querySubOrgToList(List<Long> topOrgIds, Date searchDate, Object options) {
        Map<Long, DynamicObject> orgs = validOrgs(searchDate);
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : orgs.values()) {
            DynamicObject parent = org.getDynamicObject("parentorg");
            if (parent != null) {
                children.computeIfAbsent(parent.getLong("id"), k -> new ArrayList<>()).add(org.getLong("id"));
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Long topOrgId : topOrgIds) {
            addTree(topOrgId, orgs, children, seen, result);
        }
        return result;
    }

    /**
     * The structure of each org valid at the date, keyed by its id as text; the third argument is
     * not used here.
     */
    public Map<String, Map<String, Object>> queryOrgStructToMap(List<Long> orgIds, Date searchDate, Boolean options) {
        Map<Long, DynamicObject> orgs = validOrgs(searchDate);
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            if (orgs.containsKey(orgId)) {
                result.put(String.valueOf(orgId), toMap(orgs.get(orgId), orgs));
            }
        }
        return result;
    }

    private static void addTree(Long orgId, Map<Long, DynamicObject> orgs, Map<Long, List<Long>> children, Set<Long> seen,
            List<Map<String, Object>> result) {
        if (!orgs.containsKey(orgId) || !seen.add(orgId)) {
            return;
        }
        result.add(toMap(orgs.get(orgId), orgs));
        for (Long childId : children.getOrDefault(orgId, new ArrayList<>())) {
            addTree(childId, orgs, children, seen, result);
        }
    }

    private static Map<String, Object> toMap(DynamicObject org, Map<Long, DynamicObject> orgs) {
        StringBuilder longNumber = new StringBuilder(org.getString("number"));
        int level = 1;
        for (DynamicObject parent = org.getDynamicObject("parentorg"); parent != null && orgs.containsKey(parent.getLong("id"));
                parent = orgs.get(parent.getLong("id")).getDynamicObject("parentorg")) {
            longNumber.insert(0, orgs.get(parent.getLong("id")).getString("number") + "!");
            level++;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("orgId", org.getLong("id"));
        map.put("orgNumber", org.getString("number"));
        map.put("orgName", org.getString("name"));
        map.put("orgLevel", level);
        map.put("structLongNumber", longNumber.toString());
        map.put("longnumber", longNumber.toString());
        return map;
    }

    private static Map<Long, DynamicObject> validOrgs(Date date) {
        Map<Long, DynamicObject> orgs = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("haos_adminorg", "number,name,parentorg,startdate,enddate", null)) {
            Date start = org.getDate("startdate");
            Date end = org.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || !end.before(date))) {
                orgs.put(org.getLong("id"), org);
            }
        }
        return orgs;
    }
}
