package com.valvatia;

/**
 * Configuration shared by the deployment tasks.
 */
public class BSConfig {

	/**
	 * @return the root directory named by the system property valvatia.rootDirectory
	 */
	public static String getHomedir() {
		// Null when the system property valvatia.rootDirectory is not set.
		return System.getProperty("valvatia.rootDirectory");
	}
}
