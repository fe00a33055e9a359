/*
 * Validates a single purchase-order detail row for model code eam_po_dt, reading a bitmask from
 * params.check_type and running each quantity rule whose bit is set. Nothing is checked when
 * dataRow is null, and the two rules are independent, so both can apply in one call.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * EamPoDtCheckDataIntercept<br/>  
 * 采购单 check拦截器
 *
 */
public class EamPoDtCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Override
    public String getModelCode() {
        return "eam_po_dt";
    }
    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if(dataRow != null) { //单笔检查
            // Mask 2^9 = 512. The row passes only when po_qty is greater than eam_planin_qty, so
            // 10 against 8 passes but 8 against 8 does not; the message eam.msg.0028 is formatted
            // with po_code and seq.
            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 9)))) { //要求采购数量大于计划入库数量
                BigDecimal poQty = dataRow.getNumeric("po_qty");
                BigDecimal eamPlaninQty = dataRow.getNumeric("eam_planin_qty");

                boolean rs = NumberUtils.greater(poQty, eamPlaninQty);
                BusinessAssertion.isTrue(rs, messageHelper.getAsFormat("eam.msg.0028", dataRow.getString("po_code"), dataRow.getString("seq")));
            }

            // Mask 2^10 = 1024. The comparison is strict, so an eam_factin_qty of exactly zero
            // fails with eam.msg.0402.
            if(CoreUtils.bitIsSet(checkType, (long)(Math.pow(2, 10)))) {// 要求采购明细 实际已入库字段 eam_factin_qty>0,否则提示
                BigDecimal eamFactinQty = dataRow.getNumeric("eam_factin_qty");
                boolean rs = NumberUtils.greater(eamFactinQty, BigDecimal.ZERO);
                BusinessAssertion.isTrue(rs, messageHelper.getAsFormat("eam.msg.0402", dataRow.getString("po_code"), dataRow.getString("seq")));
            }
        }

    }

}
