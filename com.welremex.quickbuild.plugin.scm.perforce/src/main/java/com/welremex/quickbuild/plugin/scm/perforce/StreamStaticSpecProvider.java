package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=300, name="Create client based on specified stream")
@ScriptApi("Provide client spec by stream.")
public class StreamStaticSpecProvider implements StaticSpecProvider {

	private PerforceRepository repository;
	
	private String stream;
	
	private List<String> options = new ArrayList<>();
	
	private String submitOptions = "submitunchanged";
	
	private String lineEnd = "local";
	
	private String serverId;

	public StreamStaticSpecProvider(PerforceRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=100, name="Stream", 
			description="Specify stream to associate with the client. For instance: //streamsDepot/mainline")
	@NotEmpty
	@ScriptApi("Get stream associated with the client.")
	@Scriptable
	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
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
		if (getServerId() != null)
			spec.setServerId(getServerId());
		spec.setOptions(StringUtils.join(getOptions().iterator(), " "));
		spec.setSubmitOptions(getSubmitOptions());
		spec.setStream(getStream());
		// Only a client that has already been synced has a spec on the server to read a view from.
		if (repository.isClientSynced()) {
			Commandline cmdline = repository.buildP4Cmd(repository.getUserName(), repository.getPassword());
			// "client -o" prints the spec of the named client as form text to standard output.
			cmdline.addArgLine("-c " + repository.getClientName() + " client -o");

			// use single element array so that the value of inner class can be updated
			final String[] view = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] description = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] owner = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] host = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] root = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] options = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] submitOptions = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] lineEnd = new String[]{null};
			
			// use single element array so that the value of inner class can be updated
			final String[] serverId = new String[]{null};
			
			// Parses the form text. Lines starting with "#" are skipped. An empty line ends a
			// Description or View block. Block lines are trimmed and joined with "\n", so two View
			// lines "//depot/a/... //c/a/..." and "//depot/b/... //c/b/..." give a two-line view.
			cmdline.execute(new LineConsumer() {

				private boolean inDescBlock = false;
				
				private boolean inViewBlock = false;
				
				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					if (!line.startsWith("#")) {
						if (line.length() == 0) {
							inViewBlock = false;
							inDescBlock = false;
						} else if (inDescBlock) {
							if (description[0] == null) 
								description[0] = line.trim();
							else 
								description[0] = description[0] + "\n" + line.trim();
						} else if (inViewBlock) {
							if (view[0] == null)
								view[0] = line.trim();
							else 
								view[0] = view[0] + "\n" + line.trim();
						} else if (line.startsWith("Owner:")) {
							owner[0] = line.substring("Owner:".length());
						} else if (line.startsWith("Host:")) {
							host[0] = line.substring("Host:".length()).trim();
						} else if (line.startsWith("Root:")) {
							root[0] = line.substring("Root:".length()).trim();
						} else if (line.startsWith("Options:")) {
							options[0] = line.substring("Options:".length()).trim();
						} else if (line.startsWith("SubmitOptions:")) {
							submitOptions[0] = line.substring("SubmitOptions:".length()).trim();
						} else if (line.startsWith("LineEnd:")) {
							lineEnd[0] = line.substring("LineEnd:".length()).trim();
						} else if (line.startsWith("ServerID:")) {
							serverId[0] = line.substring("ServerID:".length()).trim();
						} else if (line.startsWith("Description:")) {
							inDescBlock = true;
						} else if (line.startsWith("View:")) {
							inViewBlock = true;
						}						
					}
				}
			}, new LineConsumer.ErrorLogger()).checkReturnCode();
			
			// If the output had no View block, view[0] is still null when passed to parseView.
			spec.setMappings(Mapping.parseView(repository, view[0]));
		} else {
			spec.setMappings(new ArrayList<Mapping>());
		}
		
		return spec;
	}
	
	@ScriptApi("Get repository object.")
	public PerforceRepository getRepository() {
		return repository;
	}

}
