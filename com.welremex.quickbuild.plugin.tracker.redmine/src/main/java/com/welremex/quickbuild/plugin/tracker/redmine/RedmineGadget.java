/*
 * Redmine issue gadget whose behaviour is inherited from AbstractIssueGadget; only its display
 * name and category are set here.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.gadget.AbstractIssueGadget;

@Editable(name="Redmine Issues", category="Changes and Issues")
public class RedmineGadget extends AbstractIssueGadget {

	private static final long serialVersionUID = 1L;

}
