package com.renvevex.ims.fa.core.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowFilter;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * 数据表对象
 *
 */
public class DataTable implements Iterable<DataRowImpl> {
	public final static String COLUMNS_NODE_NAME = "columns";
	public final static String ROWS_NODE_NAME = "rows";

	@JsonProperty
	private final List<DataRowImpl> rows = new ArrayList<DataRowImpl>();

	@JsonProperty
	private final Collection<ColumnAttribute> columns = new ArrayList<ColumnAttribute>();

	@JsonProperty
	private final Params ext = Params.create();

	/**
	 * -1 marks paging values that no setter has supplied. The same holds for pageSize, totalPage
	 * and totalSize.
	 */
	private long pageNo = -1;

	private long pageSize = -1;

	private long totalPage = -1;

	private long totalSize = -1;

	/**
	 * The fields with NON_NULL are left out of the JSON while they are null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String menuCode = null;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String autoIncColumnCode = null;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer autoIncBaseNum = null;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String[] parallelTables = null;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String checkOrgAuthority;// 组织权限字段

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String tableName;// 表名

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String[] updateWhereColumns = null;

	/**
	 * Defaults to "n" until setMoreRecords is called.
	 */
	private String moreRecords = "n";

	/**
	 * 获取对象数量
	 *
	 * @return 对象数量
	 */
	public int size() {
		return rows.size();
	}

	/**
	 * 数据表判断的数据是否为空
	 *
	 * @return 判断是否为空
	 */
	@JsonIgnore
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/**
	 * 数据表判断的数据是否非空
	 *
	 * @return 判断是否非空
	 */
	@JsonIgnore
	public boolean isNotEmpty() {
		return !rows.isEmpty();
	}

	/**
	 * 清空
	 *
	 */
	public void clear() {
		// Drops rows and column attributes only. The ext params, paging values, table name and
		// other settings are kept.
		rows.clear();
		columns.clear();
	}

	/**
	 * 清空所有的数据行
	 *
	 */
	public void clearRows() {
		rows.clear();
	}

	/**
	 * 添加数据表的一行数据
	 *
	 * @param row 添加的数据表中的一行数据
	 */
	public boolean add(final DataRow row) {
		return this.rows.add((DataRowImpl) row);
	}

	/**
	 * 添加数据表的所有数据
	 *
	 * @param rows 添加的数据表的所有数据
	 */
	public void addRows(final Collection<? extends DataRow> rows) {
		for (DataRow row : rows) {
			this.rows.add((DataRowImpl) row);
		}
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param index 获取的位置
	 */
	public DataRow get(final int index) {
		return this.rows.get(index);
	}

	/**
	 * 获取数据表的数据(同 get)
	 *
	 * @param index 获取的位置
	 */
	public DataRow getRow(final int index) {
		return this.get(index);
	}

	/**
	 * 数据表的行数(同 size)
	 */
	@JsonIgnore
	public int getRowCount() {
		return this.size();
	}

	/**
	 * 移除数据表的数据
	 *
	 * @param index 移除的位置
	 */
	public DataRow remove(final int index) {
		return this.rows.remove(index);
	}

	/**
	 * 移除数据表的数据
	 *
	 * @param row 移除的行
	 */
	public boolean remove(final DataRow row) {
		// Removes the first row equal to the argument. It returns false when there is none.
		return this.rows.remove(row);
	}

	/**
	 * 移除数据表的数据
	 *
	 * @param dataRows 移除的行
	 */
	public boolean remove(final DataRow... dataRows) {
		// Every given row is tried, even after a miss. The result is true only if all were found,
		// and an empty argument list gives true.
		boolean result = true;
		for (DataRow dataRow: dataRows) {
			boolean success = this.remove(dataRow);
			result = result && success;
		}
		return result;
	}

	public boolean remove(final Collection<? extends DataRow> dataRows) {
		// Unlike the varargs form, an empty collection returns false.
		boolean result = dataRows.isEmpty() ? false : true;
		for (DataRow dataRow: dataRows) {
			boolean success = this.remove(dataRow);
			result = result && success;
		}
		return result;
	}

	/**
	 * 遍历数据表
	 *
	 * @param action 遍历数据表的接口
	 */
	public void forEach(final Consumer<? super DataRowImpl> action) {
		this.rows.forEach(action);
	}

	/**
	 * 获取数据表的列属性
	 *
	 * @return 列属性集合
	 */
	@JsonIgnore
	public Collection<ColumnAttribute> getColumns() {
		// Returns the live collection, so changes to it change this table's columns.
		return columns;
	}

	/**
	 * 获取数据表的扩展信息
	 *
	 * @return 数据表的扩展信息
	 */
	@JsonIgnore
	public Params getExt() {
		return ext;
	}

	/**
	 * 获取所有row
	 *
	 * @return 数据表的数据行集合
	 */
	@JsonIgnore
	public List<DataRowImpl> getRows() {
		// Returns the live list. Adding or removing through it changes the table.
		return rows;
	}

	/**
	 * 获取当前的页数
	 *
	 * @return 当前的页数
	 */
	public long getPageNo() {
		return this.pageNo;
	}

	/**
	 * 设置当前的页数
	 *
	 * @param pageNo 设置的页数
	 */
	public void setPageNo(final long pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * 获取每一页的大小
	 *
	 * @return 页面的大小
	 */
	public long getPageSize() {
		return this.pageSize;
	}

	/**
	 * 设置每一页的大小
	 *
	 * @param pageSize 页面的大小
	 */
	public void setPageSize(final long pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 获取总共的页数
	 *
	 * @return 获取总的页数
	 */
	public long getTotalPage() {
		return this.totalPage;
	}

	/**
	 * 设置总的分页总数
	 *
	 * @param totalPage 分页总数
	 */
	public void setTotalPage(final long totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * 获取总的数据量
	 *
	 * @return 记录的总数
	 */
	public long getTotalSize() {
		return this.totalSize;
	}

	/**
	 * 设置记录的总数
	 *
	 * @param totalSize 记录的总数
	 */
	public void setTotalSize(final long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * 获取菜单编码
	 *
	 * @return 菜单的编码
	 */
	public String getMenuCode() {
		return menuCode;
	}

	/**
	 * 设置菜单的编码
	 *
	 * @param menuCode 设置的菜单编码
	 */
	public void setMenuCode(final String menuCode) {
		this.menuCode = menuCode;
	}

	/**
	 * 设置数据表的列属性
	 *
	 * @param columnAttribute 设置列的属性
	 */
	public void setColumnAttribute(final ColumnAttribute columnAttribute) {
		// An existing column of the same name has type, size and precision overwritten in place.
		// Otherwise the given object itself is stored.
		ColumnAttribute attribute = getColumnAttributeByCode(columnAttribute.getName());
		if (attribute != null) {
			attribute.setType(columnAttribute.getType());
			attribute.setSize(columnAttribute.getSize());
			attribute.setPrecision(columnAttribute.getPrecision());
		} else {
			this.columns.add(columnAttribute);
		}
	}

	/**
	 * 设置数据表的列属性集合
	 *
	 * @param columnAttributes 需要设置的数据表的列属性集合
	 */
	public void assignedColumnAttribute(final Collection<ColumnAttribute> columnAttributes) {
		try {
			for (ColumnAttribute attribute: columnAttributes) {
				// Each attribute goes through clone() before it is stored. A
				// CloneNotSupportedException becomes a SystemException, leaving the attributes
				// applied before it in place.
				this.setColumnAttribute(attribute.clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	/**
	 * 设置数据集合的列属性
	 *
	 * @param sourceDataTable 设置属性的数据集合
	 */
	public void assignedColumnAttribute(final DataTable sourceDataTable) {
		try {
			for (ColumnAttribute attribute: sourceDataTable.getColumns()) {
				this.setColumnAttribute(attribute.clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	/**
	 * 根据编码获取列属性值
	 *
	 * @param columnCode 列编码
	 */
	public ColumnAttribute getColumnAttributeByCode(final String columnCode) {
		// Both the argument and the stored names are lowercased before they are compared.
		// A null code throws NullPointerException.
		String column = columnCode.toLowerCase();
		for (ColumnAttribute columnAttribute: this.columns) {
			if (columnAttribute.getName().toLowerCase().equals(column)) {
				return columnAttribute;
			}
		}
		return null;
	}

	/**
	 * 清除列属性
	 *
	 */
	public void clearColumnAttribute() {
		this.columns.clear();
	}

	/**
	 * 获取自增值的列的编码属性
	 *
	 * @return 自增列的编码
	 */
	public String getAutoIncColumnCode() {
		return this.autoIncColumnCode;
	}

	/**
	 * 设置自增列的编码
	 *
	 * @param autoIncColumnCode 需要设置的自增列的编码
	 */
	public void setAutoIncColumnCode(final String autoIncColumnCode) {
		this.autoIncColumnCode = autoIncColumnCode;
	}

	/**
	 * 获取自增的基础值
	 *
	 * @return 自增的基础值
	 */
	public Integer getAutoIncBaseNum() {
		return autoIncBaseNum;
	}

	/**
	 * 设置自增的基础值属性
	 *
	 * @param autoIncBaseNum 自增的基础值
	 */
	public void setAutoIncBaseNum(final Integer autoIncBaseNum) {
		this.autoIncBaseNum = autoIncBaseNum;
	}

	/**
	 * 获取并行处理的表格
	 *
	 * @return 并行的表格
	 */
	public String[] getParallelTables() {
		return parallelTables;
	}

	/**
	 * 设置并行的表格
	 *
	 * @param parallelTables 并行表格的集合
	 */
	public void setParallelTables(final String[] parallelTables) {
		this.parallelTables = parallelTables;
	}

	/**
	 * 获取更新条件的列
	 *
	 * @return 更新条件的列
	 */
	public String[] getUpdateWhereColumns() {
		return updateWhereColumns;
	}

	public void setUpdateWhereColumns(final String... updateWhereColumns) {
		this.updateWhereColumns = updateWhereColumns;
	}

	/**
	 * 返回组织权限属性
	 *
	 * @return 组织权限
	 */
	public String getCheckOrgAuthority() {
		return checkOrgAuthority;
	}

	/**
	 * 设置组织权限属性
	 *
	 * @param checkOrgAuthority 组织结构权限
	 */
	public void setCheckOrgAuthority(final String checkOrgAuthority) {
		this.checkOrgAuthority = checkOrgAuthority;
	}

	/**
	 * 返回数据表的表名
	 *
	 * @return 数据表的名字
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 设置数据表表名
	 *
	 * @param tableName 数据表表名
	 */
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 获取是否有更多记录的标记
	 *
	 * @return 更多记录的标记
	 */
	public String getMoreRecords() {
		return moreRecords;
	}

	/**
	 * 设置是否有更多记录的标记
	 *
	 * @param moreRecords 更多记录的标记
	 */
	public void setMoreRecords(final String moreRecords) {
		this.moreRecords = moreRecords;
	}

	/**
	 * 获取列值匹配的子行
	 *
	 * @param columnCode 列编码
	 * @param value 值
	 */
	public Collection<DataRowImpl> subRows(final String columnCode, final Object value) {
		// Matching uses Objects.equals, so a null value matches rows whose column value is null.
		return subRows(dataRow -> Objects.equals(dataRow.getObject(columnCode), value));
	}

	/**
	 *
	 * 获取所有列值都匹配的子行
	 *
	 * @param columnCodes 列的编码
	 * @param values 列的值
	 */
	public Collection<DataRowImpl> subRows(final String[] columnCodes, final Object[] values) {
		return subRows(dataRow -> {
			// Empty columnCodes match no row. values is read in step with columnCodes and must be
			// at least as long.
			boolean isMatched = columnCodes.length > 0;
			int index = 0;
			for (String columnCode: columnCodes) {
				isMatched = isMatched && Objects.equals(dataRow.getObject(columnCode), values[index++]);
			}
			return isMatched;
		});
	}

	/**
	 * 获取数据表的子行
	 *
	 * @param dataRowFilter 数据表的数据筛选
	 */
	public Collection<DataRowImpl> subRows(final DataRowFilter dataRowFilter) {
		List<DataRowImpl> subRows = new ArrayList<>();

		this.rows.forEach(dataRow ->
			{
				// A null filter yields an empty list rather than all rows.
				if (dataRowFilter != null && dataRowFilter.accept(dataRow)) {
					subRows.add(dataRow);
				}
			});
		return subRows;
	}

	/**
	 * 返回数据的流
	 *
	 * @return 数据的流集合
	 */
	public Stream<DataRowImpl> stream() {
		return this.getRows().stream();
	}

	/**
	 * 返回行的迭代
	 *
	 * @return 数据的迭代
	 */
	public Iterator<DataRowImpl> iterator() {
		// Iterates the live list, so Iterator.remove deletes rows from this table.
		return this.getRows().iterator();
	}

	/**
	 * 合并数据
	 *
	 * @param extend 需要合并的数据
	 * @return 合并之后的数据表
	 */
	public DataTable mergeDataTable(final DataTable extend) {
		if (extend != null && extend.isNotEmpty()) {
			// The same row objects are added, so both tables share them. Columns and ext are not
			// merged. Returns this for chaining.
			this.addRows(extend.getRows());
		}
		return this;
	}
}
