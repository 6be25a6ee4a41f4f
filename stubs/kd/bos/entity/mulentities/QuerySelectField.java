/* Stand-in for the host platform: one selected field of a query entity, known by its alias. */
package kd.bos.entity.mulentities;

public class QuerySelectField {

    private final String alias;

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
