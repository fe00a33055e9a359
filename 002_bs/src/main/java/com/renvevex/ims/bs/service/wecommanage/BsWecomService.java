/*
 * Persists a fetched enterprise WeChat access token into bs_wecom_token, either as a new row for
 * an app_key or as an update of an existing one. Both methods store an expire_date taken from the
 * database server clock plus the reported lifetime. That lifetime is first shortened by 600
 * seconds when it exceeds that, so WecomHelper.getAccessToken treats the token as stale before the
 * remote side does.
 */
package com.renvevex.ims.bs.service.wecommanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWecomService {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private CheckHelper checkHelper;

    @MasterTransactional
    public void insertWecomToken(String appKey, String accessToken, BigDecimal expiresIn) {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("app_key", appKey);
        insertRow.setObject("access_token", accessToken);

        // 提前600秒过期
        int preSeconds = 600;
        // Worked example: a lifetime of 7200 becomes 6600, so with a server time of 10:00:00
        // expire_date is 11:50:00. A lifetime of 600 or less is kept unchanged.
        if (NumberUtils.greater(expiresIn, preSeconds)) {
            expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
        }
        Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
        insertRow.setObject("expire_date", expireDate);
        masterDaoHelper.insertTable("bs_wecom_token", insertRow);
    }

    @MasterTransactional
    public void updateWecomToken(DataRow wechatTokenRow, String accessToken, BigDecimal expiresIn) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("access_token", accessToken);

        // 提前600秒过期
        int preSeconds = 600;
        if (NumberUtils.greater(expiresIn, preSeconds)) {
            expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
        }
        Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
        updateRow.setObject("expire_date", expireDate);

        // The stored row's app_key and access_token are passed as old_ values beside the new token
        // and expiry for updateTable to use.
        updateRow.setObject("old_app_key", wechatTokenRow.getObject("app_key"));
        updateRow.setObject("old_access_token", wechatTokenRow.getObject("access_token"));
        masterDaoHelper.updateTable("bs_wecom_token", updateRow);
    }
}
