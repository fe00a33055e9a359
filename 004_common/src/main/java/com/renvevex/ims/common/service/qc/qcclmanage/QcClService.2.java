package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Submits and withdraws inspection documents (qc_cl), together with their inspection items
 * (qc_cl_prj) and container rows (qc_cl_lpn).
 */
public class QcClService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * 提交
     *
     * @param dataRow
     * @param lauType
     */
    public void submitRow(DataRow dataRow, Integer lauType) {
        // Only a document in status 0 can be submitted.
        this.checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 0);
        String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);
        // 检验项目检验
        String sql = "select org_code,cl_code,seq,spl_prj_code,spl_sch_code,spl_lev,aql,spl_sqty," +
                "spl_ac,spl_re,spl_tool_code,val_src_type,spl_std,spl_count,qc_value,spl_ngqty," +
                "spl_item_rs,qc_deal_sol,rsp_user,kvalue1,kvalue2,fvalue,qc_kvalue,qc_fvalue," +
                "sub_mtrl_code from qc_cl_prj where org_code=:org_code and cl_code=:cl_code";
        DataTable prjs = this.masterDaoHelper.select(sql, dataRow);
        if (prjs.isEmpty()) {
            // The org parameter bsp090 lists the lauType values that may be submitted without
            // inspection items. For any other value, a document with no items is rejected.
            if (!BsUtils.includeElement(needPrjPrm, lauType)) {
                // A lauType with no branch below keeps the us_iqc label.
                String columnMsg = messageHelper.getColumn("us_iqc");
                // lauType is unboxed for these comparisons, so it must not be null.
                if (lauType == 1) {
                    columnMsg = messageHelper.getColumn("us_iqc");
                } else if (lauType == 2) {
                    columnMsg = messageHelper.getColumn("us_ov");
                } else if (lauType == 3) {
                    columnMsg = messageHelper.getColumn("us_is");
                } else if (lauType == 8) {
                    columnMsg = messageHelper.getColumn("us_oqc");
                } else if (lauType == 7) {
                    columnMsg = messageHelper.getColumn("us_fqc");
                } else if (lauType == 4) {
                    columnMsg = messageHelper.getColumn("us_fq");
                } else if (lauType == 11) {
                    columnMsg = messageHelper.getColumn("us_out");
                } else if (lauType == 10) {
                    columnMsg = messageHelper.getColumn("us_rtqc");
                } else if (lauType == 12) {
                    columnMsg = messageHelper.getColumn("us_qctp");
                } else if (lauType == 13) {
                    columnMsg = messageHelper.getColumn("us_pqc");
                }
                //{orgCode}的物料{mtrlCode}没有配置检验项目,不能操作{lauType}!
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0183", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), columnMsg));
            }
        }
        // The sub-part check runs only when the first item row carries a sub material code.
        boolean canSubMtrlCode = prjs.isNotEmpty() && (prjs.get(0).existsAndNotEmpty("sub_mtrl_code")
                || prjs.get(0).existsAndNotEmpty("old_sub_mtrl_code"));
        if (canSubMtrlCode) {
            sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code " +
                    "and a.complex_mtrl_code = b.complex_mtrl_code  where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";
            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            mtrlParams.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
            DataTable mtrlTable = this.masterDaoHelper.select(sql, mtrlParams);
            // Items are grouped by sub material code, so each sub part can be checked for at least
            // one item.
            Map<String, List<DataRowImpl>> prjMap = (Map) prjs.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));
            if (!BsUtils.includeElement(needPrjPrm, lauType)) {
                mtrlTable.forEach(d -> {
                    String mtrlKey = "prod_code";
                    // If the submitted material is the complex material itself, each row's
                    // mtrl_code is the sub part. If it matched through complex_prod_code,
                    // prod_code is used instead. Example: submitted A, row complex_mtrl_code A and
                    // mtrl_code B, so B is looked up.
                    if (Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))) {
                        mtrlKey = "mtrl_code";
                    }
                    // The first sub part without items throws and stops the loop. All checks run
                    // before any update, so nothing has been written yet.
                    if (prjMap.get(d.getString(mtrlKey)) == null || prjMap.get(d.getString(mtrlKey)).size() <= 0) {
                        String columnMsg = messageHelper.getColumn("us_iqc");
                        if (lauType == 1) {
                            columnMsg = messageHelper.getColumn("us_iqc");
                        } else if (lauType == 2) {
                            columnMsg = messageHelper.getColumn("us_ov");
                        } else if (lauType == 3) {
                            columnMsg = messageHelper.getColumn("us_is");
                        } else if (lauType == 8) {
                            columnMsg = messageHelper.getColumn("us_oqc");
                        } else if (lauType == 7) {
                            columnMsg = messageHelper.getColumn("us_fqc");
                        } else if (lauType == 4) {
                            columnMsg = messageHelper.getColumn("us_fq");
                        } else if (lauType == 11) {
                            columnMsg = messageHelper.getColumn("us_out");
                        } else if (lauType == 10) {
                            columnMsg = messageHelper.getColumn("us_rtqc");
                        } else if (lauType == 12) {
                            columnMsg = messageHelper.getColumn("us_qctp");
                        } else if (lauType == 13) {
                            columnMsg = messageHelper.getColumn("us_pqc");
                        }
                        // Types 7, 8, 4 and 13 get the 0678 wording; every other type gets 0168.
                        if (Arrays.asList(7, 8, 4, 13).contains(lauType)) {
                            //{orgCode}的料号{mtrlCode}子件{subMtrlCode}没有配置检验项目,不能操作{lauType}!
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                        }
                        //{orgCode}的物料{mtrlCode}子件{subMtrlCode}没有配置检验项目,不能操作{lauType}!
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                    }
                });
            }
        }

        DataTable lpns = new DataTable();
        // Container rows are required only for lauType 1, 4 and 6, and only when the document was
        // not pushed by an outside system. Otherwise lpns stays empty and the container loop below
        // does nothing.
        if (dataRow.notExistsOrIsEmpty("out_system_push") && Arrays.asList(1, 4, 6).contains(lauType)) {
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code," +
                    "init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn " +
                    "where org_code=:org_code and cl_code=:cl_code";
            lpns = this.masterDaoHelper.select(sql, dataRow);
            if (lpns.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0080", dataRow.getString("cl_code")));
            }
        }

        //修改检验单
        DataRow updateParams = new DataRowImpl();
        // Status 1 means submitted. The is_sts_qc branch overrides this.
        updateParams.setObject("cl_stat", 1);
        updateParams.setObject("sd_user", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("sd_date", this.masterDaoHelper.getServerDateTime());
        // The old_ entries carry the row key and the values read earlier, alongside the new
        // values.
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
        updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
        updateParams.setObject("old_sd_user", dataRow.getObject("sd_user"));
        if (Objects.equals(dataRow.getString("is_sts_qc"), "y")) {
            // When is_sts_qc is "y", the document skips to status 3 with result 1. Every item and
            // container row is also set to result 1.
            updateParams.setObject("cl_stat", 3);
            updateParams.setObject("cl_rs", 1);
            updateParams.setObject("old_cl_rs", dataRow.getObject("cl_rs"));
            //将检验单项目部分合 设置成OK
            if (prjs.isNotEmpty()) {
                prjs.forEach(prj -> {
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("spl_item_rs", 1);
                    updatePrjParams.setObject("old_seq", prj.getObject("seq"));
                    updatePrjParams.setObject("old_org_code", prj.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", prj.getObject("cl_code"));
                    updatePrjParams.setObject("old_spl_item_rs", prj.getObject("spl_item_rs"));
                    masterDaoHelper.updateTable("qc_cl_prj", updatePrjParams);
                });
            }

            //将容器检验单项目部分合 设置成OK
            lpns.forEach(lpn -> {
                DataRow updateLpnParams = new DataRowImpl();
                updateLpnParams.setObject("lpn_rs", 1);
                updateLpnParams.setObject("old_seq", lpn.getObject("seq"));
                updateLpnParams.setObject("old_org_code", lpn.getObject("org_code"));
                updateLpnParams.setObject("old_cl_code", lpn.getObject("cl_code"));
                updateLpnParams.setObject("old_lpn_rs", lpn.getObject("lpn_rs"));
                masterDaoHelper.updateTable("qc_cl_lpn", updateLpnParams);
            });
        }

        // The header is written after its items and containers, then logged under the submit
        // button label.
        this.masterDaoHelper.updateTable("qc_cl", updateParams);
        this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 反提交
     *
     * @param params
     * @param dataRow
     */
    public void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("qc_cl", dataRow, 1L);
        // Only status 1 can be withdrawn, so a document auto-closed to status 3 by submit cannot.
        this.checkHelper.checkStat(dataRowDb, "cl_code", "cl_stat", new int[]{1});
        // A document that already has a transaction code cannot be withdrawn.
        if (dataRow.existsAndNotEmpty("sd_trx_code")) {
            throw new BusinessException(this.messageHelper.get("qc.msg.0126"));
        }
        String reason = params.getString("reason");
        DataRow clRow = this.checkHelper.checkData("qc_cl", dataRow, 1L);

        // Withdrawal also requires tspl_stat to be 0.
        this.checkHelper.checkStat(clRow, "cl_code", "tspl_stat", 0);
        String sql = "select 1 from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        // At least one container row must exist, whatever the document type.
        if (!this.masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0080", dataRow.getString("cl_code")));
        }

        DataRow updateParams = new DataRowImpl();
        // Returns the document to status 0 and result 0, and clears the inspector and inspection
        // date.
        updateParams.setObject("cl_stat", 0);
        updateParams.setObject("cl_rs", 0);
        updateParams.setObject("unsd_user", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("unsd_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setNull("cl_user", "cl_date");
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
        updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
        updateParams.setObject("old_cl_rs", dataRow.getObject("cl_rs"));
        updateParams.setObject("old_unsd_user", dataRow.getObject("unsd_user"));
        updateParams.setObject("old_cl_user", dataRow.getObject("cl_user"));
        this.masterDaoHelper.updateTable("qc_cl", updateParams);
        this.insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));

        // 记录BS_UNAPPLY_LOG
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each withdrawal adds a row to bs_unapply_log, keyed by the next unapplylog_inc value and
        // storing the given reason.
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

    }
}
