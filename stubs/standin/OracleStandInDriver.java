/*
 * Oracle stand-in, not production code: a JDBC driver for URLs jdbc:oraclestub:<H2 database> that
 * hands every call on to H2 in Oracle mode. It fills an empty database from schema.sql and gives
 * H2 what Oracle has and H2 lacks for the service's SQL: the views USER_TABLES and
 * USER_TAB_COLUMNS, whole numbers returned as BigDecimal (as Oracle's driver returns NUMBER), the
 * nested aggregate MAX(COUNT(*)) ... GROUP BY, decimal division of COUNT(*), and the partitioning
 * procedure BB, which fails on an unknown table and otherwise does nothing (H2 has no partitions).
 */
package standin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:oraclestub:";
    private static final List<String> SQL_METHODS = Arrays.asList(
            "prepareStatement", "prepareCall", "execute", "executeQuery", "executeUpdate", "addBatch");
    private static final Pattern NESTED_MAX_COUNT = Pattern.compile(
            "(?is)^\\s*select\\s+max\\s*\\(\\s*count\\s*\\(\\s*\\*\\s*\\)\\s*\\)\\s+from\\s+(.*)$");
    private static final Pattern COUNT_DIVIDED = Pattern.compile("(?i)count\\s*\\(\\s*\\*\\s*\\)\\s*/");
    private static final Set<String> FILLED = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect(
                "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", info);
        fill(url, h2);
        return (Connection) wrap(h2, Connection.class);
    }

    /** Creates the schema, the views and BB when the database has none of them yet. */
    private static synchronized void fill(String url, Connection h2) throws SQLException {
        if (FILLED.contains(url)) {
            return;
        }
        try (Statement statement = h2.createStatement()) {
            ResultSet rs = statement.executeQuery(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'USER_TAB_COLUMNS'");
            rs.next();
            // Unlike connecting to Oracle, the first connection to a database that lacks
            // USER_TAB_COLUMNS runs schema.sql, which is split at every semicolon after lines
            // starting with -- are dropped.
            if (rs.getInt(1) == 0) {
                InputStream schema = OracleStandInDriver.class.getResourceAsStream("/schema.sql");
                String sql = new Scanner(schema, "UTF-8").useDelimiter("\\A").next();
                for (String ddl : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        statement.execute(ddl);
                    }
                }
                statement.execute("CREATE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                        + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'");
                statement.execute("CREATE VIEW USER_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME"
                        + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
                statement.execute("CREATE ALIAS BB FOR 'standin.OracleStandInDriver.bb'");
            }
        }
        FILLED.add(url);
    }

    /** The partitioning procedure: fails on an unknown table, else nothing to do here. */
    public static void bb(Connection connection, String table, BigDecimal beforeDay, BigDecimal afterDay) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?")) {
            ps.setString(1, String.valueOf(table).toUpperCase());
            ResultSet rs = ps.executeQuery();
            rs.next();
            if (rs.getInt(1) == 0) {
                throw new SQLException("ORA-00942: table or view does not exist: " + table);
            }
        }
    }

    /** Oracle SQL that H2 reads otherwise. */
    static String toH2(String sql) {
        java.util.regex.Matcher nested = NESTED_MAX_COUNT.matcher(sql);
        if (nested.matches()) {
            // For example, select max(count(*)) from T group by A becomes select max(C) from
            // (select count(*) C from T group by A), because H2 rejects the nested aggregate.
            sql = "select max(C) from (select count(*) C from " + nested.group(1) + ")";
        }
        // H2 divides whole numbers without a fraction, so COUNT(*) of 7 divided by 2 gives 3 where
        // Oracle gives 3.5.
        return COUNT_DIVIDED.matcher(sql).replaceAll("cast(count(*) as number)/");
    }

    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String
                            && SQL_METHODS.contains(method.getName())) {
                        args[0] = toH2((String) args[0]);
                    }
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (result instanceof CallableStatement) {
                        return wrap(result, CallableStatement.class);
                    }
                    if (result instanceof PreparedStatement) {
                        return wrap(result, PreparedStatement.class);
                    }
                    // Objects reached in other ways, such as a statement's getConnection, come
                    // back as bare H2 objects, so SQL sent through them skips toH2.
                    if (result instanceof Statement) {
                        return wrap(result, Statement.class);
                    }
                    if (result instanceof ResultSet) {
                        return wrap(result, ResultSet.class);
                    }
                    if ("getObject".equals(method.getName()) && args.length == 1
                            && (result instanceof Long || result instanceof Integer || result instanceof Short)) {
                        return BigDecimal.valueOf(((Number) result).longValue());
                    }
                    return result;
                });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("standin");
    }
}
