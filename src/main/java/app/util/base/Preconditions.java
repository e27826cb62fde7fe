/*
 * Guards that throw on bad input and otherwise return the argument unchanged, so a call can wrap
 * an expression.
 */
package app.util.base;

public final class Preconditions {
	public static int checkNonNegative(int value) {
		if (value < 0) {
			throw new IllegalArgumentException();
		}
		return value;
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	/**
	 * A null message becomes the text "null" in the exception.
	 */
	public static <T> T checkNotNullWithMessage(T reference, Object errorMessage) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}
}
