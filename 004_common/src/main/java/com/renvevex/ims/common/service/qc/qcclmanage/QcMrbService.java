/*
 * Manages MRB documents built from a QC inspection (qc_cl) and its barcode lines. addMrb copies
 * every inspection line into a new qc_mrb header and its qc_mrb_lpn lines. splitLpn moves part of
 * one line's quantity to a new line, optionally under a new or generated barcode. pickLpn and
 * pickComplete record which lines are selected, and confirmRow then checks package-group
 * selections, writes event logs and marks the header audited. getMrbLpnResult turns each MRB line
 * back into an inspection-line result carrying lpn_rs and qc_scfm_stat, using the same
 * pick_scan_type rule that confirmRow applies. Every write goes through masterDaoHelper, and
 * updates pass key columns and prior values under old_-prefixed names.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-wired service whose injected helpers supply document numbering, barcode generation and
 * registration, MES label handling, column display names and the custom check and save hooks
 * called around audit and split.
 */
public class QcMrbService extends BaseService {

    /**
     * Marker for the synthetic lpn that splitLpn gives a line carved out of a package barcode. The
     * value is prefix + barcode + a uuid, and the real barcode sits in ext_lpn. confirmRow tells
     * package-group lines apart from plain ones by checking whether lpn contains this text.
     */
    private static final String EXT_LPN_PREFIX = "QCEXT";

    /**
     * Supplies the MRB number (rule QC_MRB_CODE), generated label codes and both document-level
     * and line-level log inserts.
     */
    @Autowired
    private BsService bsService;
    /**
     * Read once per split to get the org parameter bsp013, which names the label rule used to
     * generate a barcode when the caller gives none.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Creates a new MO label when a lau_type 12 line is split without a given barcode.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;
    /**
     * Answers whether a barcode is a package LPN, runs the auto-create check for a generated
     * barcode and rebuilds the package tree for a newly used package barcode.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Turns coded column values (mtrl_spcl, mrb_rs) into display names for error messages and log
     * remarks.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Splits an existing MES label when a lau_type 7 line is split without a given barcode, and
     * returns the new label code.
     */
    @Autowired
    private MesBatQcWpScanService mesBatQcWpScanService;
    /**
     * Source of the custom hooks; each one is called through checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     *  @Description: 新增MRB单及条码
     */
    public void addMrb(DataRow dataRow) {
        // lau_type comes from the caller's row, not from the database, and only decides whether
        // scrap is folded back into the line quantity below (types 2 and 3).
        int lauType = dataRow.getInt("lau_type");
        // The header starts with mrb_rs 0, which confirmRow refuses, so a result has to be set
        // before the document can be audited. It also starts with no picking done, pick_qty 0, not
        // audited and pick_scan_type 1.
        DataRow insertMrbParams = DataRowImpl.create();
        insertMrbParams.setObject("org_code", dataRow.getString("org_code"));
        insertMrbParams.setObject("cl_code", dataRow.getString("cl_code"));
        // 生成MRB单号
        DataRow params = new DataRowImpl();
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("dn_rule_code", "QC_MRB_CODE");
        // Numbers come per org from rule QC_MRB_CODE; the same code becomes the foreign key of
        // every line inserted below.
        insertMrbParams.setString("mrb_code", bsService.createCode(params));
        insertMrbParams.setInt("mrb_rs", 0);
        // pick_scan_type 1 means a picked line resolves to lpn_rs 1 and an unpicked line to 2 in
        // confirmRow and getMrbLpnResult; any other value reverses that mapping.
        insertMrbParams.setInt("pick_scan_type", 1);
        insertMrbParams.setString("is_pick_cmp", "n");
        insertMrbParams.setNumeric("pick_qty", BigDecimal.ZERO);
        insertMrbParams.setString("is_audit", "n");
        insertMrbParams.setInt("nglb_flowto", 1);
        masterDaoHelper.insertTable("qc_mrb", insertMrbParams);

        // The caller's row is bound directly, so it must carry org_code and cl_code; an inspection
        // with no lines yields a header with no lines.
        String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code," +
                "init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,tspl_pack_cnt,tspl_qty,tspl_user,tspl_date," +
                "sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq,qlty_stat_old" +
                " from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        DataTable lpns = masterDaoHelper.select(sql, dataRow);
        // Each inspection line becomes one MRB line with the same seq, which lets getMrbLpnData
        // join qc_cl_lpn back on seq.
        lpns.forEach(d -> {
            DataRow insertParams = DataRowImpl.create();
            insertParams.setObject("org_code",dataRow.getString("org_code"));
            insertParams.setObject("mrb_code", insertMrbParams.getString("mrb_code"));
            insertParams.setObject("seq",d.getObject("seq"));
            insertParams.setObject("lpn",d.getObject("lpn"));
            insertParams.setObject("lpn_id",d.getObject("lpn_id"));
            insertParams.setObject("init_lqty",d.getObject("init_lqty"));
            insertParams.setObject("lpn_qty",d.getObject("lpn_qty"));
            // The inspection's scrap_qty is stored on the MRB line as clscrap_qty, the name that
            // getMrbLpnResult and confirmRow later read.
            insertParams.setObject("clscrap_qty",d.getObject("scrap_qty"));
            // For lau_type 2 or 3 the scrap is merged into the line quantity and clscrap_qty is
            // reset. For example, lpn_qty 90 with scrap_qty 10 is stored as lpn_qty 100 and
            // clscrap_qty 0.
            if (Arrays.asList(3, 2).contains(lauType)) {
                insertParams.setObject("lpn_qty",NumberUtils.add(d.getNumeric("lpn_qty"),d.getNumeric("scrap_qty")));
                insertParams.setObject("clscrap_qty",BigDecimal.ZERO);
            }
            insertParams.setObject("sam_qty",d.getObject("sam_qty"));
            // The inspection's sng_qty seeds spin_qty, with zero as the fallback; splitLpn later
            // adds each split quantity onto this value.
            insertParams.setObject("spin_qty",DataRowUtils.getNumericOrOldDef(d,"sng_qty",BigDecimal.ZERO));
            insertParams.setObject("lotno",d.getObject("lotno"));
            insertParams.setObject("sku_code",d.getObject("sku_code"));
            // Every copied line starts unpicked with pick_qty 0 and ng_deal_type 1, which matches
            // the state pickLpn expects in its old_ values when a line is picked.
            insertParams.setObject("is_pick","n");
            insertParams.setObject("pick_qty",BigDecimal.ZERO);
            insertParams.setObject("ng_deal_type",1);
            insertParams.setObject("ext_lpn",d.getObject("ext_lpn"));
            insertParams.setObject("ext_seq",d.getObject("ext_seq"));
            insertParams.setObject("qlty_stat_old",d.getObject("qlty_stat_old"));
            // src_seq and ref_lpn are copied only when present. A line that carries src_seq is
            // rejected by splitLpn's check on split-origin lines.
            if (d.existsAndNotEmpty("src_seq")) {
                insertParams.setObject("src_seq",d.getObject("src_seq"));
            }
            if (d.existsAndNotEmpty("ref_lpn")) {
                insertParams.setObject("ref_lpn",d.getObject("ref_lpn"));
            }
            masterDaoHelper.insertTable("qc_mrb_lpn", insertParams);
        });
    }

    /**
     *  @Description: 拆分MRB条码
     */
    @MasterTransactional
    public DataRow splitLpn(DataRow params) {
        // Only a single key, lpns, goes into the result: the full line list of the MRB after the
        // split.
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String mrbCode = params.getString("mrb_code");
        long seq = params.getLong("seq");
        // lpn_qty here is the quantity to move out of line seq, not the line's current quantity.
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        // 拆分验证
        int mgType = params.getInt("mg_type");
        String newLpn = params.existsAndNotEmpty("new_lpn") ? params.getString("new_lpn") : null;
        String extLpn = null;

        // The header is re-read from the database, so the audit check below uses stored state
        // rather than anything the caller sends.
        DataRow mrbDb = checkHelper.checkData("qc_mrb", params, 1L);
        // 验证是否已审核过
        if (Objects.equals("y", mrbDb.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", mrbDb.getString("mrb_code")));
        }
        // 根据质检单号获取质检单信息
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", mrbDb.getString("org_code"));
        clParams.setString("cl_code", mrbDb.getString("cl_code"));
        // The inspection header supplies lau_type, mo_code, mtrl_code, partner codes, sd_trx_code
        // and cl_rs, which the rest of the split reads.
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // 验证
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("org_code", orgCode);
        lpnParams.setString("mrb_code", mrbCode);
        lpnParams.setLong("seq", seq);
        // The source MRB line; its lpn_qty is the upper bound for the split quantity.
        DataRow lpnRow = checkHelper.checkData("qc_mrb_lpn", lpnParams, 1L);
        // For lau_type 12 the limit depends on MES label quantities. Each inspection line with no
        // src_seq has its mes_mo_lb row loaded, and the split quantity is compared with the
        // selected MRB line's quantity. The limit is applied once per such line.
        if (clRow.getInt("lau_type") == 12) {
            //批次拆分进行验证
            String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type from qc_cl_lpn " +
                    "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code " +
                    "and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq " +
                    "where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql, clParams);
            for (int i = 0; i < lpns.size(); i++) {
                DataRow d = lpns.get(i);
                if (d.notExistsOrIsEmpty("src_seq")) {
                    DataRow lbParams = new DataRowImpl();
                    lbParams.setString("org_code", clRow.getString("org_code"));
                    lbParams.setString("mo_code", clRow.getString("mo_code"));
                    lbParams.setString("lb_code", d.getString("lpn"));
                    DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);
                    // If the label quantity differs from the line's init_lqty, the split may equal
                    // the full line quantity. For a line of 50, 50 passes and 51 fails. If the two
                    // match, 50 fails too, because the amount left must stay above zero.
                    if (NumberUtils.notEqual(lbRow.getNumeric("lb_qty"),d.getNumeric("init_lqty"))){
                        if (NumberUtils.greater(lpnQty,lpnRow.getNumeric("lpn_qty"))) {
                            throw new BusinessException(messageHelper.get("qc.msg.0690"));
                        }
                        // 拆分的数量不能大于产品条码数量
                    }else {
                        if (NumberUtils.greaterEqual(lpnQty,lpnRow.getNumeric("lpn_qty"))) {
                            throw new BusinessException(messageHelper.get("qc.msg.0084"));
                        }
                        // 拆分的数量不能大于产品条码数量
                    }
                }
            }
        }else {
            // For other lau_types the split must be strictly below the line quantity. For a line
            // of 50, 50 is rejected and 49.5 is accepted.
            if (NumberUtils.greaterEqual(lpnQty,lpnRow.getNumeric("lpn_qty"))) {
                throw new BusinessException(messageHelper.get("qc.msg.0084"));
            }
            // 拆分的数量不能大于产品条码数量
        }
        // 来源SEQ非空时不能拆分
        if (lpnRow.existsAndNotEmpty("src_seq")) {
            throw new BusinessException(messageHelper.get("qc.msg.0613"));
        }
        // Synthetic package-split lines are checked through their real barcode in ext_lpn, because
        // the synthetic lpn is not a registered barcode.
        String lpn = lpnRow.getString("lpn");
        if (lpn != null && lpn.contains(EXT_LPN_PREFIX))
            lpn = lpnRow.getString("ext_lpn");
        //若包装组码已存在明细，则该条码不可拆分
        if (StringUtils.isNotEmpty(lpn) && bsLpnCommonService.isPackLpn(lpn)) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0614", lpn));
        }
        //判断子母件
        if (clRow.getInt("lau_type") != 1 && clRow.getInt("lau_type") != 13) {
            //条码为母件条码时，不可拆分
            if (lpnRow.existsAndNotEmpty("lpn")) {
                String sql = "select 1 from bs_sn_tree where ext_lpn = :lpn and org_code = :org_code";
                lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", orgCode);
                lpnParams.setString("lpn", lpnRow.getString("lpn"));
                if(masterDaoHelper.hasData(sql, lpnParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0639", lpnRow.getString("lpn")));
                }
            }
        }
        // 检查更新后的LPN及对应的源LPN
        boolean isSeq = false;
        DataRow regRow = null;
        DataRow lotnoRegRow = null;
        DataRow lpnStockRow = null;
        String clCode = clRow.getString("cl_code");
        int lauType = clRow.getInt("lau_type");
        if (mgType == 1) {
            if (StringUtils.isEmpty(newLpn)) {
                // The MES service splits the existing label by split_qty and returns the new label
                // code; no bs_lpn_reg row is created here.
                if (lauType == 7) {
                    DataRow lbParams = new DataRowImpl();
                    lbParams.setString("org_code", params.getString("org_code"));
                    lbParams.setString("mo_code", clRow.getString("mo_code"));
                    lbParams.setString("cl_code", clRow.getString("cl_code"));
                    lbParams.setString("lb_code", lpnRow.getString("lpn"));
                    lbParams.setNumeric("split_qty", lpnQty);
                    lbParams.setNumeric("lb_qty", lpnRow.getNumeric("lpn_qty"));
                    newLpn = mesBatQcWpScanService.partitionSdclLbForQc(lbParams).getString("lb_code");
                }else if (lauType == 12) {
                    // A fresh MO label is created with the source label's lbtype_code and quantity
                    // equal to the split. alb_numb 1 asks for one label, so the first returned row
                    // holds the new code.
                    DataRow lbParams = new DataRowImpl();
                    lbParams.setString("org_code", params.getString("org_code"));
                    lbParams.setString("mo_code", clRow.getString("mo_code"));
                    lbParams.setString("lb_code", lpnRow.getString("lpn"));
                    DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);
                    lbParams = new DataRowImpl();
                    lbParams.setString("aorg_code", params.getString("org_code"));
                    lbParams.setString("amo_code", clRow.getString("mo_code"));
                    lbParams.setString("albtype_code", lbRow.getString("lbtype_code"));
                    lbParams.setInt("alb_numb", 1);
                    lbParams.setNumeric("alb_qty", lpnQty);
                    DataTable lbTable = mesMoLbCommonService.mesCrtMoLbDataSet(lbParams);
                    newLpn = lbTable.get(0).getString("lb_code");
                } else {
                    // 产生LPN
                    String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true);
                    DataRow lbParams = new DataRowImpl();
                    lbParams.setString("label_rule_code", prmValue);
                    lbParams.setInt("count", 1);
                    lbParams.setString("mtrl_code", params.getString("mtrl_code"));
                    lbParams.setString("org_code", params.getString("org_code"));
                    lbParams.setString("sup_code", DataRowUtils.getStringOrOldDef(clRow, "sup_code", ""));
                    lbParams.setString("country_code", "");
                    lbParams.setString("cust_code", DataRowUtils.getStringOrOldDef(clRow, "cust_code", ""));
                    newLpn = bsService.createLabelCode(lbParams).get(0);
                    //检查是否需要自动建LPN
                    bsLpnCommonService.checkAutoCreateLpn(params, newLpn);
                    // 创建BS_LPN_REG
                    DataRow addBsLpnRegRow = DataRowImpl.create();
                    addBsLpnRegRow.setObject("org_code", orgCode);
                    addBsLpnRegRow.setObject("lpn", newLpn);
                    addBsLpnRegRow.setObject("lpn_type", 1);
                    addBsLpnRegRow.setObject("lpn_crs_type", 1);
                    addBsLpnRegRow.setObject("mtrl_code", params.getString("mtrl_code"));
                    addBsLpnRegRow.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""));
                    addBsLpnRegRow.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""));
                    addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("lpn_qty", lpnQty);
                    addBsLpnRegRow.setObject("is_print", "n");
                    addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("is_lpn_used", "n");
                    addBsLpnRegRow.setObject("is_rma", "n");
                    addBsLpnRegRow.setObject("lpn_use_type", 0);
                    addBsLpnRegRow.setObject("lpn_nest_type", 0);
                    addBsLpnRegRow.setObject("reg_src_type", 1);
                    addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("lpn_unit_type", 0);
                    addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
                    masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
                }
            }
            // 获取条码信息
            String sql = "select org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code," +
                    "sup_code,sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code," +
                    "country_code,mf_date,dc,lotno,mtrl_qtys,pack_qty," +
                    "lpn_qty,sku_code,is_print,print_by,print_date," +
                    "print_cn,is_lpn_used,used_by,used_date,is_rma,lpn_use_type," +
                    "lpn_nest_type,lpn_loc_stat,lpn_md_code,reg_src_type,lpn_pkg_cap,lpn_unit_type,ro_code " +
                    "from bs_lpn_reg where lpn=:lpn ";
            // The registry lookup filters only by lpn, so the org is compared explicitly in the
            // checks below. regRow stays null for MES labels that have no registry row.
            DataRow regParams = DataRowImpl.create();
            regParams.setString("lpn", newLpn);
            DataTable regTableRow = masterDaoHelper.select(sql, regParams);
            if (regTableRow.isNotEmpty()) {
                regRow = regTableRow.get(0);
            }
            // 验证条码
            String[] lpnStrs = params.getString("lpn_str").split(",");
            if (Arrays.asList(lpnStrs).contains(newLpn)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0083", newLpn));
            }

            // Registry checks run only for lau_types other than 7 and 12, where the barcode came
            // from bs_lpn_reg. The barcode must be registered to this org and, if it is type 1,
            // unused. It must have no stock row and must agree with the source on material, sku
            // and lot wherever the registry sets them.
            if (lauType != 7 && clRow.getInt("lau_type") != 12) {
                if (null == regRow) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0615", newLpn));
                }
                if (regRow.existsAndNotEmpty("org_code") && !Objects.equals(regRow.getString("org_code"), orgCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0608", newLpn, regRow.getString("org_code")));
                }
                if (regRow.getInt("lpn_type") == 1 && Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0185", newLpn));
                }
                // With 0L the lookup yields null when no stock row exists, as the null test relies
                // on; any stock row for the new barcode rejects it.
                DataRow newLpnBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", regParams, 0L);
                if (null != newLpnBsLpnStockRow)
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0186", newLpn));
                if (regRow.existsAndNotEmpty("mtrl_code") && !Objects.equals(regRow.getString("mtrl_code"), params.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0187",
                            newLpn, regRow.getString("mtrl_code"), lpnRow.getString("lpn"), params.getString("mtrl_code")));
                }
                if (regRow.existsAndNotEmpty("sku_code") && !Objects.equals(regRow.getString("sku_code"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0188",
                            newLpn, regRow.getString("sku_code"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", "")));
                }
                if (regRow.existsAndNotEmpty("lotno") && !Objects.equals(regRow.getString("lotno"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0189",
                            newLpn, regRow.getString("lotno"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", "")));
                }
                if (null != lpnStockRow) {
                    if (regRow.existsAndNotEmpty("sup_code") && !Objects.equals(regRow.getString("sup_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0616",
                                newLpn, regRow.getString("sup_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", "")));
                    }
                    if (regRow.existsAndNotEmpty("mf_code") && !Objects.equals(regRow.getString("mf_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0617",
                                newLpn, regRow.getString("mf_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", "")));
                    }
                    if (regRow.existsAndNotEmpty("cust_code") && !Objects.equals(regRow.getString("cust_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0618",
                                newLpn, regRow.getString("cust_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", "")));
                    }
                }
            }
            // The new barcode must not be a line of any other inspection that is still unaudited,
            // whatever its lpn_type.
            sql = "select b.cl_code from qc_cl_lpn a\n" +
                    "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                    "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.lpn=:lpn";
            lpnParams = DataRowImpl.create();
            lpnParams.setString("org_code", orgCode);
            lpnParams.setString("cl_code", clCode);
            lpnParams.setString("lpn", newLpn);
            DataRow clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
            if (null != clLpnRow)
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0619", newLpn, clLpnRow.getString("cl_code")));
            // A package barcode (lpn_type 2) is rejected for a material flagged is_msd or with
            // mtrl_spcl 2 or 3. It is then checked against wms_ro documents and other inspections
            // before a synthetic line is written. Every other outcome goes to the shared block.
            if (null != regRow && regRow.getInt("lpn_type") == 2) {
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("org_code", orgCode);
                mtrlParams.setString("mtrl_code", clRow.getString("mtrl_code"));
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 11L);
                if (Objects.equals("y", bsMtrlRow.getString("is_msd"))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0620", newLpn, clRow.getString("mtrl_code")));
                }
                if (bsMtrlRow.getInt("mtrl_spcl") == 2 || bsMtrlRow.getInt("mtrl_spcl") == 3) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0621", newLpn, clRow.getString("mtrl_code"), mtrlSpclName));
                }
                // The barcode may not be an ext_lpn in any wms_ro document. When the inspection
                // carries sd_trx_code, that document is excluded from the search.
                sql = "select b.ro_code  from wms_ro_lpn_dt a\n" +
                        "  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n" +
                        "  where b.org_code = :org_code and a.ext_lpn = :lpn";
                lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", orgCode);
                lpnParams.setString("lpn", newLpn);
                if (clRow.existsAndNotEmpty("sd_trx_code")) {
                    sql += " and b.ro_code <> :ro_code";
                    lpnParams.setString("ro_code", clRow.getString("sd_trx_code"));
                }
                DataRow roLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                if (null != roLpnRow)
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0622", newLpn, roLpnRow.getString("ro_code")));

                // The package barcode may not be the ext_lpn of a line on another unaudited
                // inspection.
                sql = "select b.cl_code from qc_cl_lpn a\n" +
                        "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                        "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.ext_lpn=:lpn";
                lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", orgCode);
                lpnParams.setString("cl_code", clCode);
                lpnParams.setString("lpn", newLpn);
                clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                if (null != clLpnRow)
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0623", newLpn, clLpnRow.getString("cl_code")));

                // A package barcode already in use is checked through its tree. node_path plus "%"
                // matches the node and everything beneath it, so for a path P every node whose
                // path starts with P is searched. No tree row means no tree checks.
                if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                    sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
                    lpnParams = DataRowImpl.create();
                    lpnParams.setString("org_code", orgCode);
                    lpnParams.setString("lpn", newLpn);
                    DataRow lpnTree = masterDaoHelper.selectOne(sql, lpnParams);
                    if (null != lpnTree) {
                        // No node in the subtree may be the ext_lpn of a line on any other
                        // inspection.
                        sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n" +
                                "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                ")  and a.cl_code != :cl_code";
                        lpnParams = DataRowImpl.create();
                        lpnParams.setString("org_code", orgCode);
                        lpnParams.setString("cl_code", clCode);
                        lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                        if (null != clLpnRow)
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0624", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));


                        // No node in the subtree may be the lpn of a line on any other inspection.
                        sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n" +
                                "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.lpn=x.lpn \n" +
                                "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                ")  and a.cl_code != :cl_code";
                        lpnParams = DataRowImpl.create();
                        lpnParams.setString("org_code", orgCode);
                        lpnParams.setString("cl_code", clCode);
                        lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                        if (null != clLpnRow)
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0625", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));


                        // Within this inspection, no line whose ext_lpn lies in the subtree may
                        // have lpn_rs 1.
                        sql = "select 1  from qc_cl_lpn a  where exists\n" +
                                "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                ")  and a.cl_code = :cl_code and a.lpn_rs = 1";
                        lpnParams = DataRowImpl.create();
                        lpnParams.setString("org_code", orgCode);
                        lpnParams.setString("cl_code", clCode);
                        lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
                        if (masterDaoHelper.hasData(sql, lpnParams))
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0626", newLpn));

                        // For lau_type 1 and 13, stock held under the subtree blocks the split.
                        // The message names the stock row's lpn, or its lotno, or its mtrl_code,
                        // whichever is the first non-empty.
                        if (lauType == 1 || lauType == 13) {
                            sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a  where exists\n" +
                                    "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn " +
                                    "and x.org_code=:org_code and x.node_path like :node_path ) ";
                            lpnParams = DataRowImpl.create();
                            lpnParams.setString("org_code", orgCode);
                            lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                            if (null != clLpnRow) {
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn"))
                                    stockVal = clLpnRow.getString("lpn");
                                else if (clLpnRow.existsAndNotEmpty("lotno"))
                                    stockVal = clLpnRow.getString("lotno");
                                else if (clLpnRow.existsAndNotEmpty("mtrl_code"))
                                    stockVal = clLpnRow.getString("mtrl_code");
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0627", newLpn, stockVal));
                            }

                            // This second stock query limits the search to stock rows in the
                            // subtree whose lpn_id is not a line of this inspection; the left join
                            // with an is-null test keeps only unmatched rows.
                            sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a\n" +
                                    "inner join bs_lpn_tree x on a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                    "left join qc_cl_lpn lpn on lpn.lpn_id =a.lpn_id and lpn.org_code=:org_code\n" +
                                    "and lpn.cl_code=:cl_code\n" +
                                    "where x.org_code=:org_code and x.node_path like :node_path\n" +
                                    "and lpn.lpn_id is null ";
                            lpnParams = DataRowImpl.create();
                            lpnParams.setString("org_code", orgCode);
                            lpnParams.setString("cl_code", clCode);
                            lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
                            if (null != clLpnRow) {
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn"))
                                    stockVal = clLpnRow.getString("lpn");
                                else if (clLpnRow.existsAndNotEmpty("lotno"))
                                    stockVal = clLpnRow.getString("lotno");
                                else if (clLpnRow.existsAndNotEmpty("mtrl_code"))
                                    stockVal = clLpnRow.getString("mtrl_code");
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0628", newLpn, stockVal));
                            }
                        }
                    }
                }

                // 更新库存条码数量相关信息
                DataRow updateParams = DataRowImpl.create();
                updateParams.setObject("old_org_code", orgCode);
                updateParams.setObject("old_mrb_code", mrbCode);
                updateParams.setObject("old_seq", seq);
                updateParams.setObject("lpn_qty", NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
                updateParams.setObject("spin_qty", NumberUtils.add(lpnRow.getNumeric("spin_qty"), lpnQty));
                updateParams.setObject("spin_user", requestHelper.getUser().getUserCode());
                updateParams.setObject("spin_date", masterDaoHelper.getServerDateTime());
                updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
                updateParams.setObject("old_spin_qty", lpnRow.getObject("spin_qty"));
                updateParams.setObject("old_spin_user", lpnRow.getObject("spin_user"));
                masterDaoHelper.updateTable("qc_mrb_lpn", updateParams);
                //产生新SEQ LPN信息
                sql = "select max(seq) as count from qc_mrb_lpn where org_code=:org_code and mrb_code=:mrb_code ";
                lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", orgCode);
                lpnParams.setString("mrb_code", mrbCode);
                long count = masterDaoHelper.selectOne(sql, lpnParams).getLong("count");
                DataRow insertParams = DataRowImpl.create();
                insertParams.setObject("org_code", orgCode);
                insertParams.setObject("mrb_code", mrbCode);
                insertParams.setObject("seq", count + 1);
                // The synthetic lpn keeps the line's lpn unique while ext_lpn carries the package
                // barcode; confirmRow finds such lines by the prefix.
                insertParams.setObject("lpn", EXT_LPN_PREFIX + newLpn + uuidHelper.next());
                insertParams.setObject("ext_lpn", newLpn);
                insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
                insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
                // The new line starts with init_lqty and lpn_qty equal to the split and with no
                // scrap, spin or pick. ref_lpn, ref_lpn_id, src_seq and ref_ext_lpn point back at
                // the source line, and the src_seq stops it from being split again.
                insertParams.setObject("init_lqty", lpnQty);
                insertParams.setObject("lpn_qty", lpnQty);
                insertParams.setObject("clscrap_qty", BigDecimal.ZERO);
                insertParams.setObject("spin_qty", BigDecimal.ZERO);
                insertParams.setObject("is_pick", "n");
                insertParams.setObject("pick_qty", BigDecimal.ZERO);
                insertParams.setObject("ng_deal_type", DataRowUtils.getIntOrOldDef(lpnRow, "ng_deal_type", 1));
                insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
                insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
                insertParams.setObject("src_seq", lpnRow.getInt("seq"));
                insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
                insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
                insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
                masterDaoHelper.insertTable("qc_mrb_lpn", insertParams);
            } else {
                extLpn = null;
                isSeq = true;
            }
        } else {
            isSeq = true;
        }
        // 检查更新后的LPN及对应的源LPN
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("cl_code", clCode);
        inParams.setString("mrb_code", mrbCode);
        inParams.setString("mtrl_code", clRow.getString("mtrl_code"));
        inParams.setLong("seq", seq);
        inParams.setNumeric("lpn_qty", lpnQty);
        inParams.setInt("lau_type", lauType);
        if (lpnRow.existsAndNotEmpty("lpn"))
            inParams.setString("src_lpn", lpnRow.getString("lpn"));
        inParams.setString("new_lpn", newLpn);

        // 自定义条码拆分检查
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcMrbLpnSplitCheckForApi(inParams));

        if (isSeq) {
            // With mg_type 3, newLpn is reused to carry the source lot number, which becomes the
            // new line's lotno and the lotno of the log row.
            if (mgType == 3) {
                newLpn = lpnRow.getString("lotno");
            }
            // 更新库存条码数量相关信息
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_mrb_code", mrbCode);
            updateParams.setObject("old_seq", seq);
            updateParams.setObject("lpn_qty", NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
            updateParams.setObject("spin_qty", NumberUtils.add(lpnRow.getNumeric("spin_qty"), lpnQty));
            updateParams.setObject("spin_user", requestHelper.getUser().getUserCode());
            updateParams.setObject("spin_date", masterDaoHelper.getServerDateTime());
            updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
            updateParams.setObject("old_spin_qty", lpnRow.getObject("spin_qty"));
            updateParams.setObject("old_spin_user", lpnRow.getObject("spin_user"));
            masterDaoHelper.updateTable("qc_mrb_lpn", updateParams);
            String sql = "select max(seq) as count from qc_mrb_lpn where org_code=:org_code and mrb_code=:mrb_code ";
            lpnParams = DataRowImpl.create();
            lpnParams.setString("org_code", orgCode);
            lpnParams.setString("mrb_code", mrbCode);
            long count = masterDaoHelper.selectOne(sql, lpnParams).getLong("count");
            DataRow insertParams = DataRowImpl.create();
            insertParams.setObject("org_code", orgCode);
            insertParams.setObject("mrb_code", mrbCode);
            insertParams.setObject("seq", count + 1);
            // Only mg_type 1 gives the new line its own barcode. Other types copy the source lpn,
            // so two lines then share one lpn and differ by seq.
            if (mgType == 1) {
                insertParams.setObject("lpn", newLpn);
            } else {
                insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(lpnRow, "lpn", null));
            }
            insertParams.setObject("ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
            // extLpn is null whenever this line runs, so mg_type 1 lines get no ext_lpn. Other
            // mg_types keep the source ext_lpn.
            if (mgType == 1 && null == extLpn) {
                insertParams.setNull("ext_lpn");
            }
            insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
            if (mgType == 3) {
                insertParams.setObject("lotno", newLpn);
            } else {
                insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
            }
            insertParams.setObject("init_lqty", lpnQty);
            insertParams.setObject("lpn_qty", lpnQty);
            insertParams.setObject("clscrap_qty", BigDecimal.ZERO);
            insertParams.setObject("spin_qty", BigDecimal.ZERO);
            insertParams.setObject("is_pick", "n");
            insertParams.setObject("pick_qty", BigDecimal.ZERO);
            insertParams.setObject("ng_deal_type", DataRowUtils.getIntOrOldDef(lpnRow, "ng_deal_type", 1));
            insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
            insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
            insertParams.setObject("src_seq", lpnRow.getInt("seq"));
            insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
            insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
            insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
            masterDaoHelper.insertTable("qc_mrb_lpn", insertParams);
        }
        // 更新新LPN条码状态
        if (null != regRow && Objects.equals(regRow.getString("is_lpn_used"), "n")) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_lpn", newLpn);
            updateParams.setObject("old_is_lpn_used", "n");
            updateParams.setObject("is_lpn_used", "y");
            masterDaoHelper.updateTable("bs_lpn_reg", updateParams);
            if (regRow.getInt("lpn_type") == 2) {
                DataRow lpnTreeParams = DataRowImpl.create();
                lpnTreeParams.setString("org_code", orgCode);
                lpnTreeParams.setString("ext_lpn", newLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
            }
        }
        // 组装新条码的日志数据
        DataRow newLpnRow = regRow;
        if (null == newLpnRow)
            newLpnRow = lotnoRegRow;
        if (null == newLpnRow) {
            newLpnRow = DataRowImpl.create();
            if (StringUtils.isNotEmpty(newLpn)) {
                if (mgType == 3) {
                    newLpnRow.setString("lotno", newLpn);
                } else if (mgType == 1) {
                    newLpnRow.setString("lpn", newLpn);
                }
            }
        }
        // 日志
        qcsClMrbLpnCreatedBsLogBySplit(clRow, mrbDb, lpnRow, newLpnRow, lpnQty);

        // 自定义条码拆分保存
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcMrbLpnSplitSaveForApi(inParams));
        // 返回更新后的MRB条码数据
        String sql = "select qc_mrb_lpn.*,bs_mtrl_sku_hd.sku_name from qc_mrb_lpn \n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where qc_mrb_lpn.org_code=:org_code and qc_mrb_lpn.mrb_code=:mrb_code";
        // For lau_type 2 or 3 the returned lines also carry supplier code and name. These come
        // from joining stock on lpn_id = ext_seq, which the lines copy from the inspection.
        if (Arrays.asList(3, 2).contains(lauType)) {
            sql = "select qc_mrb_lpn.*,bs_sup.sup_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name from qc_mrb_lpn \n" +
                    "left join bs_lpn_stock on bs_lpn_stock.lpn_id = qc_mrb_lpn.ext_seq  \n" +
                    "left join bs_sup on bs_lpn_stock.sup_code = bs_sup.sup_code  \n" +
                    "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                    "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                    "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                    "where qc_mrb_lpn.org_code=:org_code and qc_mrb_lpn.mrb_code=:mrb_code \n";
        }
        lpnParams = DataRowImpl.create();
        lpnParams.setString("org_code", orgCode);
        lpnParams.setString("mrb_code", mrbCode);
        DataTable lpns = masterDaoHelper.select(sql, lpnParams);
        result.setObject("lpns", lpns);
        return result;
    }

    /**  
     * @Description: 确认
     */
    public void confirmRow(DataRow dataRow) {
        // A header still at mrb_rs 0, as addMrb creates it, cannot be confirmed.
        if (dataRow.getInt("mrb_rs") == 0)
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mrb_code","mrb_rs"));

        // For results 5, 6, 7, 8 and 102 the outcome depends on which lines are picked, so
        // pickComplete must have set is_pick_cmp to y before confirming.
        if (Arrays.asList(5, 6, 7, 8, 102)
                .contains(dataRow.getInt("mrb_rs")) && !Objects.equals("y", dataRow.getString("is_pick_cmp")))
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0118", DataRowUtils.getStringOrOld(dataRow, "mrb_code")));

        // 验证是否已审核过
        if (Objects.equals("y", dataRow.getString("is_audit")))
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", dataRow.getString("mrb_code")));

        DataRow dataRowDb = checkHelper.checkData("qc_mrb", dataRow, 1L);

        // 验证是否已审核过
        if (Objects.equals("y", dataRowDb.getString("is_audit")))
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", dataRowDb.getString("mrb_code")));

        // 根据质检单号获取质检单信息
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

        // 自定义调用MRB审核回写
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcCheckForMrbAuditApi(dataRowDb));

        // 同一包装组码下的条码须全部选择或全部不选
        if (clRow.getInt("lau_type") == 13
                && Arrays.asList(5, 6, 7, 8, 102).contains(dataRow.getInt("mrb_rs"))) {
            String sql = "select org_code,mrb_code,seq,lpn,lpn_id,lotno,sku_code," +
                    "init_lqty,lpn_qty,clscrap_qty,sam_qty,is_pick,pick_qty,pick_user,pick_date,ng_deal_type,ext_lpn," +
                    "ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq from qc_mrb_lpn where org_code=:org_code and mrb_code=:mrb_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            List<DataRowImpl> lpnsList = lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains(EXT_LPN_PREFIX)).collect(Collectors.toList());
            Map<String, List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn", "")));
            lpnMap.forEach((k, v) -> {
                if (StringUtils.isEmpty(k)) {
                    return;
                }
                Optional<DataRowImpl> findFirst = v.stream().filter(x -> {
                    int lpnRs = 1;
                    // pick_scan_type 1 maps picked to lpn_rs 1 and unpicked to 2, and any other
                    // pick_scan_type swaps them. This is the same rule getMrbLpnResult uses, so
                    // the check matches the results written back.
                    if (dataRow.getInt("pick_scan_type") == 1) {
                        //按SCAN
                        if (Objects.equals(x.getString("is_pick"), "y"))
                            lpnRs = 1;
                        else
                            lpnRs = 2;
                    } else {
                        if (Objects.equals(x.getString("is_pick"), "y"))
                            lpnRs = 2;
                        else
                            lpnRs = 1;
                    }

                    //lpnRS =1 不用选
                    return lpnRs == 1;
                }).findFirst();
                if (findFirst.isPresent()) {
                    v.forEach(d -> {
                        int lpnRs = 1;
                        if (dataRow.getInt("pick_scan_type") == 1) {
                            //按SCAN
                            if (Objects.equals(d.getString("is_pick"), "y"))
                                lpnRs = 1;
                            else
                                lpnRs = 2;
                        } else {
                            if (Objects.equals(d.getString("is_pick"), "y"))
                                lpnRs = 2;
                            else
                                lpnRs = 1;
                        }
                        if (lpnRs == 2)
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0695", d.getString("ext_lpn")));
                    });
                }
            });
        }

        // 包装组码条码选择检查
        if (clRow.getInt("lau_type") != 7
                && Arrays.asList(5, 6, 7, 8, 102).contains(dataRow.getInt("mrb_rs"))) {
            String sql = "select org_code,mrb_code,seq,lpn,lpn_id,lotno,sku_code," +
                    "init_lqty,lpn_qty,clscrap_qty,sam_qty,is_pick,pick_qty,pick_user,pick_date,ng_deal_type,ext_lpn," +
                    "ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq from qc_mrb_lpn where org_code=:org_code and mrb_code=:mrb_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            //包装组码处理
            List<DataRowImpl> lpnsExtList = lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && row.getString("lpn").contains(EXT_LPN_PREFIX)).collect(Collectors.toList());
            lpnsExtList.forEach(d -> {
                List<DataRowImpl> extLpns = lpns.stream().filter(row -> row.existsAndNotEmpty("ext_lpn")
                        && Objects.equals(row.getString("ext_lpn"), d.getString("ext_lpn"))).collect(Collectors.toList());
                Optional<DataRowImpl> findFirst = extLpns.stream().filter(x -> {
                    int lpnRs = 1;
                    if (dataRow.getInt("pick_scan_type") == 1) {
                        //按SCAN
                        if (Objects.equals(x.getString("is_pick"), "y"))
                            lpnRs = 1;
                        else
                            lpnRs = 2;
                    } else {
                        if (Objects.equals(x.getString("is_pick"), "y"))
                            lpnRs = 2;
                        else
                            lpnRs = 1;
                    }

                    //lpnRS =1 不用选
                    return lpnRs == 1;
                }).findFirst();
                if (findFirst.isPresent()) {
                    extLpns.forEach(x -> {
                        int lpnRs = 1;
                        if (dataRow.getInt("pick_scan_type") == 1) {
                            //按SCAN
                            if (Objects.equals(x.getString("is_pick"), "y"))
                                lpnRs = 1;
                            else
                                lpnRs = 2;
                        } else {
                            if (Objects.equals(x.getString("is_pick"), "y"))
                                lpnRs = 2;
                            else
                                lpnRs = 1;
                        }
                        if (lpnRs == 2)
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0688", d.getString("ext_lpn")));
                    });
                }
            });

            // For types other than 13, plain lines grouped by ext_lpn are not rejected; a mixed
            // group has its outliers unlinked. Once any line of a group resolves to lpn_rs 1, each
            // line resolving to 2 loses its ext_lpn. So does any line with lpn_qty 0 and
            // clscrap_qty above 0. A group entirely at lpn_rs 2 is left unchanged.
            if(clRow.getInt("lau_type") != 13) {
                List<DataRowImpl> lpnsList = lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains(EXT_LPN_PREFIX)).collect(Collectors.toList());
                Map<String, List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn", "")));
                lpnMap.forEach((k, v) -> {
                    if (StringUtils.isEmpty(k)) {
                        return;
                    }
                    Optional<DataRowImpl> findFirst = v.stream().filter(x -> {
                        int lpnRs = 1;
                        if (dataRow.getInt("pick_scan_type") == 1) {
                            //按SCAN
                            if (Objects.equals(x.getString("is_pick"), "y"))
                                lpnRs = 1;
                            else
                                lpnRs = 2;
                        } else {
                            if (Objects.equals(x.getString("is_pick"), "y"))
                                lpnRs = 2;
                            else
                                lpnRs = 1;
                        }

                        //lpnRS =1 不用选
                        return lpnRs == 1;
                    }).findFirst();
                    if (findFirst.isPresent()) {
                        v.forEach(d -> {
                            int lpnRs = 1;
                            if (dataRow.getInt("pick_scan_type") == 1) {
                                //按SCAN
                                if (Objects.equals(d.getString("is_pick"), "y"))
                                    lpnRs = 1;
                                else
                                    lpnRs = 2;
                            } else {
                                if (Objects.equals(d.getString("is_pick"), "y"))
                                    lpnRs = 2;
                                else
                                    lpnRs = 1;
                            }
                            if (lpnRs == 2 || (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO) && NumberUtils.greater(d.getNumeric("clscrap_qty"), BigDecimal.ZERO))) {
                                //包装组码QTY为0时，并且选了NG，NG不记录，需清空包装组码
                                DataRow updateLpnParams = new DataRowImpl();
                                updateLpnParams.setObject("old_seq", d.getObject("seq"));
                                updateLpnParams.setObject("old_org_code", d.getObject("org_code"));
                                updateLpnParams.setObject("old_mrb_code", d.getObject("mrb_code"));
                                updateLpnParams.setObject("old_ext_lpn", d.getObject("ext_lpn"));
                                updateLpnParams.setNull("ext_lpn");
                                masterDaoHelper.updateTable("qc_mrb_lpn", updateLpnParams);
                            }
                        });
                    }
                });
            }
        }

        // Event logs are written for every lau_type except 2 and 3, using the inspection row as
        // the source of material and context fields.
        if(!Arrays.asList(3, 2).contains(clRow.getInt("lau_type"))) {
            qcsClMrbLpnCreatedBsLogByAudit(clRow, dataRowDb, clRow.getInt("lau_type"));
        }

        // 更改MRB单数据
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_audit", "y");
        updateParams.setObject("audit_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_mrb_code", dataRow.getObject("mrb_code"));
        updateParams.setObject("old_is_audit", dataRow.getObject("is_audit"));
        updateParams.setObject("old_audit_user", dataRow.getObject("audit_user"));
        masterDaoHelper.updateTable("qc_mrb", updateParams);

        // 日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**  
     * @Description: MRB审核qc_cl_lpn
     */
    public DataTable getMrbLpnResult(DataRow mrbRow) {
        // Returns one inspection-line-shaped row per MRB line, keyed by cl_code and the line's
        // seq; nothing is written to the database here.
        DataTable clLpns = new DataTable();
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", mrbRow.getString("org_code"));
        clParams.setString("cl_code", mrbRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

        String sql = "select qc_mrb_lpn.org_code,qc_mrb_lpn.mrb_code,qc_mrb_lpn.seq," +
                "qc_mrb_lpn.lpn,qc_mrb_lpn.lpn_id,qc_mrb_lpn.lotno,qc_mrb_lpn.sku_code,qc_mrb_lpn.init_lqty," +
                "qc_mrb_lpn.lpn_qty,qc_mrb_lpn.clscrap_qty,qc_mrb_lpn.sam_qty,qc_mrb_lpn.spin_qty," +
                "qc_mrb_lpn.spin_user,qc_mrb_lpn.spin_date,qc_mrb_lpn.is_pick,qc_mrb_lpn.pick_qty,qc_mrb_lpn.pick_user,qc_mrb_lpn.pick_date," +
                "qc_mrb_lpn.ng_deal_type,qc_mrb_lpn.ext_lpn,qc_mrb_lpn.ref_lpn," +
                "qc_mrb_lpn.ref_lpn_id,qc_mrb_lpn.src_seq,qc_mrb_lpn.ref_ext_lpn,qc_mrb_lpn.ext_seq,qc_mrb_lpn.qlty_stat_old," +
                "qc_mrb_lpn_mas.scrap_type" +
                " from qc_mrb_lpn " +
                "left join qc_mrb_lpn_mas on qc_mrb_lpn_mas.org_code = qc_mrb_lpn.org_code " +
                "and qc_mrb_lpn_mas.mrb_code = qc_mrb_lpn.mrb_code and qc_mrb_lpn_mas.seq = qc_mrb_lpn.seq " +
                " where qc_mrb_lpn.org_code=:org_code and qc_mrb_lpn.mrb_code=:mrb_code";
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("org_code", mrbRow.getString("org_code"));
        lpnParams.setString("mrb_code", mrbRow.getString("mrb_code"));
        DataTable lpnTable = masterDaoHelper.select(sql, lpnParams);
        lpnTable.forEach(d -> {
            DataRow lpnRow = DataRowImpl.create();
            lpnRow.setString("org_code", d.getString("org_code"));
            lpnRow.setString("cl_code", clRow.getString("cl_code"));
            lpnRow.setLong("seq", d.getLong("seq"));
            lpnRow.setString("lpn_id", DataRowUtils.getStringOrOldDef(d, "lpn_id", null));
            lpnRow.setString("lpn", DataRowUtils.getStringOrOldDef(d, "lpn", null));
            lpnRow.setString("lotno", DataRowUtils.getStringOrOldDef(d, "lotno", null));
            lpnRow.setString("sku_code", DataRowUtils.getStringOrOldDef(d, "sku_code", null));
            lpnRow.setString("ext_seq", DataRowUtils.getStringOrOldDef(d, "ext_seq", null));
            // qc_scfm_stat first comes from mrb_rs: 1, 2, 5 and 7 give 1; 3 and 6 give 2; 4 and 8
            // give 3. Unlisted values keep 1.
            int qcScfmStat = 1;
            int lpnRs = 1;
            int mrbRs = mrbRow.getInt("mrb_rs");
            if (Arrays.asList(1, 2, 5, 7).contains(mrbRs)) {
                qcScfmStat = 1;
            } else if (Arrays.asList(3, 6).contains(mrbRs)) {
                qcScfmStat = 2;
            } else if (Arrays.asList(4, 8).contains(mrbRs)) {
                qcScfmStat = 3;
            }


            // lpn_rs is 1 for mrb_rs 1 and 2 for mrb_rs 2, 3, 4, 100 and 101. Results 5 to 8 and
            // 102 are decided by picking below, and any other value keeps 1.
            if (mrbRs == 1) {
                lpnRs = 1;
            } else if (mrbRs == 2) {
                lpnRs = 2;
            } else if (mrbRs == 3) {
                lpnRs = 2;
            } else if (mrbRs == 4) {
                lpnRs = 2;
            } else if (mrbRs == 100) {
                lpnRs = 2;
            } else if (mrbRs == 101) {
                lpnRs = 2;
            }
            // 按条码选择方式判断条码结果
            if (Arrays.asList(5, 6, 7, 8, 102).contains(mrbRs))  {
                if (mrbRow.getInt("pick_scan_type") == 1) {
                    //按SCAN
                    if (Objects.equals(d.getString("is_pick"), "y"))
                        lpnRs = 1;
                    else
                        lpnRs = 2;
                } else {
                    if (Objects.equals(d.getString("is_pick"), "y"))
                        lpnRs = 2;
                    else
                        lpnRs = 1;
                }
            }
            // For pick-based results the status follows the line. mrb_rs 6 gives 1 or 2 and mrb_rs
            // 8 gives 1 or 3. mrb_rs 7 always gives 1. With mrb_rs 8 and pick_scan_type 1, an
            // unpicked line gets lpn_rs 2 and qc_scfm_stat 3.
            if (mrbRs == 6) {
                if (lpnRs == 1) {
                    qcScfmStat = 1;
                } else {
                    qcScfmStat = 2;
                }
            } else if (mrbRs == 7) {
                qcScfmStat = 1;
            } else if (mrbRs == 8) {
                if (lpnRs == 1) {
                    qcScfmStat = 1;
                } else {
                    qcScfmStat = 3;
                }
            } else if (mrbRs == 102) {
                // For result 102 only a line resolving to lpn_rs 2 with ng_deal_type 3 gets status
                // 3; every other line gets 1.
                if (lpnRs == 2 && d.getInt("ng_deal_type") == 3) {
                    // NG处理选择报废的,置qc_scfm_stat=3
                    qcScfmStat = 3;
                } else {
                    qcScfmStat = 1;
                }
            }

            // The MRB's clscrap_qty goes back out as scrap_qty, defaulting to zero; the two blocks
            // below may fold it into lpn_qty.
            lpnRow.setNumeric("scrap_qty", DataRowUtils.getNumericOrOldDef(d, "clscrap_qty", BigDecimal.ZERO));
            lpnRow.setNumeric("sam_qty", DataRowUtils.getNumericOrOldDef(d, "sam_qty", BigDecimal.ZERO));
            lpnRow.setInt("qc_scfm_stat", qcScfmStat);
            lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
            lpnRow.setNumeric("init_lqty", d.getNumeric("init_lqty"));
            lpnRow.setNumeric("spin_qty", d.getNumeric("spin_qty"));
            lpnRow.setInt("lpn_rs", lpnRs);
            lpnRow.setString("ref_lpn", DataRowUtils.getStringOrOldDef(d, "ref_lpn", null));
            lpnRow.setString("ext_lpn", DataRowUtils.getStringOrOldDef(d, "ext_lpn", null));
            lpnRow.setString("src_seq", DataRowUtils.getStringOrOldDef(d, "src_seq", null));
            lpnRow.setInt("qlty_stat_old", DataRowUtils.getIntOrOldDef(d, "qlty_stat_old", 0));

            // Only picked lines carry ng_deal_type, defaulting to 1. If such a line has
            // ng_deal_type 3 and a scrap_type from qc_mrb_lpn_mas, its scrap is folded into
            // lpn_qty: lpn_qty 40 with clscrap 10 becomes 50 with scrap 0.
            if (Objects.equals(d.getString("is_pick"), "y")) {
                lpnRow.setInt("ng_deal_type", DataRowUtils.getIntOrOldDef(d, "ng_deal_type", 1));
                // NG处理为报废且有报废类型时，报废数量并入条码数量
                if (d.existsAndNotEmpty("scrap_type") && lpnRow.getInt("ng_deal_type") == 3) {
                    lpnRow.setInt("scrap_type", d.getInt("scrap_type"));
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("lpn_qty", NumberUtils.add(DataRowUtils.getNumericOrOldDef(d, "clscrap_qty", BigDecimal.ZERO), d.getNumeric("lpn_qty")));
                }
            }

            // For lau_type 12 and 7 the MO and its phase are loaded for every line. Phase type 5
            // folds remaining scrap into lpn_qty. The sum is taken from the stored lpn_qty, so a
            // line already folded above stays at 50, not 60.
            if (Arrays.asList(12, 7).contains(clRow.getInt("lau_type"))) {
                DataRow bsMo = checkHelper.checkData("bs_mo", clRow, 1L);
                DataRow bsPhase = checkHelper.checkData("bs_phase", bsMo, 9L);
                // 该阶段类型下取消报废，报废数量并入条码数量
                if (bsPhase.getInt("phase_type") == 5 && NumberUtils.greater(lpnRow.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("lpn_qty", NumberUtils.add(DataRowUtils.getNumericOrOldDef(d, "clscrap_qty", BigDecimal.ZERO), d.getNumeric("lpn_qty")));
                }
            }
            // The cast holds because lpnRow was made by DataRowImpl.create, and DataTable.add
            // takes DataRowImpl.
            clLpns.add((DataRowImpl) lpnRow);
        });
        return clLpns;
    }

    /*  
     * @Description: 获取Pick条码
     */
    public DataRow getMrbLpnData(DataRow params) {
        // The qc_cl_lpn join matches on seq, so each MRB line shows the lpn_rs of the inspection
        // line with the same seq. The join to qc_mrb_lpn_mas adds scrap_type.
        String sql = "select qc_mrb_lpn.*,qc_mrb_lpn_mas.scrap_type,qc_cl_lpn.lpn_rs,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_mtrl_sku_hd.sku_name \n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_mrb_lpn_mas on qc_mrb_lpn_mas.org_code = qc_mrb_lpn.org_code " +
                "and qc_mrb_lpn_mas.mrb_code = qc_mrb_lpn.mrb_code " +
                "and qc_mrb_lpn_mas.seq = qc_mrb_lpn.seq \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join qc_cl_lpn on qc_mrb_lpn.org_code = qc_cl_lpn.org_code and qc_cl_lpn.seq = qc_mrb_lpn.seq " +
                "and qc_cl_lpn.cl_code = qc_cl.cl_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code " +
                "and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code " +
                "and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code ";

        DataTable lpnData = masterDaoHelper.select(sql, params);
        DataTable lpnYesData = new DataTable();
        DataTable lpnNotData = new DataTable();
        // Lines are split by is_pick: only an exact "n" goes to the not-picked table, and any
        // other value, null included, goes to the picked table.
        lpnData.forEach(d -> {
            if (Objects.equals("n", d.getString("is_pick")))
                lpnNotData.add(d);
            else
                lpnYesData.add(d);
        });
        DataRow retParams = DataRowImpl.create();
        retParams.setObject("lpn_y_data", lpnYesData);
        retParams.setObject("lpn_n_data", lpnNotData);
        return retParams;
    }

    /**
     * @Description: 选择条码 或 删除
     */
    @MasterTransactional
    public void pickLpn(DataRow params) {
        // 检查
        DataRow dataRowDb = checkHelper.checkData("qc_mrb", params, 1L);
        // 验证是否已审核过
        if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", dataRowDb.getString("mrb_code")));
        }
        // type pick marks each given line picked and type delete unpicks it; any other type writes
        // nothing. pick with no qc_mrb_lpn table does nothing either.
        if (Objects.equals(params.getString("type"), "pick")) {
            if (params.existsAndNotEmpty("qc_mrb_lpn")) {
                DataTable tb = params.getObject("qc_mrb_lpn", DataTable.class);
                tb.forEach(row -> {
                    // 更新MRB LPN信息
                    DataRow updateParams = DataRowImpl.create();
                    // The old_ values state the unpicked state a line has after addMrb or an
                    // unpick: pick_qty 0, is_pick n and pick_user empty. pick_qty becomes the
                    // line's lpn_qty.
                    updateParams.setObject("old_org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                    updateParams.setObject("old_mrb_code", DataRowUtils.getObjectOrOld(row, "mrb_code"));
                    updateParams.setObject("old_seq", DataRowUtils.getObjectOrOld(row, "seq"));
                    updateParams.setObject("old_pick_qty", BigDecimal.ZERO);
                    updateParams.setObject("old_is_pick", "n");
                    updateParams.setObject("old_pick_user", "");
                    updateParams.setObject("pick_user", requestHelper.getUser().getUserCode());
                    updateParams.setObject("pick_date", masterDaoHelper.getServerDateTime());
                    updateParams.setObject("pick_qty", DataRowUtils.getObjectOrOld(row, "lpn_qty"));
                    // ng_deal_type and remark change only when the row supplies them, and the
                    // row's own old_ values are passed with them.
                    if (row.existsAndNotEmpty("ng_deal_type")) {
                        updateParams.setObject("ng_deal_type", row.getObject("ng_deal_type"));
                        updateParams.setObject("old_ng_deal_type", row.getObject("old_ng_deal_type"));
                    }
                    if (row.existsAndNotEmpty("remark")) {
                        updateParams.setObject("remark", row.getObject("remark"));
                        updateParams.setObject("old_remark", row.getObject("old_remark"));
                    }
                    updateParams.setObject("is_pick", "y");
                    masterDaoHelper.updateTable("qc_mrb_lpn", updateParams);
                    // 非管报废情况，不取值或者NG处理不为报废的，不处理
                    if (row.existsAndNotEmpty("scrap_type") && row.existsAndNotEmpty("ng_deal_type") && row.getInt("ng_deal_type") == 3) {
                        String sql = "select 1 from qc_mrb_lpn_mas where org_code=:org_code and mrb_code = :mrb_code and seq=:seq";
                        DataRow selectParams = DataRowImpl.create();
                        selectParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
                        selectParams.setString("mrb_code", DataRowUtils.getStringOrOld(row, "mrb_code"));
                        selectParams.setLong("seq", DataRowUtils.getLongOrOld(row, "seq"));
                        // 已有记录则更新，否则新增
                        if (masterDaoHelper.hasData(sql, selectParams)) {
                            updateParams = DataRowImpl.create();
                            updateParams.setObject("old_org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                            updateParams.setObject("old_mrb_code", DataRowUtils.getObjectOrOld(row, "mrb_code"));
                            updateParams.setObject("old_seq", DataRowUtils.getObjectOrOld(row, "seq"));
                            updateParams.setObject("scrap_type", row.getObject("scrap_type"));
                            updateParams.setObject("old_scrap_type", row.getObject("old_scrap_type"));
                            masterDaoHelper.updateTable("qc_mrb_lpn_mas", updateParams);
                        } else {
                            DataRow insertParams = DataRowImpl.create();
                            insertParams.setObject("org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                            insertParams.setObject("mrb_code", DataRowUtils.getObjectOrOld(row, "mrb_code"));
                            insertParams.setObject("seq", DataRowUtils.getObjectOrOld(row, "seq"));
                            insertParams.setObject("scrap_type", row.getObject("scrap_type"));
                            masterDaoHelper.insertTable("qc_mrb_lpn_mas", insertParams);
                        }
                    }
                });
            }
        } else if (Objects.equals(params.getString("type"), "delete")) {
            DataTable tb = params.getObject("qc_mrb_lpn", DataTable.class);
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                // A line being unpicked must exist; its stored pick_user is passed as the old
                // value because the caller's row may not carry it.
                DataRow mrbLpnRow = checkHelper.checkData("qc_mrb_lpn", row, 1L);
                // 更新MRB LPN信息
                updateParams.setObject("old_org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                updateParams.setObject("old_mrb_code", DataRowUtils.getObjectOrOld(row, "mrb_code"));
                updateParams.setObject("old_seq", DataRowUtils.getObjectOrOld(row, "seq"));
                updateParams.setObject("old_pick_qty", DataRowUtils.getObjectOrOld(row, "lpn_qty"));
                updateParams.setObject("old_is_pick", "y");
                updateParams.setObject("old_pick_user", mrbLpnRow.getObject("pick_user"));
                // pick_user and pick_date are blanked and pick_qty reset to zero, returning the
                // line to the state pick expects.
                updateParams.setObject("pick_user", "");
                updateParams.setObject("pick_date", "");
                updateParams.setObject("pick_qty", BigDecimal.ZERO);
                updateParams.setObject("is_pick", "n");
                masterDaoHelper.updateTable("qc_mrb_lpn", updateParams);

                String sql = "select 1 from qc_mrb_lpn_mas where org_code=:org_code and mrb_code = :mrb_code and seq=:seq";
                DataRow selectParams = DataRowImpl.create();
                selectParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
                selectParams.setString("mrb_code", DataRowUtils.getStringOrOld(row, "mrb_code"));
                selectParams.setLong("seq", DataRowUtils.getLongOrOld(row, "seq"));

                // Any stored scrap_type for the line is deleted, so a later pick without scrap
                // data does not leave an old one behind.
                if (masterDaoHelper.hasData(sql, selectParams)) {
                    updateParams = DataRowImpl.create();
                    updateParams.setObject("old_org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                    updateParams.setObject("old_mrb_code", DataRowUtils.getObjectOrOld(row, "mrb_code"));
                    updateParams.setObject("old_seq", DataRowUtils.getObjectOrOld(row, "seq"));
                    masterDaoHelper.deleteTable("qc_mrb_lpn_mas", updateParams);
                }
            });
        }
    }

    /**  
     * @Description: MRB选择条码完成
     */
    public void pickComplete(DataRow params) {
        // Only the flag and pick_date change here; confirmRow needs is_pick_cmp y for its
        // pick-based results. The old_ value n is passed for is_pick_cmp.
        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("old_org_code", params.getObject("org_code"));
        updateParams.setObject("old_mrb_code", params.getObject("mrb_code"));
        updateParams.setObject("old_is_pick_cmp", "n");
        updateParams.setObject("is_pick_cmp", "y");
        updateParams.setObject("pick_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("qc_mrb", updateParams);
    }

    /**  
     * @Description: 通用审核日志记录
     */
    public void qcsClMrbLpnCreatedBsLogByAudit(DataRow dataRow, DataRow mrbRow, Integer lauType) {
        // The event code depends on lau_type: 1, 7, 8, 12 and 13 each have their own. Any other
        // type keeps the empty string.
        String evtCode = "";
        if (lauType == 1) {
            evtCode = "EVT_QCS000015";
        } else if (lauType == 7) {
            evtCode = "EVT_QCS000024";
        } else if (lauType == 8) {
            evtCode = "EVT_QCS000026";
        } else if (lauType == 12) {
            evtCode = "EVT_QCS000031";
        } else if (lauType == 13) {
            evtCode = "EVT_QCS000035";
        }
        // One document-level log per audit, with the display name of mrb_rs as its remark.
        BsLogDto bsDocLogDto = new BsLogDto();
        bsDocLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
        bsDocLogDto.getBody().setObject("evt_code", evtCode);
        bsDocLogDto.getBody().setObject("doc_code", mrbRow.getString("mrb_code"));
        bsDocLogDto.getBody().setInt("doc_src_type", 9);

        String mrbRsValue = columnMapHelper.getColumnValueName("mrb_rs", mrbRow.getInt("mrb_rs"));
        bsDocLogDto.getBody().setObject("remark", mrbRsValue);
        bsService.insertBsDocLog(bsDocLogDto);

        // For lau_type 7, when MES is enabled, only the document log is written and per-line logs
        // are skipped.
        if (lauType == 7 && grantHelper.enableMes()) {
            return;
        }

        String sql = "select org_code,mrb_code,seq,lpn,lpn_id,lotno,sku_code," +
                "init_lqty,lpn_qty,is_pick,pick_qty,pick_user,pick_date,ng_deal_type,ext_lpn," +
                "ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq from qc_mrb_lpn where org_code=:org_code and mrb_code=:mrb_code";
        // mrbRow is bound directly, so it must carry org_code and mrb_code.
        DataTable lpns = masterDaoHelper.select(sql, mrbRow);
        List<BsLogDto> bsLogDtoList = new ArrayList<>();
        for (int i = 0; i < lpns.size(); i++) {
            DataRow d = lpns.get(i);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", evtCode);
            if (d.existsAndNotEmpty("lpn_id")) {
                bsLogDto.getBody().setObject("lpn_id", d.getObject("lpn_id"));
            }
            if (d.existsAndNotEmpty("lpn")) {
                bsLogDto.getBody().setObject("lpn", d.getObject("lpn"));
            }
            bsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));
            // lpn_qty_bf equals lpn_qty because the audit itself changes no quantity; the log
            // records each line's final quantity.
            bsLogDto.getBody().setObject("lpn_qty_bf", d.getObject("lpn_qty"));
            bsLogDto.getBody().setObject("lpn_qty", d.getObject("lpn_qty"));

            bsLogDto.getBody().setString("ref_trx_code", mrbRow.getString("mrb_code"));
            if (d.existsAndNotEmpty("ext_lpn")) {
                bsLogDto.getBody().setObject("ext_lpn", d.getObject("ext_lpn"));
            }
            //qc_cl_lpn
            DataRow otherRow = bsLogDto.add("qc_cl_lpn");
            otherRow.setObject("mrb_code", mrbRow.getString("mrb_code"));
            otherRow.setObject("cl_code", dataRow.getString("cl_code"));
            if (dataRow.existsAndNotEmpty("mo_code")) {
                otherRow.setObject("mo_code", dataRow.getString("mo_code"));
            }

            if (dataRow.existsAndNotEmpty("sd_trx_code")) {
                otherRow.setObject("sd_trx_code", dataRow.getObject("sd_trx_code"));
            }
            if (dataRow.existsAndNotEmpty("sd_trx_seq")) {
                otherRow.setObject("sd_trx_seq", dataRow.getObject("sd_trx_seq"));
            }

            if (d.existsAndNotEmpty("lpn")) {
                otherRow.setObject("lpn", d.getObject("lpn"));
            }

            otherRow.setObject("lpn_qty", d.getObject("lpn_qty"));
            otherRow.setObject("is_pick", d.getObject("is_pick"));
            // ng_deal_type is logged only for lau_type 12 and 7.
            if (lauType == 12 || lauType == 7) {
                otherRow.setObject("ng_deal_type", d.getObject("ng_deal_type"));
            }
            // When the inspection's cl_rs is 2 and the MRB header has bad_store_code, that store
            // goes into the line log.
            if (dataRow.getInt("cl_rs") == 2 && mrbRow.existsAndNotEmpty("bad_store_code")) {
                otherRow.setObject("store_code", mrbRow.getString("bad_store_code"));
            }

            bsLogDtoList.add(bsLogDto);

        }
        // All line logs go through one batch call; an MRB with no lines sends an empty list.
        bsService.insertBsLog(bsLogDtoList);
    }

    /**  
     * @Description: 通用拆分Log
     */
    public void qcsClMrbLpnCreatedBsLogBySplit(DataRow dataRow, DataRow mrbRow, DataRow oldLpnRow, DataRow newLpnRow, BigDecimal lpnQty) {
        // Both entries share one event code. For a line of 100 split by 30, the source entry logs
        // 100 before and 70 after, and the new entry logs 0 before and 30 after.
        String evtCode = "EVT_QCS000013";
        BsLogDto oldBsLogDto = new BsLogDto();
        oldBsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
        oldBsLogDto.getBody().setObject("evt_code", evtCode);

        if (oldLpnRow.existsAndNotEmpty("lpn_id")) {
            oldBsLogDto.getBody().setObject("lpn_id", oldLpnRow.getObject("lpn_id"));
        }
        if (oldLpnRow.existsAndNotEmpty("lpn")) {
            oldBsLogDto.getBody().setObject("lpn", oldLpnRow.getObject("lpn"));
        }
        oldBsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));

        // The before and after values are worked out from the source row as read before the split,
        // not re-read after the update.
        oldBsLogDto.getBody().setObject("lpn_qty_bf", oldLpnRow.getNumeric("lpn_qty"));
        oldBsLogDto.getBody().setObject("lpn_qty", NumberUtils.subtract(oldLpnRow.getNumeric("lpn_qty"), lpnQty));
        oldBsLogDto.getBody().setString("ref_trx_code", mrbRow.getString("mrb_code"));
        if (oldLpnRow.existsAndNotEmpty("ext_lpn")) {
            oldBsLogDto.getBody().setObject("ext_lpn", oldLpnRow.getObject("ext_lpn"));
        }
        if (dataRow.existsAndNotEmpty("mo_code")) {
            oldBsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
        }

        DataRow oldOtherRow = oldBsLogDto.add("qc_cl_lpn");
        oldOtherRow.setObject("old_lpn_qty", oldLpnRow.getNumeric("lpn_qty"));
        oldOtherRow.setObject("lpn_qty", NumberUtils.subtract(oldLpnRow.getNumeric("lpn_qty"), lpnQty));
        bsService.insertBsLog(oldBsLogDto);

        BsLogDto newBsLogDto = new BsLogDto();
        newBsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
        newBsLogDto.getBody().setObject("evt_code", evtCode);
        // Barcode fields are logged only when newLpnRow has them. The minimal row built for
        // mg_type 3 holds only lotno, so its entry carries no lpn.
        if (newLpnRow.existsAndNotEmpty("lpn_id")) {
            newBsLogDto.getBody().setObject("lpn_id", newLpnRow.getObject("lpn_id"));
        }
        if (newLpnRow.existsAndNotEmpty("lpn")) {
            newBsLogDto.getBody().setObject("lpn", newLpnRow.getObject("lpn"));
        }
        newBsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));
        newBsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
        newBsLogDto.getBody().setObject("lpn_qty", lpnQty);
        newBsLogDto.getBody().setString("ref_trx_code", mrbRow.getString("mrb_code"));
        if (newLpnRow.existsAndNotEmpty("ext_lpn")) {
            newBsLogDto.getBody().setObject("ext_lpn", newLpnRow.getObject("ext_lpn"));
        }
        if (dataRow.existsAndNotEmpty("mo_code")) {
            newBsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
        }
        DataRow newOtherRow = newBsLogDto.add("qc_cl_lpn");
        if (newLpnRow.existsAndNotEmpty("lpn")) {
            newOtherRow.setObject("lpn", newLpnRow.getObject("lpn"));
        }
        newOtherRow.setObject("lpn_qty", lpnQty);
        // Here bad_store_code is read from the inspection row passed as dataRow, when its cl_rs is
        // 2.
        if (dataRow.getInt("cl_rs") == 2 && dataRow.existsAndNotEmpty("bad_store_code")) {
            newOtherRow.setObject("store_code", dataRow.getString("bad_store_code"));
        }
        bsService.insertBsLog(newBsLogDto);
    }

    /**
     * 写入MRB单操作日志
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        //日志
        DataRow logParams = new DataRowImpl();
        // log_type m with the update row as log_data; doc_code comes from the caller row's
        // mrb_code.
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"mrb_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
