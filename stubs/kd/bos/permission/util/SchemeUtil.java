/* Stand-in for the host platform: finds a stored encryption scheme (perm_encryptscheme) by number or id. */
package kd.bos.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SchemeUtil {

    public static EncryptionScheme getEncryptionScheme(String number) {
        return toScheme(BusinessDataServiceHelper.loadSingle("perm_encryptscheme", "number,secret",
                new QFilter[]{new QFilter("number", "=", number)}));
    }

    public static EncryptionScheme getEncryptionScheme(Long id) {
        return toScheme(BusinessDataServiceHelper.loadSingle("perm_encryptscheme", "number,secret",
                new QFilter[]{new QFilter("id", "=", id)}));
    }

    private static EncryptionScheme toScheme(DynamicObject row) {
        return row == null ? null : new EncryptionScheme(row.getLong("id"), row.getString("number"), row.getString("secret"));
    }
}
