/*
 * Stand-in for the HR permission application (hrcs), reached by name through DispatchServiceHelper: the admin orgs
 * and dimension values a user may see, answered from the stand-in's grants (see kd.bos.stub.Grants). A super user
 * sees everything.
 */
package kd.hrmp.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Grants;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class IHRCSBizDataPermissionServiceImpl {

    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId,
                                                        String propKey) {
        Set<Long> orgs = Grants.orgs(userId, appId, entityNumber, permItemId);
        return orgs == null ? new AuthorizedOrgResult(true, null) : new AuthorizedOrgResult(false, new ArrayList<>(orgs));
    }

    /** The same orgs, offered for selection in a lookup field. */
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId,
                                                        String propKey) {
        return getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, propKey);
    }

    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId,
                                            String dimNumber) {
        if (Grants.isSuperUser(userId)) {
            return new DimValueResult(true, null);
        }
        Set<String> values = new HashSet<>();
        for (DynamicObject row : Grants.rows("perm_dimgrant", "dimension,dimvalue,allvalue", userId, appId, entityNumber,
                permItemId)) {
            if (dimNumber.equals(row.getString("dimension"))) {
                if (row.getBoolean("allvalue")) {
                    return new DimValueResult(true, null);
                }
                values.add(String.valueOf(row.getLong("dimvalue")));
            }
        }
        return new DimValueResult(false, values);
    }
}
