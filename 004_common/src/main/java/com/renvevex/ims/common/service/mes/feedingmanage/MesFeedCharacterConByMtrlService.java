/*
 * Runs a work order's characteristic inspection of fed material, from finding pending feeding
 * records to saving the result. checkScanMtrl matches a scanned value against the order's
 * uninspected feeding records, as a material code or a lot number, and leaves the matches in
 * mo_ds_ld_table with is_mtrl set. checkEnableQc loads the check items into dsmtrlchkitem, and
 * checkStepFor or checkVauleStepFor then add one result per item to check_list. qcSaveMoldQcData
 * stores the inspection record and puts its cl_code into params for insertDb. insertDb writes the
 * result to the feeding record and, for a fail on some order types, takes the carrier offline and
 * downgrades its stock.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcotherinspectmanage.QcOtherInspectCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料特性检验公共服务
 */
public class MesFeedCharacterConByMtrlService extends BaseService {
    /**
     * 特性含量检验明细
     */
    public static final String MO_MTRL_LD_TABLE = "mo_mtrl_ld_table";

    /**
     * 特性含量检验明细
     */
    public static final String MO_DS_LD_TABLE = "mo_ds_ld_table";


    /**
     * Reads the bsp090 organisation parameter in checkEnableQc.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    /**
     * Loads the material check items and saves the inspection record built from them.
     */
    @Autowired
    private QcOtherInspectCommonService qcOtherInspectCommonService;
    /**
     * Takes the carrier offline when insertDb records a failed inspection.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    /**
     * Customisation hooks run before the scan check, after it, and after the save.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 获取指定工单180天内待检验的上料记录
     */
    public DataRow getCharacterDetailed(DataRow params) {
        // Both keys must pass checkHelper's mode-3 check before the query runs, because they are
        // bound straight into it.
        this.checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        this.checkHelper.checkDataRowAndGetValue(params, "mo_code", 3L, String.class);
        DataRow result = DataRowImpl.create();
        DataRow paramsRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, paramsRow, new String[]{"org_code", "mo_code"});
        // The lower bound comes from the server clock, not the caller's, so a record fed 181 days
        // before server time is left out.
        paramsRow.setObject("date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
        String sql = "";
        // A record counts as pending only if its order has mo_stat 2 or 3, it has is_ld_qc 'y' and
        // ld_stat 1, its material group is 2 or 3, and its quality is null or outside 1 and 2.
        // Because the WHERE clause tests d.mg_type, records with no bs_mtrl match drop out despite
        // the left join.
        sql = "select a.org_code,b.ld_inc,b.mtrl_code,c.lotno,c.sku_code,b.wp_code,b.wu_code,a.mo_code,b.pl_code,a.prod_code,d.mtrl_name,d.mtrl_desc,b.ld_date,b.ld_by\n" +
                "from bs_mo a    \n" +
                "inner join mes_mo_mtrl_ld b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "inner join bs_mn_lpn c on b.mn_inc=c.mn_inc  \n" +
                "left join bs_mtrl d on b.org_code=d.org_code and b.mtrl_code=d.mtrl_code\n" +
                "where a.org_code=:org_code\n" +
                "and a.mo_code=:mo_code \n" +
                "and a.mo_stat in (2,3)\n" +
                "and b.is_ld_qc=N'y' and b.ld_stat=1  \n" +
                "and d.mg_type in (2,3) \n" +
                "and (b.ld_qc_qlty not in (1,2) or b.ld_qc_qlty is null)\n" +
                "and b.ld_date>=:date ";
        DataTable dataTable = this.masterDaoHelper.select(sql, paramsRow);
        // Stored under mo_mtrl_ld_table, the key getShowInfo reads back.
        result.setObject("mo_mtrl_ld_table", dataTable);
        return result;
    }

    /**
     * 物料或内部序列号扫描检验
     */
    public void checkScanMtrl(DataRow params) {
        // mtrl_code carries the scanned value, which may be a material code or a lot number.
        // is_mtrl starts as "n" and becomes "y" only once a material row is found.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_code"}, 3L);
        params.setString("is_mtrl", "n");
        // 客制化拦截
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesBeforeCheckLpnForLpnLdQcApi(params));
        // 物料不存在验证物料内部序列号
        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", params, 0L);
        // With check mode 0, checkData returns null when no row exists, so a value that is not a
        // material code falls through to the lot-number lookup. A found material must also have
        // mg_type 2 or 3 and pass the mode-8 check.
        if (bsMtrl != null) {
            this.checkHelper.checkStat(bsMtrl, "mtrl_code", "mg_type", new int[]{2, 3});
            this.checkHelper.checkData("bs_mtrl", params, 8L);
            params.setString("is_mtrl", "y");
        }
        StringBuilder getsql = null;
        DataRow paramsRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, paramsRow, new String[]{"org_code", "mo_code", "mtrl_code"});
        // The window runs from 180 days back to one day ahead. BETWEEN is inclusive, so records
        // dated today are still caught.
        paramsRow.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
        paramsRow.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        getsql = new StringBuilder(" select a.ld_qc_code,a.ld_qc_qlty,a.mn_inc,a.org_code,a.mo_code" +
                " ,a.ld_inc,a.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lotno,b.sku_code,a.ld_qty,a.wp_code,a.wu_code," +
                "a.ld_date,a.ld_by,a.lpn_id,b.is_rc\n" +
                "from mes_mo_mtrl_ld a \n" +
                "inner join bs_mn_lpn b on a.mn_inc=b.mn_inc\n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3)\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.ld_stat=1 \n" +
                "and a.is_ld_qc=N'y' and (a.ld_qc_qlty not in (1,2) or a.ld_qc_qlty is null)\n" +
                "and a.ld_date between :date1 and :date2 \n");

        // The same bound value is compared either with the feeding record's material code or with
        // the serial record's lot number, depending on how the scan resolved.
        if ("y".equals(params.getString("is_mtrl"))) {
            getsql.append("and a.mtrl_code=:mtrl_code \n");
        } else {
            getsql.append("and b.lotno=:mtrl_code \n");
        }

        // When an earlier scan left rows in mo_ds_ld_table, the search is narrowed to the ld_inc
        // of its first row. A rescan then re-checks that same feeding record instead of widening
        // the match.
        if (params.exists("mo_ds_ld_table") && params.getObject("mo_ds_ld_table", DataTable.class).isNotEmpty()) {
            paramsRow.setNumeric("ld_inc", params.getObject("mo_ds_ld_table", DataTable.class).get(0).getNumeric("ld_inc"));
            getsql.append("and a.ld_inc=:ld_inc \n");
        }
        DataTable select = this.masterDaoHelper.select(getsql.toString(), paramsRow);
        // No match raises mes.msg.1932, whose first argument is the label for the material code or
        // the lot number so the message names what was scanned.
        if (select.isEmpty()) {
            if ("y".equals(params.getString("is_mtrl"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1932",
                        new Object[]{this.messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"),
                                params.getString("mo_code")}));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1932",
                        new Object[]{this.messageHelper.getColumn("lotno"), params.getString("mtrl_code"),
                                params.getString("mo_code")}));
            }
        } else {
            // All matches are kept, but checkIsDialog, checkEnableQc, qcSaveMoldQcData and
            // insertDb all read only row 0.
            params.setObject("mo_ds_ld_table", select);
        }

        // 客制化拦截
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesCheckLpnForMtrlLdQcApi(params));
        // Runs after the customisation hook, so getShowInfo sees any changes the hook made to
        // params.
        this.getShowInfo(params);
    }

    /**
     * 获取上料记录信息集合
     * @param params 约定参数
     * @return 上料记录信息集合
     */
    public DataRow getDsLdTable(DataRow params) {
        // Uses the same query as checkScanMtrl but without the ld_inc narrowing or the empty
        // check. is_mtrl must already be in params; if it is missing or not "y", the value is
        // matched as a lot number.
        DataRowImpl result = new DataRowImpl();
        StringBuilder getsql = null;
        DataRow paramsRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, paramsRow, new String[]{"org_code", "mo_code", "mtrl_code"});
        paramsRow.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
        paramsRow.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        getsql = new StringBuilder(" select a.ld_qc_code,a.ld_qc_qlty,a.mn_inc,a.org_code,a.mo_code" +
                " ,a.ld_inc,a.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lotno,b.sku_code,a.ld_qty,a.wp_code,a.wu_code," +
                "a.ld_date,a.ld_by,a.lpn_id,b.is_rc\n" +
                "from mes_mo_mtrl_ld a \n" +
                "inner join bs_mn_lpn b on a.mn_inc=b.mn_inc\n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3)\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.ld_stat=1 \n" +
                "and a.is_ld_qc=N'y' and (a.ld_qc_qlty not in (1,2) or a.ld_qc_qlty is null)\n" +
                "and a.ld_date between :date1 and :date2 \n");

        if ("y".equals(params.getString("is_mtrl"))) {
            getsql.append("and a.mtrl_code=:mtrl_code \n");
        } else {
            getsql.append("and b.lotno=:mtrl_code \n");
        }

        DataTable select = this.masterDaoHelper.select(getsql.toString(), paramsRow);
        result.setObject("mo_ds_ld_table", select);
        return result;
    }


    /**
     * 获取展示信息
     */
    private void getShowInfo(DataRow params) {
        // Precondition: params holds mo_mtrl_ld_table with at least one row, because remove(0)
        // runs on the first match.
        DataTable moMtrlLdTable = params.getObject("mo_mtrl_ld_table", DataTable.class);
        // Re-queries the order's pending records with the same org_code and mo_code, so the list
        // reflects the current database.
        DataRow result = this.getCharacterDetailed(params);
        DataTable dataTable = result.getObject("mo_mtrl_ld_table", DataTable.class);

        // Throws when the order no longer has any pending records.
        BusinessAssertion.isFalse(dataTable.isEmpty(), this.messageHelper.get("common.not.data.operator"));
        int rownum = 0;
        // Only the first row whose mtrl_code equals the scanned value is used. It replaces row 0
        // of the caller's table by being appended after the removal. For example, with fresh rows
        // for materials A, B and C and a scan of B, B is added with rownum "1". If nothing
        // matches, the caller's table is left unchanged.
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                moMtrlLdTable.remove(0);
                // 记录匹配行的行号
                row.setString("rownum", String.valueOf(rownum));
                moMtrlLdTable.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * 保存按物料特性物料卷检验数据
     */
    @MasterTransactional
    public void insertDb(DataRow params) {

        // Runs in one master transaction, so the feeding, serial, inspection, stock and log writes
        // are committed or rolled back together.
        String userCode = this.requestHelper.getUser().getUserCode();
        Date time = this.masterDaoHelper.getServerDateTime();
        // The feeding record chosen by checkScanMtrl; every update below is keyed from its values.
        DataRow moDsLdTable = params.getObject(MO_DS_LD_TABLE, DataTable.class).get(0);
        String orgCode = params.getString("org_code");

        // 更新上料记录
        DataRow updateMtrlLdRow = DataRowImpl.create();
        boolean enableQc = this.grantHelper.enableQc();
        // ld_qc_code gets the inspection record code only when QC is enabled and qcSaveMoldQcData
        // has put cl_code into params; otherwise it is null.
        updateMtrlLdRow.setObject("ld_qc_code", enableQc && params.exists("cl_code") ? params.getObject("cl_code") : null);
        updateMtrlLdRow.setObject("ld_qc_qlty", params.getObject("ld_qc_qlty"));

        // 原值
        updateMtrlLdRow.setObject("old_ld_qc_qlty", moDsLdTable.getObject("ld_qc_qlty"));
        updateMtrlLdRow.setObject("old_ld_qc_code", moDsLdTable.getObject("ld_qc_code"));
        updateMtrlLdRow.setObject("old_ld_inc", moDsLdTable.getObject("ld_inc"));

        this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMtrlLdRow);

        // 获取库存信息
        DataRow stockParam = DataRowImpl.create();
        stockParam.setString("model_code", "bs_lpn_stock");
        stockParam.setString("lpn_id", moDsLdTable.getString("lpn_id"));
        stockParam.setLong("check_type", 1L);
        // Loads the stock row of the carrier that was fed, using check mode 1.
        DataRow stockRow = this.checkHelper.checkData(stockParam);

        // 不合格变更载具库存质量状态
        boolean qcQltyBool = params.getInt("ld_qc_qlty") == 2;

        // The order decides whether a failed carrier goes offline. Types 0 and 3 always do. Type 1
        // does when the carrier's material differs from the order's product. Type 2 also needs an
        // empty rma_code. For example, a type-2 order with product Y and carrier material X goes
        // offline only if the stock has no rma_code. Other types never do.
        DataRow dsMo = this.checkHelper.checkData("bs_mo", params, 1L);
        //上料物料与工单的生产物料是否不一致
        boolean lpnMtrlNotEqMoProdFlag = !StringUtils.equals(dsMo.getString("prod_code"),stockRow.getString("mtrl_code"));
        //载具库存是否没有退料单号
        boolean notRmaLpnFlag = stockRow.notExistsOrIsEmpty("rma_code");
        int moType = dsMo.getInt("mo_type");
        //按工单类型判断是否需要将载具下线处理
        boolean flag = Arrays.asList(0,3).contains(moType)
                ||(2 == moType && lpnMtrlNotEqMoProdFlag && notRmaLpnFlag)
                ||(1 == moType && lpnMtrlNotEqMoProdFlag);
        if (qcQltyBool && flag) {
            // 载具下线
            DataRow lpnRow = new DataRowImpl();
            // Only this carrier is taken offline (lpn_offline_all "n"). checkLpnOffline must run
            // before saveLpnOffline because both share the same result row.
            lpnRow.setObject("aorg_code", moDsLdTable.getObject("org_code"));
            lpnRow.setObject("alpn_id", moDsLdTable.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            // 保存日志返回值
            DataRow result = DataRowImpl.create();
            this.mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            this.mesLpnOfflineService.saveLpnOffline(lpnRow, result);

            // 获得内部序列载具状态
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setString("model_code", "bs_mn_lpn");
            mnLpnParam.setObject("mn_inc", moDsLdTable.getObject("mn_inc"));
            mnLpnParam.setLong("check_type", 1L);
            DataRow dsMnLpn = this.checkHelper.checkData(mnLpnParam);

            // 更新内部序列号信息
            // 工单类型为0或3，或内部序列号物料与工单生产物料不一致时，更新载具状态
            boolean moTypeBool = Integer.valueOf(0).equals(dsMo.getInt("mo_type")) || Integer.valueOf(3).equals(dsMo.getInt("mo_type"));
            boolean eq = StringUtils.equals(dsMnLpn.getString("mtrl_code"), dsMo.getString("prod_code"));
            if (moTypeBool || !eq) {
                DataRow updateMnLpn = DataRowImpl.create();
                updateMnLpn.setObject("lpn_mp_stat", 4);
                updateMnLpn.setObject("old_lpn_mp_stat", dsMnLpn.getObject("lpn_mp_stat"));
                updateMnLpn.setObject("old_mn_inc", dsMnLpn.getObject("mn_inc"));
                this.masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpn);
            }


            // 获取是否有首次检验数据
            DataRow lpnQcParam = DataRowImpl.create();
            lpnQcParam.setString("model_code", "bs_mn_lpn_qc");
            lpnQcParam.setObject("mn_inc", dsMnLpn.getObject("mn_inc"));
            lpnQcParam.setLong("check_type", 0L);
            // Check mode 0 returns null when the serial has no inspection row, and that null
            // chooses between insert and update.
            DataRow dataRow = this.checkHelper.checkData(lpnQcParam);

            // 已有检验数据则更新，否则新增
            DataRow updateMnLpnQc = DataRowImpl.create();
            // In this branch ld_qc_qlty is always 2, so the update writes 2 to in_qc_stat, the
            // same value the insert below hard-codes.
            if (dataRow != null) {
                // 更新内部序列号首次检验信息
                updateMnLpnQc.setObject("in_qc_code", enableQc && params.exists("cl_code") ? params.getObject("cl_code") : null);
                updateMnLpnQc.setObject("in_qc_stat", params.getObject("ld_qc_qlty"));
                updateMnLpnQc.setObject("in_qc_by", userCode);
                updateMnLpnQc.setObject("in_qc_date", time);
                // 更新原值
                updateMnLpnQc.setObject("old_in_qc_code", dataRow.getObject("in_qc_code"));
                updateMnLpnQc.setObject("old_in_qc_stat", dataRow.getObject("in_qc_stat"));
                updateMnLpnQc.setObject("old_in_qc_by", dataRow.getObject("in_qc_by"));
                updateMnLpnQc.setObject("old_in_qc_date", dataRow.getObject("in_qc_date"));

                updateMnLpnQc.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
                this.masterDaoHelper.updateTable("bs_mn_lpn_qc", updateMnLpnQc);
            } else {
                // A new inspection row starts with online checking off, a zero online quantity,
                // and online and outgoing QC statuses of 0.
                updateMnLpnQc.setObject("mn_inc", dsMnLpn.getObject("mn_inc"));
                updateMnLpnQc.setObject("in_qc_code", enableQc && params.exists("cl_code") ? params.getObject("cl_code") : null);
                updateMnLpnQc.setObject("in_qc_stat", 2);
                updateMnLpnQc.setObject("in_qc_by", userCode);
                updateMnLpnQc.setObject("in_qc_date", time);
                updateMnLpnQc.setObject("is_online_chk", "n");
                updateMnLpnQc.setObject("online_chk_qty", BigDecimal.ZERO);
                updateMnLpnQc.setObject("online_chk_qlty", 0);
                updateMnLpnQc.setObject("out_qc_stat", 0);

                this.masterDaoHelper.insertTable("bs_mn_lpn_qc", updateMnLpnQc);
            }

            // 更新库存质量状态
            DataRow updateLpnStock = DataRowImpl.create();
            // The carrier's stock quality status is set to 3, with the value read earlier passed
            // as old_qlty_stat.
            updateLpnStock.setObject("qlty_stat", 3);
            updateLpnStock.setObject("old_qlty_stat", stockRow.getObject("qlty_stat"));
            updateLpnStock.setObject("old_lpn_id", stockRow.getObject("lpn_id"));
            this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

            // 登记批号日志
            BsLogDto bsLogs = new BsLogDto();
            bsLogs.getBody().setObject("org_code", orgCode);
            bsLogs.getBody().setObject("evt_code", "EVT_MES00028");
            bsLogs.getBody().setObject("evt_by", userCode);
            bsLogs.getBody().setObject("evt_date", time);
            bsLogs.getBody().setObject("lpn_id", dsMnLpn.getString("lpn_id"));
            bsLogs.getBody().setObject("lpn", dsMnLpn.getString("lpn"));
            bsLogs.getBody().setObject("mtrl_code", dsMnLpn.getString("mtrl_code"));
            bsLogs.getBody().setObject("mo_code", dsMnLpn.getString("mn_code"));
            bsLogs.getBody().setString("remark",
                    this.messageHelper.get("mes.msg.0428") + ": " + columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")));
            bsLogs.add("mes_mo_mtrl_ld").addAll(BsUtils.exludeEmptyAttr(updateMtrlLdRow));

            // 更新表是bs_mn_lpn
            DataRow otherLpn = bsLogs.add("bs_mn_lpn");
            otherLpn.setObject("lpn_mp_stat", 4);
            otherLpn.setObject("old_lpn_mp_stat", dsMnLpn.getObject("lpn_mp_stat"));

            // 更新表是bs_mn_lpn_qc
            bsLogs.add("bs_mn_lpn_qc").addAll(BsUtils.exludeEmptyAttr(updateMnLpnQc));

            DataRow otherRow = bsLogs.add("bs_lpn_stock");
            otherRow.setObject("qlty_stat", 3);
            otherRow.setObject("old_qlty_stat", stockRow.getObject("qlty_stat"));
            this.bsService.insertBsLog(bsLogs);
        } else {
            // 获得内部序列载具状态
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setString("model_code", "bs_mn_lpn");
            mnLpnParam.setObject("mn_inc", moDsLdTable.getObject("mn_inc"));
            mnLpnParam.setLong("check_type", 1L);
            DataRow dsMnLpn = this.checkHelper.checkData(mnLpnParam);

            // 仅记录日志，不变更库存状态&标签状态
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", orgCode);
            bsLogDto.getBody().setString("evt_code", "EVT_MES00028");
            bsLogDto.getBody().setString("evt_by", userCode);
            bsLogDto.getBody().setDate("evt_date", time);
            bsLogDto.getBody().setString("lpn_id", moDsLdTable.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", dsMnLpn.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", moDsLdTable.getString("mtrl_code"));
            bsLogDto.getBody().setString("mo_code", moDsLdTable.getString("mo_code"));
            // remark
            bsLogDto.getBody().setString("remark",
                    this.messageHelper.get("mes.msg.0428") + ": " + columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")));

            // 修改内容
            bsLogDto.add("mes_mo_mtrl_ld").addAll(BsUtils.exludeEmptyAttr(updateMtrlLdRow));

            this.bsService.insertBsLog(bsLogDto);
        }
        //记录ims_log,有值的栏位才记录
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", BsUtils.exludeEmptyAttr(updateMtrlLdRow));
        logParams.setObject("doc_code", CoreUtils.getColumnValue(moDsLdTable,
                new String[]{"lpn_id"}));
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0428") + ": " + columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")));
        this.masterDaoHelper.insertImsLog(logParams);

        // 客制化拦截
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesSaveDataForMtrlLdQcApi(params));
    }

    /**
     * 记录当前检验项目的检验结果
     */
    public void checkStepFor(DataRow params){
        // The number of results already in check_list is the index of the current item. With two
        // recorded, item 2 is judged. The caller must not call more times than dsmtrlchkitem has
        // rows.
        DataTable dsMtrlChkItem = (params.getObject("dsmtrlchkitem", DataTable.class));
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList = params.getObject("check_list", DataTable.class);
        }
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        // Stores the caller's verdict for the item as given, without judging any measured value.
        row.setString("spl_prj_name", dsMtrlChkItem.get(checkList.size()).getString("spl_prj_name"));
        row.setInt("ld_qc_qlty", params.getInt("ld_qc_qlty"));
        checkList.add(row);
        params.setObject("check_list", checkList);
    }

    /**
     * 记录当前检验项目的检验值并判定结果
     */
    public void checkVauleStepFor(DataRow params){
        // Same indexing as checkStepFor, but the verdict is computed from the measured qc_value
        // instead of taken from the caller.
        DataTable dsMtrlChkItem = (params.getObject("dsmtrlchkitem", DataTable.class));
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList =  params.getObject("check_list", DataTable.class);
        }
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        row.setString("spl_prj_name", dsMtrlChkItem.get(checkList.size()).getString("spl_prj_name"));
        row.setString("spl_std", dsMtrlChkItem.get(checkList.size()).getString("spl_std"));
        row.setObject("qc_value", params.getObject("qc_value"));
        // 计算结果
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aStdValue", dsMtrlChkItem.get(checkList.size()).getString("spl_std"));
        dataRow.setObject("aCompValue", params.getObject("qc_value"));
        // valueWithInStdRange compares aCompValue with the standard text in aStdValue and reports
        // iscomppass.
        DataRow resultValue = this.bsService.valueWithInStdRange(dataRow);
        String iscomppass = resultValue.getString("iscomppass");

        // 在标准范围内为合格=1，否则不合格=2
        int ldQcQlty = iscomppass.equals("y") ? 1 : 2;
        row.setObject("ld_qc_qlty", ldQcQlty);
        row.setObject("spl_item_rs", ldQcQlty);
        checkList.add(row);
        params.setObject("check_list", checkList);
    }
    /**
     * 根据扫描结果返回是否需要弹框的标识
     */
    public String checkIsDialog(DataRow params) {
        // Returns the message key for a confirmation dialog only when the first matched record has
        // is_rc "y". The key depends on whether the scan matched a material code or a lot number.
        // null means no dialog.
        DataRow row = params.getObject(MO_DS_LD_TABLE, DataTable.class).get(0);
        String isRc = row.getString("is_rc");
        String msg = null;
        if (isRc.equals("y")) {
            if ("y".equals(params.getString("is_mtrl"))) {
                msg = "mes.msg.1934";
            } else {
                msg ="mes.msg.1935";
            }
        }
        return msg;
    }


    /**
     * 判断是启用呆滞品检验，且启用呆滞品检验之后，判断物料检验项目是否存在
     * @return 是否存在检验项目
     */
    public boolean checkEnableQc(DataRow params){

        // Check items are looked up by the organisation and material of the first matched feeding
        // record.
        DataRow dataRow = DataRowImpl.create();
        DataRow dsLpnStock = params.getObject(MO_DS_LD_TABLE, DataTable.class).get(0);
        dataRow.setString("aorg_code", dsLpnStock.getString("org_code"));
        dataRow.setString("amtrl_code", dsLpnStock.getString("mtrl_code"));
        DataRow moLdQcItem = qcOtherInspectCommonService.getMoLdQcItem(dataRow);
        DataTable dsMtrlChkItem = moLdQcItem.getObject("dsmtrlchkitem", DataTable.class);
        // 参数bsp090未包含9且无检验项目时报错
        boolean bsp090 = this.bsOrgPrmService.getList(dsLpnStock.getString("org_code"), "bsp090", false).contains(String.valueOf(9));
        if (!bsp090 && dsMtrlChkItem.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0731", new Object[]{dsLpnStock.getString("mtrl_code")}));
        }
        // Stored for checkStepFor, checkVauleStepFor and qcSaveMoldQcData, all of which read
        // dsmtrlchkitem from params.
        params.setObject("dsmtrlchkitem", dsMtrlChkItem);
        return dsMtrlChkItem.isNotEmpty();
    }

    /**
     * 保存检验项数据
     */
    public void qcSaveMoldQcData(DataRow params){
        DataTable dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        DataRow row = params.getObject(MO_DS_LD_TABLE, DataTable.class).get(0);
        // The stock row is looked up with the feeding record's own values in mode 1, giving the
        // lpn label stored with the inspection.
        DataRow dsLpnStock = this.checkHelper.checkData("bs_lpn_stock", row, 1L);
        // 呆滞品检验操作记录保存
        DataRow qcRow = DataRowImpl.create();
        qcRow.setObject("aorg_code", params.getString("org_code"));
        qcRow.setObject("amo_code", params.getString("mo_code"));
        qcRow.setObject("alpn_id", dsLpnStock.getObject("lpn_id"));
        qcRow.setObject("alpn", dsLpnStock.getObject("lpn"));
        qcRow.setObject("amtrl_code", row.getObject("mtrl_code"));
        // acl_rs is the overall result the caller sends as ld_qc_qlty, stored next to the per-item
        // results in dsmtrlchkitem.
        qcRow.setObject("acl_rs", params.getInt("ld_qc_qlty"));
        qcRow.setObject("dsmtrlchkitem", dsMtrlChkItem);
        DataRow qcData = this.qcOtherInspectCommonService.insertMoLdQcData(qcRow);
        // cl_code must be in params before insertDb runs, or the feeding record's ld_qc_code is
        // written as null.
        params.setObject("cl_code", qcData.getObject("cl_code"));
    }
}
