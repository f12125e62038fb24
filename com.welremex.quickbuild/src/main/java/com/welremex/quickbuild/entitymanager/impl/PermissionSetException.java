package com.welremex.quickbuild.entitymanager.impl;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Thrown by PermissionSetManager.checkCircularEmbeddings when a permission set embeds itself,
 * directly or through other sets. The message names the embedding chain.
 */
public class PermissionSetException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	public PermissionSetException(String message) {
		super(message);
	}

}
