/*
 * Serves the ims_user table as a master data model with two child models (ims_user_data and
 * ims_user_role) and three POST endpoints for roles and user authority. Row hooks run on each
 * saved row: beforeUpdateRow encodes passwords, blocks deleting the logged-in user, removes
 * authority on delete, copies authority from a source user on insert and rejects duplicate role
 * links. afterUpdateRow enforces the user-count limits from grantHelper, and afterUpdate and
 * afterImport post ims_user events. internalUpdateAuthority replaces a user's menu and org
 * authority with a fixed delete-then-insert sequence, and internalGetAuthority returns the lookup
 * tables a client needs to edit them. All database, message and request access goes through
 * inherited helpers such as masterDaoHelper, checkHelper and messageHelper.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.PasswordHelper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户模型
 */
@DataModel("system/imsUser")
public class ImsUserModel extends MasterDataModel {

	/**
	 * Wires the whole model once: base query, defaults, verification rules, update where columns
	 * and child models. The base query uses left joins, so a user whose locale, dept or org row is
	 * missing is still listed, with null names. The dept join matches both org_code and dept_code,
	 * so a department name is found only within the user's own org.
	 */
	public ImsUserModel() {
		setModelCode("ims_user");
		setBaseSelectSql("select ims_user.*,\n" + 
				"ims_locale.locale_name,\n" + 
				"ims_dept.dept_name,\n" + 
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n"+
				"vi_updated_name.updated_name\n"+
				"from ims_user\n" + 
				"left join ims_locale on ims_user.locale_code=ims_locale.locale_code\n" + 
				"left join ims_dept on ims_user.org_code=ims_dept.org_code and ims_user.dept_code=ims_dept.dept_code\n"+
				"left join ims_org on ims_user.org_code = ims_org.org_code\n"+
				"left join vi_created_name on ims_user.created_by=vi_created_name.user_code\n"+
				"left join vi_updated_name on ims_user.updated_by=vi_updated_name.user_code\n");
		
		// The provider reads user_default_pass each time it runs, so a changed parameter applies
		// to the next new row without a restart.
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setString("user_type", "a");
			values.setString("is_admin", "n");
			values.setString("is_sup_user", "n");
			values.setString("pass", paramHelper.getString("user_default_pass"));
		});
		
		// The three relation rules link locale_code, org_code and dept_code to their tables, and
		// all pass the same flag value.
		addVerificationRule(new UpdateRelationVerificationRule("locale_code", "ims_locale"
				, CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org"
				, CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept"
				, CoreUtils.bitOr(9L)));
		// Deleting a user is checked against rows in ims_im_group_user.
		addVerificationRule(new DeleteReferenceVerificationRule("ims_im_group_user"));
		setUpdateWhereColumns(new String[] { "org_code" } );
		
		// A single variable is reused for both child models, each added right after it is set up.
		SubDataModel sub = null;
		
		sub = new SubDataModel("ims_user_data");
		// The child query is bound by the parent row's user_code.
		sub.setBaseSelectSql("select * from ims_user_data where user_code=:user_code");
		add(sub);
		
		sub = new SubDataModel("ims_user_role");
		// role_name comes from ims_message in the request locale. Because of the left join, a role
		// with no message in that locale gives a null role_name rather than dropping the row.
		sub.setBaseSelectSql("select ims_user_role.*,ims_message.msg_value as role_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from ims_user_role\n"
				+ "left join ims_role on ims_user_role.role_code=ims_role.role_code\n"
				+ "left join ims_message on ims_role.role_name_key = ims_message.msg_key \n"
				+ "and ims_message.locale_code = :current_locale_code\n"
				+ "left join vi_created_name on ims_user_role.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on ims_user_role.updated_by=vi_updated_name.user_code\n"
				+ "where ims_user_role.user_code=:user_code");
		// The extra array names user_name as an additional column for this relation rule.
		sub.addVerificationRule(new UpdateRelationVerificationRule("role_code", "ims_role"
				, CoreUtils.bitOr(9L), new String[] { "user_name" }));
		add(sub);

	}
	
	/**
	 * 获取角色
	 * @param params
	 * 	返回
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * | role_code|String|	角色编号|
	 * | role_name|String	|角色名称|
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/getRole",method=RequestMethod.POST)
	public DataTable getRole(@RequestBody final Params params) {
		// Thin endpoint; the query lives in internalGetRole.
		return internalGetRole(params);
	}
	
	/**
	 * 用户授权更新
	 * params格式说明：
	 * 	params
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |user_code|String|用户编号，必须字段|
	 * |ims_user_authority|DataTable|用户授权信息，必须字段|
	 * |ims_user_org_authority|DataTable|用户组织授权信息，必须字段|
	 * ims_user_authority 格式
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |user_code|String|用户编号|
	 * |menu_code|String|菜单编号|
	 * |authority_codes|String|授权|
	 * ims_user_org_authority 格式
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |user_code|String|用户编号|
	 * |menu_code|String|菜单编号|
	 * |org_code|String|组织编号|
	 * |authority_codes|String|授权|
	 * 
	 * @param params 请求参数
	 * @return
	 */
	@MasterTransactional
	@ResponseBody
	@RequestMapping(value="/updateAuthority",method=RequestMethod.POST)
	public DataRow updateAuthority(@RequestBody final Params params) {
		// The transaction annotation is on this endpoint, not on internalUpdateAuthority. That
		// method is public, so a direct caller must provide its own transaction around its many
		// deletes and inserts.
		return internalUpdateAuthority(params);
	}
	
	/**
	 * 获取授权信息
	 * params格式
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |user_code|String|用户编号，必须字段|
	 * |object_json_str|String|存在时对象转换为json字符串|
	 * 
	 * 存在object_json_str时 返回格式说明
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |ims_menu|String|系统菜单信息 |
	 * |ims_org|String|组织信息|
	 * |ims_authority|String|授权|
	 * |ims_menu_authority|String|菜单权限|
	 * |ims_user_authority|String|用户授权信息|
	 * |ims_user_org_authority|String|用户组织授权信息|
	 * 
	 * 不存在object_json_str时 返回格式说明
	 * |字段名|类型|说明|
	 * |:----|:--- |:----|
	 * |ims_menu|DataTable|系统菜单信息,字段参照ims_menu |
	 * |ims_org|DataTable|组织信息|参照ims_org
	 * |ims_authority|DataTable|授权|参照ims_authority
	 * |ims_menu_authority|DataTable|菜单权限|参照ims_menu_authority
	 * |ims_user_authority|DataTable|用户授权信息|参照ims_user_authority
	 * |ims_user_org_authority|DataTable|用户组织授权信息|参照ims_user_org_authority
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/getAuthority",method=RequestMethod.POST)
	public DataRow getAuthority(@RequestBody final Params params) {
		// Thin endpoint; all queries live in internalGetAuthority.
		return internalGetAuthority(params);
	}
	
	@Autowired
	private PasswordHelper passwordHelper;
	
	@Autowired
	private EventHelper eventHelper;
	
	@Autowired
	private GrantHelper grantHelper;
	
	/**
	 * Handles four independent cases in order: insert or update of a user row, delete of a user
	 * row, insert with authority copy, and insert of a user role row. Any SystemException thrown
	 * here aborts the save of that row.
	 */
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// event.getModel() == this limits the password and default handling to ims_user rows.
		// Child-model rows reach this hook too and are filtered out here.
		boolean isOk = event.getModel() == this &&
				("update".equals(event.getUpdateType()) ||
						"insert".equals(event.getUpdateType()));
		if (isOk) {
			if ("insert".equals(event.getUpdateType())) {
				// A missing or empty is_admin on insert falls back to "n", the same value the
				// default provider sets.
				if (event.getCurrentRow().notExistsOrIsEmpty("is_admin")) {
					event.getCurrentRow().setString("is_admin", "n");
				}
				// "." is rejected as a user_code because afterUpdate posts "." as the user_code of
				// its broadcast event.
				checkHelper.checkValueNotEqual(event.getCurrentRow(),"user_code",".");
			}
			// This runs only when the row carries a pass column, so an update that omits pass
			// leaves the stored hash untouched.
			if (event.getCurrentRow().exists("pass")) {
				// The hash is salted with the user code. On update that is old_user_code, the key
				// before the edit. Example: user "u01" with password "abc" is stored as
				// passwordHelper.encode("u01abc").
				String userCode = "";
				if ("insert".equals(event.getUpdateType())) {
					userCode = event.getCurrentRow().getString("user_code");
				}
				else {
					userCode = event.getCurrentRow().getString("old_user_code");
				}
				// An explicitly empty password is rejected with the localized column name in the
				// message.
				if (event.getCurrentRow().existsAndIsEmpty("pass")) {
					throw new SystemException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("pass")));
				}
				String passValue = event.getCurrentRow().getString("pass");
				// Imported rows carry the password as plain text. Other saves send it base64
				// encoded, so it is decoded before hashing.
				if (event.getCurrentRow().exists("_import_type_")) {
					event.getCurrentRow().setString("pass", passwordHelper.encode(userCode+event.getCurrentRow().getString("pass")));
				}
				else {
					passValue = CoreUtils.base64ToString(passValue);
					event.getCurrentRow().setString("pass", passwordHelper.encode(userCode+passValue));
				}
				// The legality check runs on the decoded plain password, after the column has
				// already been replaced by its hash.
				checkHelper.verifyPassLegality(passValue);
			}
		}
		if (event.getModel() == this &&
				"delete".equals(event.getUpdateType())
				) {
			// A user may not delete their own account. The check is skipped when the request has
			// no user code.
			String currentUser = requestHelper.getUser().getUserCode();
			if (StringUtils.isNotEmpty(currentUser) 
					&& StringUtils.equals(currentUser, event.getCurrentRow().getString("old_user_code"))) {
				throw new SystemException(messageHelper.getAsFormat("sys.msg.0325", event.getCurrentRow().getString("old_user_code")));
			}
			// The user's menu and org authority rows are removed before the user row itself, keyed
			// by old_user_code.
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("user_code", event.getCurrentRow().getString("old_user_code"));
			String sql = "delete from ims_user_authority where user_code=:user_code";
			masterDaoHelper.update(sql, dataRow);
			sql = "delete from ims_user_org_authority where user_code=:user_code";
			masterDaoHelper.update(sql, dataRow);
		}
		// A new user copies authority when the source table's ext row names a user_code to copy
		// from.
		boolean copyAuthority = event.getModel() == this &&
				"insert".equals(event.getUpdateType()) &&
			event.getSourceDataTable().getExt().existsAndNotEmpty("user_code");
		if (copyAuthority) {
			ModelDto modelDto = modelCacheHelper.getModel(getTableName());
			// The key check runs before any authority rows are inserted, so a duplicate user code
			// fails before any copied rows are written.
			checkKeyExists(modelDto, event.getCurrentRow());
			
			// The ext row is the parameter source, so these queries read the template user's
			// rights. Each copied row then has its user_code replaced by the new user's code.
			DataTable userAuthTable = masterDaoHelper.select("select user_code,menu_code ,authority_codes from ims_user_authority\n"
					+ "where user_code=:user_code",event.getSourceDataTable().getExt());
			userAuthTable.forEach( row -> {
				row.setString("user_code", event.getCurrentRow().getString("user_code"));
			});
			
			DataTable userOrgAuthTable = masterDaoHelper.select("select user_code,menu_code,org_code,authority_codes from ims_user_org_authority\n"
					+ " where user_code=:user_code",event.getSourceDataTable().getExt());
			userOrgAuthTable.forEach( row -> {
				row.setString("user_code", event.getCurrentRow().getString("user_code"));
			});
			
			masterDaoHelper.insertTable("ims_user_authority", userAuthTable);
			masterDaoHelper.insertTable("ims_user_org_authority", userOrgAuthTable);
		}
		
		// For a new user role row, an existing row with the same user_code and role_code is
		// rejected as a duplicate. The check runs only when both columns are present.
		if (event.getModel() == this.getModel("ims_user_role") &&
				"insert".equals(event.getUpdateType())) {
			String sql = "select role_code from ims_user_role where user_code=:user_code and role_code=:role_code";
			DataRow dataRow = event.getCurrentRow();
			if (dataRow.exists("user_code") && dataRow.exists("role_code")
					&& masterDaoHelper.hasData(sql, dataRow)) {
				throw new SystemException(checkHelper.getColumnExistsMsg(dataRow,new String[] { "role_code" }));
			}
		}
	}
	

	
	/**
	 * Runs after the row is written, so the counts include the row just saved. The check applies
	 * only to ims_user rows, when grantHelper.isOk() is true and its auth type is not "d".
	 */
	protected void afterUpdateRow(final UpdateRowEventObject event) {
		boolean checked = grantHelper.isOk() && !"d".equals(grantHelper.getAuthType())
				&& event.getModel() == this;
		// Only rows accepted by checkHelper.isInsertOrUpdateValid trigger the count queries.
		if (checked && checkHelper.isInsertOrUpdateValid(event.getCurrentRow())) {
			String sql = "select count(*) as f1 from ims_user\n"
					+ "where is_valid=:is_valid and is_sup_user=:is_sup_user";
			DataRow dataRow = new DataRowImpl();
			DataRow selectRow = null;
			// Super users are counted only when grantHelper.enableSup() is true. Example: with a
			// maximum of 5, saving a sixth valid super user gives f1 = 6 > 5, and the save fails
			// with sys.msg.0362.
			if (grantHelper.enableSup()) {
				dataRow.setString("is_valid", "y");
				dataRow.setString("is_sup_user", "y");
				selectRow = masterDaoHelper.selectOne(sql, dataRow);
				
				if (selectRow.getInt("f1") > grantHelper.getMaxSupUsers()) {
					SystemException exception = new SystemException(
							messageHelper.getAsFormat("sys.msg.0362", grantHelper.getMaxSupUsers()));
					// Limit failures are marked so they are not sent to the support log.
					exception.setSupportLog(false);
					throw exception;
				}
			}
			
			// Counts valid users who are not super users, including those with a null is_sup_user.
			// Passing "y" and comparing with <> gives the opposite set of the first query.
			// Example: a limit of 10 fails on the eleventh such user.
			sql = "select count(*) as f1 from ims_user\n"
					+ "where is_valid=:is_valid and (is_sup_user<>:is_sup_user or is_sup_user is null)";
			dataRow.clear();
			dataRow.setString("is_valid", "y");
			dataRow.setString("is_sup_user", "y");
			selectRow = masterDaoHelper.selectOne(sql, dataRow);
			
			if (selectRow.getInt("f1") > grantHelper.getMaxUsers()) {
				SystemException exception = new SystemException(
						messageHelper.getAsFormat("sys.msg.0361", grantHelper.getMaxUsers()));
				exception.setSupportLog(false);
				throw exception;
			}
		}
	}
	
	/**
	 * Posts one ims_user event per saved row. getStringOrOld supplies the user_code, so deleted
	 * rows still report their old key.
	 */
	protected void afterUpdate(final DataTable dataTable, final DataRow result) {
		Params eventData = Params.create();
		// The same Params object is refilled and posted on each pass of the loop.
		dataTable.forEach(dataRow -> {
			eventData.setString("user_code", DataRowUtils.getStringOrOld(dataRow, "user_code"));
			eventData.setString("event_type", "ims_user");
			eventHelper.post(eventData);
		});
		// After the per-user events, one more event with user_code "." and grantObject "y" is
		// posted. That is why "." is barred as a real user code.
		eventData.clear();
		eventData.setString("user_code", ".");
		eventData.setString("event_type", "ims_user");
		eventData.setString("grantObject", "y");
		eventHelper.post(eventData);
	}
	
	/**
	 * Returns every valid role with its name in the request locale. A role with no message in that
	 * locale still appears, with a null role_name.
	 */
	private DataTable internalGetRole(final Params params) {
		final String sql = "select\tims_role.role_code,ims_message.msg_value as role_name\n" + 
				"from ims_role\n" + 
				"left join ims_message on ims_role.role_name_key = ims_message.msg_key\n" + 
				"and ims_message.locale_code = :current_locale_code\n" + 
				"where ims_role.is_valid=:is_valid";
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("is_valid", "y");
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		return masterDaoHelper.select(sql, dataRow);
	}
	
	/**
	 * Replaces the target user's authority in order: stamp the incoming rows, delete the old menu
	 * rights, delete orphaned menu rights, insert the new menu rights, then do the same for org
	 * rights. After that it updates ims_user, writes a log row and posts an event. It returns an
	 * empty row.
	 */
	public DataRow internalUpdateAuthority(final DataRow params) {
		checkHelper.checkParams(params, "user_code", 5L);
		// userCode is the caller, recorded as creator and updater. specUserCode is the user being
		// granted rights.
		final String userCode = requestHelper.getUser().getUserCode();
		// One server timestamp is shared by every inserted row of this call.
		final Date curDate = masterDaoHelper.getServerDateTime();
		final String specUserCode = params.getString("user_code");
		
		// Each incoming row is rewritten as an insert with a fresh global_id and the target user's
		// code. Any user_code sent in the row is overwritten.
		DataTable userAuthorityTable = params.getObject("ims_user_authority",DataTable.class);
		userAuthorityTable.forEach(row -> {
			row.setString("_update_type_", "insert");
			row.setString("global_id", uuidHelper.next());
			row.setString("user_code", specUserCode);
			row.setString("created_by", userCode);
			row.setDate("created_date", curDate);
			row.setString("updated_by", userCode);
			row.setDate("updated_date", curDate);
		});
		DataTable userOrgAuthorityTable = params.getObject("ims_user_org_authority",DataTable.class);
		userOrgAuthorityTable.forEach(row -> {
			row.setString("_update_type_", "insert");
			row.setString("global_id", uuidHelper.next());
			row.setString("user_code", specUserCode);
			row.setString("created_by", userCode);
			row.setDate("created_date", curDate);
			row.setString("updated_by", userCode);
			row.setDate("updated_date", curDate);
		});
		DataRow dataRow = DataRowImpl.create();
		// Only rights on valid menus of the currently available systems are deleted. Rights for
		// other systems survive and are not resent by the client.
		String sql = "delete from ims_user_authority\n"
				+ "where global_id in (\n"
				+ "select a.global_id from ims_user_authority a\n"
				+ "join ims_menu b on a.menu_code=b.menu_code and b.is_valid=:is_valid\n"
				+ "where a.user_code=:user_code and b.system_code in (:available_systems))";
		dataRow.clear();
		dataRow.setString("is_valid", "y");
		dataRow.setString("user_code", params.getString("user_code"));
		dataRow.setObject("available_systems", grantHelper.availableSystems());
		masterDaoHelper.update(sql, dataRow);
		
		// Next, rights whose menu no longer exists are removed. Rights on menus that exist but are
		// invalid are left alone by both deletes.
		sql = "delete from ims_user_authority\n"
				+ "where global_id in  (\n"
				+ "select a.global_id from ims_user_authority a\n"
				+ "left join ims_menu b on a.menu_code=b.menu_code\n"
				+ "where a.user_code=:user_code and b.menu_code is null)";
		dataRow.clear();
		dataRow.setString("user_code", params.getString("user_code"));
		masterDaoHelper.update(sql, dataRow);
		
		sql = "insert into ims_user_authority(\n"
				+ "global_id,user_code,menu_code,authority_codes,created_by,created_date,updated_by,updated_date)\n"
				+ "values(:global_id,:user_code,:menu_code,:authority_codes,:created_by,:created_date,:updated_by,:updated_date)";
		// An empty incoming table skips the insert, so sending no rows simply clears the user's
		// deletable rights.
		if (userAuthorityTable.isNotEmpty()) {
			masterDaoHelper.batchUpdate(sql, userAuthorityTable);
		}
		
		// Org rights are deleted when both the org and the menu are valid. Unlike menu rights,
		// there is no system filter here.
		sql = "delete from ims_user_org_authority\n"
				+ "where global_id in  (\n"
				+ "select a.global_id from ims_user_org_authority a\n"
				+ "join ims_org b on a.org_code=b.org_code and b.is_valid=:is_valid\n"
				+ "join ims_menu c on a.menu_code=c.menu_code and c.is_valid=:is_valid\n"
				+ "where a.user_code=:user_code)";
		dataRow.clear();
		dataRow.setString("is_valid","y");
		dataRow.setString("user_code", params.getString("user_code"));
		masterDaoHelper.update(sql, dataRow);
		
		// Org rights whose org or menu row no longer exists are removed as orphans.
		sql = "delete from ims_user_org_authority\n"
				+ "where global_id in  (\n"
				+ "select a.global_id from ims_user_org_authority a\n"
				+ "left join ims_org b on a.org_code=b.org_code\n"
				+ "left join ims_menu c on a.menu_code=c.menu_code\n"
				+ "where a.user_code=:user_code and ((b.org_code is null) or (c.menu_code is null)))";
		dataRow.clear();
		dataRow.setString("user_code", params.getString("user_code"));
		masterDaoHelper.update(sql, dataRow);
		
		sql = "insert into ims_user_org_authority(\n"
				+ "global_id,user_code,menu_code,org_code,authority_codes,created_by,created_date,updated_by,updated_date)\n"
				+ "values(:global_id,:user_code, :menu_code,:org_code,:authority_codes,:created_by,:created_date,:updated_by,:updated_date)";
		if (userOrgAuthorityTable.isNotEmpty()) {
			masterDaoHelper.batchUpdate(sql, userOrgAuthorityTable);
		}
		
		// A row holding only the update type and old_user_code is passed to updateTable for
		// ims_user. The same row is then stored as the log data.
		dataRow.clear();
		dataRow.setString("_update_type_", "update");
		dataRow.setString("old_user_code", params.getString("user_code"));
		masterDaoHelper.updateTable("ims_user", dataRow);
		
		// The log entry is of type "m", with the target user as the document code.
		DataRow logRow = DataRowImpl.create();
		logRow.setString("log_type","m");
		logRow.setString("doc_code", params.getString("user_code"));
		logRow.setObject("log_data", dataRow);
		masterDaoHelper.insertImsLog(logRow);
		
		// The event carries the target user_code, with event type ims_user_authority.
		Params event = Params.create();
		event.setString("user_code", params.getString("user_code"));
		event.setString("event_type", "ims_user_authority");
		eventHelper.post(event);
		return DataRowImpl.create();
	}
	
	/**
	 * Builds six tables in one result, each returned as a DataTable or as a JSON string. All
	 * lookups reuse one parameter row, cleared before each query.
	 */
	private DataRow internalGetAuthority(final DataRow params) {
		checkHelper.checkParams(params, "user_code", 5L);
		DataRow result = DataRowImpl.create();
		DataRow dataRow = DataRowImpl.create();
		
		// Only the presence of object_json_str matters, so any value, even empty, switches every
		// table to JSON.
		boolean objectAsStr = params.exists("object_json_str");
	
		dataRow.clear();
		dataRow.setString("is_valid", "y");
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		// Names fall back from the request locale to zh_CN through the case expression when no
		// message exists in the request locale.
		dataRow.setString("default_locale_code", "zh_CN");
		dataRow.setObject("available_systems", grantHelper.availableSystems());
		// Menus of any type other than "w" are listed, and "w" menus only when support_org is "y".
		// All are limited to valid menus of the available systems, in menu_sort order.
		dataRow.setString("menu_type","w");
		dataRow.setString("support_org", "y");
		DataTable menuDataTable = masterDaoHelper.select("select\tims_menu.menu_code,ims_menu.menu_type,ims_menu.icon_code,ims_menu.menu_sort,ims_menu.is_cs,ims_menu.is_pda,"
				+ "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,\n"
				+ "ims_menu.parent_menu_code,ims_menu.support_org\n" + 
				"from ims_menu\n" + 
				"left join ims_message on ims_menu.menu_name_key = ims_message.msg_key \n" + 
				"and ims_message.locale_code =:current_locale_code\n" +
				"left join ims_message def_message\n" + 
				"on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" + 
				"where ims_menu.is_valid=:is_valid\n" + 
				"and ((ims_menu.menu_type<>:menu_type) or (ims_menu.menu_type=:menu_type and ims_menu.support_org=:support_org))\n" + 
				"and ims_menu.system_code in (:available_systems)\n" + 
				"order by ims_menu.menu_sort",dataRow);
		result.setObject("ims_menu", objectAsStr ? CoreUtils.objectToJson(menuDataTable): menuDataTable);
		
		dataRow.clear();
		dataRow.setString("is_valid", "y");
		// Valid orgs only, ordered by org_code.
		DataTable orgDataTable = masterDaoHelper.select("select\torg_code,org_name\n" + 
				"from ims_org\n" + 
				"where is_valid=:is_valid\n" + 
				"order by org_code",dataRow);
		result.setObject("ims_org", objectAsStr ? CoreUtils.objectToJson(orgDataTable): orgDataTable);
		
		dataRow.clear();
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		dataRow.setString("default_locale_code", "zh_CN");
		// Every authority is listed, with no validity filter, ordered by seq.
		DataTable authorityDataTable = masterDaoHelper.select("select ims_authority.authority_code,(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as authority_name\n" + 
				"from ims_authority\n" + 
				"left join ims_message on ims_authority.authority_name_key = ims_message.msg_key \n" + 
				"and ims_message.locale_code=:current_locale_code\n" +
				"left join ims_message def_message\n" + 
				"on ims_authority.authority_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" + 
				"order by ims_authority.seq", dataRow);
		result.setObject("ims_authority",objectAsStr ? CoreUtils.objectToJson(authorityDataTable): authorityDataTable);
		
		dataRow.clear();
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		// Each menu and authority pair appears once, with the authority's support_org flag,
		// ordered by menu and then seq.
		DataTable menuAuthorityDataTable = masterDaoHelper.select("select distinct ims_menu_authority.menu_code,ims_menu_authority.authority_code,ims_authority.support_org,ims_authority.seq\n" + 
				"from ims_menu_authority\n" + 
				"join ims_authority on ims_menu_authority.authority_code = ims_authority.authority_code\n" + 
				"order by ims_menu_authority.menu_code,ims_authority.seq", dataRow);
		result.setObject("ims_menu_authority",objectAsStr ? CoreUtils.objectToJson(menuAuthorityDataTable): menuAuthorityDataTable);
		
		dataRow.clear();
		dataRow.setString("is_valid", "y");
		dataRow.setString("user_code", params.getString("user_code"));
		dataRow.setObject("available_systems", grantHelper.availableSystems());
		// Only rights on valid menus of the available systems are returned.
		DataTable userAuthorityDataTable = masterDaoHelper.select("select a.user_code,a.menu_code,a.authority_codes\n" + 
				"from ims_user_authority a\n" + 
				"join ims_menu b on a.menu_code=b.menu_code and b.is_valid=:is_valid\n" + 
				"and b.system_code in (:available_systems)\n" + 
				"where a.user_code=:user_code",dataRow);
		
		result.setObject("ims_user_authority",objectAsStr ? CoreUtils.objectToJson(userAuthorityDataTable): userAuthorityDataTable);
		
		// Org rights are returned only where both the org and the menu are valid, matching the
		// first org delete in internalUpdateAuthority.
		dataRow.clear();
		dataRow.setString("is_valid", "y");
		dataRow.setString("user_code", params.getString("user_code"));
		DataTable userOrgAuthorityDataTable = masterDaoHelper.select("select a.user_code,a.menu_code,a.org_code,a.authority_codes\n" + 
				"from ims_user_org_authority a\n" + 
				"join ims_org b on a.org_code=b.org_code and b.is_valid=:is_valid\n" + 
				"join ims_menu c on a.menu_code=c.menu_code and c.is_valid=:is_valid\n" + 
				"where a.user_code=:user_code",dataRow);
		result.setObject("ims_user_org_authority",objectAsStr ? CoreUtils.objectToJson(userOrgAuthorityDataTable): userOrgAuthorityDataTable);

		return result;
	}
	
	/**
	 * After an import, a single ims_user event without a user_code is posted instead of one event
	 * per row.
	 */
	protected void afterImport(final DataRow importParams,final DataRow result) {
		Params eventData = Params.create();
		eventData.setString("event_type", "ims_user");
		eventHelper.post(eventData);
	}
}
