/*
 * Revokes a lot's collected data at a given work process, and runs the checks for the scan that
 * comes before the revoke. submitLbForWpcl reshapes the shared context before calling submitLb and
 * restores it afterwards: DataTables become row lists and nested rows are copied into new
 * DataRowImpl instances, then turned back into DataTable and Params wrappers. submitLb validates
 * the context and runs the lot check. It then takes one of three routes: a rework revoke, a single
 * batched revoke for several plain lots, or a per-lot revoke in which composite-pack lots also
 * revoke matching lots of other orders. scanLb runs a fixed chain of checks that throw
 * BusinessException at the first failure, and getRevokeData lists the revoke records of an order.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesRevokeWpScanService extends BaseService
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Fills the scan context through check; it is used for the current order's lots and, in
     * submitLb, again for each matched composite-pack lot of another order.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Performs the non-rework revokes, either batched through lbRevoke or one lot at a time
     * through lbRevokeByGrps.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * Used only by the rework branch of submitLb.
     */
    @Autowired
    private MesLbScanRpSubmitService mesLbScanRpSubmitService;

    /**
     * DESC: 工序撤销提交批次(含前后数据转换).
     *
     * @param mesWpContext 参数.
     */
    public void submitLbForWpcl(DataRow mesWpContext)
    {
        // 调用之前对数据进行转换.
        this.wpclInvokeMesMethodBefore(mesWpContext);
        // The return value is not needed here because submitLb returns the same mesWpContext it
        // changed, which the after step then rewraps for the caller.
        this.submitLb(mesWpContext);
        // 提交之后进行一次转换.
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * Converts the context into the shape submitLb reads. mo_tpwps becomes the DataTable's row
     * list, which submitLb casts to a List and streams, and the nested rows of each mo_tpstrus row
     * and mo_info are copied into fresh rows through addAll. Keys that are absent or empty are
     * left as they are.
     */
    private void wpclInvokeMesMethodBefore(DataRow mesWpContext)
    {
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                // The nested row is copied into a new row and stored back under the same key, so
                // later writes through this key go to the new instance.
                tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);
                DataRow prevTpwpRow = DataRowImpl.create();
                prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
            }
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll(moInfo);
            mesWpContext.setObject("mo_info", dataRow);
        }
    }

    /**
     * Reverses the before step for the caller: mo_info, wp_info, lb_info and lbwp_info are wrapped
     * in Params, and the mo_tpwps and mo_tpstrus lists are rebuilt into DataTables, with both
     * nested rows of each mo_tpstrus entry wrapped in Params.
     */
    private void wpclInvokeMesMethodAfter(DataRow mesWpContext)
    {
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params(mesWpContext.getObject("mo_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params(mesWpContext.getObject("wp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params(mesWpContext.getObject("lb_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            // The key holds a plain row list at this point because the before step replaced the
            // original table, so a new DataTable is built from it.
            List<DataRowImpl> moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            List<DataRowImpl> moTpstrus = mesWpContext.getObject("mo_tpstrus", List.class);
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params(bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                bsMoTpstru.setObject("prev_bs_mo_tpwp",
                        new Params(bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
            }
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", new Params(mesWpContext.getObject("lbwp_info", DataRow.class)));
        }
    }

    /**
     * DESC: 批次检查.
     *
     * @param mesWpContext 批次工序上下文.
     * @return DataRow
     */
    public DataRow checkLb(DataRow mesWpContext)
    {
        // submitLb and the scan checks call this for its effect on the context and ignore the
        // return value; submitLb afterwards reads mo_info from the context, a key it does not
        // require as input.
        return this.mesLbScanCheckService.check(mesWpContext);
    }

    /**
     * DESC : 撤销该批次在指定工序上的采集数据.
     *
     * @param mesWpContext mesWpContext.
     * @return DataRow
     */
    public DataRow submitLb(DataRow mesWpContext)
    {
        System.currentTimeMillis();
        // Required keys are checked first, and is_lbwp_by_grp is then forced to n so that the
        // check and the per-order contexts built further down see the same value.
        this.checkHelper.checkParams(mesWpContext, new String[]{"org_code", "cur_lbs", "revoke_wp_code", "mo_code"},
                3L);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        this.checkLb(mesWpContext);
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow mesMoLbclDataRow = DataRowImpl.create();
        // A single revoke record is shared by every lot revoked below; cl_lau_type is fixed at 2,
        // and cl_cause and wu_code are copied only when they are present and non-empty.
        mesMoLbclDataRow.setInt("cl_lau_type", 2);
        if (mesWpContext.existsAndNotEmpty("cl_cause")) {
            mesMoLbclDataRow.setString("cl_cause", mesWpContext.getString("cl_cause"));
        }
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            mesMoLbclDataRow.setString("wu_code", mesWpContext.getString("wu_code"));
        }
        // Rework path: the target process is looked up in mes_lb_tpwp_mes by lb_tp_id, mo_code and
        // revoke_wp_code, with no org_code, unlike the normal path. Each lot is then revoked
        // through the rework service, and the method returns before any mo_info enrichment or
        // composite-pack handling.
        if ("y".equals(mesWpContext.getString("is_rework"))) {
            mesMoLbclDataRow.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
            DataRow targetBsMoTpwp = DataRowImpl.create();
            targetBsMoTpwp.setString("lb_tp_id", mesWpContext.getString("lb_tp_id"));
            targetBsMoTpwp.setString("mo_code", mesWpContext.getString("mo_code"));
            targetBsMoTpwp.setString("wp_code", mesWpContext.getString("revoke_wp_code"));
            targetBsMoTpwp = this.checkHelper.checkData("mes_lb_tpwp_mes", targetBsMoTpwp,
                    1L);
            for (DataRow mesMoLbDataRow : curLbs.getRows()) {
                this.mesLbScanRpSubmitService.lbRevokeByGrps(mesMoLbclDataRow, moInfo, mesMoLbDataRow, targetBsMoTpwp);
            }
            return mesWpContext;
        }

        DataRow targetBsMoTpwp = DataRowImpl.create();
        targetBsMoTpwp.setString("org_code", mesWpContext.getString("org_code"));
        targetBsMoTpwp.setString("mo_code", mesWpContext.getString("mo_code"));
        targetBsMoTpwp.setString("wp_code", mesWpContext.getString("revoke_wp_code"));
        targetBsMoTpwp = this.checkHelper.checkData("bs_mo_tpwp_mes", targetBsMoTpwp,
                1L);
        // The process lists and the optional tracking rows are attached to moInfo, because the
        // submit service is handed moInfo rather than the whole context.
        moInfo.setObject("mo_tpwps", mesWpContext.getObject("mo_tpwps"));
        moInfo.setObject("mo_tpstrus", mesWpContext.getObject("mo_tpstrus"));
        if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
            moInfo.setObject("lb_track_wp_info", mesWpContext.getObject("lb_track_wp_info", DataRow.class));
        }
        if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
            moInfo.setObject("spare_lbtrack_lb_info", mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class));
        }
        // mo_tpwps must be a List of rows here, which is the shape the before step in
        // submitLbForWpcl produces.
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")).collect(Collectors.toList());
        List<DataRowImpl> cpxPackLbList = curLbs.stream()
                .filter(mesMoLb -> "y".equals((mesMoLb.getString("is_cpx_pack"))))
                .collect(Collectors.toList());

        // Batched path: with two or more lots, no process in a parallel group (par_wp_grp) and no
        // composite-pack lot, all lots are revoked in one lbRevoke call. Example: three plain lots
        // with no grouped processes take this path, while a single lot, or any set containing a
        // lot with is_cpx_pack = y, falls through to the per-lot loop.
        if (curLbs.size() > 1 && (parWpGrpList.size() == 0 && cpxPackLbList.size() == 0)) {
            this.mesLbScanSubmitService.lbRevoke(mesMoLbclDataRow, moInfo, curLbs.getRows(), targetBsMoTpwp);
            return mesWpContext;
        }

        // Per-lot path: each lot is revoked on its own, and composite-pack lots first revoke and
        // collect their counterparts in other orders.
        for (DataRow mesMoLbDataRow : curLbs.getRows()) {
            // 1.复合包参照, is_cpx_pack = 'y' is_tf_lb
            if ("y".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
                List<DataRow> delCpxLbList = new ArrayList<>();
                // Finds lots in other orders of the same organisation with the same lb_code and
                // lbtype_code that are also composite-pack lots with is_tf_lb = n; the current lot
                // row supplies the named parameters.
                String sql = new StringBuilder().
                        append(
                                "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n")
                        .append(
                                " from mes_mo_lb\n where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_cpx_pack = 'y' and is_tf_lb = 'n'")
                        .toString();
                DataTable dataTable = this.masterDaoHelper.select(sql, mesMoLbDataRow);
                if (dataTable.isNotEmpty()) {
                    // The current process row from lbwp_info is read only when matches exist; its
                    // wp_code is the reference that every matched lot's process must equal.
                    DataRow currentBsMoTpwp = mesWpContext.getObject("lbwp_info", DataRow.class);
                    for (DataRow otherMesMoLb : dataTable.getRows()) {
                        // A matched lot with an empty mo_tpwp_id has no process to revoke, so it
                        // is only queued for deletion and the loop moves on.
                        if (otherMesMoLb.existsAndIsEmpty("mo_tpwp_id")) {
                            DataRow delLb = DataRowImpl.create();
                            delLb.setObject("old_org_code", otherMesMoLb.getString("org_code"));
                            delLb.setObject("old_mo_code", otherMesMoLb.getString("mo_code"));
                            delLb.setObject("old_lb_code", otherMesMoLb.getString("lb_code"));
                            delCpxLbList.add(delLb);
                            continue;
                        }

                        sql = new StringBuilder().append(
                                "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n")
                                .append(" from bs_mo_tpwp\n where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id").toString();
                        // Resolves the matched lot's current process. A wp_code different from the
                        // current lot's process aborts the whole revoke with mes.msg.0525, naming
                        // that lot.
                        DataRow otherBsMoTpwp = this.masterDaoHelper.selectOne(sql, otherMesMoLb);
                        if (!otherBsMoTpwp.getString("wp_code").
                                equals(currentBsMoTpwp.getString("wp_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0525",
                                    new Object[]{otherMesMoLb.getString("lb_code")}));
                        }
                        // Builds a minimal context for the other order, holding only that lot
                        // code, and reruns the check service; that order's mo_info and cur_lbs are
                        // then read from the context it returns.
                        DataRow otherContext = DataRowImpl.create();
                        otherContext.setString("org_code", otherMesMoLb.getString("org_code"));
                        otherContext.setString("mo_code", otherMesMoLb.getString("mo_code"));
                        otherContext.setInt("wp_type", mesWpContext.getInt("wp_type"));
                        otherContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                        DataTable otherCurLbs = new DataTable();
                        DataRowImpl temp = new DataRowImpl();
                        temp.setString("lb_code", otherMesMoLb.getString("lb_code"));
                        otherCurLbs.add(temp);
                        otherContext.setObject("cur_lbs", otherCurLbs);
                        otherContext = this.mesLbScanCheckService.check(otherContext);

                        // The revoke target uses the same wp_code as the current revoke, but it is
                        // resolved within the other order's process rows.
                        DataRow revokeBsMoTpwp = DataRowImpl.create();
                        revokeBsMoTpwp.setString("org_code", otherMesMoLb.getString("org_code"));
                        revokeBsMoTpwp.setString("mo_code", otherMesMoLb.getString("mo_code"));
                        revokeBsMoTpwp.setString("wp_code", targetBsMoTpwp.getString("wp_code"));
                        revokeBsMoTpwp = this.checkHelper.checkData("bs_mo_tpwp_mes", revokeBsMoTpwp,
                                1L);
                        DataRow otherMoInfo = otherContext.getObject("mo_info", DataRow.class);
                        DataTable otherDataTable = otherContext.getObject("cur_lbs", DataTable.class);

                        // Each lot of the other order is revoked with the shared revoke record and
                        // then queued in delCpxLbList under old_org_code, old_mo_code and
                        // old_lb_code.
                        for (DataRow otherLb : otherDataTable.getRows()) {
                            this.mesLbScanSubmitService.
                                    lbRevokeByGrps(mesMoLbclDataRow, otherMoInfo, otherLb, revokeBsMoTpwp);

                            DataRow delLb = DataRowImpl.create();
                            delLb.setObject("old_org_code", otherLb.getString("org_code"));
                            delLb.setObject("old_mo_code", otherLb.getString("mo_code"));
                            delLb.setObject("old_lb_code", otherLb.getString("lb_code"));
                            delCpxLbList.add(delLb);
                        }
                    }

                }
                // The list is attached to every composite-pack lot, even when it is empty, so that
                // lbRevokeByGrps receives it together with the lot row.
                mesMoLbDataRow.setObject("del_cpx_lb", delCpxLbList);
            }
            // Every lot, composite or not, is revoked here against the current order's target
            // process.
            this.mesLbScanSubmitService.lbRevokeByGrps(mesMoLbclDataRow, moInfo, mesMoLbDataRow, targetBsMoTpwp);
        }
        return mesWpContext;
    }

    /**
     * DESC: 批次扫描.
     *
     * @param params 批次扫描.
     * @return DataRow
     */
    public DataRow scanLb(DataRow params)
    {
        // 1.扫描检查.
        this.disHtml(params);
        // disHtml throws at the first failing check; on success, params carries whatever checkLb
        // and disHtmlDevWu wrote into it.
        return params;
    }

    /**
     * DESC: 获取撤销数据.
     *
     * @param params 参数.
     * @return DataRow
     */
    public DataRow getRevokeData(DataRow params)
    {
        // Lists every revoke record of the order, together with the processes referenced by
        // clb_mo_tpwp_id and cle_mo_tpwp_id, their names, the product, the customer and the
        // auditor name. The left joins keep records whose related rows are missing and leave those
        // columns null.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"},
                3L);
        String sql = new StringBuilder()
                .append("select a.*,s.wp_code,bws.wp_name,m.wp_code as mes_cle_wp_code,bwm.wp_name as mes_cle_wp_name,")
                .append("\nmo.prod_code ,v.prod_name,mo.cust_code,cust.cust_name,iu.user_name as audit_name")
                .append("\nfrom mes_mo_lbcl a")
                .append("\nleft join bs_mo_tpwp s on a.mo_code = s.mo_code and a.org_code = s.org_code and a.clb_mo_tpwp_id = s.mo_tpwp_id")
                .append("\nleft join bs_wp bws on s.org_code = bws.org_code and s.wp_code = bws.wp_code  ")
                .append("\nleft join bs_mo_tpwp m on a.mo_code = m.mo_code and a.org_code = m.org_code and a.cle_mo_tpwp_id  = m.mo_tpwp_id")
                .append("\nleft join bs_wp bwm on m.org_code = bwm.org_code and m.wp_code = bwm.wp_code  ")
                .append("\nleft join bs_mo mo on mo.org_code = a.org_code  and mo.mo_code = a.mo_code ")
                .append("\nleft join vi_bs_prod v on v.org_code = mo.org_code and v.prod_code = mo.prod_code ")
                .append("\nleft join bs_cust cust on cust.cust_code = mo.cust_code ")
                .append("\nleft join ims_user iu on iu.user_code = a.audit_by ")
                .append("\nwhere a.org_code  =:org_code and a.mo_code =:mo_code").toString();
        // The result table is stored under result_revoke on the same params row, which is also
        // returned.
        DataTable dts = this.masterDaoHelper.select(sql, params);
        params.setObject("result_revoke", dts);
        return params;
    }

    /**
     * DESC: 扫描参数检查.
     *
     * @param params 参数.
     */
    private void disHtml(DataRow params)
    {
        // 1.批次是否已存在.
        this.disHtmlExists(params);
        // 2.组织参数检查.
        this.disHtmlOrgExists(params);
        // 3.当前扫描LB扫描.
        this.checkLb(params);
        // 4.工单检查.
        this.disHtmlMo(params);
        // 5.设备与工装.
        this.disHtmlDevWu(params);
        // 6.存在已完工批次信息.
        this.disHtmlLbIsWpCmp(params);
    }

    /**
     * DESC: 设备与工装.
     *
     * @param params 参数.
     */
    private void disHtmlDevWu(DataRow params)
    {
        // Runs only when the lot check has produced lb_info; wu_code and dev_code are each
        // validated separately and skipped when they are empty or the placeholder -.
        if (params.existsAndNotEmpty("lb_info")) {
            DataRow lbInfo = params.getObject("lb_info", DataRow.class);
            if (lbInfo.existsAndNotEmpty("wu_code") && !"-".equals(lbInfo.getString("wu_code"))) {
                // wu_code 是否存在数据检查
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_wu");
                in.setObject("org_code", lbInfo.getObject("org_code"));
                in.setObject("wu_code", lbInfo.getObject("wu_code"));
                in.setLong("check_type", 1L);
                // checkData returns the stored record, and its code and name overwrite the values
                // in params.
                DataRow wu = this.checkHelper.checkData(in);
                params.setString("wu_code", wu.getString("wu_code"));
                params.setString("wu_name", wu.getString("wu_name"));
            }
            if (lbInfo.existsAndNotEmpty("dev_code") && !"-".equals(lbInfo.getString("dev_code"))) {
                // dev_code 是否存在数据检查
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_dev");
                in.setObject("org_code", lbInfo.getObject("org_code"));
                in.setObject("dev_code", lbInfo.getObject("dev_code"));
                in.setLong("check_type", 1L);
                DataRow dev = this.checkHelper.checkData(in);
                params.setString("dev_code", dev.getString("dev_code"));
                params.setString("dev_name", dev.getString("dev_name"));
            }
        }
    }

    /**
     * DESC: 工单检查.
     *
     * @param params 参数.
     */
    private void disHtmlMo(DataRow params)
    {
        // Validates the order through the generic checkData form, in which model_code names the
        // table being checked.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6145L);
        this.checkHelper.checkData(in);
    }

    /**
     * DESC: 组织检查.
     *
     * @param params 参数.
     */
    private void disHtmlOrgExists(DataRow params)
    {
        // org_code
        this.checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);

    }

    /**
     * DESC: 批次lpn是否存在出货单,并且出货单日期大于实绩读取时间.
     *
     * @param params 参数.
     */
    private void disHtmlLbRoLpn(DataRow params)
    {
        // cur_lbs
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            // With no lots there is nothing to compare, so the shipping check is skipped.
            return;
        }
        // wp_revoke_state 工序撤销状态
        if (0 == params.getInt("wp_revoke_state")) {
            // A revoke state of 0 turns this check off entirely.
            return;
        }
        // The lot code is passed as the lpn key, so shipping rows are matched by lot code.
        String sql = new StringBuilder()
                .append("select lpn,ro_date")
                .append(" from wms_ro_lpn_dt")
                .append(" where org_code =:org_code and lpn=:lpn").toString();
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        // Lots without a completion time are skipped. For each remaining lot, any shipping row for
        // which DateTimeUtils.greater reports ro_date over lbwp_pedate stops the scan with
        // mes.msg.1713, naming the lot.
        curLbs.forEach(b -> {
            // b.lbwp_pedate 工序完成实绩时间
            if (b.notExistsOrIsEmpty("lbwp_pedate")) {
                // A return inside the forEach lambda only skips this lot, acting like continue;
                // the same holds for the inner loop.
                return;
            }
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("lpn", b.getObject("lb_code"));
            DataTable dts = this.masterDaoHelper.select(sql, temp);
            if (dts.isEmpty()) {
                return;
            }
            dts.forEach(k -> {
                if (k.notExistsOrIsEmpty("ro_date")) {
                    return;
                }
                if (DateTimeUtils.greater(k.getDate("ro_date"), b.getDate("lbwp_pedate"))) {
                    String s1 = this.checkHelper.getColumnNameAndValue(b, new String[]{"lb_code"});
                    String msg = this.messageHelper.getAsFormat("mes.msg.1713", new Object[]{s1});
                    throw new BusinessException(msg);
                }
            });
        });
    }

    /**
     * DESC: 存在已完工批次信息.
     *
     * @param params 参数.
     */
    private void disHtmlLbIsWpCmp(DataRow params)
    {
        // cur_lbs
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        // wp_revoke_state 工序撤销状态
        if (0 == params.getInt("wp_revoke_state")) {
            return;
        }
        // AtomicBoolean serves as a mutable flag because a lambda cannot assign a local variable.
        // One completed lot (is_wp_cmp = y) is enough to run the shipping check, which then
        // examines every lot in cur_lbs, not only the completed ones.
        AtomicBoolean flag = new AtomicBoolean(false);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        curLbs.forEach(b -> {
            // 1.is_wp_cmp 字段.
            if ("y".equals(b.getString("is_wp_cmp"))) {
                flag.set(true);
            }
        });
        // 2.存在已完成标识.
        if (flag.get()) {
            // 3.判断(lpn是否存在出货单.并且出货单日期大于实绩读取时间).
            this.disHtmlLbRoLpn(params);
        }
    }

    /**
     * DESC: 是否存在.
     *
     * @param params 参数.
     */
    private void disHtmlExists(DataRow params)
    {
        // An absent or empty flag passes; only an explicit y throws.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        // The message is built from a temporary row that puts current_lb_code under lb_code, so
        // the formatted text names the lot being scanned.
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = this.messageHelper.getAsFormat("common.record.multi.column.exists",
                    new Object[]{this.checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"})});
            throw new BusinessException(msg);
        }
    }
}
