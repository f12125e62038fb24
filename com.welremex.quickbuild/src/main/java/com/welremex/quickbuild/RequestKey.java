package com.welremex.quickbuild;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Used to identify a build request.
 *
 */
public class RequestKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String initialRequestId;
	
	private final Long configurationId;
	
	private final String shortBranch;
	
	private final Map<String, String> variables;
	
	/**
	 * The variables map is stored as given, not copied. Changing it after the key is put in a hash
	 * set or map changes hashCode and strands the entry.
	 */
	public RequestKey(String initialRequestId, Long configurationId, String shortBranch, Map<String, String> variables) {
		this.initialRequestId = initialRequestId;
		this.configurationId = configurationId;
		this.variables = variables;
		this.shortBranch = shortBranch;
	}
	
	/**
	 * Get variables of the request.
	 * 
	 * @return
	 * 			variables of the request
	 */
	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * If this request is caused by a preceding request, then get the 
	 * original chain id.
	 * 
	 * @return
	 * 			original chain id, null if request is caused by human action.
	 */
	public String getChainId() {
		return initialRequestId;
	}

	/**
	 * Get configuration id of the request.
	 * 
	 * @return
	 * 			configuration id to be built
	 */
	public Long getConfigurationId() {
		return configurationId;
	}

	/**
	 * Get short branch name of the request. 
	 * 
	 * @return
	 * 			short branch name
	 */
	public String getShortBranch() {
		return shortBranch;
	}
	
	@Override
	public boolean equals(Object other) {
	   if ((this == other))
	      return true;
	   
	   if (!(other instanceof RequestKey))
		   return false;

	   RequestKey otherKey = (RequestKey)other;
	   
	   // Nulls compare equal to nulls. Variables are compared with Map.equals, so entry order does
	   // not matter, only the keys and values.
	   return new EqualsBuilder()
	   		.append(initialRequestId, otherKey.getChainId())
	   		.append(configurationId, otherKey.getConfigurationId())
	   		.append(shortBranch, otherKey.getShortBranch())
	   		.append(variables, otherKey.getVariables())
	   		.isEquals();
   }
    
	@Override
	public int hashCode() {
		// This must append the same four fields as equals. Both seeds must be odd and non-zero, or
		// HashCodeBuilder throws.
		return new HashCodeBuilder(17, 37)
	   		.append(initialRequestId)
	   		.append(configurationId)
	   		.append(shortBranch)
	   		.append(variables)
	   		.toHashCode();
	}
	
}
