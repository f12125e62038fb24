package com.welremex.quickbuild.plugin.scm.helper;

import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.SecretMasker;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Command line of an SCM client. The executable comes from {@link #getExePath()}. Values may be
 * given together with the form shown in logs and error messages (for instance a url without its
 * password), and a secret masker set on the command applies after those replacements.
 */
@SuppressWarnings("serial")
public abstract class ScmCommand<R extends AbstractRepository<?>> extends Commandline implements Serializable {

	protected R repository;
	
	private final Map<String, String> shownValues = new LinkedHashMap<String, String>();
	
	private SecretMasker secretMasker;
	
	public ScmCommand(R repository) {
		this.repository = repository;
		setExecutable(getExePath());
		super.setSecretMasker(new SecretMasker() {

			@Override
			public String mask(String message) {
				return ScmCommand.this.mask(message);
			}
			
		});
	}

	protected abstract String getExePath();
	
	public R getRepository() {
		return repository;
	}
	
	/**
	 * Adds the line split into arguments at spaces (quotes keep an argument together).
	 */
	public ScmCommand<R> setLine(String line) {
		createArgument().setLine(line);
		return this;
	}
	
	/**
	 * Adds the value as one argument.
	 */
	public ScmCommand<R> setValue(String value) {
		createArgument().setValue(value);
		return this;
	}
	
	/**
	 * Adds the value as one argument; logs and error messages show shownValue in its place.
	 */
	public ScmCommand<R> setValue(String value, String shownValue) {
		if (!StringUtils.isEmpty(value) && shownValue != null && !value.equals(shownValue))
			shownValues.put(value, shownValue);
		return setValue(value);
	}
	
	public ScmCommand<R> addParameter(String option, String value) {
		setLine(option);
		return setValue(value);
	}

	public ScmCommand<R> addParameter(String option, String value, String shownValue) {
		setLine(option);
		return setValue(value, shownValue);
	}
	
	@Override
	public void setSecretMasker(SecretMasker secretMasker) {
		this.secretMasker = secretMasker;
	}
	
	/**
	 * Replaces values by their shown form, then applies the secret masker set on this command.
	 */
	public String mask(String message) {
		if (message == null)
			return null;
		String masked = message;
		for (Map.Entry<String, String> entry: shownValues.entrySet())
			masked = StringUtils.replace(masked, entry.getKey(), entry.getValue());
		if (secretMasker != null)
			masked = secretMasker.mask(masked);
		return masked;
	}
	
}
