package com.welremex.quickbuild.commandline;

/**
 * Consumes output of a {@link SimpleCommandline} line by line. Lines are decoded with the 
 * platform encoding, and each output stream calls its consumer from its own thread.
 */
public abstract class SimpleLineConsumer {

	public abstract void consume(String line);
	
}
