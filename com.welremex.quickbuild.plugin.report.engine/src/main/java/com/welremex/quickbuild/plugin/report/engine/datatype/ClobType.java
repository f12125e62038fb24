/*
 * Handles long text as a CLOB column, inheriting string behaviour from StringType and marking its
 * XML node type as CDATA. Values are wrapped in a SerialClob for writing and streamed back into a
 * String when read.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.io.CharStreams;
import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialException;

import org.apache.commons.io.IOUtils;

public class ClobType extends StringType {

	public ClobType() {
		// The inherited nodeType is switched to CDATA for this type only; other string types keep
		// whatever the parent sets.
		nodeType = NodeType.CDATA;
	}

	@Override
	public String getType() {
		return "CLOB";
	}

	@Override
	public String getSqlType() {
		return "CLOB";
	}

	@Override
	public Object asDbObject(Object original) {
		if (original == null)
			return null;
		// An existing Clob is passed through unchanged; anything else is first cast to a String by
		// the inherited typeCast.
		if (original instanceof Clob)
			return original;
		String str = (String) typeCast(original);
		try {
			return new SerialClob(str.toCharArray());
		} catch (SerialException e) {
            throw new DatabaseException(
                    String.format("Unable to convert object [%s] to clob", original), e);
        } catch (SQLException e) {
            throw new DatabaseException(
                    String.format("Unable to convert object [%s] to clob", original), e);
        }
	}

	@Override
	public Object fromDbObject(ResultSet rs, String columnName) {
		try {
			Clob clob = rs.getClob(columnName);
			if (clob == null)
				return null;
			Reader reader = clob.getCharacterStream();
			try {
				// The whole character stream is read into memory, and the finally block closes the
				// reader whether or not reading fails.
				return CharStreams.toString(reader);
			} catch (IOException e) {
	        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		} catch (SQLException e) {
        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
		}
	}
}
