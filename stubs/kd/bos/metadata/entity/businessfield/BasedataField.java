/* Stand-in for the host platform: a design-time base data field and the entity it refers to. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {

    private final String baseEntityId;

    public BasedataField(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() { return baseEntityId; }
}
