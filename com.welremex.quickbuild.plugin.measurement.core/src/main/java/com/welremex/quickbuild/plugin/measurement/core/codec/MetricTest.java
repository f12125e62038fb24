/*
 * Dumps every raw measurement table into protobuf backup files and can read one such file back for
 * a timing check. backup walks each table class from RAW_TABLE_MAP, and save pages through each
 * table by id range. Each page goes, with its target file, to a writer function through a Context.
 * ProtoBufWriter turns a page into one GMeasurementList message. load deserializes a file and
 * prints its size, one entry and the elapsed time.
 */
package com.welremex.quickbuild.plugin.measurement.core.codec;

import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.persistence.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.wicket.util.io.IOUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class MetricTest {
	
	/**
	 * Only the export runs here; load has to be called on its own.
	 */
	public void run() throws IOException {
		backup();
	}

	@SuppressWarnings("unused")
	void load() throws IOException {
		File file = new File("/Users/jdoe/MeasurementDataR01-4.bak");
		FileInputStream in = Files.newInputStreamSupplier(file).getInput();
		
		Codec<GMeasurementProtos.GMeasurementList> codec = new ProtoBufCodec<GMeasurementProtos.GMeasurementList>(
				Suppliers.ofInstance(GMeasurementProtos.GMeasurementList.newBuilder()));
		try {
			Stopwatch watch = new Stopwatch().start();
			// Reads the whole file as one message; getData(9999) below fails if the file holds
			// fewer than 10000 entries.
			GMeasurementProtos.GMeasurementList list = codec.deserialize(in);
			System.out.println("Total count " + list.getDataCount());
			System.out.println(list.getData(9999));
			System.out.println("Load data in " + watch.elapsed(TimeUnit.MILLISECONDS) + " millis");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	void backup() {
		Set<Class<? extends MeasurementData>> set = MeasurementUtils.RAW_TABLE_MAP.values();
		for (Class<? extends MeasurementData> each : set)
			save(each, ProtoBufWriter.instance);
	}
	
	static class Context {
		/**
		 * One page of rows and the file it is written to, handed together to the writer.
		 */
		List<? extends MeasurementData> measurements;
		File outputFile;
	}
	
	static class ProtoBufWriter implements Function<Context, Void>{
		
		static ProtoBufWriter instance = new ProtoBufWriter();
		
		@Override
		public Void apply(@Nullable final Context context) {
			GMeasurementProtos.GMeasurementList.Builder builder = GMeasurementProtos.GMeasurementList.newBuilder();
			FileOutputStream os = null;
			try {
				// Each call overwrites its file with one complete message built from the page; an
				// IOException is rethrown unchecked, and the stream is closed either way.
				os = Files.newOutputStreamSupplier(context.outputFile).getOutput();
				
				for (MeasurementData each : context.measurements) {
					GMeasurementProtos.GMeasurementData data = GMeasurementProtos.GMeasurementData.newBuilder()
						.setSource(each.getSource())
						.setMetricName(each.getMetricName())
						.setTimestamp(each.getTimestamp())
						.setValue(each.getValue())
						.build();
					builder.addData(data);
				}
				builder.build().writeTo(os);
				os.flush();
			} catch (IOException e) {
				throw Throwables.propagate(e);
			} finally {
				IOUtils.closeQuietly(os);
			}
			return null;
		}
	}
	
	void save(Class<? extends MeasurementData> table, Function<Context, Void> writer) {
		Session session = SessionManager.openSession();
		
		try {
			// The entity name is the class's simple name; the highest id, or null for an empty
			// table, bounds the paging.
			String hql = "SELECT id from " + table.getSimpleName() + " ORDER BY id desc";
			Query query = session.createQuery(hql);
			query.setMaxResults(1);
			Long maxId = (Long) query.uniqueResult();
			
			if (maxId == null)
				return;
			
			long interval = 100000;
			long startId = 0;
			int i = 1;
			// Walks ids in windows of 100000. BETWEEN includes both ends, so the passes cover
			// 0–99999, then 100000–199999, and so on, until startId passes maxId.
			while (startId <= maxId) {
				Stopwatch watch = new Stopwatch().start();
				Criteria crit = session.createCriteria(table);
				long endId = startId + interval;
				crit.add(Restrictions.between("id", startId, endId - 1));
				List<? extends MeasurementData> list = crit.list();
				
				// Each window writes its own file numbered from 1, even when no rows fall in it; a
				// maxId of 250000 gives three files.
				File file = new File("/Users/jdoe/" + table.getSimpleName() + "-" + String.valueOf(i++) + ".bak");
				Context context = new Context();
				context.measurements = list;
				context.outputFile = file;
				writer.apply(context);
				// Detaching the loaded rows keeps the session's cache from growing from one window
				// to the next.
				session.clear();
				
				System.out.println("Saving " + list.size() + " rows in " + watch.elapsed(TimeUnit.MILLISECONDS) + " millis");
				startId = endId;
			}
		} finally {
			SessionManager.closeSession();
		}
	}
}
