/*
 * Applies a return of material to one purchase-order line. After checking the five a-prefixed
 * inputs, it loads the header and sets po_de_stat to 2 when it is 3. It then validates the line
 * number, the material and the quantity before moving aback_qty from ro_qty to po_back_qty on
 * sup_po_mtrl_dt. The header update is issued before the line checks run.
 */
package com.renvevex.ims.common.service.sup;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

/**
 * 功能描述: 处理采购作业流程的订单服务类
 * 
 *
 */
public class SupPoService extends BaseService {

    /**
     * 功能描述：退补料功能, 针对单订单项次处理
     * 
     * @param params 参数
     */
    public void supPoBackMtrl(DataRow params) {
        // 1.校验参数
        this.checkHelper.checkParams(params, new String[] {"aorg_code", "apo_code", "aseq", "amtrl_code", "aback_qty"},
                                     3L);
        // row starts as the header key and later gains seq, becoming the line key for
        // sup_po_mtrl_dt.
        DataRow row = DataRowImpl.create();
        row.setObject("org_code", params.getObject("aorg_code"));
        row.setObject("po_code", params.getObject("apo_code"));
        // 2.获取采购订单单头
        DataRow supPoHd = this.checkHelper.checkData("sup_po_hd", row, 1L);
        // 3.单头交货状态为3时改回2
        if (3 == supPoHd.getInt("po_de_stat")) {
            DataRow createRow1 = new DataRowImpl();
            createRow1.setObject("old_org_code", row.getObject("org_code"));
            createRow1.setObject("old_po_code", row.getObject("po_code"));
            createRow1.setObject("old_po_de_stat", supPoHd.getObject("po_de_stat"));
            createRow1.setInt("po_de_stat", 2);
            // updateTable receives the current key and status under old_ names and the new status
            // under po_de_stat, the same pairing used for the line update below.
            super.masterDaoHelper.updateTable("sup_po_hd", createRow1);
        }
        // 4.校验项次是否为数字
        String regex = "[-+]?\\d+(\\.\\d+)?";
        // The pattern must match the whole string: "10", "-3" and "2.5" pass, while "1e3", " 10"
        // or an empty string fail.
        boolean isNum = params.getString("aseq").matches(regex);
        if (!isNum) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0069", new Object[] {}));
        }
        // 5.通过主键获取单身，与前端物料编码进行校验
        row.setObject("seq", new BigDecimal(params.getString("aseq")));
        DataRow supPoMtrlDt = this.checkHelper.checkData("sup_po_mtrl_dt", row, 1L);
        // The comparison is exact and case-sensitive against the line's stored material code.
        if (!supPoMtrlDt.getString("mtrl_code").equals(params.getString("amtrl_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0064",
                                                                  new Object[] {row.getObject("po_code"),
                                                                              row.getObject("seq"),
                                                                              params.getObject("amtrl_code")}));
        }
        // 6.对前端传递的数据做是否比订单剩余数量做校验
        if (NumberUtils.greater(params.getNumeric("aback_qty"), supPoMtrlDt.getNumeric("ro_qty"))) {
            // Only a larger quantity is rejected: with ro_qty 10, aback_qty 10 passes and leaves
            // 0, while 11 throws.
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0065",
                                                                  new Object[] {row.getObject("po_code"),
                                                                              row.getObject("seq"),
                                                                              params.getNumeric("aback_qty"),
                                                                              supPoMtrlDt.getNumeric("ro_qty")}));
        }
        // 7.修改订单单身RO_QTY和PO_BACK_QTY
        DataRow createRow2 = new DataRowImpl();
        createRow2.setObject("old_org_code", supPoMtrlDt.getObject("org_code"));
        createRow2.setObject("old_po_code", supPoMtrlDt.getObject("po_code"));
        createRow2.setObject("old_seq", supPoMtrlDt.getObject("seq"));
        createRow2.setObject("old_ro_qty", supPoMtrlDt.getObject("ro_qty"));
        createRow2.setObject("old_po_back_qty", supPoMtrlDt.getObject("po_back_qty"));
        createRow2.setObject("ro_qty",
                             NumberUtils.subtract(supPoMtrlDt.getNumeric("ro_qty"), params.getNumeric("aback_qty")));
        // Example: ro_qty 10, po_back_qty 2 and aback_qty 3 become ro_qty 7 and po_back_qty 5.
        createRow2.setObject("po_back_qty",
                             NumberUtils.add(supPoMtrlDt.getNumeric("po_back_qty"), params.getNumeric("aback_qty")));
        // 8.更新
        super.masterDaoHelper.updateTable("sup_po_mtrl_dt", createRow2);
    }
}
