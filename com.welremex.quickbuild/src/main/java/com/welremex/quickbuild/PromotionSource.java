/*
 * Holds the details of where a promotion comes from: the promoting server, the promotion's name,
 * the source build's id, an external-artifacts flag, the files to deliver and whether the
 * promotion is automated. Its getters marked @ScriptApi are exposed to scripts, while the setters
 * fill the object in. The object is Serializable, so every field value must also be serializable
 * for it to be written out.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ScriptApi
public class PromotionSource implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private PromoteServer server;

	private String promotionName;
	
	private Long buildId;
	
	/**
	 * Boxed Boolean, so it can hold null as well as true or false; a caller that unboxes the
	 * getter's result must handle null.
	 */
	private Boolean useExternalArtifacts;
	
	/**
	 * Has no setter; callers fill it through the list that getDeliveries returns.
	 */
	private List<FileDelivery> deliveries;
	
	private boolean automated;
	
	@ScriptApi("Get the server initiating the promotion. Null if initiated from current server.")
	public PromoteServer getServer() {
		return server;
	}

	public void setServer(PromoteServer server) {
		this.server = server;
	}

	@ScriptApi("Get name of the promotion.")
	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	@ScriptApi("Get identifier of the source build.")
	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	@ScriptApi("Whether or not to use external artifacts")
	public Boolean getUseExternalArtifacts() {
		return useExternalArtifacts;
	}

	public void setUseExternalArtifacts(Boolean useExternalArtifacts) {
		this.useExternalArtifacts = useExternalArtifacts;
	}

	@ScriptApi("Get files being delivered as result of this promotion.")
	public List<FileDelivery> getDeliveries() {
		// Created on first access, so the getter never returns null. This also holds after
		// deserialization, when the field may still be null.
		if (deliveries == null)
			deliveries = new ArrayList<>();
		return deliveries;
	}

	public boolean isAutomated() {
		return automated;
	}

	public void setAutomated(boolean automated) {
		this.automated = automated;
	}

}
