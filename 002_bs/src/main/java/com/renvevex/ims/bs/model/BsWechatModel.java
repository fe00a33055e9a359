/*
 * Maintains account rows in bs_wechat and serves the calls that work with the external messaging
 * API through WechatHelper. Template and user child blocks are filtered by the parent's :app_id.
 * wechatModify is a POST entry that checks authority, then dispatches on the integer check_type to
 * template sync, connection test, user-binding lookup or a test message. bindOpenId links the
 * logged-in user to an openid returned for a client code and saves the pair through
 * BsWechatService. The app secret comes from the request in syncTemplate and testConnect, and from
 * the stored bs_wechat row in bindOpenId and testSendMsg.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsWechatService;
import com.renvevex.ims.bs.service.WechatHelper;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsWechat")
public class BsWechatModel  extends MasterDataModel{

	/**
	 * Both helpers are injected by Spring, so they are null when the model is built with new
	 * outside the container.
	 */
	@Autowired
	private BsWechatService bsWechatService;
	@Autowired
	private WechatHelper wechatHelper;
	/**
	 * These check_type values are matched in wechatModify. Any other value returns an empty row.
	 */
	private static final int SYNC_TEMPLATE=1;
	private static final int TEST_CONNECT=2;
	private static final int CHECK_USER_IN_WECHAT = 3;
	private static final int TEST_SEND_MSG = 4;
	
	public BsWechatModel() {
		// 初始化方法
		setModelCode("bs_wechat");
		// bs_wechat_token is left-joined on app_id, so access_token and expire_date are null for
		// an account that has no token row yet.
		setBaseSelectSql("select bs_wechat.*,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name,\n" + 
				"bs_wechat_token.access_token,bs_wechat_token.expire_date \n" + 
				"from bs_wechat\n" + 
				"left join vi_created_name on bs_wechat.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_wechat.updated_by=vi_updated_name.user_code\n" + 
				"left join bs_wechat_token on bs_wechat.app_id=bs_wechat_token.app_id\n");
		// The default-value provider puts is_valid = "y" into the value row.
		setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
		});
		
		// org_code is checked against ims_org with flag CoreUtils.bitOr(9L).
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		SubDataModel bsWechatTemplateModel = new SubDataModel("bs_wechat_template");
		// Templates are listed for the parent account only, through :app_id.
		bsWechatTemplateModel.setBaseSelectSql("select bs_wechat_template.*,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from bs_wechat_template\n" + 
				"left join vi_created_name on bs_wechat_template.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on bs_wechat_template.updated_by=vi_updated_name.user_code\n" + 
				"where bs_wechat_template.app_id=:app_id ");
		add(bsWechatTemplateModel);
		
		SubDataModel bsWechatUserModel = new SubDataModel("bs_wechat_user");
		// ims_user is joined to show user_name next to each bound user_code.
		bsWechatUserModel.setBaseSelectSql("select bs_wechat_user.*, \n"+
			"ims_user.user_name,\n" + 
			"vi_created_name.created_name,\n" + 
			"vi_updated_name.updated_name\n" + 
			"from bs_wechat_user\n" + 
			"left join vi_created_name on bs_wechat_user.created_by=vi_created_name.user_code\n" + 
			"left join vi_updated_name on bs_wechat_user.updated_by=vi_updated_name.user_code\n" + 
			"left join ims_user on bs_wechat_user.user_code=ims_user.user_code\n" + 
			"where bs_wechat_user.app_id=:app_id "
			);
		add(bsWechatUserModel);
	}

	/**
	 * Empty override: super.beforeUpdateRow is not called, so no per-row logic runs for this
	 * model's updates.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
	}
	
	// 同步微信模板
	public DataRow syncTemplate(@RequestBody Params inParams) {
		// The menu authority is checked before any remote call. When reached through wechatModify,
		// a URL authority check also runs.
		authorityHelper.checkMenu("modify");
		
		// app_id and app_secret are read from the request, not from a saved row, so credentials
		// can be used before they are stored.
		checkHelper.checkDataRow(inParams, new String[]{"app_id","app_secret"}, 3L);
		String appId = inParams.getString("app_id");
		String appSecret = inParams.getString("app_secret");
		DataTable templateTable = new DataTable();
		DataRow respResult = wechatHelper.getAllPrivateTemplate(appId, appSecret);
		// Both a missing or empty template_list and an empty list end in the same "bs.msg.2463"
		// error.
		if(respResult.existsAndNotEmpty("template_list")) { 
		  List<DataRow> templateList = (List<DataRow>) respResult.getObject("template_list", List.class);
		  if(templateList.size()==0) {
		    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2463"));
		  }
		  List<DataRowImpl> newTemplateList = new ArrayList<>(16);
		  // addAll copies every remote key. The three renames then add the model's column names
		  // beside the originals, so "title" also becomes template_theme, and each row is marked
		  // valid.
		  templateList.forEach((e)->{
		    DataRowImpl row1 = new DataRowImpl();
		    row1.addAll(e);
		    row1.setObject("wechat_template_id",row1.getObject("template_id"));
		    row1.setObject("template_theme", row1.getObject("title"));
		    row1.setObject("template_context", row1.getObject("content"));
		    row1.setObject("is_valid", "y");
		    newTemplateList.add(row1);
		  });
		  
		  // The rows are only returned under template_table; nothing is written to
		  // bs_wechat_template here.
		  templateTable.addRows(newTemplateList);
		  DataRow result = new DataRowImpl();
		  result.setObject("template_table", templateTable);
		  return result;
		}else {
		  throw new BusinessException(messageHelper.getAsFormat("bs.msg.2463"));
		}
	}
	
	//模拟数据
	private DataRow mockGetWechatTemplate() {
	  DataRow respResult = CaseSensitiveDataRowImpl.create();
	  List<DataRow> templateList = new ArrayList<>(16);
	  DataRow templateRow = CaseSensitiveDataRowImpl.create();
	  templateRow.setString("template_id", "11111ddddddd");
	  templateRow.setString("title", "ceshi");
	  templateRow.setString("content", "异常编码：{{exce_code.DATA}}");
	  templateList.add(templateRow);
	  templateRow = CaseSensitiveDataRowImpl.create();
	  templateRow.setString("template_id", "qwf22222wwwwq");
    templateRow.setString("title", "ims");
    templateRow.setString("content", "异常编码：{{exce_code.DATA}}，异常信息：{{exce_info.DATA}}");
    templateList.add(templateRow);
    respResult.setObject("template_list", templateList);
    
    return respResult;
	}
	
	@IgnoreAuthorityCheck
	@ResponseBody
	@PostMapping(value = "/bindOpenId")
	public DataRow bindOpenId(@RequestBody Params inParams) {
	  // Returns a fixed success summary of 1 total, 1 success and 0 errors once the binding is
	  // saved.
	  DataRow result = DataRowImpl.create();
	  String appId = inParams.getString("app_id");
	  //获取微信code
		String code = inParams.getString("code");
		// The user comes from the request context, not from the body, so a caller can bind only
		// itself.
		String userCode = requestHelper.getUser().getUserCode();
		//检查登陆的账号是否重复，使用同一个账号看是不是绑定了其他微信号
		String sql = "select a.app_id,a.open_id,a.user_code,b.wechat_name \n" + 
				"from bs_wechat_user a\n" + 
				"left join bs_wechat b on a.app_id=b.app_id\n" + 
				"where a.app_id=:app_id and a.user_code=:user_code ";
		DataRow p = DataRowImpl.create();
		p.setString("app_id", appId);
		p.setString("user_code", userCode);
		// Allows one binding per user per account. An existing row raises "bs.msg.2453" naming the
		// user and the account's wechat_name.
		DataRow existsRow = masterDaoHelper.selectOne(sql, p);
		if(existsRow!=null) {
			throw new BusinessException(messageHelper.getAsFormat(
			    "bs.msg.2453", userCode, existsRow.getString("wechat_name")));
		}
		
		//查询APPSECRET
		DataRow wechatParam = DataRowImpl.create();
		wechatParam.setString("app_id", appId);
		// Loads the account row with flag 1L to read its stored app_secret.
		DataRow wechatRow = checkHelper.checkData("bs_wechat", wechatParam, 1L);
		String appSecret = wechatRow.getString("app_secret");
		//通过微信接口，获取OPENID
		
		DataRow respResult = wechatHelper.getUserOpenId(appId, appSecret, code);
		checkHelper.checkParams(respResult, "openid", 3L);
		String openId = respResult.getString("openid");
		//绑定OPENID
		DataRow saveParam = DataRowImpl.create();
		saveParam.setString("app_id", appId);
		saveParam.setString("open_id", openId);;
		saveParam.setString("user_code", userCode);;
		// The save payload contains exactly app_id, open_id and user_code.
		bsWechatService.saveBindWechatUser(saveParam);
		
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		result.setString("result_message", msg);
		result.setInt("total_count", 1);
		result.setInt("total_success_count", 1);
		result.setInt("total_error_count", 0);
	  
		return result;
	}
	
  /**
   * 检查用户是否已经绑定openId 如果没有绑定就查询微信名称，然后抛异常
   * @param params
   * @return
   */
  public DataRow checkUserInWechat(@RequestBody Params params) {
    // Checks the user against ims_user with flag 9L. The returned row supplies user_name for the
    // result.
    DataRow userRow = checkHelper.checkData("ims_user", params, 9L);
    String sql = " select open_id from bs_wechat_user x where x.user_code=:user_code and x.app_id=:app_id ";
    // params is bound directly, so it must carry user_code and app_id.
    DataRow wechatUserRow = masterDaoHelper.selectOne(sql, params);
    // When no binding exists, both branches throw. An unknown app_id gives the undefined-column
    // message; a known account gives "bs.msg.2459" with the user and wechat_name.
    if(wechatUserRow==null) {
      sql =  " select wechat_name from bs_wechat x where x.app_id=:app_id ";
      DataRow wechatRow=masterDaoHelper.selectOne(sql, params);
      if(wechatRow==null) {
        throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] {"app_id"}));
      }
      String errMsg = messageHelper.getAsFormat(
          "bs.msg.2459", 
          params.getString("user_code"),
          wechatRow.getString("wechat_name"));
      throw new BusinessException(errMsg);
    }
    
    DataRow result = DataRowImpl.create();
    result.setString("open_id", wechatUserRow.getString("open_id"));
    result.setString("user_name", userRow.getString("user_name"));
    
    return result;
  }

  /**
   * 测试微信推送消息接口
   * @param params
   * @return
   */
  public DataRow testSendMsg(@RequestBody Params params) {    
    // app_id, open_id and wechat_template_id are required, and ds_field is checked separately with
    // flag 1L before it is read as a DataTable.
    checkHelper.checkDataRow(params, new String[] {"app_id", "open_id", "wechat_template_id"}, 3L);
    checkHelper.checkParams(params, new String[] {"ds_field"}, 1L);
    String appId = params.getString("app_id");
    String openId = params.getString("open_id");
    String wechatTemplateId = params.getString("wechat_template_id");
    DataTable dsField =  params.getObject("ds_field", DataTable.class);
    DataRow bsWechatRow = DataRowImpl.create();
    bsWechatRow.setString("app_id", appId);
    // Unlike syncTemplate and testConnect, the secret here comes from the stored bs_wechat row for
    // app_id.
    bsWechatRow = checkHelper.checkData("bs_wechat", bsWechatRow, 9L);
    String appSecret = bsWechatRow.getString("app_secret");
    
    DataRow sendParams = CaseSensitiveDataRowImpl.create(); 
    sendParams.setString("touser", openId);
    sendParams.setString("template_id", wechatTemplateId);
    
    DataRow wdata = CaseSensitiveDataRowImpl.create();
    // Builds the data map, one entry per field row with a non-empty field_value. field_name
    // "exce_code" with value "E01" becomes data.exce_code = {value: "E01"}. Rows with an empty
    // value are left out entirely.
    for(DataRow rsField : dsField.getRows()) {
      if(rsField.notExistsOrIsEmpty("field_value")) {
        continue;
      }
      DataRow keyRow = CaseSensitiveDataRowImpl.create();
      keyRow.setString("value", rsField.getString("field_value"));
      wdata.setObject(rsField.getString("field_name"), keyRow);
    }
    
    sendParams.setObject("data", wdata);
    // The helper's response row is returned, with the success message and fixed counts written
    // over it.
    DataRow result = wechatHelper.sendMsg(appId, appSecret, sendParams);
    
    String msg = messageHelper.get("common.ui.pda.operatesuccess");
    result.setString("result_message", msg);
    result.setInt("total_count", 1);
    result.setInt("total_success_count", 1);
    result.setInt("total_error_count", 0);
    
    return result;
  }
   
  public DataRow testConnect(@RequestBody Params params) {
    
    // Success means only that refreshAccessToken returned without throwing; the token itself is
    // not put in the result.
    checkHelper.checkDataRow(params, new String[] {"app_id", "app_secret"}, 3L);
    String appId = params.getString("app_id");
      String appSecret = params.getString("app_secret");
      wechatHelper.refreshAccessToken(appId, appSecret);
      DataRow result = DataRowImpl.create();
      String msg = messageHelper.get("common.ui.cs.connect.success");
      result.setString("result_message", msg);
      result.setInt("total_count", 1);
      result.setInt("total_success_count", 1);
      result.setInt("total_error_count", 0);
      return result;
    }
  
  /**
   * 微信页面接口入口
   * @param params
   * @return
   */
  @ResponseBody
  @RequestMapping(value = "/wechatModify", method = RequestMethod.POST)
  public DataRow wechatModify(@RequestBody Params params) {
    // check_type is required before the URL authority check. result starts as an empty row and
    // stays that way when no code matches.
    checkHelper.checkParams(params, "check_type", 3L);
    DataRow result = DataRowImpl.create();
    authorityHelper.checkUrl("modify");
    // Dispatches to the SYNC_TEMPLATE, TEST_CONNECT, CHECK_USER_IN_WECHAT or TEST_SEND_MSG
    // handler. Each receives the same params and performs its own required-field checks.
    int checkType = params.getInt("check_type");
    if(checkType == SYNC_TEMPLATE) {
      result = this.syncTemplate(params);
    }else if(checkType==TEST_CONNECT) {
      result = this.testConnect(params);
    }else if(checkType==CHECK_USER_IN_WECHAT) {
      result = this.checkUserInWechat(params);
    }else if(checkType==TEST_SEND_MSG) {
      result = this.testSendMsg(params);
    }
    return result;
  }

}
