/*
 * Collection helpers shared by the salary applications.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Cuts a list into consecutive batches of at most size elements, in order; the last batch
     * holds the rest. An empty or null list gives no batch.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        List<List<T>> result = new ArrayList<>();
        if (isEmpty(list)) {
            return result;
        }
        for (int start = 0; start < list.size(); start += size) {
            result.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return result;
    }
}
