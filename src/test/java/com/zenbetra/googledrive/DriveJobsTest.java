/*
 * A DriveStandIn server with the accounts work, home and rules runs for the whole class, and its
 * URL reaches the plugin through the googledrive.rootUrl system property. Each test pairs Main
 * through PluginTest, sends action messages as Touch Portal would and reads the plugin's replies.
 * Because actions are handled in order, a File Exists callback serves as a barrier before the test
 * reads the server's paths() or content(). The last two tests skip the messages and call
 * GoogleDriveAccount and GoogleDriveTools directly on the rules drive.
 */
package com.zenbetra.googledrive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DriveStandIn;

/**
 * The Drive jobs through Main, as Touch Portal drives them, against the Drive and sign-in stand-ins.
 */
class DriveJobsTest extends PluginTest {

	static DriveStandIn drive;
	static String credentials;
	@TempDir
	static Path dir;

	@BeforeAll
	static void startDrive() throws Exception {
		// Port 0 lets the system pick a free port. Each named account gets its own sign-in token
		// and an empty drive; the tokens folder is relative to the working directory.
		drive = new DriveStandIn(0, new File("tokens"), "work", "home", "rules");
		// This is set before any test starts Main, so all of the plugin's Drive calls go to this
		// server.
		System.setProperty("googledrive.rootUrl", drive.rootUrl());
		Path file = dir.resolve("credentials.json");
		// Written once for the class, in the installed-application shape with client_id,
		// client_secret and redirect_uris, so the plugin's sign-in can read it.
		Files.writeString(file, "{\"installed\":{\"client_id\":\"id\",\"client_secret\":\"secret\","
				+ "\"redirect_uris\":[\"http://localhost\"]}}");
		credentials = file.toString();
	}

	@AfterAll
	static void stopDrive() {
		drive.stop();
	}

	/** Starts the plugin with the accounts work and home; returns its messages up to the first choice list. */
	List<JSONObject> pair() throws Exception {
		// The accounts setting lists work and home, one per line.
		start(settings(credentials, "work\nhome"));
		List<JSONObject> messages = new ArrayList<>();
		do {
			messages.add(next());
		} while (!"choiceUpdate".equals(messages.get(messages.size() - 1).get("type")));
		return messages;
	}

	/** Triggers an action; data holds id, value pairs after gdAccount. */
	void action(String actionId, String refId, String account, String... data) throws Exception {
		JSONArray values = new JSONArray();
		values.add(new JSONObject(Map.of("id", "gdAccount", "value", account)));
		// data is read two at a time, as id then value. For example ("gdFolderPath", "/Reports")
		// adds one entry after gdAccount, and an odd count would run past the array.
		for (int i = 0; i < data.length; i += 2) {
			values.add(new JSONObject(Map.of("id", data[i], "value", data[i + 1])));
		}
		JSONObject msg = new JSONObject(Map.of("type", "action", "actionId", actionId, "data", values));
		// refId is set only when the test wants a callback; TouchPortalCommunicator sends such
		// actions to onActionToValueMsgReceived.
		if (refId != null) {
			msg.put("refId", refId);
		}
		tp.send(msg.toJSONString());
	}

	/** File Exists (006); as actions run in order, the ones before it are done when it answers. */
	String exists(String account, String path) throws Exception {
		action("tpGoogleDriveAction006", "exists", account, "gdFileFolderPath", path);
		return (String) next("callback").get("value");
	}

	Path localFile(String name, byte[] content) throws Exception {
		// createDirectories does nothing when the folder exists, so every local file shares the
		// folder "local".
		return Files.write(Files.createDirectories(dir.resolve("local")).resolve(name), content);
	}

	void upload(Path file, String folder) throws Exception {
		// Uploads send no refId and get no reply, so tests follow them with exists() before
		// checking the server.
		action("tpGoogleDriveAction001", null, "work", "gdUploadFile", file.toString(), "gdFolders", folder);
	}

	Map<String, String> states(String account) throws Exception {
		action("tpGoogleDriveAction005", null, account);
		Map<String, String> states = new HashMap<>();
		// Exactly ten stateUpdate messages are read and keyed by state id; anything else in
		// between is skipped by next(type).
		for (int i = 0; i < 10; i++) {
			JSONObject update = next("stateUpdate");
			states.put((String) update.get("id"), (String) update.get("value"));
		}
		return states;
	}

	@Test
	void pairingCreatesEachAccountsStatesAndTheAccountChoices() throws Exception {
		List<JSONObject> messages = pair();
		Map<Object, Object> states = new HashMap<>();
		for (JSONObject msg : messages) {
			if ("createState".equals(msg.get("type"))) {
				states.put(msg.get("id"), msg.get("defaultValue"));
			}
		}
		// Counts distinct createState ids across both accounts; an id sent twice would count once
		// because states is a map.
		assertEquals(24, states.size(), states.toString());
		for (String id : List.of("work", "home")) {
			assertEquals(id, states.get("accountName_" + id));
			assertEquals(id + "@example.com", states.get("accountemail_" + id));
			// 15L << 30 is 16106127360 bytes, the server's 15 GiB limit, so the GB state reads
			// "15.00".
			assertEquals(String.valueOf(15L << 30), states.get(GoogleDriveStats.STATS_ID_SPACE_MAX + id));
			assertEquals("15.00", states.get(GoogleDriveStats.STATS_ID_SPACE_MAX_GB + id));
			// The photo, as base64 of the stand-in's PNG
			assertTrue(((String) states.get(GoogleDriveStats.STATS_ID_ACCOUNT_PHOTO + id)).startsWith("iVBOR"));
		}
		JSONObject choices = messages.get(messages.size() - 1);
		assertEquals("gdAccount", choices.get("id"));
		assertEquals(List.of("work", "home"), choices.get("value"));
	}

	@Test
	void createFolderMakesTheNestedPathOnce() throws Exception {
		pair();
		action("tpGoogleDriveAction002", null, "work", "gdFolderPath", "/Reports/2026");
		// The same nested path is asked for twice; the frequency checks below show the second call
		// reused both folders.
		action("tpGoogleDriveAction002", null, "work", "gdFolderPath", "/Reports/2026");
		assertEquals("1", exists("work", "/Reports/2026"));
		// drive.paths gives the full path of every item on the drive, so a frequency of 1 means no
		// duplicate folder was made.
		assertEquals(1, Collections.frequency(drive.paths("work"), "/Reports"));
		assertEquals(1, Collections.frequency(drive.paths("work"), "/Reports/2026"));
	}

	@Test
	void uploadPutsTheBytesInTheFolderAndMakesAMissingPath() throws Exception {
		byte[] content = "report".getBytes(StandardCharsets.UTF_8);
		Path file = localFile("report.txt", content);
		pair();
		upload(file, "/Reports/2026");
		// Neither folder exists beforehand, so both uploads must create their path; the exists
		// call after them waits for both to finish.
		upload(file, "/Uploads/New");
		assertEquals("1", exists("work", "/Uploads/New/report.txt"));
		assertArrayEquals(content, drive.content("work", "/Reports/2026/report.txt"));
		assertArrayEquals(content, drive.content("work", "/Uploads/New/report.txt"));
	}

	@Test
	void shareLinkAnswersWithTheFilesLinkOrWithNone() throws Exception {
		pair();
		upload(localFile("shared.txt", new byte[] {1}), "/Shared");
		action("tpGoogleDriveAction003", "link", "work", "gdFileFolderPath", "/Shared/shared.txt");
		JSONObject callback = next("callback");
		assertEquals("link", callback.get("refId"));
		// The server's webViewLink is rootUrl + "file/d/" + id + "/view", hence this prefix.
		assertTrue(((String) callback.get("value")).startsWith(drive.rootUrl() + "file/d/"), callback.toString());

		action("tpGoogleDriveAction003", "none", "work", "gdFileFolderPath", "/Shared/missing.txt");
		callback = next("callback");
		assertEquals("none", callback.get("refId"));
		// A missing file still gets a callback, with a null value.
		assertNull(callback.get("value"));
	}

	@Test
	void downloadWritesTheSameBytes() throws Exception {
		byte[] content = new byte[3000];
		// Seeding Random with 1 gives the same 3000 bytes on every run.
		new java.util.Random(1).nextBytes(content);
		Path saveFolder = Files.createDirectories(dir.resolve("saved"));
		pair();
		upload(localFile("data.bin", content), "/Downloads");
		action("tpGoogleDriveAction004", null, "work", "gdFileFolderPath", "/Downloads/data.bin",
				"gdSaveFolder", saveFolder.toString());
		// Used only as a barrier, so the download has finished before the local file is read; its
		// answer is ignored.
		exists("work", "/Downloads");
		assertArrayEquals(content, Files.readAllBytes(saveFolder.resolve("data.bin")));
	}

	@Test
	void fileExistsAnswersOneWithOrWithoutTheLeadingSlashAndZeroWhenMissing() throws Exception {
		pair();
		upload(localFile("there.txt", new byte[] {2}), "/Exists");
		assertEquals("1", exists("work", "/Exists/there.txt"));
		assertEquals("1", exists("work", "Exists/there.txt"));
		assertEquals("0", exists("work", "/Exists/missing.txt"));
	}

	@Test
	void updateStatesSendsTheTenStatesCountingAnUpload() throws Exception {
		pair();
		Map<String, String> before = states("work");
		// The upload also creates /Stats, so both the file and the folder counts go up by one.
		upload(localFile("stats.bin", new byte[1000]), "/Stats");
		Map<String, String> after = states("work");

		assertEquals(10, after.size());
		assertEquals(Integer.parseInt(before.get("statsTotalFileswork")) + 1, Integer.parseInt(after.get("statsTotalFileswork")));
		assertEquals(Integer.parseInt(before.get("statsTotalFolderswork")) + 1, Integer.parseInt(after.get("statsTotalFolderswork")));
		long used = Long.parseLong(after.get("statsSpaceUsedwork"));
		// The server's usage is the sum of content lengths, so 1000 uploaded bytes add exactly
		// 1000.
		assertEquals(Long.parseLong(before.get("statsSpaceUsedwork")) + 1000, used);
		// Free space is the 15 GiB limit minus the used bytes.
		assertEquals((15L << 30) - used, Long.parseLong(after.get("statsSpaceFreework")));
	}

	@Test
	void pickingAnAccountListsThatAccountsFolders() throws Exception {
		pair();
		action("tpGoogleDriveAction002", null, "work", "gdFolderPath", "/WorkOnly");
		// A settings message sets the accounts up again, with their folders.
		JSONObject settings = new JSONObject(Map.of("type", "settings", "values", settings(credentials, "work\nhome")));
		tp.send(settings.toJSONString());
		// The choiceUpdate that follows the settings message is the account list; the folder lists
		// come only after a listChange.
		next("choiceUpdate");

		// Picking work in gdAccount for an action instance makes the plugin answer with that
		// account's gdFolders choices.
		tp.send("{\"type\":\"listChange\",\"actionId\":\"tpGoogleDriveAction001\",\"instanceId\":\"i1\",\"listId\":\"gdAccount\",\"value\":\"work\"}");
		JSONObject work = next("choiceUpdate");
		assertEquals("gdFolders", work.get("id"));
		assertTrue(((List<?>) work.get("value")).contains("/WorkOnly"), work.toString());

		tp.send("{\"type\":\"listChange\",\"actionId\":\"tpGoogleDriveAction001\",\"instanceId\":\"i1\",\"listId\":\"gdAccount\",\"value\":\"home\"}");
		JSONObject home = next("choiceUpdate");
		assertEquals("gdFolders", home.get("id"));
		assertFalse(((List<?>) home.get("value")).contains("/WorkOnly"), home.toString());
	}

	@Test
	void actionForAnUnknownAccountIsLoggedAndSendsNothing() throws Exception {
		pair();
		action("tpGoogleDriveAction003", "nobody", "nobody", "gdFileFolderPath", "/Reports");
		// A barrier so the error is already in the log before it is read.
		exists("work", "/Reports");
		assertTrue(log().contains("[ERROR] Failed creating share link '/Reports' for Google Drive Account for id 'nobody"), log());
	}

	/** The account "rules", signed in through the plugin's flow, which a pairing builds. */
	GoogleDriveAccount rulesAccount() throws Exception {
		pair();
		GoogleDriveAccount account = new GoogleDriveAccount("rules");
		// The Drive client comes from GoogleDrive after pair() has run.
		account.setDrive(GoogleDrive.get().getDrive("rules"));
		return account;
	}

	@Test
	void folderPathsSpanPagesAndNesting() throws Exception {
		GoogleDriveAccount account = rulesAccount();
		// More folders than the 100 of one page, with parents on earlier pages
		for (int i = 0; i <= 100; i++) {
			account.createFolder("/Paged/f" + i);
		}
		account.createFolder("/Paged/f100/inner");

		ArrayList<String> paths = GoogleDriveTools.getAllFolderPaths(account.getDrive());
		assertTrue(paths.containsAll(List.of("/Paged", "/Paged/f0", "/Paged/f100", "/Paged/f100/inner")));
		// The server lives for the whole class, so the rules drive may also hold folders from the
		// other rules test; the comparison covers all of them, and equal sizes rule out
		// duplicates.
		assertEquals(drive.paths("rules").size(), paths.size());
		assertEquals(new HashSet<>(drive.paths("rules")), new HashSet<>(paths));
	}

	@Test
	void nameWithAQuoteIsFoundAndCreatedOnce() throws Exception {
		GoogleDriveAccount account = rulesAccount();
		// The quote must be escaped in the Drive query. Creating the folder again without the
		// leading slash must find it and return the same id rather than make a second folder.
		String id = account.createFolder("/O'Brien");
		assertNotNull(id);
		assertEquals(id, account.createFolder("O'Brien"));
		assertEquals(id, account.getFileOrFolderIdByPath("O'Brien"));
		assertEquals(1, Collections.frequency(drive.paths("rules"), "/O'Brien"));
	}
}
