package com.collabnet.ce.soap50.webservices.tracker;

/*
 * Stand-in for Artifact2SoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class Artifact2SoapDO extends ArtifactSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;
}
