/*
 * Provides schema-level helpers for tables named at run time: existence checks against Oracle's
 * user_tables, running a caller-built CREATE statement, and inserting rows as one batch or one
 * statement per row. It can also drop a table, only when it exists. Every instance method fetches
 * the shared JdbcTemplate bean through UtilBean. Both insert paths build the same column list and
 * placeholders, then validate table and columns with checkColumns before executing. convertValue
 * is a static helper that turns text into a typed value by class name.
 */
package com.wellaria.ups.dao.impl;

import com.wellaria.spyware.framework.util.UtilBean;
import com.wellaria.ups.dao.IResponseInfoDao;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;

public class ResponseInfoDaoImpl implements IResponseInfoDao {

    @Override
    public boolean tableExists(String tableName) {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");

        // The name is upper-cased as in checkColumns: user_tables stores unquoted names in upper
        // case.
        String sql = "SELECT COUNT(*) ISEXISTS FROM user_tables WHERE table_name = ?";

        BigDecimal ISEXISTS = (BigDecimal) jdbcTemplate.queryForObject(sql, Object.class,
                new Object[]{String.valueOf(tableName).trim().toUpperCase(Locale.ROOT)});

        // A null or zero count means the table is not in the current schema.
        if (ISEXISTS == null || ISEXISTS.intValue() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void dynamicCreateTable(String createTableSQL) {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
        // The statement runs exactly as given, with no binding or checking.
        jdbcTemplate.update(createTableSQL);
    }

    @Override
    public Object saveInfo(List<String> columns, List<Object[]> params, String tableName) {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");

        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer(" values(");
        sb.append("insert into ").append(tableName).append("(");
        String[] cols = new String[columns.size()];
        columns.toArray(cols);
        // Columns [A, B] on table T give insert into T(A, B) values(?, ?); the separator is added
        // only before the second and later names.
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(", ");
                sb2.append(", ");
            }
            sb.append(cols[i]);
            sb2.append("?");
        }
        sb.append(")");
        sb2.append(")");

        // The check runs after the SQL text is built but before execution, so an unknown table or
        // column throws and nothing is inserted.
        checkColumns(jdbcTemplate, tableName, columns);
        String sql = sb.append(sb2).toString();

        // Each Object[] is one row whose values follow the column order, and all rows go in one
        // JDBC batch.
        jdbcTemplate.batchUpdate(sql, params);

        // The result is always null.
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convertValue(Object typeName, Object value)
            throws ClassNotFoundException, ParseException, NoSuchMethodException, SecurityException,
            InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // A null value stays null, and a missing type name falls back to java.lang.String.
        if (value == null)
            return null;
        if (typeName == null)
            typeName = "java.lang.String";
        // The value's toString is parsed with the pattern yyyy-MM-dd HH:mm:ss; text that doesn't
        // parse raises ParseException.
        if ("java.util.Date".equals(typeName)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 时间戳
            return sdf.parse(value.toString());
        }
        // Other type names must name a class with a public one-String constructor, so
        // java.math.BigDecimal with "12.5" yields BigDecimal 12.5. The value is passed to that
        // constructor as is, so a non-String value raises IllegalArgumentException.
        Class clazz = Class.forName(typeName.toString());
        Constructor constructor = clazz.getConstructor(String.class);
        return constructor.newInstance(value);
    }

    /**
     * Same rule as in KXRequestInfoDaoImpl: names come from user_tab_columns, and a missing table
     * or any null or unlisted column throws before SQL runs.
     */
    private void checkColumns(JdbcTemplate jdbcTemplate, String tableName, Collection<?> columns) {
        List<String> existing = jdbcTemplate.queryForList(
                "SELECT column_name FROM user_tab_columns WHERE table_name = ?", String.class,
                String.valueOf(tableName).trim().toUpperCase(Locale.ROOT));
        if (existing.isEmpty()) {
            throw new InvalidDataAccessApiUsageException("Unknown table: " + tableName);
        }
        for (Object column : columns) {
            if (column == null || !existing.contains(column.toString().trim().toUpperCase(Locale.ROOT))) {
                throw new InvalidDataAccessApiUsageException("Unknown column " + column + " in table " + tableName);
            }
        }
    }

    @Override
    public void dropTable(String tableName) {

        // Dropping a table that doesn't exist is a no-op rather than an error.
        boolean tableExist = this.tableExists(tableName);
        if (tableExist) {
            JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
            String sql = new StringBuilder()
                    .append("DROP TABLE ")
                    .append(tableName)
                    .toString();

            jdbcTemplate.execute(sql);
        }
    }

    @Override
    public void batchInsert(String tableName, List<String> columns, List<Object[]> params) throws DataAccessException {

        JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");

        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer(" values(");
        sb.append("insert into ").append(tableName).append("(");
        String[] cols = new String[columns.size()];
        columns.toArray(cols);
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(", ");
                sb2.append(", ");
            }
            sb.append(cols[i]);
            sb2.append("?");
        }
        sb.append(")");
        sb2.append(")");

        checkColumns(jdbcTemplate, tableName, columns);
        String sql = sb.append(sb2).toString();

        // Unlike saveInfo, each row is sent as its own update, so a failing row stops the loop
        // after earlier rows have already run.
        for (Object[] rows : params) {
            jdbcTemplate.update(sql, rows);
        }
    }

}
