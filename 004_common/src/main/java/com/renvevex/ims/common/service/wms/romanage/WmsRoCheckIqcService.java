/*
 * Applies an incoming quality-inspection result to a receiving order and its store-confirmation
 * records. The public entry method loads the receiving header, copies its ro_type_code into the
 * request row and branches on first_qc. The "n" path updates or adds store-confirmation detail
 * rows per LPN, rewrites the header's good and bad quantities, splits rows marked qlty_stat 3 into
 * a new confirmation order and may auto-audit. Every other value takes the second path, which
 * spreads bad and total quantities over the receiving material lines and may close the receiving
 * header. Both paths rewrite qc_scfm_stat in the request's lpns rows before reading it.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoCheckIqcService extends BaseService {

    /**
     * Used only by autoSaveByAudit to read the confirmation-model strategy that decides whether
     * auditing runs.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Runs the check and then the split of rows marked qlty_stat 3 into a new confirmation order.
     */
    @Autowired
    private WmsStoreCfmHdService wmsStoreCfmHdService;
    /**
     * Runs the one-order audit check and save, for the order itself and for unconfirmed orders
     * split from it.
     */
    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;


    @MasterTransactional
    public void wmsAcceptIqcCheckResult(DataRow param) {
        String orgCode = param.getString("org_code");
        String roCode = param.getString("sd_trx_code");
        var checkParam = DataRowImpl.create();
        checkParam.setString("org_code", orgCode);
        checkParam.setString("ro_code",roCode);
        // Loads the receiving header keyed by org_code and ro_code, where ro_code comes from
        // sd_trx_code; both paths take ro_code and org_code from this row.
        var wmsHdRow = checkHelper.checkData("wms_ro_hd", checkParam, 1L);
        // param is later passed to getRoScfmModelStrategy, so copying ro_type_code here makes the
        // order type visible to that lookup.
        param.setString("ro_type_code",wmsHdRow.getString("ro_type_code"));

        var firstQc =param.getString("first_qc");
        // Only the exact lowercase "n" selects the receive-first path; a missing or null first_qc,
        // or any other value, goes to the check-first path.
        if("n".equals(firstQc)) {
            // 先收货再判退
            acceptIqcCheckResultByFirstRoAndThenCheck(param,wmsHdRow);
        } else {
            // 先判退再收货
            acceptIqcCheckResultByFirstCheckAndThenRo(param, wmsHdRow);
        }
    }

    /**
     * 先收货再判退-接受送检结果
     *
     * @param param 参数
     * @param wmsHdRow 收货单
     */
    private void acceptIqcCheckResultByFirstRoAndThenCheck(DataRow param, DataRow wmsHdRow) {
        // Collects every detail row that ends with qlty_stat 3, new or updated, so they can be
        // split into a new order after the loop.
        DataTable dsDivLpnDataTable = new DataTable();
        String clCode = param.getString("cl_code");
        String orgCode = wmsHdRow.getString("org_code");
        // The exists check keeps getInt from reading a missing mrb_rs; only the values 2 and 7
        // turn the override on.
        boolean isReturnSup = param.exists("mrb_rs") && (2 == param.getInt("mrb_rs") || 7 == param.getInt("mrb_rs"));
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code",orgCode);
        checkParam.setString("ro_code",wmsHdRow.getString("ro_code"));
        checkParam.setString("cl_code",clCode);
        checkParam.setString("mtrl_code",param.getString("mtrl_code"));
        String sql = "select \n" +
                "global_id "+
                ",org_code "+
                ",scfm_code "+
                ",scfm_type "+
                ",scfm_class "+
                ",cl_code "+
                ",mtrl_code "+
                ",m_qty "+
                ",good_qty "+
                ",bad_qty "+
                ",is_qc_scfm "+
                ",scfm_stat_by "+
                ",scfm_stat_date "+
                ",is_sts "+
                ",is_urgent "+
                ",is_scfm "+
                ",scfm_by "+
                ",scfm_date "+
                ",ro_code "+
                ",src_scfm_code "+
                "from wms_store_cfm_hd " +
                "where org_code =:org_code and mtrl_code =:mtrl_code and ro_code =:ro_code and cl_code =:cl_code ";
        // Expects at most one confirmation header per org, material, receiving order and cl_code;
        // when none is found the call stops with message wms.msg.0096 formatted with the cl_code.
        var scfmHdRow = masterDaoHelper.selectOne(sql,checkParam);
        if (scfmHdRow==null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0096",
                    new Object[]{ clCode }));
        }

        StringBuilder query = new StringBuilder();
        query.append("select global_id ");
        query.append(",scfm_id ");
        query.append(",org_code ");
        query.append(",scfm_code ");
        query.append(",seq ");
        query.append(",sub_seq ");
        query.append(",lpn ");
        query.append(",qc_scfm_stat ");
        query.append(",qlty_stat ");
        query.append(",ext_lpn ");
        query.append(",lpn_qty ");
        query.append(",qcdeal_qty ");
        query.append(",store_code ");
        query.append(",scsrc_lpn ");
        query.append(",prt_md_code ");
        query.append("from wms_store_cfm_dt\n");
        query.append("where wms_store_cfm_dt.org_code =:org_code and wms_store_cfm_dt.scfm_code =:scfm_code\n");
        // 用收货单里面对应的物料和cl_code 取出的值是一样的
        checkParam.setString("scfm_code",scfmHdRow.getString("scfm_code"));
        var lpnDtTable = masterDaoHelper.select(query.toString(),checkParam);
        // Indexes the order's details by scfm_id so each incoming LPN can find its stored row;
        // Collectors.toMap throws IllegalStateException if two details share an scfm_id.
        Map<String, DataRow> lpnDtMap = (Map) lpnDtTable.stream()
                .collect(Collectors.toMap((lpnDtRow) -> lpnDtRow.getString("scfm_id"), (lpnDtRow) -> lpnDtRow));

        // Sums lpn_qty plus sam_qty of every incoming row with lpn_rs 1, whether it updates a
        // detail or adds one; e.g. lpn_qty 10 and sam_qty 2 add 12.
        BigDecimal goodQty = BigDecimal.ZERO;
        // 取前端传过来的数据
        DataTable lpns = param.getObject("lpns",DataTable.class);
        for(DataRowImpl lpnRow : (List<DataRowImpl>) (List) lpns.getRows()) {
            // The override only touches rows whose qc_scfm_stat is 1: mrb_rs 2 sets every such row
            // to 2, mrb_rs 7 only those with lpn_rs 2. The new value is written into lpnRow, so it
            // is what gets stored below.
            if(isReturnSup && 1 == lpnRow.getInt("qc_scfm_stat")) {
                if(2 == param.getInt("mrb_rs")) {
                    lpnRow.setInt("qc_scfm_stat",2);
                }
                if(7 == param.getInt("mrb_rs") && 2 == lpnRow.getInt("lpn_rs")) {
                    lpnRow.setInt("qc_scfm_stat",2);
                }
            }

            // The incoming ext_seq is matched against stored scfm_id; a missing ext_seq looks up
            // the empty string.
            var scfmId = getStringOrDefaultBlank(lpnRow,"ext_seq");
            var curLpnDtRow = lpnDtMap.get(scfmId);
            // A row with src_seq is a new LPN split off the matched detail: it gets a fresh
            // scfm_id, takes org_code and scfm_code from the header and seq, sub_seq, store_code
            // and prt_md_code from the source detail.
            if(lpnRow.existsAndNotNull("src_seq")) {
                // 新增分出的LPN明细
                var addLpn = lpnRow.getString("lpn");
                var addLpnDtRow = DataRowImpl.create();
                addLpnDtRow.setString("scfm_id", uuidHelper.next());
                BsUtils.copyNotBlankValue(scfmHdRow,addLpnDtRow, new String[]{"org_code","scfm_code"});
                BsUtils.copyNotBlankValue(curLpnDtRow,addLpnDtRow, new String[]{"seq","sub_seq","store_code","prt_md_code"});
                addLpnDtRow.setString("lpn", addLpn);
                addLpnDtRow.setInt("qc_scfm_stat", lpnRow.getInt("qc_scfm_stat"));
                addLpnDtRow.setString("store_code", curLpnDtRow.getString("store_code"));
                // lpn_rs 1 gives qlty_stat 2 and counts toward goodQty; any other value gives
                // qlty_stat 3 and moves the row to bad_store_code when one is sent.
                if(1 == lpnRow.getInt("lpn_rs")) {
                    addLpnDtRow.setInt("qlty_stat",2);
                    goodQty = goodQty.add(lpnRow.getNumeric("lpn_qty"));
                    goodQty = NumberUtils.add(goodQty,getNumberOrDefaultZero(lpnRow, "sam_qty"));
                } else {
                    addLpnDtRow.setInt("qlty_stat", 3);
                    if(lpnRow.existsAndNotEmpty("bad_store_code")) {
                        addLpnDtRow.setString("store_code", lpnRow.getString("bad_store_code"));
                    }
                }
                addLpnDtRow.setString("ext_lpn", lpnRow.getString("ext_lpn"));
                addLpnDtRow.setNumeric("lpn_qty",lpnRow.getNumeric("lpn_qty"));
                addLpnDtRow.setNumeric("qcdeal_qty", getNumberOrDefaultZero(lpnRow, "scrap_qty"));
                // Records the source LPN as the matched detail's lpn, or the material code when
                // that detail has no lpn.
                addLpnDtRow.setString("scsrc_lpn", curLpnDtRow.existsAndNotEmpty("lpn") ? curLpnDtRow.getString("lpn") :
                        param.getString("mtrl_code"));
                // When no lpn was sent but ext_lpn was, the external LPN doubles as the lpn.
                if(addLpnDtRow.existsAndNotEmpty("ext_lpn") && addLpnDtRow.notExistsOrIsEmpty("lpn")) {
                    addLpnDtRow.setString("lpn", addLpnDtRow.getString("ext_lpn"));
                }
                masterDaoHelper.insertTable("wms_store_cfm_dt",addLpnDtRow);

                if(3 == addLpnDtRow.getInt("qlty_stat")) {
                    DataRowImpl dsDivLpnRow = new DataRowImpl();
                    dsDivLpnRow.addAll(addLpnDtRow);
                    dsDivLpnDataTable.add(dsDivLpnRow);
                }
                // The two-argument overload reads scsrc_lpn from addLpnDtRow, which was filled in
                // just above.
                insertQcScfmStatDtoBySpecimen(addLpnDtRow, getNumberOrDefaultZero(lpnRow, "sam_qty"));
            } else {
                // Existing detail: the current values go in under old_ names alongside the new
                // ones, and store_code changes only for a bad row with bad_store_code.
                var updRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updRow,curLpnDtRow,
                        new String[]{"scfm_id","qc_scfm_stat","qlty_stat","ext_lpn","lpn_qty","qcdeal_qty"});
                updRow.setObject("qc_scfm_stat",lpnRow.getInt("qc_scfm_stat"));
                updRow.setObject("old_store_code",curLpnDtRow.getObject("store_code"));
                if(1 == lpnRow.getInt("lpn_rs")) {
                    updRow.setObject("qlty_stat", 2);
                    goodQty = goodQty.add(lpnRow.getNumeric("lpn_qty"));
                    goodQty = NumberUtils.add(goodQty,getNumberOrDefaultZero(lpnRow, "sam_qty"));
                } else {
                    updRow.setObject("qlty_stat", 3);
                    if(lpnRow.existsAndNotEmpty("bad_store_code")) {
                        updRow.setObject("store_code", lpnRow.getString("bad_store_code"));
                    }
                }
                updRow.setObject("ext_lpn", lpnRow.getString("ext_lpn"));
                updRow.setObject("lpn_qty",lpnRow.getNumeric("lpn_qty"));
                updRow.setObject("qcdeal_qty", getNumberOrDefaultZero(lpnRow, "scrap_qty"));
                masterDaoHelper.updateTable("wms_store_cfm_dt",updRow);

                if(3 == updRow.getInt("qlty_stat")) {
                    DataRowImpl dsDivLpnRow = new DataRowImpl();
                    // The split entry is the stored detail overlaid with the new values, so it
                    // carries every column and the judged result.
                    dsDivLpnRow.addAll(curLpnDtRow).addAll(updRow);
                    dsDivLpnDataTable.add(dsDivLpnRow);
                }
                // updRow has no scsrc_lpn column, so the source LPN is worked out here the same
                // way as for a new row.
                insertQcScfmStatDtoBySpecimen(updRow,
                        getNumberOrDefaultZero(lpnRow, "sam_qty"),
                        curLpnDtRow.existsAndNotEmpty("lpn") ? curLpnDtRow.getString("lpn") : param.getString("mtrl_code"));

                // Only existing details move their wms_ro_lpn_dt row, found by org_code, seq,
                // sub_seq and ro_code, from ro_lpn_stat 2 to 3; split-off rows have no such row.
                var updWmsRoLpnDtRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updWmsRoLpnDtRow,curLpnDtRow,
                        new String[]{"org_code","seq","sub_seq"});
                updWmsRoLpnDtRow.setObject("old_ro_code",wmsHdRow.getObject("ro_code"));
                updWmsRoLpnDtRow.setObject("old_ro_lpn_stat",2);
                updWmsRoLpnDtRow.setInt("ro_lpn_stat",3);
                masterDaoHelper.updateTable("wms_ro_lpn_dt",updWmsRoLpnDtRow);

            }

        }

        var updRow = DataRowImpl.create();
        updRow.setObject("old_org_code", orgCode);
        updRow.setObject("old_scfm_code", scfmHdRow.getObject("scfm_code"));
        // The inspection stamp is set once: only while is_qc_scfm is "n" is it flipped to "y" with
        // the current user and server time.
        if("n".equals(scfmHdRow.getObject("is_qc_scfm"))) {
            // 送检类型收货单必定是"n"
            updRow.setObject("old_is_qc_scfm", scfmHdRow.getObject("is_qc_scfm"));
            updRow.setObject("old_scfm_stat_by", scfmHdRow.getObject("scfm_stat_by"));
            updRow.setObject("old_scfm_stat_date", scfmHdRow.getObject("scfm_stat_date"));
            updRow.setObject("is_qc_scfm", "y");
            updRow.setObject("scfm_stat_by", requestHelper.getUser().getUserCode());
            updRow.setObject("scfm_stat_date",masterDaoHelper.getServerDateTime());
        }
        updRow.setObject("old_good_qty", scfmHdRow.getObject("good_qty"));
        updRow.setObject("good_qty", goodQty);
        updRow.setObject("old_bad_qty", scfmHdRow.getObject("bad_qty"));
        // Bad quantity is whatever of m_qty was not counted good; e.g. m_qty 100 with goodQty 80
        // (samples included) stores bad_qty 20.
        updRow.setObject("bad_qty",scfmHdRow.getNumeric("m_qty").subtract(goodQty));
        masterDaoHelper.updateTable("wms_store_cfm_hd",updRow);

        // The split check runs before the split itself, and both get the same a-prefixed
        // parameters and the collected rows.
        if(dsDivLpnDataTable.isNotEmpty()) {
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", scfmHdRow.getString("org_code"));
            p.setString("ascfm_code", scfmHdRow.getString("scfm_code"));
            p.setObject("ascfm_class", scfmHdRow.getObject("scfm_class"));
            p.setObject("dsdivlpn", dsDivLpnDataTable);

            // 不合格的LPN分裂到新单
            wmsStoreCfmHdService.checkWmsSplitScfmStoreCfm(p);
            wmsStoreCfmHdService.wmsSplitScfmStoreCfm(p);
        }
        // 自动审核
        autoSaveByAudit(param, scfmHdRow);
    }

    // 人工送检送样
    private void insertQcScfmStatDtoBySpecimen(DataRow scfmDtRow,BigDecimal samQty, String scsrcLpn) {
        // Only a positive sample quantity inserts a row; zero or a negative value adds nothing.
        if(samQty.compareTo(BigDecimal.ZERO) > 0) {
            DataRow p = DataRowImpl.create();
            // updRow carries scfm_id only as old_scfm_id, so the key is taken from the plain
            // column or its old_ form.
            BsUtils.setColumnCodeAndValueFromRowOrOld(p, scfmDtRow, new String[]{"scfm_id"});
            // Reloads the detail just inserted or updated in this transaction so the sample row
            // copies its stored columns.
            var  insertDto = checkHelper.checkData("wms_store_cfm_dt", p, 1L);
            // The sample row drops both LPNs, gets its own id, holds samQty as lpn_qty and is
            // marked qc_scfm_stat 4 with no processed quantity.
            insertDto.setNull("lpn");
            insertDto.setNull("ext_lpn");
            insertDto.setString("scfm_id",uuidHelper.next());
            insertDto.setNumeric("lpn_qty", samQty);
            insertDto.setInt("qc_scfm_stat", 4);
            insertDto.setNumeric("qcdeal_qty", BigDecimal.ZERO);
            insertDto.setString("scsrc_lpn", scsrcLpn);
            masterDaoHelper.insertTable("wms_store_cfm_dt", insertDto);
        }
    }

    // 人工送检送样
    private void insertQcScfmStatDtoBySpecimen(DataRow scfmDtRow,BigDecimal samQty) {
        // Uses the row's own scsrc_lpn, or an empty string when it has none.
        this.insertQcScfmStatDtoBySpecimen(scfmDtRow, samQty,getStringOrDefaultBlank(scfmDtRow, "scsrc_lpn"));
    }

    // 自动审核
    private void autoSaveByAudit(DataRow param,DataRow scfmHdRow) {
        // Auditing runs only when the strategy returns 1; any other model leaves the orders
        // unconfirmed.
        int scfmModel = wmsStrategyService.getRoScfmModelStrategy(param,null,null);
        if(1 == scfmModel) {
            // 先审核由本单分出的其他未确认单据
            String sql = "select scfm_code from wms_store_cfm_hd where is_scfm ='n' and org_code =:org_code and ro_code =:ro_code and src_scfm_code =:scfm_code ";
            // scfmHdRow supplies org_code, ro_code and scfm_code as bind values, finding
            // unconfirmed orders whose src_scfm_code points at this one.
            var scfmTable = masterDaoHelper.select(sql,scfmHdRow);
            if(scfmTable.isNotEmpty()) {
                scfmTable.forEach(scfmRow -> {
                    // Skips this order itself so it is audited once, after its split-off orders.
                    if(!scfmRow.getString("scfm_code").equals(scfmHdRow.getString("scfm_code"))) {
                        var p = DataRowImpl.create();
                        p.setString("org_code", param.getString("org_code"));
                        p.setString("scfm_code", scfmRow.getString("scfm_code"));
                        var p1 = wmsScfmCommonService.checkByAuditOne(p);
                        wmsScfmCommonService.saveByAuditOne(p1);
                    }
                });
            }

            var p = DataRowImpl.create();
            p.setString("org_code", param.getString("org_code"));
            p.setString("scfm_code", scfmHdRow.getString("scfm_code"));
            var p2 = wmsScfmCommonService.checkByAuditOne(p);  // 检查
            // The queue fields from sku_code and lotno, blank when absent, are added between the
            // check and the save.
            p2.setString("queue_sku_code", getStringOrDefaultBlank(param, "sku_code"));
            p2.setString("queue_erp_lotno", getStringOrDefaultBlank(param, "lotno"));
            wmsScfmCommonService.saveByAuditOne(p2);           // 确认
        }

    }

    /**
     * 先判退再收货-接受送检结果
     *
     * @param param 参数
     * @param wmsHdRow 收货单
     */
    private void acceptIqcCheckResultByFirstCheckAndThenRo(DataRow param, DataRow wmsHdRow) {
        String clCode = param.getString("cl_code");
        String orgCode = wmsHdRow.getString("org_code");
        boolean isReturnSup = param.exists("mrb_rs") && (2 == param.getInt("mrb_rs") || 7 == param.getInt("mrb_rs"));
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code",orgCode);
        checkParam.setString("ro_code",wmsHdRow.getString("ro_code"));
        checkParam.setString("cl_code",clCode);
        checkParam.setString("mtrl_code",param.getString("mtrl_code"));
        // 1.1 更新入库确认主表的 物料级别的cl_code
        String sql = "select scfm_code,cl_code,is_qc_scfm,scfm_stat_by,scfm_stat_date from wms_store_cfm_hd" +
                " where org_code =:org_code and mtrl_code =:mtrl_code and ro_code =:ro_code and cl_code =:cl_code ";
        // Unlike the receive-first path, a missing confirmation header is not an error; the header
        // update is skipped and the quantities are still spread.
        var oneRow = masterDaoHelper.selectOne(sql,checkParam);
        if(oneRow != null) {
            var updRow = DataRowImpl.create();
            updRow.setObject("old_org_code",orgCode);
            updRow.setObject("old_scfm_code", oneRow.getObject("scfm_code"));
            updRow.setObject("old_cl_code",oneRow.getObject("cl_code"));
            if("n".equals(oneRow.getObject("is_qc_scfm"))) {
                // 送检类型收货单必定是"n"
                updRow.setObject("old_is_qc_scfm", oneRow.getObject("is_qc_scfm"));
                updRow.setObject("old_scfm_stat_by", oneRow.getObject("scfm_stat_by"));
                updRow.setObject("old_scfm_stat_date", oneRow.getObject("scfm_stat_date"));
                updRow.setObject("is_qc_scfm", "y");
                updRow.setObject("scfm_stat_by", requestHelper.getUser().getUserCode());
                updRow.setObject("scfm_stat_date",masterDaoHelper.getServerDateTime());
            }
            updRow.setObject("cl_code", clCode);
            masterDaoHelper.updateTable("wms_store_cfm_hd",updRow);
        }

        // 2. 判退 根据标签的判定结果更新对应的 收货单 物料合格数，不合格数
        BigDecimal mQty = BigDecimal.ZERO;
        BigDecimal goodQty = BigDecimal.ZERO;
        BigDecimal badQty = BigDecimal.ZERO;

        // 2.1 计算合格数跟不合格数量
        DataTable lpns = param.getObject("lpns",DataTable.class);
        for(DataRowImpl lpnRow : (List<DataRowImpl>) (List) lpns.getRows()) {
            var lpnQty = lpnRow.getNumeric("lpn_qty");
            mQty = mQty.add(lpnQty);
            // Same override as the receive-first path, but applied whatever the row's current
            // qc_scfm_stat.
            if(isReturnSup) {
                if(2 == param.getInt("mrb_rs")) {
                    lpnRow.setInt("qc_scfm_stat", 2);
                }
                if(7 == param.getInt("mrb_rs")  && 2 == lpnRow.getInt("lpn_rs")) {
                    lpnRow.setInt("qc_scfm_stat", 2);
                }
            }
            // A row is good only when both qc_scfm_stat and lpn_rs are 1; everything else adds to
            // badQty.
            if(1 == lpnRow.getInt("qc_scfm_stat") && 1 == lpnRow.getInt("lpn_rs")) {
                //合格数
                goodQty = goodQty.add(lpnQty);
            } else {
                //不合格数
                badQty = badQty.add(lpnQty);
            }
        }
        sql = "select org_code,ro_code,seq,smqc_ok_qty,smqc_ng_qty,smqc_qty from wms_ro_mtrl_dt where org_code =:org_code "+
                "and mtrl_code =:mtrl_code and ro_code =:ro_code and cl_code =:cl_code ";
        var mtrlDtTable = masterDaoHelper.select(sql,checkParam);
        if(mtrlDtTable.isNotEmpty()) {
            // 对每一个收货单物料，判退对应的  合格数，不合格数
            for(DataRowImpl mtrlDtRow : (List<DataRowImpl>) (List) mtrlDtTable.getRows()) {
                // subtract is the line's unfilled capacity: smqc_qty minus what is already split
                // into ok and ng.
                BigDecimal smqcTotalQty = mtrlDtRow.getNumeric("smqc_ok_qty").add(mtrlDtRow.getNumeric("smqc_ng_qty"));
                BigDecimal smqcQty = mtrlDtRow.getNumeric("smqc_qty");
                BigDecimal subtract = smqcQty.subtract(smqcTotalQty);
                BigDecimal curOkQty = mtrlDtRow.getNumeric("smqc_ok_qty");
                BigDecimal curNgQty = mtrlDtRow.getNumeric("smqc_ng_qty");
                // Bad quantity fills capacity first, and each bad unit placed also leaves mQty;
                // e.g. capacity 50 with 10 bad gives ng +10, mQty 40 to 30, capacity 40.
                if(badQty.compareTo(BigDecimal.ZERO) > 0) {
                    if(badQty.compareTo(subtract) >= 0) {
                        curNgQty = curNgQty.add(subtract);
                        badQty = badQty.subtract(subtract);

                        mQty = mQty.subtract(subtract);
                        subtract = BigDecimal.ZERO;
                    } else {
                        curNgQty = curNgQty.add(badQty);
                        mQty = mQty.subtract(badQty);
                        subtract = subtract.subtract(badQty);
                        badQty = BigDecimal.ZERO;
                    }
                }

                // The remaining capacity is then filled from mQty as ok: with capacity 40 and mQty
                // 30, ok gets 30 and mQty drops to 0, leaving nothing for later lines.
                if(subtract.compareTo(BigDecimal.ZERO) > 0 && mQty.compareTo(BigDecimal.ZERO) > 0) {
                    if(mQty.compareTo(subtract) >= 0) {
                        curOkQty = curOkQty.add(subtract);
                        mQty = mQty.subtract(subtract);
                    } else {
                        curOkQty = curOkQty.add(mQty);
                        mQty = BigDecimal.ZERO;
                    }
                }

                DataRow updMtrlRow = DataRowImpl.create();
                updMtrlRow.setObject("old_org_code",mtrlDtRow.getObject("org_code"));
                updMtrlRow.setObject("old_ro_code", mtrlDtRow.getObject("ro_code"));
                updMtrlRow.setObject("old_seq", mtrlDtRow.getObject("seq"));
                updMtrlRow.setObject("old_smqc_ok_qty", mtrlDtRow.getObject("smqc_ok_qty"));
                updMtrlRow.setObject("old_smqc_ng_qty", mtrlDtRow.getObject("smqc_ng_qty"));
                updMtrlRow.setObject("smqc_ok_qty", curOkQty);
                updMtrlRow.setObject("smqc_ng_qty", curNgQty);
                // mtrl_ro_stat becomes 2 only when the line ends with no ok quantity; otherwise it
                // stays unchanged.
                if(curOkQty.compareTo(BigDecimal.ZERO) == 0) {
                    updMtrlRow.setObject("mtrl_ro_stat",2);
                }
                updMtrlRow.setObject("old_mtrl_ro_stat",1);
                masterDaoHelper.updateTable("wms_ro_mtrl_dt",updMtrlRow);
            }

            // Runs once after every material line is processed, and only when lines were found.
            updateWmsRoHdByFirstCheckAndThenRo(wmsHdRow);
        }

    }

    /**
     * 物料明细均已处理时更新收货单状态
     *
     * @param wmsHdRow 收货单
     */
    private void updateWmsRoHdByFirstCheckAndThenRo(DataRow wmsHdRow) {
        String sql="select 1 from wms_ro_mtrl_dt where org_code=:org_code and ro_code=:ro_code and mtrl_ro_stat=:mtrl_ro_stat";
        DataRow checkParam=DataRowImpl.create();
        checkParam.setString("org_code",wmsHdRow.getString("org_code"));
        checkParam.setString("ro_code",wmsHdRow.getString("ro_code"));
        checkParam.setObject("mtrl_ro_stat",1);
        // The header moves from ro_stat 1 to 2 only when no material line of the order still has
        // mtrl_ro_stat 1.
        if(!masterDaoHelper.hasData(sql,checkParam)){
            var updHdRow = DataRowImpl.create();
            updHdRow.setObject("old_org_code",wmsHdRow.getObject("org_code"));
            updHdRow.setObject("old_ro_code", wmsHdRow.getObject("ro_code"));
            updHdRow.setObject("old_ro_stat", 1);
            updHdRow.setObject("ro_stat", 2);
            sql="select 1 from wms_ro_lpn_dt where ro_code=:ro_code and org_code=:org_code";
            // Reuses checkParam; the extra mtrl_ro_stat key is not referenced by this query. With
            // no LPN rows for the order, the remark is replaced by message wms.msg.1317.
            if(!masterDaoHelper.hasData(sql,checkParam)){
                updHdRow.setObject("old_remark", wmsHdRow.getObject("remark"));
                updHdRow.setObject("remark",messageHelper.get("wms.msg.1317"));
            }
            masterDaoHelper.updateTable("wms_ro_hd",updHdRow);
        }
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // Returns an empty string instead of null when the column is missing or null, so string
        // matches and assignments get a value.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        // Returns zero instead of null so sam_qty and scrap_qty can be added and compared without
        // null checks.
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

}
