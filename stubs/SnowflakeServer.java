// Stand-in for the Snowflake-style id service that the client asks, written for trying the client
// here; it is not that service. Start: java stubs/SnowflakeServer.java [port] (8080 by default).
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnowflakeServer {
    private static final long EPOCH = 1767225600000L; // 2026-01-01T00:00:00Z
    private static final long WORKER = 1;
    private static final Pattern N = Pattern.compile("(?:^|&)n=(\\d{1,9})(?:&|$)");
    private static long lastMillis = -1;
    private static long sequence;

    // 41 bits of milliseconds since EPOCH, 10 bits of worker, 12 bits of sequence in the millisecond.
    private static synchronized long nextId() {
        long now = Math.max(System.currentTimeMillis(), lastMillis);
        if (now == lastMillis) {
            sequence = (sequence + 1) & 4095;
            while (sequence == 0 && now <= lastMillis) {
                now = System.currentTimeMillis();
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << 22) | (WORKER << 12) | sequence;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get", exchange -> {
            Matcher m = N.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            int status = 400;
            StringBuilder body = new StringBuilder();
            if (m.find()) {
                status = 200;
                body.append('[');
                for (int i = Integer.parseInt(m.group(1)); i > 0; i--) {
                    body.append(nextId()).append(i > 1 ? "," : "");
                }
                body.append(']');
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("SnowflakeServer listening on " + server.getAddress());
    }
}
