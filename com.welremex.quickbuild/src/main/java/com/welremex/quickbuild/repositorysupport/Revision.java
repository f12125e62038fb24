/*
 * Base type for repository revisions; every subclass must supply its own toString.
 */
package com.welremex.quickbuild.repositorysupport;

import java.io.Serializable;

public abstract class Revision implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract String toString();
	
}
