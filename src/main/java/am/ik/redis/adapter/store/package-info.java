@NullMarked
package am.ik.redis.adapter.store;

import org.jspecify.annotations.NullMarked;
