/*
 * Checks a mas_out_rcv row, loaded by org_code, wp_out_code and lb_code, against its is_send flag.
 * A check_type with 1024 set rejects rows already marked "y", and one with 512 set rejects rows
 * marked "n". Both rejections throw BusinessException naming lb_code.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasOutRcvCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MessageHelper messageHelper;

    public String getModelCode() {
        return "mas_out_rcv";
    }

    /**
     * These three key columns are the same names bound as parameters in getSql.
     */
    public String[] getKeyColumns(final DataRow params) {
        return new String[] {"org_code","wp_out_code", "lb_code"};
    }

    public String getSql(final DataRow params) {
        return "select * from mas_out_rcv \n" +
                "where org_code=:org_code and " +
                "wp_out_code =:wp_out_code and lb_code=:lb_code ";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }
        // The checks use constant-first equals, so a null is_send matches neither "y" nor "n" and
        // passes both rules.
        if (CoreUtils.bitIsSet(checkType, 1024L) && "y".equals(dataRow.getString("is_send"))) {

            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0037",dataRow.getString("lb_code")));
        }
        if (CoreUtils.bitIsSet(checkType, 512L) && "n".equals(dataRow.getString("is_send"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0090",dataRow.getString("lb_code")));
        }
    }





}
