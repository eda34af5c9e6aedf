// Stand-in for the login API server, which can't be had here: a JDK HttpServer on loopback that
// answers ServerApi.getDetails from the accounts file named by -Daccounts.file (default
// stubs/accounts.properties) with base64 of (5 characters + base64 of a JSON array + 7 characters).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

public class LoginServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Login API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/details", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Properties form = new Properties();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] field = pair.split("=", 2);
                    form.setProperty(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
                }
                byte[] reply = encode(answer(form)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        return server;
    }

    private static String answer(Properties form) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("accounts.file", "stubs/accounts.properties"))) {
            accounts.load(in);
        }
        String user = form.getProperty("username", "");
        String password = accounts.getProperty(user + ".password");
        if (password == null || !password.equals(form.getProperty("password"))) {
            return refuse("Wrong user name or password.");
        }
        String server = accounts.getProperty(user + ".server." + form.getProperty("type"));
        if (server == null) {
            return refuse("No server for this connection type.");
        }
        String data = "{\"user_start_date\":" + quote(accounts.getProperty(user + ".user_start_date", ""))
                + ",\"user_end_date\":" + quote(accounts.getProperty(user + ".user_end_date", ""))
                + ",\"serverlist\":{\"server_name\":" + quote(server) + "}}";
        return "[{\"status\":true,\"message\":\"\",\"data\":" + quote(data) + "}]";
    }

    private static String refuse(String message) {
        return "[{\"status\":false,\"message\":" + quote(message) + "}]";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c);
        }
        return out.append('"').toString();
    }

    private static String encode(String json) {
        Base64.Encoder base64 = Base64.getEncoder();
        String inner = base64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String pad = UUID.randomUUID().toString();
        return base64.encodeToString((pad.substring(0, 5) + inner + pad.substring(24, 31)).getBytes(StandardCharsets.UTF_8));
    }
}
