/*
 * Validates a login-account row for model code ims_user_code, keyed by user_code, running the
 * checks chosen by bits of params.check_type; nothing is checked when dataRow is null.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ImsUserCodeCheckDataIntercept<br/>  
 * 用户登录账号 模型 check拦截器
 *
 */
public class ImsUserCodeCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Override
    public String getModelCode() {
        return "ims_user_code";
    }
    /**
     * The single key column matches the :user_code bind name used by getSql, which selects the
     * ims_user row with that code.
     */
    public String[] getKeyColumns(final DataRow params) {
        return new String[] { "user_code"};
    }
    public String getSql(DataRow params) {
        return "select * from ims_user where "
        + " user_code = :user_code";
    }
    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if(dataRow != null) { //单笔检查
            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 9)))) { //检查“主体组织”是否一致
                // Skipped when params carries no org_code. Otherwise a mismatch with the row's
                // org_code throws SystemException directly instead of going through
                // BusinessAssertion.
                if(params.exists("org_code") && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
                    throw new SystemException(checkHelper.getColumnStatNotOptMsg(dataRow, "user_code", "org_code"));
                }
            }

            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 10)))) {// 要求 用户账号不等于 rp_rev_user,否则提示
                // The flag is true only when params has an rp_rev_user equal to the row's
                // user_code, for example both "u01". The assertion requires it to be false, so the
                // account may not match rp_rev_user, and a match is reported with eam.msg.0243.
                boolean flag =(params.exists("rp_rev_user") && (params.getString("rp_rev_user").equals(dataRow.getString("user_code"))));
                BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0243", dataRow.getString("user_code")));
            }
        }

    }

}
