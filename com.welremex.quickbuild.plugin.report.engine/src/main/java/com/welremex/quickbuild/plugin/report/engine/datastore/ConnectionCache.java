/*
 * Keeps a process-wide record, per database path, of which callers currently hold that database
 * open and in which mode, so a failed open can report who else is using it. DbStore.open adds an
 * entry and DbStore.close removes one. dump renders the record as text. Entries live in a
 * synchronized list multimap, so identical entries stay side by side and each removal drops one
 * matching pair.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore.Mode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public enum ConnectionCache {
	INSTANCE;
	/**
	 * Value object for one open database; equals and hashCode compare mode and method, so a
	 * freshly built Usage can remove a stored one.
	 */
	public static class Usage implements Serializable {
		private static final long serialVersionUID = 1L;

		private String method;
		
		private Mode mode;
		
		public Usage(Mode mode, String method) {
			this.mode = mode;
			this.method = method;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(mode, method);
		}
		
		@Override
		public String toString() {
			return method + "::" + mode;
		}
		
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Usage)) {
				return false;
			}
			
			Usage rhs = (Usage) other;
			return Objects.equal(mode, rhs.mode) && 
					Objects.equal(method, rhs.method);
		}
	}
	
	/**
	 * Guava's synchronized multimap locks on itself, and iterating its views needs a manual lock
	 * on the same object, which is why dump takes it.
	 */
	private Multimap<String,Usage> usages = Multimaps.synchronizedListMultimap(LinkedListMultimap.<String,Usage>create());
	
	public void put(String url, Usage usage) {
		usages.put(url, usage);			
	}
	
	public void put(String url, Mode mode, String method) {
		put(url, new Usage(mode, method));
	}
	
	public void remove(String url, Usage usage) {
		usages.remove(url, usage);
	}
	
	public void remove(String url, Mode mode, String method) {
		remove(url, new Usage(mode, method));
	}
	
	public boolean isEmpty() {
		return usages.isEmpty();
	}
	
	public Collection<Usage> getStatus(String url) {
		return usages.get(url);
	}

	public String dump() {
		StringBuffer sb = new StringBuffer();
		// The lock is held over the whole walk; the nested dump(key) takes it again, which Java
		// allows because monitors are reentrant.
		synchronized (usages) {
			Map<String,Collection<Usage>> map = usages.asMap();
			for (String key : map.keySet()) {
				sb.append(key).append(": [");
				sb.append(dump(key));
				sb.append("]\n");
			}
		}
		return sb.toString();
	}
	
	public String dump(String url) {
		synchronized (usages) {
			Collection<Usage> list = usages.get(url);
			// A path with no entries gives a fixed message rather than an empty bracket list.
			if (list.isEmpty()) {
				return "No active connections";
			}
			return Joiner.on(", ").join(list);
		}
	}
	
	// [[DEBUG_CODE]]
	public static void main(String args[]) {
		// Trace: "abc" gets open, open, migrate, and the first remove drops one open. The second
		// remove matches nothing, so this prints "abc: [Category::open::READ_ONLY,
		// Category::migrate::READ_WRITE]" then "abcd: [Category::delete::READ_ONLY]".
		INSTANCE.put("abc", new Usage(Mode.READ_ONLY, "Category::open"));
		INSTANCE.put("abc", new Usage(Mode.READ_ONLY, "Category::open"));
		INSTANCE.put("abcd", new Usage(Mode.READ_ONLY, "Category::delete"));
		INSTANCE.put("abc", new Usage(Mode.READ_WRITE, "Category::migrate"));
		INSTANCE.remove("abc", new Usage(Mode.READ_ONLY, "Category::open"));	
		INSTANCE.remove("abc", new Usage(Mode.READ_ONLY, "abc::open"));	
		System.out.println(INSTANCE.dump());
	}
}
