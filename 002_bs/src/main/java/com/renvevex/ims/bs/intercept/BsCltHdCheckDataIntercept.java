/*
 * Validates bs_clt_hd headers. The base-class check runs first. Then, when a header row is present
 * and flag 512 is set, the header must have at least one detail row in bs_clt_dt; otherwise a
 * BusinessException naming the header code is thrown.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsCltHdCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Override
    public String getModelCode() {
        return "bs_clt_hd";
    }

    /**
     * Looks the header up by clt_code alone.
     */
    @Override
    public String getSql(DataRow params) {

        return "select * from bs_clt_hd where clt_code=:clt_code";
    }


    @Override
    public void check(DataRow params, DataRow dataRow) {
        // Base-class checks run before the detail test, so their failures are reported first.
        super.check(params, dataRow);
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // With no header row, the detail test is skipped entirely.
        if (dataRow != null) {
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                // 校验计量明细是否存在
                String sql="select 1 \n" +
                        "from bs_clt_dt \n" +
                        "where clt_code=:clt_code \n" +
                        "order by clt_ord \n";
                // clt_code is bound from the header row, not from params. The order by does not
                // affect whether any row exists.
                if(!masterDaoHelper.hasData(sql, dataRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0192", new Object[]{dataRow.getString("clt_code")}));

                }

            }
        }
    }
}
