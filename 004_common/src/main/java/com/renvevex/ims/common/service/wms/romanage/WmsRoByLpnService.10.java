package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;
    @Autowired
    private WmsRoCheckService wmsRoCheckService;

    /**
     * Status starts at 1 and becomes 3 under process strategy 2. The strategy is taken from params
     * when ro_type_code is given, otherwise from the wms_ro_hd row.
     */
    private void setRoLpnStat(final DataRow params, final DataRow lpnDtRow) {
        lpnDtRow.setInt("ro_lpn_stat", 1);
        int ro0002;
        if (params.existsAndNotEmpty("ro_type_code")) {
            ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        } else {
            DataRow roHdRow = checkHelper.checkData("wms_ro_hd", params, 1L);
            ro0002 = wmsStrategyService.getRoProcessStrategy(roHdRow, null, null);
        }
        if (2 == ro0002) {
            lpnDtRow.setObject("ro_lpn_stat", 3);
        }
    }
    /**
     * Boxes are registered before the SN rows, and the LPN tree is updated last.
     */
    private void saveByScanSn(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        // The outer box uses its own code as du_code. The inner LPN box uses lpn_qrcode when
        // present.
        addWmsRoBoxDtOne(params, extLpn, extLpn);
        addWmsRoBoxDtOne(params, lpn, (params.exists("lpn_qrcode") ? params.getString("lpn_qrcode") : null));
        addWmsRoLpnDtListAndOther(params);
        addBsLpnTreeListBySn(params);
    }
    private void addBsLpnTreeListBySn(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        if (StringUtils.isBlank(extLpn) && StringUtils.isBlank(lpn)) {
            return;
        }

        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("org_code", params.getString("org_code"));
        // With both codes the inner lpn is related to ext_lpn. With only one, that code is passed
        // as ext_lpn.
        if (StringUtils.isNotBlank(extLpn) && StringUtils.isNotBlank(lpn)) {
            treeParams.setString("lpn", lpn);
            treeParams.setString("ext_lpn", extLpn);
        } else if (StringUtils.isBlank(extLpn) && StringUtils.isNotBlank(lpn)) {
            treeParams.setString("ext_lpn", lpn);
        } else if (StringUtils.isNotBlank(extLpn) && StringUtils.isBlank(lpn)) {
            treeParams.setString("ext_lpn", extLpn);
        }
        bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
    }
    private void addWmsRoLpnDtListAndOther(final DataRow params) {
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        List<String> snList = (List<String>)params.getObject("sn_list", List.class);
        List<String> snQrcodeList = (List<String>)params.getObject("sn_qrcode_list", List.class);

        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code", "mtrl_code");
        String sql = "select global_id ,org_code ,ro_code ,seq ,mtrl_code ,store_code \n" + 
        		",po_code ,sku_code ,m_qty ,g_qty ,ac_qty ,mtrl_ro_stat ,smqc_qty ,smqc_stat \n" + 
        		",is_urgent ,inspect_loc_code ,scfm_qty ,g_scfm_qty ,smqc_ok_qty ,smqc_ng_qty \n" + 
        		",cl_code ,srqc_by ,srqc_date ,ref_mn_code ,third_rwn ,mo_code \n" + 
        		"from wms_ro_mtrl_dt \n" + 
        		"where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code \n" +
        		"order by seq";
        DataTable mtrlDtTable =  masterDaoHelper.select(sql, selParams);
        String mtrlDtPoCodeOne = "";
        // A PO code is passed on only when all material rows share exactly one. Otherwise it stays
        // empty.
        List<String> poCodes = mtrlDtTable.stream().filter(row3 -> row3.existsAndNotEmpty("po_code")).map(row3->row3.getString("po_code")).distinct().collect(Collectors.toList());
        if (poCodes.size() == 1) {
            mtrlDtPoCodeOne = poCodes.get(0);
        }
        sql = "select max(sub_seq) sub_seq from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
        DataRow subSeqRow = masterDaoHelper.selectOne(sql, selParams);
        long maxSubSeq = 0;
        if (subSeqRow != null) {
            maxSubSeq = subSeqRow.getLong("sub_seq");
        }

        DataRow snQtyRow = DataRowImpl.create();
        if (params.existsAndNotNull("sn_qty_row")) {
            snQtyRow = params.getObject("sn_qty_row", DataRow.class);
        }

        List<DataRow> insertLpnDts = new ArrayList<>();
        List<DataRow> insertBsCodeMaps = new ArrayList<>();
        List<DataRow> insertMasLpnDts = new ArrayList<>();
        int index = 0;
        for (String sn : snList) {
            DataRow insertLpnDtRow = DataRowImpl.create();
            DataRow insertMasLpnDtRow = DataRowImpl.create();
            String thisExtLpn = "";
            if (StringUtils.isNotBlank(extLpn)) {
                thisExtLpn = extLpn;
            }
            // When both are given, lpn overrides ext_lpn as the LPN of each SN row.
            if (StringUtils.isNotBlank(lpn)) {
                thisExtLpn = lpn;
            }
            // Sub sequences continue after the stored maximum, or 0 if none is returned. Example:
            // max 3 and two SNs give 4 and 5.
            maxSubSeq++;
            // Per-SN quantity comes from sn_qty_row keyed by the SN itself, defaulting to 1.
            BigDecimal snQty = DataRowUtils.getNumericOrDef(snQtyRow, sn, BigDecimal.ONE);
            setWmsRoLpnDtRow(params, thisExtLpn, sn, snQty, snQrcodeList.get(index), mtrlDtPoCodeOne, maxSubSeq, mtrlDtTable, insertLpnDtRow, insertMasLpnDtRow);

            insertLpnDts.add(insertLpnDtRow);
            // The extra attribute row is kept only when at least one heat, cast or forging
            // attribute is given.
            if (params.existsAndNotEmpty("heat_code")
                    || params.existsAndNotEmpty("heat_lotno")
                    || params.existsAndNotEmpty("cast_no")
                    || params.existsAndNotEmpty("frgd_lotno")) {
                insertMasLpnDts.add(insertMasLpnDtRow);
            }

            index++;
            if (!insertLpnDtRow.getString("du_code").equals(insertLpnDtRow.getString("lpn"))) {
                // map the document code to the LPN when they differ
                DataRow insertBsCodeMapRow = DataRowImpl.create();
                insertBsCodeMapRow.setString("du_code",(insertLpnDtRow.existsAndNotEmpty("du_code")?insertLpnDtRow.getString("du_code") : insertLpnDtRow.getString("lpn")));
                insertBsCodeMapRow.setString("si_doc", insertLpnDtRow.getString("lpn"));
                insertBsCodeMapRow.setInt("du_class", 1);
                // Existing mappings are not inserted again.
                DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", insertBsCodeMapRow, 0L);
                if(bsCodeMapRow==null)
                	  insertBsCodeMaps.add(insertBsCodeMapRow);
             
            }

            updateBsLpnRegAttrIsLpnUsedTrue(sn);
            updateWmsRoMtrlDtOne(insertLpnDtRow, mtrlDtTable, params);
        }
        // Rows are batched and inserted after the loop, followed by lot registration and material
        // detail updates.
        masterDaoHelper.insertTable("wms_ro_lpn_dt", insertLpnDts);
        updateBsLotnoRegDataTable(insertLpnDts);
        if (!insertMasLpnDts.isEmpty()) {
            masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", insertMasLpnDts);
        }
        if (!insertBsCodeMaps.isEmpty()) {
            masterDaoHelper.insertTable("bs_code_map", insertBsCodeMaps);
        }
        updateWmsRoMtrlDtDataTable(mtrlDtTable);
        params.setObject("insert_wms_ro_lpn_dt", insertLpnDts);
        // Defaults to the number of SNs, not the sum of their per-SN quantities.
        if (params.notExists("lpn_qty")) {
            params.setNumeric("lpn_qty", new BigDecimal(snList.size()));
        }
    }
    /**
     * Writes back only rows given old_ac_qty during allocation. The old_ org_code, ro_code and seq
     * fields carry the row's key next to the new values.
     */
    private void updateWmsRoMtrlDtDataTable(final DataTable mtrlDtTable) {
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            if (row.exists("old_ac_qty")) {
                DataRow updateWmsRoMtrlDtRow = DataRowImpl.create();
                updateWmsRoMtrlDtRow.setNumeric("ac_qty", row.getNumeric("ac_qty"));
                updateWmsRoMtrlDtRow.setObject("old_ac_qty", row.getObject("old_ac_qty"));
                if (row.exists("old_mtrl_ro_stat")) {
                    updateWmsRoMtrlDtRow.setInt("mtrl_ro_stat", row.getInt("mtrl_ro_stat"));
                    updateWmsRoMtrlDtRow.setObject("old_mtrl_ro_stat", row.getObject("old_mtrl_ro_stat"));
                }
                updateWmsRoMtrlDtRow.setObject("old_org_code", row.getObject("org_code"));
                updateWmsRoMtrlDtRow.setObject("old_ro_code", row.getObject("ro_code"));
                updateWmsRoMtrlDtRow.setObject("old_seq", row.getObject("seq"));
                masterDaoHelper.updateTable("wms_ro_mtrl_dt", updateWmsRoMtrlDtRow);
            }
        }
    }
    /**
     * Spreads one LPN row's lpn_qty over the material rows in seq order. Under strategy 1 a row's
     * open qty is m_qty + g_qty - ac_qty, otherwise smqc_ok_qty - ac_qty. Example: open quantities
     * 4 and 5 with lpnQty 7 give row one ac_qty +4 and stat 2, then row two ac_qty +3. Any
     * leftover throws wms.msg.0195. Changes stay in mtrlDtTable until updateWmsRoMtrlDtDataTable
     * writes them.
     */
    private void updateWmsRoMtrlDtOne(final DataRow lpnDtRow, final DataTable mtrlDtTable, DataRow params) {
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        BigDecimal lpnQty = lpnDtRow.getNumeric("lpn_qty");
        DataRow minMtrlDtRow = null;
        if (lpnDtRow.existsAndNotEmpty("sku_code")) {
        	minMtrlDtRow = mtrlDtTable.stream().filter(row4 -> row4.getString("sku_code").equals(lpnDtRow.getString("sku_code"))).findAny().orElse(null);
        }
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // When the material uses SKU, rows with a SKU must match the request's sku_code. Rows
            // without one are skipped only if some row matches the LPN row's SKU.
            if (isMtrlUseSku(params)) {
                if (row.existsAndNotEmpty("sku_code")) {
                    if (!row.getString("sku_code").equals(params.getString("sku_code"))) {
                        continue;
                    }
                } else if (minMtrlDtRow != null) {
                    continue;
                }
            }

            BigDecimal upMqty = row.getNumeric("m_qty");
            BigDecimal upGqty = row.getNumeric("g_qty");
            BigDecimal upAcQty = row.getNumeric("ac_qty");
            BigDecimal smqcOkQty = row.getNumeric("smqc_ok_qty");
            BigDecimal subtract = BigDecimal.ZERO;
            if (1 == ro0002) {
                subtract = upMqty.add(upGqty).subtract(upAcQty);
            } else {
                subtract = smqcOkQty.subtract(upAcQty);
            }
            // Checked before the open qty so that allocation stops as soon as the quantity is used
            // up.
            if (lpnQty.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }

            if (subtract.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Set only on first touch, so over several SNs in one call old_ac_qty keeps the value
            // read from the database.
            if (row.notExists("old_ac_qty")) {
                row.setObject("old_ac_qty", upAcQty);
            }

            // A row whose open qty is fully covered is marked stat 2. A partial fill leaves
            // mtrl_ro_stat unchanged.
            if (lpnQty.compareTo(subtract) >= 0) {
                row.setObject("old_mtrl_ro_stat", 1);
                row.setNumeric("ac_qty", upAcQty.add(subtract));
                row.setInt("mtrl_ro_stat", 2);
                lpnQty = lpnQty.subtract(subtract);
            } else {
                row.setNumeric("ac_qty", upAcQty.add(lpnQty));
                lpnQty = BigDecimal.ZERO;
            }
        }

        if (lpnQty.compareTo(BigDecimal.ZERO) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0195", lpnDtRow.getString("lpn"), lpnQty));
        }
    }
    /**
     * 添加退货入库装箱明细
     * @param params
     * @param extLpn 外部lpn
     * @param duCode 单据编码
     */
    public void addWmsRoBoxDtOne(final DataRow params, final String extLpn, String duCode) {
        if (StringUtils.isBlank(extLpn)) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code");
        selParams.setString("lpn", extLpn);
        String sql = "select 1 from wms_ro_box_dt where org_code =:org_code and lpn =:lpn and ro_code =:ro_code ";
        // One box row per org, receipt and LPN, so repeated scans add nothing.
        if (masterDaoHelper.hasData(sql, selParams)) {
            return;
        }

        DataRow insertRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(selParams, insertRow, "org_code", "ro_code", "lpn");
        insertRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
        insertRow.setInt("lpn_cn", 0);
        insertRow.setNumeric("gross_weight", BigDecimal.ZERO);
        insertRow.setNumeric("net_weight", BigDecimal.ZERO);
        insertRow.setInt("box_src_type", 1);
        insertRow.setString("du_code",duCode);
        masterDaoHelper.insertTable("wms_ro_box_dt", insertRow);

        updateBsLpnRegAttrIsLpnUsedTrue(extLpn);
    }
    /**
     * Marks a registered LPN or SN as used by the current user at server time. Unregistered codes
     * are ignored.
     */
    public void updateBsLpnRegAttrIsLpnUsedTrue(final String lpn) {
        if (StringUtils.isBlank(lpn)) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", lpn);
        DataRow lpnRegRow = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (lpnRegRow == null) {
            return;
        }

        // Already used codes keep their first user and date.
        if ("y".equals(lpnRegRow.getString("is_lpn_used"))) {
            return;
        }
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("is_lpn_used", "y");
        updateRow.setObject("old_lpn", lpn);
        // Any value other than y is recorded as the old value n.
        updateRow.setObject("old_is_lpn_used", "n");
        updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
        updateRow.setObject("old_used_by", lpnRegRow.getObject("used_by"));
        updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
        updateRow.setObject("old_used_date", lpnRegRow.getObject("used_date"));
        masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
    }
    /**
     * Runs the pull in a master transaction.
     */
    @MasterTransactional
    public DataRow pullToCheck(final DataRow params) {
        return wmsRoCheckService.pullRoCodeToCheck(params);
    }
    /**
     * Runs the scan step checks unless not_check_before is set.
     */
    public void checkBeforeSave(final DataRow params) {
        if (params.notExists("not_check_before")) {
            checkStepSelectRoCode(params);
            if (params.existsAndNotEmpty("rma_code")) {
                checkStepScanRmaCode(params);
            }
            if (params.existsAndNotEmpty("ext_lpn")) {
                checkStepScanExtLpn(params);
            }
            // Material code and attribute checks apply only when neither an LPN nor an SN list is
            // given.
            if (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsNull("sn_list")) {
                checkStepScanMtrlCode(params);
                checkStepScanMtrlAttr(params);
            }
            if (params.existsAndNotEmpty("lpn")) {
                checkStepScanLpn(params);
            } else {
                checkStepScanMtrlQty(params);
            }
        }
        // Removed so the skip flag does not carry into later use of the same params.
        params.remove("not_check_before");

        checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                // Ensures the interception hook always receives a menu source.
                params.setInt("ro_menu_src", 1);// default menu source
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}
}
