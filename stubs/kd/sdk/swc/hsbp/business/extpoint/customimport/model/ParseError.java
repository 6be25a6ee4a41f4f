/* Stand-in for the salary application's SDK shared with import extension plugins: one error of an imported row. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class ParseError {

    private final int rowIndex;
    private final int colIndex;
    private final String fieldKey;
    private final String headerName;
    private final String rawValue;
    private final String errorType;
    private final String message;

    public ParseError(int rowIndex, String message) {
        this(rowIndex, -1, null, null, null, null, message);
    }

    public ParseError(int rowIndex, int colIndex, String fieldKey, String headerName, String rawValue,
            String errorType, String message) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.fieldKey = fieldKey;
        this.headerName = headerName;
        this.rawValue = rawValue;
        this.errorType = errorType;
        this.message = message;
    }

    public int getRowIndex() { return rowIndex; }
    public int getColIndex() { return colIndex; }
    public String getFieldKey() { return fieldKey; }
    public String getHeaderName() { return headerName; }
    public String getRawValue() { return rawValue; }
    public String getErrorType() { return errorType; }
    public String getMessage() { return message; }

    @Override
    public String toString() {
        return "row " + rowIndex + ": " + message;
    }
}
