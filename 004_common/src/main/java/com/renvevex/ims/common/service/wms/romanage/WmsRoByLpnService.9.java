package com.renvevex.ims.common.service.wms.romanage;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Returns material by LPN scan, writing the LPN, box, code map and lot registry rows for a return
 * order.
 */
public class WmsRoByLpnService extends BaseService {


    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    private DataRowImpl addWmsStoreCfmHdOne(DataRow params, DataRow firstWmsRoMtrlDtRow) {
        // 取扫码质检单号
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "WMS_SCFM_CODE");
        String newScfmCode = bsService.createCode(codeParams);
        // 插入扫码质检单头
        DataRowImpl insertScfmRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, insertScfmRow, "org_code", "mtrl_code", "ro_code");
        insertScfmRow.setString("scfm_code", newScfmCode);
        // The whole LPN quantity is booked as good, and bad_qty is zero.
        insertScfmRow.setNumeric("m_qty", params.getNumeric("lpn_qty"));
        insertScfmRow.setNumeric("good_qty", params.getNumeric("lpn_qty"));
        insertScfmRow.setString("is_sts", "n");
        insertScfmRow.setString("is_qc_scfm", "y");
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
        insertScfmRow.setString("is_urgent", firstWmsRoMtrlDtRow.getString("is_urgent"));
        insertScfmRow.setInt("scfm_type", 1);
        // rosrc_type 4 on the header gives scfm_type 2, and every other value gives 1. params must
        // carry "wms_ro_hd".
        if (4 == wmsRoHdDto.getInt("rosrc_type")) {
            insertScfmRow.setInt("scfm_type", 2);
        }
        insertScfmRow.setObject("scfm_class", 1);
        insertScfmRow.setObject("bad_qty", BigDecimal.ZERO);
        insertScfmRow.setObject("is_scfm", "n");
        masterDaoHelper.insertTable("wms_store_cfm_hd", insertScfmRow);
        return insertScfmRow;
    }

    /**
     * 按条码扫射退货
     *
     * @param params
     */
    private void saveByScanLpn(DataRow params) {
        // The box row is written before the LPN row, and the tree relation last.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        // 添加到退货装箱表
        addWmsRoBoxDtOne(params, extLpn, extLpn);
        // 添加到退货LPN表和更新其他表
        addWmsRoLpnDtOneAndOther(params);
        // 添加LPN关系，若非空，则将外部LPN作为LPN码添加到LPN关系树表
        addBsLpnTreeListByLpn(params);
    }

    /**
     * 若非空，则将外部LPN作为LPN码添加到LPN关系树表。
     *
     * @param params
     */
    public void addBsLpnTreeListByLpn(DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        // A blank ext_lpn adds nothing to the LPN tree.
        if (StringUtils.isBlank(extLpn)) {
            return;
        }
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("org_code", params.getString("org_code"));
        treeParams.setString("ext_lpn", extLpn);
        bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
    }

    /**
     * 扫码退货添加到LPN档
     * 更新料品档、批次注册表（is_lpn_used='y'）及条码映射
     *
     * @param params
     */
    private void addWmsRoLpnDtOneAndOther(DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // 读退货料品
        DataTable mtrlDtTable = new DataTable();
        String mtrlDtPoCodeOne = "";
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code", "mtrl_code");
        if (params.existsAndNotEmpty("point_seq")) {
            // 指定行
            selParams.setLong("seq", params.getLong("point_seq"));
            // With a given row, that row's po_code is used directly.
            DataRow mtrlDtRow = checkHelper.checkData("wms_ro_mtrl_dt", selParams, 1L);

            mtrlDtPoCodeOne = mtrlDtRow.getString("po_code");
            mtrlDtTable.add((DataRowImpl) mtrlDtRow);
        } else {
            // 获取该料品的全部行
            String sql = "select global_id ,org_code ,ro_code ,seq ,mtrl_code ,store_code \n" +
                    ",po_code ,sku_code ,m_qty ,g_qty ,ac_qty ,mtrl_ro_stat ,smqc_qty ,smqc_stat \n" +
                    ",is_urgent ,inspect_loc_code ,scfm_qty ,g_scfm_qty ,smqc_ok_qty ,smqc_ng_qty \n" +
                    ",cl_code ,srqc_by ,srqc_date ,ref_mn_code ,third_rwn ,mo_code \n" +
                    "from wms_ro_mtrl_dt \n" +
                    "where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code \n" +
                    "order by seq";
            mtrlDtTable = masterDaoHelper.select(sql, selParams);
            // po_code is taken only when all non-empty po_codes on the item rows agree. For
            // example, PO1, PO1 and blank gives PO1, while PO1 and PO2 gives blank, so no po_code
            // is filled in later.
            List<String> poCodes = mtrlDtTable.stream().filter(row -> row.existsAndNotEmpty("po_code"))
                    .map(row -> row.getString("po_code")).distinct().collect(Collectors.toList());
            if (poCodes.size() == 1) {
                mtrlDtPoCodeOne = poCodes.get(0);
            }
        }
        // 读退货LPN档的子序号
        String sql = "select max(sub_seq) sub_seq from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
        // sub_seq is numbered per org, return order and item, not per item row. For example,
        // existing 1, 2 and 3 give 4, and a return with no row gives 1.
        DataRow subSeqRow = masterDaoHelper.selectOne(sql, selParams);
        long maxSubSeq = 0L;
        if (subSeqRow != null) {
            maxSubSeq = subSeqRow.getLong("sub_seq");
        }
        maxSubSeq += 1; // 最大序号+1

        DataRow insertLpnDtRow = DataRowImpl.create();
        DataRow insertMasLpnDtRow = DataRowImpl.create();
        String lpnQrcode = "";
        if (params.existsAndNotEmpty("lpn_qrcode")) {
            lpnQrcode = params.getString("lpn_qrcode");
        }
        setWmsRoLpnDtRow(params, extLpn, lpn, params.getNumeric("lpn_qty"), lpnQrcode, mtrlDtPoCodeOne, maxSubSeq, mtrlDtTable, insertLpnDtRow, insertMasLpnDtRow);

        List<DataRow> insertLpnDts = new ArrayList<>();
        List<DataRow> insertBsCodeMaps = new ArrayList<>();
        List<DataRow> insertMasLpnDts = new ArrayList<>();
        insertLpnDts.add(insertLpnDtRow);
        // This must use the same condition as the block in setWmsRoLpnDtRow that fills
        // insertMasLpnDtRow.
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno") || params.existsAndNotEmpty("cast_no") || params.existsAndNotEmpty("frgd_lotno")) {
            insertMasLpnDts.add(insertMasLpnDtRow);
        }
        // A code map is written only when the LPN is non-blank and differs from both du_code and
        // ext_lpn. When du_code is blank, the LPN is used as du_code. An existing mapping, found
        // when checkData returns non-null, is not inserted again.
        if (!StringUtils.equals(insertLpnDtRow.getString("du_code"), insertLpnDtRow.getString("lpn"))
                && insertLpnDtRow.existsAndNotEmpty("lpn")
                && !StringUtils.equals(insertLpnDtRow.getString("lpn"), getStringOrDefaultBlank(insertLpnDtRow, "ext_lpn"))) {
            DataRow insertBsCodeMapRow = DataRowImpl.create();
            insertBsCodeMapRow.setString("du_code", insertLpnDtRow.existsAndNotEmpty("du_code") ? insertLpnDtRow.getString("du_code") : insertLpnDtRow.getString("lpn"));
            insertBsCodeMapRow.setString("si_doc", insertLpnDtRow.getString("lpn"));
            insertBsCodeMapRow.setInt("du_class", 1);
            DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", insertBsCodeMapRow, 0L);
            if (bsCodeMapRow == null) {
                insertBsCodeMaps.add(insertBsCodeMapRow);
            }
        }
        // 标记LPN已使用
        updateBsLpnRegAttrIsLpnUsedTrue(lpn);
        // 更新料品档
        updateWmsRoMtrlDtOne(insertLpnDtRow, mtrlDtTable, params);
        // 非供应商/第三方来源且未更新已有LPN时写入wms_ro_lpn_dt
        if (!isSrcSup(params) && !isSrcThird(params) && "n".equals(DataRowUtils.getStringOrDef(params, "is_update_lpn_dt", "n"))) {
            masterDaoHelper.insertTable("wms_ro_lpn_dt", insertLpnDts);
            updateBsLotnoRegDataTable(insertLpnDts);
        }
        if (!insertMasLpnDts.isEmpty()) {
            // 添加到wms_ro_lpn_dt_mas
            masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", insertMasLpnDts);
        }
        if (!insertBsCodeMaps.isEmpty()) {
            // 添加条码映射
            masterDaoHelper.insertTable("bs_code_map", insertBsCodeMaps);
        }
        // 更新料品档
        updateWmsRoMtrlDtDataTable(mtrlDtTable);
        // This is exposed to the caller. In the update path it holds the existing row instead of a
        // new one.
        params.setObject("insert_wms_ro_lpn_dt", insertLpnDts);
    }


    /**
     * 将批次注册表中对应批次标记为已被LPN使用
     *
     * @param insertLpnDtRow 退货LPN表信息
     */
    @MasterTransactional
    public void updateBsLotnoRegDataTable(DataRow insertLpnDtRow) {
        // Wraps a single row so that the list version handles it.
        List<DataRow> insertLpnDts = new ArrayList<>();
        insertLpnDts.add(insertLpnDtRow);
        updateBsLotnoRegDataTable(insertLpnDts);
    }

    /**
     * 将批次注册表中对应批次标记为已被LPN使用
     *
     * @param insertLpnDts 退货LPN表信息
     */
    @MasterTransactional
    public void updateBsLotnoRegDataTable(List<DataRow> insertLpnDts) {
        DataRow existsRow = DataRowImpl.create();
        for (DataRow insertLpnDt : insertLpnDts) {
            if (insertLpnDt.existsAndNotEmpty("lotno")) {
                String key = BsUtils.getKey(insertLpnDt, "org_code", "mtrl_code", "lotno");
                // The key is org + item + lot, so each lot is queried and updated at most once per
                // call, even when several LPNs share it.
                if (existsRow.notExists(key)) {
                    existsRow.setString(key, "y");
                    // Only lots not yet marked as used are selected, so a lot that is already
                    // marked is left untouched.
                    String sql = "select lotno_reg_id,is_lpn_used,used_by from bs_lotno_reg where org_code=:org_code and mtrl_code=:mtrl_code and lotno=:lotno and is_lpn_used='n'";
                    DataRow oneRow = masterDaoHelper.selectOne(sql, insertLpnDt);
                    if (oneRow != null) {
                        DataRow updRow = DataRowImpl.create();
                        updRow.setString("is_lpn_used", "y");
                        updRow.setString("used_by", requestHelper.getUser().getUserCode());
                        updRow.setDate("used_date", masterDaoHelper.getServerDateTime());
                        // The old_* fields carry the registry id and the values just read, so
                        // updateTable can match on them.
                        updRow.setObject("old_lotno_reg_id", oneRow.getObject("lotno_reg_id"));
                        updRow.setObject("old_is_lpn_used", oneRow.getObject("is_lpn_used"));
                        updRow.setObject("old_used_by", oneRow.getObject("used_by"));

                        masterDaoHelper.updateTable("bs_lotno_reg", updRow);
                    }
                }
            }
        }
    }

    /**
     * 设置退货LPN维护的数据行
     *
     * @param params          退货参数信息
     * @param extLpn          外部LPN
     * @param thisLpn         内部LPN
     * @param lpnQty          此LPN装载的数量
     * @param thisLpnQrcode   此LPN二维码
     * @param thisPoCode      采购单号（行中无po_code时填入）
     * @param maxSubSeq       已有子序号最大值+1
     * @param mtrlDtTable     退货料品档（按sku_code匹配，否则取第一行）
     * @param insertLpnDtRow  维护退货LPN档
     * @param insertMasLpnDtRow  维护退货LPN批次档(根据需要处理)
     */
    private void setWmsRoLpnDtRow(DataRow params, String extLpn, String thisLpn, BigDecimal lpnQty, String thisLpnQrcode,
                                  String thisPoCode, long maxSubSeq, DataTable mtrlDtTable, DataRow insertLpnDtRow,
                                  DataRow insertMasLpnDtRow) {
        String userCode = requestHelper.getUser().getUserCode();
        // One server timestamp is shared, so ro_date and the mf_date default are identical.
        Date curDate = masterDaoHelper.getServerDateTime();

        // 来源类型为2或3、有LPN且物料管理类型为1时，按已有LPN更新
        boolean isRoSrcTypeSupOrThird = Arrays.asList(2, 3).contains(DataRowUtils.getIntOrDef(params, "rosrc_type", 1));
        DataRow checkDtParams = DataRowImpl.create();
        checkDtParams.setString("org_code", DataRowUtils.getStringOrDef(params, "org_code", "-"));
        checkDtParams.setString("ro_code", DataRowUtils.getStringOrDef(params, "ro_code", "-"));
        checkDtParams.setString("lpn", thisLpn);
        if (isRoSrcTypeSupOrThird) {
            isRoSrcTypeSupOrThird = checkDtParams.existsAndNotEmpty("lpn");
            if (isRoSrcTypeSupOrThird && params.existsAndNotEmpty("mtrl_code")) {
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
                if (1 != bsMtrlRow.getInt("mg_type")) {
                    isRoSrcTypeSupOrThird = false;
                }
            } else {
                isRoSrcTypeSupOrThird = false;
            }
        }
        // Reset before the lookup so that a "y" left in params by an earlier call cannot suppress
        // the insert for this LPN.
        params.setString("is_update_lpn_dt", "n");
        if (this.isSrcSup(params) || isSrcThird(params) || isRoSrcTypeSupOrThird) {
            DataRow dbWmsRoLpnDtRow = null;
            String sql = "select * from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and lpn=:lpn";
            // For third-party sources with both seq and sub_seq given, the row is located by its
            // own key instead of by LPN.
            if (this.isSrcThird(params) && params.existsAndNotNull("seq") && params.existsAndNotNull("sub_seq")) {
                dbWmsRoLpnDtRow = checkHelper.checkData("wms_ro_lpn_dt", params, 1L);
            } else if (checkDtParams.existsAndNotEmpty("lpn")) {
                dbWmsRoLpnDtRow = masterDaoHelper.selectOne(sql, checkDtParams);
            }
            if (dbWmsRoLpnDtRow != null) {
                // 已有LPN则变更LPN档内容
                params.setString("is_update_lpn_dt", "y");
                DataRow updateLpnDtRow = DataRowImpl.create();
                updateLpnDtRow.setObject("ro_user", userCode);
                updateLpnDtRow.setObject("ro_date", curDate);
                // 更新wms_ro_lpn_dt为外LPN参数
                updateLpnDtRow.setObject("ext_lpn", params.existsAndNotEmpty("ext_lpn") ? params.getString("ext_lpn") : null);
                // 扫描方式
                if (params.existsAndNotNull("menu_scan_model")) {
                    updateLpnDtRow.setObject("scan_mode", params.getObject("menu_scan_model"));
                } else {
                    updateLpnDtRow.setObject("scan_mode", 2);
                }
                // 设置单据中LPN状态
                setRoLpnStat(params, updateLpnDtRow);
                // 历史数据
                updateLpnDtRow.setObject("old_scan_mode", 1);
                updateLpnDtRow.setObject("old_ro_lpn_stat", dbWmsRoLpnDtRow.getObject("ro_lpn_stat"));
                updateLpnDtRow.setObject("old_ro_code", dbWmsRoLpnDtRow.getObject("ro_code"));
                updateLpnDtRow.setObject("old_org_code", dbWmsRoLpnDtRow.getObject("org_code"));
                updateLpnDtRow.setObject("old_seq", dbWmsRoLpnDtRow.getObject("seq"));
                updateLpnDtRow.setObject("old_sub_seq", dbWmsRoLpnDtRow.getObject("sub_seq"));
                updateLpnDtRow.setObject("old_ext_lpn", dbWmsRoLpnDtRow.getObject("ext_lpn"));
                updateLpnDtRow.setObject("old_ro_user", null);
                updateLpnDtRow.setObject("old_ro_date", null);
                // sku_code and rma_code are overwritten only when supplied and different, and the
                // previous value is kept in the old_ field.
                if (params.existsAndNotEmpty("sku_code")
                        && !params.getString("sku_code").equals(dbWmsRoLpnDtRow.getString("sku_code"))) {
                    updateLpnDtRow.setObject("sku_code", params.getString("sku_code"));
                    updateLpnDtRow.setObject("old_sku_code", dbWmsRoLpnDtRow.getObject("sku_code"));
                }
                if (params.existsAndNotEmpty("rma_code")
                        && !params.getString("rma_code").equals(dbWmsRoLpnDtRow.getString("rma_code"))) {
                    updateLpnDtRow.setObject("rma_code", params.getString("rma_code"));
                    updateLpnDtRow.setObject("old_rma_code", dbWmsRoLpnDtRow.getObject("rma_code"));
                }
                //更新退货LPN档
                masterDaoHelper.updateTable("wms_ro_lpn_dt", updateLpnDtRow);
                //如果退货LPN有物料批次编号，则更新物料批次注册表的使用LPN标志
                updateBsLotnoRegDataTable(dbWmsRoLpnDtRow);

                // 判断是否需要删除
                if (dbWmsRoLpnDtRow.existsAndNotEmpty("ext_lpn")) {
                    DataRow selParams = DataRowImpl.create();
                    BsUtils.copyNotBlankValue(dbWmsRoLpnDtRow, selParams, "ro_code", "org_code", "ext_lpn");
                    sql = "select 1 from wms_ro_box_dt where ro_code=:ro_code and org_code=:org_code and lpn=:ext_lpn";
                    if (masterDaoHelper.hasData(sql, selParams)) {
                        sql = "select 1 from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and ext_lpn=:ext_lpn";
                        if (!masterDaoHelper.hasData(sql, selParams)) {
                            DataRow deleteBoxRow = DataRowImpl.create();
                            deleteBoxRow.setObject("old_lpn", dbWmsRoLpnDtRow.getObject("ext_lpn"));
                            deleteBoxRow.setObject("old_org_code", dbWmsRoLpnDtRow.getObject("org_code"));
                            deleteBoxRow.setObject("old_ro_code", dbWmsRoLpnDtRow.getObject("ro_code"));
                            masterDaoHelper.deleteTable("wms_ro_box_dt", deleteBoxRow);
                        }
                    }
                }
                // The caller receives the row as it was read before the update, so values written
                // above, such as the new ext_lpn, are not reflected in it.
                insertLpnDtRow.addAll(dbWmsRoLpnDtRow);
                return;
            }
        }
        if (StringUtils.isNotBlank(extLpn)) {
            insertLpnDtRow.setString("ext_lpn", extLpn);
        }
        // These are set even when blank, because copyNotBlankValue below skips blank values.
        insertLpnDtRow.setString("org_code", params.getString("org_code"));
        insertLpnDtRow.setString("ro_code", params.getString("ro_code"));

        BsUtils.copyNotBlankValue(params, insertLpnDtRow, "org_code", "ro_code", "mtrl_code", "po_code",
                "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "cust_code", "cust_mtrl_code",
                "sup_code", "sup_mtrl_code", "sku_code", "rma_code", "country_code");

        insertLpnDtRow.setObject("sub_seq", maxSubSeq);
        DataRow minMtrlDtRow = null;
        // An item row with the same sku_code is preferred. Otherwise the first row is used, which
        // has the lowest seq because of the order by seq. mtrlDtTable must hold at least one row
        // here.
        if (params.existsAndNotEmpty("sku_code")) {
            minMtrlDtRow = mtrlDtTable.stream().filter(row -> params.getString("sku_code").equals(row.getString("sku_code"))).findAny().orElse(null);
        }
        if (minMtrlDtRow == null) {
            minMtrlDtRow = mtrlDtTable.get(0);// 取退货料品序号最小的行
        }
        if (params.existsAndNotEmpty("heat_code")
                || params.existsAndNotEmpty("heat_lotno") || params.existsAndNotEmpty("cast_no") || params.existsAndNotEmpty("frgd_lotno")) {
            insertMasLpnDtRow.setString("org_code", params.getString("org_code"));
            insertMasLpnDtRow.setString("ro_code", params.getString("ro_code"));
            BsUtils.copyNotBlankValue(params, insertMasLpnDtRow, "org_code", "ro_code",
                    "heat_code", "heat_lotno", "cast_no", "frgd_lotno");
            insertMasLpnDtRow.setObject("sub_seq", maxSubSeq);
            insertMasLpnDtRow.setObject("seq", minMtrlDtRow.getObject("seq"));
        }
        insertLpnDtRow.setObject("seq", minMtrlDtRow.getObject("seq"));
        // 设置单据中LPN状态
        setRoLpnStat(params, insertLpnDtRow);
        // scan_mode is 2 for a scanned LPN and 4 when neither an internal nor an external LPN is
        // supplied.
        insertLpnDtRow.setInt("scan_mode", 2);
        if (StringUtils.isBlank(thisLpn) && StringUtils.isBlank(extLpn)) {
            insertLpnDtRow.setInt("scan_mode", 4);
        }
        insertLpnDtRow.setString("ro_user", userCode);
        insertLpnDtRow.setDate("ro_date", curDate);
        insertLpnDtRow.setString("lpn", thisLpn);
        insertLpnDtRow.setNumeric("lpn_qty", lpnQty);
        insertLpnDtRow.setString("du_code", thisLpnQrcode);
        // lotno and erp_lotno fill each other when only one is given. When both are given, both
        // are kept.
        if (insertLpnDtRow.existsAndNotEmpty("lotno")
                && insertLpnDtRow.notExistsOrIsEmpty("erp_lotno")) {
            insertLpnDtRow.setString("erp_lotno", insertLpnDtRow.getString("lotno"));
        }
        if (insertLpnDtRow.existsAndNotEmpty("erp_lotno")
                && insertLpnDtRow.notExistsOrIsEmpty("lotno")) {
            insertLpnDtRow.setString("lotno", insertLpnDtRow.getString("erp_lotno"));
        }
        // exists, not existsAndNotEmpty, is used here, so an empty sn_qrcode key still triggers
        // the print-template lookup.
        if (params.notExistsOrIsEmpty("rma_code") && params.exists("sn_qrcode")) {
            String bsp003 = wmsStrategyService.getBsPrmProductLpnPrintTemplateStrategy(params, null);
            if (StringUtils.isNotBlank(bsp003)) {
                insertLpnDtRow.setString("prt_md_code", bsp003);
            }
        }
        // 采购单号
        if (StringUtils.isNotBlank(thisPoCode) && insertLpnDtRow.notExistsOrIsEmpty("po_code")) {
            insertLpnDtRow.setString("po_code", thisPoCode);
        }
        // A missing mf_date defaults to the scan time.
        if (insertLpnDtRow.notExistsOrIsNull("mf_date")) {
            insertLpnDtRow.setDate("mf_date", curDate);
        }
        // This is done last so that LPN falls back to ext_lpn only when no internal LPN was given.
        // du_code keeps the QR code set above.
        if (insertLpnDtRow.existsAndNotEmpty("ext_lpn")
                && insertLpnDtRow.notExistsOrIsEmpty("lpn")) {
            insertLpnDtRow.setString("lpn", insertLpnDtRow.getString("ext_lpn"));
        }
    }


}
