/*
 * Declares the domain service interface for contact address data and provides access to its
 * implementation class, PerContactDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.PerContactDomainServiceImpl;

/**
 * @Description 联系地址领域服务接口类
 */
public interface IPerContactDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for
	 * PerContactDomainServiceImpl, cast to this interface.
	 */
	public static IPerContactDomainService getInstance() {
		return (IPerContactDomainService) InstanceGenUtil.getSingletonInstance(PerContactDomainServiceImpl.class);
	}
}
