package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * .工序作业(工序)，报工员工端扫描检查类 <br>
 */
@Service
public class MasLbScanCheckService extends BaseService {
    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    private String getWuByMoWp(DataRow bsMoTpwpDataRow) {
        String sql = " select bmpw.wu_code \n" +
                " from bs_mo_prog_wp bmpw\n" +
                " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code \n" +
                " and bmpw.mo_tpwp_id =:mo_tpwp_id ";

        DataRow t = new DataRowImpl();
        t.setObject("org_code", bsMoTpwpDataRow.getObject("org_code"));
        t.setObject("mo_code", bsMoTpwpDataRow.getObject("mo_code"));
        t.setObject("mo_tpwp_id", bsMoTpwpDataRow.getObject("mo_tpwp_id"));

        DataRow dataRow = this.masterDaoHelper.selectOne(sql, t);

       // Returns null both when no progress row matches and when its wu_code is empty.
       return null == dataRow?null:dataRow.existsAndNotEmpty("wu_code")?dataRow.getString("wu_code"):null;
    }

    /**
     * 扫码报工/提交时的首件检查：标签已在当前工序报工则抛出异常
     * @param curLb
     * @param wpInfo
     */
    private void checkHasFristScan(DataRow curLb, DataRow wpInfo) {
        // A missing or empty wp_rs counts as 99, so a label without a wp_rs is treated like one
        // with wp_rs 99.
        int wpRs = 99;
        if (curLb.existsAndNotEmpty("wp_rs")) {wpRs = curLb.getInt("wp_rs");}

        // The check throws only when all three hold: the label belongs to this same process step,
        // it already has a report time, and its wp_rs is 99 or absent. If any one fails, the
        // method returns without error.
        if (!(curLb.existsAndNotEmpty("mo_tpwp_id") && curLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) //工序ID
                && curLb.existsAndNotEmpty("lbwp_pbdate") //有报工时间
                 && wpRs == 99)){
                return;
        };

        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1175", new Object[]{curLb.getString("lb_code")}));
    }


    /**
     * 工序点检发送检验逻辑
     *
     * @param mesWpContext
     */
    private void masTpwpQcCheck(DataRow mesWpContext) {

        // With QC turned off, no inspection check is made and qctp_check is never set.
        boolean enableQc = grantHelper.enableQc();
        if (!enableQc) {
            return;
        }

        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);

        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            return;
        }

        String mpTpwpId = wpInfo.getString("mo_tpwp_id");
        DataRow qcPam = new DataRowImpl();
        qcPam.setString("mo_tpwp_id", mpTpwpId);
        qcPam.setString("org_code", mesWpContext.getString("org_code"));

        // The rows are ordered by qcorder, and only the row that selectOne returns drives the
        // check.
        String sql = "select a.*,b.qctp_name,b.qcorder,b.scrap_num,b.qctp_spcl from bs_mo_tpwp_qctp a\n" +
                "left join qc_qctp_type b on a.org_code = b.org_code and a.qctp_code  = b.qctp_code \n" +
                "where a.mo_tpwp_id =:mo_tpwp_id and a.org_code=:org_code order by b.qcorder";
        DataRow qcRow = this.masterDaoHelper.selectOne(sql, qcPam);
        // A process step with no inspection type configured passes without any check.
        if (null != qcRow) {
            DataRow qcCheck = new DataRowImpl();
            qcCheck.setString("org_code", mesWpContext.getString("org_code"));
            qcCheck.setString("mo_code", mesWpContext.getString("mo_code"));
            qcCheck.setString("mtrl_code", moInfo.getString("prod_code"));
            qcCheck.setString("qctp_code", qcRow.getString("qctp_code"));//检验类型
            qcCheck.setString("sd_wp_code", wpInfo.getString("wp_code"));//工序
            qcCheck.setString("cust_code", moInfo.getString("cust_code"));
            qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
            qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
            qcCheck.setString("sd_trx_code", moInfo.getString("mo_code"));


            //获取lb表
            DataTable lpnList = new DataTable();
            DataTable lbTable = null;
            if ("y".equals(wpInfo.getString("is_tf_lb"))) { //是否生成新标签
                lbTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            } else {
                lbTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            }

            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            // The QC label type is looked up from the first label only. The label table must hold
            // at least one row, or this line fails.
            lbCheck.setString("lb_code", lbTable.get(0).getString("lb_code"));
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);

            if ("y".equals(wpInfo.getString("is_tf_lb"))) {
                qcCheck.setInt("cl_lb_type", 2); //转移
            } else if (mesWpContext.existsAndNotEmpty("report_work_type") && 8 == mesWpContext.getInt("report_work_type")) {
                qcCheck.setInt("cl_lb_type", 3);
            } else {
                qcCheck.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
            }

            // Each label becomes one lpn entry with a fresh ext_seq, taking its quantity from
            // lb_qty.
            for (int i = 0; i < lbTable.size(); i++) {
                DataRow lbRow = lbTable.get(i);
                DataRow lbInfo = new DataRowImpl();
                lbInfo.setString("ext_seq", uuidHelper.next());
                lbInfo.setNumeric("lpn_qty", lbRow.getNumeric("lb_qty"));
                lbInfo.setString("lpn", lbRow.getString("lb_code"));
                lpnList.add((DataRowImpl) lbInfo);
            }
            qcCheck.setObject("lpns", lpnList);
            //呼叫接口檢測，失敗拋異常
            qcClMasCommonService.checkInspectByWpQc(qcCheck);
            // The context gets the check row only after checkInspectByWpQc returns. A failed check
            // leaves qctp_check unset.
            mesWpContext.setObject("qctp_check", qcCheck);
        }
    }

    /**
     * 根据工单id和工序扫码分割后的工序的工单id 查询汇总标签 返回多个 每个只有一个标签数量
     *
     * @param orgCode
     * @param moCode
     * @param moTpwpId
     * @return
     */
    public List<DataRow> selectByMoAndWpBySplit(String orgCode, String moCode, String moTpwpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        String sql = "select null acclb_code, blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, " +
                "o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, " +
                "b.*\n" +
                " from bs_mo_lb_stdacc b\n" +
                " left join bs_lbtype l on b.org_code = l.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                " left join bs_lbrule r on b.org_code = r.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                " left join bs_mtrl c on b.org_code = c.org_code and c.mtrl_code = b.mtrl_code\n" +
                " left join bs_olbrule o on b.org_code = o.org_code and o.olbrule_code = b.olbrule_code\n" +
                " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                " left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                " left join bs_wp wp on b.org_code = wp.org_code and a.wp_code = wp.wp_code \n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";

        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        if (dataTable.size() > 0) {
            List<DataRow> all = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : dataTable.getRows()) {
                // Each standard row is expanded into lb_cnt copies. For example, lb_cnt 3 gives
                // three rows, each with lb_cnt 1 and its own global_id. An lb_cnt of 0 or less
                // adds no rows.
                long lbCnt = bsMoLbStdaccDataRow.getLong("lb_cnt");
                for (int i = 0; i < lbCnt; i++) {
                    DataRow newDataRow = DataRowImpl.create();
                    // The copied columns come first so that lb_cnt and global_id, set next,
                    // replace the copied values.
                    newDataRow.addAll(bsMoLbStdaccDataRow);
                    newDataRow.setLong("lb_cnt", 1L);
                    newDataRow.setString("global_id", this.uuidHelper.next());
                    all.add(newDataRow);
                }
            }
            return all;
        } else {
            // The shared empty list cannot be changed, so callers must not add rows to the result.
            return Collections.EMPTY_LIST;
        }
    }


}
