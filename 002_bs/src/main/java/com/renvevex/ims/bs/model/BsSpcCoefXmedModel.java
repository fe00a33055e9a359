/*
 * Maintains bs_spc_coef_xmed coefficient rows and selects them with the creator and updater names
 * left-joined from the name views. The constructor registers a numeric rule bounded by zero and
 * ten on each of the four xmed columns, and beforeUpdateRow adds an emptiness check on updates.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsSpcCoefXmed")
public class BsSpcCoefXmedModel extends MasterDataModel {
    public BsSpcCoefXmedModel() {
        setModelCode("bs_spc_coef_xmed");
        String sql = "select bs_spc_coef_xmed.*, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_spc_coef_xmed \n" +
                "left join vi_created_name on bs_spc_coef_xmed.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_spc_coef_xmed.updated_by=vi_updated_name.user_code \n";
        setBaseSelectSql(sql);
        // All four columns get the same flag value and the bounds BigDecimal.ZERO and
        // BigDecimal.TEN; UpdateNumberVerificationRule decides how the flag applies those bounds.
        addVerificationRule(new UpdateNumberVerificationRule("xmed_a2", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmed_d2", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmed_d3", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmed_d4", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates to this model's own rows are checked; inserts, deletes and events from sub
        // models pass. xmed_a2, xmed_d2 and xmed_d4 are checked in that order, and the first empty
        // one raises a BusinessException with the message from checkHelper.
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            if (currentRow.existsAndIsEmpty("xmed_a2")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmed_a2"));
            }

            if (currentRow.existsAndIsEmpty("xmed_d2")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmed_d2"));
            }

            if (currentRow.existsAndIsEmpty("xmed_d4")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmed_d4"));
            }
        }
    }
}
