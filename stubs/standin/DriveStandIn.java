/*
 * Imitates the Drive v3 calls the plugin makes, with an in-memory drive for each account. Unlike
 * Drive, it ignores the fields parameter and always answers with whole objects.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN for Google Drive's v3 API, which can't be reached here. An HTTP server on 127.0.0.1 that
 * keeps, in memory, one drive per account token and serves only the Drive calls that the plugin
 * makes: about, files list (the plugin's q clauses), folder create, resumable upload, file metadata
 * and content, and permissions create. It signs its accounts in through GoogleSignInStandIn first.
 *
 * Usage: java -cp target/test-classes:target/googledrive.jar standin.DriveStandIn port tokens account...
 * then start the plugin with -Dgoogledrive.rootUrl=http://127.0.0.1:port/
 */
public class DriveStandIn {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final long   LIMIT  = 15L * 1024 * 1024 * 1024;
	// One q token: a quoted string with \' and \\ escapes, an operator, or a word.
	private static final Pattern TOKEN = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|!=|=|[^\\s'=!]+");

	private static class Item {
		String id, name, mimeType;
		List<String> parents = new ArrayList<>();
		byte[] content = new byte[0];
		List<Object> permissions = new ArrayList<>();
	}

	private final HttpServer server;
	private final String rootUrl;
	// Account id and its items, in creation order, by access token.
	private final Map<String, String> accounts = new HashMap<>();
	private final Map<String, List<Item>> drives = new HashMap<>();
	private final Map<String, Item> uploads = new HashMap<>();
	private int nextId = 1;

	public DriveStandIn(int port, File tokensFolder, String... accountIds) throws IOException {
		for (String accountId : accountIds) {
			String token = GoogleSignInStandIn.signIn(tokensFolder, accountId);
			accounts.put(token, accountId);
			drives.put(accountId, new ArrayList<>());
		}
		// Answers go out at once, not held back for the client's acknowledgement.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	public String rootUrl() {
		return rootUrl;
	}

	public void stop() {
		server.stop(0);
	}

	/** The full path of each item of that account, in creation order. */
	public synchronized List<String> paths(String accountId) {
		List<String> paths = new ArrayList<>();
		for (Item item : drives.get(accountId)) {
			paths.add(path(drives.get(accountId), item));
		}
		return paths;
	}

	/** The content of the first item at that path, or null. */
	public synchronized byte[] content(String accountId, String path) {
		for (Item item : drives.get(accountId)) {
			if (path(drives.get(accountId), item).equals(path)) {
				return item.content;
			}
		}
		return null;
	}

	private static String path(List<Item> drive, Item item) {
		for (Item parent : drive) {
			if (item.parents.contains(parent.id)) {
				return path(drive, parent) + "/" + item.name;
			}
		}
		return "/" + item.name;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/photo.png")) {
				send(ex, 200, "image/png", photo());
				return;
			}
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			String accountId = accounts.get(auth.replaceFirst("^Bearer ", ""));
			if (accountId == null) {
				error(ex, 401, "Invalid credentials");
				return;
			}
			List<Item> drive = drives.get(accountId);
			byte[] body = body(ex);
			String[] parts = path.split("/");

			if (path.equals("/drive/v3/about") && method.equals("GET")) {
				about(ex, accountId, drive);
			} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
				list(ex, drive, query);
			} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
				Item item = newItem(body);
				drive.add(item);
				json(ex, 200, toJson(item));
			} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
					&& "resumable".equals(query.get("uploadType"))) {
				// The metadata comes first; the bytes follow in a PUT to the Location.
				String uploadId = String.valueOf(nextId++);
				uploads.put(uploadId, newItem(body));
				ex.getResponseHeaders().set("Location", rootUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
				send(ex, 200, null, new byte[0]);
			} else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
				Item item = uploads.remove(query.get("upload_id"));
				// The PUT body becomes the whole content in one step. Any Content-Range is
				// ignored, whereas Drive accepts a resumable upload in several chunks.
				item.content = body;
				drive.add(item);
				json(ex, 200, toJson(item));
			} else if (parts.length >= 5 && path.startsWith("/drive/v3/files/") && find(drive, parts[4]) != null) {
				Item item = find(drive, parts[4]);
				if (parts.length == 5 && method.equals("GET")) {
					if ("media".equals(query.get("alt")) && FOLDER.equals(item.mimeType)) {
						error(ex, 403, "Only files with binary content can be downloaded.");
					} else if ("media".equals(query.get("alt"))) {
						send(ex, 200, "application/octet-stream", item.content);
					} else {
						json(ex, 200, toJson(item));
					}
				} else if (parts.length == 6 && parts[5].equals("permissions") && method.equals("POST")) {
					JSONObject permission = parse(body);
					permission.put("id", "p" + nextId++);
					// The permission is only stored. It never changes access or the link, unlike
					// on Drive.
					item.permissions.add(permission);
					json(ex, 200, permission);
				} else {
					error(ex, 404, "Not found: " + method + " " + path);
				}
			} else {
				error(ex, 404, "Not found: " + method + " " + path);
			}
		} catch (Exception e) {
			error(ex, 400, e.toString());
		}
	}

	private void about(HttpExchange ex, String accountId, List<Item> drive) throws IOException {
		long usage = 0;
		for (Item item : drive) {
			// Usage counts only uploaded content bytes, and folders count zero. Every account also
			// reports the same fixed limit.
			usage += item.content.length;
		}
		JSONObject user = new JSONObject();
		user.put("displayName", accountId);
		user.put("emailAddress", accountId + "@example.com");
		user.put("photoLink", rootUrl + "photo.png");
		// Drive sends 64-bit numbers as strings.
		JSONObject quota = new JSONObject();
		quota.put("limit", String.valueOf(LIMIT));
		quota.put("usage", String.valueOf(usage));
		JSONObject about = new JSONObject();
		about.put("user", user);
		about.put("storageQuota", quota);
		json(ex, 200, about);
	}

	private void list(HttpExchange ex, List<Item> drive, Map<String, String> query) throws IOException {
		List<List<String>> clauses = clauses(query.getOrDefault("q", ""));
		JSONArray files = new JSONArray();
		for (Item item : drive) {
			boolean match = true;
			for (List<String> clause : clauses) {
				match &= matches(item, clause);
			}
			if (match) {
				files.add(toJson(item));
			}
		}
		// pageToken is a plain offset into the matching items, for example "100" for the second
		// page of 100, where Drive hands out opaque tokens.
		int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int size = Math.min(Integer.parseInt(query.getOrDefault("pageSize", "100")), 1000);
		int to = Math.min(files.size(), from + size);
		JSONObject result = new JSONObject();
		result.put("files", new JSONArray());
		((JSONArray) result.get("files")).addAll(files.subList(from, to));
		if (to < files.size()) {
			result.put("nextPageToken", String.valueOf(to));
		}
		json(ex, 200, result);
	}

	/** Splits q into its clauses, joined by "and"; a quoted token keeps a leading ' to mark it. */
	private static List<List<String>> clauses(String q) {
		List<List<String>> clauses = new ArrayList<>();
		List<String> clause = new ArrayList<>();
		Matcher m = TOKEN.matcher(q);
		while (m.find()) {
			if (m.group(1) != null) {
				clause.add("'" + m.group(1).replaceAll("\\\\(.)", "$1"));
			} else if (m.group().equals("and")) {
				clauses.add(clause);
				clause = new ArrayList<>();
			} else {
				clause.add(m.group());
			}
		}
		if (!clause.isEmpty()) {
			clauses.add(clause);
		}
		return clauses;
	}

	private static boolean matches(Item item, List<String> clause) {
		if (clause.size() != 3) {
			throw new IllegalArgumentException("Invalid query clause " + clause);
		}
		// Only "'id' in parents", = and != on name and mimeType, and the fixed trashed and
		// sharedWithMe fields are understood. Query forms Drive accepts, such as contains, or and
		// not, throw here and get a 400.
		if (clause.get(1).equals("in") && clause.get(2).equals("parents") && clause.get(0).startsWith("'")) {
			return item.parents.contains(clause.get(0).substring(1));
		}
		String value;
		switch (clause.get(0)) {
			case "name":
				value = "'" + item.name;
				break;
			case "mimeType":
				value = "'" + item.mimeType;
				break;
			case "trashed":
			case "sharedWithMe":
				// Nothing is trashed here, and no one else shares items into these drives.
				value = "false";
				break;
			default:
				throw new IllegalArgumentException("Invalid query field " + clause.get(0));
		}
		switch (clause.get(1)) {
			case "=":
				return value.equals(clause.get(2));
			case "!=":
				return !value.equals(clause.get(2));
			default:
				throw new IllegalArgumentException("Invalid query operator " + clause.get(1));
		}
	}

	private Item newItem(byte[] body) throws Exception {
		JSONObject meta = parse(body);
		Item item = new Item();
		item.id = "f" + nextId++;
		item.name = (String) meta.get("name");
		item.mimeType = meta.containsKey("mimeType") ? (String) meta.get("mimeType") : "application/octet-stream";
		if (meta.get("parents") instanceof JSONArray) {
			item.parents.addAll((JSONArray) meta.get("parents"));
		} else {
			// Without parents, the item gets the literal parent "root", where Drive records the
			// root folder's real id.
			item.parents.add("root");
		}
		return item;
	}

	private static Item find(List<Item> drive, String id) {
		for (Item item : drive) {
			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	private JSONObject toJson(Item item) {
		JSONObject json = new JSONObject();
		json.put("kind", "drive#file");
		json.put("id", item.id);
		json.put("name", item.name);
		json.put("mimeType", item.mimeType);
		json.put("parents", new JSONArray());
		((JSONArray) json.get("parents")).addAll(item.parents);
		// The link is built from this server's URL, not in Drive's own link format.
		json.put("webViewLink", rootUrl + "file/d/" + item.id + "/view");
		return json;
	}

	private static JSONObject parse(byte[] body) throws Exception {
		return (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static byte[] photo() throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, Color.BLUE.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject json = new JSONObject();
		json.put("error", error);
		json(ex, code, json);
	}

	private static void json(HttpExchange ex, int code, JSONObject json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] accountIds = java.util.Arrays.copyOfRange(args, 2, args.length);
		DriveStandIn drive = new DriveStandIn(Integer.parseInt(args[0]), new File(args[1]), accountIds);
		System.out.println("Drive stand-in serving " + String.join(", ", accountIds) + " at " + drive.rootUrl());
	}
}
