package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IEmpEntRelDomainService;

/**
 * @description: 入职信息仓储业务
 **/
@EntityNumber(value = "hsbs_empentrel")
public final class EmpEntRelDomainServiceImpl extends AbstractBaseDomainService implements IEmpEntRelDomainService {
}
