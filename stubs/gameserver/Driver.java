/*
 * Stand-in for the game's SQL Server: a JDBC driver of this project's own. It opens an embedded H2
 * database in MSSQLServer mode, creates the server's tables, seed rows and procedures on first open
 * (schema.sql on the class path, gameserver.Procedures), and hands H2 the few T-SQL forms of the app's
 * SQL that H2 does not take, in H2's own form.
 *
 * URLs: jdbc:gameserver:mem:<name>   (in memory, kept while the JVM runs)
 *       jdbc:gameserver:file:<path>  (a file database, e.g. target/server/biofight)
 * User and password are accepted and ignored.
 */
package gameserver;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class Driver implements java.sql.Driver {

    static final String PREFIX = "jdbc:gameserver:";
    private static final String H2_MODE = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final Set<String> ready = new HashSet<>();

    // (a) "exec p a, b" -> "call p(a, b)"
    private static final Pattern EXEC = Pattern.compile("(?is)^\\s*exec(?:ute)?\\s+([\\w\\[\\].]+)\\s*(.*?)[\\s;]*$");
    // (b) CONVERT(varchar(n), CONVERT(VARBINARY(m), x), 2) -> hexUtf16(x, m, n); x is an N'..' literal or a
    //     call such as CONVERT(nvarchar(100), ?) or CAST(? AS NVARCHAR(100))
    private static final Pattern HEX = Pattern.compile("(?i)CONVERT\\s*\\(\\s*varchar\\s*\\(\\s*(\\d+)\\s*\\)\\s*,\\s*"
            + "CONVERT\\s*\\(\\s*VARBINARY\\s*\\(\\s*(\\d+)\\s*\\)\\s*,\\s*"
            + "(N?'(?:[^']|'')*'|(?:[^()']|\\((?:[^()]|\\([^()]*\\))*\\))+?)\\s*\\)\\s*,\\s*2\\s*\\)");
    // convert(varchar(n), column, 20) -> the ODBC text "yyyy-mm-dd hh:mi:ss"
    private static final Pattern DATE20 = Pattern.compile("(?i)convert\\s*\\(\\s*varchar\\s*\\(\\s*\\d+\\s*\\)\\s*,\\s*([\\w.\\[\\]]+)\\s*,\\s*20\\s*\\)");
    // (c) procedures that change rows before they select: a row count comes ahead of their rows
    private static final Pattern TWO_RESULTS = Pattern.compile("(?i)\\b(p_getMsgChatClass|p_getMsgMainGrid|p_getSopernikNum)\\b");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        String h2;
        if (rest.startsWith("mem:")) {
            h2 = "jdbc:h2:" + rest + ";DB_CLOSE_DELAY=-1";
        } else if (rest.startsWith("file:")) {
            String path = rest.substring("file:".length());
            if (!new File(path).isAbsolute() && !path.startsWith("~") && !path.startsWith(".")) {
                path = "./" + path;     // H2 takes relative paths only in this form
            }
            h2 = "jdbc:h2:file:" + path + ";DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE";   // a second app process shares it
        } else {
            throw new SQLException("Unknown gameserver URL: " + url);
        }
        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        Connection con = new org.h2.Driver().connect(h2 + H2_MODE, login);
        synchronized (ready) {
            if (!ready.contains(h2)) {
                setUp(con);
                ready.add(h2);
            }
        }
        Statement st = con.createStatement();
        st.execute("SET SCHEMA dbo");
        st.execute("SET TIME ZONE 'UTC'");     // getdate() is UTC, as the app expects
        st.close();
        return (Connection) wrap(con, Connection.class, false);
    }

    /** Creates the tables and seed rows if they are missing, and the procedures. */
    private static void setUp(Connection con) throws SQLException {
        Statement st = con.createStatement();
        st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        st.execute("SET SCHEMA dbo");
        ResultSet rs = st.executeQuery("select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='dbo' and TABLE_NAME='users'");
        rs.next();
        if (rs.getInt(1) == 0) {
            Reader script = new InputStreamReader(Driver.class.getResourceAsStream("/gameserver/schema.sql"), StandardCharsets.UTF_8);
            RunScript.execute(con, script);
        }
        for (Method m : Procedures.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
                st.execute("CREATE ALIAS IF NOT EXISTS dbo." + m.getName() + " FOR '" + Procedures.class.getName() + "." + m.getName() + "'");
            }
        }
        st.close();
    }

    /** The app's SQL text in H2's form. */
    static String rewrite(String sql) {
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            sql = "call " + exec.group(1) + "(" + exec.group(2) + ")";
        }
        sql = HEX.matcher(sql).replaceAll("dbo.hexUtf16($3, $2, $1)");
        return DATE20.matcher(sql).replaceAll("FORMATDATETIME($1, 'yyyy-MM-dd HH:mm:ss')");
    }

    /**
     * Wraps a Connection (its statements get rewritten SQL) or a Statement. With twoResults the statement
     * reports an update count first and its rows on getMoreResults(), as SQL Server does for p_getMsgChatClass,
     * p_getMsgMainGrid and p_getSopernikNum.
     */
    private static Object wrap(final Object target, final Class<?> type, final boolean twoResults) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            int step;           // 0: not executed yet, 1: the count is current, 2: the rows are current
            ResultSet rows;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                boolean sqlArg = args != null && args.length > 0 && args[0] instanceof String;
                if (sqlArg && (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch") || name.equals("nativeSQL"))) {
                    args[0] = rewrite((String) args[0]);
                }
                if (twoResults && name.equals("execute") && args == null) {
                    rows = ((PreparedStatement) target).execute() ? ((Statement) target).getResultSet() : null;
                    step = 1;
                    return false;
                }
                if (twoResults && step > 0) {
                    if (name.equals("getUpdateCount")) {
                        return step == 1 ? 0 : -1;
                    }
                    if (name.equals("getResultSet")) {
                        return step == 2 ? rows : null;
                    }
                    if (name.equals("getMoreResults")) {
                        step++;
                        return step == 2 && rows != null;
                    }
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (name.equals("createStatement")) {
                    return wrap(result, Statement.class, false);
                }
                if (name.startsWith("prepare") && TWO_RESULTS.matcher((String) args[0]).find()) {
                    return wrap(result, name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class, true);
                }
                return result;
            }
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
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
