package cn;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

/***
 * Test helper: loads schema.sql into the database of settings.properties, empties every table and
 * inserts the given rows.
 */
public class TestDatabase {

	public static void reset(String... inserts) throws Exception {
		String schema = new String(TestDatabase.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		for (String sql : schema.split(";")) {
			if (!sql.isBlank()) DB.prepareStatement(sql).execute();
		}
		ResultSet tables = DB.getData("SHOW TABLES;");
		while (tables.next()) DB.prepareStatement("DELETE FROM `" + tables.getString(1) + "`;").execute();
		for (String sql : inserts) DB.prepareStatement(sql).execute();
	}
}
