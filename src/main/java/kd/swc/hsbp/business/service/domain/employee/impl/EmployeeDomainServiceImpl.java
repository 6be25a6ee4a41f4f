package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IEmployeeDomainService;

/**
 * description: 人员仓储业务接口实现
 *
 */
@EntityNumber(value = "hsbs_employee")
public class EmployeeDomainServiceImpl extends AbstractBaseDomainService implements IEmployeeDomainService {
}
