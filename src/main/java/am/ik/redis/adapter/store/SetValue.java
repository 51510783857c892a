package am.ik.redis.adapter.store;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Set value.
 *
 * @param members the members of the set
 */
public record SetValue(Set<ByteBuffer> members) implements RedisValue {

}
