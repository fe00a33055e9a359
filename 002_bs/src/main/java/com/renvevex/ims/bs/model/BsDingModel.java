/*
 * Keeps DingTalk application settings in bs_ding, with a child list of bs_ding_user rows that bind
 * system users to DingTalk user ids per app_key. dingModify is a POST endpoint that checks the
 * modify permission and dispatches on check_type to one of three actions: a connection test that
 * refreshes the access token, a lookup of a user's DingTalk binding, or a test text message built
 * from a ${name} template. After a bs_ding row is inserted, or updated while old_agent_id is
 * present, afterUpdateRow checks that no other app_key uses the same agent_id.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsDingService;
import com.renvevex.ims.bs.service.DingTalkHelper;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsDing")
public class BsDingModel extends MasterDataModel {

	@Autowired
	private BsDingService bsDingService;
	/**
	 * 钉钉辅助角色
	 */
	@Autowired
	private DingTalkHelper dingTalkHelper;

	// dingModify 中 check_type 的取值
	private static final int TEST_CONNECT = 2;
	/**
	 * Any check_type other than 2, 3 or 4 makes dingModify return an empty result row.
	 */
	private static final int CHECK_USER_IN_DINGTALK = 3;
	private static final int TEST_SEND_MSG = 4;

	public BsDingModel() {
		super();
		setModelCode("bs_ding");
		// The left join on bs_ding_token by app_key adds the cached access token and its expiry to
		// each app, and both are null when no token row exists.
		setBaseSelectSql("select bs_ding.*,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name,\n"
				+ "bs_ding_token.access_token,bs_ding_token.expire_date \n"
				+ "from bs_ding\n"
				+ "left join vi_created_name on bs_ding.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_ding.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_ding_token on bs_ding.app_key=bs_ding_token.app_key\n");

		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		// 钉钉用户基础资料子model
		SubDataModel bsDingUserModel = new SubDataModel("bs_ding_user");

		// The child query is filtered by :app_key, so the list holds only the user bindings of one
		// app.
		bsDingUserModel.setBaseSelectSql("select bs_ding_user.*, \n"
				+ "ims_user.user_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_ding_user\n"
				+ "left join vi_created_name on bs_ding_user.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_ding_user.updated_by=vi_updated_name.user_code\n"
				+ "left join ims_user on bs_ding_user.user_code=ims_user.user_code\n"
				+ "where bs_ding_user.app_key=:app_key ");
		// Each saved binding must reference an existing ims_user by user_code, and user_name is
		// passed as the related column.
		bsDingUserModel.addVerificationRule(
				new UpdateRelationVerificationRule("user_code", "ims_user", CoreUtils.bitOr(new Object[]{2057L}), new String[]{"user_name"}));

		add(bsDingUserModel);
	}

	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {
		// Only rows of this master model are checked, and events for the bs_ding_user child are
		// skipped.
		if (event.getModel() == this) {
			DataRow dataRow = event.getCurrentRow();
			if ("insert".equals(event.getUpdateType())) {
				this.checkAgentId(dataRow);
			}
			// app_key and agent_id are read from the row or, when absent, from their old values,
			// so the duplicate query gets both parameters even when only one was edited.
			if ("update".equals(event.getUpdateType()) && dataRow.existsAndNotEmpty("old_agent_id")) {
				String appKey = DataRowUtils.getStringOrOld(dataRow, "app_key");
				String agentId = DataRowUtils.getStringOrOld(dataRow, "agent_id");
				DataRow mainParam = DataRowImpl.create();
				mainParam.setString("app_key", appKey);
				mainParam.setString("agent_id", agentId);
				this.checkAgentId(mainParam);
			}
		}
	}

	private void checkAgentId(DataRow dataRow) {
		/** 校验agent_id不能重复 */
		String  sql = "select agent_id  from bs_ding  where bs_ding.agent_id=:agent_id and bs_ding.app_key<>:app_key ";
		DataRow sameDataRow = masterDaoHelper.selectOne(sql, dataRow);
		if (sameDataRow != null) {
			// The error message names the conflicting agent_id found in the other row.
			throw new BusinessException(
					messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{checkHelper.getColumnNameAndValue(sameDataRow, new String[]{"agent_id"})}));
		}
	}

	// 【测试钉钉连接】/消息推送
	@ResponseBody
	@RequestMapping(value = "/dingModify", method = RequestMethod.POST)
	public DataRow dingModify(@RequestBody Params params) {
		// Parameters are validated before the modify permission is checked.
		checkHelper.checkParams(params, "check_type", 3L);
		DataRow result = DataRowImpl.create();
		authorityHelper.checkUrl("modify");
		int checkType = params.getInt("check_type");
		if (checkType == TEST_CONNECT) {
			result = this.testConnect(params);
		} else if (checkType == CHECK_USER_IN_DINGTALK) {
			result = this.checkUserInDingTalk(params);
		} else if (checkType == TEST_SEND_MSG) {
			result = this.testSendMsg(params);
		}
		return result;

	}

	/**
	 * Succeeds only when refreshAccessToken returns without throwing. The reply then reports one
	 * action, one success and no errors, in the same shape as testSendMsg.
	 */
	public DataRow testConnect(@RequestBody Params params) {
		/**
		 * 校验参数 app_key,app_secret
		 */
		checkHelper.checkDataRow(params, new String[]{"app_key", "app_secret"}, 3L);
		String         appKey    = params.getString("app_key");
		String         appSecret = params.getString("app_secret");
		// Uses the key and secret sent in the request rather than those stored in bs_ding, so
		// settings can be tested before they are saved.
		dingTalkHelper.refreshAccessToken(appKey, appSecret);
		DataRow        result    = DataRowImpl.create();

		final String   msg       = messageHelper.get("common.ui.cs.connect.success");
		result.setString("result_message", msg);
		result.setInt("total_count", 1);
		result.setInt("total_success_count", 1);
		result.setInt("total_error_count", 0);
		return result;
	}

	/**
	 * Returns the user's ding_user_id for the given app_key together with the user's name.
	 * checkData first requires user_code to exist in ims_user.
	 */
	public DataRow checkUserInDingTalk(@RequestBody Params params) {
		DataRow userRow = checkHelper.checkData("ims_user", params, 9L);

		String  sql     = " select ding_user_id from bs_ding_user x where x.user_code=:user_code and x.app_key=:app_key ";
		DataRow oneRow  = masterDaoHelper.selectOne(sql, params);
		if (oneRow == null) {
			// 如果没有 该用户(USER_CODE),则直接判断 钉钉 App,如果也没有这个数据,则必输数据缺失,否则则为用户与钉钉未绑定
			sql = " select ding_name from bs_ding x where x.app_key=:app_key ";
			DataRow dingRow = masterDaoHelper.selectOne(sql, params);

			if (dingRow == null) {
				// 传递过来的 app_key 在数据库中没有这条数据~
				String errMsg = checkHelper.getColumnUndefinedMsg(params, new String[]{"app_key"});
				throw new BusinessException(errMsg);
			}
			// Message bs.msg.2470 gets the user code and the app's ding_name as its two arguments.
			String errMsg = messageHelper.getAsFormat("bs.msg.2470", new Object[]{params.getString("user_code"), dingRow.getString("ding_name")});
			throw new BusinessException(errMsg);
		}

		DataRow result = DataRowImpl.create();
		result.setString("ding_user_id", oneRow.getString("ding_user_id"));
		result.setString("user_name", userRow.getString("user_name"));
		return result;
	}

	/**
	 * The secret and agent_id come from the stored bs_ding row for app_key, not from the request,
	 * so the app must already be saved. ds_field is checked with a different flag from the three
	 * required text parameters.
	 */
	public DataRow testSendMsg(@RequestBody Params params) {
		/**
		 * 校验参数 app_key,ding_user_id, template_context,ds_field
		 */
		checkHelper.checkDataRow(params, new String[]{"app_key", "ding_user_id", "template_context"}, 3L);
		checkHelper.checkParams(params, new String[]{"ds_field"}, 1L);

		final String   appKey          = params.getString("app_key");
		final String   dingUserId      = params.getString("ding_user_id");
		String         templateContext = params.getString("template_context");
		final DataTable dsField         = params.getObject("ds_field", DataTable.class);

		DataRow        bsDingRow       = DataRowImpl.create();
		bsDingRow.setString("app_key", appKey);
		// checkData replaces the one-column row with the stored bs_ding record, which is where
		// app_secret and agent_id are read from.
		bsDingRow = checkHelper.checkData("bs_ding", bsDingRow, 9L);

		final String  appSecret = bsDingRow.getString("app_secret");
		final long    agentId   = bsDingRow.getLong("agent_id");

		/** 拼写替换后的消息内容 */
		final String  content   = getContext(templateContext, dsField);

		DataRow       sendParams = DataRowImpl.create();
		sendParams.setString("app_key", appKey);
		sendParams.setString("app_secret", appSecret);
		sendParams.setObject("agent_id", agentId);
		// The single ding_user_id is sent as userid_list, so the test message goes to one user.
		sendParams.setObject("userid_list", dingUserId);
		sendParams.setObject("content", content);
		// The row returned by sendTextMsg is passed back with fixed summary counts of one success
		// added.
		DataRow        result  = dingTalkHelper.sendTextMsg(sendParams);
		final String   msg     = messageHelper.get("common.ui.pda.operatesuccess");
		result.setString("result_message", msg);
		result.setInt("total_count", 1);
		result.setInt("total_success_count", 1);
		result.setInt("total_error_count", 0);
		return result;
	}

	/**
	 * Replaces each ${field_name} with that row's field_value, or with nothing when the value is
	 * absent or empty. For example, 'Hi ${name}' with name=Ann gives 'Hi Ann', and with an empty
	 * value gives 'Hi '. The final cleanup pattern .? matches at most one character, so it removes
	 * only ${} and one-character placeholders such as ${a}.
	 */
	private String getContext(String templateContext, DataTable dsField) {
		String content = templateContext;

		// An empty ds_field returns the template as it is, without the final cleanup.
		if (dsField.isEmpty()) {
			return content;
		}
		for (DataRow row : dsField.getRows()) {
			/** keyName为 ${xxxx} 中的 'xxxx'内容 */
			String keyName = row.getString("field_name");
			if (row.existsAndNotEmpty("field_value")) {
				Object fieldAttr = row.getObject("field_value");
				// Pattern.quote makes the field name match literally, and Matcher.quoteReplacement
				// keeps a $ or \ in the value from being read as a group reference.
				content = content.replaceAll("\\$\\{" + Pattern.quote(keyName) + "\\}", Matcher.quoteReplacement(fieldAttr.toString()));
			} else {
				/** 传入的数据中没有这个字段的值的 */
				content = content.replaceAll("\\$\\{" + Pattern.quote(keyName) + "\\}", "");
			}

		}
		/** 对于 传入的没有比对到关键字的 ,(也就是没用上的)$ 后面没有的东西 直接过滤了 */
		return content.replaceAll("\\$\\{.?\\}", "");
	}

}
