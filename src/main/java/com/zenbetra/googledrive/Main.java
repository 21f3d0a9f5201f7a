package com.zenbetra.googledrive;

import com.zenbetra.googledrive.TouchPortal.KeyValuePair;
import com.zenbetra.googledrive.TouchPortal.Logger;
import com.zenbetra.googledrive.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.googledrive.TouchPortal.TpMessageListener;

import java.util.ArrayList;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {
	public  static final String PLUGIN_ID = "com.zenbetra.googledrive";
	public  static TouchPortalCommunicator	tpComm			= null;

	public static final String TAG = "GoogleDrive";

	public static void main(String[ ] args )
	{
		// Setting file.encoding here may not change the default charset once the JVM has started.
		System.setProperty("file.encoding","UTF-8");
		tpComm = new TouchPortalCommunicator(new TpMessageListener() {
			/**
			 * Invoked when the running plugin is closed by touch portal.  In most cases it's wise to now cleanup
			 * and close the plugin. In most cases if you have an issue where the current instance of the plugin does
			 * not properly close down this can lead to touch portal plugins hanging("tp client not found
			 * exceptions") which require a restart of the whole touch portal software instance.
			 */
			@Override
			public void onCloseMsgReceived() {
				Logger.get().log("Closing down plugin...");

				Logger.get().log("Closing down plugin SUCCESS!");
			}

			/**
			 * Event triggered upon pressing an button in touch portal to activate an action &amp;nbsp;( events will not
			 * be triggered for the actions without dynamic configuration that already have been subscribed to during
			 * the plugin initialization)
			 *
			 * @param data - the data object containing the action type and data. For example:<br><br>
			 * <pre>{@code
			 *       JSONObject="{
			 * 					   "data":[
			 * 					      {
			 * 					         "id":"tp_action_data_id",
			 * 					         "value":"1"
			 * 					      }
			 * 					   ],
			 * 					   "pluginId":"tp_plugin_main_id",
			 * 					   "actionId":"tp_plugin_action_id_001",
			 * 					   "type":"action"
			 * 					}
			 *
			 * }</pre>
			 */
			@Override
			public void onActionMsgReceived(JSONObject data) {
				Logger.get().log("Action triggered - : " + data.toJSONString());
				if (data.containsKey("actionId")) {
					// A non-string actionId would throw ClassCastException here.
					switch ((String) data.get("actionId")) { // NOSONAR
						case "tpGoogleDriveAction001" :
							Logger.get().log("[Upload File] - Triggered");
							// getData returns "" when a field is absent, so the GoogleDrive calls
							// get an empty string, not null.
							GoogleDrive.get().doUploadFile(getData(data, "gdAccount"),getData(data,"gdUploadFile"),getData(data,"gdFolders"));
							break;
						case "tpGoogleDriveAction002":
							Logger.get().log("[Create Folder] - Triggered");
							GoogleDrive.get().doCreateFolder(getData(data, "gdAccount"),getData(data,"gdFolderPath"));
							break;
						case "tpGoogleDriveAction004":
							Logger.get().log("[Download File] - Triggered");
							GoogleDrive.get().doDownloadFile(getData(data, "gdAccount"),getData(data,"gdFileFolderPath"),getData(data,"gdSaveFolder"));
							break;
						case "tpGoogleDriveAction005":
							Logger.get().log("[Update States] - Triggered");
							GoogleDrive.get().doUpdateStates(getData(data, "gdAccount"),tpComm);
							break;
						default:
							Logger.get().logWarn("Unknown action triggered: " + data.toJSONString());
							break;
					}
				} else { //no action Id check first
					Logger.get().logError("Incoming action message invalid: " + data.toJSONString());
				}
			}

			/**
			 * Event triggered upon pressing an button in touch portal to activate an action &amp;nbsp;( events will not
			 * be triggered for the actions without dynamic configuration that already have been subscribed to during
			 * the plugin initialization). These actions will trigger a value that can be returned.
			 *
			 * @param data - The data object of the plugin action with extra value to be returned.
			 */
			@Override
			public void onActionToValueMsgReceived(JSONObject data) {
				Logger.get().log("Processing Action (with callback) Trigger: " + data.toJSONString());
				if (data.containsKey("actionId")) {
					// Unknown action ids fall through silently here, unlike the plain action
					// handler, which logs a warning.
					switch ((String) data.get("actionId")) { // NOSONAR
						case "tpGoogleDriveAction003":
							Logger.get().log("[Share Link] - Triggered");
							// refId is passed through so the returned value can be matched to this
							// request.
							GoogleDrive.get().doCreateShareLink(getData(data, "gdAccount"),getData(data, "gdFileFolderPath"),(String)data.get("refId"),tpComm);
							break;
						case "tpGoogleDriveAction006" :
							Logger.get().log("[File Exists] - Triggered");
							GoogleDrive.get().doFileExists(getData(data, "gdAccount"),getData(data, "gdFileFolderPath"),(String)data.get("refId"),tpComm);
						break;
					}
				} else { //no action Id check first
					Logger.get().logError("Incoming action message invalid: " + data.toJSONString());
				}
			}

			/**
			 * Event triggered when an(y) onChange connecter value changes. Note that these connectors will not
			 * automatically trigger an update of the preset value in Touch Portal so make sure that a subsequent state update
			 * is delivered( via the 'stateUpdate(String id)' message after processing the incoming connector change.
			 *
			 * @param data - The json payload.
			 *
			 * If your connector has a value of 'aaabbbccc' you would receive something similar to this <br><br>
			 * *<pre>{@code
			 * 	JSONObject="{
			 * 					   "data":[
			 * 					      {
			 * 					         "connectionId":"PLUGIN_ID|tp_connector_data_id",
			 * 					         "value":"aaabbbccc"
			 * 					      }
			 * 					   ],
			 * 					   "pluginId":"tp_plugin_main_id",
			 * 					   "type":"connectorChange"
			 * 					}
			 *
			 * }</pre>
			 */
			@Override
			public void onConnectorChangeMsgReceived(JSONObject data) {
				Logger.get().log("(Not Implemented) Incoming Connector Value: " + data.toJSONString() + "", false);
			}

			/**
			 * Ignored connector message as we use the non cryptic connector Ids
			 */
			@Override
			public void onShortConnectorIdMsgReceived(JSONObject data) {
				Logger.get().log("Ignored incoming Connector Short Connector ids: " + data.toJSONString() + " but no connectors have been implemented.", true);
			}

			@Override
			public void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values,
												ArrayList<String> changedKeys, JSONObject data) {
				// Only the upload action reacts to list changes; other action ids are ignored.
				switch (actionId) {
					case "tpGoogleDriveAction001": //"Upload File" action
						// Check which account is selected, so the folder list can be updated for that account
						if (changedKeys.contains("gdAccount")) {
							for (KeyValuePair pair : values) {
								// Keys are matched case-insensitively, as in getData.
								if (pair.getKey().equalsIgnoreCase("gdAccount")) {
									String accountId = pair.getValue();

									ArrayList<String> folders = GoogleDrive.get().getFoldersForAccount(accountId);

									// Replaces the choices of gdFolders with the paths of the
									// newly selected account.
									tpComm.updateChoiceList("gdFolders",folders);
								}
							}
						}
						break;
				}
			}

			/**
			 * The broadcast messages that get received from touch portal.
			 * @param data - The json data payload of information received
			 *
			 */
			@Override
			public void onBroadcastReceived(JSONObject data){
				Logger.get().log("Ignored incoming Broadcast event, no broadcast implementations.", true);
			}

			/**
			 * Event received when the local user clicks on the various notification option.
			 *
			 * @param data - The notification id and option clicked
			 *
			 */
			@Override
			public void onNotificationOptionClickedReceived(JSONObject data){
				Logger.get().log("Ignored incoming Notification Option clicked event, no notification implementations.", true);
			}

			/**
			 * Message received upon successful initial pairing with touch portal.
			 *
			 * @param data - The paired message received from touch portal.
			 */
			@Override
			public void onPairedMsgReceived(JSONObject data) {
				Logger.get().log("Paired with Touch Portal. Processing settings...", false);
				Logger.get().log(data.toJSONString(), true);

				if (data.containsKey("settings")) {

					// If the credentials setting is absent, reInitialize receives "".
					String jsonLocation = "";
					ArrayList<String> accounts = new ArrayList<>();

					JSONArray settingsArray = (JSONArray)data.get("settings");
					for (int i=0;i<settingsArray.size();i++) {
						JSONObject value = (JSONObject)settingsArray.get(i);
						Set<String> keys = value.keySet();
						for (String key : keys) {
							Object keyValue = value.get(key);
							switch (key) {
								case "Google Developers Credentials JSON file": // credentials.JSON file
									jsonLocation = (String) keyValue;
									break;
								case "Google Accounts": // Accounts (multiline)
									String accountsString = (String) keyValue;
									// One account per line; blank lines are skipped and each entry
									// is trimmed, so "a\n\n b " gives ["a", "b"].
									String[] accountString = accountsString.split("\n");
									for (String accountId : accountString) {
										if (accountId != null && !accountId.trim().isEmpty()) {
											accounts.add(accountId.trim());
										}
									}
									break;
								case "Enable Extended logging": //Log to plugin, this is a choice list
									String logOption = (String) keyValue;
									// Any value other than "on" (in any case) turns extended
									// logging off.
									if (logOption.equalsIgnoreCase("on")) {
										Logger.get().setExtensiveLogging(true);
									} else {
										Logger.get().setExtensiveLogging(false);
									}
									break;


								default:
									break;
							}
						}
					}
					Logger.get().log("Paired with Touch Portal. Settings Processed.", false);

					// Runs only when the paired message carries settings; otherwise GoogleDrive
					// keeps whatever state it already had.
					GoogleDrive.get().reInitialize(jsonLocation,accounts,tpComm);
				}
			}

			/**
			 * Event received when the local user changes the settings of the plugin.
			 *
			 * @param json - The complete settings json object.
			 */
			@Override
			public void onSettingsUpdateReceived(JSONObject json) {
				Logger.get().log("Getting settings: " + json.toJSONString(), true);
				// Parsing here must stay in step with onPairedMsgReceived, which reads the same
				// three settings.
				if(json.containsKey("values")) {

					String jsonLocation = "";
					ArrayList<String> accounts = new ArrayList<>();

					JSONArray valuesArray = (JSONArray)json.get("values");
					for (int i=0;i<valuesArray.size();i++) {
						JSONObject value = (JSONObject)valuesArray.get(i);
						Set<String> keys = value.keySet();
						for (String key : keys) {
							Object keyValue = value.get(key);
							switch (key) {
								case "Google Developers Credentials JSON file": // credentials.JSON file
									jsonLocation = (String) keyValue;
									break;
								case "Google Accounts": // Accounts (multiline)
									String accountsString = (String) keyValue;
									String[] accountString = accountsString.split("\n");
									for (String accountId : accountString) {
										if (accountId != null && !accountId.trim().isEmpty()) {
											accounts.add(accountId.trim());
										}
									}
									break;
								case "Enable Extended logging": //Log to plugin, this is a choice list
									String logOption = (String) keyValue;
									if (logOption.equalsIgnoreCase("on")) {
										Logger.get().setExtensiveLogging(true);
									} else {
										Logger.get().setExtensiveLogging(false);
									}
									break;


								default:
									break;
							}
						}
					}
					Logger.get().log("Settings are changed. Re-initializing credentials and accounts.", false);
					// Every settings change rebuilds credentials and accounts, even if only the
					// logging option changed.
					GoogleDrive.get().reInitialize(jsonLocation,accounts,tpComm);

				}
			}
		}
		);

		//-----------------------------------------------------------------------------------
		// Initialize Google Drive first
		//-----------------------------------------------------------------------------------

		try {
			// Initialize Google Drive
			GoogleDrive.get();

			// GoogleDrive.get() must succeed before the communicator thread starts; on failure
			// main returns and the plugin never connects.
			Logger.get().log( "Plugin Initialized!");
		} catch (Exception e) {
			//exiting, would for example happen if credentials.JSON map is not available, nothing to do, but just render a console error then
			Logger.get().logError(Tools.renderBoxedLog(100,"Failed to initialize Google Drive component\n" +
								"\n" +
								"Reason: " +e.getMessage()+"\n" +
								"\n" +
								"Plugin is now shut down and will not attempt to setup Google Drive again. Please fix the issue and restart the plugin. Be sure to put the 'credentials.json' in the proper location. \n"));

			// Quit the plugin
			return;
		}


		// (1) Connect the plugin and connect it to touch portal so
		//     the messaging communication works
		Thread tpThread = new Thread(tpComm); // our thread
		tpThread.start();           // start the loop

		// (2) run this infinitely in the main thread.
		try {
			// Blocks main for as long as the communicator thread runs, keeping the process alive.
			tpThread.join(); //join our live thread to the application (prevents the application from quiting at the end)
		}catch(Exception e) {
			Logger.get().logError("Failing to properly set up the Touch Portal communicator protocol.");
		}
	}

	/**
	 * Returns the value of the first entry in "data" whose id matches key, ignoring case; returns
	 * "" if there is no match or no "data" array.
	 */
	protected static String getData(JSONObject data, String key) {
		if (data.containsKey("data")) {
			JSONArray arr = (JSONArray) data.get("data");
			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = (JSONObject) arr.get(i);
				if(obj.containsKey("id")) {
					String id = (String)obj.get("id");
					if(id.equalsIgnoreCase(key)) {
						return (String)obj.get("value");
					}
				}
			}
		}
		return "";
	}
}
