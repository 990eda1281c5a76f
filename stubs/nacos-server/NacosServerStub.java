package nacos.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Nacos server, JDK only, everything in memory, listening on 127.0.0.1. It serves the
 * part of the HTTP open API that the 1.4 client speaks: configurations (fetch, publish, long-polled
 * listening) and service instances (register, deregister, heartbeat, list). It is no Nacos server:
 * no persistence, no cluster, no authentication, no health checks.
 *
 * By hand: java stubs/nacos-server/NacosServerStub.java [port]   (default 8848)
 * In a test: HttpServer server = NacosServerStub.start(port); ... server.stop(0);
 */
public final class NacosServerStub {
    private static final String NS = "/nacos/v1/ns/instance";

    /** dataId \u0002 group \u0002 tenant to content; also the monitor that held listener requests wait on. */
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    /** namespaceId \u0002 GROUP@@name to instances by ip:port:cluster. */
    private final Map<String, Map<String, Map<String, String>>> services = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        start(port);
        System.out.println("Nacos server stub listening on 127.0.0.1:" + port);
    }

    /** Starts a stand-in on 127.0.0.1 and the given port (0 for a free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        NacosServerStub stub = new NacosServerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "nacos-server-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/nacos/v1/cs/configs") && method.equals("GET")) {
                String content = configs.get(configKey(params));
                reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
            } else if (path.equals("/nacos/v1/cs/configs") && method.equals("POST")) {
                synchronized (configs) {
                    configs.put(configKey(params), params.getOrDefault("content", ""));
                    configs.notifyAll();
                }
                reply(exchange, 200, "true");
            } else if (path.equals("/nacos/v1/cs/configs/listener") && method.equals("POST")) {
                String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
                boolean noHangup = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
                long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - 500;
                String listening = params.getOrDefault("Listening-Configs", "");
                String changed;
                synchronized (configs) {
                    changed = changedConfigs(listening);
                    while (changed.isEmpty() && !noHangup && System.currentTimeMillis() < deadline) {
                        configs.wait(Math.max(1, deadline - System.currentTimeMillis()));
                        changed = changedConfigs(listening);
                    }
                }
                reply(exchange, 200, URLEncoder.encode(changed, "UTF-8"));
            } else if (path.equals(NS) && (method.equals("POST") || method.equals("DELETE"))) {
                String name = groupedName(params);
                String ip = params.getOrDefault("ip", "");
                int port = parsePort(params.get("port"));
                if (name.substring(name.indexOf("@@") + 2).trim().isEmpty()
                        || ip.trim().isEmpty() || port <= 0) {
                    reply(exchange, 400, "caused: invalid instance: serviceName, ip and a port above 0 are required");
                    return;
                }
                Map<String, Map<String, String>> instances = services.computeIfAbsent(serviceKey(params),
                        k -> new ConcurrentHashMap<>());
                String cluster = params.getOrDefault("clusterName", "DEFAULT");
                String instanceKey = ip + ":" + port + ":" + cluster;
                if (method.equals("POST")) {
                    Map<String, String> instance = new LinkedHashMap<>();
                    instance.put("ip", ip);
                    instance.put("port", String.valueOf(port));
                    instance.put("weight", params.getOrDefault("weight", "1.0"));
                    instance.put("clusterName", cluster);
                    instance.put("healthy", params.getOrDefault("healthy", "true"));
                    instance.put("enabled", params.getOrDefault("enable", "true"));
                    instances.put(instanceKey, instance);
                } else {
                    instances.remove(instanceKey);
                }
                reply(exchange, 200, "ok");
            } else if (path.equals(NS + "/beat") && method.equals("PUT")) {
                reply(exchange, 200, "{\"clientBeatInterval\":5000,\"code\":10200}");
            } else if (path.equals(NS + "/list") && method.equals("GET")) {
                StringBuilder hosts = new StringBuilder();
                for (Map<String, String> instance : services.getOrDefault(serviceKey(params), new HashMap<>()).values()) {
                    hosts.append(hosts.length() == 0 ? "{" : ",{").append("\"ip\":").append(quote(instance.get("ip")))
                            .append(",\"port\":").append(instance.get("port"))
                            .append(",\"weight\":").append(instance.get("weight"))
                            .append(",\"clusterName\":").append(quote(instance.get("clusterName")))
                            .append(",\"healthy\":").append(instance.get("healthy"))
                            .append(",\"enabled\":").append(instance.get("enabled")).append("}");
                }
                reply(exchange, 200, "{\"name\":" + quote(groupedName(params)) + ",\"hosts\":[" + hosts
                        + "],\"cacheMillis\":10000}");
            } else {
                reply(exchange, 404, "not found: " + method + " " + path);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            reply(exchange, 500, "caused: " + e);
        } finally {
            exchange.close();
        }
    }

    /** The entries of dataId \u0002 group \u0002 md5 [\u0002 tenant] \u0001 whose stored content differs. */
    private String changedConfigs(String listening) {
        StringBuilder changed = new StringBuilder();
        for (String entry : listening.split("\u0001")) {
            String[] f = entry.split("\u0002", -1);
            if (f.length < 3) {
                continue;
            }
            String tenant = f.length > 3 ? f[3] : "";
            String content = configs.get(f[0] + "\u0002" + f[1] + "\u0002" + tenant);
            if (!md5(content).equalsIgnoreCase(f[2])) {
                changed.append(f[0]).append('\u0002').append(f[1]);
                changed.append(tenant.isEmpty() ? "" : "\u0002" + tenant).append('\u0001');
            }
        }
        return changed.toString();
    }

    private static String configKey(Map<String, String> params) {
        return params.getOrDefault("dataId", "") + "\u0002" + params.getOrDefault("group", "DEFAULT_GROUP")
                + "\u0002" + params.getOrDefault("tenant", "");
    }

    private static String serviceKey(Map<String, String> params) {
        String namespace = params.getOrDefault("namespaceId", "");
        return (namespace.isEmpty() ? "public" : namespace) + "\u0002" + groupedName(params);
    }

    private static String groupedName(Map<String, String> params) {
        String name = params.getOrDefault("serviceName", "");
        return name.contains("@@") ? name : params.getOrDefault("groupName", "DEFAULT_GROUP") + "@@" + name;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
