/*
 * Starts two in-process Nacos servers on free ports and builds a Spring context whose nacos.*
 * settings point at the first one. The tests drive the service bean end to end: publishing and
 * fetching configurations, listeners woken by later publishes, and XML parsing handed to parser
 * objects or static parser classes. They also cover registration on the default or another server,
 * the defaults, and a client reset. All tests share one context and one server, so each uses its
 * own data id except the shared watched one. Registrations are checked by reading the server's
 * instance list over HTTP, and listener callbacks by waiting on a queue.
 */
package com.ai.ipu.nacos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nacos.stub.NacosServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 各项功能测试：通过Spring上下文获取服务，连接进程内的nacos服务器替代实现
 *
 */
class IpuNacosServiceImplTest {
    private static final String GROUP = "DEFAULT_GROUP";
    /** All watch tests share one configuration, so a long poll already held by the client covers it. */
    private static final String WATCHED = "watched.xml";

    /**
     * Serves both configuration and discovery for the context; otherServer is reached only when a
     * service names its address.
     */
    private static HttpServer server;
    private static HttpServer otherServer;
    private static AnnotationConfigApplicationContext context;
    private static INacosService nacosService;

    /** The parser object of the sync jobs. */
    public static class Parser {
        /**
         * volatile so that values written by another thread are visible to the test thread.
         */
        volatile Map<String, Object> config;
        volatile String source;

        /**
         * Must stay public with this name and a (Map, String) signature, since the service reaches
         * it through an Object-typed argument rather than an interface.
         */
        public void parseIpuConfig(Map<String, Object> config, String source) {
            this.config = config;
            this.source = source;
        }
    }

    /** The parser class of the sync by class name. */
    public static class StaticParser {
        /**
         * Static because the sync-by-class-name call receives only a class name, so there is no
         * instance to hold the result.
         */
        static volatile Map<String, Object> config;

        public static void parseIpuConfig(Map<String, Object> config, String source) {
            StaticParser.config = config;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port for each server.
        server = NacosServerStub.start(0);
        otherServer = NacosServerStub.start(0);
        Map<String, Object> settings = new HashMap<>();
        settings.put("nacos.config.server-addr", address(server));
        settings.put("nacos.discovery.server-addr", address(server));
        settings.put("nacos.discovery.cluster-name", "test-cluster");
        settings.put("nacos.register.service-name", "test-service");
        // A fixed client IP keeps the config getter from scanning interfaces, so the registered
        // address is known in advance.
        settings.put("nacos.register.client-ip", "127.0.0.2");
        settings.put("nacos.register.client-port", "9090");
        settings.put("nacos.register.group", "test-group");
        settings.put("nacos.register.weight", "2.5");
        context = new AnnotationConfigApplicationContext();
        // addFirst gives these settings precedence over system properties and other sources. It
        // must come before refresh, which is when the @Value fields are injected.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.scan("com.ai.ipu.nacos");
        context.refresh();
        nacosService = context.getBean(INacosService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop(0);
        otherServer.stop(0);
    }

    @Test
    void publishedConfigIsFetchedAndMissingOneIsNull() throws Exception {
        nacosService.pushConfigToServer("plain.txt", GROUP, "hello");
        assertEquals("hello", nacosService.pullFromServer("plain.txt", GROUP, 3000));
        // A data id never published yields null rather than an exception; NacosServerStub answers
        // 404 for it.
        assertNull(nacosService.pullFromServer("missing.txt", GROUP, 3000));
    }

    @Test
    void listenerReceivesLaterPublish() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        nacosService.addListener(WATCHED, GROUP, listener(received));
        nacosService.pushConfigToServer(WATCHED, GROUP, "<c><v>3</v></c>");
        awaitConfig(received, "<c><v>3</v></c>");
    }

    @Test
    void pullWithListenerReturnsContentAndWatches() throws Exception {
        nacosService.pushConfigToServer(WATCHED, GROUP, "<c><v>4</v></c>");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // A single call returns the current content and also registers the listener; the publish
        // that follows checks the listener.
        assertEquals("<c><v>4</v></c>", nacosService.pullFromServerWithListener(WATCHED, GROUP, 3000, listener(received)));
        nacosService.pushConfigToServer(WATCHED, GROUP, "<c><v>4b</v></c>");
        awaitConfig(received, "<c><v>4b</v></c>");
    }

    @Test
    void syncHandsParsedConfigToParserObject() throws Exception {
        nacosService.pushConfigToServer("sync.xml", GROUP, "<c><name>x</name><s>a</s><s>b</s><m><k>v</k></m></c>");
        Parser parser = new Parser();
        assertTrue(nacosService.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, parser));
        // Leaf elements give their text, the repeated s becomes the list [a, b], and the nested m
        // becomes the map {k=v]. The order follows the document, since the helper fills a
        // LinkedHashMap.
        assertEquals("{name=x, s=[a, b], m={k=v}}", parser.config.toString());
        assertEquals("nacos", parser.source);

        // The (Object) cast selects the overload that takes a parser object rather than a class
        // name; with a null parser the call yields false.
        assertFalse(nacosService.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, (Object) null));
        nacosService.pushConfigToServer("broken.xml", GROUP, "not xml");
        // Broken content throws even with a null parser, so the content is parsed before the
        // missing parser turns the result into false.
        assertThrows(Exception.class,
                () -> nacosService.pullFromServerAndSyncIpuConfig("broken.xml", GROUP, 3000, (Object) null));
    }

    @Test
    void syncByClassNameCallsStaticParser() throws Exception {
        nacosService.pushConfigToServer("static.xml", GROUP, "<c><name>y</name></c>");
        // getName() gives the binary name ending in IpuNacosServiceImplTest$StaticParser, the form
        // Class.forName accepts for a nested class.
        assertTrue(nacosService.pullFromServerAndSyncIpuConfig("static.xml", GROUP, 3000, StaticParser.class.getName()));
        assertEquals("{name=y}", StaticParser.config.toString());
    }

    @Test
    void pullWithListenerAndSyncParsesAndWatches() throws Exception {
        nacosService.pushConfigToServer(WATCHED, GROUP, "<c><v>7</v></c>");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Parser parser = new Parser();
        assertTrue(nacosService.pullFromServerWithListenerAndSyncIpuConfig(WATCHED, GROUP, 3000, listener(received), parser));
        // The parser is filled immediately from the fetched content, while the listener only sees
        // the later publish.
        assertEquals("{v=7}", parser.config.toString());
        nacosService.pushConfigToServer(WATCHED, GROUP, "<c><v>7b</v></c>");
        awaitConfig(received, "<c><v>7b</v></c>");
    }

    @Test
    void defaultServiceRegistersOnConfiguredServerAndDeregisters() throws Exception {
        NacosService service = nacosService.getDefaultRegisterService();
        service.setRegisterServer(nacosService.getDefaultRegisterServer());
        nacosService.registerService(service);
        // Registration is stored under the group-qualified name test-group@@test-service. A plain
        // name query is stored as DEFAULT_GROUP@@test-service by NacosServerStub, so the
        // instance's absence there proves the configured group was sent. The fragment follows the
        // order in which the server writes ip, port and weight.
        assertTrue(instances(server, "test-group@@test-service").contains("\"ip\":\"127.0.0.2\",\"port\":9090,\"weight\":2.5"));
        assertFalse(instances(server, "test-service").contains("127.0.0.2"));
        nacosService.deRegisterService(service);
        assertFalse(instances(server, "test-group@@test-service").contains("127.0.0.2"));
    }

    @Test
    void otherAddressGetsItsOwnClientAndUnsetIpAndPortFallBack() throws Exception {
        NacosService service = new NacosService();
        service.setServiceName("other-service");
        service.setServiceWeight(1.0);
        RegisterServer other = new RegisterServer();
        other.setServerAddr(address(otherServer));
        service.setRegisterServer(other);
        nacosService.registerService(service);
        assertTrue(instances(otherServer, "other-service").contains("\"ip\":\"127.0.0.2\",\"port\":9090"));
        // Absence on the default server shows that registration went through a client for
        // otherServer's address.
        assertFalse(instances(server, "other-service").contains("127.0.0.2"));
        nacosService.deRegisterService(service);
        assertFalse(instances(otherServer, "other-service").contains("127.0.0.2"));

        // NacosServerStub also rejects an empty name with status 400, so only a thrown exception
        // is checked, wherever the rejection happens.
        service.setServiceName("");
        assertThrows(Exception.class, () -> nacosService.registerService(service));
    }

    @Test
    void defaultsComeFromSettings() throws Exception {
        RegisterServer registerServer = nacosService.getDefaultRegisterServer();
        assertEquals(address(server), registerServer.getServerAddr());
        // An unset namespace arrives as an empty string, not null.
        assertEquals("", registerServer.getNamespaces());
        NacosService service = nacosService.getDefaultRegisterService();
        assertEquals("test-service 127.0.0.2 9090 test-cluster test-group 2.5", service.getServiceName() + " "
                + service.getClientIp() + " " + service.getClientPort() + " " + service.getClusterName() + " "
                + service.getGroupName() + " " + service.getServiceWeight());

        // A second context without the test settings falls back to the @Value defaults. The client
        // IP then comes from the interface scan, so this test needs a non-loopback IPv4 address on
        // the machine.
        try (AnnotationConfigApplicationContext bare = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            INacosService bareService = bare.getBean(INacosService.class);
            assertEquals("127.0.0.1:8848", bareService.getDefaultRegisterServer().getServerAddr());
            InetAddress host = InetAddress.getByName(bareService.getDefaultRegisterService().getClientIp());
            assertFalse(host.isLoopbackAddress());
            // A non-null interface proves the chosen address belongs to this machine.
            assertNotNull(NetworkInterface.getByInetAddress(host));
        }
    }

    @Test
    void resetBuildsNewConfigClient() throws Exception {
        IpuNacosServiceImpl impl = context.getBean(IpuNacosServiceImpl.class);
        ConfigService before = impl.getConfigInstance();
        // After the reset, a publish and fetch still work and the config client is a different
        // object.
        impl.resetService();
        impl.pushConfigToServer("reset.txt", GROUP, "after reset");
        assertNotSame(before, impl.getConfigInstance());
        assertEquals("after reset", impl.pullFromServer("reset.txt", GROUP, 3000));
    }

    private static String address(HttpServer stub) {
        // Produces the host:port form used in the settings and in RegisterServer, with the port
        // the operating system assigned.
        return "127.0.0.1:" + stub.getAddress().getPort();
    }

    private static String instances(HttpServer stub, String serviceName) throws Exception {
        // The service name goes into the query unencoded, which works for these names because
        // URLDecoder leaves '@' unchanged.
        URL url = new URL("http://" + address(stub) + "/nacos/v1/ns/instance/list?serviceName=" + serviceName);
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // would throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static Listener listener(BlockingQueue<String> received) {
        return new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                // Runs on the client's notification thread; the queue hands each content to the
                // waiting test thread.
                received.add(configInfo);
            }
        };
    }

    private static void awaitConfig(BlockingQueue<String> received, String expected) throws InterruptedException {
        // Waits up to 20 seconds for each message and skips contents other than the expected one.
        // An earlier value of the shared watched id reaching the queue first therefore does not
        // fail the test; only 20 seconds with no new message does.
        for (String config; (config = received.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (expected.equals(config)) {
                return;
            }
        }
        fail("the listener never received " + expected);
    }
}
