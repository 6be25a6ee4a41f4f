/* Stand-in for the host platform: a query entity, an entity whose schema also lists the aliases of
 * the fields it selects ("selectFields"). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, List<String> aliases) {
        super(name);
        for (String alias : aliases) {
            selectFields.add(new QuerySelectField(alias));
        }
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
