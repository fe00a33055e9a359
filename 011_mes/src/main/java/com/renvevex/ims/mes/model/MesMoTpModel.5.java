package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;


    /**
     * 校验工单工艺工序的修改，并整理出新增、删除、修改的工序
     *
     * @param inRow 工单信息
     * @return 校验时使用的参数，包含修改前后的最后收集工序
     */
    private DataRow check(final DataRow inRow, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps,
                          List<DataRow> addBsMoTpwpList, List<DataRow> deleteBsMoTpwpList, List<DataRow> updateBsMoTpwpList) {
        // check mutates its inputs. The add, delete and update lists are outputs filled here, and
        // every new flow and process row receives this work order's mo_code and org_code. Each
        // rule below throws BusinessException at the first violation, so later checks assume the
        // earlier ones passed.
        String orgCode = DataRowUtils.getStringOrOld(inRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(inRow, "mo_code");
        String phaseCode = DataRowUtils.getStringOrOld(inRow, "phase_code");
        String tpCode = DataRowUtils.getStringOrOld(inRow, "tp_code");
        //工单是否存在
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", orgCode);
        in.setString("mo_code", moCode);
        in.setLong("check_type", 6153L);
        // The returned row supplies the pl_code and created_date that the steps below rely on.
        DataRow bsMoDataRow = this.checkHelper.checkData(in);
        //生产线是有管控
        if (bsMoDataRow.existsAndNotEmpty("pl_code")) {
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", bsMoDataRow.getString("pl_code"));
            paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserPlPower(paramsPower);
        }
        // This overwrites whatever keys the submitted rows carried, so the comparisons and flow
        // checks below always match this work order.
        for (DataRow bsMoTpstru : newBsMoTpstrus) {
            bsMoTpstru.setString("mo_code", moCode);
            bsMoTpstru.setString("org_code", orgCode);
        }
        for (DataRow bsMoTpwp : newBsMoTpwps) {
            bsMoTpwp.setString("mo_code", moCode);
            bsMoTpwp.setString("org_code", orgCode);
        }
        String sql;
        //当前工单下工艺对应的工序流程
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCode);
        params.setString("phase_code", phaseCode);
        params.setString("tp_code", tpCode);
        // The old flows and processes are loaded for the whole work order by org_code and mo_code.
        sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, "
                + "is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n"
                + " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        DataTable bsMoTpstruDataTable = this.masterDaoHelper.select(sql, params);
        sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, "
                + "seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
                + " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
        DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, params);
        // Old and new rows are matched by mo_tpwp_id, not by wp_code. For example, old ids {A, B}
        // and new ids {B, C} give delete A, update B and add C.
        List<String> oldMoTpwpIdList = bsMoTpwpDataTable.stream().map(oldBsMoTpwp -> oldBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        List<String> newMoTpwpIdList = newBsMoTpwps.stream().map(newBsMoTpwp -> newBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        // deleteBsMoTpwp is a separate working list. It is narrowed below to processes whose
        // wp_code vanishes entirely, while deleteBsMoTpwpList keeps every removed id for the
        // caller. Pruning one list must not touch the other.
        List<DataRow> deleteBsMoTpwp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> !newMoTpwpIdList.contains(oldBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        //增量配置
        List<DataRow> deleteTemp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> !newMoTpwpIdList.contains(oldBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        deleteBsMoTpwpList.addAll(deleteTemp);
        List<DataRow> addTemp = newBsMoTpwps.stream().filter(newBsMoTpwp -> !oldMoTpwpIdList.contains(newBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        addBsMoTpwpList.addAll(addTemp);
        List<DataRow> updateTemp = newBsMoTpwps.stream().filter(newBsMoTpwp -> oldMoTpwpIdList.contains(newBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        updateBsMoTpwpList.addAll(updateTemp);
        List<String> newWpCodeList = newBsMoTpwps.stream().map(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code")).distinct().collect(Collectors.toList());
        DataRow wpParam = DataRowImpl.create();
        wpParam.setString("org_code", orgCode);
        wpParam.setObject("wp_code", newWpCodeList);
        //工单配置时对应的工艺工序被禁用
        sql = "select org_code, wp_code from bs_wp where org_code =:org_code and is_valid = 'n' and wp_code in (:wp_code)";
        DataTable wpDataTable = this.masterDaoHelper.select(sql, wpParam);
        if (wpDataTable.isNotEmpty()) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(wpDataTable.get(0), new String[]{"org_code", "wp_code"}));
        }
        List<String> oldWpCodeList = bsMoTpwpDataTable.stream().map(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code")).distinct().collect(Collectors.toList());
        // A removed id whose wp_code still appears in the new configuration is a re-keyed process,
        // not a deletion. It is dropped here and checked instead in the loop over
        // deleteBsMoTpwpList further down.
        if (deleteBsMoTpwp.size() > 0) {
            Iterator<DataRow> iterator = deleteBsMoTpwp.iterator();
            while (iterator.hasNext()) {
                DataRow delDataRow = iterator.next();
                if (newWpCodeList.contains(delDataRow.getString("wp_code"))) {
                    iterator.remove();
                }
            }
        }
        Set<String> delWpCodeSet = deleteBsMoTpwp.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toSet());
        List<String> delWpCodeList = new ArrayList<>(delWpCodeSet);
        for (DataRow delDataRow : deleteBsMoTpwp) {
            // These rows are used as SQL parameter rows later (:org_code, :mo_code, :mo_tpwp_id),
            // so the keys must be present on them.
            delDataRow.setString("org_code", orgCode);
            delDataRow.setString("mo_code", moCode);
            if ("n".equals(delDataRow.getString("is_ngdeal_wp"))) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> delDataRow.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                if (temp.size() == 1) {
                    delDataRow.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                }
            }

        }
        if (deleteBsMoTpwp.size() > 0) {
            // Every row left in deleteBsMoTpwp already has a wp_code missing from the new
            // configuration, so the inner match is always empty. As a result, every rework row
            // (is_ngdeal_wp = 'y') is taken out of the deletion checks and out of delWpCodeList.
            List<DataRow> temp = deleteBsMoTpwp.stream().filter(delDataRow -> "y".equals(delDataRow.getString("is_ngdeal_wp"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                for (DataRow ngBsMoTpwp : temp) {
                    List<DataRow> list = newBsMoTpwps.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(ngBsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                    if (list.size() == 0) {
                        deleteBsMoTpwp.remove(ngBsMoTpwp);
                        delWpCodeList.remove(ngBsMoTpwp.getString("wp_code"));
                    }
                }
            }
        }
        // Every created_date filter below uses the window from the work order's creation to one
        // day past the current server time. For an order created on day 0 and edited on day 7, the
        // window runs from day 0 to day 8 at the same time of day.
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        //工艺工序被删除:是否存在工单相同工序的标准消耗信息
        if (delWpCodeList.size() > 0) {
            // params is one shared parameter row. Keys such as wp_code, sdcl_stat, sd_mo_tpwp_id
            // and mo_tpwp_id are overwritten by later steps, so each query must set the keys it
            // needs before it runs.
            params.setObject("wp_code", delWpCodeList);
            sql = "select wp_code from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code" +
                    " and wp_code in (:wp_code) and created_date between :before_date and :after_date";
            DataTable bsMoMtrlLocDataTable = this.masterDaoHelper.select(sql, params);
            if (bsMoMtrlLocDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0500", (Object) bsMoMtrlLocDataTable.get(0).getString("wp_code")));
            }

            // 被删除的批量清洗工序是否存在未完成的清洗批
            List<DataRow> delBatQcDataRow = deleteBsMoTpwp.stream().filter(delDataRow -> "y".equals(delDataRow.getString("is_bat_qc"))).collect(Collectors.toList());
            if (delBatQcDataRow.size() > 0) {
                // The checks below treat statuses 1 and 2 as the unfinished batch states and 3 as
                // the completed one.
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                params.setObject("qc_mo_tpwp_id", delBatQcDataRow.stream().map(batQcTpwp -> batQcTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                params.setObject("sdcl_stat", sdclStat);
                sql = "select bmt.wp_code from mes_mo_sdcl mms left join bs_mo_tpwp bmt on mms.org_code = bmt.org_code and mms.qc_mo_tpwp_id = bmt.mo_tpwp_id\n"
                        + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.qc_mo_tpwp_id in (:qc_mo_tpwp_id) and mms.sdcl_stat in (:sdcl_stat) and mms.created_date between :before_date and :after_date";
                DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                if (mesMoSdclDatatable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0501", (Object) mesMoSdclDatatable.get(0).getString("wp_code")));
                }

                //已完成清洗批的源工序
                sql = "select sd_mo_tpwp_id from mes_mo_sdcl\n"
                        + " where org_code =:org_code and mo_code =:mo_code and qc_mo_tpwp_id in (:qc_mo_tpwp_id) and sdcl_stat = 3"
                        + " and  created_date between :before_date and :after_date";
                // Completed batches still matter: a wp_rs = 0 carrier left on their source process
                // blocks deleting the cleaning process.
                mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                if (mesMoSdclDatatable.isNotEmpty()) {
                    List<String> sdMoTpwpIdList = mesMoSdclDatatable.stream().map(mesMoSdcl -> mesMoSdcl.getString("sd_mo_tpwp_id")).collect(Collectors.toList());
                    params.setObject("sd_mo_tpwp_id", sdMoTpwpIdList);
                    //源工序上是否存在 wp_rs = 0 的载具
                    sql = "select bmt.wp_code from mes_mo_lb mml left join bs_mo_tpwp bmt on mml.org_code = bmt.org_code and mml.mo_tpwp_id = bmt.mo_tpwp_id\n"
                            + " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.mo_tpwp_id in (:sd_mo_tpwp_id) and mml.wp_rs = 0"
                            + " and mml.created_date between :before_date and :after_date";
                    DataTable mesMoLbDataTable = this.masterDaoHelper.select(sql, params);
                    if (mesMoLbDataTable.isNotEmpty()) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1074", (Object) mesMoLbDataTable.get(0).getString("wp_code")));
                    }
                }
            }

            // 是否存在待过账的上料记录
            params.setObject("wp_code", delWpCodeList);
            params.setInt("pstld_stat", 1);
            sql = "select wp_code from mes_mo_post_ld\n"
                    + " where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code) and pstld_stat =:pstld_stat"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, params);
            if (mesMoPostLdDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0502", (Object) mesMoPostLdDataTable.get(0).getString("wp_code")));
            }
            // 是否存在关联工单的工装
            params.setObject("wp_code", delWpCodeList);
            sql = "select wp_code from mes_mo_eam\n"
                    + " where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code) and is_rel_mo = 'y' and eam_src = 2"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoMtoolLdDataTable = this.masterDaoHelper.select(sql, params);
            if (mesMoMtoolLdDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0503", (Object) mesMoMtoolLdDataTable.get(0).getString("wp_code")));
            }

            // 被删除工序作为源工序是否存在未完成的清洗批
            List<Integer> sdclStat = new ArrayList<>();
            sdclStat.add(1);
            sdclStat.add(2);
            // This covers every fully removed process, not only cleaning ones, as the source side
            // of an unfinished batch. The key replaces the completed-batch source ids set earlier.
            params.setObject("sd_mo_tpwp_id", deleteBsMoTpwp.stream().map(batQcTpwp -> batQcTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
            params.setObject("sdcl_stat", sdclStat);
            sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs from mes_mo_sdcl\n"
                    + " where org_code =:org_code and mo_code =:mo_code and sd_mo_tpwp_id in (:sd_mo_tpwp_id) and sdcl_stat in (:sdcl_stat)"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
            if (mesMoSdclDatatable.isNotEmpty()) {
                // A matching row always exists here, because the query was filtered by these same
                // ids.
                List<DataRow> list = deleteBsMoTpwp.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(mesMoSdclDatatable.get(0).getString("sd_mo_tpwp_id"))).collect(Collectors.toList());
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1749", list.get(0).getString("wp_code"), mesMoSdclDatatable.get(0).getString("cl_code")));
            }
        }

        // This loop also sees re-keyed rows. A non-empty temp means the same wp_code is still
        // configured under a new id, and the first such new row is compared flag by flag with the
        // old one.
        if (deleteBsMoTpwpList.size() > 0) {
            for (DataRow delBsMoTpwp : deleteBsMoTpwpList) {
                // The old row itself is the parameter row for the lookups below, so it carries its
                // own date window.
                delBsMoTpwp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                delBsMoTpwp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                List<DataRow> temp = newBsMoTpwps.stream().filter(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code").equals(delBsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                if (temp.size() > 0) {
                    if ("n".equals(delBsMoTpwp.getString("is_ngdeal_wp"))) {
                        //原收集工序转移载具，新配置不转移：检查原工序是否已有载具工序记录
                        if ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "y".equals(delBsMoTpwp.getString("is_tf_lb")) && "n".equals(temp.get(0).getString("is_tf_lb"))) {
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                        //原收集工序批量清洗，新配置不清洗：检查未完成的清洗批及载具工序记录
                        if ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "y".equals(delBsMoTpwp.getString("is_bat_qc")) && "n".equals(temp.get(0).getString("is_bat_qc"))) {
                            List<Integer> sdclStat = new ArrayList<>();
                            sdclStat.add(1);
                            sdclStat.add(2);
                            List<String> batQcIdList = new ArrayList<>();
                            batQcIdList.add(delBsMoTpwp.getString("mo_tpwp_id"));
                            // These writes into the shared params remain after the loop, so later
                            // queries that use params see the date window recomputed here.
                            params.setObject("qc_mo_tpwp_id", batQcIdList);
                            params.setObject("sdcl_stat", sdclStat);
                            params.setDate("before_date", bsMoDataRow.getDate("created_date"));
                            params.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                            sql = "select bmt.wp_code from mes_mo_sdcl mms left join bs_mo_tpwp bmt on mms.org_code = bmt.org_code and mms.qc_mo_tpwp_id = bmt.mo_tpwp_id\n"
                                    + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.qc_mo_tpwp_id in (:qc_mo_tpwp_id) and mms.sdcl_stat in (:sdcl_stat) and mms.created_date between :before_date and :after_date";
                            DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                            if (mesMoSdclDatatable.isNotEmpty()) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0501", (Object) mesMoSdclDatatable.get(0).getString("wp_code")));
                            }
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                        //原收集工序不转移载具而新配置转移，或原工序不清洗而新配置清洗：检查原工序是否已有载具工序记录
                        if (("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "n".equals(delBsMoTpwp.getString("is_tf_lb")) && "y".equals(temp.get(0).getString("is_tf_lb")))
                                || ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "n".equals(delBsMoTpwp.getString("is_bat_qc")) && "y".equals(temp.get(0).getString("is_bat_qc")))) {
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                    } else if ("n".equals(temp.get(0).getString("is_ngdeal_wp"))) {
                        sql = "select 1 from mes_mo_lbwp\n"
                                + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                + " and created_date between :before_date and :after_date";
                        if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                        }
                    }
                }
            }
        }
        // 被删除的工序是否存在报工记录
        if (deleteBsMoTpwp.size() > 0) {
            for (DataRow delDataRow : deleteBsMoTpwp) {
                // This lookup has no created_date window and applies only to fully removed
                // processes.
                sql = "select 1 from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
                if (this.masterDaoHelper.hasData(sql, delDataRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1221", delDataRow.getString("wp_code")));
                }
            }
        }
        // 存在 wp_rs = 0 的载具时，其所在工序不能被删除
        if ((inRow.notExistsOrIsEmpty("is_mas_check_ng") || "n".equals(inRow.getString("is_mas_check_ng")))) {
            sql = "select l.org_code, l.mo_code, l.lb_code, t.wp_code from mes_mo_lb l\n"
                    + " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id\n"
                    + " where 1=1 and l.org_code =:org_code and l.mo_code =:mo_code and l.wp_rs = 0 and l.lb_qty > 0"
                    + " and l.created_date between :before_date and :after_date";
            DataTable dsNgLbTpwp = this.masterDaoHelper.select(sql, params);
            if (dsNgLbTpwp.isNotEmpty()) {
                // Throwing inside forEach stops the iteration at the first carrier on a deleted
                // process. BusinessException must be unchecked for this to compile in a lambda.
                dsNgLbTpwp.forEach((ngLb) -> {
                    String wpCode = ngLb.getString("wp_code");
                    if (delWpCodeList.contains(wpCode)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0504", wpCode, ngLb.getString("lb_code")));
                    }
                });
            }

            // 这些载具所在的非返工工序，新配置中须有以其为前工序且 is_pre_pass = 'n' 的流程
            sql = "select t.wp_code, t.is_ngdeal_wp from mes_mo_lb l\n"
                    + " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id\n"
                    + " where 1=1 and l.org_code =:org_code and l.mo_code =:mo_code and l.wp_rs = 0 and l.lb_qty > 0"
                    + " and l.created_date between :before_date and :after_date group by t.wp_code, t.is_ngdeal_wp";
            // Grouping by process returns one row per process, so each process is checked once
            // however many carriers it holds.
            DataTable dsNgTpwp = this.masterDaoHelper.select(sql, params);
            if (dsNgTpwp.isNotEmpty()) {
                dsNgTpwp.forEach((ngLb) -> {
                    if ("n".equals(ngLb.getString("is_ngdeal_wp"))) {
                        boolean find = false;
                        for (DataRow tpstru : newBsMoTpstrus) {
                            if (ngLb.getString("wp_code").equals(tpstru.getString("pre_wp_code")) && "n".equals(tpstru.getString("is_pre_pass"))) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0505", ngLb.getString("wp_code")));
                        }
                        // return only ends this lambda call; the remaining processes are still
                        // checked.
                        return;
                    }
                });
            }

        }
        // 删除或者修改的工序是转移载具是否在MesMoLbWp存在数据
        List<DataRow> tfLbDataRowList = deleteBsMoTpwp.stream().filter(bsMoTpwpDataRow -> "y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))).collect(Collectors.toList());
        if (tfLbDataRowList.size() > 0) {
            for (DataRow tfLbDataRow : tfLbDataRowList) {
                tfLbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                tfLbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select 1 from mes_mo_lbwp\n"
                        + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                        + " and created_date between :before_date and :after_date";
                if (this.masterDaoHelper.hasData(sql, tfLbDataRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0506", tfLbDataRow.getString("wp_code")));
                }
            }
        }

        // 删除的工序在载具累计设置中存在时，是否已有载具工序记录
        sql = "select mo_tpwp_id from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code";
        DataTable bsMoLbStdaccDataTable = this.masterDaoHelper.select(sql, params);
        if (bsMoLbStdaccDataTable.isNotEmpty()) {
            List<String> ids = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : bsMoLbStdaccDataTable.getRows()) {
                ids.add(bsMoLbStdaccDataRow.getString("mo_tpwp_id"));
            }
            List<DataRow> accLbDataRowList = deleteBsMoTpwp.stream().filter(bsMoTpwpDataRow -> ids.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (accLbDataRowList.size() > 0) {
                for (DataRow accLbDataRow : accLbDataRowList) {
                    accLbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    accLbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    sql = "select 1 from mes_mo_lbwp\n"
                            + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                            + " and created_date between :before_date and :after_date";
                    if (this.masterDaoHelper.hasData(sql, accLbDataRow)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0507", accLbDataRow.getString("wp_code")));
                    }
                }
            }
        }

        // 原批量清洗工序存在未完成的清洗批时，其源工序须仍在新配置的前工序中
        List<DataRow> batQcDataRowList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_bat_qc"))).collect(Collectors.toList());
        if (batQcDataRowList.size() > 0) {
            for (DataRow batQcDataRow : batQcDataRowList) {
                batQcDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                batQcDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs from mes_mo_sdcl where org_code =:org_code and mo_code =:mo_code and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1, 2) and created_date between :before_date and :after_date";
                DataTable mesMoSdclDataTable = this.masterDaoHelper.select(sql, batQcDataRow);
                if (mesMoSdclDataTable.size() > 0) {
                    // 清洗批的源工序
                    List<String> sdMoTpwpIdList = mesMoSdclDataTable.stream().map(mesMoSdcl -> mesMoSdcl.getString("sd_mo_tpwp_id")).collect(Collectors.toList());
                    List<String> sdWpCodeList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> sdMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                    // 新配置中该清洗工序的流程
                    List<DataRow> bsMoTpstruList = newBsMoTpstrus.stream().filter(bsMoTpStru -> bsMoTpStru.getString("wp_code").equals(batQcDataRow.getString("wp_code"))).collect(Collectors.toList());
                    if (bsMoTpstruList.size() > 0) {
                        List<String> preWpCodeList = bsMoTpstruList.stream().map(bsMoTpStru -> bsMoTpStru.getString("pre_wp_code")).collect(Collectors.toList());
                        // 前工序中的非返工工序，同一父组下的其他工序也算在内
                        List<DataRow> list = newBsMoTpwps.stream().filter(bsMoTpwp -> "n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && preWpCodeList.contains(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                        List<String> curSdQcWpCodeList = new ArrayList<>();
                        // This takes the first non-rework predecessor in the new flows. The code
                        // expects at least one, since get(0) throws on an empty list.
                        DataRow curSdQcDataRow = list.get(0);
                        curSdQcWpCodeList.add(curSdQcDataRow.getString("wp_code"));
                        // Sibling processes in the same parent group also count as valid sources.
                        // For example, predecessor W2 in group G with W3 and W4 gives {W2, W3,
                        // W4}.
                        if (curSdQcDataRow.existsAndNotEmpty("par_wp_grp")) {
                            List<String> wpCodeList = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("par_wp_grp").equals(curSdQcDataRow.getString("par_wp_grp")) && !newBsMoTpwp.getString("wp_code").equals(curSdQcDataRow.getString("wp_code"))).map(newBsMoTpwp -> newBsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                            curSdQcWpCodeList.addAll(wpCodeList);
                        }
                        // Every source process of an open batch must be in this set. Only the
                        // first source and the first batch's cl_code appear in the message.
                        if (!curSdQcWpCodeList.containsAll(sdWpCodeList)) {
                            DataRow mesMoSdclDataRow = mesMoSdclDataTable.get(0);
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1083", sdWpCodeList.get(0), batQcDataRow.getString("wp_code"), mesMoSdclDataRow.getString("cl_code")));
                        }
                    }
                }
            }
        }

        //新增转移载具工序时，其后的原工序是否已有载具工序记录
        if (addBsMoTpwpList.size() > 0) {
            List<String> addWpCodes = addBsMoTpwpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            for (DataRow addDataRow : addBsMoTpwpList) {
                //是否存在转移载具
                if (!oldWpCodeList.contains(addDataRow.getString("wp_code")) && "y".equals(addDataRow.getString("is_tf_lb"))) {
                    String afterWpCode = this.getAfterOldWp(addDataRow.getString("wp_code"), newBsMoTpstrus, newBsMoTpwps, addWpCodes);
                    if (null != afterWpCode && oldWpCodeList.contains(afterWpCode)) {
                        // The list is never empty, since afterWpCode was found in oldWpCodeList.
                        // The first old row with that code serves as the parameter row.
                        List<DataRowImpl> list = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(afterWpCode)).collect(Collectors.toList());
                        if (list.size() > 0) {
                            DataRow afterDataRow = list.get(0);
                            afterDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                            afterDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                            sql = "select 1 from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id" +
                                    " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, afterDataRow)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1084", addDataRow.getString("wp_code")));
                            }
                        }
                    }
                }
            }
        }
        //修改前
        this.loadBsMoTpwp(bsMoTpstruDataTable, bsMoTpwpDataTable);
        // The old rows here and the new rows below go through the same two calls, so the two
        // results can be compared.
        List<DataRow> oldLastWpList = this.mesLbScanCheckService.getLastClctWp(bsMoTpstruDataTable.getRows(), bsMoTpwpDataTable.getRows());
        //修改后
        DataTable newBsMoTpstruDataTable = new DataTable();
        newBsMoTpstruDataTable.addRows(newBsMoTpstrus);
        DataTable newBsMoTpwpDataTable = new DataTable();
        newBsMoTpwpDataTable.addRows(newBsMoTpwps);
        this.loadBsMoTpwp(newBsMoTpstruDataTable, newBsMoTpwpDataTable);
        List<DataRow> newLastWpList = this.mesLbScanCheckService.getLastClctWp(newBsMoTpstruDataTable.getRows(), newBsMoTpwpDataTable.getRows());


        //判断最后收集工序是否变化
        //修改前的最后收集工序
        DataRow oldLastClcWp = null;
        // The old configuration must yield at least one collection process here; otherwise get(0)
        // throws.
        oldLastWpList = oldLastWpList.stream().filter((bsMoTpwp) -> "y".equals(bsMoTpwp.getString("is_clct_wp"))).collect(Collectors.toList());
        // A first row with is_rnd_wp_type 2 is taken as is, without narrowing to its parent group.
        if (oldLastWpList.get(0).getInt("is_rnd_wp_type") == 2) {
            oldLastClcWp = oldLastWpList.get(0);
        } else if (oldLastWpList.get(0).existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = oldLastWpList.get(0).getString("par_wp_grp");
            //最后工序为父组下子组，取顺序最小的
            oldLastWpList = oldLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).sorted(Comparator.comparing((bsMoTpwp) -> bsMoTpwp.getLong("seq"))).collect(Collectors.toList());
            oldLastClcWp = oldLastWpList.get(0);
        } else {
            oldLastClcWp = oldLastWpList.get(0);
        }
        // These keys carry the result to the caller through the returned row.
        params.setObject("old_last_clctwp", oldLastClcWp);
        params.setObject("old_last_wps", oldLastWpList);
        //修改后的最后收集工序
        DataRow nowLastClcWp = null;
        // nowLastClcWp stays null when no new collection process is found. The steps after this
        // block read it, and oldLastClcWp, without a null test.
        newLastWpList = newLastWpList.stream().filter((bsMoTpwp) -> "y".equals(bsMoTpwp.getString("is_clct_wp"))).collect(Collectors.toList());
        if (newLastWpList.size() > 0) {
            if (newLastWpList.get(0).getInt("is_rnd_wp_type") == 2) {
                nowLastClcWp = newLastWpList.get(0);
            } else if (newLastWpList.get(0).existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = newLastWpList.get(0).getString("par_wp_grp");
                //最后工序为父组下子组，取顺序最小的
                newLastWpList = newLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).sorted(Comparator.comparing((bsMoTpwp) -> bsMoTpwp.getLong("seq"))).collect(Collectors.toList());
                nowLastClcWp = newLastWpList.get(0);
            } else {
                nowLastClcWp = newLastWpList.get(0);
            }
        }
        params.setObject("now_last_clctwp", nowLastClcWp);
        params.setObject("now_last_wps", newLastWpList);

        // Three cases follow, depending on whether the new and old last collection processes lie
        // in a parent group. Each case blocks on carriers that would be left mid-group.
        if (nowLastClcWp.existsAndNotEmpty("par_wp_grp")) {
            DataRow finalNowLastClcWp = nowLastClcWp;
            List<String> newParWpGrpList = newBsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalNowLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            if (oldLastClcWp.existsAndNotEmpty("par_wp_grp")) {
                DataRow finalOldLastClcWp = oldLastClcWp;
                List<String> oldParWpGrpList = bsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalOldLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                // This leaves the old group's codes that are missing from the new group; old {W1,
                // W2, W3} and new {W2, W3, W4} leave {W1}.
                oldParWpGrpList.removeAll(newParWpGrpList);
                if (oldParWpGrpList.size() > 0) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("org_code", params.getString("org_code"));
                    temp.setString("mo_code", params.getString("mo_code"));
                    temp.setObject("wp_code", oldParWpGrpList);
                    temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    // Unfinished carriers (is_wp_cmp = 'n', is_chg_lb = 'n') in the old group
                    // refuse the edit only when one of those codes has a stored bs_mo_tpwp row for
                    // this work order.
                    sql = "select 1 from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code)";
                    //是否存在
                    if (this.masterDaoHelper.hasData(sql, temp)) {
                        temp.setObject("par_wp_grp", oldLastClcWp.getString("par_wp_grp"));
                        sql = "select lb.lb_code from mes_mo_lb lb \n" +
                                "left join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id \n" +
                                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp ='n' and lb.is_chg_lb ='n' and tp.par_wp_grp =:par_wp_grp and lb.created_date between :before_date and :after_date\n";
                        DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                        if (dataTable.isNotEmpty()) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1098", dataTable.get(0).getString("lb_code")));
                        }
                    }
                }
            } else {
                // The old last process had no group, so any unfinished carrier on a process of the
                // new group blocks the edit.
                DataRow temp = DataRowImpl.create();
                temp.setString("org_code", params.getString("org_code"));
                temp.setString("mo_code", params.getString("mo_code"));
                temp.setObject("wp_code", newParWpGrpList);
                temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select lb.lb_code, tp.wp_code from mes_mo_lb lb \n" +
                        " left join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id \n" +
                        " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp ='n' and lb.is_chg_lb = 'n' \n" +
                        " and tp.wp_code in (:wp_code) and lb.created_date between :before_date and :after_date \n";
                DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                if (dataTable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1099", dataTable.get(0).getString("wp_code"), dataTable.get(0).getString("lb_code")));
                }
            }
        } else if (oldLastClcWp.existsAndNotEmpty("par_wp_grp")) {
            DataRow finalOldLastClcWp = oldLastClcWp;
            List<String> oldParWpGrpList = bsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalOldLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            // This check applies only when the new last process came from the old group. Completed
            // carriers (is_wp_cmp = 'y') on the other members then block the edit.
            if (oldParWpGrpList.contains(nowLastClcWp.getString("wp_code"))) {
                oldParWpGrpList.remove(nowLastClcWp.getString("wp_code"));
                DataRow temp = DataRowImpl.create();
                temp.setString("org_code", params.getString("org_code"));
                temp.setString("mo_code", params.getString("mo_code"));
                temp.setObject("wp_code", oldParWpGrpList);
                temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select lb.lb_code, tp.wp_code from mes_mo_lb lb" +
                        "\nleft join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id" +
                        "\nwhere lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp = 'y' and lb.is_chg_lb = 'n' and tp.wp_code in (:wp_code) and " +
                        "lb.created_date between :before_date and :after_date ";
                DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                if (dataTable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1100", dataTable.get(0).getString("wp_code")));
                }
            }
        }

        //后段收集工序不同
        if (!oldLastClcWp.getString("wp_code").equals(nowLastClcWp.getString("wp_code"))) {
            //原最后收集工序在父组中，修改后不在父组或父组已变化
            if ((oldLastClcWp.existsAndNotEmpty("par_wp_grp") && nowLastClcWp.existsAndIsEmpty("par_wp_grp")) ||
                    (oldLastClcWp.existsAndNotEmpty("par_wp_grp") && nowLastClcWp.existsAndNotEmpty("par_wp_grp")
                            && !oldLastClcWp.getString("par_wp_grp").equals(nowLastClcWp.getString("par_wp_grp")))
            ) {
                // oldLastWpList was narrowed to this group above, so the filter keeps the group's
                // ids.
                String parWpGrp = oldLastClcWp.getString("par_wp_grp");
                List<String> endMoTpwpIdList = oldLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                //原最后收集工序上已完工且未关联 mes_mo_sin_lb 的载具
                sql = "select l.global_id from mes_mo_lb l" +
                        "\nleft join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code " +
                        "\nwhere l.is_wp_cmp ='y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null and l.org_code =:org_code and l.mo_code =:mo_code " +
                        "and l.mo_tpwp_id in (:mo_tpwp_id) and l.created_date between :before_date and :after_date\n";
                DataTable dsOldLastClcwpLb = this.masterDaoHelper.select(sql, params);
                //原最后收集工序仍在新配置中：提醒；不在新配置中：需确认删除
                if (newWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                    //存在载具且未确认
                    if (dsOldLastClcwpLb.isNotEmpty() && inRow.notExistsOrIsEmpty("add_confirm")) {
                        // Codes 4999 and 4998 let the caller tell the two prompts apart. 4999 is
                        // raised until the request carries add_confirm, and 4998 until it carries
                        // delete_confirm.
                        String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                        throw new BusinessException(4999, addMsg);
                    }
                } else {
                    // A removed old last process always needs delete_confirm, whether or not it
                    // holds carriers.
                    if (inRow.notExistsOrIsEmpty("delete_confirm")) {
                        String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", oldLastClcWp.getString("wp_code"));
                        throw new BusinessException(4998, deleteMsg);
                    }
                }
                //原最后收集工序不在父组中
            } else if (oldLastClcWp.existsAndIsEmpty("par_wp_grp")) {
                sql = "select l.global_id from mes_mo_lb l" +
                        "\nleft join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code " +
                        "\nwhere l.is_wp_cmp ='y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null and l.org_code =:org_code and l.mo_code =:mo_code " +
                        "and l.mo_tpwp_id =:mo_tpwp_id and l.created_date between :before_date and :after_date\n";
                // mo_tpwp_id becomes a single value here, in place of the list set in the other
                // branch.
                params.setString("mo_tpwp_id", oldLastClcWp.getString("mo_tpwp_id"));
                DataTable dsOldLastClcwpLb = this.masterDaoHelper.select(sql, params);
                //原最后收集工序仍在新配置中：提醒；不在新配置中：需确认删除
                if (newWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                    List<String> newLastWpCodeList = newLastWpList.stream().map((newLastWp) -> newLastWp.getString("wp_code")).collect(Collectors.toList());
                    // With one new last process, the outcome depends on whether the old one is
                    // among the processes that getNextNotClctWps returns for it.
                    if (newLastWpCodeList.size() == 1) {
                        List<DataRowImpl> noClctWpList = this.mesLbScanCheckService.getNextNotClctWps(0, moCode, nowLastClcWp.getString("wp_code"),
                                "y", newBsMoTpstrus);
                        List<String> noClctWpCodeList = new ArrayList<>();
                        if (noClctWpList.size() > 0) {
                            noClctWpCodeList = noClctWpList.stream().map(rndWp -> rndWp.getString("wp_code")).collect(Collectors.toList());
                        }
                        //原收集工序不在新最后收集工序之后的非收集工序中，且存在载具、未确认
                        if (dsOldLastClcwpLb.isNotEmpty() && !noClctWpCodeList.contains(oldLastClcWp.getString("wp_code")) &&
                                inRow.notExistsOrIsEmpty("add_confirm")) {
                            String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                            throw new BusinessException(4999, addMsg);
                        } else if (noClctWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                            // Either confirmation flag clears this prompt.
                            if (inRow.notExistsOrIsEmpty("add_confirm") && inRow.notExistsOrIsEmpty("delete_confirm")) {
                                String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", nowLastClcWp.getString("wp_code"));
                                throw new BusinessException(4998, deleteMsg);
                            }
                        }
                    } else if (newLastWpCodeList.size() > 1 && !newLastWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                        // With several new last processes, only an old one outside them that holds
                        // carriers raises the prompt.
                        if (dsOldLastClcwpLb.isNotEmpty() && inRow.notExistsOrIsEmpty("add_confirm")) {
                            String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                            throw new BusinessException(4999, addMsg);
                        }
                    }
                } else {
                    if (inRow.notExistsOrIsEmpty("delete_confirm")) {
                        String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", nowLastClcWp.getString("wp_code"));
                        throw new BusinessException(4998, deleteMsg);
                    }
                }
            }
        }
        // The returned row is the shared params. Besides the last-process keys, it still holds
        // every key the queries above left in it.
        return params;
    }

}
