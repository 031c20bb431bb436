/*
 * Serves each request path as the file of the same relative path under stubs/feeds, or as an empty
 * 404 when no regular file is there, from a JDK HttpServer on localhost:8080. The test classes
 * call start() once per class, and later calls do nothing. Every handler first waits on the shared
 * s_gate, so a test can swap in an open future to hold all responses until it completes it.
 */
package apollo.trueway.HomeWeather;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves stubs/feeds on localhost:8080, where area_url points, for the test run. Where the stand-in
 * of README already serves that port, the same files are there and it is used.
 */
final class FeedServer
{
    /**
     * Set only while this JVM holds the port; start() is synchronized, so two classes starting at
     * once bind only one server.
     */
    private static HttpServer s_server;

    /** Until it is done, or for 10 s, every feed is held back, as on a slow network. */
    static volatile CompletableFuture<Void> s_gate = CompletableFuture.completedFuture(null);

    static synchronized void start() throws IOException
    {
        if (s_server != null)
        {
            return;
        }
        try
        {
            s_server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        }
        catch (BindException e)
        {
            // s_server stays null here, so a later start() tries to bind again.
            return;
        }
        s_server.createContext("/", exchange -> {
            // s_gate is read again on each request, so a gate swapped in later applies to the
            // requests that follow; completeOnTimeout completes that shared future itself after 10
            // s.
            s_gate.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
            // substring(1) drops the leading slash, so a request for /a/b.xml reads
            // stubs/feeds/a/b.xml relative to the working directory.
            Path file = Paths.get("stubs/feeds", exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body ends the exchange, and it must also be closed on a 404.
            try (OutputStream os = exchange.getResponseBody())
            {
                if (body != null)
                {
                    os.write(body);
                }
            }
        });
        s_server.start();
    }
}
