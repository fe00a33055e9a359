/*
 * Holds tabular text data: an ordered list of column names and rows stored as maps from column
 * name to cell text. Index-based access resolves the column name first and then reads the row map,
 * and cells absent from a row read as "" or 0.
 */
package com.renvevex.ims.fa.core.iot.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringTable {

    private List<String> columns = new ArrayList<>(16);
    private List<Map<String, String>> rows = new ArrayList<>(16);

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(final int columnIndex) {
        return columns.get(columnIndex);
    }

    public String getValueAt(final int rowIndex, final int columnIndex) {
        String columnName = this.getColumnName(columnIndex);
        return this.getValueAt(rowIndex, columnName);
    }

    public void setValueAt(final String value, final int rowIndex, final int columnIndex) {
        String columnName = this.getColumnName(columnIndex);
        this.setValueAt(value, rowIndex, columnName);
    }

    public String getValueAt(final int rowIndex, final String columnName) {
        String value = rows.get(rowIndex).get(columnName);
        return value != null ? value : "";
    }

    public int getIntValue(final int rowIndex, final String columnName) {
        String value = rows.get(rowIndex).get(columnName);
        return value != null ? DriverUtils.toInt(value, 0) : 0;
    }

    public double getDoubleValue(final int rowIndex, final String columnName) {
        String value = rows.get(rowIndex).get(columnName);
        return value != null ? DriverUtils.toDouble(value, 0) : 0;
    }

    /**
     * Writes into the row map under any name, even one not in columns; such a cell is not printed
     * by toString.
     */
    public void setValueAt(final String value, final int rowIndex, final String columnName) {
        rows.get(rowIndex).put(columnName, value);
    }

    public Collection<String> getColumns() {
        return this.columns;
    }

    public Collection<Map<String, String>> getRows() {
        return this.rows;
    }

    /**
     * Replaces only the names; rows already added keep their old keys, so renamed columns read as
     * empty for them.
     */
    public void setColumns(final String[] columns) {
        this.columns.clear();
        for (String columName : columns) {
            this.columns.add(columName);
        }
    }

    /**
     * Pairs values[i] with the i-th column: extra values are ignored, and an array shorter than
     * the column list throws ArrayIndexOutOfBoundsException before the row is added.
     */
    public void addValues(final String[] values) {
        Map<String, String> row = new LinkedHashMap<>(16);
        for (int i = 0; i < this.columns.size(); i++) {
            row.put(this.columns.get(i), values[i]);
        }

        this.rows.add(row);
    }

    public boolean isEmpty() {
        return this.rows.size() == 0;
    }

    /**
     * Prints a header line then one line per row, every cell followed by a tab, including the last
     * cell.
     */
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        for (int h = 0; h < getColumnCount(); h++) {
            sBuilder.append(getColumnName(h) + "\t");
        }
        sBuilder.append("\n");
        for (int j = 0; j < getRowCount(); j++) {
            for (int k = 0; k < getColumnCount(); k++) {
                sBuilder.append(getValueAt(j, k) + "\t");
            }
            sBuilder.append("\n");
        }

        return sBuilder.toString();
    }
}
