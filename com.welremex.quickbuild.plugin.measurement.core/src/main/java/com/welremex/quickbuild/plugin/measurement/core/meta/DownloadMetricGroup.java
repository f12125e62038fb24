/*
 * Declares the download-visits category by fixing the servlet type to DOWNLOAD, which yields the
 * id "web.download" and the five servlet metas it inherits.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public class DownloadMetricGroup extends AbstractServletMetaSet {

	private static final long serialVersionUID = 1L;

	public static final DownloadMetricGroup instance = new DownloadMetricGroup();
    
    public DownloadMetricGroup() {
        super(ServletType.DOWNLOAD);
    }

    @Override
    public String getName() {
        return "Download Visits";
    }

	@Override
	public int ordinal() {
		return 430;
	}

}
