/*
 * Redirects a log URL to the page that shows it: a digit-only first segment is a build id, with an
 * optional hex-encoded second segment naming one step; any other first segment is a URL-encoded
 * grid node address.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.web.page.build.BuildPage;
import com.welremex.quickbuild.web.page.build.StepLogPage;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class LogPage extends BasePage {

	public LogPage(PageParameters params) {
		String param = params.get(0).toString();
		// isDigits is false for null or empty, so a missing first segment takes the node branch.
		if (NumberUtils.isDigits(param)) {
			// A digit string beyond the long range throws NumberFormatException here.
			Long buildId = Long.valueOf(param);
			String path = params.get(1).toString();
			if (path == null) {
				params = BuildPage.params4(buildId, new String[]{"log"});
				setResponsePage(BuildPage.class, params);
			} else {
				try {
					// the step path arrives hex-encoded
					String decodedPath = new String(Hex.decodeHex(path.toCharArray()));
					// Odd-length or non-hex input makes decodeHex throw.
					setResponsePage(StepLogPage.class, StepLogPage.params4(buildId, StepPath.fromString(decodedPath)));
				} catch (DecoderException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			String nodeAddress;
			if (param == null) {
				// With no segment, the server node's log is shown.
				nodeAddress = Grid.instance.getServerNode().getAddress();
			} else {
				try {
					nodeAddress = URLDecoder.decode(param, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Every Java platform supports UTF-8, so this exception is not expected.
					throw new RuntimeException(e);
				}
			}
			params = GridPage.params4(nodeAddress, "log");
			setResponsePage(GridPage.class, params);
		}
	}
}
