/*
 * Validates a purchase-order header row for model code eam_po_hd against rules selected by bits of
 * params.check_type. Five masks compare header columns held in dataRow (po_type, po_stat, ru_stat)
 * to fixed values. Masks 8192 and 16384 instead query the header's detail lines through
 * masterDaoHelper, binding :po_code from dataRow. Every block tests dataRow for null itself, and
 * the blocks run in the order written, so any combination of bits applies its rules one after
 * another.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * EamPoHdCheckDataIntercept<br/>  
 * 采购单 check拦截器
 *
 */
public class EamPoHdCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Override
    public String getModelCode() {
        return "eam_po_hd";
    }
    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // Mask 512 requires po_type 2, and masks 2048, 4096 and 65536 below require 3, 1 and 4.
        // Each demands a different single value, so setting two of these bits together makes every
        // row fail one of them.
        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 512)) {
            //            eam_po_hd.po_type = 2
            int poType = dataRow.getInt("po_type");
            BusinessAssertion.isTrue(poType == 2, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "po_type"));
        }

        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 2048)) {
            //            eam_po_hd.po_type = 3
            int poType = dataRow.getInt("po_type");
            BusinessAssertion.isTrue(poType == 3, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "po_type"));
        }

        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 4096)) {
            //            eam_po_hd.po_type = 1
            int poType = dataRow.getInt("po_type");
            BusinessAssertion.isTrue(poType == 1, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "po_type"));
        }

        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 65536)) {
            //            eam_po_hd.po_type = 4
            int poType = dataRow.getInt("po_type");
            BusinessAssertion.isTrue(poType == 4, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "po_type"));
        }
        // Mask 1024 is a status check, not a type check: po_stat must be exactly 2.
        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 1024)) {
            //               eam_po_hd.po_stat = 2
            int poStat = dataRow.getInt("po_stat");
            BusinessAssertion.isTrue(poStat == 2, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "po_stat"));
        }

        // This is the header-level form of the detail rule. The query looks for a line of this
        // po_code, matched on org_code and po_code, whose po_qty exceeds eam_planin_qty. It passes
        // if at least one such line exists, so one qualifying line among many is enough.
        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 8192)) {//eam_po_dt.po_qty > eam_po_dt.eam_planin_qty
            String sql = "select 1 \n"
                    +"from eam_po_hd\n"
                    +"left join eam_po_dt on eam_po_dt.org_code = eam_po_hd.org_code and eam_po_dt.po_code = eam_po_hd.po_code \n"
                    +"where eam_po_dt.po_qty > eam_po_dt.eam_planin_qty and eam_po_hd.po_code = :po_code";
            Boolean flag = masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0350", dataRow.getString("po_code")));
        }
        // Mask 16384 follows the same pattern: at least one detail line must have eam_factin_qty
        // above zero.
        if(dataRow != null
                && CoreUtils.bitIsSet(checkType, 16384)) {// 0403 要求采购明细 实际已入库字段 eam_factin_qty>0,否则提示
            String sql = "select 1 \n"
                    +"from eam_po_hd\n"
                    +"left join eam_po_dt on eam_po_dt.org_code = eam_po_hd.org_code and eam_po_dt.po_code = eam_po_hd.po_code \n"
                    +"where eam_po_dt.eam_factin_qty > 0 and eam_po_hd.po_code = :po_code";
            Boolean flag = masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0403", dataRow.getString("po_code")));
        }
        // Mask 32768 rejects only an ru_stat of 0; any other value, positive or negative, passes.
        if(dataRow !=null
                && CoreUtils.bitIsSet(checkType, 32768)) { // 要求 ru_stat 不为0
            int poStat = dataRow.getInt("ru_stat");
            BusinessAssertion.isTrue(0 != poStat, checkHelper.getColumnStatNotOptMsg(dataRow, "po_code", "ru_stat"));
        }
    }

}
