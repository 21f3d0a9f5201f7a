/*
 * Checks that EventSubEventObject's nested lookups fall back to "" or the given default on a
 * missing or wrongly typed step, and that Tools.renderBoxedLog wraps and frames text.
 */
package com.zenbetra.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void nestedLookupsGiveEmptyOrDefaultOnMissingAndWronglyTypedSteps() throws Exception {
		EventSubEventObject event = new EventSubEventObject((JSONObject) new JSONParser()
				.parse("{\"a\":{\"b\":{\"c\":\"x\",\"n\":5}},\"s\":\"text\"}"));

		assertEquals("x", event.getString("a", "b", "c"));
		assertEquals("", event.getString("a", "missing", "c"));
		assertEquals("", event.getString("s", "b"));
		assertEquals("", event.getString("a", "b", "n"));

		assertEquals(5, event.getInt(7, "a", "b", "n"));
		assertEquals(7, event.getInt(7, "a", "b", "c"));
		assertEquals(7, event.getInt(7, "s", "n"));
	}

	@Test
	void boxedLogSplitsLongLinesAndPadsEachToTheWidth() {
		// At width 3, "abcdefg" is cut into abc, def and g. Each row is padded to 3 with one space
		// on each side, so the frame is 5 wide.
		assertEquals("╔═════╗\n"
				+ "║ abc ║\n"
				+ "║ def ║\n"
				+ "║ g   ║\n"
				+ "║ hi  ║\n"
				+ "╚═════╝", Tools.renderBoxedLog(3, "abcdefg\nhi"));
	}
}
