/* Stand-in for the host platform: the databases of a route; each route of the stand-in is one writable in-process database named by its key. */
package kd.bos.db.extension;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.db.datasource.DBConfig;

public class DBExtensionsRegister {

    public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean withShared) {
        String key = routeKey == null || routeKey.isEmpty() ? "swc" : routeKey.toLowerCase(Locale.ROOT);
        return Collections.singletonList(new DBConfig(tenantId + "/" + accountId + "/" + key, false));
    }
}
