/*
 * Spring service that fronts the Nacos client for two jobs: reading, watching and publishing
 * configuration through a ConfigService, and registering or removing service instances through a
 * NamingService. Both clients are created lazily with double-checked locking on volatile fields,
 * the config client from IpuNacosConfig settings and the naming client from a RegisterServer's
 * properties. The sync methods pull a config as XML, parse it with Dom4jHelper and hand the result
 * to a caller-supplied parser by reflection. Registration builds an Instance from a NacosService,
 * reusing one cached naming client when the target address equals the configured discovery address
 * and creating a new one otherwise.
 */
package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.common.utils.Objects;

import java.net.SocketException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * nacos依赖注入实现
 *     
 */
@Service
public class IpuNacosServiceImpl implements INacosService {
    private static final Logger log = LoggerFactory.getLogger(IpuNacosServiceImpl.class);

    @Autowired
    private IpuNacosConfig ipuNacosConfig;

    /**
     * May be filled by Nacos injection; if it is still null at first use, initConfigService builds
     * it. volatile lets the lock-free null check see a fully built client.
     */
    @NacosInjected
    private volatile ConfigService configService;

    /**
     * Cached only for the configured discovery server; clients for other addresses are never
     * stored here.
     */
    @NacosInjected
    private volatile NamingService namingService;

    /**
     * The outer check skips the lock once the client exists; the inner check stops two threads
     * that both saw null from creating two clients. The lock is the ConfigService class object,
     * shared with any other code that synchronizes on it.
     */
    private void initConfigService() throws NacosException {
        if (configService == null) {
            synchronized (ConfigService.class) {
                if (configService == null) {
                    configService = NacosFactory.createConfigService(initConfigServer());
                }
            }
        }
    }

    /**
     * Every config operation goes through here; the first call creates the client, and a
     * NacosException from creation reaches the caller.
     */
    protected ConfigService getConfigInstance() throws NacosException {
        if (configService == null) {
            initConfigService();
        }
        return configService;
    }

    /**
     * 重置配置服务
     */
    public void resetService() {
        // Only drops the reference; the next config call builds a new client from the current
        // IpuNacosConfig values.
        if (configService != null) {
            configService = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
        return getConfigInstance().getConfig(dataId, groupId, timeoutMs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException {
        return getConfigInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
        getConfigInstance().addListener(dataId, groupId, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pushConfigToServer(String dataId, String group, String content) throws NacosException {
        getConfigInstance().publishConfig(dataId, group, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfigClass) throws Exception {
        // The pull and XML parse run before the null check, so a null parser still costs a full
        // fetch and parse before false is returned.
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            // The parser receives dh.getAll() and the source tag "nacos"; a reflection or parser
            // failure propagates as an Exception and true is not returned.
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass) throws Exception {
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            // Takes a class name instead of an instance and calls through
            // ReflectUtil.invokeStaticMethod rather than invokeMethod.
            ReflectUtil.invokeStaticMethod(ipuConfigClass, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
            Listener listener, Object ipuConfigClass) throws Exception {
        // Same flow as the Object overload, except the pull also attaches the listener, so later
        // changes reach it while this call syncs the current content once.
        String configXml = pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deRegisterService(NacosService service) throws Exception {
        try {
            // Builds the Instance exactly as registerService does, including its instanceId.
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getRegisterServer());
            // Only the configured discovery address reuses the cached client. That client is built
            // once from the first properties passed, so later calls with the same address but
            // another namespace or credentials still use the first client.
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), service.getRegisterServer().getServerAddr())) {
                getNamingService(properties).deregisterInstance(service.getServiceName(), service.getGroupName(), instance);
            } else {
                createNamingService(properties).deregisterInstance(service.getServiceName(), service.getGroupName(), instance);
            }
        } catch (Exception e) {
            // Logs only the exception text, then rethrows the same exception.
            log.error("deRegisterService error:" + e.toString());
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerService(NacosService service) throws Exception {
        try {
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getRegisterServer());
            // Objects.equals compares the addresses as exact strings, so "host:8848" and
            // "host:8848/" count as different servers and take the new-client path.
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), service.getRegisterServer().getServerAddr())) {
                getNamingService(properties).registerInstance(service.getServiceName(), service.getGroupName(), instance);
            } else {
                createNamingService(properties).registerInstance(service.getServiceName(), service.getGroupName(), instance);
            }
        } catch (Exception e) {
            log.error("registerService error:" + e.toString());
            throw e;
        }
    }

    /**
     * 服务实例化
     *
     * @param service  nacos服务
     * @return nacos服务实例
     */
    private Instance initInstance(NacosService service) {
        Instance instance = new Instance();
        try {
            // An empty client IP falls back to the configured register IP; if resolving that
            // throws SocketException, it is logged and the IP is left unset while registration
            // continues.
            instance.setIp(StringUtil.isEmpty(service.getClientIp()) ? ipuNacosConfig.getRegisterClientIp()
                    : service.getClientIp());
        } catch (SocketException e) {
            log.error("set client ip error:" + e.toString());
        }
        // Same fallback for the port: 0 or below uses the configured register port, and the long
        // is narrowed to int by the cast.
        instance.setPort((int) (service.getClientPort() <= 0 ? ipuNacosConfig.getRegisterClientPort()
                : service.getClientPort()));
        instance.setWeight(service.getServiceWeight());
        instance.setEnabled(true);
        instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#"
                + service.getRegisterServer().getNamespaces() + "#" + service.getGroupName() + "@@"
                + service.getServiceName());
        instance.setServiceName(service.getServiceName());
        // The cluster comes from the NacosService, not from RegisterServer.getClusterName, and is
        // passed as set.
        instance.setClusterName(service.getClusterName());

        return instance;
    }

    /**
     * 获取服务发现中心单例
     *
     * @param properties 基础配置
     * @return 服务发现中心单例
     * @throws NacosException nacos异常
     */
    private NamingService getNamingService(Properties properties) throws NacosException {
        // Same double-checked locking as initConfigService, locked on the NamingService class;
        // properties matter only on the call that creates the client and are ignored afterwards.
        if (namingService == null) {
            synchronized (NamingService.class) {
                if (namingService == null) {
                    namingService = createNamingService(properties);
                }
            }
        }
        return namingService;
    }

    /**
     * 服务发现中心创建
     *
     * @param properties 基础配置
     * @return nacos服务发现中心
     * @throws NacosException nacos异常
     */
    private NamingService createNamingService(Properties properties) throws NacosException {
        // Each call opens a new client and nothing here caches it.
        return NacosFactory.createNamingService(properties);
    }

    /**
     * 初始化nacos参数
     *
     * @return nacos服务配置
     */
    private Properties initConfigServer() {
        Properties properties = new Properties();
        // Config connection settings come only from IpuNacosConfig, whereas registration takes
        // them from a RegisterServer.
        properties.put("serverAddr", ipuNacosConfig.getConfigServerAddr());
        // Credentials are added only when non-empty, so an anonymous server gets no username or
        // password keys at all.
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigUsername())) {
            properties.put("username", ipuNacosConfig.getConfigUsername());
        }
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigPassword())) {
            properties.put("password", ipuNacosConfig.getConfigPassword());
        }
        // Properties.put throws on a null value, so the configured address and namespace must not
        // be null.
        properties.put("namespace", ipuNacosConfig.getConfigNamespace());
        return properties;
    }

    /**
     * 服务注册参数初始化
     *
     * @param server  注册服务nacos服务器
     * @return nacos服务配置
     */
    private Properties initRegisterServer(RegisterServer server) {
        Properties properties = new Properties();
        properties.put("serverAddr", server.getServerAddr());
        if (!StringUtil.isEmpty(server.getUserName())) {
            properties.put("username", server.getUserName());
        }
        if (!StringUtil.isEmpty(server.getDesUserPassword())) {
            properties.put("password", server.getDesUserPassword());
        }
        // An empty namespace on the register server falls back to the configured discovery
        // namespace.
        properties.put("namespace",
                StringUtil.isEmpty(server.getNamespaces()) ? ipuNacosConfig.getDiscoveryNamespace()
                        : server.getNamespaces());
        //非必定参数
        properties.put("maxRetry", String.valueOf(server.getMaxRetry()));
        // These tuning values, like maxRetry above, come through the RegisterServer getters that
        // substitute defaults, and numbers go through String.valueOf, so every stored value is a
        // String.
        properties.put("configRetryTime", String.valueOf(server.getConfigRetryTime()));
        properties.put("encode", server.getEncode());
        properties.put("configLongPollTimeout", String.valueOf(server.getConfigLongPollTimeout()));
        properties.put("enableRemoteSyncConfig", server.getEnableRemoteSyncConfig());

        return properties;
    }

    /**
     * 获取默认的服务注册中心
     *
     * @return nacos服务注册中心
     */
    @Override
    public RegisterServer getDefaultRegisterServer() {
        // Built only from the discovery settings, so registering with it takes the cached-client
        // path as long as the config returns the same address each time.
        RegisterServer server = new RegisterServer();
        server.setServerAddr(ipuNacosConfig.getDiscoveryServerAddr());
        server.setUserName(ipuNacosConfig.getDiscoveryUsername());
        server.setDesUserPassword(ipuNacosConfig.getDiscoveryPassword());
        server.setNamespaces(ipuNacosConfig.getDiscoveryNamespace());
        return server;
    }

    /**
     * 获取默认注册服务
     *
     * @return nacos服务
     */
    @Override
    public NacosService getDefaultRegisterService() {
        // The returned service has no RegisterServer; set one, such as getDefaultRegisterServer(),
        // before registering, because registration reads its address and namespace.
        NacosService nacosService = new NacosService();
        nacosService.setServiceName(ipuNacosConfig.getRegisterServiceName());
        try {
            // On SocketException the client IP stays null, and registration then calls
            // getRegisterClientIp again through its empty-IP fallback.
            nacosService.setClientIp(ipuNacosConfig.getRegisterClientIp());
        } catch (SocketException e) {
            log.error("get client ip error:" + e.toString());
        }
        nacosService.setClientPort(ipuNacosConfig.getRegisterClientPort());
        nacosService.setClusterName(ipuNacosConfig.getDiscoveryClusterName());
        nacosService.setGroupName(ipuNacosConfig.getRegisterGroup());
        nacosService.setServiceWeight(ipuNacosConfig.getRegisterWeight());
        return nacosService;
    }

}
