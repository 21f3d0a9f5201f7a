package com.zenbetra.googledrive.TouchPortal;

/**
 * Singleton that writes the plugin's log lines, each with its level, to standard output.
 */
public class Logger {

	/**
	 * Made eagerly when the class loads, so get() needs no locking.
	 */
	private static final Logger instance = new Logger();

	// Extended lines only show while this is on (the "Enable Extended logging" setting).
	private volatile boolean extensiveLogging = false;

	private Logger() {}

	public static Logger get() {
		return instance;
	}

	public void setExtensiveLogging(boolean extensiveLogging) {
		this.extensiveLogging = extensiveLogging;
	}

	public void log(String text) {
		log(text, false);
	}

	/**
	 * An extended line (extended is true) is only written while extensive logging is on.
	 */
	public void log(String text, boolean extended) {
		// Plain lines always print as INFO; extended ones print as DEBUG.
		if (!extended || extensiveLogging) {
			write(extended ? "DEBUG" : "INFO", text);
		}
	}

	/**
	 * Warnings and errors ignore the extended setting and always print.
	 */
	public void logWarn(String text) {
		write("WARN", text);
	}

	public void logError(String text) {
		write("ERROR", text);
	}

	private void write(String level, String text) {
		// System.out is looked up on each line, so a redirected output is followed.
		System.out.println("[" + level + "] " + text);
	}
}
