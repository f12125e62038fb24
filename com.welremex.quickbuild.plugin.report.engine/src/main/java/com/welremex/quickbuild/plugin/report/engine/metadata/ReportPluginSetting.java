/*
 * Plugin setting that holds a report category definition as XML text and turns it into a
 * ReportCategory on demand. The constructor seeds the text from a setting.xml resource, and
 * validate checks the text by parsing it.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class ReportPluginSetting implements Validatable {
    private String categoryXML;

    public ReportPluginSetting() {
        init();
    }

    @Editable(name = "Report Category Setting", order = 200, description = "The XML specified report category defintions. For details refer to http://wiki.example")
    @Multiline(20)
    @NotEmpty
    public String getCategoryXML() {
        return categoryXML;
    }

    public void setCategoryXML(String categoryXML) {
        this.categoryXML = categoryXML;
    }
    
    /**
     * Parses the current text on every call and returns a new category each time, or null when the
     * text is null or empty.
     */
    public ReportCategory getReportCategory() {
    	String xml;
    	
    	xml = getCategoryXML();
    	if (StringUtils.isEmpty(xml)) { 
    		return null;
    	}
    	ReportCategory category = createReportCategory();
    	
    	ReportHelper.fromXML(category, xml);
    	
    	return category;
    }
    
    /**
     * Hook for subclasses that need their own ReportCategory type; the parsed XML is loaded into
     * whatever object this returns.
     */
    protected ReportCategory createReportCategory() {
    	return new ReportCategory();
    }

    @Override
    public void validate(Set<String> properties, ErrorContext errorContext) {
    		// The result is discarded; the call is made so that any exception raised while parsing
    		// propagates out of validate.
    		getReportCategory();
    }

    /**
     * Runs from the constructor, so an override in a subclass executes before that subclass's own
     * field initializers have run.
     */
    protected void init() {
        InputStream input = null;
        try {
            // The relative name resolves against the package of the runtime class, so each
            // subclass can ship its own setting.xml; with no such resource, categoryXML stays
            // null.
            input = getClass().getResourceAsStream("setting.xml");
            if (input != null) {
            	Document doc = XMLHelper.readXML(input);
                
                categoryXML = doc.asXML();
            }
        } finally {
            if (input != null)
                IOUtils.closeQuietly(input);
        }
    }    
}
