package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import java.io.Serializable;

/**
 * <code>FilterExpression</code> abstracts the expression used to filter the items, the concrete javascript expression to 
 * filter the items is defined by the filter value.
 * <p>
 * The expressions generally fall into one of the two broad categories: simple or composite.
 * <p>
 * <b>Simple</b>: Simple expressions are just that - expressions only involving one column name and a value. If it's
 * writen in javascript, it will be like <code>column operator value</code>
 * <br>
 * <br>
 * <b>Composite</b>: Composite expressions are just that - composite expressions 
 * composed by some simple expressions and other composite expressions. It's a tree structure built from simple 
 * expressions and the composite expressions themselves. Composite expressions only contains composite and simple expressions. 
 * By this way, atomic, composite elements are treated uniformly.
 * </p>
 *
 */
public interface FilterExpression extends Serializable {

	/**
	 * Generate the expression used to filter the items.
	 * 
	 * @return
	 * 		The expression to filter the item
	 */
	String toExpression();
	
	/**
	 * Get the order priority of the expression. The more simpler, the higher priority.
	 * 
	 * @return
	 * 		the order priority of the expression
	 */
	int getPriority();
	
	/**
	 * Readable form of the filter for display, such as "contains [foo]", or "not(...)" around a
	 * negated one. Composites build it from the breadcrumbs of their parts, not from the generated
	 * JavaScript.
	 */
	String asBreadcrumb();
}
