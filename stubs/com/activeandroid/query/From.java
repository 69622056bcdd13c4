// Stand-in for the ActiveAndroid ORM's From: the table part of a Select or Delete, with its WHERE
// conditions (values bound as '?' parameters), ORDER BY and LIMIT, and running it.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<String>();
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * Each further where() is joined to the previous conditions with AND.
     */
    public From where(String clause) {
        if (mWhere.length() > 0)
            mWhere.append(" AND ");
        mWhere.append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        addArguments(args);
        return this;
    }

    public From or(String clause, Object... args) {
        if (mWhere.length() > 0)
            mWhere.append(" OR ");
        mWhere.append(clause);
        addArguments(args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    /**
     * The rows of a Select; a Delete deletes the rows and returns null.
     */
    public <T extends Model> List<T> execute() {
        String[] args = mArguments.toArray(new String[0]);
        if (mDelete) {
            ActiveAndroid.getDatabase().execSQL(toSql(), args);
            return null;
        }
        return SQLiteUtils.rawQuery(mType, toSql(), args);
    }

    /**
     * The first row of a Select, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Booleans are bound as 1 and 0.
     */
    private void addArguments(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Boolean)
                arg = (Boolean) arg ? 1 : 0;
            mArguments.add(arg.toString());
        }
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder(mDelete ? "DELETE" : "SELECT *");
        sql.append(" FROM ").append(TableInfo.getTableName(mType));
        if (mWhere.length() > 0)
            sql.append(" WHERE ").append(mWhere);
        if (mOrderBy != null)
            sql.append(" ORDER BY ").append(mOrderBy);
        if (mLimit != null)
            sql.append(" LIMIT ").append(mLimit);
        return sql.toString();
    }
}
