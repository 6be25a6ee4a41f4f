/*
 * A text with the resource id and project under which its translations are kept; the text is
 * looked up when it is shown.
 */
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public SWCI18NParam(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
