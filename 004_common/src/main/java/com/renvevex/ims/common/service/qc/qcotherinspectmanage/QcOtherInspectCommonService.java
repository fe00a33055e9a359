/*
 * Handles quality checks raised from material loading. getMoLdQcItem lists the inspection items
 * set up for a material, and insertMoLdQcData records one finished check as a qc_cl header, a
 * qc_cl_cfm confirmation, one qc_cl_prj row per supplied item and one qc_cl_lpn row for the
 * barcode. The item table the first method returns under dsmtrlchkitem is the key the second
 * method reads; it carries a blank qc_value and a zero spl_item_rs column. The insert is wrapped
 * in @MasterTransactional, and autoSubSeq numbers the child rows within each cl_code.
 */
package com.renvevex.ims.common.service.qc.qcotherinspectmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class QcOtherInspectCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * 获取mo-ld品检项目
     *
     * @param params
     * @return
     */
    public DataRow getMoLdQcItem(DataRow params) {
        DataRow result = DataRowImpl.create();

        // aorg_code and amtrl_code are required, because the query below binds both.
        checkHelper.checkDataRow(params, new String[]{"aorg_code", "amtrl_code"}, 3L);
        String sqlStr = "";
        // With a SKU, the query returns rows for that SKU plus rows with no SKU (asku_code S1
        // matches sku_code S1 or null); without one, it returns only rows with no SKU.
        if (params.existsAndNotEmpty("asku_code")) {
            sqlStr = " and (a.sku_code=:asku_code or a.sku_code is null)\n";
        } else {
            sqlStr = " and a.sku_code is null\n";
        }
        // The condition q.is_valid = 'y' discards rows with no matching qc_mtrl, so that left join
        // behaves as an inner join. Only items with us_ldqc = 'y' are listed, in seq order.
        String sql = "select\n" +
                " a.spl_prj_code,\n" +
                " b.spl_prj_name,\n" +
                " a.spl_sch_code,\n" +
                " a.spl_lev,\n" +
                " a.aql,\n" +
                " a.fix_spl_sqty,\n" +
                " a.spl_ac,\n" +
                " a.spl_re,\n" +
                " a.spl_tool_code,\n" +
                " a.val_src_type,\n" +
                " a.spl_std,\n" +
                " a.spl_count,\n" +
                " cast('' as varchar(100)) as qc_value, \n" +
                " 0 as spl_item_rs\n" +
                "from qc_mtrl_prj a \n" +
                "left join qc_mtrl q on a.org_code = q.org_code and a.mtrl_code = q.mtrl_code\n" +
                "left join bs_spl_prj b on a.spl_prj_code =b.spl_prj_code and a.org_code = b.org_code \n" +
                "where a.org_code=:aorg_code and a.mtrl_code=:amtrl_code \n" +
                "and us_ldqc='y'\n" +
                "and q.is_valid ='y'\n" + sqlStr +
                "order by a.seq";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("dsmtrlchkitem", dataTable);


        return result;
    }

    /**
     * insert mo-ld 产生的质检信息
     *
     * @param params
     * @return returns code
     */
    @MasterTransactional
    public DataRow insertMoLdQcData(DataRow params) {
        DataRow result = DataRowImpl.create();

        // All five inputs are required; acl_rs is later used as the check result, the confirmation
        // status and the barcode result.
        checkHelper.checkDataRow(params, new String[]{"aorg_code", "amo_code", "alpn_id",
                "amtrl_code", "acl_rs"}, 3L);
        String aorgCode = params.getString("aorg_code");
        String amoCode = params.getString("amo_code");
        String alpnId = params.getString("alpn_id");
        String amtrlCode = params.getString("amtrl_code");
        Integer aclRs = params.getInt("acl_rs");
        // An empty table stands in when no items are supplied, so the forEach below writes no
        // qc_cl_prj rows, and the header and barcode rows are still written.
        DataTable dsMtrlChkItem = new DataTable();
        if (params.existsAndNotEmpty("dsmtrlchkitem")) {
            dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        }

        Date serverDateTime = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();

        // Rows are ordered by ld_inc descending, so selectOne works on the load record with the
        // highest ld_inc for this barcode.
        String sql = "select ld_qty,pl_code from mes_mo_mtrl_ld where lpn_id = :alpn_id order by ld_inc desc";
        DataRow mtrlLdRow = masterDaoHelper.selectOne(sql, params);
        // With no load record, no code is generated and nothing is inserted; the caller receives a
        // row whose cl_code is null.
        if (mtrlLdRow == null) {//ld中没有mtrl,return code为null
            result.setObject("cl_code", null);
            return result;
        }

        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("lpn_id", alpnId);
        // The barcode stock row supplies sup_code, cust_code, sku_code and lotno for both the
        // header and the barcode row.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 3L);

        //生成质检code cl_code
        DataRow commonRow = new DataRowImpl();
        commonRow.setString("org_code", aorgCode);
        commonRow.setString("dn_rule_code", "QC_CL_CODE");
        // The new cl_code comes from the QC_CL_CODE numbering rule for this org and keys every row
        // written below.
        String clCode = bsService.createCode(commonRow);

        DataRow insertQcCl = DataRowImpl.create();
        insertQcCl.setObject("org_code", aorgCode);
        insertQcCl.setObject("cl_code", clCode);
        insertQcCl.setObject("mtrl_code", amtrlCode);
        //获取物料 mg_type
        DataRow bsMtrlP = DataRowImpl.create();
        bsMtrlP.setObject("org_code", aorgCode);
        bsMtrlP.setObject("mtrl_code", amtrlCode);
        DataRow dsMtrl = checkHelper.checkData("bs_mtrl", bsMtrlP, 3L);
        insertQcCl.setObject("mg_type", dsMtrl.getObject("mg_type"));
        insertQcCl.setObject("sd_mqty", mtrlLdRow.getObject("ld_qty"));
        insertQcCl.setObject("sup_code", bsLpnStockRow.getObject("sup_code"));
        insertQcCl.setObject("cust_code", bsLpnStockRow.getObject("cust_code"));
        insertQcCl.setObject("is_sts_qc", "n");
        insertQcCl.setObject("is_urgent", "n");
        insertQcCl.setObject("cl_stat", 3); // status
        insertQcCl.setObject("cl_user", userCode); // user_id
        insertQcCl.setObject("cl_date", serverDateTime); // sys time
        insertQcCl.setObject("cl_rs", aclRs);// a cl_rs
        insertQcCl.setObject("is_mrb", "n");
        insertQcCl.setObject("lau_type", 9);
        insertQcCl.setObject("pack_cnt", 0);
        insertQcCl.setObject("is_audit", "y");
        insertQcCl.setObject("audit_user", userCode); // user_id
        insertQcCl.setObject("audit_date", serverDateTime); // sys time
        insertQcCl.setObject("mo_code", amoCode);
        insertQcCl.setObject("pl_code", mtrlLdRow.getObject("pl_code"));
        insertQcCl.setObject("sscrap_qty", BigDecimal.ZERO); // 报废数量
        // A result of 2 marks the whole loaded quantity as defective; for example, ld_qty 50 with
        // acl_rs 2 gives ssng_qty 50, and any other result gives 0.
        insertQcCl.setObject("ssng_qty", 2 == aclRs ? mtrlLdRow.getObject("ld_qty") : BigDecimal.ZERO); // 不良数量
        insertQcCl.setObject("tspl_ctrl", 2); // 拒收控制
        insertQcCl.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
        insertQcCl.setObject("lotno", bsLpnStockRow.getObject("lotno"));
        masterDaoHelper.insertTable("qc_cl", insertQcCl);

        //创建qc_cl_cfm
        DataRow insertQcClCfm = DataRowImpl.create();
        insertQcClCfm.setObject("org_code", aorgCode);
        insertQcClCfm.setObject("cl_code", clCode);
        insertQcClCfm.setObject("cl_cfm_stat", aclRs);
        insertQcClCfm.setObject("cl_cfm_by", userCode);
        insertQcClCfm.setObject("cl_cfm_date", serverDateTime);
        masterDaoHelper.insertTable("qc_cl_cfm", insertQcClCfm);

        //创建qc_cl_prj，行赋值cl_code、org_code、seq
        dsMtrlChkItem.forEach(row -> {
            row.setObject("cl_code", clCode);
            row.setObject("org_code", aorgCode);
            Object autoSeq1 = autoSubSeq(aorgCode, clCode, "qc_cl_prj");
            row.setObject("seq", autoSeq1);
            masterDaoHelper.insertTable("qc_cl_prj", row);
        });

        //创建qc_cl_lpn
        DataRow insertParams = DataRowImpl.create();
        insertParams.setObject("org_code", aorgCode);
        insertParams.setObject("cl_code", clCode);
        //写入seq
        Object autoSeq = autoSubSeq(aorgCode, clCode, "qc_cl_lpn");
        insertParams.setObject("seq", autoSeq);
        insertParams.setObject("lpn_id", alpnId);

        if (params.existsAndNotEmpty("alpn")) {
            insertParams.setObject("lpn", params.getString("alpn")); // 条码
        }

        //sku_code和lotno取自条码库存
        insertParams.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
        insertParams.setObject("lotno", bsLpnStockRow.getObject("lotno"));
        // The barcode row repeats the header's loaded quantity for both its initial and current
        // quantity, and takes the check result as lpn_rs.
        insertParams.setObject("init_lqty", insertQcCl.getObject("sd_mqty")); // 初始数量
        insertParams.setObject("lpn_qty", insertQcCl.getObject("sd_mqty")); // 条码数量--送检数量
        insertParams.setObject("lpn_rs", insertQcCl.getObject("cl_rs")); // 条码结果
        masterDaoHelper.insertTable("qc_cl_lpn", insertParams);

        //return cl_code
        result.setObject("cl_code", clCode);

        return result;
    }

    /*
     * 自动增加子表的序号
     * */
    private Object autoSubSeq(String orgCode, String clCode, String tableName) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("cl_code", clCode);
        dtParam.setObject("org_code", orgCode);
        String sqlDt = "select\n" +
                "case when max(seq)+1 is null then 1 else max(seq)+1 end seq\n" +
                "from " + tableName + " \n" +
                "where org_code = :org_code and cl_code = :cl_code";
        DataRow seqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
        return seqRow.getObject("seq");
    }
}
