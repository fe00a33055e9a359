/*
 * Backs the web model for repair headers in mas_rp_hd and their four child tables, and spreads a
 * saved header into label, pass-record and progress tables. beforeUpdateRow stamps status values
 * and ids on each row. beforeUpdate passes the header keys, merged with stored values, to
 * masRpService.updateBeforeCheck. afterUpdate then reads the saved header back and does the main
 * work. It stores the parsed route, resets or splits mes_mo_lb and mes_mo_lb_mas rows, and logs
 * the pass in the three mes_mo_lbwp tables. It also adjusts the bs_mo_prog_wp and bs_mo_prog
 * counters, deletes consumed mas_rp_lb_sp rows, and may revoke earlier scans. Four POST endpoints
 * cover header checks, listing headers that wait for a merge, label validation and the merge
 * itself.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.common.service.mas.wpmanage.MasRevokeWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the path mas/masRpHd. The constructor wires the header query, one verification
 * rule and four child models, each scoped to the header by the :org_code and :rp_code parameters.
 */
@DataModel("mas/masRpHd")
public class MasRpHdModel extends MasterDataModel {
    /**
     * Parses tpstru_info into route rows, runs the pre-update check and serves the three
     * check_type actions of rpHdHasReturn.
     */
    @Autowired
    private MasRpService masRpService;
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;
    /**
     * Gives afterUpdate the isAllBad and checkMsLbTf flags and the first repair step through
     * getFirstRpWPInfo.
     */
    @Autowired
    private BsMoLbRpService bsMoLbRpService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * Used twice: submitLb revokes passes when the merge step is not after the first repair step,
     * and rpMergeLb reverts report records during lbMergeCards.
     */
    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;
    /**
     * Supplies getLbNextWp for checkLb, and mergeLb and mergeLbSaveData for merges into an
     * existing lb_code.
     */
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    /**
     * Handles the merge path of lbMergeCards when no target lb_code is given: mergeRpCheck
     * validates and mergeRp builds the result.
     */
    @Autowired
    private RpMergeService rpMergeService;

    /**
     * Every child model uses setAutoFillColumns("org_code", "rp_code"), so child rows take the
     * header keys that their own select filters on.
     */
    public MasRpHdModel() {
        setModelCode("mas_rp_hd");
        // Every join is a left join, so a header still loads when its order, org, product or user
        // rows are missing. Product and phase columns are reached through bs_mo, so they follow
        // the header's mo_code and not a column of mas_rp_hd.
        this.setBaseSelectSql("select mas_rp_hd.*,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                "ims_org.org_name,bs_mo.phase_code,bs_phase.phase_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_rp_hd\n" +
                "left join ims_org on mas_rp_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_rp_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_rp_hd.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mo on mas_rp_hd.mo_code = bs_mo.mo_code and mas_rp_hd.org_code =bs_mo.org_code\n" +
                "left join bs_phase on bs_phase.phase_code = bs_mo.phase_code and bs_phase.org_code =bs_mo.org_code\n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code =vi_bs_prod.org_code\n"
        );
        // Validates org_code on saved header rows against ims_org. The flag argument is built by
        // CoreUtils.bitOr from a single value.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
        // Defect-item child rows. The join to bs_ng_item adds ng_item_name for display only.
        SubDataModel masRpNgItemModel = new SubDataModel("mas_rp_ng_item");
        masRpNgItemModel.setBaseSelectSql("select mas_rp_ng_item.*,bs_ng_item.ng_item_name \n" +
                "from mas_rp_ng_item \n" +
                " left join bs_ng_item on bs_ng_item.org_code=mas_rp_ng_item.org_code and bs_ng_item.ng_item_code = \n" +
                " mas_rp_ng_item.ng_item_code \n" +
                "where mas_rp_ng_item.org_code =:org_code and mas_rp_ng_item.rp_code=:rp_code \n"
        );
        masRpNgItemModel.setAutoFillColumns("org_code", "rp_code");
        this.add(masRpNgItemModel);

        // Rows of mas_rp_lb_sp name split-off lb_code values with lb_qty, scrap_type and
        // qlty_stat. afterUpdate reads them back from the table rather than from this model.
        SubDataModel masRpLbSpModel = new SubDataModel("mas_rp_lb_sp");
        masRpLbSpModel.setBaseSelectSql("select * \n" +
                "from mas_rp_lb_sp \n" +
                "where mas_rp_lb_sp.org_code =:org_code and mas_rp_lb_sp.rp_code=:rp_code \n"
        );
        masRpLbSpModel.setAutoFillColumns("org_code", "rp_code");
        this.add(masRpLbSpModel);

        SubDataModel masRpWpModel = new SubDataModel("mas_rp_wp");
        // The joins add wp_name, rp_em_name and dev_name. bs_emp is matched on em_code alone,
        // while bs_wp and bs_dev also match org_code.
        masRpWpModel.setBaseSelectSql("select mas_rp_wp.*,bs_wp.wp_name,bs_emp.em_name rp_em_name,bs_dev.dev_name \n" +
                "from mas_rp_wp \n" +
                "left join bs_wp on mas_rp_wp.org_code = bs_wp.org_code and bs_wp.wp_code = mas_rp_wp.wp_code\n" +
                "left join bs_emp on bs_emp.em_code = mas_rp_wp.rp_em_code \n" +
                "left join bs_dev on mas_rp_wp.org_code = bs_dev.org_code and bs_dev.dev_code = mas_rp_wp.dev_code\n" +
                "where mas_rp_wp.org_code =:org_code and mas_rp_wp.rp_code=:rp_code \n"
        );
        masRpWpModel.setAutoFillColumns("org_code", "rp_code");
        this.add(masRpWpModel);

        SubDataModel masRpWpDtModel = new SubDataModel("mas_rp_wp_dt");
        // Material detail per step. The bs_mtrl join is split over two string pieces but is one
        // condition on org_code plus mtrl_code.
        masRpWpDtModel.setBaseSelectSql("select mas_rp_wp_dt.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_wp.wp_name  \n" +
                "from mas_rp_wp_dt \n" +
                "left join bs_wp on mas_rp_wp_dt.org_code = bs_wp.org_code and bs_wp.wp_code = mas_rp_wp_dt.wp_code\n" +
                "left join bs_mtrl on mas_rp_wp_dt.org_code = bs_mtrl.org_code \n" +
                "and bs_mtrl.mtrl_code = mas_rp_wp_dt.mtrl_code\n" +
                "where mas_rp_wp_dt.org_code =:org_code and mas_rp_wp_dt.rp_code=:rp_code   \n"
        );
        masRpWpDtModel.setAutoFillColumns("org_code", "rp_code");
        this.add(masRpWpDtModel);
    }


    /**
     * Inserts the whole array in one insertTable call. afterUpdate calls it with the temp_tpstru
     * array returned by analysisTpstruInfo, after the parent mas_lb_tp row is inserted.
     */
    private void addMasLbTpstru(DataRow[] rows) {
        masterDaoHelper.insertTable("mas_lb_tpstru", rows);
    }

    /**
     * Same as addMasLbTpstru but for the temp_tpwp array going into mas_lb_tpwp.
     */
    private void addMasLbTpwp(DataRow[] rowsTpwp) {
        masterDaoHelper.insertTable("mas_lb_tpwp", rowsTpwp);
    }

    /**
     * Runs after the header is saved. It reloads the header as rpInfo and drives the remaining
     * writes from it, in order: route storage, reset of the original label, pass logs, split
     * labels, cross-order copies for cpx packs, progress counters, scrap-row cleanup and an
     * optional revoke. Only the first row of dataTable is used.
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        super.afterUpdate(dataTable, result);
        DataRow curRow = (DataRow) dataTable.getRows().get(0);
        // One server timestamp is taken here and used as both lbwp_pbdate and lbwp_pedate on every
        // pass row this method inserts.
        Date curDate = masterDaoHelper.getServerDateTime();
        String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");
        String rpCode = DataRowUtils.getStringOrOld(curRow, "rp_code");
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("rp_code", rpCode);
        // The header is read back from the database, so later steps see stored values. mo_code and
        // lb_code are then added to params so the same row can key the mes_mo_lb, mes_mo_lb_mas
        // and bs_mo_mas lookups below.
        DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 0L);
        params.setString("mo_code", rpInfo.getString("mo_code"));
        params.setString("lb_code", rpInfo.getString("lb_code"));
        // Route rows are only written when the request carries a non-empty tpstru_info. A route
        // stored by an earlier save is still found by the mas_lb_tp query that follows.
        if (curRow.existsAndNotEmpty("tpstru_info")) {
            String tpStruInfo = curRow.getString("tpstru_info");
            // 解析tpstru_info栏位信息，按照解析内容写入到mas_lb_tp、mas_lb_tpstru、mas_lb_tpwp数据表
            DataRow lbTp = DataRowImpl.create();
            // The new lb_tp_id is passed to analysisTpstruInfo so the generated structure and step
            // rows point at this mas_lb_tp row.
            lbTp.setObject("lb_tp_id", uuidHelper.next());
            lbTp.setObject("org_code", rpInfo.getObject("org_code"));
            lbTp.setObject("mo_code", rpInfo.getObject("mo_code"));
            lbTp.setObject("rp_code", rpInfo.getObject("rp_code"));
            lbTp.setObject("rp_lb_code", rpInfo.getObject("rp_lb_code"));
            lbTp.setObject("tpstru_info", tpStruInfo);
            lbTp.setObject("is_valid", "y");
            // 返修回写时一并存储tp_code
            if (curRow.existsAndNotEmpty("tp_code")) {
                lbTp.setObject("tp_code", curRow.getObject("tp_code"));
            }
            masterDaoHelper.insertTable("mas_lb_tp", lbTp);
            // The result row holds two arrays, temp_tpstru and temp_tpwp. Both are inserted after
            // the parent row has been written.
            DataRow row11 = masRpService.analysisTpstruInfo(lbTp.getString("lb_tp_id"), tpStruInfo);
            DataRow[] stru = (DataRow[]) row11.getObject("temp_tpstru");
            DataRow[] tpwp = (DataRow[]) row11.getObject("temp_tpwp");
            addMasLbTpstru(stru);
            addMasLbTpwp(tpwp);
        }

        // A non-null result means this header has a repair route. That drives isrp_tpwp and the
        // mo_tpwp_id choice for the original and the split labels.
        String rpTpSql = "select lb_tp_id from mas_lb_tp where rp_code=:rp_code and org_code=:org_code \n and mo_code=:mo_code ";
        DataRow rpTpInfo = masterDaoHelper.selectOne(rpTpSql, params);
        DataRow firstWp = null;
        if (null != rpTpInfo) {
            // Fetches the step with tp_seq 1 and seq 1 of the route. Whether its par_wp_grp is
            // empty decides which mo_tpwp_id a re-entering label gets.
            String tpWpSql = "select lb_tpwp_id,par_wp_grp from mas_lb_tpwp where lb_tp_id=:lb_tp_id and tp_seq = 1 and seq = 1 ";
            firstWp = masterDaoHelper.selectOne(tpWpSql, rpTpInfo);
        }

        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 0L);
        DataRow lbMasInfo = checkHelper.checkData("mes_mo_lb_mas", params, 0L);
        DataRow moInfo = checkHelper.checkData("bs_mo_mas", params, 0L);
        // Each row names one lb_code split off by this header. A row whose lb_code equals
        // rp_lb_code stands for the original label itself when isAllBad or checkMsLbTf holds.
        String scrapSql = "select scrap_type,lb_code,lb_qty,qlty_stat,org_code,rp_code from mas_rp_lb_sp where rp_code=:rp_code and org_code=:org_code ";
        DataTable scrapInfo = masterDaoHelper.select(scrapSql, params);

        // Selects with rpInfo, so the :lbwp_id parameter is the header's lbwp_id. Its mo_tpwp_id
        // becomes the step of the new pass rows and of scrapped split labels.
        String lbwpSql = "select mo_tpwp_id from mes_mo_lbwp where lbwp_id=:lbwp_id";
        DataRow lbwpInfo = masterDaoHelper.selectOne(lbwpSql, rpInfo);
        // This single lbwp_id links the mes_mo_lbwp, mes_mo_lbwp_mas and mes_mo_lbwp_sub rows
        // inserted below and the mas_mo_lbwp_split row.
        String lbwpId = uuidHelper.next();
        // When either flag is set, the original label is reset in place. Its own mas_rp_lb_sp row
        // is then skipped in the split loop and deleted near the end.
        boolean badAll = bsMoLbRpService.isAllBad(rpInfo);
        boolean isTf = bsMoLbRpService.checkMsLbTf(rpInfo);
        DataRow mergeWp = null;
        // Checks merge_wp_code against a copy of rpInfo with wp_code swapped in, so the header row
        // itself keeps its fields. mergeWp stays null when no merge step is set.
        if (rpInfo.existsAndNotEmpty("merge_wp_code")) {
            DataRow wpCheck = new DataRowImpl();
            wpCheck.addAll(rpInfo);
            wpCheck.setString("wp_code", rpInfo.getString("merge_wp_code"));
            mergeWp = checkHelper.checkData("bs_mo_tpwp_mas", wpCheck, 1L);
        }
        // Every updateTable call in this method passes old_org_code, old_mo_code and old_lb_code
        // for the row, plus an old_ value beside each changed column.
        if (badAll || isTf) {
            DataRow lbUpdate = new DataRowImpl();
            DataRow lbMasUpdate = new DataRowImpl();
            lbUpdate.setObject("old_org_code", rpInfo.getObject("org_code"));
            lbUpdate.setObject("old_mo_code", rpInfo.getObject("mo_code"));
            lbUpdate.setObject("old_lb_code", rpInfo.getObject("lb_code"));
            lbMasUpdate.addAll(lbUpdate);

            // Only a label that is not a cpx pack gets its quantity replaced by the header's
            // rp_lb_qty.
            if (lbInfo.getString("is_cpx_pack").equals("n")) {
                lbUpdate.setObject("lb_qty", rpInfo.getObject("rp_lb_qty"));
                lbUpdate.setObject("old_lb_qty", lbInfo.getObject("lb_qty"));
            }
            // rp_result 1 sets wp_rs 99 and ng_judge_type 0 and links rp_code. rp_result 2 sets
            // wp_rs 0 and ng_judge_type 3, copies scrap_type and clears rp_code. Any other value
            // leaves these columns alone and only the mas counters below are reset.
            if (rpInfo.getInt("rp_result") == 1) {
                lbUpdate.setObject("wp_rs", 99);
                lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
                // mo_tpwp_id choice: with a route, it comes from the header when the first step
                // has a par_wp_grp, otherwise from that step's lb_tpwp_id. Without a route, a
                // merge step marked is_tf_lb y supplies it. Otherwise the label keeps its current
                // step.
                if (rpTpInfo != null) {
                    if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                        lbUpdate.setObject("mo_tpwp_id", rpInfo.getObject("mo_tpwp_id"));
                        lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                    } else {
                        lbUpdate.setObject("mo_tpwp_id", firstWp.getObject("lb_tpwp_id"));
                        lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                    }
                }else if(null != mergeWp && rpTpInfo == null && mergeWp.getString("is_tf_lb").equals("y"))
                {
                    lbUpdate.setObject("mo_tpwp_id", mergeWp.getObject("mo_tpwp_id"));
                    lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                }
                lbUpdate.setObject("ng_judge_type", 0);
                lbUpdate.setObject("old_ng_judge_type", lbInfo.getObject("ng_judge_type"));
                lbMasUpdate.setObject("rp_code", rpInfo.getObject("rp_code"));
                lbMasUpdate.setObject("old_rp_code", lbMasInfo.getObject("rp_code"));
            } else if (rpInfo.getInt("rp_result") == 2) {
                lbUpdate.setObject("wp_rs", 0);
                lbUpdate.setObject("ng_judge_type", 3);
                lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
                lbUpdate.setObject("old_ng_judge_type", lbInfo.getObject("ng_judge_type"));
                lbMasUpdate.setObject("scrap_type", rpInfo.getObject("scrap_type"));
                lbMasUpdate.setObject("old_scrap_type", lbMasInfo.getObject("scrap_type"));
                lbMasUpdate.setObject("rp_code", null);
                lbMasUpdate.setObject("old_rp_code", lbMasInfo.getObject("rp_code"));
            }
            // Whatever the result, wp_pass_qty, lb_stat and wp_flow_stat go back to zero, so the
            // label re-enters the flow from an idle state.
            lbMasUpdate.setObject("wp_pass_qty", BigDecimal.ZERO);
            lbMasUpdate.setObject("old_wp_pass_qty", lbMasInfo.getObject("wp_pass_qty"));
            lbMasUpdate.setObject("lb_stat", 0);
            lbMasUpdate.setObject("old_lb_stat", lbMasInfo.getObject("lb_stat"));
            lbMasUpdate.setObject("wp_flow_stat", 0);
            lbMasUpdate.setObject("old_wp_flow_stat", lbMasInfo.getObject("wp_flow_stat"));
            if (rpTpInfo != null) {
                lbMasUpdate.setObject("isrp_tpwp", "y");
                lbMasUpdate.setObject("old_isrp_tpwp", lbMasInfo.getObject("isrp_tpwp"));
            } else {
                lbMasUpdate.setObject("isrp_tpwp", "n");
                lbMasUpdate.setObject("old_isrp_tpwp", lbMasInfo.getObject("isrp_tpwp"));
            }

            masterDaoHelper.updateTable("mes_mo_lb", lbUpdate);
            masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasUpdate);
        }

        // Pass logs go under rp_lb_code when the header names one, else under the original
        // lb_code.
        String newLbCode = rpInfo.existsAndNotEmpty("rp_lb_code") ? rpInfo.getString("rp_lb_code") : rpInfo.getString("lb_code");

        // Logs the repair as a finished pass at rp_wp_code. is_tf_lb and is_wp_cmp are n,
        // wp_flow_stat is 1, and the start and end dates are the same.
        DataRow lbLog = new DataRowImpl();
        lbLog.setObject("org_code", rpInfo.getObject("org_code"));
        lbLog.setObject("mo_code", rpInfo.getObject("mo_code"));
        lbLog.setObject("lb_code", newLbCode);
        lbLog.setObject("lbwp_id", lbwpId);
        // A non-cpx label logs the header's lb_rp_qty. A cpx pack logs the label's full lb_qty.
        if (lbInfo.getString("is_cpx_pack").equals("n")) {
            lbLog.setObject("lb_qty", rpInfo.getObject("lb_rp_qty"));
        } else {
            lbLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
        }
        lbLog.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        lbLog.setObject("mo_tpwp_id", lbwpInfo.getObject("mo_tpwp_id"));
        lbLog.setObject("wp_code", rpInfo.getObject("rp_wp_code"));
        lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
        // Only rp_result 1 logs a good pass. Every other value logs wp_rs 0 with ng_judge_type 3.
        if (rpInfo.getInt("rp_result") == 1) {
            lbLog.setObject("wp_rs", 1);
        } else {
            lbLog.setObject("wp_rs", 0);
            lbLog.setObject("ng_judge_type", 3);
        }
        lbLog.setObject("is_tf_lb", "n");
        lbLog.setObject("lpn", lbInfo.getObject("lpn"));
        lbLog.setObject("lpn_id", lbInfo.getObject("lpn_id"));
        lbLog.setObject("lb_sku_code", lbInfo.getObject("sku_code"));
        lbLog.setObject("is_wp_cmp", "n");
        lbLog.setInt("wp_flow_stat", 1);
        // bat_lbwp_id is a fresh id of its own, separate from lbwpId.
        lbLog.setObject("bat_lbwp_id", uuidHelper.next());
        lbLog.setObject("lbwp_pbdate", curDate);
        lbLog.setObject("lbwp_pedate", curDate);
        masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);

        // The non-cpx branch copies pass, iw and pw quantities from the header. The cpx branch
        // derives them from the label's lb_qty instead.
        if (lbInfo.getString("is_cpx_pack").equals("n")) {
            DataRow lbMasLog = new DataRowImpl();
            lbMasLog.setObject("lbwp_id", lbwpId);
            if (rpInfo.getInt("rp_result") == 1) {
                lbMasLog.setObject("lbwp_pass_qty", rpInfo.getObject("rp_lb_qty"));
            } else {
                lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
            }
            lbMasLog.setObject("lbwp_iw_qty", rpInfo.getObject("iw_qty"));
            lbMasLog.setObject("lbwp_pw_qty", rpInfo.getObject("pw_qty"));
            lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
            lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
            // lb_work_type 3 and check_stat 1 are the same constants written to every pass-mas and
            // pass-sub row in this method.
            lbMasLog.setObject("lb_work_type", 3);
            lbMasLog.setObject("check_stat", 1);
            lbMasLog.setObject("rp_code", rpInfo.getObject("rp_code"));
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);
        } else {
            DataRow lbMasLog = new DataRowImpl();
            lbMasLog.setObject("lbwp_id", lbwpId);
            BigDecimal rpLbQty = lbInfo.getNumeric("lb_qty");
            // All-or-nothing rule: any non-zero header quantity becomes the whole pack. Example:
            // lb_qty 50 and header iw_qty 3 give lbwp_iw_qty 50, while header iw_qty 0 gives 0.
            // pw_qty on the next line works the same way.
            BigDecimal iwQty = NumberUtils.equal(rpInfo.getNumeric("iw_qty"), BigDecimal.ZERO) ? BigDecimal.ZERO : lbInfo.getNumeric("lb_qty");
            BigDecimal pwQty = NumberUtils.equal(rpInfo.getNumeric("pw_qty"), BigDecimal.ZERO) ? BigDecimal.ZERO : lbInfo.getNumeric("lb_qty");
            if (rpInfo.getInt("rp_result") == 1) {
                lbMasLog.setObject("lbwp_pass_qty", rpLbQty);
            } else {
                lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
            }
            lbMasLog.setObject("lbwp_iw_qty", iwQty);
            lbMasLog.setObject("lbwp_pw_qty", pwQty);
            lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
            lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
            lbMasLog.setObject("lb_work_type", 3);
            lbMasLog.setObject("check_stat", 1);
            lbMasLog.setObject("rp_code", rpInfo.getObject("rp_code"));
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);
        }


        // Sub-record of the same pass, linked by lbwpId and given its own lbwp_sub_id. It repeats
        // the log fields plus the quantity columns.
        DataRow lbSubLog = new DataRowImpl();
        String lbSubId = uuidHelper.next();
        lbSubLog.setObject("org_code", rpInfo.getObject("org_code"));
        lbSubLog.setObject("mo_code", rpInfo.getObject("mo_code"));
        lbSubLog.setObject("lb_code", newLbCode);
        if (lbInfo.getString("is_cpx_pack").equals("n")) {
            lbSubLog.setObject("lb_qty", rpInfo.getObject("lb_rp_qty"));
        } else {
            lbSubLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
        }
        lbSubLog.setObject("mo_tpwp_id", lbwpInfo.getObject("mo_tpwp_id"));
        lbSubLog.setObject("wp_code", rpInfo.getObject("rp_wp_code"));
        lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
        lbSubLog.setObject("lb_sku_code", lbInfo.getObject("sku_code"));
        lbSubLog.setObject("lbwp_id", lbwpId);
        lbSubLog.setObject("lbwp_sub_id", lbSubId);
        lbSubLog.setObject("lbwp_pbdate", curDate);
        lbSubLog.setObject("lbwp_pedate", curDate);
        if (rpInfo.getInt("rp_result") == 1) {
            lbSubLog.setObject("wp_rs", 1);
        } else {
            lbSubLog.setObject("wp_rs", 0);
            lbSubLog.setObject("ng_judge_type", 3);
        }

        lbSubLog.setObject("wp_flow_stat", 1);
        // is_wp_cmp is copied from the label here, while the mes_mo_lbwp row above always gets n.
        lbSubLog.setObject("is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
        if (rpInfo.getInt("rp_result") == 1) {
            lbSubLog.setObject("lbwp_pass_qty", rpInfo.getObject("rp_lb_qty"));
        } else {
            lbSubLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
        }
        // The iw and pw quantities come straight from the header in both cpx and non-cpx cases,
        // unlike the cpx branch of the mas row.
        lbSubLog.setObject("lbwp_iw_qty", rpInfo.getObject("iw_qty"));
        lbSubLog.setObject("lbwp_pw_qty", rpInfo.getObject("pw_qty"));
        lbSubLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
        lbSubLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
        lbSubLog.setObject("lb_work_type", 3);
        lbSubLog.setObject("check_stat", 1);
        lbSubLog.setObject("rp_code", rpInfo.getObject("rp_code"));

        masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);

        // Filled while looping the scrap rows and inserted only when at least one scrap row
        // exists.
        DataRow splitLog = new DataRowImpl();
        splitLog.setObject("lbwp_split_id", uuidHelper.next());
        splitLog.setObject("lbwp_id", lbwpId);
        splitLog.setObject("lb_code", newLbCode);
        splitLog.setObject("lbwp_pass_qty", rpInfo.getObject("rp_lb_qty"));
        splitLog.setObject("lbwp_iw_qty", rpInfo.getObject("iw_qty"));
        splitLog.setObject("lbwp_pw_qty", rpInfo.getObject("pw_qty"));
        splitLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
        splitLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);

        // Each scrap row except the original's own row, in the reset case, becomes a new mes_mo_lb
        // and mes_mo_lb_mas pair under the header's org_code and mo_code.
        for (int i = 0; i < scrapInfo.size(); i++) {
            DataRow scrap = scrapInfo.get(i);
            if (!(scrap.getString("lb_code").equals(rpInfo.getString("rp_lb_code")) && (badAll || isTf))) {
            	// History is copied only for a good split label (qlty_stat 2) when a route exists
            	// and the split lb_code differs from the original's.
            	if(scrap.getInt("qlty_stat") == 2 && rpTpInfo != null && !scrap.getString("lb_code").equals(lbInfo.getString("lb_code"))) {
            		// 将原标签未关联返修单的过站记录复制到拆分出的新标签下
        			String sqlLbwp = "select a.org_code,a.mo_code,a.lb_qty,a.lb_sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,\n" + 
        					"a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,\n" + 
        					"a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.cur_wvalue,\n" + 
        					"wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n" + 
        					"a.pallet_code,a.rework_tp_code,a.pre_mo_tpwp_id,a.pre_wp_code,a.remark,\n" + 
        					"b.wc_code,b.team_code,0 lbwp_pass_qty,0 lbwp_iw_qty,0 lbwp_pw_qty,\n" + 
        					"0 lbwp_qc_qty,0 lbwp_bad_qty,b.lb_work_type,1 check_stat,b.heat_code,b.heat_lotno \n"+
        					"from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n"+
        					"where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code and b.rp_code is null and a.created_date <=:created_date";
        			// The parameters come from rpInfo: the original lb_code, plus created_date as
        			// the cutoff. Only passes not yet tied to a repair (b.rp_code is null) are
        			// taken, with all quantities zeroed in the select.
        			DataTable lbWpDataTable = masterDaoHelper.select(sqlLbwp, rpInfo);
        			for(DataRow dataRow:lbWpDataTable.getRows()) {
        				DataRow p =DataRowImpl.create();
        				// Every selected column is copied, then lbwp_id is replaced so the copy
        				// does not clash with the source pass.
        				p.addAll(dataRow);
        				//重新生成一份新的lb_wp数据
        				p.setObject("lbwp_id",uuidHelper.next());
        				//挂载到新创建的lb_code的下面
        				p.setObject("lb_code", scrap.getString("lb_code"));
        				p.setObject("src_lb_code", rpInfo.getObject("lb_code"));
        				p.setObject("src_mo_code", rpInfo.getObject("mo_code"));
        				p.setObject("src_lb_type", 1);
        				p.setObject("is_split_lb", "y");
        				p.setObject("is_lbwp_copy", "y"); 
        				// The same row goes to all three pass tables. lbwp_sub_id is only set
        				// before the sub insert.
        				masterDaoHelper.insertTable("mes_mo_lbwp", p);
        				masterDaoHelper.insertTable("mes_mo_lbwp_mas", p);
        				p.setString("lbwp_sub_id", uuidHelper.next());
        				masterDaoHelper.insertTable("mes_mo_lbwp_sub", p);
        			}
            	}
                // scrap_type 1 fills iw_lb_code and scrap_type 2 fills pw_lb_code. If several rows
                // share a type, the last one wins.
                if (1 == scrap.getInt("scrap_type")) {
                    splitLog.setObject("iw_lb_code", scrap.getObject("lb_code"));
                }
                if (2 == scrap.getInt("scrap_type")) {
                    splitLog.setObject("pw_lb_code", scrap.getObject("lb_code"));
                }
                
                // Keys are copied into lbMasUpdate before the quantity and lineage columns are
                // set, so the mas row receives only the keys plus its own columns.
                DataRow lbUpdate = new DataRowImpl();
                DataRow lbMasUpdate = new DataRowImpl();
                lbUpdate.setObject("org_code", rpInfo.getObject("org_code"));
                lbUpdate.setObject("mo_code", rpInfo.getObject("mo_code"));
                lbUpdate.setObject("lb_code", scrap.getObject("lb_code"));
                lbMasUpdate.addAll(lbUpdate);
                // lb_qty and init_lb_qty both start at the scrap row's quantity. src_lb_code,
                // src_mo_code and src_lb_type 1 record where the label came from.
                lbUpdate.setObject("lb_qty", scrap.getObject("lb_qty"));
                lbUpdate.setObject("init_lb_qty", scrap.getObject("lb_qty"));
                lbUpdate.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
                lbUpdate.setObject("is_tf_lb", "n");
                lbUpdate.setObject("src_lb_code",lbInfo.getObject("lb_code"));
                lbUpdate.setObject("sku_code", lbInfo.getObject("sku_code"));
                lbUpdate.setObject("src_mo_code",lbInfo.getObject("mo_code"));
                lbUpdate.setObject("src_lb_type", 1);
                lbUpdate.setObject("lpn", lbInfo.getObject("lpn"));
                lbUpdate.setObject("lpn_id", lbInfo.getObject("lpn_id"));
                lbUpdate.setObject("rma_code", lbInfo.getObject("rma_code"));
                // 拆分出的标签is_wp_cmp置为n
                lbUpdate.setObject("is_wp_cmp","n");
                // The new label starts with zero pass and flow quantities and isrp_tpwp n. The
                // good-label branch below may overwrite isrp_tpwp.
                lbMasUpdate.setObject("wp_pass_qty", BigDecimal.ZERO);
                lbMasUpdate.setNumeric("wp_flow_qty", BigDecimal.ZERO);
                lbMasUpdate.setObject("isrp_tpwp", "n");
                // A good split label re-enters the flow with wp_rs 99 and the header's rp_code. It
                // uses the same step rule as the original, except that without a route it takes
                // the header's merge_tpwp_id.
                if (scrap.getInt("qlty_stat") == 2) {
                    lbUpdate.setObject("wp_rs", 99);
                    if (rpTpInfo != null) {
                        if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                            lbUpdate.setObject("mo_tpwp_id", rpInfo.getObject("mo_tpwp_id"));
                            lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                        } else {
                            lbUpdate.setObject("mo_tpwp_id", firstWp.getObject("lb_tpwp_id"));
                            lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
                        }
                        lbMasUpdate.setObject("isrp_tpwp", "y");
                        lbMasUpdate.setObject("rp_code", rpInfo.getObject("rp_code"));
                    } else {
                        lbUpdate.setObject("mo_tpwp_id", rpInfo.getObject("merge_tpwp_id"));
                        lbMasUpdate.setObject("isrp_tpwp", "n");
                        lbMasUpdate.setObject("rp_code", rpInfo.getObject("rp_code"));
                    }
                } else {
                    // A scrapped split label is closed with wp_rs 0 and ng_judge_type 3 at the
                    // repaired pass's step and carries its scrap_type.
                    lbUpdate.setObject("wp_rs", 0);
                    lbUpdate.setObject("ng_judge_type", 3);
                    lbUpdate.setObject("mo_tpwp_id", lbwpInfo.getObject("mo_tpwp_id"));
                    lbMasUpdate.setObject("scrap_type", scrap.getObject("scrap_type"));
                }
                // Heat data is inherited from the original label's mas row.
                lbMasUpdate.setObject("heat_code", lbMasInfo.getObject("heat_code"));
                lbMasUpdate.setObject("heat_lotno", lbMasInfo.getObject("heat_lotno"));
                lbMasUpdate.setObject("lb_is_out", "n");
                lbMasUpdate.setObject("wp_flow_stat", 0);
                lbMasUpdate.setObject("lb_stat", 0);
                // New rows are inserted, never updated, so a split lb_code that already exists
                // under this org and order goes to the insert as is.
                masterDaoHelper.insertTable("mes_mo_lb", lbUpdate);
                masterDaoHelper.insertTable("mes_mo_lb_mas", lbMasUpdate);
                
            }
        }
        if (scrapInfo.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lbwp_split", splitLog);
        }
        // Reloads the original label's mas row with flag 1L. It is reloaded again before its only
        // use in the revoke step.
        DataRow lbRow = checkHelper.checkData("mes_mo_lb_mas", lbMasInfo, 1L);
        // Only rows with a non-empty scrap_type count. Example: rows (type 1, qty 5), (no type,
        // qty 3) and (type 2, qty 2) give scrapQty 7.
        BigDecimal scrapQty = BigDecimal.ZERO;
        if (scrapInfo.size() > 0) {
            for (int i = 0; i < scrapInfo.size(); i++) {
                if (scrapInfo.get(i).existsAndNotEmpty("scrap_type")) {
                    scrapQty = NumberUtils.add(scrapQty, scrapInfo.get(i).getNumeric("lb_qty"));
                }
            }
        }
        BigDecimal goodQty = BigDecimal.ZERO;

        // goodQty is rp_lb_qty for rp_result 1 and zero otherwise. It only matters for the non-cpx
        // progress update.
        if (1 == rpInfo.getInt("rp_result")) {
            goodQty = rpInfo.getNumeric("rp_lb_qty");
        }

        DataTable lbTable = new DataTable();
        // For a cpx pack, every mes_mo_lb row with the same lb_code in the org is fetched, across
        // all orders.
        if (lbInfo.getString("is_cpx_pack").equals("y")) {
            String sql = " select a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.wp_rs,a.mo_tpwp_id,a.ng_judge_type,\n" +
                    "b.scrap_type,a.lbtype_code,a.lpn,a.lpn_id,a.sku_code,a.is_wp_cmp,c.pl_code from mes_mo_lb a \n" +
                    "left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.org_code = b.org_code and a.lb_code = b.lb_code \n" +
                    "left join bs_mo_prog c on a.mo_code = c.mo_code and a.org_code = c.org_code  \n" +
                    "where a.lb_code =:lb_code and a.org_code =:org_code \n";
            lbTable = masterDaoHelper.select(sql, rpInfo);
            for (DataRow lbCurRow : lbTable.getRows()) {
                // Rows of the header's own order were handled above, so only rows of other orders
                // get the reset and pass records below.
                if (lbCurRow.getString("mo_code").equals(rpInfo.getString("mo_code"))) {
                    continue;
                } else {

                    DataRow wpCheck = new DataRowImpl();
                    wpCheck.addAll(lbCurRow);
                    wpCheck.setString("wp_code", rpInfo.getString("merge_wp_code"));
                    // The merge step is looked up per row, against that row's own order.
                    DataRow curMergeWp = checkHelper.checkData("bs_mo_tpwp_mas", wpCheck, 1L);
                    DataRow lbMasCurInfo = checkHelper.checkData("mes_mo_lb_mas", wpCheck, 0L);
                    DataRow lbUpdate = new DataRowImpl();
                    DataRow lbMasUpdate = new DataRowImpl();
                    lbUpdate.setObject("old_org_code", lbCurRow.getObject("org_code"));
                    lbUpdate.setObject("old_mo_code", lbCurRow.getObject("mo_code"));
                    lbUpdate.setObject("old_lb_code", lbCurRow.getObject("lb_code"));
                    lbMasUpdate.addAll(lbUpdate);
                    if (rpInfo.getInt("rp_result") == 1) {
                        lbUpdate.setObject("wp_rs", 99);
                        lbUpdate.setObject("old_wp_rs", lbCurRow.getObject("wp_rs"));
                        // mo_tpwp_id moves only when there is no route and that order's merge step
                        // is marked is_tf_lb y.
                        if (rpTpInfo == null && null != curMergeWp) {
                            if (rpTpInfo == null && curMergeWp.getString("is_tf_lb").equals("y")) {
                                lbUpdate.setObject("mo_tpwp_id", curMergeWp.getObject("mo_tpwp_id"));
                                lbUpdate.setObject("old_mo_tpwp_id", lbCurRow.getObject("mo_tpwp_id"));
                            }
                        }
                        lbUpdate.setObject("ng_judge_type", 0);
                        lbUpdate.setObject("old_ng_judge_type", lbCurRow.getObject("ng_judge_type"));
                        lbMasUpdate.setObject("rp_code", rpInfo.getObject("rp_code"));
                        lbMasUpdate.setObject("old_rp_code", lbMasCurInfo.getObject("rp_code"));
                    } else if (rpInfo.getInt("rp_result") == 2) {
                        lbUpdate.setObject("wp_rs", 0);
                        lbUpdate.setObject("ng_judge_type", 3);
                        lbUpdate.setObject("old_wp_rs", lbCurRow.getObject("wp_rs"));
                        lbUpdate.setObject("old_ng_judge_type", lbCurRow.getObject("ng_judge_type"));
                        lbMasUpdate.setObject("scrap_type", rpInfo.getObject("scrap_type"));
                        lbMasUpdate.setObject("old_scrap_type", lbMasCurInfo.getObject("scrap_type"));
                        lbMasUpdate.setObject("rp_code", null);
                        lbMasUpdate.setObject("old_rp_code", lbMasCurInfo.getObject("rp_code"));
                    }
                    // As for the original label, the mas counters and flags are reset, and
                    // isrp_tpwp follows whether a route exists.
                    lbMasUpdate.setObject("wp_pass_qty", BigDecimal.ZERO);
                    lbMasUpdate.setObject("old_wp_pass_qty", lbMasCurInfo.getObject("wp_pass_qty"));
                    lbMasUpdate.setObject("lb_stat", 0);
                    lbMasUpdate.setObject("old_lb_stat", lbMasCurInfo.getObject("lb_stat"));
                    lbMasUpdate.setObject("wp_flow_stat", 0);
                    lbMasUpdate.setObject("old_wp_flow_stat", lbMasCurInfo.getObject("wp_flow_stat"));
                    if (rpTpInfo != null) {
                        lbMasUpdate.setObject("isrp_tpwp", "y");
                        lbMasUpdate.setObject("old_isrp_tpwp", lbMasCurInfo.getObject("isrp_tpwp"));
                    } else {
                        lbMasUpdate.setObject("isrp_tpwp", "n");
                        lbMasUpdate.setObject("old_isrp_tpwp", lbMasCurInfo.getObject("isrp_tpwp"));
                    }
                    masterDaoHelper.updateTable("mes_mo_lb", lbUpdate);
                    masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasUpdate);

                    // 插入一笔lbWP
                    String lbwpCurId = uuidHelper.next();
                    // Pass record for the other order's row. It mirrors the original's log but
                    // uses that row's quantity, pl_code and sku_code.
                    DataRow lbCurLog = new DataRowImpl();
                    lbCurLog.setObject("org_code", lbCurRow.getObject("org_code"));
                    lbCurLog.setObject("mo_code", lbCurRow.getObject("mo_code"));
                    lbCurLog.setObject("lb_code", lbCurRow.getObject("lb_code"));
                    lbCurLog.setObject("lbwp_id", lbwpCurId);
                    lbCurLog.setObject("lb_qty", lbCurRow.getObject("lb_qty"));
                    lbCurLog.setObject("lbtype_code", lbCurRow.getObject("lbtype_code"));
                    // mo_tpwp_id is set only when that order has the merge step, so it can be left
                    // unset.
                    if (null != curMergeWp) {
                        lbCurLog.setObject("mo_tpwp_id", curMergeWp.getObject("mo_tpwp_id"));
                    }
                    lbCurLog.setObject("wp_code", rpInfo.getObject("rp_wp_code"));
                    lbCurLog.setObject("pl_code", lbCurRow.getObject("pl_code"));
                    if (rpInfo.getInt("rp_result") == 1) {
                        lbCurLog.setObject("wp_rs", 1);
                    } else {
                        lbCurLog.setObject("wp_rs", 0);
                        lbCurLog.setObject("ng_judge_type", 3);
                    }
                    lbCurLog.setObject("is_tf_lb", "n");
                    lbCurLog.setObject("lpn", lbCurRow.getObject("lpn"));
                    lbCurLog.setObject("lpn_id", lbCurRow.getObject("lpn_id"));
                    lbCurLog.setObject("lb_sku_code", lbCurRow.getObject("sku_code"));
                    lbCurLog.setObject("is_wp_cmp", "n");
                    lbCurLog.setInt("wp_flow_stat", 1);
                    lbCurLog.setObject("bat_lbwp_id", uuidHelper.next());
                    lbCurLog.setObject("lbwp_pbdate", curDate);
                    lbCurLog.setObject("lbwp_pedate", curDate);
                    masterDaoHelper.insertTable("mes_mo_lbwp", lbCurLog);

                    // 生成对应的lbwp_mas
                    DataRow lbMasCurLog = new DataRowImpl();
                    lbMasCurLog.setObject("lbwp_id", lbwpCurId);
                    // Same all-or-nothing iw and pw rule as the original's cpx branch, based on
                    // this row's lb_qty.
                    BigDecimal rpLbQty = lbCurRow.getNumeric("lb_qty");
                    BigDecimal iwQty = NumberUtils.equal(rpInfo.getNumeric("iw_qty"), BigDecimal.ZERO) ? BigDecimal.ZERO : lbCurRow.getNumeric("lb_qty");
                    BigDecimal pwQty = NumberUtils.equal(rpInfo.getNumeric("pw_qty"), BigDecimal.ZERO) ? BigDecimal.ZERO : lbCurRow.getNumeric("lb_qty");
                    if (rpInfo.getInt("rp_result") == 1) {
                        lbMasCurLog.setObject("lbwp_pass_qty", rpLbQty);
                    } else {
                        lbMasCurLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
                    }
                    lbMasCurLog.setObject("lbwp_iw_qty", iwQty);
                    lbMasCurLog.setObject("lbwp_pw_qty", pwQty);
                    lbMasCurLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
                    lbMasCurLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
                    lbMasCurLog.setObject("lb_work_type", 3);
                    lbMasCurLog.setObject("check_stat", 1);
                    lbMasCurLog.setObject("rp_code", rpInfo.getObject("rp_code"));
                    masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasCurLog);

                    // 插入对应的lbwp_sub数据
                    DataRow lbSubCurLog = new DataRowImpl();
                    // Sub-record for the other order, linked by lbwpCurId. Unlike the original's
                    // sub row, it uses the derived iw and pw quantities.
                    String lbSubCurId = uuidHelper.next();
                    lbSubCurLog.setObject("org_code", lbCurRow.getObject("org_code"));
                    lbSubCurLog.setObject("mo_code", lbCurRow.getObject("mo_code"));
                    lbSubCurLog.setObject("lb_code", lbCurRow.getObject("lb_code"));

                    lbSubCurLog.setObject("lb_qty", lbCurRow.getObject("lb_qty"));
                    if (null != curMergeWp) {
                        lbSubCurLog.setObject("mo_tpwp_id", curMergeWp.getObject("mo_tpwp_id"));
                    }
                    lbSubCurLog.setObject("wp_code", rpInfo.getObject("rp_wp_code"));
                    lbSubCurLog.setObject("pl_code", lbCurRow.getObject("pl_code"));
                    lbSubCurLog.setObject("lb_sku_code", lbCurRow.getObject("sku_code"));
                    lbSubCurLog.setObject("lbwp_id", lbwpCurId);
                    lbSubCurLog.setObject("lbwp_sub_id", lbSubCurId);
                    lbSubCurLog.setObject("lbwp_pbdate", curDate);
                    lbSubCurLog.setObject("lbwp_pedate", curDate);
                    if (rpInfo.getInt("rp_result") == 1) {
                        lbSubCurLog.setObject("wp_rs", 1);
                    } else {
                        lbSubCurLog.setObject("wp_rs", 0);
                        lbSubCurLog.setObject("ng_judge_type", 3);
                    }

                    lbSubCurLog.setObject("wp_flow_stat", 1);
                    lbSubCurLog.setObject("is_wp_cmp", lbCurRow.getObject("is_wp_cmp"));
                    if (rpInfo.getInt("rp_result") == 1) {
                        lbSubCurLog.setObject("lbwp_pass_qty", rpLbQty);
                    } else {
                        lbSubCurLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
                    }

                    lbSubCurLog.setObject("lbwp_iw_qty", iwQty);
                    lbSubCurLog.setObject("lbwp_pw_qty", pwQty);
                    lbSubCurLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
                    lbSubCurLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
                    lbSubCurLog.setObject("lb_work_type", 3);
                    lbSubCurLog.setObject("check_stat", 1);
                    lbSubCurLog.setObject("rp_code", rpInfo.getObject("rp_code"));

                    masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubCurLog);
                }
            }
        }

        // Second pass over the cpx pack: the same rows are read again, now including the header's
        // own order, to adjust progress counters per order.
        if (lbInfo.getString("is_cpx_pack").equals("y")) {
            String sqlDt = " select a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.wp_rs,a.mo_tpwp_id,a.ng_judge_type,\n" +
                    "b.scrap_type,a.lbtype_code,a.lpn,a.lpn_id,a.sku_code,a.is_wp_cmp,c.pl_code from mes_mo_lb a \n" +
                    "left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.org_code = b.org_code and a.lb_code = b.lb_code \n" +
                    "left join bs_mo_prog c on a.mo_code = c.mo_code and a.org_code = c.org_code  \n" +
                    "where a.lb_code =:lb_code and a.org_code =:org_code \n";
            lbTable = masterDaoHelper.select(sqlDt, rpInfo);

            for (DataRow lbCurRow : lbTable.getRows()) {

                // 查询返修工序对应的工单工艺信息
                DataRow wpCheck = new DataRowImpl();
                wpCheck.addAll(lbCurRow);
                wpCheck.setString("wp_code", rpInfo.getString("rp_wp_code"));
                // The row's keys plus rp_wp_code locate that order's repair step. curWp then
                // supplies mo_code, org_code and mo_tpwp_id for the bs_mo_prog_wp select.
                DataRow curWp = checkHelper.checkData("bs_mo_tpwp_mas", wpCheck, 1L);

                String sql = "select * from bs_mo_prog_wp where mo_code =:mo_code and org_code =:org_code and mo_tpwp_id =:mo_tpwp_id ";
                DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, curWp);
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                // Scrap is added only when at least one scrap row had a type. The amount added is
                // the row's full lb_qty. Example: wp_scqty 10 plus lb_qty 4 gives 14. A result of
                // zero or less is stored as 0.
                if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
                    BigDecimal wpScqty = NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), lbCurRow.getNumeric("lb_qty"));
                    if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                        wpScqty = BigDecimal.ZERO;
                    }
                    updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                    updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);
                }

                // The pack's quantity leaves the NG count. Example: wp_ngqty 3 minus lb_qty 4
                // gives -1, which is stored as 0.
                BigDecimal oldQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), lbCurRow.getNumeric("lb_qty"));
                if (NumberUtils.lessEqual(oldQty, BigDecimal.ZERO)) {
                    oldQty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", oldQty);
                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);

                if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
                    // Takes the latest bs_mo_prog row by created_date for the header's order
                    // (moInfo), not for the row's order. Each pack row therefore adds its lb_qty
                    // to that one record.
                    String moProgSql = "select org_code,mo_code,seq,scrap_qty from bs_mo_prog where mo_code =:mo_code and org_code =:org_code\n  order by created_date desc  ";
                    DataRow moProg = masterDaoHelper.selectOne(moProgSql, moInfo);

                    DataRow updatemoProg = DataRowImpl.create();
                    updatemoProg.setObject("old_org_code", moProg.getObject("org_code"));
                    updatemoProg.setObject("old_mo_code", moProg.getObject("mo_code"));
                    updatemoProg.setObject("old_seq", moProg.getObject("seq"));

                    //报废累计更新bs_mo_prog
                    BigDecimal Scqty = NumberUtils.add(moProg.getNumeric("scrap_qty"), lbCurRow.getNumeric("lb_qty"));
                    if (NumberUtils.lessEqual(Scqty, BigDecimal.ZERO)) {
                        Scqty = BigDecimal.ZERO;
                    }
                    updatemoProg.setObject("old_scrap_qty", moProg.getObject("scrap_qty"));
                    updatemoProg.setNumeric("scrap_qty", Scqty);
                    masterDaoHelper.updateTable("bs_mo_prog", updatemoProg);
                }

            }

        } else {
            // The non-cpx path touches progress only when something was scrapped or repaired good.
            if (NumberUtils.greater(scrapQty, BigDecimal.ZERO) || NumberUtils.greater(goodQty, BigDecimal.ZERO)) {
                // 查询第一道返修工序信息
                DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
                // rp_info from getFirstRpWPInfo names the pass of the first repair step. The
                // wpInfo row itself supplies mo_tpwp_id, is_ngdeal_wp and tp_seq.
                DataRow rpFirst = wpInfo.getObject("rp_info", DataRow.class);
                // 查询该过站记录的wu_code
                String sql = "select wu_code from mes_mo_lbwp m where m.lbwp_id =:lbwp_id ";
                DataRow row49 = masterDaoHelper.selectOne(sql, rpFirst);
                // The wu_code of that pass picks the progress row. getWpProg also stores the row
                // into wpInfo.
                DataRow bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, row49.getString("wu_code"));

                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                // Example: wp_scqty 2 and scrapQty 7 give 9. wp_ngqty 8 minus lb_rp_qty 5 gives 3.
                // Both are floored at 0.
                BigDecimal wpScqty = NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), scrapQty);
                if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                    wpScqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);

                BigDecimal oldQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), rpInfo.getNumeric("lb_rp_qty"));
                if (NumberUtils.lessEqual(oldQty, BigDecimal.ZERO)) {
                    oldQty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", oldQty);

                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);

                // When only goodQty is positive, scrapQty is 0 and scrap_qty is written back
                // unchanged.
                String moProgSql = "select org_code,mo_code,seq,scrap_qty from bs_mo_prog where mo_code =:mo_code and org_code =:org_code\n  order by created_date desc  ";
                DataRow moProg = masterDaoHelper.selectOne(moProgSql, moInfo);

                DataRow updatemoProg = DataRowImpl.create();
                updatemoProg.setObject("old_org_code", moProg.getObject("org_code"));
                updatemoProg.setObject("old_mo_code", moProg.getObject("mo_code"));
                updatemoProg.setObject("old_seq", moProg.getObject("seq"));

                //报废累计更新bs_mo_prog
                BigDecimal Scqty = NumberUtils.add(moProg.getNumeric("scrap_qty"), scrapQty);
                if (NumberUtils.lessEqual(Scqty, BigDecimal.ZERO)) {
                    Scqty = BigDecimal.ZERO;
                }
                updatemoProg.setObject("old_scrap_qty", moProg.getObject("scrap_qty"));
                updatemoProg.setNumeric("scrap_qty", Scqty);
                masterDaoHelper.updateTable("bs_mo_prog", updatemoProg);

            }
        }


        // Removes the scrap row that stood for the original label in the reset case. It is done
        // after the counters are computed, so the row was still part of scrapQty.
        for (int i = 0; i < scrapInfo.size(); i++) {
            DataRow scrap = scrapInfo.get(i);
            if (scrap.getString("lb_code").equals(rpInfo.getString("rp_lb_code")) && (badAll || isTf)) {
                scrap.setString("old_org_code", scrap.getString("org_code"));
                scrap.setString("old_rp_code", scrap.getString("rp_code"));
                scrap.setString("old_lb_code", scrap.getString("lb_code"));
                // The old_ keys are set on the scrap row itself so deleteTable can locate it.
                masterDaoHelper.deleteTable("mas_rp_lb_sp", scrap);
            }
        }

        // The revoke applies only when the header has a merge step and that step is marked
        // is_tf_lb y.
        if (rpInfo.existsAndNotEmpty("merge_wp_code") && mergeWp.getString("is_tf_lb").equals("y")) {

            // 查询第一道返修工序信息
            DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
            // rp_info of the first repair step goes into the revoke request. lbRow is reloaded
            // here so it reflects the writes made above.
            DataRow firstRpInfo = wpInfo.getObject("rp_info", DataRow.class);
            lbRow = checkHelper.checkData("mes_mo_lb_mas", lbMasInfo, 1L);


            // Example: merge step tp_seq 3 and first repair step tp_seq 5 trigger the revoke. A
            // merge step at tp_seq 6 does not.
            if (mergeWp.getLong("tp_seq") <= wpInfo.getLong("tp_seq")) {
                // The request combines the label's mas row, the header keys and the merge step.
                // cur_lbs holds a one-row table with that label.
                DataRow revoke = new DataRowImpl();
                revoke.addAll(lbRow);
                revoke.addAll(params);
                revoke.setString("revoke_wp_code", rpInfo.getString("merge_wp_code"));
                revoke.setString("cl_cause", messageHelper.get("mas.msg.0648"));
                revoke.setString("is_rp_merge", "y");
                revoke.setObject("rp_wp_info", mergeWp);
                revoke.setObject("rp_info", firstRpInfo);

                DataTable table = new DataTable();
                table.add((DataRowImpl) lbRow);
                revoke.setObject("cur_lbs", table);
                masRevokeWpScanService.submitLb(revoke);
            }
        }

    }

    /**
     * Finds the latest bs_mo_prog_wp row (highest seq) for one order step, stores it into wpInfo
     * under bs_mo_prog_wp and returns it. The query depends on the order's cal_res_type. Any value
     * other than 1 or 2 returns null, and so does a query with no match.
     */
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {

        // The key row carries org_code and mo_code from the order and mo_tpwp_id from the step. A
        // blank wuCode is stored as -.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        // 空的wu_code按 - 处理
        dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
        DataRow bsMoProgWpDataRow = null;
        if (moInfo.getInt("cal_res_type") == 2) {
            // The branch test uses wuCode as passed. Only a literal - skips the wu_code filter,
            // while a blank value runs the filtered query with - as its parameter.
            String sql = "";
            // wu_code为 - 时不按wu_code过滤
            if ("-".equals(wuCode)) {
                // Latest seq for the step across all work units. The bs_mo_sched_wp join adds
                // p_qty for that unit.
                sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id" +
                        " and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id)";
            } else {
                sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw" +
                        " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code" +
                        " and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }
            // For a step with is_ngdeal_wp y, this query replaces the one chosen above. It always
            // filters by wu_code, has no p_qty join, and p_qty is then taken from the order.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.* from bs_mo_prog_wp bmpw" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code" +
                        " and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        } else if (moInfo.getInt("cal_res_type") == 1) {
            // cal_res_type 1 ignores wu_code and takes the latest seq for the step. p_qty comes
            // from the order.
            String sql = "select bs_mo_prog_wp.* from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id)";
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        }

        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);
        return bsMoProgWpDataRow;
    }

    /**
     * Gathers the header keys for masRpService.updateBeforeCheck. When the header already exists,
     * the stored lb_code, lbwp_id, rp_wp_code, lb_rp_qty and mo_code replace any values sent in
     * the request.
     */
    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        // 返修单的修改操作
        DataRow dataRow = dataTable.get(0);
        DataRow params = new DataRowImpl();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("rp_code", DataRowUtils.getStringOrOld(dataRow, "rp_code"));
        String rpTpSql = "select lb_code,lbwp_id,rp_wp_code,lb_rp_qty,mo_code from mas_rp_hd where rp_code=:rp_code and org_code=:org_code ";
        DataRow rpTpInfo = masterDaoHelper.selectOne(rpTpSql, params);
        if (rpTpInfo != null) {
            // The incoming row is merged first and the stored values are set after it. Reversing
            // the order would let the request override them.
            params.addAll(dataRow);
            params.setString("lb_code", rpTpInfo.getString("lb_code"));
            params.setString("lbwp_id", rpTpInfo.getString("lbwp_id"));
            params.setString("rp_wp_code", rpTpInfo.getString("rp_wp_code"));
            params.setNumeric("lb_rp_qty", rpTpInfo.getNumeric("lb_rp_qty"));
            params.setString("mo_code", rpTpInfo.getString("mo_code"));
        } else {
            // For a new header nothing is stored yet, so the check sees only the incoming row plus
            // its keys.
            params.addAll(dataRow);
        }

        masRpService.updateBeforeCheck(params);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Called per row for the header and each child model. The model of the event decides which
        // defaults apply.
        boolean isInsert = "insert".equals(event.getUpdateType());
        DataRow curRow = event.getCurrentRow();
        if (event.getModel() == this) {
            // Every saved header row is set to rp_hd_stat 2. selectPendMergeDetail only lists
            // headers in that state.
            curRow.setInt("rp_hd_stat", 2);
            // A scrap_type of 0 is stored as empty on the header.
            if (curRow.exists("scrap_type") && curRow.getInt("scrap_type") == 0) {
                curRow.setString("scrap_type", "");
            }

            // 合并LOTCODE资料状态赋值初始值
            if (isInsert) {
                // Only new headers start at lb_merge_stat 1, the value selectPendMergeDetail
                // filters on. Updates keep the stored state.
                curRow.setInt("lb_merge_stat", 1);
            }
        }

        if (event.getModel() == this.getModel("mas_rp_wp")) {
            if (isInsert) {
                // Ids are generated only on insert, so updates keep their existing rp_wp_id.
                curRow.setString("rp_wp_id", uuidHelper.next());
            }
        }

        if (event.getModel() == this.getModel("mas_rp_wp_dt")) {
            if (isInsert) {
                curRow.setString("rp_wp_dt_id", uuidHelper.next());
            }
        }
        if (event.getModel() == this.getModel("mas_rp_lb_sp")) {
            // A missing or zero scrap_type on a new scrap row becomes null. afterUpdate then
            // leaves such rows out of scrapQty.
            if (isInsert && (curRow.notExists("scrap_type") || NumberUtils.equal(curRow.getNumeric("scrap_type"), BigDecimal.ZERO))) {
                curRow.setString("scrap_type", null);
            }
        }
    }

    /**
     * Dispatches on check_type: 1 runs getRpInfo, 2 runs rpInfoSaveCheck and 3 runs getPrintData.
     * Any other value does nothing, and the same params object is returned in every case.
     */
    @ResponseBody
    @PostMapping("/rpHdHasReturn")
    public DataRow rpHdHasReturn(@RequestBody Params params) {
        // Requires the modify right for the caller's org_code before any check runs.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        if (1 == params.getInt("check_type")) {
            masRpService.getRpInfo(params);
        } else if (2 == params.getInt("check_type")) {
            masRpService.rpInfoSaveCheck(params);
        } else if (3 == params.getInt("check_type")) {
            masRpService.getPrintData(params);
        }
        return params;
    }

    @ResponseBody
    @PostMapping("/selectPendMergeDetail")
    public DataTable selectPendMergeDetail(@RequestBody Params params) {
        // No authority check runs here, only the three required parameters. The query lists
        // approved headers (rp_hd_stat 2, rp_result 1) that are still waiting to merge at the
        // given step, oldest update first.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        // merge_qty is rp_lb_qty when the header has no rp_lb_code, otherwise the current lb_qty
        // of that label. Headers with no rp_lb_code or no route always qualify. Others qualify
        // only under the label-state conditions below.
        String sql = "select h.*,case when h.rp_lb_code is null then h.rp_lb_qty else lb.lb_qty end merge_qty\n" +
                "from mas_rp_hd h \n" +
                "left join mes_mo_lb lb on lb.lb_code =h.rp_lb_code and h.org_code =lb.org_code\n" +
                "left join mes_mo_lb_mas lbm on lb.lb_code =lbm.lb_code and lbm.org_code =lb.org_code and lbm.rp_code =h.rp_code\n" +
                "left join mas_lb_tp mlt on mlt.rp_code =h.rp_code and mlt.org_code =h.org_code \n" +
                "left join mas_lb_tpwp tp on lb.mo_tpwp_id =tp.lb_tpwp_id and mlt.lb_tp_id =tp.lb_tp_id \n" +
                "where h.mo_code=:mo_code\n" +
                "and h.merge_wp_code=:wp_code\n" +
                "and h.org_code=:org_code\n" +
                "and h.rp_hd_stat=2\n" +
                "and h.rp_result =1\n" +
                "and h.lb_merge_stat=1\n" +
                "and (h.rp_lb_code is null or  mlt.lb_tp_id is null or\n" +
                // 标签在流程中，且合并工序为其返修工艺中的后续工序
                "(lbm.wp_flow_stat =1 and ((tp.par_wp_grp is null \n" +
                "and exists (select 1 from mas_lb_tpstru t where h.merge_wp_code =t.wp_code and tp.wp_code =t.pre_wp_code and tp.lb_tp_id =t.lb_tp_id) )\n" +
                "or (tp.par_wp_grp is not null\n" +
                "and exists(select 1 from mas_lb_tpwp n join mas_lb_tpstru m  on  n.lb_tp_id =m.lb_tp_id   and m.pre_wp_code  =n.wp_code \n" +
                "where n.par_wp_grp =tp.par_wp_grp and n.lb_tp_id =tp.lb_tp_id and m.wp_code = h.merge_wp_code)\n" +
                "and not exists (select 1 from mas_lb_tpwp n where n.par_wp_grp =tp.par_wp_grp and n.lb_tp_id =tp.lb_tp_id and tp.par_wp_grp_type=1\n" +
                "and not exists (select 1 from mes_mo_lbwp_sub  s where s.mo_tpwp_id =n.lb_tpwp_id )))))\n" +
                // 标签不在流程中，且合并工序为返修工艺的第一道工序
                "or (lbm.lb_stat =0 and lbm.wp_flow_stat =0 and h.merge_wp_code = (\n" +
                "select wp_code  from mas_lb_tpwp n where n.lb_tp_id =tp.lb_tp_id\n" +
                "and n.tp_seq = 1 \n" +
                ")) )\n" +
                "order by h.updated_date\n";


        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }


    @ResponseBody
    @PostMapping("/checkLb")
    public void checkLb(@RequestBody Params params) {
        // Validates that a label can be merged at wp_code. It returns nothing, and any failed rule
        // throws a BusinessException.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "lb_code"}, 3L);
        String lbCode = params.getString("lb_code");
        // The newest mes_mo_lb row with that code in the org is used, whatever its order. The
        // order is compared only later.
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", params.getString("org_code"));
        lbParams.setString("lb_code", lbCode);
        DataRow lbInfo = masterDaoHelper.selectOne(sql, lbParams);
        if (lbInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0765", lbCode, params.getString("org_code")));
        }
        // Reloads the label through checkData with flag 262144L. The checks below read the
        // returned row.
        lbInfo = checkHelper.checkData("mes_mo_lb", lbInfo, 262144L);
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", lbInfo.getString("lb_code")));
        }
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0624", lbInfo.getString("lb_code")));
        }
        String accLbSql = "select count(1) as qty  \n" +
                "from mes_mo_lb_acclb lb  \n" +
                "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code";
        // Any row in mes_mo_lb_acclb for this label, counted with count(1), rejects it.
        DataRow dataRow = masterDaoHelper.selectOne(accLbSql, lbInfo);
        if (dataRow.getLong("qty") > 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0082", messageHelper.getColumn("lb_code"), lbInfo.getObject("lb_code"));
            throw new BusinessException(msg);
        }
        // 判断标签是否为已拆分标签
        if ("y".equals(lbInfo.getString("is_tf_lb"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0715", lbInfo.getString("lb_code"));
            throw new BusinessException(msg);
        }
        // The label must belong to the requested mo_code. This check comes after the state checks,
        // so those errors take precedence.
        if (!lbInfo.getString("mo_code").equals(params.getString("mo_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0716", lbInfo.getString("lb_code"), params.getString("mo_code")));
        }
        // The last check asks masReportWorkCommonService for the label's next step relative to
        // wp_code.
        masReportWorkCommonService.getLbNextWp(lbInfo, params.getString("wp_code"));
    }

    @ResponseBody
    @PostMapping("/lbMergeCards")
    public DataRow lbMergeCards(@RequestBody Params params) {
        DataRow res = new DataRowImpl();
        // Requires the modify right, then the three keys. A request without rp_list returns null
        // before any merge work.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        if (params.notExistsOrIsNull("rp_list")) {
            return null;
        }
        // A non-empty lb_code merges the headers into that existing label: first mergeLb, then
        // rpMergeLb, then mergeLbSaveData builds the response.
        if (params.existsAndNotEmpty("lb_code")) {
            masReportWorkCommonService.mergeLb(params);
            masRevokeWpScanService.rpMergeLb(params);
            res = masReportWorkCommonService.mergeLbSaveData(params);
        } else {
            // An empty lb_code key is removed so the merge services see no lb_code at all. The
            // checks and the revert run before mergeRp builds the response.
            params.remove("lb_code");
            rpMergeService.mergeRpCheck(params);
            // 所有返修工单的报工记录退报
            masRevokeWpScanService.rpMergeLb(params);
            // 返修工单共用标签
            res = rpMergeService.mergeRp(params);
        }
        return res;
    }
}
