/*
 * Defines a Trac commit command: a command word plus attributes to set on the tickets it touches.
 * It adds only editing metadata for the attributes text; CommitCommandDef keeps the value.
 */
package com.welremex.quickbuild.plugin.tracker.trac.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;

public class TracCommandDef extends CommitCommandDef {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the command and attributes at whatever CommitCommandDef defaults to.
	 */
	public TracCommandDef() {
	}
	
	/**
	 * Passes the command and its name=value attribute text straight to CommitCommandDef.
	 */
	public TracCommandDef(String command, String attributes) {
		super(command, attributes);
	}
	
	/**
	 * Overrides the getter only to attach the field's annotations. Order 300 sets its place among
	 * the editable fields. The description gives the one-name=value-per-line format and the stock
	 * Trac field names. Multiline and Scriptable mark how the value is edited.
	 */
	@Editable(order=300, name="Update Attributes", description="Optionally specify attributes to be updated for associated " +
			"tickets when the command is found and processed. Attributes need to be defined in the format of <i>" +
			"name=value</i>, with one attribute per line. Attributes specified in command options will override " +
			"attributes with the same name specified here. A default installation of Trac will make available " +
			"below attributes:" +
			"<ul class=\"square\">" +
			"\t<li><strong>type</strong> - The nature of the ticket (for example, defect or enhancement request)</li>" +
			"\t<li><strong>reporter</strong> - The author of the ticket.</li>" +
			"\t<li><strong>summary</strong> - A brief description summarizing the problem or issue.</li>" +
			"\t<li><strong>description</strong> - The body of the ticket.</li>" +
			"\t<li><strong>component</strong> - The project module or subsystem this ticket concerns.</li>" +
			"\t<li><strong>version</strong> - Version of the project that this ticket pertains to.</li>" +
			"\t<li><strong>status</strong> - What is the current status? One of new, assigned, closed, reopened or anything if it has been customized.</li>" +
			"\t<li><strong>resolution</strong> - Reason for why a ticket was closed.</li>" +
			"\t<li><strong>priority</strong> - The importance of this issue, ranging from trivial to blocker.</li>" +
			"\t<li><strong>milestone</strong> - When this issue should be resolved at the latest.</li>" +
			"\t<li><strong>owner</strong> - Principal person responsible for handling the issue.</li>" +
			"\t<li><strong>cc</strong> - A comma-separated list of other users or E-Mail addresses to notify. </li>" +
			"\t<li><strong>comment</strong> - Add a comment to the ticket</li>" +
			"</ul>" +
			"Refer to <a href=\"http://trac.edgewall.org/wiki/TracTickets\" target=\"_blank\">Trac Ticket Introduction</a> " +
			"for more details, or consult your Trac administrator if your Trac server uses custom attributes.")
	@Multiline(2)
	@Scriptable
	@Override
	public String getAttributesText() {
		// Delegates unchanged, so this returns the same value the parent holds.
		return super.getAttributesText();
	}

}
