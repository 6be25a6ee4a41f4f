/* Stand-in for the host platform: builds the storage path of an attachment, /<tenant>/<account>/<category>/<random folder>/<file name>. */
package kd.bos.util;

import java.util.UUID;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String category, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + category + "/" + UUID.randomUUID().toString().replace("-", "")
                + "/" + fileName;
    }
}
