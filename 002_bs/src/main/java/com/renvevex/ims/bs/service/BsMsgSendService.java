/*
 * Sends one message through the channel chosen by aexce_dist_type. Type 1 posts an internal IM
 * from system, 2 mails aexce_dist_ref with atemplate_theme as subject, 3 goes to WeChat, 4 to
 * DingTalk and 5 to WeCom. Any other type value passes the checks and sends nothing. checkHelper
 * and masterDaoHelper are inherited from BaseService.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.service.wecommanage.WecomHelper;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.MailSenderHelper;
import com.renvevex.ims.system.service.CoreService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BsMsgSendService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    @Autowired
    private ParamHelper paramHelper;
    
    @Autowired
    private MailSenderHelper mailSenderHelper;
    
    @Autowired
    private WechatHelper wechatHelper;
    
    @Autowired
    private DingTalkHelper dingTalkHelper;
    
    @Autowired
    private FormatHelper formatHelper;
    
    @Autowired
    private CoreService coreService;
    
    @Autowired
    private WecomHelper wecomHelper;
    
    public void sendMsg(final DataRow params) {
        // These three fields are required for every channel, even ones that read other fields,
        // such as mail's aexce_dist_ref.
        checkHelper.checkParams(params, new String[] {"auser_code", "aexce_dist_type",
            "acontext"}, 3L);
        
        int distType = params.getInt("aexce_dist_type");
        
        if (1 == distType) {
            DataRow imSendParam = DataRowImpl.create();
            imSendParam.setObject("im_from_user_code", "system");
            imSendParam.setObject("im_to_user_code", params.getObject("auser_code"));
            imSendParam.setObject("im_msg_text", params.getObject("acontext"));
            coreService.imSendMsg(imSendParam);
        } else if (3 == distType) {
            if (params.notExistsOrIsEmpty("awechat_template_id")) {
                // A missing awechat_template_id is checked against an empty row, so the required
                // check runs under the name wechat_template_id and finds it absent.
                checkHelper.checkDataRow(DataRowImpl.create(), "wechat_template_id", 3L);
            }
            wechatHelper.send(params);
        } else if (2 == distType) {
            // 发送邮件
            mailSenderHelper.send(params.getString("aexce_dist_ref"), params
                .getString("atemplate_theme"), params.getString("acontext"));
        } else if (4 == distType) {
            // 发送钉钉
            String acontext = params.getString("acontext");
            // The server time is prepended on its own line, and the caller's params are changed,
            // so acontext afterwards holds the stamped text.
            acontext = formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()) + "\n" + acontext;
            params.setString("acontext", acontext);
            dingTalkHelper.send(params);
        } else if (5 == distType) {
            wecomHelper.send(params);
        }
    }
}
