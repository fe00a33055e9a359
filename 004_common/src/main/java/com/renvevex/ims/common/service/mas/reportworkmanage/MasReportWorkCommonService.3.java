package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * 创建工单入库单
     *
     * @param sinLbList
     */
    private void createMoSin(List<DataRow> sinLbList, DataRow moInfo) {
        DataRow moTpRow = selMoTpMasInfo(moInfo);
        // No entry is created when the type row is missing or auto_in is "n".
        if (moTpRow == null || "n".equals(moTpRow.getString("auto_in"))) {
            return;
        }
        // 查询入库类型
        String mesp0102 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"),
                "mesp0102", false);
        // 新增入库单
        DataRow moSinParams = new DataRowImpl();
        moSinParams.setObject("org_code", moInfo.getString("org_code"));
        DataRow params = new DataRowImpl();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("dn_rule_code", "MES_MO_SIN_CODE");
        String sinCode = bsService.createCode(params);
        moSinParams.setObject("sin_code", sinCode);
        moSinParams.setObject("sin_user", requestHelper.getUser().getUserCode());
        moSinParams.setObject("sin_date", masterDaoHelper.getServerDateTime());
        moSinParams.setObject("mo_code", moInfo.getString("mo_code"));
        //入库数量取报工表登记的入库数量
        BigDecimal lbwpPassQtys = sinLbList.stream().filter(x-> NumberUtils.greater(x.getNumeric("lbwp_pass_qty"),BigDecimal.ZERO)).map(o -> o.getNumeric("lbwp_pass_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The header quantity sums positive lbwp_pass_qty and wp_pass_qty over every row of
        // sinLbList, before the is_wp_cmp filter below. Example: rows (5, 3) and (0, -1) give 8.
        BigDecimal wpPassQtys = sinLbList.stream().filter(x-> NumberUtils.greater(x.getNumeric("wp_pass_qty"),BigDecimal.ZERO)).map(o -> o.getNumeric("wp_pass_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        moSinParams.setObject("sin_lb_qty", NumberUtils.add(lbwpPassQtys, wpPassQtys));
        moSinParams.setObject("ro_type_code", mesp0102);
        moSinParams.setObject("sin_stat", 1);

        DataRow moTpMasRow = selMoTpMasInfo(moInfo);
        moSinParams.setObject("store_code", moTpMasRow.getString("autoin_store_code"));
        moSinParams.setObject("prod_sku_code", moInfo.getObject("prod_sku_code"));

        List<DataRow> mesMoSinLbRows = new ArrayList<>();
        for (DataRow row : sinLbList) {
            DataRow lbRow = selMoLbInfo(row);
            //只处理工序已完成的批次
            if (!("y".equals(lbRow.getString("is_wp_cmp"))))
                continue;

            DataRow moSinLbParams = new DataRowImpl();
            moSinLbParams.setObject("org_code", moInfo.getString("org_code"));
            moSinLbParams.setObject("sin_code", sinCode);
            moSinLbParams.setObject("lb_code", row.getString("lb_code"));
            moSinLbParams.setObject("lbtype_code", row.getString("lbtype_code"));
            moSinLbParams.setObject("lb_lpn_type", 1);
            //入库数量取报工表登记的入库数量
            BigDecimal lbwpPassQty = row.getNumeric("lbwp_pass_qty");
            // The line quantity adds both fields with no positivity filter, so it can differ from
            // the header total.
            BigDecimal qtys = NumberUtils.add(row.getNumeric("wp_pass_qty"), lbwpPassQty);
            moSinLbParams.setObject("lb_qty", qtys);
            moSinLbParams.setObject("wp_rs", 1);
            moSinLbParams.setObject("mo_code", moInfo.getString("mo_code"));
            moSinLbParams.setObject("sku_code", moInfo.getObject("prod_sku_code"));
            mesMoSinLbRows.add(moSinLbParams);
        }

        // The header and its lines are written together, and only when at least one batch has
        // completed its process.
        if (mesMoSinLbRows.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_sin", moSinParams);
            masterDaoHelper.insertTable("mes_mo_sin_lb", mesMoSinLbRows);
        }
    }

    /**
     * 取对应批次标签报工头表记录
     *
     * @param lbReportPrams 批量报工输入参数核心对象
     */
    private void getMesMoLbwpMas(DataRow lbReportPrams) {
        if (lbReportPrams.notExistsOrIsEmpty("lb_info")) {
            return;
        }
        DataRow lbInfo = (DataRow) lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mes_mo_lb");
        in.setObject("org_code", lbInfo.getObject("org_code"));
        in.setObject("mo_code", lbInfo.getObject("mo_code"));
        in.setObject("lb_code", lbInfo.getObject("lb_code"));
        in.setLong("check_type",0L);
        DataRow lbHd = checkHelper.checkData(in);
        // Each missing step returns quietly and leaves mes_mo_lbwp_mas_hd unset. Callers must test
        // for that key rather than expect an error.
        if (null == lbHd) {
            return;
        }
        if (lbHd.notExistsOrIsEmpty("lbwp_id")) {
            return;
        }
        // The same parameter row is reused, so it is cleared to keep the mes_mo_lb keys out of the
        // second lookup.
        in.clear();
        in.setObject("model_code", "mes_mo_lbwp_mas");
        in.setObject("lbwp_id", lbHd.getObject("lbwp_id"));
        in.setLong("check_type",0L);
        DataRow lbwpMas = checkHelper.checkData(in);
        if (null == lbwpMas) {
            return;
        }
        lbReportPrams.setObject("mes_mo_lbwp_mas_hd", lbwpMas);
    }

    /**
     * 校验批次报工数量汇总是否支持
     * @param lbReportPrams 批量报工输入参数核心对象
     */
    private void checkLbQty( DataRow lbReportPrams){
        DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo = (DataRow)lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow lbInfo = (DataRow)lbReportPrams.getObject("lb_info",DataRow.class);
        BigDecimal lbwpPassQty = lbReportPrams.getNumeric("lbwp_pass_qty");
        BigDecimal lbwpIwQty = lbReportPrams.getNumeric("lbwp_iw_qty");
        BigDecimal lbwpPwQty = lbReportPrams.getNumeric("lbwp_pw_qty");
        BigDecimal lbwpBadQty = lbReportPrams.getNumeric("lbwp_bad_qty");
        BigDecimal lackQty = lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty"): BigDecimal.ZERO;
        // lack_qty counts as zero when absent; the other four quantities are read as given. The
        // sum becomes report_work_qty on the parameter object.
        BigDecimal reportWorkQty = NumberUtils.add(lbwpPassQty,lbwpIwQty,lbwpPwQty,lbwpBadQty,lackQty);
        //填写数量都为0不允许登记报工
        if (NumberUtils.equal(reportWorkQty,BigDecimal.ZERO)) {
            // A report whose quantities total zero is refused for the batch.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0755",new Object[]{lbInfo.getString("lb_code")}));
        }
        lbReportPrams.setNumeric("report_work_qty",reportWorkQty);
        //报工合计数量
        BigDecimal reportTotalQty = NumberUtils.add(reportWorkQty,lbInfo.getNumeric("wp_pass_qty"));

        // The reported quantities plus what already passed must equal lb_qty. Example: lb_qty 100
        // and wp_pass_qty 40 leave 60; reporting 70 gives 110 and is always rejected with 60 as
        // the remainder, while reporting 50 gives 90 and is rejected unless the shortfall
        // exemption below applies.
        if (!NumberUtils.equal(reportTotalQty,lbInfo.getNumeric("lb_qty"))) {
            BigDecimal remainReportQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lbInfo.getNumeric("wp_pass_qty"));
            if (NumberUtils.greater(reportTotalQty,lbInfo.getNumeric("lb_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0600",new Object[]{lbInfo.getString("lb_code"),reportWorkQty,remainReportQty}));
            }
            //参数masp0006为1且报工类型为1或2时允许报工数量不足
            String phaseCode = moInfo.getString("phase_code");
            int phasePrmValue = bsPhasePrmService.getInt(lbReportPrams.getString("org_code"), phaseCode, "masp0006", true);
            Boolean res = true;
            // A short total is accepted only when masp0006 is 1 and report_work_type is present
            // and equal to 1 or 2; in every other case it raises mas.msg.0737.
            if (phasePrmValue == 1&&lbReportPrams.existsAndNotNull("report_work_type")&&(lbReportPrams.getInt("report_work_type") == 1||lbReportPrams.getInt("report_work_type") == 2 )){
                res = false;
            }
            if (res) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0737",new Object[]{lbInfo.getString("lb_code"),reportTotalQty,remainReportQty}));
            }
        }
        // These checks run only when some single quantity is positive but below lb_qty, meaning
        // the batch is split across categories. Example: lb_qty 100 with pass 60 and bad 40
        // triggers them, while pass 100 alone does not.
        if (NumberUtils.greater(lbwpIwQty,BigDecimal.ZERO) && NumberUtils.less(lbwpIwQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpPwQty,BigDecimal.ZERO) && NumberUtils.less(lbwpPwQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO) && NumberUtils.less(lbwpBadQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lackQty,BigDecimal.ZERO) && NumberUtils.less(lackQty,lbInfo.getNumeric("lb_qty"))
                ||NumberUtils.greater(lbwpPassQty,BigDecimal.ZERO) && NumberUtils.less(lbwpPassQty,lbInfo.getNumeric("lb_qty")) ){

            //标签已经转其它类型不允许报工
            String sql ="select 1 from bs_mo_tpwp x where \n" +
                    " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n" ;
            // The query binds org_code, mo_code and lbtype_code from lbInfo, so those keys must be
            // present on the batch row.
            if (masterDaoHelper.hasData(sql,lbInfo)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0862",new Object[]{lbInfo.getString("lb_code")}));
            }
            //已累计批次不允许无工序未结案
            String accSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
            if (masterDaoHelper.hasData(accSql,lbInfo)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0863",new Object[]{lbInfo.getString("lb_code")}));
            }
            //是否复测工序校验
            if ("y".equals(wpInfo.getString("is_retest"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0890", new Object[]{wpInfo.getString("wp_code")}));
            }
            //当前工序含有走位规则不允许报工数量未完成
            if (wpInfo.existsAndNotEmpty("wrule_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0903", new Object[]{wpInfo.getString("wp_code"), }));
            }

        }

    }

    /**
     * 按照当前批次是否已在其它检验单且未关闭进行提示
     */
    private void checkByOtherClUse(DataRow lbInfo) {
        String sql = "select cl_code from mes_mo_lbwp_sub \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:lb_code\n" +
                "and check_stat =2\n" +
                "order by created_date desc\n";
        // The query is sorted by created_date descending, so the most recent check_stat 2 row
        // decides. A row with an empty cl_code does not block.
        DataRow  row = masterDaoHelper.selectOne(sql,lbInfo);
        if (row!=null && row.existsAndNotEmpty("cl_code")){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0741", new Object[]{lbInfo.getString("lb_code"),row.getString("cl_code")}));
        }
    }
    /**
     * 工单工序相关检验校验
     *
     * @param wpInfo
     * @return
     */
    private DataRow checkQc(DataRow lbReportPrams, List<DataRow> qcLbList, DataRow moInfo, DataRow wpInfo) {
        DataRow clParams = null;
        String qctpSql = "select qc.*\n" +
                "from bs_mo_tpwp_qctp qc \n" +
                "join qc_qctp_type t on t.qctp_code=qc.qctp_code and t.org_code=qc.org_code\n" +
                "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n" +
                "order by t.qcorder\n";
        DataRow qctpParams = new DataRowImpl();
        qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        qctpParams.setString("org_code", moInfo.getString("org_code"));
        // Only the first inspection type in qcorder order is used.
        DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);

        int masp0021 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0021", true);
        // The inspection check runs only with a configured type, masp0021 equal to 2 and QC
        // enabled; otherwise null is returned.
        if (qctpOne != null && masp0021 == 2 && grantHelper.enableQc()) {
            clParams = new DataRowImpl();
            clParams.setString("org_code", moInfo.getString("org_code"));
            clParams.setString("mtrl_code", moInfo.getString("prod_code"));
            clParams.setString("mo_code", moInfo.getString("mo_code"));
            clParams.setString("qctp_code", qctpOne.getString("qctp_code"));
            clParams.setString("cust_code", moInfo.getString("cust_code"));
            clParams.setString("lotno", moInfo.getString("prod_lotno"));
            clParams.setString("sku_code", moInfo.getString("prod_sku_code"));
            clParams.setString("sd_trx_code", moInfo.getString("mo_code"));
            if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
                // For wp_kind 2, heat_code falls back to dev_code. Both heat keys are set, to null
                // when no value is given, so the keys are always present.
                if (lbReportPrams.existsAndNotEmpty("heat_code")) {
                    clParams.setObject("heat_code", lbReportPrams.getString("heat_code"));
                } else if (lbReportPrams.existsAndNotEmpty("dev_code")) {
                    clParams.setObject("heat_code", lbReportPrams.getString("dev_code"));
                } else {
                    clParams.setObject("heat_code", null);
                }

                if (lbReportPrams.existsAndNotEmpty("heat_lotno")) {
                    clParams.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
                } else {
                    clParams.setObject("heat_lotno", null);
                }
            }

            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            // The list must not be empty: the label type is looked up from the first batch only
            // and applied to the whole inspection.
            lbCheck.setString("lb_code", qcLbList.get(0).getString("lb_code"));
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);
            clParams.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
            DataTable lpnTable = new DataTable();
            for (DataRow row : qcLbList) {
                DataRowImpl lbP = new DataRowImpl();
                // Only lbwp_pass_qty goes into each lpn, and each gets its own ext_seq.
                lbP.setNumeric("lpn_qty", row.getNumeric("lbwp_pass_qty"));
                lbP.setString("ext_seq", uuidHelper.next());
                lbP.setString("lpn", row.getString("lb_code"));
                lpnTable.add(lbP);
            }
            clParams.setObject("lpns", lpnTable);
            clParams.setString("sd_wp_code", wpInfo.getString("wp_code"));
            qcClMasCommonService.checkInspectByWpQc(clParams);
        }
        return clParams;
    }

    /**
     * 获取单条报工对应的批次报工记录
     *
     * @param lbwpId
     * @return
     */
    public DataRow selLbWpRecord(String lbwpId) {
        DataRow params = new DataRowImpl();
        params.setString("lbwp_id", lbwpId);

        String sql = "select mes_mo_lbwp.*,mes_mo_lbwp_mas.wc_code ,mes_mo_lbwp_mas.team_code,\n" +
                "mes_mo_lbwp_mas.lbwp_pass_qty ,mes_mo_lbwp_mas.lbwp_iw_qty,mes_mo_lbwp_mas.lbwp_pw_qty,mes_mo_lbwp_mas.lbwp_qc_qty,mes_mo_lbwp_mas.lbwp_bad_qty,mes_mo_lbwp_mas.lack_qty,\n" +
                "mes_mo_lbwp_mas.lb_work_type,mes_mo_lbwp_mas.heat_flow_code,mes_mo_lbwp_mas.check_stat,mes_mo_lbwp_mas.qctp_code ,\n" +
                "mes_mo_lbwp_mas.cl_code,mes_mo_lbwp_mas.rp_code,mes_mo_lbwp_mas.start_job_qty,mes_mo_lbwp_mas.heat_code,mes_mo_lbwp_mas.heat_lotno,\n" +
                "bs_wc.wc_name,bs_team.team_name,bs_mo.cust_code,bs_cust.cust_name ,bs_wp.wp_name ,bs_dev.dev_name,bs_wu.wu_name,\n" +
                "mes_mo_lbwp.created_by as op_user_code,mes_mo_lbwp.created_date as op_date,ims_user.user_name as op_user_name\n" +
                "from mes_mo_lbwp\n" +
                "left join mes_mo_lbwp_mas on mes_mo_lbwp.lbwp_id =mes_mo_lbwp_mas.lbwp_id\n" +
                "left join bs_wc on bs_wc.org_code =mes_mo_lbwp.org_code and bs_wc.wc_code=mes_mo_lbwp_mas.wc_code\n" +
                "left join bs_team on bs_team.org_code =mes_mo_lbwp.org_code and bs_team.team_code =mes_mo_lbwp_mas.team_code\n" +
                "left join bs_mo on mes_mo_lbwp.org_code =bs_mo.org_code and bs_mo.mo_code =mes_mo_lbwp.mo_code \n" +
                "left join bs_cust on bs_cust.cust_code =bs_mo.cust_code\n" +
                "left join bs_wp on bs_wp.org_code =mes_mo_lbwp.org_code and bs_wp.wp_code =mes_mo_lbwp.wp_code\n" +
                "left join ims_user on ims_user.org_code =mes_mo_lbwp.org_code and  ims_user.user_code =mes_mo_lbwp.created_by\n" +
                "left join bs_dev on bs_dev.org_code =mes_mo_lbwp.org_code and bs_dev.dev_code =mes_mo_lbwp.dev_code\n" +
                "left join bs_wu on bs_wu.org_code =mes_mo_lbwp.org_code and bs_wu.wu_code =mes_mo_lbwp.wu_code \n" +
                "where mes_mo_lbwp.lbwp_id =:lbwp_id\n";
        return masterDaoHelper.selectOne(sql, params);
    }
}
