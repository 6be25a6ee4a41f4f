/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the event after an import is set up. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.Map;
import java.util.Set;

public class AfterInitializeEventArgs extends ImportBaseEventArgs {

    private boolean mergeEnabled;
    private Map<String, String> fieldKeyToIdMap;
    private Map<String, Set<Integer>> fieldKeyToColIndexMap;

    public boolean isMergeEnabled() { return mergeEnabled; }
    public void setMergeEnabled(boolean mergeEnabled) { this.mergeEnabled = mergeEnabled; }
    public Map<String, String> getFieldKeyToIdMap() { return fieldKeyToIdMap; }
    public void setFieldKeyToIdMap(Map<String, String> fieldKeyToIdMap) { this.fieldKeyToIdMap = fieldKeyToIdMap; }
    public Map<String, Set<Integer>> getFieldKeyToColIndexMap() { return fieldKeyToColIndexMap; }
    public void setFieldKeyToColIndexMap(Map<String, Set<Integer>> fieldKeyToColIndexMap) { this.fieldKeyToColIndexMap = fieldKeyToColIndexMap; }
}
