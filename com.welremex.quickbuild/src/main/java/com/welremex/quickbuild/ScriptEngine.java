package com.welremex.quickbuild;

import com.google.inject.ImplementedBy;

import java.util.Map;

/**
 * Engine to evaluate script or interpolate text.
 * 
 * 
 */
@ImplementedBy(DefaultScriptEngine.class)
public interface ScriptEngine {

	public static final ScriptEngine instance = Quickbuild.getInstance(ScriptEngine.class);
	
	/**
	 * Evaluate script with the variables supplied.
	 * 
	 * @param text
	 *            script to be evaluated
	 * @param variables
	 *            variables supplied to the script
	 * @return
	 *            evaluation result
	 */
	public Object evaluate(String text, Map variables);
	
	/**
	 * Evaluate groovy script with the variables supplied.
	 * 
	 * @param text
	 *            script to be evaluated
	 * @param variables
	 *            variables supplied to the script
	 * @return
	 *            evaluation result
	 */
	public Object evaluateGroovy(String text, Map variables);
	
	/**
	 * Interpolate the specified text. For instance, the variable
	 * definition <code>name=Joseph</code> is supplied to interpolate 
	 * <code>my name is ${name}</code>, then the result will be 
	 * <code>my name is Joseph</code>. 
	 * 
	 *  @param text
	 *             text to interpolate
	 *  @param variables
	 *             variable definitions used when interpolating the text
	 *  @return
	 *             interpolated text
	 */
	public String interpolate(String text, Map variables);
	
	/**
	 * Interpolate the specified text using Groovy's GString.<br>
	 * 
	 * <b>NOTE</b><br>
	 * You should use this method instead of {@link #interpolate(String, Map) interpolate} 
	 * function if you need substitute variables with Map or List type.
	 * 
	 *  @param text
	 *             text to interpolate
	 *  @param variables
	 *             variable definitions used when interpolating the text
	 *  @return
	 *             interpolated text
	 */
	public String interpolateGroovy(String text, Map variables);
	
	/**
	 * Install a script interpolator. Interpolator will be used to 
	 * interpolate a value before using it for subsequent statement.
	 * 
	 * @param interpolator
	 * 		  interpolator beginning with <code>$</code> must be installed
	 * 		  using this method to use it in interpolation later, interpolator
	 * 		  installed under name <code>variable</code> as an example, can be 
	 * 		  used later as
	 * 		  <code>
	 * 		  $variable{...}
	 * 		  </code>
	 * @return
	 * 		  previous interpolator with name same as current one, null
	 * 		  if no previous one exists
	 */
	public <T> T installInterpolator(T interpolator);
	
	/**
	 * Uninstall a script interpolator. 
	 * 
	 * @param interpolator
	 * 		  interpolator beginning with <code>$</code> 
	 * @return
	 * 		  previous interpolator with name same as current one, null
	 * 		  if no previous one exists
	 */
	public <T> T uninstallInterpolator(T interpolator);
	
	/**
	 * Check whether or not the specified text interpolative.<br>
	 * 
	 * <b>NOTE</b><br>
	 * If the text is pure Groovy script without variable expression, or is 
	 * a text without any shell variable(such as ${var}), or is an expression 
	 * using Groovy Map or List literal(such as <code>[a, b] or [a:1, b:2]</code>), 
	 * it is not considered as interpolative. If the text is interpolative, the text 
	 * is filtered through Groovy interpolation, otherwise it will just be retured as 
	 * it is.<br>
	 * As an example, the text<br>
	 * <code>
	 * elapsedDays > 2
	 * </code>
	 * is not considered as interpolative while the text<br>
	 * <code>
	 * elapsedDays > ${days} + 2
	 * </code>
	 * and text<br>
	 * <code>
	 * prefix_$[{another_variable}.toLowerCase()]
	 * </code>
	 * are both considered as interpolative.
	 * 
	 * @param text
	 * 		  text to be checked
	 * @return
	 * 		  true if the text is interpolative, otherwise false.
	 */
	public boolean interpolative(String text);
	
}
