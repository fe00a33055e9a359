package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private GrantHelper grantHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private MesMoLbService mesMoLbService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Sums lb_qty per label over the 'y' is_cpx_pack rows and writes each total back into the
     * matching row of the given table. The table is changed in place, and nothing is returned.
     */
    private void mesMoSdclLbNewList(DataTable mesMoLbDataTable, String orgCode){
        // The constant is compared first, so a row with a null is_cpx_pack is skipped rather than
        // failing.
        List<DataRow> temp = mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
        if (temp.size() == 0){
            return;
        }
        List<String> lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
        Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
        List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);

        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setObject("lb_code", lbCodeList);
        // Only one lbtype_code is bound. The set is non-empty here because temp has at least one
        // row. Labels whose rows carry a different type are not returned and keep their old
        // quantity.
        in.setString("lbtype_code", lbtypeCodeList.get(0));
        String mesMoLbSql = "select lb_code, sum(mes_mo_lb.lb_qty) lb_qty from mes_mo_lb\n" +
            " where org_code =:org_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n' group by lb_code";
        DataTable dataTable = masterDaoHelper.select(mesMoLbSql,in);
        // Only the first row with a matching lb_code gets the sum because of the break. For
        // example, lb_qty values 3 and 5 on two wp_rs = 1 rows give 8.
        for (DataRow newData : dataTable.getRows()) {
            for (DataRow oldData : mesMoLbDataTable.getRows()) {
                if (newData.getString("lb_code").equals(oldData.getString("lb_code"))) {
                    oldData.setNumeric("lb_qty", newData.getNumeric("lb_qty"));
                    break;
                }
            }
        }
    }

    /**
     * 查找后续的批量检验工序
     * @param params params
     * @return 批量检验工序,没有时返回null
     */
    public DataRow nextBatQc(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "current_is_bat_qc"}, 5);
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0);
        // A missing order step means there is nothing to search from.
        if(null == bsMoTpwpDataRow){
            return null;
        }
        DataRow returnBatQc = null;
        List<DataRow> nextWp = new ArrayList<>();
        String currentIsBatQc = params.getString("current_is_bat_qc");
        // When the current step is itself batch QC, it is the only candidate. Otherwise its direct
        // successors are checked.
        if ("y".equals(currentIsBatQc)) {
            nextWp.add(bsMoTpwpDataRow);
        }else{
            nextWp.addAll(this.getNextWp(bsMoTpwpDataRow));
        }

        // Among the candidates, the first one flagged is_bat_qc = 'y' is returned.
        for (DataRow dataRow:nextWp) {
            if ("y".equals(dataRow.getString("is_bat_qc"))) {
                returnBatQc = dataRow;
                break;
            }
        }

        // Fallback for parallel steps. The current step shares par_wp_grp with other steps of the
        // order, and any batch QC step that a sibling passes directly into is accepted.
        if (null == returnBatQc) {
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
                String sql = "select org_code, wp_code, seq from bs_mo_tpwp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id <>:mo_tpwp_id and par_wp_grp =:par_wp_grp";
                // This binds the step row, not params, so mo_tpwp_id and par_wp_grp come from the
                // row found for the current step.
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if(dataTable.isNotEmpty()){
                    sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                            "  from bs_mo_tpwp\n" +
                            " where org_code =:org_code and mo_code =:mo_code and is_bat_qc = 'y'";
                    DataTable batQcDataTable = masterDaoHelper.select(sql, params);
                    if(batQcDataTable.isNotEmpty()){
                        for (DataRow batQcDataRow : batQcDataTable.getRows()) {
                            sql = "select 1 from bs_mo_tpstru\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and is_pre_pass = :is_pre_pass and pre_wp_code =:pre_wp_code and wp_code =:wp_code";
                            // One bind row is reused. pre_wp_code and wp_code are overwritten on
                            // every inner pass, so no values from an earlier pair remain.
                            DataRow bsMoTpstruDataRow = DataRowImpl.create();
                            bsMoTpstruDataRow.setString("org_code", params.getString("org_code"));
                            bsMoTpstruDataRow.setString("mo_code", params.getString("mo_code"));
                            bsMoTpstruDataRow.setString("is_pre_pass", "y");
                            for (DataRow parWpGrpDataRow : dataTable.getRows()) {
                                bsMoTpstruDataRow.setString("pre_wp_code", parWpGrpDataRow.getString("wp_code"));
                                bsMoTpstruDataRow.setString("wp_code", batQcDataRow.getString("wp_code"));
                                if (masterDaoHelper.hasData(sql, bsMoTpstruDataRow)) {
                                    // The first batch QC step, in query order, that has a passing
                                    // link from any sibling wins.
                                    return batQcDataRow;
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnBatQc;
    }

    public DataRow getPrintData(DataRow params) {
        mesMoLbService.getPrintData(params);
        DataRow result = (DataRow) params.getObject("result", DataRow.class);
        // cur_uri is set after the base print data is built and before the hook, so the hook can
        // tell which request asked for it.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // The hook receives the same result object that is returned, so any changes it makes reach
        // the caller.
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });
        return result;
    }

    public DataTable tpFirstWp(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "tp_code"}, 5);
        // The query binds the bs_tp row found here, not the raw params.
        DataRow bsTpDataRow = checkHelper.checkData("bs_tp", params, 1);
        String sql = "select org_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_tpwp where org_code =:org_code and tp_code =:tp_code and is_clct_wp = 'y' and is_ngdeal_wp = 'n' order by seq";
        DataTable  bsTpwpDataTable = masterDaoHelper.select(sql, bsTpDataRow);
        DataTable dataTable = new DataTable();
        // Only the lowest-seq collection step that is not an NG-handling step is kept. The result
        // is a one-row table.
        dataTable.add((DataRowImpl) bsTpwpDataTable.get(0));
        return dataTable;
    }

    /**
     * 查询标签所需要的制程工厂不良项目
     * @param lbInfo 参数信息
     * @return 返回数据
     */
    @Deprecated
    public DataTable selectLbwpRp (DataRow lbInfo){
        checkHelper.checkDataRow(lbInfo, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        // Items with spl_item_rs 0 or 2 are returned for label steps that have no mes_mo_lbcl_dt
        // detail yet, newest first.
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, m.mo_tpwp_id, m.spl_prj_code, m.spl_item_rs, m.ng_item_code, m.spl_point_loc, m.spl_item_value, m.remark, bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc " ;
        return masterDaoHelper.select(sql, lbInfo);
    }

    /**
     * 按创建时间范围查询标签的制程工厂不良项目
     * @param moInfo 参数信息
     * @param lbCode 标签编码
     * @return 返回数据
     */
    public DataTable selectLbwpRp (DataRow moInfo , String lbCode){
        // This changes the caller's row: lb_code, before_date and after_date are written into it.
        moInfo.setString("lb_code", lbCode);
        checkHelper.checkDataRow(moInfo, new String[]{"org_code", "mo_code", "lb_code", "created_date"}, 5);
        moInfo.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the given created_date to one day past server time, so rows created
        // up to now fall inside it.
        moInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // Only results with spl_item_rs = 2 are returned, and only for the label's own step and
        // lbwp_id. Columns filled with null or 'n' have no source in these tables.
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, null mo_tpwp_id, m.ng_item_code, m.spl_point_loc, m.spl_item_value, null ng_cause, null rp_meth_code, null rp_tool_code, 'n' is_chg_part, null opart_mtrl_code, null opart_code, null oacclb_code, null npart_mtrl_code, null npart_code, null nacclb_code, null remark, bni.ng_item_name\n" +
                " from mes_mo_lbwp_qc m\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and m.created_date between :before_date and :after_date and m.spl_item_rs = 2 and exists (select 1 from mes_mo_lb lb\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and lb.created_date between :before_date and :after_date and lb.mo_tpwp_id = m.mo_tpwp_id and lb.lb_code = m.lb_code and lb.lbwp_id = m.lbwp_id)";
        return masterDaoHelper.select(sql, moInfo);
    }

    /**
     * 查询返工标签所需要的制程工厂不良项目
     * @param lbInfo 参数信息
     * @return 返回数据
     */
    public DataTable selectReworkLbwpRp(DataRow lbInfo){
        checkHelper.checkDataRow(lbInfo, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        // Same as the label query, but it reads rework labels from mes_mo_lb_rp and joins
        // mo_tpwp_id to mes_lb_tpwp.lb_tpwp_id.
        String sql = "select m.global_id, m.lbwp_id, m.seq, m.org_code, m.mo_code, m.lb_code, m.mo_tpwp_id, m.spl_prj_code, m.spl_item_rs, m.ng_item_code, m.spl_point_loc, m.spl_item_value, m.remark, bni.ng_item_name\n" +
                " from mes_mo_lbwp_qc m\n" +
                "left join mes_lb_tpwp mlt on m.mo_tpwp_id = mlt.lb_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb_rp lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc " ;
        return masterDaoHelper.select(sql, lbInfo);
    }

    /**
     * Successor steps are read through pass links: each bs_mo_tpstru row whose previous step has
     * the given mo_tpwp_id and is_pre_pass = 'y'. The joins are left joins, so a link without a
     * matching step row yields null step columns.
     */
    public List<DataRowImpl> getNextWp(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "mo_tpwp_id"}, 5);
        String sql = "select tp.mo_tpwp_id, tp.org_code, tp.mo_code, tp.tp_code, tp.tp_seq, tp.wp_code, tp.seq, tp.is_clct_wp, tp.is_ngdeal_wp, tp.is_bat_exec, tp.is_rex_bat, tp.is_tf_lb, tp.is_bat_qc, tp.cl_lev_type, tp.lbwp_dpart_type, tp.is_retest, tp.is_rnd_wp_type, tp.rnd_wp_type, tp.rnd_wp_nu, tp.rnd_wp_de, tp.rnd_ctl_type, tp.is_auto_rp, tp.bat_qc_rnd_type, tp.wrule_code, tp.rework_tp_code, tp.par_wp_grp, tp.par_wp_grp_type, tp.lbcre_type, tp.new_lbtype_code, tp.lb_stdqty, tp.lbrule_code, tp.olbrule_code, tp.label_temp_code, tp.is_pspl_fst, tp.remark, tp.wp_work_type, tp.is_auto_scrap, tp.rp_scrap_times\n" +
                " from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.is_pre_pass = 'y' and pretp.mo_tpwp_id =:mo_tpwp_id ";
        return masterDaoHelper.select(sql, params).getRows();
    }

    public DataTable lbAccQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
        // The window starts at the order's creation date and ends a day past server time.
        // before_date and after_date are written into params.
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // Only accessory labels bound to a step, meaning mo_tpwp_id is not null, are listed.
        String sql = "select mmla.global_id, mmla.mo_acclb_id, mmla.org_code, mmla.mo_code, mmla.acclb_code, mmla.bs_mo_lb_stdacc_id, mmla.lb_code, mmla.mo_tpwp_id, mmla.is_use, mmla.is_print, mmla.print_user, mmla.print_date, mmla.print_times, mmla.lb_grp, mmla.lb_grp_user, mmla.lb_grp_date, bl.lbtype_code sub_lbtype_code, bl.lbtype_name sub_lbtype_name, bw.wp_code, bw.wp_name, mmla.updated_by, mmla.updated_date, vi_updated_name.updated_name\n" +
                " from mes_mo_lb_acclb mmla\n" +
                "left join bs_mo_lb_stdacc bmls on mmla.bs_mo_lb_stdacc_id = bmls.bs_mo_lb_stdacc_id\n" +
                "left join bs_lbtype bl on bl.org_code = mmla.org_code and bmls.sub_lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmla.org_code and mmla.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_updated_name on mmla.updated_by = vi_updated_name.user_code\n" +
                " where mmla.org_code =:org_code and mmla.mo_code =:mo_code and mmla.lb_code =:lb_code and mmla.mo_tpwp_id is not null and mmla.created_date between :before_date and :after_date";
        return masterDaoHelper.select(sql, params);
    }

    public DataTable lbTfQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code"}, 5);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // The label is matched against new_lb_code, so this lists the transfers that produced the
        // label. Rows without mo_tpwp_id are excluded.
        String sql = "select mmt.global_id, mmt.org_code, mmt.mo_code, mmt.lb_code, mmt.new_lb_code, mmt.lbtype_code, mmt.lb_qty, mmt.new_lbtype_code, mmt.new_lb_qty, mmt.bat_lbwp_id, mmt.mo_tpwp_id, mmt.tf_src_type, bl.lbtype_name, bw.wp_code, bw.wp_name, mmt.updated_by, mmt.updated_date, vi_updated_name.updated_name\n" +
                "  from mes_mo_tflb mmt\n" +
                "left join bs_lbtype bl on bl.org_code = mmt.org_code and mmt.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmt.org_code and mmt.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_updated_name on mmt.updated_by = vi_updated_name.user_code\n" +
                " where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code =:lb_code and mmt.mo_tpwp_id is not null and mmt.created_date between :before_date and :after_date";
        return masterDaoHelper.select(sql, params);
    }

    @MasterTransactional
    public DataRow sdcl(DataRow mesMoSdclDataRow) {
        long startTime   = System.currentTimeMillis();
        checkHelper.checkDataRow(mesMoSdclDataRow, new String[]{"org_code", "mo_code", "wp_code", "sdcl_dts", "current_is_bat_qc"}, 5);
        // The queries below read before_date, after_date and qc_mo_tpwp_id from this row. Nothing
        // else in this method sets them, so this call has to come first.
        setRelationData(mesMoSdclDataRow);
        String orgCode = mesMoSdclDataRow.getString("org_code");

        // Without the QC module, a cl_code is drawn from the QC_CL_CODE numbering rule. The save
        // is rejected if that code already exists on an sdcl row in the date window.
        if (!grantHelper.enableQc()) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("dn_rule_code", "QC_CL_CODE");
            mesMoSdclDataRow.setString("cl_code", bsService.createCode(dataRow));
            String sql = "select sdcl_code from mes_mo_sdcl\n" +
                    " where org_code =:org_code and cl_code =:cl_code and created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0519", mesMoSdclDataRow.getString("cl_code")));
            }
        }
        // The labels are processed before the sdcl row is inserted. Progress and label updates
        // follow the insert.
        dealSdLbs(mesMoSdclDataRow);
        masterDaoHelper.insertTable("mes_mo_sdcl", mesMoSdclDataRow);

        // Only progress rows of the QC step in state 1 or 5 that have no tf_code are moved to
        // state 2.
        String sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow bsMoProgWpDataRow : dataTable.getRows()) {
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                updateBsMoProgWp.setInt("wp_stat", 2);
                // Rows coming from state 1 also record the current user and server time as the
                // take-in user and dates. Rows from state 5 keep theirs.
                if (bsMoProgWpDataRow.getInt("wp_stat") == 1) {
                    updateBsMoProgWp.setObject("old_tb_user", bsMoProgWpDataRow.getObject("tb_user"));
                    updateBsMoProgWp.setString("tb_user", requestHelper.getUser().getUserCode());
                    updateBsMoProgWp.setDate("tb_date", masterDaoHelper.getServerDateTime());
                    updateBsMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
                }
                masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
            }
        }

        updateSdclMesMoLb(mesMoSdclDataRow);

        // The QC result is pushed only when both is_sts_qc and is_audit are 'y'.
        if (mesMoSdclDataRow.existsAndNotEmpty("is_sts_qc") && mesMoSdclDataRow.existsAndNotEmpty("is_audit")
                && "y".equals(mesMoSdclDataRow.getString("is_sts_qc")) && "y".equals(mesMoSdclDataRow.getString("is_audit"))) {
            qcClCommonService.pushQcResult(mesMoSdclDataRow, 7, false);
        }

        // The custom hook runs last, after all writes, and receives the fully filled row.
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesLbSdclSaveForApi(mesMoSdclDataRow);
        });

        // Logs the elapsed time of the whole save in milliseconds.
        long endTime  = System.currentTimeMillis();
        logger.info("-----------sdcl------------" + (endTime - startTime));
        return mesMoSdclDataRow;
    }

    /**
     * The checks run in this fixed order. A ClientConfirmException from any of them stops the
     * rest, and its message goes into tips_msg instead of being thrown. Any other exception
     * propagates to the caller.
     */
    public void mesCheckBtUpMoTf(DataRow params){
        try {
            mesCheckBtUpMoTfParams(params);
            mesCheckBtUpMoTfMo(params);
            mesCheckBtUpMoTfWp(params);
            mesCheckBtUpMoTfPreWp(params);
            mesCheckBtUpMoTfWpRs(params);
            mesCheckBtUpMoTfSdcl(params);
            mesCheckBtUpMoTfAllPreWp(params);
            mesCheckBtUpMoTfRpho(params);
            mesCheckBtUpMoTfStoreLb(params);
        }catch(ClientConfirmException e){
            params.setObject("tips_msg", e.getMessage());
        }
    }
}
