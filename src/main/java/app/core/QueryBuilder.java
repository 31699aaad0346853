/*
 * Collects a table name and a selection of bracketed conditions joined with AND, together with
 * their ? arguments, then runs a query or a delete on a SQLiteDatabase. A table must be set before
 * either runs, or IllegalStateException is thrown. The builder is not reset afterwards, so
 * conditions already added still apply to later calls.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBuilder
{
	private String table;
	private Map<String, String> columnAliases = new HashMap<>();
	private StringBuilder selection = new StringBuilder();
	private List<String> selectionArgs = new ArrayList<>();

	private void checkTableSet()
	{
		if (table == null)
		{
			throw new IllegalStateException("Table not specified");
		}
	}

	/**
	 * Rewrites the caller's array in place, so the passed columns hold the aliases afterwards.
	 */
	private void replaceAliases(String[] columns)
	{
		for (int i = 0; i < columns.length; i++)
		{
			String alias = columnAliases.get(columns[i]);
			if (alias != null)
			{
				columns[i] = alias;
			}
		}
	}

	public int delete(SQLiteDatabase db)
	{
		checkTableSet();
		return db.delete(table, getSelection(), getSelectionArgs());
	}

	public String getSelection()
	{
		return selection.toString();
	}

	public String[] getSelectionArgs()
	{
		return selectionArgs.toArray(new String[selectionArgs.size()]);
	}

	public Cursor query(
			SQLiteDatabase db,
			String[] columns,
			String orderBy)
	{
		return queryWithOptions(db, columns, null, null, orderBy, null);
	}

	public Cursor queryWithOptions(
			SQLiteDatabase db,
			String[] columns,
			String groupBy,
			String having,
			String orderBy,
			String limit)
	{
		checkTableSet();
		if (columns != null)
		{
			replaceAliases(columns);
		}
		return db.query(table, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
	}

	public QueryBuilder table(String table)
	{
		this.table = table;
		return this;
	}

	public QueryBuilder where(String selection, String... selectionArgs)
	{
		// Arguments without a selection are rejected because they would have no placeholders to
		// bind to.
		if (TextUtils.isEmpty(selection))
		{
			if (selectionArgs != null && selectionArgs.length > 0)
			{
				throw new IllegalArgumentException("Valid selection required when including arguments");
			}
			// Selection is empty, but no selection arguments:
			// treat this as unconditional query.
			return this;
		}
		else if (this.selection.length() > 0)
		{
			this.selection.append(" AND ");
		}
		// Example: where("a = ?", "1") then where("b > ?", "2") gives "(a = ?) AND (b > ?)" with
		// arguments ["1", "2"].
		this.selection.append("(").append(selection).append(")");
		if (selectionArgs != null)
		{
			Collections.addAll(this.selectionArgs, selectionArgs);
		}
		return this;
	}


}
