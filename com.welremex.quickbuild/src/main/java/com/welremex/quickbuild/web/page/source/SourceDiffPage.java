package com.welremex.quickbuild.web.page.source;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.extensionpoint.SourceDiffRenderer;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Shows the diff of one repository file between two builds or two editions. An installed
 * SourceDiffRenderer extension replaces the default panel.
 */
public class SourceDiffPage extends BasePage {

	private static final long serialVersionUID = 1L;
	private final String sourceTitle;

	private final String sourceType;

	private final String[] revised;

	private final String[] original;

	/**
	 * These names are the query keys that the constructor reads, so the URL builders below must
	 * use the same constants.
	 */
	public final  static String BUILD_ID = "build";
	public final  static String PREVIOUS_BUILD_ID = "previous_build";
	public final  static String REPOSITORY = "repository";
	public final  static String FILE_PATH = "file";
	public final  static String FILE_EDITION = "edition";
	public final  static String PREVIOUS_EDITION = "previous_edition";
	
	private static String[] readSource(Long buildId, String repositoryName, String path, String edition) {
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);

		// The permission check runs before Context.push, so a denied request never pushes a
		// context.
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.VIEW_SOURCE.name())) {
			throw new AccessDeniedException("You have no permission to access the source code for configuration " 
					+ build.getConfiguration().getPathName());
		}

		try {
			// Context.push is paired with Context.pop in the finally block so the build context is
			// removed even when reading fails.
			Context.push(build);

			Repository<?> repository = build.getRepository(repositoryName);

			if (repository == null)
				throw new QuickbuildException("Repository '" + repositoryName + "' is not found.");
			SourceViewSupport sourceViewSupport = repository.getSourceViewSupport();
			if (sourceViewSupport == null)
				throw new QuickbuildException("Source view of repository '" + repositoryName + "' is not supported.");

			List<String> lines;
			// With no edition given, the file is read at the revision recorded for the build's
			// repository.
			if (Strings.isNullOrEmpty(edition))
			    lines = sourceViewSupport.readSourceByRevision(path, repository.getRevision());
			else
			    lines = sourceViewSupport.readSourceByEdition(path, edition);
			// A null result becomes an empty array, so the diff treats the file as having no
			// lines.
			if (lines == null)
				lines = new ArrayList<String>();

			return Iterables.toArray(lines, String.class);
		} finally {
			Context.pop();
		}
	}

	static String appendUrl(String param, String value) {
		try {
			return new StringBuffer().append(param).append("=").append(URLEncoder.encode(value, "UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	/**
	 * Get query parameters for source diff view based on edition.
	 * @param buildId
	 *            	id of the build containing the modification
	 * @param filePath
	 *            	relative path of the file in repository
	 * @return
	 * 			query parameters
	 */
	public static PageParameters paramsFor(Long buildId, String filePath, String repository, String edition, String previousEdition) {
		PageParameters params = new PageParameters();
		params.add(BUILD_ID, buildId);
		params.add(FILE_PATH, filePath);
		params.add(FILE_EDITION, edition);
		params.add(PREVIOUS_EDITION, previousEdition);
		params.add(REPOSITORY, repository);
		return params;
	}

	/**
	 * Get query parameters for source diff view based on revision.
	 * @param buildId
	 *            	id of the build containing the revised file
	 * @param previousBuildId
	 *            	id of the build containing the original file
	 * @param repository
	 *            	name of the repository
	 * @param filePath
	 *            	relative path of the file in repository
	 * @return
	 * 			query parameters
	 */
	public static PageParameters paramsFor(Long buildId, Long previousBuildId, String repository, String filePath) {
		PageParameters params = new PageParameters();
		params.add(BUILD_ID, buildId);
		params.add(PREVIOUS_BUILD_ID, previousBuildId);
		params.add(REPOSITORY, repository);
		params.add(FILE_PATH, filePath);
		return params;
	}

	/**
	 * Get link for source diff view based on edition
	 * @param buildId
	 *            	id of the build containing the modification
	 * @param filePath
	 *            	relative path of the file in repository
	 * @return
	 * 			link for source diff view
	 */
	public static String url4Edition(Long buildId, String filePath, String repository, String edition, String previousEdition) {
		RequestCycle cycle = RequestCycle.get();

		// With no request cycle (outside a web request), the URL is built by hand from the
		// configured server URL; stripEnd avoids a double slash.
		if (cycle == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(StringUtils.stripEnd(Quickbuild.getInstance().getUrl(), "/"))
			.append("/source/diff?")
			.append(BUILD_ID).append("=").append(buildId).append("&")
			.append(appendUrl(REPOSITORY, repository)).append("&")
			.append(appendUrl(FILE_PATH, filePath)).append("&")
			.append(appendUrl(FILE_EDITION, edition)).append("&")
			.append(appendUrl(PREVIOUS_EDITION, previousEdition));
			return sb.toString();
		} else {
			return cycle.urlFor(SourceDiffPage.class, paramsFor(buildId, filePath, repository, edition, previousEdition)).toString();
		}
	}

	/**
	 * Get link for source diff view based on revision
	 * @param buildId
	 *            	id of the build containing the revised file
	 * @param previousBuildId
	 *            	id of the build containing the original file
	 * @param repository
	 *            	name of the repository
	 * @param filePath
	 *            	relative path of the file in repository
	 * @return
	 * 			link for source diff view
	 */
	public static String url4Revision(Long buildId, Long previousBuildId, String repository, String filePath) {
		RequestCycle cycle = RequestCycle.get();

		if (cycle == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(StringUtils.stripEnd(Quickbuild.getInstance().getUrl(), "/"))
			.append("/source/diff?")
			.append(BUILD_ID).append("=").append(buildId).append("&")
			.append(appendUrl(PREVIOUS_BUILD_ID, String.valueOf(previousBuildId))).append("&")
			.append(appendUrl(REPOSITORY, repository)).append("&")
			.append(appendUrl(FILE_PATH, filePath));
			return sb.toString();
		} else {
			return cycle.urlFor(SourceDiffPage.class, paramsFor(buildId, previousBuildId, repository, filePath)).toString();
		}
	}

	public SourceDiffPage(PageParameters params) {
		String filePath = params.get(FILE_PATH).toString();
		// Rejects both a missing parameter (null) and an empty one.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(filePath), "file_path must be specified.");

		// A missing or non-numeric build id gives the default 0, which the check rejects.
		long buildId = params.get(BUILD_ID).toLong(0);
		Preconditions.checkArgument(buildId > 0, "build_id must be specified.");

		String repositoryName = params.get(REPOSITORY).toString(null);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(repositoryName), "repository_name must be specified.");

		String edition = params.get(FILE_EDITION).toString(null);
		long previousId = params.get(PREVIOUS_BUILD_ID).toLong(0);
		String previousEdition = params.get(PREVIOUS_EDITION).toString(null);

		// Without a previous build, both sides are read from the same build, which suits
		// edition-to-edition comparison.
		if (previousId == 0 )
			previousId = buildId;

		// combine revised and original into one page
		this.sourceTitle = filePath;
		this.revised = readSource(buildId, repositoryName, filePath,
                edition);
		this.original = readSource(previousId, repositoryName, filePath,
                previousEdition);
		// The file extension selects the highlighter, e.g. "src/Foo.java" gives "java"; a file
		// without an extension gives "".
		this.sourceType = FilenameUtils.getExtension(filePath).toString();
	}

	public SourceDiffPage(String title, String sourceType, String[] revised, String[] original) {
		this.sourceTitle = title;
		this.sourceType = sourceType;
		this.revised = revised;
		this.original = original;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(createContent("diffContent"));
	}
	
	protected Component createContent(String id) {
		List<SourceDiffRenderer> extensions = PluginManager.instance
				.getExtensions(SourceDiffRenderer.class);
		if (extensions == null || extensions.isEmpty()) {
			return new DefaultSourceDiffPanel(id, sourceTitle, sourceType, revised, original, true);
		} else {
			try {
				// Only the first extension is used, and it is created again through its class's
				// no-arg constructor instead of reusing the registered object.
				SourceDiffRenderer r = extensions.get(0).getClass().newInstance();
				return r.render(id, sourceTitle, sourceType, revised, original);
			} catch (InstantiationException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} catch (IllegalAccessException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}
}
