/*
 * Runs a tree of query model descriptions as named-parameter SQL and returns the rows as
 * DataTables. Each public entry point first decodes base64 SQL in place. It then validates the
 * whole model tree, adds org-authority conditions and builds paged or capped SQL through the
 * conversion helper. Every main row's own column values become the parameters of each sub-model
 * query, which recurses the same way, so a row carries one nested DataTable per sub-model code.
 * Queries use the query template when one is wired and the master template otherwise, and every
 * statement is logged and passed to the tracker with its start time and outcome.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.JdbcColumnDto;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.EncryptUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 动态查询模式
 */
public class DynamicQueryModel {
	
	/** 日志 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/** 数据库查询连接 */
	@Autowired(required = false)
	@Qualifier("queryJdbcTemplate")
	private NamedParameterJdbcTemplate queryJdbcTemplate;
	
	/** 数据库连接 */
	@Autowired
	@Qualifier("masterJdbcTemplate")
	private NamedParameterJdbcTemplate maserJdbcTemplate;
	
	/** 配置工具 */
	@Autowired
	private ConfigHelper configHelper;
	
	/** 检查工具 */
	@Autowired
	private CheckHelper checkHelper;
	
	/** SQL转换工具 */
	@Autowired
	private SqlConvertHelper sqlConvertHelper;
	
	/** 参数工具 */
	@Autowired
	private ParamHelper paramHelper;
	
	/** 转换工具 */
	@Autowired
	private ConvertHelper convertHelper;
	
	/** 消息工具 */
	@Autowired
	private MessageHelper messageHelper;
	
	/** 权限工具 */
	@Autowired
	private AuthorityHelper authorityHelper;
	
	/** 导出工具 */
	@Autowired
	private ExportHelper exportHelper;
	
	/** 机构缓存工具 */
	@Autowired
	private OrgCacheHelper orgCacheHelper;
	
	/** JDBC ResultSet 功能类 */
	@Autowired
	private JdbcResultSetHelper jdbcResultSetHelper;
	
	/** sql信息跟踪逻辑 */
	@Autowired
	private SqlTrackerHelper sqlTrackerHelper;
	
	/**
	 * 查询
	 * 
	 * @param modelDesc
	 *            模型描述
	 * 
	 * @return 返回DataTable结果，和模型节点无关
	 */
	public DataTable select(final DynamicQueryModelDesc modelDesc) {
		// The SQL of the description and its direct sub-models is decoded in place first, then the
		// query runs with a fresh set of preset values (including org_power_list) as fixed
		// parameters.
		convertModelDesc(modelDesc);
		return internalSelect(modelDesc, createPreSetParams());
	}
	
	/**
	 * 执行查询，支持传入模型描述参数，但结果是DataRow的结构。<br>
	 * 关于查询：<br>
	 * 返回的数据结果中，结构是DataRow模式。
	 * 另外，查询时支持设置是否需要按机构权限进行查询。参数：checkOrgAuthority的值为y时，会获取当前用户的
	 * 机构权限列表：org_power_list
	 *
	 * @param modelDesc
	 *            模型描述
	 * 
	 * @return DataRow形式返回的结果
	 */
	public DataRow executeSelect(final DynamicQueryModelDesc modelDesc) {
		
		// The returned row is keyed by model code: the main table goes under the top model code,
		// and each direct sub-model gets one table holding all of its rows.
		DataRow dataRow = new DataRowImpl();
		
		convertModelDesc(modelDesc);
		DataTable mainTable = internalSelect(modelDesc, createPreSetParams());
		dataRow.setObject(modelDesc.getModelCode(), mainTable);
		
		// This moves each main row's nested sub-model table up to the top level and merges rows
		// across main rows. For example, two main rows with 2 and 3 detail rows give one detail
		// table of 5 rows. Only direct sub-models are moved; deeper tables stay nested inside
		// those rows.
		for (DataRow mainRow : mainTable.getRows()) {
			for (DynamicQueryModelDesc subDesc : modelDesc.getModels()) {
				String modelCode = subDesc.getModelCode();
				
				if (mainRow.exists(modelCode)) {
					DataTable subTable = mainRow.getObject(modelCode, DataTable.class);
					// The first sub-table found for a code is kept and later rows are appended to
					// it, so that code's column attributes come from the first main row that had
					// it.
					if (dataRow.exists(modelCode)) {
						dataRow.getObject(modelCode, DataTable.class).addRows(subTable.getRows());
					} else {
						dataRow.setObject(modelCode, subTable);
					}
				}
				
				// The key is removed even when it is absent, so main rows end up holding only
				// their own columns.
				mainRow.remove(modelCode);
			}
		}
		
		return dataRow;
	}
	
	/**
	 * 导出数据
	 * 
	 * @param modelDesc
	 *            模型描述
	 * @param response
	 *            响应对象
	 */
	public void export(final DynamicQueryModelDesc modelDesc, final HttpServletResponse response) {
		convertModelDesc(modelDesc);
		
		// sql已在上面解密，清空加密方式
		modelDesc.setEncryption("");
		
		// Because encryption is now empty, any later call to convertModelDesc on this description
		// leaves the already decoded SQL untouched.
		internalExport(modelDesc, response);
	}
	
	/**
	 * 内部查询方法，传入查询的参数
	 *
	 * @param modelDesc
	 *            查询模型描述
	 * @param fixedParams
	 *            查询时的固定常量参数，模型描述中的sql需要这些参数进行处理
	 * 
	 * @return 查询结果
	 */
	private DataTable internalSelect(final DynamicQueryModelDesc modelDesc, final DataRow fixedParams) {
		// 模型中内容检查
		checkModelProperty(modelDesc);
		
		// checkModelProperty runs first, so a missing model code or a non-select SQL is reported
		// before a missing selectParams.
		if (modelDesc.getSelectParams() == null) {
			throw new SystemException(messageHelper.getAsFormat("common.property.not.empty", "selectParams"));
		}
		
		SelectParams selectParams = modelDesc.getSelectParams();
		// 1. 检查查询参数
		checkHelper.checkSelectParams(selectParams);
		
		// The authority handler may add an org_code in-list condition to selectParams or replace
		// org_power_list in fixedParams. It must therefore run before fixed values are merged into
		// params and before any condition SQL is built.
		selectAuthorityHandler(modelDesc, selectParams, fixedParams);
		
		DataRow params = selectParams.getParams();
		
		if (fixedParams != null) {
			// Fixed values overwrite request parameters that have the same name, so preset entries
			// such as org_power_list always win over client input.
			fixedParams.forEach((key, value) -> params.setObject(key, value));
		}
		
		// A sort order from the request takes precedence; the model's default order is used only
		// when the request has none.
		if (StringUtils.isEmpty(selectParams.getOrderBy()) && StringUtils.isNotEmpty(modelDesc.getOrderBy())) {
			selectParams.setOrderBy(modelDesc.getOrderBy());
		}
		
		// Placeholders in the base SQL are first resolved against the merged params, then the
		// request's condition SQL for the current database type is embedded. Condition maps are
		// read from the resolved text before embedding, so they reflect only the model's own
		// declarations.
		String fBaseSql = SqlParserUtils.getSql(modelDesc.getBaseSelectSql(), params);
		String baseSql = SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType()));
		// 从模型中解析应用到列中的条件
		Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(fBaseSql);
		
		// 这里针对常用查询语句中的条件情况，对缺省的条件值设置为空
		Collection<String> sqlParams = SqlParamUtils.geParamList(baseSql);
		// Every named parameter in the final SQL must be present in the map. Missing ones are
		// bound as null, so the named-parameter template does not reject the statement for an
		// unknown name.
		for (String sqlParamCode : sqlParams) {
			if (params.notExists(sqlParamCode)) {
				params.setNull(sqlParamCode);
			}
		}
		
		DataTable result = null;
		
		Params extRow = selectParams.getExt();
		// _not_query_main_data_ is checked only for presence, and only in complete mode. In that
		// case the ext values become the single main row and only the sub-model queries run, using
		// that row as their parameter source.
		if (extRow != null && extRow.exists("_not_query_main_data_") && "complete".equals(selectParams.getSelectModel())) {
			// 查询全部数据且扩展参数中指定不查询主数据时，直接以扩展参数作为主数据，只查询子模型
			result = new DataTable();
			// Columns are derived from the ext entries, and each sub-model then adds a column
			// typed dataTable.
			result.getColumns().addAll(ColumnAttributeUtils.createAttributes(extRow));
			
			DataRowImpl addRow = new DataRowImpl();
			addRow.addAll(extRow);
			result.add(addRow);
			
			for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
				result.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
				addRow.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, extRow, selectParams, fixedParams));
			}
		} else {
			String sql = "";
			// The maximum record count is a system parameter. It caps the main query, every
			// sub-query and the unpaged SQL size.
			int maxCount = paramHelper.getInt("query_max_record_count");
			
			// A page size of 0 means no paging. The SQL is still built as one page of maxCount + 1
			// rows with the total flag on, so the database returns at most one row past the cap
			// and the row loop can detect overflow; for example, a cap of 5000 asks for 5001 rows.
			// The finally block restores both fields so the caller and the mainlist handling below
			// still see page size 0.
			if (selectParams.getPageSize() == 0) {
				String beforeIncludeTotal = selectParams.getIncludeTotal();
				int beforePageSize = selectParams.getPageSize();
				
				try {
					selectParams.setIncludeTotal("y");
					selectParams.setPageSize(maxCount + 1);
					sql = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
				} finally {
					selectParams.setIncludeTotal(beforeIncludeTotal);
					selectParams.setPageSize(beforePageSize);
				}
			} else {
				sql = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
			}
			
			logger.info(sql);
			
			Date beginTime = new Date();
			try {
				// The whole table is built inside the callback while the result set is open,
				// including one sub-query per row for each sub-model.
				result = getNamedJdbcTemplate().query(sql, params.asMap(), (ResultSet resultSet) -> {
					DataTable dataTable = new DataTable();
					
					resultSetToDataTable(resultSet, dataTable, modelDesc, selectParams, fixedParams, maxCount);
					
					return dataTable;
				});
				
				// Success and failure are tracked with the same statement and params; on failure
				// the stack text is recorded and the exception is rethrown unchanged.
				sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "",
						CoreUtils.formatMethodName("DynamicQueryModel", "internalSelect"));
			} catch (Exception ex) {
				sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex),
						CoreUtils.formatMethodName("DynamicQueryModel", "internalSelect"));
				throw ex;
			}
			
			// 4. 只有查询列表时，才处理总记录数和总页数相关的内容
			if ("mainlist".equals(selectParams.getSelectModel())) {
				// 设置当前分页大小
				result.setPageNo(selectParams.getPageNo());
				// The page size copied here is the caller's value, which was restored above, so
				// unpaged queries end up with page size 0 and skip the count.
				result.setPageSize(selectParams.getPageSize());
				
				// 不分页的逻辑，不统计总记录数
				if (result.getPageSize() > 0) {
					// The total is counted only when paging is active and includeTotal is y. For
					// example, 101 matching rows with a page size of 20 gives ceil(5.05) = 6
					// pages.
					if ("y".equals(selectParams.getIncludeTotal())) {
						// 4.1 统计当前查询条件的总记录数
						sql = sqlConvertHelper.getRowCountSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
						logger.info(sql);
						
						long totalSize = 0;
						beginTime = new Date();
						try {
							// The count runs as a second statement built from the same base SQL,
							// conditions and params as the page query.
							totalSize = getNamedJdbcTemplate().queryForObject(sql, params.asMap(), Long.TYPE);
							sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "",
									CoreUtils.formatMethodName("DynamicQueryModel", "internalSelect"));
						} catch (Exception ex) {
							sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex),
									CoreUtils.formatMethodName("DynamicQueryModel", "internalSelect"));
							throw ex;
						}
						
						result.setTotalSize(totalSize);
						// 4.2 统计总页数
						result.setTotalPage((long) Math.ceil(totalSize / (double) result.getPageSize()));
					}
				}
			}
			
			// 如果是获取元数据相关信息，则设置相关值
			if ("metadata".equals(selectParams.getSelectModel())) {
				// 是否需要检查机构的权限，传递到前端展示
				result.setCheckOrgAuthority(modelDesc.getCheckOrgAuthority());
			}
		}
		
		// The result is null only if the template callback returned nothing; every path through
		// the callback returns a table.
		return result;
	}
	
	/**
	 * 导出数据
	 * 
	 * @param modelDesc
	 *            模型描述
	 * @param response
	 *            响应对象
	 */
	public void internalExport(final DynamicQueryModelDesc modelDesc, final HttpServletResponse response) {
		// 模型中内容检查
		checkModelProperty(modelDesc);
		
		if (modelDesc.getSelectParams() == null) {
			throw new SystemException(messageHelper.getAsFormat("common.property.not.empty", "selectParams"));
		}
		
		// No query runs here. The export helper receives this instance together with the
		// description, whose SQL has already been decoded.
		if (modelDesc.getExportParams() == null) {
			throw new SystemException(messageHelper.getAsFormat("common.property.not.empty", "exportParams"));
		}
		
		// 调用导出通用逻辑
		exportHelper.export(this, modelDesc, response);
	}
	
	/**
	 * 将查询到的数据，转换成结果的DataTable形式
	 * 
	 * @param resultSet
	 *            数据库结果集
	 * @param dataTable
	 *            DataTable形式结果
	 * @param modelDesc
	 *            模型描述
	 * @param selectParams
	 *            查询参数
	 * @param fixedParams
	 *            固定参数
	 * @param maxCount
	 *            最大查询的记录数
	 * @throws SQLException
	 *             SQL异常，如果出现，则直接继续抛出
	 */
	private void resultSetToDataTable(final ResultSet resultSet, final DataTable dataTable, final DynamicQueryModelDesc modelDesc,
			final SelectParams selectParams, final DataRow fixedParams, final int maxCount) throws SQLException {
		// Column attributes come from the JDBC metadata. Each mapped column then adds an extra
		// string column sized like a name column, and createColumnMapValue fills those values for
		// each row.
		ResultSetMetaData metaData = resultSet.getMetaData();
		// 设置列属性
		ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, getDatabaseType());
		Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(selectParams, dataTable.getColumns());
		if (mapColumns != null) {
			for (String columnCode : mapColumns) {
				// 字符串类型
				ColumnAttribute tempAttribute = new ColumnAttribute(jdbcResultSetHelper.getMapColumnName(columnCode), "s");
				tempAttribute.setSize(ColumnDescDef.NAME.getSize());
				dataTable.getColumns().add(tempAttribute);
			}
		}
		
		int count = 0;
		JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
		
		// 如果是简洁列表查询时，不需要获取子节点的内容
		//     complete：完整查询，mainlist：简洁列表查询，metadata：退化成查询列相关内容
		boolean includeSub = !"mainlist".equals(selectParams.getSelectModel());
		
		// When paging, rows are read until one past the page size. For example, with a page size
		// of 20, the 21st row sets moreRecords to y and is not added. The cap check comes after
		// the page check, so it can only fire when the page size is larger than maxCount.
		if (selectParams.getPageSize() != 0) {
			// 有分页的逻辑
			while (resultSet.next()) {
				count++;
				
				if (count > selectParams.getPageSize()) {
					dataTable.setMoreRecords("y");
					break;
				}
				
				if (count > maxCount) {
					throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit", maxCount));
				}
				
				DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
				jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
				
				// Each row's own columns become the parameters of its sub-queries, so N rows and M
				// sub-models issue N × M queries at this level.
				if (includeSub) {
					for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
						dataTable.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
						row.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, row, selectParams, fixedParams));
					}
				}
				
				dataTable.add(row);
			}
		} else {
			// 无分页，但加入了一个最大记录数的拦截逻辑
			while (resultSet.next()) {
				count++;
				
				if (count > maxCount) {
					throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit", maxCount));
				}
				
				DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
				jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
				
				if (includeSub) {
					for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
						dataTable.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
						row.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, row, selectParams, fixedParams));
					}
				}
				
				dataTable.add(row);
			}
		}
		
		// If the main query returned nothing, a row with every main column bound to null still
		// drives the sub-queries, so their table structure is returned. The synthetic row holds
		// entries only when sub-models exist, so it is added only in that case.
		if (includeSub && dataTable.isEmpty()) {
			// 查询主表的数据为空，则退化成查询metaData信息
			DataRowImpl row = new DataRowImpl();
			DataRow emptyRow = DataRowImpl.create();
			// 设置null的记录
			for (int i = 1; i <= columns.length; i++) {
				// The loop counts from 1, so index i - 1 covers every metadata column exactly
				// once.
				emptyRow.setNull(columns[i - 1].getColumnCode());
			}
			
			for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
				dataTable.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
				row.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, emptyRow, selectParams, fixedParams));
			}
			
			if (!row.isEmpty()) {
				dataTable.add(row);
			}
		}
	}
	
	/**
	 * 查询子模块（递归查询），被查询到的主数据相关记录，递归查询其子结点数据结果
	 * 
	 * @param modelDesc
	 *            模块模型描述
	 * @param dataRow
	 *            主数据
	 * @param selectParams
	 *            查询参数
	 * @param fixedParams
	 *            固定参数，用于sql参数的替换
	 * @return 前端展示的查询结果
	 */
	private DataTable querySub(final DynamicQueryModelDesc modelDesc, final DataRow dataRow, final SelectParams selectParams,
			final DataRow fixedParams) {
		// Parent row values come first and fixed values are applied over them, so a fixed key
		// overrides a parent column of the same name.
		DataRow params = new DataRowImpl();
		// 合并主数据和固定数据，以用于参数替换
		params.addAll(dataRow);
		if (fixedParams != null) {
			fixedParams.forEach((key, value) -> params.setObject(key, value));
		}
		
		// 这里针对常用查询语句中的条件情况，对缺省的条件值设置为空，针对子模块
		Collection<String> sqlParams = SqlParamUtils.geParamList(modelDesc.getBaseSelectSql());
		for (String sqlParamCode : sqlParams) {
			if (params.notExists(sqlParamCode)) {
				params.setNull(sqlParamCode);
			}
		}
		
		// Placeholders are resolved against the parent row, which is how a child query is tied to
		// its parent's keys.
		String selectSql = SqlParserUtils.getSql(modelDesc.getBaseSelectSql(), params);
		
		// 只有获取metadata时，不需要执行实际查询，直接构建一个不会查询到实际的值的sql来处理，以保证
		// metaData能被正确获取到
		boolean onlyMetaData = "metadata".equals(selectParams.getSelectModel());
		
		// The always-false clause is appended to the end of the SQL, so it only parses when the
		// sub-model SQL ends inside a where clause. The query then returns no rows but still
		// yields column metadata.
		if (onlyMetaData || dataRow.isEmpty()) {
			// 如果数据为空，既无法从数据的查询结果中获取相关结构，所以，只能根据查询语句，
			// 活动相关的元数据信息
			selectSql += " and (1=2)";
		}
		
		String orderBy = modelDesc.getOrderBy();
		
		// 非元数据查询时，为子查询附加排序和最大记录数限制
		int maxCount = paramHelper.getInt("query_max_record_count");
		// Outside metadata mode, the sub-query is wrapped with its own order and a limit of
		// maxCount + 1 rows, so overflow is detected at the row just past the cap.
		if (!onlyMetaData) {
			selectSql = sqlConvertHelper.getSubSelectSql(getDatabaseType(), selectSql, orderBy, maxCount + 1);
		}
		
		logger.info(selectSql);
		
		DataTable result = null;
		
		Date beginTime = new Date();
		try {
			// 将结果集转换为DataTable，并递归查询子模型
			result = getNamedJdbcTemplate().query(selectSql, params.asMap(), (ResultSet resultSet) -> {
				DataTable dataTable = new DataTable();
				ResultSetMetaData metaData = resultSet.getMetaData();
				ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, getDatabaseType());
				Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(selectParams, dataTable.getColumns());
				if (mapColumns != null) {
					for (String columnCode : mapColumns) {
						// 字符串类型
						ColumnAttribute tempAttribute = new ColumnAttribute(jdbcResultSetHelper.getMapColumnName(columnCode),
								"s");
						tempAttribute.setSize(ColumnDescDef.NAME.getSize());
						dataTable.getColumns().add(tempAttribute);
					}
				}
				JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
				
				int count = 0;
				// Sub-queries are never paged; each row recurses into the next level of the model
				// tree, so the nesting depth follows the tree.
				while (resultSet.next()) {
					count++;
					
					if (count > maxCount) {
						throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit", maxCount));
					}
					
					DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
					jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
					
					for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
						dataTable.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
						row.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, row, selectParams, fixedParams));
					}
					// 保留当前查询结果记录
					dataTable.add(row);
				}
				
				// In metadata mode the false clause always leaves the table empty, so this
				// fallback always runs there and carries the structure down to deeper sub-models.
				if (dataTable.isEmpty() && "metadata".equals(selectParams.getSelectModel())) {
					// 需要考虑此处metadata的处理情况（第一层节点当前没有数据，需要退化到metadata的查询）
					// 查询主表的数据为空，则退化成查询metaData信息
					DataRowImpl row = new DataRowImpl();
					DataRow emptyRow = DataRowImpl.create();
					// 设置null的记录
					for (int i = 1; i <= columns.length; i++) {
						emptyRow.setNull(columns[i - 1].getColumnCode());
					}
					
					for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
						dataTable.setColumnAttribute(new ColumnAttribute(subModelDesc.getModelCode(), "dataTable"));
						row.setObject(subModelDesc.getModelCode(), querySub(subModelDesc, emptyRow, selectParams, fixedParams));
					}
					
					if (!row.isEmpty()) {
						dataTable.add(row);
					}
				}
				
				return dataTable;
			});
			
			sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "s", params.asMap(), "",
					CoreUtils.formatMethodName("DynamicQueryModel", "querySub"));
		} catch (Exception ex) {
			sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex),
					CoreUtils.formatMethodName("DynamicQueryModel", "querySub"));
			throw ex;
		}
		
		return result;
	}
	
	/**
	 * 查询的权限处理逻辑
	 * 
	 * @param modelDesc
	 *            查询模型描述
	 * @param selectParams
	 *            查询参数
	 * @param fixedParams
	 *            固定参数
	 */
	protected void selectAuthorityHandler(final DynamicQueryModelDesc modelDesc, final SelectParams selectParams,
			final DataRow fixedParams) {
		// Only the value y enables the check; the getter returns n when the flag is unset.
		if ("y".equals(modelDesc.getCheckOrgAuthority())) {
			// 需要检查机构权限
			Collection<String> orgPowerList = authorityHelper.getWhereOrgList("select");
			
			Collection<String> sqlParams = SqlParamUtils.geParamList(modelDesc.getBaseSelectSql());
			// If the base SQL uses :org_power_list itself, the authority list replaces the preset
			// org cache list in fixedParams and no condition is added.
			if (sqlParams.stream().anyMatch(x -> "org_power_list".equals(x))) {
				// 如果包含固定参数org_power_list，则无需在下面的代码对org_code进行处理
				fixedParams.setObject("org_power_list", orgPowerList);
			} else {
				// 需要机构权限检查的，在查询条件中添加 org_code in (机构权限列表) 的条件
				String columnCode = "org_code";
				
				// 检查查询的条件中，是否含有org_code的定义
				Collection<ConditionDto> conditions = selectParams.getConditionDto("org_code");
				
				// 根据sql中的定义，org_code是否被声明
				// 获取当前所有sql中的条件定义信息
				Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(modelDesc.getBaseSelectSql());
				// 如果映射中没有org_code的定义，则查询条件中不应该解析conditions中有org_code的内容
				boolean isMatch = conditionMapList.stream()
						.anyMatch(conditionMapDto -> StringUtils.equalsIgnoreCase(conditionMapDto.getColumnCode(), "org_code"));
				
				ConditionGroup conditionGroup = null;
				
				// A new condition group is used when the request has no org_code condition, or
				// when the SQL does not map org_code. Otherwise the in-list is ANDed into the
				// group of one existing org_code condition, so it also restricts that condition.
				if (conditions.isEmpty() || !isMatch) {
					// 如果查询的参数中没有org_code，则添加org_code的查询条件，（默认情况下，如果映射中没有，则使用下面的逻辑）
					conditionGroup = selectParams.add();
				} else {
					// 如果发现org_code的条件，则直接使用第一个条件的分组即可
					conditionGroup = CoreUtils.getAnyOne(conditions).getGroup();
				}
				
				conditionGroup.add("and", columnCode, "in", orgPowerList);
			}
		}
	}
	
	/**
	 * 获取查询数据库的连接对象，优先使用查询库连接
	 * 
	 * @return 数据库连接对象
	 */
	private NamedParameterJdbcTemplate getNamedJdbcTemplate() {
		// The query template is optional, so reads fall back to the master template when it is not
		// wired.
		return queryJdbcTemplate != null ? queryJdbcTemplate : maserJdbcTemplate;
	}
	
	/**
	 * 从配置中获取当前数据库类型
	 * 
	 * @return 当前数据库类型
	 */
	private DatabaseType getDatabaseType() {
		return configHelper.getDatabaseType();
	}
	
	/**
	 * 将模型中的数据，转换为统一的格式，如加密的转原文
	 * 
	 * @param modelDesc
	 *            模型数据
	 */
	private void convertModelDesc(final DynamicQueryModelDesc modelDesc) {
		// A null encryption is treated as empty, and only the base64 marker triggers decoding.
		// Only the top level and its direct sub-models are decoded, not deeper levels.
		String encryption = modelDesc.getEncryption() != null ? modelDesc.getEncryption() : "";
		if (DynamicQueryModelDesc.ENCRYPTION_BASE64.equals(encryption)) {
			if (StringUtils.isNotEmpty(modelDesc.getBaseSelectSql())) {
				modelDesc.setBaseSelectSql(EncryptUtils.decryptWithBase64(modelDesc.getBaseSelectSql()));
			}
			if (modelDesc.getModels() != null) {
				for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
					if (StringUtils.isNotEmpty(subModelDesc.getBaseSelectSql())) {
						subModelDesc.setBaseSelectSql(EncryptUtils.decryptWithBase64(subModelDesc.getBaseSelectSql()));
					}
				}
			}
		}
	}
	
	/**
	 * 创建预先存在的内容值
	 * 
	 * @return DataRow的预设值对象
	 */
	private DataRow createPreSetParams() {
		// The preset values come from the check helper, plus org_power_list from the org cache.
		// The authority handler may replace org_power_list with the user's authority list.
		DataRow result = DataRowImpl.create();
		checkHelper.initialPreSetParams(result);
		result.setObject("org_power_list", orgCacheHelper.getOrgList());
		return result;
	}
	
	/**
	 * 检查模型属性
	 * 
	 * @param modelDesc
	 *            模型描述
	 */
	private void checkModelProperty(final DynamicQueryModelDesc modelDesc) {
		// 检查模型代码
		if (StringUtils.isEmpty(modelDesc.getModelCode())) {
			throw new SystemException(messageHelper.getAsFormat("common.property.not.empty", "modelCode"));
		}
		
		// 检查sql
		if (StringUtils.isEmpty(modelDesc.getBaseSelectSql())) {
			throw new SystemException(messageHelper.getAsFormat("common.property.not.empty", "sql"));
		}
		
		// Each level must be a select statement; a failure reports the offending SQL in the
		// message.
		if (!SqlParserUtils.isSelect(modelDesc.getBaseSelectSql())) {
			throw new SystemException(messageHelper.getAsFormat("common.ui.base.select.incorrect", modelDesc.getBaseSelectSql()));
		}
		
		boolean hasSubModels = !modelDesc.getModels().isEmpty();
		// 检查子模型
		if (hasSubModels) {
			for (DynamicQueryModelDesc subModelDesc : modelDesc.getModels()) {
				// Validation recurses through every level, so one bad node anywhere rejects the
				// whole query.
				checkModelProperty(subModelDesc);
			}
		}
	}
	
}
