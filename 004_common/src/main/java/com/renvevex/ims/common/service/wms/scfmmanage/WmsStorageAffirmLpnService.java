/*
 * Drives the scan-based confirmation of inbound storage-confirmation records (wms_store_cfm_hd
 * headers with wms_store_cfm_dt detail rows) by pallet LPN, and keeps each user's per-menu choice
 * of flow type (scfm_fl_type) as JSON in bs_local_prm. There are two flows. In the per-document
 * flow, checkByLpnForAuditMn builds audit parameters and saveByLpnForAuditMn consumes them. In the
 * per-LPN flow, each scan goes through checkCollectLpnCommon while the client accumulates detail
 * rows as JSON under ds_scfm_lpn; checkByLpnForAuditLpn then re-checks them against the database,
 * and saveByLpnForAuditLpn moves partly scanned details onto newly numbered headers, detaches
 * moved rows from pallet trees in bs_lpn_tree, audits every resulting header and writes location
 * transactions. Each check method must run before its matching save method, because the check
 * leaves its results in the shared params row for the save.
 */
package com.renvevex.ims.common.service.wms.scfmmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * State between steps is not kept in fields; it travels in the caller's params row, where check
 * methods leave keys such as save_params, ds_scfm_lpn, ds_old_hd and init_ext_lpn_map for later
 * methods to read.
 */
public class WmsStorageAffirmLpnService extends BaseService {

    /**
     * Used only for debug dumps of batch rows as JSON; each dump is guarded by isDebugEnabled so
     * the rows are not serialized when debug logging is off.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private WmsStoreCfmHdService     wmsStoreCfmHdService;

    @Autowired
    private BsService                bsService;

    @Autowired
    private WmsScfmCommonService     wmsScfmCommonService;

    @Autowired
    private WmsStorelocBindService   wmsStorelocBindService;

    @Autowired
    private BsIdQrcodeService        bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService       bsLpnCommonService;

    /**
     * Turns coded column values such as lpn_use_type and qlty_stat into display names for the
     * error messages built below.
     */
    @Autowired
    private ColumnMapHelper          columnMapHelper;

    /**
     * Provides the lock state of a location, material, customer and sku combination, which
     * checkStorelocTsLock reads before allowing shelving.
     */
    @Autowired
    private WmsTsHdCustomService     wmsTsHdCustomService;

    public DataRow getScfmFlTypeBsLocalPrm(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow selParams = DataRowImpl.create();
        selParams.setString("user_code", requestHelper.getUser().getUserCode());
        // A _menu_code_ sent in the request takes precedence over the current menu, so the
        // preference of a different screen can be read under the same user code.
        selParams.setString("local_prm_code", params.existsAndNotEmpty("_menu_code_") ? params.getString("_menu_code_") : requestHelper.getMenuCode());
        DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
        // Any failure in this block is swallowed and result simply stays empty, whether the
        // preference row is missing (oneRow is null) or its stored value is not parsable JSON.
        try {
            DataRowImpl localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
            result.addAll(localDataRow);
        }
        catch (Exception ignored) {
        }

        // The default of 1 is written into the caller's params, not into the returned row, so
        // callers that read the result still apply their own default when the key is absent.
        if (result.notExists("scfm_fl_type")) {
            params.setInt("scfm_fl_type", 1);
        }
        return result;
    }

    public DataRow saveBsLocalPrmForScfmFlType(DataRow params) {
        String localPrmCode = requestHelper.getMenuCode();
        // 查询 value
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("local_prm_code", localPrmCode);
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
        // When no preference row exists, value is an empty string, JSON parsing is skipped and a
        // fresh row is used, so the first save creates the whole JSON value.
        String value = oneRow == null ? "" : DataRowUtils.getStringOrDef(oneRow, "local_prm_value", "");
        DataRow localDataRow = new DataRowImpl();
        // The stored JSON is read, changed and written back, so any other keys kept in the same
        // preference value survive this save.
        if (StringUtils.isNotBlank(value)) {
            try {
                localDataRow = (DataRow) CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
            }
            catch (Exception ignored) {
            }
        }
        // The key is cleared first, so an absent or empty incoming scfm_fl_type is stored as null
        // instead of keeping the previous choice.
        localDataRow.setNull("scfm_fl_type");
        if (params.existsAndNotEmpty("scfm_fl_type")) {
            localDataRow.setObject("scfm_fl_type", params.getObject("scfm_fl_type"));
        }
        // The same row that selected the preference (user_code plus local_prm_code) now also
        // carries the new JSON, and it is returned to the caller as the saved result.
        localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
        bsService.updateBsLocalPrm(localPrmParams);
        return localPrmParams;
    }

    public DataRow queryStoreCfmLpnDts(DataRow params) {
        return wmsStoreCfmHdService.queryStoreCfmLpnDts(params);
    }

    /**
     * Key of the collected detail rows in params. It first holds the client's list of JSON
     * strings, and after checkByLpnForAuditLpn it holds the parsed DataTable that
     * saveByLpnForAuditLpn reads.
     */
    public String getDsScfmLpnKey() {
        return "ds_scfm_lpn";
    }

    /**
     * Besides validating the organisation, this step makes sure later steps always see a flow
     * type: the stored user preference when the client sent none, otherwise 1.
     */
    public void checkStepSelectOrgCode(DataRow params) {
        // 检查操作所属工厂Code
        checkHelper.checkData("ims_org", params, 1L);

        if (params.notExistsOrIsEmpty("scfm_fl_type")) {
            // getScfmFlTypeBsLocalPrm may already write 1 into params; the value read from the
            // preference row then overwrites it on the next line.
            DataRow localPrmRow = getScfmFlTypeBsLocalPrm(params);
            params.setInt("scfm_fl_type", DataRowUtils.getIntOrDef(localPrmRow, "scfm_fl_type", 1));
        }
    }

    /**
     * The scanned LPN is validated first, and only then is the scanned number resolved to its
     * confirmation document.
     */
    public void checkStepScanLpnFindScfmCode(DataRow params) {
        wmsStoreCfmHdService.checkScanLpn(params);
        // 处理质检确认扫描单号s
        wmsStoreCfmHdService.disposeStorageAffirmLpn(params);
    }

    /**
     * The location is optional in this flow; when it is blank, no binding check runs and no store
     * list is requested.
     */
    public void checkStepScanStoreloc(DataRow params) {
        if (params.existsAndNotEmpty("storeloc_code")) {
            params.setString("get_store_list", "y");
            wmsStorelocBindService.checkStorelocCodeForBindByLpn(params);
        }
    }

    @MasterTransactional
    public void saveByLpnForAuditMn(DataRow params) {
        // Requires save_params left in params by checkByLpnForAuditMn; without that earlier call
        // saveParams is null and the next setString fails.
        DataRow saveParams = params.getObject("save_params", DataRow.class);
        if (params.existsAndNotEmpty("storeloc_code")) {
            saveParams.setString("abind_storeloc_code", params.getString("storeloc_code"));
        }
        wmsScfmCommonService.saveByAuditOne(saveParams);
        // Removed after saving so the prepared audit row is not carried back into params for later
        // steps.
        params.remove("save_params");
    }

    public void checkByLpnForAuditMn(DataRow params) {
        // Validation works on a copy, so keys added by the location and audit checks do not reach
        // the caller; only save_params is written back into params.
        DataRow checkParams = DataRowImpl.create().addAll(params);

        // 检查操作货位Code
        this.checkStepScanStoreloc(checkParams);
        // Flow type 2 checks the location against the confirmation detail using a-prefixed copies
        // of the keys. Every other value looks the header up and requires it to be a QC
        // confirmation that is not yet confirmed.
        if (2 == checkParams.getInt("scfm_fl_type")) {
            DataRow checkScfmParams = BsUtils.addColumnCodePrefixA(checkParams, "org_code", "scfm_code", "storeloc_code", "mtrl_code", "wms_store_scfm_dt");
            wmsScfmCommonService.wmsCheckStorelocForScfm(checkScfmParams);
        }
        else {
            // This lookup uses the original params rather than the copy, so it sees org_code and
            // scfm_code exactly as the client sent them.
            DataRow scfmHdDataRow = checkHelper.checkData("wms_store_cfm_hd", params, 1L);
            String scfmCode = scfmHdDataRow.getString("scfm_code");
            if ("n".equals(scfmHdDataRow.getString("is_qc_scfm"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0119", new Object[]{scfmCode})); // 入库确认单{0}不需质检！
            }
            if ("y".equals(scfmHdDataRow.getString("is_scfm"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmCode})); // 入库确认单{0}已经确认！
            }
        }

        // The check stops with a client confirmation prompt under storage_affirm_mtrl until the
        // incoming params carry that key with a value other than 'n', so a first call without the
        // answer never reaches the audit checks.
        String confirmName = "storage_affirm_mtrl";
        if (checkParams.notExistsOrIsEmpty(confirmName) || "n".equals(checkParams.getString(confirmName))) {
            String confirmMsg = messageHelper.getAsFormat("wms.msg.1640", new Object[]{checkParams.getString("scfm_code")}); // 物料包含在入库确认单：{0}内是否继续？
            throw new ClientConfirmException(confirmName, confirmMsg);
        }

        wmsStoreCfmHdService.checkAuditLpn(checkParams);

        // checkByAuditOne builds the row that saveByLpnForAuditMn later passes to saveByAuditOne,
        // which keeps validation and saving in two separate requests.
        DataRow saveParams = wmsScfmCommonService.checkByAuditOne(checkParams);
        params.setObject("save_params", saveParams);
    }

    /**
     * Flattens the client's ds_scfm_lpn, a list of JSON strings that each hold an array of row
     * objects, into one table. For example, two strings holding 2 and 3 objects give a 5-row
     * table, and a missing or empty key gives an empty table.
     */
    private DataTable resetDsScfmLpnParams(DataRow params) {
        String dsScfmLpnKey = this.getDsScfmLpnKey();
        if (params.existsAndNotEmpty(dsScfmLpnKey)) {
            DataTable scfmDtTable = new DataTable();
            List<String> wmsStoreScfmDtStrList = params.getObject(dsScfmLpnKey, List.class);
            for (String dsScfmJson : wmsStoreScfmDtStrList) {
                List<Map> dsSubLpns = (List<Map>) CoreUtils.jsonToObject(dsScfmJson, List.class);
                for (Map dsSubLpn : dsSubLpns) {
                    DataRowImpl row = new DataRowImpl();
                    row.addMap(dsSubLpn);
                    scfmDtTable.add(row);
                }
            }
            // Column types are declared on the flattened table, because rows parsed from JSON
            // carry no column metadata; later code reads qc_scfm_stat and qlty_stat with getInt
            // and lpn_qty and qcdeal_qty with getNumeric.
            scfmDtTable.setColumnAttribute(new ColumnAttribute("scfm_id", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("scfm_code", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("org_code", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("lpn", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("qc_scfm_stat", "i"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("qlty_stat", "i"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("ext_lpn", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("lpn_qty", "n"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("qcdeal_qty", "n"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("store_code", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("cust_code", "s"));
            scfmDtTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
            return scfmDtTable;
        }

        return new DataTable();
    }

    public DataTable checkStepScanLpnFirst(DataRow params) {
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // The first-scan fields are mapped onto the generic lpn_qrcode and lpn keys, so
        // checkCollectLpnCommon is shared with checkStepCollectScfmLpn, which maps the _other
        // fields the same way.
        checkParams.setString("lpn_qrcode", checkParams.getString("lpn_qrcode_first"));
        if (checkParams.existsAndNotEmpty("lpn_first")) {
            checkParams.setString("lpn", checkParams.getString("lpn_first"));
        }
        DataTable dsLpn = this.checkCollectLpnCommon(checkParams);
        String scanLpn = checkParams.getString("lpn");
        // checkCollectLpnCommon writes its outputs (the resolved lpn, the material fields and
        // old_scfm_code_list) into the copy, so the resolved number and the listed keys are copied
        // back into the caller's params here.
        params.setString("lpn_first", scanLpn);
        // 深度拷贝复制
        params.addAll(BsUtils.deepCopyColumnValueRow(checkParams, "mtrl_code", "mtrl_name", "mtrl_desc", "old_scfm_id_list"));
        return dsLpn;
    }

    public DataTable checkStepCollectScfmLpn(DataRow params) {
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // Same sequence as checkStepScanLpnFirst for the following scans; the resolved number is
        // stored back as lpn_other, and old_scfm_code_list is copied back with the material
        // fields.
        checkParams.setString("lpn_qrcode", checkParams.getString("lpn_qrcode_other"));
        if (checkParams.existsAndNotEmpty("lpn_other")) {
            checkParams.setString("lpn", checkParams.getString("lpn_other"));
        }
        DataTable dsLpns = this.checkCollectLpnCommon(checkParams);
        String scanLpn = checkParams.getString("lpn");
        params.setString("lpn_other", scanLpn);
        // 深度拷贝复制
        params.addAll(BsUtils.deepCopyColumnValueRow(checkParams, "mtrl_code", "mtrl_name", "mtrl_desc", "old_scfm_code_list"));
        return dsLpns;
    }

    /**
     * Core check for one scan. It resolves the LPN, finds the one open confirmation header that
     * holds it, loads that header's detail rows for the scanned pallet, rejects rows already
     * collected in ds_scfm_lpn, and checks pallet nesting and the shelving location. The detail
     * rows are returned, and the lpn, material fields and old_scfm_code_list are written into
     * params.
     */
    public DataTable checkCollectLpnCommon(DataRow params) {
        DataRow checkParams = DataRowImpl.create().addAll(params);
        String lpn = this.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        // A pack LPN (a pallet made of other pallets) is matched through its child pallets, so
        // this flag selects both the header query and the detail query below.
        boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
        if (isPackLpn) {
            // 叠级检查
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }

        // After this call, exactly one open header in the same organisation holds the LPN; every
        // other outcome has already thrown, which makes get(0) on the next line safe.
        DataTable cfmDts = this.checkAndGetCfmDtDataTable(isPackLpn, checkParams);
        checkParams.setString("scfm_code", cfmDts.get(0).getString("scfm_code"));
        // The header supplies mtrl_code and ro_code; getDsLpnDataTable needs ro_code to join
        // wms_ro_lpn_dt for customer and sku.
        DataRow wmsStoreCfmHdRow = checkHelper.checkData("wms_store_cfm_hd", checkParams, 513L);
        // 补充前端参数
        checkParams.setString("mtrl_code", wmsStoreCfmHdRow.getString("mtrl_code"));
        checkParams.setString("ro_code", wmsStoreCfmHdRow.getString("ro_code"));

        DataTable dsLpns = this.getDsLpnDataTable(isPackLpn, checkParams);
        // A row with qlty_stat 1 anywhere in the scanned pallet aborts the whole scan.
        this.checkDsLpnsNew(isPackLpn, dsLpns, checkParams);

        // These are the rows collected by earlier scans, used below to reject repeats and as the
        // reference warehouse for the location check.
        DataTable dsScfmLpn = this.resetDsScfmLpnParams(checkParams);
        // Passed to the bs_lpn_reg lookups, which read a registered row from it by LPN key before
        // falling back to a query.
        DataRow extLpnRow = CaseSensitiveDataRowImpl.create();
        // Collectors.toMap throws IllegalStateException if the collected rows repeat an scfm_id.
        Map<String, DataRowImpl> scfmIdMap = dsScfmLpn.stream().collect(Collectors.toMap(scfmRow -> scfmRow.getString("scfm_id"), scfmRow -> scfmRow));
        dsLpns.forEach(dsLpn -> {
            String dsLpnScfmId = dsLpn.getString("scfm_id");
            String curLpn = DataRowUtils.getStringOrDef(dsLpn, "lpn", "");
            String curExtLpn = DataRowUtils.getStringOrDef(dsLpn, "ext_lpn", "");
            // The message names the row's own lpn and falls back to its ext_lpn when the row has
            // no lpn.
            String tipLpn = dsLpn.existsAndNotEmpty("lpn") ? curLpn : curExtLpn;
            boolean isLpnSameOfExtLpn = StringUtils.equals(curLpn, curExtLpn);
            // A detail row that was already collected is a repeat. Rows with no ext_lpn, or whose
            // lpn equals their ext_lpn, get the plain already-exists message; other rows name the
            // pack that contains them, which is the scanned LPN for a pack scan and the row's
            // ext_lpn otherwise.
            if (scfmIdMap.get(dsLpnScfmId) != null) {
                if (dsLpn.notExistsOrIsEmpty("ext_lpn")) {
                    // 单号{0}已存在！
                    throw new BusinessException(messageHelper.getAsFormat("common.record.exists", new Object[]{messageHelper.getColumn("lpn"), lpn}));
                }
                if (isLpnSameOfExtLpn) {
                    // 单号{0}已存在！
                    throw new BusinessException(messageHelper.getAsFormat("common.record.exists", new Object[]{messageHelper.getColumn("lpn"), lpn}));
                }

                // 组盘{0}中已包含托盘{1}数据
                if (isPackLpn) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1630", new Object[]{lpn, tipLpn}));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1630", new Object[]{dsLpn.getString("ext_lpn"), tipLpn}));
            }


            // A single pallet scanned by its own lpn that sits inside another pallet (its row has
            // an ext_lpn) is accepted only when that outer pallet is registered as a pack
            // (lpn_type 2).
            boolean isScanSn = !isPackLpn && StringUtils.equals(lpn, curLpn) && dsLpn.existsAndNotEmpty("ext_lpn");
            if (isScanSn) {
                if (!this.isPackLpn(curExtLpn, extLpnRow)) { // 托盘：{0}未叠盘
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1629", new Object[]{lpn}));
                }
            }
            // Only checked when a location was scanned together with a pack, and only for rows
            // whose lpn equals their ext_lpn.
            if (checkParams.existsAndNotEmpty("storeloc_code") && isPackLpn && isLpnSameOfExtLpn) {
                // 校验入库的扫描码与上架策略“上架类型”是否一致
                this.checkLpnUseTypeSameOfPutWay(curLpn, extLpnRow, lpn);
            }
        });

        // Only rows with qc_scfm_stat 1 or 3 and a positive lpn_qty take part in the location
        // checks; the collected rows are filtered the same way to give the reference warehouse.
        List<DataRow> dsSubLpn = this.filterQcScfmStatAndLpnQty(dsLpns);
        if (!dsSubLpn.isEmpty() && checkParams.existsAndNotEmpty("storeloc_code")) {
            List<DataRow> dsSubScfmLpn = this.filterQcScfmStatAndLpnQty(dsScfmLpn);
            this.checkDsSubLpn(dsSubLpn, dsSubScfmLpn, checkParams);
        }

        params.setString("lpn", lpn);
        // The material is looked up with the header row as the key source, so the returned name
        // and description belong to the header's mtrl_code.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", wmsStoreCfmHdRow, 1L);
        params.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        // Distinct header codes of the rows collected so far; isContainsMtrlCode later checks
        // whether any of them has the same material.
        params.setObject("old_scfm_code_list", dsScfmLpn.stream().map(scfmRow -> (scfmRow.getString("scfm_code"))).distinct().collect(Collectors.toList()));
        return dsLpns;
    }

    /**
     * Applies only when lpn is registered with lpn_type 2. If any child pallet of that node is
     * registered with lpn_type 2 and lpn_use_type 1, shelving stops, and the message differs
     * depending on whether the match is the scanned pallet itself.
     */
    private void checkLpnUseTypeSameOfPutWay(String lpn, DataRow extLpnRow, String scanLpn) {
        DataRow lpnDataRow = this.getLpnRegDataRow(lpn, extLpnRow);
        if (lpnDataRow != null && 2 == lpnDataRow.getInt("lpn_type")) {
            // The node is queried under the scanned number, so the lookup row's lpn is replaced
            // with scanLpn before the child pallets are listed.
            lpnDataRow.setString("lpn", scanLpn);
            List<String> childExtLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(lpnDataRow);
            if (!childExtLpns.isEmpty()) {
                String sql = "select lpn from bs_lpn_reg where lpn in (:lpn_list) and lpn_type=:lpn_type and lpn_use_type=:lpn_use_type";
                DataRow lpnRegCheckParams = DataRowImpl.create();
                lpnRegCheckParams.setObject("lpn_list", childExtLpns);
                lpnRegCheckParams.setObject("lpn_use_type", 1);
                lpnRegCheckParams.setObject("lpn_type", 2);
                // One matching row is enough to reject the scan, so selectOne is used instead of
                // loading every match.
                DataRow oneRow = masterDaoHelper.selectOne(sql, lpnRegCheckParams);
                if (oneRow != null) {
                    if (scanLpn.equals(oneRow.getString("lpn"))) {
                        // 组盘{0}中含有托盘载具，托盘上架类型不能为：{1}
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1628", new Object[]{scanLpn, columnMapHelper.getColumnValueName("lpn_use_type", 1)}));
                    }
                    // 组盘{0}中pallet托盘{1}载具，托盘上架类型不能为：{2}
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1622", new Object[]{scanLpn, oneRow.getString("lpn"), columnMapHelper.getColumnValueName("lpn_use_type", 1)}));
                }
            }
        }
    }

    /**
     * Validates where the filtered rows may be shelved. All rows must share one warehouse, that
     * warehouse must equal the collected rows' warehouse and be in scfm_store_list, and the
     * location must be unlocked and allowed for the material and the user.
     */
    private void checkDsSubLpn(List<DataRow> dsSubLpn, List<DataRow> dsSubScfmLpn, DataRow checkParams) {
        String lpn = checkParams.getString("lpn");
        // Repeats the caller's guard, so the store-list and permission checks below only run with
        // rows and a location present.
        if (dsSubLpn.isEmpty() || checkParams.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }

        // For example, rows in warehouses A, A and B give a set of size 2 and are rejected; rows A
        // and A pass, and A becomes the warehouse used from here on.
        Set<String> storeCodes = dsSubLpn.stream().map(subLpnRow -> (subLpnRow.getString("store_code"))).collect(Collectors.toSet());
        if (storeCodes.size() > 1) {
            // 单号{0}存在不同仓库
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1627", new Object[]{lpn}));
        }
        String astoreCode = dsSubLpn.get(0).getString("store_code");
        // Only the first collected row is compared, since earlier scans already had to pass this
        // same single-warehouse rule.
        if (!dsSubScfmLpn.isEmpty() && !StringUtils.equals(astoreCode, dsSubScfmLpn.get(0).getString("store_code"))) {
            // 单号{0}中仓库{1}与入库确认单的仓库不一致
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1626", new Object[]{lpn, astoreCode}));
        }
        // checkParams must carry scfm_store_list whenever storeloc_code is set; the list's
        // contains call runs on it unguarded.
        List<String> storeCodeList = checkParams.getObject("scfm_store_list", List.class);
        if (!storeCodeList.contains(astoreCode)) {
            // 货位{0}与仓库{1}无关联关系
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1625", new Object[]{checkParams.getString("storeloc_code"), astoreCode}));
        }

        // Only non-blank org, location and material values are copied, and the single warehouse
        // found above and the current user are added.
        DataRow csParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(checkParams, csParams, "org_code", "storeloc_code", "mtrl_code");
        csParams.setString("store_code", astoreCode);
        csParams.setString("user_code", requestHelper.getUser().getUserCode());

        // 如果货位更新锁定，提示不能上架
        this.checkStorelocTsLock(csParams, dsSubLpn.get(0));

        // 校验物料是否允许在仓库货位上架
        DataRow acParams = BsUtils.addColumnCodePrefixA(csParams, "org_code", "user_code", "mtrl_code", "store_code", "storeloc_code");
        // The a-prefixed copies are added next to the plain keys, so the one row serves all three
        // bsService checks that follow.
        csParams.addAll(acParams);
        bsService.bsCheckMtrlStoreloc(csParams);
        bsService.bsCheckUserStorePower(csParams);
        // The user-material check receives a control item of 1 and a one-element material list
        // holding this row's material.
        csParams.setObject("auser_ctl_item", 1);
        csParams.setObject("amtrl_codes", Collections.singletonList(csParams.getString("mtrl_code")));
        bsService.bsCheckMtrlUserPower(csParams);
    }

    /**
     * Keeps rows whose qc_scfm_stat is 1 or 3 and whose lpn_qty is above zero. For example, stat 2
     * with qty 5 is dropped, stat 3 with qty 0 is dropped, and stat 1 with qty 5 is kept.
     */
    private List<DataRow> filterQcScfmStatAndLpnQty(DataTable dataTable) {
        return dataTable.stream().filter(row -> {
            if (1 != row.getInt("qc_scfm_stat") && 3 != row.getInt("qc_scfm_stat")) {
                return false;
            }

            if (!NumberUtils.greater(row.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * The location row supplies its warehouse, sub-area, rack and location codes, and the detail
     * row supplies customer and sku; any missing value is sent as an empty string.
     */
    private void checkStorelocTsLock(DataRow params, DataRow dsSubLpn) {
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 1L);

        DataRow srcRowPam = DataRowImpl.create();
        srcRowPam.setString("aorg_code", this.getStringOrDefaultBlank(params, "org_code"));
        srcRowPam.setString("amtrl_code", this.getStringOrDefaultBlank(params, "mtrl_code"));
        srcRowPam.setString("astore_code", this.getStringOrDefaultBlank(bsStorelocRow, "store_code"));
        srcRowPam.setString("astoresub_code", this.getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
        srcRowPam.setString("astorerack_code", this.getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
        srcRowPam.setString("astoreloc_code", this.getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        srcRowPam.setString("acust_code", this.getStringOrDefaultBlank(dsSubLpn, "cust_code"));
        srcRowPam.setString("asku_code", this.getStringOrDefaultBlank(dsSubLpn, "sku_code"));

        DataRow srcRetRow = wmsTsHdCustomService.getMtrlLockInfoForRo(srcRowPam);
        // A lock result of 'y' stops shelving and names the location and the ts_code holding the
        // lock; an absent or other value lets it pass.
        if (srcRetRow.existsAndNotEmpty("is_lock")) {
            if ("y".equals(srcRetRow.getString("is_lock"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0610", new Object[]{bsStorelocRow.getString("storeloc_code"), srcRetRow.getString("ts_code")}));
            }
        }
    }

    /**
     * Reads a column as a string, giving an empty string instead of a missing value.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * An LPN that is not registered is treated as not a pack; a registered one is a pack only when
     * its lpn_type is 2.
     */
    private boolean isPackLpn(String lpn, DataRow extLpnRow) {
        DataRow lpnDataRow = this.getLpnRegDataRow(lpn, extLpnRow);
        if (lpnDataRow != null) {
            return 2 == lpnDataRow.getInt("lpn_type");
        }
        return false;
    }

    /**
     * May return null when the LPN is neither in extLpnRow nor registered, so callers must
     * null-check the result.
     */
    private DataRow getLpnRegDataRow(String lpn, DataRow extLpnRow) {
        DataRow lpnDataRow;
        if (extLpnRow.notExists(lpn)) {
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("lpn", lpn);
            lpnDataRow = checkHelper.checkData("bs_lpn_reg", checkLpnParams, 0L);
        }
        else {
            lpnDataRow = extLpnRow.getObject(lpn, DataRow.class);
        }
        return lpnDataRow;
    }

    /**
     * The first row with qlty_stat 1 stops the scan; the message names the pack for a pack scan
     * and the single pallet otherwise.
     */
    private void checkDsLpnsNew(boolean isPackLpn, DataTable dsLpns, DataRow checkParams) {
        String lpn = checkParams.getString("lpn");
        dsLpns.forEach(row -> {
            if (1 == row.getInt("qlty_stat")) {
                if (isPackLpn) {
                    // 组盘{0}中品质状态{1}的数据无法质检
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1638",
                            new Object[]{lpn, columnMapHelper.getColumnValueName("qlty_stat", row.getInt("qlty_stat"))}));
                }
                // 托盘{0}的品质状态为{1}，无法质检
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1637",
                        new Object[]{lpn, columnMapHelper.getColumnValueName("qlty_stat", row.getInt("qlty_stat"))}));
            }
        });
    }

    private String getLpn(DataRow checkParams) {
        // An explicit lpn wins; otherwise lpn_qrcode must be present, and it is resolved to an LPN
        // through the QR code service.
        if (checkParams.existsAndNotEmpty("lpn")) {
            return checkParams.getString("lpn");
        }
        String lpnQrcode = checkHelper.checkParamsAndGetValue(checkParams, "lpn_qrcode", 3L, String.class);
        checkParams.setObject("lpn_qrcode", lpnQrcode);
        return bsIdQrcodeService.getLpn(checkParams);
    }

    /**
     * Finds the open (is_scfm 'n') confirmation headers whose details reference the LPN through
     * lpn or ext_lpn, and returns them only when there is exactly one and it belongs to the
     * requested organisation.
     */
    private DataTable checkAndGetCfmDtDataTable(boolean isPackLpn, DataRow checkParams) {
        String lpn = checkParams.getString("lpn");
        String orgCode = checkParams.getString("org_code");
        String sql;
        // A pack is matched through its child pallets; a pack with no children cannot be found in
        // any detail and is rejected at once.
        if (isPackLpn) {
            List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(checkParams);
            if (extLpns.isEmpty()) {
                String message = messageHelper.getAsFormat("wms.msg.0006", new Object[]{messageHelper.getColumn("lpn"), lpn});
                throw new BusinessException(message);
            }
            // The two halves of the union all can return the same header twice, and the outer
            // distinct collapses them to one (org_code, scfm_code) row.
            sql = "select distinct org_code,scfm_code from (\n" +
                    " select b.org_code,a.scfm_code from wms_store_cfm_dt a\n" +
                    " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'" +
                    "\n where a.lpn in (:lpns) \n union all \n" +
                    " select b.org_code,a.scfm_code from wms_store_cfm_dt a\n" +
                    " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'" +
                    "\n where a.ext_lpn in (:lpns) \n) a ";
            // lpns stays in checkParams and getDsLpnDataTable reads it for pack scans, so this
            // method must run before that one.
            checkParams.setObject("lpns", extLpns);
        }
        else {
            sql = "select distinct org_code,scfm_code from (\n" +
                    "select b.org_code,a.scfm_code from wms_store_cfm_dt a\n" +
                    "inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n" +
                    "where a.lpn =:lpn\nunion all\n" +
                    "select b.org_code,a.scfm_code from wms_store_cfm_dt a\n" +
                    "inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n" +
                    "where a.ext_lpn=:lpn\n)a";
        }
        DataTable cfmDts = masterDaoHelper.select(sql, checkParams);
        // With no open header, a single pallet already in stock (lpn_type 1 with lpn_lock_type not
        // equal to 3) gets its own message; every other case gets the generic not-found message.
        if (cfmDts.isEmpty()) {
            if (!isPackLpn) {
                String lpnSql = "select 1 from bs_lpn_stock where lpn=:lpn and lpn_type=1 and lpn_lock_type<>3";
                if (masterDaoHelper.hasData(lpnSql, checkParams)) {
                    // 托盘{0}为非组盘数据，且已经存在与库存，只能做外观确认
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", new Object[]{checkParams.getString("lpn")}));
                }
            }
            String message = messageHelper.getAsFormat("wms.msg.0365", new Object[]{lpn});
            throw new BusinessException(message);
        }
        // For example, an LPN found under open headers C1 and C2 is rejected with both codes
        // joined by the common.stopsign separator; they come from a Set, so their order is not
        // fixed.
        if (cfmDts.size() > 1) { // 单号{0}存在多张入库确认单：{1}
            Set<String> scfmCodeList = cfmDts.stream().map(cfmDtRow -> cfmDtRow.getString("scfm_code")).collect(Collectors.toSet());
            String codeJoin = StringUtils.join(scfmCodeList, messageHelper.get("common.stopsign"));
            String message = messageHelper.getAsFormat("wms.msg.1529", new Object[]{lpn, codeJoin});
            throw new BusinessException(message);
        }
        // Comparing with the stored org_code calls equals on it, and a different organisation is
        // rejected with that organisation named.
        if (!cfmDts.get(0).getString("org_code").equals(orgCode)) {
            String message = messageHelper.getAsFormat("bs.msg.0608", new Object[]{lpn, cfmDts.get(0).getString("org_code")});
            throw new BusinessException(message);
        }
        return cfmDts;
    }

    private DataTable getDsLpnDataTable(boolean isPackLpn, DataRow checkParams) {
        // Shared column list for both queries. The join to wms_ro_lpn_dt on the header's ro_code
        // and the seq and sub_seq pair supplies cust_code and sku_code, which the lock check later
        // reads.
        String queryColumnSql = "select a.scfm_id, a.scfm_code, a.org_code, a.lpn, a.qc_scfm_stat, a.qlty_stat, a.ext_lpn, a.lpn_qty, a.qcdeal_qty, a.store_code,b.cust_code, b.sku_code \n";
        String sql;
        // A pack matches detail rows whose ext_lpn is one of its children (lpns set in
        // checkAndGetCfmDtDataTable); a single pallet matches rows where it appears as lpn or
        // ext_lpn, and union drops rows that match both ways.
        if (isPackLpn) {
            sql = queryColumnSql +
                    "from wms_store_cfm_dt a\n" +
                    "inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:ro_code and a.seq=b.seq and a.sub_seq=b.sub_seq\n" +
                    "where a.ext_lpn in (:lpns) and a.scfm_code =:scfm_code and a.org_code =:org_code ";
        }
        else {
            sql = queryColumnSql +
                    "from wms_store_cfm_dt a\n" +
                    "inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:ro_code and a.seq=b.seq and a.sub_seq=b.sub_seq\n" +
                    "where a.lpn =:lpn and a.scfm_code =:scfm_code and a.org_code =:org_code \n" +
                    "union \n" +
                    queryColumnSql +
                    "from wms_store_cfm_dt a\n" +
                    "inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:ro_code and a.seq=b.seq and a.sub_seq=b.sub_seq\n" +
                    "where a.ext_lpn =:lpn and a.scfm_code =:scfm_code and a.org_code =:org_code ";
        }
        return masterDaoHelper.select(sql, checkParams);
    }

    public void checkByLpnForAuditLpn(DataRow params) {
        // Only the location check runs on the copy; the data checks below read and rewrite the
        // caller's params.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // 检查操作货位Code
        this.checkStepScanStoreloc(checkParams);

        // The collected rows are required here, since without them there is nothing to compare
        // with the database.
        if (params.notExistsOrIsEmpty("ds_scfm_lpn")) {
            // {0}不可为空，请刷新重试！
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.lpn")});
            throw new BusinessException(errorMessage);
        }
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

        DataTable dsScfmLpn = this.resetDsScfmLpnParams(params);

        // The a-prefixed org and location go to the queries, which read aorg_code when loading the
        // headers.
        DataRow queryParams = BsUtils.addColumnCodePrefixA(params, "org_code", "storeloc_code");
        List<String> scfmCodeList = new ArrayList<>(16);
        List<String> scfmIdList = new ArrayList<>(16);
        DataRow oldScfmData = CaseSensitiveDataRowImpl.create();
        // A row's identity for change detection is its values for all these columns, so any
        // difference, such as lpn_qty 10 on the client against 8 in the database, produces a key
        // the client never had.
        String[] compareKey = {"scfm_id", "scfm_code", "lpn", "qc_scfm_stat", "qlty_stat", "ext_lpn", "lpn_qty", "qcdeal_qty", "store_code"};

        // The id and code lists are kept in scan order without repeats, so each query batch asks
        // for distinct values.
        dsScfmLpn.forEach(scfmRow -> {
            String scfmIdValue = scfmRow.getString("scfm_id");
            if (!scfmIdList.contains(scfmIdValue)) {
                scfmIdList.add(scfmIdValue);
            }

            String scfmCode = scfmRow.getString("scfm_code");
            if (!scfmCodeList.contains(scfmCode)) {
                scfmCodeList.add(scfmCode);
            }

            oldScfmData.setString(BsUtils.getKey(scfmRow, compareKey), "y");
        });

        String sql = "select a.scfm_id, a.scfm_code, a.org_code, a.lpn, a.qc_scfm_stat, a.qlty_stat, a.ext_lpn, a.lpn_qty, a.qcdeal_qty, a.store_code \n" +
                "from wms_store_cfm_dt a \n" +
                "where a.scfm_id in (:scfm_id_list) \n";
        // Ids are checked 100 at a time. When fewer rows come back than ids were sent, the first
        // missing id names its collected row's lpn in the error.
        for (List<String> scfmIds : BsUtils.splitList(scfmIdList, 100)) {
            queryParams.setObject("scfm_id_list", scfmIds);
            DataTable scfmDtTable = masterDaoHelper.select(sql, queryParams);
            if (scfmIds.size() != scfmDtTable.size()) {
                Set<String> scfmIdSet = scfmDtTable.stream().map(scfmDtRow -> (scfmDtRow.getString("scfm_id"))).collect(Collectors.toSet());
                for (String scfmId : scfmIds) {
                    if (!scfmIdSet.contains(scfmId)) {
                        // 保存前数据发生变化，请核对数据！{0}单号所在入库确认单发生变化，请核对数据后再作业
                        DataRowImpl errorRow = dsScfmLpn.stream().filter(dsScfmRow -> dsScfmRow.getString("scfm_id").equals(scfmId)).findAny().orElse(null);
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1624", new Object[]{errorRow == null ? "" : errorRow.getString("lpn")}));
                    }
                }
                return;
            }
            else {
                // Every current database row must reproduce one of the client's composite keys;
                // otherwise the data changed since scanning and the save is refused.
                scfmDtTable.forEach(scfmDtRow -> {
                    if (oldScfmData.notExists(BsUtils.getKey(scfmDtRow, compareKey))) {
                        // 保存前数据发生变化，请核对数据！{0}单号所在入库确认单发生变化，请核对数据后再作业
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1624", new Object[]{scfmDtRow.getString("lpn")}));
                    }
                });
            }
        }


        // 检查入库确认单是否已经确认
        DataTable dsOldHd = new DataTable();
        // The window max(is_scfm) over() puts one flag on every row of the batch: 'y' as soon as
        // any header in it is 'y', since 'y' sorts after 'n'. A single look at the first row
        // therefore tells whether the batch needs the error loop.
        String hdSql = "select a.*,max(is_scfm) over() is_scfm_y \n" +
                "from wms_store_cfm_hd a \n" +
                "where org_code=:aorg_code and scfm_code in (:scfm_code_list)";
        for (List<String> scfmCodes : BsUtils.splitList(scfmCodeList, 100)) {
            queryParams.setObject("scfm_code_list", scfmCodes);
            DataTable scfmHdDataTable = masterDaoHelper.select(hdSql, queryParams);
            // The headers are kept even while checking, because saveByLpnForAuditLpn uses them as
            // ds_old_hd for its quantity split.
            dsOldHd.mergeDataTable(scfmHdDataTable);
            if (scfmHdDataTable.isNotEmpty() && "y".equals(scfmHdDataTable.get(0).getString("is_scfm_y"))) {
                scfmHdDataTable.forEach(scfmHdRow -> {
                    if ("y".equals(scfmHdRow.getString("is_scfm_y"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmHdRow.getString("scfm_code")})); // 入库确认单{0}已经确认！
                    }
                });
            }
        }

        // The parsed table replaces the JSON list under the same key, so the save step receives
        // typed rows; ds_old_hd carries the headers as they were read.
        params.setObject(this.getDsScfmLpnKey(), dsScfmLpn);
        params.setObject("ds_old_hd", dsOldHd);
    }

    @MasterTransactional
    public void saveByLpnForAuditLpn(DataRow params) {
        // Needs the outputs of checkByLpnForAuditLpn (ds_scfm_lpn and ds_old_hd) plus lpn_list,
        // the scanned pallets used to detach pallet trees.
        checkHelper.checkParams(params, new String[]{"org_code", "ds_scfm_lpn", "ds_old_hd", "lpn_list"}, 3L);
        DataTable dsScfmLpn = params.getObject(this.getDsScfmLpnKey(), DataTable.class);
        String astorelocCode = this.getStringOrDefaultBlank(params, "storeloc_code");

        // Collects the header codes to audit: an original code when its quantity was fully
        // scanned, otherwise the newly created code that holds the scanned part.
        Map<String, Integer> mapHd = new HashMap<>(16);
        // Headers and details are split first, so each audit below runs against the header that
        // holds exactly the scanned rows.
        this.addOrUpdateScfmHdAndDtList(params, mapHd, dsScfmLpn);

        mapHd.forEach((ascfmCode, atag) -> {
            DataRow auditParams = DataRowImpl.create();
            auditParams.setString("org_code", params.getString("org_code"));
            auditParams.setString("scfm_code", ascfmCode);
            DataRow saveParams = wmsScfmCommonService.checkByAuditOne(auditParams);
            // With a location given, the audit binds to it but writes no location transactions,
            // since addBsStorelocTranList writes them once, grouped, after all audits.
            if (StringUtils.isNotBlank(astorelocCode)) {
                saveParams.setString("abind_storeloc_code", astorelocCode);
                // 货位流水由本类统一写入
                saveParams.setString("write_bs_storeloc_tran", "n");
            }
            wmsScfmCommonService.saveByAuditOne(saveParams);
        });
        this.addBsStorelocTranList(params, dsScfmLpn);
    }

    /**
     * For each current header, sums the scanned rows into total, good and bad quantities. A fully
     * scanned header is audited as it is; a partly scanned one is split by lowering the old header
     * and inserting a new numbered header that takes the scanned rows.
     */
    private void addOrUpdateScfmHdAndDtList(DataRow params, Map<String, Integer> mapHd, DataTable dsScfmLpn) {
        DataTable dsOldHdDataTable = params.getObject("ds_old_hd", DataTable.class);
        Map<String, List<DataRowImpl>> scfmCodeListMap = dsScfmLpn.stream().
                collect(Collectors.groupingBy(scfmCodeRow -> scfmCodeRow.getString("scfm_code")));
        Map<String, String> delScfmIdMap = new HashMap<>(16);
        List<String> delScfmCodeList = new ArrayList<>(16);
        List<DataRow> batchInsertHdList = new ArrayList<>(16);
        List<DataRow> batchUpdateHdList = new ArrayList<>(16);
        List<DataRow> batchUpdateDtList = new ArrayList<>(16);
        // Every header here was loaded from the codes of the collected rows, so each one has a
        // group in scfmCodeListMap.
        dsOldHdDataTable.forEach(dsOldHd -> {
            String ascfmCode = dsOldHd.getString("scfm_code");
            String amtrlCode = dsOldHd.getString("mtrl_code");
            List<DataRowImpl> dsLpns = scfmCodeListMap.get(ascfmCode);
            BigDecimal amQty = BigDecimal.ZERO;
            BigDecimal agoodQty = BigDecimal.ZERO;
            BigDecimal abadQty = BigDecimal.ZERO;
            for (DataRowImpl dsLpn : dsLpns) {
                // The header's material is stamped on each row, because addBsStorelocTranList
                // groups by mtrl_code and the collected rows do not carry it.
                dsLpn.setObject("mtrl_code", amtrlCode);

                // For example, rows (lpn_qty 10, qcdeal_qty 2, qlty_stat 2) and (5, 0, 3) give m
                // 17, good 10, and bad 7, which is the 5 from the stat-3 row plus the 2 of
                // qcdeal_qty.
                amQty = NumberUtils.add(amQty, dsLpn.getNumeric("lpn_qty"), dsLpn.getNumeric("qcdeal_qty"));
                if (2 == dsLpn.getInt("qlty_stat")) {
                    agoodQty = NumberUtils.add(agoodQty, dsLpn.getNumeric("lpn_qty"));
                }
                if (3 == dsLpn.getInt("qlty_stat")) {
                    abadQty = NumberUtils.add(abadQty, dsLpn.getNumeric("lpn_qty"));
                }
                abadQty = NumberUtils.add(abadQty, dsLpn.getNumeric("qcdeal_qty"));
            }
            // With header m_qty 17 the header is audited unchanged; with m_qty 30 it is split, the
            // old header keeping 13 and a new one getting 17.
            if (NumberUtils.equal(amQty, dsOldHd.getNumeric("m_qty"))) {
                mapHd.put(ascfmCode, 1);
                for (DataRowImpl dsLpn : dsLpns) {
                    DataRow updateDtRow = DataRowImpl.create();
                    // Only old_ values are recorded here, so these rows change nothing unless
                    // ext_lpn is cleared later; rows with neither scfm_code nor ext_lpn set are
                    // dropped before the update.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateDtRow, dsLpn,
                            new String[]{"scfm_id", "scfm_code", "lpn", "ext_lpn", "lpn_qty", "qcdeal_qty"});
                    batchUpdateDtList.add(updateDtRow);
                    // Rows that sit inside a pack are recorded by id and header code, so
                    // delExtLpnRelation can decide which pack links these moves break.
                    if (dsLpn.existsAndNotEmpty("ext_lpn")) {
                        delScfmIdMap.put(dsLpn.getString("scfm_id"), "y");
                        if (!delScfmCodeList.contains(ascfmCode)) {
                            delScfmCodeList.add(ascfmCode);
                        }
                    }
                }
                return;
            }

            // A new header code is drawn from the WMS_SCFM_CODE numbering rule of the
            // organisation.
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "WMS_SCFM_CODE");
            String newScfmCode = bsService.createCode(codeParams);

            // The old header is lowered by the scanned quantities; its old values, including
            // is_scfm 'n', are recorded with the change.
            DataRow updateHdRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateHdRow, dsOldHd,
                    new String[]{"org_code", "scfm_code", "m_qty", "good_qty", "bad_qty"});
            updateHdRow.setObject("old_is_scfm", "n");
            updateHdRow.setObject("m_qty", NumberUtils.subtract(dsOldHd.getNumeric("m_qty"), amQty));
            updateHdRow.setObject("good_qty", NumberUtils.subtract(dsOldHd.getNumeric("good_qty"), agoodQty));
            updateHdRow.setObject("bad_qty", NumberUtils.subtract(dsOldHd.getNumeric("bad_qty"), abadQty));
            batchUpdateHdList.add(updateHdRow);

            // The new header copies every column of the old one and then overrides the code and
            // the three quantities.
            DataRow insertHdRow = DataRowImpl.create().addAll(dsOldHd);
            // Created and updated audit columns are cleared rather than copied from the source
            // header.
            insertHdRow.setNull(new String[]{"created_date", "created_by", "updated_date", "updated_by"});
            insertHdRow.setObject("scfm_code", newScfmCode);
            insertHdRow.setObject("m_qty", amQty);
            insertHdRow.setObject("good_qty", agoodQty);
            insertHdRow.setObject("bad_qty", abadQty);
            // is_scfm_y is the window column added by the header query, not a table column, so it
            // must not reach the insert.
            insertHdRow.remove("is_scfm_y");
            batchInsertHdList.add(insertHdRow);
            mapHd.put(newScfmCode, 1);

            // The scanned details move to the new header code, matched by their old id, code, lpn
            // and ext_lpn.
            for (DataRowImpl dsLpn : dsLpns) {
                DataRow updateDtRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateDtRow, dsLpn,
                        new String[]{"scfm_id", "scfm_code", "lpn", "ext_lpn"});
                updateDtRow.setObject("scfm_code", newScfmCode);
                batchUpdateDtList.add(updateDtRow);
                if (dsLpn.existsAndNotEmpty("ext_lpn")) {
                    delScfmIdMap.put(dsLpn.getString("scfm_id"), "y");
                    if (!delScfmCodeList.contains(ascfmCode)) {
                        delScfmCodeList.add(ascfmCode);
                    }
                }
            }
        });

        // 解除被拆分单号的组盘关系
        Map<String, DataRow> scanExtLpnMap = this.delExtLpnRelation(delScfmIdMap, delScfmCodeList, params);

        // The tree changes have already been made by delExtLpnRelation, and its map of scanned
        // tree rows is used below to decide which details keep their ext_lpn.
        if (!batchInsertHdList.isEmpty()) {
            masterDaoHelper.insertTable("wms_store_cfm_hd", batchInsertHdList);
            if (log.isDebugEnabled()) {
                log.debug("----------------------batchInsertHdList----------------------");
                log.debug(CoreUtils.objectToJson(batchInsertHdList));
            }
        }
        if (!batchUpdateHdList.isEmpty()) {
            masterDaoHelper.updateTable("wms_store_cfm_hd", batchUpdateHdList);
            if (log.isDebugEnabled()) {
                log.debug("----------------------batchUpdateHdList----------------------");
                log.debug(CoreUtils.objectToJson(batchUpdateHdList));
            }
        }
        if (!batchUpdateDtList.isEmpty()) {
            List<DataRow> newBatchUpdateDtList = new ArrayList<>(16);
            for (DataRow updateDtRow : batchUpdateDtList) {
                String oldExtLpn = updateDtRow.getString("old_ext_lpn");
                // A detail whose pack was not among the scanned tree rows loses its ext_lpn, so a
                // moved row is no longer tied to a pack left behind.
                if (StringUtils.isNotBlank(oldExtLpn) && scanExtLpnMap.get(oldExtLpn) == null) {
                    updateDtRow.setNull("ext_lpn");
                }

                // Rows with no new value (no scfm_code and no ext_lpn change) are skipped rather
                // than sent as no-op updates.
                if (!updateDtRow.exists("scfm_code") && !updateDtRow.exists("ext_lpn")) {
                    continue;
                }
                newBatchUpdateDtList.add(updateDtRow);
            }
            // Details are written in batches of 1000 rows per updateTable call.
            for (List<DataRow> batchUpdateDts : BsUtils.splitList(newBatchUpdateDtList, 1000)) {
                masterDaoHelper.updateTable("wms_store_cfm_dt", batchUpdateDts);
                if (log.isDebugEnabled()) {
                    log.debug("----------------------batchUpdateDts----------------------");
                    log.debug(CoreUtils.objectToJson(batchUpdateDts));
                }
            }
        }
    }

    /**
     * Writes one location transaction per (mtrl_code, store_code) pair, and only when a location
     * was scanned; rows are filtered the same way as in the location checks.
     */
    private void addBsStorelocTranList(DataRow params, DataTable dsScfmLpn) {
        String astorelocCode = this.getStringOrDefaultBlank(params, "storeloc_code");
        if (StringUtils.isNotBlank(astorelocCode)) {
            List<DataRow> dsSubLpns = this.filterQcScfmStatAndLpnQty(dsScfmLpn);
            Map<String, DataRow> msRowMap = new HashMap<>(16);
            for (DataRow dsSubLpn : dsSubLpns) {
                // For example, rows M1/S1 qty 4, M1/S1 qty 6 and M1/S2 qty 3 give two
                // transactions, with quantities 10 and 3.
                String key = BsUtils.getKey(dsSubLpn, "mtrl_code", "store_code");
                DataRow dsTran = msRowMap.get(key);
                if (dsTran == null) {
                    dsTran = DataRowImpl.create();
                    dsTran.setString("storeloc_code", astorelocCode);
                    dsTran.setObject("org_code", this.getStringOrDefaultBlank(params, "org_code"));
                    // The server time is read for each new group, not once for the whole save.
                    dsTran.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    dsTran.setObject("trx_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
                    dsTran.setObject("opt_src_type", 3);
                    dsTran.setObject("trx_qty", dsSubLpn.getNumeric("lpn_qty"));
                    dsTran.setObject("io_type", 1);
                    dsTran.setObject("mtrl_code", this.getStringOrDefaultBlank(dsSubLpn, "mtrl_code"));
                    dsTran.setObject("store_code", this.getStringOrDefaultBlank(dsSubLpn, "store_code"));
                    msRowMap.put(key, dsTran);
                    continue;
                }
                dsTran.setObject("trx_qty", NumberUtils.add(dsTran.getNumeric("trx_qty"), dsSubLpn.getNumeric("lpn_qty")));
            }
            if (!msRowMap.isEmpty()) {
                // The transaction rows are numbered from the loctran_inc sequence, which
                // batchInsertTable writes into a column of the same name.
                this.batchInsertTable("bs_storeloc_tran", "loctran_inc", msRowMap.values());
            }
        }
    }

    /**
     * Draws one sequence value per row and writes it into the column named after the sequence, in
     * the collection's iteration order; a blank sequence name inserts the rows without numbering,
     * and an empty collection does nothing.
     */
    private void batchInsertTable(String tableName, String sequenceName, Collection<DataRow> insertDataList) {
        if (insertDataList.isEmpty()) {
            return;
        }
        if (StringUtils.isNotBlank(sequenceName)) {
            List<Long> incList = masterDaoHelper.getSequenceValueList(sequenceName, insertDataList.size());
            int i = 0;
            for (DataRow row : insertDataList) {
                row.setLong(sequenceName, incList.get(i));
                i++;
            }
        }
        masterDaoHelper.insertTable(tableName, insertDataList);
        if (log.isDebugEnabled()) {
            log.debug("----------------------" + tableName + "_list----------------------");
            log.debug(CoreUtils.objectToJson(insertDataList));
        }
    }

    /**
     * Loads the tree rows of the scanned pallets, then looks at every detail with an ext_lpn in
     * the affected headers. It collects which packs are still used by rows staying behind and
     * which lose rows that are moving, updates the tree first and deletes links after.
     */
    private Map<String, DataRow> delExtLpnRelation(Map<String, String> delScfmIdMap, List<String> delScfmCodeList, DataRow params) {
        Map<String, DataRow> scanExtLpnMap = this.getAllExtLpnAndChildLpn(params);
        Map<String, String> delExtLpnMap = new HashMap<>(16);
        Map<String, String> subExtLpnMap = new HashMap<>(16);
        String sql = "select a.scfm_id, a.lpn, a.ext_lpn \n" +
                "from wms_store_cfm_dt a \n" +
                "where a.org_code=:org_code and a.scfm_code in (:scfm_code_list) and a.ext_lpn is not null \n";
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        for (List<String> scfmCodes : BsUtils.splitList(delScfmCodeList, 100)) {
            queryParams.setObject("scfm_code_list", scfmCodes);

            DataTable scfmDtTable = masterDaoHelper.select(sql, queryParams);
            scfmDtTable.forEach(scfmDtRow -> {
                // A staying row keeps its pack in use; if that pack was itself scanned, part of it
                // would move and part would stay, so the save is refused.
                if (delScfmIdMap.get(scfmDtRow.getString("scfm_id")) == null) {
                    subExtLpnMap.put(scfmDtRow.getString("ext_lpn"), "y");
                    if (scanExtLpnMap.get(scfmDtRow.getString("ext_lpn")) != null) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1624", new Object[]{scfmDtRow.getString("ext_lpn")}));
                    }
                }
                else if (scanExtLpnMap.get(scfmDtRow.getString("ext_lpn")) == null) {
                    // 删除关系
                    delExtLpnMap.put(scfmDtRow.getString("ext_lpn"), "y");
                }
            });
        }
        // The update runs before the delete because it can add parents of scanned pallets to
        // delExtLpnMap.
        this.batchUpdateBsLpnTreeList(params, scanExtLpnMap, delExtLpnMap, subExtLpnMap);
        this.batchDelBsLpnTreeList(params, delExtLpnMap, subExtLpnMap);
        return scanExtLpnMap;
    }

    /**
     * Deletes tree rows of packs that lost moved rows and are not used by any staying row, while
     * keeping every node on the path from a still-used pallet up to its root.
     */
    private void batchDelBsLpnTreeList(DataRow params, Map<String, String> delExtLpnMap, Map<String, String> subExtLpnMap) {
        // 删除未被使用的集合
        List<String> delFirstExtLpnList = new ArrayList<>(16);
        for (String delExtLpn : delExtLpnMap.keySet()) {
            if (subExtLpnMap.get(delExtLpn) == null) {
                delFirstExtLpnList.add(delExtLpn);
            }
        }
        // The whole trees containing the candidates are loaded, so unused nodes elsewhere in those
        // trees are deleted as well.
        if (!delFirstExtLpnList.isEmpty()) {
            // 正在使用的集合，不可以删除
            Map<String, String> notNullExtLpnMap = new HashMap<>(16);
            List<DataRow> nullExtLpnRowList = new ArrayList<>(16);
            Map<String, DataRow> toBeDelExtLpnMap = this.getAllDelExtLpnBsLpnTreeList(params, delFirstExtLpnList);
            // For example, in a chain P above Q above R where R is still used, R, Q and P are all
            // marked and kept.
            toBeDelExtLpnMap.forEach((lpn, bsLpnTreeRow) -> {
                if (subExtLpnMap.get(lpn) != null) {
                    this.setNotNullExtLpnMapForUpLevelExtLpn(bsLpnTreeRow, notNullExtLpnMap, toBeDelExtLpnMap);
                }
            });

            toBeDelExtLpnMap.forEach((lpn, bsLpnTreeRow) -> {
                if (notNullExtLpnMap.get(lpn) == null) {
                    // 已经没有被使用的集合，直接删除
                    DataRow delBsLpnTreeRow = DataRowImpl.create();
                    BsUtils.setOldColumnCodeAndValueFromRow(delBsLpnTreeRow, bsLpnTreeRow, "tree_node", "ext_lpn", "node_path", "node_level", "lpn");
                    nullExtLpnRowList.add(delBsLpnTreeRow);
                }
            });

            if (!nullExtLpnRowList.isEmpty()) {
                masterDaoHelper.deleteTable("bs_lpn_tree", nullExtLpnRowList);
                if (log.isDebugEnabled()) {
                    log.debug("----------------------删除的nullExtLpnRowList----------------------");
                    log.debug(CoreUtils.objectToJson(nullExtLpnRowList));
                }
            }
        }
    }

    /**
     * Marks this node as in use and climbs through ext_lpn to its parent, recursing until it
     * reaches a node without ext_lpn; a parent missing from the loaded trees is reported as a
     * broken pack.
     */
    private void setNotNullExtLpnMapForUpLevelExtLpn(DataRow bsLpnTreeRow, Map<String, String> notNullExtLpnMap, Map<String, DataRow> toBeDelExtLpnMap) {
        notNullExtLpnMap.put(bsLpnTreeRow.getString("lpn"), "y");
        if (bsLpnTreeRow.existsAndNotEmpty("ext_lpn")) {
            DataRow extLpnRow = toBeDelExtLpnMap.get(bsLpnTreeRow.getString("ext_lpn"));
            if (extLpnRow == null) {
                // 数据异常！组盘lpn:{0}下未正确拆盘
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2084", new Object[]{bsLpnTreeRow.getString("lpn")}));
            }
            this.setNotNullExtLpnMapForUpLevelExtLpn(extLpnRow, notNullExtLpnMap, toBeDelExtLpnMap);
        }
    }

    /**
     * Finds the root segment of each candidate's node_path and loads every tree row under those
     * roots, keyed by lpn; it returns an empty map when no candidate is in the tree.
     */
    private Map<String, DataRow> getAllDelExtLpnBsLpnTreeList(DataRow params, List<String> lpnList) {
        Map<String, DataRow> extLpnMap = new HashMap<>(16);
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setObject("org_code", params.getString("org_code"));
        String lpnSql = "select lpn,ext_lpn,node_path from bs_lpn_tree where lpn in (:lpn_list) and org_code =:org_code";

        List<String> nodePathList = new ArrayList<>(16);
        for (List<String> lpns : BsUtils.splitList(lpnList, 100)) {
            lpnParams.setObject("lpn_list", lpns);
            DataTable extLpnTable = masterDaoHelper.select(lpnSql, lpnParams);
            extLpnTable.forEach(lpnTreeRow -> {
                // node_path has the form .a.b.c., so split on dots gives an empty first element
                // and index 1 is the root. For example, .7.12.30. becomes .7. as the prefix for
                // its whole tree.
                String firstNodePath = lpnTreeRow.getString("node_path").split("\\.")[1];
                String topNodePath = "." + firstNodePath + ".";
                if (!nodePathList.contains(topNodePath)) {
                    nodePathList.add(topNodePath);
                }
            });
        }
        if (nodePathList.isEmpty()) {
            return extLpnMap;
        }
        return this.getAllBsLpnTreeListByNodePaths(lpnParams, nodePathList, extLpnMap);
    }

    /**
     * Only runs when getAllExtLpnAndChildLpn found scanned pallets in the tree. Scanned pallets
     * become roots, and their descendants get paths and levels relative to the new root; only rows
     * whose path actually changes are updated.
     */
    private void batchUpdateBsLpnTreeList(DataRow params, Map<String, DataRow> scanExtLpnMap, Map<String, String> delExtLpnMap, Map<String, String> subExtLpnMap) {
        List<DataRow> batchUpdateBsLpnTreeList = new ArrayList<>(16);
        if (params.existsAndNotEmpty("init_ext_lpn_map")) {
            Map<String, String> initExtLpnMap = params.getObject("init_ext_lpn_map", Map.class);
            scanExtLpnMap.forEach((lpn, bsLpnTreeRow) -> {
                DataRow updateBsLpnTreeRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateBsLpnTreeRow, bsLpnTreeRow, "tree_node", "ext_lpn", "node_path", "node_level", "lpn");
                // A scanned pallet gets no parent, the path .tree_node. and level 0; its former
                // parent is queued for link deletion unless a staying row still uses it.
                if (initExtLpnMap.get(lpn) != null) {
                    String treeNode = bsLpnTreeRow.getString("tree_node");
                    updateBsLpnTreeRow.setNull("ext_lpn");
                    updateBsLpnTreeRow.setObject("node_path", "." + treeNode + ".");
                    updateBsLpnTreeRow.setObject("node_level", 0);
                    String upExtLpn = bsLpnTreeRow.getString("ext_lpn");
                    if (StringUtils.isNotBlank(upExtLpn) && subExtLpnMap.get(upExtLpn) == null) {
                        // 删除上级关系
                        delExtLpnMap.put(upExtLpn, "y");
                    }
                }
                else {
                    // For a descendant, the path prefix of its topmost scanned ancestor is
                    // replaced. For example, Q at .7.12. (level 1) with child R at .7.12.30.
                    // (level 2) gives R the path .12.30. and level 1.
                    String oldNodePath = bsLpnTreeRow.getString("node_path");
                    Long oldNodeLevel = bsLpnTreeRow.getLong("node_level");

                    DataRow topRow = this.getTopExtLpnByPath(bsLpnTreeRow, scanExtLpnMap);

                    String oldTopNodePath = topRow.getString("node_path");
                    String oldTopTreeNode = topRow.getString("tree_node");
                    Long oldTopNodeLevel = topRow.getLong("node_level");

                    String childNodePath = oldNodePath.replace(oldTopNodePath, "." + oldTopTreeNode + ".");
                    updateBsLpnTreeRow.setObject("node_path", childNodePath);
                    updateBsLpnTreeRow.setObject("node_level", oldNodeLevel - oldTopNodeLevel);
                }
                if (!updateBsLpnTreeRow.getString("node_path").equals(updateBsLpnTreeRow.getString("old_node_path"))) {
                    batchUpdateBsLpnTreeList.add(updateBsLpnTreeRow);
                }
            });
            // Removed so the scan map, which is only meaningful for this save, does not stay in
            // params.
            params.remove("init_ext_lpn_map");
        }
        if (!batchUpdateBsLpnTreeList.isEmpty()) {
            masterDaoHelper.updateTable("bs_lpn_tree", batchUpdateBsLpnTreeList);
            if (log.isDebugEnabled()) {
                log.debug("----------------------batchUpdateBsLpnTreeList----------------------");
                log.debug(CoreUtils.objectToJson(batchUpdateBsLpnTreeList));
            }
        }
    }

    /**
     * Climbs from a row through ext_lpn while the parent is in the scanned map, returning the
     * highest row reached; a row without ext_lpn, or whose parent is outside the map, is its own
     * top.
     */
    private DataRow getTopExtLpnByPath(DataRow curBsLpnTreeRow, Map<String, DataRow> scanExtLpnMap) {
        String extLpn = curBsLpnTreeRow.getString("ext_lpn");
        if (StringUtils.isBlank(extLpn)) {
            return curBsLpnTreeRow;
        }
        DataRow row = scanExtLpnMap.get(extLpn);
        if (row == null) {
            return curBsLpnTreeRow;
        }
        if (row.getString("ext_lpn").equals(extLpn)) {
            return curBsLpnTreeRow;
        }
        return this.getTopExtLpnByPath(row, scanExtLpnMap);
    }

    /**
     * Records lpn to ext_lpn for each pallet in lpn_list that exists in bs_lpn_tree, and loads
     * those pallets with all their descendants through their node paths. It returns an empty map,
     * without setting init_ext_lpn_map, when none of them are in the tree.
     */
    private Map<String, DataRow> getAllExtLpnAndChildLpn(DataRow params) {
        Map<String, DataRow> extLpnMap = new HashMap<>(16);
        Map<String, String> initExtLpnMap = new HashMap<>(16);
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setObject("org_code", params.getString("org_code"));
        List<String> lpnList = params.getObject("lpn_list", List.class);
        String lpnSql = "select lpn,ext_lpn,node_path from bs_lpn_tree where lpn in (:lpn_list) and org_code =:org_code";

        List<String> nodePathList = new ArrayList<>(16);
        for (List<String> lpns : BsUtils.splitList(lpnList, 100)) {
            lpnParams.setObject("lpn_list", lpns);
            DataTable extLpnTable = masterDaoHelper.select(lpnSql, lpnParams);
            extLpnTable.forEach(lpnTreeRow -> {
                initExtLpnMap.put(lpnTreeRow.getString("lpn"), lpnTreeRow.getString("ext_lpn"));
                nodePathList.add(lpnTreeRow.getString("node_path"));
            });
        }
        if (initExtLpnMap.isEmpty()) {
            return extLpnMap;
        }
        params.setObject("init_ext_lpn_map", initExtLpnMap);
        return this.getAllBsLpnTreeListByNodePaths(lpnParams, nodePathList, extLpnMap);
    }

    /**
     * Runs LIKE queries of path plus % joined by union all, 100 per statement, so each path
     * matches its node and all its descendants. For example, 250 paths give three statements
     * covering 1 to 100, 101 to 200 and 201 to 250; rows are keyed by lpn, and a later duplicate
     * overwrites an earlier one.
     */
    private Map<String, DataRow> getAllBsLpnTreeListByNodePaths(DataRow lpnParams, List<String> nodePathList, Map<String, DataRow> extLpnMap) {
        StringBuilder query = new StringBuilder();
        for (int i = 1; i <= nodePathList.size(); i++) {
            if (i % 100 == 1) {
                query = new StringBuilder();
            }
            else {
                query.append("union all \n");
            }
            query.append("select tree_node,org_code,lpn,ext_lpn,node_path,node_level from bs_lpn_tree where org_code =:org_code and node_path like :p" + i + "\n");
            // Parameter names p1 to pN keep increasing across statements and remain in lpnParams,
            // so each statement refers only to its own range.
            lpnParams.setObject("p" + i, nodePathList.get(i - 1) + "%");
            if (i % 100 == 0 || i == nodePathList.size()) {
                DataTable lpnDataTable = masterDaoHelper.select(query.toString(), lpnParams);
                lpnDataTable.forEach(lpnTreeRow -> {
                    extLpnMap.put(lpnTreeRow.getString("lpn"), lpnTreeRow);
                });
            }
        }
        return extLpnMap;
    }

    /**
     * Returns false when there are no earlier header codes or no material; otherwise org_code is
     * required, and the result tells whether any earlier collected header has the same material.
     */
    public boolean isContainsMtrlCode(DataRow params) {
        if (!params.existsAndNotEmpty("old_scfm_code_list") || !params.existsAndNotEmpty("mtrl_code")) {
            return false;
        }
        checkHelper.checkParams(params, "org_code", 3L);
        String sql = "select 1 from wms_store_cfm_hd where scfm_code in (:old_scfm_code_list) and mtrl_code =:mtrl_code and org_code =:org_code";
        return masterDaoHelper.hasData(sql, params);
    }

}
