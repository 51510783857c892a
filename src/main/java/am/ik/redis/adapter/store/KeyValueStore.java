package am.ik.redis.adapter.store;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Simple key-value store interface for Redis commands.
 */
public interface KeyValueStore extends AutoCloseable {

	/**
	 * Returns the current time in milliseconds used by this store.
	 * <p>
	 * All TTL-related operations use this clock.
	 */
	long currentTimeMillis();

	/**
	 * Gets the value for the given key.
	 * @param key the raw key bytes
	 * @return the value of any type, or null if the key does not exist
	 */
	@Nullable
	RedisValue get(byte[] key);

	/**
	 * Checks if a key exists (in any type).
	 * @param key the raw key bytes
	 * @return true if the key exists
	 */
	boolean exists(byte[] key);

	/**
	 * Appends a value to the string at the given key (Redis APPEND).
	 * <p>
	 * If the key does not exist, it is created with the value as-is (no prefix).
	 * If the key holds a non-string value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param value the bytes to append
	 * @return the new length of the string
	 */
	int append(byte[] key, byte[] value);

	/**
	 * Sets field-value pairs in a hash (Redis HSET).
	 * <p>
	 * Creates the hash if the key does not exist. Updates existing fields.
	 * If the key holds a non-hash value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param fieldValues map of field names to values
	 * @return the number of fields that were newly added (not updated)
	 */
	int hset(byte[] key, Map<byte[], byte[]> fieldValues);

	/**
	 * Adds members to a set (Redis SADD).
	 * <p>
	 * Creates the set if the key does not exist.
	 * If the key holds a non-set value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param members the members to add
	 * @return the number of members that were actually added (not already present)
	 */
	int sadd(byte[] key, List<byte[]> members);

	/**
	 * Removes members from a set (Redis SREM).
	 * <p>
	 * If the key holds a non-set value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param members the members to remove
	 * @return the number of members removed
	 */
	int srem(byte[] key, List<byte[]> members);

	/**
	 * Adds members with scores to a sorted set (Redis ZADD).
	 * <p>
	 * Creates the sorted set if the key does not exist.
	 * If the key holds a non-zset value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param memberScores map of member to score
	 * @return the number of members that were newly added (not updated)
	 */
	int zadd(byte[] key, Map<byte[], Double> memberScores);

	/**
	 * Removes members from a sorted set (Redis ZREM).
	 * <p>
	 * If the key holds a non-zset value, throws {@link TypeMismatchException}.
	 * @param key the raw key bytes
	 * @param members the members to remove
	 * @return the number of members removed
	 */
	int zrem(byte[] key, List<byte[]> members);

	/**
	 * Deletes a key (of any type). Also removes any TTL associated with the key.
	 * @param key the raw key bytes
	 * @return true if the key existed and was deleted
	 */
	boolean delete(byte[] key);

	/**
	 * Renames a key of any type (Redis RENAME).
	 * @param key the raw source key bytes
	 * @param newKey the raw destination key bytes
	 * @return true if the source key existed and was renamed; false if the source did
	 * not exist
	 */
	boolean rename(byte[] key, byte[] newKey);

	/**
	 * Sets an absolute expiration time for a key.
	 * @param key the raw key bytes
	 * @param epochSeconds the expiration time as epoch seconds
	 * @return true if the key exists and the expiration was set
	 */
	boolean expireAt(byte[] key, long epochSeconds);

	/**
	 * Removes the expiration time from a key (PERSIST).
	 * @param key the raw key bytes
	 * @return true if the key existed and had an expiration that was removed
	 */
	boolean persist(byte[] key);

	/**
	 * Returns the expiration time for a key as epoch seconds.
	 * @param key the raw key bytes
	 * @return the expiration time as epoch seconds if set, otherwise null
	 */
	@Nullable
	Long getExpireAt(byte[] key);

	/**
	 * Registers a listener for key lifecycle events.
	 * @param listener the listener to register
	 */
	void addKeyEventListener(KeyEventListener listener);

	/**
	 * Overrides AutoCloseable.close without its throws Exception clause, so callers using
	 * try-with-resources on a KeyValueStore need not catch a checked exception. Each store holds
	 * its own clock, values and registered listeners, so closing it is the point where an
	 * implementation can release them. Keys and values here are raw byte arrays, and Java arrays
	 * compare by identity rather than content, so any map keyed on byte[] (as in hset and zadd)
	 * only finds an entry when the same array instance is passed back. Expiry is set through
	 * expireAt and read through getExpireAt in epoch seconds, while currentTimeMillis reports
	 * milliseconds; comparing the two needs a conversion, for example 1,700,000,000 seconds equals
	 * 1,700,000,000,000 milliseconds. Removing a key fires onDeleted on registered listeners, and
	 * TTL elapse fires onExpired instead.
	 */
	@Override
	void close();

}
