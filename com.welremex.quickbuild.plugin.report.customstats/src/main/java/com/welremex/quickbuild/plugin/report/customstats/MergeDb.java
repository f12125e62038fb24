/*
 * Command-line utility that copies every row of the stats table from one H2 database into another.
 * It prints the target's row count before and after the copy.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.plugin.report.engine.datastore.ConnectionManager;
import com.welremex.quickbuild.plugin.report.engine.datastore.SingleObjectHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;

public class MergeDb {

	public static void main(String[] args) throws SQLException {
		// The first argument is the source and the second is the target.
		new MergeDb().mergeStats(
		        "jdbc:h2:/Users/devuser/tmp/ppp/customstats", 
				"jdbc:h2:/Users/devuser/tmp/ppp/oldstats");
	}
	
	@SuppressWarnings({ "unchecked", "deprecation", "rawtypes" })
	private void mergeStats(String from, String to) throws SQLException{
		Connection conn = ConnectionManager.INSTANCE.getConnection(from);
		Connection conn2 = ConnectionManager.INSTANCE.getConnection(to);
		try{
			MapListHandler rsh = new MapListHandler();
			QueryRunner runner = new QueryRunner();
			// Reads the whole source table into memory as a list of column-name maps before any
			// insert.
			List<Map<String, Object>> list = runner.query(conn, "SELECT * FROM stats", rsh);
			
			String insert = "INSERT INTO stats (BUILDID, INDNAME, INDVALUE) VALUES (?, ?, ?)";
			QueryRunner runner2 = new QueryRunner();
			Long count = (Long)runner2.query(conn2, "SELECT COUNT(*) FROM stats", new SingleObjectHandler(Long.class));
			System.out.println("Total records: " + count);
			for(Map<String, Object> each:list){
				// Inserts one row per call with no check for existing rows, so running the copy
				// twice stores every row twice.
				runner2.update(conn2, insert, 
						each.get("BUILDID"), each.get("INDNAME"), each.get("INDVALUE")
				);
			}
			count = (Long)runner2.query(conn2, "SELECT COUNT(*) FROM stats", new SingleObjectHandler(Long.class));
			System.out.println("Total records " + count);
		}finally{
			// The nested finally closes the target connection even if closing the source
			// connection throws.
			try{
				conn.close();
			}finally{
				conn2.close();
			}
		}
		
	}
	
}
