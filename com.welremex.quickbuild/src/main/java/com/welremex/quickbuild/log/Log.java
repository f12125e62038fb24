package com.welremex.quickbuild.log;

import com.welremex.quickbuild.util.HessianSerializationUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Represents a log that can be rendered as text stream or html stream. 
 * 
 */
public abstract class Log implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum LogLevel {ERROR, WARN, INFO, DEBUG, TRACE;
	
		public String align() {
			return String.format("%-5s", name());
		}
		
	};
	
	/**
	 * Obtain name of the log to be shown in log tabs.
	 * 
	 * @return
	 * 			name of the log
	 */
	public abstract String getName();
	
	/**
	 * Anchor date on which the log entries can be located. If log message 'hello' is logged
	 * exactly at 2014-12-01 12:30:15, then '2014-12-01 12:30:15' is the anchor date for 'hello'
	 * log message. 
	 * 
	 * @return
	 * 			anchor date for a particular log message, or <tt>null</tt> if such a date does not exist for the log returned
	 */
	public Date getAnchorDate() {
		return null;
	}
	
	/**
	 * Get input stream to read log as plain text.
	 * 
	 * @param lineSeparator
	 * 			line separator to be used
	 * @param showExtraInfo
	 * 			whether or not to show extra info for each log entry
	 * @return
	 * 			input stream to read log as plain text
	 */
	public abstract InputStream getTextInputStream(String lineSeparator, boolean showExtraInfo);
	
	/**
	 * Get input stream to read log as html text.
	 * 
	 * @param showExtraInfo
	 * 			whether or not to show extra info for each log entry
	 * @return
	 * 			input stream to read log as html text
	 */
	public abstract InputStream getHtmlInputStream(boolean showExtraInfo);
	
	@Override
	public String toString() {
		return new String(Hex.encodeHex(HessianSerializationUtils.serialize(this)));
	}
	
	/**
	 * Rebuild log from string serialized by #toString method. 
	 * 
	 * @param string
	 * 			log in string format
	 * @return
	 * 			log rebuilt
	 */
	public static Log fromString(String string) {
		try {
			return (Log) HessianSerializationUtils.deserialize(Hex.decodeHex(string.toCharArray()));
		} catch (DecoderException e) {
			throw new RuntimeException(e);
		}
	}
	
}
