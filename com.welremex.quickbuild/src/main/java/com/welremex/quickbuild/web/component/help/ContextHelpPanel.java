/*
 * Offers a fixed menu of Ajax links into the script API help. Each link builds a ClassHelpPanel
 * for one class and swaps it in place of the home container, passing that container as both home
 * and previous so that "back" returns to this menu. ScriptApiPanel passes itself as the home
 * container. Two links resolve their class at click time: "current", from the class given to the
 * constructor, and "step", from the enclosing editor.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.repositorysupport.RepositoryAccessor;
import com.welremex.quickbuild.stepsupport.ParameterAccessor;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepAccessor;
import com.welremex.quickbuild.util.Util;
import com.welremex.quickbuild.variable.VariableAccessor;
import com.welremex.quickbuild.web.component.editor.BeanEditor;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

@SuppressWarnings("serial")
public class ContextHelpPanel extends Panel {

	public ContextHelpPanel(String id, final Class<?> clazz, final WebMarkupContainer homePanel) {
		super(id);
		
		// Shows help for the class of the current context; hidden when none was given, so onClick
		// never sees a null class.
		add(new AjaxLink("currentLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Class<?> current;
				// A @Current annotation on the class redirects to the class named in its value;
				// otherwise the class itself is documented.
				if (clazz.getAnnotation(Current.class) != null)
					current = clazz.getAnnotation(Current.class).value();
				else
					current = clazz;
				
				// Uses the home container's id because the new panel replaces that container in
				// its parent.
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						current, homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(clazz != null);
			}
			
		});
		
		add(new AjaxLink("systemLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						Quickbuild.class, homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("utilLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						Util.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("gridLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), Grid.class, homePanel, homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("nodeLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), GridNode.class, homePanel, homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("userLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						User.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("buildLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						Build.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("configurationLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						Configuration.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});
		
		add(new AjaxLink("requestLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						BuildRequest.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("varsLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						VariableAccessor.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("repositoriesLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						RepositoryAccessor.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("stepsLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						StepAccessor.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});

		add(new AjaxLink("paramsLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						ParameterAccessor.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});
		
		add(new AjaxLink("stepLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Walks up this link's ancestors, visiting only BeanEditor instances, and stops at
				// the first whose edited bean class is a Step subtype, returning that class; if no
				// such editor exists, the result is null.
				Class<?> stepClass = visitParents(BeanEditor.class, new IVisitor<Component, Class<?>>() {

					@Override
					public void component(Component object, IVisit<Class<?>> visit) {
						BeanEditor editor = (BeanEditor) object;
						Class<?> beanClass = editor.getEditContext().getBeanClass();
						if (Step.class.isAssignableFrom(beanClass))
							visit.stop(beanClass);
					}
					
				});
				// Falls back to the general Step type when the link is not inside a step editor.
				Panel newPanel = new ClassHelpPanel(
						homePanel.getId(), 
						stepClass != null ? stepClass : Step.class, 
						homePanel, 
						homePanel);
				homePanel.replaceWith(newPanel);
				target.add(newPanel);
			}
			
		});
	}

}
