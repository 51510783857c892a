package am.ik.redis.adapter.store;

/**
 * Represents a Redis value with its type.
 * <p>
 * Use pattern matching to check the actual type:
 * <pre>{@code
 * RedisValue value = store.get(key);
 * if (value instanceof StringValue(byte[] v)) {
 *     // handle string value
 * }
 * if (value instanceof HashValue hash) {
 *     // handle hash value
 * }
 * }</pre>
 */
public sealed interface RedisValue permits StringValue, HashValue, SetValue, ZSetValue {

}
