/*
 * Declares the domain service interface for employment relation data and provides access to its
 * implementation class, EmpEntRelDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.EmpEntRelDomainServiceImpl;

/**
 * @Description 雇佣关系领域服务接口类
 */
public interface IEmpEntRelDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * EmpEntRelDomainServiceImpl, cast to this interface.
	 */
	public static IEmpEntRelDomainService getInstance() {
		return (IEmpEntRelDomainService) InstanceGenUtil.getSingletonInstance(EmpEntRelDomainServiceImpl.class);
	}
}
