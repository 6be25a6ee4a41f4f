/*
 * A node of the reference tree of an entity's metadata: the entity it stands for and, by field
 * key, the nodes of the entities its fields refer to.
 */
package kd.swc.hsbp.business.metadata;

import java.util.HashMap;
import java.util.Map;

public class RefMetadataNode {

    private final String entityNumber;

    private final Map<String, RefMetadataNode> refNodes = new HashMap<>(16);

    public RefMetadataNode(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void addRefNode(String fieldKey, RefMetadataNode node) {
        refNodes.put(fieldKey, node);
    }

    public RefMetadataNode getRefNode(String fieldKey) {
        return refNodes.get(fieldKey);
    }
}
