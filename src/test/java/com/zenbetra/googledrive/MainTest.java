/*
 * Runs Main through PluginTest with no Drive account reachable. It checks that pairing answers
 * with account choices taken from the settings text and that a missing credentials file is only
 * logged. It also checks that closePlugin ends Main's thread and that a later settings message
 * replaces the choices.
 */
package com.zenbetra.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class MainTest extends PluginTest {

	@Test
	void pairsAnswersWithTheAccountChoicesAndEndsOnClosePlugin() throws Exception {
		// " alpha \n\n  beta\n" must give exactly alpha and beta: each line is trimmed and blank
		// lines are dropped.
		JSONObject pair = start(settings("/no/such/credentials.json", " alpha \n\n  beta\n"));
		assertEquals("pair", pair.get("type"));
		assertEquals(Main.PLUGIN_ID, pair.get("id"));

		JSONObject choices = next("choiceUpdate");
		assertEquals("gdAccount", choices.get("id"));
		assertEquals(List.of("alpha", "beta"), choices.get("value"));
		assertTrue(log().contains("[ERROR] The path to the credentials.json does not exist"), log());
		assertTrue(plugin.isAlive());

		tp.send("{\"type\":\"closePlugin\"}");
		// Waits up to ten seconds; the assert below fails if Main is still running.
		plugin.join(10_000);
		assertFalse(plugin.isAlive(), "Main did not end");
	}

	@Test
	void settingsMessageReplacesTheChoicesAndUnknownActionIsOnlyLogged() throws Exception {
		// An empty credentials path; the test only needs the account choices that follow.
		start(settings("", "alpha"));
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
