// Stand-in for Google Drive's REST API (not reachable here): a local HTTP server that takes the
// resumable uploads the Drive client library makes for files().create(metadata, content) and
// keeps each uploaded file, under its name, in a folder. Requests without a bearer token are
// refused. The app is pointed at it by the SharedPreferences setting "drive_root_url".
package drive;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class DriveStandIn {

	private final HttpServer server;
	private final File folder;
	/** Upload session id to the file name given in its metadata. */
	private final Map<String, String> sessions = new HashMap<>();

	private DriveStandIn(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload/drive/v3/files", this::upload);
		server.start();
	}

	/** Starts a server on a free port of this machine that stores uploads in folder. */
	public static DriveStandIn start(File folder) throws IOException {
		return new DriveStandIn(folder);
	}

	/** The root URL to give the Drive client, e.g. "http://localhost:41234/". */
	public String rootUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		byte[] body = readAll(in);
		synchronized (sessions) {
			if ("POST".equals(exchange.getRequestMethod()) && query != null && query.contains("uploadType=resumable")) {
				// start of an upload: the body is the file's metadata
				JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				String id = UUID.randomUUID().toString();
				sessions.put(id, meta.get("name").getAsString());
				exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
				reply(exchange, 200, "");
				return;
			}
			String id = query == null ? null : query.replaceAll(".*upload_id=([^&]*).*", "$1");
			if ("PUT".equals(exchange.getRequestMethod()) && sessions.containsKey(id)) {
				String name = sessions.remove(id);
				try (OutputStream out = new FileOutputStream(new File(folder, new File(name).getName()))) {
					out.write(body);
				}
				reply(exchange, 200, "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
				return;
			}
		}
		reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
	}

	private static void reply(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
