package kd.swc.hsbp.business.service.domain.assignment.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.assignment.ITerminationInfoDomainService;

/**
 * @Description 离职信息领域服务接口实现类
 */
@EntityNumber(value = "hsbs_terminationinfo")
public final class TerminationInfoDomainServiceImpl extends AbstractBaseDomainService implements ITerminationInfoDomainService {

}
