/*
 * Binds the base domain service to the hsbs_empposorgrel entity and narrows one query method to a
 * fixed field list.
 */
package kd.swc.hsbp.business.service.domain.assignment.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.swc.hsbp.business.service.domain.assignment.IEmpPosOrgRelDomainService;

/**
 * The annotation value selects the entity that the inherited queries read.
 */
@EntityNumber(value = "hsbs_empposorgrel")
public final class EmpPosOrgRelDomainServiceImpl extends AbstractBaseDomainService implements IEmpPosOrgRelDomainService {

	// 按固定的人员、行政组织、岗位字段查询
	@Override
	public DynamicObject[] queryOriginalArray(QFilter[] filters) {
		// Loads the record id plus the id, number, name and head picture of the employee, the id,
		// name and number of the admin organization, and the position id.
		String dynamicPropString = "id,employee,employee.id,employee.empnumber,employee.name,employee.headsculpture,adminorg,adminorg.id,adminorg.name,adminorg.number,position,position.id";
		// Callers of this overload get only these fields, whatever the filters are.
		return super.queryOriginalArray(dynamicPropString, filters);
	}
}
