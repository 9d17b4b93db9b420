/*
 * Holds the outcome of one REST call: the HTTP status, any error text, a raw data string and a
 * parsed JSON body. Jackson skips unknown properties when it binds JSON to this class.
 */
package com.galvarex.adapter3.vcloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BaseDetail {
	
	/**
	 * Filled by the REST client only for a successful GET whose response key is "CEIPStatus";
	 * otherwise it stays null.
	 */
	private JSONObject jsonObject;
		
	/**
	 * The REST client stores 200 here for any status from 200 to 399, so a 204 reads as 200; other
	 * statuses are stored as received.
	 */
	private int responseCode;
	
	private String responseErrorMessage;
	
	private String responseData;
	
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getResponseErrorMessage() {
		return responseErrorMessage;
	}
	public void setResponseErrorMessage(String responseErrorMessage) {
		this.responseErrorMessage = responseErrorMessage;
	}
	public String getResponseData() {
		return responseData;
	}
	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

}
