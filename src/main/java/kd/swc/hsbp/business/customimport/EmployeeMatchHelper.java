/*
 * Matches rows from a salary import to employee records and writes the outcome back onto each
 * row's field results. Both public match methods follow the same order and share one result map
 * keyed by a match key. First, rows that carry an employee system ID are checked against current,
 * non-deleted employees. The remaining rows are looked up in one batch query, either by credential
 * name plus number or by employee number plus name. Keys that hit several employees are narrowed
 * by comparing employment start dates with the row's business month. writeBackMatchResults then
 * reads each row's entry from that map and marks its matching fields valid or in error.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIPersonGenericServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.EmployeeMatchResult;
import kd.swc.hsbp.business.util.SWCDateHelper;
import kd.swc.hsbp.common.constants.CustomImportConstants;

/**
 * Holds only static methods and cannot be instantiated, so all state lives in the maps and lists
 * that callers pass in and that the methods pass to each other.
 */
public class EmployeeMatchHelper {
    /**
     * Used only to record exceptions from the credential and employee batch queries before those
     * rows are marked as query errors.
     */
    private static final Log log = LogFactory.getLog(EmployeeMatchHelper.class);

    private static final String RES_MODULE = "swc-hsbp-business";

    private static final String FIELD_EMPLOYEE_ID = "employee_id";

    private static final String FIELD_ENTERPRISE_ID = "enterprise_id";

    // 字段标识 - 员工工号
    private static final String FIELD_EMPLOYEE_EMPNUMBER = "employee.empnumber";

    // 字段标识 - 员工姓名
    private static final String FIELD_EMPLOYEE_NAME = "employee.name";

    private static final String FIELD_EMPPOSORGREL = "empposorgrel";

    private static final String FIELD_EMPNUMBER = "empnumber";

    private static final String FIELD_EMPLOYEE = "employee";

    private static final String FIELD_EMPLOYEE_DOT_ID = "employee.id";

    private static final String FIELD_ISHIRED = "ishired";

    private static final String FIELD_ISPRIMARY = "isprimary";

    private static final String FIELD_ASSIGNMENT = "assignment";

    // 人员-证件 - 证件号码
    private static final String FIELD_NUMBER = "number";

    // 人员-证件 - 姓名
    private static final String FIELD_PERCARDNAME = "percardname";

    /**
     * 根据 证件号 、证件姓名 进行匹配
     * @param matchParams 待匹配参数列表
     * @return Map<匹配key（系统ID或证件姓名+证件号）, 匹配结果>
     */
    public static Map<String, EmployeeMatchResult> matchByCredential(List<Map<String, String>> matchParams,
            Map<String, Date> matchKeyToDateMap, String checkRightAppId, String targetEntity) {
        // Shared output map: the pre-match step, the query step and the result builder all write
        // into it, so one key holds the last result written for it.
        Map<String, EmployeeMatchResult> resultMap = new HashMap<>(16);
        if (matchParams == null || matchParams.isEmpty()) {
            return resultMap;
        }

        // Rows with a system ID are settled and removed here, so the credential query below only
        // sees rows without one.
        List<Map<String, String>> remainingParams = preMatchBySystemId(matchParams, resultMap, checkRightAppId, targetEntity);
        if (remainingParams.isEmpty()) {
            return resultMap;
        }

        // 2. 查询证件信息
        List<Map<String, String>> validParams = remainingParams;
        if (validParams.isEmpty()) {
            return resultMap;
        }

        // A null return means the query threw and every remaining row already carries
        // CREDENTIAL_QUERY_ERROR, so no further step should overwrite those entries.
        Map<String, List<DynamicObject>> percreMap = queryPercreByCredential(validParams, resultMap);
        if (percreMap == null) {
            return resultMap;
        }

        // 3. 处理多重匹配：按业务年月智能匹配
        Map<String, Long> multiMatchResolvedMap = new HashMap<>(16);
        // Only keys that returned more than one certificate row are resolved here; keys with
        // exactly one row are used directly in the next step.
        classifyAndResolveEmployees(percreMap, multiMatchResolvedMap, matchKeyToDateMap);

        // 4. 构建匹配结果
        buildCredentialMatchResults(validParams, percreMap, multiMatchResolvedMap, resultMap);

        return resultMap;
    }

    /**
     * 步骤2：根据 number 和 percardname 查询证件信息
     * @param validParams 待匹配参数列表
     * @param resultMap 结果Map（用于错误时写入）
     * @return 证件信息 Map，key为证件姓名+证件号，value为查询到的证件DynamicObject列表；查询异常时返回 null
     */
    private static Map<String, List<DynamicObject>> queryPercreByCredential(List<Map<String, String>> validParams,
            Map<String, EmployeeMatchResult> resultMap) {
        // 提取所有证件号和证件姓名，用于批量查询
        Set<String> credentialNumbers = new HashSet<>(16);
        Set<String> empNames = new HashSet<>(16);
        for (Map<String, String> param : validParams) {
            // Parameter maps are keyed by the string form of the CustomImportConstants field ids,
            // so the same String.valueOf conversion must be used wherever a row is read.
            credentialNumbers.add(param.get(String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO)));
            empNames.add(param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME)));
        }

        // 构建查询条件
        // number in 证件号集合 and percardname in 证件姓名集合
        QFilter filter = new QFilter(FIELD_NUMBER, "in", credentialNumbers);
        // The two IN filters are combined independently, so a returned row may pair a number from
        // one input row with a name from another; those rows end up under keys that no input
        // builds and are ignored by buildCredentialMatchResults.
        filter.and(FIELD_PERCARDNAME, "in", empNames);

        // 执行查询（带异常处理）
        DynamicObject[] percreDys;
        try {
            // Loads certificate rows with their linked employee's id, number and name in a single
            // call, so later steps need no extra lookup per row.
            percreDys = HRPIPersonGenericServiceHelper.queryAttachInfo(
                    "hrpi_percre",
                    "id,number,credentialstype.id," + FIELD_PERCARDNAME + ",employee,employee.id,employee.empnumber,employee.name",
                    filter,
                    FIELD_NUMBER + " asc," + FIELD_PERCARDNAME + " asc"
            );
        } catch (Exception e) {
            log.error("查询证件信息异常", e);
            // 将所有待匹配项标记为查询异常
            for (Map<String, String> param : validParams) {
                String key = buildCredentialKey(
                        param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME)),
                        param.get(String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO))
                );
                // Every pending row gets the same failure entry, and the exception message travels
                // with it so writeBackMatchResults can show it on the credential field.
                resultMap.put(key, EmployeeMatchResult.failWithMsg("CREDENTIAL_QUERY_ERROR", e.getMessage()));
            }
            return null;
        }

        // 构建证件信息 Map：证件姓名+证件号 -> List<DynamicObject>
        Map<String, List<DynamicObject>> percreMap = new HashMap<>(16);
        if (percreDys != null) {
            for (DynamicObject percre : percreDys) {
                String credentialNo = percre.getString(FIELD_NUMBER);
                String percardname = percre.getString(FIELD_PERCARDNAME);
                String mapKey = buildCredentialKey(percardname, credentialNo);
                // Groups rows by the same name+number key that buildCredentialMatchResults builds
                // from the input, so one key may collect several certificates.
                percreMap.computeIfAbsent(mapKey, k -> new ArrayList<>(10)).add(percre);
            }
        }
        return percreMap;
    }

    /**
     * 步骤3：收集多重匹配候选人集合并解析
     * @param percreMap 证件信息 Map
     * @param multiMatchResolvedMap 输出参数：解析后的匹配结果
     * @param matchKeyToDateMap 匹配key到业务年月的映射
     */
    private static void classifyAndResolveEmployees(Map<String, List<DynamicObject>> percreMap,
            Map<String, Long> multiMatchResolvedMap, Map<String, Date> matchKeyToDateMap) {
        Map<String, Set<Long>> multiMatchKeyToEmployeeIds = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : percreMap.entrySet()) {
            List<DynamicObject> percreList = entry.getValue();
            // A list with more than one certificate is resolved here; if every row points to the
            // same employee, that single candidate is used directly.
            if (percreList.size() > 1) {
                // 多重匹配：收集候选人员ID
                Set<Long> empIds = new HashSet<>();
                for (DynamicObject percre : percreList) {
                    DynamicObject employee = percre.getDynamicObject("employee");
                    if (employee != null) {
                        empIds.add(employee.getLong("id"));
                    }
                }
                // Keys whose certificates have no linked employee still get an entry, possibly
                // with an empty set, for which resolution returns no employee.
                if (empIds.size() == 1) {
                    multiMatchResolvedMap.put(entry.getKey(), empIds.iterator().next());
                } else {
                    multiMatchKeyToEmployeeIds.put(entry.getKey(), empIds);
                }
            }
        }
        // 解析多重匹配：按业务年月匹配人员
        Map<String, Long> resolved = resolveMultiMatchEmployees(multiMatchKeyToEmployeeIds, matchKeyToDateMap);
        multiMatchResolvedMap.putAll(resolved);
    }

    /**
     * 步骤4：构建证件匹配结果
     * @param validParams 待匹配参数列表
     * @param percreMap 证件信息 Map
     * @param multiMatchResolvedMap 解析后的多重匹配结果
     * @param resultMap 输出参数：匹配结果
     */
    private static void buildCredentialMatchResults(List<Map<String, String>> validParams,
            Map<String, List<DynamicObject>> percreMap, Map<String, Long> multiMatchResolvedMap,
            Map<String, EmployeeMatchResult> resultMap) {
        for (Map<String, String> param : validParams) {
            String empName = param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME));
            String credentialNo = param.get(String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO));
            String key = buildCredentialKey(empName, credentialNo);
            List<DynamicObject> percreList = percreMap.get(key);

            // A key with no certificate rows is reported as EMPLOYEE_NOT_FOUND, the same code used
            // when a certificate has no linked employee.
            if (percreList == null || percreList.isEmpty()) {
                // 未找到对应证件
                resultMap.put(key, EmployeeMatchResult.fail("EMPLOYEE_NOT_FOUND"));
                continue;
            }

            // 处理多个证件匹配的情况
            if (percreList.size() > 1) {
                // No resolved ID means the business date was missing or no candidate had a usable
                // employment start date.
                Long matchedEmployeeId = multiMatchResolvedMap.get(key);
                if (matchedEmployeeId == null) {
                    // 无法通过业务日期匹配到唯一人员
                    resultMap.put(key, EmployeeMatchResult.fail("EMPLOYEE_MULTI_MATCH"));
                    continue;
                }
                // 找到匹配的证件
                percreList = percreList.stream()
                        .filter(p -> matchedEmployeeId.compareTo(p.getLong("employee.id")) == 0)
                        .collect(Collectors.toList());
            }

            DynamicObject percre = percreList.get(0);
            DynamicObject employee = percre.getDynamicObject("employee");
            if (employee == null) {
                // 证件关联的员工不存在
                resultMap.put(key, EmployeeMatchResult.fail("EMPLOYEE_NOT_FOUND"));
                continue;
            }

            // 找到了匹配的员工
            Long employeeId = employee.getLong("id");
            String empNumber = employee.getString("empnumber");
            String empNameFromDb = employee.getString("name");
            // The result keeps the credential type and the stored certificate number; the
            // credential number set next is the value typed in the import row.
            EmployeeMatchResult result = EmployeeMatchResult.success(employeeId,
                    percre.getLong("credentialstype.id"),
                    percre.getString(FIELD_NUMBER),
                    empNumber, empNameFromDb);
            // 设置证件号码（原始输入）
            result.setCredentialNumber(credentialNo);
            resultMap.put(key, result);
        }
    }

    /**
     * 预匹配：处理有员工系统ID的情况
     *
     * @param matchParams 待匹配参数列表
     * @param resultMap 结果 Map（会直接写入校验结果）
     * @return 未填写员工系统ID的参数列表
     */
    private static List<Map<String, String>> preMatchBySystemId(List<Map<String, String>> matchParams,
            Map<String, EmployeeMatchResult> resultMap, String checkRightAppId, String targetEntity) {
        // Rows without a system ID are returned in their original order for the name-based
        // matching that follows.
        List<Map<String, String>> remainingParams = new ArrayList<>();
        Map<String, Long> sysIdKeyToEmployeeId = new HashMap<>(16);
        Set<Long> sysIdEmployeeIds = new HashSet<>(16);

        for (Map<String, String> param : matchParams) {
            String empSysId = param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_SYS_ID));
            // A null, empty or whitespace-only system ID counts as absent, so such a row falls
            // through to credential or employee-number matching.
            if (empSysId == null || empSysId.trim().isEmpty()) {
                remainingParams.add(param);
                continue;
            }
            try {
                // Parsing uses the trimmed text, but the result key stays the raw string, so input
                // " 1001 " gives employee ID 1001 under the key " 1001 ".
                Long employeeId = Long.parseLong(empSysId.trim());
                sysIdKeyToEmployeeId.put(empSysId, employeeId);
                sysIdEmployeeIds.add(employeeId);
            } catch (NumberFormatException e) {
                // Non-numeric IDs fail at once and never reach the database check below.
                resultMap.put(empSysId, EmployeeMatchResult.fail("EMP_SYS_ID_FORMAT_ERROR"));
            }
        }

        // All parsed IDs are checked in one query; if two rows share the same raw ID they also
        // share one map entry and one result.
        if (!sysIdEmployeeIds.isEmpty()) {
            Set<Long> validEmployeeIds = validateEmployeeIds(sysIdEmployeeIds);

            for (Map.Entry<String, Long> entry : sysIdKeyToEmployeeId.entrySet()) {
                String key = entry.getKey();
                Long employeeId = entry.getValue();
                // An ID that parsed but is not returned by validateEmployeeIds, because it is
                // absent, not the current version or deleted, fails as BASEDATA_NOT_FOUND.
                if (!validEmployeeIds.contains(employeeId)) {
                    resultMap.put(key, EmployeeMatchResult.fail("BASEDATA_NOT_FOUND"));
                } else {
                    // A system ID match carries only the employee ID; credential type, certificate
                    // number, employee number and name stay null.
                    EmployeeMatchResult result = EmployeeMatchResult.success(employeeId, null, null, null, null);
                    resultMap.put(key, result);
                }
            }
        }

        return remainingParams;
    }

    /**
     * 验证员工ID是否在员工表中存在且有效（使用QueryServiceHelper）
     * @param employeeIds 员工ID集合
     * @return 在员工表中存在且有效的员工ID集合
     */
    private static Set<Long> validateEmployeeIds(Set<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return Collections.emptySet();
        }

        // 构建查询条件
        QFilter idFilter = new QFilter("id", "in", employeeIds);
        // The three filters are applied together, so an ID is valid only if it is the current
        // version and not deleted.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter isdeletedFilter = new QFilter("isdeleted", "=", "0");

        // 执行查询
        DynamicObjectCollection results = QueryServiceHelper.query("hrpi_employee",
                "id", new QFilter[]{idFilter, currentVersionFilter, isdeletedFilter});

        Set<Long> validIds = new HashSet<>(16);
        if (results != null) {
            for (DynamicObject dy : results) {
                validIds.add(dy.getLong("id"));
            }
        }

        return validIds;
    }

    /**
     * 根据员工ID集合查询雇佣信息
     * @param employeeIds 待匹配的员工ID集合
     * @return 员工ID -> 雇佣信息列表
     */
    private static Map<Long, List<DynamicObject>> queryEmpEntrelByEmployeeIds(Set<Long> employeeIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (employeeIds == null || employeeIds.isEmpty()) {
            return result;
        }

        // 查询员工雇佣信息
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
        // Fetches every employment record of all candidates at once; the startdate order does not
        // decide the choice, since matchEmployeeByBizPayMonth compares every record.
        DynamicObjectCollection entrelDys = QueryServiceHelper.query("hsbs_empentrel",
                "id,employee.id,startdate,enddate,ishired",
                new QFilter[]{employeeFilter},
                "startdate desc");

        if (entrelDys != null && !entrelDys.isEmpty()) {
            for (DynamicObject entrel : entrelDys) {
                Long empId = entrel.getLong("employee.id");
                // Records are grouped by employee ID so each candidate's history can be looked up
                // from the candidate set.
                result.computeIfAbsent(empId, k -> new ArrayList<>(10)).add(entrel);
            }
        }
        return result;
    }

    /**
     * 解析多重匹配一个key匹配多个员工人员情况。都与业务时间进行对比，优先选择不晚于业务时间且离业务时间最近的，
     * 如果都大于业务时间则选择大于业务时间的最早的一条
     * @param multiMatchKeyToEmployeeIds 多重匹配的匹配key到候选人员的ID集合
     * @param matchKeyToDateMap 匹配key到业务年月的映射
     * @return 解析后的匹配结果 Map，key为匹配key，value为唯一的员工ID
     */
    private static Map<String, Long> resolveMultiMatchEmployees(
            Map<String, Set<Long>> multiMatchKeyToEmployeeIds,
            Map<String, Date> matchKeyToDateMap) {

        Map<String, Long> resolvedMap = new HashMap<>(16);
        if (multiMatchKeyToEmployeeIds == null || multiMatchKeyToEmployeeIds.isEmpty()) {
            return resolvedMap;
        }

        // 1. 收集所有需要查询雇佣信息的员工ID
        Set<Long> allCandidateIds = new HashSet<>(16);
        for (Set<Long> empIds : multiMatchKeyToEmployeeIds.values()) {
            // Candidates from all ambiguous keys are pooled so that a single employment query
            // serves every key.
            allCandidateIds.addAll(empIds);
        }

        // 2. 批量查询员工的雇佣信息
        Map<Long, List<DynamicObject>> entrelMap = queryEmpEntrelByEmployeeIds(allCandidateIds);

        // 3. 对每个多重匹配key，根据业务日期选择目标人员
        for (Map.Entry<String, Set<Long>> entry : multiMatchKeyToEmployeeIds.entrySet()) {
            // A key with no business date gets null here, which makes matchEmployeeByBizPayMonth
            // return null and leaves the key unresolved, later reported as EMPLOYEE_MULTI_MATCH.
            Date bizPayMonth = matchKeyToDateMap.get(entry.getKey());
            Long matchedEmpId = matchEmployeeByBizPayMonth(entry.getValue(), entrelMap, bizPayMonth);
            if (matchedEmpId != null) {
                resolvedMap.put(entry.getKey(), matchedEmpId);
            }
        }

        return resolvedMap;
    }

    /**
     * 根据业务年月匹配多重匹配中的目标人员（基于 empentrel startdate）
     *
     * @param employeeIds 联合匹配的候选人员ID集合
     * @param empEntrelMap 员工ID -> 雇佣信息列表
     * @param bizPayMonth 业务年月
     * @return 匹配到的员工ID，未匹配到返回 null
     */
    private static Long matchEmployeeByBizPayMonth(Set<Long> employeeIds,
            Map<Long, List<DynamicObject>> empEntrelMap, Date bizPayMonth) {

        // Without a business date or candidates there is nothing to compare, so the key stays
        // unresolved.
        if (bizPayMonth == null || employeeIds == null || employeeIds.isEmpty()) {
            return null;
        }

        // Start dates are compared with the month end returned by SWCDateHelper.lastDateOfMonth,
        // so a start date anywhere inside the business month counts as not later than it.
        Date monthEnd = SWCDateHelper.lastDateOfMonth(bizPayMonth);

        // 优先选择业务月份之前离业务月份最近的生效月份，如果没有则选择业务月份之后时间最早的那个。
        DynamicObject bestBefore = null;
        Long bestBeforeEmpId = null;
        DynamicObject bestAfter = null;
        Long bestAfterEmpId = null;
        // Every employment record of every candidate competes: if candidate A started one month
        // and candidate B two months before the month end, A wins; if both start after it, the
        // earlier start wins.
        for (Long empId : employeeIds) {
            List<DynamicObject> entrelList = empEntrelMap.get(empId);
            if (entrelList == null || entrelList.isEmpty()) {
                continue;
            }
            for (DynamicObject entrel : entrelList) {
                Date startDate = entrel.getDate("startdate");
                if (startDate == null) {
                    continue;
                }
                // Records starting on or before the month end compete for the latest start date;
                // records after it compete for the earliest; with equal dates the first record
                // seen keeps its place.
                if (!startDate.after(monthEnd)) {
                    if (bestBefore == null || startDate.after(bestBefore.getDate("startdate"))) {
                        bestBefore = entrel;
                        bestBeforeEmpId = empId;
                    }
                } else {
                    if (bestAfter == null || startDate.before(bestAfter.getDate("startdate"))) {
                        bestAfter = entrel;
                        bestAfterEmpId = empId;
                    }
                }
            }
        }
        // A record on or before the month end always beats any later one; the later winner is used
        // only when no such record exists, and null comes back when no candidate has a start date.
        if (bestBeforeEmpId != null) {
            return bestBeforeEmpId;
        }
        return bestAfterEmpId;
    }

    /**
     * 构建证件匹配的key：证件姓名+证件号
     */
    public static String buildCredentialKey(String empName, String credentialNo) {
        // Null parts become empty strings, so ("A", "123") gives "A+123" and (null, "123") gives
        // "+123"; writeBackMatchResults must receive a fallback builder that forms keys the same
        // way.
        return (empName == null ? "" : empName) + "+" + (credentialNo == null ? "" : credentialNo);
    }

    /**
     * 根据员工工号 进行匹配
     * @param matchParams 待匹配参数列表
     * @return Map<匹配key（系统ID或工号+姓名）, 匹配结果>
     */
    public static Map<String, EmployeeMatchResult> matchByEmpNumber(List<Map<String, String>> matchParams,
            Map<String, Date> matchKeyToDateMap, String checkRightAppId, String targetEntity) {
        // Runs the same four steps as matchByCredential, keyed by employee number plus name
        // instead of credential name plus number.
        Map<String, EmployeeMatchResult> resultMap = new HashMap<>(16);
        if (matchParams == null || matchParams.isEmpty()) {
            return resultMap;
        }
        // 1. 预匹配（处理有员工系统ID的情况和员工存在性校验）
        List<Map<String, String>> validParams = preMatchBySystemId(matchParams, resultMap, checkRightAppId, targetEntity);
        if (validParams.isEmpty()) {
            return resultMap;
        }

        // 2. 根据工号和姓名查询员工信息
        Map<String, List<DynamicObject>> employeeMap = queryEmployeeByEmpNumber(validParams, resultMap);
        // A null map means the query threw and every remaining row already holds
        // EMPLOYEE_QUERY_ERROR.
        if (employeeMap == null) {
            return resultMap;
        }

        // 3. 处理多重匹配
        Map<String, Long> multiMatchResolvedMap = new HashMap<>(16);
        classifyAndResolveEmployeesDirect(employeeMap, multiMatchResolvedMap, matchKeyToDateMap);

        // 4. 构建匹配结果
        buildEmpNumberMatchResults(validParams, employeeMap, multiMatchResolvedMap, resultMap);

        return resultMap;
    }

    /**
     * 步骤2：根据工号和姓名查询员工信息
     * @param validParams 待匹配参数列表
     * @param resultMap 结果Map（用于错误时写入）
     * @return 员工信息 Map，key为工号+姓名，value为查询到的员工DynamicObject列表；查询异常时返回 null
     */
    private static Map<String, List<DynamicObject>> queryEmployeeByEmpNumber(List<Map<String, String>> validParams,
            Map<String, EmployeeMatchResult> resultMap) {
        // 提取所有工号和姓名，用于批量查询
        Set<String> empNumbers = new HashSet<>(16);
        Set<String> empNames = new HashSet<>(16);
        for (Map<String, String> param : validParams) {
            empNumbers.add(param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER)));
            empNames.add(param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME)));
        }

        // 构建查询条件
        // empnumber in 工号集合 and name in 姓名集合 and iscurrentversion = 1
        QFilter numberFilter = new QFilter("empnumber", "in", empNumbers);
        QFilter nameFilter = new QFilter("name", "in", empNames);
        // Unlike validateEmployeeIds, this query does not filter on isdeleted; it keeps only
        // current-version employees whose number and name are both in the input sets.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");

        // 执行查询（带异常处理）
        DynamicObjectCollection employeeDys;
        try {
            employeeDys = QueryServiceHelper.query(
                    "hrpi_employee",
                    "id,empnumber,name",
                    new QFilter[]{numberFilter, nameFilter, currentVersionFilter},
                    "empnumber asc,name asc"
            );
        } catch (Exception e) {
            log.error("查询员工信息异常", e);
            // 将所有待匹配项标记为查询异常
            for (Map<String, String> param : validParams) {
                String key = buildEmpNumberKey(
                        param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER)),
                        param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME))
                );
                // Query failures are stored under the number+name key, matching the keys that
                // buildEmpNumberMatchResults would have used.
                resultMap.put(key, EmployeeMatchResult.failWithMsg("EMPLOYEE_QUERY_ERROR", e.getMessage()));
            }
            return null;
        }

        // 构建员工信息 Map：工号+姓名 -> List<DynamicObject>
        Map<String, List<DynamicObject>> employeeMap = new HashMap<>(16);
        if (employeeDys != null && !employeeDys.isEmpty()) {
            for (DynamicObject emp : employeeDys) {
                String empNumber = emp.getString("empnumber");
                String empName = emp.getString("name");
                String mapKey = buildEmpNumberKey(empNumber, empName);
                // Grouping by number+name also drops returned rows whose number and name came from
                // different input rows, because no input builds their key.
                employeeMap.computeIfAbsent(mapKey, k -> new ArrayList<>(10)).add(emp);
            }
        }
        return employeeMap;
    }

    /**
     * 步骤3.根据业务日期处理多匹配
     * @param employeeMap 员工信息 Map
     * @param multiMatchResolvedMap 输出参数：解析后的匹配结果
     * @param matchKeyToDateMap 匹配key到业务年月的映射
     */
    private static void classifyAndResolveEmployeesDirect(Map<String, List<DynamicObject>> employeeMap,
            Map<String, Long> multiMatchResolvedMap, Map<String, Date> matchKeyToDateMap) {
        Map<String, Set<Long>> multiMatchKeyToEmployeeIds = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : employeeMap.entrySet()) {
            List<DynamicObject> empList = entry.getValue();
            // Only keys that hit several employee rows are sent to date resolution; the set
            // removes repeated IDs.
            if (empList.size() > 1) {
                // 多重匹配：收集候选人员ID
                Set<Long> empIds = new HashSet<>(empList.size());
                for (DynamicObject emp : empList) {
                    empIds.add(emp.getLong("id"));
                }
                multiMatchKeyToEmployeeIds.put(entry.getKey(), empIds);
            }
        }
        // 解析多重匹配：按业务年月匹配人员
        Map<String, Long> resolved = resolveMultiMatchEmployees(multiMatchKeyToEmployeeIds, matchKeyToDateMap);
        multiMatchResolvedMap.putAll(resolved);
    }

    /**
     * 步骤4：构建工号匹配结果
     * @param validParams 待匹配参数列表
     * @param employeeMap 员工信息 Map
     * @param multiMatchResolvedMap 解析后的多重匹配结果
     * @param resultMap 输出参数：匹配结果
     */
    private static void buildEmpNumberMatchResults(List<Map<String, String>> validParams,
            Map<String, List<DynamicObject>> employeeMap, Map<String, Long> multiMatchResolvedMap,
            Map<String, EmployeeMatchResult> resultMap) {
        for (Map<String, String> param : validParams) {
            String empNumber = param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER));
            String empName = param.get(String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME));
            String key = buildEmpNumberKey(empNumber, empName);
            List<DynamicObject> employeeList = employeeMap.get(key);
            // A key with no employee rows is reported as EMPLOYEE_NOT_FOUND.
            if (employeeList == null || employeeList.isEmpty()) {
                // 未找到对应人员
                resultMap.put(key, EmployeeMatchResult.fail("EMPLOYEE_NOT_FOUND"));
                continue;
            }
            // 处理多个人员匹配的情况
            if (employeeList.size() > 1) {
                // Multiple employees with no resolved ID, because of a missing business date or
                // missing start dates, are reported as EMPLOYEE_MULTI_MATCH.
                Long matchedEmployeeId = multiMatchResolvedMap.get(key);
                if (matchedEmployeeId == null) {
                    // 无法通过业务日期匹配到唯一人员
                    resultMap.put(key, EmployeeMatchResult.fail("EMPLOYEE_MULTI_MATCH"));
                    continue;
                }
                // 找到匹配的人员
                employeeList = employeeList.stream()
                        .filter(e -> matchedEmployeeId.compareTo(e.getLong("id")) == 0)
                        .collect(Collectors.toList());
            }
            DynamicObject employee = employeeList.get(0);
            Long employeeId = employee.getLong("id");
            String empNumberFromDb = employee.getString("empnumber");
            String empNameFromDb = employee.getString("name");
            // Employee-number matches leave the credential type and certificate number null and
            // carry the stored employee number and name.
            EmployeeMatchResult result = EmployeeMatchResult.success(employeeId, null, null,
                    empNumberFromDb, empNameFromDb);
            resultMap.put(key, result);
        }
    }

    /**
     * 构建工号匹配的key
     */
    public static String buildEmpNumberKey(String empNumber, String empName) {
        // Orders the parts number then name, the reverse of buildCredentialKey; null parts become
        // empty strings, so ("E01", null) gives "E01+".
        return (empNumber == null ? "" : empNumber) + "+" + (empName == null ? "" : empName);
    }

    /**
     * 回写可匹配的人员ID和证件号码及校验结果
     * @param billDataList 批量导入数据
     * @param results 匹配结果 Map
     * @param fallbackKeyBuilder 获取回退 key 的函数
     */
    public static void writeBackMatchResults(List<SWCImportBillData> billDataList,
            Map<String, EmployeeMatchResult> results, Function<SWCImportBillData, String> fallbackKeyBuilder) {
        // Each row looks up its result by its own key; a row whose key is missing from results is
        // treated as EMPLOYEE_NOT_FOUND.
        for (SWCImportBillData billData : billDataList) {
            // 获取 key：优先使用 sysId，如果没有则使用回退 key
            String key = getResultKey(billData, fallbackKeyBuilder);

            EmployeeMatchResult result = results.get(key);

            // A result counts as a success only if it exists and reports isMatched; anything else
            // goes to error marking.
            if (result != null && result.isMatched()) {
                // 匹配成功：设置员工ID和证件号码
                writeEmployeeToFieldResults(billData, result);
            } else {
                // 匹配失败：设置错误类型
                String errorCode = result != null && result.getErrorCode() != null
                        ? result.getErrorCode() : "EMPLOYEE_NOT_FOUND";
                // The message is passed on only when a result exists; markMatchFieldError uses it
                // just for the two query-error codes.
                String errorMsg = result != null ? result.getErrorMsg() : null;
                markMatchFieldError(billData, errorCode, errorMsg);
            }
        }
    }

    /**
     * 将员工ID和证件号码写入字段结果
     */
    private static void writeEmployeeToFieldResults(SWCImportBillData billData, EmployeeMatchResult result) {
        // Every field of the row is passed on; markMatchFieldValid ignores those that are not one
        // of the four matching fields.
        List<FieldValueResult> fieldResults = billData.getFieldResults();
        for (FieldValueResult fieldResult : fieldResults) {
            String fieldId = fieldResult.getFieldId();
            // Fields without an id cannot be one of the matching fields, so they are skipped.
            if (fieldId == null) {
                continue;
            }
            markMatchFieldValid(fieldResult, fieldId, result);
        }
    }

    /**
     * 根据fieldId标记单个字段为有效并写入匹配结果
     */
    private static void markMatchFieldValid(FieldValueResult fieldResult, String fieldId, EmployeeMatchResult result) {
        String empNameId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME);
        String empNumberId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER);
        String empSysId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_SYS_ID);
        String credentialNoId = String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO);

        // Name, employee number and system ID fields all receive the matched employee ID as their
        // value, so they share one stored value.
        if (empNameId.equals(fieldId) || empNumberId.equals(fieldId) || empSysId.equals(fieldId)) {
            fieldResult.setValue(result.getEmployeeId());
            fieldResult.setValid(true);
            fieldResult.setMatched(true);
            fieldResult.setStorable(true);
        } else if (credentialNoId.equals(fieldId)) {
            fieldResult.setValue(result.getPercrenum());
            fieldResult.setValid(true);
            fieldResult.setMatched(true);
            fieldResult.setStorable(true);
        }
    }

    /**
     * 标记匹配失败字段：将错误标记到第一个可用的匹配相关字段上
     * @param billData 导入数据
     * @param errorCode 错误码
     * @param errorMsg 错误消息（可为空）
     */
    private static void markMatchFieldError(SWCImportBillData billData, String errorCode, String errorMsg) {
        // All four field ids are turned to strings once here, because field results carry their
        // ids as strings.
        List<FieldValueResult> fieldResults = billData.getFieldResults();
        String empNameId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME);
        String empNumberId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER);
        String empSysId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_SYS_ID);
        String credentialNoId = String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO);

        // 按 errorCode 确定应该标记到哪个字段
        if ("EMP_SYS_ID_FORMAT_ERROR".equals(errorCode) || "BASEDATA_NOT_FOUND".equals(errorCode)) {
            // sysId 格式错误或基础数据找不到，标记到 empSysId 字段
            setErrorOnField(fieldResults, empSysId, errorCode, null);
            // 同时将所有匹配字段标记为无效（未匹配成功）
            markAllMatchFieldsInvalid(fieldResults);
        } else if ("CREDENTIAL_QUERY_ERROR".equals(errorCode) || "EMPLOYEE_QUERY_ERROR".equals(errorCode)) {
            // 证件查询失败或员工查询失败，标记到 credentialNo 字段（第一个出现的），没有该字段时标记到 empNumber 字段
            if (!setErrorOnField(fieldResults, credentialNoId, errorCode, errorMsg)) {
                setErrorOnField(fieldResults, empNumberId, errorCode, errorMsg);
            }
            // 同时将所有匹配字段标记为无效（未匹配成功）
            markAllMatchFieldsInvalid(fieldResults);
        } else {
            // 员工/证件相关错误，按优先级找一个字段标记，所有匹配字段标记为无效
            boolean errorPlaced = false;
            // Candidate order sets priority: the error goes to the name field if present, then
            // employee number, then system ID, then credential number.
            String[] candidateIds = {empNameId, empNumberId, empSysId, credentialNoId};

            // 第一次遍历：找到并设置错误（不设置 errorMsg）
            for (String candidateId : candidateIds) {
                // After the first successful placement the remaining candidates are skipped, so at
                // most one field carries the error, and without its message.
                if (!errorPlaced) {
                    if (setErrorOnField(fieldResults, candidateId, errorCode, null)) {
                        errorPlaced = true;
                    }
                }
            }

            // 第二次遍历：将所有匹配字段标记为无效（未匹配成功）
            markAllMatchFieldsInvalid(fieldResults);
        }
    }

    /**
     * 在字段结果列表中查找指定字段并设置错误信息
     * @param fieldResults 字段结果列表
     * @param targetFieldId 目标字段ID
     * @param errorCode 错误码
     * @param errorMsg 错误消息（可为空）
     * @return true 表示找到了目标字段并设置了错误
     */
    private static boolean setErrorOnField(List<FieldValueResult> fieldResults,
                                           String targetFieldId, String errorCode, String errorMsg) {
        // Stops at the first field with the target id, so a row listing the same field twice gets
        // the error only on the first one.
        for (FieldValueResult result : fieldResults) {
            String fieldId = result.getFieldId();
            if (fieldId != null && fieldId.equals(targetFieldId)) {
                result.setErrorType(errorCode);
                // A null message leaves any existing message on the field unchanged; only the
                // error type is always set.
                if (errorMsg != null) {
                    result.setErrorMsg(errorMsg);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 将所有匹配相关字段标记为无效（未匹配成功）
     * @param fieldResults 字段结果列表
     */
    private static void markAllMatchFieldsInvalid(List<FieldValueResult> fieldResults) {
        String empNameId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NAME);
        String empNumberId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_NUMBER);
        String empSysId = String.valueOf(CustomImportConstants.FIELD_ID_EMP_SYS_ID);
        String credentialNoId = String.valueOf(CustomImportConstants.FIELD_ID_CREDENTIAL_NO);

        // Non-matching fields keep their validity, so other columns of a failed row are not
        // touched.
        for (FieldValueResult result : fieldResults) {
            String fieldId = result.getFieldId();
            if (fieldId == null) {
                continue;
            }
            // 只标记匹配相关字段（empName, empNumber, empSysId, credentialNo）
            if (empNameId.equals(fieldId) || empNumberId.equals(fieldId)
                    || empSysId.equals(fieldId) || credentialNoId.equals(fieldId)) {
                // Only the valid flag is cleared; value, matched and storable flags set earlier
                // are left as they are.
                result.setValid(false);
            }
        }
    }

    /**
     * 获取匹配结果的 key：优先使用 sysId，如果没有则使用回退 key
     */
    private static String getResultKey(SWCImportBillData billData,
            Function<SWCImportBillData, String> fallbackKeyBuilder) {
        // The system ID key is read from the field's raw value, which must equal the raw string
        // used as the key in preMatchBySystemId.
        List<FieldValueResult> fieldResults = billData.getFieldResults();
        for (FieldValueResult result : fieldResults) {
            String fieldId = result.getFieldId();
            if (fieldId != null && fieldId.equals(String.valueOf(CustomImportConstants.FIELD_ID_EMP_SYS_ID))) {
                String empSysId = result.getRawValue();
                // The first system ID field with a non-blank raw value wins; if none exists, the
                // caller's fallback builds the number+name or credential key.
                if (empSysId != null && !empSysId.trim().isEmpty()) {
                    return empSysId;
                }
            }
        }
        // sysId 为空时使用回退 key
        return fallbackKeyBuilder.apply(billData);
    }

    /**
     * 私有构造函数，防止实例化
     */
    private EmployeeMatchHelper() {
        // 工具类不允许实例化
    }
}
