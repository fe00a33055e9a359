/*
 * Keeps, for each column code, an ordered map from value code to display name, and translates
 * between codes and names in both directions. Values are registered through add, which stores the
 * column code in lower case, while every lookup uses the code exactly as passed, so callers must
 * pass lower-case codes to find entries. When a column code or value is unknown, lookups hand back
 * their input unchanged, and contain accepts any value.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 该对象存储系统中使用的字段编码和字段值代码、名称的对应关系。系统中所有取值为字段值代码的数据，都使用该类的字段名称进行代换，以方便系统与客户的人机交互。
 *
 *
 */
public class ColumnMapObject {
	/**
	 * Inner maps are LinkedHashMaps created in add, so entries keep the order they were added,
	 * which getColumnValueDesc relies on.
	 */
	private Map<String, Map<String, String>> columnMaps = new ConcurrentHashMap<>(16);

	/**
	 * 判断字段编码是否存在.
	 *
	 * @param columnCode 字段编码
	 * @return 存在在返回true，不存在返回false
	 * 
	 */
	public boolean exists(final String columnCode) {
		return this.columnMaps.containsKey(columnCode);
	}

	/**
	 * 判断字段编码和字段值是否存在.
	 *
	 * @param columnCode  字段编码
	 * @param columnValue 字段值
	 * @return 存在在返回true，不存在返回false
	 * 
	 */
	public boolean contain(final String columnCode, final String columnValue) {
		Map<String, String> mapObject = this.columnMaps.get(columnCode);

		// An unregistered column code yields true, so only codes that have been added restrict
		// their values.
		return mapObject != null ? mapObject.containsKey(columnValue) : true;
	}

	/**
	 * 根据字段编码和字段值获取字段值名称。
	 *
	 * @param columnCode  字段编码
	 * @param columnValue 字段值
	 * @return 字段值名称
	 *
	 */
	public String getColumnValueName(final String columnCode, final String columnValue) {
		Map<String, String> mapObject = this.columnMaps.get(columnCode);
		if (mapObject != null) {
			// A value missing from a known column falls back to the value itself, e.g. "X" against
			// [M=男,F=女] returns "X".
			return mapObject.containsKey(columnValue) ? mapObject.get(columnValue).toString() : columnValue;
		} else {
			return columnValue;
		}
	}

	/**
	 * 根据字段编码和字段值名称获取字段值。
	 *
	 * @param columnCode      字段编码
	 * @param columnValueName 字段值名称
	 * @return 字段值
	 * 
	 */
	public String getColumnValue(final String columnCode, final String columnValueName) {

		String result = null;

		Map<String, String> mapObject = this.columnMaps.get(columnCode);
		if (mapObject != null) {
			// Reverse lookup is a linear scan, and the first entry whose name matches wins when
			// several values share a name.
			Iterator<?> iterator = mapObject.entrySet().iterator();

			while (iterator.hasNext()) {

				// The cast is unchecked because the iterator is declared as Iterator<?>.
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();

				if (Objects.equals(columnValueName, entry.getValue())) {
					result = entry.getKey();
					break;
				}
			}

		}

		return result != null ? result : columnValueName;
	}

	/**
	 * 根据字段编码获取该字段表示的字符串。<br>
	 * 如该字段编码为正常定义的字段，则返回字段名称和字段值的组合表示，形如：[M=男,F=女]；<br>
	 * 如该字段编码非常用的字段，不在管理的代码中，则返回空字符串。<br>
	 *
	 * @param columnCode 字段编码
	 * @return 该字段的字符串表示
	 *
	 */
	public String getColumnValueDesc(final String columnCode) {

		Map<String, String> mapData = columnMaps.get(columnCode);
		if (mapData == null) {
			return "";
		}

		StringBuilder sBuilder = new StringBuilder();

		sBuilder.append("[");

		mapData.forEach((key, value) -> {
			sBuilder.append(key + "=" + value + ",");
		});

		String endStr = sBuilder.toString();
		// Drops the trailing comma, e.g. {M=男,F=女} builds "[M=男,F=女," and becomes "[M=男,F=女]".
		endStr = endStr.substring(0, endStr.length() - 1);
		endStr = endStr + "]";

		return endStr;
	}

	/**
	 * 添加字段代码.
	 *
	 * @param columnCode        字段编码
	 * @param columnValue       字段值
	 * @param columnValueName   字段值名称
	 *
	 */
	public void add(final String columnCode,
					final String columnValue, final String columnValueName) {

		String sCode = columnCode.toLowerCase();
		Map<String, String> mapObject = this.columnMaps.get(sCode);

		if (mapObject == null) {
			mapObject = new LinkedHashMap<String, String>();
			this.columnMaps.put(sCode, mapObject);
		}

		// Adding an existing value replaces its name but keeps its original position.
		mapObject.put(columnValue, columnValueName);
	}
}
