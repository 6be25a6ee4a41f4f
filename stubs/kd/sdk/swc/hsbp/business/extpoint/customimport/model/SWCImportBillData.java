/* Stand-in for the salary application's SDK shared with import extension plugins: one bill built from one or more imported rows. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SWCImportBillData {

    private String mainEntityId;
    private int startIndex;
    private int endIndex;
    private Object pkId;
    private final List<FieldValueResult> fieldResults = new ArrayList<>();
    private final Map<String, List<Map<String, FieldValueResult>>> entryResults = new LinkedHashMap<>();
    private final List<ParseError> parseErrors = new ArrayList<>();
    private final Map<Long, List<EntryRawValueMapping>> entryRawValueMappings = new LinkedHashMap<>();

    public String getMainEntityId() { return mainEntityId; }
    public void setMainEntityId(String mainEntityId) { this.mainEntityId = mainEntityId; }
    public int getStartIndex() { return startIndex; }
    public void setStartIndex(int startIndex) { this.startIndex = startIndex; }
    public int getEndIndex() { return endIndex; }
    public void setEndIndex(int endIndex) { this.endIndex = endIndex; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public List<FieldValueResult> getFieldResults() { return fieldResults; }
    public Map<String, List<Map<String, FieldValueResult>>> getEntryResults() { return entryResults; }
    public List<ParseError> getParseErrors() { return parseErrors; }
    public Map<Long, List<EntryRawValueMapping>> getEntryRawValueMappings() { return entryRawValueMappings; }

    public void addParseError(ParseError error) {
        parseErrors.add(error);
    }

    public boolean hasError() {
        return !parseErrors.isEmpty();
    }

    /** Main field results keyed by field id, built anew on each call. */
    public Map<String, FieldValueResult> getFieldResultsByFieldId() {
        Map<String, FieldValueResult> map = new LinkedHashMap<>();
        for (FieldValueResult result : fieldResults) {
            map.putIfAbsent(result.getFieldId(), result);
        }
        return map;
    }

    /** Main field results keyed by field key, built anew on each call. */
    public Map<String, FieldValueResult> getFieldResultsByFieldKey() {
        Map<String, FieldValueResult> map = new LinkedHashMap<>();
        for (FieldValueResult result : fieldResults) {
            map.putIfAbsent(result.getFieldKey(), result);
        }
        return map;
    }
}
