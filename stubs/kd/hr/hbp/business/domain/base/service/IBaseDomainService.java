/* Stand-in for the host platform (HR base): the query contract of a domain service bound to one entity. */
package kd.hr.hbp.business.domain.base.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDomainService {

    DynamicObject[] queryOriginalArray(QFilter[] filters);

    DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy);
}
