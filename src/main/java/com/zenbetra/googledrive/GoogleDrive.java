/*
 * Singleton that connects Google Drive accounts. initialize builds one shared OAuth flow from a
 * credentials.json file. getDrive authorizes one account id at a time against that flow and caches
 * the resulting Drive client in accountMap. reInitialize ties these together: it drops the flow
 * and every cached account, rebuilds the flow, then sets up each configured account and publishes
 * its states through the communicator. The do* methods only find accounts that getDrive has
 * registered since the last reInitialize.
 */
package com.zenbetra.googledrive;

import com.zenbetra.googledrive.TouchPortal.Logger;
import com.zenbetra.googledrive.TouchPortal.TouchPortalCommunicator;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GoogleDrive
{
	// This singleton will manage the connections

	private GoogleAuthorizationCodeFlow flow;

	// Manage the Drive Accounts, using the account id as the key:
	private final Map<String, GoogleDriveAccount> accountMap = new ConcurrentHashMap<>();

	/**
	 * volatile, so a thread that sees a non-null instance in get()'s unlocked first check also
	 * sees the fully constructed object.
	 */
	private static volatile GoogleDrive instance;
	private static final Object lock = new Object();

	/**
	 * Path to the credentials.json file. It stays empty until reInitialize sets it, and initialize
	 * refuses to run while it is blank.
	 */
	private String jsonLocation = "";

	private GoogleDrive() {}

	public static GoogleDrive get()
	{
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new GoogleDrive();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the OAuth flow at most once; while flow is set, later calls only log and return. A
	 * blank or missing path logs an error and leaves flow null. Parse and cast errors propagate to
	 * the caller.
	 */
	public synchronized void initialize() throws Exception
	{
		if(flow != null)
		{
			Logger.get().log("Initialized already, flow is not null", true);
			return;
		}

		if(jsonLocation == null || jsonLocation.trim().isEmpty())
		{
			Logger.get().logError("Initialized failed: no location for the "
					+ "credentials.json file.");
			return;
		}

		File f = new File(jsonLocation);
		if(!f.exists())
		{
			Logger.get().logError("The path to the credentials.json does not exist,"
					+ " please update the link in the plugin settings.");
			return;
		}

		// Load CLIENT_ID AND CLIENT_SECRET from json file
		JSONObject tempJsonObject;
		try (FileReader reader = new FileReader(jsonLocation))
		{
			JSONParser jsonParser = new JSONParser();
			tempJsonObject = (JSONObject) jsonParser.parse(reader);
		}

		// Expects the installed-application layout: an "installed" object holding client_id,
		// client_secret and a redirect_uris array, of which only the first entry is used. A
		// missing key makes these lines throw.
		JSONObject installed = (JSONObject) tempJsonObject.get("installed");
		String clientId = installed.get("client_id").toString();
		String clientSecret = installed.get("client_secret").toString();
		String redirectUri = ((JSONArray) installed.get("redirect_uris")).get(0)
				.toString();

		// Build GoogleClientSecrets
		GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
		details.setClientId(clientId);
		details.setClientSecret(clientSecret);
		details.setRedirectUris(Collections.singletonList(redirectUri));

		// The flow built next asks for full Drive scope and stores tokens per user id under a
		// "tokens" directory relative to the working directory. It requests offline access so a
		// refresh token is kept and later runs can reuse it.
		GoogleClientSecrets clientSecrets = new GoogleClientSecrets().setInstalled(details);

		// Create an instance of GsonFactory
		GsonFactory gsonFactory = GsonFactory.getDefaultInstance();

		// Build the GoogleAuthorizationCodeFlow
		flow = new GoogleAuthorizationCodeFlow.Builder(
				GoogleNetHttpTransport.newTrustedTransport(),
				gsonFactory,
				clientSecrets,
				Collections.singletonList(DriveScopes.DRIVE)
		)
				.setDataStoreFactory(new FileDataStoreFactory(new File("tokens")))
				.setAccessType("offline")
				.build();
	}

	/**
	 * Returns the cached Drive client for accountId, authorizing on first use. The account id
	 * doubles as the OAuth user id, so each account has its own stored token. On failure the stack
	 * trace is printed and null is returned, but the account stays in the map without a Drive, so
	 * the next call tries again.
	 */
	public Drive getDrive(String accountId)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account == null)
		{
			account = new GoogleDriveAccount(accountId);
			accountMap.put(accountId, account);
		}

		Drive drive = account.getDrive();

		if(drive == null)
		{
			try {
				// authorize loads a stored credential for this id when one exists; otherwise it
				// starts a local callback server and waits for the browser sign-in.
				Credential credential = new AuthorizationCodeInstalledApp(
						flow, new LocalServerReceiver())
						.authorize(accountId);

				// The googledrive.rootUrl system property can redirect requests; without it the
				// standard Drive endpoint is used.
				drive = new Drive.Builder(
						GoogleNetHttpTransport.newTrustedTransport(),
						GsonFactory.getDefaultInstance(), credential)
						.setApplicationName("Touch Portal Google Drive Plugin")
						.setRootUrl(System.getProperty("googledrive.rootUrl", Drive.DEFAULT_ROOT_URL))
						.build();

				account.setDrive(drive);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return drive;
	}

	/**
	 * Rebuilds all connection state for the given account ids. The list is edited in place: null
	 * and blank ids are removed. That same list is sent to the gdAccount choice list at the end,
	 * including ids whose setup failed.
	 */
	public void reInitialize(String jsonLocation, ArrayList<String> accounts,
			TouchPortalCommunicator tpComm)
	{
		// Remove old credentials, and the accounts' Drive objects built with them
		flow = null;
		// Clearing the map discards every cached Drive client, so getDrive below authorizes each
		// account again against the new flow.
		accountMap.clear();
		this.jsonLocation = jsonLocation;

		// Drop empty account ids
		if(accounts != null)
			accounts.removeIf(s -> s == null || s.trim().isEmpty());

		Logger.get().log("Reinitializing Connections Google Drive...", false);

		// Re-authenticate with the new credentials
		try
		{
			// A failure here is only logged; the account loop still runs and logs its own errors
			// per account.
			initialize();
		}
		catch (Exception e)
		{
			Logger.get().logError("Failed to initialized the Google Drive connection"
					+ " and object. This is an unrecoverable error. Plugin needs"
					+ " to be restarted.");
		}

		// Create Drive Objects and states for each account
		for(String accountId: accounts)
		{
			try
			{
				Logger.get().log("Setting up Google Drive Account for "
						+ "id: " + accountId);
				// getDrive both authorizes and registers the account in accountMap, which is why
				// accountMap.get below finds it.
				Drive drive = getDrive(accountId);

				// Any exception from here on is caught below, so one failing account does not stop
				// the others.
				About about = drive.about().get()
						.setFields("user(emailAddress, displayName)")
						.execute();

				String email = about.getUser().getEmailAddress();
				String name = about.getUser().getDisplayName();

				Logger.get().log("Google Drive Account set up: " + email+
						" (" + name + ")"
						+ " for id: " + accountId);

				// Prepare the selector choice and account states
				ArrayList<String> folders = GoogleDriveTools.getAllFolderPaths(
						drive);
				// Keeping the folder list on the account lets getFoldersForAccount answer later
				// without another Drive listing.
				GoogleDriveAccount account = accountMap.get(accountId);
				account.setFolders(folders);

				// State ids are a prefix plus the account id; for example, id "work" gives
				// accountName_work, so every account gets its own states.
				tpComm.createState(
						"accountName_" + accountId,
						"Account Name " + accountId, name, accountId);

				tpComm.createState(
						"accountemail_" + accountId,
						"Account Email " + accountId, email, accountId);

				// setupStatesForAccount catches its own errors, so a stats failure does not undo
				// the name and email states already created.
				setupStatesForAccount(accountId, drive, tpComm);
			}
			catch (Exception ex)
			{
				Logger.get().logError("Failed setting up Google Drive "
						+ "Account for id '" + accountId + "', "
						+ "reason: " + ex.getMessage());
			}
		}

		tpComm.updateChoiceList("gdAccount",
				accounts);
	}

	/**
	 * Creates one state per statistic, with an id built from a GoogleDriveStats prefix plus the
	 * account id. doUpdateStates updates the same ids later, so the two methods must use matching
	 * prefixes.
	 */
	private void setupStatesForAccount(String accountId, Drive drive,
			TouchPortalCommunicator tpComm)
	{
		try {

			GoogleDriveStats.Result info = GoogleDriveStats.getDriveStats(drive);

			tpComm.createState(GoogleDriveStats.STATS_ID_TOTAL_FILES + accountId,
					"Drive Total Files " + accountId,
					info.totalFiles + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_TOTAL_FOLDERS + accountId,
					"Drive Total Folders " + accountId,
					info.totalFolders + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_TOTAL_SHARED + accountId,
					"Drive Total Shares " + accountId,
					info.totalShared + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_FREE + accountId,
					"Drive Free Space " + accountId,
					info.free + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_USED + accountId,
					"Drive Used Space " + accountId,
					info.usage + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_MAX + accountId,
					"Drive Max Space " + accountId,
					info.max + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_FREE_GB + accountId,
					"Drive Free Space " + accountId,
					info.freeGB + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_USED_GB + accountId,
					"Drive Used Space " + accountId,
					info.usageGB + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_SPACE_MAX_GB + accountId,
					"Drive Max Space " + accountId,
					info.maxGB + "", accountId);

			tpComm.createState(GoogleDriveStats.STATS_ID_ACCOUNT_PHOTO + accountId,
					"Account Photo " + accountId,
					info.userPhotoBase64 + "", accountId);
		}
		catch (Exception e)
		{
			Logger.get().logError("Failed setting up Google Drive Account "
					+ "states for id '" + accountId + "', "
					+ "reason: " + e.getMessage());
		}
	}

	/**
	 * Returns the account's own list, not a copy, so a caller's changes show up in the account. An
	 * unknown account, or one without folders, yields a new empty list.
	 */
	public ArrayList<String> getFoldersForAccount(String accountId)
	{
		ArrayList<String> result = new ArrayList<>();

		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null && account.getFolders() != null)
			return account.getFolders();

		return result;
	}

	/**
	 * Each do* method looks the id up in accountMap. An id not set up since the last reInitialize
	 * is only logged.
	 */
	public void doCreateFolder(String accountId, String path)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[Create Folder] - Account '" + accountId +
					"' found, creating drive folders...");
			account.createFolder(path);
		}
		else
		{
			Logger.get().logError("Failed creating folder " + "'" + path + "' "
					+ "for Google Drive Account for id '" + accountId);
		}
	}

	public void doUploadFile(String accountId, String file, String folder)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[Upload File] - Account '" + accountId +
					"' found, uploaded file...");
			account.uploadFile(file, folder);
		}
		else
		{
			Logger.get().logError("Failed uploading file " + "'" + file + "' "
					+ "for Google Drive Account for id '" + accountId);
		}
	}

	public void doCreateShareLink(String accountId, String filepath, String refId,
			TouchPortalCommunicator tpComm)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[Share Link] - Account '" + accountId +
					"' found, uploaded file...");
			// The link is null when the path is not found or sharing fails, and it is passed to
			// the callback as is.
			String link = account.shareFileOrFolderByPath(filepath);

			tpComm.sendCallback(refId, link);
		}
		else
		{
			Logger.get().logError("Failed creating share link " + "'" + filepath
					+ "' for Google Drive Account for id '" + accountId);
		}
	}

	public void doDownloadFile(String accountId, String filepath, String folderpath)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[Download File] - Account '" + accountId +
					"' found, downloading file...");
			account.downloadFile(filepath, folderpath);
		}
		else
		{
			Logger.get().logError("Failed downloading file " + "'" + filepath
					+ "' for Google Drive Account for id '" + accountId);
		}
	}

	/**
	 * Refreshes the states created by setupStatesForAccount. getDriveStats handles its own errors,
	 * giving -1, 0 or null for values it could not get, so those values are still written to the
	 * states.
	 */
	public void doUpdateStates(String accountId, TouchPortalCommunicator tpComm)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[Update States] - Account '" + accountId +
					"' found, updating states...");
			try {

				GoogleDriveStats.Result info = GoogleDriveStats.getDriveStats(account.getDrive());

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_TOTAL_FILES + accountId,
						info.totalFiles + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_TOTAL_FOLDERS + accountId,
						info.totalFolders + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_TOTAL_SHARED + accountId,
						info.totalShared + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_FREE + accountId,
						info.free + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_USED + accountId,
						info.usage + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_MAX + accountId,
						info.max + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_FREE_GB + accountId,
						info.freeGB + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_USED_GB + accountId,
						info.usageGB + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_SPACE_MAX_GB + accountId,
						info.maxGB + "");

				tpComm.updateState(
						GoogleDriveStats.STATS_ID_ACCOUNT_PHOTO + accountId,
						info.userPhotoBase64 + "");

				Logger.get().log("[Update States] - Account '" + accountId +
						"' found, updating states... DONE");
			}
			catch (Exception e)
			{
				Logger.get().logError("Failed updating Google Drive Account "
						+ "states for id '" + accountId + "', "
						+ "reason: " + e.getMessage());
			}
		}
		else
		{
			Logger.get().logError("Failed updating states for Google Drive Account "
					+ "for id '" + accountId);
		}
	}

	public void doFileExists(String accountId, String filepath, String refId,
			TouchPortalCommunicator tpComm)
	{
		GoogleDriveAccount account = accountMap.get(accountId);

		if(account != null)
		{
			Logger.get().log("[File Exists] - Account '" + accountId +
					"' found, check if file exists...");
			// Drive paths are walked from the root, so a leading slash is dropped first:
			// "/a/b.txt" becomes "a/b.txt". The callback gets "1" when an id is found and "0"
			// otherwise, including when the lookup fails.
			boolean exists = account.getFileOrFolderIdByPath(filepath.startsWith("/") ? filepath.substring(1) : filepath) != null;

			tpComm.sendCallback(refId, exists ? "1" : "0");
		}
		else
		{
			Logger.get().logError("Failed checking if '" + filepath + "' exists "
					+ "in the Google Drive Account for id '" + accountId);
		}
	}
}
