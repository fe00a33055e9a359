package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasLbScanCommonService extends BaseService {

    @Autowired
    private GrantHelper grantHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private MesMoLbService mesMoLbService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * mes_mo_sdcl 分板拆料多个料号也获取对应的lb_qty
     *
     */
    private void mesMoSdclLbNewList(DataTable mesMoLbDataTable, String orgCode){
        // Only rows with is_cpx_pack "y" are refreshed. If there are none, the method returns
        // before any query runs, and every lb_qty keeps its current value.
        List<DataRow> temp = (List) mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))
        ).collect(Collectors.toList());

        if(temp.size() == 0){
            return;
        }

        List<String> lbCodeList = temp.stream().map(lb->lb.getString("lb_code")).collect(Collectors.toList());
        Set<String> lbtypeCodeSet = temp.stream().map(lb->lb.getString("lbtype_code")).collect(Collectors.toSet());
        List<String> lbtypeCodeList =  new ArrayList<>(lbtypeCodeSet);

        DataRow in = DataRowImpl.create();
        in.setString("org_code",orgCode);
        in.setObject("lb_code",lbCodeList);
        // Only one lbtype_code from the set is bound to the query. Rows of any other type find no
        // summed row and keep their current lb_qty.
        in.setString("lbtype_code",lbtypeCodeList.get(0));
        // Sums lb_qty per lb_code over rows with wp_rs = 1, is_cpx_pack 'y' and is_tf_lb 'n'. For
        // example, two such rows for one lb_code with 3 and 5 give 8.
        String mesMoLbSql = "select lb_code, sum(mes_mo_lb.lb_qty) lb_qty from mes_mo_lb\n" +
                " where org_code =:org_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n' group by lb_code";

        DataTable dataTable = masterDaoHelper.select(mesMoLbSql,in);

        // Each summed value goes to the first row with the same lb_code. Because of the break, a
        // later duplicate lb_code row in the table is not updated.
        for (DataRow newData : dataTable.getRows()) {
            for (DataRow oldData : mesMoLbDataTable.getRows()) {
                if(newData.getString("lb_code").equals(oldData.getString("lb_code"))) {
                    oldData.setNumeric("lb_qty",newData.getNumeric("lb_qty"));
                    break;
                }
            }
        }
    }

    public DataRow nextBatQc(final DataRow params) {

        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "wp_code", "current_is_bat_qc" }, 5L);

        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params,0L);
        // 尝试获取当前工位数据
        if (null == bsMoTpwpDataRow) {
            // When the current station record is not found, the method returns null instead of
            // failing.
            return null;
        }
        // 返回的下个是否是巡检
        DataRow returnBatQc = null;

        // 获取下一个工位的数据
        List<DataRow> nextWp = new ArrayList<>();
        String currentIsBatQc = params.getString("current_is_bat_qc");
        // When the current station is itself an inspection, only the current station is checked.
        // Otherwise the check looks at its direct next stations.
        if ("y".equals(currentIsBatQc)) {
            // 是巡检，所以查询当前
            nextWp.add(bsMoTpwpDataRow);
        } else {
            // 不是巡检，所以查询下个
            nextWp.addAll(getNextWp(bsMoTpwpDataRow));
        }
        // 循环判断是否存在巡检
        for (DataRow dataRow : nextWp) {
            // The first next station with is_bat_qc "y" is returned, even if several qualify.
            if ("y".equals(dataRow.getString("is_bat_qc"))) {
                // 如果是巡检，则记录该工位并退出
                returnBatQc = dataRow;
                break;
            }
        }
        // This fallback runs only when no inspection station was found above and the current
        // station belongs to a parallel group.
        if (null == returnBatQc && bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            // step 1：查询同一并行判定组的其他工位
            String sql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id <>:mo_tpwp_id and par_wp_grp =:par_wp_grp";
            // Selects the other stations of the same parallel group. The current one is excluded
            // by its mo_tpwp_id.
            DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
            if (dataTable.isNotEmpty()) {
                // step 2：查询当前工单所有巡检
                sql = "select global_id, mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_dpart_dtsrc, lbwp_max_dpart, lbwp_min_dpart from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_bat_qc = 'y'";
                DataTable batQcDataTable = masterDaoHelper.select(sql, params);
                if (batQcDataTable.isNotEmpty()) {
                    // step 3：判断巡检工位是否为并行组工位的后续工位
                    for (DataRow batQcDataRow : batQcDataTable.getRows()) {
                        // A station counts as a follower when a structure row names the group
                        // station as its direct predecessor with is_pre_pass 'y'.
                        sql = "select global_id, bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass, remark, created_by, created_date, updated_by, updated_date from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code and is_pre_pass = :is_pre_pass and pre_wp_code =:pre_wp_code and wp_code =:wp_code";
                        // One parameter row is reused for every lookup, and pre_wp_code and
                        // wp_code are overwritten on each pass.
                        DataRow bsMoTpstruDataRow = DataRowImpl.create();
                        bsMoTpstruDataRow.setString("org_code", params.getString("org_code"));
                        bsMoTpstruDataRow.setString("mo_code", params.getString("mo_code"));
                        bsMoTpstruDataRow.setString("is_pre_pass", "y");
                        for (DataRow parWpGrpDataRow : dataTable.getRows()) {
                            bsMoTpstruDataRow.setString("pre_wp_code", parWpGrpDataRow.getString("wp_code"));
                            bsMoTpstruDataRow.setString("wp_code", batQcDataRow.getString("wp_code"));
                            if (null != masterDaoHelper.selectOne(sql, bsMoTpstruDataRow)) {
                                // The first match wins. Matches are tried in the order of the
                                // inspection rows, then the group rows.
                                return batQcDataRow;
                            }
                        }
                    }
                }
            }
        }
        // Null here means neither the next stations nor the parallel group lead to an inspection
        // station.
        return returnBatQc;
    }

    public DataRow getPrintData(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","print_method","select_data"},3L);

        // Without a mo_code, the order is looked up from the first selected row's lb_code.
        // select_data must therefore hold at least one row.
        if(params.notExistsOrIsEmpty("mo_code")){
            DataTable selectData = (DataTable) params.getObject("select_data",DataTable.class);
            String lbCode = selectData.get(0).getString("lb_code");

            String sql = "select * from mes_mo_lb\n" +
                    "where org_code =:org_code and lb_code=:lb_code\n";
            DataRow p = new DataRowImpl();
            p.setString("org_code", params.getString("org_code"));
            p.setString("lb_code",lbCode);
            DataRow mesMoLb = masterDaoHelper.selectOne(sql,p);
            params.setString("mo_code",mesMoLb.getString("mo_code"));
        }

        mesMoLbService.getPrintData(params);

        // The result is read back from params after the call above has run.
        DataRow result = (DataRow) params.getObject("result",DataRow.class);
        // cur_uri is set before the hook call so the custom interface can see the request path.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));

        return result;
    }


    public DataTable tpFirstWp(final DataRow params) {

        checkHelper.checkDataRow(params, new String[] { "org_code", "tp_code" }, 5L);

        // 获取工艺段
        DataRow bsTpDataRow = checkHelper.checkData("bs_tp", params,1L);

        // 获取第一个工位
        String sql = "select global_id, org_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, created_by, created_date, updated_by, updated_date, wp_work_type, is_auto_scrap, rp_scrap_times, data_trans_type, smt_subqty_type, lbwp_max_dpart, lbwp_min_dpart from bs_tpwp where org_code =:org_code and tp_code =:tp_code and is_clct_wp = 'y' order by seq";
        DataTable bsTpwpDataTable = masterDaoHelper.select(sql, bsTpDataRow);

        DataTable dataTable = new DataTable();
        // Only the collection station with the lowest seq is returned, as a single-row table.
        dataTable.add((DataRowImpl) bsTpwpDataTable.get(0));
        return dataTable;
    }

    public DataTable selectLbwpRp(DataRow lbInfo) {
        checkHelper.checkDataRow(lbInfo,new String[]{"org_code","mo_code","lb_code"}, 5L);
        String sql = "select m.global_id,m.lbwp_id,m.seq,m.mo_code,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,m.remark,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date,m.org_code,m.lb_code,\n" +
                "bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is  null) order by m.created_date desc  ";
        return masterDaoHelper.select(sql,lbInfo);
    }

    public DataTable selectReworkLbwpRp(DataRow lbInfo) {
        checkHelper.checkDataRow(lbInfo,new String[]{"org_code","mo_code","lb_code"}, 5L);
        String sql = "select m.global_id,m.lbwp_id,m.seq,m.mo_code,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,m.remark,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date,m.org_code,m.lb_code,\n" +
                "bni.ng_item_name \n" +
                "from mes_mo_lbwp_qc m\n" +
                "left join mes_lb_tpwp mlt on m.mo_tpwp_id = mlt.lb_tpwp_id\n" +
                "left join bs_ng_item bni on bni.org_code = m.org_code and bni.ng_item_code = m.ng_item_code\n" +
                " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb_rp lb\n" +
                " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                " where lb.org_code =:org_code and lb.mo_code =:mo_code \n" +
                " and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc  ";

        return masterDaoHelper.select(sql,lbInfo);
    }


    /**
     * 根据当前工位和mo查找下个工位
     *
     * @param params 当前工位数据
     */
    public List<DataRowImpl> getNextWp(DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "mo_tpwp_id" }, 5L);
        String sql = "select tp.global_id,tp.mo_tpwp_id,tp.org_code,tp.mo_code,tp.tp_code,tp.tp_seq,\n" +
                "tp.wp_code,tp.seq,tp.is_clct_wp,tp.is_ngdeal_wp,tp.is_bat_exec,tp.is_rex_bat,\n" +
                "tp.is_tf_lb,tp.is_bat_qc,tp.cl_lev_type,tp.lbwp_dpart_type,tp.is_retest,\n" +
                "tp.is_rnd_wp_type,tp.rnd_wp_type,tp.rnd_wp_nu,tp.rnd_wp_de,tp.rnd_ctl_type,\n" +
                "tp.is_auto_rp,tp.bat_qc_rnd_type,tp.wrule_code,tp.rework_tp_code,tp.par_wp_grp,\n" +
                "tp.par_wp_grp_type,tp.lbcre_type,tp.new_lbtype_code,tp.lb_stdqty,tp.lbrule_code,\n" +
                "tp.olbrule_code,tp.label_temp_code,tp.is_pspl_fst,tp.remark,tp.created_by,\n" +
                "tp.created_date,tp.updated_by,tp.updated_date,tp.wp_work_type,tp.is_auto_scrap,\n" +
                "tp.rp_scrap_times,tp.data_trans_type,tp.smt_subqty_type,tp.lbwp_dpart_dtsrc,\n" +
                "tp.lbwp_max_dpart,tp.lbwp_min_dpart \n" +
                "from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code\n" +
                " and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code \n" +
                " and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.is_pre_pass = 'y' \n" +
                " and pretp.mo_tpwp_id =:mo_tpwp_id ";
        return masterDaoHelper.select(sql, params).getRows();
    }

    public DataTable lbAccQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code" }, 5L);
        String sql = "select mmla.*, bl.lbtype_code sub_lbtype_code, bl.lbtype_name sub_lbtype_name, bw.wp_code, bw.wp_name, vi_created_name.created_name from mes_mo_lb_acclb mmla\n" +
                "left join bs_mo_lb_stdacc bmls on mmla.bs_mo_lb_stdacc_id = bmls.bs_mo_lb_stdacc_id\n" +
                "left join bs_lbtype bl on bl.org_code = mmla.org_code and bmls.sub_lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmla.org_code and mmla.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_created_name on mmla.created_by = vi_created_name.user_code\n" +
                " where mmla.org_code =:org_code and mmla.mo_code =:mo_code and mmla.lb_code =:lb_code and mmla.mo_tpwp_id is not null";
        return masterDaoHelper.select(sql, params);
    }


    public DataTable lbTfQuery(final DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code" }, 5L);
        String sql = "select mmt.*, bl.lbtype_name, bw.wp_code, bw.wp_name, vi_created_name.created_name  from mes_mo_tflb mmt\n" +
                "left join bs_lbtype bl on bl.org_code = mmt.org_code and mmt.lbtype_code = bl.lbtype_code\n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mmt.org_code and mmt.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                "left join bs_wp bw on bw.org_code = bmt.org_code and bw.wp_code = bmt.wp_code\n" +
                "left join vi_created_name on mmt.created_by = vi_created_name.user_code\n" +
                " where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code =:lb_code and mmt.mo_tpwp_id is not null";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * The insert, the status updates, the label update and the result push all share one
     * transaction.
     */
    @MasterTransactional
    public DataRow sdcl(DataRow mesMoSdclDataRow) {
        checkHelper.checkDataRow(mesMoSdclDataRow,
                new String[] { "org_code", "mo_code", "wp_code", "sdcl_dts", "current_is_bat_qc" }, 5L);
        String orgCode = mesMoSdclDataRow.getString("org_code");
        mesMoSdclDataRow.getString("mo_code");


        // 获取明细表对应字段的关联字段
        //设置关联字段
        this.setRelationData(mesMoSdclDataRow);


        // When QC is not enabled, a new cl_code is created from rule QC_CL_CODE. Creation fails if
        // another mes_mo_sdcl row already has this code between before_date and after_date, so
        // both dates must already be in the row.
        if (!grantHelper.enableQc()) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("dn_rule_code", "QC_CL_CODE");
            mesMoSdclDataRow.setString("cl_code", bsService.createCode(dataRow));

            // 校验单号
            String sql = "select sdcl_code from mes_mo_sdcl\n" +
                    " where org_code =:org_code and cl_code =:cl_code and created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0519",
                        new Object[] { mesMoSdclDataRow.getString("cl_code") }));
            }
        }

        // Labels are handled before the split record is inserted.
        this.dealSdLbs(mesMoSdclDataRow);

        // 插入当前工位拆板信息
        masterDaoHelper.insertTable("mes_mo_sdcl", mesMoSdclDataRow);

        // 更新当前工位状态为停产
        String sql = "select org_code, mo_code, seq, wp_stat, tb_user\n" +
                " from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:qc_mo_tpwp_id and (wp_stat = 1 or wp_stat = 5) and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, mesMoSdclDataRow);
        // 有开工信息
        if (dataTable.isNotEmpty()) {
            // 循环更新
            for (DataRow bsMoProgWpDataRow : dataTable.getRows()) {
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                updateBsMoProgWp.setObject("old_wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
                updateBsMoProgWp.setInt("wp_stat", 2);
                // Only rows in status 1 also get the user and the two times. Rows in status 5
                // change only their status.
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
        // 质检且已审核时推送质检结果
        if (mesMoSdclDataRow.existsAndNotEmpty("is_sts_qc") && mesMoSdclDataRow.existsAndNotEmpty("is_audit") && "y".equals(mesMoSdclDataRow.getString("is_sts_qc")) && "y".equals(mesMoSdclDataRow.getString("is_audit"))) {
            qcClCommonService.pushQcResult(mesMoSdclDataRow, 7, false);
        }
        return mesMoSdclDataRow;
    }
    /**
     * 依次执行各项校验，需客户端确认的提示写入tips_msg
     *
     */
    public void mesCheckBtUpMoTf(DataRow params) {

        // The checks run in this order. The first ClientConfirmException stops the remaining
        // checks, and its message is stored in tips_msg for the client to confirm. Any other
        // exception is passed on.
        try {
            this.mesCheckBtUpMoTfParams(params);

            this.mesCheckBtUpMoTfMo(params);

            this.mesCheckBtUpMoTfWp(params);

            this.mesCheckBtUpMoTfPreWp(params);

            this.mesCheckBtUpMoTfWpRs(params);

            this.mesCheckBtUpMoTfSdcl(params);

            this.mesCheckBtUpMoTfAllPreWp(params);

            this.mesCheckBtUpMoTfRpho(params);

            this.mesCheckBtUpMoTfStoreLb(params);

        } catch (ClientConfirmException e) {
            params.setObject("tips_msg", e.getMessage());
        }
    }

    public void getTpwpData(DataRow params) {
        // The parameters are checked first, and the station data is set before the schedule,
        // progress and transfer data are read.
        this.checkTpwpDataParams(params);

        this.setTpWpData(params);

        this.getMoSchedWpDatas(params);

        this.getMoProgWpDatas(params);

        this.getMoTfs(params);


    }

}
