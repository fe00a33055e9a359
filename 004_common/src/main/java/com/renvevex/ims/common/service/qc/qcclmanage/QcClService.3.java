package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private QcServiceIntercept qcServiceIntercept;



    /**
     * 确认功能(单行)
     *
     * @param dataRow
     */
    public void confirmRow(DataRow dataRow) {
        // 根据网页传过来的参数获取QC_CL字段bean
        DataRow dataRowDb = checkHelper.checkData("qc_cl", dataRow, 1L);

        // 检查当前的单据状态
        checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 3);

        // 已确认且外部系统推送标记为空时不允许再次确认
        if (Objects.equals("y", dataRow.getString("is_audit"))
            && dataRow.notExistsOrIsEmpty("out_system_push")) {
            // A confirmed document can only be confirmed again when out_system_push is filled in.
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", dataRow.getString("cl_code")));
        }

        // 获取lau_type
        int lauType = dataRowDb.getInt("lau_type");

        // 获取QC_CL_PRJ信息table
        String sql = "select " +
                "qc_cl_prj.org_code," +
                "qc_cl_prj.cl_code," +
                "qc_cl_prj.seq," +
                "qc_cl_prj.spl_prj_code," +
                "qc_cl_prj.spl_sch_code," +
                "qc_cl_prj.spl_lev," +
                "qc_cl_prj.aql," +
                "qc_cl_prj.spl_sqty," +
                "qc_cl_prj.spl_ac," +
                "qc_cl_prj.spl_re," +
                "qc_cl_prj.spl_tool_code," +
                "qc_cl_prj.val_src_type," +
                "qc_cl_prj.spl_std," +
                "qc_cl_prj.spl_count," +
                "qc_cl_prj.qc_value," +
                "qc_cl_prj.spl_ngqty," +
                "qc_cl_prj.spl_item_rs," +
                "qc_cl_prj.sub_mtrl_code, " +
                "qc_spl_sch.spl_sch_type \n" +
                "from qc_cl_prj \n" +
                "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n" +
                "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
        // The inner join drops project rows whose spl_sch_code has no qc_spl_sch row. Those rows
        // count neither for the empty check nor for the undetermined check.
        DataTable prjs = masterDaoHelper.select(sql, dataRow);

        // is_sts_qc为n时校验检验项目及替代物料的检验方案
        if (Objects.equals("n", dataRow.getString("is_sts_qc"))) {
            // 参数bsp090中的作业不用判断检验项目
            String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);
            // 检验项目为空时，不在参数中的作业必须维护质检方案
            if (prjs.isEmpty() && !BsUtils.includeElement(needPrjPrm,lauType)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0655", dataRow.getString("mtrl_code")));
            }
            // Only the first project row decides whether substitute materials are checked. For
            // example, if row 0 has no sub_mtrl_code but row 1 has one, the whole substitute check
            // is skipped.
            boolean canSubMtrlCode = prjs.isNotEmpty() && (prjs.get(0).existsAndNotEmpty("sub_mtrl_code") || prjs.get(0).existsAndNotEmpty("old_sub_mtrl_code"));
            if(canSubMtrlCode) {
                // 获取当前物料父物料或子物料SQL
                sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a " +
                        "inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code  " +
                        "where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("org_code",DataRowUtils.getStringOrOld(dataRow, "org_code"));
                mtrlParams.setString("mtrl_code",DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
                DataTable mtrlTable = masterDaoHelper.select(sql,mtrlParams);
                // Projects are grouped by sub_mtrl_code, so a material passes only if some project
                // names it as its substitute.
                Map<String, List<DataRowImpl>> prjMap = (Map) prjs.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));
                // 不需要判断检验项目的作业不需要控制替代料问题
                if (!BsUtils.includeElement(needPrjPrm,lauType)) {
                    // 逐个父物料/子物料执行判断
                    mtrlTable.forEach(d ->{
                        String mtrlKey = "prod_code";
                        // If the document material is the complex material itself, each line's
                        // mtrl_code is checked. Otherwise the document material is the product,
                        // and prod_code is checked.
                        if (Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))) {
                            mtrlKey = "mtrl_code";
                        }
                        // 判断是否有检验方案，没有的提示错误
                        if (prjMap.get(d.getString(mtrlKey)) != null && prjMap.get(d.getString(mtrlKey)).size() > 0) {
                            return;
                        }
                        // A lauType not listed below keeps the us_iqc column text.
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
                        } else if(lauType == 11) {
                            columnMsg = messageHelper.getColumn("us_out");
                        } else if(lauType == 10) {
                            columnMsg = messageHelper.getColumn("us_rtqc");
                        } else if (lauType == 12) {
                            columnMsg = messageHelper.getColumn("us_qctp");
                        } else if (lauType == 13) {
                            columnMsg = messageHelper.getColumn("us_pqc");
                        }
                        // Types 7, 8, 4 and 13 report with qc.msg.0678. Every other type reports
                        // with qc.msg.0168.
                        if(Arrays.asList(7, 8, 4,13).contains(lauType)) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"),
                                    d.getString(mtrlKey), columnMsg));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"),
                                d.getString(mtrlKey), columnMsg));
                    });
                }
            }
        }

        // 非包装LPN的lpn_qty与scrap_qty不能同时大于0
        if (lauType == 2 || lauType == 3) {
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            lpns.forEach(d ->{
                String lpn = d.getString("lpn");
                // QCEXT rows are judged by their ext_lpn. An empty lpn counts as not a pack LPN,
                // so it is subject to the quantity rule.
                if (lpn.contains("QCEXT")) {
                   lpn = d.getString("ext_lpn");
                }
                if((StringUtils.isEmpty(lpn) || !bsLpnCommonService.isPackLpn(lpn))
                        && NumberUtils.greater(d.getNumeric("lpn_qty"), BigDecimal.ZERO)
                        && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)
                 ) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0630", d.getString("lpn"), NumberUtils.toStr(d.getNumeric("scrap_qty"))));
                    }
            });
        }


        // 同一ext_lpn下已有合格LPN时，不允许存在报损的LPN
        if (lauType == 13) {
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            // Rows with an empty lpn or a QCEXT lpn are left out. Rows with an empty ext_lpn are
            // grouped under "" and skipped below.
            List<DataRowImpl> lpnsList = (List) lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains("QCEXT")).collect(Collectors.toList());
            Map<String, List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn", "")));
            lpnMap.forEach((k,v) ->{
                if (StringUtils.isEmpty(k)) {
                    return;
                }
                // A group is only checked when it holds at least one LPN with lpn_rs 1 and lpn_qty
                // above 0.
                Optional<DataRowImpl> firstLpn = v.stream().filter(x -> x.getInt("lpn_rs") == 1 && NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO)).findFirst();
                if (firstLpn.isPresent()) {
                    v.forEach(d ->{
                        // Because && binds tighter than ||, a row is rejected when lpn_rs is 2, or
                        // when lpn_qty is 0 and scrap_qty is above 0. A row with lpn_rs 2 fails
                        // even with no scrap.
                        if (d.getInt("lpn_rs") == 2 || NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)
                         && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0695",
                                    d.getString("ext_lpn")));
                        }
                    });
                }
            });
        }

        // 存在未判定的检验项目时不允许确认
        if(Objects.equals(dataRow.getString("is_sts_qc"),"n")) {
            // Any project still at spl_item_rs 0 blocks confirmation in this mode. In mode y those
            // projects are set to 1 instead.
            Optional<DataRowImpl> findFirst = prjs.stream().filter(x ->x.getInt("spl_item_rs") == 0).findFirst();
            if (findFirst.isPresent()) {
                DataRow findRow = findFirst.get();
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0701", dataRow.getString("cl_code"),
                        findRow.getString("spl_prj_code"), columnMapHelper.getColumnValueName("cl_rs", findRow.getInt("spl_item_rs"))));
            }
        }

        // 钩子方法，自定义扩展，用于QC确认时，客户自定义扩展检验
        checkHelper.checkCustomInterfaceCall(()->qcServiceIntercept.qcCheckForClAuditApi(dataRowDb));
        // The project table is put on the row under "prjs" before the updates run.
        dataRow.setObject("prjs", prjs);
        // 验证通过后更新检验项目及LPN的判定结果
        if (Objects.equals(dataRow.getString("is_sts_qc"), "y")) {
            // 确认时更新QC_CL_PRJ字段“spl_item_rs”为合格：值“0”->“1”(存在)
            if(prjs.isNotEmpty()) {
                // Each undetermined project is updated on its own. The old_ values give the row
                // key and the current result of 0.
                prjs.forEach(prj ->{
                    if (prj.getInt("spl_item_rs") == 0) {
                        DataRow updatePrjParams = new DataRowImpl();
                        updatePrjParams.setObject("spl_item_rs",1);
                        updatePrjParams.setObject("old_seq",prj.getObject("seq"));
                        updatePrjParams.setObject("old_org_code",prj.getObject("org_code"));
                        updatePrjParams.setObject("old_cl_code",prj.getObject("cl_code"));
                        updatePrjParams.setObject("old_spl_item_rs",prj.getObject("spl_item_rs"));
                        masterDaoHelper.updateTable("qc_cl_prj", updatePrjParams);
                    }
                });
            }

            // 更新QC_CL_LPN字段“lpn_rs”为合格：值“0”->“1”(存在)
            DataTable updateTable = new DataTable();
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);
            lpns.forEach(lpn ->{
                // Only undetermined LPNs become 1. LPN results already set are kept.
                if (lpn.getInt("lpn_rs") == 0) {
                    DataRow updateLpnParams = new DataRowImpl();
                    updateLpnParams.setObject("lpn_rs",1);
                    updateLpnParams.setObject("old_seq",lpn.getObject("seq"));
                    updateLpnParams.setObject("old_org_code",lpn.getObject("org_code"));
                    updateLpnParams.setObject("old_cl_code",lpn.getObject("cl_code"));
                    updateLpnParams.setObject("old_lpn_rs",lpn.getObject("lpn_rs"));
                    updateTable.add((DataRowImpl) updateLpnParams);
                }
            });
            // The batch update is only issued when at least one row changed.
            if(updateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", updateTable.getRows());
            }
        } else {
            DataTable updateTable = new DataTable();
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);

            // With cl_rs 0 no LPN result is written. Otherwise every undetermined LPN takes the
            // document result.
            if (dataRow.getInt("cl_rs") != 0) {
                lpns.forEach(lpn ->{
                    if (lpn.getInt("lpn_rs") == 0) {
                        DataRow updateLpnParams = new DataRowImpl();
                        updateLpnParams.setObject("lpn_rs",dataRow.getInt("cl_rs"));
                        updateLpnParams.setObject("old_seq",lpn.getObject("seq"));
                        updateLpnParams.setObject("old_org_code",lpn.getObject("org_code"));
                        updateLpnParams.setObject("old_cl_code",lpn.getObject("cl_code"));
                        updateLpnParams.setObject("old_lpn_rs",lpn.getObject("lpn_rs"));
                        updateTable.add((DataRowImpl) updateLpnParams);
                    }
                });
            }
            if(updateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", updateTable.getRows());
            }
        }

        // 同一ext_lpn下已有合格LPN时，清空报损LPN的ext_lpn
        if(lauType != 7 && lauType != 13) {
            // This re-reads qc_cl_lpn after the result updates above, so rows that were 0 and were
            // just set to 1 or to cl_rs count as passed here. Moving this block above those
            // updates would change which ext_lpn values get cleared.
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);
            List<DataRowImpl> lpnsList = (List) lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains("QCEXT")).collect(Collectors.toList());
            Map<String,List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn" , "")));
            lpnMap.forEach((k,v) ->{
                if (StringUtils.isEmpty(k)) {
                    return;
                }
                Optional<DataRowImpl> firstLpn = v.stream().filter(x ->x.getInt("lpn_rs") == 1 && NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO)).findFirst();
                if (firstLpn.isPresent()) {
                    v.forEach(d -> {
                        // Same precedence as the check above: lpn_rs 2, or (lpn_qty 0 and
                        // scrap_qty above 0), gets its ext_lpn cleared.
                        if (d.getInt("lpn_rs") == 2 ||
                                NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO) && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                            DataRow updateLpnParams = new DataRowImpl();
                            updateLpnParams.setObject("old_seq" , d.getObject("seq"));
                            updateLpnParams.setObject("old_org_code" , d.getObject("org_code"));
                            updateLpnParams.setObject("old_cl_code" , d.getObject("cl_code"));
                            updateLpnParams.setObject("old_ext_lpn" , d.getObject("ext_lpn"));
                            updateLpnParams.setNull("ext_lpn");
                            masterDaoHelper.updateTable("qc_cl_lpn" , updateLpnParams);
                        }
                    });
                }
            });
        }


        // 传递QC_CL的LPN进BS LOT LOG
        if(!Arrays.asList(3,2).contains(lauType)
                && !(Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2)  ) { // 不良品库房使用 不需要上报BS
            qcsClLpnCreatedBsLogByAudit(dataRowDb,lauType);
        }

        // 确认成功后更改qc_cl字段为“是否确认：y”，确认人，确认日期
        DataRow updateParams = new DataRowImpl();
        // The audit date comes from the server clock rather than the client.
        updateParams.setObject("is_audit","y");
        updateParams.setObject("audit_user",requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date",masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code",dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code",dataRow.getObject("cl_code"));
        // The old_ values carry the values the row was read with, including cl_stat and
        // audit_user.
        updateParams.setObject("old_cl_stat",dataRow.getObject("cl_stat"));
        updateParams.setObject("old_is_audit",dataRow.getObject("is_audit"));
        updateParams.setObject("old_audit_user",dataRow.getObject("audit_user"));
        masterDaoHelper.updateTable("qc_cl",updateParams);
        // The log entry is written after the qc_cl update and uses the confirm button text as the
        // action.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }


    /**
     *  查询检验项目
     *
     * @param dataRow
     * @param lauType
     * @return
     */
    public DataTable getPrjData(DataRow dataRow, Integer lauType) {
        // This returns only the "prjs" entry of the result row. Any other entries on that row are
        // dropped.
        DataRow dataRowResult = getPrjDataAndComplexMtrl(dataRow, lauType);
        return (DataTable) dataRowResult.getObject("prjs", DataTable.class);
    }




}
