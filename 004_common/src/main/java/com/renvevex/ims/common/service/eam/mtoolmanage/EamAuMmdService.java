/*
 * Drives the inspection and store-entry steps of a mmd audit document held in eam_au_mmd_hd,
 * eam_au_mmd_dt and the per-unit rows in eam_au_mtool_dt. Two query methods list the detail lines
 * still waiting for inspection or for store entry. The two confirm methods share one pattern. They
 * check the header status, load the unit rows once, then process each submitted line in its own
 * try block, collecting failures instead of aborting. They return total, success and error counts
 * plus a combined message. Inspection sends each line's units to the QC service through
 * callQmsEamQcForRo and passes the returned code to the warehousing service.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数模盘点单_数模入库(EamAuMmdService)
 */
public class EamAuMmdService extends BaseService {
    @Autowired
    private EamMmdWarehousingService eamMmdWarehousingService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private QcEamHdService qcsEamHdService;
    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    /**
     * 查询待检列表
     *
     * @param dataRow 查询条件
     * @return DataRow
     */
    public DataRow queryGiveInspectList(DataRow dataRow) {
        // Both keys must be present in the caller's row, because that same row is later bound as
        // the named parameters of the main query.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);

        //校验是否审核了
        DataRow params = new DataRowImpl();
        params.setString("model_code", "eam_au_mmd_hd");
        params.setString("org_code", orgCode);
        params.setString("audit_code", auditCode);
        params.setLong("check_type", 1L);

        // checkData loads the audit header named by model_code; checkStat then rejects a header
        // whose audit_stat is not 2, so nothing is listed for an audit that has not reached that
        // state.
        DataRow mdRow = checkHelper.checkData(params);
        checkHelper.checkStat(mdRow, "audit_code", "audit_stat", 2);//2:已盘点 Y

        //检验盘点的产品类型中是否包含需要点检的数模类型
        String TypeSql = "select b.mmd_type from eam_au_mmd_dt a \n" +
                "inner join bs_mtool_md b on a.mmd_code = b.mmd_code and a.org_code = b.org_code \n" +
                "where a.org_code = :org_code and a.audit_code = :audit_code";
        // Only org_code and audit_code from params are referenced by this SQL; the join limits
        // types to mmd codes present in the master table.
        DataTable typeTable = masterDaoHelper.select(TypeSql, params);

        //所有的盘点产品类型列表
        List<Integer> typeList = typeTable.stream().map(item -> item.getInt("mmd_type")).distinct().collect(Collectors.toList());

        //需要盘点的产品类型列表
        List<String> prmList = bsOrgPrmService.getList(orgCode, "bsp045", false);
        // The bsp045 organisation parameters come back as strings; a value that is not an integer
        // makes Integer.valueOf throw NumberFormatException.
        List<Integer> intPrmList = prmList.stream().map(e -> Integer.valueOf(e)).collect(Collectors.toList());

        //需要点检的产品类型 = 所有盘点类型 和 需要盘点类型交集
        List<Integer> needQcTypeList = typeList.stream().filter(item -> intPrmList.contains(item)).collect(Collectors.toList());
        // Failing here when the intersection is empty means the IN clause below always receives at
        // least one type.
        BusinessAssertion.isFalse(needQcTypeList.isEmpty(), messageHelper.getAsFormat("eam.msg.0258", messageHelper.get("org_prm_name_key.bsp045")));
        // Written into the caller's own row so the main query can bind it as :need_qc_type_list;
        // the input row is changed as a side effect.
        dataRow.setObject("need_qc_type_list", needQcTypeList);

        // Subquery b sums the qty of units not yet sent to QC (au_qc_stat = 0) per seq, and the
        // inner join drops lines with no such units. The filter keeps only QC-enabled lines with
        // smqc_stat 1 whose type needs inspection.
        String sql = "select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.mmd_code,a.store_code,a.qty,\n" +
                "a.good_qty,a.cmp_qty,a.bad_qty,a.au_fm_qty,a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,a.eam_rcv_stat,\n" +
                "a.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \n" +
                "bmm.mmd_name, bmm.mmd_type, bs.store_name, b.smqc_qtys \n" +
                "from eam_au_mmd_dt a \n" +
                "inner join ( select seq, sum(qty) smqc_qtys from eam_au_mtool_dt where org_code =:org_code and audit_code =:audit_code and au_qc_stat = 0 group by seq) b on a.seq = b.seq \n" +
                "inner join bs_mtool_md bmm on a.org_code = bmm.org_code and a.mmd_code = bmm.mmd_code \n" +
                "inner join bs_store bs on a.org_code = bs.org_code and a.store_code = bs.store_code \n" +
                "where a.org_code =:org_code and audit_code =:audit_code and enable_eam_qc = 'y' and smqc_stat = 1 and bmm.mmd_type in (:need_qc_type_list)";

        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        DataRow result = new DataRowImpl();
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 查询待入库列表
     *
     * @param dataRow 查询条件
     * @return DataRow
     */
    public DataRow queryNotEnterStoreList(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);

        // in_qtys is the quantity still to be stored, counted over units with is_store_cfm = 'n'.
        // For a QC-enabled line it skips units with qlty_stat 1: units of 5 (qlty_stat 1) and 3
        // (qlty_stat 0) give 3, while a non-QC line gives 8. Lines whose result is 0 are excluded.
        String sql = "select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.mmd_code,a.store_code,a.qty,\n" +
                "a.good_qty,a.cmp_qty,a.bad_qty,a.au_fm_qty,a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,\n" +
                "a.eam_rcv_stat,a.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \n" +
                "c.mmd_name ,c.mmd_type,d.store_name,\n" +
                "case when enable_eam_qc = 'y' then qc_qtys else qtys end in_qtys\n" +
                "from eam_au_mmd_dt a \n" +
                "inner join ( \n" +
                "select seq, sum(qty) qtys, sum(case when qlty_stat = 1 then 0 else qty end) qc_qtys from eam_au_mtool_dt where org_code =:org_code and audit_code =:audit_code and is_store_cfm = 'n' group by seq \n" +
                ") b on a.seq = b.seq \n" +
                "inner join bs_mtool_md c on a.org_code = c.org_code and a.mmd_code = c.mmd_code \n" +
                "inner join bs_store d on a.org_code = d.org_code and a.store_code = d.store_code \n" +
                "where a.org_code =:org_code \n" +
                "and a.audit_code =:audit_code \n" +
                "and case when enable_eam_qc = 'y' then qc_qtys else qtys end >0";

        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        DataRow result = new DataRowImpl();
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 确认送检
     *
     * @param dataRow 查询条件
     * @return DataRow
     */
    public DataRow confirmInspect(DataRow dataRow) {
        // Keys carry an "a" prefix because dataRow is also bound directly as :aorg_code and
        // :aaudit_code in the unit query below.
        String aOrgCode = checkHelper.checkParamsAndGetValue(dataRow, "aorg_code", 3L, String.class);
        String aAuditCode = checkHelper.checkParamsAndGetValue(dataRow, "aaudit_code", 3L, String.class);
        DataTable dsRoQc = checkHelper.checkParamsAndGetValue(dataRow, "dsroqc", 1L, DataTable.class);
        // The header status is checked once, before any line is touched; a failure here aborts the
        // whole batch rather than being counted per line.
        checkAuditStatIsChecked(aOrgCode, aAuditCode);
        BusinessAssertion.isFalse(dsRoQc.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));

        //自编码查询
        String dsLpnSql = "select seq,sub_seq,mmd_code,mtool_code,store_code,storeloc_code,qty,au_qc_stat from eam_au_mtool_dt where org_code=:aorg_code and audit_code=:aaudit_code and au_qc_stat=0";
        // All units still awaiting QC for the audit are loaded once; each line then picks its own
        // units out of this table by seq.
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, dataRow);

        int totalCount = dsRoQc.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        String message = "";
        // One server timestamp is shared by every line in the batch.
        Date now = masterDaoHelper.getServerDateTime();
        for (DataRow row : dsRoQc.getRows()) {
            // Any exception from validation, the QC call or the update marks only this line as
            // failed; later lines still run. An exception with no message is appended as the text
            // "null".
            try {
                checkInspectRowIsValidate(row, dsLpn);

                List<DataRowImpl> dsSubLpn = dsLpn.stream().filter(e -> e.getLong("seq") == row.getLong("seq")).collect(Collectors.toList());
                // The QC call must come before the update, because its returned code is stored by
                // updateInspectInfo.
                String clCode = callQmsEamQcForRo(row, dsSubLpn);

                eamMmdWarehousingService.updateInspectInfo(row, dsSubLpn, now, clCode);

                okNum++;
            } catch (Exception ex) {
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(ex.getMessage());
                ngNum++;
            }
        }

        // The QC-quantity refresh runs only when at least one line succeeded, using the same
        // request row.
        if (okNum > 0) {
            eamCommonCheckService.eamRefreshSmqcForMtool(dataRow);
        }

        // For example, 3 lines with 2 successes and 1 failure choose the error format and append
        // that failure's message on a new line.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        DataRow result = new DataRowImpl();
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Builds a QC request with fixed audit type 1 and model type 2, carrying one entry per unit of
     * the line (mtool_code sent as ref_code), and returns the acl_code from the QC service's
     * reply.
     */
    private String callQmsEamQcForRo(DataRow row, List<DataRowImpl> dsSubLpn) {
        DataRow qcsEamParams = DataRowImpl.create();
        qcsEamParams.setObject("aorg_code", row.getObject("org_code"));
        qcsEamParams.setObject("aaudit_code", row.getObject("audit_code"));
        qcsEamParams.setObject("aaudit_type", 1);
        qcsEamParams.setObject("aeam_model_type", 2);
        qcsEamParams.setObject("aeam_model_code", row.getObject("mmd_code"));
        qcsEamParams.setObject("aeam_model_name", row.getObject("mmd_name"));
        List<DataRowImpl> eamCodeDataSetList = new ArrayList<>();
        for (DataRowImpl item : dsSubLpn) {
            DataRow eamCodeData = DataRowImpl.create();
            eamCodeData.setObject("eam_model_code", item.getObject("mmd_code"));
            eamCodeData.setObject("ref_code", item.getObject("mtool_code"));
            eamCodeData.setObject("sub_seq", item.getObject("sub_seq"));
            eamCodeData.setObject("store_code", item.getObject("store_code"));
            eamCodeData.setObject("qty", item.getObject("qty"));
            eamCodeDataSetList.add((DataRowImpl) eamCodeData);
        }
        DataTable dataSetTable = new DataTable();
        dataSetTable.addRows(eamCodeDataSetList);
        qcsEamParams.setObject("eam_code_data_set", dataSetTable);
        DataRow eamQcRet = qcsEamHdService.qmsEamQcForRo(qcsEamParams);
        return eamQcRet.getString("acl_code");
    }

    /**
     * 确认入库
     *
     * @param dataRow 查询条件
     * @return DataRow
     */
    public DataRow confirmEnterStore(DataRow dataRow) {
        String aOrgCode = checkHelper.checkParamsAndGetValue(dataRow, "aorg_code", 3L, String.class);
        String aAuditCode = checkHelper.checkParamsAndGetValue(dataRow, "aaudit_code", 3L, String.class);

        // The submitted-lines key is "aInDs", unlike the lowercase "dsroqc" used for inspection.
        DataTable aInDs = checkHelper.checkParamsAndGetValue(dataRow, "aInDs", 1L, DataTable.class);
        checkAuditStatIsChecked(aOrgCode, aAuditCode);
        BusinessAssertion.isFalse(aInDs.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));

        // The left join keeps units with no eam_lpn_reg match, whose mf_code, lotno and related
        // columns are then null. Putting eam_model_src = 2 in the ON clause rather than WHERE is
        // what keeps those unmatched units.
        String dsLpnSql = "select  a.*,b.mf_code,b.country_code,b.mf_date,b.lotno,b.sup_code  \n" +
                "from eam_au_mtool_dt a  \n " +
                "left join eam_lpn_reg b on a.org_code=b.org_code and a.mtool_code=b.lpn and b.eam_model_src=2 \n" +
                "where a.org_code=:aorg_code and a.audit_code=:aaudit_code and a.is_store_cfm='n'";
        // All unconfirmed units of the audit are loaded once, and the whole table is passed to
        // doSingleEnterStore for every line.
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, dataRow);

        int totalCount = aInDs.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        String message = "";
        Date now = masterDaoHelper.getServerDateTime();

        for (DataRow row : aInDs.getRows()) {
            try {
                eamMmdWarehousingService.doSingleEnterStore(row, dsLpn, now);
                okNum++;
            } catch (Exception ex) {
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(ex.getMessage());
                ngNum++;
            }
        }

        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        DataRow result = new DataRowImpl();
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Shared by both confirm methods: loads the audit header and rejects it unless audit_stat is
     * 2, as queryGiveInspectList also requires.
     */
    private void checkAuditStatIsChecked(String orgCode, String auditCode) {
        DataRow checkStatParams = DataRowImpl.create();
        checkStatParams.setString("org_code", orgCode);
        checkStatParams.setString("audit_code", auditCode);
        checkStatParams.setString("model_code", "eam_au_mmd_hd");
        checkStatParams.setLong("check_type", 1L);
        DataRow hdRow = checkHelper.checkData(checkStatParams);
        checkHelper.checkStat(hdRow, "audit_code", "audit_stat", 2);
    }

    /**
     * A line passes only when three things hold. Its cmp_qty equals qty. It has at least one unit
     * in dsLpn. Its units' quantities add up to qty minus smqc_qty. Failures throw with a message
     * naming the mmd code, which confirmInspect collects.
     */
    private void checkInspectRowIsValidate(DataRow row, DataTable dsLpn) {
        String mmdCode = row.getString("mmd_code");
        boolean flag = NumberUtils.notEqual(row.getNumeric("cmp_qty"), row.getNumeric("qty"));
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0074", mmdCode));

        //判断如果该单据明细没有批号，抛错：
        List<DataRowImpl> dsSubLpnList = dsLpn.stream().filter(e -> e.getLong("seq") == row.getLong("seq")).collect(Collectors.toList());
        BusinessAssertion.isFalse(dsSubLpnList.size() == 0, messageHelper.getAsFormat("eam.msg.0075", mmdCode));

        //如果该单据明细qty-已质检数量<>该单据明细的批号信息的数量总和，抛错：
        //质检数量 = qty - 已处理数量
        BigDecimal qty = row.getNumeric("qty");
        BigDecimal smqcQty = row.getNumeric("smqc_qty");
        // For example, qty 10 with smqc_qty 4 leaves 6, so the line's units must total exactly 6.
        BigDecimal restQty = qty.subtract(smqcQty);
        // Reducing from zero sums the units' qty values; the earlier size check already rules out
        // an empty list.
        BigDecimal sumSubLpnQty = dsSubLpnList.stream().map(e -> e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        flag = NumberUtils.equal(sumSubLpnQty, restQty);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0076", mmdCode, restQty, sumSubLpnQty));
    }
}
