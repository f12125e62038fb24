/*
 * Rewrites changeset comments with the regular expression search and replace patterns of the
 * current configuration's GenericTransformerSetting.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.CommentTransformer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DefaultCommentTransformer implements CommentTransformer {

	@Override
	public boolean isApplicable() {
		return (GenericTransformerSetting.get(Context.getConfiguration()) != null);
	}

	@Override
	public String transform(String comment, Map<String, Object> map) {
		// Without a setting, and for null or empty comments, the comment is returned unchanged.
		if (!isApplicable())
			return comment;
		
		if (StringUtils.isEmpty(comment))
			return comment;

		GenericTransformerSetting setting = GenericTransformerSetting.get(Context.getConfiguration());
		// Because replaceAll is used, the search is a regular expression and the replacement may
		// refer to groups such as $1.
		return comment.replaceAll(setting.getSearchPattern(),
						setting.getReplacePattern());
	}

}
