/*
 * Stand-in for the host platform: a page's data model holding entry rows as field maps. Rows put
 * in through batchCreateNewEntryRow are read back by getEntryRowCount and getValue; updateCache
 * counts the saves to the page cache and beginInit/endInit mark the init phase.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFormDataModel implements IDataModel {

    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();
    private boolean initializing;
    private int cacheUpdates;

    public void deleteEntryData(String entryKey) {
        entries.remove(entryKey);
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<Map<String, Object>> rows = entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
        for (Object[] values : setter.getRows()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < setter.getFields().size(); i++) {
                row.put(setter.getFields().get(i), i < values.length ? values[i] : null);
            }
            rows.add(row);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        List<Map<String, Object>> rows = entries.get(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getValue(String fieldKey, int row) {
        for (List<Map<String, Object>> rows : entries.values()) {
            if (row < rows.size() && rows.get(row).containsKey(fieldKey)) {
                return rows.get(row).get(fieldKey);
            }
        }
        return null;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public void updateCache() {
        cacheUpdates++;
    }

    public int getCacheUpdates() {
        return cacheUpdates;
    }
}
