package com.welremex.quickbuild.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;

import com.welremex.quickbuild.bootstrap.BootstrapUtils;

public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * Split specified string with new line or comma character, trim each part and leave out empty parts.
	 */
	public static List<String> splitAndTrim(String str) {
		return splitAndTrim(str, ",\r\n");
	}
	
	/**
	 * Split specified string with any of the characters in specified separator chars, trim each 
	 * part and leave out empty parts.
	 */
	public static List<String> splitAndTrim(String str, String separatorChars) {
		List<String> result = new ArrayList<String>();
		if (str == null)
			return result;
		for (String each: split(str, separatorChars)) {
			String trimmed = each.trim();
			if (trimmed.length() != 0)
				result.add(trimmed);
		}
		return result;
	}
	
	public static List<String> splitAndTrim(String str, char separatorChar) {
		return splitAndTrim(str, String.valueOf(separatorChar));
	}
	
	/**
	 * Join specified strings with comma character.
	 */
	public static String join(Collection<?> collection) {
		return join(collection, ",");
	}
	
	/**
	 * Escape specified string for html display, with line breaks converted to &lt;br&gt;.
	 */
	public static String formatAsHtml(String str) {
		if (str == null)
			return null;
		String escaped = StringEscapeUtils.escapeHtml(str);
		escaped = replace(escaped, "\r\n", "\n");
		escaped = replace(escaped, "\r", "\n");
		escaped = replace(escaped, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		return replace(escaped, "\n", "<br>");
	}
	
	/**
	 * Serialize specified object into a base64 encoded string. 
	 */
	public static String obj2string(Serializable obj) {
		if (obj == null)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			return new String(Base64.encodeBase64(baos.toByteArray()), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Restore the object from a string produced by {@link #obj2string(Serializable)}.
	 */
	public static Serializable string2obj(String str) {
		if (str == null)
			return null;
		try {
			byte[] bytes = Base64.decodeBase64(str.getBytes("UTF-8"));
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {

				@Override
				protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
				
			};
			try {
				return (Serializable) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Remove control characters other than tab, line feed and carriage return.
	 */
	public static String trimControls(String str) {
		if (str == null)
			return null;
		StringBuilder buffer = new StringBuilder(str.length());
		for (int i=0; i<str.length(); i++) {
			char ch = str.charAt(i);
			if (!Character.isISOControl(ch) || ch == '\t' || ch == '\n' || ch == '\r')
				buffer.append(ch);
		}
		return buffer.toString();
	}
	
	/**
	 * Split specified string by white spaces, with quoted parts kept as single tokens 
	 * (the quotes are removed).
	 */
	public static String[] parseQuoteTokens(String str) {
		List<String> tokens = new ArrayList<String>();
		if (str == null)
			return new String[0];
		StringBuilder current = null;
		char quote = 0;
		for (int i=0; i<str.length(); i++) {
			char ch = str.charAt(i);
			if (quote != 0) {
				if (ch == quote) 
					quote = 0;
				else
					current.append(ch);
			} else if (ch == '"' || ch == '\'') {
				quote = ch;
				if (current == null)
					current = new StringBuilder();
			} else if (Character.isWhitespace(ch)) {
				if (current != null) {
					tokens.add(current.toString());
					current = null;
				}
			} else {
				if (current == null)
					current = new StringBuilder();
				current.append(ch);
			}
		}
		if (current != null)
			tokens.add(current.toString());
		return tokens.toArray(new String[tokens.size()]);
	}
	
	/**
	 * Format specified byte count in a human readable form, for instance "1.5 MB".
	 */
	public static String formatByteCount(long count) {
		String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB"};
		if (count < 1024)
			return count + " " + units[0];
		double value = count;
		int index = 0;
		while (value >= 1024 && index < units.length-1) {
			value /= 1024;
			index++;
		}
		return new DecimalFormat("0.##").format(value) + " " + units[index];
	}
	
	public static String encrypt(String plain) {
		return BootstrapUtils.encrypt(plain);
	}
	
	public static String encrypt(String plain, String key) {
		return BootstrapUtils.encrypt(plain, key);
	}
	
	public static String decrypt(String secret) {
		return BootstrapUtils.decrypt(secret);
	}
	
	public static String decrypt(String secret, String key) {
		return BootstrapUtils.decrypt(secret, key);
	}
	
	public static String hash(String str) {
		return BootstrapUtils.hash(str);
	}
	
}
