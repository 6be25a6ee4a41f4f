/*
 * Declares the domain service interface for termination information and provides access to its
 * implementation, which is bound to the hsbs_terminationinfo entity.
 */
package kd.swc.hsbp.business.service.domain.assignment;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.assignment.impl.TerminationInfoDomainServiceImpl;

/**
 * @Description 离职信息领域服务接口类
 */
public interface ITerminationInfoDomainService extends IBaseDomainService {

    /**
     * Returns the object InstanceGenUtil.getSingletonInstance yields for
     * TerminationInfoDomainServiceImpl, cast to this interface.
     */
    public static ITerminationInfoDomainService getInstance() {
        return (ITerminationInfoDomainService) InstanceGenUtil.getSingletonInstance(TerminationInfoDomainServiceImpl.class);
    }
}
