package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.wizard.WizardStep;

import java.util.List;

import org.apache.wicket.RestartResponseException;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Fragment;

/**
 * Shown while the server is not ready. On an empty database it walks the browser through the 
 * setup steps that {@link Quickbuild#getSetupSteps()} holds (administrator account, system setting, 
 * email setting); the server start waits until that list is empty. Afterwards the page reloads 
 * itself until the server is ready, then goes on to the page first asked for.
 */
@SuppressWarnings("serial")
public class ServerStartingPage extends BasePage {

	public ServerStartingPage() {
		continueIfReady();
	}
	
	private void continueIfReady() {
		if (Quickbuild.getInstance().isSystemReady() && isSessionReady()) {
			// throws to the intercepted page if there is one
			continueToOriginalDestination();
			throw new RestartResponseException(getApplication().getHomePage());
		}
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<WizardStep> steps = Quickbuild.getInstance().getSetupSteps();
		if (!steps.isEmpty()) {
			WizardStep step = steps.get(0);
			Fragment fragment = new Fragment("content", "setupFrag", this);
			add(fragment);
			
			Object bean = step.getBean();
			fragment.add(new Label("title", EditorHelper.getName(bean.getClass())));
			fragment.add(new Label("remaining", String.valueOf(steps.size())));
			
			final EditContext editContext = step.getEditContext();
			
			Form<?> form = new Form<Void>("form");
			fragment.add(form);
			form.add(new BeanEditor("editor", editContext));
			
			form.add(new Button("next") {

				@Override
				public void onSubmit() {
					// The page may have been serialized since it was rendered, so the step is 
					// looked up again and given the values submitted here.
					WizardStep step = getCurrentStep(editContext);
					if (step != null) {
						if (step.getEditContext() != editContext) {
							for (EditContext.EditableProperty property: editContext.getProperties())
								step.getEditContext().getProperty(property.getName()).setValue(property.getValue());
						}
						// the administrator step signs the new account in with this session
						getSession().bind();
						if (step.finish()) {
							Quickbuild.getInstance().getSetupSteps().remove(step);
						} else {
							if (step.getEditContext() != editContext) {
								editContext.setError(step.getEditContext().getError());
								for (EditContext.EditableProperty property: editContext.getProperties())
									property.setError(step.getEditContext().getProperty(property.getName()).getError());
							}
							getSession().error("Fix errors below.");
							return;
						}
					}
					setResponsePage(ServerStartingPage.class);
				}
				
			});
			
			form.add(new Button("skip") {

				@Override
				public void onSubmit() {
					WizardStep step = getCurrentStep(editContext);
					if (step != null && step.isSkippable()) {
						step.skip();
						Quickbuild.getInstance().getSetupSteps().remove(step);
					}
					setResponsePage(ServerStartingPage.class);
				}
				
			}.setDefaultFormProcessing(false).setVisible(step.isSkippable()));
		} else {
			add(new Fragment("content", "startingFrag", this));
		}
	}
	
	private WizardStep getCurrentStep(EditContext editContext) {
		List<WizardStep> steps = Quickbuild.getInstance().getSetupSteps();
		synchronized (steps) {
			if (!steps.isEmpty() && steps.get(0).getEditContext().getBeanClass() == editContext.getBeanClass())
				return steps.get(0);
			else
				return null;
		}
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		
		// the page reloads itself while the server starts 
		continueIfReady();
	}

	@Override
	protected int getPageRefreshInterval() {
		if (Quickbuild.getInstance().getSetupSteps().isEmpty())
			return 3;
		else
			return 0;
	}

	@Override
	protected String getPageTitle() {
		if (Quickbuild.getInstance().getSetupSteps().isEmpty())
			return "Server is Starting - QuickBuild";
		else
			return "Server Setup - QuickBuild";
	}

	@Override
	protected boolean isAuthorized() {
		return true;
	}

	@Override
	protected boolean isBootstrap() {
		return true;
	}

	@Override
	protected String getBodyCssClass() {
		return "gray-body";
	}
	
}
