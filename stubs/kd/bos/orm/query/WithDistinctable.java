/* Stand-in for the host platform: the rule that drops repeated rows. */
package kd.bos.orm.query;

public final class WithDistinctable implements Distinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return INSTANCE;
    }

    public boolean isDistinct() {
        return true;
    }
}
