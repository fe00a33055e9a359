/*
 * Stores access tokens with an expiry in bs_ding_token, and binds a user code to an app key and
 * ding_user_id in bs_ding_user. Both token methods shorten any lifetime over 600 seconds by 600
 * and add the result to the database server time. The binding method inserts a new row or rewrites
 * the user code of the existing one.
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

import org.springframework.beans.factory.annotation.Autowired;

public class BsDingService {
    /** MasterDaoHelper */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /** CheckHelper */
    @Autowired
    private CheckHelper checkHelper;

    /**
     * expiresIn is in seconds. 7200 is stored as server time plus 6600, while 600 or less, e.g.
     * 300, is kept whole.
     */
    @MasterTransactional
    public void insertDingToken(final String appKey, final String accessToken, BigDecimal expiresIn) {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("app_key", appKey);
        insertRow.setObject("access_token", accessToken);

        int preSeconds = 600;
        // 超过10分钟以上，提前10分钟。
        if (NumberUtils.greater(expiresIn, preSeconds)) {
            expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
        }
        Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
        insertRow.setObject("expire_date", expireDate);
        masterDaoHelper.insertTable("bs_ding_token", insertRow);
    }

    /**
     * The target row is matched on the app_key and access_token of the row passed in. The new
     * expiry follows the same 600-second rule as insertDingToken.
     */
    @MasterTransactional
    public void updateDingToken(final DataRow wechatTokenRow, final String accessToken, BigDecimal expiresIn) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("access_token", accessToken);

        int preSeconds = 600;
        if (NumberUtils.greater(expiresIn, preSeconds)) {
            expiresIn = NumberUtils.subtract(expiresIn, preSeconds);
        }
        Date expireDate = DateTimeUtils.addSeconds(masterDaoHelper.getServerDateTime(), expiresIn.intValue());
        updateRow.setObject("expire_date", expireDate);
        updateRow.setObject("old_app_key", wechatTokenRow.getObject("app_key"));
        updateRow.setObject("old_access_token", wechatTokenRow.getObject("access_token"));
        masterDaoHelper.updateTable("bs_ding_token", updateRow);
    }

    /**
     * Upsert keyed by app_key and ding_user_id: a missing pair is inserted, and an existing one
     * has its user_code replaced, matched on its old user_code as well.
     */
    @MasterTransactional
    public void saveBindWechatUser(final DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "app_key", "ding_user_id", "user_code" }, 3L);
        String appKey = params.getString("app_key");
        String openId = params.getString("ding_user_id");
        String userCode = params.getString("user_code");

        String sql = "select a.app_key,a.ding_user_id,a.user_code \n" + "from bs_ding_user a\n" + "where a.app_key=:app_key and a.ding_user_id=:ding_user_id ";
        DataRow p = DataRowImpl.create();
        p.setString("app_key", appKey);
        p.setString("ding_user_id", openId);
        DataRow existsRow = masterDaoHelper.selectOne(sql, p);
        if (existsRow == null) {
            // 插入数据
            DataRow insertRow = DataRowImpl.create();
            insertRow.setObject("app_key", appKey);
            insertRow.setObject("ding_user_id", openId);
            insertRow.setObject("user_code", userCode);
            masterDaoHelper.insertTable("bs_ding_user", insertRow);
        } else {
            // 更新数据
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("user_code", userCode);
            updateRow.setObject("old_user_code", existsRow.getString("user_code"));
            updateRow.setObject("old_app_key", appKey);
            updateRow.setObject("old_ding_user_id", openId);
            masterDaoHelper.updateTable("bs_ding_user", updateRow);
        }
    }

}
