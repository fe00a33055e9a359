/*
 * Runs the container stock-taking (audit) workflow: it receives counted audit lines into container
 * stock, checks and saves scans of single containers or of counted quantities, and picks which
 * pending container model the operator should scan next. Public methods take a DataRow `params`;
 * check methods look up records and store them, or ready-built insert and update rows, under
 * `params.row`, and the matching save methods read those same keys, so a check must run on the
 * same params before its save. queryContStockIdNotDatas builds the shared list of unfinished audit
 * lines (`dts`, ordered by seq) and keeps it in a request attribute so repeated scans in one
 * request can reuse it. Update rows carry `old_`-prefixed keys holding the values as read next to
 * the new values to write.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class MasContainerService extends BaseService {

    /**
     * Injected collaborators; checkHelper, masterDaoHelper, requestHelper, messageHelper and
     * uuidHelper used below are inherited from BaseService.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    /**
     * Turns a numeric mas_model_src value into its display text for the error raised by
     * checkContAuDitRegInfo.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Provides the user store power check, code generation for trx_code from the BS_TRX_CODE rule,
     * and writing of document event logs.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Checks that the logged-in user may work in the given store by handing org, store and user
     * code to bsService.bsCheckUserStorePower; callers only invoke it when a store code is
     * present.
     */
    public void checkStorePower(String orgCode, String storeCode) {
        DataRow checkPowerParams = DataRowImpl.create();
        checkPowerParams.setString("org_code", orgCode);
        checkPowerParams.setString("store_code", storeCode);
        // The user code comes from the current request, so the check is made for whoever sent the
        // scan, not for a user named in the input.
        checkPowerParams.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(checkPowerParams);
    }

    /**
     * 获取盘点单待入库的行
     */
    public DataRow getRuList(DataRow params) {

        // Both keys are required before the query runs, so it never binds a missing org_code or
        // audit_code.
        checkHelper.checkDataRow(params, "org_code", 3L);
        checkHelper.checkDataRow(params, "audit_code", 3L);

        // A fresh row holds only the bind values, keeping the caller's params untouched.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("audit_code", params.getString("audit_code"));

        dataRow.setString("enable_eam_qc", "y");

        // The inner subquery sums cont_qty per audit line over LPN rows with is_store_cfm 'n',
        // i.e. counted but not yet received; the inner join plus in_qtys > 0 keeps only lines with
        // something left to receive. Example: seq 2 with unconfirmed rows of 1 and 3 gives in_qtys
        // 4. The left joins add model name/type and store name without dropping lines that lack
        // them.
        String sql = "select a.*,b.in_qtys,m.cont_md_name,m.cont_md_type,bs.store_name \n" +
                "from mas_cont_au_dt a\n" +
                "  inner join (\n" +
                "  select seq,sum(cont_qty) in_qtys\n" +
                "  from mas_cont_au_lpn n \n" +
                "  where org_code=:org_code \n" +
                "    and audit_code=:audit_code \n" +
                "    and is_store_cfm='n'\n" +
                "  group by seq\n" +
                ") b on a.seq=b.seq\n" +
                "left join mas_cont_md m on a.org_code = m.org_code \n" +
                "and a.cont_md_code = m.cont_md_code \n" +
                "left join bs_store bs on bs.org_code = a.org_code\n" +
                "and bs.store_code = a.store_code \n" +
                "where a.org_code=:org_code \n" +
                "  and a.audit_code=:audit_code \n" +
                "  and b.in_qtys >0";

        // The lines are returned wrapped under "data" in a new row, as queryAuSpareDtByAuSmdDt
        // also does.
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        DataRow result = new DataRowImpl();

        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 单品入库
     */
    @MasterTransactional
    public DataRow doSingleEnterStore(DataRow auSmdDtDb, List<DataRowImpl> dsLpnList, DataRow comParam) {
        // Receives one audit line into stock. auSmdDtDb is the line as listed by getRuList (it
        // must carry in_qtys, seq, po_code, po_seq, store_code), dsLpnList the LPN rows chosen by
        // the user, and comParam a scratch row that carries qty, sup_code, req_date, trx_code and
        // trx_seq to the private writers. The selected rows of this line must add up exactly to
        // in_qtys; then each row creates stock, is marked received and gets a bs_queue and a
        // mas_cont_trans entry, and finally the audit line, PO line, PO header and audit header
        // are updated.
        DataRow result = new DataRowImpl();

        String smdCode = auSmdDtDb.getString("cont_md_code");
        BigDecimal inQtys = auSmdDtDb.getNumeric("in_qtys");

        // Only LPN rows belonging to this audit line (same seq) are received; rows for other lines
        // in the list are ignored here.
        List<DataRowImpl> dsSubLpnList = dsLpnList.stream().filter(e -> e.getLong("seq") == auSmdDtDb.getLong("seq")).collect(Collectors.toList());

        // No selected row for the line aborts before anything is written; the message names the
        // line's container model.
        if (dsSubLpnList.size() == 0) {
            result.setInt("_error_code_", 3000);
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2120", new Object[]{smdCode}));
        }

        // Sums cont_qty starting from zero; rows of 1, 1 and 2 give aQty 4.
        BigDecimal aQty = dsSubLpnList.stream().map(e -> e.getNumeric("cont_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Partial selection is refused: with in_qtys 4 and selected rows summing to 3 the call
        // fails and the message shows 4 and 3.
        if (NumberUtils.notEqual(inQtys, aQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2121", new Object[]{smdCode, inQtys, aQty}));
        }

        // The total is kept in comParam as qty for the helpers that read it.
        comParam.setObject("qty", aQty);

        DataRow poParams = DataRowImpl.create();
        poParams.setString("org_code", auSmdDtDb.getString("org_code"));
        poParams.setString("po_code", auSmdDtDb.getString("po_code"));

        // The supplier comes from the PO header; a missing header leaves it as an empty string,
        // which disMasCont then treats as no supplier.
        String sql1 = "select sup_code from eam_po_hd where org_code = :org_code and po_code = :po_code";

        DataRow poHd = masterDaoHelper.selectOne(sql1, poParams);

        String aSupCode = "";
        if (poHd != null) {
            aSupCode = poHd.getString("sup_code");
        }

        comParam.setObject("sup_code", aSupCode);

        // Reads the PO line this audit line points to; eam_factin_qty, po_qty and ru_stat are
        // needed later by updateEamPoDt.
        String sql2 = "select\n" +
                " org_code, po_code, seq, eam_factin_qty, ru_stat, req_date, eam_model_code, po_qty,\n" +
                " currency_code, price, prices, purpose, remark\n" +
                "from\n" +
                " eam_po_dt\n" +
                "where\n" +
                " org_code = :org_code\n" +
                " and po_code = :po_code\n" +
                " and seq = :po_seq";

        // auSmdDtDb is bound directly, so it must carry org_code, po_code and po_seq under those
        // names.
        DataRow dataPoDt = masterDaoHelper.selectOne(sql2, auSmdDtDb);
        Date aPurDate = null;

        // The line's req_date becomes pur_date of new containers; when the PO line is missing it
        // stays null and disMasCont writes pur_date as null.
        if (dataPoDt != null) {
            aPurDate = dataPoDt.getDate("req_date");
        }

        comParam.setDate("req_date", aPurDate);

        DataRow contMdParams = DataRowImpl.create();
        contMdParams.setString("cont_md_code", auSmdDtDb.getString("cont_md_code"));
        contMdParams.setString("org_code", auSmdDtDb.getString("org_code"));
        contMdParams.setString("model_code", "mas_cont_md");
        contMdParams.setLong("check_type", 9L);

        // The model must pass checkData with check type 9; its cont_mg_type chooses how stock is
        // kept: 1 creates one mas_cont record per container, 2 adds to a quantity record in
        // mas_cont_num_stock, and any other value creates no stock while the row is still
        // confirmed, queued and logged.
        DataRow contMdHd = checkHelper.checkData(contMdParams);

        DataRow t = new DataRowImpl();

        t.setString("org_code", auSmdDtDb.getString("org_code"));
        t.setString("dn_rule_code", "BS_TRX_CODE");
        // One new trx_code is generated per call, so all rows received together share it and are
        // told apart by trx_seq.
        String aTrxCode = bsService.createCode(t);
        comParam.setObject("trx_code", aTrxCode);
        // trx_seq starts at 1 and is mirrored in the local trxSeq; three rows get 1, 2 and 3.
        comParam.setObject("trx_seq", 1);

        long trxSeq = comParam.getLong("trx_seq");

        // Per row the order is: create stock, mark the LPN row received, then write the queue and
        // transaction rows, which both read the current trx_seq.
        for (DataRowImpl dsLpn : dsSubLpnList) {

            if (contMdHd.getInt("cont_mg_type") == 1) {
                disMasCont(dsLpn, comParam, auSmdDtDb);
            } else if (contMdHd.getInt("cont_mg_type") == 2) {
                insertNumStock(dsLpn, comParam, auSmdDtDb);
            }

            upMasContAuLpn(dsLpn);

            // 插入 BS_QUEUE
            insertBsQueue(auSmdDtDb, comParam, dsLpn);

            // 插入mas_cont_trans
            insertMasContTrans(dsLpn, comParam, auSmdDtDb);

            // Incremented only after both inserts, so a row's queue and transaction entries share
            // one trx_seq.
            trxSeq = trxSeq + 1;
            comParam.setObject("trx_seq", trxSeq);
        }

        // 更新 mas_cont_au_dt
        updateEamAuSmdDt(auSmdDtDb, aQty);
        // 更新 eam_po_dt
        if (dataPoDt != null) {
            // The PO line is updated only when it was found; a missing PO line skips PO quantity
            // and status updates.
            updateEamPoDt(auSmdDtDb, dataPoDt, aQty);
        }

        // Must run after updateEamAuSmdDt, since it closes the audit header only when no line
        // still has qty different from au_fm_qty.
        updateEamAuSmdHd(auSmdDtDb, comParam);

        // Success is reported as code 0; every failure above leaves by BusinessException instead.
        result.setInt("_error_code_", 0);

        return result;

    }


    /**
     * 盘点实盘扫描-确认前校验
     */
    public void checkContAuDit(DataRow params) {
        // Order matters: init demands org_code, cont_code and audit_code and makes sure params.row
        // exists; then the container code must be new to this audit and to mas_cont, the user must
        // have store power, and any LPN registration must fit. setMasContAuLpnRow and
        // setMasContAuDtRow read row.mas_cont_au_dt_hd, which none of these steps stores, so a
        // lookup such as checkContStockAu or getContStockContMdData must already have run on the
        // same params.
        checkContAuDitInit(params);
        checkContAuDitAuLpnInfo(params);
        checkContAuDitStorePower(params);
        checkContAuDitContInfo(params);
        checkContAuDitRegInfo(params);
        setMasContAuLpnRow(params);
        setMasContAuDtRow(params);
        setMasLpnRegRow(params);
    }

    /**
     * 盘点单行afterData数据执行保存
     */
    public void saveContAuDit(DataRow params) {
        // Writes what checkContAuDit prepared in params.row: the new LPN row, then cmp_qty + 1 on
        // the audit line, then the LPN registration marked used; each step is skipped when its
        // prepared row is absent.
        saveContAuDitLpn(params);
        saveContAuDitAuDt(params);
        saveContAuDitLpnReg(params);
    }

    /**
     * 根据库存盘点单与容器型号，查询出相应的盘点单行
     */
    public void getContStockContMdData(DataRow params) {
        // Without both audit_code and cont_md_code nothing is looked up and the row is left
        // unchanged.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("cont_md_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", params.getObject("cont_md_code"));
        in.setLong("check_type", 1L);

        // The audit line for this audit and model is fetched with check type 1 and stored in
        // row.mas_cont_au_dt_hd, the key read by setMasContAuLpnRow and setMasContAuDtRow;
        // params.row must already exist, as this method does not create it.
        DataRow masContAuDtHd = checkHelper.checkData(in);

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);

    }

    /**
     * 根据盘点单号及行号，查询出相应的盘点容器明细与容器型号信息
     */
    public DataRow queryAuSpareDtByAuSmdDt(DataRow inParams) {
        //最外层 result 包裹 data
        DataRow result = new DataRowImpl();
        // All three keys are required; the result lists every LPN row of one audit line.
        checkHelper.checkDataRow(inParams, "org_code", 3L);
        checkHelper.checkDataRow(inParams, "audit_code", 3L);
        checkHelper.checkDataRow(inParams, "seq", 3L);

        // The left join adds model name, type and cont_mg_type, keeping LPN rows whose model
        // record is missing.
        String sql = "select a.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type \n" +
                " from mas_cont_au_lpn a\n" +
                "  left join mas_cont_md  on  a.cont_md_code = mas_cont_md.cont_md_code and a.org_code = mas_cont_md.org_code\n" +
                "where\n" +
                "  a.org_code = :org_code\n" +
                "  and a.audit_code = :audit_code\n" +
                "  and a.seq = :seq";

        //将查询结果放入 data中
        DataTable dataTable = masterDaoHelper.select(sql, inParams);
        result.setObject("data", dataTable);

        return result;
    }

    /**
     * 库存盘点确认前-校验
     */
    public void checkContStockAu(DataRow params) {
        // Checks a per-container scan before confirming: init creates params.row if needed, the
        // audit header must be in audit_stat 2, the audit line for cont_md_code must still have
        // qty above cmp_qty, and store and storage location records are looked up. Each later step
        // returns early when its key is missing, and every result lands in params.row.
        checkContStockAuInit(params);
        checkContStockAuDit(params);
        checkContStockContMd(params);
        checkContStockData(params);
        checkContStorelocData(params);
    }

    /**
     * 下次扫描缺省-获取容器型号实盘扫描状态
     */
    public void getNextScanData(DataRow params) {
        // Sets row.temp_type_code for per-container audits (cont_mg_type 1): it starts as 3 and
        // stays 3 when nothing is pending; it becomes 1 when the model of the first params.dts row
        // still has pending lines, and 2 when that model is done but row.next_cont_md_code names a
        // model, in which case params.dts is narrowed to that model's pending lines.
        checkNextScanInit(params);

        DataRow t = new DataRowImpl();
        t.setInt("cont_mg_type", 1);
        // A scratch row receives the query so the keys written by queryContStockIdNotDatas
        // (ref_obj_type, user_code, row, dts) do not leak into params.
        t.addAll(params, new String[]{"org_code", "audit_code"});

        //增加缓存 以提升性能     增加入库缓存判断 主要用于复数码扫描 会大量使用此方法 扫描后会判断是否为复数码
        if (params.existsAndNotEmpty("is_cache")) {
            t.setObject("is_cache", params.getObject("is_cache"));
        }

        queryContStockIdNotDatas(t);

        DataRow row = params.getObject("row", DataRow.class);

        //容器扫描
        row.setInt("temp_type_code", 3);

        //增加 dts判断
        if (!t.existsAndNotEmpty("dts")) {
            return;
        }
        DataTable dts = t.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }

        //判断容器扫描
        DataTable filteredDts = BsUtils.commonKey(dts, "cont_md_code", params.getObject("dts", DataTable.class).get(0).getString("cont_md_code"), "cont_md_code", true);
        if (filteredDts.isNotEmpty()) {
            row.setInt("temp_type_code", 1);
            // While the scanned model is still pending, the remembered next model is dropped so it
            // cannot redirect a later scan.
            if (row.existsAndNotEmpty("next_cont_md_code")) {
                row.remove("next_cont_md_code");
            }
            return;
        }
        // The scanned model is done and no next model is known, so the code stays 3 and dts is
        // unchanged.
        if (row.notExistsOrIsEmpty("next_cont_md_code")) {
            return;
        }
        filteredDts = BsUtils.commonKey(dts, "cont_md_code", row.getString("next_cont_md_code"), "cont_md_code", true);
        params.setObject("dts", filteredDts);
        row.setInt("temp_type_code", 2);

    }

    /**
     * 下次扫描缺省预测-获取容器型号实盘扫描状态
     */
    public void getNextScanForecastData(DataRow params) {
        // Picks the current line for per-container audits and sets row.next_cont_md_code to the
        // pending model that follows it in seq order, wrapping round: with pending models A, B, C
        // and current B the next is C, with current C it is A. When the model of params.dts is no
        // longer pending it is replaced first: by the sole pending line, by the remembered next
        // model if still pending, or else by the first pending line.
        checkNextScanForecastDataInit(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.setInt("cont_mg_type", 1);
        t.addAll(params, new String[]{"org_code", "audit_code"});

        queryContStockIdNotDatas(t);
        DataTable dts = t.getObject("dts", DataTable.class);
        // Nothing pending leaves both params.dts and next_cont_md_code as they were.
        if (dts.isEmpty()) {
            return;
        }
        DataTable dtsCurrent = params.getObject("dts", DataTable.class);
        String contMdCode = dtsCurrent.get(0).getString("cont_md_code");
        DataTable temps = BsUtils.commonKey(dts, "cont_md_code", contMdCode, "cont_md_code", true);
        if (temps.isEmpty()) {
            // With a single pending line that line becomes current whatever was scanned.
            if (dts.size() == 1) {
                params.setObject("dts", dts);
            } else {
                if (row.existsAndNotEmpty("next_cont_md_code")) {
                    String nextContMdCode = row.getString("next_cont_md_code");
                    temps = BsUtils.commonKey(dts, "cont_md_code", nextContMdCode, "cont_md_code", true);
                }
                if (temps.isNotEmpty()) {
                    params.setObject("dts", temps);
                } else {
                    // temps is empty here, so the table ends up holding just the first pending
                    // line.
                    temps.add((DataRowImpl) dts.get(0));
                    params.setObject("dts", temps);
                }
            }
        }
        // Re-read because params.dts may have been replaced above; its model is now one of the
        // pending lines.
        dtsCurrent = params.getObject("dts", DataTable.class);
        contMdCode = dtsCurrent.get(0).getString("cont_md_code");
        // With one pending line there is nothing to forecast and next_cont_md_code is left
        // unchanged.
        if (dts.size() == 1) {
            return;
        }

        // Finds the position of the current model in the pending list; it is present after the
        // replacement above, so i is its real index.
        int i = 0;
        for (int idx = 0; idx < dts.getRows().size(); idx++) {
            if (contMdCode.equals(dts.get(idx).getString("cont_md_code"))) {
                i = idx;
                break;
            }
        }

        // The last pending model wraps to the first one.
        if (i == dts.size() - 1) {
            row.setString("next_cont_md_code", dts.get(0).getString("cont_md_code"));
        } else {
            row.setString("next_cont_md_code", dts.get(i + 1).getString("cont_md_code"));
        }

    }

    /**
     * 盘点扫描 skip 操作
     */
    public void scanStoreDtsSkip(DataRow params) {
        //skip 操作
        checkScanDtsSkipInit(params);
        // Moves params.dts to the pending line after the current one (see checkSkipData); init
        // requires org_code, audit_code and dts.
        checkSkipData(params);
    }

    /**
     * 获取dts
     */
    public DataRow queryContStockIdNotDatas(DataRow params) {

        //增加缓存逻辑 避免大批量扫描 库内层导数据过于耗时
        if (getCache(params, "new_dts")) {
            // On a cache hit params.dts is filled from the request attribute and the init and
            // store power checks are skipped.
            return params;
        }

        // Requires org_code and audit_code and creates params.row if absent.
        checkContStockIdNotDatasInit(params);

        getContStockIdNotDatas(params);

        //设置缓存
        if (params.existsAndNotEmpty("dts")) {
            // Only a non-empty list is cached, so an empty result is queried again on the next
            // call; storing happens whether or not is_cache was set, while reading needs is_cache
            // 'y'.
            setCache(params, "dts", "new_dts");
        }

        return params;
    }

    /**
     * 保存缓存数据
     */
    private void setCache(DataRow params, String paramsChcheKey, String chcheKey) {
        // Nothing is stored when the source key is missing or empty.
        if (params.notExistsOrIsEmpty(paramsChcheKey)) {
            return;
        }
        requestHelper.setAttribute(chcheKey, params.getObject(paramsChcheKey));
    }


    /**
     * 获取缓存值
     */
    private boolean getCache(DataRow params, String chcheKey) {
        // A missing is_cache is written back into params as 'n', so callers see the default
        // afterwards.
        if (params.notExistsOrIsEmpty("is_cache")) {
            params.setObject("is_cache", "n");
        }
        if ("y".equals(params.getString("is_cache"))) {
            Object val = requestHelper.getAttribute(chcheKey);
            // No stored value means a miss and the caller queries the database.
            if (null == val) {
                return false;
            }
            // The attribute is expected to hold a DataTable, since only setCache writes it from a
            // dts value.
            DataTable dts = (DataTable) val;
            params.setObject("dts", dts);
            return true;
        }
        return false;
    }

    /**
     * 库存盘点 效验
     */
    public void checkContStockAuNot(DataRow params) {
        // Checks a scan where the container code is unknown: the model comes from the first
        // params.dts row instead of cont_md_code. With is_check 'y' each lookup uses check type 1
        // and the pending-quantity test is skipped; otherwise the audit line must still have qty
        // above cmp_qty. Results go to params.row.
        checkContStockAuNotInit(params);
        checkContStockAuDitNot(params);
        checkContStockContMdNot(params);
        checkContStockDataNot(params);
        checkContStorelocDataNot(params);
    }

    /**
     * 效验当前容器型号是否在盘点单未完成行中
     */
    public void checkIsDtsDatas(DataTable dts, DataTable currentDts) {
        // Fails with mas.msg.2112, naming the first current model, when no row of currentDts
        // shares a cont_md_code with dts.
        DataTable ts = BsUtils.commonKeys(dts, currentDts, "cont_md_code", "cont_md_code");
        if (ts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2112", new Object[]{currentDts.get(0).getString("cont_md_code")}));
        }

    }

    /**
     * 不知道容器号的盘点 单据保存
     */
    public void saveContAuDitNot(DataRow params) {
        // Inserts the prepared LPN row, then raises cmp_qty on the audit line; no LPN registration
        // is updated because quantity scans carry no container code.
        saveContAuDitLpnNot(params);
        saveContAuDitAuDtNot(params);
    }

    /**
     * 不知道容器号的盘点单据确认前效验数据
     */
    public void checkContAuDitNot(DataRow params) {
        // The qty range check must come first, then the LPN row and the cmp_qty update are
        // prepared from row.mas_cont_au_dt_hd, which must already be in params.row.
        checkContAuDitNotInit(params);
        setMasContAuLpnRowNot(params);
        setMasContAuDtRowNot(params);
    }

    /**
     * 查询出相应的盘点单行和容器型号主数据
     */
    public void getContStockContMdDataNot(DataRow params) {

        // Sets row.scrap_type for quantity scans: 3 when the audit has nothing pending, 2 when the
        // scanned model is not pending (unless a remembered next model is not pending either), and
        // 1 otherwise, narrowing params.dts to the next model's lines when that one is pending.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dts"}, 3L);

        DataRow row = params.getObject("row", DataRow.class);

        // A scratch row holds the query inputs; cont_mg_type is passed through when given,
        // otherwise getContStockIdNotDatas defaults to 2.
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});

        if (params.existsAndNotEmpty("cont_mg_type")) {
            t.setObject("cont_mg_type", params.getObject("cont_mg_type"));
        }

        DataRow dataRow = queryContStockIdNotDatas(t);
        DataTable currentDts = dataRow.getObject("dts", DataTable.class);
        //检查单据有没有信息没确认
        if (currentDts.isEmpty()) {
            // scrap_type 3 means every line of the audit is fully counted for this type.
            row.setObject("scrap_type", 3);
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow firstRow = dts.get(0);
        String oldContMdCode = firstRow.getString("cont_md_code");
        //单据上是否有这个容器型号
        DataTable oldTemps = BsUtils.commonKey(currentDts, "cont_md_code", oldContMdCode, "cont_md_code", true);
        // flag marks that the scanned model has no pending line left.
        boolean flag = false;
        if (oldTemps.isEmpty()) {
            flag = true;
        }

        if (params.existsAndNotEmpty("next_cont_md_code")) {
            String nextContMdCode = params.getString("next_cont_md_code");
            DataTable temps = BsUtils.commonKey(currentDts, "cont_md_code", nextContMdCode, "cont_md_code", true);
            // The remembered next model is pending: scrap_type is 2 if the scanned model is done,
            // else 1 with params.dts narrowed to the next model.
            if (temps.isNotEmpty()) {
                if (flag) {
                    row.setObject("scrap_type", 2);
                    return;
                }
                row.setObject("scrap_type", 1);
                params.setObject("dts", temps);
                return;
            } else {
                // The remembered next model is done too, so the fallback is built from the first
                // pending line with scrap_type 1.
                row.setObject("scrap_type", 1);
                params.setObject("dts", temps.add((DataRowImpl) currentDts.get(0)));
                return;
            }
        }
        if (flag) {
            row.setObject("scrap_type", 2);
            return;
        }
        int i = 0;
        for (int idx = 0; idx < currentDts.getRows().size(); idx++) {
            if (oldContMdCode.equals(currentDts.get(idx).getString("cont_md_code"))) {
                i = idx;
                break;
            }
        }
        // With the scanned model still pending and no next model given, scrap_type is 1 and
        // params.dts keeps the scanned line.
        row.setObject("scrap_type", 1);
        DataTable temps = new DataTable();
        if (i == currentDts.size() - 1) {
            temps.add((DataRowImpl) currentDts.get(0));
            return;

        }
        temps.add((DataRowImpl) currentDts.get(i + 1));

    }

    public void checkContScrapAu(DataRow params) {
        // Scrap-count variant of the scan checks: audit header in audit_stat 2, audit line for the
        // model of the first dts row, model record, store and storage location; steps return early
        // when their key is missing.
        checkContStockAuNotInit(params);
        checkContScrapAuDit(params);
        checkContScrapContMd(params);
        checkContScrapData(params);
        checkContScraplocData(params);
    }

    /**
     * 查询出相应的盘点单行和容器型号主数据
     */
    public void getContScrapContMd(DataRow params) {
        // Without dts nothing is looked up; otherwise the audit line and the model for the first
        // dts row are fetched with check type 1 and stored in params.row.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow masContAuDtHd = checkHelper.checkData(in);

        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow masContMdHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);
    }

    /**
     * 报废盘点扫描-确认前校验
     */
    public void checkContScrapAuData(DataRow params) {
        // Checks one container for scrap counting: cont_code is required, the audit header must be
        // in audit_stat 2, the container record (row.cont_info) must pass, then its model, the
        // user's power for its store, and the audit line for its model (same store, something left
        // uncounted). A new trx_code and the audit's existing LPN rows are prepared for the save,
        // which reads them from params.row.
        checkContScrapAuDataInit(params);
        checkContScrapAuDit(params);
        checkContScrapDataInfo(params);
        checkContScrapContMdInfo(params);
        checkContScrapStorePower(params);
        checkContScrapDtInfo(params);
        checkContScrapBsTrx(params);
        checkContScrapAuLpn(params);
    }

    /**
     * 单据保存
     */
    @MasterTransactional
    public void saveContScrapAuData(DataRow params) {
        // Saves a scrap count of one container, in order: container set to cont_stat 1, LPN row
        // added, audit line cmp_qty + 1, audit header closed if every line is now counted (this
        // must follow the cmp_qty update), then queue and transaction entries. It relies on
        // row.cont_info, dt_infos, mas_cont_au_lpn_dts, mas_cont_au_hd and trx_code set by
        // checkContScrapAuData.
        checkContScrapAuDataInit(params);
        saveScrapIdMasCont(params);
        saveScrapIdMasContAuLpn(params);
        saveScrapIdMasContAuDt(params);
        saveScrapIdMasContAu(params);
        saveScrapIdBsQueue(params);
        saveScrapIdMasContTrans(params);
    }

    /**
     * 查询容器型号与库存地/库存组织
     */
    public DataRow checkContList(DataRow params) {
        // Resolves cont_storeloc_code against the current dts line, either as a storage location
        // or as a quantity model, and fills params.cont_list with matching quantity stock; returns
        // params for chaining.
        checkContListInit(params);
        checkContMdInfo(params);
        checkContLists(params);
        return params;
    }

    /**
     * 实盘数量确认前校验
     */
    public void checkContQty(DataRow params) {
        // Checks a quantity scrap count: qty between 1 and the smaller of stock and uncounted
        // quantity, then loads LPN rows, the audit line, the existing cont_stat 1 stock record and
        // a new trx_code into params.row.
        checkContQtyInit(params);
        checkContScrapIdNotAuLpn(params);
        checkContScrapDtIdNotInfo(params);
        checkContQtyNumStock(params);
        checkContScrapIdNotBsTrx(params);
    }

    /**
     * 确认维护实盘数据
     */
    @MasterTransactional
    public void saveContScrapAuIdNotData(DataRow params) {
        // Saves a quantity scrap count, in order: stock moved from the cont_stat 0 record to a
        // cont_stat 1 record, LPN row added, cmp_qty raised by qty, audit header closed when all
        // lines are counted (after the cmp_qty update), then queue and transaction entries. The
        // qty range is checked again first.
        checkContQtyInit(params);
        saveScrapIdNotMcnStock(params);
        saveScrapIdNotMasContAuLpn(params);
        saveScrapIdNotMasContAuDt(params);
        saveScrapIdNotMasContAu(params);
        saveScrapIdNotBsQueue(params);
        saveScrapIdNotMasContTrans(params);
    }

    /**
     * 不知道容器型号进行盘点扫描
     * 容器型号在范围内
     */
    public void checkContScrapAuIdNot(DataRow params) {
        // Same checks as checkContScrapAu with the is_check switch of the IdNot helpers, plus a
        // lookup of the model and store of the first cont_list row.
        checkContStockAuNotInit(params);
        checkContScrapAuDitIdNot(params);
        checkContScrapContMdIdNot(params);
        checkContScrapDataIdNot(params);
        checkContScraplocDataIdNot(params);
        checkContScrapContList(params);
    }

    /**
     * 报废下次扫描缺省
     */
    public void queryScrapScanNextData(DataRow params) {
        // Sets row.scrap_type for quantity scrap scans like getContStockContMdDataNot, but the
        // scanned model comes from the first cont_list row and a pending remembered next model
        // narrows params.dts in both outcomes. params.row must be supplied by the caller because
        // the init does not create it.
        checkScrapScanNextDataInit(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});

        // Both branches use type 2: when the key is absent getContStockIdNotDatas defaults
        // cont_mg_type to 2.
        if (params.existsAndNotEmpty("cont_mg_type")) {
            t.setObject("cont_mg_type", 2);
        }
        DataRow dataRow = queryContStockIdNotDatas(t);
        DataTable currentDts = dataRow.getObject("dts", DataTable.class);
        //检查单据有没有信息没确认
        if (currentDts.isEmpty()) {
            // 3 means nothing pending in the audit.
            row.setObject("scrap_type", 3);
            return;
        }
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow firstRow = contList.get(0);
        String oldContMdCode = firstRow.getString("cont_md_code");
        //单据上是否有这个容器型号
        DataTable oldTemps = BsUtils.commonKey(currentDts, "cont_md_code", oldContMdCode, "cont_md_code", true);
        boolean flag = false;
        if (oldTemps.isEmpty()) {
            flag = true;
        }

        // A pending remembered next model becomes params.dts; scrap_type says whether the scanned
        // model is done (2) or not (1).
        if (params.existsAndNotEmpty("next_cont_md_code")) {
            String nextContMdCode = params.getString("next_cont_md_code");
            DataTable temps = BsUtils.commonKey(currentDts, "cont_md_code", nextContMdCode, "cont_md_code", true);
            if (temps.isNotEmpty()) {
                if (flag) {
                    row.setObject("scrap_type", 2);
                } else {
                    row.setObject("scrap_type", 1);
                }

                params.setObject("dts", temps);
                return;
            } else {
                // The remembered next model is done, so the fallback is built from the first
                // pending line.
                row.setObject("scrap_type", 1);
                params.setObject("dts", temps.add((DataRowImpl) currentDts.get(0)));
                return;
            }
        }
        // Without a next model, scrap_type only reports whether the scanned model is done and
        // params.dts stays as it was.
        if (flag) {
            row.setObject("scrap_type", 2);
        } else {
            row.setObject("scrap_type", 1);
        }

        int i = 0;
        for (int idx = 0; idx < currentDts.getRows().size(); idx++) {
            if (oldContMdCode.equals(currentDts.get(idx).getString("cont_md_code"))) {
                i = idx;
                break;
            }
        }
        DataTable temps = new DataTable();
        if (i == currentDts.size() - 1) {
            temps.add((DataRowImpl) currentDts.get(0));
            return;

        }
        temps.add((DataRowImpl) currentDts.get(i + 1));

    }

    /**
     * 盘点扫描 下次扫描缺省 获取下行扫描
     */
    public void getScrapIdNotNextScanData(DataRow params) {
        // Forecast for quantity audits (type 2): makes params.dts point at a pending line and
        // writes params.next_cont_md_code (in params, not in row) as the model after it, wrapping
        // to the first. The scanned model is taken from the first cont_list row.
        checkNextScanForecastDataInit(params);

        DataRow t = new DataRowImpl();
        t.setInt("cont_mg_type", 2);
        t.addAll(params, new String[]{"org_code", "audit_code"});

        queryContStockIdNotDatas(t);
        DataTable dts = t.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            // No pending lines leaves params unchanged.
            return;
        }
        DataTable contList = params.getObject("cont_list", DataTable.class);

        String contMdCode = contList.get(0).getString("cont_md_code");
        DataTable temps = BsUtils.commonKey(dts, "cont_md_code", contMdCode, "cont_md_code", true);
        // The scanned model is done: use the single pending line, else the remembered next model
        // if pending, else the first pending line.
        if (temps.isEmpty()) {
            if (dts.size() == 1) {
                params.setObject("dts", dts);
            } else {
                if (params.existsAndNotEmpty("next_cont_md_code")) {
                    String nextContMdCode = params.getString("next_cont_md_code");
                    temps = BsUtils.commonKey(dts, "cont_md_code", nextContMdCode, "cont_md_code", true);
                }
                if (temps.isNotEmpty()) {
                    params.setObject("dts", temps);
                } else {
                    temps.add((DataRowImpl) dts.get(0));
                    params.setObject("dts", temps);
                }
            }
            // The forecast now starts from the model at the head of the new params.dts.
            contList = params.getObject("dts", DataTable.class);
            contMdCode = contList.get(0).getString("cont_md_code");

        }

        DataTable oldDts = params.getObject("dts", DataTable.class);
        DataRow dataRow = oldDts.get(0);

        String contMdCodeOld = dataRow.getString("cont_md_code");

        // If the model at the head of params.dts is no longer pending, params.dts becomes temps,
        // the pending lines matched above.
        List<DataRowImpl> list = dts.stream().filter(b -> b.getString("cont_md_code").equals(contMdCodeOld)).collect(Collectors.toList());
        if (list.isEmpty()) {
            params.setObject("dts", temps);
        }

        // A single pending line leaves no other model to forecast.
        if (dts.size() == 1) {
            return;
        }


        int i = 0;
        // Example: pending A, B, C with current B gives next C; current C wraps to A.
        for (int idx = 0; idx < dts.getRows().size(); idx++) {
            if (contMdCode.equals(dts.get(idx).getString("cont_md_code"))) {
                i = idx;
                break;
            }
        }
        if (i == dts.size() - 1) {
            params.setString("next_cont_md_code", dts.get(0).getString("cont_md_code"));
        } else {
            params.setString("next_cont_md_code", dts.get(i + 1).getString("cont_md_code"));
        }

    }


    /**
     * 库存盘点下次扫描缺省 获取下一行扫描
     */
    public void getStockIdNotNextScanData(DataRow params) {
        //清除上次的下一容器型号
        if (params.exists("next_cont_md_code")) {
            // The old next model is cleared first, so it stays absent when zero or one lines are
            // pending.
            params.remove("next_cont_md_code");
        }

        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);

        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }

        DataRow t = new DataRowImpl();
        t.setInt("cont_mg_type", 2);
        t.addAll(params, new String[]{"org_code", "audit_code"});
        queryContStockIdNotDatas(t);

        // Quantity-type (2) pending lines, possibly served from the request cache.
        DataTable dts = t.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        // params.dts must hold at least one row; its model is the current one.
        DataTable currentDts = params.getObject("dts", DataTable.class);
        String contMdCode = currentDts.get(0).getString("cont_md_code");

        if (dts.size() == 1) {
            return;
        }


        // If the current model is not among the pending lines, i stays 0 and the next model is the
        // second pending line: pending A, B, C with current X gives B.
        int i = 0;
        for (int idx = 0; idx < dts.getRows().size(); idx++) {
            if (contMdCode.equals(dts.get(idx).getString("cont_md_code"))) {
                i = idx;
                break;
            }
        }
        if (i == dts.size() - 1) {
            params.setString("next_cont_md_code", dts.get(0).getString("cont_md_code"));
        } else {
            params.setString("next_cont_md_code", dts.get(i + 1).getString("cont_md_code"));
        }


    }

    /**
     * 查询盘点单是否还有未完成的唯一容器型号行
     */
    public void checkNextStockIdContMd(DataRow params) {
        // Sets is_scan_next_contmd to 'y' when the audit still has a per-container (cont_mg_type
        // 1) line with qty above cmp_qty, else 'n'.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);

        String sql = "select 1 from (\n" +
                "select mas_cont_au_dt.global_id,mas_cont_au_dt.audit_code,mas_cont_au_dt.seq,mas_cont_au_dt.po_seq,\n" +
                "mas_cont_au_dt.po_code,mas_cont_au_dt.cont_md_code,mas_cont_au_dt.store_code,\n" +
                "mas_cont_au_dt.qty,mas_cont_au_dt.cmp_qty,mas_cont_au_dt.au_fm_qty\n" +
                ",mas_cont_au_dt.org_code,ims_org.org_name,mas_cont_au_dt.remark\n" +
                "from\n" +
                "mas_cont_au_dt \n" +
                "left join ims_org on mas_cont_au_dt.org_code = ims_org.org_code\n" +
                "inner join mas_cont_md m on mas_cont_au_dt.org_code = m.org_code \n" +
                "and mas_cont_au_dt.cont_md_code = m.cont_md_code\n" +
                "where m.cont_mg_type =1\n" +
                "and mas_cont_au_dt.qty > mas_cont_au_dt.cmp_qty\n" +
                ") xx\n" +
                "where ((org_code =:org_code and audit_code =:audit_code ))";

        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        // 'n' is written before the query so the flag is present whatever the result.
        params.setString("is_scan_next_contmd", "n");
        if (masterDaoHelper.hasData(sql, t)) {
            params.setString("is_scan_next_contmd", "y");
        }

    }

    /**
     * Re-runs checkContList and then keeps one cont_list row of the model found in the incoming
     * first cont_list row; nothing happens when cont_list is missing or empty.
     */
    public void setContList(DataRow params) {
        if (params.notExistsOrIsEmpty("cont_list")) {
            return;
        }

        DataTable contList1 = params.getObject("cont_list", DataTable.class);
        if (contList1.isEmpty()) {
            return;
        }
        // The model is read before checkContList, because that call replaces params.cont_list.
        String contMdCode = contList1.get(0).getString("cont_md_code");


        checkContList(params);
        if (params.notExistsOrIsEmpty("cont_list")) {
            return;
        }
        DataTable contList2 = params.getObject("cont_list", DataTable.class);
        if (contList2.isEmpty()) {
            return;
        }

        List<DataRowImpl> list = contList2.stream().filter(b -> contMdCode.equals(b.getString("cont_md_code"))).collect(Collectors.toList());
        // The earlier model has no matching stock row any more for this audit, so mas.msg.2134 is
        // raised.
        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2134", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }
        DataTable contList = new DataTable();
        contList.add(list.get(0));
        params.setObject("cont_list", contList);

    }

    /**************************save****************************/

    private void upMasContAuLpn(DataRowImpl dsLpn) {
        // 回写mas_cont_au_lpn，修改is_store_cfm='y'
        DataRow up = new DataRowImpl();
        // Identifies the LPN row by org, audit, seq and sub_seq plus is_store_cfm as read, and
        // sets is_store_cfm to 'y' so getRuList stops counting it as awaiting receipt.
        up.setObject("old_org_code", dsLpn.getObject("org_code"));
        up.setObject("old_audit_code", dsLpn.getObject("audit_code"));
        up.setObject("old_seq", dsLpn.getObject("seq"));
        up.setObject("old_sub_seq", dsLpn.getObject("sub_seq"));
        up.setObject("old_is_store_cfm", dsLpn.getObject("is_store_cfm"));
        up.setObject("is_store_cfm", "y");
        masterDaoHelper.updateTable("mas_cont_au_lpn", up);
    }

    private void insertDocLog(DataRow row, DataRow params) {
        // Writes document event EVT_MAS0015 for the audit header moving from audit_stat 2 to 3,
        // stamped with server time.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", row.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0015");
        bsLogDto.getBody().setString("doc_code", row.getString("audit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        DataRow otherRow = bsLogDto.add("mas_cont_au");
        otherRow.setObject("old_audit_stat", 2);
        otherRow.setObject("audit_stat", 3);
        bsService.insertBsDocLog(bsLogDto);

    }

    /**
     * 盘点单行全部入库后 更新 mas_cont_au
     */
    private void updateEamAuSmdHd(DataRow aInDs, DataRow comParam) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", aInDs.getObject("org_code"));
        dataRow.setObject("audit_code", aInDs.getObject("audit_code"));

        String sql = "select 1 from mas_cont_au_dt where org_code = :org_code and audit_code = :audit_code and qty != au_fm_qty";

        Boolean aBoolean = masterDaoHelper.hasData(sql, dataRow);

        if (!aBoolean) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code", aInDs.getObject("org_code"));
            updateRow.setObject("old_audit_code", aInDs.getObject("audit_code"));
            // The header update is built for the move from audit_stat 2 to 3 and is followed by a
            // document log entry.
            updateRow.setObject("old_audit_stat", 2);
            updateRow.setObject("audit_stat", 3);

            masterDaoHelper.updateTable("mas_cont_au", updateRow);
            insertDocLog(aInDs, comParam);
        }

    }

    /**
     * 更新 mas_cont_au_dt
     */
    private void updateEamAuSmdDt(DataRow aInDs, BigDecimal aQty) {
        // au_fm_qty is read fresh from the database instead of from auSmdDtDb, so the addition
        // builds on the stored value.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_org_code", aInDs.getObject("org_code"));
        dataRow.setObject("old_audit_code", aInDs.getObject("audit_code"));
        dataRow.setObject("old_seq", aInDs.getObject("seq"));

        String sql = "select au_fm_qty from mas_cont_au_dt where org_code = :old_org_code and audit_code = :old_audit_code and seq = :old_seq";

        DataRow smdDt = masterDaoHelper.selectOne(sql, dataRow);
        // A missing audit line means nothing is updated.
        if (null == smdDt) {
            return;
        }
        dataRow.setObject("old_au_fm_qty", smdDt.getObject("au_fm_qty"));
        // Adds the received total: stored 2 plus aQty 4 writes 6.
        dataRow.setObject("au_fm_qty", NumberUtils.add(aQty, smdDt.getNumeric("au_fm_qty")));

        masterDaoHelper.updateTable("mas_cont_au_dt", dataRow);
    }

    /**
     * 更新 eam_po_dt
     */
    private void updateEamPoDt(DataRow auSmdDtDb, DataRow dataPoDt, BigDecimal aQty) {
        DataRow dataRow = DataRowImpl.create();
        // Received quantity grows by aQty; ru_stat is 1 while po_qty is still greater, else 2.
        // Example: po_qty 10, 6 already in, aQty 4 gives 10, not below 10, so ru_stat 2.
        BigDecimal eamFactinQty = NumberUtils.add(aQty, dataPoDt.getNumeric("eam_factin_qty"));
        dataRow.setObject("eam_factin_qty", eamFactinQty);
        dataRow.setObject("ru_stat", (NumberUtils.greater(dataPoDt.getNumeric("po_qty"), eamFactinQty)) ? 1 : 2);
        dataRow.setObject("old_ru_stat", dataPoDt.getObject("ru_stat"));
        dataRow.setObject("old_eam_factin_qty", dataPoDt.getObject("eam_factin_qty"));
        dataRow.setObject("old_org_code", dataPoDt.getObject("org_code"));
        dataRow.setObject("old_po_code", dataPoDt.getObject("po_code"));
        dataRow.setObject("old_seq", dataPoDt.getObject("seq"));
        masterDaoHelper.updateTable("eam_po_dt", dataRow);
        //更新 eam_po_hd.ru_stat
        String sql = " select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and ru_stat in (0,1) ";
        boolean hasData = masterDaoHelper.hasData(sql, auSmdDtDb);
        int aruStat = 1;
        if (!hasData) {
            aruStat = 2;
        }
        sql = "select ru_stat,po_stat from eam_po_hd where org_code=:org_code and po_code=:po_code";
        DataRow eamPoHdDb = masterDaoHelper.selectOne(sql, auSmdDtDb);
        // The header is written only when found and its ru_stat actually changes.
        if (eamPoHdDb != null && eamPoHdDb.getInt("ru_stat") != aruStat) {
            DataRow updateHdRow = DataRowImpl.create();
            updateHdRow.setObject("old_org_code", auSmdDtDb.getObject("org_code"));
            updateHdRow.setObject("old_po_code", auSmdDtDb.getObject("po_code"));
            updateHdRow.setObject("old_ru_stat", eamPoHdDb.getObject("ru_stat"));
            updateHdRow.setObject("old_po_stat", eamPoHdDb.getObject("po_stat"));
            updateHdRow.setObject("ru_stat", aruStat);
            // A fully received PO also gets po_stat 3; otherwise po_stat is kept.
            updateHdRow.setObject("po_stat", (aruStat == 2) ? Integer.valueOf(3) : eamPoHdDb.getObject("po_stat"));

            masterDaoHelper.updateTable("eam_po_hd", updateHdRow);

            // Logs the header change under EVT_MAS0015 with the PO code as document and both
            // old/new status pairs.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", auSmdDtDb.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_MAS0015");
            bsLogDto.getBody().setString("doc_code", auSmdDtDb.getString("po_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            DataRow otherRow = bsLogDto.add("eam_po_hd");

            otherRow.setObject("old_ru_stat", updateHdRow.getObject("old_ru_stat"));
            otherRow.setObject("ru_stat", updateHdRow.getObject("ru_stat"));

            otherRow.setObject("old_po_stat", updateHdRow.getObject("old_po_stat"));
            otherRow.setObject("po_stat", updateHdRow.getObject("po_stat"));

            bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**
     * 插入bs_queue
     */
    private void insertBsQueue(DataRow aInDs, DataRow comParam, DataRow dsSub) {
        // One queue row per received LPN row: trx type MAS0015, io_type 1, opt_src_type 515,
        // quantity from the row's cont_qty, the PO and audit line as references, and trx_post 'n'
        // with post_num 0. queue_inc comes from the database sequence.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        dataRow.setObject("org_code", dsSub.getObject("org_code"));
        dataRow.setObject("trx_code", comParam.getObject("trx_code"));
        dataRow.setObject("trx_seq", comParam.getObject("trx_seq"));
        dataRow.setObject("trx_type", "MAS0015");
        dataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        dataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        dataRow.setObject("mtrl_code", dsSub.getObject("cont_md_code"));
        dataRow.setObject("lpn", dsSub.getObject("cont_code"));
        dataRow.setObject("io_type", 1);
        dataRow.setObject("o_inf_type", 1);
        dataRow.setObject("store_code", aInDs.getObject("store_code"));
        dataRow.setObject("quantity", dsSub.getObject("cont_qty"));
        dataRow.setObject("sup_code", comParam.getObject("sup_code"));
        dataRow.setObject("po_code", aInDs.getObject("po_code"));
        dataRow.setObject("po_seq", aInDs.getObject("po_seq"));
        dataRow.setObject("ref_trx_code", aInDs.getObject("audit_code"));
        dataRow.setObject("ref_trx_seq", aInDs.getObject("seq"));
        dataRow.setObject("opt_src_type", 515);
        dataRow.setObject("trx_post", "n");
        dataRow.setObject("post_num", 0);
        dataRow.setObject("is_del", "n");

        masterDaoHelper.insertTable("bs_queue", dataRow);
    }

    /**
     * 插入mas_cont_trans
     */
    private void insertMasContTrans(DataRow dsLpn, DataRow comParam, DataRow auSmdDtDb) {
        // Container transaction with the same trx_code and trx_seq as the queue row, io_type 1,
        // pointing back to the audit and line seq through src_trx_code and src_trx_seq.
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", dsLpn.getObject("org_code"));
        insertRow.setObject("trx_code", comParam.getString("trx_code"));
        insertRow.setObject("trx_seq", comParam.getObject("trx_seq"));
        insertRow.setObject("trx_type", "MAS0015");
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("cont_md_code", dsLpn.getObject("cont_md_code"));
        insertRow.setObject("cont_code", dsLpn.getObject("cont_code"));
        insertRow.setObject("io_type", 1);
        insertRow.setObject("store_code", auSmdDtDb.getObject("store_code"));
        insertRow.setObject("qty", dsLpn.getObject("cont_qty"));
        insertRow.setObject("src_trx_code", dsLpn.getObject("audit_code"));
        insertRow.setObject("src_trx_seq", dsLpn.getObject("seq"));
        masterDaoHelper.insertTable("mas_cont_trans", insertRow);
    }

    /**
     * 回写 mas_cont_au_dt
     */
    private void updateMasContAuDt(DataRow dsLpn) {


        // Adds the LPN row's cont_qty to the au_fm_qty carried on that same row, so the row must
        // hold au_fm_qty as read: cont_qty 1 on au_fm_qty 3 writes 4.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_org_code", dsLpn.getObject("org_code"));
        dataRow.setObject("old_audit_code", dsLpn.getObject("audit_code"));
        dataRow.setObject("old_seq", dsLpn.getObject("seq"));
        dataRow.setObject("old_au_fm_qty", dsLpn.getObject("au_fm_qty"));

        dataRow.setObject("au_fm_qty", NumberUtils.add(dsLpn.getNumeric("cont_qty"), dsLpn.getNumeric("au_fm_qty")));
        masterDaoHelper.updateTable("mas_cont_au_dt", dataRow);
    }

    /**
     * Creates the mas_cont record for one received container; a container code already present for
     * the org aborts with mas.msg.2045 naming org and code.
     */
    private void disMasCont(DataRow dsLpn, DataRow comParam, DataRow auSmdDtDb) {
        DataRow contParams = DataRowImpl.create();
        contParams.setString("cont_code", dsLpn.getString("cont_code"));
        contParams.setString("org_code", dsLpn.getString("org_code"));
        contParams.setString("model_code", "mas_cont");
        contParams.setLong("check_type", 0L);

        DataRow existingCont = checkHelper.checkData(contParams);

        if (existingCont != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2045", new Object[]{dsLpn.getString("org_code"), dsLpn.getString("cont_code")}));
        }

        DataRow in = DataRowImpl.create();
        //插入mas_cont
        in.setString("org_code", dsLpn.getString("org_code"));
        in.setString("cont_code", dsLpn.getString("cont_code"));
        // Store comes from the audit line and storage location from the LPN row, which may differ
        // per container.
        in.setString("store_code", auSmdDtDb.getString("store_code"));
        in.setString("storeloc_code", dsLpn.getString("storeloc_code"));

        in.setString("po_code", auSmdDtDb.getString("po_code"));
        in.setString("cont_md_code", dsLpn.getString("cont_md_code"));
        // The name joins the model code, a localized text and the container code.
        in.setString("cont_name", dsLpn.getString("cont_md_code") + messageHelper.get("wms.msg.2251") + dsLpn.getString("cont_code"));
        if (comParam.existsAndNotEmpty("sup_code")) {
            in.setObject("sup_code", comParam.getString("sup_code"));
        }

        // New containers start with cont_stat 0, loc_stat 1 and cont_src_type 1, received at
        // server time.
        in.setObject("cont_stat", 0);
        if (comParam.existsAndNotEmpty("req_date")) {
            in.setObject("pur_date", comParam.getObject("req_date"));
        } else {
            in.setNull("pur_date");
        }
        in.setObject("in_date", masterDaoHelper.getServerDateTime());
        in.setObject("cont_src_type", 1);
        in.setObject("loc_stat", 1);
        masterDaoHelper.insertTable("mas_cont", in);
    }


    /**
     * 更新，添加mas_cont_num_stock
     */
    private void insertNumStock(DataRow dsLpn, DataRow comParam, DataRow auSmdDtDb) {
        // Adds received quantity to the cont_stat 0 quantity record for the model, store and
        // storage location, or creates one.
        String sql = "select num_stock_id,org_code,cont_md_code,store_code,storeloc_code,cont_stat,cont_qty,updated_date \n" +
                "from mas_cont_num_stock \n" +
                "where org_code =:org_code and cont_md_code =:cont_md_code \n" +
                " and cont_stat =0 ";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", dsLpn.getObject("org_code"));
        t.setObject("cont_md_code", dsLpn.getObject("cont_md_code"));
        // A missing store or storage location is matched with "is null", since "= :param" with a
        // null value would match no row in SQL.
        if (auSmdDtDb.existsAndNotEmpty("store_code")) {
            sql += " and store_code =:store_code ";
            t.setObject("store_code", auSmdDtDb.getObject("store_code"));
        } else {
            sql += " and store_code is null ";
        }
        if (dsLpn.existsAndNotEmpty("storeloc_code")) {
            sql += " and storeloc_code =:storeloc_code ";
            t.setObject("storeloc_code", dsLpn.getObject("storeloc_code"));
        } else {
            sql += " and storeloc_code is null ";
        }
        // Newest record first, so with several matches the most recently updated one gets the
        // quantity.
        sql += " order by updated_date desc ";
        DataTable dts = masterDaoHelper.select(sql, t);
        // No record yet: insert one keyed by the same org, model, store and storage location
        // values with a new uuid and the row's cont_qty.
        if (dts.isEmpty()) {
            t.setObject("num_stock_id", uuidHelper.next());
            t.setObject("cont_qty", dsLpn.getObject("cont_qty"));
            t.setObject("cont_stat", 0);
            masterDaoHelper.insertTable("mas_cont_num_stock", t);
            return;
        }
        DataRow up = new DataRowImpl();
        DataRow oldUp = dts.get(0);
        up.setObject("old_num_stock_id", oldUp.getObject("num_stock_id"));
        up.setObject("old_org_code", oldUp.getObject("org_code"));
        up.setObject("old_cont_md_code", oldUp.getObject("cont_md_code"));
        up.setObject("old_store_code", oldUp.getObject("store_code"));
        up.setObject("old_storeloc_code", oldUp.getObject("storeloc_code"));
        up.setObject("old_cont_qty", oldUp.getObject("cont_qty"));
        // Existing record: 7 in stock plus 3 received writes 10.
        up.setObject("cont_qty", NumberUtils.add(oldUp.getNumeric("cont_qty"), dsLpn.getNumeric("cont_qty")));
        masterDaoHelper.updateTable("mas_cont_num_stock", up);

    }

    /**************************check**************************/

    /**
     * getStoreloc
     */
    private void checkContStorelocData(DataRow params) {
        // Runs only when both storeloc_code and store_code are given; the record found under check
        // type 1033 goes to row.storeloc_hd.
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }

        if (params.notExistsOrIsEmpty("store_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_storeloc");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("storeloc_code", params.getObject("storeloc_code"));
        in.setObject("store_code", params.getObject("store_code"));
        in.setLong("check_type", 1033L);

        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("storeloc_hd", stockHd);

    }

    /**
     * getStore
     */
    private void checkContStockData(DataRow params) {
        // Without store_code nothing is checked; otherwise the store record goes to row.store_hd.
        if (params.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_store");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("store_code", params.getObject("store_code"));
        in.setLong("check_type", 1L);

        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("store_hd", stockHd);

    }

    /**
     * 盘点容器型号边界效验
     */
    private void checkContStockContMd(DataRow params) {
        // Skipped unless audit_code and cont_md_code are both given.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("cont_md_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", params.getObject("cont_md_code"));
        in.setLong("check_type", 6657L);

        DataRow masContAuDtHd = checkHelper.checkData(in);

        BigDecimal qty = masContAuDtHd.getNumeric("qty");
        BigDecimal cmpQty = masContAuDtHd.getNumeric("cmp_qty");
        // A fully counted line is refused: qty 5 with cmp_qty 5 raises mas.msg.2104.
        if (NumberUtils.lessEqual(qty, cmpQty)) {
            String msg = messageHelper.getAsFormat("mas.msg.2104", new Object[]{params.getString("audit_code"), params.getString("cont_md_code")});
            throw new BusinessException(msg);
        }

        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", params.getObject("cont_md_code"));
        in.setLong("check_type", 1L);

        DataRow masContMdHd = checkHelper.checkData(in);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);

    }

    /**
     * 校验盘点单头
     */
    private void checkContStockAuDit(DataRow params) {
        if (params.notExistsOrIsEmpty("audit_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setLong("check_type", 3617L);

        // Passes audit_stat 2 as the accepted status list to checkData.
        in.setObject("_stat_values_in_audit_stat", Collections.singletonList(2));

        DataRow masContAuHd = checkHelper.checkData(in);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_hd", masContAuHd);

    }

    /**
     * 库存盘点确认前 单据效验数据初始化逻辑
     */
    private void checkContStockAuInit(DataRow params) {
        // Later steps write into params.row, so it is created when missing.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 盘点单行afterData数据执行保存-回写lpn_reg表
     */
    private void setMasLpnRegRow(DataRow params) {
        // Runs only when checkContAuDitRegInfo found a registration; it prepares marking the LPN
        // as used by the current user at server time, with old_ keys carrying org, LPN and the
        // used values as read.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("reg_info")) {
            DataRow regInfo = row.getObject("reg_info", DataRow.class);
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_lpn", params.getObject("cont_code"));
            up.setObject("old_is_lpn_used", regInfo.getObject("is_lpn_used"));
            up.setObject("old_used_by", regInfo.getObject("used_by"));
            up.setObject("used_date", masterDaoHelper.getServerDateTime());
            up.setObject("used_by", requestHelper.getUser().getUserCode());
            up.setObject("is_lpn_used", "y");
            row.setObject("mas_lpn_reg_up", up);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-回写au_dt表
     */
    private void setMasContAuDtRow(DataRow params) {

        // One container per scan, so cmp_qty goes up by 1: 4 becomes 5.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", masContAuDtHd.getObject("org_code"));
        up.setObject("old_audit_code", masContAuDtHd.getObject("audit_code"));
        up.setObject("old_seq", masContAuDtHd.getObject("seq"));
        up.setObject("old_cmp_qty", masContAuDtHd.getObject("cmp_qty"));

        up.setObject("cmp_qty", NumberUtils.add(masContAuDtHd.getNumeric("cmp_qty"), BigDecimal.ONE));
        row.setObject("mas_cont_au_dt_up", up);
    }

    private void setMasContAuLpnRow(DataRow params) {
        // Prepares the new LPN row of the audit line in row.mas_cont_au_lpn_add.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);

        DataRow add = new DataRowImpl();
        add.addAll(masContAuDtHd, new String[]{"org_code", "audit_code", "seq"});

        String sql = "select sub_seq  \n" +
                "from mas_cont_au_lpn\n" +
                "where org_code =:org_code and audit_code =:audit_code and seq =:seq \n" +
                "order by sub_seq desc ";

        // The next sub_seq is the highest existing one of this line plus 1, or 1 when the line has
        // none: 1, 2, 3 give 4.
        DataTable dts = masterDaoHelper.select(sql, add);
        long subSeq = 1L;
        if (dts.isNotEmpty()) {
            subSeq = dts.get(0).getLong("sub_seq") + 1L;
        }

        add.setLong("sub_seq", subSeq);
        add.setObject("cont_md_code", params.getObject("cont_md_code"));
        add.setObject("cont_code", params.getObject("cont_code"));
        add.setObject("store_code", params.getObject("store_code"));
        if (params.existsAndNotEmpty("storeloc_code")) {
            add.setObject("storeloc_code", params.getObject("storeloc_code"));
        }
        // A container scan always counts quantity 1.
        add.setObject("cont_qty", BigDecimal.ONE);
        // is_store_cfm是否成功发起了库存更新请求
        add.setObject("is_store_cfm", "n");
        row.setObject("mas_cont_au_lpn_add", add);
    }

    /**
     * 盘点单行afterData数据执行保存-效验lpn注册信息
     */
    private void checkContAuDitRegInfo(DataRow params) {
        // LPN registration is optional; a container code not registered passes unchecked.
        DataRow row = params.getObject("row", DataRow.class);

        String sql = "select is_lpn_used,mas_model_src,mas_model_code,used_by,used_date  from mas_lpn_reg where org_code =:org_code and lpn =:cont_code";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("cont_code", params.getObject("cont_code"));
        DataRow regInfo = masterDaoHelper.selectOne(sql, t);
        //不存在则跳过
        if (null == regInfo) {
            return;

        }
        // A registration already used is refused with mas.msg.2107.
        if ("y".equals(regInfo.getString("is_lpn_used"))) {
            String msg = messageHelper.getAsFormat("mas.msg.2107", new Object[]{params.getString("cont_code")});
            throw new BusinessException(msg);
        }

        row.setObject("reg_info", regInfo);
        // The registration must come from mas_model_src 1; any other source is refused with its
        // display name in the message.
        if (1 != regInfo.getInt("mas_model_src")) {
            String val1 = columnMapHelper.getColumnValueName("mas_model_src", regInfo.getInt("mas_model_src"));
            String msg = messageHelper.getAsFormat("mas.msg.2108", new Object[]{params.getString("cont_code"), val1});
            throw new BusinessException(msg);

        }
        // The registered model must equal the scanned cont_md_code.
        if (!regInfo.getString("mas_model_code").equals(params.getString("cont_md_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.2109",
                    new Object[]{params.getString("cont_md_code"), params.getString("cont_code"),
                    regInfo.getString("mas_model_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-效验容器在系统中不存在
     */
    private void checkContAuDitContInfo(DataRow params) {

        // A scanned container code must not exist in mas_cont yet; a found record raises
        // mas.msg.2045.
        DataRow masContHd = null;

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_code", params.getObject("cont_code"));
        in.setLong("check_type", 0L);

        masContHd = checkHelper.checkData(in);

        if (masContHd != null) {
            String msg = messageHelper.getAsFormat("mas.msg.2045", new Object[]{params.getString("org_code"), params.getString("cont_code")});
            throw new BusinessException(msg);
        }

    }

    /**
     * 盘点单行afterData数据执行保存-效验storePower
     */
    private void checkContAuDitStorePower(DataRow params) {
        // Store power is checked only when a store_code is given.
        if (params.existsAndNotEmpty("store_code")) {
            checkStorePower(params.getString("org_code"), params.getString("store_code"));
        }
    }

    /**
     * 盘点单行afterData数据执行保存-检验盘点单行lpn是否重复
     */
    private void checkContAuDitAuLpnInfo(DataRow params) {
        // A container code may appear once per audit across all its lines; a repeat raises
        // mas.msg.2106.
        String sql = " select 1  from mas_cont_au_lpn where \n" +
                " org_code=:org_code and audit_code =:audit_code and cont_code =:cont_code";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code", "cont_code"});
        Boolean b = masterDaoHelper.hasData(sql, t);
        if (b) {
            String msg = messageHelper.getAsFormat("mas.msg.2106", new Object[]{params.getString("cont_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-效验数据初始化
     */
    private void checkContAuDitInit(DataRow params) {
        // org_code, cont_code and audit_code are required and params.row is created when missing.
        checkHelper.checkDataRow(params, new String[]{"org_code", "cont_code", "audit_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /******************************save***********************************/

    /**
     * 盘点单行afterData数据执行保存-回写lpn_reg表
     */
    private void saveContAuDitLpnReg(DataRow params) {
        // Marks the LPN registration used when setMasLpnRegRow prepared an update.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mas_lpn_reg_up")) {
            DataRow masContRegUp = row.getObject("mas_lpn_reg_up", DataRow.class);
            //更新mas_lpn_reg表为已使用
            masterDaoHelper.updateTable("mas_lpn_reg", masContRegUp);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-回写au_dt表
     */
    private void saveContAuDitAuDt(DataRow params) {
        // Writes the cmp_qty update prepared by setMasContAuDtRow.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mas_cont_au_dt_up")) {
            DataRow masContAuDtUp = row.getObject("mas_cont_au_dt_up", DataRow.class);
            masterDaoHelper.updateTable("mas_cont_au_dt", masContAuDtUp);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-保存本表
     */
    private void saveContAuDitLpn(DataRow params) {
        // Inserts the LPN row prepared by setMasContAuLpnRow.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mas_cont_au_lpn_add")) {
            DataRow masContAuLpnAdd = row.getObject("mas_cont_au_lpn_add", DataRow.class);
            masterDaoHelper.insertTable("mas_cont_au_lpn", masContAuLpnAdd);
        }
    }

    /************************private********************/

    /**
     * 获取盘点容器型号
     */
    private void getContStockIdNotDatas(DataRow params) {

        // Loads the pending lines of the audit into params.dts. flag turns on store filtering only
        // when the user has at least one valid store power row in the org; a user with none sees
        // every pending line.
        boolean flag = false;

        //校验仓库 将用户没有权限的过滤掉
        params.setInt("ref_obj_type", 1);
        // These keys are written into params itself for the bind, which is why callers pass a
        // scratch row.
        params.setString("is_valid", "y");
        //获取当前用户
        params.setString("user_code", requestHelper.getUser().getUserCode());
        String queryStorePowerSql = "select 1 from bs_store_power \n" +
                "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                "and org_code=:org_code \n";
        if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
            flag = true;
            queryStorePowerSql = "select 1 from mas_cont_au_dt \n" +
                    "inner join bs_store_power on mas_cont_au_dt.org_code=bs_store_power.org_code\n" +
                    "and mas_cont_au_dt.store_code=bs_store_power.store_code\n" +
                    "where bs_store_power.ref_obj_code=:user_code\n" +
                    "and bs_store_power.ref_obj_type =:ref_obj_type\n" +
                    "and bs_store_power.is_valid=:is_valid \n" +
                    "and mas_cont_au_dt.audit_code =:audit_code  and mas_cont_au_dt.org_code=:org_code ";
            // A user with store powers must have power over at least one store used by the audit;
            // otherwise mas.msg.2103 names user and audit.
            if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                String userCode = params.getString("user_code");
                String auditCode = params.getString("audit_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.2103", new Object[]{userCode, auditCode}));
            }
        }

        DataRow t = new DataRowImpl();
        //根据仓库 将用户没有权限的过滤掉
        String powerSql = "";
        // The inner join keeps only lines in stores the user may use; lines with no store_code
        // drop out while the filter is on.
        if (flag) {
            powerSql = " inner join bs_store_power bs on a.org_code=bs.org_code and a.store_code=bs.store_code" +
                    " and bs.ref_obj_type = 1 and bs.ref_obj_code=:ref_obj_code " +
                    " and bs.is_valid= 'y' ";
            t.setObject("ref_obj_code", requestHelper.getUser().getUserCode());
        }

        // Pending means qty above cmp_qty on a valid model of the requested cont_mg_type, ordered
        // by seq; mas_qty is what is left, so qty 5 with cmp_qty 2 gives 3.
        String sql = "select a.cont_md_code, a.qty as sin_lb_qty, a.cmp_qty, a.qty - a.cmp_qty mas_qty, a.store_code,b.cont_md_name,b.cont_md_type \n" +
                "from mas_cont_au_dt a\n" +
                "inner join mas_cont_md b on a.org_code=b.org_code and a.cont_md_code=b.cont_md_code\n" +
                " " + powerSql + " where a.org_code=:org_code and a.audit_code=:audit_code \n" +
                "and b.cont_mg_type=:cont_mg_type \n" +
                " and a.qty>a.cmp_qty and b.is_valid='y' order by a.seq asc";

        t.addAll(params, new String[]{"org_code", "audit_code"});
        // Defaults to quantity-managed models (2) unless cont_mg_type is given.
        t.setObject("cont_mg_type", 2);
        if (params.existsAndNotEmpty("cont_mg_type")) {
            t.setObject("cont_mg_type", params.getInt("cont_mg_type"));
        }
        DataTable dts = masterDaoHelper.select(sql, t);

        params.setObject("dts", dts);
    }

    /**
     * 效验仓库
     */
    private void checkStorePower(DataRow params) {

        //校验仓库 将用户没有权限的过滤掉
        params.setInt("ref_obj_type", 1);
        params.setString("is_valid", "y");
        //获取当前用户
        params.setString("user_code", requestHelper.getUser().getUserCode());
        String queryStorePowerSql = "select 1 from bs_store_power \n" +
                "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                "and org_code=:org_code \n";
        if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
            queryStorePowerSql = "select 1 from mas_cont_au_dt \n" +
                    "inner join bs_store_power on mas_cont_au_dt.org_code=bs_store_power.org_code\n" +
                    "and mas_cont_au_dt.store_code=bs_store_power.store_code\n" +
                    "where bs_store_power.ref_obj_code=:user_code\n" +
                    "and bs_store_power.ref_obj_type =:ref_obj_type\n" +
                    "and bs_store_power.is_valid=:is_valid \n" +
                    "and mas_cont_au_dt.audit_code =:audit_code  and mas_cont_au_dt.org_code=:org_code ";
            if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                String userCode = params.getString("user_code");
                String auditCode = params.getString("audit_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.2103", new Object[]{userCode, auditCode}));
            }
        }
    }

    /**
     * 盘点容器型号-数据初始化
     */
    private void checkContStockIdNotDatasInit(DataRow params) {
        // org_code and audit_code are required and params.row is created before the pending lines
        // are loaded.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);

        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * getStoreloc
     */
    private void checkContStorelocDataNot(DataRow params) {
        // is_storeloc_skip skips this check once and is removed so the next call checks again.
        if (params.existsAndNotEmpty("is_storeloc_skip")) {
            params.remove("is_storeloc_skip");
            return;
        }
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }

        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        // The store comes from the first dts row; with no store there is nothing to check the
        // location against.
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_storeloc");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("storeloc_code", params.getObject("storeloc_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        long checkType = 1033L;
        // is_check 'y' switches the lookup from check type 1033 to 1.
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("storeloc_hd", stockHd);
    }

    /**
     * getStore
     */
    private void checkContStockDataNot(DataRow params) {
        // Store is taken from the first dts row; without dts or store nothing is checked.
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_store");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        in.setLong("check_type", 1L);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("store_hd", stockHd);
    }

    /**
     * 盘点容器型号边界效验
     */
    private void checkContStockContMdNot(DataRow params) {
        // The model comes from the first dts row; with is_check 'y' the line is looked up with
        // check type 1 and the pending test is skipped.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));

        long checkType = 12801L;
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);

        DataRow masContAuDtHd = checkHelper.checkData(in);
        if (!f) {
            BigDecimal qty = masContAuDtHd.getNumeric("qty");
            BigDecimal cmpQty = masContAuDtHd.getNumeric("cmp_qty");
            // A fully counted line is refused: qty 5 with cmp_qty 5 raises mas.msg.2105.
            if (NumberUtils.lessEqual(qty, cmpQty)) {
                String msg = messageHelper.getAsFormat("mas.msg.2105", new Object[]{params.getString("audit_code"), scanData.getString("cont_md_code")});
                throw new BusinessException(msg);
            }
        }
        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);

        DataRow masContMdHd = checkHelper.checkData(in);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);

    }

    /**
     * 校验盘点单头
     */
    private void checkContStockAuDitNot(DataRow params) {
        if (params.notExistsOrIsEmpty("audit_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        // is_check 'y' swaps check type 7201 for 1; the accepted audit_stat list stays 2.
        long checkType = 7201L;
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);
        in.setObject("_stat_values_in_audit_stat", Collections.singletonList(2));
        DataRow masContAuHd = checkHelper.checkData(in);
        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_hd", masContAuHd);
    }

    /**
     * 库存盘点确认前 单据效验数据初始化逻辑
     */
    private void checkContStockAuNotInit(DataRow params) {
        // Requires org_code and audit_code and creates params.row when absent.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);

        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /******************扫描skip commom***************/

    private void checkSkipData(DataRow params) {
        // Moves params.dts to the pending line after the current one; it fails with mas.msg.2113
        // when nothing is pending.
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        if (params.existsAndNotEmpty("cont_mg_type")) {
            t.setObject("cont_mg_type", params.getObject("cont_mg_type"));
        }

        DataRow dataRow = queryContStockIdNotDatas(t);
        DataTable dts = dataRow.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2113", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }

        // With one pending line that line is current whatever was scanned.
        if (dts.size() == 1) {
            params.setObject("dts", dts);
            return;
        }

        DataTable currentDts = params.getObject("dts", DataTable.class);

        DataTable dtsTemps = new DataTable();
        int i = 0;

        // flag stays true when the current model is not found, which tells "not found" apart from
        // "found at index 0".
        boolean flag = true;
        for (int idx = 0; idx < dts.getRows().size(); idx++) {
            if (dts.get(idx).getString("cont_md_code").equals(currentDts.get(0).getString("cont_md_code"))) {
                i = idx;
                flag = false;
                break;
            }
        }
        // A current model that is no longer pending restarts at the first pending line.
        if (i == 0 && flag) {
            DataTable temps = new DataTable();
            temps.add((DataRowImpl) dts.get(0));
            params.setObject("dts", temps);
            return;
        }

        // Wraps round: pending A, B, C with current C gives A, current A gives B.
        if (i == dts.size() - 1) {
            dtsTemps.add((DataRowImpl) dts.get(0));
        } else {
            dtsTemps.add((DataRowImpl) dts.get(i + 1));
        }
        params.setObject("dts", dtsTemps);
    }

    private void checkScanDtsSkipInit(DataRow params) {
        // Requires org_code, audit_code and dts and creates params.row when absent.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkDataRow(params, new String[]{"dts"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /******************saveNot***************/

    /**
     * 盘点单行afterData数据执行保存-回写au_dt表
     */
    private void saveContAuDitAuDtNot(DataRow params) {
        // Writes the cmp_qty update prepared by setMasContAuDtRowNot.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mas_cont_au_dt_up")) {
            DataRow masContAuDtUp = row.getObject("mas_cont_au_dt_up", DataRow.class);
            masterDaoHelper.updateTable("mas_cont_au_dt", masContAuDtUp);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-保存本表
     */
    private void saveContAuDitLpnNot(DataRow params) {
        // Inserts the LPN row prepared by setMasContAuLpnRowNot.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mas_cont_au_lpn_add")) {
            DataRow masContAuLpnAdd = row.getObject("mas_cont_au_lpn_add", DataRow.class);
            masterDaoHelper.insertTable("mas_cont_au_lpn", masContAuLpnAdd);
        }
    }


    /**
     * 盘点单行afterData数据执行保存-效验数据初始化
     */
    private void checkContAuDitNotInit(DataRow params) {
        // With params.row present, qty must lie between 1 and what is left on the audit line in
        // row.mas_cont_au_dt_hd: qty 10 and cmp_qty 7 allow 1 to 3. Without a row the upper bound
        // is INT64_MAX.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        if (params.existsAndNotEmpty("row")) {
            DataRow row = params.getObject("row", DataRow.class);
            DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
            checkHelper.checkNumberDataRow(params, "qty", 2048L, BigDecimal.ONE, NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));

        } else {
            checkHelper.checkNumberDataRow(params, "qty", 2048L, BigDecimal.ONE, DbConstants.INT64_MAX_VALUE);
        }
    }

    /**
     * 盘点单行afterData数据执行保存-回写au_dt表
     */
    private void setMasContAuDtRowNot(DataRow params) {
        // Raises cmp_qty by the counted qty: 7 plus 3 writes 10.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", masContAuDtHd.getObject("org_code"));
        up.setObject("old_audit_code", masContAuDtHd.getObject("audit_code"));
        up.setObject("old_seq", masContAuDtHd.getObject("seq"));
        up.setObject("old_cmp_qty", masContAuDtHd.getObject("cmp_qty"));
        up.setObject("cmp_qty", NumberUtils.add(masContAuDtHd.getNumeric("cmp_qty"), params.getNumeric("qty")));
        row.setObject("mas_cont_au_dt_up", up);
    }

    private void setMasContAuLpnRowNot(DataRow params) {
        // Same sub_seq rule as setMasContAuLpnRow, but model and store come from the first dts row
        // and cont_qty is the entered qty.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable cDts = params.getObject("dts", DataTable.class);
        DataRow t = cDts.get(0);
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);

        DataRow add = new DataRowImpl();
        add.addAll(masContAuDtHd, new String[]{"org_code", "audit_code", "seq"});

        String sql = "select sub_seq  \n" +
                "from mas_cont_au_lpn\n" +
                "where org_code =:org_code and audit_code =:audit_code and seq =:seq \n" +
                "order by sub_seq desc ";

        DataTable dts = masterDaoHelper.select(sql, add);
        long subSeq = 1L;
        if (dts.isNotEmpty()) {
            subSeq = dts.get(0).getLong("sub_seq") + 1L;
        }

        add.setLong("sub_seq", subSeq);
        add.setObject("cont_md_code", t.getObject("cont_md_code"));
        //不需要指定序列号
        add.setNull("cont_code");
        add.setObject("store_code", t.getObject("store_code"));
        if (params.existsAndNotEmpty("storeloc_code")) {
            add.setObject("storeloc_code", params.getObject("storeloc_code"));
        }
        add.setObject("cont_qty", params.getObject("qty"));
        // is_store_cfm是否成功发起了库存更新请求
        add.setObject("is_store_cfm", "n");
        row.setObject("mas_cont_au_lpn_add", add);
    }


    /**
     * 查询盘点单行和容器型号主数据
     */
    private void getContStockContMdDt(DataRow params) {
        // Looks up the audit line and the model for the first dts row with check type 1 and stores
        // both in params.row; returns without audit_code or dts.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow masContAuDtHd = checkHelper.checkData(in);

        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow masContMdHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);
    }

    /**
     * getStoreloc
     */
    private void checkContScraplocData(DataRow params) {
        // Needs storeloc_code and a store on the first dts row; the storage location found with
        // check type 1033 goes to row.storeloc_hd.
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_storeloc");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("storeloc_code", params.getObject("storeloc_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        in.setLong("check_type", 1033L);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("storeloc_hd", stockHd);
    }

    /**
     * getStore
     */
    private void checkContScrapData(DataRow params) {
        // Store of the first dts row is looked up with check type 1 and stored in row.store_hd.
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_store");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        in.setLong("check_type", 1L);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("store_hd", stockHd);
    }

    /**
     * 盘点容器型号边界效验
     */
    private void checkContScrapContMd(DataRow params) {
        // Audit line with check type 7681 and model with check type 1 for the first dts row;
        // unlike checkContStockContMd there is no pending-quantity test here.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));

        long checkType = 7681L;
        in.setLong("check_type", checkType);
        DataRow masContAuDtHd = checkHelper.checkData(in);

        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);

        DataRow masContMdHd = checkHelper.checkData(in);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);

    }

    /**
     * 校验盘点单头
     */
    private void checkContScrapAuDit(DataRow params) {
        // Audit header must pass check type 26145 with audit_stat 2 accepted.
        if (params.notExistsOrIsEmpty("audit_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        long checkType = 26145L;
        in.setLong("check_type", checkType);
        in.setObject("_stat_values_in_audit_stat", Collections.singletonList(2));
        DataRow masContAuHd = checkHelper.checkData(in);
        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_hd", masContAuHd);
    }

    private void checkContScrapAuLpn(DataRow params) {
        // All LPN rows of the audit, newest sub_seq first. The save takes seq from the audit line
        // whose cmp_qty it raises and uses the top row's sub_seq plus 1. A top row with sub_seq 5
        // gives sub_seq 6, or 1 when the audit has none.
        String sql = " select seq,sub_seq  \n" +
                " from mas_cont_au_lpn \n" +
                " where org_code =:org_code and audit_code =:audit_code order by sub_seq desc";
        // Stored for saveScrapIdMasContAuLpn, which reads the first row.
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        DataTable dts = masterDaoHelper.select(sql, t);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_lpn_dts", dts);
    }

    private void checkContScrapBsTrx(DataRow params) {
        // A scrap scan writes one queue and one transaction row, so a new trx_code with trx_seq 1
        // is enough.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow t = new DataRowImpl();
        t.setString("org_code", params.getString("org_code"));
        t.setString("dn_rule_code", "BS_TRX_CODE");

        String aTrxCode = bsService.createCode(t);
        row.setObject("trx_code", aTrxCode);
        row.setObject("trx_seq", 1);
    }

    private void checkContScrapDtInfo(DataRow params) {
        // Needs row.cont_info from checkContScrapDataInfo. The audit lines for the container's
        // model are stored in row.dt_infos before the checks, and the first one is the line the
        // save updates.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        DataRow t = DataRowImpl.create();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        t.setObject("cont_md_code", contInfo.getObject("cont_md_code"));

        String sql = "select store_code,(qty - cmp_qty)uncmp_qty,seq,cmp_qty from mas_cont_au_dt where org_code = :org_code and audit_code = :audit_code and cont_md_code =:cont_md_code ";
        DataTable dtInfos = masterDaoHelper.select(sql, t);

        row.setObject("dt_infos", dtInfos);

        // The model is not on the audit: mas.msg.2118.
        if (dtInfos.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2118", new Object[]{contInfo.getString("cont_md_code"), params.getString("audit_code")});
            throw new BusinessException(msg);
        }
        DataRow dtInfo = dtInfos.get(0);
        // The container must sit in the same store as the audit line.
        if (!contInfo.getString("store_code").equals(dtInfo.getString("store_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.2119",
                    new Object[]{contInfo.getString("cont_md_code"), contInfo.getString("store_code"),
                    params.getString("audit_code"), dtInfo.getString("store_code")});
            throw new BusinessException(msg);
        }

        // A line with nothing uncounted is refused: qty 4 and cmp_qty 4 give 0 and raise
        // mas.msg.0826.
        if (NumberUtils.equal(dtInfo.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            String msg = messageHelper.getAsFormat("mas.msg.0826", new Object[]{contInfo.getString("cont_md_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 校验仓库
     */
    private void checkContScrapStorePower(DataRow params) {
        // Store power is checked for the container's own store, only when it has one.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        if (contInfo.existsAndNotEmpty("store_code")) {
            checkStorePower(params.getString("org_code"), contInfo.getString("store_code"));
        }
    }

    private void checkContScrapContMdInfo(DataRow params) {
        // The container's model must pass checkData with check type 9, the same check
        // doSingleEnterStore applies.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", contInfo.getObject("cont_md_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);

        row.setObject("cont_info", contInfo);
    }

    private void checkContScrapDataInfo(DataRow params) {
        // cont_info already in the row is reused, so setOldDts and this chain do not look the
        // container up twice.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("cont_info")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_code", params.getObject("cont_code"));
        // The container record found with check type 1545 becomes row.cont_info for the later
        // checks and saves.
        in.setLong("check_type", 1545L);
        DataRow contInfo = checkHelper.checkData(in);

        row.setObject("cont_info", contInfo);
    }

    private void checkContScrapAuDataInit(DataRow params) {
        // org_code, audit_code and cont_code are required; params.row is created when missing.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code", "cont_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void saveScrapIdMasContTrans(DataRow params) {
        // Transaction MAS0016 with io_type 2 and quantity 1 for the container; it refers back only
        // to the audit code, not to a line seq.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);


        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", params.getObject("org_code"));
        insertRow.setObject("trx_code", row.getString("trx_code"));
        insertRow.setObject("trx_seq", row.getObject("trx_seq"));
        insertRow.setObject("trx_type", "MAS0016");
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());

        insertRow.setObject("cont_md_code", contInfo.getObject("cont_md_code"));
        insertRow.setObject("cont_code", contInfo.getObject("cont_code"));
        insertRow.setObject("io_type", 2);
        insertRow.setObject("store_code", contInfo.getObject("store_code"));
        insertRow.setObject("qty", BigDecimal.ONE);
        insertRow.setObject("src_trx_code", params.getObject("audit_code"));

        masterDaoHelper.insertTable("mas_cont_trans", insertRow);
    }

    private void saveScrapIdBsQueue(DataRow params) {

        // Queue row MAS0016 with quantity 1, the scanned cont_code as lpn, io_type 1 and
        // opt_src_type 516.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        DataRow add = DataRowImpl.create();
        add.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("trx_code", row.getString("trx_code"));
        add.setObject("trx_seq", row.getObject("trx_seq"));
        add.setObject("trx_type", "MAS0016");
        add.setObject("trx_date", masterDaoHelper.getServerDateTime());
        add.setObject("trx_by", requestHelper.getUser().getUserCode());

        add.setObject("quantity", BigDecimal.ONE);
        add.setObject("mtrl_code", contInfo.getObject("cont_md_code"));
        add.setObject("lpn", params.getObject("cont_code"));
        add.setObject("store_code", contInfo.getObject("store_code"));

        add.setObject("io_type", 1);
        add.setObject("o_inf_type", 1);
        add.setObject("ref_trx_code", params.getObject("audit_code"));
        add.setObject("opt_src_type", 516);
        add.setObject("trx_post", "n");
        add.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", add);

    }

    private void saveScrapIdMasContAu(DataRow params) {
        // Closes the audit header when every line has nothing uncounted: remaining 0 and 0 gives i
        // 2 equal to the size and closes, remaining 0 and 1 does not.
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select cont_md_code,(qty - cmp_qty)uncmp_qty\n" +
                " from mas_cont_au_dt\n" +
                " where org_code = :org_code and audit_code = :audit_code";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        DataTable dts = masterDaoHelper.select(sql, t);
        if (dts.isEmpty()) {
            return;
        }
        int i = 0;
        for (DataRowImpl b : dts.getRows()) {
            if (NumberUtils.lessEqual(b.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
                i += 1;
            }
        }
        if (i == dts.size()) {

            // The header read by checkContScrapAuDit supplies the old status and close_by for the
            // update.
            DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);

            t.clear();
            t.setObject("old_org_code", params.getObject("org_code"));
            t.setObject("old_audit_code", params.getObject("audit_code"));
            t.setObject("old_audit_stat", masContAuHd.getObject("audit_stat"));
            t.setObject("audit_stat", 3);
            t.setObject("old_close_by", masContAuHd.getObject("close_by"));
            t.setObject("close_by", requestHelper.getUser().getUserCode());
            t.setObject("close_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("mas_cont_au", t);
            // The header change is written twice: as an IMS log holding the update row, and as an
            // EVT_MAS0016 document log.
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", t);
            logParams.setString("doc_code", params.getString("audit_code"));
            masterDaoHelper.insertImsLog(logParams);
            //插入日志表
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_MAS0016");
            bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("doc_code", params.getString("audit_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            DataRow masContAu = bsLogDto.add("mas_cont_au");
            masContAu.setObject("audit_stat", t.getObject("audit_stat"));
            masContAu.setObject("old_audit_stat", t.getObject("old_audit_stat"));
            // close_by is logged only when it changed; close_date only when it differs from the
            // stored one.
            if (t.existsAndNotEmpty("close_by")
                    && !t.getObject("close_by").equals(t.getObject("old_close_by"))) {
                masContAu.setObject("close_by", t.getObject("close_by"));
                masContAu.setObject("old_close_by", t.getObject("old_close_by"));
            }

            if (t.existsAndNotEmpty("close_date")
                    && !t.getObject("close_date").equals(masContAuHd.getObject("close_date"))) {
                masContAu.setObject("close_date", t.getObject("close_date"));
                masContAu.setObject("old_close_date", masContAuHd.getObject("close_date"));
            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    private void saveScrapIdMasContAuDt(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataTable dtInfos = row.getObject("dt_infos", DataTable.class);
        DataRow dataRow = dtInfos.get(0);

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_audit_code", params.getObject("audit_code"));
        up.setObject("old_seq", dataRow.getObject("seq"));
        up.setObject("old_cmp_qty", dataRow.getObject("cmp_qty"));
        up.setObject("cmp_qty", NumberUtils.add(dataRow.getNumeric("cmp_qty"), BigDecimal.ONE));
        masterDaoHelper.updateTable("mas_cont_au_dt", up);

    }

    private void saveScrapIdMasContAuLpn(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);

        DataTable dts = row.getObject("mas_cont_au_lpn_dts", DataTable.class);
        // seq comes from the line whose cmp_qty is raised, sub_seq from the audit-wide LPN rows
        // loaded by checkContScrapAuLpn.
        long seq = row.getObject("dt_infos", DataTable.class).get(0).getLong("seq");
        long subSeq = 1L;
        if (dts.isNotEmpty()) {
            subSeq = dts.get(0).getLong("sub_seq") + 1L;
        }
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        DataRow add = new DataRowImpl();
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("audit_code", params.getObject("audit_code"));
        add.setObject("cont_md_code", contInfo.getObject("cont_md_code"));
        add.setObject("cont_code", contInfo.getObject("cont_code"));
        // Storage location is taken from the container record; is_store_cfm is not set here,
        // unlike scan rows built by setMasContAuLpnRow.
        add.setObject("storeloc_code", contInfo.getObject("storeloc_code"));
        add.setObject("cont_qty", BigDecimal.ONE);
        add.setObject("seq", seq);
        add.setObject("sub_seq", subSeq);
        masterDaoHelper.insertTable("mas_cont_au_lpn", add);
    }

    private void saveScrapIdMasCont(DataRow params) {
        // Sets the container to cont_stat 1 with scrap_time, using the cont_stat read into
        // cont_info as the old value.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow contInfo = row.getObject("cont_info", DataRow.class);

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", contInfo.getObject("org_code"));
        up.setObject("old_cont_code", contInfo.getObject("cont_code"));
        up.setObject("old_cont_stat", contInfo.getObject("cont_stat"));
        up.setObject("cont_stat", 1);
        up.setObject("scrap_time", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("mas_cont", up);
    }



    /**
     * 下次扫描初始化逻辑
     */
    private void checkNextScanInit(DataRow params) {
        // The next-scan check also needs cont_code; params.row is created when missing.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code", "cont_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkNextScanForecastDataInit(DataRow params) {
        // Requires org_code and audit_code and creates params.row when absent.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 校验 cont_list 首行的容器型号与仓库
     */
    private void checkContScrapContList(DataRow params) {
        // params.row is read before the guard, so it must exist even when cont_list is missing.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("cont_list")) {
            return;
        }

        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);

        DataRow t = new DataRowImpl();
        t.setObject("model_code", "mas_cont_md");
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("cont_md_code", dataRow.getObject("cont_md_code"));
        t.setLong("check_type", 1L);
        // The first cont_list row's model is stored in row.cont_list_md_hd; its store is checked
        // only when present.
        DataRow masContMdHd = checkHelper.checkData(t);
        row.setObject("cont_list_md_hd", masContMdHd);

        if (dataRow.existsAndNotEmpty("store_code")) {
            t.clear();
            t.setObject("model_code", "bs_store");
            t.setObject("org_code", params.getObject("org_code"));
            t.setObject("store_code", dataRow.getObject("store_code"));
            t.setLong("check_type", 1L);
            DataRow stockHd = checkHelper.checkData(t);
            row.setObject("cont_list_store_hd", stockHd);
        }

    }

    private void checkContScraplocDataIdNot(DataRow params) {
        // Storage location against the first dts row's store; is_check 'y' uses check type 1
        // instead of 1033.
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);

        DataRow scanData = dts.get(0);
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_storeloc");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("storeloc_code", params.getObject("storeloc_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        long checkType = 1033L;
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("storeloc_hd", stockHd);
    }

    /**
     * 校验仓库
     */
    private void checkContScrapDataIdNot(DataRow params) {
        // Store of the first dts row with check type 1, stored in row.store_hd.
        if (params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);

        DataRow scanData = dts.get(0);
        if (scanData.notExistsOrIsEmpty("store_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_store");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("store_code", scanData.getObject("store_code"));
        long checkType = 1L;
        in.setLong("check_type", checkType);
        DataRow stockHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("store_hd", stockHd);
    }

    /**
     * 盘点容器型号边界效验
     */
    private void checkContScrapContMdIdNot(DataRow params) {
        // Audit line with check type 13825, or 1 when is_check is 'y', then the model, both stored
        // in params.row.
        if (params.notExistsOrIsEmpty("audit_code") || params.notExistsOrIsEmpty("dts")) {
            return;
        }
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow scanData = dts.get(0);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au_dt_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));

        long checkType = 13825L;
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);
        DataRow masContAuDtHd = checkHelper.checkData(in);

        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", scanData.getObject("cont_md_code"));
        in.setLong("check_type", 1L);

        DataRow masContMdHd = checkHelper.checkData(in);

        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_dt_hd", masContAuDtHd);
        row.setObject("mas_cont_md_hd", masContMdHd);

    }

    /**
     * 校验盘点单头
     */
    private void checkContScrapAuDitIdNot(DataRow params) {
        // Audit header with check type 29729, or 1 when is_check is 'y', audit_stat 2 accepted.
        if (params.notExistsOrIsEmpty("audit_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        long checkType = 29729L;
        boolean f = params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"));
        if (f) {
            checkType = 1L;
        }
        in.setLong("check_type", checkType);
        in.setObject("_stat_values_in_audit_stat", Collections.singletonList(2));
        DataRow masContAuHd = checkHelper.checkData(in);
        // 数据放到业务自定义变量中，以供后续执行时使用
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_hd", masContAuHd);
    }

    private void checkContLists(DataRow params) {

        // Lists quantity stock available for counting: records with cont_stat 0 and cont_qty above
        // 0, of models with cont_mg_type 2, in the store of a line of this audit that still has
        // something uncounted. cont_storeloc_code matches either the record's storage location or
        // its model code.
        String sql = "select s.store_code,s.num_stock_id,s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type,\n" +
                "d.qty-d.cmp_qty uncmp_qty ,d.cmp_qty,d.qty \n" +
                "from mas_cont_num_stock s \n" +
                "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n" +
                "join mas_cont_au_dt d on d.cont_md_code =s.cont_md_code and d.org_code =s.org_code \n" +
                "where  s.org_code =:org_code\n" +
                "and d.audit_code =:audit_code and (d.qty-d.cmp_qty)>0\n" +
                "and s.store_code =d.store_code\n" +
                "and (s.storeloc_code =:cont_storeloc_code  or s.cont_md_code=:cont_storeloc_code)\n" +
                "and m.cont_mg_type=2\n" +
                "and s.cont_qty >0 and s.cont_stat=0";
        //查询参数
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code", "cont_storeloc_code"});

        DataTable contList = masterDaoHelper.select(sql, t);
        // No stock found: the message depends on what checkContMdInfo decided the input was, 'y' a
        // storage location, 'n' a model, else a general message with the raw input.
        if (contList.isEmpty()) {
            if (params.existsAndNotEmpty("is_cont_storeloc_code")
                    && "y".equals(params.getString("is_cont_storeloc_code"))) {
                t.setObject("storeloc_code", params.getObject("cont_storeloc_code"));
                String msg = messageHelper.getAsFormat("mas.msg.2029", new Object[]{checkHelper.getColumnNameAndValue(t, "storeloc_code")});
                throw new BusinessException(msg);
            } else if (params.existsAndNotEmpty("is_cont_storeloc_code")
                    && "n".equals(params.getString("is_cont_storeloc_code"))) {
                t.setObject("cont_md_code", params.getObject("cont_storeloc_code"));
                String msg = messageHelper.getAsFormat("mas.msg.2029", new Object[]{checkHelper.getColumnNameAndValue(t, "cont_md_code")});
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("mas.msg.2123", new Object[]{params.getString("cont_storeloc_code")});
                throw new BusinessException(msg);
            }
        }
        // The list replaces params.cont_list; checkContQtyInit and the quantity saves use its
        // first row.
        params.setObject("cont_list", contList);
    }

    /**
     * Interprets cont_storeloc_code for the first dts row: first as a storage location of that
     * row's store, then as a container model; store power is checked only when the row has a
     * store.
     */
    private void checkContMdInfo(DataRow params) {
        DataTable dts = params.getObject("dts", DataTable.class);
        DataRow dataRow = dts.get(0);
        String storeCode = "";
        if (dataRow.existsAndNotEmpty("store_code")) {
            storeCode = dataRow.getString("store_code");
            checkStorePower(params.getString("org_code"), storeCode);
        }
        String contStorelocCode = params.getString("cont_storeloc_code");
        //如果在存储地中找到，则有数据，反之
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_storeloc");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("store_code", storeCode);
        in.setObject("storeloc_code", contStorelocCode);
        in.setLong("check_type", 0L);
        DataRow temp1 = checkHelper.checkData(in);
        //标记一下输入的是否为存储地
        params.setObject("is_cont_storeloc_code", "n");
        if (null != temp1) {
            // A storage location that exists must be valid.
            BusinessAssertion.isTrue("y".equals(temp1.getString("is_valid")), checkHelper.getColumnNotEnableMsg(temp1, new String[]{"org_code", "store_code", "storeloc_code"}));
            params.setObject("is_cont_storeloc_code", "y");
            return;
        }
        //如果在容器型号中找到，需对比容器型号是否为存储地，并且是否为有效
        //盘点的容器编码必需要为存储地或容器型号
        in.clear();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", contStorelocCode);
        in.setLong("check_type", 0L);
        DataRow temp2 = checkHelper.checkData(in);
        // Neither a storage location nor a model: mas.msg.0788 with the input and org.
        if (null == temp2) {
            String msg = messageHelper.getAsFormat("mas.msg.0788", new Object[]{contStorelocCode, params.getString("org_code")});
            throw new BusinessException(msg);
        }
        BusinessAssertion.isTrue("y".equals(temp2.getString("is_valid")), checkHelper.getColumnNotEnableMsg(temp2, new String[]{"org_code", "cont_md_code"}));
        // A model must be valid and not per-container (cont_mg_type 1), since quantity stock is
        // counted here.
        BusinessAssertion.isTrue((1 != temp2.getInt("cont_mg_type")),
                checkHelper.getColumnStatNotOptMsg(temp2, "cont_md_code", "cont_mg_type"));
    }

    private void checkContListInit(DataRow params) {
        // With is_skip_dts 'y', params.dts is reloaded with the pending lines and narrowed to the
        // line whose model equals cont_storeloc_code; with no match the full pending list stays.
        // The reload runs on params itself, so the store power keys are written into it.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"cont_storeloc_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dts"}, 3L);
        if (params.existsAndNotEmpty("is_skip_dts")
                && "y".equals(params.getString("is_skip_dts"))) {
            DataTable dtsTemp = new DataTable();
            queryContStockIdNotDatas(params);
            DataTable dts = params.getObject("dts", DataTable.class);
            String contMdCode = params.getString("cont_storeloc_code");
            List<DataRowImpl> list = dts.stream().filter(b -> contMdCode.equals(b.getString("cont_md_code"))).collect(Collectors.toList());
            if (!list.isEmpty()) {
                dtsTemp.add(list.get(0));
                params.setObject("dts", dtsTemp);
            }
        }
    }

    private void checkContScrapIdNotBsTrx(DataRow params) {
        // One new trx_code per quantity scrap count, with trx_seq 1.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow t = new DataRowImpl();
        t.setString("org_code", params.getString("org_code"));
        t.setString("dn_rule_code", "BS_TRX_CODE");

        String aTrxCode = bsService.createCode(t);
        row.setObject("trx_code", aTrxCode);
        row.setObject("trx_seq", 1);
    }

    private void checkContQtyNumStock(DataRow params) {
        // Finds the cont_stat 1 quantity record for the first cont_list row's model where store
        // and storage location match or are null; null here makes the save insert a new one.
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);
        //查询当前容器量
        String sql = "select cont_qty,num_stock_id  from mas_cont_num_stock\n" +
                "where org_code =:org_code  and (store_code =:store_code or store_code is null) \n" +
                "and (storeloc_code =:storeloc_code or storeloc_code is null)" +
                "and cont_md_code =:cont_md_code \n" +
                "and cont_stat =1";

        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getString("org_code"));
        t.setObject("store_code", dataRow.getString("store_code"));
        t.setObject("storeloc_code", dataRow.getString("storeloc_code"));
        t.setObject("cont_md_code", dataRow.getString("cont_md_code"));
        DataRow numStock = masterDaoHelper.selectOne(sql, t);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("num_stock_hd", numStock);
    }

    private void checkContScrapDtIdNotInfo(DataRow params) {
        // Loads the audit lines for the first cont_list row's model into row.dt_infos and fails
        // with mas.msg.2118 when there are none; the remaining quantity is already bounded by
        // checkContQtyInit.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);


        DataRow t = DataRowImpl.create();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        t.setObject("cont_md_code", dataRow.getObject("cont_md_code"));

        String sql = "select store_code,(qty - cmp_qty)uncmp_qty,seq,cmp_qty from mas_cont_au_dt where org_code = :org_code and audit_code = :audit_code and cont_md_code =:cont_md_code ";
        DataTable  dtInfos = masterDaoHelper.select(sql, t);

        row.setObject("dt_infos", dtInfos);

        if (dtInfos.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2118", new Object[]{dataRow.getString("cont_md_code"), params.getString("audit_code")});
            throw new BusinessException(msg);
        }
    }

    private void checkContScrapIdNotAuLpn(DataRow params) {
        // Same query as checkContScrapAuLpn: audit-wide LPN rows newest sub_seq first, used by
        // saveScrapIdNotMasContAuLpn.
        String sql = " select seq,sub_seq  \n" +
                " from mas_cont_au_lpn \n" +
                " where org_code =:org_code  and audit_code =:audit_code order by sub_seq desc";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        DataTable dts = masterDaoHelper.select(sql, t);

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mas_cont_au_lpn_dts", dts);
    }


    /**
     * 效验初始化
     */
    private void checkContQtyInit(DataRow params) {
        // Requires org_code, audit_code, cont_storeloc_code, dts and cont_list; the first
        // cont_list row must carry cont_qty and uncmp_qty from checkContLists.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"cont_storeloc_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dts"}, 3L);

        checkHelper.checkParams(params, new String[]{"cont_list"}, 3L);
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);
        BigDecimal contQty = dataRow.getNumeric("cont_qty");
        BigDecimal uncmpQty = dataRow.getNumeric("uncmp_qty");
        // qty must lie between 1 and the smaller of the stock cont_qty and what is still uncounted.
        // Stock 3 with uncmp_qty 4 allows 1 to 3.
        checkHelper.checkNumberDataRow(params, "qty", 2048L, BigDecimal.ONE, NumberUtils.less(contQty, uncmpQty) ? contQty : uncmpQty);
    }

    /***********************save Not*************************/

    private void saveScrapIdNotMcnStock(DataRow params) {

        // Moves qty out of the cont_stat 0 record: stock 5 and qty 2 leave 3, stock 3 and qty 3
        // reach 0 and the record is deleted.
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);

        BigDecimal contQty = dataRow.getNumeric("cont_qty");
        BigDecimal qty = params.getNumeric("qty");

        if (NumberUtils.lessEqual(NumberUtils.subtract(contQty, qty), BigDecimal.ZERO)) {
            DataRow d = new DataRowImpl();
            d.setString("old_num_stock_id", dataRow.getString("num_stock_id"));
            masterDaoHelper.deleteTable("mas_cont_num_stock", d);
        } else {
            DataRow u = new DataRowImpl();
            u.setString("old_num_stock_id", dataRow.getString("num_stock_id"));
            u.setObject("old_cont_qty", contQty);
            u.setObject("cont_qty", NumberUtils.subtract(contQty, qty));
            masterDaoHelper.updateTable("mas_cont_num_stock", u);
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow numStockHd = row.getObject("num_stock_hd", DataRow.class);
        //插入一条
        if (numStockHd == null) {
            DataRow add = new DataRowImpl();
            add.setObject("org_code", params.getString("org_code"));
            add.setObject("num_stock_id", uuidHelper.next());
            add.setObject("store_code", dataRow.getString("store_code"));
            add.setObject("storeloc_code", dataRow.getString("storeloc_code"));
            add.setObject("cont_md_code", dataRow.getString("cont_md_code"));
            add.setObject("cont_qty", params.getObject("qty"));
            add.setObject("cont_stat", 1);

            masterDaoHelper.insertTable("mas_cont_num_stock", add);
        } else {
            // Otherwise qty is added to it: 4 plus 2 writes 6.
            DataRow up = new DataRowImpl();
            up.setObject("old_num_stock_id", numStockHd.getObject("num_stock_id"));
            up.setObject("old_cont_qty", numStockHd.getObject("cont_qty"));
            up.setObject("cont_qty", NumberUtils.add(numStockHd.getNumeric("cont_qty"), params.getNumeric("qty")));
            masterDaoHelper.updateTable("mas_cont_num_stock", up);
        }
    }

    private void saveScrapIdNotMasContTrans(DataRow params) {

        // Transaction MAS0016, io_type 2, with the counted qty and no container code.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable contInfo = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contInfo.get(0);

        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", params.getObject("org_code"));
        insertRow.setObject("trx_code", row.getString("trx_code"));
        insertRow.setObject("trx_seq", row.getObject("trx_seq"));
        insertRow.setObject("trx_type", "MAS0016");
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());

        insertRow.setObject("cont_md_code", dataRow.getObject("cont_md_code"));
        insertRow.setObject("io_type", 2);
        insertRow.setObject("store_code", dataRow.getObject("store_code"));
        insertRow.setObject("qty", params.getObject("qty"));
        insertRow.setObject("src_trx_code", params.getObject("audit_code"));

        masterDaoHelper.insertTable("mas_cont_trans", insertRow);
    }

    private void saveScrapIdNotBsQueue(DataRow params) {

        // Queue row MAS0016 with the counted qty; unlike saveScrapIdBsQueue no lpn and no io_type
        // are set.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow contInfo = contList.get(0);

        DataRow add = DataRowImpl.create();
        add.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("trx_code", row.getString("trx_code"));
        add.setObject("trx_seq", row.getObject("trx_seq"));
        add.setObject("trx_type", "MAS0016");
        add.setObject("trx_date", masterDaoHelper.getServerDateTime());
        add.setObject("trx_by", requestHelper.getUser().getUserCode());

        add.setObject("quantity", params.getNumeric("qty"));
        add.setObject("mtrl_code", contInfo.getObject("cont_md_code"));
        add.setObject("store_code", contInfo.getObject("store_code"));

        add.setObject("o_inf_type", 1);
        add.setObject("ref_trx_code", params.getObject("audit_code"));
        add.setObject("opt_src_type", 516);
        add.setObject("trx_post", "n");
        add.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", add);

    }

    private void saveScrapIdNotMasContAu(DataRow params) {
        // Same closing rule as saveScrapIdMasContAu: the header goes to audit_stat 3 only when no
        // line has anything left uncounted.
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select cont_md_code,(qty - cmp_qty)uncmp_qty\n" +
                " from mas_cont_au_dt\n" +
                " where org_code = :org_code and audit_code = :audit_code";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "audit_code"});
        DataTable dts = masterDaoHelper.select(sql, t);
        if (dts.isEmpty()) {
            return;
        }
        int i = 0;
        for (DataRowImpl b : dts.getRows()) {
            if (NumberUtils.lessEqual(b.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
                i = i + 1;
            }
        }
        if (i == dts.size()) {

            DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);

            t.clear();
            t.setObject("old_org_code", params.getObject("org_code"));
            t.setObject("old_audit_code", params.getObject("audit_code"));
            t.setObject("old_audit_stat", masContAuHd.getObject("audit_stat"));
            t.setObject("audit_stat", 3);
            t.setObject("old_close_by", masContAuHd.getObject("close_by"));
            t.setObject("close_by", requestHelper.getUser().getUserCode());
            t.setObject("close_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("mas_cont_au", t);
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", t);
            logParams.setString("doc_code", params.getString("audit_code"));
            masterDaoHelper.insertImsLog(logParams);
            //插入日志表
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_MAS0016");
            bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("doc_code", params.getString("audit_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            DataRow masContAu = bsLogDto.add("mas_cont_au");
            masContAu.setObject("audit_stat", t.getObject("audit_stat"));
            masContAu.setObject("old_audit_stat", t.getObject("old_audit_stat"));
            if (t.existsAndNotEmpty("close_by")
                    && !t.getObject("close_by").equals(t.getObject("old_close_by"))) {
                masContAu.setObject("close_by", t.getObject("close_by"));
                masContAu.setObject("old_close_by", t.getObject("old_close_by"));
            }

            if (t.existsAndNotEmpty("close_date")
                    && !t.getObject("close_date").equals(masContAuHd.getObject("close_date"))) {
                masContAu.setObject("close_date", t.getObject("close_date"));
                masContAu.setObject("old_close_date", masContAuHd.getObject("close_date"));
            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    private void saveScrapIdNotMasContAuDt(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataTable dtInfos = row.getObject("dt_infos", DataTable.class);
        DataRow dataRow = dtInfos.get(0);

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_audit_code", params.getObject("audit_code"));
        up.setObject("old_seq", dataRow.getObject("seq"));
        up.setObject("old_cmp_qty", dataRow.getObject("cmp_qty"));
        up.setObject("cmp_qty", NumberUtils.add(dataRow.getNumeric("cmp_qty"), params.getNumeric("qty")));
        masterDaoHelper.updateTable("mas_cont_au_dt", up);
    }

    private void saveScrapIdNotMasContAuLpn(DataRow params) {

        // Builds the LPN row of a quantity scrap count from the first cont_list row and the
        // counted qty.
        DataRow row = params.getObject("row", DataRow.class);

        DataTable dts = row.getObject("mas_cont_au_lpn_dts", DataTable.class);

        DataTable contList = params.getObject("cont_list", DataTable.class);

        DataRow dataRow = contList.get(0);
        long seq = row.getObject("dt_infos", DataTable.class).get(0).getLong("seq");
        long subSeq = 1L;
        if (dts.isNotEmpty()) {
            subSeq = dts.get(0).getLong("sub_seq") + 1L;
        }

        DataRow add = new DataRowImpl();
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("audit_code", params.getObject("audit_code"));
        add.setObject("cont_md_code", dataRow.getObject("cont_md_code"));
        // Quantity counts carry no container code. seq is the audit line whose cmp_qty is raised;
        // sub_seq follows the newest LPN row of the audit.
        add.setNull("cont_code");
        add.setObject("storeloc_code", dataRow.getObject("storeloc_code"));
        add.setObject("cont_qty", params.getNumeric("qty"));
        add.setObject("seq", seq);
        add.setObject("sub_seq", subSeq);
        masterDaoHelper.insertTable("mas_cont_au_lpn", add);
    }

    private void checkScrapScanNextDataInit(DataRow params) {
        // Requires org_code, audit_code, cont_storeloc_code, dts and cont_list; it does not create
        // params.row.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"cont_storeloc_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dts"}, 3L);
        checkHelper.checkParams(params, new String[]{"cont_list"}, 3L);
    }

    public void checkCacheScrapDatas(DataRow params) {
        // Fails with mas.msg.2101 when the audit has nothing pending and mas.msg.2102 when the
        // first dts model is not pending.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dts"}, 3L);

        DataTable dts = params.getObject("dts", DataTable.class);

        DataRow t = new DataRowImpl();

        t.setInt("cont_mg_type", 2);
        if (params.existsAndNotEmpty("cont_mg_type")) {
            t.setObject("cont_mg_type", params.getObject("cont_mg_type"));
        }
        t.addAll(params, new String[]{"org_code", "audit_code"});

        // t has no is_cache key, so getCache defaults it to 'n' and the pending list is queried
        // afresh, then cached.
        queryContStockIdNotDatas(t);

        DataTable dtsTemp = t.getObject("dts", DataTable.class);

        if (dtsTemp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2101", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }

        DataRow dataRow = dts.get(0);
        List<DataRowImpl> list = dtsTemp.stream().filter(b -> b.getString("cont_md_code").equals(dataRow.getString("cont_md_code"))).collect(Collectors.toList());

        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2102", new Object[]{params.getString("audit_code"), dataRow.getString("cont_md_code")});
            throw new BusinessException(msg);
        }

    }

    /**
     * 效验扫描单据是否存在此容器型号
     */
    public void checkCacheStoreDatas(DataRow params) {
        // Quantity-type (2) check: mas.msg.2101 when nothing is pending, mas.msg.2136 when the
        // first dts model is not among the pending lines.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);

        checkHelper.checkParams(params, new String[]{"dts"}, 3L);

        DataTable dts = params.getObject("dts", DataTable.class);

        DataRow t = new DataRowImpl();

        t.setInt("cont_mg_type", 2);

        t.addAll(params, new String[]{"org_code", "audit_code"});

        queryContStockIdNotDatas(t);

        DataTable dtsTemp = t.getObject("dts", DataTable.class);

        if (dtsTemp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2101", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }

        DataRow dataRow = dts.get(0);
        List<DataRowImpl> list = dtsTemp.stream().filter(b -> b.getString("cont_md_code").equals(dataRow.getString("cont_md_code"))).collect(Collectors.toList());

        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2136", new Object[]{params.getString("audit_code"), dataRow.getString("cont_md_code")});
            throw new BusinessException(msg);
        }

    }

    /**
     * 设置扫描非唯一容器 dts
     */
    public void setOldDts(DataRow params) {
        // Finds the model being scanned, from cont_md_code or from the container record, and when
        // params.dts does not contain it, points params.dts at that model's pending per-container
        // line if one exists; otherwise params.dts is left as it was.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }

        DataRow row = params.getObject("row", DataRow.class);
        DataTable paramsDts = params.getObject("dts", DataTable.class);

        DataRow t = new DataRowImpl();
        //容器 or 容器型号
        if (!params.existsAndNotEmpty("cont_code") && !row.existsAndNotEmpty("cont_info")) {
            t.setObject("cont_md_code", params.getString("cont_md_code"));
        } else {
            // With a container code, or cont_info already in the row, the model is taken from the
            // container record.
            checkContScrapDataInfo(params);
            DataRow contInfo = row.getObject("cont_info", DataRow.class);
            t.setObject("cont_md_code", contInfo.getString("cont_md_code"));
        }

        // Whichever source was used, a model code must result.
        checkHelper.checkDataRow(t, new String[]{"cont_md_code"}, 3L);

        List<DataRowImpl> list = paramsDts.stream().filter(b -> b.getString("cont_md_code").equals(t.getString("cont_md_code"))).collect(Collectors.toList());

        //判断 有没有
        if (list.isEmpty()) {
            // Looks among per-container (cont_mg_type 1) pending lines for the scanned model.
            DataRow d = new DataRowImpl();
            d.setInt("cont_mg_type", 1);
            d.addAll(params, new String[]{"org_code", "audit_code"});
            queryContStockIdNotDatas(d);

            DataTable dts = d.getObject("dts", DataTable.class);

            if (dts.isEmpty()) {
                return;
            }
            //是否有要扫的容器
            List<DataRowImpl> list1 = dts.stream().filter(b -> b.getString("cont_md_code").equals(t.getString("cont_md_code"))).collect(Collectors.toList());

            if (list1.isEmpty()) {
                return;
            } else {
                DataTable newDts = new DataTable();
                newDts.add(list1.get(0));
                params.setObject("dts", newDts);
            }
        }
    }

    public void getContMdSuccesMsg(DataRow params) {
        // Puts into params.msg the text shown after a scan: mas.msg.2145 when the audit header is
        // at audit_stat 3, otherwise mas.msg.2146 for cont_mg_type 1 and mas.msg.2144 for 2. Any
        // other type gives an empty message; cont_mg_type must be present when the audit is not
        // closed.
        checkHelper.checkDataRow(params, new String[]{"org_code", "audit_code"}, 3L);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_au");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("audit_code", params.getObject("audit_code"));
        in.setLong("check_type", 1L);

        DataRow masContAuHd = checkHelper.checkData(in);

        String msg = "";
        if (3 == masContAuHd.getInt("audit_stat")) {
            msg = messageHelper.getAsFormat("mas.msg.2145", new Object[]{params.getString("audit_code")});
        } else {
            if (1 == params.getInt("cont_mg_type")) {
                msg = messageHelper.getAsFormat("mas.msg.2146", new Object[]{params.getString("audit_code")});
            }
            if (2 == params.getInt("cont_mg_type")) {
                msg = messageHelper.getAsFormat("mas.msg.2144", new Object[]{params.getString("audit_code")});
            }
        }
        params.setString("msg", msg);
    }

    public void isDtsExist(DataRow params) {
        // is_dts_exist stays 'y', also when nothing is pending; it becomes 'n' only when pending
        // quantity-type lines exist and none has the model of the first params.dts row.
        params.setObject("is_dts_exist", "y");

        checkNextScanForecastDataInit(params);

        DataRow t = new DataRowImpl();
        t.setInt("cont_mg_type", 2);
        t.addAll(params, new String[]{"org_code", "audit_code"});
        queryContStockIdNotDatas(t);
        DataTable dts = t.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        DataTable oldDts = params.getObject("dts", DataTable.class);
        DataRow dataRow = oldDts.get(0);
        String contMdCode = dataRow.getString("cont_md_code");

        List<DataRowImpl> list = dts.stream().filter(b -> b.getString("cont_md_code").equals(contMdCode)).collect(Collectors.toList());
        if (list.isEmpty()) {
            params.setObject("is_dts_exist", "n");
        }
    }

}
