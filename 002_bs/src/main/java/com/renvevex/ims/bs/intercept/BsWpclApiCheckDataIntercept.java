/*
 * Loads one interface record by api_code, adding its name localized through ims_message plus its
 * creator and updater names. check enforces the interface type. Bit 9 of check_type requires
 * api_type 1 and bit 10 requires api_type 2.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWpclApiCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_wpcl_api";
    }

    @Override
    public String getSql(DataRow params) {
        // The name is resolved for :current_locale_code. With no message for that locale, the left
        // join leaves api_name null instead of dropping the row.
        return "select bs_wpcl_api.*,ims_message.msg_value api_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_api \n" +
                "left join ims_message on bs_wpcl_api.api_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\n" +
                "left join vi_created_name on bs_wpcl_api.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wpcl_api.updated_by=vi_updated_name.user_code \n" +
                "where bs_wpcl_api.api_code = :api_code";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // 接口类型须为1
        if (CoreUtils.bitIsSet(checkType, 1L << 9)) {
            // With no row, or no api_type column, the rule passes without error. If both bits are
            // set, every row that has api_type fails: 1 fails the bit 10 rule and 2 fails the bit
            // 9 rule.
            if(dataRow!=null && dataRow.exists("api_type")){
                if (1 != dataRow.getInt("api_type")) {
                    String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "api_code", "api_type");
                    throw new BusinessException(msg);
                }
            }
        }

        // 接口类型须为2
        if (CoreUtils.bitIsSet(checkType, 1L << 10)) {
            if(dataRow!=null && dataRow.exists("api_type")){
                if (2 != dataRow.getInt("api_type")) {
                    String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "api_code", "api_type");
                    throw new BusinessException(msg);
                }
            }
        }

    }
}
