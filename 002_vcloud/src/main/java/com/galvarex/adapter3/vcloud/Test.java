/*
 * Standalone console program that logs into a vCloud API endpoint as the system administrator and
 * pages through every admin VM query record. For each record it prints the name, inline metadata
 * and href. It then fetches the record's metadata resource and prints the first entry's key, plus
 * its value when that value is string-typed. main depends on init having set the static client
 * before login. The client trusts a key store filled with the JDK's default trusted CA
 * certificates.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.vmware.cxfrestclient.CxfClientSecurityContext;
import com.vmware.vcloud.api.rest.client.ClientCredentials;
import com.vmware.vcloud.api.rest.client.VcdBasicLoginCredentials;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.client.VcdClientImpl;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataEntryType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataStringValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataTypedValue;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VCloudType;
import com.vmware.vcloud.api.rest.version.ApiVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Test {

	/**
	 * Created by init from the copied CA certificates and passed to the client constructor.
	 */
	public CxfClientSecurityContext cxfClientSecurityContext;

	/**
	 * Static instance through which main runs the instance method init, which fills the static
	 * vcdclient.
	 */
	static Test test = new Test();

	/**
	 * Stays null until init succeeds; main uses it directly afterwards.
	 */
	static VcdClient vcdclient = null;

	String myUrl = "https://vcloud-test.example/api";
	URI myURI;

	List<ApiVersion> apiVersions = new ArrayList<ApiVersion>();

	public static void main(String[] args) {
		System.out.println("Hello World!!!");
		ClientCredentials credentials = new VcdBasicLoginCredentials("administrator@system",
				"<password>");
		try {
			test.init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		VCloudType vcdadmin = null;

		vcdclient.login(credentials);
		System.out.println("########### LOGIN SUCCESSFUL ##############");
		vcdadmin = vcdclient.getAdmin();
		
		List<QueryResultAdminVMRecordType> entityReferences = new ArrayList<>();
		// execute returns an iterator over result pages, and every page is drained into
		// entityReferences before anything is printed, so all records are held in memory at once.
		ListIterator<VcdClient.QueryListPage<QueryResultAdminVMRecordType>> queryListPageIterator = vcdclient.getQuery(QueryRecordType.ADMINVM.value(), QueryResultAdminVMRecordType.class).execute();
        while (queryListPageIterator.hasNext()) {
        	entityReferences.addAll(queryListPageIterator.next().getPage());
        }

		for (QueryResultAdminVMRecordType queryResultRecordType : entityReferences) {
					System.out.println(queryResultRecordType.getName());
			System.out.println(queryResultRecordType.getMetadata());
			System.out.println(queryResultRecordType.getHref());
			
			try {
				
				// Metadata is read from a separate sub-resource, built by appending "/metadata" to
				// the record's href.
				MetadataType metadata = vcdclient.getResource(new URI(queryResultRecordType.getHref() + "/metadata"), MetadataType.class);
				
				
				List<MetadataEntryType> metadataEntryType = metadata.getMetadataEntry();
				// Only the first metadata entry is printed; an empty list prints nothing for this
				// VM.
				if(!metadataEntryType.isEmpty()) {
					System.out.println(metadataEntryType.get(0).getKey());
					MetadataTypedValue metadataTypedValue = metadataEntryType.get(0).getTypedValue();
					// Typed values other than strings are not printed.
					if(metadataTypedValue instanceof MetadataStringValue) {
						System.out.println(((MetadataStringValue) metadataTypedValue).getValue());
					}
				}
				
			} catch (URISyntaxException e) {
				// A href that doesn't form a valid URI only prints a stack trace, and the loop
				// moves on to the next record.
				e.printStackTrace();
			}			
			System.out.println("*******************************************************");

		}
		System.out.println("Over");

	}

	void init() throws Exception {

		myURI = new URI(myUrl);

		cxfClientSecurityContext = createCxfClientSecurityContext();
		vcdclient = new VcdClientImpl(myURI, "29.0", cxfClientSecurityContext);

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

		// Each default-trusted issuer is stored under its subject distinguished name as alias; two
		// certificates with the same subject name would overwrite each other.
		for (X509Certificate c : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
			truststore.setCertificateEntry(c.getSubjectX500Principal().getName(), c);
		}

		return CxfClientSecurityContext.getCxfClientSecurityContext(null, null, truststore, null,
				false);
	}

}
