/*
 * Passes a finished QC inspection result to the warehouse, manufacturing or work-piece service
 * chosen by an integer type code. forward picks the branch. Most branches copy header fields from
 * the incoming row and rebuild each entry of its "lpns" table into a new row, using the field
 * names the target service expects. Each branch then makes one downstream call; the FQC branch
 * makes two, in order. Inspector and inspection time come from cl_user and cl_date when cl_user is
 * present; otherwise they come from the current request user and the server clock. The work-piece
 * branch first loads the inspection order and its type from the database, writes them onto the
 * incoming row, and then builds confirmation lines with pass and defect totals.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasQcReturnService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCommonService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutConfirmService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.oqcmanage.WmsOqcCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoCheckIqcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClResultForwardService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WmsRoCheckIqcService wmsRoCheckIqcService;
    @Autowired
    private WmsOqcCommonService wmsOqcCommonService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    @Autowired
    private MesBatQcWpScanService mesBatQcWpScanService;
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;
    @Autowired
    private MasQcReturnService masQcReturnService;
    @Autowired
    private MasWpOutConfirmService masWpOutConfirmService;

    /**
     * Dispatches on lauType. 1 or 13 hands the row unchanged to the IQC check, 8 or 11 goes to
     * OQC, 10 to return QC, 7 to FQC and 12 to work-piece QC. Any other value does nothing.
     * lauType is unboxed for the == tests, so a null lauType throws NullPointerException.
     */
    public void forward(DataRow result, Integer lauType) {
        if (logger.isDebugEnabled()) {
            // The row is serialised to JSON only when debug logging is on, so the cost is skipped
            // otherwise.
            logger.debug("forward qcresult with lauType:[{}] begin, params:[{}]", lauType, CoreUtils.objectToJson(result));
        }

        if (lauType == 1 || lauType == 13) {
            wmsRoCheckIqcService.wmsAcceptIqcCheckResult(result);
        } else if (lauType == 8 || lauType == 11) {
            pushOqcResultToWms(result);
        } else if (lauType == 10) {
            pushReturnQcResultToWms(result);
        } else if (lauType == 7) {
            pushFqcResultToMes(result);
        } else if(lauType == 12) {
            pushWpQcResultToMas(result);
        }
    }

    /**
     * 推送OQC结果给wms
     */
    private void pushOqcResultToWms(DataRow dataRow) {

        // lpns is read with no null check, so the incoming row must carry an "lpns" table for
        // forEach to run.
        DataTable lpns = dataRow.getObject("lpns", DataTable.class);

        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", dataRow.getString("org_code"));
        // The result's sd_trx_code becomes the document number amn_code that the warehouse side
        // receives.
        params.setString("amn_code", dataRow.getString("sd_trx_code"));
        List<DataRow> dataRows = new ArrayList<>();
        lpns.forEach(d-> {
            DataRow lpn  = DataRowImpl.create();
            // ext_seq arrives as a string and is parsed into the line number. A null or
            // non-numeric value makes Long.valueOf throw NumberFormatException.
            lpn.setLong("mn_inc", Long.valueOf(d.getString("ext_seq"))); // 行号
            lpn.setString("out_qc_code", dataRow.getString("cl_code"));
            lpn.setInt("out_qc_stat", d.getInt("lpn_rs"));
            // ext_lpn is read through getStringOrOldDef with "" as the default argument; the FQC
            // branch passes null instead.
            lpn.setString("ext_lpn", DataRowUtils.getStringOrOldDef(d, "ext_lpn", ""));
            // An inspector named on the result wins, together with cl_date. Otherwise the
            // logged-in user and the server time are recorded, so every line carries a person and
            // a time.
            if (dataRow.existsAndNotEmpty("cl_user")) {
                lpn.setString("out_qc_by", dataRow.getString("cl_user"));
                lpn.setDate("out_qc_date", dataRow.getDate("cl_date"));
            } else {
                lpn.setString("out_qc_by", requestHelper.getUser().getUserCode());
                lpn.setDate("out_qc_date", masterDaoHelper.getServerDateTime());
            }
            dataRows.add(lpn);
        });
        // A plain List is stored under ds_chk_lpn, whereas the other branches store a DataTable.
        params.setObject("ds_chk_lpn",dataRows);

        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "wmsOqcCommonService.wmsUpdateQltyForOut()", CoreUtils.objectToJson(params));
        }
        // One call carries all lines of the result.
        wmsOqcCommonService.wmsUpdateQltyForOut(params);
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete", "wmsOqcCommonService.wmsUpdateQltyForOut()");
        }
    }

    /**
     * 推送成品入库检验结果给wms
     */
    private void pushReturnQcResultToWms(DataRow dataRow) {

        // Same shape as the OQC branch, but the fields use the in_qc_ prefix, there is no document
        // number header and no ext_lpn.
        DataTable lpns = dataRow.getObject("lpns", DataTable.class);

        DataRow params = DataRowImpl.create();
        params.setString("org_code", dataRow.getString("org_code"));
        DataTable dataRows = new DataTable();
        lpns.forEach(d-> {
            DataRow lpn  = DataRowImpl.create();
            lpn.setLong("mn_inc", Long.valueOf(d.getString("ext_seq")));
            lpn.setString("in_qc_code", dataRow.getString("cl_code"));
            lpn.setInt("in_qc_stat", d.getInt("lpn_rs"));
            if (dataRow.existsAndNotEmpty("cl_user")) {
                lpn.setString("in_qc_by", dataRow.getString("cl_user"));
                lpn.setDate("in_qc_date", dataRow.getDate("cl_date"));
            } else {
                lpn.setString("in_qc_by",  requestHelper.getUser().getUserCode());
                lpn.setDate("in_qc_date", masterDaoHelper.getServerDateTime());
            }
            // The cast relies on DataRowImpl.create returning a DataRowImpl.
            dataRows.add((DataRowImpl)lpn);
        });
        params.setObject("ds_rtn_lpn",dataRows);

        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "wmsBackCommonService.wmsUpdateQltyForRtn()", CoreUtils.objectToJson(params));
        }
        wmsBackCommonService.wmsUpdateQltyForRtn(params);
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete", "wmsBackCommonService.wmsUpdateQltyForRtn()");
        }

    }

    /**
     * 推送FQC结果给mes
     */
    private void pushFqcResultToMes(DataRow dataRow) {
        DataTable lpns = dataRow.getObject("lpns", DataTable.class);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("mo_code", dataRow.getString("mo_code"));
        params.setString("cl_code", dataRow.getString("cl_code"));
        // Header values are copied one by one. Note that nglb_flowto on the input is renamed
        // nglb_flow_to for the MES call.
        params.setInt("cl_rs", dataRow.getInt("cl_rs"));
        params.setString("ck_cl_user", dataRow.getString("cl_user"));
        params.setDate("ck_cl_date",dataRow.getDate("cl_date") );
        params.setInt("nglb_flow_to",dataRow.getInt("nglb_flowto"));
        // The MRB fields are set only when present, so the target sees them as absent rather than
        // empty.
        if (dataRow.existsAndNotEmpty("mrb_rs")) {
            params.setInt("mrb_rs", dataRow.getInt("mrb_rs"));
        }
        if (dataRow.existsAndNotEmpty("mrb_code")) {
            params.setString("mrb_code", dataRow.getString("mrb_code"));
        }

        DataTable dataRows = new DataTable();
        lpns.forEach(d-> {
            DataRow lpn  = DataRowImpl.create();
            lpn.setString("lb_code", d.getString("lpn")); // 条码
            lpn.setNumeric("lb_qty", d.getNumeric("lpn_qty")); //  数量
            if (d.existsAndNotEmpty("scrap_type")) {
                lpn.setInt("scrap_type", d.getInt("scrap_type"));
            }
            lpn.setInt("lbcl_rs", d.getInt("lpn_rs")); // 检验结果
            lpn.setNumeric("spin_qty", d.getNumeric("spin_qty")); // 抽检数量
            lpn.setNumeric("clscrap_qty", d.getNumeric("scrap_qty")); // 报废数量
            lpn.setString("ext_lb_code", DataRowUtils.getStringOrOldDef(d, "ext_lpn", null)); // 外部条码
            lpn.setString("src_lb_code",DataRowUtils.getStringOrOldDef(d,"ref_lpn", null)); // 来源条码
            // ng_deal_type is 0 for a passed line (lpn_rs 1). A failed line takes its own value,
            // with 1 as the default argument.
            if (1 == d.getInt("lpn_rs")) {  // 合格
                lpn.setInt("ng_deal_type", 0); // 不良处理
            } else {
                lpn.setInt("ng_deal_type", DataRowUtils.getIntOrOldDef(d, "ng_deal_type", 1)); // 不良处理
            }
            // An MRB verdict overrides ng_deal_type on every line, passed ones included: 4 gives
            // 3, 101 gives 2 and 100 gives 1. Any other mrb_rs keeps the per-line value. Example:
            // lpn_rs 1 with mrb_rs 4 ends as 3.
            if (dataRow.existsAndNotEmpty("mrb_rs")) {
                if (dataRow.getInt("mrb_rs") == 4) {
                    lpn.setInt("ng_deal_type", 3);
                } else if (dataRow.getInt("mrb_rs") == 101) {
                    lpn.setInt("ng_deal_type", 2);
                } else if (dataRow.getInt("mrb_rs") == 100) {
                    lpn.setInt("ng_deal_type", 1);
                }
            }
            dataRows.add((DataRowImpl)lpn);
        });
        params.setObject("sdcl_dts",dataRows);

        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "mesBatQcWpScanService.qc()", CoreUtils.objectToJson(params));
        }

        // MES is updated first, then the same params go to the FQC callback. If the first call
        // throws, the callback is not reached.
        mesBatQcWpScanService.qc(params);
        // 回调FQC质检结果
        masQcReturnService.qcMasFqcLb(params);

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete", "mesBatQcWpScanService.qc()");
        }

    }

    /**
     * 推送半成品结果给mas
     */
    private void pushWpQcResultToMas(DataRow dataRow) {

        // 查询检验单产品
        String lbSql = "select a.org_code,a.cl_code,a.mo_code,a.sd_wp_code,a.mtrl_code,a.is_sts_qc,a.sd_trx_code,\n" +
                "a.cl_user,a.cl_date,b.qctp_code,c.qctp_name,c.qctp_spcl,d.mrb_rs from qc_cl a \n" +
                " left join qc_cl_mas b on a.cl_code  = b.cl_code and a.org_code = b.org_code \n" +
                " left join qc_qctp_type  c on b.qctp_code  = c.qctp_code  and a.org_code = c.org_code  \n" +
                " left join qc_mrb  d on a.cl_code  = d.cl_code  and a.org_code = d.org_code \n" +

                " where a.org_code =:org_code and a.cl_code =:cl_code  ";

        // The incoming row supplies the :org_code and :cl_code bindings. When no inspection order
        // matches, the method returns and nothing is pushed.
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, dataRow);
        if (lbInfo == null) {
            return;
        }

        // These four values overwrite any same-named fields on the incoming row. is_sts_qc is
        // stored under the key is_sts, and qctp_spcl later decides the target service.
        dataRow.setInt("qctp_spcl", lbInfo.getInt("qctp_spcl"));
        dataRow.setString("qctp_code", lbInfo.getString("qctp_code"));
        dataRow.setString("sd_wp_code", lbInfo.getString("sd_wp_code"));
        dataRow.setString("is_sts", lbInfo.getString("is_sts_qc"));

        pushMasWpOutResultToMes(dataRow);

    }

    /**
     * Builds one confirmation request for the work-piece result, accumulating pass and defect
     * quantities while it maps each line.
     */
    private void pushMasWpOutResultToMes(DataRow dataRow) {

        DataTable lpns = dataRow.getObject("lpns", DataTable.class);

        DataRow params = DataRowImpl.create();
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("mo_code", dataRow.getString("mo_code"));
        params.setString("cl_code", dataRow.getString("cl_code"));
        params.setString("wp_code", dataRow.getString("sd_wp_code"));
        params.setString("prod_code", dataRow.getString("mtrl_code"));
        params.setString("is_sts", dataRow.getString("is_sts"));
        params.setString("wp_out_code", dataRow.getString("sd_trx_code")); // 出库单号
        // The test is inverted compared with the other branches, but the outcome is the same: the
        // request user and server time are used only when cl_user is missing or empty.
        if (dataRow.notExistsOrIsEmpty("cl_user")) {
            params.setString("scfm_stat_by", requestHelper.getUser().getUserCode()); // 确认人
            params.setDate("scfm_stat_date", masterDaoHelper.getServerDateTime()); // 确认时间
        } else {
            params.setString("scfm_stat_by", dataRow.getString("cl_user"));
            params.setDate("scfm_stat_date", dataRow.getDate("cl_date"));
        }
        params.setString("qctp_code", dataRow.getString("qctp_code"));
        // Only an MRB result of 3 marks the whole result as refused.
        String isRefuse = "n";
        if (dataRow.existsAndNotEmpty("mrb_rs") && 3 == dataRow.getInt("mrb_rs")) {
            isRefuse = "y";
        }

        BigDecimal passQty = BigDecimal.ZERO; // 合格数
        BigDecimal ngQty = BigDecimal.ZERO; // 不良数
        DataTable dataRows = new DataTable();
        // Lines are taken in table order. Each line's lpn_qty is added to exactly one of the two
        // totals.
        for (int i=0; i<lpns.size(); i++) {
            DataRow row = lpns.get(i);
            DataRow lpn  = DataRowImpl.create();
            lpn.setString("lb_code", row.getString("lpn")); // 条码
            lpn.setNumeric("lb_qty", row.getNumeric("lpn_qty")); //  数量
            lpn.setString("src_lb_code",DataRowUtils.getStringOrOldDef(row,"ref_lpn", null)); // 来源条码
            if (row.existsAndNotEmpty("scrap_type")) {
                lpn.setInt("scrap_type", row.getInt("scrap_type"));
            }
            // A passed line gets qlty_stat 2 and qc_scfm_stat 1, and its quantity counts toward
            // pass_qty.
            if (1 == row.getInt("lpn_rs")) {  // 合格
                lpn.setInt("qlty_stat", 2);
                lpn.setInt("qc_scfm_stat", 1);
                // 合格数累计
                passQty = NumberUtils.add(passQty, row.getNumeric("lpn_qty"));
            } else { // 不合格
                // 不合格数累计
                ngQty = NumberUtils.add(ngQty, row.getNumeric("lpn_qty"));
                // A failed line gets qlty_stat 3. Refusal is checked before scrap, and scrap
                // before normal confirmation. Example: with mrb_rs 3, a failed line of quantity 2
                // that has a scrap_type still gets ng_judge_type 3 and qc_scfm_stat 2, and ng_qty
                // becomes 2.
                lpn.setInt("qlty_stat", 3);
                // 不合格，判断是否拒绝出库，报废
                if ("y".equals(isRefuse)) {
                    lpn.setInt("ng_judge_type", 3);
                    lpn.setInt("qc_scfm_stat", 2);
                } else if (row.existsAndNotEmpty("scrap_type")) { // 报废
                    lpn.setInt("qc_scfm_stat", 3);
                    lpn.setInt("ng_judge_type", 3);
                } else { // 正常确认出库
                    lpn.setInt("qc_scfm_stat", 1);
                    lpn.setInt("ng_judge_type", 1);
                }
            }
            dataRows.add((DataRowImpl)lpn);
        }

        // The totals go on the header next to the line list.
        params.setNumeric("pass_qty", passQty); // 合格数
        params.setNumeric("ng_qty", ngQty); // 不合格数
        params.setObject("lb_list",dataRows);

        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "qcToOutCfm.qc()", CoreUtils.objectToJson(params));
        }

        // qctp_spcl 1 routes to outbound confirmation. Any other value routes to qcToMesLb.
        if (1 == dataRow.getInt("qctp_spcl")) {
            masWpOutConfirmService.qcToOutCfm(params);
        } else {
            masQcReturnService.qcToMesLb(params);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete", "qcToOutCfm.qc()");
        }

    }

}
