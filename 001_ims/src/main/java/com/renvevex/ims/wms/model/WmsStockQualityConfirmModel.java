/*
 * Maintains the quality status of LPN stock rows: it lists eligible rows from bs_lpn_stock with
 * their location, store, material, unit, organisation and user names, and one POST endpoint
 * applies a batch action to the selected rows. The constructor builds the list SQL for the active
 * database type, and beforeSelect fills every named parameter in that SQL. The endpoint chooses
 * one of three batch methods by check_type: mark qualified, mark unqualified, or push the expiry
 * date back. Each batch method handles rows one at a time, keeps the text of at most three errors,
 * and returns the total, success and error counts with a formatted message.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * LPN库存质量状态维护
 */
@DataModel("wms/wmsStockQualityConfirm")
public class WmsStockQualityConfirmModel extends MasterDataModel {

    /**
     * Used to create the batch transaction code (createCode) and to write the per-row business log
     * (insertBsLog).
     */
    @Autowired
    private BsService bsService;

    /**
     * Registers the module code, the main table and a lambda that returns the list SQL; the lambda
     * reads configHelper's database type when it runs, not when it is registered.
     */
    public WmsStockQualityConfirmModel() {
        // 定义模块编码
        setModelCode("wms_stock_quality_confirm");
        // 定义主表名
        setTableName("bs_lpn_stock");
        // 查询主表及关联信息，并按数据库类型计算剩余有效天数
        setBaseSelectSqlProvider((eventObject) -> {
            // Every named placeholder in this SQL (:now, :lpn_qty, :qlty_stat, :loc_stat,
            // :is_scrap, :is_useup, :org_power_list, :lpn_lock_type) gets its value in
            // beforeSelect, so a new placeholder here needs a matching value there.
            StringBuilder stringBuilder = new StringBuilder();
            //@formatter:off
            stringBuilder.append("select bs_lpn_stock.*, ").append("\n");
            stringBuilder.append("ims_org.org_name, ").append("\n");
            stringBuilder.append("bs_storeloc.storesub_code, ").append("\n");
            stringBuilder.append("bs_storeloc.storerack_code,").append("\n");
            stringBuilder.append("vi_created_name.created_name, ").append("\n");
            stringBuilder.append("vi_updated_name.updated_name, ").append("\n");
            stringBuilder.append("bs_store.store_name, ").append("\n");
            stringBuilder.append("bs_mtrl.munit, ").append("\n");
            stringBuilder.append("bs_mtrl.mtrl_spcl, ").append("\n");
            stringBuilder.append("vi_bs_munit.munit_name, ").append("\n");
            stringBuilder.append("bs_mtrl.mtrl_name, ").append("\n");
            stringBuilder.append("bs_mtrl.mtype_code, ").append("\n");
            stringBuilder.append("bs_mtrl.sl_code, ").append("\n");
            stringBuilder.append("bs_sl.sl_name, ").append("\n");
            stringBuilder.append("bs_mtrl_type.mtype_name, ").append("\n");
            stringBuilder.append("bs_mtrl_sku_hd.sku_name, ").append("\n");
            stringBuilder.append("bs_mtrl.mtrl_desc, ").append("\n");
            // wms_surplus_exp_day is the whole-day gap from the server date to exp_date, so an
            // expiry ten days ahead yields 10 and one already past yields a negative number;
            // Oracle formats both sides to a date string and parses them back, which drops the
            // time of day before subtracting.
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') - to_timestamp(to_char(:now,'yyyy-MM-dd'),'yyyy-MM-dd')) ")
                        .append("wms_surplus_exp_day").append(" \n");
            } else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                // Unlike the Oracle branch, PostgreSQL hands :now straight to to_timestamp with
                // the date pattern, and only exp_date goes through to_char first.
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') - to_timestamp(:now,'yyyy-MM-dd')) ")
                        .append("wms_surplus_exp_day").append(" \n");
            } else if (configHelper.getDatabaseType() == DatabaseType.DM) {
                // datediff takes the start date first, so putting :now before exp_date keeps the
                // sign the same as the other branches: positive while the expiry is still ahead.
                stringBuilder.append("datediff(day, :now, bs_lpn_stock.exp_date) ")
                        .append("wms_surplus_exp_day").append(" \n");
            } else {
                // Any other database type fails the query here and gets no fallback expression.
                throw new UnsupportedDbException(configHelper.getDatabaseType());
            }
            stringBuilder.append("from ").append("bs_lpn_stock").append("\n");
            // All joins are left joins, so a stock row still appears when its reference data is
            // missing, with those columns null.
            stringBuilder.append("left join bs_storeloc on bs_storeloc.org_code = bs_lpn_stock.org_code and bs_storeloc.store_code = bs_lpn_stock.store_code ").append("\n");
            stringBuilder.append("and bs_storeloc.storeloc_code = bs_lpn_stock.storeloc_code ").append("\n");
            stringBuilder.append("left join bs_store on bs_store.org_code = bs_lpn_stock.org_code and bs_store.store_code = bs_lpn_stock.store_code ").append("\n");
            stringBuilder.append("left join bs_mtrl on bs_mtrl.org_code = bs_lpn_stock.org_code and bs_mtrl.mtrl_code = bs_lpn_stock.mtrl_code ").append("\n");
            // bs_mtrl_type and bs_sl are matched through bs_mtrl columns, so they are also null
            // whenever the material row itself is missing.
            stringBuilder.append("left join bs_mtrl_type on bs_mtrl.org_code = bs_mtrl_type.org_code and bs_mtrl.mtype_code = bs_mtrl_type.mtype_code ").append("\n");
            stringBuilder.append("left join bs_sl on bs_mtrl.org_code = bs_sl.org_code and bs_mtrl.sl_code = bs_sl.sl_code ").append("\n");
            // The SKU header must match organisation, material and SKU code together.
            stringBuilder.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code = bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_lpn_stock.sku_code ").append("\n");
            stringBuilder.append("left join vi_bs_munit on bs_lpn_stock.org_code=vi_bs_munit.org_code and bs_mtrl.munit=vi_bs_munit.munit ").append("\n");
            stringBuilder.append("left join ims_org on bs_lpn_stock.org_code = ims_org.org_code").append("\n");
            stringBuilder.append("left join vi_created_name on bs_lpn_stock.created_by=vi_created_name.user_code").append("\n");
            stringBuilder.append("left join vi_updated_name on bs_lpn_stock.updated_by=vi_updated_name.user_code").append("\n");
            // The strict greater-than together with lpn_qty = 0 leaves out rows with zero or
            // negative quantity.
            stringBuilder.append("where bs_lpn_stock.lpn_qty > :lpn_qty ").append("\n");
            stringBuilder.append("and bs_lpn_stock.qlty_stat in (:qlty_stat) ").append("\n");
            stringBuilder.append("and bs_lpn_stock.loc_stat = :loc_stat ").append("\n");
            stringBuilder.append("and bs_lpn_stock.is_scrap = :is_scrap ").append("\n");
            stringBuilder.append("and bs_lpn_stock.is_useup = :is_useup ").append("\n");
            // Only organisations in the user's select-permission list are returned.
            stringBuilder.append("and bs_lpn_stock.org_code in (:org_power_list) ").append("\n");
            stringBuilder.append("and bs_lpn_stock.lpn_lock_type = :lpn_lock_type ");
            //@formatter:on
            return stringBuilder.toString();
        });
    }

    /**
     * 默认查询条件
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        // Sets the fixed filter values for the base SQL's placeholders and a default sort order.
        List<Integer> qltyStat = new ArrayList<Integer>();
        // The date comes from the database server, so the day count in the SQL uses the same clock
        // as the stored expiry dates.
        Date now = masterDaoHelper.getServerDateTime();
        //可查询的质量状态
        qltyStat.add(2);
        qltyStat.add(3);

        // 实体数量大于0
        fixedParams.setInt("lpn_qty", 0);
        //库位状态
        fixedParams.setInt("loc_stat", 1);
        //质量状态
        fixedParams.setObject("qlty_stat", qltyStat);
        //锁定类型
        fixedParams.setInt("lpn_lock_type", 0);
        //是否报废
        fixedParams.setString("is_scrap", "n");
        //是否消耗完成
        fixedParams.setString("is_useup", "n");
        //服务器日期
        fixedParams.setDate("now", now);

        // 用户可访问的组织列表
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

        // 排序字段
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // Applied only when the client gives no order; a client-given order replaces it
            // entirely.
            selectParams.setOrderBy("store_code desc,mtrl_code desc,storeloc_code desc");
        }
    }

    /**
     * 质量状态合格
     */
    private DataRow qualified(DataRow param) {
        // Marks every row in ds_lpn as quality status 2, adds one bs_queue record and one business
        // log entry per row, and keeps going after a failing row.
        DataRow result = new DataRowImpl();
        DataTable dsLpn = param.getObject("ds_lpn", DataTable.class);

        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        DataRow codeParams = DataRowImpl.create();
        // The transaction code is made once, from the first row's organisation, so ds_lpn needs at
        // least one row and every queue record in the batch shares this code even when rows belong
        // to different organisations.
        codeParams.setString("org_code", dsLpn.get(0).getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String aTrxCode = bsService.createCode(codeParams);
        int successNum = 0;
        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow lpnRow = dsLpn.get(i);
            // This check runs outside the try, so an exception it throws leaves the method and
            // does not count as one failed row.
            checkHelper.checkDataRow(lpnRow, "lpn_id", 1L);
            // Only qlty_stat is a new value; the old_ fields carry the row as the client last read
            // it, the same names that overTimeQualityDay's explicit update uses in its where
            // clause.
            DataRow upStockRow = DataRowImpl.create();
            upStockRow.setObject("qlty_stat", 2);
            upStockRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
            upStockRow.setObject("old_qlty_stat", lpnRow.getObject("qlty_stat"));
            upStockRow.setObject("old_exp_date", lpnRow.getObject("exp_date"));
            upStockRow
                    .setObject("old_lpn_lock_type", lpnRow.getObject("lpn_lock_type"));
            upStockRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
            // An exception from the update, queue insert or log for this row is counted in ngNum
            // and the loop moves on to the next row.
            try {
                masterDaoHelper.updateTable("bs_lpn_stock", upStockRow);
                // Incremented right after the update, so trx_seq starts at 1 and numbers only rows
                // whose update went through; if the first row fails and the second succeeds, the
                // second gets trx_seq 1.
                successNum++;

                //写如队列表
                DataRow queueParam = new DataRowImpl();
                // Each queue record takes a fresh value from the queue_inc sequence.
                queueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                queueParam.setObject("org_code", lpnRow.getString("org_code"));
                queueParam.setString("trx_code", aTrxCode);
                queueParam.setObject("trx_seq", successNum);
                queueParam.setObject("trx_date", masterDaoHelper.getServerDateTime());
                queueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
                // QCS0006 is what tells a qualified record apart from unQualified's QCS0007; every
                // other queue field is filled the same way in both methods.
                queueParam.setObject("trx_type", "QCS0006");
                queueParam.setObject("opt_src_type", 134);
                queueParam.setObject("o_inf_type", 1);
                queueParam.setObject("ref_trx_seq", 0);
                queueParam.setObject("ref_trx_code", null);
                queueParam.setObject("merge_qty", BigDecimal.ZERO);
                queueParam.setObject("post_num", BigDecimal.ZERO);
                queueParam.setObject("is_del", "n");
                queueParam.setObject("lpn_id", lpnRow.getString("lpn_id"));
                queueParam.setObject("lpn", lpnRow.getString("lpn"));
                queueParam.setObject("mtrl_code", lpnRow.getString("mtrl_code"));
                queueParam.setObject("store_code", lpnRow.getString("store_code"));
                queueParam.setObject("sup_code", lpnRow.getString("sup_code"));
                // The queued quantity is the row's whole lpn_qty.
                queueParam.setObject("quantity", lpnRow.getNumeric("lpn_qty"));
                queueParam.setObject("erp_lotno", lpnRow.getString("erp_lotno"));
                queueParam.setObject("sku_code", lpnRow.getString("sku_code"));
                masterDaoHelper.insertTable("bs_queue", queueParam);

                // The log section named bs_lpn_stock receives upStockRow, so the entry keeps both
                // the new status and the old values.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", lpnRow.getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_WMS00064");
                bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
                bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
                bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
                bsLogDto.add("bs_lpn_stock").addAll(upStockRow);
                bsService.insertBsLog(bsLogDto);
            } catch (Exception e) {
                // The post-increment compares the count before this failure, so only the first
                // three failures add their text while ngNum still counts every failure; five
                // failures give ngNum 5 and three lines of text.
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }

        String message = "";
        if (ngNum == 0) {
            // The format arguments are total, succeeded and failed, where succeeded is size minus
            // ngNum; for example 10 rows with 2 failures give 10, 8, 2.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum});
        } else {
            // On any failure the error-variant message is used and the collected exception texts
            // follow it on new lines.
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum}) + "\n"
                    + errMsg;
        }

        // 区分实际成功失败错误条数
        result.setString("result_message", message);
        result.setInt("total_count", dsLpn.size());
        // The success count comes from the error count, not from successNum, so a row whose update
        // passed but whose queue insert or log failed counts only as an error.
        result.setInt("total_success_count", dsLpn.size() - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }

    /**
     * 质量状态不合格
     */
    private DataRow unQualified(DataRow param) {
        // Same flow as qualified, but it writes status 3, queue type QCS0007 and a log remark that
        // holds the reason the caller gave.
        DataRow result = new DataRowImpl();
        DataTable dsLpn = param.getObject("ds_lpn", DataTable.class);
        // The reason is read once and used in every row's log remark.
        String unqualifiedReason = param.getString("wms_unqualified_reason");
        // The message prefix is looked up once before the loop and reused for each row.
        String messageInfo = messageHelper.get("wms.msg.2357");

        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", dsLpn.get(0).getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String aTrxCode = bsService.createCode(codeParams);
        int successNum = 0;

        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow lpnRow = dsLpn.get(i);
            checkHelper.checkDataRow(lpnRow, "lpn_id", 1L);
            DataRow upStockRow = DataRowImpl.create();
            upStockRow.setObject("qlty_stat", 3);
            upStockRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
            upStockRow.setObject("old_qlty_stat", lpnRow.getObject("qlty_stat"));
            upStockRow.setObject("old_exp_date", lpnRow.getObject("exp_date"));
            upStockRow
                    .setObject("old_lpn_lock_type", lpnRow.getObject("lpn_lock_type"));
            upStockRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
            try {
                masterDaoHelper.updateTable("bs_lpn_stock", upStockRow);
                successNum++;
                // The remark is the prefix, the colon text and the reason joined together, built
                // fresh for each row.
                StringBuilder msg = new StringBuilder();
                msg.append(messageInfo);
                msg.append(messageHelper.get("common.colon"));
                msg.append(unqualifiedReason);
                //写如队列表
                DataRow queueParam = new DataRowImpl();
                queueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                queueParam.setObject("org_code", lpnRow.getString("org_code"));
                queueParam.setString("trx_code", aTrxCode);
                queueParam.setObject("trx_seq", successNum);
                queueParam.setObject("trx_date", masterDaoHelper.getServerDateTime());
                queueParam.setObject("trx_by", requestHelper.getUser().getUserCode());
                // QCS0007 marks the unqualified action in the queue.
                queueParam.setObject("trx_type", "QCS0007");
                queueParam.setObject("opt_src_type", 134);
                queueParam.setObject("o_inf_type", 1);
                queueParam.setObject("ref_trx_seq", 0);
                queueParam.setObject("ref_trx_code", null);
                queueParam.setObject("merge_qty", BigDecimal.ZERO);
                queueParam.setObject("post_num", BigDecimal.ZERO);
                queueParam.setObject("is_del", "n");
                queueParam.setObject("lpn_id", lpnRow.getString("lpn_id"));
                queueParam.setObject("lpn", lpnRow.getString("lpn"));
                queueParam.setObject("mtrl_code", lpnRow.getString("mtrl_code"));
                queueParam.setObject("store_code", lpnRow.getString("store_code"));
                queueParam.setObject("sup_code", lpnRow.getString("sup_code"));
                queueParam.setObject("quantity", lpnRow.getNumeric("lpn_qty"));
                queueParam.setObject("erp_lotno", lpnRow.getString("erp_lotno"));
                queueParam.setObject("sku_code", lpnRow.getString("sku_code"));
                masterDaoHelper.insertTable("bs_queue", queueParam);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", lpnRow.getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_WMS00064");
                bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
                bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
                bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
                // Only this method sets a remark on the log body; qualified logs without one.
                bsLogDto.getBody().setString("remark", msg.toString());
                bsLogDto.add("bs_lpn_stock").addAll(upStockRow);
                bsService.insertBsLog(bsLogDto);
            } catch (Exception e) {
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }

        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum}) + "\n"
                    + errMsg;
        }

        // 区分实际成功失败错误条数
        result.setString("result_message", message);
        result.setInt("total_count", dsLpn.size());
        result.setInt("total_success_count", dsLpn.size() - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }

    /**
     * 过检延效
     */
    private DataRow overTimeQualityDay(DataRow param) {

        // Extends expiry by wms_over_day days for each row, with no queue record and no
        // transaction code.
        DataRow result = new DataRowImpl();
        DataTable dsLpn = param.getObject("ds_lpn", DataTable.class);
        int overDay = param.getInt("wms_over_day");

        // This first pass checks every row before any update, and any row without an expiry date
        // throws and stops the whole batch, unlike the per-row failures counted in the second
        // loop.
        dsLpn.forEach((lpnRow) -> {
            DataRow lpnStockParam = new DataRowImpl();
            lpnStockParam.setString("model_code", "bs_lpn_stock");
            lpnStockParam.setLong("check_type", 1L);
            lpnStockParam.setString("lpn_id", lpnRow.getString("lpn_id"));
            // The expiry check is made on the row checkData returns for this lpn_id, not on the
            // row the client sent.
            DataRow lpnStockRow = checkHelper.checkData(lpnStockParam);
            // The error names the row by LPN if present, else by material and lot number, else by
            // material code; a row with none of these throws nothing and goes on to the update
            // loop.
            if (lpnStockRow.notExistsOrIsEmpty("exp_date")) {
                if (lpnStockRow.existsAndNotEmpty("lpn")) {
                    StringBuilder errMsg = new StringBuilder();
                    String lpnColumnName = messageHelper.get("column.lpn");
                    errMsg.append(lpnColumnName).append(messageHelper.get("common.colon")).append(lpnStockRow.getString("lpn"));
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2358", new Object[]{errMsg.toString()}));
                } else if (lpnStockRow.existsAndNotEmpty("lotno")) {
                    StringBuilder errMsg = new StringBuilder();
                    String mtrlCodeColumnName = messageHelper.get("column.mtrl_code");
                    String lotnoColumnName = messageHelper.get("column.lotno");
                    // Material and lot are joined with the stop-sign text between the two labelled
                    // parts.
                    errMsg.append(mtrlCodeColumnName).append(messageHelper.get("common.colon")).append(lpnStockRow.getString("mtrl_code")).append(messageHelper.get("common.stopsign")).append(lotnoColumnName).append(messageHelper.get("common.colon")).append(lpnStockRow.getString("lotno"));
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2358", new Object[]{errMsg.toString()}));
                } else if (lpnStockRow.existsAndNotEmpty("mtrl_code")) {
                    StringBuilder errMsg = new StringBuilder();
                    String mtrlCodeColumnName = messageHelper.get("column.mtrl_code");
                    errMsg.append(mtrlCodeColumnName).append(messageHelper.get("common.colon")).append(lpnStockRow.getString("mtrl_code"));
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2358", new Object[]{errMsg.toString()}));
                }
            }
        });
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow row = dsLpn.get(i);
            checkHelper.checkDataRow(row, "lpn_id", 1L);
            //@formatter:off
            String updateSql = "update bs_lpn_stock set exp_date = :exp_date " + "\n" + "where lpn_id =:old_lpn_id " + "\n" + "and qlty_stat = :old_qlty_stat " + "\n" + "and exp_date = :old_exp_date " + "\n" + "and lpn_lock_type = :old_lpn_lock_type " + "\n" + "and is_scrap = :old_is_scrap " + "\n" ;
            //@formatter:on
            DataRow upStockRow = DataRowImpl.create();
            // The new expiry is the client-sent exp_date plus overDay; with overDay 30 the date
            // moves 30 days later.
            upStockRow.setObject("exp_date", DateTimeUtils.addDays(row.getDate("exp_date"), overDay));
            upStockRow.setObject("old_lpn_id", row.getObject("lpn_id"));
            upStockRow.setObject("old_qlty_stat", row.getObject("qlty_stat"));
            upStockRow.setObject("old_exp_date", row.getObject("exp_date"));
            upStockRow.setObject("old_lpn_lock_type", row.getObject("lpn_lock_type"));
            upStockRow.setObject("old_is_scrap", row.getObject("is_scrap"));
            try {
                int affectRow = masterDaoHelper.update(updateSql, upStockRow);
                // A zero row count means the row no longer matches its old values; throwing here
                // sends it into the catch and counts it as a failure.
                if (affectRow == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("common.zero.row.affected", new Object[]{"bs_lpn_stock"}));
                }
            } catch (Exception e) {
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
                // A failed row skips the log; the log below sits outside the try, so an exception
                // there leaves the method instead of being counted.
                continue;
            }

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", row.getString("org_code"));
            // EVT_WMS00065 is the event for expiry extension; both status changes log
            // EVT_WMS00064.
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00065");
            bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
            bsLogDto.getBody().setString("lpn_id", row.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", row.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", row.getString("mtrl_code"));
            // The optional batch remark is copied onto each row's log entry.
            if (param.existsAndNotEmpty("remark")) {
                bsLogDto.getBody().setString("remark", param.getString("remark"));
            }
            bsLogDto.add("bs_lpn_stock").addAll(upStockRow);
            bsService.insertBsLog(bsLogDto);
        }

        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dsLpn.size(), dsLpn.size() - ngNum, ngNum}) + "\n"
                    + errMsg;
        }

        // 区分实际成功失败错误条数
        result.setString("result_message", message);
        // Unlike the status methods, a row is counted a success only after its update changed at
        // least one row.
        result.setInt("total_count", dsLpn.size());
        result.setInt("total_success_count", dsLpn.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Single entry point for all three batch actions; check_type is validated before it is read.
     */
    @ResponseBody
    @RequestMapping(value = "/wmsStockQualityConfirmModify", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow wmsStockQualityConfirmModify(@RequestBody Params params) {

        checkHelper.checkParams(params, "check_type", 3L);

        // 1 marks rows qualified, 2 marks them unqualified and 3 extends their expiry date.
        int checkType = params.getInt("check_type");
        /**
         * 质量状态合格
         **/
        if (checkType == 1) {
            return qualified(params);
            /**
             * 质量状态不合格
             **/
        } else if (checkType == 2) {
            return unQualified(params);
            /**
             * 过检延效
             **/
        } else if (checkType == 3) {
            return overTimeQualityDay(params);

        } else {
            // Any other check_type fails with a message that includes the value received.
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
        }
    }
}
