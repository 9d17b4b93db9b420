/*
 * Bean pairing a URL pattern with a URL scope, both plain strings set and read without validation;
 * each stays null until set.
 */
package com.galvarex.adapter3.vcloud.plugin.model;

public class UrlMatcherPayload {

	
	private String urlPattern;

	private String urlScope;

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	
	public void setUrlScope(String urlScope) {
		this.urlScope = urlScope;
	}
	
	public String getUrlPattern() {
		return urlPattern;
	}
	
	public String getUrlScope() {
		return urlScope;
	}
}
