/*
 * Stand-in for the online high-score server that ScoreSubmitter posts to (rxscadd.php). It is not
 * the real service: it listens on 127.0.0.1 on the port it is given, decodes the form that
 * ScoreSubmitter sends, keeps the accepted scores in memory while it runs and answers with a
 * three-digit code, a space and the name the score stands under (or the reason it was refused).
 * Run it with: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {

    private static final List<String> table = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rxscadd.php", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = "405 only POST is accepted";
        } else {
            reply = submit(decode(read(exchange.getRequestBody())));
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String submit(Map<String, String> form) {
        for (String field : new String[] {"gid", "cid", "cpw", "pid", "score"}) {
            if (!form.containsKey(field) || form.get(field).isEmpty()) {
                return "400 missing " + field;
            }
        }
        int score;
        try {
            score = Integer.parseInt(form.get("score"));
        } catch (NumberFormatException e) {
            return "400 score is not a number";
        }
        String name = form.get("pid");
        synchronized (table) {
            table.add(score + " " + name);
            System.out.println("score " + score + " by " + name + " (" + table.size() + " kept)");
        }
        return "200 " + name;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> decode(String body) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
