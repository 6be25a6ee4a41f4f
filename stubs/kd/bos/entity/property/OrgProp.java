/* Stand-in for the host platform: an organization field (a base data field). */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
