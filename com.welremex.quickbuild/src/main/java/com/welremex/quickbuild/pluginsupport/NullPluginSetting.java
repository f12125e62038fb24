package com.welremex.quickbuild.pluginsupport;

import java.io.Serializable;

/**
 * Setting of a plugin which has nothing to configure.
 */
public class NullPluginSetting implements Serializable {

	private static final long serialVersionUID = 1L;

}
