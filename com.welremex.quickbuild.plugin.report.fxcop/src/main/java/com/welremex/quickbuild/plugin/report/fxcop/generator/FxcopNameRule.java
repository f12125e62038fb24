/*
 * Rule that fills the naming columns of a data row from the ancestors of the current XML element.
 * It reads the current element and destination row from the context, then climbs to the document
 * root, mapping each Namespace, Member, Resource, Type, Module or Target ancestor's Name attribute
 * to a column.
 */
package com.welremex.quickbuild.plugin.report.fxcop.generator;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.dom4j.Element;

public class FxcopNameRule extends AbstractRule{

	private static final long serialVersionUID = 1L;

    public FxcopNameRule(ReportCategory category) {
    	super(category);
    }

	@Override
    protected void doExecute(){
    	GeneratorContext context = getContext();
    	DataRow destRow = context.getDestRow();
    	Element element = context.getCurrentElement();
    	// The walk begins at the parent, so the current element's own name is never recorded.
    	Element parentElement = element.getParent();
    	
    	// Climbing stops when getParent returns null at the root; a root current element skips the
    	// loop and sets nothing.
    	while(parentElement != null)
    	{
    		// Element names are compared without regard to case; ancestors with other names are
    		// ignored.
    		String parentNodeName = parentElement.getName();
    		String name = parentElement.valueOf("./@Name");
    		if("Namespace".equalsIgnoreCase(parentNodeName)) {
    			destRow.setValue("NamespaceName", name);
    		} else if("Member".equalsIgnoreCase(parentNodeName)) {
    			destRow.setValue("MemberName", name);
    		} else if("Resource".equalsIgnoreCase(parentNodeName)) {
    			destRow.setValue("ResourceName", name);
    		} else if("Type".equalsIgnoreCase(parentNodeName)) {
    			// When element kinds repeat, the outer one is written last and wins: Type "Outer"
    			// around Type "Inner" leaves ClassName "Outer".
    			destRow.setValue("ClassName", name);
    		} else if("Module".equalsIgnoreCase(parentNodeName)) {
    			destRow.setValue("ModuleName", name);
    		} else if("Target".equalsIgnoreCase(parentNodeName)) {
    			destRow.setValue("TargetName", name);
    		}    		
    		parentElement = parentElement.getParent();
    	}
    }

    public String getType() {
        // Returns the runtime class name, so a subclass reports its own name.
        return getClass().getName();
    }
}
