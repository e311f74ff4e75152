package cydarex.jrun.session;

/**
 * Stands for one session id in the service: it holds the session while it
 * is in memory, or knows that it is swapped out and brings it back through
 * the service. It also watches the session's expiry through the service's
 * scheduler and invalidates it once it has been idle too long.
 */
public class SessionHolder implements Runnable {
    static final int IN_MEMORY = 1;
    static final int SWAPPED = 2;
    static final int INVALID = 3;
    /** Saved for a restart or dropped: the service no longer keeps it. */
    static final int RELEASED = 4;

    private JRunSessionService service;
    private String id;
    private JRunSession session;
    private int state = IN_MEMORY;
    private int lruId = -1;
    private long lastAccessTime = System.currentTimeMillis();
    private long inactiveMs;
    /** The earliest expiry check scheduled and not yet run; 0 when none is. */
    private long pending;

    public SessionHolder(JRunSessionService service, String id) {
        this.service = service;
        this.id = id;
        session = new JRunSession(service, id, this);
    }

    public SessionHolder(JRunSessionService service, JRunSession session) {
        this.service = service;
        this.id = session.getId();
        this.session = session;
    }

    public String getSessionID() {
        return id;
    }

    /**
     * The session, brought back from storage first when it is swapped out;
     * null when that fails or the session is no longer kept.
     */
    public synchronized JRunSession getSession() {
        if (state == SWAPPED) {
            session = service.retrieve(this, id);
            if (session == null) return null;
            state = IN_MEMORY;
            service.updateInMemoryCount(1);
        }
        return state == IN_MEMORY ? session : null;
    }

    public synchronized void setState(int state) {
        this.state = state;
        if (state == SWAPPED) session = null;
    }

    public boolean isInMemory() {
        return state == IN_MEMORY;
    }

    public boolean isSwapped() {
        return state == SWAPPED;
    }

    public int getLRUID() {
        return lruId;
    }

    public void setLRUID(int lruId) {
        this.lruId = lruId;
    }

    /**
     * Records a use of the session, which also makes it the most recently
     * used of the resident ones.
     */
    public synchronized void setLastAccessTime(long time) {
        lastAccessTime = time;
        service.setMostRecentlyUsed(lruId);
    }

    /**
     * Expires the session once it has been idle <var>inactiveMs</var>; a
     * negative time means never.
     */
    public synchronized void reschedule(long inactiveMs) {
        this.inactiveMs = inactiveMs;
        long deadline = lastAccessTime + inactiveMs;
        if (inactiveMs >= 0 && (pending == 0 || deadline < pending)) {
            pending = deadline;
            service.getScheduler().schedule(this, deadline);
        }
    }

    public synchronized void invalidate() {
        state = INVALID;
    }

    /**
     * Invalidates an idle session, or waits again for its new deadline.
     */
    public void run() {
        JRunSession expired = null;
        synchronized (this) {
            pending = 0;
            if (state != IN_MEMORY && state != SWAPPED) return;
            if (System.currentTimeMillis() < lastAccessTime + inactiveMs) {
                reschedule(inactiveMs);
                return;
            }
            expired = getSession();
        }
        if (expired != null) expired.invalidate();
    }
}
