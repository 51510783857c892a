package am.ik.redis.adapter.store;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Sorted set value.
 *
 * @param scores member to score
 */
public record ZSetValue(Map<ByteBuffer, Double> scores) implements RedisValue {

}
