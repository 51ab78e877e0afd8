/*
 * Keeps an in-memory list of registered clients and releases expired ones. At startup, it also
 * makes sure the users database and its view exist. Each registration calls pruneIfDue, which lets
 * only the thread whose compareAndSet succeeds run prune. prune reads both timeouts from
 * configuration and removes every client that isExpired matches.
 */
package spaceport.personnel

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result
import spaceport.computer.memory.physical.ViewDocument

/** Keeps track of registered clients and releases expired ones. */
class ClientRegistry {
  // Thread-safe, since clients are registered and pruned from concurrent threads.
  protected static activeClients = new CopyOnWriteArrayList()

  // Minimum time (ms) between two prune sweeps.
  private static final long PRUNE_INTERVAL = 60000L

  // Fallbacks (seconds) used when the configuration has no positive value.
  private static final long DEFAULT_PROVISIONAL_TIMEOUT_SECONDS = 600L
  private static final long DEFAULT_COOKIE_EXPIRATION_SECONDS = 5184000L
  /**
   * Time in milliseconds of the last sweep; starting at 0 makes the first pruneIfDue call with a
   * wall-clock time due at once.
   */
  protected static final AtomicLong lastPrune = new AtomicLong(0L)

	/** Make sure views exist when the server first starts */
	@Alert('on initialize')
	static registerViews(Result r) {
		Command.debug('Checking for user views for ClientRegistry.')
		try {
			String users_database = ClientDocument.usersDatabase()

			// The database must exist before the view document is fetched from it.
			if (!Spaceport.main_memory_core.containsDatabase(users_database)) {
				Spaceport.main_memory_core.createDatabase(users_database)
			}

	 	return ViewDocument.get('user-views', users_database).
				setViewIfNeeded('authenticate', '''
                function (doc) {
                    emit(doc._id, { "name" : doc.fields['name'], "e-mail" : doc.fields['e-mail'] });
                }'''.stripIndent()).save()
		} catch (Exception e) { e.printStackTrace() }
	}

  protected static void registerClient(Client c) {
    Command.debug( "Registering client: ${c.user_id}" )
    activeClients.add(c)
    // Pruning rides on registration, so expired clients are released only when new ones arrive.
    pruneIfDue(System.currentTimeMillis())
  }

  /** Lifespan of provisional clients. Driven by the configuration's
   *  `http."provisional client timeout"` (seconds), default 600s. */
  static long provisionalTimeoutMillis() {
    positiveSeconds(Spaceport.config?.http?.'provisional client timeout', DEFAULT_PROVISIONAL_TIMEOUT_SECONDS) * 1000L
  }

  /** Lifespan of inactive clients. Driven by the configuration's
   *  `http."spaceport cookie expiration"` (seconds), default 60 days.
   */
  static long idleTimeoutMillis() {
    positiveSeconds(Spaceport.config?.http?.'spaceport cookie expiration', DEFAULT_COOKIE_EXPIRATION_SECONDS) * 1000L
  }

  private static long positiveSeconds(Object configured, long fallback) {
    try {
      if (configured != null) {
        // A value that cannot convert throws and is swallowed, so it falls back like a
        // non-positive value; for example, 0 or a non-number gives the default, and "300" gives
        // 300, or 300000 ms after scaling.
        long seconds = configured as Long
        if (seconds > 0) return seconds
      }
    } catch (Exception ignored) { }
    fallback
  }

  /** Run a prune sweep if at least PRUNE_INTERVAL has elapsed since the last one. */
  static void pruneIfDue(long now) {
    long last = lastPrune.get()
    // For example, last=100000 and now=150000 differ by 50000, which is under 60000, so no sweep
    // runs.
    if (now - last < PRUNE_INTERVAL) return
    if (!lastPrune.compareAndSet(last, now)) return // another thread won the sweep
    prune(now)
  }

  /** Drop expired clients and return how many were released. */
  static int prune(long now) {
    long provisionalMs = provisionalTimeoutMillis()
    long idleMs = idleTimeoutMillis()
    int before = activeClients.size()
    activeClients.removeIf { Client c -> isExpired(c, now, provisionalMs, idleMs) }
    // Concurrent registrations between the two size reads could make the difference negative, so
    // it is clamped at zero.
    int released = Math.max(0, before - activeClients.size())
    if (released > 0) Command.debug( "Released ${released} expired client(s); ${activeClients.size()} registered." )
    released
  }

  /** Expiration predicate on the Client's own state. Provisional clients expire
   *  after provisionalMs since creation, unauthenticated ones after idleMs since
   *  they were last seen; active and authenticated clients never expire. */
  protected static boolean isExpired(Client c, long now, long provisionalMs, long idleMs) {
    // Order matters: activity overrides both timeouts, and the provisional check comes before the
    // authenticated one.
    if (c.isActive()) return false                            // never expire while active
    if (c.isProvisional()) return (now - c.created) >= provisionalMs
    if (c.isAuthenticated()) return false
    return (now - c.lastSeen) >= idleMs
  }
}
