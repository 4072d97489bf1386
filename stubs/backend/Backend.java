// Stand-in for the app's backend, the pairing server (Client.SERVER_URL) and the photo node
// (Client.NODES), which can't be had here: one JDK-only HTTP server on 127.0.0.1 serving both roles
// as Client calls them. Firebase's push delivery is not rebuilt: a push is printed, one line each.
// Run: java stubs/backend/Backend.java <port>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend implements HttpHandler {

    public final Map<String, Map<String, byte[]>> files = new HashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> partners = new HashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("backend on http://127.0.0.1:" + args[0] + "/");
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend);
        server.start();
        return backend;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        requests.add(action);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = new byte[0];
        int status = 200;
        if (action.equals("connectPartner")) {
            String id = query.get("id");
            String partnerId = query.get("partnerId");
            status = tokens.containsKey(partnerId) ? 200 : 404;
            if (status == 200) {
                partners.put(id, partnerId);
                partners.put(partnerId, id);
                push(partnerId, "{action: partnerChanged, newPartnerId: " + id + ", newPartnerUserAgent: "
                        + exchange.getRequestHeaders().getFirst("User-Agent") + "}");
            }
        } else if (action.equals("setToken")) {
            tokens.put(query.get("id"), query.get("token"));
        } else if (action.equals("photoUploaded")) {
            push(partners.get(query.get("id")), "{action: photoUploaded}");
        } else if (action.equals("upload")) {
            status = upload(exchange) ? 200 : 400;
        } else if (action.equals("list")) {
            StringBuilder list = new StringBuilder();
            for (String name : filesOf(query.get("id")).keySet()) {
                list.append(name).append('\n');
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else if (action.equals("download")) {
            body = filesOf(query.get("partnerId")).get(query.get("fileName"));
            status = body == null ? 404 : 200;
        } else {
            status = 404;
        }
        if (body == null) {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public Map<String, byte[]> filesOf(String id) {
        Map<String, byte[]> own = files.get(id);
        if (own == null) {
            own = new LinkedHashMap<>();
            files.put(id, own);
        }
        return own;
    }

    private void push(String id, String message) {
        if (tokens.containsKey(id)) {
            System.out.println("push to " + id + " (token " + tokens.get(id) + "): " + message);
        }
    }

    // multipart/form-data: a field "id" and a part "file" with its filename
    private boolean upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return false;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String id = null;
        String fileName = null;
        byte[] data = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String value = part.substring(headersEnd + 4, part.length() - 2);
            if (headers.contains(" name=\"id\"")) {
                id = value;
            } else if (headers.contains(" name=\"file\"")) {
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileName = name.find() ? name.group(1) : null;
                data = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (id == null || fileName == null) {
            return false;
        }
        filesOf(id).put(fileName, data);
        return true;
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
