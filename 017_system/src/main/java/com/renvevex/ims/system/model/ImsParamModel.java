/*
 * Serves the ims_param table as a localized master-data model and adds a test-mail endpoint. The
 * base select joins each parameter to its type and to three message lookups for the current
 * locale, and beforeSelect fixes is_valid to "y". On update, beforeUpdateRow base64-decodes the
 * values of three parameter codes. afterUpdate then re-reads the password-policy parameters,
 * checks the default password against them, and posts an "ims_param" event through eventHelper.
 * testMail builds a one-off mail sender from request fields and sends a test message.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("system/imsParam")
public class ImsParamModel extends MasterDataModel {
    /**
     * Used only by afterUpdate, to post the parameter-change event once the policy check passes.
     */
    @Autowired
    private EventHelper eventHelper;

    public ImsParamModel() {
        setModelCode("ims_param");
        // Every join is a left join, so a parameter row is still returned when its type or a
        // message for current_locale_code is missing; param_name, param_desc or param_type_name
        // then comes back null.
        setBaseSelectSql("select ims_param.global_id,ims_param.param_code,ims_message.msg_value as param_name,ims_param.param_value,"
                + "ims_param.seq,ims_message1.msg_value as param_desc,ims_param.param_control_type,ims_param.param_type_code,"
                + "ims_param_type.seq as type_seq,ims_param.param_rule,ims_message2.msg_value as param_type_name\n"
                + "from ims_param\n"
                + "left join ims_param_type on ims_param.param_type_code = ims_param_type.param_type_code\n"
                + "left join ims_message on ims_param.param_name_key = ims_message.msg_key \n"
                + "and ims_message.locale_code = :current_locale_code\n"
                + "left join ims_message ims_message1 on ims_param.param_desc_key = ims_message1.msg_key\n"
                + "and ims_message1.locale_code = :current_locale_code\n"
                + "left join ims_message ims_message2 on ims_param_type.param_type_name_key = ims_message2.msg_key\n"
                + "and ims_message2.locale_code = :current_locale_code\n"
                + "where ims_param.is_valid=:is_valid\n");
        setCheckOrgAuthority("n");
    }

    @ResponseBody
    @RequestMapping(value = "/testMail", method = RequestMethod.POST)
    public DataRow testMail(@RequestBody final Params params) {
        // Each of the five fields is passed to checkHelper.checkParams before any of them is read
        // below.
        this.checkHelper.checkParams(params, "email_host", 1L);
        this.checkHelper.checkParams(params, "email_port", 1L);
        this.checkHelper.checkParams(params, "email_from", 1L);
        this.checkHelper.checkParams(params, "email_user", 1L);
        this.checkHelper.checkParams(params, "email_pass", 1L);

        JavaMailSenderImpl senderImpl = new JavaMailSenderImpl();
        try {
            senderImpl.setHost(params.getString("email_host"));
            senderImpl.setPort(params.getInt("email_port"));
            senderImpl.setUsername(params.getString("email_user"));
            senderImpl.setPassword(params.getString("email_pass"));
            senderImpl.setDefaultEncoding("UTF-8");

            Properties properties = new Properties();
            properties.setProperty("mail.smtp.auth", "true");
            // The same email_port field feeds both setPort (as an int) and the socket-factory port
            // (as a string), so the two always agree.
            properties.setProperty("mail.smtp.socketFactory.port", params.getString("email_port"));
            properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.setProperty("mail.smtp.starttls.enable", "true");
            senderImpl.setJavaMailProperties(properties);

            // 创建邮件正文
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(params.getString("email_from"));
            // Sender and recipient are both email_from, so the test message goes to the configured
            // sender address itself.
            message.setTo(params.getString("email_from"));
            message.setSubject("test mail");
            message.setText("test");
            senderImpl.send(message);
        } catch (Exception ex) {
            // The localized connect-fail text is followed by the underlying exception message on a
            // new line, and the cause is kept for the stack trace.
            throw new SystemException(this.messageHelper.get("common.ui.cs.connect.fail") + "\n" + ex.getMessage(),
                    ex);
        }
        return new DataRowImpl();
    }

    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // Binds :is_valid in the base SQL, so only rows with is_valid = 'y' are listed, whatever
        // the caller's select params contain.
        fixedParams.setString("is_valid", "y");
    }

    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only rows of update type are touched; other update types keep param_value unchanged.
        if ("update".equals(event.getUpdateType())) {
            // 敏感参数的值以base64传入，保存前解码
            if (event.getCurrentRow().getString("old_param_code").equals("token_secret_key")) {
                event.getCurrentRow().setString("param_value",
                        CoreUtils.base64ToString(event.getCurrentRow().getString("param_value")));
            }
            if (event.getCurrentRow().getString("old_param_code").equals("email_pass")) {
                event.getCurrentRow().setString("param_value",
                        CoreUtils.base64ToString(event.getCurrentRow().getString("param_value")));
            }
            if (event.getCurrentRow().getString("old_param_code").equals("synanet_ai_pass")) {
                event.getCurrentRow().setString("param_value",
                        CoreUtils.base64ToString(event.getCurrentRow().getString("param_value")));
            }
        }
    }

    /**
     * Runs after every update of this model, not only after password-policy edits, so every save
     * repeats the check and posts the event.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {

        // 校验默认密码是否满足最小长度和复杂度要求
        String sql = "select param_code,param_value  from ims_param\n"
                + "where param_code in ('user_pass_min_length', 'user_default_pass', 'user_pass_complexity')";
        DataTable paramTable = this.masterDaoHelper.select(sql);
        // Case-sensitive keys, so later lookups must use the param_code strings exactly as stored.
        DataRow dataRow = new CaseSensitiveDataRowImpl();

        paramTable.forEach(row -> {
            dataRow.setString(row.getString("param_code"), row.getString("param_value"));
        });

        // If any of the three parameters is absent, the password check is skipped and only the
        // event is posted.
        boolean ok = dataRow.exists("user_default_pass") && dataRow.exists("user_pass_min_length")
                && dataRow.exists("user_pass_complexity");
        if (ok) {
            // A non-numeric user_pass_min_length makes parseInt throw. Any exception here,
            // including a failed check in verifyPass, stops the event post below.
            this.verifyPass(Integer.parseInt(dataRow.getString("user_pass_min_length")),
                    dataRow.getString("user_pass_complexity"), dataRow.getString("user_default_pass"));
        }

        // 通知集群参数已更新
        Params event = Params.create();
        // Other cluster nodes receive the event type and the server time of the change.
        event.setString("event_type", "ims_param");
        event.setDate("updated_date", this.masterDaoHelper.getServerDateTime());
        this.eventHelper.post(event);
    }

    private void verifyPass(final int userPassMinLength, final String userPassComplexity, final String pass) {

        // A null password counts as empty, so any positive minimum length rejects it.
        String passValue = pass != null ? pass : "";

        // Length is checked before complexity. With a minimum of 8, "abc123" fails here even
        // though it would satisfy v2.
        if (passValue.length() < userPassMinLength) {
            throw new SystemException(
                    messageHelper.getAsFormat("common.ui.init.pass.short", new Object[]{
                            userPassMinLength}));
        }
        int lowerCount = 0, upperCount = 0, digitCount = 0, specialCount = 0;

        for (int i = 0; i < passValue.length(); i++) {
            char ch = passValue.charAt(i);
            if (Character.isLowerCase(ch)) {
                lowerCount++;
            } else if (Character.isUpperCase(ch)) {
                upperCount++;
            } else if (Character.isDigit(ch)) {
                digitCount++;
            } else {
                // Anything that is not a lowercase letter, uppercase letter or digit counts as
                // special, including spaces and letters without case.
                specialCount++;
            }
        }
        // v1 allows only digits; v2 needs a digit and a letter; v3 adds at least one special
        // character; v4 needs all four classes. "Abc123!" counts 2 lower, 1 upper, 3 digits and 1
        // special, so it passes v4. Any other complexity value skips this part, leaving only the
        // length check.
        if ("v1".equals(userPassComplexity)) {
            boolean ok = digitCount > 0 && lowerCount == 0 && upperCount == 0 && specialCount == 0;
            if (!ok) {
                throw new SystemException(
                        messageHelper.get("common.ui.init.pass.verify.v1"));

            }
        } else if ("v2".equals(userPassComplexity)) {
            boolean ok = digitCount > 0 && (lowerCount > 0 || upperCount > 0);
            if (!ok) {
                throw new SystemException(
                        messageHelper.get("common.ui.init.pass.verify.v2"));
            }
        } else if ("v3".equals(userPassComplexity)) {
            boolean ok = digitCount > 0 && (lowerCount > 0 || upperCount > 0) && specialCount > 0;
            if (!ok) {
                throw new SystemException(
                        messageHelper.get("common.ui.init.pass.verify.v3"));

            }
        } else if ("v4".equals(userPassComplexity)) {
            boolean ok = digitCount > 0 && lowerCount > 0 && upperCount > 0 && specialCount > 0;

            if (!ok) {
                throw new SystemException(
                        messageHelper.get("common.ui.init.pass.verify.v4"));

            }
        }

    }


}
