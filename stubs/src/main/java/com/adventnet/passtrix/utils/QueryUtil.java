// Stands in for the host application's raw SQL helper, over the persistence stand-in's connection.
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryUtil {

	private static Logger logger = Logger.getLogger(QueryUtil.class.getName());

	public QueryUtil() {
	}

	/**
	 * Runs the query with its parameters; safeClose releases the result set, its statement and
	 * its connection.
	 */
	public ResultSet executeQuery(String sql, ArrayList params) throws SQLException {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			if (params != null) {
				RelationalAPI.getInstance().setParameters(statement, params);
			}
			return statement.executeQuery();
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
	}

	public void safeClose(ResultSet resultSet) {
		if (resultSet == null) {
			return;
		}
		try {
			Statement statement = resultSet.getStatement();
			Connection connection = statement.getConnection();
			resultSet.close();
			statement.close();
			connection.close();
		} catch (SQLException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
