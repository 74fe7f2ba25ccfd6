/*
 * Stand-in for the outside servers that the app fetches from: serves the files under a folder
 * (stubs/server/www) over HTTP on 127.0.0.1, at the port that the app's URLs name (8137) unless
 * -Dport says otherwise. Tests start it in-process with start(); alone it runs with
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

public final class LocalServer
{
    public static final int PORT = Integer.getInteger("port", 8137);

    public static HttpServer start(int port, final File root) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                File file = new File(root, exchange.getRequestURI().getPath());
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
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String contentType(String name)
    {
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException
    {
        start(PORT, new File(args.length > 0 ? args[0] : "stubs/server/www"));
        System.out.println("Serving on http://127.0.0.1:" + PORT + "/");
    }
}
