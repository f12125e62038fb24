/*
 * Builds the Hibernate session factory on the server, and returns an AgentSessionFactory
 * elsewhere. On the server it registers every @Entity class that ClassUtils finds under
 * AbstractEntity and applies the injected naming strategy. It then adjusts the loaded Hibernate
 * properties for the detected database. When no data version is recorded, it generates the schema
 * DDL into a temporary file, filters it, and runs it through DbUtils before the factory is built.
 */
package com.welremex.quickbuild.persistence;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.DbUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.HibernateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.persistence.Entity;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SessionFactoryProvider implements Provider<SessionFactory> {

	private static final Logger logger = LoggerFactory.getLogger(SessionFactoryProvider.class);
			
	@Inject
	private NamingStrategy namingStrategy;
	
	/**
	 * Set only on the server path, after any schema creation and just before the factory is built.
	 */
	private boolean created = false;
	
	public SessionFactory get() {
		if (Bootstrap.isServer()) {
			Configuration configuration = new Configuration();
			
			Collection<Class<?>> implementations = ClassUtils.findImplementations(AbstractEntity.class, AbstractEntity.class);
			for (Class<?> implementation: implementations) {
				if (implementation.getAnnotation(Entity.class) != null) 
					configuration.addAnnotatedClass(implementation);
			}
			configuration.setNamingStrategy(namingStrategy);
			Properties props = HibernateUtils.loadProps();

			if (Bootstrap.bootAction != null) {
				// Boot actions use the simple connection provider.
				props.setProperty("hibernate.connection.provider_class", "com.welremex.quickbuild.persistence.SimpleConnectionProvider");
			}

			if (DbUtils.isPostgreSQL())
				props.setProperty("hibernate.connection.autocommit", "false");
			
			if (DbUtils.isH2()) {
				logger.warn("Embedded H2 database is used and connection pool size is limited to 1 for stability reason. "
						+ "For production usage, please switch to an external database.");
				// Setting both the minimum and maximum pool size to 1 keeps the pool at exactly
				// one connection.
				props.setProperty("hibernate.c3p0.min_size", "1");
				props.setProperty("hibernate.c3p0.max_size", "1");
			}

			props.setProperty("hibernate.cache.region.factory_class", "org.hibernate.cache.ehcache.EhCacheRegionFactory");

			// Removing this property keeps Hibernate from touching the schema on build, so the
			// only schema creation is the explicit export below.
			props.remove("hibernate.hbm2ddl.auto");
			configuration.setProperties(props);
			
			// A null data version is the sole trigger for creating the schema.
			if (DbUtils.getDataVersion() == null) {
				File tempFile = FileUtils.createTempFile("sessionfactory");
				try {
					// With both flags false, the export neither prints nor executes and only
					// writes DDL to the temp file, so the filtered list below is what actually
					// runs.
					new SchemaExport(configuration)
							.setOutputFile(tempFile.getAbsolutePath())
							.setFormat(false)
							.create(false, false);
					List<String> sqls = new ArrayList<>();
					boolean start = false;
					for (String sql: FileUtils.readFileAsLines(tempFile)) {
						// Lines before the first "create table" line are dropped. From then on
						// every line is kept except, on MySQL or H2, those containing "ifk_" in
						// any case, so "create index IFK_x" is skipped there but kept on
						// PostgreSQL.
						if (sql.startsWith("create table"))
							start = true;
						// "ifk_" statements are skipped for MySQL and H2
						if (start && (!sql.toLowerCase().contains("ifk_") || !(DbUtils.isMySQL() || DbUtils.isH2()))) 
							sqls.add(sql);
					}

					if (DbUtils.isMySQL())
						sqls.add("ALTER TABLE QB_CONFIGURATION ROW_FORMAT = COMPRESSED;");
					DbUtils.execute(sqls);
				} finally {
					// Runs even if export or execution throws, so the temp file never outlives
					// this call.
					tempFile.delete();
				}
			}
			created = true;
			return configuration.buildSessionFactory();
		} else {
			return new AgentSessionFactory();
		}
	}

	/**
	 * Reports whether the server path has reached the build step.
	 */
	public boolean isCreated() {
		return created;
	}
	
}
