/*
 * Holds the settings for one service instance to register with Nacos: name, group, cluster,
 * weight, client address and flags, plus the RegisterServer to register against.
 * IpuNacosServiceImpl reads it to build a naming Instance and chooses the naming client by the
 * register server's address, so registerServer must be set before registration.
 */
package com.ai.ipu.nacos.entity;

import com.ai.ipu.basic.string.StringUtil;

/**
 * nacos服务类<br>
 * 
 *
 */
public class NacosService {
	private String clusterName;
	/**
	 * Stays 0.0 unless set; registration copies it straight into the instance weight with no
	 * default applied.
	 */
	private double serviceWeight;
	private String serviceName;
	private String groupName;
	private String clientIp;
	/**
	 * Zero or below counts as unset, and registration then uses the configured register port
	 * instead.
	 */
	private long clientPort;
	/**
	 * ephemeral and healthy are kept as the strings "true" or "false" rather than booleans, and
	 * both start as "true".
	 */
	private String ephemeral ="true";
	private String healthy = "true";
	
	private RegisterServer registerServer;

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public double getServiceWeight() {
		return serviceWeight;
	}

	public void setServiceWeight(double serviceWeight) {
		this.serviceWeight = serviceWeight;
	}


	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getGroupName() {
		// Null or empty falls back to "DEFAULT_GROUP", the group the Nacos client uses when none is given.
		return StringUtil.isEmpty(groupName) ? "DEFAULT_GROUP" : groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public long getClientPort() {
		return clientPort;
	}

	public void setClientPort(long clientPort) {
		this.clientPort = clientPort;
	}

	public String getEphemeral() {
		return ephemeral;
	}

	public void setEphemeral(String ephemeral) {
		this.ephemeral = ephemeral;
	}

	public String getHealthy() {
		return healthy;
	}

	public void setHealthy(String healthy) {
		this.healthy = healthy;
	}

	public RegisterServer getRegisterServer() {
		return registerServer;
	}

	public void setRegisterServer(RegisterServer server) {
		this.registerServer = server;
	}


}
