/*
 * Splits part of the quantity on a material LPN into a newly registered LPN for an SMT work order,
 * and keeps a per-user, per-organization split-mode preference in bs_local_prm. A client drives it
 * in steps: getSplitModelInfo picks the mode, inputQtyToValidate and scanNewLpnToValidate check
 * the quantity and the target LPN, and save writes everything in one master transaction.
 * scanNewLpnToValidate writes new_lpn into the params that save requires. createNewLpnWithBsp013
 * caches bs_lpn_stock_row in the same params so save can reuse it. In save, data flows from the
 * source LPN's bs_lpn_stock and last bs_mn_lpn record into a copied stock row, lineage, queue and
 * log rows for the new LPN. When the target work order differs from the source's, it then goes
 * either through the WMS return and issue services or through locally written return and issue
 * records.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Service that uses the checkHelper, messageHelper, masterDaoHelper, requestHelper, grantHelper
 * and uuidHelper inherited from BaseService, plus the injected BS, WMS, MES and SMT services
 * below. Several public methods simply delegate to SmtWholeLpnBorrowService, so the partial-split
 * screen shares those checks with the whole-LPN flow.
 */
public class SmtPartLpnBorrowService extends BaseService {
    private Logger logger = LoggerFactory.getLogger(SmtPartLpnBorrowService.class);

    /**
     * Suffix for the bs_local_prm key: the split-mode preference is stored under
     * "<menuCode>-lpn_split" for the current user. The print-template preference read in
     * validateAndGetPrintTemp uses a different key, "<menuCode>-<orgCode>".
     */
    private final String LPN_SPLIT = "lpn_split";

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsRcService bsRcService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private SmtWholeLpnBorrowService smtWholeLpnBorrowService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private WmsBackCommonService wmsBackCommonService;

    @Autowired
    private WmsSmtMpSaveService wmsSmtMpSaveService;

    @Autowired
    private WmsBackLpnCommonService wmsBackMtrlByLpnService;

    @Autowired
    private SmtInternalService smtInternalService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * Returns split_mode and is_read_only for the screen. Org parameter bsp007 defaults to 1 when
     * unset. With 1, the mode is forced to 3 and made read-only. With 2, the user's saved mode for
     * this org is used, or 1 when none is saved, and it stays editable. For any other value the
     * result is -1 and "n". Example: bsp007 = 2 and a stored value {"ORG1":4} with org_code ORG1
     * give split_mode 4 and is_read_only "n".
     */
    public DataRow getSplitModelInfo(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 5L);
        String orgCode = params.getString("org_code");
        String menuCode = requestHelper.getMenuCode();
        DataRow resultRow = DataRowImpl.create();
        DataRow bsLocalPrmRow = getBsLocalPrm(menuCode + "-" + LPN_SPLIT);
        DataRow currentOrgCodeSplitModelRow = DataRowImpl.create();
        // The JSON is parsed only when a preference row exists and has a value. Otherwise the
        // empty row makes the bsp007 = 2 branch fall back to mode 1.
        if (null != bsLocalPrmRow && bsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
            currentOrgCodeSplitModelRow = getOrgCodeSplitModelValue(orgCode, bsLocalPrmRow.getString("local_prm_value"));
        }
        String finalIsReadOnly = "n";
        int finalSplitModel = -1;
        int bsp007Value = getBsp007(orgCode);
        if (bsp007Value == 1) {
            finalSplitModel = 3;
            finalIsReadOnly = "y";
        }
        if (bsp007Value == 2) {
            if (currentOrgCodeSplitModelRow.existsAndNotEmpty("split_mode")) {
                finalSplitModel = currentOrgCodeSplitModelRow.getInt("split_mode");
            } else {
                finalSplitModel = 1;
            }
        }
        resultRow.setObject("split_mode", finalSplitModel);
        resultRow.setObject("is_read_only", finalIsReadOnly);
        return resultRow;
    }

    public DataRow getInfoAfterSelectPosCodeT(DataRow params) {
        return smtWholeLpnBorrowService.getInfoAfterSelectPosCodeT(params);
    }

    public DataRow scanLpnToFindPosCodeT(DataRow params) {
        return smtWholeLpnBorrowService.scanLpnToFindPosCodeT(params);
    }

    public DataRow scanLpnTovalidate(DataRow params) {
        return smtWholeLpnBorrowService.scanLpnToValidate(params);
    }

    public void invokeMesCheckJLQty(DataRow params, BigDecimal qdQty) {
        smtWholeLpnBorrowService.invokeMesCheckJLQty(params, qdQty);
    }

    public List<DataRow> checkIfMesMoLpnMixHasData(DataRow params) {
        return smtWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
    }


    /**
     * Checks a split quantity against the record identified by mn_inc. The quantity must be
     * greater than zero and strictly less than that record's remain_qty, so a partial split can
     * never take the whole remainder. Example: remain_qty 100 accepts 1 through 99 and rejects 0
     * and 100. When the record's order differs from mo_code_t, the MES and WMS quantity checks run
     * as well. On success the quantity is written back into params as a numeric value.
     */
    public void inputQtyToValidate(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "qty", "mn_inc"}, 5L);

        BigDecimal qty = params.getNumeric("qty");
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        long mnInc = params.getLong("mn_inc");

        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc", mnInc);
        // The record is fetched with check type 5 and used without a null test. It supplies
        // remain_qty, mn_code, lpn_id and lpn for the checks below.
        DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);

        queryP.clear();
        queryP.setObject("org_code", orgCode);
        queryP.setObject("mo_code", moCodeT);
        // The target work order row is needed only for its phase_code, which is passed to the MES
        // quantity check in the cross-order case.
        DataRow bsMotRow = checkHelper.checkData("bs_mo", queryP, 5L);

        if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
            String msg = messageHelper.getAsFormat("smt.msg.1337", qty);
            throw new BusinessException(msg);
        }

        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        String lpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // greaterEqual makes equality an error too: splitting off exactly the remaining quantity
        // is rejected here.
        if (NumberUtils.greaterEqual(qty, remainQty)) {
            String msg = messageHelper.getAsFormat("smt.msg.0225", qty, remainQty);
            throw new BusinessException(msg);
        }

        // The extra checks apply only when material moves to another work order. If the LPN
        // already belongs to mo_code_t, the remain_qty limit above is the only quantity rule.
        if (!StringUtils.equals(lpnMoCode, moCodeT)) {
            DataRow invokeParams = DataRowImpl.create();
            invokeParams.setObject("org_code", orgCode);
            invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
            invokeParams.setObject("mo_code", moCodeT);
            invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
            invokeParams.setObject("lpn", lastBsMnLpnRow.getObject("lpn"));
            invokeParams.setObject("mn_inc", mnInc);
            invokeParams.setObject("qty", qty);
            // The MES transfer-quantity check runs before the WMS return-quantity check. Both
            // receive the same quantity, and the WMS one uses the a-prefixed keys built in
            // invokeWmsCheckRtnQty.
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);
            invokeWmsCheckRtnQty(orgCode, mnInc, qty);
        }

        // Stores the value as a numeric so later steps such as save, which read qty with
        // getNumeric, get the same BigDecimal.
        params.setNumeric("qty", qty);
    }

    /**
     * Returns true when the record's LPN has its own node in bs_mn_sn_tree under that mn_inc and
     * the requested quantity differs from remain_qty. Otherwise it returns false. Example: a node
     * exists and remain_qty is 50; qty 20 gives true, and qty 50 gives false.
     */
    public boolean validateBsMnSnTreeHasLpn(DataRow params) {
        boolean result = false;
        checkHelper.checkParams(params, new String[]{"org_code", "qty", "mn_inc"}, 5L);
        params.getString("org_code");
        BigDecimal qty = params.getNumeric("qty");
        long mnInc = params.getLong("mn_inc");

        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc", mnInc);
        DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);
        String lpn = lastBsMnLpnRow.getString("lpn");
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");

        String sql = "select * \n" +
                "from bs_mn_sn_tree a\n" +
                "where a.mn_inc =:mn_inc \n" +
                "and a.lpn =:lpn";
        DataRow p = DataRowImpl.create();
        p.setLong("mn_inc", mnInc);
        p.setString("lpn", lpn);
        masterDaoHelper.select(sql, p);
        // The lookup that decides the result is this one, which keys bs_mn_sn_tree by mn_inc and
        // the record's lpn.
        DataRow bsMnSnTreeRow = getBsMnSnTreeWithSnAndMnInc(mnInc, lpn);
        // Both conditions must hold. A missing tree node alone, or a quantity equal to the
        // remainder alone, leaves the result false.
        if (null != bsMnSnTreeRow && NumberUtils.notEqual(qty, remainQty)) {
            result = true;
        }
        return result;
    }

    public DataRow scanSnToValidate(DataRow params) {
        return smtWholeLpnBorrowService.scanSnToValidate(params);
    }


    /**
     * Requires at least one row in lpn_whole_tree_table whose has_scan is "y". An absent or empty
     * table, or one with no scanned rows, raises smt.msg.0747. save builds its SN subtree from the
     * same has_scan filter.
     */
    public void validateHasScanSn(DataRow params) {
        List<DataRow> hasScanSnRowList = new ArrayList<>();
        if (params.existsAndNotEmpty("lpn_whole_tree_table")){
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table",DataTable.class);
            hasScanSnRowList = lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(hasScanSnRowList)) {
            String msg = messageHelper.getAsFormat("smt.msg.0747");
            throw new BusinessException(msg);
        }
    }

    /**
     * Validates the scanned target LPN against the source LPN. The QR code is resolved to an LPN,
     * the registration must belong to org_code, and the rules then depend on lpn_type. For type 1,
     * the LPN must be unused, must match the source's material and SKU wherever the registration
     * names them, and must have no stock row yet. For any other type, lpn_use_type must not be 1
     * and the pack must accept the source material. A non-empty pack must hold no recent records
     * from another order and no contents with lpn_mp_stat 2. On success the resolved LPN is
     * written to params as new_lpn.
     */
    public void scanNewLpnToValidate(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code_t", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "qty", "lpn", "new_lpn_qrcode"}, 5L);
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String lpn = params.getString("lpn");
        String lpnId = params.getString("lpn_id");
        String newLpnQrCode = params.getString("new_lpn_qrcode");
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("lpn", lpn);
        p.setString("lpn_id", lpnId);
        p.setObject("check_type", 5L);
        // lpn_id is not in the required list, so it may be absent. The stock lookup is keyed by
        // lpn together with whatever lpn_id holds.
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(p);

        String newLpn = getLpn(orgCode, newLpnQrCode);
        // The registration is read with check type 1. The org comparison below guards against a
        // registration found under another organization.
        DataRow newLpnBsLpnRegRow = getBsLpnReg(orgCode, newLpn, 1L);
        if (!newLpnBsLpnRegRow.getString("org_code").equals(orgCode)) {
            String lpnName = messageHelper.getColumn("lpn");
            String msg = messageHelper.getAsFormat("common.undefined.with.org", lpnName, newLpnQrCode, orgCode);
            throw new BusinessException(msg);
        }

        int lpnType = newLpnBsLpnRegRow.getInt("lpn_type");
        if (lpnType == 1) {
            String isLpnUsed = newLpnBsLpnRegRow.getString("is_lpn_used");
            if (StringUtils.equals(isLpnUsed, "y")) {
                String msg = messageHelper.getAsFormat("smt.msg.0244", newLpn);
                throw new BusinessException(msg);
            }
            // Missing values become empty strings. A material or SKU on the new LPN's registration
            // is enforced only when it is non-empty. Example: registration mtrl_code "" accepts
            // any source material, while "M1" rejects a source holding "M2".
            String lpnMtrlCode = bsLpnStockRow.existsAndNotNull("mtrl_code") ? bsLpnStockRow.getString("mtrl_code") : "";
            String newLpnMtrlCode = newLpnBsLpnRegRow.existsAndNotEmpty("mtrl_code") ? newLpnBsLpnRegRow.getString("mtrl_code") : "";
            if (StringUtils.isNotEmpty(newLpnMtrlCode) && !StringUtils.equals(newLpnMtrlCode, lpnMtrlCode)) {
                String msg = messageHelper.getAsFormat("smt.msg.0242", newLpn, newLpnMtrlCode);
                throw new BusinessException(msg);
            }
            String lpnSku = bsLpnStockRow.existsAndNotEmpty("sku_code") ? bsLpnStockRow.getString("sku_code") : "";
            String newLpnSku = newLpnBsLpnRegRow.existsAndNotEmpty("sku_code") ? newLpnBsLpnRegRow.getString("sku_code") : "";
            if (StringUtils.isNotEmpty(newLpnSku) && !StringUtils.equals(newLpnSku, lpnSku)) {
                String msg = messageHelper.getAsFormat("smt.msg.0243", newLpn);
                throw new BusinessException(msg);
            }
            DataRow queryP = DataRowImpl.create();
            queryP.setString("org_code", orgCode);
            queryP.setString("lpn", newLpn);
            // Check type 0 lets the lookup return null. A non-null row means this LPN already has
            // stock in the org, which is rejected with wms.msg.0180.
            DataRow newLpnBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", queryP, 0L);
            if (null != newLpnBsLpnStockRow) {
                String msg = messageHelper.getAsFormat("wms.msg.0180", newLpn);
                throw new BusinessException(msg);
            }
        } else {

            // Covers every lpn_type other than 1. save's addBsLpnStock treats type 2 specially by
            // setting ext_lpn to the LPN itself.
            int lpnUseType = newLpnBsLpnRegRow.getInt("lpn_use_type");
            if (lpnUseType == 1) {
                String lpnUseTypeValueName = columnMapHelper.getColumnValueName("lpn_use_type", lpnUseType);
                String msg = messageHelper.getAsFormat("smt.msg.0240", newLpn, lpnUseTypeValueName);
                throw new BusinessException(msg);
            }
            // The pack/material relation is checked against the source LPN's material, because the
            // new stock row will copy that material.
            invokeCheckPackAndMtrlRelation(newLpn, bsLpnStockRow.getString("mtrl_code"));

            DataRow checkPackLpnIsEmptyResultRow = invokeCheckPackLpnIsEmpty(orgCode, newLpn);
            String isEmpty = checkPackLpnIsEmptyResultRow.getString("is_empty");
            // Only a pack reported as non-empty needs the history checks. An empty pack passes
            // straight through to new_lpn.
            if (StringUtils.equals(isEmpty, "n")) {
                // Window: mn_out_date from 180 days before to 1 day after the server time,
                // excluding records with lpn_mp_stat 3 or 5. The same window is used in
                // extLpnHasSlData.
                String sql = "select lpn_id,lpn,mn_code \n" +
                        " from bs_mn_lpn \n" +
                        " where org_code =:org_code and lpn =:lpn \n" +
                        " and lpn_mp_stat not in (3,5) " +
                        " and mn_out_date between :date1 and :date2 \n";
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("lpn", newLpn);
                p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    // Any record of this pack under a different mn_code fails, and the message
                    // names the first such code found. If every record is under mo_code_t, the
                    // contained-LPN check still applies.
                    Optional<DataRowImpl> findFirstOptional = tmpTable.stream().filter(x -> !StringUtils.equals(x.getString("mn_code"), moCodeT)).findFirst();
                    if (findFirstOptional.isPresent()) {
                        DataRowImpl tmpRow = findFirstOptional.get();
                        String msg = messageHelper.getAsFormat("smt.msg.0241", newLpn, tmpRow.getString("mn_code"));
                        throw new BusinessException(msg);
                    }
                    // Even when all pack records match the target order, the pack is rejected if
                    // an LPN inside it has a record with lpn_mp_stat 2 in the window.
                    boolean hasSlData = extLpnHasSlData(orgCode, newLpn);
                    if (hasSlData) {
                        String errMsg = messageHelper.getAsFormat("smt.msg.1351", newLpn);
                        throw new BusinessException(errMsg);
                    }
                }
            }

        }

        params.setString("new_lpn", newLpn);
    }

    /**
     * Lists the materials assigned to the target slot (order, device, sub, position) in
     * bs_mo_mtrlloc, with names from bs_mtrl. Materials whose mtrl_spcl is 2 or 3 are filtered
     * out. The inner join also drops slot rows whose material has no bs_mtrl row. An empty table
     * means nothing matched.
     */
    public DataTable getPosCodeAllMtrls(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t"}, 5L);
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String devCodeT = params.getString("dev_code_t");
        String subCodeT = params.getString("sub_code_t");
        String posCodeT = params.getString("pos_code_t");
        String sql = "select b.mtrl_code ,b.mtrl_name ,b.mtrl_desc \n" +
                " from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                " and a.dev_code =:dev_code and a.sub_code =:sub_code and a.pos_code =:pos_code \n" +
                " and b.mtrl_spcl not in (2,3)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCodeT);
        p.setObject("dev_code", devCodeT);
        p.setObject("sub_code", subCodeT);
        p.setObject("pos_code", posCodeT);
        DataTable posLocMtrlTable = masterDaoHelper.select(sql, p);
        return posLocMtrlTable;
    }

    /**
     * Reads one bs_mn_lpn record by mn_inc, with material name and description. Because of the
     * inner join with bs_mtrl, a record whose material is missing there yields no row.
     */
    public DataRow getBsMnLpnInfo(long mnInc) {
        String sql = "select a.org_code ,a.lpn ,a.lpn_mp_stat ,a.remain_qty ,b.mtrl_code ,b.mtrl_name ,b.mtrl_desc  \n" +
                " from bs_mn_lpn a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where mn_inc=:mn_inc ";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        return masterDaoHelper.selectOne(sql, p);

    }

    /**
     * Generates a new LPN code using the label rule named by org parameter bsp013, seeded with all
     * columns of the source LPN's stock row. Only the first generated code is checked with
     * checkAutoCreateLpn and returned. The stock row is cached in params under bs_lpn_stock_row,
     * and save reads it from there instead of querying again.
     */
    public String createNewLpnWithBsp013(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "lpn"}, 5L);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String bsp013Val = getBsp013(orgCode);
        DataRow bsLpnStockRow = null;
        // Reuses a stock row already placed in params, so repeated calls in one flow avoid another
        // lookup and all see the same row.
        if (params.existsAndNotEmpty("bs_lpn_stock_row")) {
            bsLpnStockRow = params.getObject("bs_lpn_stock_row", DataRow.class);
        } else {
            bsLpnStockRow = getBsLpnStock(orgCode, lpn);
            params.setObject("bs_lpn_stock_row", bsLpnStockRow);
        }

        DataRow lcParams = new DataRowImpl();
        // All stock columns go in first so the label rule can use them. label_rule_code, org_code
        // and mtrl_code are then set explicitly over the copied values.
        lcParams.addAll(bsLpnStockRow);
        lcParams.setString("label_rule_code", bsp013Val);
        lcParams.setString("org_code", orgCode);
        lcParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        List<String> codes = bsService.createLabelCode(lcParams);
        bsLpnCommonService.checkAutoCreateLpn(params,codes.get(0));
        return codes.get(0);
    }

    /**
     * Upserts the current user's split mode for one org inside the JSON map stored under
     * "<menuCode>-lpn_split". A missing row is inserted with a one-entry map. An existing row has
     * the org's entry added or replaced. Example: a stored {"A":1}, saved with org B and mode 3,
     * becomes {"A":1,"B":3}.
     */
    @MasterTransactional
    public void insertOrUpdateBsLocalPrm(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "split_mode"}, 5L);
        String orgCode = params.getString("org_code");
        int splitModel = params.getInt("split_mode");
        String menuCode = requestHelper.getMenuCode();
        String localPrmCode = menuCode + "-" + LPN_SPLIT;
        DataRow bsLocalPrmRow = getBsLocalPrm(localPrmCode);
        if (null == bsLocalPrmRow) {
            addBsLocalPrm(localPrmCode, orgCode, splitModel);
        } else {
            updateBsLocalPrm(bsLocalPrmRow, orgCode, splitModel);
        }

    }

    /**
     * Returns the print template code. The first source is the label_temp_code entry of the JSON
     * in the user's "<menuCode>-<orgCode>" preference row. When that row, its value or the entry
     * is missing or empty, org parameter bsp014 is used instead.
     */
    public String validateAndGetPrintTemp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 5L);
        String labelTempCode = null;
        String orgCode = params.getString("org_code");
        String menuCode = requestHelper.getMenuCode();
        DataRow printBsLocalPrmRow = getBsLocalPrm(menuCode + "-" + orgCode);

        if (null != printBsLocalPrmRow && printBsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
            String localPrmValue = printBsLocalPrmRow.getString("local_prm_value");
            // The stored value is read as a flat JSON object. Only the label_temp_code key is
            // consulted, and other keys are ignored.
            HashMap<String, String> map = (HashMap<String, String>) CoreUtils.jsonToObject(localPrmValue, HashMap.class);
            if (map.containsKey("label_temp_code")) {
                labelTempCode = map.get("label_temp_code");
            }
        }
        if (StringUtils.isEmpty(labelTempCode)) {
            labelTempCode = getBsp014(orgCode);
        }
        return labelTempCode;
    }

    /**
     * Performs the split in one master transaction. It reserves a new stock row, lineage, queue
     * and registration for the new LPN, lowers the source record's remain_qty by qty, moves
     * scanned SN nodes, and opens a bs_mn_lpn record for the new LPN. It also writes logs. When
     * the target order differs from the source's, the new LPN is returned and issued, through WMS
     * when it is enabled and through locally written rows otherwise. The steps run in dependency
     * order: later ones read ids and rows produced by earlier ones.
     */
    @MasterTransactional
    public void save(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code_t", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "lpn", "qty", "new_lpn"}, 5L);
        String orgCode = params.getString("org_code");
        String plCodeT = params.getString("pl_code_t");
        String moCodeT = params.getString("mo_code_t");
        String devCodeT = params.getString("dev_code_t");
        String subCodeT = params.getString("sub_code_t");
        String posCodeT = params.getString("pos_code_t");
        BigDecimal qty = params.getNumeric("qty");
        String lpn = params.getString("lpn");
        String newLpn = params.getString("new_lpn");
        params.getLong("mn_inc");

        // A stock row cached by createNewLpnWithBsp013 is used when present. Otherwise it is
        // loaded after the SN preparation.
        DataRow lpnBsLpnStockRow = params.existsAndNotEmpty("bs_lpn_stock_row") ? params.getObject("bs_lpn_stock_row", DataRow.class) : null;
        DataTable hasScanSnTable = new DataTable();
        DataTable hasScanSnTreeTable = new DataTable();
        // hasScanSnTable holds the rows marked has_scan "y". hasScanSnTreeTable holds each of them
        // followed by its descendants, which recursiveToGetSubTreeDown finds in a copy of the
        // whole tree's rows. Both stay empty when no tree is supplied, which skips every SN step
        // below.
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            List<DataRow> lpnWholeTreeRowList = new ArrayList<>(lpnWholeTreeTable.getRows());
            List<DataRowImpl> hasScanRowList = lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
            hasScanSnTable.addRows(hasScanRowList);
            List<DataRow> tmpSnTreeRowList = new ArrayList<>();
            hasScanSnTable.forEach(x -> {
                long tmpMnInc = x.getLong("mn_inc");
                String tmpLpn = x.getString("lpn");
                tmpSnTreeRowList.add(x);
                smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null, lpnWholeTreeRowList, tmpSnTreeRowList);
            });
            hasScanSnTreeTable.addRows(new ArrayList(tmpSnTreeRowList));
        }

        if (null == lpnBsLpnStockRow) {
            lpnBsLpnStockRow = getBsLpnStock(orgCode, lpn);
        }
        String lpnId = lpnBsLpnStockRow.getString("lpn_id");
        // The source's last bs_mn_lpn record comes from bsGetLpnLastMnInfo. Its mtrl_code selects
        // the bs_mtrl row, while the target slot's bs_mo_mtrlloc row is matched on the stock row's
        // mtrl_code.
        DataRow lpnLastBsMnLpnRow = getLastBsMnLpn(orgCode, lpnId);
        String lpnMtrlCode = lpnLastBsMnLpnRow.getString("mtrl_code");
        DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode);
        DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow = getBsMoMtrlloc(orgCode, moCodeT, devCodeT, subCodeT, posCodeT, lpnBsLpnStockRow.getString("mtrl_code"));
        String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
        DataRow lpnBsMoRow = getBsMo(orgCode, lpnMoCode);
        // Check type 0 allows no registration. In that case the new stock is created as type 1.
        DataRow newLpnBsLpnRegRow = getBsLpnReg(orgCode, newLpn, 0L);
        int newLpnType = null == newLpnBsLpnRegRow ? 1 : newLpnBsLpnRegRow.getInt("lpn_type");
        DataRow moCodeTargetBsMoRow = getBsMo(orgCode, moCodeT);
        DataRow newLpnBsLpnStockRow = null;
        DataRow newLpnBsMnLpnRow = null;
        String lpnIsMsd = lpnBsMtrlRow.getString("is_msd");
        // For a source material whose is_msd is "y", the WMS MSD handling runs first, and the
        // stock row is then reloaded. The new stock row copies the state as it is after that
        // handling.
        if (StringUtils.equals(lpnIsMsd, "y")) {
            invokeWmsToDealWithMsd(orgCode, lpnId, lpn);
            lpnBsLpnStockRow = getBsLpnStock(orgCode, lpn);
        }
        // The new stock row copies every source stock column under a new uuid lpn_id. Its lpn_id
        // is exposed in params as new_lpn_id.
        newLpnBsLpnStockRow = addBsLpnStock(newLpn, newLpnType, lpnBsLpnStockRow);
        String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
        params.setObject("new_lpn_id", newLpnId);
        // Attributes must be copied before insertBsQueue, which reads the new LPN's lpnattr type 1
        // row to fill rma_code.
        copyBsLpnAttr(lpnId, newLpnId);
        addBsLpnStockSplit(lpnId, newLpnId);
        insertBsQueue(orgCode, newLpnBsLpnStockRow);
        // The registration update is skipped only when split_mode is present and is neither 3 nor
        // 4. Example: split_mode 1 leaves bs_lpn_reg untouched, and a missing split_mode updates
        // it.
        boolean isNeedToUpdateBsLpnReg = isNeedToUpdateBsLpnReg(params);
        if (isNeedToUpdateBsLpnReg) {
            updateBsLpnReg(newLpnBsLpnRegRow, newLpnBsLpnStockRow);
        }
        // The MSD exposure record is copied to the new LPN only when WMS is enabled. It is the
        // same is_msd condition that triggered the handling above.
        if (enableWms() && StringUtils.equals(lpnIsMsd, "y")) {
            invokeWmsCopMsdRecordForSplit(lpnId, newLpnId, newLpn);
        }
        // Moves qty from remain_qty to bk_qty on the source record. The returned parameter row
        // keeps old and new values for the source log.
        DataRow lpnBsMnLpnUpdateParams = updateBsMnlpnWithOldLpn(qty, lpnLastBsMnLpnRow);
        // Reloaded after the update, so later steps that read this record work from the current
        // source record rather than the earlier snapshot.
        lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        // Scanned SN nodes and their descendants leave the source record's tree. deleteBsMnSnTree
        // also prunes parents left without children.
        if (hasScanSnTable.isNotEmpty()) {
            List<String> snList = hasScanSnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();
            deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, snList, new ArrayList<DataRow>(snTreeRowList));
        }
        // The new record starts with lpn_init_qty and remain_qty equal to qty. Its slot fields
        // come from the target slot only when the source order equals mo_code_t.
        newLpnBsMnLpnRow = addBsMnLpnWithNewLpn(moCodeT, qty, lpnLastBsMnLpnRow, lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow);
        // The SN tree is attached to this first record only when the order is unchanged or WMS is
        // enabled. In the non-WMS cross-order case it goes to the record created in that branch
        // instead.
        boolean needAddSnBool = (StringUtils.equals(moCodeT, lpnMoCode) || enableWms()) && hasScanSnTreeTable.isNotEmpty();
        if (needAddSnBool) {
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();
            addBsMnSnTree(newLpnBsMnLpnRow, new ArrayList<DataRow>(snTreeRowList));
        }
        addBsLogWithLpn(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnBsMnLpnUpdateParams);
        addBsLogWithNewLpn(qty, moCodeT, newLpnBsLpnStockRow, newLpnBsMnLpnRow);
        // Cross-order with WMS: the new LPN's record is returned through the WMS return service
        // with the scanned SN values, then issued to mo_code_t at the target slot through the WMS
        // issue service.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && enableWms()) {
            List<String> snList = hasScanSnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
            invokeWmsBackValidateAndSave(qty, newLpnBsMnLpnRow, snList);
            invokeWmsMpValidateAndSave(orgCode, plCodeT, moCodeT, lpnLastBsMnLpnRow, lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow);
        }
        // Cross-order without WMS, done locally. The new LPN's first record is marked returned.
        // Return queue rows (BS0050), a transaction and a log are written. A second record is then
        // opened under mo_code_t with the SN tree and an optional RC link, followed by issue queue
        // rows (WMS0003), a transaction and a log.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && !enableWms()) {


            DataRow lpnUpdateBsMnLpnParam = updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTargetAndDisableWms(qty, newLpnBsLpnStockRow, newLpnBsMnLpnRow);
            List<DataRow> lpnBsQueueBackRowList = addBsQueueWithOldLpnBackWhenNoEqMoCodeTargetAndDisableWms(qty, lpnBsMoRow, newLpnBsLpnStockRow, newLpnBsMnLpnRow);

            // Only the first queue row feeds the transaction, so with complex materials the
            // transaction uses that row's trx_code and trx_seq and the plain qty.
            addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(qty, lpnMoCode, newLpnBsLpnStockRow, lpnBsQueueBackRowList.get(0));

            addBsLogWithOldLpnBackWhenNotEqMoCodeTargetAndDisableWms(qty, lpnMoCode, newLpnBsLpnStockRow, lpnUpdateBsMnLpnParam);

            // An RC code is looked up only when the new stock's is_rc is "n". Finding one turns
            // the new record's is_rc to "y" and later links the LPN to that code.
            String isRc = newLpnBsLpnStockRow.getString("is_rc");
            String rcLpnCode = null;
            if (StringUtils.equals(isRc, "n")) {
                rcLpnCode = invokeBsGetLpnPartRcCode(orgCode, moCodeTargetBsMoRow, newLpnBsLpnStockRow);
            }
            if (StringUtils.isNotEmpty(rcLpnCode)) {
                isRc = "y";
            }

            DataRow addBsMnLpnParam = addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(qty, moCodeT, isRc, lpnLastBsMnLpnRow, newLpnBsLpnStockRow, lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow);
            if (hasScanSnTable.isNotEmpty()) {
                List snTreeRowList = hasScanSnTreeTable.getRows();
                addBsMnSnTree(addBsMnLpnParam, snTreeRowList);
            }
            if (StringUtils.isNotEmpty(rcLpnCode)) {
                addBsRcLpn(orgCode, rcLpnCode, addBsMnLpnParam.getLong("mn_inc"), newLpnBsLpnStockRow);
            }
            List<DataRow> lpnBsQueueMpRowList = addBsQueueWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(qty, moCodeTargetBsMoRow, newLpnBsLpnStockRow, lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow);
            addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(qty, moCodeT, newLpnBsLpnStockRow, lpnBsQueueMpRowList.get(0));

            addBsLogWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(qty, moCodeT, newLpnBsLpnStockRow, addBsMnLpnParam);

        }
        // Runs on every path. The pre-SL entries of the source LPN under its own order are
        // removed, with a remark built from message smt.msg.0233 and the LPN.
        invokeSmtRemovePreSl(orgCode, lpnMoCode, lpnId, lpn);
        // Without WMS, the target order's issue status is refreshed through smtUpdateMoMpStatForBl
        // with event EVT_MES00016, the same event used by the split logs.
        if (!enableWms()) {
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setString("amo_code", moCodeT);
            p.setString("aevt_code", "EVT_MES00016");
            smtWholeLpnBorrowService.smtUpdateMoMpStatForBl(p);
        }

    }


    /**
     * Reports whether WMS integration is on, per grantHelper. save asks again at each branch
     * instead of keeping one value.
     */
    private boolean enableWms() {
        boolean flg = grantHelper.enableWms();
        return flg;
    }

    /**
     * Resolves a scanned QR code to its LPN value within the org through BsIdQrcodeService.
     */
    private String getLpn(String orgCode, String lpnQrcode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(p);
        return lpn;
    }


    /**
     * The caller chooses the check type. save passes 0 and accepts a null result, and
     * scanNewLpnToValidate passes 1.
     */
    private DataRow getBsLpnReg(String orgCode, String lpn, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        return checkHelper.checkData("bs_lpn_reg", p, checkType);
    }

    /**
     * Stock lookup with check type 5, whose result callers use without a null test.
     */
    private DataRow getBsLpnStock(String orgCode, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        return checkHelper.checkData("bs_lpn_stock", p, 5L);
    }

    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 5L);
    }

    /**
     * Fetches the LPN's last bs_mn_lpn record through BsService, using the a-prefixed keys
     * aorg_code and alpn_id.
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * The SN value is matched against the lpn column of bs_mn_sn_tree within one mn_inc. selectOne
     * returns a single row for that pair.
     */
    private DataRow getBsMnSnTreeWithSnAndMnInc(long mnInc, String sn) {
        String sql = " select * \n" +
                " from bs_mn_sn_tree a\n" +
                " where a.mn_inc =:mn_inc \n" +
                " and a.lpn =:lpn \n";
        DataRow p = DataRowImpl.create();
        p.setString("lpn", sn);
        p.setLong("mn_inc", mnInc);
        return masterDaoHelper.selectOne(sql, p);
    }

    private void invokeCheckPackAndMtrlRelation(String lpn, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("ext_lpn", lpn);
        p.setString("mtrl_code", mtrlCode);
        bsLpnCommonService.checkPackAndMtrlRelation(p);
    }

    /**
     * Asks BsLpnCommonService whether a pack LPN is empty. Callers read the is_empty field of the
     * result, comparing it with "y" or "n".
     */
    private DataRow invokeCheckPackLpnIsEmpty(String orgCode, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pack_lpn", lpn);
        return bsLpnCommonService.checkPackLpnIsEmpty(p);
    }

    /**
     * WMS return-quantity check for one record, passed as amn_inc and artn_qty.
     */
    private void invokeWmsCheckRtnQty(String orgCode, long mnInc, BigDecimal qty) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setLong("amn_inc", mnInc);
        p.setNumeric("artn_qty", qty);
        wmsBackCommonService.wmsCheckRtnQty(p);
    }

    /**
     * The check call runs before the dispose call, and both receive the same parameter row.
     */
    private void invokeWmsToDealWithMsd(String orgCode, String lpnId, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        p.setString("lpn", lpn);
        wmsMsdManageService.checkDisposePackOrThc(p);
        wmsMsdManageService.disposePackOrThc(p);
    }

    /**
     * Attribute lookup by lpn_id and lpnattr_type. insertBsQueue uses type 1 with check type 0, so
     * a missing attribute yields null.
     */
    private DataRow getBsLpnAttr(String lpnId, int lpnattrType, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        p.setInt("lpnattr_type", lpnattrType);
        return checkHelper.checkData("bs_lpn_attr", p, checkType);
    }

    /**
     * Returns every bs_complex_mtrl row of a complex material, one per stored row with no
     * grouping.
     */
    private DataTable getBsComplexMtrl(String orgCode, String complexMtrlCode) {
        String sql = "select * from bs_complex_mtrl \n" +
                " where org_code=:org_code and complex_mtrl_code=:complex_mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("complex_mtrl_code", complexMtrlCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        return tmpTable;
    }

    /**
     * Returns the rows whose ext_lpn equals the given LPN under one mn_inc. ext_lpn acts as the
     * parent link in the SN tree.
     */
    private DataTable getBsMnSnTreeChild(long mnInc, String extLpn) {
        String sql = "select * from bs_mn_sn_tree \n" +
                " where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        p.setObject("ext_lpn", extLpn);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Slot assignment for one material at the target position. The row feeds slot, main and SKU
     * fields of new records and the WMS issue call.
     */
    private DataRow getBsMoMtrlloc(String orgCode, String moCode, String devCode, String subCode, String posCode, String mtrlCode) {
        String sql = "select * from bs_mo_mtrlloc \n " +
                " where org_code=:org_code and mo_code=:mo_code \n " +
                " and dev_code=:dev_code and sub_code=:sub_code \n " +
                " and pos_code=:pos_code and mtrl_code=:mtrl_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        p.setObject("sub_code", subCode);
        p.setObject("pos_code", posCode);
        p.setObject("mtrl_code", mtrlCode);
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * Returns the QC row of a bs_mn_lpn record, used to pass its out_qc_* values on to the WMS
     * issue call.
     */
    private DataRow getBsMnLpnQc(long mnInc) {
        String sql = "select * from bs_mn_lpn_qc where mn_inc=:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * Sums board_qty per component material of a complex material. Example: stored rows (X,2),
     * (X,1), (Y,4) give X = 3 and Y = 4. Callers multiply these by the split quantity.
     */
    private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode, String mtrlCode) {
        String sql = "select mtrl_code ,sum(board_qty)as board_qty  \n" +
                "from bs_complex_mtrl \n" +
                "where org_code =:org_code \n" +
                "and complex_mtrl_code =:mtrl_code \n" +
                "group by mtrl_code  ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return masterDaoHelper.select(sql, p);
    }

    private DataRow getBsMo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return checkHelper.checkData("bs_mo", p, 5L);
    }

    /**
     * Builds and inserts the new LPN's stock row by copying all source columns, with a fresh uuid
     * lpn_id and the new LPN. For type 2, ext_lpn points to the LPN itself. Any other type is
     * stored as 1 with ext_lpn cleared. The inserted row is returned for later steps.
     */
    private DataRow addBsLpnStock(String lpn, int lpnType, DataRow lpnBsLpnStockRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.addAll(lpnBsLpnStockRow);
        insertP.setObject("lpn_id", uuidHelper.next());
        insertP.setObject("lpn", lpn);
        if (lpnType == 2) {
            insertP.setObject("ext_lpn", lpn);
            insertP.setObject("lpn_type", 2);
        } else {
            insertP.setNull("ext_lpn");
            insertP.setObject("lpn_type", 1);
        }
        masterDaoHelper.insertTable("bs_lpn_stock", insertP);
        return insertP;
    }

    /**
     * Re-inserts each attribute row of the source LPN under the new lpn_id. The selected rows are
     * modified in place before insertion.
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        String sql = "select * from bs_lpn_attr \n" +
                " where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            tmpTable.forEach(x -> {
                x.setString("lpn_id", newLpnId);
                masterDaoHelper.insertTable("bs_lpn_attr", x);
            });
        }
    }

    /**
     * Records split lineage: src_lpn_id is the direct source, and org_lpn_id carries the first
     * ancestor forward. Example: A split into B gives (B, src A, org A). Splitting B into C finds
     * B's row and gives (C, src B, org A).
     */
    private void addBsLpnStockSplit(String lpnId, String newLpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataRow lpnBsLpnStockSplitRow = checkHelper.checkData("bs_lpn_stock_split", p, 0L);
        p.clear();
        p.setObject("lpn_id", newLpnId);
        p.setObject("src_lpn_id", lpnId);
        if (null != lpnBsLpnStockSplitRow) {
            p.setObject("org_lpn_id", lpnBsLpnStockSplitRow.getObject("org_lpn_id"));
        } else {
            p.setObject("org_lpn_id", lpnId);
        }
        masterDaoHelper.insertTable("bs_lpn_stock_split", p);
    }

    /**
     * Runs only when org parameter bsp064 equals 1. It writes zero-quantity BS0036 queue rows for
     * the new LPN, all sharing one trx_code. A complex material gets one row per stored
     * bs_complex_mtrl row, with trx_seq 1, 2, 3 and so on. Otherwise it gets a single row with
     * trx_seq 1. Each row takes its own queue_inc.
     */
    private void insertBsQueue(String orgCode, DataRow newLpnBsLpnStockRow) {
        int bsp064Value = bsOrgPrmService.getInt(orgCode, "bsp064", true);
        if (bsp064Value == 1) {
            List<DataRow> bsQueueRowList = new ArrayList<>();
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
            String newLpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("trx_code", createTrxCode(orgCode));
            p.setObject("trx_date", masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", requestHelper.getUser().getUserCode());
            p.setObject("trx_type", "BS0036");
            p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
            p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
            p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
            p.setObject("quantity", BigDecimal.ZERO);
            p.setObject("opt_src_type", 48);
            p.setObject("trx_post", "n");
            p.setObject("post_num", BigDecimal.ZERO);
            p.setObject("is_del", "n");
            p.setObject("o_inf_type", 1);
            p.setObject("ref_trx_seq", 0L);
            p.setObject("merge_qty", BigDecimal.ZERO);
            // The rma_code comes from the new LPN's attribute type 1. That attribute exists here
            // only because copyBsLpnAttr ran earlier in save.
            DataRow newLpnBsLpnAttrRow = getBsLpnAttr(newLpnId, 1, 0L);
            if (null != newLpnBsLpnAttrRow) {
                p.setObject("rma_code", newLpnBsLpnAttrRow.getString("lpnattr_value"));
            }
            p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));

            p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));

            DataTable bsComplexMtrlTable = getBsComplexMtrl(orgCode, newLpnMtrlCode);
            if (bsComplexMtrlTable.isNotEmpty()) {
                BigDecimal trxSeq = BigDecimal.ONE;
                for (DataRow dr : bsComplexMtrlTable.getRows()) {
                    DataRow tmpP = DataRowImpl.create();
                    // Each component row starts from a copy of the shared row, so the per-row
                    // queue_inc, trx_seq and mtrl_code do not leak between rows.
                    tmpP.addAll(p);
                    tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    tmpP.setObject("trx_seq", trxSeq);
                    tmpP.setObject("mtrl_code", dr.getObject("mtrl_code"));
                    bsQueueRowList.add(tmpP);
                    trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
                }
            } else {
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("trx_seq", BigDecimal.ONE);
                p.setObject("mtrl_code", newLpnMtrlCode);
                bsQueueRowList.add(p);
            }
            bsQueueRowList.forEach(x -> masterDaoHelper.insertTable("bs_queue", x));
        }
    }

    /**
     * Generates a transaction code with the BS_TRX_CODE rule. Each call yields the code shared by
     * one batch of queue rows.
     */
    private String createTrxCode(String orgCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String code = bsService.createCode(p);
        return code;
    }

    /**
     * Marks the registration used. For type 1, the user and time are always restamped. For type 2,
     * they are filled only where empty, and lpn_loc_stat is aligned with the stock row's loc_stat
     * when they differ. The old_* entries carry the prior values next to the new ones for
     * updateTable. For type 2, an empty pack also gets a root tree node.
     */
    private void updateBsLpnReg(DataRow bsLpnRegRow, DataRow bsLpnStockRow) {
        String orgCode = bsLpnStockRow.getString("org_code");
        int lpnType = bsLpnRegRow.getInt("lpn_type");
        int locStat = bsLpnStockRow.getInt("loc_stat");
        String newLpn = bsLpnStockRow.getString("lpn");
        DataRow p = DataRowImpl.create();
        p.setObject("is_lpn_used", "y");
        if (lpnType == 1) {
            p.setObject("used_by", requestHelper.getUser().getUserCode());
            p.setObject("used_date", masterDaoHelper.getServerDateTime());
            p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
        }
        if (lpnType == 2) {
            // A type-2 registration keeps its first user and date, so a reused pack does not lose
            // who first used it.
            if (bsLpnRegRow.existsAndIsEmpty("used_by")) {
                p.setObject("used_by", requestHelper.getUser().getUserCode());
                p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            }
            if (bsLpnRegRow.notExistsOrIsEmpty("used_date")) {
                p.setObject("used_date", masterDaoHelper.getServerDateTime());
                p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
            }
            int lpnLocStat = bsLpnRegRow.getInt("lpn_loc_stat");
            if (lpnLocStat != locStat) {
                p.setObject("lpn_loc_stat", locStat);
                p.setObject("old_lpn_loc_stat", lpnLocStat);
            }
        }
        p.setObject("old_lpn", bsLpnRegRow.getObject("lpn"));
        p.setObject("old_is_lpn_used", bsLpnRegRow.getObject("is_lpn_used"));

        masterDaoHelper.updateTable("bs_lpn_reg", p);
        if (lpnType == 2) {
            insertBsLpnTreeWhenLpnIsEmptyPack(orgCode, newLpn);
        }
    }

    /**
     * When the pack is empty, inserts a root bs_lpn_tree node coded by the BS_TREE_NODE rule.
     * Example: a generated code N1 gives node_path ".N1." at node_level 0.
     */
    private void insertBsLpnTreeWhenLpnIsEmptyPack(String orgCode, String lpn) {
        DataRow r = invokeCheckPackLpnIsEmpty(orgCode, lpn);
        String isEmpty = r.getString("is_empty");
        if (StringUtils.equals(isEmpty, "y")) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("dn_rule_code", "BS_TREE_NODE");
            String nodePathCode = bsService.createCode(p);
            p.clear();
            p.setObject("tree_node", nodePathCode);
            p.setObject("org_code", orgCode);
            p.setObject("lpn", lpn);
            p.setString("node_path", "." + nodePathCode + ".");
            p.setObject("node_level", 0);
            masterDaoHelper.insertTable("bs_lpn_tree", p);
        }
    }

    /**
     * Copies the source LPN's MSD record to the new LPN through WMS, checking first and then
     * copying with the same parameters.
     */
    private void invokeWmsCopMsdRecordForSplit(String oldLpnId, String newLpnId, String newLpn) {
        DataRow p = DataRowImpl.create();
        p.setString("asrc_lpn_id", oldLpnId);
        p.setString("adest_lpn_id", newLpnId);
        p.setString("adest_lpn", newLpn);
        wmsMsdManageService.checkWmsCopMsdRecordForSplit(p);
        wmsMsdManageService.wmsCopMsdRecordForSplit(p);
    }

    /**
     * Moves qty from remain to returned on the source record and sets bk_type 5. Example: remain
     * 100, bk 10 and qty 30 become remain 70 and bk 40. The returned row, with its old_* values,
     * feeds addBsLogWithLpn.
     */
    private DataRow updateBsMnlpnWithOldLpn(BigDecimal qty, DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        p.setObject("bk_by", requestHelper.getUser().getUserCode());
        p.setObject("bk_date", masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("remain_qty", NumberUtils.subtract(remainQty, qty));
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_remain_qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
        masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;
    }

    /**
     * Removes SN tree rows from the source record. When rows are passed they are deleted directly.
     * When none are passed but SN values are, rows are collected from the record's tree via
     * recursiveToGetBsMnSnTreeDown and deduplicated by reBuildSnTreeRowList before deletion.
     */
    private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow, List<String> snList, List<DataRow> snTreeRowList) {
        long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
        String lpn = lpnLastBsMnLpnRow.getString("lpn");
        if (CollectionUtils.isEmpty(snTreeRowList)) {
            snTreeRowList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(snList)) {
                for (String sn : snList) {
                    List<DataRow> currentSnTreeList = new ArrayList<>();
                    smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, lpn, currentSnTreeList);
                    reBuildSnTreeRowList(currentSnTreeList, snTreeRowList);
                }
            }

        }
        if (!CollectionUtils.isEmpty(snTreeRowList)) {
            snTreeRowList.forEach(x -> deleteBsMnSnTree(x));
        }
    }

    /**
     * Deletes one SN tree row, then climbs through its ext_lpn parent. Example: parent P has
     * children a and b. Deleting a keeps P while b remains; deleting b leaves P childless, so P is
     * deleted and its own parent is checked the same way.
     */
    private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
        long mnInc = bsMnSnTreeRow.getLong("mn_inc");
        String extLpn = bsMnSnTreeRow.getString("ext_lpn");
        // old_mn_inc and old_lpn are added to the row passed in, which mutates the caller's row
        // object.
        bsMnSnTreeRow.setObject("old_mn_inc", bsMnSnTreeRow.getObject("mn_inc"));
        bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
        masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);
        // Remove the parent node as well once it has no children left
        if (!StringUtils.isEmpty(extLpn)) {
            DataTable tmpTable = getBsMnSnTreeChild(mnInc, extLpn);
            if (tmpTable.isEmpty()) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc", mnInc);
                p.setObject("lpn", extLpn);
                DataRow parentSnRow = checkHelper.checkData("bs_mn_sn_tree", p, 0L);
                if (null != parentSnRow) {
                    deleteBsMnSnTree(parentSnRow);
                }
            }
        }

    }

    /**
     * Appends only the rows whose mn_inc and lpn, joined into one string key, are not already in
     * the target list, so repeated subtree walks add no duplicates.
     */
    private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, List<DataRow> snTreeRowList) {
        List<String> tmpList = snTreeRowList.stream().map(x -> x.getLong("mn_inc") + x.getString("lpn")).collect(Collectors.toList());
        List<DataRow> newList = currentSnTreeRowList.stream().filter(x -> {
            long mnInc = x.getLong("mn_inc");
            String lpn = x.getString("lpn");
            return !tmpList.contains(mnInc + lpn);
        }).collect(Collectors.toList());
        snTreeRowList.addAll(newList);
    }

    /**
     * Opens the new LPN's first bs_mn_lpn record from listed columns of the source's last record.
     * The record gets a new mn_inc, mn_src_type 2, mn_out_way 3, lpn_init_qty and remain_qty equal
     * to qty, and cleared bind and check flags. mn_code stays the source's order. Only when that
     * equals mo_code_t are the slot, main, dosage and SKU fields replaced from the target slot.
     */
    private DataRow addBsMnLpnWithNewLpn(String moCodeT, BigDecimal qty, DataRow lpnLastBsMnLpnRow, DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, DataRow newLpnBsLpnStockRow) {
        String orgCode = lpnLastBsMnLpnRow.getString("org_code");
        DataRow p = DataRowImpl.create();
        p.addAll(lpnLastBsMnLpnRow, new String[]{"org_code", "mn_code", "out_store_code", "out_storeloc_code", "mtrl_code", "main_code", "is_main", "mtrl_spcl", "lotno", "sku_code", "is_cmp_sku", "lpn_out_stat", "lpn_mp_stat", "is_rcv", "rcv_by", "rcv_date", "is_wrqueue", "is_rc", "is_out_qc", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "dosage", "mn_code_t", "wp_code_t", "pl_code_t", "dev_code_t", "sub_code_t", "pos_code_t"});
        p.setObject("is_bind", "n");
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        p.setObject("tf_m_stat", 0);
        p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", orgCode);
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("lpn_init_qty", qty);
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);


        if (StringUtils.equals(moCodeT, lpnLastBsMnLpnRow.getString("mn_code"))) {
            p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
            p.setObject("is_main", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("is_main"));
            p.setObject("sku_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sku_code"));
            String mtrllocSkuCode = lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getString("sku_code");
            // is_cmp_sku is recomputed only when the slot defines a SKU: "y" if it equals the
            // source record's SKU, otherwise "n". With no slot SKU, the copied value stays.
            if (StringUtils.isNotEmpty(mtrllocSkuCode)) {
                String lpnSkuCode = lpnLastBsMnLpnRow.getString("sku_code");
                if (StringUtils.equals(mtrllocSkuCode, lpnSkuCode)) {
                    p.setObject("is_cmp_sku", "y");
                } else {
                    p.setObject("is_cmp_sku", "n");
                }
            }
            p.setObject("wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
            p.setObject("pl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pl_code"));
            p.setObject("dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
            p.setObject("sub_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sub_code"));
            p.setObject("pos_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_code"));
            p.setObject("pos_type", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_type"));
            p.setObject("dosage", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dosage"));
        }
        masterDaoHelper.insertTable("bs_mn_lpn", p);
        // The QC row is copied after the insert, because it needs the new record's mn_inc.
        copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * Copies the source record's QC row, if one exists, under the new record's mn_inc.
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
        if (null != tmpRow) {
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }
    }

    /**
     * Copies an SN subtree onto a record. A root node (mn_inc, LPN) is inserted first, then each
     * row is re-keyed to the record's mn_inc. Example: rows s1 with parent P and s2 with parent
     * s1, where P is not in the list, end up as s1 under the new LPN and s2 still under s1.
     */
    private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, List<DataRow> snTreeRowList) {
        if (!CollectionUtils.isEmpty(snTreeRowList)) {
            long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
            String newLpn = newLpnBsMnLpnRow.getString("lpn");
            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", newLpn);
            masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            // Nodes whose parent is not part of the copied tree are hung under the new lpn
            snTreeRowList.forEach(x -> {
                String extLpn = x.getString("ext_lpn");
                // The parent test compares against the lpn values of the list, which this loop
                // never changes, so rewriting earlier rows does not affect later tests.
                boolean anyMatch = snTreeRowList.stream().anyMatch(y -> StringUtils.equals(y.getString("lpn"), extLpn));
                if (!anyMatch) {
                    x.setString("ext_lpn", newLpn);
                }
                x.setObject("mn_inc", mnInc);
                masterDaoHelper.insertTable("bs_mn_sn_tree", x);
            });
        }
    }

    /**
     * Logs the source LPN's reduction under EVT_MES00016. lpn_qty_bf and lpn_qty are the old and
     * new remain_qty from the update row, and the mo_code is the source record's order.
     */
    private void addBsLogWithLpn(BigDecimal qty, DataRow lpnBsStockRow, DataRow lpnLastBsMnLpnRow, DataRow lpnBsMnLpnUpdateParams) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        lpnLastBsMnLpnRow.getNumeric("remain_qty");
        body.setObject("lpn_qty", lpnBsMnLpnUpdateParams.getObject("remain_qty"));
        body.setObject("lpn_qty_bf", lpnBsMnLpnUpdateParams.getObject("old_remain_qty"));
        body.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(lpnBsMnLpnUpdateParams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Logs the new LPN's creation under EVT_MES00016 with quantity going from 0 to qty. The full
     * stock row and new bs_mn_lpn row are attached as details.
     */
    private void addBsLogWithNewLpn(BigDecimal qty, String moCodeT, DataRow lpnBsStockRow, DataRow lpnBsMnLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", moCodeT);
        bsLogDto.add("bs_lpn_stock").addAll(lpnBsStockRow);
        bsLogDto.add("bs_mn_lpn").addAll(lpnBsMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Returns the new LPN's first record through the WMS return service. The back and MSD checks
     * are skipped, and asn_list is sent only when SN values exist. The check result is merged into
     * the parameters before saveByThird, so the save receives what the check computed.
     */
    private void invokeWmsBackValidateAndSave(BigDecimal qty, DataRow lpnLastBsMnLpnRow, List<String> snList) {
        DataRow p = DataRowImpl.create();
        p.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("aback_qty", qty);
        p.setObject("ais_bind_storeloc", "n");
        p.setObject("askip_back_check", "y");
        p.setObject("askip_msd_check", "y");
        if (!CollectionUtils.isEmpty(snList)) {
            p.setObject("asn_list", snList);
        }
        DataRow r = wmsBackMtrlByLpnService.checkByThird(p);
        p.addAll(r);
        p.setObject("opt_src_type", 48);
        p.setObject("is_update_mo", "y");
        wmsBackMtrlByLpnService.saveByThird(p);
    }

    /**
     * Issues the new LPN to the target order and slot through the WMS issue service. FIFO, bulk,
     * lock and store-permission checks are off, and the MSD check is on. The source record's
     * receive state, mp_stat_t and QC results are passed along with the mes_ prefix. The receive
     * user and date are sent only when is_rcv is "y".
     */
    private void invokeWmsMpValidateAndSave(String orgCode, String plCodeT, String moCodeT, DataRow lpnLastBsMnLpnRow, DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, DataRow newLpnBsStockRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCodeT);
        p.setObject("mo_code", moCodeT);
        p.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
        p.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
        p.setObject("mtrl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("mtrl_code"));
        p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        p.setObject("sel_sku_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sku_code"));
        p.setObject("sel_wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
        p.setObject("sel_dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
        p.setObject("sel_sub_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sub_code"));
        p.setObject("sel_pos_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_code"));
        p.setObject("is_skip_over", "y");
        p.setObject("is_check_fifo", "n");
        p.setObject("is_check_bulk", "n");
        p.setObject("is_check_msd", "y");
        p.setObject("is_check_ts_lock", "n");
        p.setObject("is_check_user_store_power", "n");
        DataRow r = wmsSmtMpSaveService.checkByLpnForThird(p);
        p.addAll(r);
        p.setObject("opt_src_type", 48);
        p.setObject("is_mes", "y");
        p.setObject("is_update_mo", "y");

        String isRcv = lpnLastBsMnLpnRow.getString("is_rcv");
        p.setObject("mes_is_rcv", isRcv);
        p.setObject("mes_mn_out_way", 3);
        p.setObject("mes_old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("mes_mp_stat_t", lpnLastBsMnLpnRow.getObject("mp_stat_t"));
        if (StringUtils.equals(isRcv, "y")) {
            p.setObject("mes_rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
            p.setObject("mes_rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
        }
        DataRow lpnBsMnLpnQcRow = getBsMnLpnQc(lpnLastBsMnLpnRow.getLong("mn_inc"));
        if (null != lpnBsMnLpnQcRow) {
            p.setObject("mes_out_qc_stat", lpnBsMnLpnQcRow.getObject("out_qc_stat"));
            p.setObject("mes_out_qc_code", lpnBsMnLpnQcRow.getObject("out_qc_code"));
            p.setObject("mes_out_qc_by", lpnBsMnLpnQcRow.getObject("out_qc_by"));
            p.setObject("mes_out_qc_date", lpnBsMnLpnQcRow.getObject("out_qc_date"));
        }
        wmsSmtMpSaveService.saveByLpnForThird(p);
    }

    /**
     * save passes the new LPN's stock row and its first bs_mn_lpn record here. That record is
     * marked returned: lpn_out_stat 2, lpn_mp_stat 5, bk_type 5, with qty added to bk_qty and set
     * as lbk_qty and userrt_initqty. in_store_code is taken from the stock row's store.
     */
    private DataRow updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, DataRow lpnBsLpnStockRow, DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("lpn_out_stat", 2);
        p.setObject("lpn_mp_stat", 5);
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        p.setObject("bk_by", requestHelper.getUser().getUserCode());
        p.setObject("bk_date", masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("lbk_qty", qty);
        p.setObject("in_store_code", lpnBsLpnStockRow.getObject("store_code"));
        p.setObject("userrt_initqty", qty);
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("old_lpn_out_stat", lpnLastBsMnLpnRow.getObject("lpn_out_stat"));
        p.setObject("old_lpn_mp_stat", lpnLastBsMnLpnRow.getObject("lpn_mp_stat"));
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_lbk_qty", lpnLastBsMnLpnRow.getObject("lbk_qty"));
        p.setObject("old_in_store_code", lpnLastBsMnLpnRow.getObject("in_store_code"));
        p.setObject("old_userrt_initqty", lpnLastBsMnLpnRow.getObject("userrt_initqty"));
        masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;
    }

    /**
     * Writes BS0050 return queue rows for qty. The order fields come from the given record's
     * mn_code and the given bs_mo row's erp_mo. Components of a complex material each get quantity
     * board_qty × qty. Example: qty 10 with component X summed to 3 gives a row of 30 for X.
     * Otherwise a single row carries qty.
     */
    private List<DataRow> addBsQueueWithOldLpnBackWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, DataRow lpnBsMoRow, DataRow lpnBsLpnStockRow, DataRow lpnLastBsMnLpnRow) {
        String orgCode = lpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
        List<DataRow> queueRowList = new ArrayList<>();
        DataRow queueRow = DataRowImpl.create();
        queueRow.setObject("org_code", orgCode);
        queueRow.setObject("trx_code", createTrxCode(orgCode));
        queueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        queueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        queueRow.setObject("trx_type", "BS0050");
        queueRow.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        queueRow.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        queueRow.setObject("store_code", lpnBsLpnStockRow.getObject("store_code"));
        queueRow.setObject("quantity", qty);
        queueRow.setObject("erp_lotno", lpnBsLpnStockRow.getObject("erp_lotno"));
        queueRow.setObject("sku_code", lpnBsLpnStockRow.getObject("sku_code"));
        queueRow.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
        queueRow.setObject("erp_mo", lpnBsMoRow.getObject("erp_mo"));
        queueRow.setObject("opt_src_type", 48);
        queueRow.setObject("main_code", lpnLastBsMnLpnRow.getObject("main_code"));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0L);
        queueRow.setObject("merge_qty", BigDecimal.ZERO);
        DataTable complexMtrlTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(queueRow);
                tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);
                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRowList.add(queueRow);
        }
        queueRowList.forEach(x -> masterDaoHelper.insertTable("bs_queue", x));
        return queueRowList;
    }

    /**
     * Inbound (io_type 1) material transaction for the return. It reuses the queue row's trx_code,
     * trx_seq and opt_src_type and carries the source order code.
     */
    private void addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(BigDecimal qty, String lpnMoCode, DataRow lpnBsLpnStockRow, DataRow bsQueueRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "BS0050");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("is_vmtran", "n");
        p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));
        p.setObject("trx_qty", qty);
        p.setObject("io_type", 1);
        p.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        p.setObject("mtrl_code", lpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("erp_lotno", lpnBsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code", lpnBsLpnStockRow.getObject("sku_code"));
        p.setObject("mo_code", lpnMoCode);
        p.setObject("store_code", lpnBsLpnStockRow.getObject("store_code"));
        p.setObject("ref_trx_seq", 0);
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * Return log EVT_WMS00049. The stock detail shows loc_stat 2 to 1 and quantity 0 to qty, and
     * the bs_mn_lpn detail is the return update row.
     */
    private void addBsLogWithOldLpnBackWhenNotEqMoCodeTargetAndDisableWms(BigDecimal qty, String lpnMoCode, DataRow lpnBsLpnStoreRow, DataRow lpnUpdateBsMnLpnParam) {
        BsLogDto logDto = new BsLogDto();
        DataRow body = logDto.getBody();
        body.setObject("org_code", lpnBsLpnStoreRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00049");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsLpnStoreRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsLpnStoreRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsLpnStoreRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", lpnMoCode);
        DataRow bsMnStockDataRow = logDto.add("bs_lpn_stock");
        bsMnStockDataRow.setObject("old_loc_stat", 2);
        bsMnStockDataRow.setObject("loc_stat", 1);
        bsMnStockDataRow.setObject("old_lpn_qty", BigDecimal.ZERO);
        bsMnStockDataRow.setObject("lpn_qty", qty);
        DataRow bsMnLpnDataRow = logDto.add("bs_mn_lpn");
        bsMnLpnDataRow.addAll(lpnUpdateBsMnLpnParam);
        bsService.insertBsLog(logDto);
    }

    /**
     * Asks BsService for an RC code for the new LPN under the target order's customer and product,
     * with amn_code null. It returns null when no rc_code comes back or it is empty.
     */
    private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
        p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
        p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setNull("amn_code");

        DataRow r = bsService.bsGetLpnPartRcCode(p);
        if (r.existsAndNotEmpty("rc_code")) {
            rcCode = r.getString("rc_code");
        }
        return rcCode;
    }

    /**
     * Opens the new LPN's record under mo_code_t. Every column of the source's last record is
     * copied first, then overridden: a new mn_inc, the target slot, the new LPN and its store and
     * material, qty as initial and remaining quantity, lpn_out_stat and lpn_mp_stat 1, and
     * is_wrqueue "y". Bind, feeder, load, target and check columns are cleared. is_cmp_sku is "y"
     * only when the slot SKU is non-empty and equals the new stock's SKU.
     */
    private DataRow addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, String moCodeT, String isRc, DataRow lpnLastBsMnLpnRow, DataRow newLpnBsLpnStockRow, DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow) {
        DataRow p = DataRowImpl.create();
        p.addAll(lpnLastBsMnLpnRow);
        p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("mn_code", moCodeT);
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("out_store_code", newLpnBsLpnStockRow.getObject("store_code"));
        p.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        p.setObject("is_main", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("is_main"));
        p.setObject("mtrl_spcl", lpnLastBsMnLpnRow.getObject("mtrl_spcl"));
        p.setObject("lotno", lpnLastBsMnLpnRow.getObject("lotno"));
        String mtrllocSkuCode = lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getString("sku_code");
        String newLpnStockSkuCode = newLpnBsLpnStockRow.getString("sku_code");
        p.setObject("sku_code", mtrllocSkuCode);
        if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equals(mtrllocSkuCode, newLpnStockSkuCode)) {
            p.setObject("is_cmp_sku", "y");
        } else {
            p.setObject("is_cmp_sku", "n");
        }
        p.setObject("lpn_init_qty", qty);
        p.setObject("lpn_out_stat", 1);
        p.setObject("lpn_mp_stat", 1);
        p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
        p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
        p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
        p.setObject("is_wrqueue", "y");
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);
        p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));
        p.setObject("wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
        p.setObject("pl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pl_code"));
        p.setObject("dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
        p.setObject("sub_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sub_code"));
        p.setObject("pos_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_code"));
        p.setObject("pos_type", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_type"));
        p.setObject("dosage", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dosage"));
        p.setObject("is_rc", isRc);
        p.setObject("bk_qty", BigDecimal.ZERO);
        p.setObject("bk_type", 0);
        p.setObject("is_bind", "n");
        p.setObject("mp_stat_t", 0);
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        p.setObject("tf_m_stat", 0);

        // Clears columns that the full copy above would otherwise bring over from the source
        // record.
        p.setNull("bk_by", "bk_date", "bind_by", "bind_date", "feeder_code", "unbind_by", "unbind_date", "ld_by",
                "ld_date", "ud_by", "ud_date", "mn_code_t", "wp_code_t", "pl_code_t", "dev_code_t", "wu_code_t", "sub_code_t", "pos_code_t", "check_cause", "online_check_by", "online_check_date", "tf_code", "remark");
        masterDaoHelper.insertTable("bs_mn_lpn", p);
        copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * Links the new LPN and its new record to an RC code in bs_rc_lpn under a fresh uuid.
     */
    private void addBsRcLpn(String orgCode, String arcCode, long mnInc, DataRow newLpnBsStockRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("rc_lpn_id", uuidHelper.next());
        insertP.setObject("org_code", orgCode);
        insertP.setObject("rc_code", arcCode);
        insertP.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
        insertP.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
        insertP.setObject("mn_inc", mnInc);
        masterDaoHelper.insertTable("bs_rc_lpn", insertP);
    }

    /**
     * Writes WMS0003 issue queue rows for the new LPN under the target order. A complex material
     * gets one row per component, with its own queue_inc and quantity board_qty × qty. Otherwise
     * the base row is used with the queue_inc assigned at the start and quantity qty.
     */
    private List<DataRow> addBsQueueWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow, DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow) {
        String orgCode = newLpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
        List<DataRow> queueRowList = new ArrayList<>();
        DataRow queueRow = DataRowImpl.create();
        queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        queueRow.setObject("org_code", orgCode);
        queueRow.setObject("trx_code", createTrxCode(orgCode));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        queueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        queueRow.setObject("trx_type", "WMS0003");
        queueRow.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        queueRow.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        queueRow.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
        queueRow.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
        queueRow.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));
        queueRow.setObject("mo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        queueRow.setObject("erp_mo", moCodeTargetBsMoRow.getObject("erp_mo"));
        queueRow.setObject("opt_src_type", 48);
        queueRow.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0L);
        queueRow.setObject("merge_qty", BigDecimal.ZERO);
        DataTable complexMtrlTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(queueRow);
                tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);
                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRow.setObject("quantity", qty);
            queueRowList.add(queueRow);
        }

        queueRowList.forEach(x -> masterDaoHelper.insertTable("bs_queue", x));
        return queueRowList;
    }

    /**
     * Outbound (io_type 2) material transaction for the issue. It takes trx_code, trx_seq and
     * opt_src_type from the first issue queue row.
     */
    private void addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, String moCodeT, DataRow newLpnBsLpnStockRow, DataRow bsQueueRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "WMS0003");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("is_vmtran", "n");
        p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));
        p.setObject("trx_qty", qty);
        p.setObject("io_type", 2);
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));
        p.setObject("mo_code", moCodeT);
        p.setObject("ref_trx_code", bsQueueRow.getObject("ref_trx_code"));
        p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
        p.setObject("ref_trx_seq", 0);
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * Issue log EVT_WMS00030. The stock detail shows loc_stat 1 to 2 and quantity qty to 0, and
     * the bs_mn_lpn detail is the target-order record.
     */
    private void addBsLogWithNewLpnMpWhenNoEqMoCodeTargetAndDisableWms(BigDecimal qty, String moCodeT, DataRow newLpnBsLpnStockRow, DataRow addBsMnLpnParam) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00030");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        body.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        body.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", BigDecimal.ZERO);
        body.setObject("lpn_qty_bf", qty);
        body.setObject("mo_code", moCodeT);
        DataRow bsLpnStockRow = bsLogDto.add("bs_lpn_stock");
        bsLpnStockRow.setObject("old_loc_stat", 1);
        bsLpnStockRow.setObject("loc_stat", 2);
        bsLpnStockRow.setObject("old_lpn_qty", qty);
        bsLpnStockRow.setObject("lpn_qty", BigDecimal.ZERO);
        DataRow bsMnLpnRow = bsLogDto.add("bs_mn_lpn");
        bsMnLpnRow.addAll(addBsMnLpnParam);
        bsService.insertBsLog(bsLogDto);
    }


    /**
     * Calls the SMT relieve service with remove_tag 0 and a remark built from message smt.msg.0233
     * and the LPN.
     */
    private void invokeSmtRemovePreSl(String orgCode, String moCode, String lpnId, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCode);
        p.setObject("remove_tag", 0);
        p.setObject("alpn_id", lpnId);
        p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0233", lpn));
        smtRelieveCommonService.smtRemovePreSL(p);
    }

    /**
     * Asks BsRcService for the RC code of an online record by mn_inc. It returns null when rc_code
     * is absent or empty.
     */
    private String invokeBsGetRcCodeForOnlineLpn(String orgCode, long mnInc) {
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amn_inc", mnInc);
        DataRow r = bsRcService.bsGetRcCodeForOnlineLpn(p);
        if (r.existsAndNotEmpty("rc_code")) {
            rcCode = r.getString("rc_code");
        }
        return rcCode;
    }

    /**
     * True when any LPN whose stock ext_lpn is the given pack has a bs_mn_lpn record with
     * lpn_mp_stat 2 and mn_out_date within 180 days before to 1 day after the server time.
     */
    private boolean extLpnHasSlData(String orgCode, String lpn) {
        String sql = "select 1 from bs_lpn_stock a \n" +
                " inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn=b.lpn \n" +
                " where a.org_code =:org_code and a.ext_lpn =:lpn \n" +
                " and b.lpn_mp_stat =2 \n" +
                " and b.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("lpn", lpn);
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.hasData(sql, p);
    }

    /**
     * Reads org parameter bsp007 as an int, with 1 as the default when unset.
     */
    private int getBsp007(String orgCode) {
        int bsp007Val = bsOrgPrmService.getIntDef(orgCode, "bsp007", 1);
        return bsp007Val;
    }

    private String getBsp013(String orgCode) {
        String bsp013Val = bsOrgPrmService.getString(orgCode, "bsp013", true);
        return bsp013Val;
    }

    private String getBsp014(String orgCode) {
        String bsp014Val = bsOrgPrmService.getString(orgCode, "bsp014", false);
        return bsp014Val;
    }

    /**
     * Forwards to the logger only when debug level is enabled.
     */
    private void debug(String msg, Object... obj) {
        if (logger.isDebugEnabled()) {
            logger.debug(msg, obj);
        }
    }

    /**
     * True when split_mode is absent or empty. Otherwise true only for 3 or 4. Example: split_mode
     * 2 gives false, so save leaves bs_lpn_reg as it is. Mode 3 is the one getSplitModelInfo
     * forces when bsp007 is 1.
     */
    private boolean isNeedToUpdateBsLpnReg(DataRow params) {
        boolean result = true;
        if (params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            result = IntStream.of(3, 4).anyMatch(x -> x == splitMode);
        }
        return result;
    }

    /**
     * The preference row is keyed by the current user and the given code. Check type 0 lets it
     * return null, and callers treat null as no saved preference.
     */
    private DataRow getBsLocalPrm(String localPrmCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("user_code", requestHelper.getUser().getUserCode());
        p.setObject("local_prm_code", localPrmCode);
        DataRow bsLocalPrmRow = checkHelper.checkData("bs_local_prm", p, 0L);
        return bsLocalPrmRow;
    }

    /**
     * Parses the stored JSON object and returns split_mode for the given org when that key is
     * present and non-empty. Otherwise it returns an empty row. Example: {"A":2} with org A gives
     * split_mode 2; with org B it gives nothing.
     */
    private DataRow getOrgCodeSplitModelValue(String orgCode, String localPrmValueStr) {
        DataRow resultRow = DataRowImpl.create();
        CaseSensitiveDataRowImpl localPrmValueRow = CoreUtils.jsonToObject(localPrmValueStr, CaseSensitiveDataRowImpl.class);
        if (localPrmValueRow.existsAndNotEmpty(orgCode)) {
            int splitMode = localPrmValueRow.getInt(orgCode);
            resultRow.setObject("split_mode", splitMode);
        }
        return resultRow;
    }

    /**
     * Inserts a new valid preference row whose value is a one-entry JSON object mapping the org
     * code to the mode. The row name comes from message mes.msg.1884.
     */
    private void addBsLocalPrm(String localPrmCode, String orgCode, int splitModel) {
        DataRow tmp = CaseSensitiveDataRowImpl.create();
        tmp.setObject(orgCode, splitModel);
        DataRow p = DataRowImpl.create();
        p.setObject("user_code", requestHelper.getUser().getUserCode());
        p.setObject("local_prm_code", localPrmCode);

        p.setObject("local_prm_name", messageHelper.get("mes.msg.1884"));
        p.setObject("local_prm_value", CoreUtils.objectToJson(tmp));
        p.setObject("is_valid", "y");
        masterDaoHelper.insertTable("bs_local_prm", p);

    }

    /**
     * Rebuilds the JSON map from the stored value, when there is one, then sets the org's entry,
     * so other orgs' modes survive the update. The row is matched through old_user_code and
     * old_local_prm_code.
     */
    private void updateBsLocalPrm(DataRow bsLocalPrmRow, String orgCode, int splitModel) {
        DataRow newLocalPrmValueJsonRow = CaseSensitiveDataRowImpl.create();
        if (bsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
            String localPrmValueStr = bsLocalPrmRow.getString("local_prm_value");
            HashMap<String, Object> hashMap = (HashMap<String, Object>) CoreUtils.jsonToObject(localPrmValueStr, HashMap.class);
            newLocalPrmValueJsonRow.addMap(hashMap);
        }
        newLocalPrmValueJsonRow.setObject(orgCode, splitModel);
        DataRow p = DataRowImpl.create();
        p.setObject("local_prm_value", CoreUtils.objectToJson(newLocalPrmValueJsonRow));
        p.setObject("old_user_code", bsLocalPrmRow.getObject("user_code"));
        p.setObject("old_local_prm_code", bsLocalPrmRow.getObject("local_prm_code"));
        masterDaoHelper.updateTable("bs_local_prm", p);
    }

}
