/*
 * Looks up HR personnel records for salary code through SWCDataServiceHelper. Each method builds
 * QFilter conditions on one hrpi entity and returns a single row, an array, or a map keyed by
 * employee or user id. User-employee links come from the person-user relation entity, counting
 * only rows whose enable flag equals "1". Primary assignment records take two queries: the first
 * reads the employee's assignment id, and the second queries position-organization relations using
 * the private primary and current-data filter builders. No state is kept between calls, since
 * every call builds a fresh helper and fresh filters.
 */
package kd.swc.hsbp.business.employee;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.DynamicTransformUtil;

/**
 * 人员基础信息工具类
 */
public class EmployeeHelper {

    private static final String HRPI_PERSONUSERREL = "hrpi_personuserrel";
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private static final String HRPI_EMPLOYEE = "hrpi_employee";
    private static final String HRPI_PERCONTACT = "hrpi_percontact";
    private static final String HRPI_CONTRACTINFO = "hrpi_contractinfo";

    /**
     * 根据userId获取employeeId
     *
     * @param userId
     * @return
     */
    public static Long getEmployeeIdByUserId(Long userId) {
        QFilter filter = new QFilter("user", QCP.equals, userId);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_PERSONUSERREL);
        DynamicObject employeeUserRel = helper.queryOne("employee", filter.toArray());
        // When no enabled relation matches, queryOne yields null and 0L is returned instead, so
        // callers must treat 0 as "no employee".
        return employeeUserRel == null ? 0L : employeeUserRel.getLong("employee.id");
    }

    /**
     * 根据employeeId获取人员基础信息
     *
     * @param employeeId
     * @return
     */
    public static DynamicObject getEmployeeInfoMapByEmployeeId(Long employeeId) {
        // The select list is every property of the employee entity as built by
        // DynamicTransformUtil, so the returned object carries all its fields.
        String selectProps = DynamicTransformUtil.getDynamicPropString(EmployeeHelper.HRPI_EMPLOYEE);
        QFilter filter = new QFilter("id", QCP.equals, employeeId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_EMPLOYEE);
        return helper.queryOne(selectProps, filter.toArray());
    }

    /**
     * 根据人员ID获取userID
     *
     * @param employeeIdList
     * @return
     */
    public static Map<Long, Long> getUserIdMapByEmployeeIds(List<Long> employeeIdList) {
        // Only enabled relations count. Employees with none are absent from the map, and if one
        // employee has several enabled rows, the later put overwrites the earlier, so one user id
        // survives per employee.
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIdList);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_PERSONUSERREL);
        DynamicObject[] employeeUserRel = helper.query("user,employee", filter.toArray());
        Map<Long, Long> employeeUserMap = new HashMap<>(16);
        for (DynamicObject employeeUser : employeeUserRel) {
            employeeUserMap.put(employeeUser.getLong("employee.id"), employeeUser.getLong("user"));
        }
        return employeeUserMap;
    }

    /**
     * 根据userId获取employeeId
     *
     * @param userIdList
     * @return
     */
    public static Map<Long, Long> getEmployeeIdMapByUserIds(Collection<Long> userIdList) {
        // This is the mirror of getUserIdMapByEmployeeIds, keyed by user id. Users with no enabled
        // relation are missing, and duplicate rows for one user keep the last one read.
        QFilter filter = new QFilter("user", QCP.in, userIdList);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_PERSONUSERREL);
        DynamicObject[] employeeUserRel = helper.query("user,employee", filter.toArray());
        Map<Long, Long> userEmployeeMap = new HashMap<>(16);
        for (DynamicObject employeeUser : employeeUserRel) {
            userEmployeeMap.put(employeeUser.getLong("user"), employeeUser.getLong("employee.id"));
        }
        return userEmployeeMap;
    }

    /**
     * 根据employeeId获取任职经历信息
     *
     * @param employeeId
     * @return
     */
    public static DynamicObject getPrimaryEmpposorgrel(Long employeeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_EMPLOYEE);
        QFilter filter = new QFilter("id", QCP.equals, employeeId);
        // An unknown employee gets an empty hrpi_empposorgrel object rather than null, so callers
        // can read fields without a null check. When the employee exists, the second query's
        // result is returned unchanged.
        DynamicObject employeeData = helper.loadOne("assignment.id", filter.toArray());
        if (employeeData == null) {
            return helper.generateEmptyDynamicObject(HRPI_EMPPOSORGREL);
        }
        Long assignmentId = employeeData.getLong("assignment.id");
        String selectProps = DynamicTransformUtil.getDynamicPropString(EmployeeHelper.HRPI_EMPPOSORGREL);
        QFilter qFilter = new QFilter("assignment.id", QCP.equals, assignmentId);
        helper = new SWCDataServiceHelper(EmployeeHelper.HRPI_EMPPOSORGREL);
        // The four filters are combined: the row must belong to this employee, be flagged primary,
        // be current data, and sit under the assignment id just read.
        return helper.queryOne(selectProps, new QFilter[]{getEmployeeFilter(employeeId),
                getPrimaryFilters(), getIsCurrentDataFilters(), qFilter});
    }

    /**
     * 获取人员任职经历
     *
     * @param employeeIds
     * @return
     */
    public static Map<Long, DynamicObject> getPrimaryEmpposorgrelCol(Collection<Long> employeeIds) {
        // Capacity follows the input size, and a null or empty collection returns an empty map
        // before any query runs.
        Map<Long, DynamicObject> employeeIdToEmpposorgrelMap = new HashMap<>(employeeIds == null ? 16 : employeeIds.size());
        if (employeeIds == null || employeeIds.isEmpty()) {
            return employeeIdToEmpposorgrelMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_EMPLOYEE);
        QFilter filter = new QFilter("id", QCP.in, employeeIds);
        DynamicObject[] employeeData = helper.load("assignment.id", filter.toArray());
        if (employeeData == null || employeeData.length == 0) {
            return employeeIdToEmpposorgrelMap;
        }
        Set<Long> assignmentIdSet = new HashSet<>(employeeData.length);
        for (DynamicObject employee : employeeData) {
            // An assignment id of 0 means the employee row had no assignment, so it is skipped. If
            // none remain, the second query is never issued.
            long assignmentId = employee.getLong("assignment.id");
            if (assignmentId != 0L) {
                assignmentIdSet.add(assignmentId);
            }
        }
        if (assignmentIdSet.isEmpty()) {
            return employeeIdToEmpposorgrelMap;
        }
        String selectProps = DynamicTransformUtil.getDynamicPropString(EmployeeHelper.HRPI_EMPPOSORGREL);
        QFilter qFilter = new QFilter("assignment.id", QCP.in, assignmentIdSet);
        // Both ids are constrained, so a relation under a listed assignment that belongs to an
        // unlisted employee is excluded.
        qFilter.and(new QFilter("employee.id", QCP.in, employeeIds));
        helper = new SWCDataServiceHelper(EmployeeHelper.HRPI_EMPPOSORGREL);
        DynamicObject[] empposorgrelArray = helper.load(selectProps, new QFilter[]{getPrimaryFilters(),
                getIsCurrentDataFilters(), qFilter});
        if (empposorgrelArray != null) {
            for (DynamicObject empposorgrel : empposorgrelArray) {
                // The map is keyed by the relation's own employee id. Employees without a primary
                // current row are absent, and a second matching row for the same employee replaces
                // the first.
                employeeIdToEmpposorgrelMap.put(empposorgrel.getLong("employee.id"), empposorgrel);
            }
        }
        return employeeIdToEmpposorgrelMap;
    }

    /**
     * 根据人员ID获取联系信息
     *
     * @param employeeIdList
     * @param selectProps
     * @param custFilter
     * @return
     */
    public static DynamicObject[] getPerContact(List<Long> employeeIdList, String selectProps, QFilter custFilter) {
        QFilter qf = new QFilter("employee.id", QCP.in, employeeIdList);
        // custFilter sits beside the employee filter so callers can narrow the rows, and
        // selectProps decides which fields come back.
        QFilter[] qFilters = new QFilter[]{qf, custFilter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_PERCONTACT);
        return helper.queryOriginalArray(selectProps, qFilters);
    }

    /**
     * 根据人员ID获取合同信息
     *
     * @param employeeIdList
     * @param selectProps
     * @param custFilter
     * @return
     */
    public static DynamicObject[] getContractInfo(List<Long> employeeIdList, String selectProps, QFilter custFilter) {
        QFilter qf = new QFilter("employee.id", QCP.in, employeeIdList);
        // Unlike getPerContact, contracts are also limited to contractstatus equal to "1".
        qf.and(new QFilter("contractstatus", QCP.equals, "1"));
        QFilter[] qFilters = new QFilter[]{qf, custFilter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HRPI_CONTRACTINFO);
        return helper.queryOriginalArray(selectProps, qFilters);
    }

    /**
     * 员工
     *
     * @param employeeId
     * @return
     */
    private static QFilter getEmployeeFilter(Long employeeId) {
        return new QFilter("employee.id", QCP.equals, employeeId);
    }

    /**
     * 主任职过滤条件
     *
     * @return
     */
    private static QFilter getPrimaryFilters() {
        return new QFilter("isprimary", QCP.equals, "1");
    }

    /**
     * 当前数据
     *
     * @return
     */
    private static QFilter getIsCurrentDataFilters() {
        return new QFilter("iscurrentdata", QCP.equals, "1");
    }

    /**
     * 主任职经历
     *
     * @return
     */
    private static QFilter getAssignmentPrimaryFilters() {
        return new QFilter("assignment.isprimary", QCP.equals, "1");
    }

    /**
     * 任职经历有效性过滤, 非离职, 非作废
     */
    public static QFilter getEmpposValidateFilter() {
        // Rows pass only when neither the quit-assignment flag nor the deleted flag equals "1".
        QFilter qFilter = new QFilter("isquitassignment", QCP.not_equals, "1");
        qFilter.and("isdeleted", QCP.not_equals, "1");
        return qFilter;
    }

    /**
     * 任职经历有效性过滤, 非离职, 非作废, 最新版, 主任职经历, 主岗
     */
    public static QFilter getEmpposLatestRecordFilter() {
        // This starts from a new getEmpposValidateFilter result and adds the primary-assignment,
        // primary-position and latest-record conditions. Because each call returns a new filter,
        // callers may extend it without affecting others.
        QFilter qFilter = EmployeeHelper.getEmpposValidateFilter();
        qFilter.and("assignment.isprimary", QCP.equals, "1");
        qFilter.and("isprimary", QCP.equals, "1");
        qFilter.and("islatestrecord", QCP.equals, "1");
        return qFilter;
    }
}
