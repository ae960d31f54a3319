/*
 * Stand-in for the weather web service that the app fetches its forecasts from
 * (http://forecast.example/... and http://weather.example/...), which can't be had here.
 * GET /api/weather/weather.php?query=<city> answers that city's forecast from the data file, as a
 * JSON array of one object a day, today first; a city the file doesn't hold gets 404.
 * The app reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), whatever host its URLs name.
 * Run: java stubs/server/forecast/ForecastServer.java <port> [data file]
 */
package forecast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForecastServer {

	public static final String DATA = "stubs/server/forecast/forecast.txt";

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port, String dataFile) throws IOException {
		// each data line: city|dayweek|lowh|wind|wind1|temper
		Map<String, List<String>> cities = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			cities.computeIfAbsent(f[0].trim().toLowerCase(), k -> new ArrayList<>()).add(String.format(
					"{\"dayweek\":%s,\"lowh\":%s,\"wind\":%s,\"wind1\":%s,\"temper\":%s}",
					json(f[1]), json(f[2]), json(f[3]), json(f[4]), json(f[5])));
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/weather/weather.php", exchange -> {
			String city = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("query=")) {
					city = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
				}
			}
			List<String> days = city == null ? null : cities.get(city.trim().toLowerCase());
			byte[] body = (days == null ? "no forecast for " + city : "[" + String.join(",", days) + "]")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					days == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
			exchange.sendResponseHeaders(days == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String json(String s) {
		return "\"" + s.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port, args.length > 1 ? args[1] : DATA);
		System.out.println("forecast stand-in on 127.0.0.1:" + port);
	}
}
