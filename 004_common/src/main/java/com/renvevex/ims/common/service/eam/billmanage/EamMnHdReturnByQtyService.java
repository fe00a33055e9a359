/*
 * Books spare parts back into stock against a maintenance material document, one detail line and
 * one stock record at a time. A caller passes one params row through the steps. It first lists the
 * document's open lines and gets a store and location suggestion, then lists matching stock,
 * validates the scanned part and proposes a quantity. Next it narrows the line table to the
 * selected part and checks the entered quantity, and finally calls saveScrapByQty. The steps share
 * state through params keys: eam_mn_md_dt_table, ds_nid_stock, qty, smd_code and store_code. Every
 * step reads only the first row of each table.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EamMnHdReturnByQtyService extends BaseService {

    /**
     * Params key under which the document's detail lines travel between steps; each step after the
     * listing expects the chosen line at index 0.
     */
    public static final String EAM_MN_MD_DT_TABLE = "eam_mn_md_dt_table";

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * Returns the next sub_seq for one detail line (org, document, seq) in eam_mn_id_dt, so each
     * booking gets its own sub-number under that line.
     */
    private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("eam_mn_code", eamMnCode);
        dtParam.setObject("org_code", orgCode);
        dtParam.setObject("seq", seq);
        // MAX over no rows yields null and null+1 stays null, so the CASE falls back to 1.
        // Existing sub_seqs 1 and 2 give 3, and no rows give 1.
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from \n" +
                "eam_mn_id_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and eam_mn_code = :eam_mn_code and seq = :seq";
        DataRow row3 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row3.getObject("sub_seq");
    }

    /**
     * 查询维修用料单明细-查询
     *
     * @param: dataRow
     * org_code
     * eam_mn_code 单据号
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow queryMnMdDtReturnByQty(DataRow dataRow) {
        // Requires org_code and eam_mn_code; params is passed straight to the query, so these
        // names must match its bind variables.
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "eam_mn_code"}, 3L);
        // Only lines with open audited quantity (audit_uncmp_qty > 0) whose spare master has
        // smd_mg_type 1 are listed. saveScrapByQty reruns this query to decide whether everything
        // is done.
        String sql = " select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code,a.po_code,a.po_seq,a.src_store_code, a.audit_qty,a.audit_cmp_qty,a.audit_uncmp_qty,b.smd_name eam_model_name,b.smd_type  \n"
                +
                "from eam_mn_md_dt a\n" +
                "    inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code\n" +
                "  where a.org_code=:org_code\n" +
                "    and a.eam_mn_code =:eam_mn_code\n" +
                "    and a.audit_uncmp_qty>0\n" +
                "    and b.smd_mg_type=1\n" +
                "order by a.eam_model_code\n ";
        DataTable dateTable = masterDaoHelper.select(sql, dataRow);
        DataRow result = DataRowImpl.create();
        // The result is wrapped under EAM_MN_MD_DT_TABLE so callers can put it back into params
        // for the later steps.
        result.setObject(EAM_MN_MD_DT_TABLE, dateTable);
        return result;
    }

    /**
     * 根据维修用料单填入信息并计算推荐信息-查询
     *
     * @param: params
     * @return: void
     */
    public void getRecommendInfoScrapByQty(DataRow params) {
        // Suggests a location for the first line of the table. The caller must have already
        // narrowed the table to the line of interest.
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        // An empty table is rejected with common.not.data.operator rather than an index error.
        BusinessAssertion.isFalse(mnMdDtTable.isEmpty(), messageHelper.get("common.not.data.operator"));
        DataRow row = mnMdDtTable.get(0);
        // getRecommendInfoBySelRow reads its line from sel_row. The key is removed afterwards so
        // it does not leak into later steps that share params.
        params.setObject("sel_row", row);
        getRecommendInfoBySelRow(params);
        params.remove("sel_row");
    }

    /**
     * Writes recommend_info_bool (y/n) and, when stock exists, recommend_info as "store /
     * location" onto the selected line row. Because the row belongs to the params table, callers
     * see the result in place.
     */
    public void getRecommendInfoBySelRow(DataRow params) {
        DataRow row = params.getObject("sel_row", DataRow.class);
        // Looks only in the store given in params. It only considers stock records with status 0,
        // 3 or 6 and a positive quantity. The descending sort puts status 6 records ahead of 3,
        // and 3 ahead of 0.
        String sql = "select a.store_code,a.storeloc_code \n" +
                "  from bs_spare_nid_stock a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.smd_code=:smd_code\n" +
                "    and a.store_code=:store_code\n" +
                "    and a.spare_stat in(0,3,6)  \n" +
                "    and a.spare_qty>0\n" +
                "  order by a.spare_stat desc\n";
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", params.getString("org_code"));
        // The line's eam_model_code is the spare code (smd_code) in stock tables;
        // queryMnMdDtReturnByQty joins the same pair.
        sqlParam.setString("smd_code", row.getString("eam_model_code"));
        sqlParam.setString("store_code", params.getString("store_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, sqlParam);
        // No usable stock in this store sets the flag to n and leaves recommend_info untouched.
        if (dataRow == null) {
            row.setString("recommend_info_bool", "n");
        } else {
            row.setString("recommend_info_bool", "y");
            row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
        }
    }

    /**
     * 查询备件库存-查询
     *
     * @param: dataRow
     * org_code
     * eam_mn_code 单据号
     * store_code 仓库编码
     * smd_code
     * storeloc_code 库位编码
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow querySpareNidStockReturnByQty(DataRow params) {
        // store_code is required here as well as the document keys, because stock is always listed
        // per store.
        checkHelper.checkDataRow(params, new String[]{"org_code", "eam_mn_code", "store_code"}, 3L);
        // The EXISTS clause keeps only spare codes that still have an open line on this document.
        // Stock of parts already fully returned never appears.
        String sql = "select " +
                "a.global_id," +
                "a.nid_stock_id," +
                "a.org_code," +
                "a.smd_code," +
                "a.store_code," +
                "a.storeloc_code," +
                "a.spare_stat," +
                "a.spare_qty," +
                "a.remark," +
                "a.created_by," +
                "a.created_date," +
                "a.updated_by," +
                "a.updated_date," +
                "md.smd_name," +
                "s.store_name " +
                "  from bs_spare_nid_stock a " +
                " left join bs_spare_md md on a.smd_code=md.smd_code and a.org_code=md.org_code " +
                " left join bs_store s on s.org_code=a.org_code and s.store_code=a.store_code" +
                " where a.org_code=:org_code   \n" +
                "and a.store_code=:store_code \n" +
                "and a.spare_stat in(0,3,6)   \n" +
                "and a.spare_qty>0\n" +
                "  and exists(select 1 from eam_mn_md_dt x where a.org_code=x.org_code \n" +
                "  and a.smd_code=x.eam_model_code and x.audit_uncmp_qty>0 and x.eam_mn_code=:eam_mn_code )\n";
        // A location narrows by storeloc_code and otherwise the list narrows by smd_code, so one
        // of the two must be in params. With a location given, every open part stocked there is
        // listed.
        if (params.existsAndNotEmpty("storeloc_code")) {
            sql += " and a.storeloc_code=:storeloc_code ";
        } else {
            sql += " and a.smd_code=:smd_code ";
        }
        DataTable dsNidStock = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject("ds_nid_stock", dsNidStock);
        return result;
    }

    /**
     * 校验可入原备件数据
     *
     * @param: params
     * org_code 组织编码
     * eam_mn_code 单据号
     * smd_code
     * store_code 仓库编码
     * @return: void
     */
    public void checkSmdCodeScrapByQty(DataRow params) {
        // Validates the scanned spare for this document. The org, document, spare and store fields
        // are all required before anything is queried.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L,
                String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("model_code", "bs_spare_md");
        mdParam.setString("smd_code", smdCode);
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 2059L);
        // The spare master is checked via checkHelper.checkData; the header check below uses the
        // same mechanism with the eam_mn_hd model.
        checkHelper.checkData(mdParam);
        DataRow mnHdParam = DataRowImpl.create();
        mnHdParam.setString("model_code", "eam_mn_hd");
        mnHdParam.setString("eam_mn_code", eamMnCode);
        mnHdParam.setString("org_code", orgCode);
        mnHdParam.setLong("check_type", 513L);
        checkHelper.checkData(mnHdParam);
        DataRow mnMdDtParam = DataRowImpl.create();
        mnMdDtParam.setString("eam_mn_code", eamMnCode);
        mnMdDtParam.setString("org_code", orgCode);
        mnMdDtParam.setString("eam_model_code", smdCode);
        String sql = "select audit_uncmp_qty from eam_mn_md_dt where eam_mn_code = :eam_mn_code and org_code = :org_code and eam_model_code = :eam_model_code ";

        DataRow mnMdDtDb = masterDaoHelper.selectOne(sql, mnMdDtParam);
        // The document must have a line for this spare, otherwise eam.msg.0155 names the spare and
        // document.
        BusinessAssertion.isNotNull(mnMdDtDb,
                messageHelper.getAsFormat("eam.msg.0155", smdCode, eamMnCode));
        // A matched line that is already fully returned (open quantity 0) is rejected with
        // eam.msg.0503.
        boolean unCmpQtyBool = NumberUtils.greater(mnMdDtDb.getNumeric("audit_uncmp_qty"),
                BigDecimal.ZERO);
        BusinessAssertion.isTrue(unCmpQtyBool,
                messageHelper.getAsFormat("eam.msg.0503",
                        messageHelper.get("column.eam_mn_code"), eamMnCode, smdCode));
        // Reuses the stock listing with the same params, so a storeloc_code in params filters by
        // location instead of by this spare. The request fails with eam.msg.0168 when nothing is
        // returned.
        DataRow dsNidStockRet = querySpareNidStockReturnByQty(params);
        DataTable dsNidStock = dsNidStockRet.getObject("ds_nid_stock", DataTable.class);
        BusinessAssertion.isFalse(dsNidStock.isEmpty(),
                messageHelper.getAsFormat("eam.msg.0168"));
    }

    /**
     * 根据选择的备件获取数量
     *
     * @param: params
     * @return: void
     */
    public void getSelSpareNidStock(DataRow params) {
        // Proposes an entered quantity from the first selected stock record and the first line,
        // and copies the stock's smd_code into params.
        DataTable table = params.getObject("ds_nid_stock", DataTable.class);
        BusinessAssertion.isFalse(table.isEmpty(), messageHelper.get("common.not.data.operator"));
        DataRow row = table.get(0);
        BigDecimal spareQty = row.getNumeric("spare_qty");
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        DataRow dtRow = mnMdDtTable.get(0);
        BigDecimal auditUnCmpQty = dtRow.getNumeric("audit_uncmp_qty");
        // Takes the smaller of open and stocked quantity; a tie keeps the open quantity. Open 5
        // with stock 3 gives 3, and open 2 with stock 3 gives 2.
        BigDecimal inQty = auditUnCmpQty.compareTo(spareQty) <= 0 ? auditUnCmpQty : spareQty;
        params.setObject("qty", inQty);
        params.setObject("smd_code", row.getObject("smd_code"));
    }

    /**
     * 重置选中的待入单据明细
     *
     * @param: params
     * @return: void
     */
    public void resetSelMnDtTableScrapByQty(DataRow params) {
        // Re-queries the document's open lines and keeps only the one matching the selected stock
        // record's spare, then recomputes the suggestion for it.
        DataTable spareNidStockTable = params.getObject("ds_nid_stock", DataTable.class);
        BusinessAssertion.isFalse(spareNidStockTable.isEmpty(),
                messageHelper.get("common.not.data.operator"));
        DataRow spareNidStockRow = spareNidStockTable.get(0);
        String smdCode = spareNidStockRow.getString("smd_code");
        // params must still carry org_code and eam_mn_code, because the line listing binds them
        // directly.
        DataRow mnMdDtParams = queryMnMdDtReturnByQty(params);
        DataTable mnMdDtTable = mnMdDtParams.getObject(
                EAM_MN_MD_DT_TABLE, DataTable.class);
        // The first open line whose eam_model_code equals the stock's smd_code is taken. The
        // listing sorts by model code, so among equal codes database order decides.
        DataRowImpl dtRow = mnMdDtTable.stream()
                .filter(row -> StringUtils.equals(row.getString("eam_model_code"), smdCode))
                .findFirst().orElse(null);
        DataTable newMnMdDtTable = new DataTable();
        newMnMdDtTable.add(dtRow);
        // Replaces the shared line table with a one-row table, which is what the later steps read
        // at index 0.
        params.setObject(EAM_MN_MD_DT_TABLE, newMnMdDtTable);
        getRecommendInfoScrapByQty(params);
    }

    /**
     * 校验输入数量
     * qty 输入数量
     * ds_nid_stock 选中的备件库存
     * eam_mn_md_dt_table 选中的用料明细
     *
     * @param: params
     * @return: void
     */
    public void checkInputQtyScrapByQty(DataRow params) {
        // qty must be numeric and lie between zero and DbConstants.INT_MAX_VALUE under
        // checkHelper's rules before it is compared with anything.
        checkHelper.checkNumberDataRow(params, "qty", 65536L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE);
        BigDecimal inQty = params.getNumeric("qty");
        DataTable table = params.getObject("ds_nid_stock", DataTable.class);
        DataRow row = table.get(0);
        // The stock record is reloaded and its spare_qty written back onto the selected row. The
        // comparison below and updateBsSpareNidStock then use the stored quantity, not the value
        // shown on screen.
        DataRow nidStock = checkHelper.checkData("bs_spare_nid_stock", row, 1L);
        row.setObject("spare_qty", nidStock.getNumeric("spare_qty"));
        BigDecimal spareQty = row.getNumeric("spare_qty");
        // Entering more than the stock holds fails with eam.msg.0504. An equal amount is allowed
        // and later clears the location.
        BusinessAssertion.isFalse(NumberUtils.greater(inQty, spareQty), messageHelper.getAsFormat("eam.msg.0504", inQty, spareQty));
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        DataRow dtRow = mnMdDtTable.get(0);
        BigDecimal auditUnCmpQty = dtRow.getNumeric("audit_uncmp_qty");
        // Entering more than the line's open quantity fails with eam.msg.0505. With open 4, 4
        // passes and 5 fails.
        BusinessAssertion.isFalse(inQty.compareTo(auditUnCmpQty) > 0,
                messageHelper.getAsFormat("eam.msg.0505", inQty,
                        dtRow.getString("eam_model_code"), auditUnCmpQty));
        // Runs the apply check hook on a copy of params with audit type 8. Whatever the hook
        // returns in outParams is merged back into params.
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            // eam_audit_type
            eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 8);
            params.addAll(outParams);
        });

        String orgCode = row.getString("org_code");
        String storeCode = row.getString("store_code");
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("store_code", storeCode);
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // Lastly the current user must have rights on the stock record's store, taken from the
        // reloaded row's org_code and store_code.
        bsService.bsCheckUserStorePower(paramsPower);
    }


    //    保存业务
    @MasterTransactional
    public void saveScrapByQty(DataRow params) {
        // org_code and qty are required up front; the helper methods re-read the same keys from
        // params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L,
                BigDecimal.class);

        DataRow extParam = DataRowImpl.create();
        // One server timestamp is kept in extParam and shared by the queue row, the transaction
        // row and the header close. The id_dt row fetches its own scan_date.
        Date now = masterDaoHelper.getServerDateTime();
        extParam.setDate("now", now);

        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // A new transaction code from the BS_TRX_CODE rule is shared by the eam_smd_trans and
        // bs_queue rows of this save.
        String aTrxCode = bsService.createCode(codeParams);
        extParam.setString("trx_code", aTrxCode);
        // The booking row is inserted under the first line of the params table with the full
        // entered quantity, before any line quantities change.
        insertEamMnIdDtScrapByQty(params);
        // Reloads the open lines for the spare in params.smd_code, ordered by seq, so the
        // lowest-numbered open line comes first.
        String sql = "select global_id, org_code, eam_mn_code, seq, eam_model_code, audit_qty, audit_cmp_qty, \n" +
                "audit_uncmp_qty, src_store_code, to_store_code, po_code, po_seq, remark, created_by, created_date, updated_by, updated_date\n"
                +
                "from eam_mn_md_dt \n" +
                "where org_code=:org_code and eam_mn_code=:eam_mn_code and eam_model_code=:smd_code and audit_uncmp_qty>0\n"
                +
                "order by seq";
        DataTable table = masterDaoHelper.select(sql, params);
        // No open line left for this spare fails with eam.msg.0503.
        BusinessAssertion.isTrue(table.isNotEmpty(),
                messageHelper.getAsFormat("eam.msg.0503",
                        messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"),
                        params.getString("smd_code")));
        BigDecimal afpQty = BigDecimal.ZERO;
        // Only the first open line is consumed. Its open quantity covers qty, or it is used up and
        // the remainder is kept. Open 5 with qty 3 books 3 and leaves 0. Open 2 with qty 3 books 2
        // and leaves 1, which raises eam.msg.0506.
        for (DataRow dsMd : table.getRows()) {
            if (NumberUtils.greaterEqual(dsMd.getNumeric("audit_uncmp_qty"), inQty)) {
                afpQty = inQty;
                inQty = BigDecimal.ZERO;
            } else {
                afpQty = dsMd.getNumeric("audit_uncmp_qty");
                inQty = NumberUtils.subtract(inQty, afpQty);
            }
            // The line update and the queue row are written before the remainder check below.
            updateEamMnMdDt(dsMd, afpQty);
            insertBsQueue(params, extParam, dsMd);
            if (!NumberUtils.lessEqual(inQty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0506", params.getString("smd_code")));
            }
            break;
        }
        // The header is closed only if no line of the document remains open. Stock, the part
        // transaction and the save hook follow, and the hook output is merged into params.
        updateEamMnHd(params, extParam);
        updateBsSpareNidStock(params);
        insertEamSmdTrans(params, extParam);
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 8);
            params.addAll(outParams);
        });
        /**
         * 数据业务处理完毕后重查一遍维修用料单明细列表是否为空
         */
        DataTable dataTable = queryMnMdDtReturnByQty(params)
                .getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        // 本次操作是否已经处理完所有的用料明细
        if (dataTable.isEmpty()) {
            // Tells the caller that the document has no open lines left to return.
            params.setString("all_done", "y");
        }
    }

    //    插入作业件历史业务数据
    private void insertEamSmdTrans(DataRow params, DataRow extParam) {
        // Writes one eam_smd_trans row of type EAM0035 and io_type 2 for the full entered
        // quantity. It is linked back to the document and the line's seq.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L,
                String.class);
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L,
                BigDecimal.class);
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String smdCode = eamMnMdDtRow.getString("eam_model_code");
        // A non-empty smd_code in params overrides the line's model code as the recorded spare.
        if (params.existsAndNotEmpty("smd_code")) {
            smdCode = params.getString("smd_code");
        }
        String trxType = "EAM0035";
        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", trxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", trxType);
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject("smd_code", smdCode);
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", params.getString("store_code"));
        transDataRow.setObject("qty", inQty);
        transDataRow.setObject("src_trx_code", eamMnCode);
        transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
    }

    //插入报出队列
    private void insertBsQueue(DataRow params, DataRow extParam, DataRow dsMd) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L,
                String.class);
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L,
                BigDecimal.class);
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String smdCode = eamMnMdDtRow.getString("eam_model_code");
        if (params.existsAndNotEmpty("smd_code")) {
            smdCode = params.getString("smd_code");
        }
        // A queue row is written only when the line's smd_type is among the values of org
        // parameter bsp171; otherwise nothing happens.
        boolean containsDmdType = bsOrgPrmService.getList(orgCode, "bsp171", false)
                .contains(String.valueOf(eamMnMdDtRow.getInt("smd_type")));
        if (containsDmdType) {
            // 增加报出队列
            String trxType = "EAM0035";
            DataRow insertRow = DataRowImpl.create();
            // queue_inc is taken from the database sequence of the same name, one value per queued
            // row.
            insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("trx_code", trxCode);
            insertRow.setObject("trx_seq", 1);
            insertRow.setObject("trx_date", now);
            insertRow.setObject("trx_by", userCode);
            insertRow.setObject("trx_type", trxType);
            insertRow.setObject("mtrl_code", smdCode);
            insertRow.setObject("store_code", params.getString("store_code"));
            // The quantity is the full entered qty from params, not the part booked against this
            // line.
            insertRow.setObject("quantity", inQty);
            insertRow.setObject("ref_trx_code", eamMnCode);
            insertRow.setObject("sup_code", params.getString("sup_code"));
            insertRow.setObject("sup_code", params.getString("sup_code"));
            // The line's po_code and po_seq are carried into the queue row, with po_seq stored as
            // third_rwn.
            insertRow.setObject("po_code", dsMd.getString("po_code"));
            insertRow.setObject("third_rwn", dsMd.getString("po_seq"));
            insertRow.setObject("o_inf_type", 1);
            insertRow.setObject("ref_trx_seq", 0);
            insertRow.setObject("merge_qty", BigDecimal.ZERO);
            insertRow.setObject("trx_post", "n");
            insertRow.setObject("post_num", BigDecimal.ZERO);
            insertRow.setObject("is_del", "n");
            insertRow.setObject("opt_src_type", 111);
            masterDaoHelper.insertTable("bs_queue", insertRow);
        }

    }

    //    更新维修单
    private void updateEamMnHd(DataRow params, DataRow extParam) {
        // Closes the document header when the updated lines leave nothing open, and logs the
        // change.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L,
                String.class);
        String userCode = requestHelper.getUser().getUserCode();
        Date now = extParam.getDate("now");
        DataRow param = DataRowImpl.create();
        param.setObject("eam_mn_code", eamMnCode);
        param.setObject("org_code", orgCode);
        // hasData is true while any line of the document still has audit_uncmp_qty > 0; only false
        // leads to closing.
        String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
        Boolean flog = masterDaoHelper.hasData(sql, param);

        if (!flog) {
            // 关闭维修用料单
            DataRow eamMnHdParam = DataRowImpl.create();
            eamMnHdParam.setString("org_code", orgCode);
            eamMnHdParam.setString("eam_mn_code", eamMnCode);
            // The header must exist; its current status and closing user are read so they can go
            // into the old_ entries.
            DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", eamMnHdParam, 3L); // 查询组织编码和维修用料单
            DataRow dataRow = DataRowImpl.create();
            // Status 3 is set together with the closing user and the shared timestamp; the old_
            // entries carry the prior values and the key columns.
            dataRow.setObject("eam_mn_stat", 3);
            dataRow.setObject("close_user", userCode);
            dataRow.setObject("close_date", now);
            dataRow.setObject("old_eam_mn_stat", eamMnHdDb.getObject("eam_mn_stat"));
            dataRow.setObject("old_close_user", eamMnHdDb.getObject("close_user"));
            dataRow.setObject("old_org_code", orgCode);
            dataRow.setObject("old_eam_mn_code", eamMnCode);
            masterDaoHelper.updateTable("eam_mn_hd", dataRow);
            insertLog(params, dataRow, new String[]{"eam_mn_code"});
        }

    }

    //    更新维修用料单明细
    private void updateEamMnMdDt(DataRow dsMd, BigDecimal afpQty) {
        // Moves afpQty from open to completed on one line; the two columns always change by the
        // same amount.
        BigDecimal auditCmpQty = dsMd.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dsMd.getNumeric("audit_uncmp_qty");
        DataRow dataRow = DataRowImpl.create();
        // Completed 1 and open 4 with afpQty 3 become completed 4 and open 1.
        dataRow.setObject("audit_cmp_qty", auditCmpQty.add(afpQty));
        dataRow.setObject("audit_uncmp_qty", auditUncmpQty.subtract(afpQty));
        // The old_ entries hold the values read by saveScrapByQty and the line's key columns (org,
        // document, seq).
        dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
        dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);
        dataRow.setObject("old_org_code", dsMd.getObject("org_code"));
        dataRow.setObject("old_eam_mn_code", dsMd.getObject("eam_mn_code"));
        dataRow.setObject("old_seq", dsMd.getObject("seq"));
        masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
    }

    //    插入维修入库业务明细
    private void insertEamMnIdDtScrapByQty(DataRow params) {
        // Records the returned quantity as one eam_mn_id_dt row under the first line of the params
        // table.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L,
                String.class);
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L,
                BigDecimal.class);
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE,
                DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        // sub_seq is computed per line seq, so repeated returns against the same line count 1, 2,
        // 3 and so on.
        Object autoSubSeq = autoSubSeq(orgCode, eamMnCode,
                eamMnMdDtRow.getObject("seq"));
        DataRow idDtParam = DataRowImpl.create();
        idDtParam.setObject("org_code", orgCode);
        idDtParam.setObject("eam_mn_code", eamMnCode);
        idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
        idDtParam.setObject("sub_seq", autoSubSeq);
        idDtParam.setObject("ref_code", "-");
        idDtParam.setObject("eam_model_code", eamMnMdDtRow.getObject("eam_model_code"));
        idDtParam.setObject("qty", inQty);
        idDtParam.setObject("src_store_code", params.getObject("store_code"));
        // The row is marked as scanned with the current server time, with a placeholder ref_code
        // of "-".
        idDtParam.setObject("is_scan", "y");
        idDtParam.setObject("scan_date", masterDaoHelper.getServerDateTime());
        idDtParam.setObject("devid_rs", 1);
        masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
    }

    //    更新现有量
    private void updateBsSpareNidStock(DataRow params) {
        // Deducts the entered quantity from the selected stock record and logs the change under
        // its smd_code.
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L,
                BigDecimal.class);
        DataTable dsNidStockTable = params.getObject("ds_nid_stock", DataTable.class);
        DataRow dsNidStockRow = dsNidStockTable.get(0);
        // This spare_qty comes from the ds_nid_stock row in params, the same field
        // checkInputQtyScrapByQty overwrites with the stored value.
        BigDecimal spareQty = dsNidStockRow.getNumeric("spare_qty");

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("spare_qty", NumberUtils.subtract(spareQty, inQty));
        // When the whole stock is returned the location is cleared too. Stock 4 with qty 4 becomes
        // 0 with no location; stock 4 with qty 1 becomes 3 and keeps its location.
        if (NumberUtils.equal(spareQty, inQty)) {
            updateRow.setObject("storeloc_code", null);
            updateRow.setObject("old_storeloc_code", dsNidStockRow.getObject("storeloc_code"));
        }
        updateRow.setObject("old_spare_qty", spareQty);
        updateRow.setObject("old_nid_stock_id", dsNidStockRow.getObject("nid_stock_id"));

        masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
        insertLog(dsNidStockRow, updateRow, new String[]{"smd_code"});
    }

    /**
     * Writes an "m" log entry whose data is the update row, keyed by the document code found in
     * the given columns of the source row.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String[] codeNames) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // The document code comes from CoreUtils.getColumnValue over codeNames: eam_mn_code for
        // headers and smd_code for stock.
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));
        masterDaoHelper.insertImsLog(logParams);
    }

}
