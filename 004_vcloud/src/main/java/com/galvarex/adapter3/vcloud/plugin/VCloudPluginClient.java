/*
 * Sends HTTPS requests to the vCloud Director plugin and extension endpoint APIs, and prepares and
 * uploads a plugin zip. Both constructors take the SSL socket factory and hostname verifier from
 * the adapter, plus a bearer token and the client API version; executeCommand adds that version to
 * its Accept header. executeCommand writes an optional JSON body, then fills a BasePluginDetail
 * with the status and, depending on the detail type and responseKey, a plugin id, an upload link
 * or extension endpoint data. The upload expects convertByteArrayIntoZip to have written
 * plugin.zip first, and then PUTs that file. sslSocketFlag is instance state shared by the upload
 * and executeCommand; executePluginUploadwithSSLCommand sets it and leaves it set.
 */
package com.galvarex.adapter3.vcloud.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.AdapterSettings;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.plugin.model.APIFilterPayload;
import com.galvarex.adapter3.vcloud.plugin.model.BasePluginDetail;
import com.galvarex.adapter3.vcloud.plugin.model.ExtensionEndpointDetail;
import com.galvarex.adapter3.vcloud.plugin.model.ExternalEndpointPayload;
import com.galvarex.adapter3.vcloud.plugin.model.PluginDetail;
import com.galvarex.adapter3.vcloud.properties.PluginConfigProperties;
import com.galvarex.alive.common.adapter3.Logger;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.version.ApiVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.ssl.SSLContexts;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VCloudPluginClient {

	private Logger logger;
	private final AdapterSettings settings;
	private final String accessToken;
	private final SSLSocketFactory sslSocketFactory;
	private final HostnameVerifier hostnameVerifier;
	private final String vcdSupportedApiVersion;
	/**
	 * When true, the upload and executeCommand use the JVM default socket factory and hostname
	 * verifier instead of the adapter's. It keeps whatever value the last upload attempt set.
	 */
	private boolean sslSocketFlag;
	/**
	 * Shared by processExtensionEndpointData; executeCommand's id branch builds its own parser
	 * instead.
	 */
	private JSONParser parser;

	/**
	 * The token is used as given, and the API version is read through the adapter's vCloud client.
	 */
	public VCloudPluginClient(VCloudAdapter vcloudAdapter, String token) {
		logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(this.getClass());
		settings = vcloudAdapter.getSettings();
		sslSocketFactory = vcloudAdapter.getSocketFactory();
		hostnameVerifier = vcloudAdapter.getVerifier();
		accessToken = token;
		vcdSupportedApiVersion = vcloudAdapter.getVcloudClient().getOpenApiClient().getVcdClient().getClientApiVersion();
		parser = new JSONParser();
	}

	/**
	 * The token is the JWT of the given VcdClient, and the API version comes from that same
	 * client.
	 */
	public VCloudPluginClient(VCloudAdapter vcloudAdapter, VcdClient vcdClient) {
		logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(this.getClass());
		settings = vcloudAdapter.getSettings();
		sslSocketFactory = vcloudAdapter.getSocketFactory();
		hostnameVerifier = vcloudAdapter.getVerifier();
		accessToken = vcdClient.getJwtToken();
		vcdSupportedApiVersion = vcdClient.getOpenApiClient().getVcdClient().getClientApiVersion();
		parser = new JSONParser();
	}

	/**
	 * Convenience overload that sends and accepts "Application/JSON".
	 */
	public void executeCommand(String httpsUrl, Object pluginRequestDto, String responseKey,
			BasePluginDetail responseDetail, String method) throws Exception {
		this.executeCommand(httpsUrl, pluginRequestDto, responseKey, responseDetail, method,
				"Application/JSON");
	}

	/**
	 * Executes a plugin command (PUT, POST, GET, DELETE) on the vCloud Director
	 * API.
	 *
	 * @param httpsUrl       URL to the API.
	 * @param requestPayload payload to send, either a JSON string or an object
	 *                       serialized to JSON; may be null.
	 * @param responseKey    selects which part of the response is processed.
	 * @param responseDetail POJO that will be updated with response data, the
	 *                       response code and the error message.
	 * @param method         "GET", "PUT", Etc.
	 * @param acceptString   content type used for the Content-Type and Accept
	 *                       headers.
	 * @throws Exception
	 */
	public void executeCommand(String httpsUrl, Object requestPayload, String responseKey,
			BasePluginDetail responseDetail, String method, String acceptString) throws Exception {
		HttpsURLConnection con = null;
		try {
			URL url = new URL(httpsUrl);
			con = (HttpsURLConnection) url.openConnection();
			// A flag left true by an earlier upload fallback also switches ordinary commands to
			// the platform SSL defaults.
			if (sslSocketFlag) {
				con.setSSLSocketFactory(getDefaultSSLFactory());
				con.setHostnameVerifier(getDefaultHostVerifier());
			} else {
				con.setSSLSocketFactory(sslSocketFactory);
				con.setHostnameVerifier(hostnameVerifier);
			}
			// Both timeouts come from the plugin config keys, with 30000 passed as the default;
			// HttpsURLConnection reads them as milliseconds.
			int apiReadTimeOut = PluginConfigProperties.getInstance()
					.getProperty("vcd.plugin.api.read.time.out", 30000);
			int apiConnectTimeOut = PluginConfigProperties.getInstance()
					.getProperty("vcd.plugin.api.connect.time.out", 30000);
			con.setReadTimeout(apiReadTimeOut);
			con.setConnectTimeout(apiConnectTimeOut);
			con.setRequestProperty("Content-Type", acceptString);
			con.setRequestProperty("Accept", acceptString);
			con.setRequestProperty("User-Agent", "curl/7.37.0");
			// setRequestProperty replaces the Accept value set two lines up. For example, with
			// version 37.0 and "Application/JSON" the header sent is
			// "Application/JSON;version=37.0".
			con.setRequestProperty("Accept", getAcceptHeaderWithVersion(vcdSupportedApiVersion, acceptString));
			// The same bearer token goes in both the vCloud-specific header and the standard
			// Authorization header.
			con.setRequestProperty("x-vcloud-authorization", "Bearer " + accessToken);
			con.setRequestProperty("Authorization", "Bearer " + accessToken);
			con.setRequestMethod(method);
			// Output is enabled even for GET and DELETE, although a body is written only when a
			// payload is given.
			con.setDoOutput(true);
			// write request payload to connection
			if (requestPayload != null) {
				String jsonInputString = null;
				// A String payload is sent exactly as given, and any other object is serialized to
				// JSON by Jackson. Both are encoded as UTF-8.
				if (requestPayload instanceof String) {
					jsonInputString = (String) requestPayload;
				} else {
					jsonInputString = new ObjectMapper().writeValueAsString(requestPayload);
				}
				try (OutputStream os = con.getOutputStream()) {
					byte[] input = jsonInputString.getBytes("UTF-8");
					os.write(input, 0, input.length);
				}
			}

			// read response
			int responseCode = con.getResponseCode();
			logger.debug("Response code: " + responseCode);
			// Any status from 200 to 399 counts as success and is recorded below as 200. For
			// example, a 201 Created response is stored as 200.
			if (responseCode >= 200 && responseCode < 400) {
				// Process data
				if (responseDetail instanceof PluginDetail) {
					String id = null;
					// With "id", the JSON body is parsed and its "id" field becomes the plugin id.
					// With "link", the Link response header becomes the upload link. With any
					// other key, nothing is read.
					if ("id".equals(responseKey)) {
						String response = readStream(con.getInputStream());
						JSONParser parser = new JSONParser();
						Object obj = parser.parse(response);
						JSONObject jsonObject = (JSONObject) obj;
						id = (String) jsonObject.get("id");
						((PluginDetail) responseDetail).setPluginId(id);
					} else if ("link".equals(responseKey)) {
						id = con.getHeaderField("Link");
						((PluginDetail) responseDetail).setUploadLink(id);
					}
				} else if (responseDetail instanceof ExtensionEndpointDetail) {
					// Either the key or the payload type picks the branch. When the branch is
					// chosen by key, the payload must be of the matching type or null, otherwise
					// the cast throws.
					if ("ExternalEndpoint".equals(responseKey)
							|| requestPayload instanceof ExternalEndpointPayload) {
						processExtensionEndpointData((ExtensionEndpointDetail) responseDetail,
								(ExternalEndpointPayload) requestPayload, con, method);
					} else if ("APIFilter".equals(responseKey)
							|| requestPayload instanceof APIFilterPayload) {
						processExtensionEndpointData((ExtensionEndpointDetail) responseDetail,
								(APIFilterPayload) requestPayload, con, method);
					}
				}
				responseDetail.setResponseCode(200);
			} else {
				responseDetail.setResponseCode(responseCode); // Will be something other than
																// 200
				String response = readStream(con.getErrorStream());
				responseDetail.setResponseErrorMessage(response);
			}
		}

		catch (Exception e) {
			// The detail gets the connection's status, if a connection was opened, and the
			// exception message. The exception is then rethrown to the caller.
			logger.error("Execute Plugin Post Command error " + e + "(" + httpsUrl + ")");
			if (con != null) {
				responseDetail.setResponseCode(con.getResponseCode());
			}
			responseDetail.setResponseErrorMessage(e.getMessage());
			throw e;
		} finally {
			// Runs on every path, including success, error status and exception.
			if (con != null) {
				con.disconnect();
			}
		}
	}


	
	/**
	 * The body is parsed as a JSON object before the method is checked, so every call needs a JSON
	 * object body. For POST, the new id is stored in both the detail and the payload: as the
	 * extension endpoint id for an ExternalEndpointPayload, or as the API filter id for an
	 * APIFilterPayload. For GET, the whole object is kept. For other methods the parsed body is
	 * dropped.
	 */
	private void processExtensionEndpointData(ExtensionEndpointDetail extensionEndpointDetail, Object requestPayload,
			HttpsURLConnection con, String method) throws IOException, ParseException {

		String response = readStream(con.getInputStream());
		Object obj = parser.parse(response);
		JSONObject jsonObject = (JSONObject) obj;
		if (requestPayload instanceof ExternalEndpointPayload && "POST".equals(method)) {
			String id = (String) jsonObject.get("id");
			extensionEndpointDetail.setExtensionEndpointId(id);
			((ExternalEndpointPayload) requestPayload).setId(id);
			logger.info("Created External EndPoint with Id: " + id);
		} else if (requestPayload instanceof APIFilterPayload && "POST".equals(method)) {
			String id = (String) jsonObject.get("id");
			extensionEndpointDetail.setApiFilterId(id);
			((APIFilterPayload) requestPayload).setId(id);
		} else if ("GET".equals(method)) {
			extensionEndpointDetail.setJsonObject(jsonObject);
		}
	}

	/**
	 * Uploads the plugin zip file to the URL of the given plugin detail with a
	 * PUT request.
	 *
	 * @param pluginDetail the PluginDetail holding the upload URL; updated with
	 *                     the response code and error message
	 * @throws Exception
	 */
	private void executePluginUploadCommand(PluginDetail pluginDetail) throws Exception {
		logger.info("executePluginUploadCommand with SSL Flag "+sslSocketFlag);
		HttpsURLConnection conn = null;
		String urlString = pluginDetail.getUrl();
		try {
			URL url = new URL(urlString);
			conn = (HttpsURLConnection) url.openConnection();
			if (sslSocketFlag) {
				conn.setSSLSocketFactory(getDefaultSSLFactory());
				conn.setHostnameVerifier(getDefaultHostVerifier());
			} else {
				conn.setSSLSocketFactory(sslSocketFactory);
				conn.setHostnameVerifier(hostnameVerifier);
			}

			int apiReadTimeOut = PluginConfigProperties.getInstance()
					.getProperty("vcd.plugin.api.read.time.out", 30000);
			int apiConnectTimeOut = PluginConfigProperties.getInstance()
					.getProperty("vcd.plugin.api.connect.time.out", 30000);

			// This is the file written by convertByteArrayIntoZip. The path constant is joined
			// directly to "plugin.zip", so it must end with a separator.
			File fileToUpload = new File(VCloudPluginConstants.PLUGIN_ZIP_FILE_PATH + "plugin.zip");
			conn.setReadTimeout(apiReadTimeOut);
			conn.setConnectTimeout(apiConnectTimeOut);
			conn.setRequestMethod("PUT");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Set HTTP Headers
			conn.setRequestProperty("x-vcloud-authorization", "Bearer " + accessToken);
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.addRequestProperty("Content-type", "application/octet-stream");
			// The length header is taken from the in-memory plugin data, while the body streams
			// the file on disk, so both are expected to hold the same bytes.
			conn.addRequestProperty("Content-length", Long.toString(pluginDetail.getVropsPluginData().length));
			conn.setRequestProperty("fileName", "Publish");

			// Setup output streams
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToUpload));
			OutputStream os = conn.getOutputStream();

			// Both streams are closed whether or not the copy succeeds, and a copy failure is
			// logged and rethrown.
			try {
				// write bytes to the output stream
				writeStream(os, bis);
			} catch (IOException e) {
				logger.error("Error while uploading file: ", e);
				throw e;
			} finally {
				os.close();
				bis.close();
			}
			// Read response
			readStream(conn.getInputStream());
			pluginDetail.setResponseCode(conn.getResponseCode());
			if (pluginDetail.getResponseCode() != 200) {
				logger.info("multipart Upload failed for (" + urlString + ") response code :"
						+ pluginDetail.getResponseCode() + " response Error Message : " + conn.getResponseMessage());
				pluginDetail.setResponseErrorMessage(conn.getResponseMessage());
			}
		} catch (Exception e) {
			logger.error("multipart Upload error (" + urlString + ")", e);
			if (conn != null) {
				// Records the status if a connection exists, then the exception message, before
				// rethrowing.
				pluginDetail.setResponseCode(conn.getResponseCode());
			}
			pluginDetail.setResponseErrorMessage(e.getMessage());
			throw e;

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * The first attempt uses the adapter's SSL setup. Any exception, not only a handshake failure,
	 * triggers one retry with the JVM defaults, and a second failure propagates. The flag stays
	 * true after a fallback, which affects later executeCommand calls.
	 */
	public void executePluginUploadwithSSLCommand(PluginDetail pluginDetail) throws Exception {
		logger.info("Inside executePluginUploadwithSSLCommand ");
		try {
			sslSocketFlag=false;
			executePluginUploadCommand(pluginDetail);
		} catch (Exception ex) {
			logger.error("Upload SSLHandshakeException error,  try with default SSL", ex);
			sslSocketFlag=true;
			executePluginUploadCommand(pluginDetail);
		}
	}
	
	/**
	 * Unlike executeCommand, this always uses the adapter's SSL setup and ignores sslSocketFlag.
	 * It sets no timeouts, pins the API version to 37.0, and sends the session id without a
	 * "Bearer" prefix. On success the whole body is stored as response data.
	 */
	public void executeGetDataWithSession(String httpsUrl, String sessionId, BasePluginDetail responseDetail)
			throws IOException {
		HttpsURLConnection con = null;
		try {
			URL url = new URL(httpsUrl);
			con = (HttpsURLConnection) url.openConnection();
			 con.setSSLSocketFactory(sslSocketFactory);
	         con.setHostnameVerifier(hostnameVerifier);
			con.setRequestProperty("User-Agent", "curl/7.37.0");
			con.setRequestProperty("Accept",
					getAcceptHeaderWithVersion(ApiVersion.VERSION_37_0.value(), "Application/JSON"));
			con.setRequestProperty("x-vcloud-authorization", sessionId);
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			// read response
			int responseCode = con.getResponseCode();
			logger.debug("Response code: " + responseCode);
			if (responseCode >= 200 && responseCode < 400) {
				responseDetail.setResponseData(readStream(con.getInputStream()));
				responseDetail.setResponseCode(200);
			} else {
				responseDetail.setResponseCode(responseCode); // Will be something other than
																// 200
				String response = readStream(con.getErrorStream());
				responseDetail.setResponseErrorMessage(response);
			}
		}

		catch (Exception e) {
			// Unlike executeCommand, the detail's code and message are not updated before the
			// rethrow.
			logger.error("Execute Plugin Post Command error " + e + "(" + httpsUrl + ")");
			throw e;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}


	// Platform default SSL socket factory, used as upload fallback
	private SSLSocketFactory getDefaultSSLFactory() throws Exception {
		SSLSocketFactory sslsocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		return sslsocketFactory;
	}


	private HostnameVerifier getDefaultHostVerifier() throws Exception {

		HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

		return hv;
	}

	/**
	 * Adds the vCloud Director API version to the HTTP Header string after Accept.
	 *
	 * @param apiVersion e.g. 5.5.0
	 * @param accept     e.g. "Application/JSON"
	 * @return e.g. "Application/JSON;version=5.5.0"
	 */
	private String getAcceptHeaderWithVersion(String apiVersion, String accept) {
		return accept + ";version=" + apiVersion;
	}

	/**
	 * Writes output stream from bufferedInputStream to file we are uploading
	 *
	 * @param os
	 * @param bis
	 * @throws IOException
	 */
	private void writeStream(OutputStream os, BufferedInputStream bis) throws IOException {
		// The file is copied in 4096-byte chunks until read returns -1. The stream is flushed but
		// not closed; the caller closes it.
		byte buffer[] = new byte[4096];
		long done = 0;
		while (true) {
			int bytes = bis.read(buffer);
			if (bytes < 0)
				break;
			done += bytes;
			os.write(buffer, 0, bytes);
		}
		os.flush();
	}

	/**
	 * An empty array writes nothing, but the stream is still flushed.
	 */
	private void writeStream(OutputStream os, byte[] bufferData) throws IOException {
		int length = bufferData.length;
		if (length > 0) {
			os.write(bufferData, 0, length);
		}
		os.flush();
	}

	/**
	 * readLine drops line terminators, so lines are joined with no separator; for example, "a\nb"
	 * becomes "ab". The reader uses the platform default charset. Closing the reader also closes
	 * the given stream, and close failures are logged, not thrown.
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

	/*
	 * Method to copy the entries of the given zip bytes into the plugin zip file
	 */
	public void convertByteArrayIntoZip(byte[] bytes) throws IOException {
		
		// The whole plugin zip directory is deleted first, then recreated, so any earlier
		// plugin.zip or other leftover files are gone before the new one is written.
		cleanupTmpZipFile(new File(VCloudPluginConstants.PLUGIN_ZIP_FILE_PATH));
		Path path = Paths.get(VCloudPluginConstants.PLUGIN_ZIP_FILE_PATH);
		Files.createDirectories(path);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(VCloudPluginConstants.PLUGIN_ZIP_FILE_PATH + "plugin.zip")));
		ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(bytes));
		ZipEntry entry = null;
		// Each entry is copied by name and data only, so the other entry metadata is not carried
		// over and the data is compressed again. putNextEntry closes the previous output entry.
		while ((entry = zipStream.getNextEntry()) != null) {
			String entryName = entry.getName();
			ZipEntry newEntry = new ZipEntry(entryName);
			zos.putNextEntry(newEntry);
			byte[] byteBuff = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = zipStream.read(byteBuff)) != -1) {
				zos.write(byteBuff, 0, bytesRead);
			}
		}
		// Closing the stream writes the zip's central directory, so plugin.zip is not a complete
		// archive until this runs.
		zos.close();
	}

	/*
	 * Method to cleanup Zip file data from temp Folder
	 * 
	 */

	public void cleanupTmpZipFile(File dir) {
		// listFiles gives null when dir does not exist or is not a directory, and then only the
		// final delete is tried. Subdirectories are emptied recursively first because File.delete
		// fails on a directory that is not empty. Delete results are ignored.
		File[] files = dir.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory())
					cleanupTmpZipFile(file);
				else
					file.delete();
			}
		}
		dir.delete();
	}

}
