/* Stand-in for the host platform: a long field such as an entity's primary key. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
