/*
 * Exercises the in-memory store against a clock fixed at epoch second NOW. A listener registered
 * in the constructor records every expired and deleted event in a list. Each test drives the store
 * through public calls and checks return counts, stored values and the exact events raised, which
 * pins down which paths report expiry and which report deletion.
 */
package am.ik.redis.adapter.store;

import java.nio.ByteBuffer;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InMemoryKeyValueStoreTest {

	/**
	 * Epoch seconds; the clock reads NOW * 1000 milliseconds, the value the expiry check compares
	 * against.
	 */
	static final long NOW = 1_700_000_000L;

	final KeyValueStore store = new InMemoryKeyValueStore(Clock.fixed(Instant.ofEpochSecond(NOW), ZoneOffset.UTC));

	/**
	 * JUnit creates a new instance per test, so each test starts with an empty event list.
	 */
	final List<String> events = new ArrayList<>();

	InMemoryKeyValueStoreTest() {
		store.addKeyEventListener(new KeyEventListener() {
			@Override
			public void onExpired(byte[] key) {
				events.add("expired " + new String(key));
			}

			@Override
			public void onDeleted(byte[] key) {
				events.add("deleted " + new String(key));
			}
		});
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	void getAndExistsFindKeysByContent() {
		assertNull(store.get(b("k")));
		store.sadd(b("k"), List.of(b("m")));
		assertTrue(store.exists(b("k")));
		assertTrue(((SetValue) store.get(b("k"))).members().contains(ByteBuffer.wrap(b("m"))));
	}

	@Test
	void appendCreatesThenAppends() {
		assertEquals(2, store.append(b("k"), b("ab")));
		assertEquals(3, store.append(b("k"), b("c")));
		assertArrayEquals(b("abc"), ((StringValue) store.get(b("k"))).value());
	}

	@Test
	void hsetCountsOnlyNewFields() {
		assertEquals(1, store.hset(b("h"), Map.of(b("f"), b("1"))));
		// "f" already exists and is overwritten, so only "g" counts, giving 1.
		assertEquals(1, store.hset(b("h"), Map.of(b("f"), b("2"), b("g"), b("3"))));
		assertArrayEquals(b("2"), ((HashValue) store.get(b("h"))).fields().get(ByteBuffer.wrap(b("f"))));
	}

	@Test
	void saddAndSremRemoveKeyOnceEmpty() {
		assertEquals(0, store.srem(b("s"), List.of(b("a"))));
		assertEquals(2, store.sadd(b("s"), List.of(b("a"), b("b"))));
		// "a" is already a member, so only "c" is added.
		assertEquals(1, store.sadd(b("s"), List.of(b("a"), b("c"))));
		// "x" is absent, so only "a" is removed and the set still holds "b" and "c".
		assertEquals(1, store.srem(b("s"), List.of(b("a"), b("x"))));
		assertEquals(2, store.srem(b("s"), List.of(b("b"), b("c"))));
		assertFalse(store.exists(b("s")));
		// Only the srem that empties the set raises an event.
		assertEquals(List.of("deleted s"), events);
	}

	@Test
	void zaddUpdatesScoresAndZremRemovesKeyOnceEmpty() {
		assertEquals(1, store.zadd(b("z"), Map.of(b("a"), 1.0)));
		// "a" gets the new score 2.0 but is not counted; only "b" is new.
		assertEquals(1, store.zadd(b("z"), Map.of(b("a"), 2.0, b("b"), 3.0)));
		assertEquals(2.0, ((ZSetValue) store.get(b("z"))).scores().get(ByteBuffer.wrap(b("a"))));
		assertEquals(2, store.zrem(b("z"), List.of(b("a"), b("b"))));
		assertFalse(store.exists(b("z")));
	}

	@Test
	void wrongTypeThrowsAndLeavesKey() {
		store.append(b("k"), b("v"));
		assertThrows(TypeMismatchException.class, () -> store.hset(b("k"), Map.of(b("f"), b("v"))));
		// typed checks the type before anything is removed, so zrem on a string key throws too.
		assertThrows(TypeMismatchException.class, () -> store.zrem(b("k"), List.of(b("v"))));
		store.sadd(b("s"), List.of(b("m")));
		assertThrows(TypeMismatchException.class, () -> store.append(b("s"), b("v")));
		assertArrayEquals(b("v"), ((StringValue) store.get(b("k"))).value());
		assertInstanceOf(SetValue.class, store.get(b("s")));
	}

	@Test
	void deleteRemovesKeyAndExpiry() {
		store.append(b("k"), b("v"));
		store.expireAt(b("k"), NOW + 10);
		assertTrue(store.delete(b("k")));
		assertFalse(store.delete(b("k")));
		store.append(b("k"), b("v"));
		// Re-creating the key shows that delete also removed the old expiry.
		assertNull(store.getExpireAt(b("k")));
		assertEquals(List.of("deleted k"), events);
	}

	@Test
	void renameMovesValueAndExpiry() {
		assertFalse(store.rename(b("a"), b("b")));
		store.append(b("a"), b("v"));
		store.expireAt(b("a"), NOW + 10);
		store.sadd(b("b"), List.of(b("m")));
		// The string replaces the destination set and takes over the source's expiry.
		assertTrue(store.rename(b("a"), b("b")));
		assertFalse(store.exists(b("a")));
		assertInstanceOf(StringValue.class, store.get(b("b")));
		assertEquals(NOW + 10, store.getExpireAt(b("b")));
	}

	@Test
	void expiryRemovesKeyOnceItsTimeIsPast() {
		assertFalse(store.expireAt(b("k"), NOW));
		store.append(b("k"), b("v"));
		assertTrue(store.expireAt(b("k"), NOW + 10));
		assertTrue(store.persist(b("k")));
		assertFalse(store.persist(b("k")));
		assertNull(store.getExpireAt(b("k")));
		// An expiry equal to the current second keeps the key; one second earlier expires it on
		// the next get.
		store.expireAt(b("k"), NOW);
		assertTrue(store.exists(b("k")));
		store.expireAt(b("k"), NOW - 1);
		assertNull(store.get(b("k")));
		// get already dropped the key as expired, so delete finds nothing and raises no deletion
		// event.
		assertFalse(store.delete(b("k")));
		assertEquals(List.of("expired k"), events);
	}

	@Test
	void closeReleasesValuesAndListeners() {
		store.append(b("k"), b("v"));
		store.close();
		// close cleared the values, so there is nothing to delete.
		assertFalse(store.delete(b("k")));
		store.append(b("k"), b("v"));
		store.delete(b("k"));
		// No events, because close also removed the listener.
		assertTrue(events.isEmpty());
	}

}
