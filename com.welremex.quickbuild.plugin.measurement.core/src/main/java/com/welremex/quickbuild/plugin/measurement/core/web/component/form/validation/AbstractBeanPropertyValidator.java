package com.welremex.quickbuild.plugin.measurement.core.web.component.form.validation;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.wicket.validation.INullAcceptingValidator;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.ValidationError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a value against the JSR-303 constraints declared on a bean property.
 */
public abstract class AbstractBeanPropertyValidator<T> implements INullAcceptingValidator<T> {
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory
            .getLogger(AbstractBeanPropertyValidator.class);
    
    private final Class<T> beanType;
    
    private final String propertyName;
    
    private final Class<?>[] groups;
    
    
    
    
    /**
     * getJSR303Validator will return the provider for the validation.
     * @return The validator to be used
     */
    protected abstract Validator getJSR303Validator();
    
    /**
     * @param beanType Bean type
     * @param propertyName Property name
     */
    public AbstractBeanPropertyValidator(Class<T> beanType, String propertyName) {
        // An empty group array makes Bean Validation apply the Default group.
        this(beanType, propertyName, new Class<?>[]{});
    }
    
    
    /**
     * @param beanType Bean type
     * @param propertyName Property name
     * @param groups validation groups to apply
     */
    public AbstractBeanPropertyValidator(Class<T> beanType, String propertyName, Class<?>[] groups) {
        this.beanType = beanType;
        this.propertyName = propertyName;
        this.groups = groups;
    }
    
    

    /**
     * @see org.apache.wicket.validation.IValidator#validate(org.apache.wicket.validation.IValidatable)
     */
    @Override
    public void validate(IValidatable<T> validatable) {
        
        // Because this is a null-accepting validator, Wicket calls it for null input as well, so
        // @NotNull-style constraints can still fire.
        final T value = validatable.getValue();
        
        // The value is checked against the property's constraints without building a bean
        // instance.
        final Set<ConstraintViolation<T>> violations = 
                getJSR303Validator().validateValue(beanType, propertyName, value, groups);
        
        // Each violation becomes its own error, and an empty set leaves the value valid.
        for (ConstraintViolation<?> each : violations) {
            validatable.error(new ValidationError().setMessage(each.getMessage()));
            // The check keeps the message from being built when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Violation = " + propertyName + " " + each.getMessage()
                        + " - value was " + value);
            }
        }
    }
    


}
