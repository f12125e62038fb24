/*
 * Stores ChangesetId values as colon-separated text in a VARCHAR column. asString writes the
 * change id and the repository as two fields through a CSV writer with ':' as its separator, and
 * fromString splits the text back with a parser that uses the same separator. Database writes go
 * through asString and reads through fromString, so both directions share one text form. typeCast
 * accepts either a ChangesetId or such a string.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.util.io.IOUtils;

public class ChangesetIdType extends ObjectType {

	private static final long serialVersionUID = 1L;

	@Override
	public String getType() {
		return "CHANGEID";
	}

	@Override
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str))
			return null;
		// Using the same separator as the writer in asString lets written text be read back as two
		// tokens: the first is the change id and the second is the repository.
		String[] tokens = new CSVParser(':').parse(str);
		ChangesetId id = new ChangesetId();
		id.setChangeId(tokens[0]);
		id.setRepository(tokens[1]);
		return id;
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
		ChangesetId id = typeCast(value);
		if (id == null)
            return null;
        StringWriter sw = new StringWriter();
        CSVWriter writer = new CSVWriter(sw, ':');
        List<String> list = Lists.newArrayListWithCapacity(2);
        // A null field is written as an empty string, so the joined text always carries both
        // fields in their fixed order.
        if (id.getChangeId() == null)
        	list.add("");
        else
        	list.add(id.getChangeId());
        if (id.getRepository() == null)
        	list.add("");
        else
        	list.add(id.getRepository());
        try {
            writer.join(list);
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(sw);
        }
		
	}

	@Override
	public ChangesetId typeCast(Object from) {
        if(from == null)
            return null;
        if(from instanceof ChangesetId)
            return (ChangesetId) from;
        if(from instanceof String)
            return (ChangesetId) fromString((String)from);
        else
            throw new TypeCastException(from, this);
	}

	@Override
	public ChangesetId getDefaultValue() {
		return new ChangesetId();
	}

	@Override
	public String getDefaultPattern() {
		return null;
	}

	@Override
	public Class<?> getReturnedClass() {
        return ChangesetId.class;
	}

	@Override
	public String getSqlType() {
        return "VARCHAR";
	}

    @Override
    public Object asDbObject(Object original) {
        // Saving as text keeps the column in the same form that fromDbObject later parses with
        // fromString.
        return asString(original);
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            String str = rs.getString(columnName);
            return fromString(str);
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
