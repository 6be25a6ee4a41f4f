/*
 * Declares the domain service interface for Chinese individual tax information about employees and
 * provides access to its implementation, EmployeeTaxCNDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.EmployeeTaxCNDomainServiceImpl;

/**
 * @Description 中国个税信息（区分于人力云的个人所得税信息）领域服务接口类
 */
public interface IEmployeeTaxCNDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * EmployeeTaxCNDomainServiceImpl, cast to this interface.
	 */
	public static IEmployeeTaxCNDomainService getInstance() {
		return (IEmployeeTaxCNDomainService) InstanceGenUtil.getSingletonInstance(EmployeeTaxCNDomainServiceImpl.class);
	}
	// 如要新增业务方法，请在此处定义业务方法，业务方法的实现放到impl实现类里

}
