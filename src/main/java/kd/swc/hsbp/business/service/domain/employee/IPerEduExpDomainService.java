/*
 * Declares the domain service interface for education history data and provides access to its
 * implementation class, PerEduExpDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.PerEduExpDomainServiceImpl;

/**
 * @Description 教育经历领域服务接口类
 */
public interface IPerEduExpDomainService extends IBaseDomainService {
    /**
     * Returns the object InstanceGenUtil.getSingletonInstance yields for
     * PerEduExpDomainServiceImpl, cast to this interface.
     */
    public static IPerEduExpDomainService getInstance() {
        return (IPerEduExpDomainService) InstanceGenUtil.getSingletonInstance(PerEduExpDomainServiceImpl.class);
    }
}
