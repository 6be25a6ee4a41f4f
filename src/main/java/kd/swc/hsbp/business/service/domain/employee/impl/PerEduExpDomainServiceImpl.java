package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IPerEduExpDomainService;

/**
 * description: 个人教育经历仓储服务接口实现
 */
@EntityNumber(value = "hsbs_pereduexp")
public class PerEduExpDomainServiceImpl extends AbstractBaseDomainService implements IPerEduExpDomainService {
}
