/*
 * Builds the node filter dialog, which edits a NodeCriteria object in place: matching or not
 * matching, an ALL or ANY connective, and a list of criterion rows with add and remove buttons.
 * Any change to the rows or to the connective goes through onListChanged, which rebuilds the row
 * editor, because each row records its index and shows the connective. Submit checks the subnet
 * criteria, broadcasts NodeCriteriaChanged to the parent panel and closes the topmost dialog.
 * Save, shown only to signed-in users, also stores the criteria under the typed name in the user's
 * UserFilters setting before broadcasting.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.plugin.measurement.core.MeasurementPlugin;
import com.welremex.quickbuild.plugin.measurement.core.alert.ListEditor;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.CriterionType;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.EmptyCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.IpAddressCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteria;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteriaChanged;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriterionChanged;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriterionEditor;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher.Connective;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;

public class NodeFilterFormPanel extends Panel {

	private Form<?> form;

	private NodeCriteria criteria;
	
	private String filterName;
	
	private final Panel parentPanel;
	
	public NodeFilterFormPanel(String id, Panel parentPanel, NodeCriteria criteria, String filterName) {
		super(id);
		this.parentPanel = parentPanel;
		this.criteria = criteria;
		this.filterName = filterName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Keeps at least one row, so a new filter starts with an editable blank criterion.
		if (criteria.isEmpty()) {
			criteria.add(new EmptyCriterion());
		}
		form = new Form<Void>("form");
		form.setOutputMarkupId(true);
		add(form);

		form.add(new FeedbackPanel("feedback", new ContainerFeedbackMessageFilter(form)));

		form.add(new DropDownChoice<String>("matching", 
				new PropertyModel<String>(criteria, "matching"), 
				Lists.newArrayList("Matching", "Not Matching")));
		
		DropDownChoice<Connective> connectiveChoice = new DropDownChoice<Connective>("connective", new PropertyModel<Connective>(criteria, "connective"), 
				Lists.newArrayList(Connective.values()), new IChoiceRenderer<Connective>() {

					@Override
					public Object getDisplayValue(Connective obj) {
						// AND is shown as "ALL" and every other connective as "ANY"; the id value
						// is the enum name, so the posted choice maps back to the constant.
						return obj == Connective.AND? "ALL": "ANY";
					}

					@Override
					public String getIdValue(Connective obj, int index) {
						return obj.name();
					}});

		// The behaviour updates the model before onUpdate, so the rebuilt rows show the newly
		// chosen connective.
		connectiveChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
			
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				onListChanged(target);
			}
			
		});
		form.add(connectiveChoice);

		form.add(createEditor());

		// Submitting the form first pushes the rows' current input into their models, so appending
		// a blank row does not lose unsaved edits.
		form.add(new AjaxButton("addlink", form) {

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				criteria.add(new EmptyCriterion());
				onListChanged(target);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}
			
		});

		Button btn = new AjaxButton("submit", form) {

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				if (validateFilters()) {
					// BREADTH delivers the event to the parent panel and then to its children.
					send(parentPanel, Broadcast.BREADTH, new NodeCriteriaChanged(target, criteria, filterName));
					Dialog.closeTopmost(target);
				} else {
					target.add(form);
				}				
			}
			
		}.setDefaultFormProcessing(true);
		
		form.add(btn);
		
		// Pressing Enter in the form triggers this submit button.
		form.setDefaultButton(btn);

		WebMarkupContainer filterSpan = new WebMarkupContainer("filterspan") {
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The filter name field and the save button are rendered only when the session has
				// a user id.
				setVisibilityAllowed(WebSession.get().getUserId() != null);
			}
			
		};
		form.add(filterSpan);
		
		// Bound to this panel's filterName field, so the typed name is the one that is saved and
		// broadcast.
		final TextField<String> nameField = new TextField<String>("name", new PropertyModel<String>(this, "filterName"));
		filterSpan.add(nameField);
		
		FeedbackPanel nameFeedback = new FeedbackPanel("namemessage", new ComponentFeedbackMessageFilter(nameField));
		filterSpan.add(nameFeedback);
		
		filterSpan.add(new AjaxButton("save", form) {

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// The name is checked first, then the subnets; each failure rerenders the form so
				// its feedback panel shows the error.
				if (Strings.isNullOrEmpty(filterName)) {
					nameField.error("Filter name is required");
					target.add(form);
					return;
				} else if (!validateFilters()) {
					target.add(form);
					return;
				} else {
					Optional<UserFilters> oFilters = UserFilters.get(); 
					UserFilters filters;
					
					// Uses the user's stored filters if there are any, otherwise starts a new set;
					// put replaces any filter already saved under the same name.
					if (oFilters.isPresent()) {
						filters = oFilters.get();
					} else {
						filters = new UserFilters();
					}
					
					filters.getFilters().put(filterName, criteria);
					PluginSettingHelper.saveUserSetting(MeasurementPlugin.class, getCurrentUser(), filters);											
				}

				send(parentPanel, Broadcast.BREADTH, new NodeCriteriaChanged(target, criteria, filterName));						
				Dialog.closeTopmost(target);
			}
			
		});	
	}

	private User getCurrentUser() {
		return Context.getUser();
	}
	
	private boolean validateFilters() {
		for (NodeCriterion each: criteria.getCriterions()) {
			if (each.getType() == CriterionType.IP) {
				IpAddressCriterion c = (IpAddressCriterion) each;
				if (c.getOp() == MatcherOperator.IN_SUBNET) {
					try {
						SubnetUtils utils = new SubnetUtils(c.getValue());
						utils.getInfo();
					} catch (Exception e) {
						form.error("Cann't parse the subnet, please pecify the subnet in CIDR format like 192.168.0.0/16");
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private void onListChanged(AjaxRequestTarget target) {
		// Replaces the "filters" component with a freshly built editor and rerenders the whole
		// form, so row indices and connective labels match the current list.
		form.addOrReplace(createEditor());
		target.add(form);
	}

	@Override
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof NodeCriterionChanged) {
			NodeCriterionChanged payload = (NodeCriterionChanged) event.getPayload();
			// Row editors report changes by position; the stored criterion at that index is
			// replaced. This relies on the editor being rebuilt after every add or remove, so each
			// position still matches the list.
			criteria.getCriterions().set(payload.getPos(), payload.getCriterion());
		}
	}

	private Component createEditor() {
		// The model wraps the criteria's own list, and updateModel sets it back to that same list,
		// so rows are edited in place.
		ListEditor<NodeCriterion> editor = new ListEditor<NodeCriterion>("filters", new ListModel<NodeCriterion>(criteria.getCriterions())) {

			@Override
			public void updateModel() {
				setDefaultModelObject(criteria.getCriterions());
			}
			
		};

		for (int i = 0; i < criteria.getCriterions().size(); i++) {
			final int finalIndex = i;
			String markupId = editor.newChildId();
			WebMarkupContainer container = new WebMarkupContainer(markupId);
			editor.add(container);
			final NodeCriterion filter = criteria.getCriterions().get(i);
			// Each row's editor gets its index, which it later sends back in NodeCriterionChanged.
			container.add(new NodeCriterionEditor("filter", finalIndex, Model.of(filter)));
			container.add(new AjaxButton("removeLink", form) {
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					target.add(form);
				}

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// Removes the criterion object captured for this row; if the list becomes
					// empty, a blank row is added to keep at least one.
					criteria.remove(filter);
					if (criteria.isEmpty()) {
						criteria.add(new EmptyCriterion());
					}
					onListChanged(target);
				}
			});
			// Shows the connective's enum name, not the ALL or ANY text of the drop-down.
			container.add(new Label("connective", criteria.getConnective().name()));
		}
		return editor;
	}
}
