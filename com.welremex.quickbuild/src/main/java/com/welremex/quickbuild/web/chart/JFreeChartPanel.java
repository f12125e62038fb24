/*
 * Renders the model's chart to PNG on every page render and stores the bytes with the chart
 * manager under a fresh random key. It then emits an image whose src points at ChartServlet, plus
 * an HTML image map of the chart's tooltip areas. The image and the map are tied by a shared name
 * built from the map's markup id and a render counter. With no chart, a placeholder image is shown
 * and the map is hidden.
 */
package com.welremex.quickbuild.web.chart;

import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.InternalImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

@SuppressWarnings("serial")
public class JFreeChartPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;

	private int count;

	public JFreeChartPanel(String id, int width, int height, IModel<JFreeChart> chartModel) {
		super(id, chartModel);
		setOutputMarkupId(true);
		this.width = width;
		this.height = height;
	}

	public JFreeChartPanel(String id, int width, int height, JFreeChart chart) {
		this(id, width, height, new Model<JFreeChart>(chart));
	}

	@Override
	protected void onBeforeRender() {
		JFreeChart chart = getChart();

		if (chart != null) {
			// A new key on each render gives the image a new src URL each time.
			final String chartKey = UUID.randomUUID().toString() + ".png";
			
			final ChartRenderingInfo info = new ChartRenderingInfo();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ChartUtilities.writeChartAsPNG(baos, chart, width, height, info);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Cached before the markup is sent, so the servlet can find it when the browser
			// requests the src.
			ChartManager.instance.cacheChartBytes(chartKey, baos.toByteArray());
			
			count++;
			final Label map = new Label("map", new LoadableDetachableModel<String>() {

				private static final long serialVersionUID = 1L;

				@Override
				protected String load() {
					String mapValue = ChartUtilities.getImageMap("map", info);
					// getImageMap returns a whole map element; only the inner area tags are kept,
					// because this label's own tag is the map element.
					return StringUtils.substringBeforeLast(StringUtils.substringAfter(mapValue, ">"), "<");
				}
				
			}) {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					// Must equal the image's USEMAP value without the '#'; for example, markup id
					// "map5" with count 3 gives the name "map53".
					tag.put("name", getMarkupId() + count);
				}
			};
			map.setEscapeModelStrings(false);
			addOrReplace(map);

			WebMarkupContainer image = new WebMarkupContainer("image") {
				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					tag.put("USEMAP", "#" + map.getMarkupId() + count);
					tag.put("width", width);
					tag.put("height", height);
					tag.put("src", ChartServlet.SERVLET_PATH + "/" + chartKey);
				}
			};
			addOrReplace(image);
		} else {
			InternalImage image = new InternalImage("image", "/images/report/empty-chart.png");
			image.add(new AttributeModifier("width", new Model<Integer>(width)));
			image.add(new AttributeModifier("height", new Model<Integer>(height)));
			addOrReplace(image);
			// An invisible map label keeps the markup's map component present.
			addOrReplace(new Label("map", "").setVisible(false));
		}
		super.onBeforeRender();
	}

	@SuppressWarnings("unchecked")
	private JFreeChart getChart() {
		return (JFreeChart) getDefaultModelObject();
	}

}
