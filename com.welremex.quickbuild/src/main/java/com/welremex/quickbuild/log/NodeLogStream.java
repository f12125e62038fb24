/*
 * Exposes a node's system log as an InputStream of rendered entries. Lines come from the node
 * service, readLogEntry groups each header line with the space-prefixed lines after it into a
 * NodeLogEntry, and read hands out the subclass's render output byte by byte.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.grid.GridNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public abstract class NodeLogStream extends InputStream {
	
	private Iterator<String> lineIterator;
	
	private String line;
	
	private byte[] buffer = new byte[0];
	
	private int pos = 0;
	
	public NodeLogStream(GridNode node, boolean full) {
		lineIterator = node.getNodeService().readSystemLog(full).iterator();
	}
	
	/**
	 * line is one line of lookahead: the header that ended the previous entry is used before any
	 * new line is fetched.
	 */
	private NodeLogEntry readLogEntry() {
		StringBuffer buffer = new StringBuffer();
		if (line == null) {
			do {
				if (lineIterator.hasNext()) {
					line = lineIterator.next();
				} else {
					return null;
				}
			} while (line.charAt(0) == ' ');
		}
		buffer.append(line);
		line = null;
		
		// lines starting with a space continue the previous entry
		while (lineIterator.hasNext()) {
			line = lineIterator.next();
			if (line.charAt(0) == ' ') {
				buffer.append("\n" + line.substring(1));
				line = null;
			} else {
				break;
			}
		}

		return NodeLogEntry.fromString(buffer.toString());
	}

	@Override
	public int read() throws IOException {
		if (pos == buffer.length) {
			NodeLogEntry entry = readLogEntry();
			if (entry != null) {
				// Encoded with the platform default charset; & 0xff maps signed bytes into the
				// 0–255 range that InputStream requires.
				buffer = render(entry).getBytes();
				pos = 1;
				return buffer[0] & 0xff;
			} else {
				return -1;
			}
		} else {
			return buffer[pos++] & 0xff;
		}
	}
	
	protected abstract String render(NodeLogEntry entry);
	
	@Override
	public void close() throws IOException {
	}
	
}
