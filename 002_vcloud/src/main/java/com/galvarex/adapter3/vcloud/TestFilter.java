/*
 * Standalone console program that logs in the same way as Test, but queries organization records
 * narrowed by a name filter. For each match it prints the name, the href and the id that MiscUtils
 * parses from the href, then prints a finished banner. createFilter builds the server-side filter
 * expression from a map of field/value pairs. init must build the static client before main logs
 * in.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.cxfrestclient.CxfClientSecurityContext;
import com.vmware.vcloud.api.rest.client.ClientCredentials;
import com.vmware.vcloud.api.rest.client.VcdBasicLoginCredentials;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.client.VcdClientImpl;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VCloudType;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TestFilter {

	public CxfClientSecurityContext cxfClientSecurityContext;

	/**
	 * Static instance through which main runs init, which fills the static vcdclient.
	 */
	static TestFilter test = new TestFilter();

	/**
	 * Stays null until init succeeds; main uses it directly afterwards.
	 */
	static VcdClient vcdclient = null;

	String myUrl = "https://vcloud-test.example/api";
	URI myURI;

	public static void main(String[] args) {
		System.out.println("Hello World!!!");
		ClientCredentials credentials = new VcdBasicLoginCredentials("administrator@system", "<password>");
		try {
			test.init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		VCloudType vcdadmin = null;

		vcdclient.login(credentials);
		System.out.println("########### LOGIN SUCCESSFUL ##############");
		vcdadmin = vcdclient.getAdmin();


		// Only Orgs will be fetched based on this filter field
		List<QueryResultOrgRecordType> records = new ArrayList<>();
		// setFilter limits the server query to records matching createFilter's expression; every
		// returned page is then collected into records.
		ListIterator<VcdClient.QueryListPage<QueryResultOrgRecordType>> queryListPageIterator = vcdclient
				.getQuery(QueryRecordType.ORGANIZATION.value(), QueryResultOrgRecordType.class).
				setFilter(createFilter()).
				execute();
		while (queryListPageIterator.hasNext()) {
			records.addAll(queryListPageIterator.next().getPage());
		}

		for (QueryResultOrgRecordType record : records) {
			
			System.out.println(record.getName());
			System.out.println(record.getHref());
			System.out.println(MiscUtils.parseIdFromHref(record.getHref()));
			System.out.println("*******************************************************");

		}
		
		System.out.println("############## FINISHED #########");

	}

	/**
	 * Joins each map entry as key==value, separated by ';'. With the single entry here the result
	 * is "name==Org-01". With several entries the order follows HashMap iteration, not insertion
	 * order.
	 */
	private static String createFilter() {
		Map<String, String> filters = new HashMap<>();
		filters.put("name", "Org-01");
		
		StringBuilder filterStrBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : filters.entrySet()) {
			// The separator is added only before the second and later terms, so the string never
			// starts with ';'.
			if (filterStrBuilder.length() > 0) {
				filterStrBuilder.append(";");
			}
			filterStrBuilder.append(String.format("%s==%s", entry.getKey(), entry.getValue()));
		}
		return filterStrBuilder.toString();
	}

	void init() throws Exception {
		myURI = new URI(myUrl);
		cxfClientSecurityContext = createCxfClientSecurityContext();
		vcdclient = new VcdClientImpl(myURI, "31.0", cxfClientSecurityContext);
	}

	private CxfClientSecurityContext createCxfClientSecurityContext() throws Exception {
		// Add all the certificates trusted by the default trust manager to a copy of
		// the default "cacerts" trust store.
		KeyStore truststore = KeyStore.getInstance("JCEKS");
		// Loading with a null stream and null password creates an empty store, which is filled
		// below.
		truststore.load(null, null);

		// Create a TrustManagerFactory which will create a TrustManager which uses the
		// default "cacerts" key store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// A null KeyStore makes the factory fall back to the JDK's default trust store.
		tmf.init((KeyStore) null);

		// Each default-trusted issuer is stored under its subject distinguished name as alias;
		// entries with the same subject name overwrite one another.
		for (X509Certificate c : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
			truststore.setCertificateEntry(c.getSubjectX500Principal().getName(), c);
		}

		return CxfClientSecurityContext.getCxfClientSecurityContext(null, null, truststore, null, false);
	}

}
