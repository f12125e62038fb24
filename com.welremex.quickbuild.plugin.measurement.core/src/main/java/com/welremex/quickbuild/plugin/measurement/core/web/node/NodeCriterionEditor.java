/*
 * A Wicket panel that edits one NodeCriterion through three inputs: an attribute drop-down, an
 * operator drop-down and a value input. The operator choices follow the chosen attribute's
 * supported operations. The value input is a drop-down of names for the OS type, resource,
 * attribute name and cloud profile attributes, and a free text field for any other attribute.
 * Every input writes to the criterion through property models on the panel's own model.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.plugin.measurement.core.web.node.NodeCriterion.Attribute;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.util.OsType;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class NodeCriterionEditor extends Panel {

	private static final long serialVersionUID = 1L;

	public NodeCriterionEditor(String id, IModel<NodeCriterion> criteria) {
		super(id, criteria);
		
		// Ajax handlers can only re-render this panel through target.add when it has a markup id.
		setOutputMarkupId(true);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		// The drop-down shows display names but submits enum names as ids, so a posted value maps
		// back to the right constant.
		DropDownChoice<Attribute> choice = new DropDownChoice<Attribute>("critType", 
				new PropertyModel<Attribute>(getDefaultModel(), "attribute"), 
				Lists.newArrayList(Attribute.values()), 
				new IChoiceRenderer<Attribute>() {
					public Object getDisplayValue(Attribute obj) {
						return obj.getDisplayName();
					}

					public String getIdValue(Attribute obj, int index) {
						return obj.name();
					}
		});
		add(choice);
		choice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
			protected void onUpdate(AjaxRequestTarget target) {
				// Operator and value inputs depend on the selected attribute
				addOrReplace(createOpInput("op"));
				addOrReplace(createValueInput("value"));
				// The whole panel is repainted because its two children were just replaced by new
				// components.
				target.add(NodeCriterionEditor.this);
			}
		});
		
		add(createOpInput("op"));
		
		add(createValueInput("value"));
	}
	
	private Component createOpInput(String id) {
		// Evaluated on each render, so the list follows the current attribute. When no attribute
		// is set, the list is empty.
		IModel<List<MatcherOperator>> opModel = new AbstractReadOnlyModel<List<MatcherOperator>>() {

			@Override
			public List<MatcherOperator> getObject() {
				NodeCriterion criteria = getCriteria();
				if (criteria.getAttribute() == null) {
					return Collections.emptyList();
				} else {
					return criteria.getAttribute().getSupportedOperations();
				} 
			}
		};
		return new DropDownChoice<MatcherOperator>("op", new PropertyModel<>(getDefaultModel(), "op"), opModel, 
				new IChoiceRenderer<MatcherOperator>() {

			@Override
			public Object getDisplayValue(MatcherOperator obj) {
				// The operator is shown as its lower-cased constant name, while the id in
				// getIdValue keeps the exact name.
				return obj.name().toLowerCase();
			}

			@Override
			public String getIdValue(MatcherOperator obj, int i) {
				return obj.name();
			}
		});
		
	}

	private Component createValueInput(String id) {
		NodeCriterion criteria = getCriteria();
		if (criteria.getAttribute() == null) {
			// When no attribute is chosen, an empty container fills the value slot and offers no
			// input.
			return new WebMarkupContainer("value");
		} else {
			switch (criteria.getAttribute()) {
			case OSTYPE:
			case RESOURCE:
			case ATTRIBUTE_NAME:
			case CLOUD_PROFILE:
				// Each Fragment takes its markup from the fragment with that id in this panel's
				// markup and holds the select or text field as its child.
				Fragment selectFrag = new Fragment(id, "selectType", this);
				selectFrag.add(createSelect("select", criteria.getAttribute()));
				return selectFrag;
			default:
				Fragment inputFrag = new Fragment(id, "inputType", this);
				// Free text is written straight into the criterion's value.
				inputFrag.add(new TextField<String>("input", new PropertyModel<String>(getDefaultModel(), "value")));
				return inputFrag;
			}
		}
	}

	
	/**
	 * The enum constant names, in declaration order, are the values that can be stored.
	 */
	private static List<String> osTypes() {
		List<String> list = Lists.newArrayList();
		for (OsType each: OsType.values()) {
			list.add(each.name());
		}
		return list;
	}

	private List<String> getAllResources() {
		// The list is built when the select is created, so it shows the resources cached at that
		// moment and is not refreshed on later renders.
		List<Resource> resources = CacheManager.instance.getResources();
		List<String> list = Lists.newArrayList();
		for (Resource each: resources) {
			list.add(each.getName());
		}
		return list;
	}
	
	private List<String> getAllAttributeNames() {
		return Quickbuild.getInstance(Grid.class).getAttributeNames();
	}
	
	private List<String> getAllCloudProfiles() {
		List<CloudProfile> profiles = CacheManager.instance.getCloudProfiles();
		List<String> list = Lists.newArrayList();
		for (CloudProfile each: profiles) {
			list.add(each.getName());
		}
		return list;
	}
	
	/**
	 * RESOURCE falls through to the last branch. Each list is computed once here and handed over
	 * as a fixed choice list.
	 */
	private Component createSelect(String id, Attribute attribute) {
		if (attribute == Attribute.OSTYPE) {
			
			return new DropDownChoice<String>(id, 
					new PropertyModel<String>(getDefaultModel(), "value"), 
					osTypes());
		} else if (attribute == Attribute.ATTRIBUTE_NAME) {
			return new DropDownChoice<String>(id, 
					new PropertyModel<String>(getDefaultModel(), "value"), 
					getAllAttributeNames());
		} else if (attribute == Attribute.CLOUD_PROFILE) {
			return new DropDownChoice<String>(id, 
					new PropertyModel<String>(getDefaultModel(), "value"), 
					getAllCloudProfiles());
		} else {
			return new DropDownChoice<String>(id, 
					new PropertyModel<String>(getDefaultModel(), "value"), 
					getAllResources());
		}
	}

	private NodeCriterion getCriteria() {
		// The cast relies on the model holding a NodeCriterion, as the constructor's parameter
		// type requires.
		return (NodeCriterion) getDefaultModelObject();
	}
}
