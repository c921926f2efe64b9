/*
 * Stand-in for the app's server, which is not part of this project: a small HTTP server on the
 * JDK's own HttpServer doing the work of the endpoints the app calls. Its data stays in a folder:
 * uploads/<id>/<file> for the files, records/<id>.properties for the statuses and
 * devices/<deviceUDID>.properties for the registered devices.
 *
 * Run: java stubs/server/stubserver/StatusServer.java [port, 8080] [folder, server-data]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StatusServer {

    static final int PAGE_SIZE = 10;
    private static final String[] STATUS_FIELDS = {"status_id", "status_name", "status_path", "file_type", "is_public"};

    private final File dir;
    private final File records;

    StatusServer(File dir) {
        this.dir = dir;
        this.records = new File(dir, "records");
        records.mkdirs();
        new File(dir, "devices").mkdirs();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "server-data");
        HttpServer server = start(port, dir);
        System.out.println("Status server on http://localhost:" + server.getAddress().getPort() + "/, data in " + dir);
    }

    /** Port 0 takes a free one: getAddress().getPort() tells which. */
    public static HttpServer start(int port, File dir) throws IOException {
        StatusServer statuses = new StatusServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                statuses.handle(exchange);
            } catch (RuntimeException e) {
                statuses.send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (!path.endsWith(".php")) {
            File file = new File(dir, path);
            boolean served = path.startsWith("uploads/") && !path.contains("..") && file.isFile();
            send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0],
                    "application/octet-stream");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        readBody(exchange, fields, files);
        String json;
        switch (path) {
            case "upload_status.php":
                json = upload(fields, files);
                break;
            case "checkFileExists.php":
                json = checkFileExists(fields.get("file_name"), fields.get("device_id"));
                break;
            case "get_videos.php":
                json = getVideos(Integer.parseInt(fields.getOrDefault("from", "0")), fields.get("device_id"));
                break;
            case "delete_status.php":
                json = delete(fields.get("status_id"));
                break;
            case "register_device.php":
                json = register(fields);
                break;
            default:
                send(exchange, 404, new byte[0], "text/plain");
                return;
        }
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private String upload(Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        byte[] content = files.get("status_file");
        String fileName = fields.get("status_file");
        if (content == null || content.length == 0 || fields.get("device_id") == null) {
            return reply("false", "status_file with content and device_id are required");
        }
        String id = String.valueOf(nextId());
        File folder = new File(dir, "uploads/" + id);
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), content);
        Properties status = new Properties();
        status.setProperty("status_id", id);
        status.setProperty("status_name", fields.getOrDefault("video_name", fileName));
        status.setProperty("status_path", "uploads/" + id + "/" + fileName);
        status.setProperty("file_type", fields.getOrDefault("file_type", "I"));
        status.setProperty("is_public", fields.getOrDefault("is_public", "N"));
        status.setProperty("device_id", fields.get("device_id"));
        status.setProperty("file_name", fileName);
        store(status, new File(records, id + ".properties"));
        return reply("true", "Status uploaded");
    }

    private String checkFileExists(String fileName, String deviceId) throws IOException {
        for (Properties status : statuses(deviceId)) {
            if (status.getProperty("file_name").equals(fileName)) {
                return reply("true", "File already uploaded");
            }
        }
        return reply("false", "File not uploaded yet");
    }

    private String getVideos(int from, String deviceId) throws IOException {
        List<Properties> all = statuses(deviceId);
        if (from >= all.size()) {
            return "{\"success\":\"0\",\"message\":\"No statuses found\",\"count\":\"" + all.size() + "\"}";
        }
        StringBuilder array = new StringBuilder();
        for (Properties status : all.subList(from, Math.min(from + PAGE_SIZE, all.size()))) {
            array.append(array.length() == 0 ? "{" : ",{");
            for (int i = 0; i < STATUS_FIELDS.length; i++) {
                array.append(i == 0 ? "" : ",").append(quote(STATUS_FIELDS[i])).append(':')
                        .append(quote(status.getProperty(STATUS_FIELDS[i])));
            }
            array.append('}');
        }
        return "{\"success\":\"1\",\"count\":\"" + all.size() + "\",\"array\":[" + array + "]}";
    }

    private String delete(String statusId) throws IOException {
        File record = new File(records, statusId + ".properties");
        if (statusId == null || !statusId.matches("\\d+") || !record.isFile()) {
            return reply("false", "No status with id " + statusId);
        }
        Properties status = load(record);
        new File(dir, status.getProperty("status_path")).delete();
        new File(dir, "uploads/" + statusId).delete();
        record.delete();
        return reply("true", "Status deleted");
    }

    private String register(Map<String, String> fields) throws IOException {
        String udid = fields.get("deviceUDID");
        if (udid == null || udid.isEmpty() || fields.get("deviceToken") == null) {
            return reply("false", "deviceUDID and deviceToken are required");
        }
        Properties device = new Properties();
        device.putAll(fields);
        store(device, new File(dir, "devices/" + udid.replaceAll("[^\\w-]", "_") + ".properties"));
        return reply("true", "Device registered");
    }

    /** The device's statuses, oldest first. */
    private List<Properties> statuses(String deviceId) throws IOException {
        List<Properties> list = new ArrayList<>();
        for (int id = 1; id < nextId(); id++) {
            File record = new File(records, id + ".properties");
            if (record.isFile()) {
                Properties status = load(record);
                if (status.getProperty("device_id").equals(deviceId)) {
                    list.add(status);
                }
            }
        }
        return list;
    }

    private int nextId() {
        int max = 0;
        for (String name : records.list()) {
            max = Math.max(max, Integer.parseInt(name.substring(0, name.indexOf('.'))));
        }
        return max + 1;
    }

    private void readBody(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                fields.put(name, new File(fileName).getName());
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String key) {
        int start = headers.indexOf(" " + key + "=\"");
        if (start < 0) return null;
        start += key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reply(String success, String message) {
        return "{\"success\":" + quote(success) + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static void store(Properties properties, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
