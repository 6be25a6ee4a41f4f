package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IEmployeeTaxCNDomainService;

/**
 * description: 中国个税档案操作仓储服务接口实现
 *
 */
@EntityNumber(value = "hsbs_employeetaxcn")
public final class EmployeeTaxCNDomainServiceImpl extends AbstractBaseDomainService implements IEmployeeTaxCNDomainService {

}
