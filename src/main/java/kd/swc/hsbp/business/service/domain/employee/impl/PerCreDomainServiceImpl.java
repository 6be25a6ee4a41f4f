/*
 * Binds the IPerCreDomainService contract to the hsbs_percre entity; it adds no members, so all
 * behaviour comes from AbstractBaseDomainService.
 */
package kd.swc.hsbp.business.service.domain.employee.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.employee.IPerCreDomainService;

@EntityNumber(value = "hsbs_percre")
public class PerCreDomainServiceImpl extends AbstractBaseDomainService implements IPerCreDomainService {
}
