/*
 * Validates a supplier row for model bs_sup against bits of check_type: an approval-state test, a
 * check that the calling user is linked to the supplier, and an outsourcing test. Each one throws
 * a BusinessException on failure.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsSupCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_sup";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Returning here skips every bit, including the account-relation check, even though that
        // check does not otherwise read dataRow.
        if (dataRow == null) {
            return;
        }
        // 供应商是已审核状态
        if (CoreUtils.bitIsSet(checkType, 0x200L) && dataRow.exists("authe_state") && 0 != dataRow.getInt("authe_state")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "sup_code", "authe_state"));
        }
        // 供应商账号关系中是否拥有当前供应商
        if (CoreUtils.bitIsSet(checkType, 0x400L)) {
            // Runs a nested check through checkHelper on model bs_sup_acc, keyed by the supplier
            // and user codes from params, with check_type 0. A null result means no account
            // relation links this user to the supplier.
            DataRowImpl checkParams = new DataRowImpl();
            checkParams.setString("model_code","bs_sup_acc");
            checkParams.setString("sup_code", params.getString("sup_code"));
            checkParams.setString("user_code", params.getString("user_code"));
            checkParams.setLong("check_type", 0);
            DataRow supAccRow = this.checkHelper.checkData(checkParams);
            if (supAccRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0002", params.getString("sup_code")));
            }
        }
        // 供应商是否为外发供应商
        if (CoreUtils.bitIsSet(checkType, 0x800L) && dataRow.exists("can_outsource") && "n".equals(dataRow.getString("can_outsource"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2026", params.getString("sup_code")));
        }
    }
}
