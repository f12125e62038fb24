/*
 * Maps TFS action text to Modification.Action values using rules read from the classpath resource
 * tfs-actions.mul, resolved relative to this class's package. The constructor loads the resource
 * into a map from action key to the texts that identify that key. getAction then searches the map
 * by case-insensitive prefix, and callers share the one instance from getInstance.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Splitter;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ActionMul {

	/**
	 * Created during class initialization, so any error while loading is rethrown unchecked from
	 * there.
	 */
	private static final ActionMul instance = new ActionMul();

	/**
	 * Each set also holds its own key, so the constant name matches as well as its listed texts.
	 */
	private Map<String, Set<String>> mapping = new HashMap<String, Set<String>>();

	public ActionMul() {
		try {
			load();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	private void load() throws UnsupportedEncodingException {
		InputStream in = ActionMul.class.getResourceAsStream("tfs-actions.mul");
		Reader r = new InputStreamReader(in, "UTF-8");
		BufferedReader reader = new BufferedReader(r);

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isBlank(line))
					continue;

				// A line such as MODIFY=edit, merge gives key MODIFY with set {MODIFY, edit,
				// merge}. Lines without '=', or starting with it, are skipped, and a repeated key
				// replaces the earlier entry.
				int pos = line.indexOf('=');
				if (pos > 0) {
					String action = line.substring(0, pos).trim();
					String mul = line.substring(pos + 1).trim();

					Set<String> muls = new HashSet<String>();
					muls.add(action);

                    Iterable<String> iterable = Splitter.on(',').omitEmptyStrings().trimResults()
                                                        .split(mul);
                    Iterator<String> it = iterable.iterator();
                    while(it.hasNext()) {
                        String each = it.next();
                        if (!StringUtils.isEmpty(each)) {
                            muls.add(each.trim());
                        }
                    }
					
					mapping.put(action, muls);
				}
			}
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing more to do once reading has ended
			}
		}
	}

	public Modification.Action getAction(String actionText) {
		String lower = actionText.toLowerCase();

		// When texts of two keys both prefix the input, the HashMap's iteration order decides
		// which key wins.
		for (String each : mapping.keySet()) {
			Set<String> muls = mapping.get(each);

			for (String lang : muls) {
				if (lower.startsWith(lang.toLowerCase())) {
					// The key must be a Modification.Action constant name, or valueOf throws.
					return Modification.Action.valueOf(each);
				}
			}
		}

		throw new ScmException("Unknown action '" + actionText
				+ "', you may need change your TFS to English version.");
	}

	public static ActionMul getInstance() {
		return instance;
	}
}
