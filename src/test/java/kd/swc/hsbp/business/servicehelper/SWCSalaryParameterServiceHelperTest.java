/*
 * Checks how SWCSalaryParameterServiceHelper stores a parameter map in hsbs_salaryparam for each
 * hsbs_salaryparamcfg record. A record can be addressed by config id or by config number, and
 * ISalaryParameterService, obtained from ServiceFactory, must read the same data. Setting a single
 * key merges it into the stored map, while setting a whole map replaces what was stored. Each test
 * saves its own config through saveConfig, so parameters stored by one test never reach another's
 * config.
 */
package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.swc.hsbp.business.internal.spi.ISalaryParameterService;

class SWCSalaryParameterServiceHelperTest {

    /**
     * The key is assigned by the save and read back as a Long.
     */
    private static long saveConfig(String number) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryparamcfg");
        config.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {config});
        return (Long) config.getPkValue();
    }

    @Test
    void keysAreMergedIntoTheStoredParametersAndReadThroughTheService() {
        long configId = saveConfig("merge_cfg");
        ISalaryParameterService service = ServiceFactory.getService(ISalaryParameterService.class);
        // Before anything is set, both read paths return null rather than an empty map.
        assertNull(service.getSalaryParam("merge_cfg"));
        assertNull(SWCSalaryParameterServiceHelper.getSalaryParam(configId, "enable"));

        // One key is set by id and another by number. Both land on the same config and merge, so
        // the stored map has 2 entries.
        SWCSalaryParameterServiceHelper.setSalaryParam(configId, "enable", true);
        SWCSalaryParameterServiceHelper.setSalaryParam("merge_cfg", "url", "http://tax.local");

        Map<String, Object> all = service.getSalaryParam("merge_cfg");
        assertEquals(2, all.size());
        assertEquals(Boolean.TRUE, all.get("enable"));
        assertEquals("http://tax.local", service.getSalaryParam("merge_cfg", "url"));
        // Reading through the helper by id returns the same map the service returns by number.
        assertEquals(all, SWCSalaryParameterServiceHelper.getSalaryParam(configId));
        // Saving also fills the audit fields: creator and modifier are the current user, and both
        // times are set.
        DynamicObject row = QueryServiceHelper.queryOne("hsbs_salaryparam", "creator,modifier,createtime,modifytime",
                new QFilter("paramcfg", "=", configId).toArray());
        assertEquals(RequestContext.get().getCurrUserId(), row.getLong("creator"));
        assertEquals(RequestContext.get().getCurrUserId(), row.getLong("modifier"));
        assertNotNull(row.getDate("createtime"));
        assertNotNull(row.getDate("modifytime"));
    }

    @Test
    void aWholeMapReplacesTheStoredParameters() {
        long configId = saveConfig("replace_cfg");
        SWCSalaryParameterServiceHelper.setSalaryParam(configId, "old", 1);
        Map<String, Object> replacement = new HashMap<>();
        replacement.put("new", 2);
        // The whole-map call drops "old", leaving only {new=2}.
        SWCSalaryParameterServiceHelper.setSalaryParam(configId, replacement);
        assertEquals(Collections.singletonMap("new", 2), SWCSalaryParameterServiceHelper.getSalaryParam("replace_cfg"));

        // A map set by number replaces the stored one again, so "new" now reads as null.
        SWCSalaryParameterServiceHelper.setSalaryParam("replace_cfg", Collections.singletonMap("other", 3));
        assertEquals(Collections.singletonMap("other", 3), SWCSalaryParameterServiceHelper.getSalaryParam(configId));
        assertNull(SWCSalaryParameterServiceHelper.getSalaryParam("replace_cfg", "new"));
        // An unknown config number gives null instead of throwing.
        assertNull(SWCSalaryParameterServiceHelper.getSalaryParam("no_such_cfg"));
    }

    @Test
    void settingByNumberCreatesTheFirstRecordOfItsConfiguration() {
        long keyConfigId = saveConfig("first_key_cfg");
        // Setting by number when no hsbs_salaryparam record exists yet creates the first one; this
        // works both for a single key and for a whole map.
        SWCSalaryParameterServiceHelper.setSalaryParam("first_key_cfg", "enable", true);
        assertEquals(Collections.singletonMap("enable", true), SWCSalaryParameterServiceHelper.getSalaryParam(keyConfigId));

        long mapConfigId = saveConfig("first_map_cfg");
        SWCSalaryParameterServiceHelper.setSalaryParam("first_map_cfg", Collections.singletonMap("other", 3));
        assertEquals(Collections.singletonMap("other", 3), SWCSalaryParameterServiceHelper.getSalaryParam(mapConfigId));
    }
}
