// Stand-in for the app's update server, which is not part of this project.
// Run: java stubs/UpdateServer.java PORT VERSION URL DESCRIPTION
// It answers /update/version/checkupdate.action with [] when the asked version is VERSION, else
// with that one version. The app keeps its own host name and reaches this server as its HTTP
// proxy: start the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update/version/checkupdate.action", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean current = query != null && ("&" + query + "&").contains("&version=" + version + "&");
            String body = current ? "[]" : "[{\"version\":\"" + version + "\",\"url\":\"" + args[2]
                    + "\",\"description\":\"" + args[3] + "\"}]";
            System.out.println(exchange.getRequestURI() + " -> " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("update server on " + port + ", version " + version);
    }
}
