/*
 * Stand-in for the vendor's update server, which these machines cannot reach. It serves the
 * version file that Updater reads and the installer named in it, on 127.0.0.1 only.
 *
 * Start: java stubs/UpdateServer.java PORT VERSION INSTALLER [NOTES]
 * then:  java -Dsolvorix.versionUrl=http://127.0.0.1:PORT/javatool-version.txt -jar target/solvorix.jar
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        File installer = new File(args[2]);
        String notes = args.length > 3 ? args[3] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 405, new byte[0]);
            } else if (path.equals("/javatool-version.txt")) {
                Properties p = new Properties();
                p.setProperty("version", version);
                p.setProperty("url", "http://127.0.0.1:" + port + "/" + installer.getName());
                p.setProperty("sha256", sha256(Files.readAllBytes(installer.toPath())));
                p.setProperty("notes", notes);
                StringWriter text = new StringWriter();
                p.store(text, null);
                answer(exchange, 200, text.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + installer.getName())) {
                answer(exchange, 200, Files.readAllBytes(installer.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/javatool-version.txt");
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // a length of -1 tells the JDK server that there is no body
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
