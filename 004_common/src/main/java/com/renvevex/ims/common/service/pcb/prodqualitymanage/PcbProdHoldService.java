/*
 * Records a hold on a list of products: a header row in pcb_hold_hd gets a generated hold code,
 * and then each product gets a detail row in pcb_hold_dt. For a product whose record is found in
 * bs_mtrl_sku_hd_pcb with is_hold 'n', that record is switched to 'y' and a log entry is written
 * before the detail row is inserted. The same params row is used first for the header and then for
 * every detail row. Detail sequence numbers come from autoSeq, which reads the rows already
 * inserted for this hold code.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbProdHoldService extends BaseService {

    @Autowired
    private BsService bsService;

    @MasterTransactional
    public void pcbSaveProdHold(DataRow inParam) {
        // 校验
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "aprod_list", "ahold_cause"}, 3L);
        // 参数
        String aorgCode = inParam.getString("aorg_code");
        String aholdCause = inParam.getString("ahold_cause");
        // Each element of aprod_list is a map for one product; it must hold org_code, prod_ver and
        // prod_code, which are checked inside the loop.
        List<Map<String, Object>> aprodList = inParam.getObject("aprod_list", ArrayList.class);
        // 新增保留单
        DataRow params = new DataRowImpl();
        params.setObject("org_code", aorgCode);
        params.setObject("hold_cause", aholdCause);
        params.setInt("hold_src", 1);
        params.setInt("hold_type", 3);
        params.setObject("dn_rule_code", "PCB_HOLDDOC_CODE");
        // The code is generated from the rule PCB_HOLDDOC_CODE and the other values already in
        // params. It is stored back into params so that the header insert and every later detail
        // insert carry it.
        String holdCode = bsService.createCode(params);
        params.setObject("hold_code", holdCode);
        masterDaoHelper.insertTable("pcb_hold_hd", params);
        // 新增保留单行
        for (Map<String, Object> aprodMap : aprodList) {
            DataRow prodDr = new DataRowImpl().addMap(aprodMap);
            // 校验
            checkHelper.checkParams(prodDr, new String[]{"org_code", "prod_ver", "prod_code"}, 3L);
            // prod_code and prod_ver are copied under the column names of bs_mtrl_sku_hd_pcb so
            // that the checkData lookup on that table can match them.
            prodDr.setObject("mtrl_code", prodDr.getObject("prod_code"));
            prodDr.setObject("sku_code", prodDr.getObject("prod_ver"));
            // 校验是否已存在pcb面板/产品版本信息档案
            DataRow bsMtrlSkuHdPcb = checkHelper.checkData("bs_mtrl_sku_hd_pcb", prodDr, CoreUtils.bitOr(1L));

            // If no record is found, the panel status is not changed, but the hold detail row
            // below is still inserted.
            if (bsMtrlSkuHdPcb != null) {
                // 修改面板保留状态
                if ("n".equals(bsMtrlSkuHdPcb.getString("is_hold"))) {
                    DataRow updatePcbProd = new DataRowImpl();
                    // The old_ keys hold the values the record is expected to have now, including
                    // old_is_hold 'n'; is_hold is the new value.
                    updatePcbProd.setObject("old_org_code", aorgCode);
                    updatePcbProd.setObject("old_mtrl_code", prodDr.getObject("prod_code"));
                    updatePcbProd.setObject("old_sku_code", prodDr.getObject("prod_ver"));
                    updatePcbProd.setObject("old_is_hold", "n");
                    updatePcbProd.setObject("is_hold", "y");
                    masterDaoHelper.updateTable("bs_mtrl_sku_hd_pcb", updatePcbProd);
                    // 日志
                    insertLog(prodDr, updatePcbProd, new String[]{"sku_code"});
                }
            }
            // params still holds the header fields (org_code, hold_cause, hold_src, hold_type,
            // hold_code), so each detail row inherits them; the per-product fields are overwritten
            // on each pass. Each earlier row is already inserted when the next seq is read, so
            // three products get seq 1, 2 and 3.
            params.setLong("seq", autoSeq(aorgCode, holdCode));
            params.setObject("prod_code", prodDr.getObject("prod_code"));
            params.setObject("prod_ver", prodDr.getObject("prod_ver"));
            params.setObject("is_hold", "y");
            params.setObject("hold_by", requestHelper.getUser().getUserCode());
            params.setDate("hold_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.insertTable("pcb_hold_dt", params);
        }
    }

    /**
     * Returns the next sequence number for one hold: max(seq)+1, or 1 when there are no rows yet
     * and max is null. For example, existing seq values 1 and 2 give 3.
     */
    private long autoSeq(String orgCode, String holdCode) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("hold_code", holdCode);
        dtParam.setString("org_code", orgCode);
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end seq \n" +
                "from \n" +
                "pcb_hold_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and hold_code = :hold_code";
        DataRow seqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
        return seqRow.getLong("seq");
    }

    /**
     * Writes a log entry of type 'm'. Its data is the update row, and its doc_code is built from
     * the named columns of dataRow; here that column is sku_code, which is the product version.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        masterDaoHelper.insertImsLog(logParams);
    }

}
