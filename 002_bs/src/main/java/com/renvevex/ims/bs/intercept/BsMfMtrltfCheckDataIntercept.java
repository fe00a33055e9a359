/*
 * When check_type bit 512 is set and a row was found, checks that the row's mtrl_code equals the
 * mtrl_code in params, and throws otherwise.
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

public class BsMfMtrltfCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public String getModelCode() {
        return "bs_mf_mtrltf";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null != dataRow && CoreUtils.bitIsSet(checkType, 512L)) {
            if (!dataRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                // A mismatch is reported as an undefined combination of org_code, mf_code,
                // mf_mtrl_code and mtrl_code taken from params, not from the row; e.g. row M1 with
                // params M2 reports M2.
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mf_code", "mf_mtrl_code", "mtrl_code"}));

            }
        }
    }
}
