/*
 * Declares the domain service interface for identity document data and provides access to its
 * implementation class, PerCreDomainServiceImpl.
 */
package kd.swc.hsbp.business.service.domain.employee;

import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.swc.hsbp.business.service.domain.employee.impl.PerCreDomainServiceImpl;

/**
 * @Description 证件信息领域服务接口类
 */
public interface IPerCreDomainService extends IBaseDomainService {

	/**
	 * Returns the object InstanceGenUtil.getSingletonInstance yields for PerCreDomainServiceImpl,
	 * cast to this interface.
	 */
	public static IPerCreDomainService getInstance() {
		return (IPerCreDomainService) InstanceGenUtil.getSingletonInstance(PerCreDomainServiceImpl.class);
	}
}
