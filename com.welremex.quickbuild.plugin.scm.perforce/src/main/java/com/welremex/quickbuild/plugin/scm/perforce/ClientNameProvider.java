/*
 * Serializable source of the Perforce client name, which other classes put into client paths and
 * -c options.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("This class provides name of the client.")
public interface ClientNameProvider extends Serializable {

	@ScriptApi("Get name of the client.")
	String getClientName();

}
