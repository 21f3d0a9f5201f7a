package com.zenbetra.googledrive.TouchPortal;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Receives the messages that Touch Portal sends to the plugin, one method per message type.
 */
public interface TpMessageListener {

	/**
	 * Called before the connection is closed, so it can still send.
	 */
	void onCloseMsgReceived();

	/**
	 * An action without a "refId"; no answer is expected.
	 */
	void onActionMsgReceived(JSONObject data);

	/** An action that carries a "refId"; its answer goes back through sendCallback. */
	void onActionToValueMsgReceived(JSONObject data);

	void onConnectorChangeMsgReceived(JSONObject data);

	void onShortConnectorIdMsgReceived(JSONObject data);

	/**
	 * values holds the action instance's current list values, changedKeys the list ids that this
	 * message changed.
	 */
	void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values,
								 ArrayList<String> changedKeys, JSONObject data);

	void onBroadcastReceived(JSONObject data);

	void onNotificationOptionClickedReceived(JSONObject data);

	/**
	 * Gets the "info" message that Touch Portal sends in reply to pairing.
	 */
	void onPairedMsgReceived(JSONObject data);

	/**
	 * Gets the whole "settings" message.
	 */
	void onSettingsUpdateReceived(JSONObject json);
}
