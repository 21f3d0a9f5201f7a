package com.zenbetra.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.TouchPortalStandIn;

/**
 * Starts Main as the jar does, against the Touch Portal stand-in on 127.0.0.1:12136.
 */
class MainTest {

	private TouchPortalStandIn tp;
	private Thread plugin;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	static JSONArray settings(String credentials, String accounts) {
		JSONArray settings = new JSONArray();
		settings.add(new JSONObject(java.util.Map.of("Google Developers Credentials JSON file", credentials)));
		settings.add(new JSONObject(java.util.Map.of("Google Accounts", accounts)));
		settings.add(new JSONObject(java.util.Map.of("Enable Extended logging", "Off")));
		return settings;
	}

	/** Starts the stand-in and Main; returns the plugin's pair message. */
	JSONObject start(JSONArray settings) throws Exception {
		System.setOut(new PrintStream(log, true));
		tp = new TouchPortalStandIn(settings);
		plugin = new Thread(() -> Main.main(new String[0]));
		plugin.start();
		return next();
	}

	/** The next message that the plugin sends. */
	JSONObject next() throws Exception {
		String line = tp.received.poll(60, TimeUnit.SECONDS);
		assertNotNull(line, "the plugin sent nothing");
		return (JSONObject) new JSONParser().parse(line);
	}

	/** Skips the plugin's messages up to the first of that type. */
	JSONObject next(String type) throws Exception {
		JSONObject msg;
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
		if (plugin.isAlive()) {
			tp.send("{\"type\":\"closePlugin\"}");
			plugin.join(10_000);
		}
		tp.close();
		System.setOut(stdout);
	}

	@Test
	void pairsAnswersWithTheAccountChoicesAndEndsOnClosePlugin() throws Exception {
		JSONObject pair = start(settings("/no/such/credentials.json", " work \n\n  home\n"));
		assertEquals("pair", pair.get("type"));
		assertEquals(Main.PLUGIN_ID, pair.get("id"));

		JSONObject choices = next("choiceUpdate");
		assertEquals("gdAccount", choices.get("id"));
		assertEquals(List.of("work", "home"), choices.get("value"));
		assertTrue(log().contains("[ERROR] The path to the credentials.json does not exist"), log());
		assertTrue(plugin.isAlive());

		tp.send("{\"type\":\"closePlugin\"}");
		plugin.join(10_000);
		assertFalse(plugin.isAlive(), "Main did not end");
	}

	@Test
	void settingsMessageReplacesTheChoicesAndUnknownActionIsOnlyLogged() throws Exception {
		start(settings("", "work"));
		next("choiceUpdate");

		tp.send("{\"type\":\"action\",\"actionId\":\"tpGoogleDriveAction999\",\"data\":[]}");
		JSONObject update = new JSONObject();
		update.put("type", "settings");
		update.put("values", settings("", "a\nb"));
		tp.send(update.toJSONString());

		// Messages are handled in order, so anything the unknown action sent would come first.
		JSONObject choices = next();
		assertEquals("choiceUpdate", choices.get("type"));
		assertEquals(List.of("a", "b"), choices.get("value"));
		assertTrue(log().contains("[WARN] Unknown action triggered"), log());
	}
}
