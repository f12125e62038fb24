package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use to specify that the property to annotate is a general option used widely. 
 * By default these options are already visible, so this annotation is just to 
 *  state a reason in case it is small number enough to make this possible.
 *  
 * For instance, in build property we may have a paramertized nodes field which will
 *  be needed to change frequently. In this case we may annotate it with this annotation 
 *  just in case it may change one day.
 *  
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface General {

}
