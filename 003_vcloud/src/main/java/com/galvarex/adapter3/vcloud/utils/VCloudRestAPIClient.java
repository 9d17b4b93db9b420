/*
 * Sends HTTPS requests to a vCloud REST endpoint and writes each outcome into a caller-supplied
 * BaseDetail instead of returning it. The bearer token and API version are read from the VcdClient
 * once, at construction, and reused for every request. TLS uses the adapter's socket factory and
 * hostname verifier unless sslSocketFlag is true, in which case it uses a fresh default TLS
 * context and the JDK's default verifier. Error statuses are recorded without throwing. Exceptions
 * are recorded, logged and then rethrown.
 */
package com.galvarex.adapter3.vcloud.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.AdapterSettings;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.model.BaseDetail;
import com.galvarex.alive.common.adapter3.Logger;
import com.vmware.vcloud.api.rest.client.VcdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.ssl.SSLContexts;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VCloudRestAPIClient {
	private Logger logger;
	
	private final AdapterSettings settings;
	private final String accessToken;
	
	private final SSLSocketFactory sslSocketFactory;
	private final HostnameVerifier hostnameVerifier;	
	private final String vcdSupportedApiVersion;
	
	private boolean sslSocketFlag;
	
	private JSONParser parser;
	
	public VCloudRestAPIClient(VCloudAdapter vcloudAdapter, VcdClient vcdClient) {
		logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(this.getClass());
		this.settings = vcloudAdapter.getSettings();
		this.sslSocketFactory = vcloudAdapter.getSocketFactory();
		this.hostnameVerifier = vcloudAdapter.getVerifier();
		this.accessToken = vcdClient.getJwtToken();
		this.vcdSupportedApiVersion = vcdClient.getOpenApiClient().getVcdClient().getClientApiVersion();
			
		parser = new JSONParser();
	}
	
	/**
	 * Sends one request with method `method`, using acceptString as both content type and
	 * versioned Accept. responseDetail must be non-null, because every path writes to it.
	 */
	public void executeCommand(String httpsUrl, Object requestPayload, String responseKey, BaseDetail responseDetail, String method, String acceptString) throws Exception {
		HttpsURLConnection con = null;
		
		try {
			URL url = new URL(httpsUrl);
			con = (HttpsURLConnection) url.openConnection();
			if (sslSocketFlag) {
				con.setSSLSocketFactory(getDefaultSSLFactory());
				con.setHostnameVerifier(getDefaultHostVerifier());
			} else {
				con.setSSLSocketFactory(this.sslSocketFactory);
				con.setHostnameVerifier(this.hostnameVerifier);
			}
			con.setRequestProperty("Content-Type", acceptString);
			con.setRequestProperty("Accept", acceptString);
			con.setRequestProperty("User-Agent", "curl/7.37.0");
			// Replaces the Accept value set two lines above. The version is parsed as a double, so
			// "36.0" or "36" with "application/json" gives "application/json;version=36.0". A
			// version that is not numeric throws NumberFormatException, which the catch below
			// records and rethrows.
			con.setRequestProperty("Accept", getAcceptHeaderWithVersion(Double.parseDouble(vcdSupportedApiVersion), acceptString));
			con.setRequestProperty("x-vcloud-authorization", "Bearer " + accessToken);		
			// The same token is sent in both the vCloud-specific header and the standard
			// Authorization header.
			con.setRequestProperty("Authorization", "Bearer " + accessToken);
			
			con.setRequestMethod(method);
			con.setDoOutput(true);
			
			// A String payload is sent exactly as given. Any other object is serialized to JSON by
			// Jackson. Either way it is written as UTF-8 bytes.
			if (requestPayload != null) {
				String jsonInputString = null;
				if (requestPayload instanceof String) {
					jsonInputString = (String) requestPayload;
				} else {
					jsonInputString = new ObjectMapper().writeValueAsString(requestPayload);
				}
				
			    try(OutputStream os = con.getOutputStream()) {
			        byte[] input = jsonInputString.getBytes("UTF-8");
			        os.write(input, 0, input.length);
			    }
			}
	
			int responseCode = con.getResponseCode();
			logger.debug("Response code: "  + responseCode);
			// Only the CEIPStatus GET has its body read. The parsed value is cast to JSONObject,
			// so a JSON array body throws ClassCastException here.
			if (responseCode >= 200 && responseCode < 400) {
				if (responseDetail instanceof BaseDetail && "GET".equals(method) && "CEIPStatus".equals(responseKey)) {
					String response = readStream(con.getInputStream());	
					Object obj = parser.parse(response);
					responseDetail.setJsonObject((JSONObject) obj);						
				} 
				responseDetail.setResponseCode(200); 
			} else {
				responseDetail.setResponseCode(responseCode);
				InputStream errorStream = con.getErrorStream();
				// When the connection gives no error stream, an empty string is stored as the
				// error message.
				String response = errorStream != null ? readStream(errorStream) : "";
				responseDetail.setResponseErrorMessage(response); 
			}
		} catch (Exception e) {
			logger.error("Execute Command error " + e + "(" + httpsUrl + ")");		
			if (con != null) {
				// Records a status only if the connection was opened, then stores the exception
				// message before rethrowing.
				responseDetail.setResponseCode(con.getResponseCode());
			}
			responseDetail.setResponseErrorMessage(e.getMessage()); 
			throw e;
		} finally {		
			if (con != null) {
				// Runs on every path, including after the rethrow, so no connection stays open.
				con.disconnect();
			} 
		}
	}
	
	private SSLSocketFactory getDefaultSSLFactory() throws Exception {
        // No trust material is given, so the context falls back to the JVM's default trust
        // managers.
        SSLContext sslcontext = SSLContexts.custom().useProtocol("TLS").build();

        final SSLSocketFactory sslsocketFactory = sslcontext.getSocketFactory();
        return sslsocketFactory;
	}

	private HostnameVerifier getDefaultHostVerifier() throws Exception {
		HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
		return hv;
	}
	
	private String getAcceptHeaderWithVersion(double apiVersion, String accept) {
		return accept + ";version=" + apiVersion;
	}

	/**
	 * Joins lines with no separator, so "a\nb" becomes "ab". Bytes are decoded with the platform
	 * default charset. A failure to close is logged, not thrown.
	 */
	private String readStream(InputStream in) throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();

		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return builder.toString();
	}
}
