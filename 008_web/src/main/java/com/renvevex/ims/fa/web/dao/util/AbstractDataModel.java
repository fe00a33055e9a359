/*
 * Base for web data models that answer POST select and export requests against one table through
 * Spring's NamedParameterJdbcTemplate. A select request flows through internalSelect: parameter
 * checks, organisation permission conditions, subclass and interceptor before-hooks, then either a
 * single paged query for one child model or a main query whose rows resultSetToDataTable builds,
 * calling querySub recursively to attach each child model's rows as nested tables. Preset
 * parameters from createPreSetParams overwrite request parameters of the same name before any SQL
 * runs, every statement is logged and recorded through sqlTrackerHelper, and after-hooks run last.
 * The setters for base SQL, auto-code columns, authority flag and organisation column throw
 * SystemException once a value is already held; base SQL accepts the same text again.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.JdbcColumnDto;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class AbstractDataModel extends AbstractModel {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name; every generated select
	 * and count statement is written here at info level before it runs.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 当前locale code标志字符串
	 */
	public static final String PRESET_CURRENT_LOCALE_CODE = "current_locale_code";

	/**
	 * 默认locale code标志字符串
	 */
	public static final String PRESET_DEFAULT_LOCALE_CODE = "default_locale_code";

	/**
	 * 当前用户编码标志字符串
	 */
	public static final String PRESET_CURRENT_USER_CODE = "current_user_code";

	/**
	 * 当前系统日期时间标志字符串
	 */
	public static final String PRESET_CURRENT_DATE_TIME = "current_date_time";

	/**
	 * 可用系统标志字符串
	 */
	public static final String PRESET_AVAILABLE_SYSTEMS = "available_systems";

	/**
	 * Stays null until setAutoCodeColumns is called. resultSetToDataTable marks each listed column
	 * that appears in the main result with autoCode "y"; child tables built by querySub are not
	 * marked.
	 */
	private String[] autoCodeColumns = null;

	/**
	 * 是否检查权限控制
	 */
	private String checkOrgAuthority;

	/**
	 * 组织编码列
	 */
	private String orgCodeColumn;

	/**
	 * 文档字段编码
	 */
	private String docColumnCode;

	/**
	 * Holds the SQL set through setBaseSelectSql; when it is empty, getBaseSelectSql builds
	 * "select * from" plus the table name instead.
	 */
	private String baseSelectSql;

	/**
	 * Every query and row count in this class runs through this template, with named parameters
	 * taken from a DataRow's asMap().
	 */
	protected abstract NamedParameterJdbcTemplate getNamedJdbcTemplate();

	/**
	 * 获取数据库类型
	 * @return 数据库类型
	 */
	protected abstract DatabaseType getDatabaseType();

	/**
	 * Runs the full select pipeline. The order matters: selectAuthorityHandler adds its permission
	 * condition first, so beforeSelect and the interceptor already see it, and the global_id
	 * ordering and fixed-parameter merge follow the hooks, so a hook's changes to order-by or
	 * params are kept. The result comes from one of three paths: a paged child-model query, a
	 * single synthetic row built from the ext parameters, or the main-table query.
	 */
	protected DataTable internalSelect(SelectParams selectParams, DataRow fixedParams) {
		checkHelper.checkSelectParams(selectParams);
		selectAuthorityHandler(selectParams, fixedParams);
		beforeSelect(selectParams, fixedParams);
		// The interceptor is optional and is null when no bean exists, so every call to it is
		// guarded; CoreUtils.checkCustomInterfaceCall wraps the custom call.
		if (webDataModelIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.beforeSelect(this, selectParams, fixedParams);
			});
		}
        // 对于分页处理，单独处理
        if(selectParams.getPageSize() > 0) {
        	// 需要考虑重复排序问题，如果已经包含了，就不再重复添加
            if(StringUtils.isNotEmpty(selectParams.getOrderBy())) {
            	// Compares whole comma-separated entries exactly: "name" becomes "name,global_id",
            	// while "name,global_id" is left as it is. global_id becomes the last sort key, so
            	// rows with equal values in the other sort columns keep one defined order from one
            	// page to the next.
            	String[] orderColumns = selectParams.getOrderBy().split(",");
            	if(!ArrayUtils.contains(orderColumns, "global_id")) {
                    selectParams.setOrderBy(selectParams.getOrderBy() + "," + "global_id");
            	}
            } else {
                selectParams.setOrderBy("global_id");
            }
        }
		// Request parameters are updated in place. Fixed parameters overwrite entries with the
		// same key, so a client cannot replace a preset value such as current_user_code by sending
		// its own.
		DataRow params = selectParams.getParams();
		if(fixedParams != null) {
			fixedParams.forEach((key, value) -> {
				params.setObject(key, value);
			});
		}
		DataTable result = null;
		String modelCode = selectParams.getModelCode();
		AbstractModel subModel = StringUtils.isNotEmpty(modelCode) ? getModel(modelCode) : null;
		// The child-page path is taken only when modelCode names a registered child model and that
		// model has a PageConfig with a page size above zero. In that case only the child's rows
		// are queried, and the main table is skipped.
		boolean subPage = subModel != null && selectParams.getPageConfig(modelCode) != null
				&& selectParams.getPageConfig(modelCode).getPageSize() > 0;
		if(subPage) { // 分页
			PageConfig pageConfig = selectParams.getPageConfig(modelCode);
			if(fixedParams != null) {
				fixedParams.forEach((key, value) -> {
					// The child query is built and bound from the parent row in the PageConfig, so
					// the preset values are copied into that row as well as into the request
					// params.
					pageConfig.getParentRow().setObject(key, value);
				});
			}
			// The child model's base SQL is produced through the event object, which lets the
			// interceptor take part, and SqlParserUtils.getSql then resolves it against the parent
			// row.
			String baseSql = SqlParserUtils.getSql(subModel.getBaseSelectSql(new BaseSelectSqlEventObject(
					subModel, this.webDataModelIntercept, selectParams, pageConfig.getParentRow(),
							pageConfig.getParentRow())), pageConfig.getParentRow());
            String sql = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, pageConfig);
            logger.info(sql);
            Date beginTime = new Date();
            try {
                result = getNamedJdbcTemplate().query(sql, pageConfig.getParentRow().asMap(), resultSet -> {
                    DataTable dataTable = new DataTable();
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, getDatabaseType());
                    Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(selectParams,
                            dataTable.getColumns());
                    if (mapColumns != null) {
                        for (String columnCode : mapColumns) {
                            ColumnAttribute tempAttribute = new ColumnAttribute(
                                    jdbcResultSetHelper.getMapColumnName(columnCode), "s");
                            tempAttribute.setSize(ColumnDescDef.NAME.getSize());
                            dataTable.getColumns().add(tempAttribute);
                        }
                    }
                    JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);

                    int limitCount = paramHelper.getInt("query_max_record_count");
                    // v is true when there is no page limit or when a total is requested. In that
                    // case the loop does not stop at the page size. Example: page size 10 with
                    // includeTotal "n" gives v false, and the 11th row sets moreRecords "y" and
                    // ends the read.
                    boolean v = pageConfig.getPageSize() <= 0 || "y".equals(pageConfig.getIncludeTotal());
                    int count = 0;
                    while (resultSet.next()) {
                        count++;
                        if (!v && count > pageConfig.getPageSize()) {
                            dataTable.setMoreRecords("y");
                            break;
                        }
                        // Independent of paging, reading more than query_max_record_count rows
                        // aborts the whole select with the localized overflow message.
                        if (count > limitCount) {
                            throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit",
                                    new Object[] {limitCount}));
                        }
                        DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
                        jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
                        dataTable.add(row);
                    }
                    return dataTable;
                });
                // Status "s" records a success. On failure, status "e" with the stack text is
                // recorded and the original exception is rethrown, so callers still receive it.
                sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", pageConfig.getParentRow().asMap(), "",
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
            } catch(Exception ex) {
                sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", pageConfig.getParentRow().asMap(),
                        CoreUtils.throwableToStrackMsg(ex),
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
                throw ex;
            }
            result.setTableName(subModel.getTableName());
            result.setPageNo(pageConfig.getPageNo());
            result.setPageSize(pageConfig.getPageSize());
            // The row count runs as a separate statement only when a total is requested for a
            // positive page size. Example: 45 rows with page size 20 give totalPage = ceil(45 /
            // 20) = 3.
            if(result.getPageSize() > 0 && "y".equals(pageConfig.getIncludeTotal())) {
                sql = sqlConvertHelper.getRowCountSql(getDatabaseType(), baseSql, pageConfig);
                logger.info(sql);
                beginTime = new Date();
                long totalSize = 0;
                try{
                	totalSize = getNamedJdbcTemplate().queryForObject(sql, pageConfig.getParentRow().asMap(), long.class);
                    sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", pageConfig.getParentRow().asMap(), "",
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
                } catch (Exception ex) {
                    sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", pageConfig.getParentRow().asMap(),
                            CoreUtils.throwableToStrackMsg(ex),
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
                    throw ex;
                }
                result.setTotalSize(totalSize);
                result.setTotalPage((long) Math.ceil((double) result.getTotalSize() / result.getPageSize()));
            }
		} else { // 不分页
	        Params extRow = selectParams.getExt();
	        // When ext carries the "_not_query_main_data_" key and the mode is "complete", the
	        // main table is not queried at all. The ext values become the single main row, and
	        // each child model is queried with that row as its parent.
	        if(extRow != null && extRow.exists("_not_query_main_data_")
	        		&& "complete".equals(selectParams.getSelectModel())) {
	        	// 主模型没有关键字的情况下，把直接把从模型查询后添加到主模型
	            result = new DataTable();
	            result.getColumns().addAll(ColumnAttributeUtils.createAttributes(extRow));
	            DataRowImpl addRow = new DataRowImpl();
	            addRow.addAll(extRow);
	            result.add(addRow);
	            for(AbstractModel subM : getModels()) {
	                // Each child model code becomes a column of type "dataTable", and its value in
	                // the row is the nested table that querySub returns.
	                result.setColumnAttribute(new ColumnAttribute(subM.getModelCode(), "dataTable"));
	                addRow.setObject(subM.getModelCode(), querySub(subM, extRow, selectParams, fixedParams));
	            }
	        } else {
                String fBaseSql = SqlParserUtils.getSql(getBaseSelectSql(new BaseSelectSqlEventObject(
                		this, this.webDataModelIntercept, selectParams, null, params)), params);
				// fBaseSql is the resolved base SQL, and the request's condition SQL for this
				// database type is merged into it. Condition maps are read from fBaseSql before
				// merging, so they reflect only the base statement.
				String baseSql = SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType()));
				Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(fBaseSql);
	            String sql = "";
	            int maxCount = paramHelper.getInt("query_max_record_count");
	            // With page size 0, the SQL is generated as if the page size were maxCount + 1
	            // with a total requested, so the database returns at most one row more than
	            // allowed. The finally block restores both fields, so the caller's SelectParams
	            // are unchanged even if SQL generation throws. Example: with a maximum of 1000, at
	            // most 1001 rows come back, and the 1001st triggers the overflow error in
	            // resultSetToDataTable.
	            if(selectParams.getPageSize() == 0) { // 不分页时，按最大记录数加一限制查询，超过最大值则报错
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
		            result = getNamedJdbcTemplate().query(sql, params.asMap(), resultSet -> {
		                DataTable dataTable = new DataTable();
		                // resultSetToDataTable receives the same maxCount used to size the query,
		                // so the row limit and the overflow check agree.
		                resultSetToDataTable(resultSet, dataTable, selectParams, fixedParams, maxCount);
		                return dataTable;
		            });
                    sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "",
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
                } catch(Exception ex) {
                    sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(),
                            CoreUtils.throwableToStrackMsg(ex),
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
                    throw ex;
                }
	            result.setTableName(getTableName());
	            // Paging figures and the total are reported only in "mainlist" mode. Other modes
	            // return the rows without page number, page size or total.
	            if("mainlist".equals(selectParams.getSelectModel())) {
		            result.setPageNo(selectParams.getPageNo());
		            result.setPageSize(selectParams.getPageSize());
		            if(result.getPageSize() > 0 && "y".equals(selectParams.getIncludeTotal())) {
	                    sql = sqlConvertHelper.getRowCountSql(getDatabaseType(), baseSql, selectParams,
	                            conditionMapList);
	                    logger.info(sql);
	                    long totalSize = 0;
	                    beginTime = new Date();
	                    try {
	                        totalSize = getNamedJdbcTemplate().queryForObject(sql, params.asMap(), long.class);
	                        sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "",
	                                CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
	                    } catch(Exception ex) {
	                        sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(),
	                                CoreUtils.throwableToStrackMsg(ex),
	                                CoreUtils.formatMethodName(this.getClass().getSimpleName(), "internalSelect"));
	                        throw ex;
	                    }
		            	result.setTotalSize(totalSize);
		                result.setTotalPage((long) Math.ceil((double) result.getTotalSize() / result.getPageSize()));
		            }
	            }
	        }

			// In "metadata" mode the table also carries the model's editing configuration: a
			// cloned parallel-table array, the update-where columns, the effective authority flag,
			// and per-column defaults from getDefaultValues. These defaults are applied after the
			// ones set in resultSetToDataTable, so they take precedence.
			if("metadata".equals(selectParams.getSelectModel())) {
				if(getParallelTables() != null) {
					result.setParallelTables(getParallelTables().clone());
				}
				if(getUpdateWhereColumns() != null) {
					result.setUpdateWhereColumns(getUpdateWhereColumns());
				}
				// 把默认查询权限控制的信息数据传送到前台
				result.setCheckOrgAuthority(getCheckOrgAuthority());
				ModelDto modelDto = modelCacheHelper.getModel(getTableName());
				DataRow defValues = getDefaultValues(webDataModelIntercept, modelDto);
				if(defValues.isEmpty() == false) {
					result.getColumns().forEach(columnAttribute -> {
						if(defValues.exists(columnAttribute.getName())) {
							columnAttribute.setDefaultValue(defValues.getObject(columnAttribute.getName()));
						}
					});
				}
			}
		}

		// The subclass hook runs before the interceptor. The interceptor gets the table through a
		// ValueWrapper, and the reference returned here is the same result object.
		afterSelect(selectParams, fixedParams, result);
		if(webDataModelIntercept != null) {
			// The lambda passed to checkCustomInterfaceCall reads the table through this final
			// wrapper rather than through the local result variable.
			ValueWrapper<DataTable> dataTableObject = new ValueWrapper<>(result);
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.afterSelect(this, selectParams, fixedParams, dataTableObject.get());
			});
		}
		return result;
	}

	/**
	 * These empty hooks are extension points. The export pair runs around exportHelper.export, the
	 * select pair around the whole of internalSelect, and the sub pair around each querySub
	 * statement, receiving the merged child parameters.
	 */
	protected void beforeExport(final DataRow exportParams, final HttpServletResponse response) {}

	protected void afterExport(final DataRow exportParams) {}

	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
	}

	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
	}

	protected void subBeforeSelect(AbstractModel model, DataRow params) {
	}

	protected void subAfterSelect(AbstractModel model, DataRow params, DataTable dataTable) {
	}

	/**
	 * 查询权限控制处理
	 * <p>执行有权限的组织查询</p>
	 * @param selectParams 查询参数
	 * @param fixedParams 固定SQL参数
	 */
	protected void selectAuthorityHandler(SelectParams selectParams, final DataRow fixedParams) {
		// getCheckOrgAuthority returns "y" when the flag was never set, so permission filtering is
		// on by default. It applies only when the model's cached column list contains the
		// organisation column.
		if("y".equals(this.getCheckOrgAuthority())) {
			// 首先检查是否包含组织字段
			ModelDto modelDto = modelCacheHelper.getModel(this.getTableName());
			if(modelDto.getColumn(getOrgCodeColumn()) != null) {
				// 获取允许查询的组织列表
				Collection<String> orgPowerList = authorityHelper.getWhereOrgList("select");
				// 检查是否包含了组织条件
				ConditionGroup conditionGroup = null;
                // The permission condition is placed on the column returned by getOrgCodeColumn.
                String columnCode = getOrgCodeColumn();
				// The permission condition is merged into an existing group only when both checks
				// hold: the request already filters the organisation column, and the base SQL maps
				// that column. Otherwise a new group is added, and SelectParams combines it with
				// the request's own conditions.
				Collection<ConditionDto> conditions = selectParams.getConditionDto(columnCode);
                Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(this.getBaseSelectSql());
                boolean isMatch = conditionMapList.stream().anyMatch(conditionMapDto ->
                        StringUtils.equalsIgnoreCase(conditionMapDto.getColumnCode(), columnCode));
				// If the request already has an organization column condition and the base SQL maps that column,
				// the permission list joins that condition's group with "and". Otherwise it goes
				// into a new group added to selectParams.
				if(!conditions.isEmpty() && isMatch) {
					// Any one of the existing conditions on the column supplies the group, so the
					// "in" list joins that group's filters with "and".
					ConditionDto conditionDto = CoreUtils.getAnyOne(conditions);
					conditionGroup = conditionDto.getGroup();
				} else {
					conditionGroup = selectParams.add();
				}
                // The allowed organisation list for "select" is attached as a single "in"
                // condition on the organisation column.
                conditionGroup.add("and", columnCode, "in", orgPowerList);
			}
		}
	}

	/**
	 * 初始化预置参数
	 * @return 预置参数
	 */
	protected DataRow createPreSetParams() {
		// checkHelper fills the standard preset values first. Available systems are added only
		// when that step did not already supply them.
		DataRow result = DataRowImpl.create();
		checkHelper.initialPreSetParams(result);
		if(result.notExists(PRESET_AVAILABLE_SYSTEMS)) {
			result.setObject(PRESET_AVAILABLE_SYSTEMS, grantHelper.availableSystems());
		}
		return result;
	}

	/**
	 * Builds column attributes and rows for the main query. In every mode except "mainlist", it
	 * runs one querySub call per child model for every row, so the number of child statements
	 * grows with the row count.
	 */
	private void resultSetToDataTable(ResultSet resultSet, DataTable dataTable, SelectParams selectParams,
			DataRow fixedParams, int maxCount) throws SQLException {
	    ResultSetMetaData metaData = resultSet.getMetaData();
	    Collection<ColumnAttribute> columnAttributes = ColumnAttributeUtils.createAttributes(
	            metaData, getDatabaseType());
	    Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(
	            selectParams, columnAttributes);
	    // Mapped name columns are extra string columns, sized like name columns, whose values
	    // createColumnMapValue fills for each row.
	    if(mapColumns != null) {
	        for(String columnCode : mapColumns) {
	            ColumnAttribute tempAttribute = new ColumnAttribute(
	                    jdbcResultSetHelper.getMapColumnName(columnCode), "s");
	            tempAttribute.setSize(ColumnDescDef.NAME.getSize());
	            columnAttributes.add(tempAttribute);
	        }
	    }
	    // 处理int类型字段的默认值为0
		for(ColumnAttribute attribute : columnAttributes) {
			// Integer, numeric and long columns get default 0 unless their size equals the STAT
			// size.
			if(("i".equals(attribute.getType())
				|| "n".equals(attribute.getType())
				|| "li".equals(attribute.getType()))
				&& attribute.getSize() != ColumnDescDef.STAT.getSize()) {
				attribute.setDefaultValue(0);
			}
			// In metadata mode, an org_code column defaults to the user's default organisation for
			// "add", when there is one.
			if("org_code".equals(attribute.getName())
					&& "metadata".equals(selectParams.getSelectModel())) {
				String orgCode = authorityHelper.getDefOrgCode("add");
				if(StringUtils.isNotEmpty(orgCode)) {
					attribute.setDefaultValue(orgCode);
				}
			}
			dataTable.getColumns().add(attribute);
		}
		// 自动编码处理
		if(this.getAutoCodeColumns() != null && getAutoCodeColumns().length >= 1) {
			for(String autoColumnCode : this.getAutoCodeColumns()) {
				ColumnAttribute columnAttribute = dataTable.getColumnAttributeByCode(autoColumnCode);
				if(columnAttribute != null) {
				  columnAttribute.setAutoCode("y");
				}
			}
		}
		JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
		boolean includeSub = !"mainlist".equals(selectParams.getSelectModel());
		// With a positive page size, a row beyond the page size sets moreRecords "y" and stops
		// reading. Example: with page size 20, the 21st row ends the loop. The maxCount check
		// still guards very large page sizes.
		if(selectParams.getPageSize() != 0) {
		    int count = 0;
		    while(resultSet.next()) {
		        count++;
		        if(count > selectParams.getPageSize()) {
		            dataTable.setMoreRecords("y");
		            break;
		        }
		        if(count > maxCount) {
		            throw new SystemException(messageHelper.getAsFormat(
		                    "common.query.overflow.limit", new Object[] {maxCount}));
		        }
		        DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
	            jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
	            if(includeSub) {
	                for(AbstractModel subModel : getModels()) {
	                    dataTable.setColumnAttribute(new ColumnAttribute(subModel.getModelCode(), "dataTable"));
	                    row.setObject(subModel.getModelCode(), querySub(subModel, row, selectParams, fixedParams));
	                }
	            }
	            dataTable.add(row);
		    }
		} else {
		    // The unpaged path has no page stop, and only the maxCount check limits it, matching
		    // the maxCount + 1 SQL limit chosen in internalSelect.
		    int count = 0;
	        while(resultSet.next()) {
	            if(++count > maxCount) {
	                throw new SystemException(messageHelper.getAsFormat(
	                        "common.query.overflow.limit", new Object[] {maxCount}));
	            }
	            DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
	            jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
	            if(includeSub) {
	                for(AbstractModel subModel : getModels()) {
	                    dataTable.setColumnAttribute(new ColumnAttribute(subModel.getModelCode(), "dataTable"));
	                    row.setObject(subModel.getModelCode(), querySub(subModel, row, selectParams, fixedParams));
	                }
	            }
	            dataTable.add(row);
		    }
		}
		// When no main row exists, the child models are still queried using a row whose every
		// result column is null, so their column structure reaches the client. The row is kept
		// only if it received at least one child table, which happens whenever the model has child
		// models.
		if(includeSub && dataTable.isEmpty()) {
		    DataRowImpl row = new DataRowImpl();
		    DataRow emptyRow = DataRowImpl.create();
            for(int i = 1; i <= columns.length; i++) { // 为所有字段赋空值
                emptyRow.setNull(columns[i - 1].getColumnCode());
            }
		    for(AbstractModel subModel : getModels()) {
                dataTable.setColumnAttribute(new ColumnAttribute(subModel.getModelCode(), "dataTable"));
                row.setObject(subModel.getModelCode(), querySub(subModel, emptyRow, selectParams, fixedParams));
		    }
		    if(!row.isEmpty()) {
		        dataTable.add(row);
		    }
		}
	}

	/**
	 * Queries one child model for one parent row. Parameters are a copy of the parent row with
	 * fixed parameters overwriting matching keys, so the parent row itself is not changed. Paging
	 * applies only in "complete" mode with a positive page size in the child's PageConfig; every
	 * other case takes the unpaged branch, which recurses into grandchildren.
	 */
	private DataTable querySub(final AbstractModel model, final DataRow dataRow, SelectParams selectParams, final DataRow fixedParams) {
		DataTable result = null;
		PageConfig pageConfig = selectParams.getPageConfig(model.getModelCode());
		boolean subPageing = pageConfig != null && pageConfig.getPageSize() > 0
				&& "complete".equals(selectParams.getSelectModel());
		DataRow params = new DataRowImpl();
		params.addAll(dataRow);
		if(fixedParams != null) {
			fixedParams.forEach((key, value) -> {
				params.setObject(key, value);
			});
		}
		if(subPageing) { // 分页
            // Paged child SQL is resolved against the PageConfig parent row, while the statement
            // itself runs with the merged copy of dataRow.
            String sql = SqlParserUtils.getSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(
            		model, this.webDataModelIntercept, selectParams, pageConfig.getParentRow(),
            		pageConfig.getParentRow())), pageConfig.getParentRow());
            String orderBy = pageConfig.getOrderBy();
            // When the request gives no order, the SubDataModel's own order-by is used; global_id
            // is then appended by the same exact-entry check used in internalSelect.
            if(StringUtils.isEmpty(orderBy) && (model instanceof SubDataModel)) {
            	pageConfig.setOrderBy(((SubDataModel)model).getOrderBy());
            }
            // 需要加入global_id，如果已经包含了，就不再重复添加
            if(StringUtils.isNotEmpty(pageConfig.getOrderBy())) {
            	if(!ArrayUtils.contains(pageConfig.getOrderBy().split(","), "global_id")) {
            		pageConfig.setOrderBy(pageConfig.getOrderBy() + "," + "global_id");
            	}
            } else {
            	pageConfig.setOrderBy("global_id");
            }
            String selectSql = sqlConvertHelper.getSelectSql(getDatabaseType(), sql, pageConfig);
            logger.info(selectSql);
            subBeforeSelect(model, params);
            Date beginTime = new Date();
            try {
                result = getNamedJdbcTemplate().query(selectSql, params.asMap(), resultSet -> {
                    DataTable dataTable = new DataTable();
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    ColumnAttributeUtils.setColumnAttributes(dataTable, metaData, getDatabaseType());
                    Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(selectParams,
                            dataTable.getColumns());
                    if (mapColumns != null) {
                        for (String columnCode : mapColumns) {
                            ColumnAttribute tempAttribute = new ColumnAttribute(
                                    jdbcResultSetHelper.getMapColumnName(columnCode), "s");
                            tempAttribute.setSize(ColumnDescDef.NAME.getSize());
                            dataTable.getColumns().add(tempAttribute);
                        }
                    }
                    JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);

                    int limitCount = paramHelper.getInt("query_max_record_count");
                    boolean v = pageConfig.getPageSize() <= 0 || "y".equals(pageConfig.getIncludeTotal());
                    int count = 0;
                    while (resultSet.next()) {
                        count++;
                        if (!v && count > pageConfig.getPageSize()) {
                            dataTable.setMoreRecords("y");
                            break;
                        }
                        if (count > limitCount) {
                            throw new SystemException(messageHelper.getAsFormat("common.query.overflow.limit",
                                    new Object[] {limitCount}));
                        }
                        DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
                        jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
                        dataTable.add(row);
                    }
                    return dataTable;
                });
                sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "s", params.asMap(), "",
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
            } catch(Exception ex) {
                sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "e", params.asMap(),
                        CoreUtils.throwableToStrackMsg(ex),
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
                throw ex;
            }
            result.setPageNo(pageConfig.getPageNo());
            result.setPageSize(pageConfig.getPageSize());
            if(result.getPageSize() > 0 && "y".equals(pageConfig.getIncludeTotal())) {
                // The count is built from the resolved base SQL rather than the paged statement,
                // so it counts every matching child row.
                String countSql = sqlConvertHelper.getRowCountSql(this.getDatabaseType(), sql, pageConfig);
                logger.info(countSql);
                long totalSize = 0;
                beginTime = new Date();
                try {
                    totalSize = getNamedJdbcTemplate().queryForObject(countSql, params.asMap(), long.class);
                    sqlTrackerHelper.tracker(beginTime, countSql, "execute", "s", params.asMap(), "",
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
                } catch(Exception ex) {
                    sqlTrackerHelper.tracker(beginTime, countSql, "execute", "e", params.asMap(),
                            CoreUtils.throwableToStrackMsg(ex),
                            CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
                    throw ex;
                }
                result.setTotalSize(totalSize);
                result.setTotalPage((long) Math.ceil((double) result.getTotalSize() / result.getPageSize()));
            }
            subAfterSelect(model, params, result);
		} else { // 不分页
            String fBaseSql = SqlParserUtils.getSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(
            		model, this.webDataModelIntercept, selectParams, params, params)), params);
            String selectSql = fBaseSql;
        	// 首先在selectSql中增加相关条件，控制适用于，没有带条件的情况
            boolean onlyMetaData = "metadata".equals(selectParams.getSelectModel());
        	// In metadata mode, or when the parent row has no values, a false condition is
        	// appended, so the statement returns column metadata and no rows.
        	if(onlyMetaData || dataRow.isEmpty()) {
        		selectSql += " and (1=2)";
        	}
        	String orderBy = "";
        	if(model instanceof SubDataModel) {
        		orderBy = ((SubDataModel)model).getOrderBy();
        	}
            int maxCount = paramHelper.getInt("query_max_record_count");
        	// Outside metadata mode, the child SQL is limited to maxCount + 1 rows with the
        	// model's ordering. Example: with a maximum of 500, at most 501 rows are read, and the
        	// 501st throws.
        	if(!onlyMetaData) {
                // 查询时增加最大数据量限制
                selectSql = sqlConvertHelper.getSubSelectSql(getDatabaseType(), selectSql, orderBy, maxCount + 1);
        	}
            logger.info(selectSql);
            DataRow defValues = null;
            // Default values are loaded once, outside the row callback, and captured through the
            // final copy below, because the lambda can only read effectively final locals.
            if(onlyMetaData) {
	    		// 如果是metadata模式，处理默认值
	    		ModelDto modelDto = modelCacheHelper.getModel(model.getTableName());
	    		defValues = model.getDefaultValues(webDataModelIntercept, modelDto);
    		}
            final DataRow defaultValues = defValues;
            subBeforeSelect(model, params);
            Date beginTime = new Date();
            try {
            	result = getNamedJdbcTemplate().query(selectSql, params.asMap(), resultSet -> {
	                DataTable dataTable = new DataTable();
	                ResultSetMetaData metaData = resultSet.getMetaData();
	                Collection<ColumnAttribute> columnAttributes = ColumnAttributeUtils.createAttributes(
	                		metaData, getDatabaseType());
	                Collection<String> mapColumns = jdbcResultSetHelper.createMapColumns(selectParams, columnAttributes);
	                if(mapColumns != null) {
	                    for(String columnCode : mapColumns) {
	                        ColumnAttribute tempAttribute = new ColumnAttribute(
	                                jdbcResultSetHelper.getMapColumnName(columnCode), "s");
	                        tempAttribute.setSize(ColumnDescDef.NAME.getSize());
	                        columnAttributes.add(tempAttribute);
	                    }
	                }
	                // 处理int类型字段的默认值为0
	                for(ColumnAttribute attribute : columnAttributes) {
	        			if(("i".equals(attribute.getType())
	        					|| "n".equals(attribute.getType())
	        					|| "li".equals(attribute.getType()))
	        					&& attribute.getSize() != ColumnDescDef.STAT.getSize()) {
	        				attribute.setDefaultValue(0);
	        			}
	        			if("org_code".equals(attribute.getName())
	        					&& "metadata".equals(selectParams.getSelectModel())) {
	        				String orgCode = authorityHelper.getDefOrgCode("add");
	        				if(StringUtils.isNotEmpty(orgCode)) {
	        					attribute.setDefaultValue(orgCode);
	        				}
	        			}
	        			// 如果是metadata模式，处理默认值
	        			if(defaultValues != null && defaultValues.exists(attribute.getName())) {
            				attribute.setDefaultValue(defaultValues.getObject(attribute.getName()));
	        			}
	        			dataTable.getColumns().add(attribute);
	                }
	                JdbcColumnDto[] columns = ColumnAttributeUtils.createJdbcColumns(metaData);
                    int count = 0;
            		while(resultSet.next()) {
            		    if(++count > maxCount) {
            		        throw new SystemException(messageHelper.getAsFormat(
            		                "common.query.overflow.limit", new Object[] {maxCount}));
            		    }
            		    DataRowImpl row = jdbcResultSetHelper.createDataRow(columns, resultSet);
                        jdbcResultSetHelper.createColumnMapValue(row, mapColumns);
	                    // Each child row recursively queries its own child models, so the nesting
	                    // depth follows the depth of the model tree.
	                    for(AbstractModel subModel : model.getModels()) {
	                        dataTable.setColumnAttribute(new ColumnAttribute(subModel.getModelCode(), "dataTable"));
	                        row.setObject(subModel.getModelCode(), querySub(subModel, row, selectParams, fixedParams));
	                    }
            			dataTable.add(row);
            		}
	                // The empty-row trick is limited to metadata mode here, so an ordinary empty
	                // child query returns an empty table without nested structure.
	                if(dataTable.isEmpty() && "metadata".equals(selectParams.getSelectModel())) {
	        		    DataRowImpl row = new DataRowImpl();
	        		    DataRow emptyRow = DataRowImpl.create();
	                    for(int i = 1; i <= columns.length; i++) { // 为所有字段赋空值
	                        emptyRow.setNull(columns[i - 1].getColumnCode());
	                    }
	        		    for(AbstractModel subModel : model.getModels()) {
	                        dataTable.setColumnAttribute(new ColumnAttribute(subModel.getModelCode(), "dataTable"));
	                        row.setObject(subModel.getModelCode(), querySub(subModel, emptyRow, selectParams, fixedParams));
	        		    }
	        		    if(!row.isEmpty()) {
	        		        dataTable.add(row);
	        		    }
	        		}
	                // Auto-increment settings are copied only from SubDataModel children, for
	                // clients that number new child rows.
	                if(model instanceof SubDataModel) {
						dataTable.setAutoIncColumnCode(((SubDataModel)model).getAutoIncColumnCode());
						dataTable.setAutoIncBaseNum(((SubDataModel)model).getAutoIncBaseNum());
	                }
					if("metadata".equals(selectParams.getSelectModel())) {
						if(model.getParallelTables() != null) {
							dataTable.setParallelTables(model.getParallelTables().clone());
						}
						if(model.getUpdateWhereColumns() != null) {
							dataTable.setUpdateWhereColumns(model.getUpdateWhereColumns());
						}
					}
	                return dataTable;
	            });
                sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "s", params.asMap(), "",
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
            } catch(Exception ex) {
                sqlTrackerHelper.tracker(beginTime, selectSql, "execute", "e", params.asMap(),
                        CoreUtils.throwableToStrackMsg(ex),
                        CoreUtils.formatMethodName(this.getClass().getSimpleName(), "querySub"));
                throw ex;
            }
            subAfterSelect(model, params, result);
		}
		// The table name is set on both branches, so every child table names its source table.
		result.setTableName(model.getTableName());
		return result;
	}

	/**
	 * Returns the configured SQL when it is not empty; otherwise it returns "select * from"
	 * followed by getTableName(), e.g. "select * from t_asset" for table t_asset.
	 */
	@Override
	public String getBaseSelectSql() {
		if(StringUtils.isNotEmpty(baseSelectSql)) {
			return baseSelectSql;
		}
		return StringUtils.isNotEmpty(baseSelectSql) ? this.baseSelectSql : "select * from " + getTableName();
	}

	@Override
	public void setBaseSelectSql(String baseSelectSql) {
		// Setting the same text again is allowed. Setting different text after a non-empty value
		// throws SystemException, e.g. changing "select a from t" to "select b from t".
		if(StringUtils.isNotEmpty(this.baseSelectSql)
				&& !Objects.equals(this.baseSelectSql, baseSelectSql)) {
			throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed."
					, "baseSelectSql"));
		}
		this.baseSelectSql = baseSelectSql;
	}

	/**
	 * POST endpoint, relative to the subclass's request mapping. It builds the preset parameters
	 * freshly for each request and passes them as the fixed parameters that override request
	 * values.
	 */
	@ResponseBody
	@RequestMapping(value = "/select", method = RequestMethod.POST)
	public DataTable select(@RequestBody SelectParams selectParams) {
		DataRow fixedParams = createPreSetParams();
		DataTable result = internalSelect(selectParams, fixedParams);
		return result;
	}

	@RequestMapping(value = "/export", method = RequestMethod.POST)
	public void export(@RequestBody final Params exportParams, final HttpServletResponse response) {
	    internalExport(exportParams, response);
	}

	/**
	 * Subclass hooks bracket the export; afterExport does not run if exportHelper.export throws.
	 */
	protected void internalExport(final Params exportParams, final HttpServletResponse response) {
	    beforeExport(exportParams, response);
        exportHelper.export(this, exportParams, response);
        afterExport(exportParams);
	}

	public String[] getAutoCodeColumns() {
		return autoCodeColumns;
	}

	/**
	 * Any second call throws, even one with the same columns.
	 */
	public void setAutoCodeColumns(String... autoCodeColumns) {
		if(this.autoCodeColumns != null) {
			throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed."
					, "autoCodeColumns"));
		}
		this.autoCodeColumns = autoCodeColumns;
	}

	/**
	 * An unset flag reads as "y", which turns on organisation filtering in selectAuthorityHandler.
	 */
	public String getCheckOrgAuthority() {
	    return checkOrgAuthority != null ? checkOrgAuthority : "y";
	}

	public void setCheckOrgAuthority(String checkOrgAuthority) {
		if(this.checkOrgAuthority != null) {
			throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed."
					, "checkOrgAuthority"));
		}
		this.checkOrgAuthority = checkOrgAuthority;
	}

	/**
	 * Returns "org_code" when no column was set or the set value is empty.
	 */
	public String getOrgCodeColumn() {
	    return StringUtils.isNotEmpty(this.orgCodeColumn) ? this.orgCodeColumn : "org_code";
	}

	public void setOrgCodeColumn(String orgCodeColumn) {
        // Only null counts as unset, so after an empty string is stored, a further call throws
        // even though the getter still returns "org_code".
        if(this.orgCodeColumn != null) {
            throw new SystemException(String.format("Duplicate setting of attribute: '%s' is not allowed."
                    , "orgCodeColumn"));
        }
        this.orgCodeColumn = orgCodeColumn;
	}

	public String getDocColumnCode() {
		return docColumnCode;
	}

	public void setDocColumnCode(String docColumnCode) {
		this.docColumnCode = docColumnCode;
	}

	/**
	 * convertHelper转换帮助对象
	 */
	@Autowired
	protected ConvertHelper convertHelper;

	/**
	 * sql语句转换帮助对象
	 */
	@Autowired
	protected SqlConvertHelper sqlConvertHelper;

	/**
	 * 模型缓存帮助对象
	 */
	@Autowired
	protected ModelCacheHelper modelCacheHelper;

	/**
	 * 数据导出帮助对象
	 */
	@Autowired
	protected ExportHelper exportHelper;

    /**
     * HttpServletRequest帮助对象
     */
    @Autowired
    protected RequestHelper requestHelper;

	/**
	 * 信息帮助对象
	 */
	@Autowired
	protected MessageHelper messageHelper;

	/**
	 * 参数帮助对象
	 */
	@Autowired
	protected ParamHelper paramHelper;

	/**
	 * 权限帮助对象
	 */
	@Autowired
	protected AuthorityHelper authorityHelper;

	/**
	 * 系统后台检查帮助对象
	 */
	@Autowired
	protected CheckHelper checkHelper;

	/**
	 * JdbcResultSet帮助对象
	 */
	@Autowired
	protected JdbcResultSetHelper jdbcResultSetHelper;

	/**
	 * GrantHelper授权帮助对象
	 */
	@Autowired
	protected GrantHelper grantHelper;

    /**
     * 字段映射帮助对象
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

	/**
	 * WebDataModel模型拦截处理
	 */
	@Autowired(required = false)
	protected WebDataModelIntercept webDataModelIntercept;

    /**
     * SqlTracker帮助对象
     */
    @Autowired
    protected SqlTrackerHelper sqlTrackerHelper;

}
