/* Stand-in for the host platform (HR base): a domain service that queries the entity named by its
   @EntityNumber annotation through the query service. */
package kd.hr.hbp.business.domain.base.service.abs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;

public abstract class AbstractBaseDomainService implements IBaseDomainService {

    protected String getEntityNumber() {
        EntityNumber entityNumber = getClass().getAnnotation(EntityNumber.class);
        if (entityNumber == null) {
            throw new IllegalStateException("no @EntityNumber on " + getClass().getName());
        }
        return entityNumber.value();
    }

    /** Without a field list every plain field of the entity is read. */
    @Override
    public DynamicObject[] queryOriginalArray(QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getEntityNumber()).getProperties()) {
            fields.add(property.getName());
        }
        return queryOriginalArray(String.join(",", fields), filters);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalList(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy) {
        return new ArrayList<>(QueryServiceHelper.query(getEntityNumber(), selectFields, filters, orderBy));
    }
}
