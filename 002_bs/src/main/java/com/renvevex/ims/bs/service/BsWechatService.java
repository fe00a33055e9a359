/*
 * Stores WeChat data through MasterDaoHelper: access tokens in bs_wechat_token, message templates
 * in bs_wechat_template and user bindings in bs_wechat_user. The token methods compute the expiry
 * from the server clock. The template and user methods first select by key, then insert a new row
 * or update the found one, so repeated calls with the same key update rather than duplicate.
 * Updates pass the new values together with old_ columns copied from the current row or key.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWechatService {
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private CheckHelper checkHelper;

	@MasterTransactional
	public void insertWechatToken(String appId, String accessToken, BigDecimal expiresIn) {
		DataRow insertRow = DataRowImpl.create();
		insertRow.setObject("app_id", appId);
		insertRow.setObject("access_token", accessToken);
		// The expiry is brought 600 seconds forward when expiresIn exceeds 600. For example, 7200
		// gives an expire_date 6600 seconds after server time, while 600 or less is kept as is.
		int preSeconds = 600;
		if (NumberUtils.greater(expiresIn, preSeconds)) {
			//提前预留时间
			expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
		}
		// intValue drops any fraction of expiresIn before it is added as seconds.
		Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
		insertRow.setObject("expire_date", expireDate);
		masterDaoHelper.insertTable("bs_wechat_token", insertRow);
	}

	@MasterTransactional
	public void updateWechatToken(DataRow wechatTokenRow, String accessToken, BigDecimal expiresIn) {
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("access_token", accessToken);
		// Same 600-second margin as in insertWechatToken.
		int preSeconds = 600;
		if (NumberUtils.greater(expiresIn, preSeconds)) {
			//提前预留时间
			expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
		}
		Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
		updateRow.setObject("expire_date", expireDate);
		// old_app_id and old_access_token carry the values of the row the caller read, next to the
		// new access_token and expire_date.
		updateRow.setObject("old_app_id", wechatTokenRow.getObject("app_id"));
		updateRow.setObject("old_access_token", wechatTokenRow.getObject("access_token"));
		masterDaoHelper.updateTable("bs_wechat_token", updateRow);
	}

	@MasterTransactional
	public void insertOrUpdateWechatTemplate(DataRow params) {
		// checkParams runs on app_id and template_list before the loop.
		checkHelper.checkParams(params, new String[] { "app_id", "template_list" }, 3L);
		String appId = params.getString("app_id");
		// Each entry must be a row with template_id, title and content, which map to
		// wechat_template_id, template_theme and template_context.
		List<DataRow> templateList = params.getObject("template_list", List.class);
		String sql = "";
		sql += "select a.app_id,a.wechat_template_id,a.template_theme,a.template_context \n";
		sql += "from bs_wechat_template a\n";
		sql += "where a.app_id=:app_id and a.wechat_template_id=:wechat_template_id ";
		// Each template is looked up separately by app_id and template_id, so one call can insert
		// some templates and update others.
		for (DataRow template : templateList) {
			DataRow tmpParam = DataRowImpl.create();
			tmpParam.setString("app_id", appId);
			tmpParam.setString("wechat_template_id", template.getString("template_id"));
			DataRow existsTmpRow = masterDaoHelper.selectOne(sql, tmpParam);
			if (existsTmpRow == null) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.setObject("app_id", appId);
				insertRow.setObject("wechat_template_id", template.getObject("template_id"));
				insertRow.setObject("template_theme", template.getObject("title"));
				insertRow.setObject("template_context", template.getObject("content"));
				// Only new templates get is_valid y. The update branch passes no is_valid value.
				insertRow.setObject("is_valid", "y");
				masterDaoHelper.insertTable("bs_wechat_template", insertRow);
			} else {
				DataRow updateRow = DataRowImpl.create();
				updateRow.setObject("template_theme", template.getObject("title"));
				updateRow.setObject("template_context", template.getObject("content"));
				// The old_ columns hold the app_id, the template id, and the theme and context
				// read from the existing row.
				updateRow.setObject("old_template_theme", existsTmpRow.getObject("template_theme"));
				updateRow.setObject("old_template_context", existsTmpRow.getObject("template_context"));
				updateRow.setObject("old_app_id", appId);
				updateRow.setObject("old_wechat_template_id", existsTmpRow.getObject("wechat_template_id"));
				masterDaoHelper.updateTable("bs_wechat_template", updateRow);
			}
		}
	}
	
	/**
	 * 保存绑定微信用户
	 * 
	 * @param params
	 *            app_id,open_id,user_code
	 */
	@MasterTransactional
	public void saveBindWechatUser(DataRow params) {
		// checkDataRow runs on app_id, open_id and user_code before the lookup.
		checkHelper.checkDataRow(params, new String[] { "app_id", "open_id", "user_code" }, 3L);
		String appId = params.getString("app_id");
		String openId = params.getString("open_id");
		
		String sql = "";
		sql += "select a.app_id,a.open_id,a.user_code \n";
		sql += "from bs_wechat_user a\n";
		sql += "where a.app_id=:app_id and a.open_id=:open_id ";
		
		DataRow p = DataRowImpl.create();
		p.setString("app_id", appId);
		p.setString("open_id", openId);
		
		// The existing binding for this app_id and open_id decides between insert and update. An
		// update replaces user_code and passes the previous one as old_user_code.
		DataRow existsRow = masterDaoHelper.selectOne(sql, p);
		if (existsRow == null) {
			// 绑定微信用户
			DataRow insertRow = DataRowImpl.create();
			insertRow.setObject("app_id", appId);
			insertRow.setObject("open_id", openId);
			insertRow.setObject("user_code", params.getString("user_code"));
			masterDaoHelper.insertTable("bs_wechat_user", insertRow);
		} else {
			DataRow updateRow=DataRowImpl.create();
			updateRow.setObject("user_code", params.getString("user_code"));
			updateRow.setObject("old_user_code", existsRow.getString("user_code"));
			updateRow.setObject("old_app_id", appId);
			updateRow.setObject("old_open_id", openId);
			masterDaoHelper.updateTable("bs_wechat_user", updateRow);
		}
	}
}
