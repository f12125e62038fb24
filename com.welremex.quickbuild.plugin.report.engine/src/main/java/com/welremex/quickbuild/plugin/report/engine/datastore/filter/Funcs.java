/*
 * Groups the comparison operators for string, enum, number and general columns, each pairing a
 * display name with a SQL operator. The fromDisplayName lookups ignore case and throw
 * ReportException when no name matches, except EnumFunc, which has one member and returns it.
 * AnyFunc can also be looked up by its SQL operator.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;

public class Funcs {

	/**
	 * The class has a private constructor and only holds the nested enums, so it is never
	 * instantiated.
	 */
	private Funcs() {
	}

	public enum StringFunc implements Func {
		/**
		 * Exactly equals a string.
		 */
		EQUAL("Exactly Matching"),
		/**
		 * Data starts with a string.
		 */
		START_WITH("Begins With"),
		/**
		 * Data ends with a string.
		 */
		END_WITH("Ends With"),
		/**
		 * Data contains a string.
		 */
		CONTAINING("Containing"),
		/**
		 * Data matches with a regular expression.
		 */
		REGEX_MATCH("Matching RegExp");

		private final String displayName;

		StringFunc(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Only EQUAL renders as "="; the other four string functions all render as "like", so the
		 * operator alone does not tell them apart.
		 */
		public String getSqlOp() {
			if (this == EQUAL)
				return "=";
			else
				return "like";
		}

		public static StringFunc fromDisplayName(String name) {
			for (StringFunc each : values()) {
				// Names match case-insensitively, so "begins with" resolves to START_WITH.
				if (each.getDisplayName().equalsIgnoreCase(name))
					return each;
			}
			throw new ReportException("Can't convert '" + name + "' to a string function.");
		}

	}

	public enum EnumFunc implements Func {
		/**
		 * Equals.
		 */
		EQUAL("Equals");

		private final String displayName;

		EnumFunc(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getSqlOp() {
			return "=";
		}

		public static EnumFunc fromDisplayName(String name) {
			// Any name, including an unknown one or null, resolves to EQUAL, the only member.
			return EQUAL;
		}
	}

	public enum NumberFunc implements Func {
		/**
		 * Equals.
		 */
		EQUAL("Equals", "="),
		/**
		 * Greater than.
		 */
		GREATER_THAN("Greater than", ">"),
		/**
		 * Less than.
		 */
		LESS_THAN("Less than", "<");

		private final String displayName;
		private final String sqlOp;

		NumberFunc(String displayName, String sqlOp) {
			this.displayName = displayName;
			this.sqlOp = sqlOp;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getSqlOp() {
			return sqlOp;
		}

		/**
		 * Display names match case-insensitively; an unknown name throws ReportException instead
		 * of returning null.
		 */
		public static NumberFunc fromDisplayName(String name) {
			for (NumberFunc each : values()) {
				if (each.getDisplayName().equalsIgnoreCase(name))
					return each;
			}
			throw new ReportException("Can't convert '" + name + "' to a number function.");
		}
	}

	public enum AnyFunc implements Func {
		/**
		 * Equals.
		 */
		EQUAL("Equals", "="),
		/**
		 * Not equal.
		 */
		NOT_EQUAL("Not equal", "!="),
		/**
		 * Less than.
		 */
		LESS_THAN("Less than", "<"),
		/**
		 * Less than, or equal to.
		 */
		LESS_EQUAL_THAN("Less or equal", "<="),
		/**
		 * Greater than.
		 */
		GREATER_THAN("Greater than", ">"),
		/**
		 * Greater than, or equal to.
		 */
		GREATER_EQUAL_THAN("Greater or equal", ">=");

		private final String displayName;
		private final String sqlOp;

		AnyFunc(String displayName, String sqlOp) {
			this.displayName = displayName;
			this.sqlOp = sqlOp;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getSqlOp() {
			return sqlOp;
		}

		public static AnyFunc fromDisplayName(String name) {
			for (AnyFunc each : values()) {
				if (each.getDisplayName().equalsIgnoreCase(name))
					return each;
			}
			throw new ReportException("Can't convert '" + name + "' to a valid function.");
		}

		public static AnyFunc fromSqlOp(String op) {
			for (AnyFunc each : values()) {
				// The operator is trimmed before it is compared, so " >= " resolves to
				// GREATER_EQUAL_THAN. The comparison is exact apart from case, so "!=" never
				// matches EQUAL. A null op throws a NullPointerException at trim.
				if (each.getSqlOp().equalsIgnoreCase(op.trim()))
					return each;
			}
			throw new ReportException("Can't convert sql operation '" + op + "' to a valid function.");
		}
	}
}
