/*
 * Serves as the Spring MVC controller base for master-data models: POST endpoints accept row
 * tables for saving, importing, delete checks and attachment handling, and run them against the
 * master database. internalUpdate walks each row by its _update_type_ (insert, update or delete),
 * hands it to updateRow for validation, authority checks, hooks, SQL and logging, then recurses
 * into any nested DataTable value as the rows of the sub-model whose code is the key. Batch
 * operations such as submit or confirm go through otherOperator, which calls otherOperatorRow on
 * the Spring-managed bean for each row and counts failures instead of stopping. Empty protected
 * hooks and the optional webDataModelIntercept from the superclass let subclasses and interceptors
 * act before and after each step.
 */
package com.renvevex.ims.fa.web.dao;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.dao.util.VerificationEventObject;
import com.renvevex.ims.fa.web.dao.util.VerificationRule;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @ClassName 文件注释:主数据数据模型.
 * @Description 主数据数据模型.
 *
 */
public class MasterDataModel extends AbstractDataModel {

	/**
	 * Format template for any update type other than insert, update or delete; a null type
	 * produces "Invalid updateType: 'null'.".
	 */
	public static final String	UPDATE_TYPE_ERROR		= "Invalid updateType: '%s'.";
	/**
	 * Key under which internalUpdate returns the table of saved rows' key values built by
	 * initialUpdateResult.
	 */
	public static final String	KEY_VALUES				= "key_values";
	/**
	 * 附件表名
	 */
	public static final String	IMS_ATTS_TABLE_NAME		= "ims_atts";
	/**
	 * 通用批量操作错误消息数量
	 */
	public static final int		ERROR_MESSAGE_COUNT		= 3;

	/**
	 * Master database template; getNamedJdbcTemplate returns it, and every insert, update and
	 * delete in this class runs through it.
	 */
	@Autowired
	@Qualifier("masterJdbcTemplate")
	private NamedParameterJdbcTemplate masterJdbcTemplate;
	@Autowired
	protected ConfigHelper				configHelper;
	@Autowired
	protected UuidHelper				uuidHelper;
	@Autowired
	protected MasterDaoHelper			masterDaoHelper;
	@Autowired
	protected ImportHelper				importHelper;
	@Autowired
	protected AppBeanContext			appBeanContext;

	@Autowired
	protected AttHelper			attHelper;
	@Autowired
	protected ColumnMapHelper	columnMapHelper;

	@Override
	protected NamedParameterJdbcTemplate getNamedJdbcTemplate() {
		return masterJdbcTemplate;
	}

	/**
	 * The database type from configuration picks the dialect for generated insert and has-data
	 * SQL.
	 */
	@Override
	protected DatabaseType getDatabaseType() {
		return configHelper.getDatabaseType();
	}

	/**
	 * @Description 主数据更新
	 * @param dataTable 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	@MasterTransactional
	public DataRow update(@RequestBody final DataTable dataTable) {
		// The transactional annotation is on this endpoint, so every row and sub-row written by
		// internalUpdate shares one call's scope.
		return internalUpdate(dataTable);
	}

	/**
	 * @Description 导入
	 * @param params 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/importData", method = RequestMethod.POST)
	public DataRow importData(@RequestBody final Params params) {
		// beforeImport may adjust params before importHelper runs; afterImport then sees both the
		// params and the result.
		beforeImport(params);
		final DataRow result = internalImportData(params);
		afterImport(params, result);
		return result;
	}

	/**
	 * @Description 附件上传
	 * @param params 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/upLoadAtt", method = RequestMethod.POST)
	public DataRow uploadAtt(@RequestBody final Params params) {
		// Attachment endpoints delegate straight to AttHelper with no hooks, except download.
		return attHelper.upLoad(params);
	}

	/**
	 * @Description 附件copy
	 * @param params 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/copyAtt", method = RequestMethod.POST)
	public DataTable copyAtt(@RequestBody final Params params) {
		return attHelper.copyAtt(params);
	}

	/**
	 * @Description 附件下载
	 * @param params 传入参数
	 * @param response 传入参数
	 */
	@ResponseBody
	@RequestMapping(value = "/downLoadAtt", method = RequestMethod.POST)
	public void downLoadAtt(@RequestBody final Params params, final HttpServletResponse response) {
		// The download is wrapped by the two hooks, which both receive the servlet response and so
		// can change headers or output around it.
		beforeDownLoadAtt(params, response);
		attHelper.downLoad(params, response);
		afterDownLoadAtt(params, response);
	}

	/**
	 * @Description 删除附件
	 * @param params 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/deleteAtt", method = RequestMethod.POST)
	public DataRow deleteAtt(@RequestBody final Params params) {
		return attHelper.delete(params);
	}

	/**
	 * @Description 删除操作检查
	 * @param dataTable 传入参数
	 * @return 返回值
	 */
	@ResponseBody
	@RequestMapping(value = "/deleteCheck", method = RequestMethod.POST)
	public DataRow deleteCheck(@RequestBody final DataTable dataTable) {
		// Runs authority and delete rules without deleting anything; see internalDeleteCheck.
		return internalDeleteCheck(dataTable);
	}

	public void afterDataParser(final DataRow importParams, final DataTable sourceTable, final Map<String, String> columnMaps) {

	}

	public Map<String, ModelColumnDto> getAfterDataParserColumnDesc(final DataRow importParams, final DataTable sourceTable, final Map<String, String> columnMaps) {
		return null;
	}

	@MasterTransactional
	public void internalImportRow(final AbstractModel model, final DataTable sourceDataTable, final ModelDto modelDto, final DataRow dataRow) {
		// The hook runs first, so values it sets on the row are seen by the auto-increment query
		// and the checks below.
		beforeImportRow(model, modelDto, dataRow);
		// Auto-increment filling applies only when the importing model is a SubDataModel that
		// names an auto-increment column.
		if (model != null && model instanceof SubDataModel) {
			final SubDataModel subDataModel = (SubDataModel) model;
			final String autoIncCode = subDataModel.getAutoIncColumnCode();
			if (StringUtils.isNotEmpty(autoIncCode)) {
				// Wraps the sub-model's base select as a derived table and orders by the
				// auto-increment column descending, so the first row holds the current highest
				// value.
				final String selectSql = "select " + autoIncCode + " from (" + subDataModel.getBaseSelectSql(new BaseSelectSqlEventObject(null, dataRow, null)) + "\n) yyyy \norder by " + autoIncCode
						+ " desc";
				final DataRow row = masterDaoHelper.selectOne(selectSql, dataRow);
				// Next value is the highest plus one, e.g. 41 becomes 42; with no existing rows
				// the sub-model's base number is used.
				dataRow.setLong(autoIncCode, row != null ? row.getLong(autoIncCode) + 1 : subDataModel.getAutoIncBaseNum());
			}
		}
		// 必填列检查
		modelDto.getColumns().forEach(columnDto -> {
			// Only columns that are both required and stored are checked, and only when the row
			// carries the column; an absent column is skipped here.
			if (columnDto.isRequired() && columnDto.isStore()) {
				if (dataRow.exists(columnDto.getColumnCode())) {
					if (dataRow.exists(columnDto.getColumnCode())) {
						checkHelper.checkDataRow(dataRow, columnDto.getColumnCode(), 2L);
					}
				}
			}
		});

		// A null model means the row belongs to this top-level model.
		final AbstractModel currentModel = model != null ? model : this;
		// The row is passed as both parent and current, which updateRow treats as a top-level row,
		// so authority checks and log writing apply.
		updateRow(currentModel, sourceDataTable, dataRow, dataRow);
		final UpdateRowEventObject eventObject = new UpdateRowEventObject(model, sourceDataTable, dataRow, dataRow, dataRow.getString("_update_type_"));
		afterUpdateRow(eventObject);
		// The interceptor always receives this instance, even when the row belongs to a sub-model.
		if (webDataModelIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.afterUpdateRow(MasterDataModel.this, eventObject);
			});
		}
	}

	public void virtualImportRow(final ImportRowEventObject eventObject) {
		// The subclass hook runs before the interceptor; either can mark the event applied.
		beforeVirtualImportRow(eventObject);
		if (webDataModelIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.beforeVirtualImportRow(MasterDataModel.this, eventObject);
			});
		}
		// When a hook has marked the event applied, the built-in checks are skipped entirely.
		if (!eventObject.isApplied()) {
			checkVirtualImportRow(eventObject);
		}
	}

	@MasterTransactional
	public void otherOperatorRow(final String authorityCode, final DataRow params, final DataRow dataRow) {
		// Dispatches on the operation code that otherOperator passes; each branch calls an empty
		// hook for subclasses to fill.
		if ("submit".equals(authorityCode)) {
			submitRow(params, dataRow);
		} else if ("unsubmit".equals(authorityCode)) {
			unSubmitRow(params, dataRow);
		} else if ("confirm".equals(authorityCode)) {
			confirmRow(params, dataRow);
		} else if ("closedoc".equals(authorityCode)) {
			closeDocRow(params, dataRow);
		} else {
			// Any other code, including null, fails with a formatted message naming it.
			throw new SystemException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[] { authorityCode }));
		}
	}

	public String importColumnCustomConverter(final String columnCode, final String value) {
		return "";
	}

	/**
	 * @Description 虚拟导入行检查
	 * @param eventObject 传入参数
	 */
	protected final void checkVirtualImportRow(final ImportRowEventObject eventObject) {
		// Rules come from the event's model, not this one, so sub-model imports use their own
		// rules.
		final Collection<VerificationRule> rules = eventObject.getModel().getVerificationRules();
		rules.forEach(rule -> {
			// Only rules supporting "insert" run, and only when the row has a non-empty value in
			// the rule's column.
			if (rule.isSupport("insert") && eventObject.getCurrentRow().existsAndNotEmpty(rule.getColumnCode())) {
				final VerificationEventObject event = new VerificationEventObject(appBeanContext, this, eventObject.getModel(), eventObject.getParentRow(), eventObject.getCurrentRow(), "insert", false);
				rule.verification(event);
			}
		});

		// 检查必填字段
		eventObject.getModelDto().getColumns().forEach(columnDto -> {
			if (columnDto.isRequired() && columnDto.isStore()) {
				if (eventObject.getCurrentRow().exists(columnDto.getColumnCode())) {
					if (eventObject.getCurrentRow().exists(columnDto.getColumnCode())) {
						checkHelper.checkDataRow(eventObject.getCurrentRow(), columnDto.getColumnCode(), 2L);
					}
				}
			}

			// 检查字符长度
			if (columnDto.isStore() && columnDto.isRequired()) {
				// Length and range checks run only for stored, required columns in this path.
				if (ColumnType.STRING.equals(columnDto.getColumnType())) {
					checkHelper.checkMaxSize(eventObject.getCurrentRow(), columnDto.getColumnCode(), columnDto.getColumnSize());
				} else if (ColumnType.NUMERIC.equals(columnDto.getColumnType())) {
					checkHelper.checkNumColumnRange(eventObject.getCurrentRow(), columnDto);
				}
			}

			// 检查数据字典有效性
			if (eventObject.getCurrentRow().existsAndNotNull(columnDto.getColumnCode())) {
				// Dictionary check applies to any column with a non-null value that has an entry
				// in ColumnMapHelper, required or not.
				if (columnMapHelper.exists(columnDto.getColumnCode())) {
					columnMapHelper.checkColumnValue(columnDto.getColumnCode(), eventObject.getCurrentRow().getString(columnDto.getColumnCode()));
				}
			}

		});
	}

	/**
	 * @Description 下载附件前事件
	 * @param params 传入参数
	 * @param response 传入参数
	 */
	protected void beforeDownLoadAtt(final Params params, final HttpServletResponse response) {

	}

	/**
	 * @Description 下载附件后事件
	 * @param params 传入参数
	 * @param response 传入参数
	 */
	protected void afterDownLoadAtt(final Params params, final HttpServletResponse response) {

	}

	/**
	 * @Description 提交行
	 * @param params 传入参数
	 * @param dataRow 数据行
	 */
	protected void submitRow(final DataRow params, final DataRow dataRow) {

	}

	/**
	 * @Description 取消提交行
	 * @param params 传入参数
	 * @param dataRow 数据行
	 */
	protected void unSubmitRow(final DataRow params, final DataRow dataRow) {

	}

	/**
	 * @Description 确认行
	 * @param params 传入参数
	 * @param dataRow 数据行
	 */
	protected void confirmRow(final DataRow params, final DataRow dataRow) {

	}

	/**
	 * @Description 关闭行
	 * @param params 传入参数
	 * @param dataRow 数据行
	 */
	protected void closeDocRow(final DataRow params, final DataRow dataRow) {

	}

	/**
	 * @Description 虚拟导入行前事件
	 * @param eventObject 传入参数
	 */
	protected void beforeVirtualImportRow(final ImportRowEventObject eventObject) {

	}

	/**
	 * @Description 导入行前事件
	 * @param model 传入参数
	 * @param modelDto 数据模型
	 * @param dataRow 数据行
	 */
	protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {

	}

	/**
	 * @Description 内部删除操作检查
	 * @param dataTable 传入参数
	 * @return 删除检查结果
	 */
	protected DataRow internalDeleteCheck(final DataTable dataTable) {
		// On an empty table the empty result is returned without calling beforeDeleteCheck.
		final DataRow result = DataRowImpl.create();
		if (!dataTable.isEmpty()) {
			dataTable.forEach(dataRow -> {
				// Authority check runs per row before its rules, and only when org authority
				// checking is enabled.
				deleteCheckAuthorityHandler(dataRow);
				// 行业务规则检查
				final Collection<VerificationRule> rules = getVerificationRules();
				rules.forEach(rule -> {
					if (rule.isSupport("delete")) {
						final VerificationEventObject event = new VerificationEventObject(appBeanContext, this, this, dataRow, dataRow, "delete", false);
						rule.verification(event);
					}
				});
			});
			// beforeDeleteCheck runs after every row passed, so it can fill the result knowing no
			// rule threw.
			beforeDeleteCheck(dataTable, result);
		}
		return result;
	}

	/**
	 * @Description 内部导入
	 * @param params 传入参数
	 * @return 导入结果
	 */
	protected DataRow internalImportData(final DataRow params) {
		// importHelper drives the import and calls back into this model, e.g. through
		// internalImportRow or virtualImportRow.
		return importHelper.importData(this, params);
	}

	/**
	 * @Description 内部更新
	 * @param dataTable 主表数据
	 * @return 更新结果
	 */
	protected DataRow internalUpdate(final DataTable dataTable) {
		// An empty table is rejected before any hook runs.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.update"));
		}
		// The subclass hook runs before the interceptor's beforeUpdate.
		beforeUpdate(dataTable);
		if (webDataModelIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.beforeUpdate(MasterDataModel.this, dataTable);
			});
		}
		// Rows are handled in table order; an exception from any row stops the loop and
		// propagates.
		dataTable.forEach(dataRow -> {
			// 获取更新类型
			final String updateType = dataRow.getString("_update_type_");
			// 添加delete时为每个子model生成删除数据
			if ("delete".equals(updateType)) {
				// For a parent delete, each sub-model the row does not already carry gets its
				// child rows loaded by generateDeleteData, so they are deleted by the nested loop
				// below; tables the client sent are used as given.
				for (final AbstractModel subModel : getModels()) {
					if (dataRow.notExists(subModel.getModelCode())) {
						generateDeleteData(subModel, dataRow);
					}
				}
			}
			// The parent row is written before its children, so an inserted parent already has
			// global_id and its key values when the children copy them.
			updateRow(this, dataTable, dataRow, dataRow);
			// Any value that is a DataTable is taken as rows of the sub-model whose code is the
			// key; an unknown code throws.
			dataRow.forEach((key, value) -> {
				if (value instanceof DataTable) {
					final AbstractModel subModel = getSubModel(this, key);
					if (subModel == null) {
						throw new SystemException(messageHelper.getAsFormat("common.model.undefined", new Object[] { key }));
					}
					final DataTable subTable = (DataTable) value;
					updateSubModel(subModel, dataRow, subTable);
				}
			});
			// afterUpdateRow runs after the row and all its nested rows are written.
			final UpdateRowEventObject eventObject = new UpdateRowEventObject(this, dataTable, dataRow, dataRow, updateType);
			afterUpdateRow(eventObject);
			if (webDataModelIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> {
					webDataModelIntercept.afterUpdateRow(MasterDataModel.this, eventObject);
				});
			}
		});
		// The result holds only the key values; afterUpdate and the interceptor may add more to
		// it.
		final DataRow result = DataRowImpl.create();
		result.setObject(KEY_VALUES, initialUpdateResult(dataTable));
		afterUpdate(dataTable, result);
		if (webDataModelIntercept != null) {
			CoreUtils.checkCustomInterfaceCall(() -> {
				webDataModelIntercept.afterUpdate(MasterDataModel.this, dataTable, result);
			});
		}

		return result;
	}

	/**
	 * @Description 提交
	 * @param params 传入参数
	 * @return 提交结果
	 */
	protected DataRow internalSubmit(final DataRow params) {
		// The four internal batch methods differ only in the operation code, which selects both
		// the authority handler and the otherOperatorRow branch.
		return otherOperator("submit", params);
	}

	/**
	 * @Description 内部取消提交
	 * @param params 传入参数
	 * @return 取消提交结果
	 */
	protected DataRow internalUnSubmit(final DataRow params) {
		return otherOperator("unsubmit", params);
	}

	/**
	 * @Description 内部确认
	 * @param params 传入参数
	 * @return 确认结果
	 */
	protected DataRow internalConfirm(final DataRow params) {
		return otherOperator("confirm", params);
	}

	/**
	 * @Description 关闭
	 * @param params 传入参数
	 * @return 关闭结果
	 */
	protected DataRow internalCloseDoc(final DataRow params) {
		return otherOperator("closedoc", params);
	}

	/**
	 * @Description 根据key值生成删除数据
	 * @param model 传入参数
	 * @param parentRow 父行数据
	 */
	protected void generateDeleteData(final AbstractModel model, final DataRow parentRow) {
		// Preset params go in first, then every entry of the parent row, so parent values override
		// presets with the same name.
		final DataRow params = new DataRowImpl();
		params.addAll(createPreSetParams());
		parentRow.forEach((key, value) -> {
			String columnCode = key;
			// Each old_ key is passed through CoreUtils.getColumnCode and, when that yields a
			// non-empty name, its value is stored under that name for binding in the sub-model's
			// select.
			if (key.startsWith("old_")) {
				String s = CoreUtils.getColumnCode(key);
				if (StringUtils.isNotEmpty(s)) {
					columnCode = s;
				}
			}
			params.setObject(columnCode, value);
		});
		// 根据key字段获取查询语句
		String sql = SqlParserUtils.getSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(null, params, null)), params);
		logger.info(sql);
		DataTable result = null;
		Date beginTime = new Date();
		try {
			result = getNamedJdbcTemplate().query(sql, params.asMap(), (ResultSetExtractor<DataTable>) resultSet -> {
				final DataTable dataTable = new DataTable();
				final ResultSetMetaData metaData = resultSet.getMetaData();
				// One slot per result column; a slot stays empty unless the column type is kept.
				final String[] columCodes = new String[metaData.getColumnCount()];
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					int i0 = i - 1;
					columCodes[i0] = "";
					final int jdbcType = metaData.getColumnType(i);
					// Only character and numeric types are kept, e.g. a VARCHAR column ITEM_CODE
					// is kept as "item_code" while a DATE column is dropped from the generated
					// delete rows.
					final boolean v = (jdbcType == Types.VARCHAR || jdbcType == Types.NVARCHAR || jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL || jdbcType == Types.CHAR || jdbcType == Types.NCHAR);
					if (v) {
						columCodes[i0] = metaData.getColumnName(i).toLowerCase();
					}
				}

				while (resultSet.next()) {
					final DataRowImpl dataRow = new DataRowImpl();
					// Each loaded child is marked for delete and its values go under old_ names,
					// which the delete checks and key where clause read.
					dataRow.setString("_update_type_", "delete");
					for (int i = 1; i <= columCodes.length; i++) {
						int i0 = i - 1;
						if (StringUtils.isNotEmpty(columCodes[i0])) {
							// convertHelper reads the value according to the column's JDBC type.
							dataRow.setObject("old_" + columCodes[i0], convertHelper.getJdbcValue(resultSet, i, metaData.getColumnType(i)));
						}
					}
					dataTable.add(dataRow);
				}
				return dataTable;
			});
			// Success and failure are both recorded by sqlTrackerHelper with timing and params;
			// the failure is then rethrown unchanged.
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "", CoreUtils.formatMethodName(getClass().getSimpleName(), "generateDeleteData"));
		} catch (Exception ex) {
			sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName(getClass().getSimpleName(), "generateDeleteData"));
			throw ex;
		}
		// The loaded rows are stored on the parent under the model code, so the caller's loop over
		// the row finds them as a DataTable and deletes them.
		parentRow.setObject(model.getModelCode(), result);

	}

	/**
	 * @Description 删除操作检查前事件
	 * @param dataTable 传入参数
	 * @param result 参数结果
	 */
	protected void beforeDeleteCheck(final DataTable dataTable, final DataRow result) {

	}

	/**
	 * @Description 导入前事件
	 * @param importParams 导入参数
	 */
	protected void beforeImport(final DataRow importParams) {

	}

	/**
	 * @Description 导入后事件
	 * @param importParams 导入参数
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {

	}

	/**
	 * @Description 更新前事件
	 * @param dataTable 传入参数
	 */
	protected void beforeUpdate(final DataTable dataTable) {

	}

	/**
	 * @Description 更新后事件
	 * @param dataTable 传入参数
	 * @param result 参数结果
	 */
	protected void afterUpdate(final DataTable dataTable, final DataRow result) {

	}

	/**
	 * @Description 更新行前事件
	 * @param event 传入参数
	 */
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

	}

	/**
	 * @Description 更新行后事件
	 * @param event 传入参数
	 */
	protected void afterUpdateRow(final UpdateRowEventObject event) {

	}

	/**
	 * @Description 删除检查权限处理
	 * @param dataRow 传入参数
	 */
	protected void deleteCheckAuthorityHandler(final DataRow dataRow) {
		// Only the exact value "y" enables the check; any other value, including null, skips it.
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("delete", dataRow);
		}
	}

	/**
	 * @Description 删除权限处理
	 * @param dataRow 传入参数
	 */
	protected void deleteAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("delete", dataRow);
		}
	}

	/**
	 * @Description 添加权限处理
	 * @param dataRow 传入参数
	 */
	protected void addAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			// Rows carrying _import_type_ are checked against the import permission instead of
			// add.
			String authorityCode = dataRow.exists("_import_type_") ? "import" : "add";
			authorityHandler(authorityCode, dataRow);
		}
	}

	/**
	 * @Description 修改权限处理
	 * @param dataRow 传入参数
	 */
	protected void modifyAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("modify", dataRow);
		}
	}

	/**
	 * @Description 提交权限处理
	 * @param dataRow 传入参数
	 */
	protected void subMitAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("submit", dataRow);
		}
	}

	/**
	 * @Description 取消提交权限处理
	 * @param dataRow 传入参数
	 */
	protected void unSubMitAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("unsubmit", dataRow);
		}
	}

	/**
	 * @Description 确认权限处理
	 * @param dataRow 传入参数
	 */
	protected void confirmAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("confirm", dataRow);
		}
	}

	/**
	 * @Description 关闭权限处理
	 * @param dataRow 传入参数
	 */
	protected void closeDocAuthorityHandler(final DataRow dataRow) {
		if ("y".equals(getCheckOrgAuthority())) {
			authorityHandler("closedoc", dataRow);
		}
	}

	/**
	 * @Description 不存在插入存在修改
	 * @param tableName 表名
	 * @param dataRow 数据行
	 */
	protected void insertOrUpdate(final String tableName, final DataRow dataRow) {
		// The model definition is found by the lower-cased table name; the key where clause uses
		// old_ values when the row has them.
		final ModelDto modelDto = modelCacheHelper.getModel(tableName.toLowerCase());
		String whereSql = getKeyWhereSql(modelDto, dataRow);
		if (StringUtils.isEmpty(whereSql)) {
			throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", new Object[] { tableName }));
		}
		// Existence probe selects only the first key column, using the same where clause and the
		// row as parameters.
		final String selectSql = "select " + modelDto.getKeyColumnCodes()[0] + " from " + tableName.toLowerCase() + " " + whereSql;
		logger.info(selectSql);
		// Rows that match take the update branch; otherwise the row is inserted.
		if (masterDaoHelper.hasData(selectSql, dataRow)) {
			// update
			final DataRow newRow = new DataRowImpl();
			// Works on a copy so the caller's row keeps its keys and global_id.
			newRow.addAll(dataRow);
			// global_id is dropped so it cannot appear in the set clause.
			newRow.remove("global_id");
			for (final String key : modelDto.getKeyColumnCodes()) {
				// A key with no old_ counterpart is moved to old_, e.g. item_code=A becomes
				// old_item_code=A, so the key is excluded from the set clause and still binds in
				// the where clause.
				if (newRow.exists(key) && newRow.notExists("old_" + key)) {
					newRow.setObject("old_" + key, newRow.getObject(key));
					newRow.remove(key);
				}
			}
			// 修改人、修改时间先加入, 才写进 set 子句
			initialUpdateParams(modelDto, newRow);
			// The audit values were added just above, so updated_by and updated_date make it into
			// the set clause.
			final StringBuilder sBuilder = new StringBuilder();
			// Only keys that are stored columns of the model are written; "update <table> set " is
			// prefixed before the first such column.
			newRow.forEach((key, value) -> {
				final ModelColumnDto columnDto = modelDto.getColumn(key);
				if (columnDto != null && columnDto.isStore()) {
					if (sBuilder.length() > 0) {
						sBuilder.append(",");
					} else {
						sBuilder.append("update " + tableName.toLowerCase() + " set ");
					}
					sBuilder.append(key + "=:" + key);
				}
			});
			sBuilder.append(" ");
			// The where clause is rebuilt on the copy, so it now binds the old_ key names created
			// above.
			sBuilder.append(getKeyWhereSql(modelDto, newRow));
			String updateSql = sBuilder.toString();
			logger.info(updateSql);
			// Row checks run with the update rules, which require old_ key values, before the
			// statement executes.
			checkRowSpecifyModel(this, newRow, modelDto, "update");
			checkHelper.checkRowAffected(masterJdbcTemplate.update(updateSql, newRow.asMap()), tableName);
		} else {
			final DataRow newRow = new DataRowImpl();
			newRow.addAll(dataRow);
			// The insert branch does the reverse: a missing key is filled from its old_ value so
			// the insert has the key column.
			for (String key : modelDto.getKeyColumnCodes()) {
				if (newRow.notExists(key) && dataRow.exists("old_" + key)) {
					newRow.setObject(key, dataRow.getObject("old_" + key));
				}
			}
			// initialInsertParams sets a new global_id, audit fields and defaults for absent
			// stored columns.
			initialInsertParams(this, modelDto, newRow);
			String insertSql = modelDto.getInsertSql(tableName, getDatabaseType());
			logger.info(insertSql);
			checkRowSpecifyModel(this, newRow, modelDto, "insert");
			checkHelper.checkRowAffected(masterJdbcTemplate.update(insertSql, newRow.asMap()), tableName);
		}

	}

	/**
	 * @Description 存在删除
	 * @param tableName 表名
	 * @param dataRow 数据行
	 */
	protected void existsAndDelete(final String tableName, final DataRow dataRow) {
		// Same key lookup as insertOrUpdate; a model without key columns yields an empty where
		// clause and throws.
		final ModelDto modelDto = modelCacheHelper.getModel(tableName.toLowerCase());
		String whereSql = getKeyWhereSql(modelDto, dataRow);
		if (StringUtils.isEmpty(whereSql)) {
			throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", new Object[] { tableName }));
		}
		String selectSql = "select " + modelDto.getKeyColumnCodes()[0] + " from " + tableName.toLowerCase() + " " + whereSql;
		// A row that does not exist is left alone without error.
		if (masterDaoHelper.hasData(selectSql, dataRow)) {
			initialDeleteParams(modelDto, dataRow);
			// The delete reuses the where clause built from the original row, so old_ key values
			// are used when present.
			String deleteSql = "delete from " + tableName.toLowerCase() + " " + whereSql;
			logger.info(deleteSql);
			checkRowSpecifyModel(MasterDataModel.this, dataRow, modelDto, "delete");
			checkHelper.checkRowAffected(masterJdbcTemplate.update(deleteSql, dataRow.asMap()), tableName);
		}
	}

	/**
	 * @Description 权限检查
	 * @param authorityCode authorityCode
	 * @param dataRow 数据行
	 */
	protected void authorityHandler(final String authorityCode, final DataRow dataRow) {
		// Import rows are always checked against the import permission, whatever code the caller
		// passed.
		final String intalAuthorityCode = dataRow.exists("_import_type_") ? "import" : authorityCode;
		authorityHelper.checkUrl(intalAuthorityCode);// 检查功能权限
		// Org column is derived from getOrgCodeColumn when set, otherwise "org_code"; its old_
		// form is used as a fallback.
		final String columnCode = StringUtils.isNotEmpty(getOrgCodeColumn()) ? CoreUtils.getColumnCode(getOrgCodeColumn()) : "org_code";
		final String oldColumnCode = "old_" + columnCode;
		// The org-level check runs only when the row has a non-empty org value; the current value
		// wins over the old_ one.
		if (dataRow.existsAndNotEmpty(columnCode) || dataRow.existsAndNotEmpty(oldColumnCode)) {
			if (dataRow.existsAndNotEmpty(columnCode)) {
				authorityHelper.checkUrl(intalAuthorityCode, dataRow.getString(columnCode));// 检查组织权限
			} else {
				authorityHelper.checkUrl(intalAuthorityCode, dataRow.getString(oldColumnCode));
			}
		}
	}

	/**
	 * @Description 检查数据是否重复
	 * @param modelDto modelDto
	 * @param dataRow 数据行
	 */
	protected void checkKeyExists(final ModelDto modelDto, final DataRow dataRow) {
		// Builds a key probe, e.g. keys [org_code, item_code] give "select 1 as f from t where
		// (1=1)  and org_code =:org_code and item_code =:item_code", bound from current, not old_,
		// values.
		final DataRow params = new DataRowImpl();
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("select 1 as f from " + modelDto.getTableName() + " where (1=1) ");
		for (final String columnCode : modelDto.getKeyColumnCodes()) {
			stringBuilder.append(" and " + columnCode + " =:" + columnCode);
			params.setObject(columnCode, dataRow.getObject(columnCode));
		}
		// The query is converted for the configured database type before running.
		final String s = sqlConvertHelper.getHasDataSql(getDatabaseType(), stringBuilder.toString());
		logger.info(s);
		Date beginTime = new Date();
		try {
			// The callback fires once per returned row and leaves a "_s_" marker in params, so its
			// presence afterwards means a duplicate exists.
			masterJdbcTemplate.query(s, params.asMap(), (RowCallbackHandler) resultSet -> {
				params.setString("_s_", "");
			});
			sqlTrackerHelper.tracker(beginTime, s, "execute", "s", params.asMap(), "", CoreUtils.formatMethodName(getClass().getSimpleName(), "checkKeyExists"));
		} catch (Exception ex) {
			sqlTrackerHelper.tracker(beginTime, s, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName(getClass().getSimpleName(), "checkKeyExists"));
			throw ex;
		}
		// A duplicate raises a message built from the row's key column values.
		if (params.exists("_s_")) {
			throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, modelDto.getKeyColumnCodes()));
		}
	}

	/**
	 * Applies one operation to every row of the "main_data_table" param and returns counts plus a
	 * message instead of failing the whole batch.
	 */
	private DataRow otherOperator(final String authorityCode, final DataRow params) {
		final DataRow result = new DataRowImpl();
		// The "main_data_table" param must be present before it is read as a DataTable.
		checkHelper.checkParams(params, "main_data_table", 5L);
		final DataTable dataTable = params.getObject("main_data_table", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		// 批量处理，错误只显示三个，后续的错误后台日志记录
		final StringBuilder sBuilder = new StringBuilder();
		// The bean from the Spring context is used for per-row work, since calling this instance
		// directly would not apply the annotations on otherOperatorRow.
		MasterDataModel proxyModel = appBeanContext.getBean(this.getClass());
		int errorCount = 0;
		// A failing row is logged and counted and the loop goes on, so earlier successful rows are
		// not affected by later failures.
		for (int i = 0; i < dataTable.size(); i++) {
			final DataRow dataRow = dataTable.get(i);
			try {
				// Authority checks run here on this instance, before and outside the per-row
				// annotated call.
				if ("submit".equals(authorityCode)) {
					subMitAuthorityHandler(dataRow);
				} else if ("unsubmit".equals(authorityCode)) {
					unSubMitAuthorityHandler(dataRow);
				} else if ("confirm".equals(authorityCode)) {
					confirmAuthorityHandler(dataRow);
				} else if ("closedoc".equals(authorityCode)) {
					closeDocAuthorityHandler(dataRow);
				}

				// 因为只有调用非本类中的方法其事物注解才生效，所以只能通过这种方式去处理。
				proxyModel.otherOperatorRow(authorityCode, params, dataRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				errorCount++;
				// Only the first three error messages are joined with line breaks into the reply;
				// every error is still logged.
				if (errorCount <= ERROR_MESSAGE_COUNT) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}

		String message = "";
		// Counts are passed as total, success, error, e.g. 5 rows with 4 failures give 5, 1, 4 and
		// the error message with three failure texts appended.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount });
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount }) + "\n" + sBuilder.toString();
		}

		// The reply carries the message and the three counts as separate fields.
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}

	/**
	 * Validates, checks authority, runs hooks and executes the SQL for one row of the given model;
	 * parentRow is the same object as currentRow only for top-level rows.
	 */
	private void updateRow(final AbstractModel model, final DataTable sourceDataTable, final DataRow parentRow, final DataRow currentRow) {
		// Column definitions come from the model's own table, so sub-model rows are checked
		// against their table.
		final ModelDto modelDto = modelCacheHelper.getModel(model.getTableName());
		// 获取更新类型
		final String updateType = currentRow.getString("_update_type_");
		// 创建更新行事件对象
		final UpdateRowEventObject eventObject = new UpdateRowEventObject(model, sourceDataTable, parentRow, currentRow, updateType);
		// 删除逻辑
		if ("delete".equals(updateType)) {
			initialDeleteParams(modelDto, currentRow);
			beforeUpdateRow(eventObject);
			if (webDataModelIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> {
					webDataModelIntercept.beforeUpdateRow(MasterDataModel.this, eventObject);
				});
			}
			// In the delete path the hooks run before any check; if one marks the event applied,
			// nothing below runs for this row.
			if (!eventObject.isApplied()) {
				// Identity comparison marks a top-level row; only those get the delete authority
				// check and a log entry.
				if (parentRow == currentRow) {
					deleteAuthorityHandler(currentRow);
				}
				// Delete requires every key column's old_ value to be present.
				checkRowSpecifyModel(model, currentRow, modelDto, updateType);
				// 扩展校验公共检查方法
				final Collection<VerificationRule> rules = model.getVerificationRules();
				rules.forEach(rule -> {
					if (rule.isSupport(updateType)) {
						final VerificationEventObject event = new VerificationEventObject(appBeanContext, this, model, parentRow, currentRow, updateType, false);
						rule.verification(event);
					}
				});

				// The delete SQL and its where clause are built from the row; an empty where
				// clause aborts before anything executes.
				final String sql = modelDto.getDeleteSql(currentRow, model.getTableName());
				logger.info(sql);
				if (StringUtils.isEmpty(modelDto.getWhereSql(currentRow))) {
					throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", new Object[] { model.getTableName() }));
				}
				// For attachment tables the stored attachment record is read before the delete,
				// keyed by old_att_code, because the file fields are needed afterwards.
				DataRow attRow = null;
				if (isAttTable(eventObject.getModel().getTableName())) {
					attRow = masterDaoHelper.selectOne("select att_code,att_st_type,att_spec from " + IMS_ATTS_TABLE_NAME + " where att_code=:old_att_code", currentRow);
				}
				Date beginTime = new Date();
				try {
					// The affected-row count is passed to checkRowAffected with the table name
					// right after the statement.
					checkHelper.checkRowAffected(masterJdbcTemplate.update(sql, currentRow.asMap()), model.getTableName());
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", currentRow.asMap(), "", CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow", 1));
				} catch (Exception ex) {
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", currentRow.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow"));
					throw ex;
				}
				// 日志记录
				if (parentRow == currentRow && modelDto.containLogMode("d")) {
					// Log entry type "d" stores the row as JSON bytes plus the document code from
					// getDocColumnValue.
					final DataRow logRow = DataRowImpl.create();
					logRow.setString("log_type", "d");
					logRow.setObject("log_data", CoreUtils.objectToJsonBytes(currentRow));
					logRow.setString("doc_code", getDocColumnValue(modelDto, currentRow, updateType));
					masterDaoHelper.insertImsLog(logRow);
				}

				// 删除附件逻辑
				if (isAttTable(eventObject.getModel().getTableName())) {
					// After the database row is gone, the attachment is removed through AttHelper
					// using the fields read before the delete.
					final DataRow params = new DataRowImpl();
					params.setString("att_code", attRow.getString("att_code"));
					params.setString("att_st_type", attRow.getString("att_st_type"));
					params.setString("att_spec", attRow.getString("att_spec"));
					attHelper.delete(params);
				}
			}
		} else if ("update".equals(updateType)) {
			// Audit fields are set first, so rules and hooks already see updated_by and
			// updated_date.
			initialUpdateParams(modelDto, currentRow);

			// 扩展校验公共检查方法
			final Collection<VerificationRule> rules = model.getVerificationRules();
			rules.forEach(rule -> {
				// Update and insert run only rules whose column has a non-empty value, while
				// delete runs every rule that supports it.
				if (rule.isSupport(updateType) && currentRow.existsAndNotEmpty(rule.getColumnCode())) {
					final VerificationEventObject event = new VerificationEventObject(appBeanContext, this, model, parentRow, currentRow, updateType, false);
					rule.verification(event);
				}
			});

			// In this path rules run before the hooks, the reverse of the delete path.
			beforeUpdateRow(eventObject);
			if (webDataModelIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> {
					webDataModelIntercept.beforeUpdateRow(MasterDataModel.this, eventObject);
				});
			}
			// A hook that marks the event applied skips checks, SQL and logging for this row.
			if (!eventObject.isApplied()) {
				checkRowSpecifyModel(model, currentRow, modelDto, updateType);
				if (parentRow == currentRow) {
					modifyAuthorityHandler(currentRow);// 权限检查
				}
				// The modify SQL is built from the row; a row without a where clause throws before
				// it executes.
				final String sql = modelDto.getModifySql(currentRow, model.getTableName());
				logger.info(sql);
				if (StringUtils.isEmpty(modelDto.getWhereSql(currentRow))) {
					throw new SystemException(messageHelper.getAsFormat("common.missing.update.condition", new Object[] { model.getTableName() }));
				}
				Date beginTime = new Date();
				try {
					checkHelper.checkRowAffected(masterJdbcTemplate.update(sql, currentRow.asMap()), model.getTableName());
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", currentRow.asMap(), "", CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow", 1));
				} catch (Exception ex) {
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", currentRow.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow"));
					throw ex;
				}
				// 日志记录
				if (parentRow == currentRow && modelDto.containLogMode("m")) {
					// Log type "m" is written only for top-level rows whose model enables it.
					final DataRow logRow = DataRowImpl.create();
					logRow.setString("log_type", "m");
					logRow.setObject("log_data", CoreUtils.objectToJsonBytes(currentRow));
					logRow.setString("doc_code", getDocColumnValue(modelDto, currentRow, updateType));
					masterDaoHelper.insertImsLog(logRow);
				}
			}
		} else if ("insert".equals(updateType)) {
			// Defaults and a fresh global_id are set before key values are copied from the parent,
			// so copied keys override defaults.
			initialInsertParams(model, modelDto, currentRow);
			// Only child rows inherit key values from their parent row.
			if (parentRow != null && parentRow != currentRow) {
				setPrimaryKeyValue(model, modelDto, parentRow, currentRow);
			}
			// 扩展校验公共检查方法
			final Collection<VerificationRule> rules = model.getVerificationRules();
			rules.forEach(rule -> {
				// Rule check runs after defaults and inherited keys are in place.
				if (rule.isSupport(updateType) && currentRow.existsAndNotEmpty(rule.getColumnCode())) {
					final VerificationEventObject event = new VerificationEventObject(appBeanContext, this, model, parentRow, currentRow, updateType, false);
					rule.verification(event);
				}
			});
			beforeUpdateRow(eventObject);
			if (webDataModelIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> {
					webDataModelIntercept.beforeUpdateRow(MasterDataModel.this, eventObject);
				});
			}
			if (!eventObject.isApplied()) {
				// 特殊处理附件相关表
				if (isAttTable(eventObject.getModel().getTableName())) {
					// Attachment rows are linked to the parent by its global_id, or by
					// old_global_id when the parent was not inserted in this call.
					currentRow.setString("att_ref_id", parentRow.existsAndNotEmpty("global_id") ? parentRow.getString("global_id") : parentRow.getString("old_global_id"));
				}
				checkRowSpecifyModel(model, currentRow, modelDto, updateType);
				// Duplicate key checking runs for this model's own rows and for sub-model rows
				// that carry _import_type_.
				boolean v = (model == this || (model != this && currentRow.exists("_import_type_")));
				if (v) {
					checkKeyExists(modelDto, currentRow);
				}
				if (parentRow == currentRow) {
					addAuthorityHandler(currentRow);// 权限检查
				}
				// Insert SQL comes from the model definition for the configured database type.
				final String sql = modelDto.getInsertSql(model.getTableName(), getDatabaseType());
				logger.info(sql);
				Date beginTime = new Date();
				try {
					checkHelper.checkRowAffected(masterJdbcTemplate.update(sql, currentRow.asMap()), model.getTableName());
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", currentRow.asMap(), "", CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow", 1));
				} catch (Exception ex) {
					sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", currentRow.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName(getClass().getSimpleName(), "updateRow"));
					throw ex;
				}

				// 日志记录
				if (parentRow == currentRow && modelDto.containLogMode("a")) {
					final DataRow logRow = DataRowImpl.create();
					logRow.setString("log_type", "a");
					logRow.setObject("log_data", CoreUtils.objectToJsonBytes(currentRow));
					logRow.setString("doc_code", getDocColumnValue(modelDto, currentRow, updateType));
					masterDaoHelper.insertImsLog(logRow);
				}

				// 附件特殊处理
				if (isAttTable(eventObject.getModel().getTableName())) {
					// After a successful insert the attachment is committed through AttHelper with
					// its code, storage type and spec.
					final DataRow params = new DataRowImpl();
					params.setString("att_code", currentRow.getString("att_code"));
					params.setString("att_st_type", currentRow.getString("att_st_type"));
					params.setString("att_spec", currentRow.getString("att_spec"));
					attHelper.commit(params);
				}
			}
		} else {
			// Any other update type, including a missing one, fails with UPDATE_TYPE_ERROR.
			throw new SystemException(String.format(UPDATE_TYPE_ERROR, updateType));
		}
	}

	/**
	 * Keys with an old_ value bind to it, e.g. keys [org_code, item_code] with only old_org_code
	 * give "where org_code=:old_org_code and item_code=:item_code".
	 */
	private String getKeyWhereSql(final ModelDto modelDto, final DataRow dataRow) {
		final StringBuilder sBuilder = new StringBuilder();
		final String[] keys = modelDto.getKeyColumnCodes();
		if (keys != null && keys.length > 0) {
			for (final String columnCode : keys) {
				if (sBuilder.length() > 0) {
					sBuilder.append(" and ");
				} else {
					sBuilder.append("where ");
				}
				if (dataRow.exists("old_" + columnCode)) {
					sBuilder.append(columnCode + "=:" + "old_" + columnCode);
				} else {
					sBuilder.append(columnCode + "=:" + columnCode);
				}
			}
		}
		// Returns an empty string when the model has no key columns; callers treat that as a
		// missing update condition.
		return sBuilder.toString();
	}

	private void initialDeleteParams(final ModelDto modelDto, final DataRow dataRow) {

	}

	/**
	 * Builds one key row per input row in the same order, so the client can match results to what
	 * it sent.
	 */
	private DataTable initialUpdateResult(final DataTable dataTable) {
		final DataTable result = new DataTable();
		dataTable.forEach(dataRow -> {
			final String updateType = dataRow.getString("_update_type_");
			// Always uses this model's table, since only top-level rows are reported.
			final ModelDto modelDto = modelCacheHelper.getModel(getTableName());
			final DataRowImpl keyRow = new DataRowImpl();
			// Delete and update report the old_ key values; insert reports the new keys and the
			// generated global_id.
			if ("delete".equals(updateType)) {
				for (final String columnCode : modelDto.getKeyColumnCodes()) {
					if (dataRow.exists("old_" + columnCode)) {
						keyRow.setObject(columnCode, dataRow.getObject("old_" + columnCode));
					}
				}
			} else if ("update".equals(updateType)) {
				for (final String columnCode : modelDto.getKeyColumnCodes()) {
					if (dataRow.exists("old_" + columnCode)) {
						keyRow.setObject(columnCode, dataRow.getObject("old_" + columnCode));
					}
				}
			} else if ("insert".equals(updateType)) {
				if (dataRow.exists("global_id")) {
					keyRow.setObject("global_id", dataRow.getObject("global_id"));
				}
				for (final String columnCode : modelDto.getKeyColumnCodes()) {
					if (dataRow.exists(columnCode)) {
						keyRow.setObject(columnCode, dataRow.getObject(columnCode));
					}
				}
			} else {
				throw new SystemException(String.format(UPDATE_TYPE_ERROR, updateType));
			}
			result.add(keyRow);
		});
		return result;
	}

	/**
	 * Checks a row against its model before SQL runs; the rules differ by update type and any
	 * other type throws.
	 */
	private void checkRowSpecifyModel(final AbstractModel model, final DataRow dataRow, final ModelDto modelDto, final String updateType) {
		if ("delete".equals(updateType)) {
			// Delete needs only old_ values for every key column.
			for (final String columnCode : modelDto.getKeyColumnCodes()) {
				checkHelper.checkParams(dataRow, "old_" + columnCode, 3L);
			}
		} else if ("update".equals(updateType)) {
			for (final String columnCode : modelDto.getKeyColumnCodes()) {
				checkHelper.checkParams(dataRow, "old_" + columnCode, 3L);
			}
			// For update, each stored column gets a required check when present, a length check if
			// it is a string, a range check if numeric and non-null, and a dictionary check if
			// non-null.
			modelDto.getColumns().forEach(columnDto -> {
				if (columnDto.isStore()) {
					if (columnDto.isRequired() && columnDto.isStore()) {
						if (dataRow.exists(columnDto.getColumnCode())) {
							checkHelper.checkDataRow(dataRow, columnDto.getColumnCode(), 3L);
						}
					}

					if (ColumnType.STRING.equals(columnDto.getColumnType())) {
						checkHelper.checkMaxSize(dataRow, columnDto.getColumnCode(), columnDto.getColumnSize());
					} else if (ColumnType.NUMERIC.equals(columnDto.getColumnType())) {
						if (dataRow.existsAndNotNull(columnDto.getColumnCode())) {
							checkHelper.checkNumColumnRange(dataRow, columnDto);
						}
					}

					// 检查数据字典有效性
					if (dataRow.existsAndNotNull(columnDto.getColumnCode())) {
						if (columnMapHelper.exists(columnDto.getColumnCode())) {
							columnMapHelper.checkColumnValue(columnDto.getColumnCode(), dataRow.getString(columnDto.getColumnCode()));
						}
					}

				}
				if (columnDto.isKey() && columnDto.isStore()) {
					if (modelDto.getKeyColumnCodes().length == 0) {
						// 判断是否有老值，保证更新成功。
						String columnCode = "old_" + columnDto.getColumnCode();
						checkHelper.checkParams(dataRow, columnCode, 3L);
					}
				}
			});
		} else if ("insert".equals(updateType)) {
			// Insert needs every key column present under its current name, not old_.
			for (final String columnCode : modelDto.getKeyColumnCodes()) {
				checkHelper.checkDataRow(dataRow, columnCode, 3L);
			}
			modelDto.getColumns().forEach(columnDto -> {
				// Required stored columns must be present, and only those get length and range
				// checks on insert.
				if (columnDto.isStore() && columnDto.isRequired()) {
					checkHelper.checkDataRow(dataRow, columnDto.getColumnCode(), 3L);
					if (ColumnType.STRING.equals(columnDto.getColumnType())) {
						checkHelper.checkMaxSize(dataRow, columnDto.getColumnCode(), columnDto.getColumnSize());
					} else if (ColumnType.NUMERIC.equals(columnDto.getColumnType())) {
						checkHelper.checkNumColumnRange(dataRow, columnDto);
					}

				}

				// 检查数据字典有效性
				if (dataRow.existsAndNotNull(columnDto.getColumnCode())) {
					if (columnMapHelper.exists(columnDto.getColumnCode())) {
						columnMapHelper.checkColumnValue(columnDto.getColumnCode(), dataRow.getString(columnDto.getColumnCode()));
					}
				}
			});
		} else {
			throw new SystemException(String.format(UPDATE_TYPE_ERROR, updateType));
		}
	}

	/**
	 * The modifier is the current request user and the time comes from
	 * masterDaoHelper.getServerDateTime.
	 */
	private void initialUpdateParams(final ModelDto modelDto, final DataRow dataRow) {
		dataRow.setString("updated_by", requestHelper.getUser().getUserCode());
		dataRow.setDate("updated_date", masterDaoHelper.getServerDateTime());
	}

	/**
	 * One timestamp is read and reused, so created_date and updated_date are equal on insert.
	 */
	private void initialInsertParams(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
		String userCode = requestHelper.getUser().getUserCode();
		final Date currentDate = masterDaoHelper.getServerDateTime();
		final DataRow defaultValues = model.getDefaultValues(webDataModelIntercept, modelDto);
		// global_id is always replaced with a new value, even if the row already had one.
		dataRow.setString("global_id", uuidHelper.next());
		dataRow.setString("created_by", userCode);
		dataRow.setDate("created_date", currentDate);
		dataRow.setString("updated_by", userCode);
		dataRow.setDate("updated_date", currentDate);
		modelDto.getColumns().forEach(columnDto -> {
			if (columnDto.isStore()) {
				final String columnCode = columnDto.getColumnCode();
				// Absent or null stored columns take the model default if one exists, otherwise 0
				// for numeric columns and null for others, e.g. a missing qty becomes 0 and a
				// missing remark null.
				if (dataRow.notExistsOrIsNull(columnCode)) {
					if (defaultValues.exists(columnCode)) {
						dataRow.setObject(columnCode, defaultValues.getObject(columnCode));
					} else {
						if (ColumnType.NUMERIC.equals(columnDto.getColumnType())) {
							dataRow.setInt(columnDto.getColumnCode(), 0);
						} else {
							dataRow.setNull(columnDto.getColumnCode());
						}
					}
				}
			}
		});

	}

	/**
	 * Copies key values from the parent into a new child row so the child references its parent.
	 */
	private void setPrimaryKeyValue(final AbstractModel model, final ModelDto modelDto, final DataRow parentRow, final DataRow dataRow) {
		// A model's auto-fill column list, when set, replaces the default of copying the model's
		// stored key columns.
		if (model.getAutoFillColumns() != null) {
			for (final String columnCode : model.getAutoFillColumns()) {
				// A parent being inserted supplies current values; a parent being updated supplies
				// old_ values; for a parent delete nothing is copied.
				if ("insert".equals(parentRow.getString("_update_type_"))) {
					if (parentRow.exists(columnCode)) {
						dataRow.setObject(columnCode, parentRow.getObject(columnCode));
					}
				} else if ("update".equals(parentRow.getString("_update_type_"))) {
					if (parentRow.exists("old_" + columnCode)) {
						dataRow.setObject(columnCode, parentRow.getObject("old_" + columnCode));
					}
				}
			}
		} else {
			modelDto.getColumns().forEach(columnDto -> {
				if (columnDto.isKey() && columnDto.isStore()) {
					if ("insert".equals(parentRow.getString("_update_type_"))) {
						if (parentRow.exists(columnDto.getColumnCode())) {
							dataRow.setObject(columnDto.getColumnCode(), parentRow.getObject(columnDto.getColumnCode()));
						}
					} else if ("update".equals(parentRow.getString("_update_type_"))) {
						if (parentRow.exists("old_" + columnDto.getColumnCode())) {
							dataRow.setObject(columnDto.getColumnCode(), parentRow.getObject("old_" + columnDto.getColumnCode()));
						}
					}
				}
			});
		}
	}

	/**
	 * Chooses the document code written to the log: getDocColumnCode if set, otherwise one of the
	 * key columns.
	 */
	private String getDocColumnValue(final ModelDto modelDto, final DataRow dataRow, final String updateType) {
		String docColumnCode = getDocColumnCode();
		if (StringUtils.isEmpty(docColumnCode)) {
			String[] keyColumnCodes = modelDto.getKeyColumnCodes();
			// One key is used as is; two keys including org_code use the other one, e.g.
			// [org_code, doc_no] gives doc_no.
			if (keyColumnCodes.length == 1) {
				docColumnCode = keyColumnCodes[0];
			} else if (keyColumnCodes.length == 2) {
				if (ArrayUtils.contains(keyColumnCodes, "org_code")) {
					for (String columnCode : keyColumnCodes) {
						if (!"org_code".equals(columnCode)) {
							docColumnCode = columnCode;
						}
					}
				} else {
					// Otherwise the last key column is used, e.g. [a, b, c] gives c.
					docColumnCode = keyColumnCodes[keyColumnCodes.length - 1];
				}
			} else if (keyColumnCodes.length > 0) {
				docColumnCode = keyColumnCodes[keyColumnCodes.length - 1];
			}
		}
		// Update and delete rows carry keys under old_ names, e.g. doc_no becomes old_doc_no.
		if ("update".equals(updateType) || "delete".equals(updateType)) {
			docColumnCode = "old_" + docColumnCode;
		}
		// A missing column yields an empty string rather than null.
		return dataRow.exists(docColumnCode) ? dataRow.getString(docColumnCode) : "";
	}

	/**
	 * Linear search of the model's direct sub-models by model code; returns null when none
	 * matches, and callers throw on null.
	 */
	private AbstractModel getSubModel(final AbstractModel model, final String modelCode) {
		for (AbstractModel subModel : model.getModels()) {
			if (subModel.getModelCode().equals(modelCode)) {
				return subModel;
			}
		}
		return null;
	}

	/**
	 * @Description 是否是附件表
	 * @param tableName 表名
	 * @return 是否是附件表
	 */
	private boolean isAttTable(final String tableName) {
		// Three attachment tables share the special handling; matching is exact and
		// case-sensitive.
		return IMS_ATTS_TABLE_NAME.equals(tableName) || "ims_mes_atts".equals(tableName) || "ims_iot_atts".equals(tableName);
	}

	/**
	 * Same per-row sequence as internalUpdate one level down: parentRow is the row that owns this
	 * table, and nested tables recurse further.
	 */
	private void updateSubModel(final AbstractModel model, final DataRow parentRow, final DataTable dataTable) {
		dataTable.forEach(dataRow -> {
			// 获取更新类型
			final String updateType = dataRow.getString("_update_type_");
			// 添加delete时为每个子model生成删除数据
			if ("delete".equals(updateType)) {
				for (final AbstractModel subModel : model.getModels()) {
					// As at the top level, child rows are loaded for a delete only when the row
					// does not already carry that sub-model's table.
					if (!dataRow.exists(subModel.getModelCode())) {
						generateDeleteData(subModel, dataRow);
					}
				}
			}
			// The table passed as source is this sub-table, and parentRow differs from the row, so
			// no authority checks or log entries are made here.
			updateRow(model, dataTable, parentRow, dataRow);
			// Nested tables are handled after this row is written, so their inherited keys come
			// from this row's final values.
			dataRow.forEach((key, value) -> {
				if (value instanceof DataTable) {
					final AbstractModel subModel = getSubModel(model, key);
					if (subModel == null) {
						throw new SystemException(messageHelper.getAsFormat("common.model.undefined", new Object[] { key }));
					}
					final DataTable subTable = (DataTable) value;
					updateSubModel(subModel, dataRow, subTable);
				}
			});
			final UpdateRowEventObject eventObject = new UpdateRowEventObject(model, dataTable, parentRow, dataRow, updateType);
			afterUpdateRow(eventObject);
			if (webDataModelIntercept != null) {
				CoreUtils.checkCustomInterfaceCall(() -> {
					webDataModelIntercept.afterUpdateRow(MasterDataModel.this, eventObject);
				});
			}
		});
	}
}
