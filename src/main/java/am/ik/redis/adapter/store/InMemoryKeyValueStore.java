/*
 * Keeps Redis-style string, hash, set and sorted-set values in a map keyed by content-compared
 * copies of the key bytes, with a second map of expiry times in epoch seconds. Every read goes
 * through get, which drops a key whose expiry has passed and tells listeners it expired, so
 * exists, typed, delete and rename all see expired keys as absent. Type-checked access comes from
 * typed and orCreate. Collection writers change the stored container in place, and removals delete
 * the key once its collection is empty.
 */
package am.ik.redis.adapter.store;

import java.nio.ByteBuffer;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * {@link KeyValueStore} that holds its keys in memory. Keys, fields and members are kept
 * as {@link ByteBuffer} copies so that they compare by content. Expired keys are removed
 * when they are next touched.
 */
public class InMemoryKeyValueStore implements KeyValueStore {

	private final Clock clock;

	/**
	 * A key is present only while it has an entry here.
	 */
	private final Map<ByteBuffer, RedisValue> values = new HashMap<>();

	/**
	 * Expiry per key in epoch seconds, not milliseconds; a key with no entry here never expires.
	 */
	private final Map<ByteBuffer, Long> expiries = new HashMap<>();

	/**
	 * Called in registration order on expiry and on deletion.
	 */
	private final List<KeyEventListener> listeners = new ArrayList<>();

	public InMemoryKeyValueStore(Clock clock) {
		this.clock = clock;
	}

	@Override
	public long currentTimeMillis() {
		return this.clock.millis();
	}

	@Override
	public @Nullable RedisValue get(byte[] key) {
		ByteBuffer k = wrap(key);
		Long expireAt = this.expiries.get(k);
		// Expiry is in seconds and the clock in milliseconds, so a key lives through its whole
		// expiry second. With expireAt 1700000000, a clock at 1700000000000 ms keeps the key and
		// only 1700000000001 ms drops it.
		if (expireAt != null && currentTimeMillis() > expireAt * 1000) {
			this.values.remove(k);
			this.expiries.remove(k);
			this.listeners.forEach(listener -> listener.onExpired(key));
		}
		// Gives null after the removal above, just as for a key never set.
		return this.values.get(k);
	}

	@Override
	public boolean exists(byte[] key) {
		return get(key) != null;
	}

	@Override
	public int append(byte[] key, byte[] value) {
		StringValue current = typed(key, StringValue.class);
		// A missing key starts from no bytes, so appending "ab" then "c" returns 2 then 3. Any
		// existing expiry stays, since only the values map is replaced.
		byte[] old = (current != null) ? current.value() : new byte[0];
		byte[] bytes = ByteBuffer.allocate(old.length + value.length).put(old).put(value).array();
		this.values.put(wrap(key), new StringValue(bytes));
		return bytes.length;
	}

	@Override
	public int hset(byte[] key, Map<byte[], byte[]> fieldValues) {
		// Counts only new fields; overwritten fields are updated in place and not counted.
		return putAll(orCreate(key, HashValue.class, new HashValue(new HashMap<>())).fields(), fieldValues);
	}

	@Override
	public int sadd(byte[] key, List<byte[]> members) {
		SetValue set = orCreate(key, SetValue.class, new SetValue(new HashSet<>()));
		int added = 0;
		for (byte[] member : members) {
			// Set.add returns false for a member already present, so duplicates, even within one
			// call, are not counted.
			if (set.members().add(wrap(member))) {
				added++;
			}
		}
		return added;
	}

	@Override
	public int srem(byte[] key, List<byte[]> members) {
		SetValue set = typed(key, SetValue.class);
		return (set != null) ? removeAll(key, set.members(), members) : 0;
	}

	@Override
	public int zadd(byte[] key, Map<byte[], Double> memberScores) {
		return putAll(orCreate(key, ZSetValue.class, new ZSetValue(new HashMap<>())).scores(), memberScores);
	}

	@Override
	public int zrem(byte[] key, List<byte[]> members) {
		ZSetValue zset = typed(key, ZSetValue.class);
		return (zset != null) ? removeAll(key, zset.scores().keySet(), members) : 0;
	}

	@Override
	public boolean delete(byte[] key) {
		get(key);
		ByteBuffer k = wrap(key);
		this.expiries.remove(k);
		if (this.values.remove(k) == null) {
			return false;
		}
		this.listeners.forEach(listener -> listener.onDeleted(key));
		return true;
	}

	@Override
	public boolean rename(byte[] key, byte[] newKey) {
		if (get(key) == null) {
			return false;
		}
		// an expired destination is reported as expired before it is replaced
		get(newKey);
		ByteBuffer from = wrap(key);
		ByteBuffer to = wrap(newKey);
		// The source's expiry moves with the value and any expiry the destination had is dropped,
		// so the destination ends with the source's expiry or none.
		Long expireAt = this.expiries.remove(from);
		this.values.put(to, this.values.remove(from));
		this.expiries.remove(to);
		if (expireAt != null) {
			this.expiries.put(to, expireAt);
		}
		return true;
	}

	@Override
	public boolean expireAt(byte[] key, long epochSeconds) {
		if (!exists(key)) {
			return false;
		}
		// Overwrites any earlier expiry for the key.
		this.expiries.put(wrap(key), epochSeconds);
		return true;
	}

	@Override
	public boolean persist(byte[] key) {
		// True only when the key exists and had an expiry to remove.
		return exists(key) && this.expiries.remove(wrap(key)) != null;
	}

	@Override
	public @Nullable Long getExpireAt(byte[] key) {
		return exists(key) ? this.expiries.get(wrap(key)) : null;
	}

	@Override
	public void addKeyEventListener(KeyEventListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void close() {
		// Listeners are cleared too, so later changes raise no events; the store stays usable.
		this.values.clear();
		this.expiries.clear();
		this.listeners.clear();
	}

	private <T extends RedisValue> @Nullable T typed(byte[] key, Class<T> type) {
		RedisValue value = get(key);
		if (value != null && !type.isInstance(value)) {
			// Thrown before any write, so a mismatched call leaves the key unchanged.
			throw new TypeMismatchException("WRONGTYPE Operation against a key holding the wrong kind of value");
		}
		// Class.cast passes null through, so a missing key yields null.
		return type.cast(value);
	}

	private <T extends RedisValue> T orCreate(byte[] key, Class<T> type, T empty) {
		T value = typed(key, type);
		if (value != null) {
			return value;
		}
		// The same container is stored and returned, so the caller's in-place writes land in the
		// store.
		this.values.put(wrap(key), empty);
		return empty;
	}

	private int removeAll(byte[] key, Collection<ByteBuffer> from, List<byte[]> members) {
		int removed = 0;
		for (byte[] member : members) {
			if (from.remove(wrap(member))) {
				removed++;
			}
		}
		// An emptied set or sorted set is deleted, which also drops its expiry and raises
		// onDeleted.
		if (from.isEmpty()) {
			delete(key);
		}
		return removed;
	}

	private static <V> int putAll(Map<ByteBuffer, V> into, Map<byte[], V> entries) {
		int added = 0;
		for (Map.Entry<byte[], V> entry : entries.entrySet()) {
			// Map.put returns null when the key was absent, so only new entries are counted.
			if (into.put(wrap(entry.getKey()), entry.getValue()) == null) {
				added++;
			}
		}
		return added;
	}

	private static ByteBuffer wrap(byte[] bytes) {
		// Cloning stops later changes to the caller's array from altering stored keys; ByteBuffer
		// equality and hashing use the remaining bytes.
		return ByteBuffer.wrap(bytes.clone());
	}

}
