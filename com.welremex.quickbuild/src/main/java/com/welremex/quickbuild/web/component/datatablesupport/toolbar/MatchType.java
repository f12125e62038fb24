/*
 * How a search pattern is matched: substring, excluded substring, or prefix.
 */
package com.welremex.quickbuild.web.component.datatablesupport.toolbar;

public enum MatchType {
	CONTAINING,
	EXCLUDING,
	STARTWITH,
}
