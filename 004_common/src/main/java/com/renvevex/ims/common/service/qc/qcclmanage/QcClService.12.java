package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 质检处理申请单-common服务;<br>
 * */
public class QcClService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 质检处理单通用校验，并汇总LPN数量
     * @param dataRow
     * @param lauType
     */
    private void commonQcClVaildate(DataRow dataRow, Integer lauType) {
        // Validates and derives header fields in place. It rejects orders missing LPN rows where
        // they are required, auto-completes exempt orders, checks batch LPNs against other open
        // orders, and totals LPN quantities into sd_mqty and pack_cnt.
        String isStsQc = DataRowUtils.getStringOrOld(dataRow, "is_sts_qc");

        // 免检、非初始状态或 tspl_ctrl 为 1 时，LPN 明细不能为空
        if (Objects.equals(isStsQc, "y")
                || DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0
                || DataRowUtils.getIntOrOld(dataRow, "tspl_ctrl") == 1) {
            // True when the LPN table is absent, empty, or present but holding no rows.
            boolean canLpnEmpty = dataRow.notExistsOrIsEmpty("qc_cl_lpn") 
                    || dataRow.existsAndNotEmpty("qc_cl_lpn") && ((DataTable) dataRow.getObject("qc_cl_lpn")).isEmpty();
            if (canLpnEmpty) {
                throw new BusinessException(messageHelper.get("qc.msg.0076"));
            }
        }

        // bsp087 lists the lauTypes whose exempt orders still need audit. For any other lauType an
        // exempt order is completed here: status 3 and result 1, with the audit, handling and sd
        // fields stamped with the current user and server time, and every project and LPN row set
        // to result 1.
        String stsQcNeedAuditPrm = bsOrgPrmService
                .getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp087", false);
        boolean stsQcNeedAudit = BsUtils.includeElement(stsQcNeedAuditPrm, new Object[] { lauType });
        if (Objects.equals(isStsQc, "y") 
                && !stsQcNeedAudit) {
            dataRow.setInt("cl_stat", 3);
            dataRow.setInt("cl_rs", 1);
            dataRow.setString("is_audit", "y");
            dataRow.setString("audit_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("audit_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("cl_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("cl_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("sd_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("sd_date", masterDaoHelper.getServerDateTime());

            DataTable dataTablePrj = (DataTable) dataRow.getObject("qc_cl_prj", DataTable.class);
            dataTablePrj.forEach(d -> d.setInt("spl_item_rs", 1));

            // qc_cl_lpn has rows at this point, because an exempt order without LPN rows was
            // already rejected by the check above.
            DataTable dataTableLpn = (DataTable) dataRow.getObject("qc_cl_lpn", DataTable.class);
            dataTableLpn.forEach(d -> d.setInt("lpn_rs", 1));
        }

        // Forcing tspl_ctrl to 2 for mg_type 2 or 3 happens after the LPN-required check above.
        // That check therefore still sees the incoming tspl_ctrl value.
        int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
        if (mgType == 3 || mgType == 2) {
            dataRow.setInt("tspl_ctrl", 2);
        }
        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {
            DataTable dataTableLpn = (DataTable) dataRow.getObject("qc_cl_lpn", DataTable.class);

            BigDecimal sdLpnQty = BigDecimal.ZERO;
            List<String> lpns = new ArrayList<String>();
            int totalFlag = 0;
            for (DataRow lpnRow : dataTableLpn.getRows()) {
                // Rows whose _update_type_ is "delete" are left out of both the quantity sum and
                // pack_cnt. Rows without the flag are counted.
                boolean canTotal = lpnRow.notExistsOrIsEmpty("_update_type_")
                        || lpnRow.existsAndNotEmpty("_update_type_") 
                                && !Objects.equals(lpnRow.getString("_update_type_"), "delete");
                if (canTotal) {
                    totalFlag++;
                    // sd_mqty is lpn_qty plus scrap_qty plus sam_qty over the counted rows, with a
                    // missing scrap or sample quantity taken as zero. Example: rows (10, 1, 0) and
                    // (5, 0, 2) give 18, with pack_cnt 2.
                    sdLpnQty = NumberUtils.add(sdLpnQty, DataRowUtils.getNumericOrOld(lpnRow, "lpn_qty"));
                    sdLpnQty = NumberUtils.add(sdLpnQty,
                            DataRowUtils.getNumericOrOldDef(lpnRow, "scrap_qty", BigDecimal.ZERO));
                    sdLpnQty = NumberUtils.add(sdLpnQty,
                            DataRowUtils.getNumericOrOldDef(lpnRow, "sam_qty", BigDecimal.ZERO));

                    // LPNs are collected only for mg_type 1, the only case the duplicate check
                    // below handles.
                    if (mgType == 1) {
                        lpns.add(DataRowUtils.getStringOrOld(lpnRow, "lpn"));
                    }
                }
            }

            // 批次才验证
            if (mgType == 1
                    && dataRow.notExistsOrIsEmpty("out_system_push") 
                    && Arrays.asList(new Integer[] { 1, 4, 6 }).contains(lauType)) {

                // Finds any of these LPNs already on another unaudited order of the same org.
                // Excluding the current cl_code lets an order be saved again without matching its
                // own LPN rows. The first conflict found aborts with qc.msg.0077.
                String sql = "select qc_cl_lpn.lpn, qc_cl_lpn.cl_code from qc_cl_lpn \n"
                        + "inner join qc_cl on qc_cl.org_code  = qc_cl_lpn.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
                        + "where qc_cl_lpn.lpn in (:lpns) and qc_cl_lpn.org_code = :org_code and qc_cl.is_audit = 'n' and qc_cl.cl_code <> :cl_code";
                DataRow params = DataRowImpl.create();
                params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                params.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));

                // LPNs are queried in groups of at most 200 to keep each IN list bounded. For
                // example, 450 LPNs give three queries of 200, 200 and 50.
                List<List<String>> grpList = BsUtils.splitList(lpns, 200);
                for (List<String> lpnList : grpList) {
                    params.setObject("lpns", lpnList);
                    DataRow drow = masterDaoHelper.selectOne(sql, params);
                    if (null != drow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0077", new Object[] {
                                drow.getString("lpn"), drow.getString("cl_code")
                        }));
                    }
                }

                if (lauType == 4 || lauType == 6) {
                    // For lauType 4 and 6, LPNs on audited orders whose confirmation row still has
                    // cl_cfm_stat 0 also conflict. The message depends on the conflicting order's
                    // lau_type: qc.msg.0179 for 4, qc.msg.0659 otherwise.
                    sql = "select qc_cl_lpn.lpn, qc_cl_lpn.cl_code, qc_cl.lau_type from qc_cl_lpn \n"
                            + "   inner join qc_cl on qc_cl.org_code  = qc_cl_lpn.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
                            + "   inner join qc_cl_cfm on qc_cl.org_code  = qc_cl_cfm.org_code and qc_cl.cl_code = qc_cl_cfm.cl_code \n"
                            + "   where qc_cl_lpn.lpn in (:lpns) and qc_cl_lpn.org_code = :org_code and qc_cl.is_audit = 'y' and cl_cfm_stat = 0 and qc_cl.cl_code <> :cl_code";
                    
                    params = DataRowImpl.create();
                    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
                    for (List<String> lpnList : grpList) {
                        params.setObject("lpns", lpnList);
                        
                        DataRow drow = masterDaoHelper.selectOne(sql, params);
                        if (null != drow) {
                            if (drow.getInt("lau_type") == 4) {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0179", new Object[] {
                                        drow.getString("lpn"), drow.getString("cl_code")
                                }));
                            }
                            else {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0659", new Object[] {
                                        drow.getString("lpn"), drow.getString("cl_code")
                                }));
                            }
                        }
                    }
                }
            }

            // Totals are written only when positive. If the counted rows sum to zero, the existing
            // sd_mqty and pack_cnt are left untouched, even though rows were counted.
            if (NumberUtils.greater(sdLpnQty, BigDecimal.ZERO)) {
                dataRow.setNumeric("sd_mqty", sdLpnQty);
                dataRow.setInt("pack_cnt", totalFlag);
            }
        }
    }

    /**
     * 获取 新品免检标识<br>
     * */
    private void getTsplCtrl(DataRow dataRow, Integer lauType) {
        // A missing tspl_ctrl defaults to 2. A value of 1 already on the row is kept, and it also
        // skips the mg_type lookup and the mg_type 2/3 override below.
        Integer tsplCtrl = DataRowUtils.getIntOrOldDef(dataRow, "tspl_ctrl", 2);
        if (tsplCtrl == 1) {
            return;
        }

        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        
        String sql = "select qc_mtrl.tspl_ctrl,qc_mtrl.tspl_type_code, qc_tspl_type.tspl_type_name "
                + "from qc_mtrl left join qc_tspl_type on qc_tspl_type.org_code = qc_mtrl.org_code and qc_tspl_type.tspl_type_code = qc_mtrl.tspl_type_code "
                + " where qc_mtrl.org_code = :org_code and qc_mtrl.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y'";
        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);
        
        DataRow drow = masterDaoHelper.selectOne(sql, params);
        if (null != drow) {
            tsplCtrl = drow.getInt("tspl_ctrl");
            // A stored tspl_ctrl of 0 maps to 2, or to 1 when org parameter bsp091 includes
            // lauType. Other stored values are used unchanged. With no valid qc_mtrl row, the
            // incoming or default value is kept.
            if (tsplCtrl == 0) {
                tsplCtrl = 2;
                String tsplCtrlPrm = bsOrgPrmService
                        .getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp091", false);
                if (BsUtils.includeElement(tsplCtrlPrm, new Object[] { lauType })) {
                    tsplCtrl = 1;
                }
            }
            // The type code and name are taken from qc_mtrl only when the order has no type code
            // of its own.
            if (dataRow.notExistsOrIsEmpty("tspl_type_code") && drow.existsAndNotEmpty("tspl_type_code")) {
                dataRow.setString("tspl_type_code", drow.getString("tspl_type_code"));
                dataRow.setString("tspl_type_name", drow.getString("tspl_type_name"));
            }
        }
        // mg_type is read from bs_mtrl only when absent, so the override below has a value to
        // test.
        if (dataRow.notExistsOrIsEmpty("mg_type")) {
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
            drow = checkHelper.checkData("bs_mtrl", params, 9L);
            dataRow.setInt("mg_type", drow.getInt("mg_type"));
        }

        int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
        // mg_type 2 or 3 forces 2, even when qc_mtrl or bsp091 produced 1.
        if (mgType == 3 || mgType == 2) {
            tsplCtrl = 2;
        }
        dataRow.setInt("tspl_ctrl", tsplCtrl);
    }

    /**
     * 获取商品免检标识<br>
     * */
    private void getIsStsQc(DataRow dataRow, Integer lauType) {
        // A missing is_sts_qc is treated as "n". An order already marked "y" is never downgraded
        // by the lookups below.
        String isStsQc = DataRowUtils.getStringOrOldDef(dataRow, "is_sts_qc", "n");
        if (Objects.equals("y", isStsQc)) {
            return;
        }

        // Written explicitly so the field exists on the row even when every lookup below finds
        // nothing usable.
        dataRow.setString("is_sts_qc", "n");

        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        
        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);

        DataRow drow = checkHelper.checkData("qc_mtrl", params, 0L);
        if (null != drow && rowIsValid(drow)) {
            dataRow.setString("is_sts_qc", drow.getString("is_sts_qc"));
        }
        else {
            return;
        }
        
        // A material-level "y" is final. Level rows can only decide the flag when the material
        // itself is not exempt.
        if (Objects.equals("y", drow.getString("is_sts_qc"))) {
            return;
        }

        String qcLevTarget = drow.getString("qc_lev_target");
        // Level rows apply only to the lauTypes listed in the material's qc_lev_target.
        if (!BsUtils.includeElement(qcLevTarget, new Object[] { lauType })) {
            return;
        }
        
        DataRow levRow = null;
        // lauType 1 and 13 use the supplier level row (lev_target_type 1), and 7 and 8 use the
        // customer row (type 2). For 1 and 13, a customer code on the order takes precedence over
        // the supplier code.
        boolean canSupLev = (lauType == 1 || lauType == 13) 
                && (dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code"));
        boolean canCustLev = (lauType == 7 || lauType == 8) 
                && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"));
        if (lauType == 1 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }
        if (lauType == 13 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }

        if (canSupLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 1);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "sup_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }
        else if (canCustLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 2);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }

        // If no valid specific row was found, or neither target applies, the default row with
        // lev_target_type 0 is tried without a target value filter. If that row is also missing or
        // invalid, the material's value stays.
        if (null == levRow || !rowIsValid(levRow)) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type ";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 0);
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }
    }

    /**
     * 获取 质检类型&检验水平<br>
     * */
    private void getQcLev(DataRow dataRow, Integer lauType) {
        // Sets qc_lev1916 and qc_lev105e from the supplier, customer or default level row. It uses
        // the same target selection as getIsStsQc, but fails instead of falling back when no valid
        // row exists.
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");

        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);
        DataRow drow = checkHelper.checkData("qc_mtrl", params, 0L);

        // These defaults are written before any lookup. They stay in effect, with no error, when
        // qc_mtrl has no valid row or its qc_lev_target does not include lauType.
        dataRow.setInt("qc_lev1916", 7);
        dataRow.setInt("qc_lev105e", 1);
        if (null != drow && rowIsValid(drow)) {
            String qcLevTarget = drow.getString("qc_lev_target");
            if (!BsUtils.includeElement(qcLevTarget, new Object[] { lauType })) {
                return;
            }
        }
        else {
            return;
        }

        DataRow levRow = null;
        boolean canSupLev = (lauType == 1 || lauType == 13) 
                && (dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code"));
        boolean canCustLev = (lauType == 7 || lauType == 8) 
                && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"));
        if (lauType == 1 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }
        if (lauType == 13 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }

        if (canSupLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 1);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "sup_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setInt("qc_lev1916", levRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levRow.getInt("qc_lev105e"));
            }
        }
        else if (canCustLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 2);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setInt("qc_lev1916", levRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levRow.getInt("qc_lev105e"));
            }
        }

        // If no valid specific row was found, the default row (lev_target_type 0, no target value
        // filter) is tried. Unlike getIsStsQc, a targeted lauType with no usable level row is an
        // error here. An invalid specific or default row raises qc.msg.0641, and no row at all
        // raises qc.msg.0612.
        if (null == levRow || !rowIsValid(levRow)) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type ";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 0);
            DataRow levDefRow = masterDaoHelper.selectOne(sql, params);

            if (null != levDefRow && rowIsValid(levDefRow)) {
                dataRow.setInt("qc_lev1916", levDefRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levDefRow.getInt("qc_lev105e"));

            }
            else if (null != levRow && !rowIsValid(levRow)) {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
            else if (null != levDefRow) {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
            else {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0612", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
        }
    }

}
