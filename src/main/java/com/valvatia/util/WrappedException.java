package com.valvatia.util;

/**
 * Unchecked exception that carries a checked one.
 */
public class WrappedException extends RuntimeException {

	/**
	 * getCause returns the wrapped exception; the message is the cause's toString.
	 */
	public WrappedException(Throwable cause) {
		super(cause);
	}
}
