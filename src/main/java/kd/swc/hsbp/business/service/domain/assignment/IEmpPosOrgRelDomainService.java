/*
 * Declares the domain service interface for employment position and organization relations, whose
 * implementation reads hsbs_empposorgrel with a fixed field list.
 */
package kd.swc.hsbp.business.service.domain.assignment;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.assignment.impl.EmpPosOrgRelDomainServiceImpl;

/**
 * @Description 任职经历领域服务接口类
 */
public interface IEmpPosOrgRelDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * EmpPosOrgRelDomainServiceImpl, cast to this interface.
	 */
	public static IEmpPosOrgRelDomainService getInstance() {
		return (IEmpPosOrgRelDomainService) InstanceGenUtil.getSingletonInstance(EmpPosOrgRelDomainServiceImpl.class);
	}

}
