/*
 * Turns a work-order inspection request into a quality-check header row with its LPN detail rows
 * and project rows, then stores and submits it. checkInspectByWpQc validates the request, fills
 * defaults, totals quantities, takes up a single sku or lot where the LPNs agree, runs
 * qcClService.checkQcCl and leaves the result in params under qc_cl_row. saveInspectByWpQc must
 * then get that same params object: it inserts the rows into four tables and either submits them
 * or, per the bsp087 org parameter, reports them as audited.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClMasCommonService extends BaseService {

    /** 日志组件 */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Prefix for the lpn made when an LPN entry has only an ext_lpn; the rest comes from
     * uuidHelper.next().
     */
    private static final String EXT_LPN_PREFIX = "QCEXT";

    @Autowired
    private QcClService qcClService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Builds but does not store anything; its only output is params.qc_cl_row, which holds the LPN
     * rows under qc_cl_lpn and the project rows under qc_cl_prj.
     */
    public void checkInspectByWpQc(DataRow params) {
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByWpQc()", CoreUtils.objectToJson(params));
        }
        // Required keys are checked before any row is built or a code is drawn from the numbering
        // rule.
        checkHelper.checkParams(params,"org_code", 3L);
        checkHelper.checkParams(params,"mtrl_code", 3L);
        checkHelper.checkParams(params,"mo_code",3L);
        checkHelper.checkParams(params,"qctp_code",3L);
        checkHelper.checkParams(params,"lpns",3L);

        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns",DataTable.class);

        DataRow qcClRow = DataRowImpl.create();
        qcClRow.setString("org_code",orgCode);
        qcClRow.setString("mtrl_code",mtrlCode);
        //获取引用码
        DataRow paramsCode = new DataRowImpl();
        paramsCode.setString("org_code", params.getString("org_code"));
        paramsCode.setString("dn_rule_code", "QC_CL_CODE");
        // The code from the QC_CL_CODE rule is set before the LPN loop because each LPN row copies
        // cl_code from the header.
        qcClRow.setString("cl_code",bsService.createCode(paramsCode));
        //lb类型
        qcClRow.setInt("cl_lb_type",params.getInt("cl_lb_type"));
        //质检类型
        qcClRow.setString("qctp_code",params.getString("qctp_code"));
        //初始送检数
        qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
        //客户
        if(params.existsAndNotEmpty("cust_code")){
            qcClRow.setString("cust_code",params.getString("cust_code"));
        }
        //送检事务编码
        if(params.existsAndNotEmpty("sd_trx_code")){
            qcClRow.setString("sd_trx_code",params.getString("sd_trx_code"));
        }
        //生产订单号
        qcClRow.setString("mo_code", params.getString("mo_code"));
        //是否加急
        qcClRow.setString("is_urgent","n");
        if(params.existsAndNotEmpty("is_urgent")){
            qcClRow.setString("is_urgent",params.getString("is_urgent"));
        }
        //送检工单
        if(params.existsAndNotEmpty("sd_wp_code")){
            qcClRow.setString("sd_wp_code",params.getString("sd_wp_code"));
        }
        //报检工单
        if(params.existsAndNotEmpty("qc_wp_code")){
            qcClRow.setString("qc_wp_code",params.getString("qc_wp_code"));
        }
        //sku_code
        if(params.existsAndNotEmpty("sku_code")){
            qcClRow.setString("sku_code",params.getString("sku_code"));
        }
        //批次
        if(params.existsAndNotEmpty("lotno")){
            qcClRow.setString("lotno",params.getString("lotno"));
        }
        //提前写入炉号和批号
        if(params.existsAndNotEmpty("heat_code")){
            qcClRow.setString("heat_code",params.getString("heat_code"));
        }
        if(params.existsAndNotEmpty("heat_lotno")){
            qcClRow.setString("heat_lotno",params.getString("heat_lotno"));
        }
        //送检lpn明细
        DataTable clLpns = new DataTable();

        // skuRow and lotRow use each value as both key and value, so they act as sets: repeated
        // sku_code or lotno values collapse to one entry.
        DataRow skuRow = DataRowImpl.create();
        DataRow lotRow = DataRowImpl.create();
        // With an empty lpns table no LPN rows are made and sd_mqty stays zero.
        if(lpns.isNotEmpty()){
            lpns.forEach(d->{
                DataRow lpnRow = DataRowImpl.create();
                lpnRow.setString("org_code", orgCode);
                lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                // seq is read before the row is added, so rows are numbered 1, 2, 3 in input
                // order.
                lpnRow.setLong("seq",clLpns.size()+1);
                if (d.existsAndNotEmpty("lpn_id")) {
                    lpnRow.setString("lpn_id",d.getString("lpn_id"));
                }
                lpnRow.setNumeric("lpn_qty",d.getNumeric("lpn_qty"));
                // sd_mqty sums lpn_qty over all entries, so quantities 5 and 7 give 12, while each
                // row's init_lqty keeps its own starting quantity.
                qcClRow.setNumeric("sd_mqty",NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                // An explicit lpn wins; with only an ext_lpn, a new lpn of QCEXT plus the next
                // uuidHelper value is made, and with neither the row gets no lpn.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow.setString("lpn", d.getString("lpn"));
                } else if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("lpn", EXT_LPN_PREFIX + uuidHelper.next());
                }
                if (d.existsAndNotEmpty("sku_code")) {
                    lpnRow.setString("sku_code", d.getString("sku_code"));
                    skuRow.setString(d.getString("sku_code"),d.getString("sku_code"));
                }
                if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                }
                // The header lotno is the default for each LPN row; a lotno on the entry overrides
                // it, and only entry lotnos go into lotRow.
                if(qcClRow.existsAndNotEmpty("lotno")){
                    lpnRow.setString("lotno",qcClRow.getString("lotno"));
                }
                if(d.existsAndNotEmpty("lotno")){
                    lpnRow.setString("lotno",d.getString("lotno"));
                    lotRow.setString(d.getString("lotno"),d.getString("lotno"));
                }
                lpnRow.setString("ext_seq", d.getString("ext_seq"));
                lpnRow.setInt("lpn_rs", 0);
                lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("tspl_qty",BigDecimal.ZERO);
                lpnRow.setNumeric("sam_qty",BigDecimal.ZERO);
                lpnRow.setInt("tspl_pack_cnt",0);
                clLpns.add((DataRowImpl) lpnRow);
            });
        }
        qcClRow.setObject("qc_cl_lpn", clLpns);
        // is_sts_qc starts as n here and is read again by saveInspectByWpQc to choose between
        // marking the row audited and submitting it.
        qcClRow.setString("is_sts_qc","n");
        qcClRow.setInt("cl_rs", 0);
        qcClRow.setInt("cl_stat", 0);
        qcClRow.setInt("tspl_ctrl", 2);
        qcClRow.setInt("tspl_stat", 0);

        //因一单多物，所以如果lpn中只有唯一的sku或批次，则自动赋值
        if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size()==1) {
            qcClRow.setString("sku_code",(String) skuRow.asMap().values().stream().findFirst().get());
        }
        if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size()==1) {
            qcClRow.setString("lotno",(String) lotRow.asMap().values().stream().findFirst().get());
        }
        //设置项目
        DataRow qcClPrjParams = DataRowImpl.create();
        qcClPrjParams.setString("org_code",orgCode);
        qcClPrjParams.setString("mtrl_code",mtrlCode);
        qcClPrjParams.setString("qctp_code",params.getString("qctp_code"));
        // The header sku_code, which may have just been taken from the LPNs, narrows the project
        // lookup, so that step must come first.
        if(qcClRow.existsAndNotEmpty("sku_code")){
            qcClPrjParams.setString("sku_code",qcClRow.getString("sku_code"));
        }
        qcClRow.setObject("qc_cl_prj",qcClService.getPrjData(qcClPrjParams, 12));
        // checkQcCl in insert mode then validates the fully built header, LPN and project rows
        // before anything is written.
        qcClRow.setString("out_system_push","y");
        //验证
        qcClService.checkQcCl(qcClRow, 12, "insert");
        //项目关联质检单号
        DataTable qcPrjs = qcClRow.getObject("qc_cl_prj",DataTable.class);
        // Project rows get the header cl_code only after validation, so saveInspectByWpQc inserts
        // them linked to the header.
        if(qcPrjs.isNotEmpty()){
            qcPrjs.forEach(d->d.setString("cl_code",qcClRow.getString("cl_code")));
        }
        // The finished row goes back through params, not a return value; saveInspectByWpQc reads
        // it from qc_cl_row.
        params.setObject("qc_cl_row",qcClRow);
    }

    /**
     * Expects params that have already been through checkInspectByWpQc; it checks the request keys
     * again but takes qc_cl_row as built there, without validating it again.
     */
    @MasterTransactional
    public DataRow saveInspectByWpQc(DataRow params) {
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByWpQc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();
        checkHelper.checkParams(params,"org_code", 3L);
        checkHelper.checkParams(params,"mtrl_code", 3L);
        checkHelper.checkParams(params,"mo_code",3L);
        checkHelper.checkParams(params,"lpns",3L);
        DataRow qcClRow = params.getObject("qc_cl_row",DataRow.class);

        // The same header row is written to both qc_cl and qc_cl_mas, followed by its project and
        // LPN child tables.
        masterDaoHelper.insertTable("qc_cl", qcClRow);
        masterDaoHelper.insertTable("qc_cl_mas", qcClRow);
        masterDaoHelper.insertTable("qc_cl_prj", qcClRow.getObject("qc_cl_prj",DataTable.class));
        masterDaoHelper.insertTable("qc_cl_lpn", qcClRow.getObject("qc_cl_lpn",DataTable.class));
        result.setString("cl_code",qcClRow.getString("cl_code"));
        result.setString("is_sts_qc",qcClRow.getString("is_sts_qc"));
        result.setString("is_audit","n");
        // An audit is needed unless the org's bsp087 parameter lacks element 12; only a header
        // with is_sts_qc y and no audit needed is reported as audited, and every other header is
        // submitted with submitRow.
        String stsQcNeedAuditPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(qcClRow, "org_code"),"bsp087", false);
        boolean stsQcNeedAudit = true;
        if (!BsUtils.includeElement(stsQcNeedAuditPrm, 12)) {
            stsQcNeedAudit = false;
        }
        if (Objects.equals(qcClRow.getString("is_sts_qc"),"y") && !stsQcNeedAudit) {
            result.setString("is_audit","y");
        } else {
            //直接提交质检单
            qcClService.submitRow(qcClRow,12);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByWpQc()", CoreUtils.objectToJson(result));
        }

        return result;
    }
}
