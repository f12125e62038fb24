package org.swift.common.soap.jira;

import javax.xml.rpc.ServiceException;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 service locator (org.swift.common.soap.jira),
 * which is not on Maven Central. Instead of a SOAP stub it hands out the in-memory JIRA kept for
 * the endpoint address (one per address, shared with whoever seeds it in the same JVM); a loopback
 * address (http://127.0.0.1:<port>) reaches the JIRA of a jira.standin.JiraServer process.
 */
public class JiraSoapServiceServiceLocator {

	private String address;

	public void setJirasoapserviceV2EndpointAddress(String address) {
		this.address = address;
	}

	public JiraSoapService getJirasoapserviceV2() throws ServiceException {
		if (address == null)
			throw new ServiceException("No endpoint address set");
		if (address.startsWith("http://127.0.0.1:"))
			return standin.rpc.ObjectRpc.client(JiraSoapService.class, address);
		return InMemoryJiraSoapService.forEndpoint(address);
	}
}
