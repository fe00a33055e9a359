/*
 * Defines the data model for exception definitions in bs_exce. Rows with org_code '.' are shared
 * defaults, and rows with a real org code override them for one org. The base query projects every
 * default onto every org and merges in each org's own row, so a list shows one entry per org and
 * code even when that org stores none. beforeUpdateRow turns an edit of such a projected entry
 * into an insert of a real org row and enforces class and uniqueness rules on insert and delete.
 * It also keeps the ims_message child rows, which hold localized names, to one per key and locale.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

@DataModel("bs/bsExce")
public class BsExceModel extends MasterDataModel {
	public BsExceModel() {
		this.setModelCode("bs_exce");

		// @formatter:off
		String bcsExceBaseSql  = "with tmp_src as (\n"
							   + "  select a.global_id, \n"
							   + "a.exce_code, \n"
							   + "a.exce_name_key, \n"
							   + "case when b.msg_key is not null then b.msg_value else a.exce_name end exce_name, \n"
							   + "a.exce_type_code, \n"
							   + "a.exce_clas, \n"
							   + "a.is_valid \n"
							   + "from bs_exce a \n"
							   + "left join ims_message b on a.exce_name_key=b.msg_key and b.locale_code=:current_locale_code\n"
							   + "where org_code='.'),\n"
							   + "tmp_orgexce as( \n"
							   + "  select a.org_code,a.org_name,b.*\n"
							   + "  from ims_org a\n"
							   + "    inner join tmp_src b on 1=1\n"
							   + "  where a.org_code<>'.' \n"
							   + "),\n"
							   + "tmp_exce as (\n"
							   + "select   case when a.global_id is null then b.global_id else a.global_id end global_id,   case when a.org_code is null then b.org_code else a.org_code end org_code ,\n"
							   + "  case when a.exce_code is null then b.exce_code else a.exce_code end exce_code ,\n"
							   + "  case when a.exce_name is null then b.exce_name else a.exce_name end exce_name,\n"
							   + "  case when a.exce_name_key is null then b.exce_name_key else a.exce_name_key end exce_name_key,\n"
							   + "  case when a.exce_type_code is null then b.exce_type_code else a.exce_type_code end exce_type_code,\n"
							   + "  case when a.exce_clas is null then b.exce_clas else a.exce_clas end exce_clas,\n"
							   + "  case when a.is_valid is null then b.is_valid else a.is_valid end is_valid,a.remark,\n"
							   + " a.created_by,a.created_date,a.updated_by,a.created_name,a.updated_name,a.updated_date\n"
							   + "from ( select a.global_id, \n"
							   + "a.org_code, \n"
							   + "a.exce_code, \n"
							   + "case when b.msg_key is not null then b.msg_value else a.exce_name end exce_name,\n"
							   + "a.exce_name_key, \n"
							   + "a.exce_type_code, \n"
							   + "a.exce_clas, \n"
							   + "a.remark, \n"
							   + "a.created_by, \n"
							   + "a.created_date, \n"
							   + "a.updated_by, \n"
							   + "a.updated_date,\n"
							   + "vi_created_name.created_name,\n"
							   + "vi_updated_name.updated_name,\n"
							   + "a.is_valid \n"
							   + "from bs_exce a \n"
							   + "left join ims_message b on a.exce_name_key=b.msg_key and b.locale_code=:current_locale_code\n"
							   + "left join vi_created_name on a.created_by=vi_created_name.user_code \n"
							   + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n"
							   + "where a.org_code<> '.' ) a \n"
							   + "  full join tmp_orgexce b on a.org_code=b.org_code and a.exce_code=b.exce_code  \n"
							   + ")\n"
							   + "select a.*, \n"
							   + "ims_org.org_name, \n"
							   + "b.exce_type_name, \n"
							   + "b.exce_class, \n"
							   + "b.qd_type, \n"
							   + "b.exce_mtype, \n"
							   + "b.exce_stats \n"
							   + "from tmp_exce a \n"
							   + "left join bs_exce_type b on a.exce_type_code=b.exce_type_code and a.org_code=b.org_code\n"
							   + "left join ims_org on a.org_code = ims_org.org_code\n"
							   + "order by case when a.updated_date is null then 1 else 0 end, a.updated_date desc";
		// tmp_src takes the '.' rows with their names localized for :current_locale_code, and
		// tmp_orgexce pairs each of them with every org except '.'. The full join then takes each
		// column from the org's own row and falls back to the default, while remark and audit
		// columns come only from the org row. Example: with default E1 and orgs A and B where only
		// A stores E1, the result has (A,E1) from A's row and (B,E1) built from the default. Rows
		// never updated (null updated_date) sort last, the rest newest first.
		this.setBaseSelectSql(bcsExceBaseSql);
		// @formatter:on

		this.setDefaultValueProvider(paramSet -> {
			// New rows start valid and in class 2; beforeUpdateRow refuses to insert or delete
			// class 1 rows.
			paramSet.setString("is_valid", "y");
			paramSet.setInt("exce_clas", 2);
		});

		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));

		this.addVerificationRule(new UpdateRelationVerificationRule("exce_type_code", "bs_exce_type",
				CoreUtils.bitOr(9L)));

		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_exce_handle"));

		// 子数据模型ims_message
		final SubDataModel messageModel = new SubDataModel("ims_message");
		// Child messages are tied to the parent through :exce_name_key, the key beforeUpdateRow
		// builds as exce_name_key.<org>.<code>; the insert and update handling below keeps them to
		// one row per locale.
		messageModel.setBaseSelectSql("select * from ims_message where msg_key = :exce_name_key");
		messageModel.setDefaultValueProvider(param -> {
			param.setString("is_valid", "y");
			param.setString("is_preset", "n");
			param.setString("is_modified", "y");
			param.setString("msg_type", "c");
		});
		this.add(messageModel);
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Base handling runs first for every model, then the branches below apply only to this
		// model's rows or to its ims_message child rows.
		super.beforeUpdateRow(event);

		if (event.getModel() == this) { // 主数据模型

			final DataRow dataRow = event.getCurrentRow();

			if ("update".equals(event.getUpdateType())) {
				DataRow oldDataRow = null;

				// old_org_code and old_exce_code are the row's values before the edit; finding
				// nothing means the edited entry is a '.' default projected onto this org by the
				// base query, not a stored org row.
				String selectSql = "select org_code,exce_code from " + this.getTableName()
						+ " where org_code=:old_org_code and exce_code=:old_exce_code";

				oldDataRow = this.masterDaoHelper.selectOne(selectSql, dataRow);

				// 差异org处理
				if (oldDataRow == null) {

					DataRow params = new Params();
					params.setString("old_org_code", ".");
					params.setString("old_exce_code", event.getCurrentRow().getString("old_exce_code"));

					String sql = "select * from " + this.getTableName()
							+ " where org_code=:old_org_code and exce_code=:old_exce_code";
					// Example: org A editing default entry E1 finds no (A, E1) row, reads ('.',
					// E1), keeps A as org_code, fills every column the edit did not send from the
					// default, and inserts the result as A's own row.
					DataRow defaultRow = this.masterDaoHelper.selectOne(sql, params);
					event.getCurrentRow().setString("org_code", event.getCurrentRow().getString("old_org_code"));
					defaultRow.forEach((key, value) -> {
						if (event.getCurrentRow().notExists(key))
							event.getCurrentRow().setObject(key, value);
					});
					this.masterDaoHelper.insertTable(this.getTableName(), event.getCurrentRow());
					// The insert takes the place of the update, since no stored org row exists to
					// change, and the event is flagged applied afterwards.
					event.setApplied(true);
				}
			}

			if ("insert".equals(event.getUpdateType())) {
				// Class 1 entries cannot be created here; past this check a missing or empty
				// exce_clas is filled with 2.
				if (1 == dataRow.getInt("exce_clas"))
					throw new BusinessException(
							this.checkHelper.getColumnStatNotOptMsg(dataRow, "exce_code", "exce_clas"));

				if (dataRow.existsAndIsEmpty("exce_clas") || dataRow.notExistsOrIsEmpty("exce_clas"))
					dataRow.setInt("exce_clas", 2);

				/* 检查 exce_code 不能与1类异常重复 */
				DataRow exceParamsCls1 = DataRowImpl.create();
				exceParamsCls1.setString("exce_code", dataRow.getString("exce_code"));
				// This check spans all orgs: a code held by any class-1 row is rejected for every
				// org, while the next check only rejects a repeat of the same org and code pair.
				String sql = "select 1 from bs_exce where bs_exce.exce_code = :exce_code and bs_exce.exce_clas = '1'";
				if (this.masterDaoHelper.hasData(sql, exceParamsCls1))
					throw new BusinessException(
							this.checkHelper.getColumnExistsMsg(exceParamsCls1, new String[] { "exce_code" }));

				DataRow exceParams = DataRowImpl.create();
				exceParams.setString("org_code", dataRow.getString("org_code"));
				exceParams.setString("exce_code", dataRow.getString("exce_code"));

				String sqlCls2 = "select 1 from bs_exce where bs_exce.org_code = :org_code and bs_exce.exce_code = :exce_code ";
				if (this.masterDaoHelper.hasData(sqlCls2, exceParams))
					throw new BusinessException(
							this.checkHelper.getColumnExistsMsg(exceParams, new String[] { "org_code", "exce_code" }));

				// Example: org A and code E1 give exce_name_key.A.E1, the same form the message
				// child derives when its msg_key is left empty.
				String exceNameKey = "exce_name_key." + dataRow.getString("org_code") + "."
						+ dataRow.getString("exce_code");
				event.getCurrentRow().setString("exce_name_key", exceNameKey);

			}
			if ("delete".equals(event.getUpdateType())) {
				// Uses the stored class, so deleting a class-1 entry is refused with message
				// bs.msg.0317 naming its code.
				int exceClas = event.getCurrentRow().getInt("old_exce_clas");
				String oldExceCode = event.getCurrentRow().getString("old_exce_code");
				if (1 == exceClas)
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0317", oldExceCode));
			}
		}

		// On insert, any stored message with the same key and locale is deleted first, so the new
		// row replaces it instead of duplicating it.
		if (event.getModel() == this.getModel("ims_message")) {

			if ("insert".equals(event.getUpdateType())) {
				if (event.getCurrentRow().exists("msg_key")) {
					/** =========== 如果msg_key已存在，则先删除原有的message记录 ================ **/
					this.deleteMsgKeyByType(event.getCurrentRow());

					/** ========msg_key自动设置==============**/
					if (event.getCurrentRow().existsAndIsEmpty("msg_key")) {
						// The key is derived from the parent, using its old org and code when new
						// ones are absent. The duplicate check is repeated with it because the
						// first call returned early on the empty key.
						String msgkey = "exce_name_key."
								+ DataRowUtils.getStringOrOld(event.getParentRow(), "org_code") + "."
								+ DataRowUtils.getStringOrOld(event.getParentRow(), "exce_code");
						event.getCurrentRow().setString("msg_key", msgkey);
						this.deleteMsgKeyByType(event.getCurrentRow());
					}
				}
			} else if ("update".equals(event.getUpdateType())) {
				if (event.getCurrentRow().exists("msg_key")) {
					DataRow params = new DataRowImpl();
					params.setString("msg_key", event.getCurrentRow().getString("msg_key"));
					// Looks up the message by the new msg_key and the previous locale, and deletes
					// that row before this update runs, unless it is the row being edited.
					params.setString("locale_code", DataRowUtils.getStringOld(event.getCurrentRow(), "locale_code"));
					DataRow selectRow = this.checkHelper.checkData("ims_message", params, 0L);
					if (selectRow != null && !(StringUtils.equals(selectRow.getString("msg_key"),
							DataRowUtils.getStringOld(event.getCurrentRow(), "msg_key"))
							&& StringUtils.equals(selectRow.getString("locale_code"),
									DataRowUtils.getStringOld(event.getCurrentRow(), "locale_code")))) {
						// params is cleared and refilled so the delete is keyed only by the found
						// row's key and locale under the old_ names.
						params.clear();
						params.setObject("old_msg_key", selectRow.getObject("msg_key"));
						params.setObject("old_locale_code", selectRow.getObject("locale_code"));
						this.masterDaoHelper.deleteTable("ims_message", params);
					}
				}
			}
		}
	}

	/**
	 * Restricts every select to the orgs the authority helper returns for "select" by adding an
	 * "and org in (...)" condition group; the column falls back to bs_exce.org_code when the model
	 * defines none.
	 */
	protected void selectAuthorityHandler(final SelectParams selectParams, final DataRow fixedParams) {
		Collection<String> whereOrgList = this.authorityHelper.getWhereOrgList("select");

		ConditionGroup conditionGroup = selectParams.add();

		String columnCode = StringUtils.isNotEmpty(this.getOrgCodeColumn()) ? this.getOrgCodeColumn()
				: "bs_exce.org_code";

		conditionGroup.add("and", columnCode, "in", whereOrgList);

	}

	/**
	 * Deletes the ims_message row matching the given row's msg_key and locale_code when checkData
	 * finds one. It does nothing when msg_key is present but empty, which is why the insert branch
	 * calls it again after deriving a key.
	 */
	private void deleteMsgKeyByType(DataRow dataRow) {
		String msgKeyColumnName = "msg_key";
		String localeCode = dataRow.getString("locale_code");
		if (dataRow.existsAndIsEmpty("msg_key"))
			return;
		DataRow params = new DataRowImpl();
		params.setString("msg_key", dataRow.getString(msgKeyColumnName));
		params.setString("locale_code", localeCode);
		DataRow selectRow = this.checkHelper.checkData("ims_message", params, 0L);
		if (selectRow != null) {
			params.clear();
			params.setObject("old_msg_key", selectRow.getObject("msg_key"));
			params.setObject("old_locale_code", selectRow.getObject("locale_code"));
			this.masterDaoHelper.deleteTable("ims_message", params);
		}
	}

}
