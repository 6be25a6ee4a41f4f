/* Stand-in for the host platform: numbers bills of each entity in sequence, as the entity's
 * number followed by a six-digit counter that each call raises. */
package kd.bos.coderule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceImpl implements ICodeRuleService {

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        long next = counters.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return entityNumber.toUpperCase() + String.format("%06d", next);
    }
}
