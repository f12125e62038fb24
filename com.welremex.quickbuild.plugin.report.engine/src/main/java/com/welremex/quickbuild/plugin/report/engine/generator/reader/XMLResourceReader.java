/*
 * Parses the XML file of the resource on the generator context into a dom4j Document, fixing its
 * namespaces through XMLHelper before returning it. Null results when no resource is set, or when
 * its file is null or missing.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.reader;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.File;

import org.dom4j.Document;

public class XMLResourceReader implements ResourceReader<Document> {

    @Override
    public void close() {
    	
    }
    
	@Override
	public Document read() {
		GeneratorResource resource = GeneratorContext.getContext().readAndValidate("generator.context.resource", GeneratorResource.class);
        if (resource == null) {
        	return null;
        }
        
        File inputFile = resource.getFile();
        if (inputFile != null && inputFile.exists()) {
            return doRead(inputFile);
        } else {
        	return null;
        }
	}
	
    /**
     * Reached only with an existing file. Subclasses can override it to change parsing while
     * keeping the checks made in read.
     */
    protected Document doRead(File inputFile) {
        Document doc = XMLHelper.readXML(inputFile);
        XMLHelper.fixNamespaces(doc);
        return doc;
    }

	@Override
	public String getType() {
		return "XPATH";
	}
}
