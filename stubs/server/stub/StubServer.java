/*
 * Stand-in for the app's two outside servers, which can't be had here: the backup server
 * (savedata-backups.host.example, /getdata.php) and the game-data server (gamedata.host.example,
 * /teikale/). One HTTPS server on 127.0.0.1:443 with the certificate of stubs/server.p12, started
 * inside the JVM of the tests and the launcher; that JVM reaches it through stubs/hosts and
 * stubs/trust.p12, which surefire's argLine names.
 *
 * Backup: a POST "mode=svup&id=ID&flags=B64&file=NAME,TIME,B64..." keeps all but mode and id for
 * that id and answers the time it stored them (s). A GET "?mode=save&id=ID" answers what it keeps,
 * "none" when it keeps nothing and "expired" when that is older than 30 days.
 * Game data: each file of one folder by its name, and two lists computed from that folder, a line
 * "name<TAB>size<TAB>md5" per file: dat.lst the data files, all.lst the sounds (.ogg).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	private static final long keepSeconds = 30L * 24 * 60 * 60;
	/** What each device id sent: "TIME\nFIELDS". */
	public final Map<String, String> backups = new ConcurrentHashMap<>();
	private final File folder;
	private final HttpsServer server;

	/** Starts serving; folder holds the game data. */
	public StubServer(File folder) throws Exception {
		this.folder = folder;
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/getdata.php", this::backup);
		server.createContext("/teikale/", this::gameData);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void backup(HttpExchange exchange) throws IOException {
		boolean upload = exchange.getRequestMethod().equals("POST");
		String request = upload ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getQuery();
		String id = null;
		ArrayList<String> fields = new ArrayList<>();
		for (String field : request.split("&")) {
			if (field.startsWith("id=")) {
				id = field.substring(3);
			} else if (!field.startsWith("mode=")) {
				fields.add(field);
			}
		}
		long now = System.currentTimeMillis() / 1000L;
		String answer;
		if (upload) {
			backups.put(id, now + "\n" + String.join("&", fields));
			answer = String.valueOf(now);
		} else if (!backups.containsKey(id)) {
			answer = "none";
		} else {
			String[] kept = backups.get(id).split("\n", 2);
			answer = now - Long.parseLong(kept[0]) > keepSeconds ? "expired" : kept[1];
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void gameData(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/teikale/".length());
		File file = new File(folder, name);
		if (name.equals("dat.lst") || name.equals("all.lst")) {
			send(exchange, 200, list(name.equals("all.lst")));
		} else if (!name.contains("/") && file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] list(boolean sounds) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.getName().endsWith(".ogg") == sounds) {
				byte[] data = Files.readAllBytes(file.toPath());
				text.append(file.getName()).append('\t').append(data.length).append('\t').append(md5(data)).append('\n');
			}
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
