/*
 * Declares the domain service interface for employee data and provides access to its
 * implementation class, EmployeeDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.EmployeeDomainServiceImpl;

/**
 * @Description 人员领域服务接口类
 */
public interface IEmployeeDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * EmployeeDomainServiceImpl, cast to this interface.
	 */
	public static IEmployeeDomainService getInstance() {
		return (IEmployeeDomainService) InstanceGenUtil.getSingletonInstance(EmployeeDomainServiceImpl.class);
	}

}
