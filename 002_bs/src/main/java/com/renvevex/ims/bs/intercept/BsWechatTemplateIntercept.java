/*
 * Validates a WeChat message template (a bs_wechat_template row keyed by wechat_template_id)
 * against an organization. The check runs when bit 512 of check_type is set, a row was found, and
 * params name an org_code. It confirms that the organization's wechat_app_id equals the template's
 * app_id. On a mismatch, it reloads the organization to put its configured app id in the error.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述：校验拦截器
 */
public class BsWechatTemplateIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;


    @Override
    public String getModelCode() {
        return "bs_wechat_template";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        // The single key matches the one named parameter in getSql.
        return new String[]{"wechat_template_id"};
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select bs_wechat_template.*\n");
        stringBuilder.append("from bs_wechat_template  \n");
        stringBuilder.append("where bs_wechat_template.wechat_template_id=:wechat_template_id\n");
        return stringBuilder.toString();
    }

    /*
     * 校验重写
     * @param params 参数
     */
    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        //校验类型
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // A null row or an empty org_code skips the check without error.
        if (CoreUtils.bitIsSet(checkType, 512L) && dataRow != null && params.existsAndNotEmpty("org_code")) {
            String sql = " select 1 from ims_org x where x.org_code=:org_code and x.wechat_app_id=:app_id ";
            // The template's app_id is written into params itself so that one row binds both
            // org_code and app_id. params keeps that entry after check returns.
            params.setObject("app_id", dataRow.getObject("app_id"));
            Boolean hasData = masterDaoHelper.hasData(sql, params);
            if (!hasData) {
                // Loads the organization row with the same params. Its wechat_app_id appears in
                // bs.msg.2460 next to the template and organization codes.
                DataRow orgRow = checkHelper.checkData("ims_org", params, 1L);
                String errMsg = messageHelper.getAsFormat("bs.msg.2460"
                        , new Object[]{params.getString("wechat_template_id")
                                , params.getString("org_code")
                                , orgRow.getString("wechat_app_id")});
                throw new BusinessException(errMsg);
            }
        }
    }
}
