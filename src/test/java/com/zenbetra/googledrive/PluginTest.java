package com.zenbetra.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;

import standin.TouchPortalStandIn;

/**
 * Starts Main as the jar does, against the Touch Portal stand-in on 127.0.0.1:12136.
 */
abstract class PluginTest {

	TouchPortalStandIn tp;
	Thread plugin;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * Kept so stop() can restore it, since start() sends System.out to the log buffer.
	 */
	private final PrintStream stdout = System.out;

	static JSONArray settings(String credentials, String accounts) {
		JSONArray settings = new JSONArray();
		settings.add(new JSONObject(Map.of("Google Developers Credentials JSON file", credentials)));
		settings.add(new JSONObject(Map.of("Google Accounts", accounts)));
		settings.add(new JSONObject(Map.of("Enable Extended logging", "Off")));
		return settings;
	}

	/** Starts the stand-in and Main; returns the plugin's pair message. */
	JSONObject start(JSONArray settings) throws Exception {
		// Redirected before Main starts, so every log line lands in the buffer; autoflush is on.
		System.setOut(new PrintStream(log, true));
		tp = new TouchPortalStandIn(settings);
		// Main runs on its own thread so the test can talk to it meanwhile and see it end.
		plugin = new Thread(() -> Main.main(new String[0]));
		plugin.start();
		return next();
	}

	/** The next message that the plugin sends. */
	JSONObject next() throws Exception {
		// Waits at most 60 seconds; nothing by then fails the test.
		String line = tp.received.poll(60, TimeUnit.SECONDS);
		assertNotNull(line, "the plugin sent nothing");
		return (JSONObject) new JSONParser().parse(line);
	}

	/** Skips the plugin's messages up to the first of that type. */
	JSONObject next(String type) throws Exception {
		JSONObject msg;
		// Messages of other types are dropped, not kept for later calls.
		do {
			msg = next();
		} while (!type.equals(msg.get("type")));
		return msg;
	}

	String log() {
		return log.toString();
	}

	@AfterEach
	void stop() throws Exception {
		// A running plugin is asked to close; join waits at most ten seconds.
		if (plugin.isAlive()) {
			tp.send("{\"type\":\"closePlugin\"}");
			plugin.join(10_000);
		}
		tp.close();
		System.setOut(stdout);
	}
}
