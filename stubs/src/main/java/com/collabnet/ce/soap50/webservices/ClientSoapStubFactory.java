package com.collabnet.ce.soap50.webservices;

/*
 * Stand-in for the SOAP stub factory of the CollabNet TeamForge SOAP50 SDK
 * (com.collabnet.ce.soap50), which is not on Maven Central. Instead of an Axis stub it returns
 * the in-memory TeamForge kept for the server part of the URL (everything before "/ce-soap50"),
 * so no network is needed; a loopback URL (http://127.0.0.1:<port>) reaches the TeamForge of a
 * teamforge.standin.TeamForgeServer process.
 */
public class ClientSoapStubFactory {

	public static <T> T getSoapStub(Class<T> type, String url) {
		if (url.startsWith("http://127.0.0.1:"))
			return standin.rpc.ObjectRpc.client(type, url);
		return type.cast(InMemoryTeamForge.forUrl(url));
	}
}
