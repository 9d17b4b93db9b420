/*
 * Holds connection settings for an NSX manager and its paired vCenter: an instance name, the two
 * host names, and a separate user and password for each side. Fields are filled through the
 * setters or, for the four credentials, through setCredentials. getType reports the NSX kind to
 * code that works through the Endpoint base type. toString builds its text by reflection over the
 * fields and leaves out both password fields.
 */
package com.galvarex.adapter3.vcloud.model.nsx.endpoint;

import com.galvarex.alive.common.adapter3.IdentifierCredentialProperties;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class NSXEndPoint  extends Endpoint{
	
	private String nsxInstanceName;
	private String nsxManagerHost;
	private String vcenterHost;
	private String nsxUsername;
	private String nsxPassword;
	private String vcenterUsername;
	private String vcenterPassword;

	public String getNsxManagerHost() {
		return nsxManagerHost;
	}

	public String getNsxPassword() {
		return nsxPassword;
	}

	public String getNsxUsername() {
		return nsxUsername;
	}

	@Override
	public EndpointType getType() {
		return EndpointType.NSX;
	}

	public String getVcenterHost() {
		return vcenterHost;
	}

	public String getVcenterPassword() {
		return vcenterPassword;
	}

	public String getVcenterUsername() {
		return vcenterUsername;
	}

	public void setNsxManagerHost(String nsxManagerHost) {
		this.nsxManagerHost = nsxManagerHost;
	}

	public void setNsxPassword(String nsxPassword) {
		this.nsxPassword = nsxPassword;
	}

	public void setNsxUsername(String nsxUsername) {
		this.nsxUsername = nsxUsername;
	}

	public void setVcenterHost(String vcenterHost) {
		this.vcenterHost = vcenterHost;
	}

	public void setVcenterPassword(String vcenterPassword) {
		this.vcenterPassword = vcenterPassword;
	}

	public void setVcenterUsername(String vcenterUsername) {
		this.vcenterUsername = vcenterUsername;
	}

	public String getNsxInstanceName() {
		return nsxInstanceName;
	}

	public void setNsxInstanceName(String nsxInstanceName) {
		this.nsxInstanceName = nsxInstanceName;
	}

	@Override
	public String toString() {
		// The excluded names must match the field names exactly; renaming a password field without
		// changing its string here would put that password into the toString text.
		return ReflectionToStringBuilder.toStringExclude(this, "vcenterPassword", "nsxPassword");
	}
	
	/**
     * Copies the NSX manager and vCenter credentials into this endpoint.
     * @param props credential properties to read from
     */
    public void setCredentials(IdentifierCredentialProperties props) {

    	// Each key is looked up in props, and the value returned is stored unchanged because these
    	// setters do no checking. The usernames and passwords set here replace any set before.
    	setNsxUsername(props.getCredential("ManagerUser"));
		setNsxPassword(props.getCredential("ManagerPassword"));
		setVcenterUsername(props.getCredential("VCUser"));
		setVcenterPassword(props.getCredential("VCPassword"));

    }


}
