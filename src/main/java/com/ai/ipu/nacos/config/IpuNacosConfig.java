/*
 * Holds the Nacos connection and registration settings that Spring injects from nacos.*
 * properties. Every field has a default, written after the colon in its placeholder, which applies
 * when the property is absent. The config and discovery groups each carry a server address,
 * credentials and a namespace. The register group describes the instance to announce. The getters
 * return values as injected, except the client IP getter, which falls back to scanning the
 * machine's network interfaces when no IP is configured.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.string.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * nacos配置参数，从Spring环境中读取nacos.*配置项
 *
 */
@Component
public class IpuNacosConfig {

    /**
     * With no property set, this points at a local server on port 8848; the discovery address
     * below uses the same default.
     */
    @Value("${nacos.config.server-addr:127.0.0.1:8848}")
    private String configServerAddr;

    /**
     * An empty default after the colon injects an empty string, not null. The same holds for the
     * other credential, namespace, service-name and client-ip properties.
     */
    @Value("${nacos.config.username:}")
    private String configUsername;

    @Value("${nacos.config.password:}")
    private String configPassword;

    @Value("${nacos.config.namespace:}")
    private String configNamespace;

    @Value("${nacos.discovery.server-addr:127.0.0.1:8848}")
    private String discoveryServerAddr;

    @Value("${nacos.discovery.username:}")
    private String discoveryUsername;

    @Value("${nacos.discovery.password:}")
    private String discoveryPassword;

    @Value("${nacos.discovery.namespace:}")
    private String discoveryNamespace;

    @Value("${nacos.discovery.cluster-name:DEFAULT}")
    private String discoveryClusterName;

    @Value("${nacos.register.service-name:}")
    private String registerServiceName;

    @Value("${nacos.register.client-ip:}")
    private String registerClientIp;

    /**
     * Spring converts the property text to a long, so a non-numeric value fails when the bean is
     * created.
     */
    @Value("${nacos.register.client-port:8080}")
    private long registerClientPort;

    @Value("${nacos.register.group:DEFAULT_GROUP}")
    private String registerGroup;

    /**
     * Kept as a double, so a setting such as 2.5 keeps its fraction.
     */
    @Value("${nacos.register.weight:1.0}")
    private double registerWeight;

    public String getConfigServerAddr() {
        return configServerAddr;
    }

    public String getConfigUsername() {
        return configUsername;
    }

    public String getConfigPassword() {
        return configPassword;
    }

    public String getConfigNamespace() {
        return configNamespace;
    }

    public String getDiscoveryServerAddr() {
        return discoveryServerAddr;
    }

    public String getDiscoveryUsername() {
        return discoveryUsername;
    }

    public String getDiscoveryPassword() {
        return discoveryPassword;
    }

    public String getDiscoveryNamespace() {
        return discoveryNamespace;
    }

    public String getDiscoveryClusterName() {
        return discoveryClusterName;
    }

    public String getRegisterServiceName() {
        return registerServiceName;
    }

    /**
     * 获取注册IP，未配置时取本机第一个非回环IPv4地址
     *
     * @return 注册IP
     * @throws SocketException 网卡读取异常
     */
    public String getRegisterClientIp() throws SocketException {
        // When unset, the field is an empty string rather than null, so trim() does not throw. A
        // value of only spaces counts as unset, but a set value is returned untrimmed.
        if (!StringUtil.isEmpty(registerClientIp.trim())) {
            return registerClientIp;
        }
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Reached when no interface has a non-loopback IPv4 address, so callers can receive null.
        return null;
    }

    public long getRegisterClientPort() {
        return registerClientPort;
    }

    public String getRegisterGroup() {
        return registerGroup;
    }

    public double getRegisterWeight() {
        return registerWeight;
    }
}
