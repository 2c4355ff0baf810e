package com.valvatia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns an obscured value, the Base64 of its UTF-8 bytes, back into plain text.
 */
public class SimpleObscureHandler {

	/**
	 * @param obscured the Base64 of the value
	 * @return the plain value
	 * @throws IllegalArgumentException if obscured is not Base64
	 */
	public String unobscure(String obscured) {
		// Bytes that are not valid UTF-8 become replacement characters, not an error.
		return new String(Base64.getDecoder().decode(obscured), StandardCharsets.UTF_8);
	}
}
