package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IPerContactDomainService;

/**
 * description: 个人联系方式操作仓储服务接口实现
 *
 */
@EntityNumber(value = "hsbs_percontact")
public class PerContactDomainServiceImpl extends AbstractBaseDomainService implements IPerContactDomainService {

}
