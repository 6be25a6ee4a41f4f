/* Stand-in for the host platform: the root entity of design-time metadata, with its DB route and split tables. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class MainEntity extends Entity {

    private final String dbRoute;

    private final List<SplitTable> splitTables = new ArrayList<>();

    MainEntity(JSONObject schema) {
        String number = schema.getString("number");
        String table = schema.getString("table") != null ? schema.getString("table") : "t_" + number;
        this.dbRoute = schema.getString("route") != null ? schema.getString("route") : "swc";
        List<String> splitNames = new ArrayList<>();
        build(number, table, table, schema.getJSONArray("fields"), splitNames);
        for (String splitName : splitNames) {
            // A split table is named <main table>_<suffix>.
            splitTables.add(new SplitTable(splitName.startsWith(table + "_") ? splitName.substring(table.length() + 1) : splitName));
        }
    }

    public String getdbRoute() { return dbRoute; }

    public List<SplitTable> getSplitTables() { return splitTables; }
}
