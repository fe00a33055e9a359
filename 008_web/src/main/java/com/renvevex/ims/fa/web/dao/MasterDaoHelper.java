/*
 * Data access for the master database. It fetches sequence values and the database server time,
 * runs paged or unpaged selects, and inserts, updates and deletes rows of model tables on
 * NamedParameterJdbcTemplate. Each table operation loads the model by the lower-cased table name
 * and fills audit and default values. It then calls the per-table intercept, then the optional
 * global intercept, validates the row, executes, and checks the affected row counts. Every
 * statement is timed and sent to sqlTrackerHelper with status "s" or "e", and exceptions are
 * rethrown. The server time is shared through a per-request attribute and a five-second cache held
 * in fields guarded by a lock.
 */
package com.renvevex.ims.fa.web.dao;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.util.AbstractGeneralDaoHelper;
import com.renvevex.ims.fa.web.dao.util.PagingSelectProcessor;
import com.renvevex.ims.fa.web.dao.util.WebMasterDaoIntercept;
import com.renvevex.ims.fa.web.intercept.DaoHelperIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.InterceptHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Supplies the master template and database type to AbstractGeneralDaoHelper, so the inherited
 * update, batchUpdate, selectOne, logger and tracker helpers used below all run against the master
 * connection.
 */
public class MasterDaoHelper extends AbstractGeneralDaoHelper {
	
	
	/**
	 * Window in milliseconds during which getServerNow reuses the last database time, adding local
	 * elapsed time, instead of querying again.
	 */
	private static final long CACHE_TIME_MILLIS = 5000;
	/**
	 * Local clock reading taken right after the last time query; the time elapsed since this
	 * reading is added to lastServerDateTime.
	 */
	private volatile long lastTimeMillis = 0L;
	/**
	 * Database time from the last query, with milliseconds truncated; null until the first query,
	 * which forces the first call to reach the database.
	 */
	private volatile Date lastServerDateTime = null;
	/**
	 * Lock for the check-and-refresh in getServerNow, so only one thread at a time reads or
	 * replaces the two cached time fields.
	 */
	private final Object dateTimeLockObject = new Object();
	
	@Autowired
	@Qualifier("masterJdbcTemplate")
	private NamedParameterJdbcTemplate masterJdbcTemplate;	
	@Autowired
	private ConfigHelper configHelper;	
	@Autowired
	private ModelCacheHelper modelCacheHelper;
	@Autowired
	private RequestHelper requestHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private UuidHelper uuidHelper;
	@Autowired
	private InterceptHelper interceptHelper;
	
	/**
	 * Optional bean; when none is defined the field stays null and the global before-hooks are
	 * skipped in every write method.
	 */
	@Autowired(required = false)
	private WebMasterDaoIntercept webMasterDaoIntercept;
	
	
	@Override
	protected NamedParameterJdbcTemplate getNamedJdbcTemplate() {
		return masterJdbcTemplate;
	}

	
	@Override
	protected DatabaseType getDatabaseType() {
		return configHelper.getDatabaseType();
	}
	
	
	/**
	 * Returns one nextval from the named sequence using the dialect for the configured database.
	 * The name is concatenated into the SQL text rather than bound, so it must be a plain sequence
	 * identifier.
	 */
	public long  getSequenceValue(final String sequenceName) {
		String sql = "";
		if(DatabaseType.POSTGRESQL == getDatabaseType()) {
			sql = "select nextval('" + sequenceName + "') as current_value";
		}else if(DatabaseType.ORACLE == getDatabaseType()) {
			sql = "select " + sequenceName + ".nextval as current_value from dual";
		}else if(DatabaseType.DM == getDatabaseType()) {
			sql = "select " + sequenceName + ".nextval as current_value from dual";
		}else {
			throw new UnsupportedDbException(getDatabaseType());
		}
		logger.info(sql);
		long currentValue = 0L;
		Date beginTime = new Date();
		try{
			// The map is empty because the statement has no named parameters; on failure the
			// tracker records "e" with the stack text and the exception goes on to the caller.
			currentValue = getNamedJdbcTemplate().queryForObject(sql, new HashMap<String,Object>(16), Long.TYPE);
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", null, "", 
					CoreUtils.formatMethodName("MasterDaoHelper", "getSequenceValue"));
		}catch(Exception ex) {
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", null, 
					CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "getSequenceValue"));
			throw ex;
		}
		return currentValue;
	}
	
	
	/**
	 * Fetches count values in one round trip. PostgreSQL produces count rows with
	 * generate_series(1, count), while Oracle and DM use connect by level <= count. For example,
	 * count 3 yields three nextval rows and a list of three longs.
	 */
	public List<Long> getSequenceValueList(final String sequenceName, final int count){
		String sql = "";
		if(DatabaseType.POSTGRESQL == getDatabaseType()) {
			sql = String.format("select nextval('%s') seq_value\n"
					+ "from (select generate_series(1, %d) as column1) a\n", sequenceName, count);
		}else if(DatabaseType.ORACLE == getDatabaseType()) {
			sql = String.format("select %s.nextval as seq_value from dual connect by level <= %d", sequenceName, count);
		}else if(DatabaseType.DM == getDatabaseType()) {
			sql = String.format("select %s.nextval as seq_value from dual connect by level <= %d", sequenceName, count);
		}else {
			throw new UnsupportedDbException(getDatabaseType());
		}
		logger.info(sql);
		DataRow params = new DataRowImpl();
		DataTable resultTable = null;
		Date beginTime = new Date();
		try{
			resultTable = getNamedJdbcTemplate().query(sql, params.asMap(), (ResultSet resultSet) -> {				
				DataTable dataTable = new DataTable();
				// count is passed as the row limit to the reader, matching the number of rows the
				// query was built to return.
				jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, count);
				return dataTable;
			});
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "", 
					CoreUtils.formatMethodName("MasterDaoHelper", "getSequenceValueList"));
		}catch(Exception ex) {
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(), 
					CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "getSequenceValueList"));
			throw ex;
		}
		List<Long> aList = new ArrayList<Long>(16);
		// Each row's seq_value is read with getLong, so the list has one entry per returned row,
		// in result order.
		resultTable.forEach((DataRow dataRow) -> {
			aList.add(dataRow.getLong("seq_value"));
		});		
		return aList;
	}

	
	public Date getServerDateTime() {
		return getServerDateTime(false);
	}
		
	
	/**
	 * With immediately false, the first time fetched in a request is stored as a request
	 * attribute, and later calls in the same request get that same Date, so every record written
	 * in one request carries one timestamp. With immediately true, the request value is bypassed,
	 * but the five-second cache in getServerNow still applies.
	 */
	public Date getServerDateTime(final boolean immediately){		
		Date result = null;
		if(immediately) {
			result = getServerNow();
		}else {
			result = (Date)requestHelper.getAttribute("_context_date_time_");
			if(result == null) {
				result = getServerNow();
				requestHelper.setAttribute("_context_date_time_", result);
			}
		}
		return result;
	}
	

	/**
	 * Same as the three-argument select, with no fixed parameters.
	 */
	public DataTable select(final String sql, final SelectParams selectParams){		
		DataRow fixedParams = null;
		return select(sql, selectParams, fixedParams);
	}
	
	
	/**
	 * Runs a select built from a SQL template plus the filters and paging in SelectParams. Entries
	 * of fixedParams are written into the row returned by selectParams.getParams(), replacing
	 * values with the same key, and that row binds every query below.
	 */
	public DataTable select(final String sql, final SelectParams selectParams, final DataRow fixedParams){	
		checkHelper.checkSelectParams(selectParams);
		DataRow params = selectParams.getParams();
		if(fixedParams != null) {
			fixedParams.forEach((String key, Object value) -> {
				params.setObject(key, value);
			});			
		}
		// The template is first resolved against the parameters, and then the condition SQL from
		// SelectParams is merged in. Condition maps are taken from the resolved SQL before the
		// merge.
		String fBaseSql = SqlParserUtils.getSql(sql, params);
		String baseSql = SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType()));
		Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(fBaseSql);
		// Page size 0 means unpaged: all matching rows are read, bounded by the configured
		// query_max_record_count.
		if(selectParams.getPageSize() == 0) {
			final int maxCount = paramHelper.getInt("query_max_record_count");
			String beforeIncludeTotal = selectParams.getIncludeTotal();
			int beforePageSize = selectParams.getPageSize();
			String sqlText = "";
			try {
				// includeTotal and pageSize are changed only while the SQL text is generated; the
				// finally block restores them even if generation throws, so the caller's
				// SelectParams is left as it was.
				selectParams.setIncludeTotal("y");
				// The generated limit is one row above the maximum, while the reader below is
				// given maxCount itself as its limit.
				selectParams.setPageSize(maxCount+1);
				sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
			}finally {
				selectParams.setIncludeTotal(beforeIncludeTotal);
				selectParams.setPageSize(beforePageSize);
			}
			logger.info(sqlText);
			DataTable result = null;
			Date beginTime = new Date();
			try{
				result = getNamedJdbcTemplate().query(sqlText, params.asMap(), (ResultSet resultSet) -> {
					DataTable dataTable = new DataTable();
					jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
					return dataTable;
				});
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", params.asMap(), "", 
						CoreUtils.formatMethodName("MasterDaoHelper", "select"));
			}catch(Exception ex) {
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", params.asMap(), 
						CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
				throw ex;
			}
			// Unpaged results report the number of rows read as the total; no count query is run.
			result.setTotalSize(result.size());
			return result;
		}else {
			// Paged path: the generator applies pageNo and pageSize, and the reader stops at the
			// page size.
			String sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
			logger.info(sqlText);
			DataTable result = null;
			Date beginTime = new Date();
			try {
				result = getNamedJdbcTemplate().query(sqlText, params.asMap(), (ResultSet resultSet) -> {
					DataTable dataTable = new DataTable();
					jdbcResultSetHelper.toDataTable(resultSet, dataTable, selectParams.getPageSize());
					return dataTable;
				});
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", params.asMap(), "", 
						CoreUtils.formatMethodName("MasterDaoHelper", "select"));
			}catch(Exception ex) {
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", params.asMap(), 
						CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
				throw ex;
			}
			// Only the "mainlist" select model gets page numbers and an optional total; other
			// models return just the rows.
			if("mainlist".equals(selectParams.getSelectModel())) {
				result.setPageNo(selectParams.getPageNo());
				result.setPageSize(selectParams.getPageSize());
				// The count query runs only for a positive page size with includeTotal "y". For
				// example, totalSize 45 with page size 20 gives totalPage ceil(2.25) = 3.
				if(result.getPageSize() > 0 && "y".equals(selectParams.getIncludeTotal())) {
					sqlText = sqlConvertHelper.getRowCountSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
					logger.info(sqlText);
					long totalSize = 0;
					Date startTime = new Date();
					try{
						totalSize = getNamedJdbcTemplate().queryForObject(sqlText, params.asMap(), Long.TYPE);
						sqlTrackerHelper.tracker(startTime, sqlText, "execute", "s", params.asMap(), "", 
								CoreUtils.formatMethodName("MasterDaoHelper", "select"));
					}catch(Exception ex) {
						sqlTrackerHelper.tracker(startTime, sqlText, "execute", "e", params.asMap(), 
								CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
						throw ex;
					}
					result.setTotalSize(totalSize);
					result.setTotalPage((long)Math.ceil((double)totalSize/(double)result.getPageSize()));
				}
			}
			return result;
		}
	}
		

	/**
	 * Walks the whole result, page by page, passing each non-empty page to the processor. The loop
	 * stops once a page returns fewer rows than the page size. With 45 rows and size 20, pages 1,
	 * 2 and 3 return 20, 20 and 5 rows. With exactly 40 rows, page 3 is empty and skipped, and
	 * then the loop stops. A null processor runs nothing. pageNo is restored in finally, even if
	 * the handler throws.
	 */
	public void select(final String sql, final SelectParams selectParams, final PagingSelectProcessor processor) {
		checkHelper.checkSelectParams(selectParams);
		DataTable dataTable = null;				
		int beforePageNo = selectParams.getPageNo();
		try {
			if(processor != null) {
				if(selectParams.getPageSize() > 0) {
					do {
						// Each page goes through the two-argument select, so a "mainlist" request
						// with includeTotal "y" also reruns the count query for every page.
						dataTable = select(sql, selectParams);
						if(!dataTable.isEmpty()) {
							processor.handler(dataTable);
						}
						selectParams.setPageNo(selectParams.getPageNo() + 1);
					}while(dataTable.size() == selectParams.getPageSize());
				}else {
					// Unpaged: a single fetch, capped by the maximum record count.
					dataTable = select(sql, selectParams);
					if(!dataTable.isEmpty()) {
						processor.handler(dataTable);
					}
				}
			}
		}finally {
			selectParams.setPageNo(beforePageNo);
		}
	}
	
	
	/**
	 * Same flow as the SelectParams variant, but the SQL is used as given, with no condition
	 * merge, and every query binds pageConfig.getParentRow().
	 */
	public DataTable select(final String sql, final PageConfig pageConfig){
		checkHelper.checkPageConfig(pageConfig);
		if(pageConfig.getPageSize() == 0) {
			final int maxCount = paramHelper.getInt("query_max_record_count");
			String beforeIncludeTotal = pageConfig.getIncludeTotal();
			int beforePageSize = pageConfig.getPageSize();
			String sqlText = "";
			try {
				pageConfig.setIncludeTotal("y");
				// Temporary settings used only for SQL generation; the finally block below puts
				// the caller's values back.
				pageConfig.setPageSize(maxCount+1);
				sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), sql, pageConfig);				
			}finally {
				pageConfig.setIncludeTotal(beforeIncludeTotal);
				pageConfig.setPageSize(beforePageSize);
			}
			logger.info(sqlText);
			DataTable result = null;
			Date beginTime = new Date();
			try{
				result = getNamedJdbcTemplate().query(sqlText, pageConfig.getParentRow().asMap(), (ResultSet resultSet) -> {
					DataTable dataTable = new DataTable();
					jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
					return dataTable;
				});
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", pageConfig.getParentRow().asMap(), "", 
						CoreUtils.formatMethodName("MasterDaoHelper", "select"));
			}catch(Exception ex) {
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", pageConfig.getParentRow().asMap(), 
						CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
				throw ex;
			}
			// Unlike the SelectParams variant, no total size is set on the unpaged result here.
			return result;			
		}else {
			String sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), sql, pageConfig);
			logger.info(sqlText);
			DataTable result = null;
			Date beginTime = new Date();
			try {
				result = getNamedJdbcTemplate().query(sqlText, pageConfig.getParentRow().asMap(), (ResultSet resultSet) -> {
					DataTable dataTable = new DataTable();
					jdbcResultSetHelper.toDataTable(resultSet, dataTable, pageConfig.getPageSize());
					return dataTable;
				});
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", pageConfig.getParentRow().asMap(), "", 
						CoreUtils.formatMethodName("MasterDaoHelper", "select"));
			}catch(Exception ex) {
				sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", pageConfig.getParentRow().asMap(), 
						CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
				throw ex;
			}
			// There is no select-model check here: every paged result gets page number and size,
			// and gets a total when includeTotal is "y".
			result.setPageNo(pageConfig.getPageNo());
			result.setPageSize(pageConfig.getPageSize());
			if(result.getPageSize() > 0 && "y".equals(pageConfig.getIncludeTotal())) {
				String countSql = sqlConvertHelper.getRowCountSql(getDatabaseType(), sql, pageConfig);
				logger.info(countSql);
				long totalSize = 0;
				Date startTime = new Date();
				try{
					totalSize = getNamedJdbcTemplate().queryForObject(countSql, pageConfig.getParentRow().asMap(), Long.TYPE);
					sqlTrackerHelper.tracker(startTime, countSql, "execute", "s", pageConfig.getParentRow().asMap(), "", 
							CoreUtils.formatMethodName("MasterDaoHelper", "select"));
				}catch(Exception ex) {
					sqlTrackerHelper.tracker(startTime, countSql, "execute", "e", pageConfig.getParentRow().asMap(), 
							CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "select"));
					throw ex;
				}
				result.setTotalSize(totalSize);
				result.setTotalPage((long)Math.ceil((double)totalSize/(double)result.getPageSize()));
			}
			return result;
		}
	}
	

	/**
	 * Same page loop and stop rule as the SelectParams variant: the loop ends on a short page, and
	 * pageNo is restored in finally.
	 */
	public void select(final String sql, final PageConfig pageConfig, final PagingSelectProcessor processor) {
		checkHelper.checkPageConfig(pageConfig);
		DataTable dataTable = null;
		int beforePageNo = pageConfig.getPageNo();
		try {
			if(processor != null) {
				if(pageConfig.getPageSize() > 0) {
					do {
						dataTable = select(sql, pageConfig);
						if(!dataTable.isEmpty()) {
							processor.handler(dataTable);
						}
						pageConfig.setPageNo(pageConfig.getPageNo() + 1);
					}while(dataTable.size() == pageConfig.getPageSize());
				}else {
					dataTable = select(sql, pageConfig);
					if(!dataTable.isEmpty()) {
						processor.handler(dataTable);
					}
				}
			}
		}finally {
			pageConfig.setPageNo(beforePageNo);
		}
	}
	
	
	/**
	 * Single-row insert. Defaults and audit fields are filled in first, then the hooks run, then
	 * key and required columns are checked. The model's insert SQL then runs, and exactly the
	 * affected-row check in checkHelper decides success.
	 */
	public void insertTable(final String tableName, final DataRow dataRow){
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);
		// Filling happens before the hooks so both intercepts see, and may change, a complete row.
		initialInsertParams(modelDto, dataRow);		
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		// With a per-table intercept, the insert SQL is generated with that intercept's sequence
		// columns; otherwise the model's default insert SQL for the database type is used.
		String sql = intercept != null ? 
				modelDto.getInsertSql(modelDto.getTableName(), intercept.getSequenceColumns(), getDatabaseType()) : 
				modelDto.getInsertSql(getDatabaseType());
		if(intercept != null) {
			intercept.beforeInsertTable(dataRow);
		}
		if(webMasterDaoIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeInsertTable(tableName, dataRow));
		}		
		// Validation comes after the hooks, so values a hook sets count toward the key and
		// required checks.
		checkInsertParams(modelDto, dataRow);		
		// update returns the affected row count, which checkRowAffected checks against this table.
		checkHelper.checkRowAffected(update(sql, dataRow), tbName);
		
	}
	
	
	/**
	 * Batch insert: a single positional statement is built from the model, and all rows are
	 * executed with JdbcTemplate.batchUpdate and explicit SQL types.
	 */
	public void insertTable(final String tableName, final DataRow[] rows){
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		String paramSql = intercept != null ? 
				modelDto.getInsertSql(modelDto.getTableName(), intercept.getSequenceColumns(), getDatabaseType()) : 
				modelDto.getInsertSql(getDatabaseType());
		// Only stored columns take part, in model column order. Each gets the JDBC type for the
		// current database.
		// 序列字段同单行插入取序列值, 不绑定参数
		final String[] sequenceColumns = intercept != null ? intercept.getSequenceColumns() : null;
		// columns lists every stored column for the column list. boundColumns leaves out the
		// sequence columns, and typeList is kept aligned with boundColumns.
		List<String> columns = new ArrayList<String>(16);
		List<String> boundColumns = new ArrayList<String>(16);
		List<Integer> typeList = new ArrayList<Integer>(16);
		modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
			if(columnDto.isStore()) {
				columns.add(columnDto.getColumnCode());
				// ArrayUtils.contains returns false for a null array, so without an intercept
				// every stored column is bound.
				if(!ArrayUtils.contains(sequenceColumns, columnDto.getColumnCode())) {
					boundColumns.add(columnDto.getColumnCode());
					typeList.add(CoreUtils.getSqlType(columnDto.getColumnType(), getDatabaseType()));
				}
			}
		});
		// Example: stored columns a, b and c, with b a sequence column, give argTypes of length 2
		// and "insert into t(a,b,c)" followed by "values(?,nextval('b'),?)".
		int[] argTypes = new int[typeList.size()];
		int index = 0;
		for(Integer v:typeList) {
			argTypes[index++] = v;
		}
		StringBuilder sBuilder = new StringBuilder();
		// The lower-cased table name is used in the statement.
		sBuilder.append("insert into " + tbName + "(");
		index = 0;
		for(String columnCode:columns) {
			if(++index>1) {
				sBuilder.append(",");
			}
			sBuilder.append(columnCode);
		}
		sBuilder.append(")");
		sBuilder.append("\n");
		sBuilder.append("values(");
		index = 0;
		for(String columnCode:columns) {
			if(++index>1) {
				sBuilder.append(",");
			}
			sBuilder.append(ArrayUtils.contains(sequenceColumns, columnCode) ? "nextval('" + columnCode + "')" : "?");
		}
		sBuilder.append(")");
		String sql = sBuilder.toString();
		List<Object[]> objectRows = new ArrayList<Object[]>(rows.length);
		for(DataRow dataRow:rows) {
			// Every row goes through the same filling, hooks and validation as the single insert,
			// and this happens before anything executes, so an exception on any row stops the
			// batch before any write.
			initialInsertParams(modelDto, dataRow);
			if(intercept != null) {
				intercept.beforeInsertTable(dataRow);
			}
			if(webMasterDaoIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeInsertTable(tableName, dataRow));
			}  
			checkInsertParams(modelDto, dataRow);		
			index = 0;	
			Object[] objectRow = new Object[argTypes.length]; 
			// Values go in the same column order as the bound column list and argTypes, which match
			// the '?' marks one to one.
			for(String columnCode:boundColumns) {
				objectRow[index++] = dataRow.getObject(columnCode);
			}
			objectRows.add(objectRow);
		}		
		// The log line shows the model's insert SQL, while the statement tracked and executed is
		// the positional sql built above.
		logger.info("batch " + paramSql);
		Date beginTime = new Date();
		try {
			// The underlying JdbcTemplate is used because the statement has '?' placeholders
			// rather than named parameters; the success record also carries the row count.
			this.getNamedJdbcTemplate().getJdbcTemplate().batchUpdate(sql, objectRows, argTypes);
			sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "s", null, "", 
					CoreUtils.formatMethodName("MasterDaoHelper", "insertTable", objectRows.size()));
		}catch(Exception ex) {
			sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "e", null, 
					CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "insertTable"));
			throw ex;
		}		
	}
	
	
	/**
	 * Copies the collection into an array in its iteration order and delegates to the array
	 * version.
	 */
	public void insertTable(final String tableName, final Collection<? extends DataRow> rows){
		DataRow[] dataRows = new DataRow[rows.size()];
		rows.toArray(dataRows);
		insertTable(tableName, dataRows);
	}
	
	
	public void insertTable(final String tableName, final DataTable dataTable){
		// Inserts all rows of the table through the array-based batch insert.
		insertTable(tableName, dataTable.getRows());
	}
	
	
	/**
	 * Single-row update. updated_by and updated_date are set, then the hooks run. The model builds
	 * the modify SQL from the row, and old_ values are required for compared columns and keys. An
	 * update whose model where clause is empty is refused with a SystemException before anything
	 * executes.
	 */
	public void updateTable(final String tableName, final DataRow dataRow) throws SystemException{
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);		
		initialUpdateParams(modelDto, dataRow);
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		if(intercept != null) {
			intercept.beforeUpdateTable(dataRow);
		}
		if(webMasterDaoIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeUpdateTable(tableName, dataRow));
		}		
		String sql = modelDto.getModifySql(dataRow);
		checkUpdateParams(modelDto, dataRow);

		if(StringUtils.isEmpty(modelDto.getWhereSql(dataRow))) {
			throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", tbName));
		}
		checkHelper.checkRowAffected(update(sql, dataRow), tbName);
	}

	
	/**
	 * Batch update. For each row a positional update is built from the columns the row contains
	 * and its old_ values. Rows with identical SQL text are grouped, and each group then runs as
	 * one JDBC batch.
	 */
	public void updateTable(final String tableName, final DataRow[] dataRows) throws SystemException{
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		Map<String, BatchUpdateDto> sqlMap = new LinkedHashMap<String, BatchUpdateDto>(16);
		for(DataRow dataRow:dataRows) {
			initialUpdateParams(modelDto, dataRow);
			if(intercept != null) {
				intercept.beforeUpdateTable(dataRow);
			}
			if(webMasterDaoIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeUpdateTable(tableName, dataRow));
			}		
			checkUpdateParams(modelDto, dataRow);
			if(StringUtils.isEmpty(modelDto.getWhereSql(dataRow))) {
				throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", tbName));
			}
			// newRow collects bind values in placeholder order: first the set columns in model
			// order, then the non-null old_ values in model order.
			DataRow newRow = new DataRowImpl();
			StringBuilder sBuilder = new StringBuilder();
			modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
				// Only stored columns present in the row appear in the set list; columns absent
				// from the row are left unchanged in the database.
				if(columnDto.isStore() && dataRow.exists(columnDto.getColumnCode())) {
					if(sBuilder.length() > 0) {
						sBuilder.append(",");
					}else {
						sBuilder.append("update " + tableName + " set ");
					}
					sBuilder.append(columnDto.getColumnCode()+"=?");
					newRow.setObject(columnDto.getColumnCode(), dataRow.getObject(columnDto.getColumnCode()));
				}
			});
			sBuilder.append("\n");
			StringBuilder whereBuilder = new StringBuilder();
			modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
				String oldColumnCode = "old_" + columnDto.getColumnCode();
				// An old_ key present in the row adds a condition; DATE columns never take part in
				// the where clause.
				if(columnDto.isStore() && dataRow.exists(oldColumnCode) && columnDto.getColumnType() != ColumnType.DATE) {
					if(whereBuilder.length() > 0) {
						whereBuilder.append(" and ");
					}else {
						whereBuilder.append("where ");
					}
					// A null old value becomes "is null" with no placeholder, because "= ?" bound
					// to null does not match a null column in SQL.
					if(dataRow.isNull(oldColumnCode)) {
						whereBuilder.append(columnDto.getColumnCode()+" is null");
					}else {
						whereBuilder.append(columnDto.getColumnCode()+"=?");
						newRow.setObject(oldColumnCode, dataRow.getObject(oldColumnCode));
					}					
				}
			});
			// Example: the row {code:"A", name:"x", old_code:"A"} gives "update t set
			// code=?,name=?" plus "where code=?", with newRow values code, name and old_code.
			sBuilder.append(whereBuilder.toString());
			String sql = sBuilder.toString();
			// Grouping by SQL text means each distinct statement shape runs as a single batch;
			// LinkedHashMap keeps the groups in the order their first row appeared.
			BatchUpdateDto updateDto = sqlMap.get(sql);
			if(updateDto == null) {
				Collection<DataRow> dataList = new ArrayList<DataRow>(16);
				Collection<Integer> typeList = new ArrayList<Integer>(16);
				updateDto = new BatchUpdateDto(dataList, typeList);
				BatchUpdateDto upDto = updateDto;
				// Types are computed once, from the first row of a shape. Equal SQL text implies
				// the same set columns and the same non-null old_ conditions, so the types fit
				// every later row in the group.
				modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
					if(columnDto.isStore() && dataRow.exists(columnDto.getColumnCode())) {
						typeList.add(CoreUtils.getSqlType(columnDto.getColumnType(), getDatabaseType()));
					}
				});
				modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
					String oldColumnCode = "old_" + columnDto.getColumnCode();
					// existsAndNotNull mirrors the "is null" branch: a null old value has no
					// placeholder, so it gets no type.
					if(columnDto.isStore() && dataRow.existsAndNotNull(oldColumnCode) && columnDto.getColumnType() != ColumnType.DATE) {
						typeList.add(CoreUtils.getSqlType(columnDto.getColumnType(), getDatabaseType()));
					}
				});
				sqlMap.put(sql, upDto);
			}
			updateDto.getDataList().add(newRow);
		}
		// Statements run only after every row has been prepared, hooked and validated.
		sqlMap.forEach((String sql, BatchUpdateDto updateDto)->{
			if(!updateDto.getDataList().isEmpty()) {
				logger.info("batch " + sql);
				int index = 0;
				List<Object[]> objectRows = new ArrayList<Object[]>(updateDto.getDataList().size());
				for(DataRow dataRow:updateDto.getDataList()) {
					index = 0;
					// Values are taken in newRow's key iteration order, which must match the
					// placeholder order and argTypes built above.
					Object[] objectRow = new Object[dataRow.size()];
					for(String columnCode:dataRow.keySet()) {
						objectRow[index++] = dataRow.getObject(columnCode);
					}
					objectRows.add(objectRow);
				}	
				int[] argTypes = new int[updateDto.getTypeList().size()];
				index = 0;
				for(Integer v:updateDto.getTypeList()) {
					argTypes[index++] = v;
				}
				Date beginTime = new Date();
				try {
					// The per-statement counts from batchUpdate are passed to checkRowAffected for
					// this table.
					checkHelper.checkRowAffected(this.getNamedJdbcTemplate().getJdbcTemplate().batchUpdate(sql, objectRows, argTypes), tbName);
					sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "s", null, "", 
							CoreUtils.formatMethodName("MasterDaoHelper", "updateTable", objectRows.size()));
				}catch(Exception ex) {
					sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "e", null, 
							CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("MasterDaoHelper", "updateTable"));
					throw ex;
				}
			}
		});
	}
	
	
	/**
	 * Copies the collection into an array in its iteration order and delegates to the array
	 * version.
	 */
	public void updateTable(final String tableName, final Collection<? extends DataRow> dataRows) throws SystemException{
		DataRow[] rows = new DataRow[dataRows.size()];
		dataRows.toArray(rows);
		updateTable(tableName, rows);
	}

	
	/**
	 * Single-row delete, with no filling step: the hooks run, the model builds the delete SQL, and
	 * every key needs its old_ value. An empty where clause is refused before execution.
	 */
	public void deleteTable(final String tableName, final DataRow dataRow) throws SystemException{
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		if(intercept != null) {
			intercept.beforeDeleteTable(dataRow);
		}
		if(webMasterDaoIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeDeleteTable(tableName, dataRow));
		}		
		String sql = modelDto.getDeleteSql(dataRow);
		checkDeletePrarms(modelDto, dataRow);
		if(StringUtils.isEmpty(modelDto.getWhereSql(dataRow))) {
			throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", tbName));
		}
		checkHelper.checkRowAffected(update(sql, dataRow), tbName);
	}	
	
	
	/**
	 * Batch delete: rows are validated one by one, grouped by their generated delete SQL in
	 * first-seen order, and each group is run through the inherited batchUpdate.
	 */
	public void deleteTable(final String tableName, final DataRow[] dataRows) throws SystemException{
		final String tbName = tableName.toLowerCase();
		final ModelDto modelDto = modelCacheHelper.getModel(tbName);
		DaoHelperIntercept intercept = interceptHelper.getDaoDataIntercept(tbName);
		Map<String, List<DataRow>> sqlMap = new LinkedHashMap<String, List<DataRow>>(16);
		for(DataRow dataRow:dataRows) {
			if(intercept != null) {
				intercept.beforeDeleteTable(dataRow);
			}
			if(webMasterDaoIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> webMasterDaoIntercept.beforeDeleteTable(tableName, dataRow));
			}		
			checkDeletePrarms(modelDto, dataRow);
			if(StringUtils.isEmpty(modelDto.getWhereSql(dataRow))) {
				throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", tbName));
			}
			String sql = modelDto.getDeleteSql(dataRow);
			List<DataRow> stRows = sqlMap.get(sql);
			if(stRows == null) {
				stRows = new ArrayList<DataRow>(16);
				sqlMap.put(sql, stRows);
			}
			stRows.add(dataRow);
		}		
		sqlMap.forEach((String sql, List<DataRow> rows)->{
			if(!rows.isEmpty()) {
				checkHelper.checkRowAffected(this.batchUpdate(sql, rows), tbName);
			}
		});		
	}
	
	
	/**
	 * Copies the collection into an array in its iteration order and delegates to the array
	 * version.
	 */
	public void deleteTable(final String tableName, final Collection<? extends DataRow> dataRows) throws SystemException{
		DataRow[] rows = new DataRow[dataRows.size()];
		dataRows.toArray(rows);
		deleteTable(tableName, rows);
	}
	
	
	/**
	 * Writes one ims_log record, filling the identifiers and context from the current request
	 * before the insert.
	 */
	@MasterTransactional
	public void insertImsLog(final DataRow dataRow){	
		// log_code is always a new UUID, replacing any value from the caller, while a
		// caller-supplied log_time or user_code is kept.
		dataRow.setString("log_code", uuidHelper.next());
		if(dataRow.notExists("log_time")) {
			dataRow.setDate("log_time", getServerDateTime());
		}
		dataRow.setString("client_ip", requestHelper.getClientAddress());
		// Without a current request, active_url and client_type are stored as null.
		dataRow.setString("active_url", requestHelper.getRequest() != null ? requestHelper.getRequest().getRequestURI() : null);
		if(dataRow.notExists("user_code")) {
			dataRow.setString("user_code", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode(): null);
		}				
		dataRow.setString("menu_code", requestHelper.getMenuCode());
		dataRow.setString("client_type", requestHelper.getRequest() != null ? requestHelper.getClientType() : null);
		insertTable("ims_log", dataRow);
		// When log_data is present, a DataRow or DataTable is turned into JSON bytes, and any
		// other value is kept as is. The same row, which now carries log_code, is then inserted
		// into ims_log_data, so the two records share log_code.
		if(dataRow.existsAndNotNull("log_data")) {
			Object logDataObject = dataRow.getObject("log_data");
			if(logDataObject instanceof DataRow) {
				dataRow.setObject("log_data", CoreUtils.objectToJsonBytes(logDataObject));
			}else if(logDataObject instanceof DataTable) {
				dataRow.setObject("log_data", CoreUtils.objectToJsonBytes(logDataObject));
			}
			insertTable("ims_log_data", dataRow);
		}
	}
	
	
	/**
	 * Collection version: every row is filled first, then all rows are batch-inserted into
	 * ims_log, then the collected detail rows go into ims_log_data.
	 */
	@MasterTransactional
	public void insertImsLog(final Collection<DataRow> dataRows){
		List<DataRow> logDataRows = new ArrayList<DataRow>(16);
		for(DataRow dataRow:dataRows) {
			dataRow.setString("log_code", uuidHelper.next());
			if(dataRow.notExists("log_time")) {
				dataRow.setDate("log_time", getServerDateTime());
			}
			dataRow.setString("client_ip", requestHelper.getClientAddress());
			dataRow.setString("active_url", requestHelper.getRequest() != null ? requestHelper.getRequest().getRequestURI() : null);
			if(dataRow.notExists("user_code")) {
				dataRow.setString("user_code", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode(): null);
			}				
			dataRow.setString("menu_code", requestHelper.getMenuCode());
			dataRow.setString("client_type", requestHelper.getRequest() != null ? requestHelper.getClientType() : null);
			
			if(dataRow.existsAndNotNull("log_data")) {
				// Each detail row holds only log_code and log_data, unlike the single version,
				// which inserts the whole row again.
				DataRow logDatatRow = new DataRowImpl();
				logDatatRow.setObject("log_code", dataRow.getObject("log_code"));
				Object logDataObject = dataRow.getObject("log_data");
				if(logDataObject instanceof DataRow) {
					logDatatRow.setObject("log_data", CoreUtils.objectToJsonBytes(logDataObject));
				}else if(logDataObject instanceof DataTable) {
					logDatatRow.setObject("log_data", CoreUtils.objectToJsonBytes(logDataObject));
				}else {
					logDatatRow.setObject("log_data", logDataObject);
				}
				logDataRows.add(logDatatRow);
			}				
		}
		insertTable("ims_log", dataRows);
		// The second batch is skipped when no row carried log data.
		if(!logDataRows.isEmpty()) {
			insertTable("ims_log_data", logDataRows);	
		}		
	}
	
	
	/////////////private methods ////////////////
	private void checkInsertParams(final ModelDto modelDto, final DataRow dataRow) {
		// Each stored key or required column is checked with checkDataRow and flag 7L. Required
		// NUMERIC columns have already been set to 0 if null, during filling.
		modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
			final boolean v = (columnDto.isKey() || columnDto.isRequired()) && columnDto.isStore();
			if(v) {
				checkHelper.checkDataRow(dataRow, columnDto.getColumnCode(), 7L);
			}
		});
	}
	
	
	/**
	 * Filling order: model defaults apply only to keys missing from the row, and global_id is
	 * replaced on every call. The audit fields are set only when a user is present, and stored
	 * columns still missing are set to null so every insert placeholder has a value. Finally,
	 * required NUMERIC nulls become 0.
	 */
	private void initialInsertParams(final ModelDto modelDto, final DataRow dataRow) {
		DataRow defValues = modelDto.getDefaultValues();
		defValues.forEach((String columnCode, Object value)->{
			if(dataRow.notExists(columnCode)) {
				dataRow.setObject(columnCode, value);
			}
		});		
		dataRow.setString("global_id", uuidHelper.next());
		if(requestHelper.getUser() != null) {
			String userCode = requestHelper.getUser().getUserCode();
			// All four audit fields share one time, taken from the request-level server time.
			Date currentDate = getServerDateTime();
			
			dataRow.setString("created_by", userCode);
			dataRow.setDate("created_date", currentDate);
			dataRow.setString("updated_by", userCode);
			dataRow.setDate("updated_date", currentDate);
		}
		
		modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
			if(columnDto.isStore()) {
				if(dataRow.notExists(columnDto.getColumnCode())) {
					dataRow.setNull(columnDto.getColumnCode());
				}
				if(columnDto.isRequired() && columnDto.getColumnType() == ColumnType.NUMERIC && dataRow.isNull(columnDto.getColumnCode())) {
					dataRow.setInt(columnDto.getColumnCode(), 0);
				}
			}
		});		
	}
	
	
	/**
	 * Each stored key column must supply old_<column>, checked with flag 1L, because those values
	 * identify the row for update and delete.
	 */
	private void checkDeletePrarms(final ModelDto modelDto, final DataRow dataRow) {
		modelDto.getColumns().forEach((ModelColumnDto columnDto)->{
			if(columnDto.isKey() && columnDto.isStore()) {
				String paramterName = "old_" + columnDto.getColumnCode();
				checkHelper.checkParams(dataRow, paramterName, 1L);
			}
		});
	}
	
	
	/**
	 * Without a current user, updated_by and updated_date are left as the caller set them.
	 */
	private void initialUpdateParams(final ModelDto modelDto, final DataRow dataRow) {
		if(requestHelper.getUser() != null) {
			dataRow.setString("updated_by", requestHelper.getUser().getUserCode());
			dataRow.setDate("updated_date", getServerDateTime());
		}
	}
	
	
	/**
	 * Each non-old_ key that is a model column must have a matching old_ value, with these
	 * exemptions: BINARY, MEMO and DATE columns, created_by and updated_by. Keys that are not
	 * model columns are ignored, and key columns are checked afterwards in any case.
	 */
	private void checkUpdateParams(final ModelDto modelDto, final DataRow dataRow) {
		dataRow.forEach((String key, Object value)->{
			if(!key.startsWith("old_")) {
				ModelColumnDto columnDto = modelDto.getColumn(key);
				if(columnDto != null) {
					if(columnDto.getColumnType() != ColumnType.BINARY 
							&& columnDto.getColumnType() != ColumnType.MEMO 
							&& columnDto.getColumnType() != ColumnType.DATE
							&& !key.equalsIgnoreCase("created_by")
							&& !key.equalsIgnoreCase("updated_by")	) {
						String paramterName = "old_" + key;
						checkHelper.checkParams(dataRow, paramterName, 1L);
					}
				}
			}
		});
		checkDeletePrarms(modelDto, dataRow);
	}
	
	
	/**
	 * Within the cache window, returns the cached time plus the local elapsed time, truncated to
	 * the second. For example, if 10:00:00 was cached at local time T, a call at T+2300 ms returns
	 * 10:00:02. A negative difference, such as after the local clock steps back, or a gap over
	 * 5000 ms makes it query the database again.
	 */
	private Date getServerNow() {
		synchronized(dateTimeLockObject) {
			final long diffTimes = System.currentTimeMillis() - lastTimeMillis;			
			final boolean ok = lastServerDateTime != null 
					&& diffTimes >= 0 
					&& diffTimes <= CACHE_TIME_MILLIS;
			
			if(ok) {
				return CoreUtils.truncateMillisecond(DateTimeUtils.addMilliseconds(lastServerDateTime, (int)diffTimes));
			}
			
			DataRow dataRow = null;
			if(DatabaseType.POSTGRESQL == getDatabaseType()) {
				dataRow = selectOne("select clock_timestamp() as current_date_time");
			}else if(DatabaseType.ORACLE == getDatabaseType()) {
				dataRow = selectOne("select sysdate as current_date_time from dual");
			}else if(DatabaseType.DM == getDatabaseType()) {
				dataRow = selectOne("select sysdate as current_date_time from dual");
			}else{
				throw new UnsupportedDbException(getDatabaseType());
			}
			// The local clock is read after the query, so the elapsed time is measured from when
			// this database time was obtained.
			lastServerDateTime = CoreUtils.truncateMillisecond(dataRow.getDate("current_date_time"));
			lastTimeMillis = System.currentTimeMillis();
			return lastServerDateTime;
		}
	}

	
	/**
	 * Holds the rows and SQL types of one update statement shape; updateTable fills both
	 * collections and runs them as one batch.
	 */
	static class BatchUpdateDto{
		private final Collection<DataRow> dataList;	
		private final Collection<Integer> typeList;
		
		public BatchUpdateDto(final Collection<DataRow> dataList, final Collection<Integer> typeList) {
			this.dataList = dataList;
			this.typeList = typeList;
		}		
		
		public Collection<DataRow> getDataList() {
			return dataList;
		}
		
		public Collection<Integer> getTypeList() {
			return typeList;
		}
	}
}
