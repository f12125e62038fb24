package com.welremex.quickbuild.persistence;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a java.util.Date as the number of milliseconds since the epoch (a BIGINT column), so
 * every database keeps the full precision and no time zone is applied. Values read back are
 * plain java.util.Date objects (not java.sql.Timestamp), so they compare equal to the dates that
 * were saved.
 */
public class DateType implements UserType {

	private static final int[] SQL_TYPES = {Types.BIGINT};
	
	@Override
	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	@Override
	public Class<?> returnedClass() {
		return Date.class;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y)
			return true;
		if (x == null || y == null)
			return false;
		return ((Date) x).getTime() == ((Date) y).getTime();
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		return Long.valueOf(((Date) x).getTime()).hashCode();
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) 
			throws HibernateException, SQLException {
		long value = rs.getLong(names[0]);
		if (rs.wasNull())
			return null;
		else
			return new Date(value);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) 
			throws HibernateException, SQLException {
		if (value == null)
			st.setNull(index, Types.BIGINT);
		else
			st.setLong(index, ((Date) value).getTime());
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		if (value == null)
			return null;
		else
			return new Date(((Date) value).getTime());
	}

	@Override
	public boolean isMutable() {
		return true;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) deepCopy(value);
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return deepCopy(cached);
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}

}
