/*
 * Holds the settings of a message notifier in a serializable bean: sender account and password, a
 * timeout, a message template, a name, a description and an extra resource loader path. String
 * fields start empty and the timeout starts at zero. Every accessor passes its value straight
 * through, with no checks.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class MsnNotifierFacade implements Serializable {

	
	private String senderAccount = "";	
	public String getSenderAccount(){ 
		return this.senderAccount; 
	} 
	public void setSenderAccount(String senderAccount){ 
		this.senderAccount = senderAccount; 
	}
	
	
	/**
	 * Kept as plain text; the getter hands back exactly the string that was set.
	 */
	private String senderPassword = "";	
	public String getSenderPassword(){ 
		return this.senderPassword; 
	} 
	public void setSenderPassword(String senderPassword){ 
		this.senderPassword = senderPassword; 
	}
	
	
	/**
	 * Zero until set; the bean fixes no unit and does not reject negative values.
	 */
	private long timeout;	
	public long getTimeout(){ 
		return this.timeout; 
	} 
	public void setTimeout(long timeout){ 
		this.timeout = timeout; 
	}
	
	
	private String messageTemplate = "";	
	public String getMessageTemplate(){ 
		return this.messageTemplate; 
	} 
	public void setMessageTemplate(String messageTemplate){ 
		this.messageTemplate = messageTemplate; 
	}
	
	
	private String name = "";	
	public String getName(){ 
		return this.name; 
	} 
	public void setName(String name){ 
		this.name = name; 
	}
	
	
	private String description = "";	
	public String getDescription(){ 
		return this.description; 
	} 
	public void setDescription(String description){ 
		this.description = description; 
	}
	
	
	/**
	 * Starts as "" like the other strings, so a fresh bean never returns null here.
	 */
	private String additionalResourceLoaderPath = "";	
	public String getAdditionalResourceLoaderPath(){ 
		return this.additionalResourceLoaderPath; 
	} 
	public void setAdditionalResourceLoaderPath(String additionalResourceLoaderPath){ 
		this.additionalResourceLoaderPath = additionalResourceLoaderPath; 
	}
}
