package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.wpmanage.MasRevokeWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared checks and updates for barcode work reporting, including validation of the other barcodes
 * in the same batch group.
 */
public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    /**
     * 更新批次条码内容,工单条码表为wp_rs=99
     */
    private void updateMoLbWhenFinalRsIsUnknown(DataRow lbReportPrams, DataRow wpInfo,
                                                DataRow lbInfo) {
        // mo_lb_wp_info must be present in the params. lbwp_id is read from it, not from lbInfo.
        DataRow moLbwpInfo = (DataRow) lbReportPrams.getObject(
                "mo_lb_wp_info", DataRow.class);
        DataRow upLbP = new DataRowImpl();
        upLbP.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
        upLbP.setObject("wp_rs", 99);
        // Only an isrp_tpwp of exactly "y" selects lb_tpwp_id. Any other or empty value falls back
        // to mo_tpwp_id.
        if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
            upLbP.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
        } else {
            upLbP.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        }
        // lbwp_pbdate is restamped only when the target tpwp differs from the barcode's current
        // one. lbInfo must carry mo_tpwp_id for this comparison.
        if (!lbInfo.getString("mo_tpwp_id").equals(upLbP.getString("mo_tpwp_id"))) {
            upLbP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
        }
        upLbP.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
        upLbP.setObject("is_wp_cmp", "n");
        // cur_wvalue is written only when lbInfo has lbwp_cur_wvalue. Otherwise the column is left
        // out of the update.
        if (lbInfo.existsAndNotEmpty("lbwp_cur_wvalue")) {
            upLbP.setObject("cur_wvalue", lbInfo.getString("lbwp_cur_wvalue"));
        }
        // upLbP sets no org_code, mo_code or lb_code itself. Those appear only in this column
        // list, taken with lbInfo.
        BsUtils.setOldColumnCodeAndValueFromRow(
                upLbP,
                lbInfo,
                new String[]{"org_code", "mo_code", "lb_code", "lbwp_id", "wp_rs",
                        "mo_tpwp_id", "lbwp_pbdate", "lbwp_pedate", "is_wp_cmp",

                        "cur_wvalue"});
        masterDaoHelper.updateTable("mes_mo_lb", upLbP);

        // The mas row goes back to lb_stat 0 and wp_flow_stat 0 with both quantities zero,
        // whatever they were before.
        DataRow upLbMasParams = new DataRowImpl();
        upLbMasParams.setObject("lb_stat", 0);
        upLbMasParams.setObject("wp_flow_stat", 0);
        upLbMasParams.setObject("wp_flow_qty", BigDecimal.ZERO);
        upLbMasParams.setObject("wp_pass_qty", BigDecimal.ZERO);
        BsUtils.setOldColumnCodeAndValueFromRow(
                upLbMasParams,
                lbInfo,
                new String[]{"org_code", "mo_code", "lb_code",

                        "lb_stat", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty"});
        masterDaoHelper.updateTable("mes_mo_lb_mas", upLbMasParams);

    }

    /**
     * 条码撤销工步
     */
    private void lbRevoke(DataRow lbReportPrams, DataRow lbInfo) {
        DataRow wpInfo = (DataRow) lbReportPrams.getObject(
                "wp_info", DataRow.class);
        DataRow masRpHd = null;
        // The report header is looked up only when the barcode has rp_code. Otherwise rp_info is
        // sent as null.
        if (lbInfo.existsAndNotEmpty("rp_code")) {
            masRpHd = checkHelper.checkData("mas_rp_hd", lbInfo, 1L);
        }

        DataRow revoke = new DataRowImpl();
        // The revoke request starts as a copy of every report parameter. revoke_wp_code, rp_info
        // and cur_lbs are then set on top.
        revoke.addAll(lbReportPrams);
        revoke.setString("revoke_wp_code", wpInfo.getString("wp_code"));
        revoke.setObject("rp_info", masRpHd);
        DataTable table = new DataTable();
        // lbInfo must be a DataRowImpl. It is sent as a one-row table under cur_lbs.
        table.add((DataRowImpl) lbInfo);
        revoke.setObject("cur_lbs", table);
        masRevokeWpScanService.submitLb(revoke);
    }

    /**
     * 获取同一批次组中的其他条码,并校验其与当前条码状态一致
     *
     * @return 同批次组的条码列表,不做批量报工或无其他条码时为null
     */
    public DataTable getBatLbList(DataRow lbReportPrams) {
        checkHelper.checkParams(lbReportPrams, new String[]{"is_wp_out", "mo_info", "lb_info"},
                3L);
        DataRow lbInfo = (DataRow) lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
        // Makes wp_code present as null, so the wp_code comparison below treats a missing value as
        // null.
        if (lbInfo.notExists("wp_code")) {
            lbInfo.setString("wp_code", null);
        }

        // The step's wp_code replaces the one on lbInfo. If no bs_mo_tpwp row matches, the
        // existing value stays.
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            String tpwpSql = "select wp_code from bs_mo_tpwp where mo_tpwp_id=:mo_tpwp_id ";
            DataRow tpwpRow = masterDaoHelper.selectOne(tpwpSql, lbInfo);
            if (tpwpRow != null) {
                lbInfo.setString("wp_code", tpwpRow.getString("wp_code"));
            }
        }

        // Returns null rather than an empty table when batch execution is off or the barcode has
        // no group. wp_code on lbInfo has already been resolved by then, so callers see it in
        // either case.
        if (lbReportPrams.notExistsOrIsEmpty("is_bat_exec")
                || "n".equals(lbReportPrams.getString("is_bat_exec"))
                || lbInfo.notExistsOrIsEmpty("lb_grp")) {
            return null;
        }

        // The current barcode is excluded. Only rows with wp_rs 1 or 99 and a positive lb_qty
        // count. The left join leaves wp_code null when the barcode has no tpwp row.
        String batLbSql = "select lb.*,lm.lb_stat ,lm.wp_pass_qty ,lm.wp_flow_stat ,lm.wp_flow_qty,"
                + "t.wp_code,lm.lb_is_out\n"
                + "from mes_mo_lb lb \n"
                + "join mes_mo_lb_mas lm on lb.org_code=lm.org_code and lb.mo_code =lm.mo_code and lb.lb_code =lm.lb_code\n"
                + "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code <> :lb_code and lb.lb_grp=:lb_grp\n"
                + "and lb.wp_rs in (1,99) and lb.lb_qty >0\n";
        DataTable batLbList = masterDaoHelper.select(batLbSql, lbInfo);
        if (batLbList.isEmpty()) {
            return null;
        }

        //工步，报工项，锁定状态，完结状态的校验
        Iterator<DataRowImpl> iterator = batLbList.iterator();
        // Checks run in a fixed order and the first difference throws. A barcode that differs in
        // several fields reports only the earliest of wp_code, wp_rs, lb_stat, wp_flow_stat,
        // cur_wvalue and lb_is_out. String fields use null-safe equality, so two nulls match.
        while (iterator.hasNext()) {
            DataRow batLbInfo = iterator.next();
            if (!StringUtils.equals(batLbInfo.getString("wp_code"),
                    lbInfo.getString("wp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0953",
                        new Object[]{batLbInfo.getString("lb_grp")}));
            } else if (batLbInfo.getInt("wp_rs") != lbInfo.getInt("wp_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.wp_rs"),
                                columnMapHelper.getColumnValueName("wp_rs",
                                        batLbInfo.getInt("wp_rs")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.wp_rs"),
                                columnMapHelper.getColumnValueName("wp_rs",
                                        lbInfo.getInt("wp_rs"))}));
            } else if (batLbInfo.getInt("lb_stat") != lbInfo.getInt("lb_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.lb_stat"),
                                columnMapHelper.getColumnValueName("lb_stat",
                                        batLbInfo.getInt("lb_stat")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.lb_stat"),
                                columnMapHelper.getColumnValueName("lb_stat",
                                        lbInfo.getInt("lb_stat"))}));
            } else if (batLbInfo.getInt("wp_flow_stat") != lbInfo.getInt("wp_flow_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.wp_flow_stat"),
                                columnMapHelper.getColumnValueName("wp_flow_stat",
                                        batLbInfo.getInt("wp_flow_stat")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.wp_flow_stat"),
                                columnMapHelper.getColumnValueName("wp_flow_stat",
                                        lbInfo.getInt("wp_flow_stat"))}));
            } else if (!StringUtils.equals(batLbInfo.getString("cur_wvalue"),
                    lbInfo.getString("cur_wvalue"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0943",
                        new Object[]{batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.get("column.cur_wvalue"),
                                columnMapHelper.getColumnValueName("cur_wvalue",
                                        batLbInfo.getString("cur_wvalue")),
                                lbInfo.getString("lb_code"), messageHelper.get("column.cur_wvalue"),
                                columnMapHelper.getColumnValueName("cur_wvalue",
                                        lbInfo.getString("cur_wvalue"))}));
            } else if (!StringUtils.equals(batLbInfo.getString("lb_is_out"),
                    lbInfo.getString("lb_is_out"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0944",
                        new Object[]{batLbInfo.getString("lb_grp"),
                                batLbInfo.getString("lb_code")}));
            }
        }

        // batLbList is non-empty here, so every IN (:lb_codes) query below gets at least one code.
        List<String> lbCodes = (List) batLbList.stream().map((e) -> {
            return e.getString("lb_code");
        }).collect(Collectors.toList());

        //检查发生拉晶的条码时候为拉晶解锁
        String heatLbSql = "select h.lb_code,h.lb_uprack_stat from mas_heat_lb h where h.lb_code in (:lb_codes) and h.lb_uprack_stat=1 ";
        DataRow heatParams = new DataRowImpl();
        heatParams.setObject("lb_codes", lbCodes);
        // selectOne reports only the first matching barcode. The rowList.get(0) lookup always
        // finds it, because the query is limited to lbCodes.
        DataRow heatLbRow = masterDaoHelper.selectOne(heatLbSql, heatParams);
        if (heatLbRow != null) {
            List<DataRowImpl> rowList = (List) batLbList.stream().filter((e) -> {
                return e.getString("lb_code").equals(heatLbRow.getString("lb_code"));
            }).collect(Collectors.toList());
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0938",
                    new Object[]{rowList.get(0).getString("lb_grp"), heatLbRow.getString("lb_code"),
                            columnMapHelper.getColumnValueName("lb_uprack_stat",
                                    heatLbRow.getInt("lb_uprack_stat"))}));
        }

        //检查运输校验
        String traSql = "select lb.lb_code,tlb.tra_task_code,tlb.tra_lb_status\n"
                + "from mes_mo_lb lb \n"
                + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                + "where lb.lb_code in (:lb_codes)\n"
                + "and lb.mo_code =:mo_code \n"
                + "and lb.org_code =:org_code \n"
                + "and tlb.tra_lb_status in (1,2)\n"
                + "and mtt.tra_task_status in (1,2)\n"
                + "and mtt.mas_audit_stat in (1,2)";
        DataRow traParams = new DataRowImpl();
        traParams.setObject("lb_codes", lbCodes);
        traParams.setString("mo_code", lbInfo.getString("mo_code"));
        traParams.setString("org_code", lbInfo.getString("org_code"));
        DataRow traInfo = masterDaoHelper.selectOne(traSql, traParams);
        if (traInfo != null) {
            List<DataRowImpl> rowList = (List) batLbList.stream().filter((e) -> {
                return e.getString("lb_code").equals(traInfo.getString("lb_code"));
            }).collect(Collectors.toList());
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0946",
                    new Object[]{rowList.get(0).getString("lb_grp"), traInfo.getString("lb_code"),
                            traInfo.getString("tra_task_code"), columnMapHelper.getColumnValueName(
                            "tra_lb_status", traInfo.getString("tra_lb_status"))}));
        }

        //条码是否存在异常正在申请的单据
        String lbwpSql = "select a.check_stat,a.qctp_code ,a.cl_code,lb.lb_code  \n"
                + "from mes_mo_lbwp_sub a join mes_mo_lb lb on lb.lbwp_id =a.lbwp_id \n"
                + "where a.check_stat in (2,4) and lb.org_code=:org_code and lb.mo_code =:mo_code and lb.lb_code in (:lb_codes)\n";
        DataRow lbwpParams = new DataRowImpl();
        lbwpParams.setObject("lb_codes", lbCodes);
        lbwpParams.setString("mo_code", lbInfo.getString("mo_code"));
        lbwpParams.setString("org_code", lbInfo.getString("org_code"));
        DataRow lbwpInfo = masterDaoHelper.selectOne(lbwpSql, lbwpParams);
        if (lbwpInfo != null) {
            // check_stat 2 and 4 each get their own message. The query returns no other values.
            if (lbwpInfo.getInt("check_stat") == 2) {
                List<DataRowImpl> rowList = (List) batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(lbwpInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "mas.msg.0947",
                                new Object[]{rowList.get(0).getString("lb_grp"),
                                        lbwpInfo.getString("lb_code"),
                                        lbwpInfo.getString("cl_code")}));
            } else if (lbwpInfo.getInt("check_stat") == 4) {
                List<DataRowImpl> rowList = (List) batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(lbwpInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(
                        messageHelper.getAsFormat(
                                "mas.msg.0948",
                                new Object[]{rowList.get(0).getString("lb_grp"),
                                        lbwpInfo.getString("lb_code"),
                                        columnMapHelper.getColumnValueName("check_stat",
                                                lbwpInfo.getInt("check_stat"))}));
            }
        }

        // The open-outbound check runs only when is_wp_out is exactly "n".
        if ("n".equals(lbReportPrams.getString("is_wp_out"))) {
            //条码是否存在异常出站的'未完结状态'
            String outDtSql = "select d.lb_code,d.wp_out_code,o.out_status,d.out_lb_stat\n"
                    + "from mas_wp_out_dt d \n"
                    + "join mas_wp_out o on o.wp_out_code =d.wp_out_code and o.org_code =d.org_code \n"
                    + "where d.org_code =:org_code and o.mo_code =:mo_code and d.out_lb_stat =1 and  d.lb_code in (:lb_codes)\n";
            DataRow outDtParams = new DataRowImpl();
            outDtParams.setObject("lb_codes", lbCodes);
            outDtParams.setString("mo_code", lbInfo.getString("mo_code"));
            outDtParams.setString("org_code", lbInfo.getString("org_code"));
            DataRow outDtInfo = masterDaoHelper.selectOne(outDtSql, outDtParams);
            if (outDtInfo != null) {
                List<DataRowImpl> rowList = (List) batLbList.stream().filter((e) -> {
                    return e.getString("lb_code").equals(outDtInfo.getString("lb_code"));
                }).collect(Collectors.toList());
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0949",
                        new Object[]{rowList.get(0).getString("lb_grp"),
                                outDtInfo.getString("lb_code"), outDtInfo.getString("wp_out_code"),
                                columnMapHelper.getColumnValueName("out_lb_stat",
                                        outDtInfo.getInt("out_lb_stat"))}));
            }
        }

        // 检查报工项
        checkLbRc(lbCodes, moInfo, lbReportPrams.existsAndNotNull("wp_info")
                ? (DataRow) lbReportPrams.getObject("wp_info", DataRow.class) : null);

        // Holds the other barcodes of the group, never the current one, all of which passed every
        // check above.
        return batLbList;
    }

}
