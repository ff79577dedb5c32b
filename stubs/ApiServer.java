/*
 * Stand-in for the source system's REST API, which cannot be had here. It logs in one user and
 * answers each GET with the JSON document that its data folder holds for the path.
 *
 * Run: java stubs/ApiServer.java [port] [data folder] [login] [password]
 * (defaults 8089, stubs/data, migration, secret: those of config.properties)
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
		String login = args.length > 2 ? args[2] : "migration";
		String password = args.length > 3 ? args[3] : "secret";
		// Authorization headers of the tokens issued
		Set<String> tokens = ConcurrentHashMap.newKeySet();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/authentication", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String user = null, pass = null;
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
				if (pair[0].equals("login")) user = value;
				if (pair[0].equals("password")) pass = value;
			}
			if (exchange.getRequestMethod().equals("POST") && login.equals(user) && password.equals(pass)) {
				String token = UUID.randomUUID().toString();
				tokens.add("Bearer " + token);
				send(exchange, 200, "{\"tokenType\":\"Bearer \",\"accessToken\":\"" + token + "\"}");
			} else {
				send(exchange, 401, null);
			}
		});
		server.createContext("/", exchange -> {
			Path file = data.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
			if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
				send(exchange, 401, null);
			} else if (!exchange.getRequestMethod().equals("GET") || !Files.isRegularFile(file)) {
				send(exchange, 404, null);
			} else {
				send(exchange, 200, Files.readString(file));
			}
		});
		server.start();
		System.out.println("API stand-in on http://localhost:" + port + " serving " + data);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
