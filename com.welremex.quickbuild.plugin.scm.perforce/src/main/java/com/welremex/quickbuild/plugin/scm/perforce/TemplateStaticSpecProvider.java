/*
 * Builds a Perforce client spec by copying the spec of an existing template client. getStaticSpec
 * runs two p4 commands built by the repository with its user name and password: "clients" to
 * confirm that the template name is listed, then "-c <name> client -o" to print that client's
 * spec. Anonymous LineConsumers parse each output line into single-element arrays. The method then
 * builds a StaticSpec from the line end, server id, options (switched to unlocked), the view
 * mappings and the submit options.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.StringUtils;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=200, name="Use specification of an existing client")
@ScriptApi("Derive client spec based on specified template client.")
public class TemplateStaticSpecProvider implements StaticSpecProvider {

	/**
	 * Supplies the p4 command builder, credentials and the context passed to Mapping.parseView.
	 */
	private PerforceRepository repository;
	
	/**
	 * Name of the template client; both p4 commands and the existence check use it.
	 */
	private String clientName;
	
	public TemplateStaticSpecProvider(PerforceRepository repository) {
		this.repository = repository;
	}
	
	/**
	 * NotEmpty makes the template name required when the setting is validated.
	 */
	@Editable(order=100, name="Existing Client Name", description="Specify name of an existing Perforce " +
			"client whose specification will be used as template for the client created by QuickBuild at " +
			"build time. The newly created client will have the same specification as the client specified " +
			"here, except that:" +
			"<ul>" + 
			"<li>The host name is set to host name of the node running the checkout step.</li>" +
			"<li>The root directory is set to value of the <b>root directory</b> property defined below.</li>" +
			"<li>The unlocked option will always be used.</li>" +
			"</ul>")
	@NotEmpty
	@ScriptApi("Get name of the client used as template.")
	@Scriptable
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@Override
	public StaticSpec getStaticSpec() {
		// The first command only lists clients; a fresh command is built later for the spec dump,
		// so arguments are not carried over.
		Commandline commandline = repository.buildP4Cmd(repository.getUserName(), repository.getPassword());
		
		/*
		 * List available clients. Template client must exist. Check it
		 */
		commandline.addArgValue("clients");
		// A one-element array lets the anonymous consumer set the flag, because captured locals
		// must be effectively final.
		final boolean found[] = new boolean[1];
		commandline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// The trailing space stops prefix matches; for template "ws", a line "Client ws2
				// ..." is not accepted but "Client ws ..." is.
				if (line.startsWith("Client " + getClientName() + " "))
					found[0] = true;
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		
		// Reached only after the listing's return code has been checked, so a failing p4 call is
		// reported before this not-found error.
		if (!found[0]) 
			throw new QuickbuildException("Template perforce client '" + getClientName() + "' does not exist.");
		
		/*
		 * Get specification of specified client. 
		 */
		commandline = repository.buildP4Cmd(repository.getUserName(), repository.getPassword());
		// The global -c option selects the template client, and "client -o" writes its spec to
		// standard output instead of opening an editor.
		commandline.addArgLine("-c " + getClientName() + " client -o");
		
		/*
		 * Set values of variables declared below so that we can build 
		 * the client spec at the end of the method. 
		 */
		final String[] view = new String[1]; 
		// Each field sits in a one-element array for the same capture reason as the found flag;
		// any field missing from the output stays null.
		final String[] description = new String[1]; 
		final String[] owner = new String[1]; 
		final String[] host = new String[1]; 
		final String[] root = new String[1]; 
		final String[] options = new String[1]; 
		final String[] submitOptions = new String[1]; 
		final String[] lineEnd = new String[1]; 
		final String[] serverId = new String[1]; 

		commandline.execute(new LineConsumer() {

			// Both flags are state carried between calls to consume, so lines must arrive in
			// output order.
			private boolean inDescBlock = false;
			
			private boolean inViewBlock = false;
			
			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				
				// Comment lines in p4 spec output carry no field values.
				if (line.startsWith("#"))
					return;
				
				/*
				 * Divide lines into groups with an empty line. Therefor we can recognize
				 * different information in the client specification. We are interested in
				 * the following multiple-lines values or views:
				 * 
				 * * Description
				 * * View
				 * 
				 * Leading spaces (indentations) of a view or description line are trimmed.
				 * 
				 */
				if (line.length() == 0) {
					// A blank line closes a Description or View block, so the later "Field:" lines
					// are matched again.
					inViewBlock = false;
					inDescBlock = false;
				} else if (inDescBlock) {
					// Block lines are trimmed and joined with newlines; the input lines "\tfirst"
					// and "\tsecond" become "first\nsecond".
					if (description[0] == null)
						description[0] = line.trim();
					else 
						description[0] += "\n" + line.trim();
				} else if (inViewBlock) {
					if (view[0] == null)
						view[0] = line.trim();
					else 
						view[0] += "\n" + line.trim();
				} else if (line.startsWith("Owner:")) {
					owner[0] = line.substring(6);
				} else if (line.startsWith("Host:")) {
					host[0] = line.substring(5).trim();
				} else if (line.startsWith("Root:")) {
					root[0] = line.substring(5).trim();
				} else if (line.startsWith("Options:")) {
					options[0] = line.substring(8).trim();
				} else if (line.startsWith("SubmitOptions:")) {
					submitOptions[0] = line.substring(14).trim();
				} else if (line.startsWith("LineEnd:")) {
					lineEnd[0] = line.substring(8).trim();
				} else if (line.startsWith("ServerID:")) {
					// Uses the literal's length instead of a hard-coded offset like the other
					// fields.
					serverId[0] = line.substring("ServerID:".length()).trim();
				} else if (line.startsWith("Description:")) {
					// The header line itself holds no value; the lines after it, up to the next
					// blank line, are collected.
					inDescBlock = true;
				} else if (line.startsWith("View:")) {
					inViewBlock = true;
				}
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();

		StaticSpec staticSpec = new StaticSpec();
		
		staticSpec.setLineEnd(lineEnd[0]);
		
		// Server id is set only when the template spec has a ServerID line.
		if (serverId[0] != null)
			staticSpec.setServerId(serverId[0]);
		
		// always use the unlocked option
		if (!options[0].contains("unlocked"))
			options[0] = StringUtils.replace(options[0], "locked", "unlocked");
		
		// After the replacement, "noallwrite clobber locked" becomes "noallwrite clobber
		// unlocked"; options that already contain "unlocked", or that contain neither word, are
		// passed on unchanged.
		staticSpec.setOptions(options[0]);
		
		// The newline-joined view lines are turned into mappings by Mapping.parseView, using the
		// repository.
		staticSpec.setMappings(Mapping.parseView(repository, view[0]));
		
		staticSpec.setSubmitOptions(submitOptions[0]);
		
		return staticSpec;
	}

	@ScriptApi("Get repository object.")
	public PerforceRepository getRepository() {
		return repository;
	}

}
