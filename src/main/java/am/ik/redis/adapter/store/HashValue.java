package am.ik.redis.adapter.store;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Hash value.
 *
 * @param fields field name to value
 */
public record HashValue(Map<ByteBuffer, byte[]> fields) implements RedisValue {

}
