/*
 * Builds a Perforce client spec from values entered directly: a multi-line view, submit options,
 * client options, line-end mode and server ID, each edited through its annotated getter.
 * getStaticSpec copies them into a new StaticSpec, joining the options with spaces and turning the
 * view into mappings with Mapping.parseView. validate runs the same parse, so a view that cannot
 * be parsed is reported against the view property while editing. The stream field of the spec is
 * left unset.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=100, name="Input client specification")
@ScriptApi("Provide client spec by input directly.")
public class SpecifiedStaticSpecProvider implements StaticSpecProvider, Validatable {
	
	private PerforceRepository repository;
	
	private String view;
	
	/**
	 * Starts as an empty list, so getStaticSpec can iterate it when no option is chosen, unless
	 * setOptions is given null.
	 */
	private List<String> options = new ArrayList<>();
	
	private String submitOptions = "submitunchanged";
	
	/**
	 * Defaults to the first line-end choice offered below.
	 */
	private String lineEnd = "local";
	
	private String serverId;

	public SpecifiedStaticSpecProvider(PerforceRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=100, name="View", 
			description="Specify view of the client, any client name can be used in the mapping "
					+ "and it will be replaced with the actual client name determined by QuickBuild "
					+ "at build time.")
	@NotEmpty
	@Multiline(6)
	@ScriptApi("Get view of the client.")
	@Scriptable
	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	@Editable(order=150)
	@Choices({"submitunchanged", 
		"submitunchanged+reopen", 
		"revertunchanged",
		"revertunchanged+reopen",
		"leaveunchanged",
		"leaveunchanged+reopen"})
	@NotNull
	@ScriptApi("Get submit options")
	public String getSubmitOptions() {
		return submitOptions;
	}

	public void setSubmitOptions(String submitOptions) {
		this.submitOptions = submitOptions;
	}

	@Editable(order=200)
	@Choices({"compress", "modtime", "rmdir", "clobber", "allwrite"})
	@ScriptApi("Get client options.")
	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	@Editable(order=300)
	@Choices({"local", "unix", "mac", "win", "share"})
	@NotNull
	@ScriptApi("Get line end mode.")
	@Scriptable
	public String getLineEnd() {
		return lineEnd;
	}

	public void setLineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}

	@Editable(order=400, name="Server ID")
	@ScriptApi("Get ServerID property.")
	@Scriptable
	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	@ScriptApi("Get client spec.")
	@Override
	public StaticSpec getStaticSpec() {
		StaticSpec spec = new StaticSpec();
		
		spec.setLineEnd(getLineEnd());
		spec.setServerId(getServerId());
		// Chosen options are joined with a single space, so compress and rmdir become "compress
		// rmdir".
		spec.setOptions(StringUtils.join(getOptions().iterator(), " "));
		spec.setSubmitOptions(getSubmitOptions());
		// Parsing needs the repository, which is passed along with the raw view text; a parse
		// failure propagates out of this method.
		spec.setMappings(Mapping.parseView(repository, getView()));		
		
		return spec;
	}

	@ScriptApi("Get repository object.")
	public PerforceRepository getRepository() {
		return repository;
	}
	
	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// The view is checked only when it is among the properties being validated.
		if (properties.contains("view")) {
			try {
				Mapping.parseView(repository, view);
			} catch (Exception e) {
				// Any exception from parsing becomes the error message on the view field.
				errorContext.setError("view", e.getMessage());
			}
		}
	}

}
