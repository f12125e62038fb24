/*
 * Places a span around the panel's default model, then measures that span's width in the browser
 * and reports it to the server. On page load, injected JavaScript reads the span's width with
 * jQuery into a variable and fires a Wicket Ajax GET carrying it as the ChartWidth parameter. The
 * server-side respond method parses that value and broadcasts a WidthDetectedEvent breadth-first
 * from the parent, along with the Ajax target.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.welremex.quickbuild.plugin.measurement.core.web.event.WidthDetectedEvent;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * Measures the rendered width of its content in the browser and
 * broadcasts it to the parent as a {@link WidthDetectedEvent}.
 */
public class WidthDetectorPanel extends Panel {

    
    public WidthDetectorPanel(String id) {
        super(id);
    }

    public WidthDetectorPanel(String id, IModel<?> model) {
        super(id, model);
    }
    
    
    
    
    @Override
    protected void onInitialize() {
        super.onInitialize();        
                
        // The markup id must be output, or the jQuery selector built from getMarkupId() would
        // match nothing in the page.
        final WebMarkupContainer widthSpan = (WebMarkupContainer) new WebMarkupContainer("widthSpan", getDefaultModel()).setOutputMarkupId(true);
        add(widthSpan);
        widthSpan.add(new AbstractDefaultAjaxBehavior() {
            private static final long serialVersionUID = 1L;

            @Override
            protected CharSequence getCallbackScript() {
                StringBuffer widthFuncString = new StringBuffer();
                // The URL appends the JavaScript variable chartwidth, so this script only works
                // after getWidthScript has declared that variable ahead of it.
                widthFuncString.append("wicketAjaxGet('" + getCallbackUrl() + "&ChartWidth=' + chartwidth");
                
                return generateCallbackScript(widthFuncString.toString());
            }

            @Override
            public void renderHead(Component component, IHeaderResponse response) {
                super.renderHead(component, response);
                // Running on load means the span is already laid out when its width is read.
                response.renderOnLoadJavaScript(getWidthScript());
            }            
            
            private String getWidthScript() {        
                
                StringBuffer widthFuncString = new StringBuffer();
                widthFuncString.append("var chartwidth = $('#").append(getComponent().getMarkupId()).append("').width();");
                widthFuncString.append(getCallbackScript());
                
                return widthFuncString.toString();
            }
                    
            @Override
            protected void respond(AjaxRequestTarget target) {
                // A missing or unparsable parameter falls back to 750; a value such as "812.5" is
                // cast to 812 below.
                double chartWidth = RequestCycle.get().getRequest()
                        .getQueryParameters().getParameterValue("ChartWidth").toDouble(750);
                
                // The event carries the Ajax target so receivers under the parent can repaint
                // within this same request.
                widthSpan.send(WidthDetectorPanel.this.getParent(), Broadcast.BREADTH, new WidthDetectedEvent(target, (int) chartWidth));
            }
        });
    }
    
}
