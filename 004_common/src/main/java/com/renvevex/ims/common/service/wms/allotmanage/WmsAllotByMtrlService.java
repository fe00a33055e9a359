/*
 * Implements the by-material flow for stock allotment on top of WmsAllotByLpnService, overriding
 * or reusing its step methods. Every step reads and writes one shared params DataRow. Choosing the
 * allot order stores its header and destination fields in params. Later steps list the order's
 * open material lines, load candidate LPN stock for a scanned material, and check lot data, target
 * location, quantity and user material power. Candidates are narrowed by matching order lines on
 * material, SKU and lot, keeping one row per lpn_id, dropping LPNs returned by the take-stock lock
 * lookup, and applying the order's fl_rule; saving delegates to saveByLpnForSeqLpn with
 * material-mode flags set.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsAllotByMtrlService extends WmsAllotByLpnService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnStockService bsLpnStockService;


    /**
     * Requires org_code and allot_code, loads the wms_allot header and checks the user's store
     * power on it. It then copies the header and its destination fields (to_org_code,
     * to_store_code, is_of_allot, rcv_type) into params so later steps read them without another
     * query.
     */
    public void checkStepSelectAllotCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "allot_code"}, 3L);
        DataRow allotRowData = checkHelper.checkData("wms_allot", params, 8707L);

        wmsAllotCommonService.checkUserStorePower(allotRowData);

        Params wmsAllotDto = new Params(allotRowData);
        params.setObject("wms_allot", wmsAllotDto);
        params.setObject("allot_code", wmsAllotDto.getString("allot_code"));
        params.setObject("rcv_type", wmsAllotDto.getObject("rcv_type"));

        // is_org_code_eq is "y" only when the order's destination org equals the request org, for
        // example org A allotting to org A; otherwise it is "n".
        boolean isEqOrgCode = allotRowData.getString("to_org_code").equals(params.getString("org_code"));
        params.setString("is_org_code_eq", isEqOrgCode ? "y" : "n");

        params.setString("to_org_code", wmsAllotDto.getString("to_org_code"));
        params.setString("to_store_code", wmsAllotDto.getString("to_store_code"));
        params.setString("is_of_allot", wmsAllotDto.getString("is_of_allot"));
    }

    @Override
    public void checkStepSelectMtrlTable(DataRow params) {
        // 按物料选择物料记录
        DataTable mtrlDtTable = getWmsAllotMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            DataRow allotRow = checkHelper.checkData("wms_allot", params, 515L);
            // With is_of_allot "n", allot_code is cleared from params before wms.msg.0564 is
            // thrown; any other value gives the generic wms.msg.0135.
            if ("n".equals(allotRow.getString("is_of_allot"))) {
                params.setNull("allot_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0564", allotRow.getString("allot_code")));
            }

            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }
    }

    /**
     * Extra checks that run only when an LPN has been picked (select_lpn_id). Each time, it then
     * runs the common scan check and the shared pre-save check.
     */
    @Override
    protected void checkStepSelectLpnStockTableAfter(DataRow params) {
        if (params.existsAndNotEmpty("select_lpn_id")) {
            DataRow allotDataRow = checkHelper.checkData("wms_allot", params, 3L);

            DataRow bsLpnStockParams = DataRowImpl.create();
            bsLpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
            DataRow selectLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 1L);

            DataRow srcOrgParam = DataRowImpl.create();
            srcOrgParam.setString("org_code", allotDataRow.getString("org_code"));
            srcOrgParam.setString("mtrl_code", selectLpnStockRow.getString("mtrl_code"));
            // ERP lot data is checked against the source org, and below also against the
            // destination org when the two orgs differ, so a cross-org allot needs valid lot data
            // on both sides.
            wmsAllotCommonService.checkErpLotnoData(srcOrgParam, selectLpnStockRow);

            if (!allotDataRow.getString("org_code").equals(allotDataRow.getString("to_org_code"))) {
                DataRow toOrgParam = DataRowImpl.create();
                toOrgParam.setString("org_code", allotDataRow.getString("to_org_code"));
                toOrgParam.setString("mtrl_code", selectLpnStockRow.getString("mtrl_code"));
                wmsAllotCommonService.checkErpLotnoData(toOrgParam, selectLpnStockRow);
            }

            // The destination location is checked for this material and the order's destination
            // store only when the user has supplied to_storeloc_code.
            if (params.existsAndNotEmpty("to_storeloc_code")) {
                DataRow checkParams = new DataRowImpl();

                checkParams.setString("aorg_code", allotDataRow.getString("to_org_code"));
                checkParams.setString("amtrl_code", selectLpnStockRow.getString("mtrl_code"));
                checkParams.setString("astore_code", allotDataRow.getString("to_store_code"));
                checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));

                bsService.bsCheckMtrlStoreloc(checkParams);
            }

            // A default allot quantity of zero means nothing can be allotted; the message names
            // the SKU and lot of the first row of the material detail table.
            BigDecimal maxAllotQty = getAllotDefNumber(params);
            if (NumberUtils.equal(maxAllotQty, BigDecimal.ZERO)) {
                DataRow dsMtrlDr = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class).get(0);
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1871", wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), maxAllotQty));
            }

            checkMtrlFule(params, allotDataRow, selectLpnStockRow);
        }

        checkStepScanLpnCommon(params);

        DataRow allotRow = checkHelper.checkData("wms_allot", params, 1L);
        // check_num is set to "n" only for this pre-save call and removed right after, so it does
        // not stay in params for later steps.
        params.setString("is_allot_no", "y");
        params.setString("check_num", "n");
        wmsAllotCommonService.saveMtrlBefCheck(params, allotRow);
        params.remove("check_num");
    }

    /**
     * Confirms that the picked LPN is among the candidates getMpLpnStockDt returns, which are
     * already ordered and screened by fl_rule. The check runs only when the header's fl_rule is
     * not 3, an LPN is selected, and the material has mg_type 3 in the LPN's org. For example,
     * with fl_rule 1 and an LPN missing from the candidates, wms.msg.0521 reports the LPN,
     * material or lot and the display name of fl_rule 1.
     */
    private void checkMtrlFule(DataRow params, DataRow allotData, DataRow selectLpnStockRow) {
        DataRow commParam = DataRowImpl.create();
        commParam.setString("org_code", selectLpnStockRow.getString("org_code"));
        commParam.setString("mtrl_code", selectLpnStockRow.getString("mtrl_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", commParam, 1L);

        boolean isCheckFlue = 3 != allotData.getInt("fl_rule")
                && params.existsAndNotEmpty("select_lpn_id")
                && 3 == bsMtrlRow.getInt("mg_type");
        if (isCheckFlue) {
            DataRow stockDtRow = getMpLpnStockDt(params);
            DataTable bslpnStockTable = stockDtRow.getObject("bs_lpn_stock_table", DataTable.class);
            boolean isOk = false;
            // A null or empty candidate table leaves isOk false, so the check fails.
            if (bslpnStockTable != null && !bslpnStockTable.isEmpty()) {
                isOk = bslpnStockTable.stream().anyMatch(screenRow -> Objects.equals(screenRow.getString("lpn_id"), params.getString("select_lpn_id")));
            }
            if (!isOk) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0521",
                        getLpnOrMtrlOrLotnoColumnDesc(selectLpnStockRow),
                        getLpnOrMtrlOrLotno(selectLpnStockRow),
                        columnMapHelper.getColumnValueName("fifo_rule", allotData.getInt("fl_rule"))));
            }
        }

    }

    /**
     * Resolves the scanned LPN QR code to an LPN, finds the newest open allot order that contains
     * the LPN's material, and returns that order's header after running the order-selection step.
     */
    @Override
    public DataRow scanLpnFindAllot(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);


        String allotCode = findAllotCodeByLpn(params);
        params.setString("allot_code", allotCode);
        String lpn = params.getString("lpn");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("allot_code", allotCode);
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        String sql = "select 1 from bs_mtrl where org_code=:org_code and mtrl_code =:mtrl_code and mg_type=1";
        // The query binds params, which findAllotCodeByLpn has just filled with the LPN's
        // mtrl_code. The material must have mg_type 1 in the request org; otherwise the error
        // shows its actual mg_type name.
        if (!masterDaoHelper.hasData(sql, params)) {
            DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", selParams, 1L);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0128", lpn, params.getString("mtrl_code"),
                    columnMapHelper.getColumnValueName("mg_type", mtrlDataRow.getInt("mg_type")), lpnQrcode));
        }

        checkStepSelectAllotCode(params);
        return params.getObject("wms_allot", DataRow.class);
    }

    @Override
    public DataRow getWmsAllotMtrlDt(DataRow params) {
        params.remove(getCheckUserMtrlPowerParamsKey());
        DataTable dataTable = getWmsAllotMtrlDtTable(params);
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 515L);
        // Unlike checkStepSelectMtrlTable, an empty table with is_of_allot other than "n" yields
        // an empty result here rather than an error.
        if ("n".equals(allotRow.getString("is_of_allot")) && dataTable.isEmpty()) {
            params.setNull("allot_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0564", allotRow.getString("allot_code")));
        }

        params.setString(getCheckUserMtrlPowerParamsKey(), "y");
        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            filterMtrlDtByUserPower(params, dataTable);
        }

        DataRow result = DataRowImpl.create();
        result.setObject("wms_allot_mtrl_dt_table", dataTable);

        return result;
    }

    /**
     * Requires a numeric allot_qty. It reloads the stock row of the first entry in
     * bs_lpn_stock_table and checks the quantity against it; any other entries are not checked
     * here.
     */
    public void checkAllotNumber(DataRow params) {
        checkHelper.checkNumberDataRow(params, "allot_qty", 515L);

        DataTable selectMtrlDtTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", selectMtrlDtRow, 1L);

        wmsAllotCommonService.checkAllotByMtrlNumber(params, lpnStockRow);
    }

    @Override
    public void checkBeforeSave(DataRow params) {
        super.checkStepSelectMoCode(params);
        checkStepSelectMtrlTable(params);
        checkStepScanCode(params);
        // The destination location is checked only when bind_storeloc is "y" and to_storeloc_code
        // is present.
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))
                && params.existsAndNotEmpty("to_storeloc_code")) {
            wmsAllotCommonService.checkToStoreloc(params);
        }

        super.checkStepSelectLpnStockTable(params);
        checkAllotNumber(params);
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 1L);
        params.setString("is_allot_no", "y");
        wmsAllotCommonService.saveMtrlBefCheck(params, allotRow);
    }

    @Override
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        params.setString("src_allot_by_mtrl", "y");
        params.setString("is_pack_lpn", "n");
        super.saveByLpnForSeqLpn(params);

        // When is_up_mtrl is set, the lines are reloaded after saving. Without is_show_all_mtrl
        // "y", only lines with uncmp_qty > 0 come back, so an empty table means every line is
        // complete. hd_allot_success "y" is then set only for orders with is_of_allot "n".
        if (params.existsAndNotEmpty("is_up_mtrl")) {
            DataTable allotMtrlDt = getWmsAllotMtrlDtTable(params);
            DataRow allotRow = checkHelper.checkData("wms_allot", params, 3L);
            if ("n".equals(allotRow.getString("is_of_allot")) && allotMtrlDt.isEmpty()) {
                params.setString("hd_allot_success", "y");
            }
        }
    }

    @Override
    public DataTable getWmsAllotMtrlDtTable(DataRow params) {
        //移库单明细表
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 3L);

        // is_show_all_mtrl defaults to "n" when absent, which keeps only lines with open quantity.
        String isShowAllMtrl = params.exists("is_show_all_mtrl") ? params.getString("is_show_all_mtrl") : "n";
        String orderRule = checkHelper.checkParamsAndGetValue(params, "order_rule", 3L, String.class);

        DataRow selectParam = DataRowImpl.create();
        StringBuilder sql = new StringBuilder();
        sql.append("with tmp_allot as (\n")
                .append(" select a.global_id,a.seq,a.allot_code,a.mtrl_code,a.org_code,a.allot_qty,a.cmp_qty,a.uncmp_qty")
                .append(",a.sku_code,a.lotno,b.mtrl_name,b.mtrl_desc\n")
                .append(" from wms_allot_mtrl a ")
                .append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n")
                .append(" where a.org_code = :org_code and a.allot_code = :allot_code ")
                .append("and b.mg_type in(2,3) ");
        // When user material power applies and the user is restricted, lines are limited to
        // materials the user may handle for control item 5. Wrapping user_ctl_range in commas
        // matches 5 only as a whole item: "3,5" becomes ",3,5," and matches, while "15" becomes
        // ",15," and does not.
        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getObject("org_code"));
            p.setObject("auser_code", requestHelper.getUser().getUserCode());
            p.setObject("auser_ctl_item", 5);
            boolean flag = bsService.bsIsMtrlUserPower(p);
            if (flag) {
                sql.append("and exists(select 1 from bs_mtrl_user x where a.org_code=x.org_code \n")
                        .append("and a.mtrl_code=x.mtrl_code and x.user_code=:user_code and ','" + " || x.user_ctl_range || "
                                + "','" + " like '%,5,%')");

                selectParam.setString("user_code", requestHelper.getUser().getUserCode());
            }
        }
        // Closes tmp_allot; the uncmp_qty > 0 filter is added unless all lines were requested.
        sql.append("y".equals(isShowAllMtrl) ? ")," : "and a.uncmp_qty>0 ), ");

        if ("mtrl".equals(orderRule)) {
            // With order_rule "mtrl" tmp_loc is an always-empty set, so the left join gives a null
            // storeloc_code for every line.
            sql.append(" tmp_loc as ( select null mtrl_code,null storeloc_code from wms_allot where 1=0 )");
        } else {
            // For other rules, each material's highest storeloc_code among source-store stock with
            // the matching quality status serves as its sort location.
            sql.append(" tmp_loc as ( select mtrl_code,max(storeloc_code) storeloc_code \n")
                    .append("  from bs_lpn_stock a\n")
                    .append("  where exists(select 1 from tmp_allot x where x.org_code = :org_code and a.mtrl_code = x.mtrl_code)\n")
                    .append("  and a.store_code=:store_code and a.org_code=:org_code and a.qlty_stat=:allot_type group by mtrl_code ) ");
        }

        sql.append(" select a.*,c.sku_name,b.storeloc_code \n")
                .append(" from tmp_allot a \n")
                .append("  left join tmp_loc b on a.mtrl_code=b.mtrl_code\n")
                .append("  left join bs_mtrl_sku_hd c on c.org_code = :org_code and a.mtrl_code=c.mtrl_code and a.sku_code=c.sku_code\n")
                .append(" order by \n");

        sql.append("mtrl".equals(orderRule) ? " a.mtrl_code,a.global_id " : " b.storeloc_code,a.global_id ");

        selectParam.setString("org_code", params.getString("org_code"));
        selectParam.setString("allot_code", params.getString("allot_code"));

        selectParam.setString("store_code", allotRow.getString("src_store_code"));
        // qlty_stat is compared with allot_type + 1; for example, allot_type 1 selects stock with
        // qlty_stat 2. The binding matters only when tmp_loc queries stock.
        selectParam.setObject("allot_type", allotRow.getInt("allot_type") + 1);

        // max_top, when given, caps the number of returned rows.
        if (params.existsAndNotEmpty("max_top")) {
            return masterDaoHelper.selectTop(sql.toString(), selectParam, params.getInt("max_top"));
        } else {
            return masterDaoHelper.select(sql.toString(), selectParam);
        }


    }

    /**
     * Resolves lpn_qrcode to an LPN through the QR code service and loads its stock row in the
     * request org. It writes the row's mtrl_code into params, then looks up allot orders for that
     * material. The LPN is written back to params only after a matching order is found.
     */
    private String findAllotCodeByLpn(DataRow params) {
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        checkHelper.checkParams(params, "lpn_qrcode", 3L);

        String orgCode = params.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);

        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);

        DataRow par = DataRowImpl.create();
        par.setString("org_code", orgCode);
        par.setString("lpn", lpn);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", par, 3L);
        params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

        // Candidate orders have allot_audit_stat 2, allot_stat other than 3, and open quantity
        // (uncmp_qty > 0) on a line for this material. The query binds org_code and mtrl_code from
        // params.
        String sql = "select wms_allot.allot_code from wms_allot_mtrl left join wms_allot on " +
                "wms_allot_mtrl.org_code = wms_allot.org_code and wms_allot_mtrl.allot_code = wms_allot.allot_code " +
                " where wms_allot.allot_audit_stat = 2 and wms_allot.allot_stat != 3 and " +
                "wms_allot_mtrl.org_code = :org_code and wms_allot_mtrl.mtrl_code = :mtrl_code " +
                " and wms_allot_mtrl.uncmp_qty > 0 order by wms_allot.created_date desc";

        // Newest first by created_date with a top of 1, so only the most recently created matching
        // order is used.
        DataTable lpnDtDataTable = masterDaoHelper.selectTop(sql, params, 1);

        if (lpnDtDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0507", lpn));
        }
        params.setString("lpn", lpn);

        return lpnDtDataTable.get(0).getString("allot_code");
    }

    /**
     * Checks a material against the current order in sequence, failing at the first problem. It
     * must exist in the source org and appear on the order. In the destination org it must exist,
     * not have is_valid "n", and not have mg_type 1. The user's material power is checked last
     * when enabled.
     */
    public void checkMtrl(DataRow params) {
        checkHelper.checkParams(params, "mtrl_code", 3L);


        DataRow commParam = DataRowImpl.create();
        commParam.setString("org_code", params.getString("org_code"));
        commParam.setString("mtrl_code", params.getString("mtrl_code"));
        checkHelper.checkData("bs_mtrl", commParam, 524297L);

        DataRow allotRowDto = checkHelper.checkData("wms_allot", params, 8707L);
        commParam.setString("allot_code", allotRowDto.getString("allot_code"));
        String sql = new StringBuilder().append("select 1 from wms_allot_mtrl ").append("where org_code = :org_code and allot_code = :allot_code and mtrl_code = :mtrl_code ").toString();

        if (!masterDaoHelper.hasData(sql, commParam)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0530",
                    params.getString("mtrl_code"), allotRowDto.getString("allot_code")));
        }

        // commParam is reused for the destination lookup, so it is cleared first to drop
        // allot_code and the source org.
        commParam.clear();
        commParam.setString("org_code", allotRowDto.getString("to_org_code"));
        commParam.setString("mtrl_code", params.getString("mtrl_code"));
        // Looked up with flag 0L, whose possible null result is handled right below with a
        // specific message instead of a generic one.
        DataRow toMtrlDataRow = checkHelper.checkData("bs_mtrl", commParam, 0L);
        if (toMtrlDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0531", params.getString("mtrl_code"), allotRowDto.getString("to_org_code")));
        }

        if ("n".equals(toMtrlDataRow.getString("is_valid"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0532", params.getString("mtrl_code"), allotRowDto.getString("to_org_code")));
        }
        int mgType = toMtrlDataRow.getInt("mg_type");
        if (1 == mgType) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0533", params.getString("mtrl_code"), allotRowDto.getString("to_org_code")));
        }
        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            DataRow checkMtrlPowerParams = DataRowImpl.create();
            checkMtrlPowerParams.setString("aorg_code", params.getString("org_code"));
            checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(params.getString("mtrl_code")));
            checkMtrlPowerParams.setInt("auser_ctl_item", 5);
            bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
        }
    }

    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);

        DataRow checkMtrlParams = DataRowImpl.create();
        // Only non-blank org_code and allot_code are copied, plus the power key when present, so
        // checkMtrl sees no other request fields.
        BsUtils.copyNotBlankValue(params, checkMtrlParams, new String[]{"org_code", "allot_code"});
        checkMtrlParams.setObject("mtrl_code", params.getString("scan_code"));
        if (params.existsAndNotEmpty(getCheckUserMtrlPowerParamsKey())) {
            checkMtrlParams.setObject(getCheckUserMtrlPowerParamsKey(), "y");
        }
        checkMtrl(checkMtrlParams);
    }

    @Override
    public DataRow getMpLpnStockDt(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow allotDataRow = DataRowImpl.create();
        result.setObject("bs_lpn_stock_table", null);

        DataRow checkParams = DataRowImpl.create();
        // Bindings go into a copy, so the extra keys (store_code, current_date) do not change the
        // caller's params.
        checkParams.addAll(params);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
        query.append(",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
        query.append(",bs_lpn_stock.is_rc,bs_lpn_stock.exp_date,bs_lpn_stock.lpn_lock_type\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mg_type\n");
        query.append(",bs_mtrl_sku_hd.sku_name\n");
        query.append("from bs_lpn_stock\n");
        query.append("inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code " +
                " and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
        query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code " +
                "and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code\n");

        query.append("where bs_lpn_stock.is_return='n'\n");
        query.append("and bs_mtrl.mg_type in (2,3) \n");

        // The inherited method appends the material-specific conditions and their bindings to the
        // query.
        addMpLpnStockDtSqlForMtrl(query, params, checkParams);

        query.append("and bs_lpn_stock.store_code =:store_code \n");
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("allot_code", params.getString("allot_code"));

        List<Long> arrList = new ArrayList(16);
        // stock condition flags passed to getConditionSql
        arrList.add(1024L);
        arrList.add(4194304L);
        arrList.add(16384L);
        arrList.add(134217728L);
        arrList.add(8589934592L);
        arrList.add(4294967296L);
        arrList.add(1073741824L);


        allotDataRow = checkHelper.checkData("wms_allot", params, 3L);
        // The condition flag set differs between allot_type 1 and every other allot type.
        if (1 == allotDataRow.getInt("allot_type")) {
            arrList.add(262144L);
            arrList.add(536870912L);
        } else {
            arrList.add(1048576L);
        }

        String conditionSql = bsLpnStockService.getConditionSql("bs_lpn_stock", arrList.toArray(new Long[arrList.size()]));
        query.append(conditionSql + "\n");

        // The request's fl_rule 1 or 3 sorts oldest fifo_date first; any other value sorts newest
        // first.
        if (1 == params.getInt("fl_rule") || 3 == params.getInt("fl_rule")) {
            query.append("order by bs_lpn_stock.fifo_date \n");
        } else {
            query.append("order by bs_lpn_stock.fifo_date desc \n");
        }

        // current_date is bound from the database server clock, not the application host.
        checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
        DataTable dataTable;

        // A scanned material code caps the query at 50 rows; other scan types load every matching
        // row.
        if (isScanCodeType(params, "mtrl_code")) {
            dataTable = masterDaoHelper.selectTop(query.toString(), checkParams, 50);
        } else {
            dataTable = masterDaoHelper.select(query.toString(), checkParams);
        }

        if (dataTable.isEmpty()) {
            logger.debug("获取LPN库存列表：{}", 0);
            return result;
        }
        logger.debug("获取LPN库存列表：{}", dataTable.size());

        String sql = "select org_code,allot_code,mtrl_code,sku_code,lotno from " +
                "wms_allot_mtrl" + " where org_code = :org_code and allot_code=:allot_code";

        DataRow allotMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(allotMtrlParams, params, new String[]{"org_code", "allot_code"});
        DataTable allotMtrlTable = masterDaoHelper.select(sql, allotMtrlParams);

        List<DataRowImpl> newLpnStockList = new ArrayList(16);
        List<DataRowImpl> finalNewLpnStockList = new ArrayList(16);
        List<String> uniKeyList = new ArrayList(16);
        // Each order line builds its own key: mtrl_code, plus sku_code and lotno only when the
        // line has them. For example, a line (M1, S1, no lot) matches stock (M1, S1, L7) and (M1,
        // S1, L8). A stock row that matches two lines is added twice, which the next step removes.
        allotMtrlTable.forEach(allotMtrlRow -> {
            uniKeyList.clear();
            uniKeyList.add("mtrl_code");
            if (allotMtrlRow.existsAndNotEmpty("sku_code")) {
                uniKeyList.add("sku_code");
            }
            if (allotMtrlRow.existsAndNotEmpty("lotno")) {
                uniKeyList.add("lotno");
            }
            String[] uniKey = uniKeyList.toArray(new String[uniKeyList.size()]);

            dataTable.forEach(lpnStockRow -> {
                if (allotMtrlRow.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code"))) {
                    if (BsUtils.getKey(allotMtrlRow, uniKey).equals(BsUtils.getKey(lpnStockRow, uniKey))) {
                        finalNewLpnStockList.add(lpnStockRow);
                    }
                }

            });

        });

        if (finalNewLpnStockList.isEmpty()) {
            return result;
        }

        newLpnStockList = finalNewLpnStockList;
        // The TreeSet keyed by lpn_id keeps one row per LPN. It also leaves the list sorted by
        // lpn_id text, replacing the fifo_date order from the query.
        newLpnStockList = newLpnStockList.stream()

                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("lpn_id")))), ArrayList::new));

        DataRow screenRow = DataRowImpl.create();
        screenRow.setString("aorg_code", params.getString("org_code"));

        Set<String> mtrlCods = newLpnStockList.stream().map(lpnStockRow -> lpnStockRow.getString("mtrl_code")).collect(Collectors.toSet());
        screenRow.setObject("amtrl_codes", new ArrayList(mtrlCods));
        screenRow.setObject("astore_codes", Arrays.asList(params.getString("store_code")));

        // Drops LPNs returned by the take-stock lock lookup for this org, these materials and the
        // source store.
        List<DataRowImpl> newStrockreList = screenTsLockData(screenRow, newLpnStockList);

        if (newStrockreList.isEmpty()) {
            return result;
        }

        // The FIFO/LIFO screen uses the header's fl_rule and is skipped when that value is 3.
        if (3 != allotDataRow.getInt("fl_rule")) {
            newStrockreList = filterFifoOrLifo(params, newStrockreList, allotDataRow);
            if (newStrockreList.isEmpty()) {
                return result;
            }
        }

        // The surviving rows replace the query rows so okAuthMtrlTable filters the narrowed set.
        dataTable.clearRows();
        dataTable.addRows(newStrockreList);
        dataTable.setTotalSize(newStrockreList.size());

        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            Set<String> mtrlCodes = newLpnStockList.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
            DataRow authParam = DataRowImpl.create();
            authParam.setObject("aorg_code", params.getString("org_code"));
            authParam.setObject("amtrl_codes", new ArrayList(mtrlCodes));
            authParam.setObject("scan_code", params.getString("scan_code"));
            authParam.setObject("is_ext_lpn", "n");
            // For an external LPN scan, the error message shows the box code text and
            // scan_code_ext_lpn instead of scan_code.
            if (isScanCodeType(params, "ext_lpn")) {
                authParam.setObject("is_ext_lpn", "y");
                authParam.setObject("scan_code", params.getString("scan_code_ext_lpn"));
            }
            newStrockreList = okAuthMtrlTable(authParam, dataTable);
        }

        // Rows are replaced again because the power filter may remove more of them.
        dataTable.clearRows();
        dataTable.addRows(newStrockreList);
        dataTable.setTotalSize(newStrockreList.size());
        result.setObject("bs_lpn_stock_table", dataTable);
        return result;


    }

    /**
     * Fetches the user's power rows for control item 5 and treats those with power_tag 2 as
     * denied. It keeps stock rows whose material is not denied. If none remain, wms.msg.1875 names
     * the user, the scan type label, the scan code and the control range name. The parallel stream
     * still collects in table order.
     */
    public List<DataRowImpl> okAuthMtrlTable(DataRow authParam, DataTable lpnStockTable) {
        String scanCode = authParam.getString("scan_code");
        final String isExtLpn = authParam.getString("is_ext_lpn");
        String typeMsg = "y".equals(isExtLpn) ? messageHelper.getColumn("box_code") : messageHelper.get("bs.msg.2053");

        authParam.setString("auser_code", requestHelper.getUser().getUserCode());
        authParam.setInt("auser_ctl_item", 5);
        DataTable authMtrlTable = bsService.bsGetMtrlUserPower(authParam);

        List<DataRow> notAuthMtrlList = authMtrlTable.stream().filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag")).collect(Collectors.toList());

        List<DataRowImpl> okMtrlList = lpnStockTable.stream().parallel().filter((nextMtrlRow) -> {
            return notAuthMtrlList.stream().noneMatch((notAuthRow) -> {
                return Objects.equals(notAuthRow.getObject("mtrl_code"), nextMtrlRow.getObject("mtrl_code"));
            });
        }).collect(Collectors.toList());

        if (okMtrlList.isEmpty()) {
            String userCode = requestHelper.getUser().getUserCode();
            String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 5);
            String errMsg = messageHelper.getAsFormat("wms.msg.1875", userCode, typeMsg, scanCode, userCtlRangeValueName);
            throw new BusinessException(errMsg);
        }

        return okMtrlList;
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // The same mg_type values 2 and 3 that the material queries in this class filter on.
        return Arrays.asList(2, 3);
    }

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        super.checkStepScanAndBlind(params);

    }

    @Override
    protected DataRow getSelectTableRow(DataRow params) {
        DataTable dataTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
        return dataTable.get(0);
    }


    /**
     * Removes every stock row whose lpn_id appears in the lock data, using a case-sensitive row as
     * a lookup set. Null or empty lock data returns the input list unchanged.
     */
    private List<DataRowImpl> screenTsLockData(DataRow lockParams, List<DataRowImpl> bsLpnStocks) {
        DataTable dataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(lockParams);
        if (dataTable == null || dataTable.isEmpty()) {
            return bsLpnStocks;
        }
        DataRow excludeRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));

        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().
                filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
        return newBsLpnStocks;
    }


    /**
     * Applies the fl_rule screen only to materials with mg_type 3 that have lines on this order.
     * Stock for other materials passes through unchanged. For example, with M1 (mg_type 2) and M2
     * (mg_type 3 with an order line), all M1 rows stay and only the M2 rows returned by
     * screenFlRule are kept.
     */
    private List<DataRowImpl> filterFifoOrLifo(DataRow params, List<DataRowImpl> bsLpnStockList, DataRow allotRow) {
        //lot号的物料
        List<DataRowImpl> lotnoList = bsLpnStockList.stream().filter(row5 -> 3 == row5.getInt("mg_type"))
                .collect(Collectors.toList());
        //没有lot的物料
        if (lotnoList.isEmpty()) {
            return bsLpnStockList;
        }
        List<DataRowImpl> newStockList = bsLpnStockList;
        //去重
        lotnoList = lotnoList.stream().distinct().collect(Collectors.toList());
        List<String> lotnoMtrlCods = lotnoList.stream().map(mtrlRow -> mtrlRow.getString("mtrl_code")).collect(Collectors.toList());
        String mtrlSql = "select \n" +
                " wms_allot_mtrl.global_id, wms_allot_mtrl.org_code, wms_allot_mtrl.allot_code, \n" +
                " wms_allot_mtrl.seq, wms_allot_mtrl.mtrl_code, wms_allot_mtrl.sku_code, wms_allot_mtrl.lotno," +
                "wms_allot_mtrl.allot_qty, wms_allot_mtrl.cmp_qty, wms_allot_mtrl.uncmp_qty, \n" +
                " wms_allot_mtrl.fl_day \n" +
                " from bs_mtrl \n" +
                " inner join wms_allot_mtrl on bs_mtrl.org_code = wms_allot_mtrl.org_code \n" +
                " and bs_mtrl.mtrl_code = wms_allot_mtrl.mtrl_code \n" +
                " where bs_mtrl.org_code=:org_code and bs_mtrl.mtrl_code in ( :codelist ) \n" +
                " and bs_mtrl.mg_type = 3 and wms_allot_mtrl.allot_code=:allot_code";

        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setObject("codelist", lotnoMtrlCods);
        mtrlParams.setObject("allot_code", params.getString("allot_code"));
        DataTable allotMtrlTable = masterDaoHelper.select(mtrlSql, mtrlParams);
        // When no mg_type 3 material has a line on this order, the list is returned unscreened.
        if (allotMtrlTable.isEmpty()) {
            return newStockList;
        }

        // The list starts with rows whose material has no screened line. screenFlRule receives the
        // full stock list together with those lines.
        newStockList = bsLpnStockList.stream().parallel().filter((ds) -> allotMtrlTable.stream()
                .noneMatch((mtrl) -> Objects.equals(ds.getString("mtrl_code"), mtrl.getString("mtrl_code"))))
                .collect(Collectors.toList());

        DataRow paramData = DataRowImpl.create();
        paramData.setObject("dsTockList", bsLpnStockList);
        paramData.setObject("mtrlList", allotMtrlTable.getRows());

        List<DataRowImpl> dsLsTockList = wmsAllotCommonService.screenFlRule(paramData, allotRow.getInt("fl_rule"));
        // If screenFlRule returns nothing, every row of the screened materials is dropped.
        // Otherwise fl_day is stripped from the returned rows, which are merged and reduced to one
        // row per lpn_id in lpn_id order.
        if (!dsLsTockList.isEmpty()) {
            dsLsTockList.forEach(rw -> {
                rw.remove("fl_day");
            });
            newStockList.addAll(dsLsTockList);
            newStockList = newStockList
                    .stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("lpn_id")))), ArrayList::new));
        }

        return newStockList;
    }

}
