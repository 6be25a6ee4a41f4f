/* Stand-in for the host platform: an integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
