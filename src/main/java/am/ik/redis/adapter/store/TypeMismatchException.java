package am.ik.redis.adapter.store;

/**
 * Exception thrown when operating on a key with the wrong type.
 */
public final class TypeMismatchException extends RuntimeException {

	/**
	 * Unchecked, so store methods can throw it without declaring it and callers decide whether to
	 * catch it.
	 */
	public TypeMismatchException(String message) {
		super(message);
	}

}
