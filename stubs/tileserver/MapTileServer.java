/*
 * Stand-in for the map tile server, which is outside this project. MapTilesManager asks it for
 * the tile of a location with an HTTP POST to <server>?lat=<lat>&lon=<lon>. This one cuts the
 * world into square tiles of TILE_SIZE degrees and answers with the tile that holds the point:
 * the body describes the tile, and Content-Disposition names it
 * lat=<centre>;lon=<centre>;dLat=<size>;dLon=<size>.map, the form the manager reads.
 *
 * Run it with: java stubs/tileserver/MapTileServer.java <port>
 */
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MapTileServer {
    public static final double TILE_SIZE = 0.1;

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public MapTileServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the number of tiles served
     */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (!exchange.getRequestMethod().equals("POST") || !query.containsKey("lat") || !query.containsKey("lon")) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        double lat;
        double lon;
        try {
            lat = centre(Double.parseDouble(query.get("lat")));
            lon = centre(Double.parseDouble(query.get("lon")));
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String name = String.format(Locale.ROOT, "lat=%.4f;lon=%.4f;dLat=%s;dLon=%s.map", lat, lon, TILE_SIZE, TILE_SIZE);
        byte[] tile = String.format(Locale.ROOT, "Map tile: latitude %.4f..%.4f, longitude %.4f..%.4f%n",
                lat - TILE_SIZE / 2, lat + TILE_SIZE / 2, lon - TILE_SIZE / 2, lon + TILE_SIZE / 2)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name);
        exchange.sendResponseHeaders(200, tile.length);
        OutputStream out = exchange.getResponseBody();
        out.write(tile);
        out.close();
        requests.incrementAndGet();
    }

    private static double centre(double degrees) {
        return (Math.floor(degrees / TILE_SIZE) + 0.5) * TILE_SIZE;
    }

    public static void main(String[] args) throws IOException {
        MapTileServer s = new MapTileServer(new InetSocketAddress(Integer.parseInt(args[0])));
        System.out.println("Map tile server on port " + s.getPort() + ".");
    }
}
