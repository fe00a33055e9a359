package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Raises one open exce_025 exception record when the NG count of this work process reaches its
     * limit. The limit is ctn_ng_qty if positive, else parameter mesp0110: ctn_ng_qty 3 and
     * mesp0110 5 give 3; ctn_ng_qty 0 and mesp0110 5 give 5.
     */
    private void monitorNg(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        BigDecimal mesP0110 = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0110", false);

        if (NumberUtils.greater(mesP0110, BigDecimal.ZERO) ||
                NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
            DataRow oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
            String sql = "select wp_ngqty_seq from bs_mo_prog_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and seq =:seq";

            // Reads wp_ngqty_seq again from the table, so the comparison uses the stored count
            // rather than the copy held in wp_info.
            DataRow bsMoProgWpDataRow = this.masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);

            BigDecimal maxCount = BigDecimal.ZERO;
            if (NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
                maxCount = wpInfo.getNumeric("ctn_ng_qty");
            } else {
                maxCount = mesP0110;
            }

            if (NumberUtils.greaterEqual(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), maxCount)) {
                DataRow condArgs = DataRowImpl.create();
                condArgs.setString("org_code", mesWpContext.getString("org_code"));
                condArgs.setString("exce_code", "exce_025");
                sql = "select 1 from bs_exce where org_code =:org_code and exce_code =:exce_code";
                // Without an exce_025 definition for the org, nothing is recorded.
                if (!masterDaoHelper.hasData(sql, condArgs)) {
                    return;
                }

                condArgs.setString("doc_code", moInfo.getString("mo_code"));
                condArgs.setString("wp_code", wpInfo.getString("wp_code"));
                condArgs.setInt("exce_hand_stat", 0);
                sql = "select 1 from bs_exce_handle\n" +
                        " where org_code =:org_code and doc_code =:doc_code and wp_code =:wp_code and exce_code =:exce_code and exce_hand_stat =:exce_hand_stat";

                // At most one unhandled (stat 0) record per order, work process and exception
                // code, so repeated scans past the limit add no duplicates.
                if (masterDaoHelper.hasData(sql, condArgs)) {
                    return;
                }
                DataRow bsExceHandleDto = DataRowImpl.create();
                bsExceHandleDto.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                bsExceHandleDto.setString("org_code", mesWpContext.getString("org_code"));
                bsExceHandleDto.setString("doc_code", moInfo.getString("mo_code"));
                bsExceHandleDto.setString("exce_code", "exce_025");
                bsExceHandleDto.setString("wp_code", wpInfo.getString("wp_code"));
                bsExceHandleDto.setString("pl_code", moInfo.getString("pl_code"));
                bsExceHandleDto.setString("wu_code", mesWpContext.getString("wu_code"));
                bsExceHandleDto.setString("dev_code", mesWpContext.getString("dev_code"));
                bsExceHandleDto.setInt("exce_hand_stat", 0);
                // Records the count that hit the limit, which may be above it.
                bsExceHandleDto.setNumeric("exce_hand_value", bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"));
                bsExceHandleDto.setString("mtrl_code", moInfo.getString("prod_code"));
                bsExceHandleDto.setInt("exce_src", 0);
                bsExceHandleDto.setString("exce_info", messageHelper.getAsFormat("mes.msg.1107", new Object[]{maxCount}));

                this.masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
            }
        }
    }

    /**
     * NG批次自动提交到维修工位
     */
    @SuppressWarnings("unchecked")
    private void autoRp(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // NG-handling and auto-scrap work processes never forward labels to repair.
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }
        if ("y".equals(wpInfo.getString("is_auto_scrap"))) {
            return;
        }

        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);

        // Only labels judged NG (final_rs 0) that are not yet complete here, have a positive
        // quantity and are not auto-scrapped are sent on.
        List<DataRow> ngLbs = finalLbList.stream()
                .filter(l -> l.getInt("final_rs") == 0
                        && "n".equals(l.getString("is_wp_cmp"))
                        && NumberUtils.greater(l.getNumeric("lb_qty"), BigDecimal.ZERO)
                        && "n".equals(l.getString("ng_is_auto_scrap")))
                .collect(Collectors.toList());
        if (ngLbs.size() < 1) {
            return;
        }

        List<DataRowImpl> bsMoTpwps = mesLbScanCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
        if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
            // A missing NG work process is an error and names the first NG label.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{ngLbs.get(0).getString("lb_code")}));
        }
        DataRow ngWp = bsMoTpwps.get(0);
        long tpSeq = wpInfo.getLong("tp_seq");
        // Inside a parallel group, routing starts from the tp_seq of the member with the lowest
        // seq, so all members resolve to the same successor.
        if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = wpInfo.getString("par_wp_grp");
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);

            List<DataRow> parWpGrps = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
            DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            tpSeq = firstParWp.getLong("tp_seq");
        }
        // Bound as :pre_tp_seq; the row also supplies org_code, mo_code, wp_code and tp_seq for
        // the query below.
        ngWp.setLong("pre_tp_seq", tpSeq);
        // 后续工位列表
        String sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" +
                " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n" +
                "union all \n" +
                "select wp_code, wp_name, rw from (\n" +
                "select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n" +
                "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n" +
                " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n" +
                " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n" +
                ") x where rw = 1";
        DataTable nextWpDataTable = this.masterDaoHelper.select(sql, ngWp);
        bsMoTpwps = nextWpDataTable.getRows();
        // When several successors are found, only the current work process is kept, so the label
        // returns where it failed.
        if (bsMoTpwps.size() > 1) {
            bsMoTpwps = (List) nextWpDataTable.stream().filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
        }
        // Anything other than exactly one successor ends quietly, without submitting.
        if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
            return;
        }
        DataRow ngNextWp = bsMoTpwps.get(0);

        DataRow rpContext = DataRowImpl.create();
        rpContext.setString("org_code", mesWpContext.getString("org_code"));
        rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
        rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));

        // The labels are submitted again as a pass (1) at the NG work process, with the successor
        // as next step.
        rpContext.setInt("wp_rs", 1);
        rpContext.setString("wp_code", ngWp.getString("wp_code"));
        rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
        if (mesWpContext.existsAndNotEmpty("cl_code")) {
            rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
        }

        DataTable dataTable = new DataTable();
        for (DataRow curLb : ngLbs) {
            if (curLb.getInt("final_rs") == 0) {
                // Results are set on a new row, not on the scanned label.
                DataRowImpl rpLb = new DataRowImpl();
                rpLb.addAll(curLb);
                rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
                rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                } else {
                    // With no judge type given, 1 is used, and the judged quantity is the whole
                    // label quantity.
                    rpLb.setInt("lbwp_ng_judge_type", 1);
                }
                rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));
                dataTable.add(rpLb);
            }
        }
        rpContext.setObject("cur_lbs", dataTable);
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            // QC records of the scan go along as the repair records.
            rpContext.setObject("lbwp_rps", mesWpContext.getObject("lbwp_qcs"));
        }

        this.submit(rpContext);
    }
}
