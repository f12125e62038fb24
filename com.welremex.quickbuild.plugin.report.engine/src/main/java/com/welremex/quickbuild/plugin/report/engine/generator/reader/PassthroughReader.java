/*
 * Hands back an object that was placed on the generator context under the passthrough key. open
 * fetches it once, and every read returns that same object, or null when nothing was stored or
 * open has not run.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.reader;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;

public class PassthroughReader<T> implements ResourceReader<T> {

	private T passthroughObject;
	
    @Override
    public void close() {
    	
    }
    
    /**
     * The cast is unchecked, so a stored object of another type fails only where the caller uses
     * it as T.
     */
    @SuppressWarnings("unchecked")
	public void open(ExecutionContext context) {
        passthroughObject = (T) GeneratorContext.getContext().get("generator.context.passthroughobject");
    }

	@Override
	public T read() {
		return passthroughObject;
	}

	@Override
	public String getType() {
		return null;
	}
}
