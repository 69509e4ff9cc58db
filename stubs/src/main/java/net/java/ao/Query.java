// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package net.java.ao;

/** A select query built fluently; the getters let an implementation build the SQL. */
public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return new Query();
    }

    /** SQL condition with ? placeholders, filled from params in order. */
    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params.clone();
        return this;
    }

    /** SQL ORDER BY text, e.g. "DATE DESC". */
    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** Null when there is no condition. */
    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams.clone();
    }

    /** Null when unordered. */
    public String getOrderClause() {
        return orderClause;
    }

    /** -1 when unset. */
    public int getLimit() {
        return limit;
    }

    /** -1 when unset. */
    public int getOffset() {
        return offset;
    }
}
