/*
 * Backs a scan-driven change screen on change documents (mas_cont_change). Separate endpoints
 * validate the body store, the document line, an optional target location and a scanned LPN, and
 * then saveData posts the change. Every step reads and writes one params DataRow, so later steps
 * rely on keys that earlier ones fill in, chiefly mas_cont_change_row, mas_cont_change_dt_row,
 * bs_lpn_stock, lpn and cont_change_qty. A cont_change_type of 1 takes the add path, where an LPN
 * not yet in stock comes from bs_lpn_reg and is inserted as one unit; any other type takes the
 * scrap path, where an existing LPN is checked for quality, locks, recalls and quantity and then
 * flagged as scrapped. Saving books the LPN on the document, updates line and header progress and
 * status, and writes queue, material, event-log and location transaction rows.
 */
package com.renvevex.ims.common.service.mas.contchangemanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>更换管理LPN(MasContChangeByLpnService)</p>
 *
 */
public class MasContChangeByLpnService extends BaseService {

    /**
     * Validates stock attributes of the scanned LPN on the scrap path.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Turns a stored cont_change_type code into its display name.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the LPN and material lock lookups that the scrap and add checks consult.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Formats lock and FIFO dates inside error messages.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Looks up recall documents that match the scanned stock's material and lot attributes.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Creates transaction codes and writes the bs event log.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads the organisation parameters bsp066 and bsp067, which decide default location handling.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Resolves a scanned lpn_qrcode into an LPN.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Provides the refreshed detail table used to switch the displayed detail line.
     */
    @Autowired
    private MasContChangeService masContChangeService;

    /**
     * @Apiname mas_ContChangeByLpn_CheckStoreCode
     * @Description 检查表体仓库
     * @Request
     * @Parameter  org_code VARCHAR 组织编码
     * @Parameter  store_code VARCHAR 仓库编码
     * @Response
     */
    public void checkStoreCode(DataRow params){
        // Checks that org_code and store_code are supplied before they are used as lookup keys
        // below.
        checkHelper.checkParams(params, new String[] {"org_code", "store_code"}, 3L);
        //公共 bs_store
        DataRow scrStoreParams = new DataRowImpl();
        // Here checkData takes the model name inside the parameter row, unlike the other calls,
        // which pass the table name separately; the store row it returns supplies store_name for
        // display.
        scrStoreParams.setString("model_code", "bs_store");
        scrStoreParams.setString("org_code", params.getString("org_code"));
        scrStoreParams.setString("store_code", params.getString("store_code"));
        scrStoreParams.setLong("check_type", 6 + 1 + 2L);
        DataRow srcRow = checkHelper.checkData(scrStoreParams);
        params.setString("store_name", srcRow.getString("store_name"));
    }

    /**
     * @Apiname mas_ContChangeByLpn_CheckContChangeAndDt
     * @Description 检查更换单及更换单明LPN
     * @Request
     * @Parameter  mas_cont_change_dt_table ARRAY 主从表
     * @Response
     */
    public void checkContChangeAndDt(DataRow params){
        // Only the first row of the submitted detail table is used; it carries the keys of both
        // the change header and the detail line.
        DataTable masContChangeDtTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
        DataRow masContChangeDtRow = masContChangeDtTable.get(0);
        // Header and detail are looked up by the keys in that first row, so later steps work with
        // the stored rows rather than the submitted values.
        DataRow masContChange = checkHelper.checkData("mas_cont_change", masContChangeDtRow, 1L);
        DataRow masContChangeDt = checkHelper.checkData("mas_cont_change_dt", masContChangeDtRow, 1L);
        // 获取物料信息
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", masContChangeDt.getString("cont_code"));
        // The detail's cont_code is resolved as a material code in bs_mtrl, and its code, name and
        // description become the cont_* display fields.
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams, 6 + 1 + 2L);
        params.setObject("cont_code", bsMtrl.getObject("mtrl_code"));
        params.setObject("cont_name", bsMtrl.getObject("mtrl_name"));
        params.setObject("cont_desc", bsMtrl.getObject("mtrl_desc"));
        // saveData later reads these two rows as the header and the line; on the scrap path,
        // checkStepScanLpnForSeqLpn may replace them.
        params.setObject("mas_cont_change_row", masContChange);
        params.setObject("mas_cont_change_dt_row", masContChangeDt);

        // Progress text is cont_change_qty and uncmp_qty joined by a slash; for example, 10 and 4
        // give "10/4".
        params.setObject("change_and_uncmp_qty", masContChangeDt.getString("cont_change_qty")+"/"+masContChangeDt.getString("uncmp_qty"));
        // This key now holds a display name, so later steps read the numeric type from
        // mas_cont_change_row instead.
        params.setObject("cont_change_type",  columnMapHelper.getColumnValueName("cont_change_type", masContChange.getInt("cont_change_type")));
    }

    /**
     * @Apiname mas_ContChangeByLpn_CheckToStoreloc
     * @Description 检查目标货位
     * @Request
     * @Parameter  to_storeloc_code VARCHAR 目标货位编码
     * @Response
     */
    public void checkToStoreloc(DataRow params){
        // 前置条件检查
        checkHelper.checkParams(params, "to_storeloc_code", 3L);

        // The location must belong to the body store_code in the same org.
        String toStorelocCode = params.getString("to_storeloc_code");

        // store_code is the value that checkStoreCode validated into params; the scanned location
        // is only verified here and is read again by the lock checks that checkLpn triggers.
        DataRow pm = new DataRowImpl();
        pm.setString("org_code", params.getString("org_code"));
        pm.setString("store_code", params.getString("store_code"));
        pm.setString("storeloc_code", toStorelocCode);
        checkHelper.checkData("bs_storeloc", pm, 1545L);
    }

    /**
     * @Apiname mas_ContChangeByLpn_CheckLpn
     * @Description 检查LPN
     * @Request
     * @Parameter  lpn_qrcode VARCHAR 条码
     * @Response
     */
    public void checkLpn(DataRow params){

        // Needs mas_cont_change_row from checkContChangeAndDt; its cont_change_type picks the add
        // or scrap path below.
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", params.getString("org_code"));
        strategyDataRow.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        // The scanned code may differ from the LPN itself; the resolved value is stored as lpn and
        // used by every lookup that follows.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        String lpnStockSql = "select org_code,lpn_id,lpn,loc_stat from bs_lpn_stock where org_code=:org_code and lpn=:lpn";
        DataRow lpnStockRow = masterDaoHelper.selectOne(lpnStockSql, params);
        // 特定单据作业
        // 添加
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            if (lpnStockRow != null) {
                // isFalse is given a literal true, so reaching this line always fails with that
                // message.
                BusinessAssertion.isFalse(true, checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn","loc_stat"));
            }
        }else{//报废
            // For a scrap, the LPN must already be stocked in this org; otherwise an undefined
            // message naming lpn and org_code is raised before the detailed checks.
            if (lpnStockRow == null) {
                // 该LPN不存在。
                BusinessAssertion.isFalse(true, checkHelper.getColumnUndefinedMsg(params,new String[]{"lpn","org_code"}));
            }
            // 检查LPN
            checkStepScanLpnForSeqLpn(lpnStockRow, params);
        }

        // Shared context for the path-specific checks: the target org and store equal the current
        // org and body store, and change_type 2 is the qlty_stat that the scrap check demands from
        // the stock row.
        DataRow commonParams = DataRowImpl.create();
        commonParams.setString("org_code", params.getString("org_code"));
        commonParams.setString("to_org_code", params.getString("org_code"));
        commonParams.setString("to_store_code", params.getString("store_code"));
        commonParams.setInt("change_type", 2);
        // Each helper leaves bs_lpn_stock and cont_change_qty in params for saveData.
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            saveMtrlBefCheckWhenAdd(params, commonParams);
        }else{
            saveMtrlBefCheckWhenScrap(params, commonParams);
        }
    }

    /**
     * @Apiname mas_ContChangeByLpn_SaveData
     * @Description 更换保存
     * @Request
     * @Response
     */
    @MasterTransactional
    public void saveData(DataRow params){
        // 更新lpn库存
        updateLpnStock(params);
        // 更新更换管理
        updateContChange(params);
        // 插入队列和物料事务
        insertBsQueueAndMtrlTran(params);
        // 插入日志
        insertBsLog(params);
        // 添加入项目的仓库事务
        addStorelocTran(params);
    }

    /**
     * Runs the scrap-path checks on an existing stock row. It validates the row's attributes
     * through bsLpnStockService and requires a known material whose bs_mtrl_mas type is 1, stock
     * in the body store, a detail line of the current document for that material with quantity
     * still open, and an LPN quantity no larger than that open quantity. On success,
     * mas_cont_change_row and mas_cont_change_dt_row point at the line that matches the scanned
     * material.
     */
    private void checkStepScanLpnForSeqLpn(DataRow stockRow, DataRow params){
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", stockRow.getString("org_code"));
        // A missing lpn column is passed on as an empty string instead of null.
        lpnStockCheckDataRow.setString("lpn", DataRowUtils.getStringOrDef(stockRow, "lpn", ""));
        lpnStockCheckDataRow.setString("lpn_id", stockRow.getString("lpn_id"));
        lpnStockCheckDataRow.setLong("check_type", 70383378256897L);
        // The checked row, which carries mtrl_code, store_code and lpn_qty, is kept as
        // bs_lpn_stock; the later scrap check reloads it by lpn_id and mtrl_code.
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        params.setObject("bs_lpn_stock", lpnStockRow);
        // 获取物料信息
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 0L);
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            // LPN:[{0}],物料编码:{1},组织编码:{2},不存在
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"),lpnStockRow.getString("mtrl_code"),lpnStockRow.getString("org_code")));
        }
        // 获取物料产品形态
        DataRow mtrlMasRow = checkHelper.checkData("bs_mtrl_mas", lpnStockRow, 1L);
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            // LPN:[{0}],物料编码:{1},组织编码:{2},不存在
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"),lpnStockRow.getString("mtrl_code"),lpnStockRow.getString("org_code")));
        }
        // 是便携式的元器件物料明细
        if(mtrlMasRow != null && mtrlMasRow.getInt("mas_mtrl_type") == 1){
            // 检查LPN仓库与更换单是否一致
            if(!lpnStockRow.getString("store_code").equals(params.getString("store_code"))){
                // A stocked LPN held in any store other than the body store_code is rejected with
                // mas.msg.0792.
                String message = messageHelper.getAsFormat("mas.msg.0792", lpnStockRow.getString("lpn"));
                throw new BusinessException(message);
            }

            // The scanned material replaces the cont_* fields first, because getShowInfo selects
            // the detail row by this cont_code.
            params.setObject("cont_code", mtrlRow.getObject("mtrl_code"));
            params.setObject("cont_name", mtrlRow.getObject("mtrl_name"));
            params.setObject("cont_desc", mtrlRow.getObject("mtrl_desc"));

            // After this call, the first entry of mas_cont_change_dt_table may be a different
            // detail row: the one for the scanned material.
            this.getShowInfo(params);

            // Header and detail are looked up again from that possibly replaced first row, so the
            // quantity checks below use the line that matches the scanned material.
            DataTable masContChangeDtTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
            DataRow masContChangeDtRow = masContChangeDtTable.get(0);
            DataRow masContChange = checkHelper.checkData("mas_cont_change", masContChangeDtRow, 1L);
            DataRow masContChangeDt = checkHelper.checkData("mas_cont_change_dt", masContChangeDtRow, 1L);

            // 是否存在一致的料号
            String dtSql = "select 1 from mas_cont_change_dt where org_code =:org_code and cont_change_code =:cont_change_code and cont_code =:cont_code ";
            // The document must contain a detail line whose cont_code is the LPN's material;
            // otherwise mas.msg.0803 names the LPN, the material and the document.
            DataRow dtPrams = new DataRowImpl();
            dtPrams.setString("org_code", masContChange.getString("org_code"));
            dtPrams.setString("cont_change_code", masContChange.getString("cont_change_code"));
            dtPrams.setString("cont_code", lpnStockRow.getString("mtrl_code"));
            if (!masterDaoHelper.hasData(dtSql, dtPrams)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0803", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"),masContChange.getString("cont_change_code")));
            }

            // 来料更换未完成数量为0
            if (NumberUtils.equal(masContChangeDt.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
                // A line with nothing left open, where uncmp_qty equals zero, cannot take another
                // LPN.
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0794", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"),masContChangeDt.getString("cont_change_code")));
            }

            // lpn_qty 大于更换未完成数量
            if (NumberUtils.greater(lpnStockRow.getNumeric("lpn_qty"), masContChangeDt.getNumeric("uncmp_qty"))) {
                // The whole LPN must fit into the open quantity: lpn_qty 5 against uncmp_qty 3 is
                // rejected, while 3 against 3 passes.
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0797", lpnStockRow.getString("lpn"), lpnStockRow.getString("lpn_qty"),masContChangeDt.getString("uncmp_qty")));
            }
            // These rows replace the ones stored by checkContChangeAndDt and are the rows that
            // saveData books against.
            params.setObject("mas_cont_change_row", masContChange);
            params.setObject("mas_cont_change_dt_row", masContChangeDt);
        }else{
            // 物料为非便携式物料明细
            String message = messageHelper.getAsFormat("mas.msg.0791", lpnStockRow.getString("lpn"), messageHelper.get("mas_mtrl_type.0"));
            // Any material whose mas_mtrl_type is not 1, or whose bs_mtrl_mas lookup returned
            // null, ends here with mas.msg.0791.
            throw new BusinessException(message);
        }

    }

    /**
     * Final scrap-path checks before saving. It reloads the full stock row by org, material and
     * lpn_id and sets cont_change_qty to the whole lpn_qty. It then rejects the LPN for a wrong
     * quality status, any LPN lock, an earlier scrap, an open lock record for the LPN, a matching
     * recall document, or a material lock at the target store and location.
     */
    protected void saveMtrlBefCheckWhenScrap(DataRow params, DataRow commonDataRow) {
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        String orgCode = params.getString("org_code");
        // pz is the change_type from commonDataRow, set to 2 by checkLpn, and is compared with
        // qlty_stat below.
        int pz = commonDataRow.getInt("change_type");

        // The reload takes every column that the later checks and the save steps read, including
        // storeloc_code, is_scrap and lpn_lock_type.
        String sql = "select global_id, lpn_id, org_code, lpn, lpn_type, mtrl_code, init_lqty, lpn_qty, loc_stat, qlty_stat, store_code, po_code, asn, storeloc_code, sup_code, sup_mtrl_code, lotno, erp_lotno, dc, mf_date, mf_code, mf_mtrl_code, fifo_date, exp_date, ro_date, cust_code, cust_mtrl_code, is_scrap, is_return, is_useup, msd_stat, sp_stat, scfm_code, ext_lpn, review_times, is_rc, lpn_lock_type, ref_lock_code, sku_code, country_code from bs_lpn_stock where org_code=:org_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id";
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        comParam.setString("lpn_id", lpnStockData.getString("lpn_id"));
        DataRow newStockMtrlDt = masterDaoHelper.selectOne(sql, comParam);
        // From here on, bs_lpn_stock is the fully loaded row, and cont_change_qty is the LPN's
        // whole quantity, so on this path a scrap consumes the entire LPN.
        params.setObject("bs_lpn_stock", newStockMtrlDt);
        params.setNumeric("cont_change_qty", newStockMtrlDt.getNumeric("lpn_qty"));

        // 验证数量是否足够
        if (params.notExists("check_num")) {
            // Skipped when params carries check_num; otherwise cont_change_qty must pass
            // checkNumberDataRow and may not exceed lpn_qty, failing with wms.msg.0537.
            checkHelper.checkNumberDataRow(params, "cont_change_qty", 2L + 1 + 512);
            BigDecimal changeQty = new BigDecimal(params.getString("cont_change_qty"));
            if (NumberUtils.less(newStockMtrlDt.getNumeric("lpn_qty"), changeQty)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0537", changeQty, newStockMtrlDt.getNumeric("lpn_qty")));
            }
        }

        // 验证质量状态
        if (pz != newStockMtrlDt.getInt("qlty_stat")) {
            // With pz 2, a stock row whose qlty_stat is, for example, 1 fails with a not-operable
            // message built from qlty_stat.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "qlty_stat"));
        }

        // 验证是否锁定
        if (0 != newStockMtrlDt.getInt("lpn_lock_type")) {
            // Any lpn_lock_type other than 0 blocks the scrap.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "lpn_lock_type"));
        }

        // 是否已经报废
        if ("y".equals(newStockMtrlDt.getString("is_scrap"))) {
            // An LPN already flagged with is_scrap y cannot be scrapped twice; the message names
            // the material.
            String errorMsg = messageHelper.getAsFormat("bs.msg.0478",messageHelper.get("column.mtrl_code"), lpnStockData.getString("mtrl_code"));
            throw new BusinessException(errorMsg);
        }

        // Lock lookup for this org and lpn_id; when is_lock is y, the message carries the lock's
        // ts_code and its formatted ts_lock_date.
        DataRow srcRowPam = DataRowImpl.create();
        srcRowPam.setString("aorg_code", orgCode);
        srcRowPam.setString("alpn_id", lpnStockData.getString("lpn_id"));
        DataRow srcRetRow = wmsTsHdCustomService.getLpnLockInfo(srcRowPam);
        if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0516", getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), srcRetRow.getString("ts_code"), formatHelper.formatDateTime(srcRetRow.getDate("ts_lock_date"))));
        }

        // 验证追溯
        DataRow selParams = DataRowImpl.create();
        // The recall match uses the org, the material and the stock's supplier, manufacturer, lot
        // and date code; a column missing from the row is passed as null, not as an empty string.
        selParams.setString("aorg_code", newStockMtrlDt.getString("org_code"));
        selParams.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        selParams.setString("asup_code", newStockMtrlDt.exists("sup_code") ? newStockMtrlDt.getString("sup_code") : null);
        selParams.setString("amf_code", newStockMtrlDt.exists("mf_code") ? newStockMtrlDt.getString("mf_code") : null);
        selParams.setString("alotno", newStockMtrlDt.exists("lotno") ? newStockMtrlDt.getString("lotno") : null);
        selParams.setString("adc", newStockMtrlDt.exists("dc") ? newStockMtrlDt.getString("dc") : null);
        selParams.setString("all_flg", "y");
        // Any returned recall row blocks the scrap; only the first rc_code is reported.
        List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        if (dataRows != null && !dataRows.isEmpty()) {
            // 存在召回单
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0161", params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")));
        }

        // Material lock parameters: org and store come from commonDataRow, while customer and sku
        // come from the stock row, with absent values sent as empty strings.
        DataRow rowPam = DataRowImpl.create();
        rowPam.setString("aorg_code", commonDataRow.getString("to_org_code"));
        rowPam.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        rowPam.setString("astore_code", commonDataRow.getString("to_store_code"));
        rowPam.setString("acust_code", getStringOrDefaultBlank(newStockMtrlDt, "cust_code"));

        // When a target location was scanned, its sub-store, rack and location codes come from the
        // stored bs_storeloc row; otherwise all three are sent as empty strings.
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow storelocParam = DataRowImpl.create();
            storelocParam.setString("org_code", commonDataRow.getString("to_org_code"));
            storelocParam.setString("store_code", commonDataRow.getString("to_store_code"));
            storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
            DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", storelocParam, 0x1);
            rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        } else {
            rowPam.setString("astoresub_code", "");
            rowPam.setString("astorerack_code", "");
            rowPam.setString("astoreloc_code", "");
        }
        rowPam.setString("asku_code", getStringOrDefaultBlank(newStockMtrlDt, "sku_code"));

        // An is_lock of y on the material lock result rejects the scan with wms.msg.0520 and the
        // lock's ts_code.
        DataRow retRow = wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
        if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0520", getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), retRow.getString("ts_code")));
        }

        params.setObject("bs_lpn_stock", newStockMtrlDt);
    }

    /**
     * Add-path checks. The LPN must be registered in bs_lpn_reg, and when the registration names a
     * material, that material must not be locked at the target store and location. The
     * registration row, given a fresh lpn_id, becomes bs_lpn_stock for saveData.
     */
    protected void saveMtrlBefCheckWhenAdd(DataRow params, DataRow commonDataRow) {
        String orgCode = params.getString("org_code");
        int pz = commonDataRow.getInt("change_type");

        DataRow lpnParams = new DataRowImpl();
        // bs_lpn_reg is matched on lpn alone, without org_code.
        lpnParams.setString("lpn", params.getString("lpn"));

        String sql = " select * from bs_lpn_reg where lpn =:lpn ";
        DataRow regLpn = masterDaoHelper.selectOne(sql, lpnParams);

        // An unregistered LPN fails with an undefined message for lpn.
        if(regLpn == null){
            String message = checkHelper.getColumnUndefinedMsg(lpnParams,new String[]{"lpn"});
            throw new BusinessException(message);
        }
        // An added LPN counts as one unit, matching the lpn_qty of 1 that updateLpnStock inserts.
        params.setNumeric("cont_change_qty", new BigDecimal(1));

        // Without a mtrl_code on the registration row, the lock check is skipped entirely.
        if(regLpn.existsAndNotEmpty("mtrl_code")) {

            DataRow rowPam = DataRowImpl.create();
            rowPam.setString("aorg_code", commonDataRow.getString("to_org_code"));
            rowPam.setString("amtrl_code", regLpn.getString("mtrl_code"));
            rowPam.setString("astore_code", commonDataRow.getString("to_store_code"));
            rowPam.setString("acust_code", getStringOrDefaultBlank(regLpn, "cust_code"));

            if (params.existsAndNotEmpty("to_storeloc_code")) {
                DataRow storelocParam = DataRowImpl.create();
                storelocParam.setString("org_code", commonDataRow.getString("to_org_code"));
                storelocParam.setString("store_code", commonDataRow.getString("to_store_code"));
                storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
                DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", storelocParam, 0x1);
                rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
                rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
                rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
            } else {
                rowPam.setString("astoresub_code", "");
                rowPam.setString("astorerack_code", "");
                rowPam.setString("astoreloc_code", "");
            }
            rowPam.setString("asku_code", getStringOrDefaultBlank(regLpn, "sku_code"));

            DataRow retRow = wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
            if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0520", getLpnOrMtrlOrLotnoColumnDesc(regLpn), getLpnOrMtrlOrLotno(regLpn), retRow.getString("ts_code")));
            }
        }
        // This new lpn_id becomes the key of the bs_lpn_stock row inserted on save and of the
        // queue, transaction and log rows that follow.
        regLpn.setString("lpn_id", uuidHelper.next());

        params.setObject("bs_lpn_stock",regLpn);
    }

    /**
     * Returns the column value, or an empty string when the row has none.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * Builds the label half of lock messages. A row without lpn_type gets the material code label.
     * Otherwise the material's mg_type, and for mg_type 1 the LPN and scan types, decide which
     * identifier the message names.
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        // getLpnOrMtrlOrLotno follows the same mg_type branches, so the label and the value stay
        // aligned.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            // The reload query in the scrap check does not select scan_lpn_type, so scrap-path
            // rows take the else branch.
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                // 如果是lpn来源是组盒
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                } else if (2 == lpnStockRow.getInt("lpn_type")) {
                    // scan_lpn falls back to ext_lpn when the row lacks it.
                    return messageHelper.getAsFormat("bs.msg.2160", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                } else {
                    return messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")));
                }
            } else {
                // Example: mg_type 1, no scan_lpn_type and lpn_type 2 format bs.msg.2160 with the
                // LPN, the material and the formatted fifo_date; any other lpn_type just names the
                // LPN column.
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                } else {
                    return messageHelper.getColumn("lpn");
                }
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            // Other mg_type values give a combined label: the material label, a colon, the
            // material code, a stop sign and the lot label.
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno");
        }
    }

    /**
     * Returns the value paired with the label above, through the same mg_type and LPN-type
     * branches: scan_lpn, lpn_qty, the LPN, the material code or the lot number. Unlike the label
     * method, it has no shortcut for a missing lpn_type.
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                // 如果是lpn来源是组盒
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                } else if (2 == lpnStockRow.getInt("lpn_type")) {
                    // For lpn_type 2, the value shown is the quantity, not an identifier.
                    return lpnStockRow.getString("lpn_qty");
                } else {
                    return lpnStockRow.getString("lpn");
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                } else {
                    return lpnStockRow.getString("lpn");
                }
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        } else {
            return lpnStockRow.getString("lotno");
        }
    }

    /**
     * First step of saveData, and it must stay first: it writes bs_lpn_stock_insert_row, lpn_qty
     * and storeloc_code into params, which updateContChange, insertBsLog and addStorelocTran read.
     * The add path inserts a new one-unit stock row; the scrap path flags the existing row as
     * scrapped.
     */
    private void updateLpnStock(DataRow params) {
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            // 获得默认货位
            DataRow locParams = new DataRowImpl();
            locParams.setString("org_code", masContChangeRow.getString("org_code"));
            locParams.setString("store_code", masContChangeRow.getString("store_code"));
            locParams.setString("mtrl_code", masContChangeDtRow.getString("cont_code"));
            // Empty when the org has no default-location rule or no location is configured for the
            // material in this store.
            String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(locParams);

            DataRow insertRow = new DataRowImpl();
            // lpn_id is the one generated in saveMtrlBefCheckWhenAdd, so that check must have run
            // on this params row.
            insertRow.setObject("lpn_id", params.getObject("bs_lpn_stock", DataRow.class).getObject("lpn_id"));
            insertRow.setObject("org_code", masContChangeRow.getString("org_code"));
            insertRow.setObject("store_code", masContChangeRow.getString("store_code"));
            insertRow.setObject("mtrl_code", masContChangeDtRow.getString("cont_code"));
            insertRow.setObject("lpn_qty", 1);
            insertRow.setObject("init_lqty", 1);
            insertRow.setObject("lpn_type", 1);
            insertRow.setObject("lpn", params.getObject("lpn"));
            insertRow.setObject("loc_stat", 1);
            insertRow.setObject("qlty_stat", 2);
            // mf_date, fifo_date and later ro_date all come from the database server clock, not
            // the JVM.
            insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
            insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());

            //exp_date
            // 获取物料信息
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", masContChangeRow.getString("org_code"));
            mtrlParams.setString("mtrl_code", masContChangeDtRow.getString("cont_code"));
            DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 6 + 1 + 2L);
            // exp_date is set only when the material has an sl_code whose bs_sl row has
            // shelf_life; for example, a shelf_life of 30 puts expiry 30 days after fifo_date.
            if (mtrlRow.existsAndNotEmpty("sl_code")) {
              DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
              if(clRow != null && clRow.existsAndNotNull("shelf_life")){
                  insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"), clRow.getInt("shelf_life")));
              }
            }

            insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
            // The new stock is locked with type 4 and tied to the change document through
            // ref_lock_code.
            insertRow.setObject("lpn_lock_type", 4);
            insertRow.setObject("ref_lock_code", masContChangeRow.getString("cont_change_code"));
            insertRow.setObject("is_scrap", "n");
            insertRow.setObject("is_return", "n");
            insertRow.setObject("is_useup", "n");
            insertRow.setObject("msd_stat", BigDecimal.ZERO);
            insertRow.setObject("sp_stat", BigDecimal.ZERO);
            insertRow.setObject("lpn_lock_type", 4);
            insertRow.setObject("is_rc", "n");
            // A blank location leaves storeloc_code unset on both the row and params, which later
            // makes addStorelocTran skip its insert.
            if (StringUtils.isNotBlank(storelocCode)) {
                insertRow.setObject("storeloc_code", storelocCode);
                params.setObject("storeloc_code", storelocCode);
            }

            masterDaoHelper.insertTable("bs_lpn_stock", insertRow);
            // Kept for getUpdatedLpnStock and insertBsLog, which read the inserted row on the add
            // path.
            params.setObject("bs_lpn_stock_insert_row", insertRow);
            params.setObject("lpn_qty", insertRow.getObject("lpn_qty"));
        } else {
            DataRow stockRow = params.getObject("bs_lpn_stock", DataRow.class);

            // 报废lpn
            DataRow upParam = DataRowImpl.create();
            upParam.setObject("is_scrap", "y");
            upParam.setObject("old_lpn_id", stockRow.getObject("lpn_id"));
            upParam.setObject("old_is_scrap", stockRow.getObject("is_scrap"));

            masterDaoHelper.updateTable("bs_lpn_stock", upParam);

            // The scrapped LPN's location, if any, is copied for later steps, and lpn_qty is its
            // whole quantity.
            if (stockRow.existsAndNotEmpty("storeloc_code")) {
                params.setObject("storeloc_code", stockRow.getObject("storeloc_code"));
            }
            params.setObject("lpn_qty", stockRow.getObject("lpn_qty"));
        }
    }

    /**
     * Finds the material's default location in a store. With org parameter bsp066 at 1, it takes
     * the bs_storeloc_mtrl entry for the org, store and material ordered by highest
     * storeloc_class. If none exists, bsp067 at 2 raises mas.msg.0817; otherwise an empty string
     * is returned. Any other bsp066 value returns an empty string without a query.
     */
    private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
        // 默认货位和优先货位设置
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 5L);

        int bsp066Strategy = bsOrgPrmService.getInt(params.getString("org_code"), "bsp066", true);
        if (1 == bsp066Strategy) {
            // 根据 mtrl store 获取默认货位, 如果货位不存在返回空字符串
            String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code order by storeloc_class desc";
            DataRow row = masterDaoHelper.selectOne(sql, params);

            if (row == null) {
                int bsp067Strategy = bsOrgPrmService.getInt(params.getString("org_code"), "bsp067", true);
                // 该仓检货位不得为空
                if (2 == bsp067Strategy) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0817", params.getString("mtrl_code"), params.getString("store_code")));
                }

                return "";
            }

            return row.getString("storeloc_code");
        }

        return "";
    }

    /**
     * Picks the stock row the change is booked with: the inserted row for an add; for a scrap,
     * new_lpn_stock when cont_change_qty is below lpn_qty, else the stock row itself. The scrap
     * check sets cont_change_qty to lpn_qty (for example 5 and 5), so that path returns the stock
     * row.
     */
    private DataRow getUpdatedLpnStock(DataRow params) {
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow lpnStockRow = new DataRowImpl();
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            lpnStockRow = params.getObject("bs_lpn_stock_insert_row", DataRow.class);
        } else {
            DataRow bsLpnStock = params.getObject("bs_lpn_stock", DataRow.class);
            // 如果不是全部更换则取切割后的LPN
            if (NumberUtils.less(params.getNumeric("cont_change_qty"), bsLpnStock.getNumeric("lpn_qty"))) {
                lpnStockRow = params.getObject("new_lpn_stock", DataRow.class);
            }else{
                lpnStockRow = bsLpnStock;
            }
        }
        return lpnStockRow;
    }

    /**
     * Books the LPN on the document: it adds a mas_cont_change_lpn row with the next sequence and
     * moves lpn_qty from uncmp_qty to cmp_qty on the detail line. It then sets the header status
     * from whether any line remains open and logs the header when its status changes. It also
     * leaves uncmp_qty_is_zero and doc_lpn_is_comp in params for unCmpQtyIsZero.
     */
    private void updateContChange(DataRow params) {
        // 更新mas_cont_change_dt
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
        // Needs the rows stored by updateLpnStock, so that step must run first.
        DataRow lpnStockRow = getUpdatedLpnStock(params);

        DataRow contChangeLpnParams = new DataRowImpl();
        //分录号
        Object subSeq = autoSubSeq(masContChangeDtRow.getString("org_code"), masContChangeDtRow.getString("cont_change_code"));
        contChangeLpnParams.setObject("org_code", masContChangeDtRow.getObject("org_code"));
        contChangeLpnParams.setObject("cont_change_code", masContChangeDtRow.getObject("cont_change_code"));
        contChangeLpnParams.setObject("seq", subSeq);
        contChangeLpnParams.setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
        contChangeLpnParams.setObject("cont_code", lpnStockRow.getObject("mtrl_code"));
        contChangeLpnParams.setObject("lpn", lpnStockRow.getObject("lpn"));
        contChangeLpnParams.setObject("lpn_qty", lpnStockRow.getObject("lpn_qty"));
        masterDaoHelper.insertTable("mas_cont_change_lpn", contChangeLpnParams);

        //更新料单数量
        DataRow contChangeDtUpParam = DataRowImpl.create();
        // Example: uncmp_qty 3, cmp_qty 2 and lpn_qty 1 give uncmp_qty 2 and cmp_qty 3.
        contChangeDtUpParam.setObject("uncmp_qty", NumberUtils.subtract(masContChangeDtRow.getNumeric("uncmp_qty"), lpnStockRow.getNumeric("lpn_qty")));
        contChangeDtUpParam.setObject("cmp_qty", NumberUtils.add(masContChangeDtRow.getNumeric("cmp_qty"), lpnStockRow.getNumeric("lpn_qty")));

        // The old_ keys carry the line key and the two quantities as read during the checks.
        contChangeDtUpParam.setObject("old_org_code", masContChangeDtRow.getObject("org_code"));
        contChangeDtUpParam.setObject("old_cont_change_code", masContChangeDtRow.getObject("cont_change_code"));
        contChangeDtUpParam.setObject("old_seq", masContChangeDtRow.getObject("seq"));
        contChangeDtUpParam.setObject("old_uncmp_qty", masContChangeDtRow.getObject("uncmp_qty"));
        contChangeDtUpParam.setObject("old_cmp_qty", masContChangeDtRow.getObject("cmp_qty"));
        masterDaoHelper.updateTable("mas_cont_change_dt", contChangeDtUpParam);
        // The progress text is rebuilt from the new open quantity; for example, "5/2" for
        // cont_change_qty 5.
        params.setObject("change_and_uncmp_qty", masContChangeDtRow.getString("cont_change_qty")+"/"+contChangeDtUpParam.getString("uncmp_qty"));

        // Marks that this line is finished; absence of the key means it is not.
        if(NumberUtils.equal(contChangeDtUpParam.getNumeric("uncmp_qty"), BigDecimal.ZERO)){
            params.setString("uncmp_qty_is_zero", "y");
        }

        // 更新更换单
        DataRow contChangeUpParam = DataRowImpl.create();
        // Runs after the detail update, so the line just reduced is judged by its new uncmp_qty.
        // Any line still open gives status 2; none open gives status 3 with audit status 3, a
        // closer and a close date.
        String sql = "select 1 from mas_cont_change_dt where org_code=:org_code and cont_change_code=:cont_change_code and uncmp_qty>0 ";
        if(masterDaoHelper.hasData(sql, masContChangeDtRow)){

            contChangeUpParam.setObject("cont_change_stat", 2);
        }else{
            contChangeUpParam.setObject("cont_change_stat", 3);
            contChangeUpParam.setInt("cont_change_audit_stat", 3);
            // close_by is null when the request has no user.
            contChangeUpParam.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
            contChangeUpParam.setObject("close_date", masterDaoHelper.getServerDateTime());
            contChangeUpParam.setObject("old_cont_change_audit_stat", masContChangeRow.getObject("cont_change_audit_stat"));
            contChangeUpParam.setObject("old_close_by", masContChangeRow.getObject("close_by"));
            contChangeUpParam.setObject("old_close_date", masContChangeRow.getObject("close_date"));
        }

        //更新单据所有料是否已经完成
        String lpnIsCompSql = "select 1 from mas_cont_change_dt \n" +
                "left join bs_mtrl on mas_cont_change_dt.org_code =bs_mtrl.org_code and mas_cont_change_dt.cont_code =bs_mtrl.mtrl_code\n" +
                "where mas_cont_change_dt.org_code=:org_code and mas_cont_change_dt.cont_change_code=:cont_change_code and mas_cont_change_dt.uncmp_qty>0 \n" +
                "and bs_mtrl.mg_type =1\n";
        // A narrower test, over lines whose material has mg_type 1 only: y means no such line is
        // still open, even if lines of other materials are.
        if(masterDaoHelper.hasData(lpnIsCompSql, masContChangeDtRow)){
            //LPN没有更换完成
            params.setString("doc_lpn_is_comp", "n");
        }else{
            params.setString("doc_lpn_is_comp", "y");
        }

        contChangeUpParam.setObject("old_org_code", masContChangeRow.getObject("org_code"));
        contChangeUpParam.setObject("old_cont_change_code", masContChangeRow.getObject("cont_change_code"));
        contChangeUpParam.setObject("old_cont_change_stat", masContChangeRow.getObject("cont_change_stat"));
        masterDaoHelper.updateTable("mas_cont_change", contChangeUpParam);

        // A log entry of type m, holding the update values, is written only when cont_change_stat
        // actually changes, for example from 2 to 3 on the last open line.
        if (masContChangeRow.getInt("cont_change_stat") != contChangeUpParam.getInt("cont_change_stat")) {
            insertLog(masContChangeRow, contChangeUpParam, "m");
        }
    }

    /**
     * Next entry number for the document's mas_cont_change_lpn rows: the current maximum seq plus
     * one, or 1 when the document has none yet; for example, seqs 1 and 2 give 3.
     */
    private Object autoSubSeq(String orgCode, String contChangeCode){
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("cont_change_code", contChangeCode);
        dtParam.setObject("org_code", orgCode);

        String sqlDt =  "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end sub_seq \n" +
                "from mas_cont_change_lpn \n" +
                "where org_code = :org_code \n" +
                "and cont_change_code = :cont_change_code\n";
        DataRow row2 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row2.getObject("sub_seq");
    }

    /**
     * Writes an ims log for the document code, with the update row as log_data and the given
     * log_type.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"cont_change_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }


    // 插入队列和物料事务
    private void insertBsQueueAndMtrlTran(DataRow params) {
        // The queue row is inserted first because the material transaction copies its trx_code,
        // trx_seq, date, user, quantity and references.
        DataRow bsQueue = addBsQueue(params);
        addBsMtrlTran(params, bsQueue);
    }

    /**
     * Records a bs_lpn_stock event for the LPN: EVT_MAS0015 for an add and EVT_MAS0016 for any
     * other type. It uses the inserted row on the add path and the stored stock row otherwise, and
     * attaches that row after BsUtils.exludeEmptyAttr.
     */
    private void insertBsLog(DataRow params) {
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow lpnStockRow = new DataRowImpl();
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            lpnStockRow = params.getObject("bs_lpn_stock_insert_row", DataRow.class);
        }else{
            lpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);
        }

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", lpnStockRow.getObject("org_code"));
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            bsLogDto.getBody().setObject("evt_code", "EVT_MAS0015");
        } else {
            bsLogDto.getBody().setObject("evt_code", "EVT_MAS0016");
        }
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnStockRow.getObject("lpn"));
        bsLogDto.getBody().setObject("lpn_qty", lpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("mtrl_code", lpnStockRow.getObject("mtrl_code"));
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(lpnStockRow));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Inserts one bs_queue row for the change: a fresh trx_code from the BS_TRX_CODE numbering
     * rule, the next queue_inc sequence value, trx_type MAS0015 on both paths, and references to
     * the detail line through cont_change_code and seq. The row is returned for addBsMtrlTran.
     */
    private DataRow addBsQueue(DataRow params) {
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow masContChangeDtRow =  params.getObject("mas_cont_change_dt_row", DataRow.class);
        DataRow stockRow = params.getObject("bs_lpn_stock", DataRow.class);

        DataRow insertRow = DataRowImpl.create();

        // 调创建事务代码
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", masContChangeRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);

        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", masContChangeRow.getString("org_code"));
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", 1);
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type", "MAS0015");
        insertRow.setObject("mtrl_code", masContChangeDtRow.getString("cont_code"));
        insertRow.setObject("store_code", masContChangeRow.getString("store_code"));
        // quantity is the literal 1, not the LPN's lpn_qty.
        insertRow.setObject("quantity", 1);
        insertRow.setObject("opt_src_type", 512 + 2 + 1);
        insertRow.setObject("o_inf_type", 1);
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("post_num", BigDecimal.ZERO);
        insertRow.setObject("is_del", "n");
        insertRow.setObject("lpn_id", stockRow.getString("lpn_id"));
        insertRow.setObject("lpn", stockRow.getString("lpn"));
        insertRow.setObject("ref_trx_code", masContChangeDtRow.getObject("cont_change_code"));
        insertRow.setObject("ref_trx_seq", masContChangeDtRow.getObject("seq"));

        masterDaoHelper.insertTable("bs_queue", insertRow);

        return insertRow;

    }

    /**
     * Inserts the matching bs_mtrl_tran row from the queue row; io_type is 1 for an add and 2 for
     * a scrap, the only field that differs between the two paths.
     */
    private void addBsMtrlTran(DataRow params, DataRow bsQueue) {
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", params.getObject("org_code"));
        p.setObject("trx_code", bsQueue.getObject("trx_code"));
        p.setObject("trx_seq", bsQueue.getObject("trx_seq"));
        p.setObject("trx_type", "MAS0015");
        p.setObject("trx_date", bsQueue.getObject("trx_date"));
        p.setObject("trx_by", bsQueue.getObject("trx_by"));
        p.setObject("opt_src_type",  512 + 2 + 1);
        p.setObject("trx_qty", bsQueue.getObject("quantity"));
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            p.setObject("io_type", 1);
        } else {
            p.setObject("io_type", 2);
        }
        p.setObject("mtrl_code", bsQueue.getObject("mtrl_code"));
        p.setObject("store_code", bsQueue.getObject("store_code"));
        p.setObject("ref_trx_code", bsQueue.getObject("ref_trx_code"));
        p.setObject("ref_trx_seq", bsQueue.getObject("ref_trx_seq"));
        p.setObject("is_vmtran", "n");
        p.setObject("lpn_id", bsQueue.getObject("lpn_id"));
        p.setObject("lpn", bsQueue.getObject("lpn"));
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * 项目仓库事务转移
     */
    private void addStorelocTran(DataRow params) {
        // Only the add path writes a location transaction, and only when the inserted stock row
        // received a storeloc_code. The row uses io_type 1 and the stock's lpn_qty at that
        // location, and references the detail line.
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        // 物理仓有插入操作
        if (masContChangeRow.getInt("cont_change_type") == 1) {
            DataRow stockRow = getUpdatedLpnStock(params);
            if (!stockRow.existsAndNotEmpty("storeloc_code")) {
               return;
            }
            DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
            DataRow storelocTranRow = new DataRowImpl();

            storelocTranRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            storelocTranRow.setObject("org_code", stockRow.getString("org_code"));
            storelocTranRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            storelocTranRow.setObject("trx_by", requestHelper.getUser().getUserCode());
            storelocTranRow.setObject("opt_src_type",  512 + 2 + 1);
            storelocTranRow.setObject("trx_qty", stockRow.getNumeric("lpn_qty"));
            storelocTranRow.setObject("io_type", 1);
            storelocTranRow.setObject("lpn_id", stockRow.getString("lpn_id"));
            storelocTranRow.setObject("mtrl_code", stockRow.getString("mtrl_code"));
            storelocTranRow.setObject("store_code", stockRow.getString("store_code"));
            storelocTranRow.setObject("storeloc_code", stockRow.getString("storeloc_code"));
            storelocTranRow.setObject("ref_trx_code", masContChangeDtRow.getString("cont_change_code"));
            storelocTranRow.setObject("ref_trx_seq", masContChangeDtRow.getObject("seq"));

            masterDaoHelper.insertTable("bs_storeloc_tran", storelocTranRow);
        }
    }

    /**
     * Moves the detail row that matches params cont_code to the front of mas_cont_change_dt_table.
     * The refreshed table from getContChangeDtLpn must not be empty, and its first row with an
     * equal cont_code replaces entry 0, tagged with its index as rownum; a match at index 2 gets
     * rownum "2". With no match, the submitted table is left as it was.
     */
    private void getShowInfo(DataRow params) {
        DataTable moMtrlLdTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
        DataRow result = masContChangeService.getContChangeDtLpn(params);
        DataTable dataTable = result.getObject("mas_cont_change_dt_table", DataTable.class);
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.not.data.operator"));
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.getString("cont_code").equals(params.getString("cont_code"))) {
                moMtrlLdTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                moMtrlLdTable.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * Called after saving. When the current line reached zero open quantity and doc_lpn_is_comp is
     * n or was never set, the first row of the refreshed detail table replaces entry 0, and the
     * cont_* and progress fields are recomputed from it. Otherwise params is left unchanged.
     */
    public void unCmpQtyIsZero(DataRow params){
        if(params.existsAndNotEmpty("uncmp_qty_is_zero") && "y".equals(params.getString("uncmp_qty_is_zero"))){
            if(params.notExists("doc_lpn_is_comp") || "n".equals(params.getString("doc_lpn_is_comp"))){
                DataRow result = masContChangeService.getContChangeDtLpn(params);
                DataTable dataTable = result.getObject("mas_cont_change_dt_table", DataTable.class);
                BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.not.data.operator"));
                DataTable moMtrlLdTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
                DataRow firstRow = dataTable.get(0);
                moMtrlLdTable.remove(0);
                moMtrlLdTable.add((DataRowImpl)firstRow);

                DataRow changeDtRow = moMtrlLdTable.get(0);
                DataRow mtrParam = new DataRowImpl();
                mtrParam.setString("org_code", changeDtRow.getString("org_code"));
                mtrParam.setString("mtrl_code", changeDtRow.getString("cont_code"));
                // The display fields are refreshed from the material named by the new first row;
                // for example, cont_change_qty 8 and uncmp_qty 8 show "8/8".
                DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrParam, 6 + 1 + 2L);
                params.setObject("cont_code", mtrlRow.getObject("mtrl_code"));
                params.setObject("cont_name", mtrlRow.getObject("mtrl_name"));
                params.setObject("cont_desc", mtrlRow.getObject("mtrl_desc"));
                params.setObject("change_and_uncmp_qty", changeDtRow.getString("cont_change_qty")+"/"+changeDtRow.getString("uncmp_qty"));
            }
        }
    }

}
