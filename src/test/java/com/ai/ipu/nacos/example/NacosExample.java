/*
 * Starts a Spring context over the com.ai.ipu.nacos package and publishes an XML configuration. It
 * then fetches that configuration back and hands the parsed result to a parser object. Finally it
 * registers and deregisters the default service instance. The context is closed in a finally
 * block, so its beans are released even when a Nacos call throws.
 */
package com.ai.ipu.nacos.example;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 使用示例：发布配置、同步到解析对象、注册并注销默认服务<br>
 * nacos.*配置取自系统属性，默认连接127.0.0.1:8848
 *
 */
public class NacosExample {

    /**
     * 配置解析对象，打印收到的配置
     */
    public static class ExampleConfigParser {
        /**
         * Matched by name and a (Map, String) parameter list, since the parser is passed as a
         * plain object and implements no interface.
         */
        public void parseIpuConfig(Map<String, Object> config, String source) {
            System.out.println("parsed from " + source + ": " + config);
        }
    }

    public static void main(String[] args) throws Exception {
        // Keeps a service name already given as a system property and supplies one otherwise. This
        // must run before the context is built, because the @Value fields are injected from the
        // environment at startup.
        System.setProperty("nacos.register.service-name",
                System.getProperty("nacos.register.service-name", "ipu-nacos-example"));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos");
        try {
            INacosService nacosService = context.getBean(INacosService.class);
            nacosService.pushConfigToServer("ipu-example.xml", "DEFAULT_GROUP",
                    "<config><name>example</name><server>a</server><server>b</server></config>");
            nacosService.pullFromServerAndSyncIpuConfig("ipu-example.xml", "DEFAULT_GROUP", 3000,
                    new ExampleConfigParser());

            NacosService service = nacosService.getDefaultRegisterService();
            // registerService sends the instance to the server held by the service, so the default
            // server is attached first.
            service.setRegisterServer(nacosService.getDefaultRegisterServer());
            nacosService.registerService(service);
            System.out.println("registered " + service.getServiceName() + " " + service.getClientIp() + ":"
                    + service.getClientPort() + " on " + service.getRegisterServer().getServerAddr());
            nacosService.deRegisterService(service);
            System.out.println("deregistered " + service.getServiceName());
        } finally {
            context.close();
        }
    }
}
