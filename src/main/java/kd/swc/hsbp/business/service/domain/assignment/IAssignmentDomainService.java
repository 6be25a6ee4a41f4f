/*
 * Declares the domain service interface for assignment data and provides access to its
 * implementation, which is bound to the hsbs_assignment entity.
 */
package kd.swc.hsbp.business.service.domain.assignment;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.assignment.impl.AssignmentDomainServiceImpl;

/**
 * @Description 任职信息领域服务接口类
 */
public interface IAssignmentDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * AssignmentDomainServiceImpl, cast to this interface.
	 */
	public static IAssignmentDomainService getInstance() {
		return (IAssignmentDomainService) InstanceGenUtil.getSingletonInstance(AssignmentDomainServiceImpl.class);
	}
}
