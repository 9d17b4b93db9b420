/*
 * Wraps a Spring RestTemplate for one request at a time. The HTTP method, base and request URL,
 * headers, entity and optional JSON body are kept as mutable instance state, and each public
 * helper sets them before calling get or post. Those two build the request URL. execute and
 * postEntity then send the request and turn HTTP error exceptions into bodiless ResponseEntity
 * objects that carry the status. getXenAuthToken chains two calls: it posts credentials as JSON,
 * reads the "id" field from the reply, and sends it as a Bearer header in a GET to a second URL.
 * Helpers change the one headers object in place, so a header set by one call, such as
 * Authorization, stays for later calls unless a helper replaces or removes it.
 */
package com.galvarex.adapter3.vcloud.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateWrapper {

	/**
	 * The constructor builds this with its own SimpleClientHttpRequestFactory subclass. Replacing
	 * it through setRestTemplate drops that connection hook and the timeouts set on it.
	 */
	private RestTemplate restTemplate;
	private HttpMethod method;
	/**
	 * One headers object serves every request. getHeaders returns this same instance, so the
	 * helpers change it in place rather than building new headers.
	 */
	private HttpHeaders headers = new HttpHeaders();
	private HttpEntity entity;
	private String baseUrl;
	private String requestUrl;
	/**
	 * Body for the next request. When null, execute and postEntity send headers only.
	 * getBearerToken sets it just around its POST and clears it afterwards.
	 */
	private String jsonRequest;
	private final Logger logger;
	/**
	 * Read by each HTTPS connection as it is prepared, and null until turnOffSslChecking succeeds.
	 * Volatile, so a factory stored by one thread is seen by connections prepared in another.
	 */
	private volatile SSLSocketFactory sslSocketFactory;

	/*
	 * Overriding to prevent SSL validation error
	 */
	private static final HostnameVerifier UNQUESTIONING_HOSTNAME_VERIFIER = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

	/** Sets up the RestTemplate with timeout to 60 Seconds. */
	public RestTemplateWrapper(AdapterLoggerFactory loggerFactory) {
		// The 60000 ms default is used for both the connect and the read timeout.
		this(loggerFactory, 60000);
	}

	/**
	 * Sets up the RestTemplate with given timeout in milliseconds .
	 * 
	 * @param timeoutInMilliSeconds timeout in milliseconds
	 */
	public RestTemplateWrapper(AdapterLoggerFactory loggerFactory,int timeoutInMilliSeconds) {
		// The anonymous factory overrides prepareConnection, so each HTTPS connection gets the
		// class's hostname verifier and, once one is installed, the shared socket factory before
		// the default setup runs. Plain HTTP connections pass straight to the default setup.
		restTemplate = new RestTemplate(new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				if (connection instanceof HttpsURLConnection) {
					HttpsURLConnection https = (HttpsURLConnection) connection;
					https.setHostnameVerifier(UNQUESTIONING_HOSTNAME_VERIFIER);
					// Copied to a local, so the null check and the set use the same value even if
					// the field changes in between.
					SSLSocketFactory factory = sslSocketFactory;
					if (factory != null) {
						https.setSSLSocketFactory(factory);
					}
				}
				super.prepareConnection(connection, httpMethod);
			}
		});
		// The cast holds because the constructor has just passed in a
		// SimpleClientHttpRequestFactory subclass and adds no interceptors. With the default,
		// 60000 gives 60 s to connect and 60 s to read.
		SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) restTemplate.getRequestFactory();
		rf.setConnectTimeout(timeoutInMilliSeconds);
		rf.setReadTimeout(timeoutInMilliSeconds);
		logger = loggerFactory.getLogger(getClass());
		logger.info("End  of Create configure RestTemplate");
	}

	public static final TrustManager[] UNQUESTIONING_TRUST_MANAGER = new TrustManager[] {
			new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
				}

				@Override
				public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
				}
			} };

	public void turnOffSslChecking() {
		try {
			// Each call builds a new context and replaces the shared socket factory, and every
			// helper calls this before its request. If the protocol is unavailable, the exception
			// is logged and the previous factory, or none, stays in use.
			SSLContext sc = SSLContext.getInstance("TLSv1.3");

			// Create an SSL context that uses our Trust Manager
			sc.init(null, UNQUESTIONING_TRUST_MANAGER, null);
			sslSocketFactory = sc.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			logger.error(e, e);
		}
	}

	/**
	 * A null suffix sends the request to the base URL itself. Otherwise the suffix is appended
	 * with no separator: base "/api" and suffix "/items" give "/api/items".
	 */
	public ResponseEntity<?> get(String urlSuffix, Class<?> clz) {

		logger.info("");
		logger.info("*****************API GET STARTS*************************************");
		setHttpRequestMethod(HttpMethod.GET);

		String url = (null != urlSuffix) ? baseUrl + urlSuffix : baseUrl;
		setRequestUrl(url);
		return execute(clz);
	}

	/**
	 * Sends username, password and tenant as one JSON object to url itself, because post is called
	 * with a null suffix.
	 */
	private ResponseEntity<?> getBearerToken(String url, String user, String pwd, String tenant) {
		setBaseUrl(url);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		setHeaders(headers);
		String body = new ObjectMapper().createObjectNode().put("username", user).put("password", pwd)
				.put("tenant", tenant).toString();
		jsonRequest = body;
		ResponseEntity<?> responseEntity = post(null, String.class);
		jsonRequest = null;
		return responseEntity;
	}

	public ResponseEntity<?> getXenAuthToken(String bearerUrl, String xenAuthUrl, String user, String pwd,
			String tenant) {
		turnOffSslChecking();
		JsonNode rootNode = null;
		ResponseEntity<?> bearerToeknResponse = getBearerToken(bearerUrl, user, pwd, tenant);
		try {
			// A null response from a non-HTTP failure, or any non-200 status, is returned
			// unchanged. This includes an error-status entity built by postEntity, so the caller
			// sees the first call's outcome.
			if (bearerToeknResponse == null || !bearerToeknResponse.getStatusCode().equals(HttpStatus.OK)) {
				return bearerToeknResponse;
			} else {
				String bearerToken = (null != bearerToeknResponse) ? (String) bearerToeknResponse.getBody() : null;
				ObjectMapper mapper = new ObjectMapper();
				// Parses the returned body and takes its top-level "id" field. A body that is not
				// JSON is caught below, and the method returns null.
				rootNode = mapper.readTree(bearerToken).get("id");
			}
		} catch (Exception e) {
			logger.error(e, e);
			return null;
		}

		// The second call reuses the same headers object, so the Bearer value is added next to the
		// JSON content type.
		setBaseUrl(xenAuthUrl);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + rootNode.textValue());
		setHeaders(headers);
		ResponseEntity<?> result = get(null, String.class);
		if (result == null) {
			return null;
		}
		return result;
	}

	/**
	 * Builds the URL the same way as get, but sends through postForEntity instead of exchange.
	 */
	public ResponseEntity<?> post(String urlSuffix, Class<?> clz) {

		logger.info("");
		logger.info("*****************API POST STARTS*************************************");
		setHttpRequestMethod(HttpMethod.POST);

		String url = (null != urlSuffix) ? baseUrl + urlSuffix : baseUrl;
		setRequestUrl(url);
		return postEntity(clz);
	}

	private ResponseEntity<?> postEntity(Class<?> clz) {
		ResponseEntity<?> response = null;
		try {
			logger.info("URL - " + getHttpRequestMethod().toString() + " - " + getRequestUrl());
			// getContentType returns null when no content type is set. That throws inside the try,
			// so the call returns null without sending.
			logger.info(headers.getContentType().toString());

			if (jsonRequest != "" && jsonRequest != null) {
				logger.info("Request Body - " + jsonRequest.length() + " characters");
				entity = new HttpEntity(jsonRequest, headers);
			} else
				entity = new HttpEntity(headers);

			String url = getRequestUrl();
			response = restTemplate.postForEntity(url, entity, clz);
			return response;
		} catch (Exception e) {
			// Same status recovery as execute: the HTTP status is parsed out of the exception text
			// into a bodiless entity. Any other failure returns null.
			String error = "";
			if (e.toString().contains("HttpServerErrorException")) {
				error = "HttpServerErrorException: ";
			} else if (e.toString().contains("HttpClientErrorException")) {
				error = "HttpClientErrorException: ";
			}
			if (!error.isEmpty()) {
				String[] errorMsg = e.toString().split(error);
				if (errorMsg[0].contains(" ")) {
					String[] errorCode = errorMsg[0].split(" ");
					response = new ResponseEntity<>(HttpStatus.valueOf(Integer.parseInt(errorCode[1])));
				} else {
					String[] errorCode = errorMsg[1].split(" ");
					response = new ResponseEntity<>(HttpStatus.valueOf(Integer.parseInt(errorCode[0])));
				}
				logger.error(e, e);
				return response;
			} else {
				logger.error(e, e);
				return response;
			}
		} finally {
			// The finally block runs on both the normal and the catch paths, so every call logs
			// its status, or null.
			logger.info("Response - " + (response != null ? response.getStatusCodeValue() : null));
			logger.debug("Response - " + response);
			logger.info("*****************API ENDS     *************************************");
		}
	}

	/**
	 * Executes the request URL with the current http method and returns the response entity.
	 * @param clz type of the response body
	 * @return the response, or null when the request failed without an HTTP status
	 */
	private ResponseEntity<?> execute(Class<?> clz) {

		ResponseEntity<?> response = null;

		try {
			logger.info("URL - " + getHttpRequestMethod().toString() + " - " + getRequestUrl());
			logger.info(headers.getContentType().toString());

			if (jsonRequest != "" && jsonRequest != null) {
				logger.info("Request Body - " + jsonRequest.length() + " characters");
				entity = new HttpEntity(jsonRequest, headers);
			} else
				entity = new HttpEntity(headers);

			// exchange uses the stored method, so this sends whatever method was set last. Only
			// get calls it in this class.
			response = restTemplate.exchange(getRequestUrl(), getHttpRequestMethod(), entity, clz);

			return response;

		} catch (Exception e) {
			// Example: for the text "org.springframework.web.client.HttpClientErrorException: 404
			// Not Found", the split on the marker gives a prefix with no space. The first token
			// after the marker is then "404", which becomes HttpStatus.NOT_FOUND. If the prefix
			// does contain a space, the second space-separated token of the prefix is parsed
			// instead.
			String error = "";
			if (e.toString().contains("HttpServerErrorException")) {
				error = "HttpServerErrorException: ";
			} else if (e.toString().contains("HttpClientErrorException")) {
				error = "HttpClientErrorException: ";
			}
			if (!error.isEmpty()) {
				String[] errorMsg = e.toString().split(error);
				if (errorMsg[0].contains(" ")) {
					String[] errorCode = errorMsg[0].split(" ");
					response = new ResponseEntity<>(HttpStatus.valueOf(Integer.parseInt(errorCode[1])));
				} else {
					String[] errorCode = errorMsg[1].split(" ");
					response = new ResponseEntity<>(HttpStatus.valueOf(Integer.parseInt(errorCode[0])));
				}
				logger.error(e, e);
				return response;
			} else {
				logger.error(e, e);
				return response;
			}
		} finally {
			logger.info("Response - " + (response != null ? response.getStatusCodeValue() : null));
			logger.debug("Response - " + response);
			logger.info("*****************API ENDS     *************************************");
		}
	}

	public void setHttpRequestMethod(HttpMethod method) {
		this.method = method;
	}

	public HttpMethod getHttpRequestMethod() {
		return this.method;
	}


	/**
	 * The Basic value is the Base64 of user + ":" + pwd, using the platform default charset; user
	 * "a" and pwd "b" give "Basic YTpi". If either is null, any Authorization header kept from an
	 * earlier call is removed, and the request goes out without credentials.
	 */
	public String getJSON(String url, String urlSuffix, String user, String pwd) {
		turnOffSslChecking();
		setBaseUrl(url);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		if (null != user && null != pwd)
			headers.set("Authorization",
					"Basic " + new String(Base64.encodeBase64((user + ":" + pwd).getBytes())));
		else
			headers.remove("Authorization");
		setHeaders(headers);
		ResponseEntity<?> responseEntity = get(urlSuffix, String.class);
		// The body is null both when get returns null and when it returns an error-status entity.
		String response = (null != responseEntity) ? (String) responseEntity.getBody() : null;
		return response;
	}

	/**
	 * Delegates to getJSONResponseEntity and returns only the body. The result is null on a
	 * non-HTTP failure, and also for an error status, since those entities carry no body.
	 */
	public String getJSON(String url, String user, String pwd) {

		ResponseEntity<?> result = getJSONResponseEntity(url, user, pwd);
		if (result == null) {
			return null;
		}
		String response = (String) result.getBody();
		return response;

	}

	/**
	 * The token is sent after "Bearer " as given, so a null token becomes the text "Bearer null".
	 */
	public String getTextResponse(String url, String jwtToken) {
		turnOffSslChecking();
		setBaseUrl(url);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		headers.set("Authorization", "Bearer " + jwtToken);
		setHeaders(headers);
		ResponseEntity<?> result = get(null, String.class);
		String response = null != result ? (String) result.getBody() : null;
		return response;
	}

	public ResponseEntity<?> getJSONResponseEntity(String url, String user, String pwd) {
		turnOffSslChecking();
		setBaseUrl(url);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Unlike getJSON, there is no null check here: a null user or pwd becomes the text "null"
		// inside the encoded pair.
		headers.set("Authorization", "Basic " + new String(Base64.encodeBase64((user + ":" + pwd).getBytes())));
		setHeaders(headers);
		ResponseEntity<?> result = get(null, String.class);
		return result;
	}


	/**
	 * Sends a GET to the given URL and returns the full response entity.
	 * @param url
	 * 			URL to call
	 * @return the response, or null when the request failed
	 */
	public ResponseEntity<?> getResponse(String url) {
		turnOffSslChecking();
		setBaseUrl(url);
		HttpHeaders headers = getHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Clears any Authorization header left by an earlier call, so this request carries no
		// credentials.
		headers.remove("Authorization");
		setHeaders(headers);
		ResponseEntity<?> result = get(null, String.class);
		if (result == null) {
			return null;
		}
		return result;
	}


	/** Getter method for method */
	public HttpMethod getMethod() {
		// Reads the same field as getHttpRequestMethod.
		return method;
	}

	/** Setter method for method */
	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String url) {
		this.baseUrl = url;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Private, because only get and post set the request URL, each time from baseUrl and the
	 * suffix.
	 */
	private void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(HttpHeaders headers) {
		// Later helpers call getHeaders and so change this new instance in place.
		this.headers = headers;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

}
