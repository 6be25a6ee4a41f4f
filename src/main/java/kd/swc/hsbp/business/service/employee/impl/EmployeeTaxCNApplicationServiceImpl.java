/*
 * Gathers the data a Chinese individual income tax record can fill in by itself: assignment, major
 * credential, contact, highest degree, entry and departure dates, and the primary position and
 * organization. queryEmployeeInfoForTaxCN first collects employee ids and runs one batch query for
 * each related entity. It indexes each result by employee id, then walks the input again to build
 * one result map per employee, picking entry and departure dates by date overlap. Tax registration
 * types are loaded up front for each credential type by queryTaxCredentialsTypeMap and resolved in
 * memory by matchTaxCredentialsTypeName, while transferCredentialsType answers a single pair with
 * its own query. queryMainEmpPosOrgRelMap follows the same pattern of collecting ids, running a
 * batch query, grouping and matching, but for assignments.
 */
package kd.swc.hsbp.business.service.employee.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.service.domain.assignment.IEmpPosOrgRelDomainService;
import kd.swc.hsbp.business.service.domain.assignment.ITerminationInfoDomainService;
import kd.swc.hsbp.business.service.domain.employee.IEmpEntRelDomainService;
import kd.swc.hsbp.business.service.domain.employee.IEmployeeDomainService;
import kd.swc.hsbp.business.service.domain.employee.IPerContactDomainService;
import kd.swc.hsbp.business.service.domain.employee.IPerCreDomainService;
import kd.swc.hsbp.business.service.domain.employee.IPerEduExpDomainService;
import kd.swc.hsbp.business.service.employee.IEmployeeTaxCNApplicationService;
import kd.swc.hsbp.business.service.sys.ISysParamService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 中国个税档案应用服务实现
 */
public class EmployeeTaxCNApplicationServiceImpl implements IEmployeeTaxCNApplicationService {

    /**
     * Receives the date-conversion errors from both query methods, which are logged rather than
     * rethrown.
     */
    private static Log LOGGER = LogFactory.getLog(EmployeeTaxCNApplicationServiceImpl.class);

    /**
     * The parameter defaults to "true"; any other stored value, including one in a different
     * letter case, gives false.
     */
    @Override
    public boolean isAssignmentUnique() {
        String value = ISysParamService.getInstance().getParamValue("swc_hrpi_employeetaxcn_isassigmentunique", "true");
        return "true".equals(value);
    }

    /**
     * Null or empty input, or input in which no entry has an employee, returns an empty map
     * without any query; the result is keyed by employee id, not by input position.
     */
    @Override
    public Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(0);
        }
        // 先筛选出需要返回的所有的员工ID
        List<Long> employeeIds = new ArrayList<>(list.size());
        for (Map<String, Object> taxCn : list) {
            if (taxCn == null || taxCn.get("employee") == null) {
                continue;
            }
            // Null values were skipped just above, so the default 0 only applies when the value
            // cannot be read as a number.
            employeeIds.add(MapUtils.getLong(taxCn, "employee", 0L));
        }
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new HashMap<>(0);
        }
        Map<Long, Map<String, Object>> employeeInfoMap = new HashMap<>(list.size());
        QFilter filterEmployee = new QFilter("employee", "in", employeeIds);
        // Entry and termination records are read with the newest startdate first; the overlap
        // loops further down depend on this order.
        String orderBy = "startdate desc";
        QFilter employeeFilter = new QFilter("id", "in", employeeIds);
        // Employee rows supply the assignment and the nationality that is later used to pick a tax
        // registration type.
        DynamicObject[] employeeArray = IEmployeeDomainService.getInstance().queryOriginalArray("id,assignment.id,nationality.id", new QFilter[]{employeeFilter});

        Map<Long, DynamicObject> employeeMap = new HashMap<>(employeeArray.length);
        for (DynamicObject employee : employeeArray) {
            // putIfAbsent keeps the first row returned for each id; the credential, contact and
            // education maps follow the same first-wins rule.
            employeeMap.putIfAbsent(employee.getLong("id"), employee);
        }
        // 获取证件号码
        QFilter perCreFilter = new QFilter("ismajor", "=", "1");
        perCreFilter.and(filterEmployee);
        // Only major credentials are read; when an employee has several, the first one returned is
        // used, but the credential types of all of them are collected.
        DynamicObject[] perCrePros = IPerCreDomainService.getInstance().queryOriginalArray("employee.id,credentialstype.id,number", new QFilter[]{perCreFilter});
        Map<Long, DynamicObject> perCreMap = new HashMap<>(perCrePros.length);
        Set<Long> credentialsTypeIdSet = new HashSet<>(perCrePros.length);
        for (DynamicObject perCrePro : perCrePros) {
            perCreMap.putIfAbsent(perCrePro.getLong("employee.id"), perCrePro);
            credentialsTypeIdSet.add(perCrePro.getLong("credentialstype.id"));
        }

        // One query loads the enabled tax registration types for every collected credential type,
        // so matching each employee needs no further database access.
        Map<Long, List<DynamicObject>> tacCrdiTypeMap = queryTaxCredentialsTypeMap(credentialsTypeIdSet);
        // 查询电话和邮件数据
        DynamicObject[] perContactArray = IPerContactDomainService.getInstance().queryOriginalArray("employee.id,phone,peremail", new QFilter[]{filterEmployee});
        Map<Long, DynamicObject> perContactMap = new HashMap<>(perContactArray.length);
        for (DynamicObject dynamicObject : perContactArray) {
            perContactMap.putIfAbsent(dynamicObject.getLong("employee.id"), dynamicObject);
        }
        // Only the highest-degree record counts, and the map keeps just its education id.
        QFilter filterIsHighestDegree = new QFilter("ishighestdegree", "=", "1");
        filterIsHighestDegree.and(filterEmployee);
        DynamicObject[] perEduExpArray = IPerEduExpDomainService.getInstance().queryOriginalArray("id,employee.id,education.id", new QFilter[]{filterIsHighestDegree});
        Map<Long, Long> perEduExpMap = new HashMap<>(perEduExpArray.length);
        for (DynamicObject dynamicObject : perEduExpArray) {
            perEduExpMap.putIfAbsent(dynamicObject.getLong("employee.id"), dynamicObject.getLong("education.id"));
        }
        // 查询入职信息
        List<DynamicObject> empEntRelList = IEmpEntRelDomainService.getInstance().queryOriginalList("employee.id,entrydate,startdate,enddate", new QFilter[]{filterEmployee}, orderBy);
        // groupingBy keeps the startdate desc order inside each employee's list.
        Map<Long, List<DynamicObject>> empEntRelMap = empEntRelList.stream().collect(Collectors.groupingBy((dy) -> {
            return dy.getLong("employee.id");
        }));
        // 查询离职信息
        List<DynamicObject> terminationInfoList = ITerminationInfoDomainService.getInstance().queryOriginalList("employee.id,departdate,startdate,enddate", new QFilter[]{filterEmployee}, orderBy);
        Map<Long, List<DynamicObject>> terminationInfoMap = terminationInfoList.stream().collect(Collectors.groupingBy((dy) -> {
            return dy.getLong("employee.id");
        }));
        // Second pass over the input: entries without an employee are skipped again, and each
        // remaining entry is joined with the maps built above.
        for (Map<String, Object> taxCn : list) {
            if (taxCn == null) {
                continue;
            }
            Long employeeId = (Long) taxCn.get("employee");
            if (employeeId == null) {
                continue;
            }
            Date startDate = (Date) taxCn.get("startdate");
            Date endDate = (Date) taxCn.get("enddate");
            // Both dates are converted through the yyyy-MM-dd pattern before comparison; if a
            // conversion throws, the error is only logged and any date not yet converted keeps its
            // original value.
            try {
                startDate = SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.formatDateToDate(endDate, "yyyy-MM-dd");
            } catch (Exception e) {
                LOGGER.error("queryEmployeeInfoForTaxCN format date error", e);
            }
            // 准备数据
            Map<String, Object> employeeInfo = employeeInfoMap.computeIfAbsent(employeeId, k -> {
                return new HashMap<>();
            });
            // Input entries that share an employee id share one result map, so a later entry
            // overwrites the fields of an earlier one, while empdate and quitdate keep the earlier
            // values when the later entry finds no overlap.
            DynamicObject employee = employeeMap.get(employeeId);
            if (employee != null) {
                employeeInfo.put("assignment", employee.getLong("assignment.id"));
            }
            DynamicObject perCre = perCreMap.get(employeeId);
            if (perCre != null) {
                employeeInfo.put("percrenumber", perCre.getString("number"));
                employeeInfo.put("credentialstype", perCre.getLong("credentialstype.id"));
                // Null when the employee row is missing, no tax registration types were loaded, or
                // none fits the credential type and nationality.
                String taxCredentialsTypeName = matchTaxCredentialsTypeName(tacCrdiTypeMap, perCre, employee);
                employeeInfo.put("credentialstypename", taxCredentialsTypeName);
            }
            DynamicObject perContact = perContactMap.get(employeeId);
            if (perContact != null) {
                employeeInfo.put("phone", perContact.getString("phone"));
                employeeInfo.put("email", perContact.getString("peremail"));
            }
            // Written even when there is no highest degree, in which case the key maps to null.
            employeeInfo.put("education", perEduExpMap.get(employeeId));
            List<DynamicObject> empEntRelDyList = empEntRelMap.getOrDefault(employeeId, new ArrayList<>(0));
            // Overlap is inclusive at both ends and the loop never breaks, so under the startdate
            // desc order the overlapping record with the earliest start sets empdate. Example: a
            // period from day 10 to day 20 overlaps records spanning days 15–40 and days 1–10
            // (touching at day 10 counts), and the days 1–10 record wins. Nothing is set if either
            // period date is null.
            for (DynamicObject empEntRel : empEntRelDyList) {
                Date empEntRelStartDate = empEntRel.getDate("startdate");
                Date empEntRelEndDate = empEntRel.getDate("enddate");
                if (empEntRelStartDate == null || empEntRelEndDate == null) {
                    continue;
                }
                // 任职经历跟入职信息有交集 便设置入职日期
                if (startDate != null && endDate != null && !startDate.after(empEntRelEndDate) && !endDate.before(empEntRelStartDate)) {
                    employeeInfo.put("empdate", empEntRel.getDate("entrydate"));
                }
            }
            // The same inclusive overlap rule applies here, so the overlapping termination record
            // with the earliest startdate supplies quitdate.
            List<DynamicObject> terminationInfoDyList = terminationInfoMap.getOrDefault(employeeId, new ArrayList<>(0));
            for (DynamicObject terminationInfo : terminationInfoDyList) {
                Date terminationInfoStartDate = terminationInfo.getDate("startdate");
                Date terminationInfoEndDate = terminationInfo.getDate("enddate");
                if (terminationInfoStartDate == null || terminationInfoEndDate == null) {
                    continue;
                }
                if (startDate != null && endDate != null && !startDate.after(terminationInfoEndDate) && !endDate.before(terminationInfoStartDate)) {
                    employeeInfo.put("quitdate", terminationInfo.getDate("departdate"));
                }
            }
        }
        return employeeInfoMap;
    }

    /**
     * Entries without an assignment or an end date are ignored in both passes. Assignments with no
     * primary position record covering the end date do not appear in the result.
     */
    @Override
    public Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> list) {
        if (list == null || list.isEmpty()) {
            return new HashMap<>(0);
        }
        // 收集任职经历ID, 包含主任职的组织信息
        Set<Long> assignmentIds = new HashSet<>(list.size());
        for (Map<String, Object> taxCn : list) {
            long assignment = MapUtils.getLong(taxCn, "assignment", 0L);
            Date endDate = (Date) taxCn.get("enddate");
            if (assignment == 0L || endDate == null) {
                continue;
            }
            assignmentIds.add(assignment);
        }
        // Primary, undeleted position records for all collected assignments are fetched in one
        // query.
        QFilter qFilter = new QFilter("assignment", "in", assignmentIds);
        qFilter.and(new QFilter("isprimary", "=", "1"));
        qFilter.and(new QFilter("isdeleted", "=", "0"));
        // The newest startdate comes first, then the highest timeseq, and grouping keeps that
        // order, so among records covering the same date the latest one is chosen.
        List<DynamicObject> list2 = IEmpPosOrgRelDomainService.getInstance().queryOriginalList("id,assignment.id,adminorg.id,startdate,enddate"
                , new QFilter[]{qFilter}, "startdate desc,timeseq desc");
        Map<Long, List<DynamicObject>> empPosOrgRelMap = list2.stream().collect(Collectors.groupingBy(dEty -> dEty.getLong("assignment.id")));
        // 筛选指定的任职经历是否有包含主任职的组织信息
        Map<Long, Map<String, Object>> empPosOrgRelInfoMap = new HashMap<>(list.size());
        for (Map<String, Object> taxCn : list) {
            long assignment = MapUtils.getLong(taxCn, "assignment", 0L);
            Date endDate = (Date) taxCn.get("enddate");
            if (assignment == 0L || endDate == null) {
                continue;
            }
            // Only the end date is converted; on failure the error is logged and the original
            // value is compared.
            try {
                endDate = SWCDateTimeUtils.formatDateToDate(endDate, "yyyy-MM-dd");
            } catch (Exception e) {
                LOGGER.error("queryMainEmpPosOrgRelMap format date error", e);
            }
            List<DynamicObject> assignEmpPosOrgRelList = empPosOrgRelMap.getOrDefault(assignment, new ArrayList<>(0));
            for (DynamicObject dynamicObject : assignEmpPosOrgRelList) {
                // Both bounds are inclusive. Example: an end date of day 30 against records
                // spanning days 31–60 and days 1–30 skips the first and takes the second.
                if (endDate.before(dynamicObject.getDate("startdate")) || endDate.after(dynamicObject.getDate("enddate"))) {
                    // 结束日期不在主任职有效期内则跳过
                    continue;
                }
                // 日期覆盖的组织
                Long coveredAdminOrg = dynamicObject.getLong("adminorg.id");
                Long empPosOrgRel = dynamicObject.getLong("id");
                Map<String, Object> empInfo = empPosOrgRelInfoMap.computeIfAbsent(assignment, k -> {
                    return new HashMap<>();
                });
                empInfo.put("empposorgrel", empPosOrgRel);
                empInfo.put("adminorg", coveredAdminOrg);
                // Stopping at the first covering record keeps later, older records from replacing
                // it.
                break;
            }
        }
        return empPosOrgRelInfoMap;
    }

    /**
     * 国籍+登记-基础数据具体登记类型
     */
    @Override
    public String transferCredentialsType(Long credentialsTypeId, Long nationalityId) {
        // A null credential type or nationality, or credential type 0, returns null without a
        // query.
        if (credentialsTypeId == null || nationalityId == null || credentialsTypeId == 0) {
            return null;
        }
        SWCDataServiceHelper taxCrdlTypeHelper = new SWCDataServiceHelper("hsbs_taxcrdltype");
        QFilter nationalityFilter = new QFilter("nationality", "=", nationalityId);
        // Rows with nationalitytype "0" match any nationality; all other rows must carry the given
        // nationality.
        nationalityFilter.or(new QFilter("nationalitytype", "=", "0"));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and(new QFilter("credentialstype", "=", credentialsTypeId));
        enableFilter.and(nationalityFilter);

        // 按国籍类型降序排列
        DynamicObjectCollection taxCrdiTypeCollection = taxCrdlTypeHelper.queryOriginalCollection("nationalitytype,name",
                new QFilter[]{enableFilter}, "nationalitytype desc");
        // With nationalitytype sorted descending, the returned name comes from the matching row
        // with the highest type; null when no enabled row matches.
        return CollectionUtils.isEmpty(taxCrdiTypeCollection) ? null
                : taxCrdiTypeCollection.get(0).getString("name");
    }

    /**
     * In-memory counterpart of transferCredentialsType: each preloaded list is already in
     * nationalitytype desc order, so taking the first row that is type "0" or has the employee's
     * nationality applies the same rule without a query.
     */
    private String matchTaxCredentialsTypeName(Map<Long, List<DynamicObject>> taxCrdiTypeMap, DynamicObject perCre, DynamicObject employee) {
        if (taxCrdiTypeMap.isEmpty() || perCre == null || employee == null) {
            return null;
        }
        Long credentialsTypeId = perCre.getLong("credentialstype.id");
        Long nationalityId = employee.getLong("nationality.id");
        // A credential type with no enabled tax registration type gives an empty list and
        // therefore null.
        List<DynamicObject> taxCredentialsTypes = taxCrdiTypeMap.getOrDefault(credentialsTypeId, new ArrayList<>(0));
        // 取第一个不限国籍或国籍相符的个税登记类型
        String taxCredentialsTypeName = null;
        for (DynamicObject taxCredentialsType : taxCredentialsTypes) {
            long taxCredentialsTypeNationalityId = taxCredentialsType.getLong("nationality.id");
            String nationalityType = taxCredentialsType.getString("nationalitytype");
            if ("0".equals(nationalityType) || taxCredentialsTypeNationalityId == nationalityId) {
                taxCredentialsTypeName = taxCredentialsType.getString("name");
                break;
            }
        }
        return taxCredentialsTypeName;
    }

    /**
     * 按证件类别分组查询个税登记类型
     */
    private Map<Long, List<DynamicObject>> queryTaxCredentialsTypeMap(Set<Long> credentialsTypeIdSet) {
        // An empty set returns an empty map without querying, which makes
        // matchTaxCredentialsTypeName return null for every employee.
        if (CollectionUtils.isEmpty(credentialsTypeIdSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper taxCrdlTypeHelper = new SWCDataServiceHelper("hsbs_taxcrdltype");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and(new QFilter("credentialstype", "in", credentialsTypeIdSet));
        // 按国籍类型降序排列
        DynamicObjectCollection taxCrdiTypeCollection = taxCrdlTypeHelper.queryOriginalCollection("credentialstype.id,nationality.id,nationalitytype,name",
                new QFilter[]{enableFilter}, "nationalitytype desc");
        // groupingBy keeps the nationalitytype desc order inside each credential type's list, and
        // matchTaxCredentialsTypeName depends on that order.
        return CollectionUtils.isEmpty(taxCrdiTypeCollection) ? new HashMap<>(0)
                : taxCrdiTypeCollection.stream().collect(Collectors.groupingBy(dEty -> {
            return dEty.getLong("credentialstype.id");
        }));
    }

}
