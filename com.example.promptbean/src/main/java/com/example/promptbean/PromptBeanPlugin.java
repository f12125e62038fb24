/*
 * Plugin exposing a single extension, a prompt bean provider that reports TestSetting as its bean
 * class.
 */
package com.example.promptbean;

import com.welremex.quickbuild.extensionpoint.PromptBeanProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

import java.io.Serializable;

public class PromptBeanPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] { new PromptBeanProvider() {
			
			@Override
			public Class<? extends Serializable> getPromptBeanClass() {
				// Compiles only because TestSetting implements Serializable.
				return TestSetting.class;
			}
		} };
	}

}
