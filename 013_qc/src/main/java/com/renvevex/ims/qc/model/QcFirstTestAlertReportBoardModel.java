/*
 * Builds the workshop first-inspection alert list: it loads manufacturing orders (MOs) that need a
 * first inspection, then drops those that already have an audited inspection. The constructor sets
 * a base query over open MOs. beforeSelect fills its org-permission parameter. afterSelect, only
 * for the "mainlist" select model, queries each MO's first-inspection settings and its lau_type 4
 * qc_cl documents, by pspl_fst_type. Value 1 works per work process, 2 per order and 3 per current
 * shift. The surviving rows, with comma-joined inspection and LPN codes, replace the original
 * result.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * (QcFirstTestAlertReportBoard)车间首检提示报表
 *
 */
@DataModel("qc/qcFirstTestAlertReportBoard")
public class QcFirstTestAlertReportBoardModel extends QueryDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;
    @Autowired
    private QcCommonService qcCommonService;


    /**
     * The base query keeps only MOs whose mo_stat is 2 or 3 and whose pspl_fst_type is above zero,
     * so afterSelect only sees MOs that have a first-inspection type set. The schedule join can
     * give one row per scheduled line for the same MO.
     */
    public QcFirstTestAlertReportBoardModel() {
        setModelCode("qc_first_test_alert_report_board");
        setTableName("bs_mo");
        setBaseSelectSql("select a.global_id,a.org_code,a.mo_code,a.cust_code,b.cust_name,a.prod_code,vbp.prod_name,vbp.prod_desc,a.pspl_fst_type,r.org_name,a.pt_code,bp.pt_name,bpl.pl_code,bpl.pl_name\n"
                + "from bs_mo a \n"
                + "left join bs_cust b on a.cust_code=b.cust_code  \n"
                + "left join vi_bs_prod vbp on a.org_code=vbp.org_code and a.prod_code=vbp.prod_code\n"
                + "left join bs_pt bp on a.org_code=bp.org_code and a.pt_code=bp.pt_code \n"
                + "left join bs_mo_sched bms on a.org_code=bms.org_code and a.mo_code=bms.mo_code \n"
                + "left join bs_pl bpl on bms.org_code=bpl.org_code and bms.pl_code=bpl.pl_code "
                + "left join ims_org r on a.org_code =r.org_code \n"
                + "where a.org_code in (:org_power_list) and a.mo_stat in (2,3) and a.pspl_fst_type>0\n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The base query's "in (:org_power_list)" clause reads this value, so rows are limited to
        // the orgs the user may select.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * Replaces the selected MO rows with alert rows. An MO can give no row (its inspection is
     * already audited or its settings are missing) or several (one per unaudited work process when
     * the type is 1).
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {

        // Other select models get the plain MO query result unchanged.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // Collects alert rows across all MOs. The original table is only overwritten after the
        // loop, so reading dataTable while iterating stays consistent.
        DataTable dsResult = new DataTable();
        if (dataTable.isNotEmpty()) {
            for (DataRow rsMo : dataTable.getRows()) {
                // Type 2 means one first inspection per order: the MO is listed only while none of
                // its first-inspection documents is audited.
                if (2 == rsMo.getInt("pspl_fst_type")) {
                    String getDsMoFst =
                            "select org_code,mo_code,pspl_fst_pqty,pspl_fst_rate,pspl_fst_times,'' wp_code,'' wp_name \n"
                                    + "from bs_mo_fst \n"
                                    + "where org_code=:org_code and mo_code=:mo_code ";
                    // The MO row supplies the org_code and mo_code parameters. With no bs_mo_fst
                    // row the MO gets no alert at all. The blank wp_code and wp_name columns give
                    // the same column set as the type 1 rows.
                    DataRow dsMoFst = masterDaoHelper.selectOne(getDsMoFst, rsMo);
                    if (dsMoFst != null) {
                        String getDsFstCl = "select a.is_audit ,a.cl_code,b.lpn lb_code from qc_cl a\n"
                                + "left join qc_cl_lpn b on a.org_code=b.org_code and a.cl_code=b.cl_code\n"
                                + "where a.lau_type=4 and a.org_code=:org_code and a.mo_code=:mo_code ";
                        // The LPN left join gives one row per inspection document and LPN, so the
                        // same cl_code can repeat across rows.
                        DataTable dsFstCl = masterDaoHelper.select(getDsFstCl, rsMo);
                        // num only records whether an audited ("y") document exists, so the loop
                        // stops at the first one found.
                        int num = 0;
                        for (DataRow rsFstCl : dsFstCl.getRows()) {
                            if ("y".equals(rsFstCl.getString("is_audit"))) {
                                num++;
                                break;
                            }
                        }
                        if (num == 0) {
                            DataRowImpl dsResultRow = new DataRowImpl();
                            // The MO columns are copied first and the first-inspection settings
                            // second, and both go into a new row, leaving rsMo itself untouched.
                            dsResultRow.addAll(rsMo);
                            dsResultRow.addAll(dsMoFst);
                            StringBuilder clCode = new StringBuilder();
                            StringBuilder lbCode = new StringBuilder();

                            List<String> clCodeList = new ArrayList<>();
                            List<String> lbCodeList = new ArrayList<>();

                            // Builds distinct comma-joined lists in query order. For example, the
                            // rows (CL1,L1), (CL1,L2), (CL2,L3) give cl_code "CL1,CL2" and lb_code
                            // "L1,L2,L3".
                            for (DataRow fstClRow : dsFstCl.getRows()) {
                                if (!clCodeList.contains(fstClRow.getString("cl_code"))) {
                                    // A comma is added only when text is already present and the
                                    // current value is non-empty, so an empty code never adds a
                                    // separator of its own.
                                    if (clCode.length() != 0) {
                                        if (fstClRow.existsAndNotEmpty("cl_code")) {
                                            clCode.append(",");
                                        }
                                    }
                                    clCode.append(fstClRow.getString("cl_code"));
                                }
                                if (!lbCodeList.contains(fstClRow.getString("lb_code"))) {
                                    if (lbCode.length() != 0) {
                                        if (fstClRow.existsAndNotEmpty("lb_code")) {
                                            lbCode.append(",");
                                        }
                                    }
                                    lbCode.append(fstClRow.getString("lb_code"));
                                }
                                // Every value is recorded, even empty ones, so each later repeat
                                // is skipped by the contains checks above.
                                clCodeList.add(fstClRow.getString("cl_code"));
                                lbCodeList.add(fstClRow.getString("lb_code"));
                            }
                            dsResultRow.setString("lb_code", lbCode.toString());
                            dsResultRow.setString("cl_code", clCode.toString());
                            dsResult.add(dsResultRow);
                        }
                    }
                } else if (1 == rsMo.getInt("pspl_fst_type")) {
                    // Type 1 means one first inspection per work process: each bs_mo_fst row is
                    // tied through ref_code to an MO work process, giving its wp_code and name.
                    String getDsMoWpFst = "select a.org_code,a.mo_code,a.pspl_fst_pqty,a.pspl_fst_rate,a.pspl_fst_times,b.wp_code,c.wp_name \n"
                            + "from bs_mo_fst a\n"
                            + "left join bs_mo_tpwp b on a.org_code=b.org_code and a.ref_code=b.mo_tpwp_id \n"
                            + "left join bs_wp c on b.org_code=c.org_code and b.wp_code=c.wp_code\n"
                            + "where a.org_code=:org_code and a.mo_code=:mo_code";
                    DataTable dsMoWpFst = masterDaoHelper.select(getDsMoWpFst, rsMo);
                    if (dsMoWpFst.isNotEmpty()) {
                        ArrayList<String> wpCodes = new ArrayList<>();
                        for (DataRow wpFstRow : dsMoWpFst.getRows()) {
                            if (wpFstRow.existsAndNotEmpty("wp_code")) {
                                wpCodes.add(wpFstRow.getString("wp_code"));
                            }
                        }
                        // The non-empty work-process codes are stored on rsMo so that the next
                        // query's "in (:wp_code)" clause can read them from the same parameter
                        // row.
                        rsMo.setObject("wp_code", wpCodes.isEmpty() ? null : wpCodes);
                        String getDsFstWpCl =
                                "select a.is_audit,a.cl_code,a.qc_wp_code,b.lpn lb_code from qc_cl a\n"
                                        + "left join qc_cl_lpn b on a.org_code=b.org_code and a.cl_code=b.cl_code\n"
                                        + "where a.lau_type=4 and a.org_code=:org_code and a.mo_code=:mo_code and qc_wp_code in (:wp_code)";
                        // Only inspection documents raised for the MO's first-inspection work
                        // processes are read.
                        DataTable dsFstWpCl = masterDaoHelper.select(getDsFstWpCl, rsMo);
                        for (DataRow fstWpClRow : dsFstWpCl.getRows()) {
                            // Walks the work-process rows from the end so that removing the
                            // current row does not shift the rows still to be checked. Each work
                            // process that has an audited document for it is removed.
                            for (int i = dsMoWpFst.size() - 1; i >= 0; i--) {
                                DataRow wpFstRow = dsMoWpFst.get(i);
                                boolean judge =
                                        "y".equals(fstWpClRow.getString("is_audit"))
                                                && fstWpClRow.existsAndNotEmpty("qc_wp_code")
                                                && fstWpClRow.getString("qc_wp_code")
                                                .equals(wpFstRow.getString("wp_code"));
                                if (judge) {
                                    dsMoWpFst.remove(wpFstRow);
                                }
                            }
                        }
                        // Each remaining work process still needs its first inspection and becomes
                        // its own alert row, with its wp_code and wp_name from wpFstRow.
                        for (DataRow wpFstRow : dsMoWpFst.getRows()) {
                            DataRowImpl dsResultRow = new DataRowImpl();
                            dsResultRow.addAll(rsMo);
                            dsResultRow.addAll(wpFstRow);

                            StringBuilder clCode = new StringBuilder();
                            StringBuilder lbCode = new StringBuilder();

                            List<String> clCodeList = new ArrayList<>();
                            List<String> lbCodeList = new ArrayList<>();

                            for (DataRow fstWpClRow : dsFstWpCl.getRows()) {
                                // Only documents whose qc_wp_code equals this row's wp_code feed
                                // its code lists. A row with an empty wp_code therefore gets empty
                                // cl_code and lb_code.
                                if (wpFstRow.existsAndNotEmpty("wp_code")) {
                                    if (wpFstRow.getString("wp_code").equals(fstWpClRow.getString("qc_wp_code"))) {
                                        if (!clCodeList.contains(fstWpClRow.getString("cl_code"))) {
                                            if (clCode.length() != 0) {
                                                if (fstWpClRow.existsAndNotEmpty("cl_code")) {
                                                    clCode.append(",");
                                                }
                                            }
                                            clCode.append(fstWpClRow.getString("cl_code"));
                                        }
                                        if (!lbCodeList.contains(fstWpClRow.getString("lb_code"))) {
                                            if (lbCode.length() != 0) {
                                                if (fstWpClRow.existsAndNotEmpty("lb_code")) {
                                                    lbCode.append(",");
                                                }
                                            }
                                            lbCode.append(fstWpClRow.getString("lb_code"));
                                        }
                                        clCodeList.add(fstWpClRow.getString("cl_code"));
                                        lbCodeList.add(fstWpClRow.getString("lb_code"));
                                    }
                                }
                            }
                            dsResultRow.setString("lb_code", lbCode.toString());
                            dsResultRow.setString("cl_code", clCode.toString());
                            dsResult.add(dsResultRow);
                        }
                    }
                } else if (3 == rsMo.getInt("pspl_fst_type")) {
                    // Type 3 means a first inspection per shift: the order-level settings are read
                    // as in type 2, but audits only count within the current shift.
                    String getDsMoWpFst =
                            "select org_code,mo_code,pspl_fst_pqty,pspl_fst_rate,pspl_fst_times,'' wp_code,'' wp_name \n"
                                    + "from bs_mo_fst\n"
                                    + "where org_code=:org_code and mo_code=:mo_code \n";
                    DataTable dsMoWpFst = masterDaoHelper.select(getDsMoWpFst, rsMo);
                    if (dsMoWpFst.isNotEmpty()) {
                        // When the current shift cannot be resolved, the MO is left out of the
                        // list.
                        DataRow shiftRow = qcCommonService.getNowShift(rsMo);
                        if (null != shiftRow) {
                            String dsFstSql = "select a.cl_code,b.lpn lb_code,a.is_audit  from qc_cl a\n"
                                    + "left join qc_cl_lpn b on a.org_code=b.org_code and a.cl_code=b.cl_code\n"
                                    + "where a.lau_type=4 and a.org_code=:org_code and a.mo_code=:mo_code\n"
                                    + "and  shift_code=:shift_code and shift_time=:shift_time \n";

                            // A separate parameter row is used because the shift code and time
                            // come from shiftRow, not from the MO row.
                            DataRow dsFstParams = DataRowImpl.create();
                            dsFstParams.setString("org_code", rsMo.getString("org_code"));
                            dsFstParams.setString("mo_code", rsMo.getString("mo_code"));
                            dsFstParams.setString("shift_code", shiftRow.getString("shift_code"));
                            dsFstParams.setString("shift_time", shiftRow.getString("shift_time"));
                            DataTable dsFstCl = masterDaoHelper.select(dsFstSql, dsFstParams);

                            // 本班次已有审核的首检单则不符合条件
                            Optional<DataRowImpl> findFirstAudit =
                                    dsFstCl.stream()
                                            .filter(y -> Objects.equals(y.getString("is_audit"), "y"))
                                            .findFirst();
                            if (!findFirstAudit.isPresent()) {
                                DataRowImpl dsResultRow = new DataRowImpl();
                                dsResultRow.addAll(rsMo);
                                // Only the first bs_mo_fst row supplies the settings, even if the
                                // query returned more than one.
                                dsResultRow.addAll(dsMoWpFst.get(0));

                                StringBuilder clCode = new StringBuilder();
                                StringBuilder lbCode = new StringBuilder();

                                List<String> clCodeList = new ArrayList<>();
                                List<String> lbCodeList = new ArrayList<>();

                                for (DataRow fstClRow : dsFstCl.getRows()) {
                                    if (!clCodeList.contains(fstClRow.getString("cl_code"))) {
                                        if (clCode.length() != 0) {
                                            if (fstClRow.existsAndNotEmpty("cl_code")) {
                                                clCode.append(",");
                                            }
                                        }
                                        clCode.append(fstClRow.getString("cl_code"));
                                    }
                                    if (!lbCodeList.contains(fstClRow.getString("lb_code"))) {
                                        if (lbCode.length() != 0) {
                                            if (fstClRow.existsAndNotEmpty("lb_code")) {
                                                lbCode.append(",");
                                            }
                                        }
                                        lbCode.append(fstClRow.getString("lb_code"));
                                    }
                                    clCodeList.add(fstClRow.getString("cl_code"));
                                    lbCodeList.add(fstClRow.getString("lb_code"));
                                }
                                dsResultRow.setString("lb_code", lbCode.toString());
                                dsResultRow.setString("cl_code", clCode.toString());
                                dsResult.add(dsResultRow);
                            }
                        }
                    }
                }
            }
            // Row ids are renumbered 0, 1, 2, … because one MO can give several alert rows. For
            // example, an MO with two unaudited work processes would otherwise give two rows with
            // the same id.
            long num = 0;
            for (DataRow row : dsResult.getRows()) {
                row.setString("global_id", (num++) + "");
            }
            // The caller's table is emptied and refilled, so the alert rows become the query
            // result in place of the raw MO rows.
            dataTable.clearRows();
            dataTable.mergeDataTable(dsResult);
        }
    }
}
