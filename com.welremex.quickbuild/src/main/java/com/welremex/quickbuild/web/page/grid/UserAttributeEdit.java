/*
 * Shows a grid node's user attributes as editable name=value text and writes the parsed result
 * back to the node on submit. The text is built once in onInitialize from the node's current
 * attributes. On submit, the form parses that same model and either reports the first bad line or
 * replaces all of the node's attributes at once.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.grid.GridNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Edits the user attributes of a grid node, one <tt>name=value</tt> per line.
 */
@SuppressWarnings("serial")
public class UserAttributeEdit extends Panel {

	public UserAttributeEdit(String panelId, IModel<GridNode> nodeModel) {
		super(panelId, nodeModel);
	}

	private GridNode getNode() {
		return (GridNode) getDefaultModelObject();
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> entry: getNode().getUserAttributes().entrySet())
			content.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		// The form's onSubmit reads the submitted text from this same model, which the text area
		// below is bound to.
		final Model<String> attributesModel = Model.of(content.toString());
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				Map<String, String> userAttributes = new LinkedHashMap<>();
				String text = attributesModel.getObject();
				if (text != null) {
					// Splitting on either CR or LF drops empty tokens, so both Windows and Unix
					// line ends work; blank and #-prefixed lines are then skipped.
					for (String line: StringUtils.split(text, "\r\n")) {
						if (StringUtils.isBlank(line) || line.trim().startsWith("#"))
							continue;
						if (line.indexOf('=') == -1) {
							error("Line '" + line.trim() + "' is not in form of name=value.");
							// Returning on the first bad line leaves the node untouched, so
							// nothing from this submit is saved.
							return;
						}
						// Only the first '=' separates name from value, so 'a=b=c' gives name 'a'
						// and value 'b=c'. A repeated name keeps its first position in the map but
						// takes the later value.
						String name = StringUtils.substringBefore(line, "=").trim();
						if (name.length() == 0) {
							error("Attribute name should not be empty in line '" + line.trim() + "'.");
							return;
						}
						userAttributes.put(name, StringUtils.substringAfter(line, "=").trim());
					}
				}
				getNode().setUserAttributes(userAttributes, true);
				info("User attributes have been saved.");
			}
			
		};
		add(form);
		
		form.add(new FeedbackPanel("feedback"));
		form.add(new TextArea<String>("attributes", attributesModel));
	}
	
}
