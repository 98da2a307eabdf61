// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talrifen.xapi.data.datatype.PlatformDataType;

/**
 * A named table of columns and rows; values are kept as strings.
 * Each row has a row type (0 normal, 1 inserted, 2 updated); deleted rows
 * are kept apart in the removed list.
 */
public class DataSet {
	static final int NORMAL = 0, DELETED = 3;
	/** Row type names in the XML, indexed by row type. */
	static final List<String> ROW_TYPES = Arrays.asList("normal", "insert", "update", "delete");

	static class Row {
		final int type;
		String[] values;

		Row(int type, int columns) {
			this.type = type;
			values = new String[columns];
		}
	}

	private String name;
	final List<String> columns = new ArrayList<>();
	final List<PlatformDataType> types = new ArrayList<>();
	final List<Row> rows = new ArrayList<>();
	final List<Row> removed = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addColumn(String column, PlatformDataType type) {
		columns.add(column);
		types.add(type);
	}

	/** Appends an empty normal row and returns its index. */
	public int newRow() {
		rows.add(new Row(NORMAL, columns.size()));
		return rows.size() - 1;
	}

	/** Appends a row of the given type, to the removed list if deleted. */
	Row addRow(int type) {
		Row row = new Row(type, columns.size());
		(type == DELETED ? removed : rows).add(row);
		return row;
	}

	/** Stores value.toString() (null stays null). */
	public void set(int row, String column, Object value) {
		int index = columns.indexOf(column);
		if (index < 0)
			throw new IllegalArgumentException("no column " + column + " in dataset " + name);
		set(rows.get(row), index, value);
	}

	public void set(int row, int column, Object value) {
		if (column < 0 || column >= columns.size())
			throw new IndexOutOfBoundsException("no column " + column + " in dataset " + name);
		set(rows.get(row), column, value);
	}

	static void set(Row row, int column, Object value) {
		if (column >= row.values.length)
			row.values = Arrays.copyOf(row.values, column + 1);
		row.values[column] = value == null ? null : value.toString();
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getRowType(int row) {
		return rows.get(row).type;
	}

	/** The value, or null when unset or the column is absent. */
	public String getString(int row, int column) {
		return get(rows.get(row), column);
	}

	public String getString(int row, String column) {
		return get(rows.get(row), columns.indexOf(column));
	}

	public int getRemovedRowCount() {
		return removed.size();
	}

	public String getRemovedStringData(int row, int column) {
		return get(removed.get(row), column);
	}

	static String get(Row row, int column) {
		return column >= 0 && column < row.values.length ? row.values[column] : null;
	}
}
