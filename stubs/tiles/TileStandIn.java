// Stand-in for the public map tile servers (OpenStreetMap's Mapnik and the other plain-http tile
// sources; not reachable here): a local HTTP server that answers each tile request
// ".../{z}/{x}/{y}.png" with a 256x256 PNG computed from z, x and y, a light colour with a dark
// border, so that neighbouring tiles differ. Anything else gets 404. The app reaches it through
// the JVM's proxy settings http.proxyHost / http.proxyPort, which carry the tile's full URL.
package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class TileStandIn {

	private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final int SIZE = 256;

	private final HttpServer server;

	private TileStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Starts a server on a free loopback port of this machine. */
	public static TileStandIn start() throws IOException {
		return new TileStandIn();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
		byte[] body = m.matches()
				? png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
				: "not a tile".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", m.matches() ? "image/png" : "text/plain");
		exchange.sendResponseHeaders(m.matches() ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 256x256 RGB PNG: a fill colour that follows x, y and z, and a 2-pixel dark border. */
	private static byte[] png(int z, int x, int y) throws IOException {
		final byte[] fill = {(byte) (150 + (x * 37) % 100), (byte) (150 + (y * 59) % 100), (byte) (150 + (z * 23) % 100)};
		final byte[] border = {(byte) 70, (byte) 70, (byte) 90};
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream rows = new DeflaterOutputStream(raw)) {
			for (int row = 0; row < SIZE; row++) {
				rows.write(0); // no filter
				for (int col = 0; col < SIZE; col++) {
					boolean edge = row < 2 || col < 2 || row >= SIZE - 2 || col >= SIZE - 2;
					rows.write(edge ? border : fill);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE).put((byte) 8).put((byte) 2)
				.put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(name);
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
