package cn;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/***
 * The one database connection of the process, opened on first use from settings.properties.
 */
public class DB {

	private static Properties settings = null;
	private static Connection connection = null;

	/***
	 * settings.properties, each value replaced by a system property of the same name when one is set.
	 */
	static Properties settings() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = DB.class.getResourceAsStream("/settings.properties")) {
				settings.load(in);
			} catch (IOException e) {
				Log.log("cn.DB FAILED to read settings.properties.");
				Log.logException(e);
			}
			for (String name : settings.stringPropertyNames()) {
				settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
			}
		}
		return settings;
	}

	private static Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(settings().getProperty("db.url"),
					settings().getProperty("db.user"), settings().getProperty("db.password"));
		}
		return connection;
	}

	public static ResultSet getData(String sql) {
		try {
			return getConnection().createStatement().executeQuery(sql);
		} catch (SQLException e) {
			Log.log("cn.DB getData FAILED: " + sql);
			Log.logException(e);
			return null;
		}
	}

	public static PreparedStatement prepareStatement(String sql) {
		try {
			return getConnection().prepareStatement(sql);
		} catch (SQLException e) {
			Log.log("cn.DB prepareStatement FAILED: " + sql);
			Log.logException(e);
			return null;
		}
	}

	/***
	 * The first column of the first row, null when there is none.
	 */
	public static Date preparedStatementGetDate(PreparedStatement ps) {
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getDate(1) : null;
		} catch (SQLException e) {
			Log.log("cn.DB preparedStatementGetDate FAILED.");
			Log.logException(e);
			return null;
		}
	}

	/***
	 * The first column of the first row, 0 when there is none.
	 */
	public static int preparedStatementGetCount(PreparedStatement ps) {
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			Log.log("cn.DB preparedStatementGetCount FAILED.");
			Log.logException(e);
			return 0;
		}
	}

	/***
	 * The first column of every row.
	 */
	public static int[] preparedStatementGetOneIntColumn(PreparedStatement ps) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				values.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			Log.log("cn.DB preparedStatementGetOneIntColumn FAILED.");
			Log.logException(e);
		}
		return values.stream().mapToInt(Integer::intValue).toArray();
	}
}
