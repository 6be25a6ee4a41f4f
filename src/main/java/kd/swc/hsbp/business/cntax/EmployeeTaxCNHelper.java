/*
 * Loads individual tax compliance snapshot relations for employees or assignments over a tax
 * period and groups them, keeping one record per key. Every lookup builds a filter and goes
 * through queryEmployeeTaxCNs, which adds the common conditions and loads in a given order. The
 * collect methods then keep the first record for each employee, assignment and tax unit
 * combination, so the sort order each caller chooses decides which record survives. Results are
 * new HashMaps built per call, with no shared state.
 */
package kd.swc.hsbp.business.cntax;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 计税合规批量查询
 *
 */
public class EmployeeTaxCNHelper {

    /**
     * Defaults isOnlyNormalTax to true, so only records with taxstatus "1" are loaded.
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> getEmpTaxCNMapByEmployeeIds(List<Long> employeeIds,
                                                                                        Date taxStartDate, Date taxEndDate) {
        return getEmpTaxCNMapByEmployeeIds(employeeIds, taxStartDate, taxEndDate, true);
    }

    public static Map<Long, Map<Long, List<DynamicObject>>> getEmpTaxCNMapByEmployeeIds(List<Long> employeeIds,
                                                                             Date taxStartDate, Date taxEndDate,
                                                                             boolean isOnlyNormalTax) {
        QFilter qFilter = new QFilter("snapdet.employee", "in", employeeIds);
        // Sorting by employee, then assignment, then start date descending puts the
        // latest-starting record of each tax unit first within its employee and assignment group.
        // That is the record collectEmployeeTaxCnMapByEmployeeId keeps.
        String order = "snapdet.employee.id,snapdet.assignment.id,snapdet.startdate desc";
        DynamicObject[] employeeTaxCNs = queryEmployeeTaxCNs(qFilter, taxStartDate, taxEndDate, isOnlyNormalTax, order);

        return collectEmployeeTaxCnMapByEmployeeId(employeeTaxCNs);
    }

    /**
     * Maps employee id to assignment id to a list holding one record per tax unit. For example,
     * employee 1 and assignment 10 with tax unit 5 records starting on days 20 and 1, plus a tax
     * unit 6 record, yield {1={10=[unit 5 day 20, unit 6]}} in that sorted order. An empty or null
     * array gives an empty map.
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> collectEmployeeTaxCnMapByEmployeeId(DynamicObject[] employeeTaxCNs) {
        if (ArrayUtils.isEmpty(employeeTaxCNs)) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, List<DynamicObject>>> employeeTaxCNMap = new HashMap<>(employeeTaxCNs.length);
        Set<String> existKeySet = new HashSet<>(employeeTaxCNs.length);
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            Long employeeId = employeeTaxCN.getLong("snapdet.employee.id");
            Long assignmentId = employeeTaxCN.getLong("snapdet.assignment.id");
            Long taxUnitId = employeeTaxCN.getLong("snapdet.taxunit.id");
            String key = employeeId + "_" + assignmentId + "_" + taxUnitId;
            // 每个人员+任职+纳税单位只保留排序后的第一条
            if (existKeySet.add(key)) {
                Map<Long, List<DynamicObject>> assignmentMap = employeeTaxCNMap.computeIfAbsent(employeeId, k -> new HashMap<>(10));
                List<DynamicObject> employeeTaxCNList = assignmentMap.computeIfAbsent(assignmentId, k -> new ArrayList<>(10));
                employeeTaxCNList.add(employeeTaxCN);
            }
        }

        return employeeTaxCNMap;
    }

    /**
     *
     * @param assignmentIds
     * @param taxStartDate
     * @param taxEndDate
     * @return key-任职ID, value-个税档案列表
     */
    public static Map<Long, List<DynamicObject>> getEmpTaxCNMapByAssignIds(List<Long> assignmentIds,
                                                 Date taxStartDate, Date taxEndDate) {
        return getEmpTaxCNMapByAssignIds(assignmentIds, taxStartDate, taxEndDate, true);
    }

    public static Map<Long, List<DynamicObject>> getEmpTaxCNMapByAssignIds(List<Long> assignmentIds,
                                                     Date taxStartDate, Date taxEndDate, boolean isOnlyNormalTax) {
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        // Ordering by assignment, then start date descending, means the latest-starting record for
        // each tax unit is met first within each assignment.
        DynamicObject[] employeeTaxCNs = queryEmployeeTaxCNs(qFilter, taxStartDate, taxEndDate, isOnlyNormalTax,
                "snapdet.assignment.id,snapdet.startdate desc");

        return collectEmployeeTaxCnMap(employeeTaxCNs);
    }


    /**
     * Loads records of every status, since isOnlyNormalTax is fixed to false, and keys the result
     * by employee id and tax unit id joined with an underscore, such as "1_5". Because of the sort
     * order, each list holds only the latest-starting record for that pair.
     */
    public static Map<String, List<DynamicObject>> getEmpTaxCNMapByEmpTaxUnitIds(List<Long> empIdSet,
                                                                                 List<Long> taxUnitIdSet,
                                                                                 Date taxStartDate, Date taxEndDate) {
        QFilter qFilter = new QFilter("snapdet.employee", "in", empIdSet);
        qFilter.and("snapdet.taxunit", "in", taxUnitIdSet);
        String order = "snapdet.employee.id,snapdet.taxunit.id,snapdet.startdate desc";
        DynamicObject[] employeeTaxCNs = queryEmployeeTaxCNs(qFilter, taxStartDate, taxEndDate, false, order);
        if(ArrayUtils.isEmpty(employeeTaxCNs)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<String, List<DynamicObject>> employeeTaxCNMap = new HashMap<>(employeeTaxCNs.length);
        Set<String> existKeySet = new HashSet<>(employeeTaxCNs.length);
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            String key = employeeTaxCN.getLong("snapdet.employee.id") + "_" + employeeTaxCN.getLong("snapdet.taxunit.id");
            if (existKeySet.add(key)) {
                List<DynamicObject> employeeTaxCNList = employeeTaxCNMap.computeIfAbsent(key, k -> new ArrayList<>(10));
                employeeTaxCNList.add(employeeTaxCN);
            }
        }

        return employeeTaxCNMap;
    }

    /**
     * Chains the shared conditions onto the given filter: snapshot not deleted, optionally tax
     * status "1", latest "1", and a validity range overlapping the period. For a period from day 1
     * to day 30, a record valid from day -5 to day 3 passes (-5 <= 30 and 3 >= 1), while one
     * ending on day 0 does not.
     */
    public static DynamicObject[] queryEmployeeTaxCNs(QFilter qFilter,
                                                      Date taxStartDate, Date taxEndDate,
                                                      boolean isOnlyNormalTax, String order) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employeetaxcnsnrel");
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        if (isOnlyNormalTax) {
            qFilter.and("snapdet.taxstatus", "=", "1");
        }
        qFilter.and("latest", "=", "1");
        // 开始日期<=期间结束日期、结束日期>=期间开始日期
        qFilter.and(new QFilter("snapdet.startdate", "<=", taxEndDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", taxStartDate));

        // Only these properties are loaded, including the ids the collect methods read to build
        // their keys.
        String selectProperties = "snapdet,snapdet.id,snapid,snapdet.startdate,snapdet.enddate," +
                "snapdet.assignment.id,snapdet.taxstatus,snapdet.employee.id,snapdet.taxunit.id";
        DynamicObject[] employeeTaxCNs = helper.load(selectProperties, new QFilter[] {qFilter}, order);

        return employeeTaxCNs;
    }

    /**
     * Maps assignment id to one record per tax unit, keeping whichever record comes first in the
     * array for each assignment and tax unit pair. Callers therefore pass arrays sorted latest
     * first to keep the newest record.
     */
    public static Map<Long, List<DynamicObject>> collectEmployeeTaxCnMap(DynamicObject[] employeeTaxCNs) {
        if (ArrayUtils.isEmpty(employeeTaxCNs)) {
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> employeeTaxCNMap = new HashMap<>(employeeTaxCNs.length);
        Set<String> existKeySet = new HashSet<>(employeeTaxCNs.length);
        for (DynamicObject employeeTaxCN : employeeTaxCNs) {
            Long assignmentId = employeeTaxCN.getLong("snapdet.assignment.id");
            Long taxUnitId = employeeTaxCN.getLong("snapdet.taxunit.id");
            String key = assignmentId + "_" + taxUnitId;
            // 每个任职+纳税单位只保留排序后的第一条
            if (existKeySet.add(key)) {
                List<DynamicObject> employeeTaxCNList = employeeTaxCNMap.computeIfAbsent(assignmentId, k -> new ArrayList<>(10));
                employeeTaxCNList.add(employeeTaxCN);
            }
        }

        return employeeTaxCNMap;
    }
}
