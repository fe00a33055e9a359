/*
 * Serves confirmation of first-piece inspection results. The base query lists qc_cl documents with
 * lau_type 4, cl_stat 3 and is_audit 'y' that already have a qc_cl_cfm row, and sub-models add
 * each document's project rows, lpn rows and attachments. getFstQcCfmInfo returns one document
 * with its confirmation row and project results. batchFstQcCfm runs in a master transaction. It
 * confirms a still-unconfirmed document, closes or opens exception records in bs_exce_handle and
 * sends the matching IoT start or stop command. It then stamps qc_cl and qc_cl_cfm, passes the
 * result to work-procedure or work-order first-piece handling and writes logs. getPrjData
 * delegates to QcClService, and beforeSelect supplies a default sort.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BsLinkCommonService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 首件检验结果确认
 */
@DataModel(value = "qc/qcClFstQcCfm", supportAtt = true)
public class QcClFstQcCfmModel extends QueryDataModel {
    /**
     * Used to build the audit-time log for the confirmed document's lpn rows and to load project
     * data for getPrjData.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Runs every direct select, insert, update, sequence and server-time call in this class.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /**
     * Receives the first-piece result, either per work procedure or per work order, chosen by
     * bs_mo.pspl_fst_type.
     */
    @Autowired
    private BsLinkCommonService bsLinkCommonService;
    /**
     * Sends a start command when a pending exception is closed, and a stop command when a new
     * exce_080 record is inserted.
     */
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;

    /**
     * Binds the model to qc_cl and registers the sub-models in order: projects, lpns, attachments.
     * Both sub-queries filter by the named parameters :org_code and :cl_code.
     */
    public QcClFstQcCfmModel(){
        this.setModelCode("qc_cl");
        // The CASE turns a missing cl_cfm_stat into 0, so unconfirmed documents show 0 rather than
        // null. Because of the EXISTS clause, only documents that already have a qc_cl_cfm row are
        // listed. bs_cust is joined on cust_code alone, unlike the other joins, which also match
        // org_code.
        this.setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_cust.cust_name,sku.sku_name,case when qc_cl_cfm.cl_cfm_stat is null then 0 else qc_cl_cfm.cl_cfm_stat end cl_cfm_stat ,\n" +
                "qc_cl_cfm.cl_cfm_by,\n" +
                "qc_cl_cfm.cl_cfm_date,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "sd.user_name as sd_user_name,\n" +
                "aud.user_name as audit_user_name,\n" +
                "cfm.user_name as cl_cfm_name,\n" +
                "bs_pl.pl_name \n" +
                "from qc_cl \n" +
                "left join qc_cl_cfm on qc_cl.org_code = qc_cl_cfm.org_code and qc_cl.cl_code = qc_cl_cfm.cl_code\n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_sku_hd sku on sku.org_code = qc_cl.org_code and sku.mtrl_code = qc_cl.mtrl_code and sku.sku_code = qc_cl.sku_code\n" +
                "left join bs_pl on qc_cl.org_code=bs_pl.org_code and qc_cl.pl_code=bs_pl.pl_code\n" + //线
                "left join ims_org on qc_cl.org_code = ims_org.org_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                "left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user sd on sd.user_code=qc_cl.sd_user\n" +
                "left join ims_user aud on aud.user_code=qc_cl.audit_user\n" +
                "left join ims_user cfm on cfm.user_code=qc_cl_cfm.cl_cfm_by\n" +
                "where qc_cl.lau_type = 4 and qc_cl.cl_stat = 3 and qc_cl.is_audit = 'y' and exists ( select 1 from qc_cl_cfm cf where cf.org_code = qc_cl.org_code and cf.cl_code = qc_cl.cl_code) ");
        // Project rows carry the sampling project, scheme and tool names, plus sub_mtrl_name,
        // which is the material name looked up by sub_mtrl_code.
        SubDataModel subClPrjModel = new SubDataModel("qc_cl_prj");
        subClPrjModel.setBaseSelectSql(" select qc_cl_prj.*,\n" +
                " bs_spl_prj.spl_prj_name,\n" +
                " qc_spl_sch.spl_sch_name,\n" +
                " ims_org.org_name,\n" +
                " vi_bs_spl_tool.spl_tool_name,\n" +
                " bs_mtrl.mtrl_name sub_mtrl_name,\n" +
                " vi_created_name.created_name,\n" +
                " vi_updated_name.updated_name\n" +
                " from qc_cl_prj\n" +
                " left join bs_spl_prj on qc_cl_prj.org_code = bs_spl_prj.org_code\n" +
                " and qc_cl_prj.spl_prj_code = bs_spl_prj.spl_prj_code \n" +
                " left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
                " left join vi_bs_spl_tool on qc_cl_prj.org_code = vi_bs_spl_tool.org_code\n" +
                " and qc_cl_prj.spl_tool_code = vi_bs_spl_tool.spl_tool_code \n" +
                " left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code\n" +
                " and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code \n" +
                " left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
                " left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                " where qc_cl_prj.org_code=:org_code\n" +
                " and qc_cl_prj.cl_code=:cl_code\n");
        add(subClPrjModel);
        // Lpn rows for the same document, with creator and updater names added.
        SubDataModel subClLpnModel = new SubDataModel("qc_cl_lpn");
        subClLpnModel.setBaseSelectSql(" select qc_cl_lpn.*, vi_created_name.created_name, vi_updated_name.updated_name\n" +
                " from qc_cl_lpn left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
                " where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code");
        this.add(subClLpnModel);
        // Attachment sub-model, matching supportAtt = true on the @DataModel annotation.
        this.add(new ImsAttsDataModel());
    }

    /**
     * 获取首件检验结果确认信息
     *
     * @param params 参数
     * @return 首件检验结果确认信息
     */
    @ResponseBody
    @RequestMapping(value = "/getFstQcCfmInfo", method = RequestMethod.POST)
    public DataRow getFstQcCfmInfo(@RequestBody final Params params) {
        // Both org_code and cl_code must be present before any lookup runs.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        // Only org_code and cl_code are copied, so both checkData calls below look up rows by this
        // document key alone.
        DataRow clParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(clParams, params, new String[]{"org_code", "cl_code"});
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // The confirmation row is read with a different check mode from the document row, and it
        // is placed in the result as returned, which may be null.
        DataRow cfmRow = checkHelper.checkData("qc_cl_cfm", clParams, 0L);
        // A narrower query than the project sub-model: it returns only global_id, the project
        // code, its name and the item result spl_item_rs.
        String sql = " select qc_cl_prj.global_id,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_item_rs,bs_spl_prj.spl_prj_name from qc_cl_prj left join bs_spl_prj on qc_cl_prj.org_code = bs_spl_prj.org_code and qc_cl_prj.spl_prj_code = bs_spl_prj.spl_prj_code where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
        DataTable clPrjTable = masterDaoHelper.select(sql, clParams);
        // The caller reads the three parts under the keys cl_row, cfm_row and cl_prj_rows.
        DataRow result = new DataRowImpl();
        result.setObject("cl_row", clRow);
        result.setObject("cfm_row", cfmRow);
        result.setObject("cl_prj_rows", clPrjTable);
        return result;

    }

    /**
     * 首件检验结果确认
     *
     * @param params 参数{org_code:xx,cl_code:xx,cl_cfm_stat:1/2,remark:xx}
     */
    @ResponseBody
    @RequestMapping(value = "/batchFstQcCfm", method = RequestMethod.POST)
    @MasterTransactional
    public void batchFstQcCfm(@RequestBody final Params params) {
        // cl_cfm_stat is the requested outcome. The code below treats 1 as pass and 2 as fail; any
        // other value skips both exce_080 branches.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "cl_cfm_stat"}, 3L);
        DataRow clParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(clParams, params, new String[]{"org_code", "cl_code"});
        // Puts the allowed cl_stat value 3 under the _stat_values_in_cl_stat key for this check.
        clParams.setObject("_stat_values_in_cl_stat", Collections.singletonList(3));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 33L);
        // A fresh key row is used so that the cl_stat filter added above is not applied to the
        // qc_cl_cfm lookup.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "cl_code"});
        DataRow cfmRow = checkHelper.checkData("qc_cl_cfm", checkParams, 0L);
        // With no confirmation row, the method returns without changing anything and raises no
        // error.
        if (cfmRow != null) {
            // Only a document whose cl_cfm_stat is 0 can be confirmed. A second confirmation (stat
            // 1 or 2) fails with message qc.msg.0234 naming the cl_code.
            if (0 != cfmRow.getInt("cl_cfm_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0234", new Object[]{clRow.getString("cl_code")}));
            }
            // The work order row supplies mo_code for the new exception record and pspl_fst_type,
            // which chooses the first-piece path below.
            String sql = "select org_code,phase_code, pspl_fst_type, mo_code from bs_mo where org_code =:org_code and mo_code = :mo_code";
            DataRow selectParams = DataRowImpl.create();
            selectParams.setString("org_code", clRow.getString("org_code"));
            selectParams.setString("mo_code", clRow.getString("mo_code"));
            DataRow moRow = masterDaoHelper.selectOne(sql, selectParams);
            //处理工单未处理的exce_084异常记录
            DataRow exceHandCheckParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, clRow, new String[]{"org_code", "mo_code"});
            exceHandCheckParams.setObject("exce_hand_stat", 0);
            exceHandCheckParams.setObject("exce_code", "exce_084");
            StringBuilder exceHandSql = new StringBuilder("select exce_hand_inc,org_code,doc_code,exce_code,wp_code,pl_code,dev_code,sub_code,pos_code,exce_hand_user,exce_hand_method,exce_hand_stat " +
                    " from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code ");
            // When the document names a work procedure, only the exception for that qc_wp_code
            // matches. Otherwise any matching exception for the work order qualifies.
            if (clRow.existsAndNotEmpty("qc_wp_code")) {
                exceHandSql.append(" and wp_code = :wp_code\n");
                exceHandCheckParams.setObject("wp_code", clRow.getString("qc_wp_code"));
            }
            // selectOne fetches a single record, and only that record is closed.
            DataRow execHandleRow = masterDaoHelper.selectOne(exceHandSql.toString(), exceHandCheckParams);
            if (null != execHandleRow) {
                DataRow updateParams = DataRowImpl.create();
                updateParams.setInt("exce_hand_stat", 1);
                // The close time comes from the server clock, and the handler is the current user.
                updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
                updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0669", new Object[]{clRow.getString("cl_code")}));
                if (clRow.existsAndNotEmpty("qc_wp_code")) {
                    // Replaces the method text set just above with the variant that also names the
                    // work procedure.
                    updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0670", new Object[]{clRow.getString("cl_code"), clRow.getString("qc_wp_code")}));
                }
                // Copies these columns from the found record as old values for updateTable,
                // including the key exce_hand_inc.
                BsUtils.setOldColumnCodeAndValueFromRow(updateParams, execHandleRow, new String[]{"exce_hand_stat", "exce_hand_user", "exce_hand_method", "exce_hand_inc"});
                masterDaoHelper.updateTable("bs_exce_handle", updateParams);
                // The IoT service reads mo_code, so the work order code stored in doc_code is
                // copied under that name.
                execHandleRow.setString("mo_code", execHandleRow.getString("doc_code"));
                iotExceHandleManageService.sendStartCommandByExce(execHandleRow);
            }
            //首件检验通过后，处理exce_080异常记录
            if (params.getInt("cl_cfm_stat") == 1) {
                //处理工单未处理的exce_080异常记录
                exceHandCheckParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, clRow, new String[]{"org_code", "mo_code"});
                exceHandCheckParams.setObject("exce_hand_stat", 0);
                exceHandCheckParams.setObject("exce_code", "exce_080");
                exceHandSql = new StringBuilder("select exce_hand_inc,org_code,doc_code,exce_code,wp_code,pl_code,dev_code,sub_code,pos_code,exce_hand_user,exce_hand_method,exce_hand_stat " +
                        " from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code ");
                if (clRow.existsAndNotEmpty("qc_wp_code")) {
                    exceHandSql.append(" and wp_code = :wp_code\n");
                    exceHandCheckParams.setObject("wp_code", clRow.getString("qc_wp_code"));
                }
                execHandleRow = masterDaoHelper.selectOne(exceHandSql.toString(), exceHandCheckParams);
                if (null != execHandleRow) {
                    DataRow updateParams = DataRowImpl.create();
                    updateParams.setInt("exce_hand_stat", 1);
                    updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                    updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
                    // Uses message keys 0671/0672, so the recorded handling text differs from the
                    // exce_084 closure (0669/0670).
                    updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0671", new Object[]{clRow.getString("cl_code")}));
                    if (clRow.existsAndNotEmpty("qc_wp_code")) {
                        updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0672", new Object[]{clRow.getString("cl_code"), clRow.getString("qc_wp_code")}));
                    }
                    BsUtils.setOldColumnCodeAndValueFromRow(updateParams, execHandleRow, new String[]{"exce_hand_stat", "exce_hand_user", "exce_hand_method", "exce_hand_inc"});
                    masterDaoHelper.updateTable("bs_exce_handle", updateParams);
                    execHandleRow.setString("mo_code", execHandleRow.getString("doc_code"));
                    iotExceHandleManageService.sendStartCommandByExce(execHandleRow);
                }
            }
            //首件检验不通过时，新增exce_080异常记录
            if (params.getInt("cl_cfm_stat") == 2) {
                //首先检查异常代码是否有
                DataRow exceParams = DataRowImpl.create();
                exceParams.setObject("org_code", clRow.getObject("org_code"));
                exceParams.setObject("exce_code", "exce_080");
                // The exception type must be defined for the organisation. If it is missing, the
                // whole confirmation fails with qc.msg.0664.
                DataRow excRow = checkHelper.checkData("bs_exce", exceParams, 0L);
                if (null == excRow) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0664", new Object[]{"exce_080", clRow.getObject("org_code")}));
                }
                //已有未处理的异常记录时不再新增
                exceHandCheckParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, clRow, new String[]{"org_code", "mo_code"});
                exceHandCheckParams.setObject("exce_hand_stat", 0);
                exceHandCheckParams.setObject("exce_code", "exce_080");
                exceHandSql = new StringBuilder("select 1 from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code");
                if (clRow.existsAndNotEmpty("qc_wp_code")) {
                    exceHandSql.append(" and wp_code = :wp_code\n");
                    exceHandCheckParams.setObject("wp_code", clRow.getString("qc_wp_code"));
                }
                // When the exception type is not marked valid 'y', no record is inserted, but the
                // stamping, confirmation and first-piece feedback below still run.
                if (Objects.equals("y", excRow.getString("is_valid"))) {
                    // Stops duplicates: if a pending (stat 0) exce_080 already exists for this
                    // work order and procedure, nothing new is inserted or sent.
                    if (!masterDaoHelper.hasData(exceHandSql.toString(), exceHandCheckParams)) {
                        DataRow addExceRow = DataRowImpl.create();
                        // The new record's key comes from the exce_hand_inc sequence.
                        addExceRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                        addExceRow.setObject("org_code", clRow.getString("org_code"));
                        addExceRow.setObject("doc_code", moRow.getString("mo_code"));
                        addExceRow.setObject("exce_code", "exce_080");
                        if (clRow.existsAndNotEmpty("qc_wp_code")) {
                            addExceRow.setObject("wp_code", clRow.getString("qc_wp_code"));
                        }
                        DataRow schParams = DataRowImpl.create();
                        schParams.setString("org_code", clRow.getString("org_code"));
                        schParams.setString("mo_code", moRow.getString("mo_code"));
                        // The line code is taken from the work order schedule when one exists;
                        // otherwise pl_code is left unset.
                        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", schParams, 0L);

                        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
                            addExceRow.setString("pl_code", dsMoSched.getString("pl_code"));
                        }

                        addExceRow.setObject("mtrl_code", clRow.getString("mtrl_code"));
                        addExceRow.setObject("exce_hand_stat", 0);
                        // The record starts pending (stat 0) with exce_src 0. Its remark holds the
                        // cl_code, so the exception can be traced back to this document.
                        addExceRow.setObject("exce_src", 0);
                        addExceRow.setObject("remark", clRow.getString("cl_code"));
                        addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0646", new Object[]{clRow.getString("cl_code")}));
                        if (clRow.existsAndNotEmpty("qc_wp_code")) {
                            addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0656", new Object[]{clRow.getString("cl_code"), clRow.getString("qc_wp_code")}));
                        }
                        masterDaoHelper.insertTable("bs_exce_handle", addExceRow);
                        addExceRow.setString("mo_code", addExceRow.getString("doc_code"));
                        // After the insert, a stop command is sent for the work order, as mo_code
                        // is copied from doc_code.
                        iotExceHandleManageService.sendStopCommandByExce(addExceRow);
                    }
                }
            }
            //更新检验单修改信息
            DataRow updatQcClRow = DataRowImpl.create();
            // Stamps the document's update time and user. updated_by is null when no user is
            // attached to the request.
            updatQcClRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
            updatQcClRow.setObject("updated_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
            // Passes the old updated_by and the document key as old values for the qc_cl update.
            BsUtils.setOldColumnCodeAndValueFromRow(updatQcClRow, clRow, new String[]{"updated_by", "org_code", "cl_code"});
            masterDaoHelper.updateTable("qc_cl", updatQcClRow);
            //检验检测结果确认
            DataRow updateRow = DataRowImpl.create();
            // Writes the requested outcome, the confirming user, the server time and the caller's
            // remark to the confirmation row.
            updateRow.setObject("cl_cfm_stat", params.getObject("cl_cfm_stat"));
            updateRow.setObject("cl_cfm_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
            updateRow.setObject("cl_cfm_date", masterDaoHelper.getServerDateTime());
            updateRow.setObject("remark", params.getObject("remark"));
            // Old values of the written columns and the key come from cfmRow, which was read
            // earlier in this call.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, cfmRow, new String[]{"cl_cfm_stat","cl_cfm_by","remark","org_code","cl_code"});
            masterDaoHelper.updateTable("qc_cl_cfm", updateRow);
            //首件结果反馈（工序首件或工单首件）
            DataRow fstParams = DataRowImpl.create();
            fstParams.setString("org_code", clRow.getString("org_code"));
            fstParams.setString("cl_code", clRow.getString("cl_code"));
            fstParams.setString("mo_code", clRow.getString("mo_code"));
            fstParams.setInt("pspl_fst_rs", params.getInt("cl_cfm_stat"));
            DataTable curLbs = new DataTable();
            // Loads the document's lpns so they can be passed on as the current labels.
            sql = "select lpn,lpn_qty,lpn_rs,scrap_qty from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            selectParams = DataRowImpl.create();
            selectParams.setString("org_code", clRow.getString("org_code"));
            selectParams.setString("cl_code", clRow.getString("cl_code"));
            DataTable lpns = masterDaoHelper.select(sql, selectParams);
            // Renames each lpn column to its label name: lpn to lb_code, lpn_qty to lb_qty and
            // lpn_rs to lbcl_rs. scrap_qty keeps its name.
            lpns.forEach(d -> {
                DataRow lpn = DataRowImpl.create();
                lpn.setString("lb_code", d.getString("lpn"));
                lpn.setNumeric("lb_qty", d.getNumeric("lpn_qty"));
                lpn.setInt("lbcl_rs", d.getInt("lpn_rs"));
                lpn.setNumeric("scrap_qty", d.getNumeric("scrap_qty"));
                curLbs.add((DataRowImpl) lpn);
            });
            fstParams.setObject("cur_lbs", curLbs);
            // Shift code and time are passed only when the document has a shift_code and the work
            // order's pspl_fst_type is 3.
            if(clRow.existsAndNotEmpty("shift_code") && moRow.getInt("pspl_fst_type") == 3){
                fstParams.setString("pspl_shift_code",clRow.getString("shift_code"));
                fstParams.setString("pspl_shift_time",clRow.getString("shift_time"));
            }
            // Type 1 feeds the work-procedure path with the document's qc_wp_code. Every other
            // type, including 3, goes to the work-order path.
            if(moRow.getInt("pspl_fst_type") == 1){
                fstParams.setString("wp_code",clRow.getString("qc_wp_code"));
                bsLinkCommonService.wpFirstPiece(fstParams);
            }else{
                bsLinkCommonService.moFirstPiece(fstParams);
            }
            // The outcome is set on clRow before the lpn log is built, so the log service sees the
            // new cl_cfm_stat rather than 0.
            clRow.setInt("cl_cfm_stat",params.getInt("cl_cfm_stat"));
            qcClService.qcsClLpnCreatedBsLogByAudit(clRow, clRow.getInt("lau_type"));
            // Records the confirmation row update as an IMS log of type 'm' under the document's
            // cl_code.
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", updateRow);
            logParams.setObject("doc_code", clRow.getObject("cl_code"));
            logParams.setObject("remark", messageHelper.get("qc.msg.0236"));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * 获取首件受检信息
     *
     * @param params 参数
     * @return 首件受检信息
     */
    @ResponseBody
    @RequestMapping(value = "/getPrjData", method = RequestMethod.POST)
    public DataRow getPrjData(@RequestBody Params params) {
        // Requires org_code and mtrl_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        // Passes the constant 4, the same value the base query uses for lau_type.
        return qcClService.getPrjDataAndComplexMtrl(params, 4);
    }

    /**
     * 添加排序
     *
     * @param selectParams 查询参数
     * @param fixedParams  固定参数
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // Applies only when the caller gives no sort: urgent documents first, then the least
        // recently updated, with global_id breaking ties.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc ,updated_date asc,global_id");
        }
    }
}
