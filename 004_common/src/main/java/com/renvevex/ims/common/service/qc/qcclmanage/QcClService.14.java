package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *质量通知单服务类
 *
 */
public class QcClService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private MesBatQcWpScanService mesBatQcWpScanService;
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Splits lpnQty off the scrap quantity of one qc_cl_lpn row (org_code, cl_code, seq) into a
     * new row of the same notice, and returns every row of that notice under "lpns". mgType 1
     * gives the new row its own LPN. mgType 3 keeps the source lotno. Any other mgType copies the
     * source lpn. lauType picks how a missing new LPN is produced and which checks run. Everything
     * runs in one master transaction, so a BusinessException thrown after an insert or update
     * leaves no partial split behind.
     */
    @MasterTransactional
    public DataRow splitScrapLpn(DataRow params, Integer lauType) {
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String clCode = params.getString("cl_code");
        long seq = params.getLong("seq");
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        int mgType = params.getInt("mg_type");

        // An empty new_lpn counts as absent, so the mgType 1 path below generates a code instead
        // of using an empty one.
        String newLpn = (params.existsAndNotEmpty("new_lpn") ? params.getString("new_lpn") : null);
        String extLpn = null;

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        dataRow.setLong("seq", seq);
        // Lookups passed 1 or 11L are used without a null check. Lookups passed 0 (lines 175 and
        // 293) are null-checked because the row may be absent.
        DataRow lpnRow = checkHelper.checkData("qc_cl_lpn", dataRow, 1);

        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        DataRow clRow = checkHelper.checkData("qc_cl", dataRow, 1);

        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mtrl_code", clRow.getString("mtrl_code"));
        // Read here because it is needed at the end for MSD disposal of the source stock.
        DataRow bsMtrlOld = checkHelper.checkData("bs_mtrl", dataRow, 11L);

        // 拆分数量不能大于来源数量  0608 拆分数量不能大于工单可报废数量
        if (NumberUtils.greater(lpnQty, lpnRow.getNumeric("scrap_qty"))) {
            throw new BusinessException(messageHelper.get("qc.msg.0608"));
        }
        //0613 该LPN已经存在发料拆LPN的行不可拆分
        if (lpnRow.existsAndNotEmpty("src_seq")) {
            throw new BusinessException(messageHelper.get("qc.msg.0613"));
        }
        String lpn = lpnRow.getString("lpn");
        // Rows from the outer-code split store "QCEXT" + code + uuid in lpn and the real code in
        // ext_lpn (line 499), so the pack check has to use ext_lpn. A null lpn simply fails the
        // contains test.
        if (StringUtils.contains(lpn, "QCEXT")) {
            lpn = lpnRow.getString("ext_lpn");
        }
        // 0614 lpn: {0} 为包装中间层，不可拆分
        if (StringUtils.isNotEmpty(lpn) && bsLpnCommonService.isPackLpn(lpn)) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0614", lpn));
        }

        // For lauType 12 and 7, only one split per source seq and scrap_type is allowed. src_seq
        // is compared as the string form of seq. The condition on b.scrap_type means rows without
        // a qc_cl_lpn_mas entry never match.
        if ((lauType == 12 || lauType == 7) && params.existsAndNotEmpty("scrap_type")) {
            String sql= "select a.cl_code " +
                    " from qc_cl_lpn a left join qc_cl_lpn_mas b  \n" +
                    "on a.cl_code = b.cl_code and a.org_code = b.org_code and a.seq = b.seq \n" +
                    "where a.cl_code = :cl_code and b.scrap_type = :scrap_type and a.org_code = :org_code and a.src_seq = :src_seq ";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", params.getString("org_code"));
            selectParams.setString("cl_code", clRow.getString("cl_code"));
            selectParams.setInt("scrap_type", params.getInt("scrap_type"));
            selectParams.setString("src_seq", String.valueOf(seq));

            if (masterDaoHelper.hasData(sql, selectParams)) {
                throw new BusinessException(messageHelper.get("qc.msg.0649"));
            }
        }
        // This check uses the stored lpn column, not the ext_lpn substituted above.
        if (lauType != 1 && lauType != 13 && lpnRow.existsAndNotEmpty("lpn")) {
            //0639  查询拆包拆分出来的内层箱码，已拆包的外层箱码是真实存在库存的，但不允许拆分
            String sql = "select 1 from bs_sn_tree where ext_lpn = :lpn and org_code = :org_code";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("lpn", lpnRow.getString("lpn"));
            if (masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0639", lpnRow.getString("lpn")));
            }
        }

        boolean isSeq = false;
        DataRow regRow = null;
        DataRow lotnoRegRow = null;
        DataRow lpnStockRow = null;

        // Stays null when the source row has no lpn_id. The supplier, maker and customer checks
        // and the MSD disposal below are then skipped.
        if (lpnRow.existsAndNotEmpty("lpn_id")) {
            dataRow = DataRowImpl.create();
            dataRow.setString("lpn_id", lpnRow.getString("lpn_id"));
            lpnStockRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1);
        }
        if (mgType == 1) {
            if (StringUtils.isEmpty(newLpn)) {
                // Any lauType except 7 and 12 gets a code from the rule in org parameter bsp013.
                // It is registered in bs_lpn_reg as an unused box, so it passes the regRow checks
                // below and is marked used at line 610.
                if (lauType != 7 && lauType != 12) {
                    String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true);
                    DataRow labelCodeModel = new DataRowImpl();
                    labelCodeModel.setString("label_rule_code", prmValue);
                    labelCodeModel.setInt("count", 1);
                    labelCodeModel.setString("mtrl_code", params.getString("mtrl_code"));
                    labelCodeModel.setString("org_code", params.getString("org_code"));
                    labelCodeModel.setString("sup_code", "");
                    labelCodeModel.setString("country_code", "");
                    labelCodeModel.setString("cust_code", "");
                    // count is 1, so only element 0 of the generated codes is taken.
                    newLpn = (String) bsService.createLabelCode(labelCodeModel).get(0);
                    bsLpnCommonService.checkAutoCreateLpn(params, newLpn);
                    DataRow addBsLpnRegRow = DataRowImpl.create();
                    addBsLpnRegRow.setObject("org_code", orgCode);
                    addBsLpnRegRow.setObject("lpn", newLpn);
                    // 箱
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
                }else {
                    // Full-quantity shortcut. Line 80 already rejects more than scrap_qty, so this
                    // fires only when lpnQty equals scrap_qty and lpn_qty is 0. No new row is
                    // made. The source row gets the scrap_type and is closed, and the method
                    // returns early. This skips the intercept hooks, the log and the MSD handling
                    // that run later.
                    if (params.existsAndNotEmpty("scrap_type") && NumberUtils.greaterEqual(lpnQty, lpnRow.getNumeric("scrap_qty")) && NumberUtils.equal(lpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", orgCode);
                        insertParams.setObject("cl_code",clCode );
                        insertParams.setObject("seq", seq);
                        DataRow clLpnMasRow = checkHelper.checkData("qc_cl_lpn_mas", insertParams, 0);
                        if (null != clLpnMasRow) {
                            DataRow updateParams = DataRowImpl.create();
                            updateParams.setObject("old_org_code", orgCode);
                            updateParams.setObject("old_cl_code", clCode);
                            updateParams.setObject("old_seq", seq);
                            updateParams.setObject("old_scrap_type", clLpnMasRow.getObject("scrap_type"));
                            updateParams.setObject("scrap_type", params.getInt("scrap_type"));
                            // The old_ values select the row to change, and old_scrap_type must
                            // still match what was read.
                            masterDaoHelper.updateTable("qc_cl_lpn_mas", updateParams);
                        } else {
                            insertParams.setInt("scrap_type", params.getInt("scrap_type"));
                            masterDaoHelper.insertTable("qc_cl_lpn_mas", insertParams);
                        }
                        // LPN拆分NG品的行关闭
                        DataRow updateParams = DataRowImpl.create();
                        updateParams.setObject("old_org_code", orgCode);
                        updateParams.setObject("old_cl_code", clCode);
                        updateParams.setObject("old_seq", seq);
                        updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
                        updateParams.setObject("lpn_rs", 2);
                        masterDaoHelper.updateTable("qc_cl_lpn", updateParams);
                        String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type from qc_cl_lpn left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code " +
                                "and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        DataTable lpns = masterDaoHelper.select(sql, dataRow);
                        result.setObject("lpns", lpns);
                        return result;
                    }
                    // lauType 7 cuts the new label from the source MES label. lauType 12 creates
                    // one fresh MO label of the same label type holding lpnQty.
                    if (lauType == 7) {
                        DataRow labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("org_code", params.getString("org_code"));
                        labelCodeModel.setString("mo_code",params.getString("mo_code"));
                        labelCodeModel.setString("cl_code",clRow.getString("cl_code"));
                        labelCodeModel.setString("lb_code",lpnRow.getString("lpn"));
                        labelCodeModel.setNumeric("split_qty", lpnQty);
                        labelCodeModel.setNumeric("lb_qty", lpnRow.getNumeric("init_lqty"));
                        newLpn =  mesBatQcWpScanService.partitionSdclLbForQc(labelCodeModel).getString("lb_code");
                    } else {
                        DataRow labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("org_code", params.getString("org_code"));
                        labelCodeModel.setString("mo_code",params.getString("mo_code"));
                        labelCodeModel.setString("lb_code",lpnRow.getString("lpn"));
                        // The source lpn must exist as a mes_mo_lb label of this MO, because its
                        // lbtype_code is copied.
                        DataRow lbRow = checkHelper.checkData("mes_mo_lb", labelCodeModel, 1);
                        labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("aorg_code", params.getString("org_code"));
                        labelCodeModel.setString("amo_code",params.getString("mo_code"));
                        labelCodeModel.setString("albtype_code",lbRow.getString("lbtype_code"));
                        labelCodeModel.setInt("alb_numb", 1);
                        labelCodeModel.setNumeric("alb_qty", lpnQty);
                        DataTable lbTable = mesMoLbCommonService.mesCrtMoLbDataSet(labelCodeModel);
                        newLpn=lbTable.get(0).getString("lb_code");
                    }
                }
            }
            String sql = "select org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code,sup_code,sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code,country_code,mf_date,dc," +
                    "lotno,mtrl_qtys,pack_qty,lpn_qty,sku_code,is_print,print_by,print_date,print_cn,is_lpn_used,used_by,used_date," +
                    "is_rma,lpn_use_type,lpn_nest_type,lpn_loc_stat,lpn_md_code,reg_src_type,lpn_pkg_cap,lpn_unit_type,ro_code from bs_lpn_reg where lpn=:lpn ";
            DataRow regParams = DataRowImpl.create();
            regParams.setString("lpn", newLpn);
            // The lookup is by code only, across all organisations. It may be null for lauType 7
            // or 12 labels, which are not required to be registered.
            regRow = masterDaoHelper.selectOne(sql, regParams);

            // The new code must not be one of the comma-separated codes in lpn_str. For example,
            // lpn_str "A1,A2" with newLpn "A2" gives 0083. Generated codes are checked too.
            String[] lpnStrs = params.getString("lpn_str").split(",");
            if (Arrays.asList(lpnStrs).contains(newLpn)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0083", newLpn));
            }

            // Applies only when the caller supplied new_lpn, not when one was just generated.
            if (lauType == 12 && params.existsAndNotEmpty("new_lpn")) {
                //0629 {0} 已存在与生产线备库互转!
                sql = "select 1 from mes_mo_lb where org_code =:org_code and lb_code = :lb_code";
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", params.getString("org_code"));
                lbParams.setString("lb_code", newLpn);
                if (masterDaoHelper.hasData(sql, lbParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0629", newLpn));
                }
            }
            // lauType 7 and 12 skip all registration checks on the new code.
            if (lauType != 7 && lauType != 12) {
                if (null == regRow) {
                    // 0615 LPN: {0} 不存在
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0615", newLpn));
                }
                // A registration with an empty org_code is accepted.
                if (regRow.existsAndNotEmpty("org_code") && !Objects.equals(regRow.getString("org_code"), orgCode)) {
                    // BS.0608 LPN已存在 {0} 所属组织为 {1}
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0608", newLpn, regRow.getString("org_code")));
                }
                // A box code must not sit in another unaudited notice, must not be in any outbound
                // order, and must not be already used.
                if (regRow.getInt("lpn_type") == 1) {
                    //查询新lpn在质量通知单中是否存在大
                    sql = "select b.cl_code from qc_cl_lpn a\n" +
                            "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                            "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.lpn=:lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("cl_code", clCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != clLpnRow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0619", newLpn, clLpnRow.getString("cl_code")));
                    }

                    sql = "select b.ro_code  from wms_ro_lpn_dt a\n" +
                            "  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n" +
                            "  where b.org_code = :org_code and a.lpn = :lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow roLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != roLpnRow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0635", newLpn, roLpnRow.getString("ro_code")));
                    }

                    if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                        // 0185 LPN: {0}已使用
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0185", newLpn));
                    }
                }
                // 新LPN不能已有库存
                DataRow newLpnBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", regParams, 0);
                if (null != newLpnBsLpnStockRow) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0186", newLpn));
                }

                // Attributes that are empty on the new code match anything. Only attributes that
                // are set must equal the source. Material is compared with the request's
                // mtrl_code.
                if (regRow.existsAndNotEmpty("mtrl_code") && !Objects.equals(regRow.getString("mtrl_code"), params.getString("mtrl_code"))) {
                    //qc.msg.0187  LPN：{0}的物料为：{1}；与原始源LPN：{2}的物料编码：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0187", newLpn, regRow.getString("mtrl_code"), lpnRow.getString("lpn"), params.getString("mtrl_code")));
                }
                if (regRow.existsAndNotEmpty("sku_code") && !Objects.equals(regRow.getString("sku_code"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""))) {
                    //qc.msg.0188  LPN：{0}的SKU为：{1}；与原始源LPN：{2}的SKU：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0188", newLpn, regRow.getString("sku_code"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", "")));
                }
                if (regRow.existsAndNotEmpty("lotno") && !Objects.equals(regRow.getString("lotno"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""))) {
                    //qc.msg.0189 LPN：{0}的批号为：{1}；与原始源LPN：{2}的批号：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0189", newLpn, regRow.getString("lotno"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", "")));
                }
                // The supplier, maker and customer comparisons need the source stock row, so they
                // are skipped without one.
                if (null != lpnStockRow) {
                    // qc.msg.0616 LPN：{0}的供应商编码为：{1}；与原始源LPN：{2}的供应商编码：{3}不一致;
                    if (regRow.existsAndNotEmpty("sup_code") && !Objects.equals(regRow.getString("sup_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0616", newLpn, regRow.getString("sup_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", "")));
                    }
                    // qc.msg.0617 LPN：{0}的厂商编码为：{1}；与原始源LPN：{2}的厂商编码：{3}不一致!
                    if (regRow.existsAndNotEmpty("mf_code") && !Objects.equals(regRow.getString("mf_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0617", newLpn, regRow.getString("mf_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", "")));
                    }
                    // qc.msg.0618  LPN：{0}的客户编码为：{1}；与原始源LPN：{2}的客户编码：{3}不一致;
                    if (regRow.existsAndNotEmpty("cust_code") && !Objects.equals(regRow.getString("cust_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0618", newLpn, regRow.getString("cust_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", "")));
                    }
                }
            }
            // A registered code of lpn_type 2 is split as an outer code: its row holds a synthetic
            // lpn and the real code in ext_lpn. A missing or other registration falls to the plain
            // row path (isSeq) at line 526.
            if (null != regRow && regRow.getInt("lpn_type") == 2) {
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                // This is the notice material, the same lookup as bsMtrlOld. MSD material and
                // mtrl_spcl 2 or 3 cannot go onto such a code.
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 11L);
                //qc.msg.0620  LPN：{0}为MSD物料，不可拆分到委外批次物料：{1}
                if (Objects.equals("y", bsMtrlRow.getString("is_msd"))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0620", newLpn, clRow.getString("mtrl_code")));
                }
                //qc.msg.0621  LPN：{0}的物料特殊属性为{2}，不能应用到检查单物料：{1}
                if (bsMtrlRow.getInt("mtrl_spcl") == 2 || bsMtrlRow.getInt("mtrl_spcl") == 3) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0621", newLpn, clRow.getString("mtrl_code"), mtrlSpclName));
                }

                sql = "select b.ro_code  from wms_ro_lpn_dt a\n" +
                        "  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n" +
                        "  where b.org_code = :org_code and a.ext_lpn = :lpn";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("lpn", newLpn);
                // The outbound order this notice came from (sd_trx_code) is excluded, so only
                // other orders block the code.
                if (clRow.existsAndNotEmpty("sd_trx_code")) {
                    sql = sql + " and b.ro_code <> :ro_code";
                    dataRow.setString("ro_code", clRow.getString("sd_trx_code"));
                }
                DataRow roLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != roLpnRow) {
                    //qc.msg.0622  委外条码：{0}已存在出库单：{1}内，不可拆分
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0622", newLpn, roLpnRow.getString("ro_code")));
                }

                //查询来源委外条码在质量通知单中是否存在大
                sql = "select b.cl_code from qc_cl_lpn a\n" +
                        "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                        "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.ext_lpn=:lpn";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("cl_code", clCode);
                dataRow.setString("lpn", newLpn);
                DataRow clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != clLpnRow) {
                    //qc.msg.0623 lpn{0}在质量通知单：{1}中已存在
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0623", newLpn, clLpnRow.getString("cl_code")));
                }

                // A used outer code already has contents. Its subtree is found with node_path +
                // "%", which matches the node itself and every node whose path starts with it.
                if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                    sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow lpnTree = masterDaoHelper.selectOne(sql, dataRow);

                    if (null != lpnTree) {
                        sql =
                                "select a.cl_code,a.ext_lpn " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code != :cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != clLpnRow) {
                            //qc.msg.0624    LPN{0}的内层外部条码{1}在质量通知单：{2}中已存在
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0624", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
                        }

                        sql =
                                "select a.cl_code,a.ext_lpn " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code != :cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != clLpnRow) {
                            //qc.msg.0625 LPN{0}的内层内部条码{1}在质量通知单：{2}中已存在
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0625", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
                        }

                        // Inner rows of this same notice that are still open (lpn_rs 1) block the
                        // split. Split and closed rows carry lpn_rs 2.
                        sql =
                                "select 1 " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code = :cl_code and a.lpn_rs = 1";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        if (masterDaoHelper.hasData(sql, dataRow)) {
                            //qc.msg.0626 : LPN{0}的内层存在未关闭的行，不可拆分到质量通知单
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0626", newLpn));
                        }
                        // Only lauType 1 and 13 also check stock held under the inner codes.
                        if (lauType == 1 || lauType == 13) {
                            sql = "select a.lpn,a.lotno,a.mtrl_code " +
                                    " from bs_lpn_stock a " +
                                    " where exists\n" +
                                    "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) ";
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode);
                            dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                            if (null != clLpnRow) {
                                //qc.msg.0627 LPN{0}的内层存在库存的创客条码{1}，不可拆分到质量通知单
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn")) {
                                    stockVal = clLpnRow.getString("lpn");
                                } else if (clLpnRow.existsAndNotEmpty("lotno")) {
                                    stockVal = clLpnRow.getString("lotno");
                                } else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
                                    stockVal = clLpnRow.getString("mtrl_code");
                                }
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0627", newLpn, stockVal));
                            }
                            // The left join with "lpn.lpn_id is null" keeps only inner stock not
                            // already listed in this notice.
                            sql = "select a.lpn,a.lotno,a.mtrl_code " +
                                    " from bs_lpn_stock a\n" +
                                    "inner join bs_lpn_tree x on a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                    "left join qc_cl_lpn lpn on lpn.lpn_id =a.lpn_id and lpn.org_code=:org_code\n" +
                                    "and lpn.cl_code=:cl_code\n" +
                                    "where x.org_code=:org_code and x.node_path like :node_path\n" +
                                    "and lpn.lpn_id is null ";
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode);
                            dataRow.setString("cl_code", clCode);
                            dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                            if (null != clLpnRow) {
                                //qc.msg.0628 LPN{0}的内层存在库存的创客条码{1}，不可拆分到质量通知单
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn")) {
                                    stockVal = clLpnRow.getString("lpn");
                                } else if (clLpnRow.existsAndNotEmpty("lotno")) {
                                    stockVal = clLpnRow.getString("lotno");
                                } else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
                                    stockVal = clLpnRow.getString("mtrl_code");
                                }
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0628", newLpn, stockVal));
                            }
                        }
                    }
                }
                // 更新源LPN数量及拆包总数量
                DataRow updateParams = DataRowImpl.create();
                updateParams.setObject("old_org_code", orgCode);
                updateParams.setObject("old_cl_code", clCode);
                updateParams.setObject("old_seq", seq);
                updateParams.setObject("scrap_qty", NumberUtils.subtract(lpnRow.getNumeric("scrap_qty"), lpnQty));
                updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
                updateParams.setObject("old_scrap_qty", lpnRow.getObject("scrap_qty"));
                updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
                masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

                // The source row exists, so max(seq) is never null here. The new seq is max + 1
                // within this notice.
                sql = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("cl_code", clCode);
                long count = masterDaoHelper.selectOne(sql, dataRow).getLong("count");

                DataRow insertParams = DataRowImpl.create();
                insertParams.setObject("org_code", orgCode);
                insertParams.setObject("cl_code", clCode);
                insertParams.setObject("seq", count + 1);
                // The uuid keeps lpn distinct when the same outer code receives several splits.
                // The real code lives in ext_lpn.
                insertParams.setObject("lpn", "QCEXT" + newLpn + uuidHelper.next());
                insertParams.setObject("ext_lpn", newLpn);
                insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
                insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
                insertParams.setObject("init_lqty", lpnQty);
                insertParams.setObject("lpn_qty", BigDecimal.ZERO);
                // The new row is created closed, with lpn_qty 0 and the whole amount as scrap_qty.
                // src_seq links it back to the source and stops further splits of it.
                insertParams.setObject("lpn_rs", 2);
                insertParams.setObject("scrap_qty", lpnQty);
                insertParams.setObject("sng_qty", BigDecimal.ZERO);
                insertParams.setObject("tspl_pack_cnt", DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
                insertParams.setObject("tspl_qty", DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
                insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
                insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
                insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
                insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
                insertParams.setObject("src_seq", lpnRow.getInt("seq"));
                insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
                insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
                insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));


                masterDaoHelper.insertTable("qc_cl_lpn", insertParams);

                // On this path only lauType 12 records the scrap type. The plain row path also
                // records it for lauType 7.
                if (lauType == 12) {
                    insertParams.setInt("scrap_type",params.getInt("scrap_type"));
                    masterDaoHelper.insertTable("qc_cl_lpn_mas",insertParams);
                }
            } else {
                // extLpn is never assigned anything but null, so ext_lpn is always nulled for
                // mgType 1 at line 578.
                extLpn = null;
                isSeq = true;
            }
        } else {
            // Every mgType other than 1 takes the plain row path.
            isSeq = true;
        }

        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("cl_code", clCode);
        inParams.setString("mtrl_code", clRow.getString("mtrl_code"));
        inParams.setLong("seq", seq);
        inParams.setNumeric("lpn_qty", lpnQty);
        inParams.setInt("lau_type", lauType);
        if (lpnRow.existsAndNotEmpty("lpn")) {
            inParams.setString("src_lpn", lpnRow.getString("lpn"));
        }
        inParams.setString("new_lpn", newLpn);
        // This runs after all validations and after the outer-code writes, but before the plain
        // row writes. A failure rolls back everything done so far.
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcScrapLpnSplitCheckForApi(inParams));

        if (isSeq) {
            if (mgType == 3) {
                // For mgType 3 the new row's lotno equals the source lotno, and newLpn carries
                // that lotno into the log row.
                newLpn = lpnRow.getString("lotno");
            }
            // Same quantity move as on the outer-code path, guarded by the old_ values.
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_cl_code", clCode);
            updateParams.setObject("old_seq", seq);
            updateParams.setObject("scrap_qty", NumberUtils.subtract(lpnRow.getNumeric("scrap_qty"), lpnQty));
            updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
            updateParams.setObject("old_scrap_qty", lpnRow.getObject("scrap_qty"));
            updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
            masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

            String sql = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("cl_code", clCode);
            long count = masterDaoHelper.selectOne(sql, dataRow).getLong("count");

            DataRow insertParams = DataRowImpl.create();
            insertParams.setObject("org_code", orgCode);
            insertParams.setObject("cl_code", clCode);
            insertParams.setObject("seq", count + 1);
            // mgType 1 puts the new code in lpn. Other types repeat the source lpn, so their rows
            // differ only by seq.
            if (mgType == 1) {
                insertParams.setObject("lpn", newLpn);
            } else {
                insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(lpnRow, "lpn", null));
            }
            insertParams.setObject("ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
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
            insertParams.setObject("lpn_qty", BigDecimal.ZERO);
            insertParams.setObject("lpn_rs", 2);
            insertParams.setObject("scrap_qty", lpnQty);
            insertParams.setObject("sng_qty", BigDecimal.ZERO);
            insertParams.setObject("tspl_pack_cnt", DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
            insertParams.setObject("tspl_qty", DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
            insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
            insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
            insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
            insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
            insertParams.setObject("src_seq", lpnRow.getInt("seq"));
            insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
            insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
            insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));

            masterDaoHelper.insertTable("qc_cl_lpn", insertParams);

            // Both lauType 12 and 7 record scrap_type for the new row when it was given.
            if ((lauType == 12 || lauType == 7) && params.existsAndNotEmpty("scrap_type")) {
                insertParams.setInt("scrap_type", params.getInt("scrap_type"));
                masterDaoHelper.insertTable("qc_cl_lpn_mas", insertParams);
            }
        }

        // The new code is marked used only while it is still 'n'. An lpn_type 2 code also gets its
        // pack relation written to bs_lpn_tree.
        if (null != regRow && Objects.equals(regRow.getString("is_lpn_used"), "n")) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_lpn", newLpn);
            updateParams.setObject("old_is_lpn_used", "n");
            updateParams.setObject("is_lpn_used", "y");
            masterDaoHelper.updateTable("bs_lpn_reg", updateParams);
            if (regRow.getInt("lpn_type") == 2) {
                DataRow lpnTreeParams = DataRowImpl.create();
                lpnTreeParams.setString("org_code",orgCode);
                lpnTreeParams.setString("ext_lpn",newLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
            }
        }
        // 源物料为MSD时处理其库存LPN
        if (null != lpnStockRow && Objects.equals("y",bsMtrlOld.getString("is_msd"))) {
            DataRow msdParams=DataRowImpl.create();
            msdParams.setString("org_code",lpnStockRow.getString("org_code"));
            msdParams.setString("lpn_id",lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(msdParams);
            wmsMsdManageService.disposePackOrThc(msdParams);
        }
        // The log row is the registration when one was found. Otherwise it is a row holding just
        // the new lpn (mgType 1) or lotno (mgType 3), or an empty row.
        DataRow newLpnRow = regRow;
        if (null == newLpnRow) {
            newLpnRow = lotnoRegRow;
        }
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
        // The split log is written before the save hook, so a hook failure rolls the log back as
        // well.
        qcsClLpnCreatedBsLogBySplit(clRow, lpnRow, newLpnRow, lpnQty);
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcNgLpnSplitSaveForApi(inParams));
        String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_mtrl_sku_hd.sku_name from qc_cl_lpn \n" +
                "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code " +
                "and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n" +
                "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                "where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";

        // lauType 2 and 3 also return supplier data, joined through bs_lpn_stock on lpn_id equal
        // to the row's ext_seq.
        if (Arrays.asList(3, 2).contains(lauType)) {
            sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_sup.sup_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name from qc_cl_lpn  \n" +
                    "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq  \n" +
                    "left join bs_lpn_stock on bs_lpn_stock.lpn_id = qc_cl_lpn.ext_seq  \n" +
                    "left join bs_sup on bs_lpn_stock.sup_code = bs_sup.sup_code  \n" +
                    "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                    "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                    "where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code \n" ;
        }
        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        DataTable lpns = masterDaoHelper.select(sql, dataRow);
        result.setObject("lpns", lpns);
        return result;
    }

}
