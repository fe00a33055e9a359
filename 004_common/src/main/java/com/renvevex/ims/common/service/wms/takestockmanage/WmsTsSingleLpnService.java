/*
 * Validates and records a single-LPN stock count, in which one scanned code is counted on its own.
 * checkSingleLpnCountingScanLpn turns a scanned QR code into an lpn and hands off to
 * checkLibraryLpnMergeScan. That method checks the stock record, the user's store and material
 * rights, any earlier count on the current sheet, lock state and other open counts.
 * checkSingleLpnCounting limits the entered quantity using two org parameters, and beforeSave runs
 * both checks in order. saveByTsLpn then creates or reuses the count header, the material detail,
 * the LPN detail and the lock row. One params DataRow carries lpn, ats_code and material fields
 * from step to step.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 单个编码盘点
 */
public class WmsTsSingleLpnService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Resolves a scanned QR string into its lpn in the scan check.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    /**
     * Supplies the lock information that makes checkLibraryLpnMergeScan reject an LPN that a count
     * has locked.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private FormatHelper formathelper;


    /**
     * 柜单规编码二维码扫描
     */
    public void checkSingleLpnCountingScanLpn(DataRow params) {
        // Rejects the call unless lpn_qrcode is supplied, before any lookup is attempted.
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        String lpnQrcode = params.getString("lpn_qrcode");
        params.setString("reload", "n");
        String orgCode = params.getString("org_code");
        // ts_code becomes ats_code, the sheet the later steps treat as the current count, only
        // when the request's org_code matches aorg_code, so a sheet code from another org is not
        // reused.
        if(params.exists("ts_code")&&params.getString("org_code").equals(params.getString("aorg_code"))){
            params.setString("ats_code", params.getString("ts_code"));
        }
        // A separate row holding only org and QR is built, so the resolver sees no other request
        // keys.
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // The resolved lpn is checked against its org before it is written into params.
        bsLpnCommonService.checkSeqLpn( lpn,params.getString("org_code"));
        params.setString("lpn",lpn);
        // lpn must be in params before this call, because checkLibraryLpnMergeScan reads it from
        // there rather than taking an argument.
        checkLibraryLpnMergeScan(params);
    }


    /**
     * 检查单个编码盘点
     */
    public void checkLibraryLpnMergeScan(DataRow params) {
        // Both values come from params, so callers must have set lpn and org_code first.
        String lpn = params.getString("lpn");
        String orgCode = params.getString("org_code");

        // 校验 bs_lpn_stock
        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.setString("lpn", lpn);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setLong("check_type", 1025L);
        // The stock row returned here supplies org_code, store_code, mtrl_code, lpn_qty and lpn_id
        // for the steps below.
        DataRow bsLpnStockRow = checkHelper.checkData(checkLpnRegParams);
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", bsLpnStockRow.getString("org_code"));
        paramsPower.setString("store_code", bsLpnStockRow.getString("store_code"));
        paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
        // The current user must hold rights on the store that holds the LPN; this runs before the
        // material lookup.
        this.bsService.bsCheckUserStorePower(paramsPower);
        // 检查物料
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setString("model_code", "bs_mtrl");
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setLong("check_type", 1L);
        DataRow bsMtrlRow = checkHelper.checkData(checkLpnRegParams);
        // The material fields and the stock quantity are copied back into params so the caller
        // gets them; lpn_qty_1 carries the system quantity.
        params.setString("mtrl_code",bsMtrlRow.getString("mtrl_code"));
        params.setString("mtrl_name",bsMtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc",bsMtrlRow.getString("mtrl_desc"));
        params.setString("store_code",bsLpnStockRow.getString("store_code"));
        params.setNumeric("lpn_qty_1",bsLpnStockRow.getNumeric("lpn_qty"));

        // 编码已在当前盘点单中盘点过时，提示确认是否重新盘点
        if (params.existsAndNotEmpty("ats_code")) {
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
            checkLpnRegParams.setString("model_code", "wms_ts_hd");
            checkLpnRegParams.setString("org_code", orgCode);
            checkLpnRegParams.setLong("check_type", 9L);
            DataRow wmsTsHdRow = checkHelper.checkData(checkLpnRegParams);
            // A sheet with status 4 skips the duplicate check, because saveByTsLpn moves the count
            // to a new sheet code in that case.
            if (4 != wmsTsHdRow.getInt("ts_stat")) {
                String getWmsTsLpnDt = "select * from wms_ts_lpn_dt where org_code=:org_code and ts_code=:ts_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id";
                checkLpnRegParams.clear();
                checkLpnRegParams.setString("org_code", orgCode);
                checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
                checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
                checkLpnRegParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
                // Looks for an LPN detail row for this material and lpn_id already saved on the
                // current sheet.
                DataRow dsTsLpn = masterDaoHelper.selectOne(getWmsTsLpnDt, checkLpnRegParams);
                if (dsTsLpn != null) {
                    DataRow tsLpnParams = Params.create();
                    tsLpnParams.addAll(dsTsLpn);
                    // A copy of the earlier count is placed in params as dsTsLpn, so it is
                    // available even when the confirmation below is thrown.
                    params.setObject("dsTsLpn", tsLpnParams);
                    //提示物料已存在
                    if (params.notExists("ask") || "n".equals(params.getString("ask"))) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String updatedDate = format.format(dsTsLpn.getDate("updated_date"));
                        throw new ClientConfirmException("ask", this.messageHelper.getAsFormat("wms.msg.0408", new Object[]{params.getString("mtrl_code"),dsTsLpn.getString("updated_by"), updatedDate}));
                    }
                }
            }
        }

        checkLpnRegParams.setString("lpn", lpn);
        checkLpnRegParams.setLong("check_type", 8590082049L);
        // Loads the stock record again through the attribute check and replaces bsLpnStockRow;
        // this result feeds the lock lookup and the checks that follow.
        bsLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnRegParams);

        // 检查编码是否被盘点锁定
        DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[]{"org_code", "lpn_id"}));
        // A locked LPN is rejected with its code, the lock time and the code of the sheet that
        // holds the lock.
        if ("y".equals(lockInfo.getString("is_lock"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0285", new Object[]{ lpn,this.formathelper.formatDateTime(lockInfo.getDate("ts_lock_date")),lockInfo.getString("ts_code")}));
        }
        // 可见性检查
        checkLpnRegParams.clear();
        // The material rights check takes a list, so the single material is wrapped in a
        // one-element list.
        List<String> mtrlCodes = new ArrayList<String>();
        mtrlCodes.add(bsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setObject("aorg_code", bsLpnStockRow.getString("org_code"));
        checkLpnRegParams.setObject("amtrl_codes", mtrlCodes);
        checkLpnRegParams.setObject("auser_code", this.requestHelper.getUser().getUserCode());
        checkLpnRegParams.setObject("auser_ctl_item", 6);
        this.bsService.bsCheckMtrlUserPower(checkLpnRegParams);

        //动态盘点编码属性使用中的已存在动态盘点中不能提交动态盘点
        String getWmsTsLpnDt = "select b.ts_code from wms_ts_lpn_dt a \n" +
                "inner join wms_ts_hd b on a.org_code=b.org_code and a.ts_code=b.ts_code \n" +
                "where b.org_code=:org_code and b.ts_stat in (1,2) and a.lpn_id=:lpn_id ";
        // The stock row itself supplies the org_code and lpn_id bind values. Any sheet with status
        // 1 or 2 that already lists this lpn_id blocks the count, and the error names that sheet.
        DataRow wmsTsLpnRow = masterDaoHelper.selectOne(getWmsTsLpnDt, bsLpnStockRow);
        if (wmsTsLpnRow != null){
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{this.messageHelper.getColumn("lpn"), lpn,this.messageHelper.getColumn("ts_code"),wmsTsLpnRow.getString("ts_code")}));
        }
    }

    /**
     * 检查单个编码盘点
     */
    public void checkSingleLpnCounting(DataRow params) {
        // org_code, lpn and lpn_qty are all required before any quantity rule is applied.
        checkHelper.checkParams(params, new String[]{ "org_code", "lpn","lpn_qty"},  3L);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        // Negative counts are rejected and zero is allowed; the message shows the entered value.
        BusinessAssertion.isTrue(NumberUtils.greaterEqual(lpnQty, 0), this.messageHelper.getAsFormat("common.column.value.greater.equal.zero", new Object[]{ this.messageHelper.getAsFormat("wms.msg.0241", new Object[0]) + messageHelper.get("common.colon") + NumberUtils.toStr(params.getNumeric("lpn_qty"))}));
        // The limit starts at zero, so a bsp073 value other than 1, 2 or 3 leaves it at zero and
        // only a count of 0 passes.
        BigDecimal maxLpnQty = BigDecimal.ZERO;

        // 检查LPN
        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.setString("lpn", lpn);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setLong("check_type", 1025L);
        DataRow bsLpnStockRow = checkHelper.checkData(checkLpnRegParams);

        // 检查物料
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("org_code", bsLpnStockRow.getString("org_code"));
        checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setString("model_code", "bs_mtrl");
        checkLpnRegParams.setLong("check_type", 1L);
        DataRow bsMtrl = checkHelper.checkData(checkLpnRegParams);
        // bsp072 acts as a multiplier on the base quantity; a value of 0 is treated as 1 so the
        // limit does not collapse to zero.
        int bsp072 = bsOrgPrmService.getInt(orgCode, "bsp072", true);
        if (bsp072 == 0) {
            bsp072 = 1;
        }
        int bsp073 = bsOrgPrmService.getInt(orgCode, "bsp073", true);
        // With bsp073 at 1, the base is pack_qty when positive, otherwise the larger of init_lqty
        // and lpn_qty. Example: pack_qty 0, init_lqty 50, lpn_qty 80 and bsp072 2 give 80 × 2 =
        // 160.
        if (bsp073 == 1) {
            if (NumberUtils.greater(bsMtrl.getNumeric("pack_qty"), BigDecimal.ZERO)) {
                maxLpnQty = NumberUtils.multiply(bsMtrl.getNumeric("pack_qty"), bsp072);
            } else {
                BigDecimal maxQty = NumberUtils.greater(bsLpnStockRow.getNumeric("init_lqty"), bsLpnStockRow.getNumeric("lpn_qty")) ? bsLpnStockRow.getNumeric("init_lqty") : bsLpnStockRow.getNumeric("lpn_qty");
                maxLpnQty = NumberUtils.multiply(maxQty, bsp072);
            }
        } else if (bsp073 == 2) {
            // With bsp073 at 2, the base is always the stock row's init_lqty.
            maxLpnQty = NumberUtils.multiply(bsLpnStockRow.getNumeric("init_lqty"), bsp072);
        } else if (bsp073 == 3) {
            // With bsp073 at 3, the base is pack_qty when positive, otherwise init_lqty; unlike
            // case 1, lpn_qty is never considered.
            if (NumberUtils.greater(bsMtrl.getNumeric("pack_qty"), 0)) {
                maxLpnQty = NumberUtils.multiply(bsMtrl.getNumeric("pack_qty"),bsp072);
            } else {
                maxLpnQty = NumberUtils.multiply(bsLpnStockRow.getNumeric("init_lqty"),bsp072);
            }
        }
        //盘点数量为录入的数量不能超出最大数量（根据配置参数bsp072 bsp073）
        BusinessAssertion.isTrue(NumberUtils.lessEqual(lpnQty, maxLpnQty), this.messageHelper.getAsFormat("wms.msg.0407", new Object[]{lpnQty,maxLpnQty }));
    }


    /**
     * 暂存前检查
     */
    public void beforeSave(DataRow params) {
        // ask set to y makes the earlier-count check pass without a client confirmation during
        // save validation.
        params.setString("ask","y");
        //柜单规扫描枪扫描lpn
        checkSingleLpnCountingScanLpn(params);
        //检查盘点数量
        checkSingleLpnCounting(params);
        // ask is removed once both checks pass, so it does not stay on params.
        params.remove("ask");
    }

    /**
     * 按编码暂存盘点结果
     */
    public void saveByTsLpn(DataRow params) {
        // The same three fields as the quantity check are required.
        checkHelper.checkParams(params, new String[]{ "org_code", "lpn","lpn_qty"},  3L);
        String userCode = this.requestHelper.getUser().getUserCode();
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        DataRow checkLpnRegParams = new DataRowImpl();
        //盘点单状态为4时重新生成盘点单号
        if (params.existsAndNotEmpty("ats_code")) {
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
            checkLpnRegParams.setString("org_code", orgCode);
            checkLpnRegParams.setString("model_code", "wms_ts_hd");
            checkLpnRegParams.setLong("check_type", 9L);
            DataRow wmsTsHdRow = checkHelper.checkData(checkLpnRegParams);
            // A sheet with status 4 is not reused; a new code from the WMS_TS_CODE numbering rule
            // replaces ats_code, so this count starts a new sheet.
            if (4 == wmsTsHdRow.getInt("ts_stat")) {
                checkLpnRegParams.clear();
                checkLpnRegParams.setString("dn_rule_code", "WMS_TS_CODE");
                params.setString("ats_code", this.bsService.createCode(checkLpnRegParams));
            }
        }
        // When no current sheet was given, a new sheet code is generated the same way.
        if (params.notExistsOrIsEmpty("ats_code")) {
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("dn_rule_code", "WMS_TS_CODE");
            params.setString("ats_code", this.bsService.createCode(checkLpnRegParams));
        }
        // 动态盘点，生成盘点单头
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("model_code", "wms_ts_hd");
        checkLpnRegParams.setLong("check_type", 0L);
        // With check_type 0 a missing header comes back as null, which the next test uses to
        // decide whether to insert one.
        DataRow wmsTsHdRow = checkHelper.checkData(checkLpnRegParams);
        // A new header gets ts_type 3, ts_stat 3 and un_ts_type 1, with the current user and
        // server time as its start.
        if (wmsTsHdRow == null) {
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
            checkLpnRegParams.setString("org_code", orgCode);
            checkLpnRegParams.setString("ts_name", this.messageHelper.get("wms.msg.1454"));
            checkLpnRegParams.setInt("ts_type", 3);
            checkLpnRegParams.setInt("ts_stat", 3);
            checkLpnRegParams.setInt("un_ts_type", 1);
            checkLpnRegParams.setString("bof_by", userCode);
            checkLpnRegParams.setDate("bof_tdate", this.masterDaoHelper.getServerDateTime());
            this.masterDaoHelper.insertTable("wms_ts_hd", checkLpnRegParams);
        }
        // 检查LPN
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn", lpn);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setLong("check_type", 1025L);
        DataRow bsLpnStockRow = checkHelper.checkData(checkLpnRegParams);

        // 动态盘点，生成盘点单的物料明细wms_ts_mtrl_dt
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
        checkLpnRegParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        String getWmsTsMtrlDt = "select * from wms_ts_mtrl_dt where org_code=:org_code and ts_code=:ts_code and mtrl_code=:mtrl_code and store_code=:store_code";
        // The material detail row is keyed by org, sheet, material and store.
        DataRow wmsTsMtrlDt = masterDaoHelper.selectOne(getWmsTsMtrlDt, checkLpnRegParams);
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
        // A new material row takes the sheet's highest seq plus one, or 1 on an empty sheet.
        // Example: highest seq 4 gives 5. Its counters start at 1 and its quantities at 0.
        if (wmsTsMtrlDt == null || wmsTsMtrlDt.isEmpty()) {
            getWmsTsMtrlDt = "select max(seq) max from wms_ts_mtrl_dt where org_code=:org_code and ts_code=:ts_code";
            wmsTsMtrlDt = masterDaoHelper.selectOne(getWmsTsMtrlDt, checkLpnRegParams);
            if (wmsTsMtrlDt.isNull("max")) {
                checkLpnRegParams.setLong("seq", 1 );
            } else {
                checkLpnRegParams.setLong("seq", wmsTsMtrlDt.getLong("max") + 1);
            }
            checkLpnRegParams.setString("is_bts","y");
            checkLpnRegParams.setNumeric("bof_num", BigDecimal.ONE);
            checkLpnRegParams.setNumeric("eof_num", BigDecimal.ONE);
            checkLpnRegParams.setNumeric("sys_qty",BigDecimal.ZERO);
            checkLpnRegParams.setNumeric("ts_fact_qty", BigDecimal.ZERO);
            checkLpnRegParams.setNumeric("fact_qty", BigDecimal.ZERO);
            checkLpnRegParams.setNumeric("diff_qty", BigDecimal.ZERO);
            checkLpnRegParams.setString("store_code", bsLpnStockRow.getString("store_code"));
            checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            this.masterDaoHelper.insertTable("wms_ts_mtrl_dt", checkLpnRegParams);
        } else {
            // For an existing material row, bof_num and eof_num are both set to the stored bof_num
            // plus one, and seq is kept. Example: bof_num 2 gives 3 for both. The old_ entries
            // hold the values read from the row.
            checkLpnRegParams.setObject("old_org_code", orgCode);
            checkLpnRegParams.setObject("old_ts_code",params.getObject("ats_code"));
            checkLpnRegParams.setObject("old_bof_num",wmsTsMtrlDt.getObject("bof_num"));
            checkLpnRegParams.setObject("bof_num", NumberUtils.add(wmsTsMtrlDt.getNumeric("bof_num"), 1));
            checkLpnRegParams.setObject("old_seq",wmsTsMtrlDt.getObject("seq"));
            checkLpnRegParams.setObject("seq",wmsTsMtrlDt.getLong("seq"));
            checkLpnRegParams.setObject("old_eof_num",wmsTsMtrlDt.getObject("bof_num"));
            checkLpnRegParams.setObject("eof_num", NumberUtils.add(wmsTsMtrlDt.getNumeric("bof_num"), 1));
            this.masterDaoHelper.updateTable("wms_ts_mtrl_dt", checkLpnRegParams);
        }
        // 动态盘点，生成盘点单的明细wms_ts_lpn_dt
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
        checkLpnRegParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        String getWmsTsLpnDt = "select * from wms_ts_lpn_dt where org_code=:org_code and ts_code=:ts_code and lpn_id=:lpn_id ";
        // The LPN detail row is keyed by org, sheet and lpn_id.
        DataRow wmsTsLpnDt = masterDaoHelper.selectOne(getWmsTsLpnDt, checkLpnRegParams);
        if (wmsTsLpnDt == null || wmsTsMtrlDt.isEmpty()) {
            //新增
            getWmsTsMtrlDt = "select max(seq) max from wms_ts_mtrl_dt where org_code=:org_code and ts_code=:ts_code and mtrl_code=:mtrl_code and store_code=:store_code";
            checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            checkLpnRegParams.setString("store_code", bsLpnStockRow.getString("store_code"));
            DataRow getWmsTsMtrl = masterDaoHelper.selectOne(getWmsTsMtrlDt, checkLpnRegParams);
            if (getWmsTsMtrl.isNull("max")) {
                checkLpnRegParams.setLong("seq", 1);
            } else {
                checkLpnRegParams.setLong("seq", getWmsTsMtrl.getLong("max"));
            }
            checkLpnRegParams.setString("lpn", lpn);
            // When the stock has a location, the location is checked in its store, and its
            // sub-area and rack codes are copied to the detail row.
            if (bsLpnStockRow.isNotNull("storeloc_code")) {
                checkLpnRegParams.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
                checkLpnRegParams.setString("store_code", bsLpnStockRow.getString("store_code"));
                checkLpnRegParams.setString("model_code", "bs_storeloc");
                checkLpnRegParams.setLong("check_type", 1L);
                DataRow bsStorelocRow = checkHelper.checkData(checkLpnRegParams);
                checkLpnRegParams.setString("storesub_code", bsStorelocRow.getString("storesub_code"));
                checkLpnRegParams.setString("storerack_code", bsStorelocRow.getString("storerack_code"));
            }
            checkLpnRegParams.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
            checkLpnRegParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
            checkLpnRegParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
            // sys_qty is the system stock and fact_qty the entered count; diff_qty is their
            // difference. Example: 48 counted against 50 in stock gives -2.
            checkLpnRegParams.setNumeric("sys_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            checkLpnRegParams.setNumeric("fact_qty", params.getNumeric("lpn_qty"));
            checkLpnRegParams.setString("fact_by", userCode);
            checkLpnRegParams.setDate("fact_date", this.masterDaoHelper.getServerDateTime());
            checkLpnRegParams.setNumeric("snd_fact_qty", BigDecimal.ZERO);
            checkLpnRegParams.setNumeric("diff_qty", NumberUtils.subtract(params.getNumeric("lpn_qty"), bsLpnStockRow.getNumeric("lpn_qty")));
            // A first count is saved with status 1, model 1, not posted, and snd_fact_qty 0.
            checkLpnRegParams.setInt("ts_lpn_stat", 1);
            checkLpnRegParams.setInt("ts_lpn_model",1);
            checkLpnRegParams.setString("is_post","n");
            this.masterDaoHelper.insertTable("wms_ts_lpn_dt", checkLpnRegParams);
        } else {
            //修改
            checkLpnRegParams.clear();
            checkLpnRegParams.setObject("old_org_code", orgCode);
            checkLpnRegParams.setObject("old_ts_code", wmsTsLpnDt.getObject("ts_code"));
            checkLpnRegParams.setObject("old_lpn_id", wmsTsLpnDt.getObject("lpn_id"));
            checkLpnRegParams.setObject("snd_fact_qty", params.getObject("lpn_qty"));
            checkLpnRegParams.setObject("old_snd_fact_qty", wmsTsLpnDt.getObject("snd_fact_qty"));
            checkLpnRegParams.setObject("diff_qty", NumberUtils.subtract(params.getNumeric("lpn_qty"), bsLpnStockRow.getNumeric("lpn_qty")));
            checkLpnRegParams.setObject("old_diff_qty", wmsTsLpnDt.getObject("diff_qty"));
            checkLpnRegParams.setObject("snd_fact_by", userCode);
            checkLpnRegParams.setObject("old_snd_fact_by", wmsTsLpnDt.getObject("snd_fact_by"));
            checkLpnRegParams.setObject("snd_fact_date", this.masterDaoHelper.getServerDateTime());
            checkLpnRegParams.setObject("old_snd_fact_date", wmsTsLpnDt.getDate("snd_fact_date"));
            this.masterDaoHelper.updateTable("wms_ts_lpn_dt", checkLpnRegParams);
        }
        //盘点lpn锁不存在时新增
        String getWmsTsLock = "select * from wms_ts_lock where org_code=:org_code and ts_code=:ts_code and lpn_id=:lpn_id";
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("ts_code", params.getString("ats_code"));
        checkLpnRegParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow wmsTsLockRow = masterDaoHelper.selectOne(getWmsTsLock, checkLpnRegParams);
        if (wmsTsLockRow == null) {
            String next = this.uuidHelper.next();
            checkLpnRegParams.setString("ts_lock_id", next);
            this.masterDaoHelper.insertTable("wms_ts_lock", checkLpnRegParams);
        }

    }
}
