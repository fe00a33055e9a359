/*
 * Validates a supplier part-number row for model bs_sup_mtrltf: with bit 0x200 of check_type set,
 * the row's material code must equal the mtrl_code passed in params.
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

public class BsSupMtrltfCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_sup_mtrltf";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (dataRow != null) {
            if (CoreUtils.bitIsSet(checkType, 0x200L) ) {
                // A mismatch means the supplier part number maps to another material. It is
                // reported as an undefined combination of sup_code, sup_mtrl_code, org_code and
                // mtrl_code; a null row skips the check entirely.
                if (!dataRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                    throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, "sup_code", "sup_mtrl_code", "org_code", "mtrl_code"));
                }
            }
        }
    }
}
