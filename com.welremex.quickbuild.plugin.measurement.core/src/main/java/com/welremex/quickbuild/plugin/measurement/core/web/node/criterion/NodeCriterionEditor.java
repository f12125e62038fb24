/*
 * Wicket panel that edits one node criterion held in its default model: a type dropdown, then an
 * operator dropdown and a value input chosen by type. Changing the type builds a fresh criterion
 * from CriterionType, replaces the model object, rebuilds the expression area, repaints the panel
 * and broadcasts a NodeCriterionChanged event down from the page. The criterionType field is the
 * shared state: the type dropdown writes it, and each builder reads it to pick which inputs to
 * create.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.plugin.report.engine.web.feedback.FeedbackPanel;
import com.welremex.quickbuild.util.OsType;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class NodeCriterionEditor extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound by name through a PropertyModel, so the dropdown writes the selected type here before
	 * onUpdate runs; it is null when the criterion has no type.
	 */
	private CriterionType criterionType;
	private final int pos;

	public NodeCriterionEditor(String id, int pos, IModel<NodeCriterion> criterion) {
		super(id, criterion);
		this.pos = pos;
		// Needed so target.add in the change handler can repaint the panel by its markup id.
		setOutputMarkupId(true);
	}

	private void initCriterionType() {
		NodeCriterion criterion = getCriterion();
		criterionType = criterion.getType();
	}

	private List<CriterionType> getCriterionTypes() {
		return Lists.newArrayList(CriterionType.values());
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
	
		// Must run before the inputs are built, because both the dropdown selection and the
		// expression area depend on criterionType.
		initCriterionType();
		
		DropDownChoice<CriterionType> choice = new DropDownChoice<CriterionType>("critType", //
				new PropertyModel<CriterionType>(this, "criterionType"), getCriterionTypes(), //
				new IChoiceRenderer<CriterionType>() {
					public Object getDisplayValue(CriterionType obj) {
						return obj.toString();
					}

					public String getIdValue(CriterionType obj, int index) {
						// The constant name as id lets Wicket map the posted value back to the
						// enum, while displayName only affects the label.
						return obj.name(); // use name() to search the enum
					}
				});
		
		add(choice);
		choice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			protected void onUpdate(AjaxRequestTarget target) {
				NodeCriterion criterion = criterionType.newCriterion();
				// The model is replaced before the rebuild because the new inputs bind to the
				// default model and createAttributeValueEdit casts it to AttributeValueCriterion;
				// rebuilding first would bind them to the old criterion.
				setDefaultModelObject(criterion);
				// addOrReplace swaps the existing expedit child, since a plain add fails when that
				// id is already taken.
				addOrReplace(createExpressionEdit("expedit"));
				target.add(NodeCriterionEditor.this);
				// Broadcast.DEPTH delivers the event from the page down through its whole
				// component tree.
				send(getPage(), Broadcast.DEPTH, new NodeCriterionChanged(pos, criterion, target));
			}
		});
		add(createExpressionEdit("expedit"));
		
	}
	
	private Component createExpressionEdit(String id) {
		if (criterionType == null) { // it could be null
			// A container that outputs its markup id keeps the expedit slot repaintable when no
			// type is set, as for an EmptyCriterion.
			return new WebMarkupContainer(id).setOutputMarkupId(true);
		}
		switch (criterionType) {
		// Only attribute-value criteria need the extra attribute-name dropdown; all other types
		// share the simple operator-plus-value layout.
		case ATTRIBUTE_VALUE:
			return createAttributeValueEdit(id);
		default:
			return createSimpleEdit(id);
		}
	}
	
	private Component createAttributeValueEdit(String id) {
		Fragment frag = new Fragment(id, "aedit", this);
		frag.add(createOpInput("op"));
		frag.add(createValueInput("value"));
		
		// create attribute name dropdown
		IModel<List<String>> nameModel = new AbstractReadOnlyModel<List<String>>() {
			@Override
			public List<String> getObject() {
				// Re-read on each render, so the choices follow the grid's current attribute
				// names.
				return getAllAttributeNames();
			}
		};
		// Defaults to the first grid attribute name only when none is set yet and the grid
		// reports at least one.
		AttributeValueCriterion criterion = (AttributeValueCriterion) getDefaultModelObject();
		List<String> attributeNames = getAllAttributeNames();
		if (criterion.getAttributeName() == null && !attributeNames.isEmpty())
			criterion.setAttributeName(attributeNames.get(0));
		
		DropDownChoice<String> attributeDropDown = new DropDownChoice<String>("attribute-name",  //
				new PropertyModel<String>(getDefaultModel(), "attributeName"), nameModel);
		// Being required, a submit with no attribute name fails validation, and the message shows
		// in the feedback panel tied to this dropdown.
		frag.add(attributeDropDown.setRequired(true));
		frag.add(new FeedbackPanel("feedback", attributeDropDown));
		return frag;
	}
	
	private Component createSimpleEdit(String id) {
		Fragment frag = new Fragment(id, "simpleedit", this);
		frag.add(createOpInput("op"));
		frag.add(createValueInput("value"));
		return frag;
	}

	private Component createOpInput(String id) {
		IModel<List<MatcherOperator>> opModel = new AbstractReadOnlyModel<List<MatcherOperator>>() {

			@Override
			public List<MatcherOperator> getObject() {
				NodeCriterion criterion = getCriterion();
				// Read from the current model object on each render, so after a type switch the
				// list matches the new criterion, for example only EQUALS for an OS type
				// criterion.
				return criterion.getSupportedOperations();
			}
		};
		DropDownChoice<MatcherOperator> choice = new DropDownChoice<MatcherOperator>("op",  //
				new PropertyModel<MatcherOperator>(getDefaultModel(), "op"), opModel, //
				new IChoiceRenderer<MatcherOperator>() {
					public Object getDisplayValue(MatcherOperator obj) {
						// Shows the lowercased constant name, so CONTAINS displays as contains,
						// while the id keeps the exact name for mapping back.
						return obj.name().toLowerCase();
					}
					public String getIdValue(MatcherOperator obj, int i) {
						return obj.name();
					}

				});
		return choice;
	}
	
	/*
	 * select type:        OSTYPE, RESOURCE, ATTRIBUTE_NAME,  CLOUD_PROFILE
	 * input type:         others.
	 */
	private Component createValueInput(String id) {
		if (criterionType == null) {
			return new WebMarkupContainer(id);
		}
		switch (criterionType) {
		case OSTYPE:
		case RESOURCE:
		case ATTRIBUTE_NAME:
		case CLOUD_PROFILE:
			Fragment selectFrag = new Fragment(id, "selectType", this);
			selectFrag.add(createSelect("select"));
			return selectFrag;
		default:
			Fragment inputFrag = new Fragment(id, "inputType", this);
			// Free text bound to the criterion's value, used for node name, IP address and
			// attribute value criteria.
			inputFrag.add(new TextField<String>("input", new PropertyModel<String>(getDefaultModel(), "value")));
			return inputFrag;
		}
		
	}

	private static List<String> osTypes() {
		List<String> list = Lists.newArrayList();
		for (OsType each : OsType.values()) {
			// Constant names are stored so that OsTypeCriterion can turn the chosen value back
			// into an OsType with valueOf.
			list.add(each.name());
		}
		return list;
	}

	private List<String> getAllResources() {
		List<Resource> resources = CacheManager.instance.getResources();
		List<String> list = Lists.newArrayList();
		for (Resource each : resources) {
			list.add(each.getName());
		}
		return list;
	}

	private List<String> getAllAttributeNames() {
		Grid grid =  Quickbuild.getInstance(Grid.class);
		return grid.getAttributeNames();
	}

	private List<String> getAllCloudProfiles() {
		List<CloudProfile> profiles = CacheManager.instance.getCloudProfiles();
		List<String> list = Lists.newArrayList();
		for (CloudProfile each : profiles) {
			list.add(each.getName());
		}
		return list;
	}

	private Component createSelect(String id) {		
		// Reached only for the four select types routed here by createValueInput; any other type
		// throws.
		switch (criterionType) {
		case OSTYPE:
			return new DropDownChoice<String>(id, new PropertyModel<String>(getDefaultModel(), "value"), osTypes());
		case RESOURCE:
			return new DropDownChoice<String>(id, new PropertyModel<String>(getDefaultModel(), "value"), getAllResources());
		case ATTRIBUTE_NAME:
			return new DropDownChoice<String>(id, new PropertyModel<String>(getDefaultModel(), "value"), getAllAttributeNames());
		case CLOUD_PROFILE:
			return new DropDownChoice<String>(id, new PropertyModel<String>(getDefaultModel(), "value"), getAllCloudProfiles());
		default:
			throw new UnsupportedOperationException("type " + criterionType);
		}
	}

	private NodeCriterion getCriterion() {
		return (NodeCriterion) getDefaultModelObject();
	}
	

}
