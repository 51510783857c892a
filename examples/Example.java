/*
 * Demonstrates the in-memory store on the system UTC clock. It registers a listener that prints
 * deleted keys, then appends to a string and reads it back, writes a hash and a set, and deletes
 * the hash, printing each result.
 */
import java.time.Clock;
import java.util.List;
import java.util.Map;

import am.ik.redis.adapter.store.InMemoryKeyValueStore;
import am.ik.redis.adapter.store.KeyEventListener;
import am.ik.redis.adapter.store.KeyValueStore;
import am.ik.redis.adapter.store.StringValue;

class Example {

	public static void main(String[] args) {
		// Try-with-resources calls close on exit, which clears all values, expiries and listeners.
		try (KeyValueStore store = new InMemoryKeyValueStore(Clock.systemUTC())) {
			store.addKeyEventListener(new KeyEventListener() {
				@Override
				public void onDeleted(byte[] key) {
					System.out.println("deleted " + new String(key));
				}
			});
			// Prints 5, the total length of the string after appending to a missing key.
			System.out.println("append -> " + store.append("greeting".getBytes(), "hello".getBytes()));
			if (store.get("greeting".getBytes()) instanceof StringValue value) {
				System.out.println("get -> " + new String(value.value()));
			}
			System.out.println("hset -> " + store.hset("user".getBytes(), Map.of("name".getBytes(), "ann".getBytes())));
			System.out.println("sadd -> " + store.sadd("tags".getBytes(), List.of("a".getBytes(), "b".getBytes())));
			// The listener prints "deleted user" from inside delete, so it appears before "delete
			// -> true".
			System.out.println("delete -> " + store.delete("user".getBytes()));
		}
	}

}
