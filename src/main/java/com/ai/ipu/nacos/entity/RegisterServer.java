/*
 * Holds the address and client tuning of a Nacos server used for service registration; address,
 * user, password and namespace are inherited from Server. Each getter here replaces an unset value
 * with a default, and initRegisterServer turns the results into the string properties for the
 * naming client.
 */
package com.ai.ipu.nacos.entity;

import com.ai.ipu.basic.string.StringUtil;

/**
 * nacos服务注册中心类
 * 
 *
 */
public class RegisterServer extends Server {
	/**
	 * 集群名称
	 */
	private String clusterName;
	/**
	 * 最大重试次数，默认5
	 */
	private long maxRetry;
	private long configRetryTime;
	private String encode;
	/**
	 * Starts at 15000, and the getter also maps any value of 0 or below back to 15000.
	 */
	private long configLongPollTimeout = 15000;
	private String enableRemoteSyncConfig = "false";

	public String getClusterName() {
		return StringUtil.isEmpty(clusterName) ? "DEFAULT" : clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public long getMaxRetry() {
		// A field of 0 or less, including the unset 0, yields 5; for example, setMaxRetry(-1)
		// still reports 5.
		return maxRetry <= 0 ? 5 : maxRetry;
	}

	public void setMaxRetry(long maxRetry) {
		this.maxRetry = maxRetry;
	}

	public long getConfigRetryTime() {
		return configRetryTime <= 0 ? 300 : configRetryTime;
	}

	public void setConfigRetryTime(long configRetryTime) {
		this.configRetryTime = configRetryTime;
	}

	public String getEncode() {
		return StringUtil.isEmpty(encode) ? "UTF-8" : encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public long getConfigLongPollTimeout() {
		return configLongPollTimeout <= 0 ? 15000 : configLongPollTimeout;
	}

	public void setConfigLongPollTimeout(long configLongPollTimeout) {
		this.configLongPollTimeout = configLongPollTimeout;
	}

	public String getEnableRemoteSyncConfig() {
		return StringUtil.isEmpty(enableRemoteSyncConfig) ? "false" : enableRemoteSyncConfig;
	}

	public void setEnableRemoteSyncConfig(String enableRemoteSyncConfig) {
		this.enableRemoteSyncConfig = enableRemoteSyncConfig;
	}

}
