/* Stand-in for the host platform: a design-time multi-select base data field, stored in a table of its own. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {

    private final String baseEntityId;
    private final String tableName;

    public MulBasedataField(String baseEntityId, String tableName) {
        this.baseEntityId = baseEntityId;
        this.tableName = tableName;
    }

    public String getBaseEntityId() { return baseEntityId; }
    public String getTableName() { return tableName; }
}
