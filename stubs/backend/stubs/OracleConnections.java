/*
 * Stand-in for the Oracle database's connections: opens H2 (Oracle mode, from the URL) and rewrites
 * the two Oracle forms that H2 rejects, ALTER SESSION SET CURRENT_SCHEMA and the TABLESPACE clause of
 * CREATE INDEX. Every connection the stand-ins hand out comes from here.
 */
package backend.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleConnections {

    private static final Pattern CURRENT_SCHEMA =
            Pattern.compile("\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_INDEX =
            Pattern.compile("\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s", Pattern.CASE_INSENSITIVE);
    // Only a tablespace name: a placeholder left unfilled stays in the SQL and fails there.
    private static final Pattern TABLESPACE =
            Pattern.compile("\\s+TABLESPACE\\s+[A-Z_][A-Z0-9_$#]*(?=\\s*$)", Pattern.CASE_INSENSITIVE);

    private OracleConnections() {
    }

    public static Connection open(String url, String user, String password) throws SQLException {
        return wrap(Connection.class, DriverManager.getConnection(url, user, password));
    }

    static String rewrite(String sql) {
        Matcher session = CURRENT_SCHEMA.matcher(sql);
        if (session.lookingAt()) {
            return "SET SCHEMA " + sql.substring(session.end());
        }
        return CREATE_INDEX.matcher(sql).lookingAt() ? TABLESPACE.matcher(sql).replaceFirst("") : sql;
    }

    /** Rewrites the SQL handed to prepare and execute calls, and wraps the statements created. */
    private static <T> T wrap(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(OracleConnections.class.getClassLoader(),
                new Class<?>[] { type }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null && args.length > 0 && args[0] instanceof String
                            && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        Object result = method.invoke(target, args);
                        return name.equals("createStatement") ? wrap(Statement.class, result) : result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }
}
