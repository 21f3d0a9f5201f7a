package com.zenbetra.googledrive;

/**
 * Tells which operating system the plugin runs on.
 */
public class OS {

	public static boolean isLinuxOs() {
		// Case is ignored, so "Linux" matches; a missing os.name gives false.
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}
}
