/*
 * Hands out each pre-built batch at most once per data key and tracks every key as pending, in
 * progress or done. Taking a batch moves its key from the supplied map into doing. The key moves
 * to done when completeBatch is called, or when a request finds no batch and none in progress.
 */
package kd.swc.hsbp.business.newexport.dataprovider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.swc.hsbp.business.api.DataBatch;
import kd.swc.hsbp.business.api.DataProvider;

/**
 * @description 静态数据提供
 */
public class StaticDataProvider implements DataProvider {

    private final Map<String, DataBatch<?>> dataListMapNew;
    private final Map<String, Integer> doing = new ConcurrentHashMap<>();
    private final Map<String, Integer> done = new ConcurrentHashMap<>();

    public StaticDataProvider(Map<String, DataBatch<?>> dataListMapNew) {
        this.dataListMapNew = dataListMapNew;
    }

    @Override
    public boolean hasNextData(String dataKey) {
        // A key still counts as available while its batch is in progress, so callers keep polling
        // until completeBatch runs.
        return dataListMapNew.containsKey(dataKey) || doing.containsKey(dataKey);
    }

    @Override
    public DataBatch<?> getNextData(String dataKey) {
        DataBatch<?> remove;

        synchronized (this) {
            // The key is listed in doing before its batch leaves the map, so it is never absent from both.
            boolean wasDoing = doing.put(dataKey, 0) != null;
            // Removing under the lock means only one caller receives each batch.
            remove = dataListMapNew.remove(dataKey);

            if (remove == null && !wasDoing) {
                doing.remove(dataKey);
                // Asking for a key that was never queued, or whose batch has already finished, marks
                // it done with start index 0.
                done.put(dataKey, 0);
            }
        }

        return remove;
    }

    @Override
    public synchronized void completeBatch(DataBatch<?> dataBatch) {
        doing.remove(dataBatch.getDataKey());
        // done stores the finished batch's start index as the value for its key.
        done.put(dataBatch.getDataKey(), dataBatch.getStartIndex());
    }

    public boolean isDone(String dataKey) {
        return done.containsKey(dataKey);
    }
}
