/*
 * Names the serializable bean class used for prompts.
 */
package com.welremex.quickbuild.extensionpoint;

import java.io.Serializable;

public interface PromptBeanProvider {

	Class<? extends Serializable> getPromptBeanClass(); 
}
