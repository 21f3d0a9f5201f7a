/*
 * Connects to Touch Portal on the fixed local port and sends the pair message before reading
 * anything. It then reads lines until the stream ends and hands each one to a
 * WebSocketMessageProcessor whose callback is processMessage. processMessage parses the line and
 * dispatches on its "type" to the TpMessageListener. Replies are built as JSON objects and written
 * by the synchronized send, which shares the out writer with run(). listValues carries each action
 * instance's list values from one listChange message to the next.
 */
package com.zenbetra.googledrive.TouchPortal;

import com.zenbetra.googledrive.Main;
import com.zenbetra.googledrive.WebSocketMessageProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The connection to Touch Portal: one JSON message a line, both ways, over TCP. run() pairs and then
 * hands every incoming message, in order, to the listener; it returns when the connection ends.
 */
public class TouchPortalCommunicator implements Runnable {

	private static final String TP_HOST = "127.0.0.1";
	private static final int    TP_PORT = 12136;

	private final TpMessageListener listener;
	private Socket socket;
	private Writer out;

	// Current list values of each action instance, by instance id, then list id.
	private final Map<String, Map<String, String>> listValues = new LinkedHashMap<>();

	public TouchPortalCommunicator(TpMessageListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try (Socket s = new Socket(TP_HOST, TP_PORT)) {
			// socket is stored before anything can fail, so the catch below can tell a connection
			// that close() shut on purpose from one that failed.
			socket = s;
			// out is set under the same lock that send() holds, so a send from another thread sees
			// either null (and only logs) or the finished writer.
			synchronized (this) {
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			}
			Logger.get().log("Connected to Touch Portal, pairing...");

			JSONObject pair = new JSONObject();
			pair.put("type", "pair");
			pair.put("id", Main.PLUGIN_ID);
			send(pair);

			// Messages are processed in order, off this socket thread.
			WebSocketMessageProcessor processor = new WebSocketMessageProcessor(this::processMessage);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// readLine gives null only when Touch Portal ends the stream; a socket closed by
			// close() makes readLine throw instead, which lands in the catch.
			while ((line = in.readLine()) != null) {
				processor.enqueue(line);
			}
			Logger.get().log("Touch Portal closed the connection.");
		} catch (IOException e) {
			// socket is null when the connect itself failed, which is always logged. After
			// closePlugin, close() has shut the socket, so the resulting IOException is expected
			// and stays silent.
			if (socket == null || !socket.isClosed()) {
				Logger.get().logError("Touch Portal connection failed: " + e.getMessage());
			}
		}
	}

	private void processMessage(String line) {
		JSONObject msg;
		try {
			// A line that is valid JSON but not an object, such as an array, fails the cast and is
			// handled like a parse error: it is logged and dropped.
			msg = (JSONObject) new JSONParser().parse(line);
		} catch (ParseException | ClassCastException e) {
			Logger.get().logError("Invalid message from Touch Portal: " + line);
			return;
		}

		// String.valueOf turns a missing "type" into "null", which matches no case and ends in the
		// extended-log default.
		switch (String.valueOf(msg.get("type"))) {
			case "info":
				listener.onPairedMsgReceived(msg);
				break;
			case "settings":
				listener.onSettingsUpdateReceived(msg);
				break;
			case "action":
				// Only actions that carry a refId expect an answer, which goes back through
				// sendCallback with that refId.
				if (msg.containsKey("refId")) {
					listener.onActionToValueMsgReceived(msg);
				} else {
					listener.onActionMsgReceived(msg);
				}
				break;
			case "listChange":
				onListChange(msg);
				break;
			case "connectorChange":
				listener.onConnectorChangeMsgReceived(msg);
				break;
			case "shortConnectorIdNotification":
				listener.onShortConnectorIdMsgReceived(msg);
				break;
			case "broadcast":
				listener.onBroadcastReceived(msg);
				break;
			case "notificationOptionClicked":
				listener.onNotificationOptionClickedReceived(msg);
				break;
			// The listener runs before the socket is closed; closing then ends the read loop in
			// run().
			case "closePlugin":
				listener.onCloseMsgReceived();
				close();
				break;
			default:
				Logger.get().log("Ignored message from Touch Portal: " + line, true);
				break;
		}
	}

	/**
	 * Keeps the list values of each action instance, so the listener gets all of them with the
	 * ones that this message changed.
	 */
	private void onListChange(JSONObject msg) {
		String instanceId = (String) msg.get("instanceId");
		String listId = (String) msg.get("listId");
		String value = (String) msg.get("value");

		// The first message for an instance creates its map; LinkedHashMap keeps list ids in
		// first-seen order, which is the order of the pairs given to the listener.
		Map<String, String> values = listValues.computeIfAbsent(instanceId, k -> new LinkedHashMap<>());
		ArrayList<String> changedKeys = new ArrayList<>();
		// put returns the old value, so listId counts as changed only when the value differs. The
		// first "work" for an instance replaces null and is changed; sending "work" again leaves
		// changedKeys empty, but the listener is still called.
		if (!Objects.equals(values.put(listId, value), value)) {
			changedKeys.add(listId);
		}

		ArrayList<KeyValuePair> pairs = new ArrayList<>();
		values.forEach((k, v) -> pairs.add(new KeyValuePair(k, v)));
		listener.onListChangeMsgReceived((String) msg.get("actionId"), instanceId, pairs, changedKeys, msg);
	}

	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.get().logError("Closing the Touch Portal connection failed: " + e.getMessage());
		}
	}

	public void createState(String id, String desc, String defaultValue, String parentGroup) {
		JSONObject msg = new JSONObject();
		msg.put("type", "createState");
		msg.put("id", id);
		msg.put("desc", desc);
		msg.put("defaultValue", defaultValue);
		msg.put("parentGroup", parentGroup);
		send(msg);
	}

	public void updateState(String id, String value) {
		JSONObject msg = new JSONObject();
		msg.put("type", "stateUpdate");
		msg.put("id", id);
		msg.put("value", value);
		send(msg);
	}

	public void updateChoiceList(String id, List<String> list) {
		JSONArray value = new JSONArray();
		// The strings are copied into a JSONArray so that the value is written as a JSON array.
		value.addAll(list);
		JSONObject msg = new JSONObject();
		msg.put("type", "choiceUpdate");
		msg.put("id", id);
		msg.put("value", value);
		send(msg);
	}

	/**
	 * Answers the action with that refId; value may be null.
	 */
	public void sendCallback(String refId, String value) {
		JSONObject msg = new JSONObject();
		msg.put("type", "callback");
		msg.put("refId", refId);
		// A null value is written as JSON null, which the share-link test expects when no file is
		// found.
		msg.put("value", value);
		send(msg);
	}

	/**
	 * Synchronized so lines sent from several threads never interleave. The flush after each line
	 * makes Touch Portal get the message at once. Before run() has a writer, the message is only
	 * logged.
	 */
	private synchronized void send(JSONObject msg) {
		if (out == null) {
			Logger.get().logError("Not connected to Touch Portal, message not sent: " + msg.toJSONString());
			return;
		}
		try {
			out.write(msg.toJSONString() + "\n");
			out.flush();
		} catch (IOException e) {
			Logger.get().logError("Sending to Touch Portal failed: " + e.getMessage());
		}
	}
}
