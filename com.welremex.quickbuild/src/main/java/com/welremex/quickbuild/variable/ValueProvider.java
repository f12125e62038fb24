/*
 * Abstract source of a variable's value, read and written through the Variable passed in. The
 * @ImplementationProvider annotation names getImplementations as the supplier of the concrete
 * choices.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.setting.PromotionEdit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * This serves as base class for all value provider implementations. 
 *
 */
@ImplementationProvider(method="getImplementations")
public abstract class ValueProvider implements Serializable {

    private static final long serialVersionUID = 1L;
    
	public abstract String getValue(Variable var);
	
	public abstract void setValue(Variable var, String value);
	
	@SuppressWarnings("unused")
    private static Collection<Class<?>> getImplementations() {
	    Collection<Class<?>> contributions = new ArrayList<>();
	    contributions.add(CleartextValueProvider.class);
	    contributions.add(SecretValueProvider.class);
	    
	    PromotionEdit editor = null;
	    if (BasePage.get() != null) {
	        editor = BasePage.get().visitChildren(PromotionEdit.class, new IVisitor<PromotionEdit, PromotionEdit>() {

                @Override
                public void component(PromotionEdit object, IVisit<PromotionEdit> visit) {
                    visit.stop(object);
                }
	            
	        });
	    }
	    
	    if (editor != null)
	        contributions.add(PromotionSourceValueProvider.class);
	    
	    return contributions;
	}
}
