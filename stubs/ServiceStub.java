/*
 * Stand-in for the three outside web services that QueeriService reads, which can't be reached
 * from here: Weather Underground's current conditions, Google's AJAX feed loader and Bing Maps'
 * traffic incidents. A small HTTP server on this machine that answers their URLs from the data
 * files beside it (stations.csv, incidents.csv and one RSS file a feed, named after the feed's
 * host). The app reaches it with no change through the JVM's proxy setting:
 *   java stubs/ServiceStub.java 8089
 *   and, in the JVM that runs the app, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceStub {

	private final Path dataDir;

	private ServiceStub(Path dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts the server on 127.0.0.1 at the given port (0 takes a free one) and returns it. */
	public static HttpServer start(int port, Path dataDir) throws IOException {
		ServiceStub stub = new ServiceStub(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Paths.get("stubs"));
		System.out.println("Service stub listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		// As a proxy, the server gets the whole URL on the request line.
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		String body = null;
		try {
			if ("api.wunderground.com".equals(host))
				body = conditions(uri.getPath().replaceFirst(".*/conditions/q/", "").replaceFirst("\\.json$", ""));
			else if ("ajax.googleapis.com".equals(host))
				body = feed(query(uri.getRawQuery()));
			else if ("dev.virtualearth.net".equals(host))
				body = incidents(uri.getPath().replaceFirst(".*/Traffic/Incidents/", "").split(","));
		} catch (Exception ex) {
			System.out.println("Service stub can't answer " + uri + ": " + ex);
		}
		byte[] bytes = (body != null ? body : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The observation of the station that matches STATE/TOWN, or of the station nearest LAT,LON.
	 * stations.csv: state,town,country,station_id,latitude,longitude,weather,temp_c,wind_string,
	 * pressure_mb,pressure_trend
	 */
	private String conditions(String where) throws IOException {
		String[] found = null;
		if (where.contains(",")) {
			String[] point = where.split(",");
			double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
			double best = Double.MAX_VALUE;
			for (String[] station : rows("stations.csv", 11)) {
				double distance = distanceKm(lat, lon, Double.parseDouble(station[4]), Double.parseDouble(station[5]));
				if (distance < best) {
					best = distance;
					found = station;
				}
			}
		} else {
			String[] stateTown = where.split("/", 2);
			for (String[] station : rows("stations.csv", 11))
				if (stateTown.length == 2 && station[0].equalsIgnoreCase(stateTown[0]) && station[1].equalsIgnoreCase(stateTown[1]))
					found = station;
		}
		if (found == null)
			return null;
		double tempC = Double.parseDouble(found[7]);
		// current_observation here carries only these fields, with temp_f rounded from temp_c,
		// whereas Weather Underground sent many more, such as humidity and observation time.
		return "{\"current_observation\":{"
				+ "\"display_location\":{\"city\":" + quote(found[1]) + ",\"state\":" + quote(found[0])
				+ ",\"country\":" + quote(found[2]) + "},"
				+ "\"station_id\":" + quote(found[3]) + ",\"weather\":" + quote(found[6])
				+ ",\"temp_f\":" + Math.round(tempC * 9 / 5 + 32) + ",\"temp_c\":" + Math.round(tempC)
				+ ",\"wind_string\":" + quote(found[8]) + ",\"pressure_mb\":" + quote(found[9])
				+ ",\"pressure_trend\":" + quote(found[10]) + "}}";
	}

	/** The feed's title and its first num items, read from the RSS file that stands for feed q. */
	private String feed(Map<String, String> query) throws Exception {
		String feedHost = URI.create(query.get("q")).getHost();
		int num = Integer.parseInt(query.get("num"));
		Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(dataDir.resolve(feedHost + ".rss").toFile()).getElementsByTagName("channel").item(0);
		StringBuilder entries = new StringBuilder();
		NodeList items = channel.getElementsByTagName("item");
		for (int i = 0; i < items.getLength() && i < num; i++) {
			String title = ((Element) items.item(i)).getElementsByTagName("title").item(0).getTextContent();
			// Entries hold only a title; the Google AJAX Feed API also gave each entry a link,
			// content and publication date.
			entries.append(i > 0 ? "," : "").append("{\"title\":").append(quote(title)).append("}");
		}
		String title = channel.getElementsByTagName("title").item(0).getTextContent();
		return "{\"responseData\":{\"feed\":{\"title\":" + quote(title) + ",\"entries\":[" + entries
				+ "]}},\"responseStatus\":200}";
	}

	/** The incidents inside the box S,W,N,E. incidents.csv: latitude,longitude,description */
	private String incidents(String[] box) throws IOException {
		double south = Double.parseDouble(box[0]), west = Double.parseDouble(box[1]);
		double north = Double.parseDouble(box[2]), east = Double.parseDouble(box[3]);
		StringBuilder resources = new StringBuilder();
		for (String[] incident : rows("incidents.csv", 3)) {
			double lat = Double.parseDouble(incident[0]), lon = Double.parseDouble(incident[1]);
			if (lat >= south && lat <= north && lon >= west && lon <= east)
				resources.append(resources.length() > 0 ? "," : "").append("{\"description\":")
						.append(quote(incident[2])).append("}");
		}
		return "{\"resourceSets\":[{\"resources\":[" + resources + "]}]}";
	}

	private List<String[]> rows(String file, int fields) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split(",", fields));
		return rows;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
