/*
 * Bean describing an API filter: an id, the response content type, the URL matcher that selects
 * requests and the external system it refers to, each read and written through a plain getter and
 * setter with no checks.
 */
package com.galvarex.adapter3.vcloud.plugin.model;

public class APIFilterPayload {
	
	private String id;

	private String responseContentType;
	
	private UrlMatcherPayload urlMatcher;
	
	private ExternalSystemPayload externalSystem;
	
	public ExternalSystemPayload getExternalSystem() {
		return externalSystem;
	}

	/**
	 * Keeps a reference to the given object, so later changes to it show through
	 * getExternalSystem.
	 */
	public void setExternalSystem(ExternalSystemPayload externalSystemId) {
		this.externalSystem = externalSystemId;
	}
	
	public UrlMatcherPayload getUrlMatcher() {
		return urlMatcher;
	}

	public void setUrlMatcher(UrlMatcherPayload urlPatterns) {
		this.urlMatcher = urlPatterns;
	}
	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
}
