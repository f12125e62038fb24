package com.welremex.quickbuild.grid;

import java.io.Serializable;

/**
 * Represents a job that is executed on a node. 
 */
public interface NodeJob {

	Serializable execute(Serializable ... params);

}
