/*
 * Single-method contract for building a StaticSpec; implementations must also be Serializable.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi
public interface StaticSpecProvider extends Serializable {

	@ScriptApi("Get client spec.")
	StaticSpec getStaticSpec();

}
