package am.ik.redis.adapter.store;

/**
 * String value.
 *
 * @param value the stored bytes
 */
public record StringValue(byte[] value) implements RedisValue {

}
