/* Stand-in for the host platform: a table column as the database reports it (name, SQL type, nullability, default, comment). */
package kd.bos.xdb.tablemanager.meta;

public class Column {

    private final String columnName;
    private final String dataType;
    private final boolean nullable;
    private final String defaultValue;
    private final String columnComment;

    public Column(String columnName, String dataType, boolean nullable, String defaultValue, String columnComment) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.columnComment = columnComment;
    }

    public String getColumnName() { return columnName; }
    public String getColumnComment() { return columnComment; }

    /** The column's definition in a CREATE or ALTER TABLE statement. */
    public String toDefinition() {
        return columnName + " " + dataType + (defaultValue != null ? " DEFAULT " + defaultValue : "") + (nullable ? "" : " NOT NULL");
    }
}
