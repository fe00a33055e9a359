/*
 * Records product-defect repair entries: a scanned label on a manufacturing order is validated,
 * then a mes_mo_rpho row with rpho_stat 1 is written for it and, on request, for the other labels
 * in its group and for its multi-panel partners. rphoCheck performs all validation and returns the
 * label's detail row. rphoSave calls rphoCheck again before opening a transaction, so a save never
 * relies on an earlier check call. Partners are labels with the same lb_code on a different order,
 * flagged is_cpx_pack 'y' and is_tf_lb 'n'; rphoCpxLbCheck runs the per-label checks on each of
 * them.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *产品不良修复,需阶段参数 mesp0072 为 1
 */
@DataModel("mes/mesMoToRpho")
public class MesMoToRphoModel extends MasterDataModel {

    /**
     * Supplies per-phase parameters; only mesp0072 is read here, and any value other than 1
     * rejects the label.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    //定制接口
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Turns numeric codes such as wp_rs, ng_judge_type and rpho_stat into display names for error
     * messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used only for the production-line permission check against the logged-in user.
     */
    @Autowired
    private BsService bsService;


    public MesMoToRphoModel() {
        super();
        setModelCode("mes_mo_to_rpho");
        setTableName("mes_mo_lb");
        // The list query left-joins mes_mo_rpho on org, order, label, current work-process id and
        // rpho_stat 1, then keeps rows where nothing joined. A label therefore leaves the list
        // once an active repair entry exists for its current step. The other filters keep labels
        // whose wp_rs is 0, whose current work process has is_ngdeal_wp 'n', that are not changed
        // labels, and whose ng_judge_type is neither 3 nor 4.
        setBaseSelectSql("select lb.*, b.p_qty, b.prod_code, m.prod_name, m.prod_desc, c.cust_code, c.cust_name, pt.pt_code, pt.pt_name, pl.pl_code, pl.pl_name, wp.wp_code, wp.wp_name, ims_org.org_name, vi_created_name.created_name, vi_updated_name.updated_name "
                + " from mes_mo_lb lb \n"
                + " left join bs_mo b on b.org_code = lb.org_code and b.mo_code = lb.mo_code \n"
                + " left join vi_bs_prod m on m.org_code = lb.org_code and m.prod_code = b.prod_code \n"
                + " left join bs_cust c on c.cust_code = b.cust_code \n"
                + " left join bs_mo_sched s on s.org_code = lb.org_code and s.mo_code = b.mo_code \n"
                + " left join bs_pl pl on pl.org_code = lb.org_code and pl.pl_code = s.pl_code \n"
                + "left join bs_pt pt on pt.org_code = b.org_code and pt.pt_code = b.pt_code \n"
                + " left join mes_mo_rpho r on r.org_code = lb.org_code and r.mo_code = lb.mo_code and r.lb_code = lb.lb_code and lb.mo_tpwp_id = r.gv_mo_tpwp_id and r.rpho_stat = 1 \n"
                + " left join bs_mo_tpwp tw on tw.org_code = lb.org_code and tw.mo_tpwp_id = lb.mo_tpwp_id \n"
                + " left join bs_wp wp on wp.org_code = lb.org_code and wp.wp_code = tw.wp_code\n"
                + " left join ims_org on lb.org_code = ims_org.org_code\n"
                + " left join vi_created_name on lb.created_by = vi_created_name.user_code\n"
                + " left join vi_updated_name on lb.updated_by = vi_updated_name.user_code\n"
                + " where r.rpho_id is null and lb.wp_rs = 0 and tw.is_ngdeal_wp = 'n' and lb.is_chg_lb = 'n' and lb.ng_judge_type not in (3,4)\n");
        // Registers a framework relation rule between this table's org_code and ims_org; the flag
        // is passed through CoreUtils.bitOr unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    }

    /**
     * The override has no body, so no extra conditions are added before list selects.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

    }

    /**
     * Save endpoint: validates the scanned label through rphoCheck, collects validated multi-panel
     * partners, and only then writes all repair rows inside the master transaction wrapper. Every
     * check and partner query runs before any insert, so a BusinessException from a check leaves
     * nothing written.
     */
    @ResponseBody
    @RequestMapping(value = "/rphoSave", method = RequestMethod.POST)
    public DataRow rphoSave(@RequestBody Params params) {
        // rphoCheck throws on any failed rule, so execution continues only if the label, its group
        // (when lbwp_by_grp is 'y') and its partners all passed. In operator-only mode (gv_user
        // given, no lb_code key) the row holds just user_code and user_name and has no
        // is_cpx_pack, so the partner step below does not run.
        DataRow currentDataRow = rphoCheck(params);

        // The scanned label must stay at index 0, because rphoSave compares each entry with get(0)
        // by reference to decide whether tmp_lb_grp may select the group.
        List<DataRow> mesMoLbList = new ArrayList<>();
        mesMoLbList.add(currentDataRow);
        if ("y".equals(currentDataRow.getString("is_cpx_pack"))) {
            // 多拼 正常单进入到修复工序
            String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and is_tf_lb = 'n' and is_cpx_pack = 'y'";
            // This is the same partner query rphoCheck ran and discarded. Here each partner is
            // checked again, and its detail row is kept for insertion.
            DataTable dataTable = masterDaoHelper.select(sql, currentDataRow);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    // 不良修复正常单的校验
                    DataRow cpxPackLbDataRow = rphoCpxLbCheck(mesMoLb, params);
                    // The appended row is the partner's detail row from rphoCpxLbCheck, which
                    // carries the mo_tpwp_id, lbwp_id and lb_grp that the insert needs.
                    mesMoLbList.add(cpxPackLbDataRow);
                }
            }
        }
        // Inserts run only after every check above has passed.
        checkHelper.doMasterTransactionWrapper(() -> {
            rphoSave(mesMoLbList, params);
        });

        // Only the scanned label's detail row is returned; partner and group rows written by the
        // save are not reported back.
        return currentDataRow;
    }

    /**
     * Writes one mes_mo_rpho row per list entry and, when params.lbwp_by_grp is 'y', one row for
     * every other label in that entry's group, then calls the custom save interface once. Every
     * row gets rpho_stat 1, the value that the list query and both check methods treat as an
     * active repair entry. After this save, each written label is rejected by later checks. No
     * validation happens here, so callers must pass rows already checked by rphoCheck or
     * rphoCpxLbCheck.
     */
    @MasterTransactional
    public void rphoSave(List<DataRow> mesMoLbList, DataRow params) {
        // Entries are handled in list order: first the scanned label, then partners in query
        // order.
        for (DataRow currentDataRow : mesMoLbList) {
            // 插入mes_mo_rpho
            DataRow dataRow = DataRowImpl.create();
            // Each row gets a fresh id. gv_mo_tpwp_id and gv_lbwp_id record the label's current
            // work-process step, which the list query matches against.
            dataRow.setString("rpho_id", uuidHelper.next());
            dataRow.setString("org_code", currentDataRow.getString("org_code"));
            dataRow.setString("mo_code", currentDataRow.getString("mo_code"));
            dataRow.setString("lb_code", currentDataRow.getString("lb_code"));
            dataRow.setString("gv_mo_tpwp_id", currentDataRow.getString("mo_tpwp_id"));
            dataRow.setString("gv_lbwp_id", currentDataRow.getString("lbwp_id"));
            // gv_user is the operator named in the request body, while gv_cf_user below is the
            // logged-in user, so the two may differ.
            dataRow.setString("gv_user", params.getString("gv_user"));
            dataRow.setDate("gv_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("gv_cf_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("gv_cf_date", masterDaoHelper.getServerDateTime());
            dataRow.setInt("rpho_stat", 1);
            masterDaoHelper.insertTable("mes_mo_rpho", dataRow);

            // The group query excludes the entry's own lb_code because its row was inserted just
            // above. Example: group G holds L1, L2 and L3, and L1 is scanned; L1's row is written
            // first, then L2 and L3 in one batch.
            if ("y".equals(params.getString("lbwp_by_grp"))) {
                String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp and lb_code <>:lb_code";
                // For the scanned label, a non-empty tmp_lb_grp takes precedence over lb_grp as the
                // grouping key. Multi-panel partners were checked by lb_grp, so they use lb_grp.
                boolean byTmpGrp = currentDataRow == mesMoLbList.get(0) && currentDataRow.existsAndNotEmpty("tmp_lb_grp");
                if (byTmpGrp) {
                    sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp and lb_code <>:lb_code";
                }
                // The parameter row always carries lb_grp; tmp_lb_grp is added only when byTmpGrp
                // holds, matching whichever SQL was chosen.
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", currentDataRow.getString("org_code"));
                dataRow.setString("mo_code", currentDataRow.getString("mo_code"));
                dataRow.setString("lb_grp", currentDataRow.getString("lb_grp"));
                if (byTmpGrp) {
                    dataRow.setString("tmp_lb_grp", currentDataRow.getString("tmp_lb_grp"));
                }
                dataRow.setString("lb_code", currentDataRow.getString("lb_code"));
                DataTable lbGrpDataTable = masterDaoHelper.select(sql, dataRow);
                // If the label is alone in its group, the query returns nothing and no extra rows
                // are written.
                if (lbGrpDataTable.isNotEmpty()) {
                    // Sized to the group count; all member rows are built first and written with a
                    // single insertTable call.
                    List<DataRow> addList = new ArrayList<>(lbGrpDataTable.size());
                    lbGrpDataTable.forEach(lbGrp -> {
                        DataRow in = DataRowImpl.create();
                        in.setString("rpho_id", uuidHelper.next());
                        in.setString("org_code", lbGrp.getString("org_code"));
                        in.setString("mo_code", lbGrp.getString("mo_code"));
                        in.setString("lb_code", lbGrp.getString("lb_code"));
                        in.setString("gv_mo_tpwp_id", lbGrp.getString("mo_tpwp_id"));
                        in.setString("gv_lbwp_id", lbGrp.getString("lbwp_id"));
                        in.setString("gv_user", params.getString("gv_user"));
                        in.setDate("gv_date", masterDaoHelper.getServerDateTime());
                        in.setString("gv_cf_user", requestHelper.getUser().getUserCode());
                        in.setDate("gv_cf_date", masterDaoHelper.getServerDateTime());
                        in.setInt("rpho_stat", 1);
                        addList.add(in);
                    });

                    masterDaoHelper.insertTable("mes_mo_rpho", addList);
                }
            }
        }
        //定制接口 不良修复保存
        checkHelper.checkCustomInterfaceCall(() -> {
            // Runs after the inserts for all entries, with the original request params.
            mesServiceIntercept.mesMoRepairSaveForApi(params);
        });
    }

    /**
     * Check endpoint, and also the first step of every save. In operator-only mode (gv_user set
     * and no lb_code key) it only validates the operator and returns the operator's name.
     * Otherwise it resolves the scanned code to a label and checks the label, its order, the phase
     * parameter, any existing repair entry, line permission, the operator, the optional group and
     * the multi-panel partners. It then calls the custom check interface and returns the label's
     * detail row.
     */
    @ResponseBody
    @RequestMapping(value = "/rphoCheck", method = RequestMethod.POST)
    public DataRow rphoCheck(@RequestBody final Params params) {
        // org_code is required in both modes.
        checkHelper.checkDataRow(params, new String[]{"org_code"}, 5L);

        // Operator-only mode: the user must exist in ims_user, and is_valid 'n' gives a separate
        // not-enabled message. The returned row holds just user_code and user_name.
        if(params.existsAndNotEmpty("gv_user")&&params.notExists("lb_code")){

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("user_code", params.getString("gv_user"));
            // 检查提交者
            String sql = "select user_code, user_name, is_valid from ims_user where user_code =:user_code";
            DataRow userDataRow = masterDaoHelper.selectOne(sql, dataRow);
            // 工号未合法
            if (null == userDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"gv_user"}));
            }else if ("n".equals(userDataRow.getString("is_valid"))) {
                throw new BusinessException(checkHelper.getColumnNotEnableMsg(params, new String[]{"gv_user"}));
            }

            dataRow.setString("user_name",userDataRow.getString("user_name"));
            return dataRow;
        }
        // From here on, lb_code and lbwp_by_grp are both required.
        checkHelper.checkDataRow(params, new String[]{"lb_code","lbwp_by_grp"}, 5L);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));
        // Changed labels are excluded, and rows are ordered newest first, because the same lb_code
        // can exist on several orders. Example: code X on orders M1 (older) and M2 (newer)
        // resolves to M2's row. If M1's row is flagged is_cpx_pack 'y', it is found later as a
        // partner.
        String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and lb_code =:lb_code and is_chg_lb = 'n' order by created_date desc";
        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, params);
        if (mesMoLbDataTable.isEmpty()) {
            // With group mode off, an unknown code is an error. With it on, the scanned code is
            // retried as a group code.
            if(!"y".equals(params.getString("lbwp_by_grp"))){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
            }
            // 按组批次不良修复
            sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and lb_grp =:lb_code and is_chg_lb = 'n' order by created_date desc";
            // The scanned code is matched against lb_grp, so scanning a group code picks that
            // group's newest label as the representative; the group checks below then cover the
            // other members.
            mesMoLbDataTable = masterDaoHelper.select(sql, params);
            if (mesMoLbDataTable.isEmpty()) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
            }
        }
        // Only the first, newest row is used from here on; any older matches are ignored.
        DataRow mesMoLbDto = mesMoLbDataTable.get(0);
        // The label must have wp_rs 0 and an ng_judge_type other than 3 or 4. The message shows
        // the code's display name from columnMapHelper.
        if (mesMoLbDto.getInt("wp_rs") !=0){
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), params.getString("lb_code"), messageHelper.getColumn("wp_rs"), columnMapHelper.getColumnValueName("wp_rs", mesMoLbDto.getInt("wp_rs"))));
        } else if (mesMoLbDto.getInt("ng_judge_type") == 3 || mesMoLbDto.getInt("ng_judge_type") == 4) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), params.getString("lb_code"), messageHelper.getColumn("ng_judge_type"), columnMapHelper.getColumnValueName("ng_judge_type", mesMoLbDto.getInt("ng_judge_type"))));
        }

        params.setString("org_code", mesMoLbDto.getString("org_code"));
        String orgCode = mesMoLbDto.getString("org_code");
        String moCode = mesMoLbDto.getString("mo_code");

        // 校验工单
        checkHelper.checkData("bs_mo", mesMoLbDto, 131073L);

        // wp_rs is already known to be 0, so this label satisfies the query's lb.wp_rs = 0 filter
        // and selectOne finds it. The mmr join matches any active repair entry for the label
        // whatever its step, whereas the list query also matches on the step.
        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", mesMoLbDto.getString("lb_code"));
        String sqlString = "select lb.*, p.phase_code,  p.phase_name, c.cust_name, c.cust_code,m.prod_code, m.prod_name, m.prod_desc, pl.pl_name, pl.pl_code, t.tp_code, t.tp_name, mmr.rpho_id, mmr.rpho_stat from mes_mo_lb lb \n"
                + "left join bs_mo b on b.mo_code = lb.mo_code and b.org_code = lb.org_code "
                + "left join bs_phase p on p.phase_code = b.phase_code and p.org_code = b.org_code "
                + " left join bs_cust c on c.cust_code = b.cust_code \n"
                + "left join vi_bs_prod m on m.prod_code = b.prod_code and m.org_code = b.org_code "
                + "left join bs_mo_sched s on s.mo_code = b.mo_code and s.org_code = b.org_code "
                + "left join bs_pl pl on pl.pl_code = s.pl_code and pl.org_code = s.org_code \n"
                + "left join bs_tp t on t.tp_code = b.tp_code and t.org_code = b.org_code\n "
                + "left join mes_mo_rpho mmr on lb.org_code = mmr.org_code and lb.mo_code = mmr.mo_code and lb.lb_code = mmr.lb_code and mmr.rpho_stat = 1\n"
                + "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.wp_rs = 0";
        DataRow returnRow = masterDaoHelper.selectOne(sqlString, dataRow);

        // Looks up the next NG-handling step. From the label's current step, it finds the
        // bs_mo_tpstru entry whose pre_clct_wp_code is the current work process and keeps the
        // result only if that step has is_ngdeal_wp 'y'. If none matches, the two mes_next_tpwp
        // fields are left unset.
        dataRow = DataRowImpl.create();
        dataRow.setString("mo_tpwp_id", returnRow.getString("mo_tpwp_id"));
        //下一站工序编号
        String nextWpCodeSql = "select wp.wp_code as mes_next_tpwp_code, wp.wp_name as mes_next_tpwp_name from bs_mo_tpwp tw \n" +
                "left join bs_mo_tpstru ts on ts.org_code = tw.org_code and ts.mo_code = tw.mo_code and ts.pre_clct_wp_code = tw.wp_code \n" +
                "left join bs_mo_tpwp nexttp on nexttp.org_code = ts.org_code and ts.mo_code = nexttp.mo_code and nexttp.wp_code = ts.wp_code\n" +
                "left join bs_wp wp on wp.org_code = nexttp.org_code and wp.wp_code = nexttp.wp_code \n" +
                "where nexttp.is_ngdeal_wp = 'y' and tw.mo_tpwp_id =:mo_tpwp_id\n";
        DataRow nextWpRow = masterDaoHelper.selectOne(nextWpCodeSql, dataRow);
        if (null != nextWpRow) {
            returnRow.setString("mes_next_tpwp_code", nextWpRow.getString("mes_next_tpwp_code"));
            returnRow.setString("mes_next_tpwp_name", nextWpRow.getString("mes_next_tpwp_name"));
        }
        // 阶段参数 mesp0072 须为 1
        String phaseCode = returnRow.getString("phase_code");
        // The phase comes from the label's order through the bs_phase join; the message names that
        // phase code.
        int mesp0072 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0072", false);
        if (mesp0072 != 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0139", phaseCode));
        }
        // 已扫入不合格修复批次
        if (returnRow.existsAndNotEmpty("rpho_id")) {
            // An active repair entry already on the label blocks a second one.
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), returnRow.getString("lb_code"), messageHelper.getColumn("rpho_stat"), columnMapHelper.getColumnValueName("rpho_stat", returnRow.getInt("rpho_stat"))));
        }
        //验证调度权限
        if (returnRow.existsAndNotEmpty("pl_code")) {
            // Checked only when the order has a scheduled production line, and always for the
            // logged-in user, not for gv_user.
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", returnRow.getString("pl_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(paramsPower);
        }

        // In label mode the operator only has to exist; the is_valid test applies only in
        // operator-only mode.
        if (params.existsAndNotEmpty("gv_user")) {
            dataRow = DataRowImpl.create();
            dataRow.setString("user_code", params.getString("gv_user"));
            // 检查提交者
            sql = "select user_code from ims_user where user_code =:user_code";
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"gv_user", "org_code"}));
            }
        }

        // Group mode needs at least one of lb_grp and tmp_lb_grp to be set.
        if("y".equals(params.getString("lbwp_by_grp"))) {
            if (mesMoLbDto.existsAndIsEmpty("lb_grp") && mesMoLbDto.existsAndIsEmpty("tmp_lb_grp")) {
                // 批次所属组批为空不允许维修
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }

            // 查询同组批次及其修复记录
            sql = "select mes_mo_lb.*, mes_mo_rpho.rpho_id from mes_mo_lb left join mes_mo_rpho on mes_mo_lb.org_code = mes_mo_rpho.org_code and mes_mo_lb.mo_code = mes_mo_rpho.mo_code and mes_mo_lb.lb_code = mes_mo_rpho.lb_code and mes_mo_rpho.rpho_stat = 1 where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:mo_code and mes_mo_lb.lb_grp =:lb_grp";
            // A non-empty tmp_lb_grp selects the group instead of lb_grp. rphoSave makes the same
            // choice for the scanned label, so the members checked here are the ones it writes,
            // apart from the label itself.
            if (mesMoLbDto.existsAndNotEmpty("tmp_lb_grp")) {
                sql = "select mes_mo_lb.*, mes_mo_rpho.rpho_id from mes_mo_lb left join mes_mo_rpho on mes_mo_lb.org_code = mes_mo_rpho.org_code and mes_mo_lb.mo_code = mes_mo_rpho.mo_code and mes_mo_lb.lb_code = mes_mo_rpho.lb_code and mes_mo_rpho.rpho_stat = 1 where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:mo_code and mes_mo_lb.tmp_lb_grp =:tmp_lb_grp";
            }
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesMoLbDto.getString("org_code"));
            dataRow.setString("mo_code", mesMoLbDto.getString("mo_code"));
            dataRow.setString("lb_grp", mesMoLbDto.getString("lb_grp"));
            if (mesMoLbDto.existsAndNotEmpty("tmp_lb_grp")) {
                dataRow.setString("tmp_lb_grp", mesMoLbDto.getString("tmp_lb_grp"));
            }

            // Unlike the save query, this one includes the scanned label itself.
            DataTable lbGrpDataTable = masterDaoHelper.select(sql, dataRow);
            if (lbGrpDataTable.isEmpty()) {
                // 批次所属组批为空不允许维修
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            } else {
                // Every member must have wp_rs 0, no active repair entry, and an ng_judge_type
                // other than 3 or 4. The first failing member throws, and the message names both
                // the scanned label and that member.
                lbGrpDataTable.forEach(lbGrp -> {
                    if (lbGrp.getInt("wp_rs") != 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0303", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", lbGrp.getInt("wp_rs"))));
                    } else if (lbGrp.existsAndNotEmpty("rpho_id")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0882", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                    } else if (lbGrp.getInt("ng_judge_type") == 3 || lbGrp.getInt("ng_judge_type") == 4) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1070", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code"), columnMapHelper.getColumnValueName("ng_judge_type", lbGrp.getInt("ng_judge_type"))));
                    }
                });
            }
        }

        // Partners are found with the same query rphoSave repeats. Here they are only checked; the
        // save keeps their rows.
        if ("y".equals(mesMoLbDto.getString("is_cpx_pack"))) {
            // 多拼 正常单进入到修复工序
            sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code from mes_mo_lb where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and is_tf_lb = 'n' and is_cpx_pack = 'y'";
            DataTable dataTable = masterDaoHelper.select(sql, returnRow);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    // 不良修复正常单的校验
                    rphoCpxLbCheck(mesMoLb, params);
                }
            }
        }
        //定制接口 不良修复校验
        checkHelper.checkCustomInterfaceCall(() -> {
            // Runs only after every built-in check has passed, with params whose org_code was set
            // from the label.
            mesServiceIntercept.mesMoRepairToCheckForApi(params);
        });
        // Returns lb.* plus order, phase, customer, product, line and template fields, and, when
        // found, the next NG-handling step. rpho_id is always empty here, because a set one throws
        // above.
        return returnRow;
    }

    // 多拼批次不良修复的校验
    private DataRow rphoCpxLbCheck(DataRow mesMoLbDto, Params params) {
        // Applies rphoCheck's checks to one multi-panel partner, without the code lookup, the
        // operator check and the custom interface. The group check uses lb_grp only, matching
        // rphoSave, where only the scanned label may be grouped by tmp_lb_grp. The partner's
        // detail row is returned for insertion.
        if (mesMoLbDto.getInt("wp_rs") !=0){
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), mesMoLbDto.getString("lb_code"), messageHelper.getColumn("wp_rs"), columnMapHelper.getColumnValueName("wp_rs", mesMoLbDto.getInt("wp_rs"))));
        } else if (mesMoLbDto.getInt("ng_judge_type") == 3 || mesMoLbDto.getInt("ng_judge_type") == 4) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), mesMoLbDto.getString("lb_code"), messageHelper.getColumn("ng_judge_type"), columnMapHelper.getColumnValueName("ng_judge_type", mesMoLbDto.getInt("ng_judge_type"))));
        }

        // 校验工单
        checkHelper.checkData("bs_mo", mesMoLbDto, 131073L);

        // Found by selectOne because this partner's wp_rs was just checked to be 0.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoLbDto.getString("org_code"));
        dataRow.setString("mo_code", mesMoLbDto.getString("mo_code"));
        dataRow.setString("lb_code", mesMoLbDto.getString("lb_code"));
        String sqlString = "select lb.*, p.phase_code,  p.phase_name, c.cust_name, c.cust_code,m.prod_code, m.prod_name, m.prod_desc, pl.pl_name, pl.pl_code, t.tp_code, t.tp_name, mmr.rpho_id, mmr.rpho_stat from mes_mo_lb lb \n"
                + "left join bs_mo b on b.mo_code = lb.mo_code and b.org_code = lb.org_code "
                + "left join bs_phase p on p.phase_code = b.phase_code and p.org_code = b.org_code "
                + " left join bs_cust c on c.cust_code = b.cust_code \n"
                + "left join vi_bs_prod m on m.prod_code = b.prod_code and m.org_code = b.org_code "
                + "left join bs_mo_sched s on s.mo_code = b.mo_code and s.org_code = b.org_code "
                + "left join bs_pl pl on pl.pl_code = s.pl_code and pl.org_code = s.org_code \n"
                + "left join bs_tp t on t.tp_code = b.tp_code and t.org_code = b.org_code\n "
                + "left join mes_mo_rpho mmr on lb.org_code = mmr.org_code and lb.mo_code = mmr.mo_code and lb.lb_code = mmr.lb_code and mmr.rpho_stat = 1\n"
                + "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.wp_rs = 0";
        DataRow returnRow = masterDaoHelper.selectOne(sqlString, dataRow);

        dataRow = DataRowImpl.create();
        dataRow.setString("mo_tpwp_id", returnRow.getString("mo_tpwp_id"));
        //下一站工序编号
        String nextWpCodeSql = "select wp.wp_code as mes_next_tpwp_code, wp.wp_name as mes_next_tpwp_name from bs_mo_tpwp tw \n" +
                "left join bs_mo_tpstru ts on ts.org_code = tw.org_code and ts.mo_code = tw.mo_code and ts.pre_clct_wp_code = tw.wp_code \n" +
                "left join bs_mo_tpwp nexttp on nexttp.org_code = ts.org_code and ts.mo_code = nexttp.mo_code and nexttp.wp_code = ts.wp_code\n" +
                "left join bs_wp wp on wp.org_code = nexttp.org_code and wp.wp_code = nexttp.wp_code \n" +
                "where nexttp.is_ngdeal_wp = 'y' and tw.mo_tpwp_id =:mo_tpwp_id\n";
        // The next NG-handling step is resolved from the partner's own current step, so it can
        // differ from the scanned label's.
        DataRow nextWpRow = masterDaoHelper.selectOne(nextWpCodeSql, dataRow);
        if (null != nextWpRow) {
            returnRow.setString("mes_next_tpwp_code", nextWpRow.getString("mes_next_tpwp_code"));
            returnRow.setString("mes_next_tpwp_name", nextWpRow.getString("mes_next_tpwp_name"));
        }
        // 阶段参数 mesp0072 须为 1
        String phaseCode = returnRow.getString("phase_code");
        // Uses the partner's own org and its order's phase, so a partner on an order in another
        // phase can be rejected even when the scanned label passed.
        int mesp0072 = bsPhasePrmService.getInt(mesMoLbDto.getString("org_code"), phaseCode, "mesp0072", false);
        if (mesp0072 != 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0139", phaseCode));
        }
        // 已扫入不合格修复批次
        if (returnRow.existsAndNotEmpty("rpho_id")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lb_code"), returnRow.getString("lb_code"), messageHelper.getColumn("rpho_stat"), columnMapHelper.getColumnValueName("rpho_stat", returnRow.getInt("rpho_stat"))));
        }
        //验证调度权限
        if (returnRow.existsAndNotEmpty("pl_code")) {
            // The line permission is checked against the partner order's scheduled line, which may
            // differ from the scanned label's line.
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", mesMoLbDto.getString("org_code"));
            paramsPower.setString("pl_code", returnRow.getString("pl_code"));
            paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(paramsPower);
        }

        if("y".equals(params.getString("lbwp_by_grp"))) {
            // Only lb_grp counts here: a partner with just tmp_lb_grp set is rejected in group
            // mode.
            if (mesMoLbDto.existsAndIsEmpty("lb_grp")) {
                // 多拼批次所属组批为空不允许维修
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            }

            // 查询同组批次及其修复记录
            String sql = "select mes_mo_lb.*, mes_mo_rpho.rpho_id  from mes_mo_lb left join mes_mo_rpho on mes_mo_lb.org_code = mes_mo_rpho.org_code and mes_mo_lb.mo_code = mes_mo_rpho.mo_code and mes_mo_lb.lb_code = mes_mo_rpho.lb_code and mes_mo_rpho.rpho_stat = 1 where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:mo_code and mes_mo_lb.lb_grp =:lb_grp";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesMoLbDto.getString("org_code"));
            dataRow.setString("mo_code", mesMoLbDto.getString("mo_code"));
            dataRow.setString("lb_grp", mesMoLbDto.getString("lb_grp"));

            // This result includes the partner itself whenever its lb_grp is set.
            DataTable lbGrpDataTable = masterDaoHelper.select(sql, dataRow);
            if (lbGrpDataTable.isEmpty()) {
                // 多拼批次所属组批为空不允许维修
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0301", mesMoLbDto.getString("lb_code")));
            } else {
                // Each member must have wp_rs 0, no active repair entry, and an ng_judge_type
                // other than 3 or 4. Messages name the partner and the failing member.
                lbGrpDataTable.forEach(lbGrp -> {
                    if (lbGrp.getInt("wp_rs") != 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0303", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code"), columnMapHelper.getColumnValueName("wp_rs", lbGrp.getInt("wp_rs"))));
                    } else if (lbGrp.existsAndNotEmpty("rpho_id")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0882", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code")));
                    } else if (lbGrp.getInt("ng_judge_type") == 3 || lbGrp.getInt("ng_judge_type") == 4) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1070", mesMoLbDto.getString("lb_code"), lbGrp.getString("lb_code"), columnMapHelper.getColumnValueName("ng_judge_type", lbGrp.getInt("ng_judge_type"))));
                    }
                });
            }
        }
        // This row becomes one entry of rphoSave's insert list, after the scanned label.
        return returnRow;
    }

}
