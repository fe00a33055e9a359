/*
 * Exposes the ims_ui_meta table as a master data model whose rows carry a localized display name
 * and an is_publish flag, with two child models for the name messages and the stored UI
 * definition. Publishing a definition means creating an ims_menu entry whose menu_url is
 * "system/qeryContainer/ui_meta_code/" plus the code. getPublish reads that entry back,
 * postPublish replaces it together with its authorities and name messages, and the base select's
 * is_publish column tests for the same URL. reSet clears the stored definition and the is_modified
 * flag, so afterSelect can substitute the predefined definition from ims_ui_meta_data_def for
 * preset rows that are not modified. beforeUpdateRow marks every inserted or updated master row as
 * modified again.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/** 运行时UI定义 */
@DataModel("system/imsUiMeta")
public class ImsUiMetaModel extends MasterDataModel {

	@Autowired private GrantHelper grantHelper;

	public ImsUiMetaModel() {
		this.setModelCode("ims_ui_meta");
		// is_publish is derived by looking for a menu whose URL matches the publish URL built from
		// ui_meta_code. The name joins ims_message on the caller's locale, so a row with no
		// message for that locale gets a null ui_meta_name rather than being dropped.
		this.setBaseSelectSql("select	ims_ui_meta.*,ims_message.msg_value as ui_meta_name,\n"
				+ "(case when exists(select menu_code from ims_menu where menu_url='system/qeryContainer/"
				+ "ui_meta_code/' || ui_meta_code) then 'y' else 'n' end) as is_publish,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from ims_ui_meta\n"
				+ "left join ims_message on ims_ui_meta.ui_meta_name_key = ims_message.msg_key\n"
				+ "and ims_message.locale_code = :current_locale_code\n"
				+ "left join vi_created_name on ims_ui_meta.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on ims_ui_meta.updated_by=vi_updated_name.user_code\n");
		this.setCheckOrgAuthority("n");
		// New definitions start valid, modified, not preset and of type q.
		this.setDefaultValueProvider(rec -> {
			rec.setString("is_valid", "y");
			rec.setString("is_modified", "y");
			rec.setString("is_preset", "n");
			rec.setString("ui_meta_type", "q");
		});
		// Child rows hold the localized names and are linked through the parent's
		// ui_meta_name_key; new ones default to msg_type v.
		SubDataModel messageModel = new SubDataModel("ims_message");
		messageModel.setBaseSelectSql("select * from ims_message where msg_key=:ui_meta_name_key");
		messageModel.setDefaultValueProvider(rec -> {
			rec.setString("is_valid", "y");
			rec.setString("is_preset", "n");
			rec.setString("is_modified", "y");
			rec.setString("msg_type", "v");
		});
		this.add(messageModel);
		// Child rows hold the stored definition for the same ui_meta_code; afterSelect reads the
		// first of these.
		SubDataModel uiMetaDataModel = new SubDataModel("ims_ui_meta_data");
		uiMetaDataModel.setBaseSelectSql("select *\n"
				+ "from ims_ui_meta_data\n"
				+ "where ui_meta_code=:ui_meta_code");
		this.add(uiMetaDataModel);
	}

	/**
	 * 获取页面发布信息, 返回的格式如下:
	 * <pre>
	 * ims_menu:<br>
	 * menu_code, menu_name, parent_menu_code, support_org,
	 * support_export, support_reportma
	 * ims_message:<br>
	 * locale_code, msg_value
	 * </pre>
	 */
	@ResponseBody
	@RequestMapping(value="/getPublish", method=RequestMethod.POST)
	public DataRow getPublish(@RequestBody final Params param) {

		// ui_meta_code is required and the definition row must exist. The row loaded here is the
		// one returned, enriched with the publish fields.
		checkHelper.checkParams(param, new String[]{"ui_meta_code"}, 3L);
		DataRow rec = this.checkHelper.checkData("ims_ui_meta", param, 9L);

		DataRow rec2 = DataRowImpl.create();
		String sql = "select ims_menu.menu_code,ims_menu.menu_sort,ims_menu.support_org,ims_menu.menu_name_key,\n"
				+ "(case when ims_message.msg_value is null then ims_menu.menu_name_key else ims_message."
				+ "msg_value end) as menu_name,\n"
				+ "ims_menu.menu_type,ims_menu.menu_url,ims_menu.icon_code,ims_menu.system_code,"
				+ "ims_menu.parent_menu_code\n"
				+ "from ims_menu left join ims_message on ims_menu.menu_name_key = ims_message.msg_key and "
				+ "ims_message.locale_code =:current_locale_code\n"
				+ "where ims_menu.menu_url=:menu_url";
		// The row starts as unpublished; only a menu found at the publish URL flips it to y and
		// fills the menu fields.
		rec.setString("is_publish", "n");
		rec2.clear();
		// For example, ui_meta_code ABC gives menu_url system/qeryContainer/ui_meta_code/ABC, the
		// same string the base select and postPublish build.
		rec2.setString("menu_url", "system/qeryContainer/ui_meta_code/" + param.getString("ui_meta_code"));
		rec2.setString("current_locale_code", this.requestHelper.getLocaleCode());
		DataRow menuRec = this.masterDaoHelper.selectOne(sql, rec2);
		if (menuRec != null) {
			rec.setString("is_publish", "y");
			rec.setString("menu_code", menuRec.getString("menu_code"));
			rec.setString("menu_name", menuRec.getString("menu_name"));
			rec.setString("parent_menu_code", menuRec.getString("parent_menu_code"));
			rec.setString("support_org", menuRec.getString("support_org"));
			// support_export is set to n before its lookup, but support_reportma is only set when
			// its authority row exists, so callers may find it absent rather than n.
			rec.setString("support_export", "n");
			sql = "select menu_code,authority_code from ims_menu_authority\n"
					+ "where menu_code=:menu_code and authority_code=:authority_code";
			rec2.clear();
			rec2.setString("menu_code", rec.getString("menu_code"));
			rec2.setString("authority_code", "export");
			if (this.masterDaoHelper.hasData(sql, rec2)) {
				rec.setString("support_export", "y");
			}
			// rec2 still holds menu_code from the export check, so only authority_code changes for
			// this second lookup.
			rec2.setString("authority_code", "reportma");
			if (this.masterDaoHelper.hasData(sql, rec2)) {
				rec.setString("support_reportma", "y");
			}
			sql = "select * from ims_message where msg_key=:msg_key";
			rec2.clear();
			rec2.setString("msg_key", menuRec.getString("menu_name_key"));
			// All name messages for the menu, in every locale, are returned as a table under
			// ims_message, in the shape postPublish expects back.
			rec.setObject("ims_message", this.masterDaoHelper.select(sql, rec2));
		} else {
			// The condition matches no row, so this yields an empty table and the response carries
			// ims_message whether or not the page is published.
			sql = "select * from ims_message where 1 = 2";
			rec.setObject("ims_message", this.masterDaoHelper.select(sql));
		}

		return rec;
	}

	/**
	 * 发布页面
	 */
	@ResponseBody
	@MasterTransactional
	@RequestMapping(value="/postPublish", method=RequestMethod.POST)
	public DataRow postPublish(@RequestBody final Params param) {
		String sql;
		DataRow rec2 = DataRowImpl.create();
		// All six publish fields and the ims_message table are required, and the definition must
		// exist before anything is deleted or inserted.
		this.checkHelper.checkParams(param, new String[]{"ui_meta_code", "menu_code",
				"parent_menu_code", "support_org", "support_export", "support_reportma"},
				3L);
		this.checkHelper.checkParams(param, "ims_message", 5L);
		this.checkHelper.checkData("ims_ui_meta", param, 9L);

		// Every menu already at the publish URL is removed first, so republishing replaces the
		// entry rather than adding a second one.
		sql = "select * from ims_menu where ims_menu.menu_url=:menu_url";
		rec2.setString("menu_url", "system/qeryContainer/ui_meta_code/" + param.getString("ui_meta_code"));
		DataTable dt = this.masterDaoHelper.select(sql, rec2);
		// With no existing menu, the requested menu_code is still run through the deletions,
		// clearing any leftover menu, authorities or names under that code before the insert.
		if (dt.isEmpty()) {
			DataRowImpl rec3 = new DataRowImpl();
			rec3.setString("menu_code", param.getString("menu_code"));
			dt.add(rec3);
		}
		dt.forEach(rec -> {
			String sql2 = "delete from ims_menu where menu_code=:menu_code";
			rec2.clear();
			rec2.setString("menu_code", rec.getString("menu_code"));
			// 删除菜单
			this.masterDaoHelper.update(sql2, rec2);
			// 删除权限
			sql2 = "delete from ims_menu_authority where menu_code=:menu_code";
			rec2.clear();
			rec2.setString("menu_code", rec.getString("menu_code"));
			this.masterDaoHelper.update(sql2, rec2);
			// 删除菜单名称
			sql2 = "delete from ims_message where msg_key=:msg_key";
			rec2.clear();
			// Name keys follow the pattern menu_name_key. plus menu_code, the same pattern used
			// when inserting below.
			rec2.setString("msg_key", "menu_name_key." + rec.getString("menu_code"));
			this.masterDaoHelper.update(sql2, rec2);
		});
		// 查找父菜单
		rec2.clear();
		rec2.setString("menu_code", param.getString("parent_menu_code"));
		// The parent menu must exist; its system_code is copied to the new menu.
		DataRow parentMenuRec = this.checkHelper.checkData("ims_menu", rec2, 9L);
		// 加菜单
		sql = "select max(menu_sort) as menu_sort from ims_menu where parent_menu_code=:parent_menu_code";
		rec2.clear();
		rec2.setString("parent_menu_code", param.getString("parent_menu_code"));
		DataTable dt3 = this.masterDaoHelper.select(sql, rec2);
		DataRow rec3 = DataRowImpl.create();
		rec3.setString("menu_code", param.getString("menu_code"));
		rec3.setString("menu_name_key", "menu_name_key." + param.getString("menu_code"));
		// The new menu goes after its siblings: if the largest menu_sort under the parent is 40,
		// it gets 45.
		rec3.setLong("menu_sort", dt3.get(0).getLong("menu_sort") + 5);
		rec3.setString("is_valid", "y");
		rec3.setString("menu_type", "i");
		rec3.setString("menu_url", "system/qeryContainer/ui_meta_code/" + param.getString("ui_meta_code"));
		rec3.setString("icon_code", "");
		rec3.setString("is_web", "y");
		rec3.setString("is_pda", "n");
		rec3.setString("is_cs", "n");
		rec3.setString("system_code", parentMenuRec.getString("system_code"));
		rec3.setString("parent_menu_code", param.getString("parent_menu_code"));
		rec3.setString("support_org", param.getString("support_org"));
		rec3.setString("is_preset", "n");
		this.masterDaoHelper.insertTable("ims_menu", rec3);
		// 加菜单权限
		rec3.clear();
		rec3.setString("menu_code", param.getString("menu_code"));
		rec3.setString("authority_code", "show");
		rec3.setString("service_url", ".");
		rec3.setString("is_preset", "n");
		this.masterDaoHelper.insertTable("ims_menu_authority", rec3);
		rec3.clear();
		rec3.setString("menu_code", param.getString("menu_code"));
		rec3.setString("authority_code", "select");
		rec3.setString("service_url", ".");
		rec3.setString("is_preset", "n");
		this.masterDaoHelper.insertTable("ims_menu_authority", rec3);
		if ("y".equals(param.getString("support_export"))) {
			rec3.clear();
			rec3.setString("menu_code", param.getString("menu_code"));
			rec3.setString("authority_code", "export");
			rec3.setString("service_url", ".");
			rec3.setString("is_preset", "n");
			this.masterDaoHelper.insertTable("ims_menu_authority", rec3);
		}
		if ("y".equals(param.getString("support_reportma"))) {
			rec3.clear();
			rec3.setString("menu_code", param.getString("menu_code"));
			rec3.setString("authority_code", "reportma");
			rec3.setString("service_url", ".");
			rec3.setString("is_preset", "n");
			this.masterDaoHelper.insertTable("ims_menu_authority", rec3);
		}
		// 加消息
		DataTable dt2 = param.getObject("ims_message", DataTable.class);
		dt2.forEach(rec -> {
			rec3.clear();
			rec3.setString("msg_key", "menu_name_key." + param.getString("menu_code"));
			rec3.setString("locale_code", rec.getString("locale_code"));
			rec3.setString("msg_value", rec.getString("msg_value"));
			rec3.setString("is_valid", "y");
			rec3.setString("msg_type", "c");
			rec3.setString("is_modified", "n");
			rec3.setString("is_preset", "n");
			this.masterDaoHelper.insertTable("ims_message", rec3);
		});
		return DataRowImpl.create();
	}

	/** 重设UI模型 */
	@ResponseBody
	@MasterTransactional
	@RequestMapping(value="/reSet", method=RequestMethod.POST)
	public DataRow reSet(@RequestBody final Params param) {

		// ui_meta_code is required and the master row must exist; the definition row is checked
		// for null below and cleared only when present.
		checkHelper.checkParams(param, "ui_meta_code", 3L);
		DataRow rec = this.checkHelper.checkData("ims_ui_meta", param, 1L);
		DataRow rec2 = this.checkHelper.checkData("ims_ui_meta_data", param, 0L);
		DataRow rec3 = DataRowImpl.create();
		// Setting is_modified to n is what lets afterSelect swap in the predefined definition for
		// preset rows.
		rec3.setString("is_modified", "n");
		rec3.setObject("old_is_modified", rec.getObject("is_modified"));
		rec3.setObject("old_ui_meta_code", rec.getObject("ui_meta_code"));
		this.masterDaoHelper.updateTable("ims_ui_meta", rec3);

		if (rec2 != null) {
			rec3.clear();
			// The stored definition is nulled, so for a preset row the next complete select shows
			// the predefined one from ims_ui_meta_data_def.
			rec3.setObject("ui_meta_data", null);
			rec3.setObject("old_ui_meta_code", rec.getObject("ui_meta_code"));
			this.masterDaoHelper.updateTable("ims_ui_meta_data", rec3);
		}
		return DataRowImpl.create();
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

		// Only master-row events count; child model events pass through. Every insert or update
		// marks the definition as modified, so afterSelect stops replacing it with the predefined
		// version.
		if (event.getModel() == this) {
			if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
				event.getCurrentRow().setString("is_modified", "y");
			}
		}
	}

	/**
	 * Only complete selects are affected, and only the first row. When it is a preset that has not
	 * been modified, its first stored definition row gets ui_meta_data from ims_ui_meta_data_def
	 * for the same code, if such a row exists.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {

		if ("complete".equals(selectParams.getSelectModel()) && dataTable.isNotEmpty()) {
			DataRow rec = dataTable.get(0);
			if ("n".equals(rec.getString("is_modified")) && "y".equals(rec.getString("is_preset"))) {
				DataTable dt = rec.getObject("ims_ui_meta_data", DataTable.class);
				if (dt.isNotEmpty()) {
					DataRow param = new DataRowImpl();
					param.setString("ui_meta_code", rec.getString("ui_meta_code"));
					DataRow predefineRec = this.masterDaoHelper.selectOne(
							"select ui_meta_data from ims_ui_meta_data_def where ui_meta_code=:ui_meta_code", param);
					if (predefineRec != null) {
						dt.get(0).setObject("ui_meta_data", predefineRec.getObject("ui_meta_data"));
					}
				}
			}
		}
	}
}
