/*
 * Asks for a retry when the step's error message matches a configured regular expression. A step
 * with no error message never passes this test.
 */
package com.welremex.quickbuild.setting.step.retrycondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=200, name="If error message matches specified pattern")
public class RetryIfErrorMessageMatches implements RetryCondition {

	private static final long serialVersionUID = 1L;

	private String pattern;

	@Editable(description="Specify the <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">pattern</a> to match")
	@Scriptable
	@NotEmpty
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean shouldRetry(Step step) {
		// The null check runs before matching. String.matches needs the whole message to match, so
		// the pattern timeout rejects "Connection timeout" while .*timeout.* accepts it.
		return step.getErrorMessage() != null && step.getErrorMessage().matches(getPattern());
	}

}
