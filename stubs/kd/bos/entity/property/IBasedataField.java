/* Stand-in for the host platform: a field that refers to base data of another entity. */
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();

    /** The key of the organization field that controls which of the referenced data may be used. */
    String getOrgProp();
}
