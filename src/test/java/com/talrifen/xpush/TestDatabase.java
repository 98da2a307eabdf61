package com.talrifen.xpush;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MariaDB the shipped definition names (127.0.0.1:3306, database xpush): started by
 * .ci/mariadb when it does not answer, and read or changed with plain JDBC.
 */
public class TestDatabase {
	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/xpush";

	/** Starts the database unless it answers already. */
	public static void ensure() throws Exception {
		try (Connection con = connect()) {
			return;
		} catch (SQLException e) {
			script("start");
		}
	}

	/** Runs .ci/mariadb with the given command (start or stop). */
	public static void script(String command) throws Exception {
		Process process = new ProcessBuilder("bash", ".ci/mariadb", command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException(".ci/mariadb " + command + " failed");
		}
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "xpush", "xpush");
	}

	/** The rows of a query, each column as a string. */
	public static List<List<String>> rows(String sql, Object... params) throws SQLException {
		try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			List<List<String>> rows = new ArrayList<List<String>>();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	public static int update(String sql, Object... params) throws SQLException {
		try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
