/*
 * Binds the inherited base domain service behaviour to the hsbs_assignment entity without adding
 * or overriding any method.
 */
package kd.swc.hsbp.business.service.domain.assignment.impl;

import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.assignment.IAssignmentDomainService;

/**
 * The annotation value selects the entity that the inherited query methods act on.
 */
@EntityNumber(value = "hsbs_assignment")
public final class AssignmentDomainServiceImpl extends AbstractBaseDomainService implements IAssignmentDomainService {

}
