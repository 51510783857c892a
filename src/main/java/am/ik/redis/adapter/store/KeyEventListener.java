package am.ik.redis.adapter.store;

/**
 * Listener for key lifecycle events triggered by the store itself
 * (e.g. TTL expiry).
 * <p>
 * Implementations may publish keyspace notifications, drop related client state, etc.
 */
public interface KeyEventListener {

	/**
	 * Called after a key has been auto-deleted because its TTL elapsed.
	 * @param key the raw bytes of the expired key
	 */
	default void onExpired(byte[] key) {
	}

	/**
	 * Called after a key has been deleted.
	 * @param key the raw bytes of the deleted key
	 */
	default void onDeleted(byte[] key) {
	}

}
