/*
 * Resolves a variable by name for scripts, trying three sources in order: a value the user is
 * entering in a variable prompt form, the current step's cached wrappers, and the build context.
 * Inside a step, the wrapper found in the step map is returned again by every later lookup of that
 * name in the step, so changes a script makes through one lookup are seen by the next. getValue
 * and getAll are thin wrappers over get and over the context's variable map.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.TypeEditor;

import java.util.Collection;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.hibernate.internal.util.SerializationHelper;

@ScriptApi
public class VariableAccessor {
	
	@ScriptApi("Get variable object of specified name in current build. Null "
			+ "will be returned if variable is not found.")
    @SuppressWarnings("unchecked")
	public VariableWrapper get(String varName) {
	    if (Context.getComponent() instanceof TypeEditor) {
		    // Walks up from the component being edited to the nearest BeanEditor whose bean class
		    // name starts with one of the two prompt-bean prefixes. visit.stop hands that editor
		    // back as the result, and null means the component is not inside such a form.
		    BeanEditor beanEditor = Context.getComponent().visitParents(BeanEditor.class, new IVisitor<Component, BeanEditor>() {

	            @Override
	            public void component(Component component, IVisit<BeanEditor> visit) {
	                BeanEditor beanEditor = (BeanEditor) component;
	                String beanClassName = beanEditor.getEditContext().getBeanClass().getName();
	                if (beanClassName.startsWith("BuildVariablePromptBean") || beanClassName.startsWith("PromoteVariablePromptBean")) 
	                    visit.stop((BeanEditor) component);
	            }
		        
		    });
		    
		    if (beanEditor != null) {
		        // Prompt properties are keyed by a slash plus the variable name, for example
		        // /version for a variable named version. A miss falls through to the step and
		        // context lookups below.
		        EditContext.EditableProperty property = EditContext.EditableProperty.get("/" + varName);
		        if (property != null) {
		            VariableWrapper var = new VariableWrapper(property.getName(), (String)property.getValue());
		            var.setInterpolate(false); 
		            // do not interpolate variable value as it is set by user explicitly and does
		            // not need interpolation.
		            return var;
		        }
		    }
	    }
	    // With no current step, or a step without a wrapper map, the lookup goes straight to the
	    // context and nothing is cached.
	    Step step = Context.getStep();
	    if (step != null) {
	        Map<String, VariableWrapper> vars = step.getVariableWrappers();
	        if (vars != null) {
	            VariableWrapper var = vars.get(varName);
	            if (var != null) {
	                return var;
	            } else {
                    // On a miss in the step cache, a serialized copy is stored for later lookups
                    // in this step, and this first call returns that same copy. Missing
                    // variables are not cached and are looked up again on each call.
                    var = Context.get().getVar(varName);
                    if (var != null) {
                        var = (VariableWrapper) SerializationHelper.clone(var);
                        vars.put(varName, var);
                    }
	                return var;
	            }
	        }
	    } 
        return Context.get().getVar(varName);
	}
	
	@ScriptApi("Get value of the variable of specified name in current build. Null "
	        + "will be returned if variable is not found or if the value is empty.")
	public String getValue(String varName) {
	    // Returns null both when the variable is missing and when its value is null.
	    VariableWrapper var = get(varName);
	    if (var != null)
	        return var.getValue();
	    else
	        return null;
	}
	
    @ScriptApi("Get all accessed variables")
	public Collection<VariableWrapper> getAll() {
	    return Context.get().getVariables().values();
	}
}
