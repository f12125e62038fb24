/*
 * Turns one FxCop issue element into a data row. It records the issue's Name, Certainty, text and
 * a Level mapped from the Level attribute's prefix, then the TypeName, Category, CheckId, Status
 * and FixCategory attributes of the enclosing element. Finally it climbs every ancestor and
 * records the Name of each Namespace, Member, Resource, Type, Module or Target element, with the
 * same mapping as FxcopNameRule. The element and destination row both come from getContext().
 */
package com.welremex.quickbuild.plugin.report.fxcop.generator;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.fxcop.Level;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/** 
 * Get the properties of issue node
 */
public class IssuesReportProcessor extends XPathProcessor {

    private static final long serialVersionUID = 1L;

    public IssuesReportProcessor(ReportCategory category) {
    	super(category);
    }

    @Override
    protected void processCurrentElement() {
       	GeneratorContext context = getContext();
       	Element currentElement = context.getCurrentElement();
       	DataRow destRow = context.getDestRow();
		destRow.setValue("IssueName", currentElement.valueOf("./@Name"));
		destRow.setValue("Certainty", currentElement.valueOf("./@Certainty"));
		//获得Level属性,按前缀对应到相应的Level内部值
    	String levelName = currentElement.valueOf("./@Level");
    	// This default is stored only through the branch below; when the Level attribute is absent
    	// or empty no Level value is written at all.
    	Level level = Level.CriticalError;
    	if(!StringUtils.isEmpty(levelName))
    	{
        	// Prefix tests are case-sensitive: "ErrorX" maps to Error, while "warning" and "Info"
        	// both fall through to Information.
        	if(levelName.startsWith("CriticalError")){
        		level = Level.CriticalError;
        	} else if(levelName.startsWith("Error")) {
        		level = Level.Error;
        	} else if(levelName.startsWith("CriticalWarning")) {
        		level = Level.CriticalWarning;
        	} else if(levelName.startsWith("Warning")) {
        		level = Level.Warning;
        	} else {
        		level = Level.Information;
        	}
        	destRow.setValue("Level", level);
    	}
		// The element's own string value becomes the Resolution column.
		destRow.setValue("Resolution", currentElement.valueOf("."));
		
		// Assumes the issue element has a parent; for a root element getParent returns null and
		// the next line would throw NullPointerException.
		Element parentNode = currentElement.getParent();
		destRow.setValue("TypeName", parentNode.valueOf("./@TypeName"));
		
		destRow.setValue("Category", parentNode.valueOf("./@Category"));
		destRow.setValue("CheckId", parentNode.valueOf("./@CheckId"));
		destRow.setValue("Status", parentNode.valueOf("./@Status"));
		destRow.setValue("FixCategory", parentNode.valueOf("./@FixCategory"));
		
		// Starts at the immediate parent, which is checked too; since the parent is non-null here,
		// a do-while behaves like a while loop.
		do {
			String parentNodeName = parentNode.getName();
			if("Namespace".equalsIgnoreCase(parentNodeName)) {
				destRow.setValue("NamespaceName", parentNode.valueOf("./@Name"));
			} else if("Member".equalsIgnoreCase(parentNodeName)) {
				destRow.setValue("MemberName", parentNode.valueOf("./@Name"));
			} else if("Resource".equalsIgnoreCase(parentNodeName)) {
				destRow.setValue("ResourceName", parentNode.valueOf("./@Name"));
			} else if("Type".equalsIgnoreCase(parentNodeName)) {
				// As the walk goes outward, the outermost element of a repeated kind overwrites
				// inner ones, so nested Types leave the outer Type's name in ClassName.
				destRow.setValue("ClassName", parentNode.valueOf("./@Name"));
			} else if("Module".equalsIgnoreCase(parentNodeName)) {
				destRow.setValue("ModuleName", parentNode.valueOf("./@Name"));
			} else if("Target".equalsIgnoreCase(parentNodeName)) {
				destRow.setValue("TargetName", parentNode.valueOf("./@Name"));
			}
			
			parentNode = parentNode.getParent();
		}while(parentNode!=null);
    }

    public String getType()
    {
        // Returns the runtime class name, so a subclass reports its own name.
        return getClass().getName();
    }
}
