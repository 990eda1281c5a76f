/*
 * Plain holder for a Nacos server's address, user name, password and namespace. Each value is
 * stored and returned exactly as given, with no checks, defaults or conversion.
 */
package com.ai.ipu.nacos.entity;

/**
 * nacos服务器基础类
 * 
 *
 */
public class Server {
	/**
	 * 服务器地址
	 */
	private String serverAddr;
	private String userName;
	private String desUserPassword;
	/**
	 * 命名空间
	 */
	private String namespaces;

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDesUserPassword() {
		return desUserPassword;
	}

	public void setDesUserPassword(String desUserPassword) {
		this.desUserPassword = desUserPassword;
	}

	public String getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(String namespaces) {
		this.namespaces = namespaces;
	}

}
