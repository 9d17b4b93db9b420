/*
 * Holds the outcome of a plugin request: a numeric response code, an error message and the
 * response body as a string. The annotation makes Jackson skip unknown JSON properties instead of
 * failing when binding into this class; an unset code reads as 0.
 */
package com.galvarex.adapter3.vcloud.plugin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BasePluginDetail {
	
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
	   
   
}
