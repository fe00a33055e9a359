/*
 * When check_type bit 512 is set, rejects a label-report row whose label element conflicts with
 * the lbele_code in params; a null row passes unchecked.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLbeleRepCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MessageHelper messageHelper;

    public String getModelCode() {
        return "bs_lbele_rep";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (null != dataRow) {

            if (CoreUtils.bitIsSet(checkType, 512L)) {
                boolean isEr = false;
                // If params hold lbele_code but it is empty, no element is wanted, so any element
                // on the row fails. Otherwise the row fails only if its non-empty element differs:
                // params E1 with row E2 fails, while row E1 or an empty row passes.
                if (params.existsAndIsEmpty("lbele_code")) {
                    isEr = dataRow.existsAndNotEmpty("lbele_code");
                } else {
                    isEr = dataRow.existsAndNotEmpty("lbele_code") && !dataRow.getString("lbele_code").equals(params.getString("lbele_code"));
                }
                if (isEr) {
                    String message = messageHelper.getAsFormat("bs.msg.2110", new Object[]{
                            dataRow.getObject("lbrep_code"), dataRow.getObject("lbele_code")});
                    throw new BusinessException(message);
                }
            }

        }

    }
}
