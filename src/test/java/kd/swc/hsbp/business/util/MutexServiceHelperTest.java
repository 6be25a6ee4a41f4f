/*
 * Checks the mutex helper that locks one record of an entity for one operation key on behalf of a
 * user session. The tests switch the current user and global session on the shared request context
 * between calls, so each call acts as a different party. After every test the original pair is put
 * back. The cases cover a repeat lock by the holder and refusal of another session, which reports
 * the holder. They also cover separate locks per operation, release only by the holder, and a
 * warning when nothing is held. The rest are same-user take-over in non-strict mode and forced
 * release by another user.
 */
package kd.swc.hsbp.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.model.MutexLockInfo;
import kd.swc.hsbp.common.util.BaseResult;

class MutexServiceHelperTest {

    private static final String ENTITY = "hsas_paydetail";

    /**
     * Captured when the test instance is built, before any test changes the context, so
     * restoreSession can put them back.
     */
    private final long user = RequestContext.get().getCurrUserId();

    private final String session = RequestContext.get().getGlobalSessionId();

    @AfterEach
    void restoreSession() {
        as(user, session);
    }

    @Test
    void mutexIsHeldByOneSessionUntilItsHolderReleasesIt() {
        as(11L, "session-a");
        assertTrue(MutexServiceHelper.require(ENTITY, "1", "pay").isSuccess());
        // The holding session may require the lock again and still succeed.
        assertTrue(MutexServiceHelper.require(ENTITY, "1", "pay").isSuccess());

        as(12L, "session-b");
        BaseResult<MutexLockInfo> refused = MutexServiceHelper.require(ENTITY, "1", "pay");
        assertFalse(refused.isSuccess());
        assertFalse(refused.getMessage().isEmpty());
        assertEquals("session-a", refused.getData().getGlobalSession());
        assertEquals("11", refused.getData().getUserId());
        // Another operation key on the same record is a separate lock, so it succeeds.
        assertTrue(MutexServiceHelper.require(ENTITY, "1", "audit").isSuccess());

        // Release from a session that does not hold the lock fails and leaves the holder in place.
        BaseResult<MutexLockInfo> notOwner = MutexServiceHelper.release(ENTITY, "1", "pay");
        assertFalse(notOwner.isSuccess());
        assertEquals("session-a", MutexServiceHelper.getMutexLockInfo(ENTITY, "1", "pay").getData().getGlobalSession());

        as(11L, "session-a");
        BaseResult<MutexLockInfo> released = MutexServiceHelper.release(ENTITY, "1", "pay");
        assertTrue(released.isSuccess());
        assertEquals("pay", released.getData().getOpKey());
        BaseResult<MutexLockInfo> again = MutexServiceHelper.release(ENTITY, "1", "pay");
        assertTrue(again.isSuccess());
        // A second release by the holder still succeeds but reports warn, since nothing is held
        // any more.
        assertEquals("warn", again.getStatus());
        BaseResult<MutexLockInfo> free = MutexServiceHelper.getMutexLockInfo(ENTITY, "1", "pay");
        // When nothing is held, the query reports failure and returns an info object whose session
        // is null, rather than a null object.
        assertFalse(free.isSuccess());
        assertNull(free.getData().getGlobalSession());
    }

    @Test
    void nonStrictTakeOverAndForcedRelease() {
        as(21L, "session-c");
        assertTrue(MutexServiceHelper.require(ENTITY, "2", "pay").isSuccess());
        as(21L, "session-d");
        // Same user in a new session: strict mode refuses, while non-strict mode hands the lock to
        // the new session.
        assertFalse(MutexServiceHelper.require(ENTITY, "2", "pay", true).isSuccess());
        assertTrue(MutexServiceHelper.require(ENTITY, "2", "pay", false).isSuccess());
        assertEquals("session-d", MutexServiceHelper.getMutexLockInfo(ENTITY, "2", "pay").getData().getGlobalSession());

        as(22L, "session-e");
        // Forced release works for another user and returns the previous holder's details.
        BaseResult<MutexLockInfo> forced = MutexServiceHelper.releaseForce(ENTITY, "2", "pay");
        assertTrue(forced.isSuccess());
        assertEquals("21", forced.getData().getUserId());
        assertTrue(MutexServiceHelper.require(ENTITY, "2", "pay").isSuccess());
        // Forcing the release of a lock nobody holds reports warn.
        assertEquals("warn", MutexServiceHelper.releaseForce(ENTITY, "3", "pay").getStatus());
    }

    /**
     * Changes the shared request context, so every later helper call on this thread sees this user
     * and session.
     */
    private static void as(long userId, String globalSession) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setGlobalSessionId(globalSession);
    }
}
