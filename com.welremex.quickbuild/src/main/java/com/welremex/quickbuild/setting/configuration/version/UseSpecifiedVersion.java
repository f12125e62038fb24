/*
 * Supplies a fixed, user-entered build version and advances it after each use. When the text holds
 * no script, getNext returns the current value and stores a copy whose last run of digits is
 * incremented. When it holds script, the text is returned as stored and never changed.
 */
package com.welremex.quickbuild.setting.configuration.version;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified version", order=10)
public class UseSpecifiedVersion extends VersionManager {

	private static final long serialVersionUID = 1L;

	private String version;

	@Editable(description="Specify next build version here. Last digit of the version will be auto-increased "
			+ "if scripts are not embedded.")
	@NotEmpty
	@Scriptable
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getNext() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Checks the field; the local variable of the same name is declared only on the next line.
		if (!scriptEngine.interpolative(version)) {
			String version = getVersion();
			// Reversing makes the first digit run the regex finds the last one in the version; the
			// run is reversed back to increment it, then reversed again to splice it in.
			String reversedVersion = StringUtils.reverse(version);
			Matcher matcher = Pattern.compile("\\d+").matcher(reversedVersion);
			if (matcher.find()) {
				String digits = StringUtils.reverse(matcher.group());
				String increasedDigits = String.valueOf(Long.valueOf(digits) + 1);
				increasedDigits = StringUtils.reverse(increasedDigits);
				// For 1.2.9, the reversed text 9.2.1 gives run 9, which becomes 10, reversed to
				// 01, giving 01.2.1 and a stored 1.2.10. With no digits the text is stored
				// unchanged; a run too long for a long makes Long.valueOf throw.
				reversedVersion = matcher.replaceFirst(increasedDigits);
			}
			setVersion(StringUtils.reverse(reversedVersion));
			// Returns the local copy read before setVersion, so this build gets 1.2.9 while the
			// field already holds 1.2.10.
			return version;
		} else {
			return getVersion();
		}
	}
	
}
