/*
 * Reads and writes entity ids through Hibernate proxies, and loads database connection properties
 * once, caching them for the rest of the process.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.AbstractEntity;

import java.io.File;
import java.util.Properties;

import org.hibernate.proxy.HibernateProxy;

public class HibernateUtils {

	private static Properties props;
	
	public static final String DIALECT = "hibernate.dialect";
	
	public static final String DRIVER_PROPNAME = "hibernate.connection.driver_class";
	
	public static final String URL_PROPNAME = "hibernate.connection.url";
	
	public static final String USER_PROPNAME = "hibernate.connection.username";
	
	public static final String PASSWORD_PROPNAME = "hibernate.connection.password";
	
	public static Long getId(AbstractEntity entity) {
		// For a proxy, the id comes from its lazy initializer, so the proxied entity is not loaded
		// from the database.
		if (entity instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy)entity;
			return (Long) proxy.getHibernateLazyInitializer().getIdentifier();
		}
		else 
			return entity.getId();
	}
	
	public static void setId(AbstractEntity entity, Long id) {
		if (entity instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy)entity;
			proxy.getHibernateLazyInitializer().setIdentifier(id);
		} else {
			entity.setId(id);
		}
	}

	/**
	 * Synchronized so concurrent first calls load the file only once. Every later call returns the
	 * same Properties object, so any change a caller makes is visible to all callers.
	 */
	public synchronized static Properties loadProps() {
		if (props == null) {
			props = FileUtils.loadProps(new File(Bootstrap.bootDir, "conf/hibernate.properties"));

			String url = props.getProperty(URL_PROPNAME);
			// For the bundled sample database URL, every ".." is replaced with the install
			// directory's absolute path. For example, "jdbc:h2:../sampledb/quickbuild" then points
			// inside the install directory.
			if (url.contains("jdbc:h2:../sampledb/quickbuild")) 
				props.setProperty(URL_PROPNAME, StringUtils.replace(url, "..", Bootstrap.installDir.getAbsolutePath()));
			
			String encryptedPassword = props.getProperty("hibernate.connection.encrypted_password");
			// A non-blank encrypted password is trimmed, decrypted and stored as the regular
			// password property, replacing any plain value.
			if (StringUtils.isNotBlank(encryptedPassword))
				props.setProperty(PASSWORD_PROPNAME, StringUtils.decrypt(encryptedPassword.trim()));
		}
		return props;
	}
	
}
