package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To specify that this is a password field. When this annotation is used, any password
 * pulled from the data base will be masked to none-sense characters. And in order to 
 * indicate that a password should not be changed over website, password managers will
 * generate an invalid first password (hence make corresponding login operation fail),
 * and only password from the password editors will be taken. If user does not leave 
 * something in that password editor, a null will be put into that field.
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Password {
	
	/**
	 * A confirmative password field will include one confirmative field when being edited.
	 */
	boolean confirmative() default false;
	
	/**
	 * Character shown in place of each stored password character; it is U+2605, outside ASCII.
	 */
	char PASSWORD_MASK_CHAR = '\u2605';
	
	/**
	 * Written as the first password so that the related login fails. Checks must compare against
	 * this exact string.
	 */
	String INVALID_PASSWORD = "$InvalidPassword$";
	
}
