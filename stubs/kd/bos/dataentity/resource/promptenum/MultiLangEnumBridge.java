/* Stand-in for the host platform: a translatable text (default text, resource id, project) loaded through ResManager. */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }
}
