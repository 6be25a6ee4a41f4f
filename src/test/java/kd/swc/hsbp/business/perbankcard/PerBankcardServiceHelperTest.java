/*
 * Checks that PerBankcardServiceHelper reads its audit and update-setting flags from a cached copy
 * of the salary parameters stored for the config numbered "perbankcard". That copy is refreshed
 * only when setBankCardCacheMap is called or when the cache entry is missing.
 */
package kd.swc.hsbp.business.perbankcard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class PerBankcardServiceHelperTest {

    /**
     * Stores the parameter map for one config. A null updateSetting leaves the "needupdateset" key
     * out, and the helper is expected to read that as false.
     */
    private static void setParams(long cfgId, boolean audit, Boolean updateSetting) {
        Map<String, Object> params = new HashMap<>();
        params.put("needaudit", audit);
        if (updateSetting != null) {
            params.put("needupdateset", updateSetting);
        }
        SWCSalaryParameterServiceHelper.setSalaryParam(cfgId, params);
    }

    @Test
    void flagsFollowTheCachedParametersAndReload() {
        // no parameters yet: both flags are false, and the empty map is cached
        assertFalse(PerBankcardServiceHelper.getAuditStatus());
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryparamcfg");
        cfg.set("number", "perbankcard");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        long cfgId = (Long) cfg.getPkValue();
        setParams(cfgId, true, null);
        // The stored audit flag does not show yet, because the first read cached the empty map.
        assertFalse(PerBankcardServiceHelper.getAuditStatus());

        // setBankCardCacheMap reloads the cache from storage, so audit now reads true and the
        // absent update key reads false.
        PerBankcardServiceHelper.setBankCardCacheMap();
        assertTrue(PerBankcardServiceHelper.getAuditStatus());
        assertFalse(PerBankcardServiceHelper.getUpdateSettingStatus());

        // a cache miss loads the stored parameters again
        setParams(cfgId, false, true);
        // Removing the entry by its own key empties the app cache, so the next flag read has to go
        // back to the stored parameters.
        SWCAppCache.get("hsbs_bankcardparam").remove("hsbs_bankcardparam");
        assertFalse(PerBankcardServiceHelper.getAuditStatus());
        assertTrue(PerBankcardServiceHelper.getUpdateSettingStatus());
    }
}
