/*
 * Reads the city table once at construction and serves every path on a free loopback port; handle
 * picks cities by lat/lon (the nearest cnt, default 7) or by id or name, and format fills the
 * templates, converting the table's Celsius column, so 20 gives 68 imperial or 293.15 Kelvin.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stand-in for OpenWeatherMap's API 2.5 server, which can't be reached here: current weather and
 * daily forecast by city id, city search by name and by position (nearest first), from the table
 * in stubs/cities.csv, in the units asked for (imperial, metric, else Kelvin); an unknown city gets
 * a 404 answer. weatherlib's URLs are fixed, so the app reaches it as its HTTP proxy.
 */
public class WeatherServer {
    // %1$s to %13$s are a table row's columns, %14$s the temperature, %15$s the day.
    private static final String WEATHER = "\"weather\":[{\"id\":%7$s,\"main\":\"%8$s\",\"description\":\"%9$s\",\"icon\":\"%10$s\"}]";
    private static final String CITY = "\"name\":\"%2$s\",\"country\":\"%3$s\",\"coord\":{\"lat\":%4$s,\"lon\":%5$s}";
    private static final String CURRENT = "{\"id\":%1$s," + CITY + ",\"sys\":{\"country\":\"%3$s\"}," + WEATHER
            + ",\"main\":{\"temp\":%14$s,\"temp_min\":%14$s,\"temp_max\":%14$s,\"humidity\":%11$s},"
            + "\"wind\":{\"speed\":%12$s},\"clouds\":{\"all\":%13$s}}";
    /**
     * Unlike OpenWeatherMap, each forecast day repeats the city's one temperature and weather,
     * pressure is fixed at 1013, and the API key parameter is ignored.
     */
    private static final String DAY = "{\"dt\":%15$s,\"temp\":{\"day\":%14$s,\"min\":%14$s,\"max\":%14$s,\"night\":%14$s,"
            + "\"eve\":%14$s,\"morn\":%14$s},\"pressure\":1013,\"humidity\":%11$s," + WEATHER + ",\"speed\":%12$s,\"clouds\":%13$s}";
    private final HttpServer server;
    private final List<String[]> cities;

    public WeatherServer() throws IOException {
        cities = Files.readAllLines(Paths.get("stubs/cities.csv")).stream().filter(line -> !line.startsWith("#"))
                .map(line -> line.split(",")).collect(Collectors.toList());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = (pair + "=").split("=");
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String units = query.getOrDefault("units", "");
        int count = Integer.parseInt(query.getOrDefault("cnt", "7"));
        Stream<String[]> found;
        if (query.containsKey("lat")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            // Degrees of latitude, and of longitude shrunk by the latitude's cosine.
            found = cities.stream().sorted(Comparator.comparingDouble(c -> Math.hypot(Double.parseDouble(c[3]) - lat,
                    (Double.parseDouble(c[4]) - lon) * Math.cos(Math.toRadians(lat))))).limit(count);
        } else {
            found = cities.stream().filter(c -> c[0].equals(query.get("id")) || c[1].equalsIgnoreCase(query.get("q")));
        }
        String body = found.map(c -> path.endsWith("/daily") ? "{\"city\":{" + format(CITY, c, units, 0) + ",\"population\":0},\"list\":["
                + IntStream.range(0, count).mapToObj(day -> format(DAY, c, units, day)).collect(Collectors.joining(",")) + "]}"
                : format(CURRENT, c, units, 0)).collect(Collectors.joining(","));
        if (path.endsWith("/find")) {
            body = "{\"list\":[" + body + "]}";
        }
        byte[] bytes = (body.isEmpty() ? "{\"cod\":\"404\",\"message\":\"city not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String format(String template, String[] city, String units, int day) {
        double celsius = Double.parseDouble(city[5]);
        Object[] args = new Object[15];
        System.arraycopy(city, 0, args, 0, 13);
        args[13] = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        args[14] = System.currentTimeMillis() / 86400000L * 86400L + day * 86400L;
        return String.format(template, args);
    }
}
