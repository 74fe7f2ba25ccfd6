/*
 * Stand-in for the outside servers that the app fetches from: serves the files under a folder
 * (stubs/server/www) over HTTP on 127.0.0.1, at the port that the app's URLs name (8137) unless
 * -Dport says otherwise. /stream is an endless radio stream (audio/live.ogg over and over) and
 * /7.html its SHOUTcast-style status line, computed from the stream's own listeners; /slow/NAME
 * serves the file NAME a kilobyte every half second. Tests start
 * it in-process with start(); alone it runs with
 *     java stubs/server/localserver/LocalServer.java
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalServer
{
    public static final int PORT = Integer.getInteger("port", 8137);
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 48;
    static final String SONG_TITLE = "Mivorio Live - Morning Tone";

    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = new HashSet<>();

    public static HttpServer start(int port, final File root) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] chunk = Files.readAllBytes(new File(root, "audio/live.ogg").toPath());
                synchronized (uniqueListeners)
                {
                    uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                }
                // Listeners are counted but never turned away, even past MAX_LISTENERS, which
                // /7.html still reports as the limit.
                peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody())
                {
                    while (true)
                    {
                        // Writes one whole copy of the file each second, whatever its length, not
                        // at the bitrate that /7.html reports.
                        out.write(chunk);
                        out.flush();
                        Thread.sleep(1000);
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    // the listener went away
                }
                finally
                {
                    listeners.decrementAndGet();
                }
            }
        });
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                int unique;
                synchronized (uniqueListeners)
                {
                    unique = uniqueListeners.size();
                }
                // Fields follow SHOUTcast's 7.html order (current, status, peak, max, unique,
                // bitrate, title), but status is fixed at 1 and max, bitrate and title are
                // constants, where a real server reports its own.
                byte[] body = ("<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + unique + "," + BITRATE + "," + SONG_TITLE + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.startsWith("/slow/");
                File file = new File(root, slow ? path.substring("/slow".length()) : path);
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath()))
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    for (int offset = 0; offset < body.length; offset += slow ? 1024 : body.length)
                    {
                        out.write(body, offset, Math.min(slow ? 1024 : body.length, body.length - offset));
                        out.flush();
                        if (slow)
                            Thread.sleep(500);
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String contentType(String name)
    {
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        if (name.endsWith(".html"))
            return "text/html";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".ogg"))
            return "audio/ogg";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException
    {
        start(PORT, new File(args.length > 0 ? args[0] : "stubs/server/www"));
        System.out.println("Serving on http://127.0.0.1:" + PORT + "/");
    }
}
