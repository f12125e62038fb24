/*
 * Unchecked exception with a fixed message for operations rejected on the agent side.
 */
package com.welremex.quickbuild.persistence;

public class UnsupportedAgentOperationException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public UnsupportedAgentOperationException() {
		super("This operation is not supported at agent side.");
	}

}
