/* Stand-in for the host platform: the type of a top-level entity, with its entries and DB route. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String dbRouteKey = "swc";
    private String appId;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The number of the business application the entity belongs to (schema "app"). */
    public String getBizAppNumber() {
        return getAppId();
    }

    /** The "permission" part of the schema file, or null when it has none. */
    public PermissionControlType getPermissionControlType() {
        com.alibaba.fastjson.JSONObject raw = kd.bos.stub.Schemas.raw(getName());
        com.alibaba.fastjson.JSONObject perm = raw == null ? null : raw.getJSONObject("permission");
        return perm == null ? null : new PermissionControlType(perm.getBooleanValue("controlFunction"),
                perm.getString("dimension"), perm.getString("field"), perm.getString("assistField"));
    }
}
