/*
 * Pairs a regular expression with a message and, through Validatable, checks while the setting is
 * edited that the expression compiles. Both properties are NotEmpty. validate only checks syntax
 * and leaves missing values to those constraints.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Rule a new password must follow: the whole password has to match the pattern, and the
 * description is the message given when it does not.
 */
@Editable
public class PasswordPolicy implements Serializable, Validatable {

	private static final long serialVersionUID = 1L;

	private String pattern;
	
	private String description;

	@Editable(order=100, description="Specify a regular expression that new passwords must match as a whole. "
			+ "For instance <em>(?=.*[0-9])(?=.*[a-zA-Z]).{8,}</em> requires at least 8 characters with letters and digits.")
	@NotEmpty
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Editable(order=200, description="Specify the message to display when a new password does not match above pattern.")
	@NotEmpty
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// Runs only when "pattern" is among the properties being validated and is non-null. A null
		// pattern is therefore left to NotEmpty instead of reaching Pattern.compile, which throws
		// NullPointerException on null.
		if (properties.contains("pattern") && getPattern() != null) {
			try {
				// The compiled Pattern is discarded because only the syntax check matters. For
				// example, "(?=.*[0-9]" lacks its closing parenthesis and lands in the catch
				// block.
				Pattern.compile(getPattern());
			} catch (PatternSyntaxException e) {
				// getDescription gives just the parser's reason, without the index and pattern
				// echo that getMessage would add.
				errorContext.setError("pattern", "Invalid regular expression: " + e.getDescription());
			}
		}
	}

}
