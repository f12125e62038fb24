/*
 * Renders a log's name, its html content, an extra info checkbox and a text download link, each
 * reading the log through logModel on every use. The showExtraInfo field is the checkbox's
 * property model target and is also passed to both the html and the text streams. Toggling the box
 * and replacing the panel through Ajax therefore switches the shown content, and a later download
 * follows the same setting.
 */
package com.welremex.quickbuild.web.component;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.AbstractResourceStreamWriter;

/**
 * Shows a finished log (of a build, a step or a grid node) as html, with a switch for the extra
 * info of each entry and a link to download the log as text. Running builds show LiveLogPanel
 * instead, which turns into this panel once the build finishes.
 */
@SuppressWarnings("serial")
public class LogPanel extends Panel {

	private final IModel<? extends Log> logModel;
	
	/**
	 * PropertyModel binds the checkbox to this field by name, so renaming the field breaks the
	 * binding.
	 */
	private boolean showExtraInfo;
	
	public LogPanel(String id, IModel<? extends Log> logModel, boolean showExtraInfo) {
		super(id);
		this.logModel = logModel;
		this.showExtraInfo = showExtraInfo;
		// Lets the checkbox's Ajax update replace the whole panel.
		setOutputMarkupId(true);
		
		add(new Label("name", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getLog().getName();
			}
			
		}));
		
		add(new AjaxCheckBox("showExtraInfo", new PropertyModel<Boolean>(this, "showExtraInfo")) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(LogPanel.this);
			}
			
		});
		
		add(new Link<Void>("download") {

			@Override
			public void onClick() {
				final Log log = getLog();
				AbstractResourceStreamWriter stream = new AbstractResourceStreamWriter() {

					@Override
					public void write(Response output) {
						// Download lines end with CRLF, and extra info follows showExtraInfo as it
						// stands when the stream is written.
						InputStream in = log.getTextInputStream("\r\n", showExtraInfo);
						try {
							byte[] buffer = new byte[65536];
							int bytesRead;
							while ((bytesRead = in.read(buffer)) != -1) {
								// Only the bytes actually read are copied into a new array of that
								// length, since output.write takes a whole array; the buffer holds
								// 64 KB.
								byte[] bytes = new byte[bytesRead];
								System.arraycopy(buffer, 0, bytes, 0, bytesRead);
								output.write(bytes);
							}
						} catch (IOException e) {
							throw ExceptionUtils.wrapAsUnchecked(e);
						} finally {
							IOUtils.closeQuietly(in);
						}
					}

					@Override
					public String getContentType() {
						return "text/plain";
					}
					
				};
				// Each run of characters other than word characters, dots and hyphens becomes one
				// underscore, e.g. "Build #12" gives "Build_12.log".
				getRequestCycle().scheduleRequestHandlerAfterCurrent(
						new ResourceStreamRequestHandler(stream, log.getName().replaceAll("[^\\w.-]+", "_") + ".log"));
			}
			
		});
		
		Label content = new Label("content", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// The html streams encode with the platform charset, so they are decoded with it.
				InputStream in = getLog().getHtmlInputStream(showExtraInfo);
				try {
					return IOUtils.toString(in);
				} catch (IOException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
			
		});
		// The log's html is written as it is, without escaping.
		content.setEscapeModelStrings(false);
		add(content);
	}
	
	private Log getLog() {
		return logModel.getObject();
	}
	
	@Override
	protected void onDetach() {
		logModel.detach();
		super.onDetach();
	}
	
}
