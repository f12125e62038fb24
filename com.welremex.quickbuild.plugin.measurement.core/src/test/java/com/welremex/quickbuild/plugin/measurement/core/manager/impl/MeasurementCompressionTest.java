/*
 * Checks the roll-up of measurement data and the reading of split raw tables against an in-memory
 * H2 database that Hibernate builds from the annotated entity classes. The first test saves raw
 * CPU and build-count samples, compresses them into hourly and then six-hour rows through
 * DefaultMeasurementCompressionManager, and reads the results back. The second saves rows into two
 * raw tables and queries them through DefaultMeasurementDataManager. Each test builds its own
 * session factory and installs it in Quickbuild.injector before any manager runs, so the global
 * injector is shared state that each test replaces.
 */
package com.welremex.quickbuild.plugin.measurement.core.manager.impl;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.matcher.Matchers;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.impl.DefaultMeasurementDataManager;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementData1H;
import com.welremex.quickbuild.model.MeasurementData6H;
import com.welremex.quickbuild.model.MeasurementDataAggregate;
import com.welremex.quickbuild.model.MeasurementDataR00;
import com.welremex.quickbuild.model.MeasurementDataR01;
import com.welremex.quickbuild.model.MeasurementDataR02;
import com.welremex.quickbuild.model.MeasurementDataR03;
import com.welremex.quickbuild.model.MeasurementDataR04;
import com.welremex.quickbuild.persistence.SessionInterceptor;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildsMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.CpuMetricGroup;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.junit.Test;

public class MeasurementCompressionTest {

	private static final long HOUR = 3600000L;

	private static final String CPU = CpuMetricGroup.TOTAL_USAGE.getMetricName();
	
	private static final String BUILDS = BuildsMetricGroup.TOTALS.getMetricName();

	@Test
	public void rawRollsUpToHourThenSixHoursAveragingGaugesAndSummingCounts() {
		// Only the tables this test touches are mapped. hbm2ddl "create" makes them fresh, and
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the filling session closes,
		// so later sessions still see the rows.
		final SessionFactory factory = new Configuration()
				.addAnnotatedClass(MeasurementDataR00.class).addAnnotatedClass(MeasurementData1H.class)
				.addAnnotatedClass(MeasurementData6H.class)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:compression;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.buildSessionFactory();
		Quickbuild.injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(SessionFactory.class).toInstance(factory);
			}
		});
		// This is 6000 hours in milliseconds, a multiple of six hours, so both the hourly and the
		// six-hour aggregates are looked up at begin itself.
		long begin = 6 * HOUR * 1000;
		Session session = factory.openSession();
		session.beginTransaction();
		// Each row is offset, CPU usage, build count; the row at HOUR falls outside the first hour
		// interval and lands in the second.
		double[][] rows = {{0, 0.2, 1}, {HOUR/2, 0.4, 2}, {HOUR, 0.9, 4}};
		for (double[] row: rows) {
			session.save(raw(begin + (long) row[0], CPU, row[1]));
			session.save(raw(begin + (long) row[0], BUILDS, row[2]));
		}
		session.getTransaction().commit();
		session.close();

		DefaultMeasurementCompressionManager manager = new DefaultMeasurementCompressionManager();
		// The interval end is exclusive: the first call sees the rows at 0 and HOUR/2, the second
		// only the row at HOUR, and each is expected to report 2, one per metric.
		assertEquals(2, manager.compressDataInterval(MeasurementDataR00.class, MeasurementData1H.class, begin, begin + HOUR));
		assertEquals(2, manager.compressDataInterval(MeasurementDataR00.class, MeasurementData1H.class, begin + HOUR, begin + 2*HOUR));
		manager.compressDataInterval(MeasurementData1H.class, MeasurementData6H.class, begin, begin + 6*HOUR);

		MeasurementDataAggregate cpu = find(factory, MeasurementData1H.class, CPU, begin);
		assertEquals(0.3, cpu.getValue(), 1e-9);
		assertEquals(0.2, cpu.getMinValue(), 1e-9);
		assertEquals(0.4, cpu.getMaxValue(), 1e-9);
		assertEquals(3, find(factory, MeasurementData1H.class, BUILDS, begin).getValue(), 1e-9);

		cpu = find(factory, MeasurementData6H.class, CPU, begin);
		// The six-hour value averages the hourly values 0.3 and 0.9, giving 0.6, not the mean of
		// the three raw samples (0.5); min and max carry the hourly extremes 0.2 and 0.9.
		assertEquals((0.3 + 0.9) / 2, cpu.getValue(), 1e-9);
		assertEquals(0.2, cpu.getMinValue(), 1e-9);
		assertEquals(0.9, cpu.getMaxValue(), 1e-9);
		// Build counts are summed at each level: 1 + 2 = 3 for the first hour, then 3 + 4 = 7 for
		// the six hours.
		assertEquals(7, find(factory, MeasurementData6H.class, BUILDS, begin).getValue(), 1e-9);
	}

	@Test
	public void rawTablesKeepTheRequestedOrderWhenMerged() {
		final SessionFactory factory = new Configuration()
				.addAnnotatedClass(MeasurementDataR00.class).addAnnotatedClass(MeasurementDataR01.class)
				.addAnnotatedClass(MeasurementDataR02.class).addAnnotatedClass(MeasurementDataR03.class)
				.addAnnotatedClass(MeasurementDataR04.class)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:rawOrder;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.buildSessionFactory();
		Quickbuild.injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(SessionFactory.class).toInstance(factory);
				bindInterceptor(Matchers.any(), Matchers.annotatedWith(SessionAware.class), new SessionInterceptor());
			}
		});
		Session session = factory.openSession();
		session.beginTransaction();
		session.save(raw(HOUR, CPU, 0.1));
		MeasurementData later = new MeasurementDataR01();
		later.setTimestamp(2 * HOUR);
		later.setSource("server:8810");
		later.setMetricName(CPU);
		later.setValue(0.2);
		session.save(later);
		session.getTransaction().commit();
		session.close();

		// Queries the MeasurementData supertype with first result 0 and at most one row, newest
		// first; getting the R01 row at 2 * HOUR shows the descending order held across both raw
		// tables, not just within R00.
		List<MeasurementData> newest = Quickbuild.injector.getInstance(DefaultMeasurementDataManager.class).find(
				MeasurementData.class, SearchCriteria.builder().add(Order.desc("timestamp")).build(), 0, 1);
		assertEquals(1, newest.size());
		assertEquals(2 * HOUR, newest.get(0).getTimestamp());
	}

	private static MeasurementData raw(long timestamp, String metric, double value) {
		MeasurementData data = new MeasurementDataR00();
		data.setTimestamp(timestamp);
		data.setSource("server:8810");
		data.setMetricName(metric);
		data.setValue(value);
		return data;
	}

	private static MeasurementDataAggregate find(SessionFactory factory, Class<?> table, String metric, long timestamp) {
		Session session = factory.openSession();
		try {
			// The entity name is the class's simple name; exactly one row must match metric and
			// timestamp, and it is cast to MeasurementDataAggregate to read value, min and max.
			List<?> list = session.createQuery("FROM " + table.getSimpleName() + " WHERE metricName = :m AND timestamp = :t")
					.setString("m", metric).setLong("t", timestamp).list();
			assertEquals(1, list.size());
			return (MeasurementDataAggregate) list.get(0);
		} finally {
			session.close();
		}
	}
}
