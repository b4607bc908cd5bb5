/*
 * Tests Updater.latestVersion against a local HTTP server that serves one path, with a status and
 * body set by each test. The solvorix.versionUrl property is set once, before any test runs, to
 * that server's random port. One test parses a complete version file, and two check the
 * IOException messages for a missing checksum and for a non-200 answer.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Help > check for updates reads the version file at the address solvorix.versionUrl names. */
class UpdaterTest {

    /**
     * Static fields so that one server serves every test; status and body are volatile because the
     * handler reads them on the server's own threads.
     */
    static HttpServer server;
    static volatile int status;
    static volatile String body;

    @BeforeAll
    static void serverOnThisMachine() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/javatool-version.txt", exchange -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length of the body is sent, so the client reads exactly that many
            // bytes.
            exchange.sendResponseHeaders(status, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        // read once, when Updater is first used
        System.setProperty("solvorix.versionUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/javatool-version.txt");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void readsACompleteVersionFile() throws Exception {
        status = 200;
        body = "version=1.50\nurl=http://127.0.0.1/setup.msi\nsha256=00ff\nnotes=Gr\u00fcn\n";
        Properties p = Updater.latestVersion();
        assertEquals("1.50", p.getProperty("version"));
        // The non-ASCII note comes back as the same text, so the UTF-8 body is decoded as UTF-8.
        assertEquals("Gr\u00fcn", p.getProperty("notes"));
    }

    @Test
    void refusesAVersionFileWithoutChecksum() {
        status = 200;
        // The body has version and url but no sha256 line.
        body = "version=1.50\nurl=http://127.0.0.1/setup.msi\n";
        IOException ex = assertThrows(IOException.class, Updater::latestVersion);
        assertTrue(ex.getMessage().startsWith("incomplete version file"));
    }

    @Test
    void answerOtherThan200IsAnError() {
        status = 404;
        body = "not here";
        IOException ex = assertThrows(IOException.class, Updater::latestVersion);
        // The HTTP status is checked before the body, which would otherwise fail as an incomplete
        // version file.
        assertTrue(ex.getMessage().startsWith("HTTP 404"));
    }
}
