// Stand-in host: ActiveObjects over H2. Entities are dynamic proxies of the entity interfaces.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;
import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Query;
import net.java.ao.schema.Table;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class HostActiveObjects implements ActiveObjects {
    private final Connection connection;

    public HostActiveObjects(Connection connection, List<Class<?>> entities) {
        this.connection = connection;
        for (Class<?> type : entities) {
            // Only missing tables are created, with no prefix on the table name and no indexes.
            // Columns are never added to an existing table, @Indexes is ignored, and every string
            // becomes an unbounded VARCHAR whatever @StringLength says. Active Objects in the host
            // migrates the schema, creates the declared indexes and honours string lengths.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type) + " (ID INT AUTO_INCREMENT PRIMARY KEY");
            for (Method method : type.getMethods()) {
                if (isGetter(method) && !method.getName().equals("getID")) {
                    sql.append(", ").append(column(method)).append(' ').append(sqlType(method.getReturnType()));
                }
            }
            update(sql.append(')').toString());
        }
    }

    static String table(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.value() : type.getSimpleName().toUpperCase();
    }

    private static boolean isGetter(Method method) {
        return method.getParameterCount() == 0 && method.getReturnType() != void.class
                && (method.getName().startsWith("get") || method.getName().startsWith("is"));
    }

    private static String column(Method method) {
        Accessor accessor = method.getAnnotation(Accessor.class);
        Mutator mutator = method.getAnnotation(Mutator.class);
        if (accessor != null) {
            return accessor.value().toUpperCase();
        }
        if (mutator != null) {
            return mutator.value().toUpperCase();
        }
        // Column names are the upper-cased property name with no separators, so getUserKey maps to
        // USERKEY. Active Objects in the host splits camel case with underscores (USER_KEY), so
        // raw where clauses written for one naming do not match the other.
        return method.getName().replaceFirst("^(get|set|is)", "").toUpperCase();
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return "INT";
        }
        if (type == long.class || type == Long.class) {
            return "BIGINT";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        }
        return Date.class.isAssignableFrom(type) ? "TIMESTAMP" : "VARCHAR";
    }

    private synchronized int update(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, params);
            int count = statement.executeUpdate();
            if (sql.startsWith("INSERT")) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, value);
        }
    }

    private synchronized <T extends Entity> T[] select(Class<T> type, String sql, Object... params) {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnName(i), resultSet.getObject(i));
                    }
                    rows.add(proxy(type, values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, rows.size());
        return rows.toArray(result);
    }

    private <T extends Entity> T proxy(Class<T> type, Map<String, Object> values) {
        Map<String, Object> changed = new LinkedHashMap<>();
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("getID")) {
                return values.get("ID");
            }
            if (name.equals("save")) {
                if (!changed.isEmpty()) {
                    String sets = String.join(" = ?, ", changed.keySet()) + " = ?";
                    List<Object> params = new ArrayList<>(changed.values());
                    params.add(values.get("ID"));
                    update("UPDATE " + table(type) + " SET " + sets + " WHERE ID = ?", params.toArray());
                    changed.clear();
                }
                return null;
            }
            // Entities compare and hash by proxy identity here, so two lookups of the same row are
            // unequal. Active Objects entities compare by entity type and ID.
            if (name.equals("equals")) {
                return self == args[0];
            }
            if (name.equals("hashCode")) {
                return System.identityHashCode(self);
            }
            if (name.equals("toString")) {
                return type.getSimpleName() + values;
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(column(method), args[0]);
                changed.put(column(method), args[0]);
                return null;
            }
            return convert(values.get(column(method)), method.getReturnType());
        });
        return type.cast(instance);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            return type == long.class ? 0L : null;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if ((type == long.class || type == Long.class) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if ((type == int.class || type == Integer.class) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private static String clauses(Query query) {
        StringBuilder sql = new StringBuilder();
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(query.getWhereClause());
        }
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ").append(query.getOffset());
        }
        return sql.toString();
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        // This stub always reports itself initialized and never waits. In the host, Active Objects
        // may still be starting and awaitInitialization can block.
        return new ActiveObjectsModuleMetaData() {
            @Override
            public boolean isInitialized() {
                return true;
            }

            @Override
            public void awaitInitialization(long timeout, TimeUnit unit) {
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.H2;
            }
        };
    }

    @Override
    public synchronized <T> T executeInTransaction(Supplier<T> callback) {
        return callback.get();
    }

    @Override
    public <T extends Entity> T create(Class<T> type) {
        int id = update("INSERT INTO " + table(type) + " DEFAULT VALUES");
        return get(type, id);
    }

    @Override
    public <T extends Entity> T get(Class<T> type, int id) {
        T[] found = select(type, "SELECT * FROM " + table(type) + " WHERE ID = ?", id);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type, Query query) {
        return select(type, "SELECT * FROM " + table(type) + clauses(query), query.getWhereParams());
    }

    @Override
    public synchronized int count(Class<? extends Entity> type, Query query) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM (SELECT * FROM " + table(type) + clauses(query) + ")")) {
            bind(statement, query.getWhereParams());
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(Entity... entities) {
        for (Entity entity : entities) {
            update("DELETE FROM " + table(entity.getClass().getInterfaces()[0]) + " WHERE ID = ?", entity.getID());
        }
    }

    @Override
    public int deleteWithSQL(Class<? extends Entity> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + table(type) + " WHERE " + criteria, parameters);
    }
}
