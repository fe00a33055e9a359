/*
 * Maintains WeCom configuration rows in bs_wecom, with their bs_wecom_user sub rows, and serves
 * the admin actions and the callback check that use them. Row hooks enforce three rules: only one
 * configuration may be valid, an agent_id may not be shared across app_keys, and a user_code may
 * be mapped only once per app_key. wecomModify dispatches on check_type to testConnect,
 * checkUserInWecom or testSendMsg. testSendMsg renders its text through getContext before handing
 * it to WecomHelper. The unauthenticated verifyServer GET endpoint reads the single valid
 * configuration, which the is_valid rule keeps unique, to answer the URL check.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.wecommanage.BsWecomService;
import com.renvevex.ims.bs.service.wecommanage.WecomHelper;
import com.renvevex.ims.bs.service.wecommanage.aes.AesException;
import com.renvevex.ims.bs.service.wecommanage.aes.WXBizJsonMsgCrypt;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsWecom")
public class BsWecomModel extends MasterDataModel {

    @Autowired
    private BsWecomService bsWecomService;

    @Autowired
    private WecomHelper wecomHelper;

    /**
     * check_type values accepted by wecomModify; any other value gets back an empty result row.
     */
    private static final int TEST_CONNECT   = 2;    //测试连接

    private static final int CHECK_USER_IN_WECOM   = 3;    //校验员工在企业微信中

    private static final int TEST_SEND_MSG   = 4;    //测试发送消息

    public BsWecomModel(){
        setModelCode("bs_wecom");

        // Reads also left join bs_wecom_token on app_key, so each row carries its access_token and
        // expire_date, or nulls when no token is stored for that app_key.
        setBaseSelectSql("select bs_wecom.*,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name,\n"
            + "bs_wecom_token.access_token,bs_wecom_token.expire_date \n"
            + "from bs_wecom\n"
            + "left join vi_created_name on bs_wecom.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on bs_wecom.updated_by=vi_updated_name.user_code\n"
            + "left join bs_wecom_token on bs_wecom.app_key=bs_wecom_token.app_key\n");

        // New rows default to is_valid 'y', the value that checkOnlyOneValid guards and
        // verifyServer selects on.
        setDefaultValueProvider(values -> values.setString("is_valid","y"));

        SubDataModel bsWecomUserModel = new SubDataModel("bs_wecom_user");

        // The :app_key parameter limits the sub rows to the bs_wecom_user entries of one
        // configuration, with the mapped user's user_name joined from ims_user.
        bsWecomUserModel.setBaseSelectSql("select bs_wecom_user.*, \n"
            + "ims_user.user_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from bs_wecom_user\n"
            + "left join vi_created_name on bs_wecom_user.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on bs_wecom_user.updated_by=vi_updated_name.user_code\n"
            + "left join ims_user on bs_wecom_user.user_code=ims_user.user_code\n"
            + "where bs_wecom_user.app_key=:app_key ");

        // Ties user_code on a mapping row to ims_user through this rule, which names user_name as
        // the related column.
        bsWecomUserModel.addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user",
            CoreUtils.bitOr(2057L), new String[]{"user_name"}));

        add(bsWecomUserModel);

    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Parent checks run first; the WeCom rules below apply only to inserts and updates, not
        // deletes.
        super.beforeUpdateRow(event);

        DataRow dataRow = event.getCurrentRow();

        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());

        // Identity comparison limits this check to master bs_wecom rows, since sub model rows also
        // pass through this hook.
        if (event.getModel() == this && (isInsert || isUpdate)) {
            checkOnlyOneValid(dataRow);
        }

        if (getModel("bs_wecom_user").equals(event.getModel()) && (isInsert || isUpdate)) {
            this.checkUserUnique(dataRow);
        }

    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Agent id checks run after the row is written and only for master rows; a
        // BusinessException here stops the save and names the duplicate agent_id.
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                checkAgentId(dataRow);
            }

            // On update the check runs only when the row carries a non-empty old_agent_id. The
            // parameter row is rebuilt from current-or-old values so that both app_key and
            // agent_id are bound even when the change holds only one of them.
            if ("update".equals(event.getUpdateType()) && dataRow.existsAndNotEmpty("old_agent_id")) {
                String appKey = DataRowUtils.getStringOrOld(dataRow, "app_key");
                long agentId = DataRowUtils.getLongOrOld(dataRow, "agent_id");
                DataRow mainParam = DataRowImpl.create();
                mainParam.setString("app_key", appKey);
                mainParam.setLong("agent_id", agentId);
                checkAgentId(mainParam);
            }
        }
    }

    /**
     * Rejects a mapping whose app_key and user_code pair is already stored, using each column's
     * current value or its old one. Rows carrying neither user_code nor old_user_code are skipped,
     * so updates that leave user_code out are not checked.
     */
    protected void checkUserUnique(DataRow dataRow) {
        if (dataRow.notExistsOrIsEmpty("user_code") && dataRow.notExistsOrIsEmpty("old_user_code")) {
            return;
        }

        String sql = "select 1 from bs_wecom_user where app_key=:app_key and user_code=:user_code ";
        DataRow param = DataRowImpl.create();
        param.setString("app_key", DataRowUtils.getStringOrOld(dataRow, "app_key"));
        param.setString("user_code", DataRowUtils.getStringOrOld(dataRow, "user_code"));
        if (masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(param, new String[]{"app_key", "user_code"}));
        }
    }

    /**
     * Throws when another bs_wecom row, one with a different app_key, already uses the same
     * agent_id; dataRow must supply both :agent_id and :app_key. Example: saving app_key A with
     * agent_id 1000002 fails while B holds 1000002, but re-saving A alone passes.
     */
    private void checkAgentId(DataRow dataRow) {
        String sql = "select agent_id  from bs_wecom  where bs_wecom.agent_id=:agent_id and bs_wecom.app_key<>:app_key ";
        DataRow sameDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (sameDataRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{checkHelper.getColumnNameAndValue(sameDataRow, new String[]{"agent_id"})}));
        }
    }

    /**
     * Keeps at most one row with is_valid 'y': when the saved row is set valid, any other valid
     * row is reported by its app_key and wecom_name. Rows saved as invalid, or without is_valid in
     * the change, are not checked.
     */
    private void checkOnlyOneValid(DataRow dataRow) {
        if (dataRow.existsAndNotEmpty("is_valid") && "y".equals(dataRow.getString("is_valid"))) {
            String sql = "select app_key,wecom_name  from bs_wecom  where bs_wecom.app_key<>:app_key and bs_wecom.is_valid='y' ";
            DataRow p = DataRowImpl.create();
            p.setString("app_key", DataRowUtils.getStringOrOld(dataRow, "app_key"));
            DataRow wecomRow = masterDaoHelper.selectOne(sql, p);
            if (wecomRow != null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2494", new Object[]{wecomRow.getString("app_key"), wecomRow.getString("wecom_name")}));
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/wecomModify", method = RequestMethod.POST)
    public DataRow wecomModify(@RequestBody Params params) {
        // check_type is required before anything else; the permission check for the modify action
        // follows it.
        checkHelper.checkParams(params, "check_type", 3L);

        DataRow result = DataRowImpl.create();
        authorityHelper.checkUrl("modify");

        int checkType = params.getInt("check_type");

        if (checkType == TEST_CONNECT) {
            result = testConnect(params);
        } else if (checkType == CHECK_USER_IN_WECOM) {
            result = checkUserInWecom(params);
        } else if (checkType == TEST_SEND_MSG) {
            result = testSendMsg(params);
        }

        return result;
    }

    /**
         * 测试连接
     */
    public DataRow testConnect(@RequestBody Params params) {
        // Both credentials come from the request, so a connection can be tested before they are
        // saved.
        checkHelper.checkDataRow(params, new String[]{"app_key", "app_secret"}, 3L);

        String appKey = params.getString("app_key");
        String appSecret = params.getString("app_secret");

        // Success is reported only if refreshAccessToken returns normally; the counters below
        // always describe one successful item.
        wecomHelper.refreshAccessToken(appKey, appSecret);

        DataRow result = DataRowImpl.create();

        String msg = messageHelper.get("common.ui.cs.connect.success");

        result.setString("result_message", msg);
        result.setInt("total_count", 1);
        result.setInt("total_success_count", 1);
        result.setInt("total_error_count", 0);

        return result;
    }

    /**
     * 校验员工在企业微信中
     */
    public DataRow checkUserInWecom(@RequestBody Params params) {
        // The user row is fetched first so its user_name can be returned; params must carry
        // user_code and app_key for the queries below.
        DataRow userRow = checkHelper.checkData("ims_user", params, 9L);
        String sql = " select wecom_user_id from bs_wecom_user x where x.user_code=:user_code and x.app_key=:app_key ";
        DataRow wecomUserRow = masterDaoHelper.selectOne(sql, params);

        // With no mapping, the error tells apart an unknown app_key from a user who is simply not
        // mapped under that configuration's wecom_name.
        if (wecomUserRow == null) {
            sql = " select wecom_name from bs_wecom x where x.app_key=:app_key ";
            DataRow wecomRow = masterDaoHelper.selectOne(sql, params);
            if (wecomRow == null) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"app_key"}));
            }
            String errMsg = messageHelper.getAsFormat("bs.msg.2492", new Object[]{params.getString("user_code"),
                wecomRow.getString("wecom_name")});
            throw new BusinessException(errMsg);
        }

        DataRow result = DataRowImpl.create();
        result.setString("wecom_user_id", wecomUserRow.getString("wecom_user_id"));
        result.setString("user_name", userRow.getString("user_name"));

        return result;
    }

    /**
         * 测试发送消息
     */
    public DataRow testSendMsg(@RequestBody Params params) {
        checkHelper.checkDataRow(params, new String[]{"app_key", "wecom_user_id","template_context"}, 3L);
        // ds_field is checked separately from the three text fields; its rows fill the template's
        // ${...} placeholders.
        checkHelper.checkParams(params, new String[]{"ds_field"},1L);

        String appKey = params.getString("app_key");
        String wecomUserId = params.getString("wecom_user_id");
        String templateContext = params.getString("template_context");
        DataTable dsField = params.getObject("ds_field",DataTable.class);
        DataRow bswecomRow = DataRowImpl.create();
        bswecomRow.setString("app_key", appKey);
        // app_secret and agent_id come from the stored bs_wecom row, not from the request, so only
        // a saved app_key can send.
        bswecomRow = checkHelper.checkData("bs_wecom", bswecomRow, 9L);

        String appSecret = bswecomRow.getString("app_secret");
        long agentId = bswecomRow.getLong("agent_id");

        String content = getContext(templateContext, dsField);

        DataRow sendParams = DataRowImpl.create();
        sendParams.setString("app_key", appKey);
        sendParams.setString("app_secret", appSecret);
        sendParams.setObject("agent_id", agentId);
        sendParams.setObject("touser", wecomUserId);
        sendParams.setObject("content", content);

        // The row returned by sendTextMsg is reused as the response, with the result message and
        // counters added on top.
        DataRow result = wecomHelper.sendTextMsg(sendParams);

        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        result.setString("result_message", msg);
        result.setInt("total_count", 1);
        result.setInt("total_success_count", 1);
        result.setInt("total_error_count", 0);
        return result;
    }

    /**
     * 如果dsField为空 直接返回templateContext
     * 遍历dsField 将templateContext中的${field_name} 替换为對應的field_value,如{field_name=HY001, field_value=采购入库单}
     * 是null的話則替換爲空
     * 最後再把templateContext中剩余的 ${...}也替換爲空
     */
    private String getContext(String templateContext, DataTable dsField) {
        // An empty dsField returns the template unchanged, leaving even unmatched ${...}
        // placeholders in place.
        if (dsField.isEmpty()) {
            return templateContext;
        }

        for (DataRow row : dsField.getRows()) {
            String key = row.getString("field_name");
            Object value;
            if (row.existsAndNotEmpty("field_value")) {
                value = row.getObject("field_value");
                // quoteReplacement keeps dollar signs and backslashes in field values literal;
                // without it a value such as "$1" would be read as a group reference.
                templateContext = templateContext.replaceAll("\\$\\{"+key+"\\}",Matcher.quoteReplacement(value.toString()));
            } else {
                templateContext = templateContext.replaceAll("\\$\\{"+key+"\\}","");
            }
        }

        // The non-greedy pattern removes each leftover placeholder on its own. Example: template
        // "No ${doc_no} by ${user}" with one row doc_no=HY001 yields "No HY001 by ".
        return templateContext.replaceAll("\\$\\{.*?\\}","");
    }

    @IgnoreAuthorityCheck
    @IgnoreAuthentication
    @RequestMapping(value = "/verifyServer", method = RequestMethod.GET)
    public void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // These are the query parameters that WeCom sends with its callback URL check.
        String msg_signature = request.getParameter("msg_signature");
        String timestamp = request.getParameter("timestamp");
        String nonce = request.getParameter("nonce");
        String echostr = request.getParameter("echostr");
        // No app_key is taken from the request; the one valid configuration supplies the corp id,
        // token and AES key.
        String sql = "select a.app_key,a.wecom_name,a.app_secret,a.app_token,a.aes_key  from bs_wecom a  where a.is_valid='y' ";
        DataRow p = DataRowImpl.create();
        DataRow wecomRow = masterDaoHelper.selectOne(sql, p);
        // Without a valid configuration the request ends with no body written.
        if (wecomRow == null) {
            return;
        }

        String corpId = wecomRow.getString("app_key");
        String encodingAesKey = wecomRow.getString("aes_key");
        String appToken = wecomRow.getString("app_token");
        if (logger.isDebugEnabled()) {
            logger.info("=====app_key=====" + corpId);
        }
        String result = "";
        try (PrintWriter out = response.getWriter();) {
            // VerifyURL checks the signature against app_token and decrypts echostr with aes_key
            // and the corp id; the decrypted text becomes the whole response body.
            WXBizJsonMsgCrypt wxcpt = new WXBizJsonMsgCrypt(appToken, encodingAesKey, corpId);
            result = wxcpt.VerifyURL(msg_signature, timestamp, nonce, echostr);

            out.print(result);
        } catch (AesException e) {
            logger.error(e.getMessage(), e);
            e.getStackTrace();
        }

    }
}
