/*
 * Stand-in for Virtual Lab's content server (its getFileList.php and the content files), for this machine.
 * Uses only the JDK. Start it with:
 *
 *     java stubs/content-server/contentserver/ContentServer.java <content folder> [port]
 *
 * The content folder holds one folder per category, named as the category. Its category.properties gives
 * title, index, mandatory and defaultSelected; every other file under it is one of the category's files,
 * named by its path inside the category folder (base/index.html is "index.html").
 * /service/getFileList.php answers the file list as JSON, computed from the folder at each request;
 * /<name> answers that file with its Content-Length, or 404 where no category holds it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ContentServer {

    public static final int DEFAULT_PORT = 18080;
    static final String FILE_LIST_PATH = "/service/getFileList.php";
    static final String CATEGORY_FILE = "category.properties";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ContentServer.java <content folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(Paths.get(args[0]), port);
        System.out.println("content server on http://localhost:" + port + " serving " + args[0]);
    }

    public static HttpServer start(final Path contentFolder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
                if (path.equals(FILE_LIST_PATH)) {
                    send(exchange, 200, fileList(contentFolder).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(exchange, find(contentFolder, path.substring(1)));
                }
            } catch (IOException | RuntimeException e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The file of that name in whichever category holds it, or null. */
    static Path find(Path contentFolder, String name) throws IOException {
        for (Path category : categories(contentFolder)) {
            Path file = category.resolve(name).normalize();
            if (file.startsWith(category) && Files.isRegularFile(file) && !file.equals(category.resolve(CATEGORY_FILE))) {
                return file;
            }
        }
        return null;
    }

    static String fileList(Path contentFolder) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        StringBuilder json = new StringBuilder();
        long totalSize = 0;
        int totalCount = 0;
        long newest = 0;
        for (Path category : categories(contentFolder)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(category.resolve(CATEGORY_FILE))) {
                properties.load(reader);
            }
            List<Path> files = files(category);
            long size = 0;
            StringBuilder filesJson = new StringBuilder();
            for (Path file : files) {
                long modified = Files.getLastModifiedTime(file).toMillis();
                long fileSize = Files.size(file);
                newest = Math.max(newest, modified);
                size += fileSize;
                String name = category.relativize(file).toString().replace('\\', '/');
                filesJson.append(filesJson.length() == 0 ? "" : ",")
                        .append("{\"name\":").append(quote(escapeHtml(name)))
                        .append(",\"size\":").append(fileSize)
                        .append(",\"date\":").append(quote(format.format(new Date(modified)))).append('}');
            }
            totalSize += size;
            totalCount += files.size();
            json.append(json.length() == 0 ? "" : ",")
                    .append(quote(category.getFileName().toString())).append(":{")
                    .append("\"title\":").append(quote(properties.getProperty("title", category.getFileName().toString())))
                    .append(",\"index\":").append(Integer.parseInt(properties.getProperty("index", "0").trim()))
                    .append(",\"defaultSelected\":").append(Boolean.parseBoolean(properties.getProperty("defaultSelected", "false").trim()))
                    .append(",\"mandatory\":").append(Boolean.parseBoolean(properties.getProperty("mandatory", "false").trim()))
                    .append(",\"totalcount\":").append(files.size())
                    .append(",\"totalsize\":").append(size)
                    .append(",\"files\":[").append(filesJson).append("]}");
        }
        return "{\"created\":" + quote(format.format(new Date(newest)))
                + ",\"version\":" + quote(String.valueOf(newest))
                + ",\"totalcount\":" + totalCount
                + ",\"totalsize\":" + totalSize
                + ",\"categories\":{" + json + "}}";
    }

    private static List<Path> categories(Path contentFolder) throws IOException {
        try (Stream<Path> children = Files.list(contentFolder)) {
            return children.filter(p -> Files.isRegularFile(p.resolve(CATEGORY_FILE))).sorted().collect(Collectors.toList());
        }
    }

    private static List<Path> files(Path category) throws IOException {
        try (Stream<Path> walk = Files.walk(category)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> !p.equals(category.resolve(CATEGORY_FILE)))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the app reads each name through Html.fromHtml
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
