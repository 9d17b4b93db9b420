/*
 * Holds the settings an adapter uses to reach a REST API: a base URL, credentials and an optional
 * TLS socket factory. Each is read and written through plain getters and setters with no checks.
 */
package com.galvarex.adapter3.vcloud;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class AdapterSettings {

	public String getRestApiUrl() {
		return restApiUrl;
	}

	public void setRestApiUrl(String restApiUrl) {
		this.restApiUrl = restApiUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Until setRestApiUrl replaces it, the URL points at a local suite-api endpoint. Username,
	 * password and socket factory start out null.
	 */
	private String restApiUrl = "https://localhost/suite-api";
	private String username;
	private String password;
	
	private SSLConnectionSocketFactory socketFactory;
	
	public SSLConnectionSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(SSLConnectionSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Only the URL and the username go into the string, so the password and the socket factory
	 * never appear in log output built from it.
	 */
	@Override
	public String toString() {
		return "{url:" + restApiUrl + 
				",username:" + username + 
				"}";
	}
}
