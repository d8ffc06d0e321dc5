package cn.com.talrolor.base.jdbc.dao.impl;

import cn.com.talrolor.base.jdbc.dao.BaseDaoJdbc;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 类描述：DAO基类，从连接池取连接并关闭
 */
public class BaseDaoJdbcImpl implements BaseDaoJdbc {

	/**
	 * A connection of the db_appuser pool, or null when the pool cannot give one.
	 */
	protected Connection getConn() {
		return DbUtil.getConnection();
	}

	/**
	 * Closes the result set, the statement and the connection, in that order; nulls are skipped.
	 */
	protected void closeDbConn(Connection connection, Statement st, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
