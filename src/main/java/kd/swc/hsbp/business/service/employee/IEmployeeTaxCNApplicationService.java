/*
 * Declares the lookups used to fill a Chinese individual income tax record: an
 * assignment-uniqueness setting, extra fields for each employee, the primary position that covers
 * an assignment's end date, and how a credential type and nationality map to a tax registration
 * type name.
 */
package kd.swc.hsbp.business.service.employee;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.employee.impl.EmployeeTaxCNApplicationServiceImpl;

/**
 * 中国个税档案应用服务接口
 */
public interface IEmployeeTaxCNApplicationService {

    /**
     * Hands out the instance that InstanceGenUtil.getSingletonInstance gives for
     * EmployeeTaxCNApplicationServiceImpl, so every caller goes through that one implementation.
     */
    static IEmployeeTaxCNApplicationService getInstance() {
        return (IEmployeeTaxCNApplicationService) InstanceGenUtil.getSingletonInstance(EmployeeTaxCNApplicationServiceImpl.class);
    }

    /**
     * 判断系统参数，任职经历id是否唯一约束
     *
     * @return true 表示唯一 false 表示不唯一
     */
    boolean isAssignmentUnique();

    /**
     * 查询其中个税档案自动补充字段
     *
     * @param list 每项包含 employee、startdate、enddate 的map
     * @return map [员工id : {assignment, percrenumber, empdate ...}]
     */
    Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> list);

    /**
     * 查询任职经历关联的主任职信息
     *
     * @param list 每项包含 assignment、enddate 的map
     * @return map [任职经历id : {empposorgrel 主任职id, adminorg 日期覆盖的组织id}]
     */
    Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> list);

    /**
     * 国籍+登记-基础数据具体登记类型
     *
     * @param credentialsTypeId 证件类别
     * @param nationalityId     国籍
     * @return 符合条件的具体登记类型名称
     */
    String transferCredentialsType(Long credentialsTypeId, Long nationalityId);
}
