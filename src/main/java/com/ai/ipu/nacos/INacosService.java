package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * nacos依赖注入
 *
 */
public interface INacosService {

    /**
     * 添加监听事件
     *
     * @param dataId 配置ID
     * @param groupId 配置组ID
     * @param listener 监听的处理事件
     * @throws NacosException Nacos异常
     */
    void addListener(String dataId, String groupId, Listener listener) throws NacosException;

    /**
     * 从Nacos服务器端主动拉取数据
     *
     * @param dataId 配置ID
     * @param groupId 配置组ID
     * @param timeoutMs 超时时间
     * @return xml配置信息
     * @throws NacosException Nacos异常
     */
    String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException;

    /**
     * 从Nacos服务器端主动拉取数据，并添加监听服务信息处理事件
     *
     * @param dataId 配置ID
     * @param groupId 配置组ID
     * @param timeoutMs 超时时间
     * @param listener 监听服务信息处理事件
     * @return xml配置信息
     * @throws NacosException Nacos异常
     */
    String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException;

    /**
     * 传输配置信息数据到Nacos服务器
     *
     * @param dataId 配置ID
     * @param group 配置组ID
     * @param content xml配置信息
     * @throws NacosException Nacos异常
     */
    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * 从服务器端拉取配置数据并更新本地配置数据<br>
     * 注：处理Nacos服务器端拉过来的数据结构配置需要在ipuconfig中自行配置<br>
     * 如配置至ipumanager中则该方法有效，否则无效<br>
     * 使用Object引用可回避对ipumanager的依赖<br>
     *
     * @param dataId  配置ID
     * @param groupId 配置项所在组
     * @param timeoutMs 超时时间
     * @param ipuConfigClass   用户自定义集成IpuConfigParser接口的服务实现类
     * @return boolean
     * @throws Exception 反射异常
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfigClass) throws Exception;

    /**
     * 从服务器端拉取配置数据并更新本地配置数据<br>
     * 注：处理Nacos服务器端拉过来的数据结构配置需要在ipuconfig中自行配置<br>
     * 如配置至ipumanager中则该方法有效，否则无效<br>
     * 使用String反射可回避对ipumanager的依赖<br>
     *
     * @param dataId  配置信息在Nacos服务器环境中所使用的唯一ID
     * @param groupId 配置项所在组
     * @param timeoutMs 超时时间
     * @param ipuConfigClass 用户自定义集成IpuConfigParser接口的服务实现类
     * @return boolean
     * @throws Exception 反射异常
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass) throws Exception;


    /**
     * 从服务器端拉取配置数据并更新本地配置数据,添加拉取数据变更监听处理<br>
     * 注：处理Nacos服务器端拉过来的数据结构配置需要在ipuconfig中自行配置<br>
     * 如配置至ipumanager中则该方法有效，否则无效<br>
     * 使用Object引用可回避对ipumanager的依赖<br>
     *
     * @param dataId  配置信息在Nacos服务器环境中所使用的唯一ID
     * @param groupId 配置项所在组
     * @param timeoutMs 超时时间
     * @param listener  数据变更监听处理事件
     * @param ipuConfigClass  用户自定义集成IpuConfigParser接口的服务实现类
     * @return boolean
     * @throws Exception 反射异常
     */
    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Listener listener, Object ipuConfigClass) throws Exception;

    /**
     * 服务注销
     *
     * @param service nacos服务
     * @throws Exception 服务注销错误
     */
    void deRegisterService(NacosService service) throws Exception;

    /**
     * 服务注册
     *
     * @param service nacos服务
     * @throws Exception 服务注册错误
     */
    void registerService(NacosService service) throws Exception;

    /**
     * 获取默认的服务注册中心
     *
     * @return nacos服务注册中心
     */
    RegisterServer getDefaultRegisterServer();

    /**
     * 获取默认的注册服务
     *
     * @return nacos服务
     */
    NacosService getDefaultRegisterService();
}
