/*
 * Supports issuing material by bill (发料) for outsourced work orders (mes_wp_out). checkScanLbCode
 * validates a label scanned against a chosen order. checkSelectBill validates a selected bill and
 * copies its fields into the request. scanLbFindWpOut works out the open bill from the label
 * alone. The order's phase_type picks the path: value 5 takes the MAS queries and anything else
 * the MES ones. Both paths look for bills with out_audit_stat 2 and out_status 0 or 1, matching
 * the label's order and process. wp_out_type is 2 when the label's wp_rs is 0, and otherwise 1
 * with the label's next process.
 */
package com.renvevex.ims.common.service.mes.wpoutmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按单发料
 */
public class MesWpOutIssueByBillService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Only a lowercase "y" in is_wp_cmp, isrp_tpwp or lb_is_out rejects the label. Because of the
     * left join, a label with no mes_mo_lb_mas row has a null isrp_tpwp and passes that check.
     */
    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    public void checkScanLbCode(DataRow params) {

        final String lbCode = params.getString("lb_code");
        // The check row copies every request key, so org_code, mo_code and lb_code must all be
        // present for the query binds.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        String sql = "select a.*,b.isrp_tpwp,b.scrap_type from mes_mo_lb a \n"
            + "left join mes_mo_lb_mas b \n"
            + "on a.org_code =b.org_code and a.mo_code = b.mo_code and a.lb_code =b.lb_code \n"
            + "where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code \n"
            + "order by a.created_date desc \n";
        DataRow mesMoLbRow = masterDaoHelper.selectOne(sql, checkParams);
        if (mesMoLbRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkParams, "lb_code", "org_code"));
        }
        // 条码已完工
        if ("y".equals(mesMoLbRow.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", lbCode));
        }
        if ("y".equals(mesMoLbRow.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0086", lbCode));
        }
        // 条码已出库
        if ("y".equals(mesMoLbRow.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2003", lbCode));
        }

        // Here phase_type comes from the request, whereas scanLbFindWpOut reads it from the order
        // record.
        if (5 == params.getInt("phase_type")) {
            checkScanLbForMas(checkParams);
        } else {
            checkScanLbForMes(checkParams);
        }
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private void checkScanLbForMes(DataRow checkParams) {

        // Each flag is true only for "y", and for wp_out_type 1, respectively.
        boolean batExecFlag = "y".equals(checkParams.getString("check_bat_exec"));
        boolean normalFlag = 1 == checkParams.getInt("wp_out_type");

        // 获取条码信息
        DataRow mesMoLbRow = getLastMesMoLbRow(checkParams);
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private void checkScanLbForMas(DataRow checkParams) {

    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    public void checkSelectBill(DataRow params) {
        // 检查组织是否有效
        checkHelper.checkData("ims_org", params, 9L);
        // The bill must exist, have out_audit_stat 2, and have an out_status other than 2.
        DataRow outRow = checkHelper.checkData("mes_wp_out", params, 1L);
        checkHelper.checkStat(outRow, "wp_out_code", "out_audit_stat", 2);
        checkHelper.checkStatNot(outRow, "wp_out_code", "out_status", 2);
        // 如果选择了供应商，需要判断供应商是否有效
        if (params.existsAndNotEmpty("sup_code")) {
            DataRow bsSupRow = checkHelper.checkData("bs_sup", params, 2049L);
            checkHelper.checkStat(bsSupRow, "wp_out_code", "sup_code", params.getString("sup_code"));
        }
        // 工单工序是否批量执行
        DataRow bsMoTpwpRow = checkHelper.checkData("bs_mo_tpwp", outRow, 0L);
        // The bs_mo_tpwp check uses flag 0L, and is_bat_exec falls back to "n" when no value is
        // found.
        params.setString("is_bat_exec", DataRowUtils.getStringOrDef(bsMoTpwpRow, "is_bat_exec", "n"));
        // 成品信息
        DataRow prodRow = checkHelper.checkData("vi_bs_prod", outRow, 1L);
        // 工序信息
        DataRow wpRow = checkHelper.checkData("bs_wp", outRow, 1L);
        // The selected bill's quantities, type, supplier, order, product, process and phase_type
        // are copied into params so the caller sees them.
        BsUtils.setColumnCodeAndValueFromRow(params, outRow,
            "ship_qty", "wp_out_qty", "wp_out_type", "sup_code", "sup_name", "mo_code", "prod_code", "wp_code", "phase_type");
        params.setString("prod_name", prodRow.getString("prod_name"));
        params.setString("wp_name", wpRow.getString("wp_name"));

        // Organisation parameter bsp185 is read for org_code and returned to the caller as an int.
        int bsp185Value = bsOrgPrmService.getInt(params.getString("org_code"), "bsp185", false);
        params.setInt("bsp185", bsp185Value);
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    public DataRow scanLbFindWpOut(DataRow params) {
        final String lbCode = params.getString("scan_lb_find_wp_out_code");
        // Only org_code and sup_code are kept from the request, and the scanned code becomes
        // lb_code.
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "sup_code");
        checkParams.setString("lb_code", lbCode);
        // 检查条码， ---start
        // 获取条码是否存在
        DataRow mesMoLbRow = getLastMesMoLbRow(checkParams);
        if (mesMoLbRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkParams, "lb_code", "org_code"));
        }
        // 条码已完工
        if ("y".equals(mesMoLbRow.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", lbCode));
        }
        // 判断条码对应的工单是否存在
        DataRow bsMoRow = checkHelper.checkData("bs_mo", mesMoLbRow, 1L);
        // 条码检查---end

        checkParams.setObject("bs_mo", bsMoRow);
        checkParams.setObject("mes_mo_lb", mesMoLbRow);
        DataTable outData = new DataTable();
        if (5 == bsMoRow.getInt("phase_type")) {
            outData.mergeDataTable(findOutDataForMas(checkParams));
        } else {
            outData.mergeDataTable(findOutDataForMes(checkParams));
        }

        if (outData.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0063", lbCode));
        }
        // Without a supplier, the first row is returned. Both queries sort by created_date
        // ascending, so that row is the oldest open bill.
        if (checkParams.notExistsOrIsEmpty("sup_code")) {
            return outData.get(0);
        }
        final String supCode = checkParams.getString("sup_code");
        // The first bill from the requested supplier wins. For example, rows W1/S1 and W2/S2 with
        // supplier S2 return W2.
        for (DataRow dataRow : outData.getRows()) {
            if (StringUtils.equals(supCode, dataRow.getString("sup_code"))) {
                return dataRow;
            }
        }
        // If no row matches, the error quotes the last row. For example, supplier S3 against rows
        // W1/S1 and W2/S2 reports S3, W2 and S2.
        DataRow lastRow = outData.get(outData.size() - 1);
        String outCode = lastRow.getString("wp_out_code");
        String lastSupCode = lastRow.getString("sup_code");
        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0239", supCode, outCode, lastSupCode));
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private DataTable findOutDataForMes(DataRow checkParams) {
        DataRow bsMoRow = checkParams.getObject("bs_mo", DataRow.class);
        DataRow mesMoLbRow = checkParams.getObject("mes_mo_lb", DataRow.class);
        final String lbCode = mesMoLbRow.getString("lb_code");
        final String moCode = bsMoRow.getString("mo_code");
        // A label quantity of zero or less is refused. For example, lb_qty 0 throws mes.msg.0462.
        if (NumberUtils.lessEqual(mesMoLbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0462", lbCode));
        }
        // Called with flag 0L, any non-null result means a mes_mo_lb_rp record exists for the
        // label, and the scan is refused.
        DataRow lbRpRow = checkHelper.checkData("mes_mo_lb_rp", mesMoLbRow, 0L);
        if (lbRpRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118", lbCode));
        }

        // Cancelled orders and orders flagged is_over are both rejected, and each message names
        // the label and the order.
        if ("y".equals(bsMoRow.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0518", lbCode, moCode));
        }
        if ("y".equals(bsMoRow.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0519", lbCode, moCode));
        }

        String sql = " select o.*,p.sup_name from mes_wp_out o \n"
            + "left join bs_sup p on o.sup_code = p.sup_code \n"
            + "where o.org_code=:org_code and out_audit_stat=2 and out_status in (0,1) \n"
            + "and o.wp_out_type =:wp_out_type \n"
            + "and o.wp_code =:wp_code \n"
            + "and o.mo_code =:mo_code \n"
            + "order by o.created_date ";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(bsMoRow, "org_code", "mo_code");

        // When wp_rs is 0, the current process comes from bs_mo_tpwp and wp_out_type is 2.
        // Otherwise the first entry of the next-process list is used with type 1. For example,
        // wp_rs 3 with next processes [WP20, WP30] searches type-1 bills for WP20.
        if (0 == mesMoLbRow.getInt("wp_rs")) {
            DataRow bsMoTpwpRow = checkHelper.checkData("bs_mo_tpwp", mesMoLbRow, 1L);
            queryParams.setString("wp_code", bsMoTpwpRow.getString("wp_code"));
            queryParams.setInt("wp_out_type", 2);
        } else {
            List<DataRowImpl> lbNextWpList = mesLbScanCommonService.getLbNextWp(mesMoLbRow);
            if (CollectionUtils.isEmpty(lbNextWpList)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2509", lbCode));
            }
            queryParams.setString("wp_code", lbNextWpList.get(0).getString("wp_code"));
            queryParams.setInt("wp_out_type", 1);
        }
        // Returns every matching bill, possibly none, and scanLbFindWpOut turns an empty result
        // into an error.
        return masterDaoHelper.select(sql, queryParams);
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private DataTable findOutDataForMas(DataRow checkParams) {
        DataRow bsMoRow = checkParams.getObject("bs_mo", DataRow.class);
        DataRow mesMoLbRow = checkParams.getObject("mes_mo_lb", DataRow.class);
        final String lbCode = mesMoLbRow.getString("lb_code");
        if ("y".equals(mesMoLbRow.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0086", lbCode));
        }
        // Labels whose scrap_type is 1 or 2 are rejected.
        checkHelper.checkStatNot(mesMoLbRow, "lb_code", "scrap_type", new int[]{1, 2});

        String querySql = "select o.*,p.sup_name from mes_wp_out o\n"
            + "left join bs_sup p on o.sup_code = p.sup_code \n"
            + "where o.org_code=:org_code and o.out_audit_stat = 2 and out_status in(0,1)\n"
            + "and o.wp_out_type=:wp_out_type \n"
            + "and o.wp_code =:wp_code\n"
            + "and o.mo_code =:mo_code\n"
            + "order by o.created_date \n";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(bsMoRow, "org_code", "mo_code");

        // 返修条码
        if (0 == mesMoLbRow.getInt("wp_rs")) {
            // Any mas_rp_hd row for the label blocks the scan, whatever its rp_hd_stat. The status
            // only goes into the message. The binds come from org_code and lb_code in checkParams.
            String sql = "select lb_code,rp_hd_stat from mas_rp_hd where org_code =:org_code and lb_code =:lb_code \n";
            DataRow rpInfo = masterDaoHelper.selectOne(sql, checkParams);
            if (rpInfo != null) {
                String msg = checkHelper.getColumnStatNotOptMsg(rpInfo, "lb_code", "rp_hd_stat");
                throw new BusinessException(msg);
            }
            DataRow bsMoTpwpRow = checkHelper.checkData("bs_mo_tpwp", mesMoLbRow, 1L);
            queryParams.setString("wp_code", bsMoTpwpRow.getString("wp_code"));
            queryParams.setInt("wp_out_type", 2);
        } else {
            // Likewise, any mas_heat_lb row blocks the scan, and lb_uprack_stat is used only in
            // the message.
            String sql = "select lb_code,lb_uprack_stat from mas_heat_lb where org_code = :org_code and lb_code =:lb_code";
            DataRow upLbInfo = masterDaoHelper.selectOne(sql, checkParams);
            if (upLbInfo != null) {
                String msg = checkHelper.getColumnStatNotOptMsg(upLbInfo, "lb_code", "lb_uprack_stat");
                throw new BusinessException(msg);
            }
            // The next process comes from the MAS report-work service, called with an empty second
            // argument. A missing or empty wp_code throws mes.msg.2509.
            DataRow nextWpInfo = masReportWorkPublicFunService.getLbNextWp(mesMoLbRow, "");
            if (nextWpInfo.notExistsOrIsEmpty("wp_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2509", lbCode));
            }
            queryParams.setString("wp_code", nextWpInfo.getString("wp_code"));
            queryParams.setInt("wp_out_type", 1);
        }
        return masterDaoHelper.select(querySql, queryParams);
    }

    /**
     * Shared by scanLbFindWpOut and checkScanLbForMes, and needs org_code and lb_code. Rows are
     * ordered newest first by created_date.
     */
    private DataRow getLastMesMoLbRow(DataRow queryParams) {
        String sql = "select a.*,b.isrp_tpwp,b.scrap_type from mes_mo_lb a \n"
            + "left join mes_mo_lb_mas b \n"
            + "on a.org_code =b.org_code and a.mo_code = b.mo_code and a.lb_code =b.lb_code \n"
            + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc \n";
        return masterDaoHelper.selectOne(sql, queryParams);
    }
}
