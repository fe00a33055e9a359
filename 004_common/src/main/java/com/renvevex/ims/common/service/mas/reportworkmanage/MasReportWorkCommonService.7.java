package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName MasReportWorkCommonService
 * 报工通用类
 */
public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MasRpService masRpService;

    /**
     * @param  lbReportPrams
    * @param lbInfo
     * @return 新建的工序批次记录
    * @Desc 生成合格信息
     * 涉及的 mes 表名
     *  [mes_mo_lbwp]
     *  [mes_mo_lbwp_sub]
     *  [mes_mo_lbwp_mas]
     *  [mes_mo_lbwp_uno]
     */
    private DataRow createMesMoLbwp(DataRow lbReportPrams, DataRow lbInfo) {
        DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info", DataRow.class);
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? (DataRow)lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? (DataRow)lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow wcInfo = lbReportPrams.existsAndNotNull("wc_info") ? (DataRow)lbReportPrams.getObject("wc_info", DataRow.class) : null;
        DataRow teamInfo = lbReportPrams.existsAndNotNull("team_info") ? (DataRow)lbReportPrams.getObject("team_info", DataRow.class) : null;

        DataRow moLbwpP = new DataRowImpl();
        moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
        moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
        moLbwpP.setObject("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
        moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        moLbwpP.setObject("lb_qty", lbInfo.getNumeric("lb_qty"));
        moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));

        moLbwpP.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
        moLbwpP.setObject("wp_code", wpInfo.getString("wp_code"));
        moLbwpP.setObject("wp_name", wpInfo.getString("wp_name"));
        moLbwpP.setObject("wu_code", wuInfo != null  && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getObject("wu_code") : null);
        moLbwpP.setObject("dev_code", devInfo != null && devInfo.existsAndNotEmpty("dev_code") ? devInfo.getObject("dev_code") : null);
        moLbwpP.setObject("wc_code", wcInfo != null && wcInfo.existsAndNotEmpty("wc_code") ? wcInfo.getString("wc_code") : null);
        moLbwpP.setObject("team_code", teamInfo != null && teamInfo.existsAndNotEmpty("team_code") ? teamInfo.getString("team_code") : null);
        // Heat fields are set only for steps of kind 2. heat_code falls back to the report's
        // dev_code when no heat_code is given. For other kinds the keys are left unset rather than
        // null.
        if(wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2){
            if(lbReportPrams.existsAndNotEmpty("heat_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("heat_code"));
            }else if(lbReportPrams.existsAndNotEmpty("dev_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("dev_code"));
            }else{
                moLbwpP.setObject("heat_code", null);
            }
            if(lbReportPrams.existsAndNotEmpty("heat_lotno")){
                moLbwpP.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
            }else{
                moLbwpP.setObject("heat_lotno", null);
            }
        }

        moLbwpP.setInt("wp_rs", lbInfo.getInt("final_rs"));
        // If the lot already has a current work value, the existing start time is kept. Otherwise
        // the start comes from wpInfo for report type 9, from a supplied sub record, or from the
        // server clock, in that order.
        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            moLbwpP.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
        } else {
            if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
                moLbwpP.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
            }else if (lbReportPrams.existsAndNotNull("srw_lbwp_sub")){
                DataRow srwLbwpSub= (DataRow)lbReportPrams.getObject("srw_lbwp_sub", DataRow.class);
                moLbwpP.setObject("lbwp_pbdate", srwLbwpSub.getDate("lbwp_pbdate"));
            }else {
                moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }

        // Report type 9 takes both start and end from wpInfo. Every other type ends at the current
        // server time.
        if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            moLbwpP.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
        }else{
            moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        }

        // 质检状态取决于工序是否配置了质检类型及阶段参数
        if((moLbwpP.getInt("wp_rs") != 0 )&&(moLbwpP.getInt("wp_rs") != 99)){
             String qctpSql="select 1 from bs_mo_tpwp_qctp qc \n" +
                     "join qc_qctp_type t on t.qctp_code=qc.qctp_code and t.org_code=qc.org_code\n" +
                     "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n" +
                     "order by t.qcorder\n";
             DataRow qctpParams=new DataRowImpl();
             qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
             qctpParams.setString("org_code",moInfo.getString("org_code"));
             DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);
             int masp0021=bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
                     "masp0021",true);
             // All three conditions must hold for status 4. qctpOne only tells whether any row
             // exists; its ordering by qcorder does not affect the result.
             if(grantHelper.enableQc() && qctpOne != null && masp0021 == 1){
                  moLbwpP.setInt("check_stat",4);
             }else if(lbReportPrams.existsAndNotEmpty("is_create_qccl") && "y".equals(lbReportPrams.getString("is_create_qccl"))){
                  // When is_create_qccl is "y", qccl_info must be present, and cl_code is copied
                  // even if it is empty.
                  DataRow qcclInfo= (DataRow)lbReportPrams.getObject("qccl_info",DataRow.class);
                  moLbwpP.setInt("check_stat",2);
                  moLbwpP.setObject("qctp_code",qcclInfo.existsAndNotEmpty("qctp_code") ? qcclInfo.getString("qctp_code") : null);
                  moLbwpP.setObject("cl_code",qcclInfo.getString("cl_code"));
              }else{
                  moLbwpP.setInt("check_stat",1);
              }
        }else{
            moLbwpP.setInt("check_stat",0);
        }
        moLbwpP.setInt("lb_work_type",2);
        // Result 99 means direct flow (wp_flow_stat 0). Any other result waits for a normal flow
        // (1).
        if(moLbwpP.getInt("wp_rs") == 99){//直接流转（流转方式：直接流转）
            moLbwpP.setInt("wp_flow_stat",0);
        }else{
            moLbwpP.setInt("wp_flow_stat",1);
        }
        /*工序合格数量*/
        moLbwpP.setObject("lbwp_pass_qty",lbReportPrams.getNumeric("lbwp_pass_qty"));
        /*原工序不良转返修数量*/
        moLbwpP.setObject("lbwp_iw_qty",lbReportPrams.getNumeric("lbwp_iw_qty"));
        /*原工序不良转报废数量*/
        moLbwpP.setObject("lbwp_pw_qty",lbReportPrams.getNumeric("lbwp_pw_qty"));
        /*不良数量*/
        moLbwpP.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
        // A missing or null lack_qty is stored as zero, not null.
        moLbwpP.setObject("lack_qty", lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty") : BigDecimal.ZERO);
        String lbwpId = uuidHelper.next();
        moLbwpP.setObject("lbwp_id", lbwpId);
        moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
        // bat_lbwp_id equals lbwp_id, so this row is the head of its own batch.
        moLbwpP.setString("bat_lbwp_id", lbwpId);
        moLbwpP.setObject("is_wp_cmp", "n");

        moLbwpP.setObject("created_by", requestHelper.getUser().getUserCode());
        moLbwpP.setObject("created_date", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("pl_code",moInfo.getString("pl_code"));
        if(lbReportPrams.existsAndNotEmpty("heat_flow_code")){
            moLbwpP.setObject("heat_flow_code",lbReportPrams.getString("heat_flow_code"));
        }
        // A job line code is kept only when the order uses jobs and one was supplied.
        moLbwpP.setObject("mo_job_dt_code", "y".equals(moInfo.getString("use_job")) &&  lbReportPrams.existsAndNotEmpty("mo_job_dt_code") ? lbReportPrams.getString("mo_job_dt_code") : null);
        moLbwpP.setObject("start_job_qty", BigDecimal.ZERO);
        moLbwpP.setObject("rp_code", lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);
        // The lot group is recorded only for batch execution, and only when the lot has one.
        moLbwpP.setObject("lb_grp",lbReportPrams.existsAndNotEmpty("is_bat_exec") && "y".equals(lbReportPrams.getString("is_bat_exec")) && lbInfo.existsAndNotEmpty("lb_grp") ? lbInfo.getString("lb_grp"): null);
        // The same row is written to the batch, master and sub tables, so all three share lbwp_id
        // and lbwp_sub_id. Every field set up to here goes into each of them.
        masterDaoHelper.insertTable("mes_mo_lbwp",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_mas",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_sub",moLbwpP);
        // Customer fields are added only after the three inserts, so those tables never get them.
        // The uno insert below and the returned row do carry them.
        moLbwpP.setObject("cust_code", moInfo.getString("cust_code"));
        moLbwpP.setObject("cust_name",  moInfo.getString("cust_name"));
        // An uno record is written only when the step belongs to a parent step group, and it gets
        // its own id.
        if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
            moLbwpP.setString("lbwp_uno_id", uuidHelper.next());
            moLbwpP.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", moLbwpP);
        }
        return moLbwpP;
    }


    /**
    * @Desc 生成返修/报废信息
    */
    private DataRow createRpMoLbwp(DataRow lbReportPrams) {
        BigDecimal lbwpBadQty=lbReportPrams.getNumeric("lbwp_bad_qty");
        DataRow moInfo=(DataRow)lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow oldLbInfo=(DataRow)lbReportPrams.getObject("old_lb_info",DataRow.class);
        DataRow lbInfo=(DataRow)lbReportPrams.getObject("lb_info",DataRow.class);
        DataRow wpInfo=(DataRow)lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? (DataRow)lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? (DataRow)lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow wcInfo = lbReportPrams.existsAndNotNull("wc_info") ? (DataRow)lbReportPrams.getObject("wc_info", DataRow.class) : null;
        DataRow teamInfo = lbReportPrams.existsAndNotNull("team_info") ? (DataRow)lbReportPrams.getObject("team_info", DataRow.class) : null;
        DataRow moLbwpP = new DataRowImpl();
        moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
        moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
        moLbwpP.setObject("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
        moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        /*批次数量=返修或报废数量*/
        moLbwpP.setObject("lb_qty", lbwpBadQty);
        moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));
        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            moLbwpP.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
        } else {
            if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
                moLbwpP.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
            }else if (lbReportPrams.existsAndNotNull("srw_lbwp_sub")){
                DataRow srwLbwpSub= (DataRow)lbReportPrams.getObject("srw_lbwp_sub", DataRow.class);
                moLbwpP.setObject("lbwp_pbdate", srwLbwpSub.getDate("lbwp_pbdate"));
            }else{
                moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }

        if(lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            moLbwpP.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
        }else{
            moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        }

        moLbwpP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
        moLbwpP.setObject("wp_code", wpInfo.getObject("wp_code"));
        moLbwpP.setObject("wu_code", wuInfo != null  && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getObject("wu_code") : null);
        moLbwpP.setObject("dev_code", devInfo != null && devInfo.existsAndNotEmpty("dev_code") ? devInfo.getObject("dev_code") : null);
        moLbwpP.setObject("wc_code", wcInfo != null && wcInfo.existsAndNotEmpty("wc_code") ? wcInfo.getString("wc_code") : null);
        moLbwpP.setObject("team_code", teamInfo != null && teamInfo.existsAndNotEmpty("team_code") ? teamInfo.getString("team_code") : null);

        if(wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2){
            if(lbReportPrams.existsAndNotEmpty("heat_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("heat_code"));
            }else if(lbReportPrams.existsAndNotEmpty("dev_code")){
                moLbwpP.setObject("heat_code", lbReportPrams.getString("dev_code"));
            }else{
                moLbwpP.setObject("heat_code", null);
            }
            if(lbReportPrams.existsAndNotEmpty("heat_lotno")){
                moLbwpP.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
            }else{
                moLbwpP.setObject("heat_lotno", null);
            }
        }
        moLbwpP.setObject("dev_code",lbReportPrams.existsAndNotEmpty("dev_code") ? lbReportPrams.getObject("dev_code") : null);
        moLbwpP.setInt("wp_rs", oldLbInfo.getInt("final_rs"));
        if(moLbwpP.getInt("wp_rs") == 99){
            //直接流转
            moLbwpP.setInt("wp_flow_stat",0);//流转方式：直接流转
        }else{
            moLbwpP.setInt("wp_flow_stat",1);
        }

        // When the whole lot is bad, this record takes work type 2, as a normal report does.
        // Otherwise it is 3, a split-off part.
        if(lbReportPrams.existsAndNotEmpty("all_lb_bad") && "y".equals(lbReportPrams.getString("all_lb_bad"))){
            moLbwpP.setInt("lb_work_type",2);
        }else{
             moLbwpP.setInt("lb_work_type", 3);
        }
        // Inspection fields are cleared, and pass, repair and scrap quantities are zeroed, so only
        // the bad quantity is carried.
        moLbwpP.setObject("check_stat", null);
        moLbwpP.setObject("qctp_code", null);
        moLbwpP.setObject("cl_code",null);
        moLbwpP.setObject("lbwp_pass_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_iw_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_pw_qty",BigDecimal.ZERO);
        moLbwpP.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
        moLbwpP.setObject("lack_qty", lbReportPrams.existsAndNotNull("lack_qty") ? lbReportPrams.getNumeric("lack_qty") : BigDecimal.ZERO);
        String lbwpId = uuidHelper.next();
        moLbwpP.setObject("lbwp_id", lbwpId);
        // The new id is written back into the caller's parameters. createRpInfo reads rp_lbwp_id,
        // so the repair order points at this rejected-part record instead of the passing one.
        lbReportPrams.setString("rp_lbwp_id", lbwpId);
        moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
        moLbwpP.setString("bat_lbwp_id", lbwpId);
        moLbwpP.setObject("is_wp_cmp", "n");

        moLbwpP.setObject("wp_code",wpInfo.getString("wp_code"));
        moLbwpP.setObject("wp_name", wpInfo.getString("wp_name"));
        moLbwpP.setObject("created_by", requestHelper.getUser().getUserCode());
        moLbwpP.setObject("created_date", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("pl_code",moInfo.getString("pl_code"));
        if(lbReportPrams.existsAndNotEmpty("heat_flow_code")){
            moLbwpP.setObject("heat_flow_code",lbReportPrams.getString("heat_flow_code"));
        }
        moLbwpP.setObject("mo_job_dt_code", "y".equals(moInfo.getString("use_job")) &&  lbReportPrams.existsAndNotEmpty("mo_job_dt_code") ? lbReportPrams.getString("mo_job_dt_code") : null);
        moLbwpP.setObject("start_job_qty", BigDecimal.ZERO);
        moLbwpP.setObject("rp_code",lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);

        masterDaoHelper.insertTable("mes_mo_lbwp",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_mas",moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_sub",moLbwpP);
        moLbwpP.setObject("cust_code", moInfo.getString("cust_code"));
        moLbwpP.setObject("cust_name",  moInfo.getString("cust_name"));
        return moLbwpP;
    }

    /*
    *
    * @methodsName createRpInfo
    * @description 创建返修信息
    */
    private void createRpInfo(DataRow lbContext, DataRow moInfo, DataRow wpInfo, DataRow lbInfo){
        BigDecimal lbwpBadQty=lbContext.getNumeric("lbwp_bad_qty");
        if(NumberUtils.greater(lbwpBadQty, BigDecimal.ZERO)){
            //不合格才生成返修单
            checkHelper.checkParams(lbContext, new String[]{"ng_item_list"}, 3L);
            DataTable ngItemList = (DataTable) lbContext.getObject("ng_item_list", DataTable.class);
            DataRow rpParams = new DataRowImpl();
            rpParams.setString("org_code", moInfo.getString("org_code"));
            rpParams.setString("mo_code", moInfo.getString("mo_code"));
            rpParams.setString("lb_code", lbInfo.getString("lb_code"));
            rpParams.setString("wp_code", wpInfo.getString("wp_code"));
            rpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            // Links to the rejected-part record if one was created earlier in this report.
            // Otherwise it links to mo_lb_wp_info, which must then be present.
            if (lbContext.existsAndNotEmpty("rp_lbwp_id")) {
                rpParams.setString("lbwp_id", lbContext.getString("rp_lbwp_id"));
            } else {
                DataRow moLbWpInfo = (DataRow) lbContext.getObject("mo_lb_wp_info", DataRow.class);
                rpParams.setString("lbwp_id", moLbWpInfo.getString("lbwp_id"));
            }
            rpParams.setNumeric("lb_qty", lbwpBadQty);
            rpParams.setObject("ng_item",ngItemList);

            // The check runs before creation, so a rejected request writes no repair data. The
            // created repair info is left in lbContext for later steps.
            masRpService.rpInfoCreateCheck(rpParams);
            DataRow rpInfo = masRpService.rpInfoCreate(rpParams);
            lbContext.setObject("rp_info",rpInfo);
        }
    }

    /*
    *
    * @methodsName addMasWpWh
    * @description 添加工时记录
    */
    private void addMasWpWh(DataRow lbReportPrams, BigDecimal reportWorkQty){
        DataRow moInfo=(DataRow)lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo=(DataRow)lbReportPrams.getObject("wp_info",DataRow.class);
        DataRow lbInfo=(DataRow)lbReportPrams.getObject("lb_info",DataRow.class);
        DataRow moLbWpInfo = (DataRow)lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);
        DataRow params = new DataRowImpl();
        params.setObject("wp_wh_id",uuidHelper.next());
        params.setObject("org_code", moInfo.getString("org_code"));
        params.setObject("user_code",requestHelper.getUser().getUserCode());
        params.setObject("mo_code",moInfo.getString("mo_code"));
        params.setObject("prod_code",moInfo.getString("prod_code"));
        params.setObject("lb_code",lbInfo.getString("lb_code"));
        params.setObject("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        params.setObject("wp_code",wpInfo.getString("wp_code"));
        if(moLbWpInfo != null && moLbWpInfo.existsAndNotEmpty("lbwp_pbdate")) {
            params.setObject("begin_time",moLbWpInfo.getDate("lbwp_pbdate"));
            long diffDate = moLbWpInfo.getDate("lbwp_pedate").getTime() - moLbWpInfo.getDate("lbwp_pbdate").getTime();
            // 获取结束时间与开始时间的差值的小时值
            BigDecimal hour = NumberUtils.divide(new BigDecimal(diffDate),new BigDecimal(1000 * 60 * 60), 2, RoundingMode.HALF_UP);
            params.setObject("hours", hour);
        } else {
            params.setObject("begin_time", moLbWpInfo.getDate("lbwp_pedate"));
            params.setObject("hours", BigDecimal.ZERO);
        }
        params.setObject("end_time",moLbWpInfo.getDate("lbwp_pedate"));
        params.setObject("qty", reportWorkQty);
        // Year, month and day come from the current server time, not from the recorded start or
        // end.
        params.setObject("work_year", getYearFromDate( masterDaoHelper.getServerDateTime()));
        params.setObject("work_month", getMonthFromDate( masterDaoHelper.getServerDateTime()));
        params.setObject("work_day", getDayFromDate(masterDaoHelper.getServerDateTime()));
        masterDaoHelper.insertTable("mas_wp_wh", params);
    }

    private static final int getYearFromDate(final Date date) {
        // Calendar.getInstance uses the JVM default time zone, so the year is the one in that
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

}
