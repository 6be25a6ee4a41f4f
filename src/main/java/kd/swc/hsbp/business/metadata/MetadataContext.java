/*
 * The metadata conversion in progress on the current thread: the ISV that owns the metadata and
 * the reference node of the entity being converted. set puts a context for the thread, get reads
 * it, remove clears it; getCurrentRefMetadataNode gives the node that a field of the current
 * entity refers to.
 */
package kd.swc.hsbp.business.metadata;

import kd.swc.hsbp.common.metadata.vo.FieldParam;

public class MetadataContext {

    private static final ThreadLocal<MetadataContext> CONTEXT = new ThreadLocal<>();

    private final String isvId;

    private final RefMetadataNode currentNode;

    public MetadataContext(String isvId, RefMetadataNode currentNode) {
        this.isvId = isvId;
        this.currentNode = currentNode;
    }

    public static MetadataContext get() {
        return CONTEXT.get();
    }

    public static void set(MetadataContext context) {
        CONTEXT.set(context);
    }

    public static void remove() {
        CONTEXT.remove();
    }

    public String getIsvId() {
        return isvId;
    }

    public RefMetadataNode getCurrentRefMetadataNode(FieldParam fieldParam) {
        return currentNode == null ? null : currentNode.getRefNode(fieldParam.getFieldKey());
    }
}
