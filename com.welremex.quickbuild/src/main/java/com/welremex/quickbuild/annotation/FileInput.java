package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * File input will appear as a file upload button in corresponding property editor. When 
 * uploading a file, a temporary file will be generated and associated with the editor, 
 * understandably this temporary file will be deleted after form processing is done.
 * 
 *
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FileInput {

	/**
	 * File types (comma separated) acceptable for input in form of .extension, for instance, .txt, .docx.
	 * 
	 * @return
	 * 			File types (comma separated) acceptable for input
	 */
	String fileTypes() default "";
	
	/**
	 * Maximum size of input file. You need to consider the server setting if you 
	 * intend to specify a large value here.
	 * 
	 * @return
	 * 			Maximum size of input file in bytes
	 */
	int maxSize() default Integer.MAX_VALUE;
}
