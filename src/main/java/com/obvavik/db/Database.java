package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.util.Strings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * One connection to the database named by the DBURL setting.
 */
public final class Database {

  /**
   * Maps the current row of a result set to an object.
   */
  public interface Row<T> {
    T map(ResultSet rs) throws SQLException;
  }

  /**
   * The JDBC connection.
   */
  final Connection connection;

  private Database(Connection connection) {
    this.connection = connection;
  }

  /**
   * @return a new connection to the database.
   *
   * @throws OpenDatabaseException if there is no DBURL or the database cannot be reached.
   */
  public static Database open() throws OpenDatabaseException {
    String url = DatabaseSettings.get("DBURL");
    if (Strings.isEmpty(url)) throw new OpenDatabaseException("No database URL", null);
    try {
      return new Database(DriverManager.getConnection(url));
    } catch (SQLException ex) {
      throw new OpenDatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Runs a query with the given parameters.
   *
   * @return one object for each row.
   *
   * @throws QueryFailedException if the query fails.
   */
  public <T> List<T> query(Row<T> row, String sql, Object... parameters) throws QueryFailedException {
    try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
      for (int i = 0; i < parameters.length; i++) {
        statement.setObject(i + 1, parameters[i]);
      }
      List<T> rows = new ArrayList<>();
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) rows.add(row.map(rs));
      }
      return rows;
    } catch (SQLException ex) {
      throw new QueryFailedException(ex.getMessage(), ex);
    }
  }

  /**
   * Closes the connection, logging any failure.
   */
  public void close() {
    try {
      this.connection.close();
    } catch (SQLException ex) {
      LoggerFactory.getLogger(Database.class).warn("Unable to close database", ex);
    }
  }
}
