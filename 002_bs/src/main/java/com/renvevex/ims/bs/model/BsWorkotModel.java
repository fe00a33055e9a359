/*
 * Manages overtime orders: a bs_workot master row, its time-range details in bs_workot_dt and a
 * list of unsubmit reasons in bs_unapply_log, with the two child tables loaded as sub-models keyed
 * from the master row. Row hooks assign the order code and clear the time of ot_date on insert,
 * allow update or delete only while ot_audit_stat is 0, check that the referenced object exists,
 * and after an update compare the saved details with each other for overlaps. The audit state goes
 * from 0 to 1 on submit and from 1 to 2 on confirm, and unsubmit moves it back one step; each
 * change is written to bs_workot and logged. Confirming also checks the detail ranges against
 * other confirmed orders for the same object and date, and against calendar shifts or the
 * production line's fixed shift. A virtual detail import validates HH:mm ranges and marks rows
 * that overlap the grid's rows or each other.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 加班單主檔
 * - 加班單主檔、明細（bs_workot_dt）有一對多的關聯
 */
@DataModel("bs/bsWorkot")
public class BsWorkotModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Supplies createCode, which produces the order number from the BS_WORKOT_CODE rule when a new
     * order is inserted.
     */
    @Autowired
    private BsService bsService;

    static final int SHIFT_TYPE = 0;

    /**
     * Sets up the base query, the defaults for new rows, the org check, the auto-coded workot_code
     * and two child models whose queries use named parameters from the current master row.
     */
    public BsWorkotModel() {
        setModelCode("bs_workot");
        // All four object tables are joined on ot_obj_code within the same org. The code and name
        // columns of whichever table holds that code are filled, and the others come back null.
        // ims_user is joined twice to resolve the poster's and the auditor's names.
        setBaseSelectSql(
                "select bs_workot.*,\n" +
                        "ims_user.user_name post_name,\n" +
                        "ims_user2.user_name audit_name,\n" +
                        "bs_pt.pt_code,\n" +
                        "bs_pt.pt_name,\n" +
                        "bs_pl.pl_code,\n" +
                        "bs_pl.pl_name,\n" +
                        "bs_wu.wu_code,\n" +
                        "bs_wu.wu_name,\n" +
                        "bs_store.store_code,\n" +
                        "bs_store.store_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_workot\n" +
                        "left join ims_org on bs_workot.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_workot.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_workot.updated_by=vi_updated_name.user_code\n" +
                        "left join bs_pt on bs_workot.org_code = bs_pt.org_code and bs_workot.ot_obj_code = bs_pt.pt_code\n" +
                        "left join bs_pl on bs_workot.org_code = bs_pl.org_code and bs_workot.ot_obj_code = bs_pl.pl_code\n" +
                        "left join bs_wu on bs_workot.org_code = bs_wu.org_code and bs_workot.ot_obj_code = bs_wu.wu_code\n" +
                        "left join bs_store on bs_workot.org_code = bs_store.org_code and bs_workot.ot_obj_code = bs_store.store_code\n" +
                        "left join ims_user on ims_user.user_code = bs_workot.post_by \n" +
                        "left join ims_user ims_user2 on ims_user2.user_code = bs_workot.audit_by \n");
        // New orders start as drafts. State 0 is the only state beforeUpdateRow lets through for
        // update or delete, and submitRow requires it. Type 1 points ot_obj_code at bs_pt.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("ot_obj_type", 1);
            values.setInt("ot_audit_stat", 0);
            values.setInt("ot_src_type", 1);
        });
        // 組織
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // On insert, beforeUpdateRow also writes workot_code explicitly from the BS_WORKOT_CODE
        // numbering rule.
        setAutoCodeColumns(new String[]{"workot_code"});

        // 加班單明細
        SubDataModel bsWorkotDtModel = new SubDataModel("bs_workot_dt");
        // Details are matched on both workot_code and org_code, so the same order code in two orgs
        // keeps separate detail sets.
        bsWorkotDtModel.setBaseSelectSql(
                "select bs_workot_dt.*, \n" +
                        "vi_created_name.created_name, \n" +
                        "vi_updated_name.updated_name \n" +
                        "from bs_workot_dt\n" +
                        "left join ims_org on bs_workot_dt.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_workot_dt.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on bs_workot_dt.updated_by=vi_updated_name.user_code \n" +
                        "where bs_workot_dt.workot_code = :workot_code and bs_workot_dt.org_code = :org_code");
        // seq numbers the detail rows of one order, counting from the base of 1 set next.
        bsWorkotDtModel.setAutoIncColumnCode("seq");
        bsWorkotDtModel.setAutoIncBaseNum(1);
        add(bsWorkotDtModel);

        // Holds the reasons recorded by unSubmitRow, linked to the master by its global_id rather
        // than by the order code.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * The event can come from a sub-model, so each block first tests event.getModel() == this, and
     * detail rows pass through untouched. Three independent steps run in order: preparing an
     * insert, the draft-state guard for update and delete, and the existence check of the object
     * named by ot_obj_type and ot_obj_code.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 新增資料
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // 取得加班單號
            DataRow params = new DataRowImpl();
            // The numbering rule is looked up per org, so org_code must already be set on the new
            // row.
            params.setString("org_code", event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code", "BS_WORKOT_CODE");
            // Replaces any workot_code sent with the row. The details and the confirm checks find
            // the order by this code.
            event.getCurrentRow().setString("workot_code", bsService.createCode(params));

            //去除時分秒
            Calendar calendar = Calendar.getInstance();
            // Clearing the time keeps ot_date a whole day. getByObjAndStat matches other orders
            // with ot_date = :ot_date, so a stored time of day such as 14:30 would keep them from
            // matching orders of the same date at midnight.
            calendar.setTime(event.getCurrentRow().getDate("ot_date"));
            calendar.set(Calendar.HOUR_OF_DAY, 0);//小时
            calendar.set(Calendar.MINUTE, 0);//分钟
            calendar.set(Calendar.SECOND, 0);//秒
            calendar.set(Calendar.MILLISECOND, 0);//毫秒
            event.getCurrentRow().setDate("ot_date",calendar.getTime());
        }

        // 修改或刪除時
        if (event.getModel() == this) {
            boolean updateType = "update".equals(event.getUpdateType());
            boolean deleteType = "delete".equals(event.getUpdateType());
            if (updateType || deleteType) {
                // 檢查該筆資料的過帳狀態為未過帳
                DataRow workotParam = DataRowImpl.create();
                workotParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                workotParam.setString("workot_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "workot_code"));
                // The stored row is loaded by org_code and workot_code, and checkStat is given
                // ot_audit_stat 0 as the required state. A submitted (1) or confirmed (2) order
                // therefore has to be unsubmitted before it can be edited or deleted.
                checkHelper.checkStat(
                        checkHelper.checkData("bs_workot", workotParam, 1L),
                        "workot_code", "ot_audit_stat", 0);
            }
        }

        // jude is true only for inserts and updates of the master, so deletes skip the object
        // check.
        boolean jude = event.getModel() == this
                && ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()));
        // When ot_obj_type is absent or empty in the current row, no object check is made.
        if (jude && event.getCurrentRow().existsAndNotEmpty("ot_obj_type")) {
            // 商店
            if (4 == event.getCurrentRow().getInt("ot_obj_type")) {
                String storeCode = event.getCurrentRow().getString("ot_obj_code");
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                DataRow storeParam = DataRowImpl.create();
                storeParam.setString("org_code", orgCode);
                storeParam.setString("store_code", storeCode);
                // bs_store is checked with a different check_type value than the other three
                // tables.
                checkHelper.checkData("bs_store", storeParam, 65545L);
            } else if (1 == event.getCurrentRow().getInt("ot_obj_type")) {
                // 產線
                String ptCode = event.getCurrentRow().getString("ot_obj_code");
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                DataRow ptParam = DataRowImpl.create();
                ptParam.setString("org_code", orgCode);
                ptParam.setString("pt_code", ptCode);
                checkHelper.checkData("bs_pt", ptParam, 9L);
            } else if (2 == event.getCurrentRow().getInt("ot_obj_type")) {
                String plCode = event.getCurrentRow().getString("ot_obj_code");
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                DataRow plParam = DataRowImpl.create();
                plParam.setString("org_code", orgCode);
                plParam.setString("pl_code", plCode);
                checkHelper.checkData("bs_pl", plParam, 9L);
            } else {
                // Any type other than 1, 2 and 4, including 3, is checked against bs_wu.
                String wuCode = event.getCurrentRow().getString("ot_obj_code");
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                DataRow wuParam = DataRowImpl.create();
                wuParam.setString("org_code", orgCode);
                wuParam.setString("wu_code", wuCode);
                checkHelper.checkData("bs_wu", wuParam, 9L);
            }
        }
    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // 修改時檢查明細的加班時間是否有時間重疊
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            // On update, the saved details are compared pairwise with their next neighbour in the
            // order the query returns them, with no ORDER BY. Clashes are written by
            // judeTwoRowTime into the queried rows' _error_message_ and then thrown.
            String mnStoreSql =
                    "select \n" +
                            "org_code, \n" +
                            "workot_code, \n" +
                            "seq, \n" +
                            "ot_btime, \n" +
                            "ot_etime \n" +
                            "from bs_workot_dt \n" +
                            "where org_code = :org_code \n" +
                            "and workot_code = :workot_code";
            // The key comes from the master row, so the query returns every detail saved under
            // this order.
            DataRow workotDtParam = DataRowImpl.create();
            workotDtParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            workotDtParam.setString("workot_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "workot_code"));
            DataTable workDtTable = masterDaoHelper.select(mnStoreSql, workotDtParam);
            if (workDtTable.isNotEmpty()) {
                // i stops at size - 2 so that i + 1 stays in range, and a single detail gives no
                // pair to compare. Example: 08:00–10:00 followed by 09:30–11:00 fails, since
                // neither 08:00 >= 11:00 nor 10:00 <= 09:30 holds.
                for (int i = 0; i <= workDtTable.size() - 2; i++) {
                    DataRow row2 = workDtTable.get(i);
                    DataRow row21 = workDtTable.get(i + 1);
                    judeTwoRowTime(row2, row21);
                    // judeTwoRowTime catches its own BusinessException and stores the text on its
                    // first argument. The row is therefore inspected here, and the exception is
                    // raised from here.
                    if (row2.existsAndNotEmpty("_error_message_")) {
                        throw new BusinessException(row2.getString("_error_message_"));
                    }
                }
            }
        }
    }

    /**
     * Import counterpart of the object check in beforeUpdateRow, applied to bs_workot rows only.
     * The org is checked when one is given. Then ot_obj_code is copied into the code column of the
     * chosen table before checkDataRow and checkData run on that column and table. Here 1 maps to
     * bs_pt, 2 to bs_pl, 3 to bs_wu, and any other value to bs_store.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        if ("bs_workot".equals(model.getModelCode())) {
            if (dataRow.existsAndNotEmpty("org_code")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "ims_org");
                params.setString("org_code", dataRow.getString("org_code"));
                params.setLong("check_type", 9L);
                checkHelper.checkData(params);
            }
            // 當加班物件類別為產線時
            if (1 == dataRow.getInt("ot_obj_type")) {
                // The copied code column is written into the imported row itself and stays on it
                // after the checks.
                dataRow.setString("pt_code", dataRow.getString("ot_obj_code"));
                checkHelper.checkDataRow(dataRow, "pt_code", 5L);
                checkHelper.checkData("bs_pt", dataRow, 9L);
            } else if (2 == dataRow.getInt("ot_obj_type")) {
                // 當加班物件類別為生產線時
                dataRow.setString("pl_code", dataRow.getString("ot_obj_code"));
                checkHelper.checkDataRow(dataRow, "pl_code", 5L);
                checkHelper.checkData("bs_pl", dataRow, 9L);
            } else if (3 == dataRow.getInt("ot_obj_type")) {
                // 當加班物件類別為作業單位時
                dataRow.setString("wu_code", dataRow.getString("ot_obj_code"));
                checkHelper.checkDataRow(dataRow, "wu_code", 5L);
                checkHelper.checkData("bs_wu", dataRow, 9L);
            } else {
                // 當加班物件類別為商店時
                dataRow.setString("store_code", dataRow.getString("ot_obj_code"));
                checkHelper.checkDataRow(dataRow, "store_code", 5L);
                checkHelper.checkData("bs_store", dataRow, 65545L);
            }
        }
    }

    /**
     * Acts only on the import step of a bs_workot_dt import flagged virtual_import y. Clean file
     * rows first get a format and order check, then an overlap check against the grid.
     * rebuildResult runs after each of the two passes that write _error_message_ onto rows.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))
                && "bs_workot_dt".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {
            // result_data holds the parsed file rows. The bs_workot_dt entry of the request holds
            // the grid rows, which compareTimeDataTable reorders and extends in place.
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            DataTable gridDataTable = importParams.getObject("bs_workot_dt", com.renvevex.ims.fa.core.dao.DataTable.class);
            SimpleDateFormat sp = new SimpleDateFormat("HH:mm");

            excelDataTable.forEach(row -> {
                // Rows that already carry an error are skipped here and again in
                // compareTimeDataTable, so each row keeps the first message it received.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    checkImportJude(row);
                }
            });
            importHelper.rebuildResult(importParams, result);

            compareTimeDataTable(excelDataTable, gridDataTable);
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Stops at the first problem. An unparsable begin or end gives bs.msg.0713 with that column's
     * label, and a begin not before the end gives bs.msg.2386 with both values. So 22:00–02:00 and
     * 09:00–09:00 are both rejected, while 08:00–12:00 passes.
     */
    private void checkImportJude(DataRow row) {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        // The column labels come from messageHelper, so the message names each column by its
        // displayed label.
        String otBtimeColumn = messageHelper.get("column.ot_btime");
        String otEtimeColumn = messageHelper.get("column.ot_etime");
        Date otBtimeDate = null;
        Date otEtimeDate = null;
        try {
            otBtimeDate = sp.parse(row.getString("ot_btime"));
        } catch (Exception e) {
            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", new Object[]{otBtimeColumn}));
            return;
        }
        try {
            otEtimeDate = sp.parse(row.getString("ot_etime"));
        } catch (Exception e) {
            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", new Object[]{otEtimeColumn}));
            return;
        }
        if (otBtimeDate.getTime() >= otEtimeDate.getTime()) {
            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2386", new Object[]{row.getString("ot_etime"), row.getString("ot_btime")}));
        }
    }

    // 循环判断重叠的时间
    private void compareTimeDataTable(DataTable excelTabel, DataTable dataTable) {
        // 將異常的資料刪除掉
        DataTable errExcelTabel = new DataTable();
        // Rows with errors are taken out so that neither the sort nor the overlap check sees them.
        // They are appended again at the end, so the table ends up as the clean rows in start
        // order followed by the error rows.
        errExcelTabel.addRows(excelTabel.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(excelTabel::remove);
        // 按照開始時間從小到大
        List<DataRowImpl> sortTable = excelTabel.stream().sorted(Comparator.comparing(o -> o.getString("ot_btime"))).collect(Collectors.toList());
        excelTabel.clearRows();
        excelTabel.addRows(sortTable);
        // The grid table from the request is reordered in place as well.
        List<DataRowImpl> sortDataTable = dataTable.stream().sorted(Comparator.comparing(o -> o.getString("ot_btime"))).collect(Collectors.toList());
        dataTable.clearRows();
        dataTable.addRows(sortDataTable);
        // When grid rows exist, each clean file row is compared with every grid row, and a row
        // that passes is appended to the grid. Later file rows are therefore also compared with
        // earlier accepted ones. Example: grid 08:00–10:00, file rows 09:00–11:00 and 10:00–12:00.
        // The first file row is marked; the second passes, because 10:00 >= 10:00, and joins the
        // grid.
        if (dataTable.isNotEmpty()) {
            for (int i = 0; i < excelTabel.size(); i++) {
                DataRowImpl row = (DataRowImpl) excelTabel.get(i);
                // A file row is still compared after its first clash, so the message left on it
                // comes from the last clashing grid row.
                for (int j = 0; j < dataTable.size(); j++) {
                    DataRow dataTableRow = dataTable.get(j);
                    try {
                        judeTwoRowTime(row, dataTableRow);
                    } catch (Exception e) {
                        row.setString("_error_message_", e.getMessage());
                    }
                }
                // Only rows that have no message after all comparisons join the grid, so one clash
                // is enough to keep a row out.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    dataTable.add(row);
                }
            }
        } else {
            // With an empty grid, only neighbours in start order are compared, and a clash marks
            // the earlier row of the pair. Example: 08:00–10:00 then 09:00–11:00 marks only
            // 08:00–10:00.
            for (int i = 0; i <= excelTabel.size() - 2; i++) {
                DataRow row = excelTabel.get(i);
                DataRow row2 = excelTabel.get(i + 1);
                judeTwoRowTime(row, row2);
            }
        }

        excelTabel.addRows(errExcelTabel.getRows());
    }

    // 判断两个时间段之间是否有重叠
    private void judeTwoRowTime(DataRow row, DataRow nextRow) {
        // Two ranges are apart when one begins at or after the other ends, so touching ranges such
        // as 08:00–10:00 and 10:00–12:00 pass. The BusinessException raised on a clash is caught
        // by the method's own catch, as are parse failures. Its message is stored in row's
        // _error_message_; nextRow is not changed, and the caller sees no exception from the try
        // block.
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        Date otBtimeDate = null;
        Date otEtimeDate = null;
        Date otBtimeDateNext = null;
        Date otEtimeDateNext = null;
        try {
            otBtimeDate = sp.parse(row.getString("ot_btime"));
            otEtimeDate = sp.parse(row.getString("ot_etime"));

            otBtimeDateNext = sp.parse(nextRow.getString("ot_btime"));
            otEtimeDateNext = sp.parse(nextRow.getString("ot_etime"));
            boolean jude = otBtimeDate.getTime() >= otEtimeDateNext.getTime() ||
                    otEtimeDate.getTime() <= otBtimeDateNext.getTime();
            if (!jude) {
                StringBuilder rowColumValue = new StringBuilder();
                StringBuilder rowColumValueNext = new StringBuilder();
                rowColumValue.append(row.getString("ot_btime")).append(" ~ ").append(row.getString("ot_etime"));
                rowColumValueNext.append(nextRow.getString("ot_btime")).append(" ~ ").append(nextRow.getString("ot_etime"));
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0177", new Object[]{rowColumValue.toString(), rowColumValueNext.toString()}));
            }
        } catch (Exception e) {
            row.setString("_error_message_", e.getMessage());
        }
    }

    /**
     * The posting rule: the order must be a draft (ot_audit_stat 0) and have at least one detail
     * row, otherwise bs.msg.2342 names the order. No overlap or shift checks run at this step;
     * they run on confirm.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        // 查詢並檢查加班單主檔
        checkHelper.checkStat(
                checkHelper.checkData("bs_workot", dataRow, 1L),
                "workot_code", "ot_audit_stat", 0);
        // 查詢並檢查加班單明細檔，主檔一定要有明細檔才能過帳
        String sql = "select 1 from bs_workot_dt where org_code=:org_code and workot_code=:workot_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.2342", new Object[]{dataRow.getString("workot_code")}));
        // 過帳的時候先將is_submit賦值為y
        dataRow.setString("is_submit", "y");
        // 檢查通過則更新為已過帳，註記人員與時間
        DataRow updateParams = new DataRowImpl();
        // updateParams carries the new state, the poster and the server time, next to old_ copies
        // of the values read before the change and of the key. The same row is passed to insertLog
        // as log_data.
        updateParams.setObject("ot_audit_stat", 1);
        updateParams.setObject("post_by", (requestHelper.getUser().getUserCode()));
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_ot_audit_stat", dataRow.getObject("ot_audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_workot_code", dataRow.getObject("workot_code"));
        masterDaoHelper.updateTable("bs_workot", updateParams);

        // 插入日誌
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * The confirm rule: the order must be posted (ot_audit_stat 1). Its detail ranges must then
     * overlap neither other confirmed orders for the same object and date nor the shifts checked
     * by compareWorkDay. Any clash throws before bs_workot is updated, so a failed confirm leaves
     * the order at state 1.
     */
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // 查詢並檢查加班單主檔
        checkHelper.checkStat(
                checkHelper.checkData("bs_workot", dataRow, 1L),
                "workot_code", "ot_audit_stat", 1);
        // 確認的時候先將is_submit賦值為n
        dataRow.setString("is_submit", "n");
        // 判斷加班時間是否與其他加班單或班別時間段重疊
        judgeTimeForOtherWorkOt(dataRow);
        // 檢查通過則更新為已確認，註記人員與時間
        DataRow updateParams = new DataRowImpl();
        // The state moves to 2, and audit_by and audit_date record the confirming user and the
        // server time.
        updateParams.setObject("ot_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_ot_audit_stat", dataRow.getObject("ot_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_audit_date", dataRow.getObject("audit_date"));
        updateParams.setObject("old_workot_code", dataRow.getObject("workot_code"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        masterDaoHelper.updateTable("bs_workot", updateParams);
        // 插入日誌
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Steps an order back one state. Posted (1) returns to draft (0) with post_by and post_date
     * cleared; confirmed (2) returns to posted (1) with audit_by and audit_date cleared. checkStat
     * is given 1 and 2 as the allowed states. Both tests read dataRow, which the update does not
     * change, so at most one block runs.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // 查詢並檢查加班單主檔
        checkHelper.checkStat(
                checkHelper.checkData("bs_workot", dataRow, 1L),
                "workot_code", "ot_audit_stat", new int[]{1, 2});
        // The reason comes from the request parameters, not from the order row, and is saved in
        // bs_unapply_log below.
        String reason = params.getString("reason");
        DataRow updateParams = null;
        if (dataRow.getInt("ot_audit_stat") == 1) {
            //已過帳狀態
            updateParams = new DataRowImpl();
            updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
            updateParams.setObject("old_workot_code", dataRow.getObject("workot_code"));
            updateParams.setObject("old_ot_audit_stat", 1);
            updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
            updateParams.setObject("old_post_date", dataRow.getObject("post_date"));
            //已過帳反過帳狀態
            updateParams.setString("post_by", null);
            updateParams.setDate("post_date", null);
            updateParams.setInt("ot_audit_stat", 0);
            masterDaoHelper.updateTable("bs_workot", updateParams);
        }
        if (dataRow.getInt("ot_audit_stat") == 2) {
            //已確認狀態
            updateParams = new DataRowImpl();
            updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
            updateParams.setObject("old_workot_code", dataRow.getObject("workot_code"));
            updateParams.setObject("old_ot_audit_stat", 2);
            updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
            updateParams.setObject("old_audit_date", dataRow.getObject("audit_date"));
            //已確認反確認狀態
            updateParams.setString("audit_by", null);
            updateParams.setDate("audit_date", null);
            updateParams.setInt("ot_audit_stat", 1);
            masterDaoHelper.updateTable("bs_workot", updateParams);
        }
        // 插入日誌
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        // 插入原因資料
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each reason row is keyed by a fresh value of the unapplylog_inc sequence and linked to
        // the order's global_id, which is how the unapply sub-model finds it.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    // 判断加班时间是否与同对象的其他加班单及日历班别重叠
    private void judgeTimeForOtherWorkOt(DataRow dataRow) {
        // Compares every detail range of this order with every detail range of other orders that
        // share its org, object type, object code and ot_date and whose state getByObjAndStat
        // allows. The first clash throws bs.msg.0186 naming both orders. After that,
        // compareWorkDay checks the ranges against calendar and fixed shifts.
        int otObjType = dataRow.getInt("ot_obj_type");
        String otObjCode = dataRow.getString("ot_obj_code");
        DataRow workotDtParam = DataRowImpl.create();
        workotDtParam.setString("org_code", dataRow.getString("org_code"));
        workotDtParam.setString("workot_code", dataRow.getString("workot_code"));
        workotDtParam.setInt("ot_obj_type", otObjType);
        workotDtParam.setString("ot_obj_code", otObjCode);
        workotDtParam.setDate("ot_date", dataRow.getDate("ot_date"));
        // 是否为过帳
        workotDtParam.setString("is_submit", dataRow.getString("is_submit"));
        // 加班单的明细
        DataTable workot = getWorkot(workotDtParam);
        // 同对象同日期的其他加班单以及明细
        DataTable workotAndDt = getByObjAndStat(workotDtParam);
        // 按照开始时间从小到大
        List<DataRowImpl> sortTable = workot.stream().sorted(Comparator.comparing(o -> o.getString("ot_btime"))).collect(Collectors.toList());
        workot.clearRows();
        workot.addRows(sortTable);
        List<DataRowImpl> sortDataTable = workotAndDt.stream().sorted(Comparator.comparing(o -> o.getString("ot_btime"))).collect(Collectors.toList());
        workotAndDt.clearRows();
        workotAndDt.addRows(sortDataTable);
        // 同一对象的加班时间不允许重叠
        for (int i = 0; i < workot.size(); i++) {
            for (int j = 0; j < workotAndDt.size(); j++) {
                judeTwoRowTimeOtherErrmsg(workot.get(i), workotAndDt.get(j));
            }
        }
        compareWorkDay(dataRow);
    }

    /**
     * Uses the same apart rule as judeTwoRowTime but throws instead of marking a row: a time that
     * does not parse as HH:mm becomes a SystemException, and a clash becomes a BusinessException.
     * Example: 13:00–15:00 against another order's 14:00–16:00 clashes, since 13:00 < 16:00 and
     * 15:00 > 14:00.
     */
    private void judeTwoRowTimeOtherErrmsg(DataRow row, DataRow nextRow) {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        Date otBtimeDate = null;
        Date otEtimeDate = null;
        Date otBtimeDateNext = null;
        Date otEtimeDateNext = null;
        try {
            otBtimeDate = sp.parse(row.getString("ot_btime"));
            otEtimeDate = sp.parse(row.getString("ot_etime"));

            otBtimeDateNext = sp.parse(nextRow.getString("ot_btime"));
            otEtimeDateNext = sp.parse(nextRow.getString("ot_etime"));
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
        boolean jude = otBtimeDate.getTime() >= otEtimeDateNext.getTime() ||
                otEtimeDate.getTime() <= otBtimeDateNext.getTime();
        if (!jude) {
            StringBuilder rowColumValue = new StringBuilder();
            StringBuilder rowColumValueNext = new StringBuilder();
            rowColumValue.append(row.getString("ot_btime")).append(" - ").append(row.getString("ot_etime"));
            rowColumValueNext.append(nextRow.getString("ot_btime")).append(" - ").append(nextRow.getString("ot_etime"));
            // row's workot_code is this order's own code, from the getWorkot result; nextRow's is
            // the other order's code, from getByObjAndStat.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0186", new Object[] {row.getString("workot_code"), rowColumValue.toString(), nextRow.getString("workot_code"), rowColumValueNext.toString()}));
        }
    }

    /**
     * Returns one row per detail of each other matching order, joined to its master, and excludes
     * the order itself by workot_code. Because of the left join, an order without details still
     * gives one row, with null times.
     */
    private DataTable getByObjAndStat(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("workot_code", params.getString("workot_code"));
        // The list fills the IN clause: [1, 2] when is_submit is y, otherwise [2]. Drafts (0) are
        // never included.
        List<Integer> otAuditStatList = new ArrayList<>(16);
        // 过帳时包含已过帳的加班单，0状态不参与查询
        if ("y".equals(params.getString("is_submit"))) {
            otAuditStatList.add(1);
        }
        otAuditStatList.add(2);
        dataRow.setObject("ot_audit_stat", otAuditStatList);
        dataRow.setInt("ot_obj_type", params.getInt("ot_obj_type"));
        dataRow.setString("ot_obj_code", params.getString("ot_obj_code"));
        dataRow.setDate("ot_date", params.getDate("ot_date"));
        String selectSql = "select bs_workot.org_code, \n" +
                "bs_workot.workot_code, \n" +
                "bs_workot.ot_obj_type, \n" +
                "bs_workot.ot_obj_code, \n" +
                "bs_workot.ot_date, \n" +
                "bs_workot.ot_case, \n" +
                "bs_workot.ot_audit_stat, \n" +
                "bs_workot.ot_src_type, \n" +
                "bs_workot.post_by, \n" +
                "bs_workot.post_date, \n" +
                "bs_workot_dt.ot_btime, \n" +
                "bs_workot_dt.ot_etime \n" +
                "from bs_workot \n" +
                "left join bs_workot_dt on bs_workot_dt.org_code = bs_workot.org_code and bs_workot_dt.workot_code = bs_workot.workot_code \n" +
                "where bs_workot.org_code = :org_code \n" +
                "and bs_workot.ot_audit_stat in (:ot_audit_stat) \n" +
                "and bs_workot.ot_obj_type = :ot_obj_type \n" +
                "and bs_workot.ot_obj_code = :ot_obj_code \n" +
                "and bs_workot.workot_code != :workot_code \n" +
                "and bs_workot.ot_date = :ot_date \n" +
                "order by bs_workot.ot_date,bs_workot_dt.ot_btime asc";
        DataTable result = masterDaoHelper.select(selectSql, dataRow);
        return result;
    }

    // 获取加班单的明细
    private DataTable getWorkot(DataRow params) {
        // Loads this order's detail ranges with the master's ot_date joined onto each row.
        // compareWorkTimeAndShiftTime takes the overtime date from that column.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("workot_code", params.getString("workot_code"));
        String selectSql = "select bs_workot_dt.org_code , \n" +
                "bs_workot_dt.workot_code, \n" +
                "bs_workot.ot_date, \n" +
                "bs_workot_dt.ot_btime, \n" +
                "bs_workot_dt.ot_etime \n" +
                "from bs_workot_dt \n" +
                "left join bs_workot on bs_workot.org_code = bs_workot_dt.org_code and bs_workot.workot_code = bs_workot_dt.workot_code \n" +
                "where bs_workot_dt.org_code = :org_code \n" +
                "and bs_workot_dt.workot_code = :workot_code \n" +
                "order by bs_workot_dt.ot_btime asc";
        return masterDaoHelper.select(selectSql, dataRow);
    }

    // 获取两天日历
    private DataTable getCalList(DataRow dataRow) {
        // Returns the org's calendar rows from cal_date_before through cal_date, both included.
        // Org-wide rows with an empty pt_code and rows for any pt_code come back together, and
        // compareWorkDay splits them. The day before is fetched because a shift on that day that
        // runs past midnight reaches into the overtime date.
        String sql =
                "select bs_cal.org_code, \n" +
                        "bs_cal.seq, \n" +
                        "bs_cal.cal_date, \n" +
                        "bs_cal.cal_dtype, \n" +
                        "bs_cal.shift_code, \n" +
                        "bs_cal.pt_code \n" +
                        "from bs_cal \n" +
                        "where bs_cal.org_code = :org_code \n" +
                        "and bs_cal.cal_date between :cal_date_before and :cal_date ";
        return masterDaoHelper.select(sql, dataRow);
    }

    // 通过pl_code查询生产线资料
    private DataRow getPtCodeByplCode(DataRow dataRow) {
        // Reads the bs_pl row named by ot_obj_code. The caller treats a null result as an
        // undefined line, and of the columns it uses fix_shift_code and pt_code.
        String sql = "select \n" +
                "org_code, \n" +
                "pl_code, \n" +
                "pt_code, \n" +
                "phase_code, \n" +
                "pl_type, \n" +
                "is_pschk, \n" +
                "max_put_count, \n" +
                "vm_store_code, \n" +
                "fix_shift_code, \n" +
                "is_valid \n" +
                "from bs_pl \n" +
                "where bs_pl.org_code = :org_code and bs_pl.pl_code = :ot_obj_code";
        DataRow dataRowResult = masterDaoHelper.selectOne(sql, dataRow);
        return dataRowResult;
    }

    // 根据加班单对象类型判断加班时间是否与日历班别时间重叠
    private void compareWorkDay(DataRow dataRow) {
        // Chooses the shift source by ot_obj_type. Type 1 uses the calendar rows of the bs_pt
        // code, or the org-wide rows if there are none. Type 2 uses the line's fixed shift if it
        // has one, otherwise calendar rows of the line's pt_code or the org-wide rows. Types 3 and
        // 4 use only the org-wide rows, and other values are not checked. On each calendar path, a
        // chosen row dated ot_date with cal_dtype 2 ends the check without error, and only rows
        // with cal_dtype 1 have their shift compared.
        int otObjType = dataRow.getInt("ot_obj_type");
        Date otDate = dataRow.getDate("ot_date");
        String otObjCode = dataRow.getString("ot_obj_code");
        String orgCode = dataRow.getString("org_code");
        String workotCode = dataRow.getString("workot_code");
        // A formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DataRow workotParam = DataRowImpl.create();
        workotParam.setString("org_code", orgCode);
        workotParam.setString("workot_code", workotCode);
        DataTable workotDt = getWorkot(workotParam);
        DataTable tmpCalOt = new DataTable();
        // tmpCalOt turns each detail into full date-time strings on its ot_date; for example,
        // 18:00–20:00 on day D becomes D 18:00:00 to D 20:00:00. Only the fixed-shift check uses
        // it.
        workotDt.stream().forEach(row -> {
            DataRowImpl tmpCalLvRow = new DataRowImpl();
            String shiftbTime = format.format(row.getDate("ot_date")) + " " + row.getString("ot_btime") + ":00";
            String shifteTime = format.format(row.getDate("ot_date")) + " " + row.getString("ot_etime") + ":00";
            tmpCalLvRow.setString("shift_b", shiftbTime);
            tmpCalLvRow.setString("shift_e", shifteTime);
            tmpCalLvRow.setString("ot_btime", row.getString("ot_btime"));
            tmpCalLvRow.setString("ot_etime", row.getString("ot_etime"));
            tmpCalLvRow.setDate("date", row.getDate("ot_date"));
            tmpCalOt.add(tmpCalLvRow);
        });
        DataRow calRow = DataRowImpl.create();
        Calendar calendar = Calendar.getInstance();
        // cal_date_before is the day before ot_date and cal_date is ot_date itself, both at
        // midnight, giving the two-day window for getCalList.
        Date beforOneOtDate = DateTimeUtils.addDays(otDate, -1);
        calendar.setTime(beforOneOtDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);//小时
        calendar.set(Calendar.MINUTE, 0);//分钟
        calendar.set(Calendar.SECOND, 0);//秒
        calendar.set(Calendar.MILLISECOND, 0);//毫秒
        Calendar calendarOther = Calendar.getInstance();
        calendarOther.setTime(otDate);
        calendarOther.set(Calendar.HOUR_OF_DAY, 0);//小时
        calendarOther.set(Calendar.MINUTE, 0);//分钟
        calendarOther.set(Calendar.SECOND, 0);//秒
        calendarOther.set(Calendar.MILLISECOND, 0);//毫秒
        calRow.setString("org_code", orgCode);
        calRow.setDate("cal_date_before", calendar.getTime());
        calRow.setDate("cal_date", calendarOther.getTime());
        DataTable calList = getCalList(calRow);
        // 产线加班
        if (otObjType == 1) {
            // Calendar rows for this bs_pt code take precedence: if any exists within the two
            // days, only those rows are used.
            boolean ptCalIsExist = calList.stream().anyMatch(o -> o.existsAndNotEmpty("pt_code") && otObjCode.equals(o.getString("pt_code")));
            if (ptCalIsExist) {
                List<DataRowImpl> isPtCalList = calList.stream().filter(o -> o.existsAndNotEmpty("pt_code") && otObjCode.equals(o.getString("pt_code"))).collect(Collectors.toList());
                // The test looks only at rows dated ot_date; a cal_dtype 2 row on the day before
                // does not end the check.
                boolean judge = isPtCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
                if (judge) {
                    return;
                }
                for (int i = 0; i < isPtCalList.size(); i++) {
                    DataRow isPtCalRow = isPtCalList.get(i);
                    String shiftCode = isPtCalRow.getString("shift_code");
                    // Each cal_dtype 1 row loads its shift details and stamps them with its own
                    // cal_date, which checkOverLap uses as the shift's date. shift_type is read
                    // from the first detail row, so the shift must have at least one detail.
                    if (1 == isPtCalRow.getInt("cal_dtype")) {
                        DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                        shiftDt.stream().forEach(row -> {
                            row.setDate("date", isPtCalRow.getDate("cal_date"));
                        });
                        // shift_type 1 compares all shift rows. Any other value is treated as a
                        // weekly shift, and only rows whose wday equals ot_date's weekday are
                        // compared. Passing otObjType 1 makes a clash report bs.msg.0193.
                        if (1 == shiftDt.get(0).getInt("shift_type")) {
                            compareWorkTimeAndShiftTime(workotDt, shiftDt, otObjType);
                        } else {
                            // 班别 周期班
                            int otWeek = BsUtils.dateToWeek(otDate);
                            compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, otObjType);
                        }
                    }
                }
            } else {
                // Org-wide calendar rows are those with an empty pt_code. Passing 4 as the type
                // below makes a clash report bs.msg.0955 instead of bs.msg.0193. In this branch
                // only shift types 1 and 2 are compared.
                List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code") && !otObjCode.equals(o.getString("pt_code"))).collect(Collectors.toList());
                boolean judge = notPtCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
                if (judge) {
                    return;
                }
                for (int i = 0; i < notPtCalList.size(); i++) {
                    DataRow notPtCalRow = notPtCalList.get(i);
                    String shiftCode = notPtCalRow.getString("shift_code");
                    if (1 == notPtCalRow.getInt("cal_dtype")) {
                        DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                        shiftDt.stream().forEach(row -> {
                            row.setDate("date", notPtCalRow.getDate("cal_date"));
                        });
                        if (1 == shiftDt.get(0).getInt("shift_type")) {
                            compareWorkTimeAndShiftTime(workotDt, shiftDt, 4);
                        }
                        if (2 == shiftDt.get(0).getInt("shift_type")) {
                            int otWeek = BsUtils.dateToWeek(otDate);
                            compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, 4);
                        }
                    }
                }
            }
        }
        // 生產線加班
        if (otObjType == 2) {
            // tmpCal collects the fixed shift as absolute date-time ranges for each detail date,
            // to be compared with tmpCalOt.
            DataTable tmpCal = new DataTable();
            DataRow rowParam = DataRowImpl.create();
            rowParam.setString("org_code", orgCode);
            rowParam.setString("ot_obj_code", otObjCode);
            DataRow plCodeInfo = getPtCodeByplCode(rowParam);
            if(plCodeInfo==null){
                //生產線%s在組織下%s未定義
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(rowParam,"pl_code","org_code"));
            }
            // A fixed shift on the line replaces the calendar: once this block finishes, the
            // method returns without reading calList.
            if (plCodeInfo.existsAndNotEmpty("fix_shift_code")) {
                //检查固定班别的有效性
                DataRow shiftParams= DataRowImpl.create();
                shiftParams.setString("model_code","bs_shift");
                shiftParams.setLong("check_type",9L);
                shiftParams.setString("org_code",orgCode);
                shiftParams.setString("shift_code",plCodeInfo.getString("fix_shift_code"));
                checkHelper.checkData(shiftParams);
                // 固定班
                DataTable shiftDt = getShiftDtByShiftCode(orgCode, plCodeInfo.getString("fix_shift_code"));
                //判断固定班是否有明细
                if(shiftDt.isEmpty()){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2982",new Object[]{
                            dataRow.getString("workot_code"),
                            otObjCode,
                            plCodeInfo.getString("fix_shift_code")
                    }));
                }
                if (2 == shiftDt.get(0).getInt("shift_type")) {
                    // 处理日历
                    workotDt.forEach(row -> {
                        // Weekly fixed shift: each detail date's weekday selects the shift rows
                        // with a matching wday. A range crossing midnight is cut at 23:59:59 of
                        // that day.
                        Date otDateRow = row.getDate("ot_date");
                        int week = BsUtils.dateToWeek(otDateRow);
                        DataTable weekShiftDt = new DataTable();
                        weekShiftDt.addRows(shiftDt.stream().filter(o -> week == o.getInt("wday")).collect(Collectors.toList()));
                        weekShiftDt.stream().forEach(o -> {
                            DataRowImpl tmpCalRow = new DataRowImpl();
                            String shiftbTime = format.format(otDateRow) + " " + o.getString("shift_b") + ":00";
                            String shifteTime = compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))
                                    ? format.format(otDateRow) + " 23:59:59"
                                    : format.format(otDateRow) + " " + o.getString("shift_e") + ":00";
                            tmpCalRow.setString("shift_b", shiftbTime);
                            tmpCalRow.setString("shift_e", shifteTime);
                            tmpCalRow.setDate("date", otDateRow);
                            tmpCal.add(tmpCalRow);
                        });
                    });
                } else {
                    workotDt.stream().forEach(row -> {
                        Date calDate = row.getDate("ot_date");
                        shiftDt.stream().forEach(o -> {
                            DataRowImpl tmpCalRow = new DataRowImpl();
                            // Every shift row is laid onto every detail date D. A shift
                            // 22:00–06:00 adds D 22:00:00–D 23:59:59 tagged D-1, D 00:00:00–D
                            // 06:00:00 tagged D, and D 22:00:00–D 23:59:59 again tagged D. A shift
                            // 22:00–00:00 adds only D 22:00:00–D 23:59:59, and 08:00–08:00 adds
                            // only the first two kinds. The date tag groups rows in mergeTime,
                            // while the strings all use D.
                            if (compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))) {
                                //跨天的班别，拆分为多段不超过23:59:59的时间
                                String shiftbTimeFirst = format.format(calDate) + " " + o.getString("shift_b") + ":00";
                                String shifteTimeFirst = format.format(calDate) + " 23:59:59";
                                boolean needBreak = "00:00".equals(o.getString("shift_e"));
                                if (needBreak) {
                                    // 结束时间为00:00的，需要特殊处理
                                    tmpCalRow.setString("shift_b", shiftbTimeFirst);
                                    tmpCalRow.setString("shift_e", shifteTimeFirst);
                                    tmpCalRow.setDate("date", calDate);
                                    tmpCal.add(tmpCalRow);
                                    return;
                                }
                                tmpCalRow.setString("shift_b", shiftbTimeFirst);
                                tmpCalRow.setString("shift_e", shifteTimeFirst);
                                tmpCalRow.setDate("date", DateTimeUtils.addDays(calDate, -1));
                                tmpCal.add(tmpCalRow);
                                DataRowImpl tmpCalSecondRow = new DataRowImpl();
                                String shiftbTimeSecond = format.format(calDate) + " " + "00:00:00";
                                String shifteTimeSecond = format.format(calDate) + " " + o.getString("shift_e") + ":00";
                                tmpCalSecondRow.setString("shift_b", shiftbTimeSecond);
                                tmpCalSecondRow.setString("shift_e", shifteTimeSecond);
                                tmpCalSecondRow.setDate("date", calDate);
                                tmpCal.add(tmpCalSecondRow);
                                //当开始时间和结束时间不同的时候多插入一条数据
                                if (!o.getString("shift_b").equals(o.getString("shift_e"))) {
                                    DataRowImpl tmpCalThirdRow = new DataRowImpl();
                                    String shiftbTimeThird = format.format(calDate) + " " + o.getString("shift_b") + ":00";
                                    String shifteTimeThird = format.format(calDate) + " 23:59:59";
                                    tmpCalThirdRow.setString("shift_b", shiftbTimeThird);
                                    tmpCalThirdRow.setString("shift_e", shifteTimeThird);
                                    tmpCalThirdRow.setDate("date", calDate);
                                    tmpCal.add(tmpCalThirdRow);
                                }
                            } else {
                                String shiftbTime = format.format(calDate) + " " + o.getString("shift_b") + ":00";
                                String shifteTime = format.format(calDate) + " " + o.getString("shift_e") + ":00";
                                tmpCalRow.setString("shift_b", shiftbTime);
                                tmpCalRow.setString("shift_e", shifteTime);
                                tmpCalRow.setDate("date", calDate);
                                tmpCal.add(tmpCalRow);
                            }
                        });
                    });
                }
                //去重复
                List<DataRowImpl> tmpCalDis = tmpCal.stream().distinct().collect(Collectors.toList());
                tmpCal.clear();
                tmpCal.addRows(tmpCalDis);
                // mergeTime joins ranges of one tag date that touch end to start, replacing
                // tmpCal's content.
                mergeTime(tmpCal);
                // Every detail range is tested against every merged shift range with compareDate,
                // and the first overlap throws bs.msg.2983 with the order code and the detail's
                // times.
                tmpCalOt.forEach(row -> {
                    tmpCal.stream().forEach(o -> {
                        int compare = compareDate(row.getString("shift_b"), row.getString("shift_e"),
                                o.getString("shift_b"), o.getString("shift_e"), "yyyy-MM-dd HH:mm:ss");
                        if (compare < 0) {
                            // 加班时间与固定班时间重叠
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2983", new Object[]{workotCode,
                                    row.getString("ot_btime") + "-" + row.getString("ot_etime")}));
                        }
                    });
                });
                return;
            }

            // Without a fixed shift, the line's pt_code picks calendar rows as in the bs_pt
            // branch, and the org-wide rows are used when none match. A line without a pt_code
            // goes straight to the org-wide rows.
            if (plCodeInfo.existsAndNotEmpty("pt_code")){
                String ptCdoe = plCodeInfo.getString("pt_code");
                List<DataRowImpl> ptCodeCalList = calList.stream().filter(o -> ptCdoe.equals(o.getString("pt_code"))).collect(Collectors.toList());
                if (ptCodeCalList.isEmpty()) {
                    List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code")).collect(Collectors.toList());
                    boolean judge = notPtCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
                    if (judge) {
                        return;
                    }
                    for (int i = 0; i < notPtCalList.size(); i++) {
                        DataRow notPtCalRow = notPtCalList.get(i);
                        String shiftCode = notPtCalRow.getString("shift_code");
                        if (1 == notPtCalRow.getInt("cal_dtype")) {
                            DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                            shiftDt.stream().forEach(row -> {
                                row.setDate("date", notPtCalRow.getDate("cal_date"));
                            });
                            if (1 == shiftDt.get(0).getInt("shift_type")) {
                                compareWorkTimeAndShiftTime(workotDt, shiftDt, 4);
                            }
                            if (2 == shiftDt.get(0).getInt("shift_type")) {
                                int otWeek = BsUtils.dateToWeek(otDate);
                                compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, 4);
                            }
                        }
                    }
                } else {
                    boolean judge = ptCodeCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
                    if (judge) {
                        return;
                    }
                    for (int i = 0; i < ptCodeCalList.size(); i++) {
                        DataRow isPtCalRow = ptCodeCalList.get(i);
                        String shiftCode = isPtCalRow.getString("shift_code");
                        if (1 == isPtCalRow.getInt("cal_dtype")) {
                            DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                            shiftDt.stream().forEach(row -> {
                                row.setDate("date", isPtCalRow.getDate("cal_date"));
                            });
                            if (1 == shiftDt.get(0).getInt("shift_type")) {
                                // Rows from the line's pt_code calendar report clashes as
                                // bs.msg.0193, because otObjType 2 is passed on.
                                compareWorkTimeAndShiftTime(workotDt, shiftDt, otObjType);
                            } else {
                                // 班别 周期班
                                int otWeek = BsUtils.dateToWeek(otDate);
                                compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, otObjType);
                            }
                        }
                    }
                }
            } else {
                List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code")).collect(Collectors.toList());
                boolean judge = notPtCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
                if (judge) {
                    return;
                }
                for (int i = 0; i < notPtCalList.size(); i++) {
                    DataRow notPtCalRow = notPtCalList.get(i);
                    String shiftCode = notPtCalRow.getString("shift_code");
                    if (1 == notPtCalRow.getInt("cal_dtype")) {
                        DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                        shiftDt.stream().forEach(row -> {
                            row.setDate("date", notPtCalRow.getDate("cal_date"));
                        });
                        if (1 == shiftDt.get(0).getInt("shift_type")) {
                            compareWorkTimeAndShiftTime(workotDt, shiftDt, 4);
                        }
                        if (2 == shiftDt.get(0).getInt("shift_type")) {
                            int otWeek = BsUtils.dateToWeek(otDate);
                            compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, 4);
                        }
                    }
                }
            }
        }
        // Types 3 and 4 have no object-specific calendar. They use only the org-wide rows and
        // report clashes as bs.msg.0955.
        boolean typeFlag = otObjType == 3 || otObjType == 4;
        // 作業單位或商店
        if (typeFlag) {
            List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code")).collect(Collectors.toList());
            boolean judge = notPtCalList.stream().filter(o -> DateTimeUtils.equal(o.getDate("cal_date"), otDate)).anyMatch(o -> 2 == o.getInt("cal_dtype"));
            if (judge) {
                return;
            }
            for (int i = 0; i < notPtCalList.size(); i++) {
                DataRow notPtCalRow = notPtCalList.get(i);
                String shiftCode = notPtCalRow.getString("shift_code");
                if (1 == notPtCalRow.getInt("cal_dtype")) {
                    DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
                    shiftDt.stream().forEach(row -> {
                        row.setDate("date", notPtCalRow.getDate("cal_date"));
                    });
                    if (1 == shiftDt.get(0).getInt("shift_type")) {
                        compareWorkTimeAndShiftTime(workotDt, shiftDt, 4);
                    }
                    if (2 == shiftDt.get(0).getInt("shift_type")) {
                        int otWeek = BsUtils.dateToWeek(otDate);
                        compareWorkTimeAndShiftTimeWeek(workotDt, shiftDt, otWeek, 4);
                    }
                }
            }
        }
    }

    // 班别详情
    private DataTable getShiftDtByShiftCode(String orgCode, String shiftCode) {
        // Returns the detail rows of one shift with the header's shift_type joined onto each row.
        // Callers read shift_type and the stamped date from the first row, and weekly shifts use
        // wday to pick the rows for a weekday.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("shift_code", shiftCode);
        String sql = "select bs_shift_dt.org_code, \n" +
                "bs_shift_dt.shift_code, \n" +
                "bs_shift.shift_type, \n" +
                "bs_shift_dt.shift_b, \n" +
                "bs_shift_dt.shift_e, \n" +
                "bs_shift_dt.wday \n" +
                "from bs_shift_dt \n" +
                "left join bs_shift on bs_shift_dt.org_code = bs_shift.org_code and bs_shift_dt.shift_code = bs_shift.shift_code \n" +
                "where bs_shift_dt.org_code = :org_code \n" +
                "and bs_shift_dt.shift_code = :shift_code";
        return masterDaoHelper.select(sql, dataRow);
    }

    // 判断加班单的明细时间与班别时间是否重叠
    private void compareWorkTimeAndShiftTime(DataTable workot, DataTable shiftDt, int objType) {
        // Reduces both tables to "HH:mm-HH:mm" strings for checkOverLap. The two dates come from
        // the first row of each table: the order's ot_date and the calendar date stamped on the
        // shift rows. Both tables must therefore have at least one row.
        List<String> listWorkot = new ArrayList<>();
        List<String> listshiftdt = new ArrayList<>();
        List<String> workotCodeList = new ArrayList<>();
        List<Date> dateList = new ArrayList<>();
        for (int i = 0; i < workot.size(); i++) {
            String workotBtime = workot.get(i).getString("ot_btime");
            String workotEtime = workot.get(i).getString("ot_etime");
            listWorkot.add(workotBtime + "-" + workotEtime);
        }
        for (int j = 0; j < shiftDt.size(); j++) {
            String shiftb = shiftDt.get(j).getString("shift_b");
            String shifte = shiftDt.get(j).getString("shift_e");
            listshiftdt.add(shiftb + "-" + shifte);
        }
        // Every detail comes from getWorkot for a single order, so this list holds that one code
        // once per detail, and checkOverLap reads it by index.
        workot.forEach(row -> {
            workotCodeList.add(row.getString("workot_code"));
        });
        dateList.add(workot.get(0).getDate("ot_date"));
        dateList.add(shiftDt.get(0).getDate("date"));
        checkOverLap(listWorkot, listshiftdt, objType, workotCodeList, dateList);
    }

    // 判断加班单的明细时间与周期班当天星期的班别时间是否重叠
    private void compareWorkTimeAndShiftTimeWeek(DataTable workot, DataTable shiftDt, int otWeek, int objType) {
        // Works like compareWorkTimeAndShiftTime, but only shift rows whose wday equals otWeek are
        // compared. When none match, checkOverLap gets an empty shift list and finds no clash.
        // shiftDt.get(0) still supplies the date, so the table must not be empty.
        List<String> listWorkot = new ArrayList<>();
        List<String> listshiftdt = new ArrayList<>();
        List<String> workotCodeList = new ArrayList<>();
        List<Date> dateList = new ArrayList<>();
        for (int i = 0; i < workot.size(); i++) {
            String workotBtime = workot.get(i).getString("ot_btime");
            String workotEtime = workot.get(i).getString("ot_etime");
            listWorkot.add(workotBtime + "-" + workotEtime);
        }
        for (int j = 0; j < shiftDt.size(); j++) {
            if (otWeek == shiftDt.get(j).getInt("wday")) {
                String shiftb = shiftDt.get(j).getString("shift_b");
                String shifte = shiftDt.get(j).getString("shift_e");
                listshiftdt.add(shiftb + "-" + shifte);
            }
        }
        workot.forEach(row -> {
            workotCodeList.add(row.getString("workot_code"));
        });
        dateList.add(workot.get(0).getDate("ot_date"));
        dateList.add(shiftDt.get(0).getDate("date"));
        checkOverLap(listWorkot, listshiftdt, objType, workotCodeList, dateList);
    }

    /**
     * Compares each overtime range, placed on workOtDate, with each shift range, placed on
     * shifteDate, using compareDate. The first overlap throws bs.msg.0193 for objType 1 or 2 and
     * bs.msg.0955 otherwise, naming the order and both ranges. Example: overtime D 17:00–19:00
     * overlaps a D shift of 08:00–17:30. It does not overlap a D-1 shift of 08:00–17:00, since D
     * 17:00 is after D-1 17:00.
     */
    private void checkOverLap(List<String> listWorkot, List<String> listshiftdt, int objType, List<String> workotCodeList, List<Date> dateList) {
        // Sorting the strings orders them by start time, and that order only decides which overlap
        // is reported first.
        Collections.sort(listWorkot);
        Collections.sort(listshiftdt);
        Date workOtDate = dateList.get(0);
        Date shifteDate = dateList.get(1);
        // The second half of a cross-day shift is placed on the day after the shift's date. For
        // calendar date D and shift 22:00–06:00, the two checks use D 22:00:00–D 23:59:59 and
        // (D+1) 00:00:00–(D+1) 06:00:00. Both are tested against the overtime times on workOtDate.
        Date afterOneDate = DateTimeUtils.addDays(shifteDate, 1);
        for (int i = 0; i < listWorkot.size(); i++) {
            String workotCode = workotCodeList.get(i);
            // HH:mm contains no '-', so the split yields exactly the begin and the end.
            String[] itime = listWorkot.get(i).split("-");
            for (int j = 0; j < listshiftdt.size(); j++) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String[] jtime = listshiftdt.get(j).split("-");
                if (compareTimeDayUtil(jtime[0], jtime[1])) {
                    //跨天班别的前半段时间
                    int compareFirst = compareDate(df.format(workOtDate) + " " + itime[0] + ":00", df.format(workOtDate) + " " + itime[1] + ":00",
                            df.format(shifteDate) + " " + jtime[0] + ":00", df.format(shifteDate) + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                    if (compareFirst < 0) {
                        if (objType == 1 || objType == 2) {
                            // 加班时间不能和日历班别时间重叠
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0193", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0955", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                    }
                    //跨天班别的后半段时间
                    int compare = compareDate(df.format(workOtDate) + " " + itime[0] + ":00", df.format(workOtDate) + " " + itime[1] + ":00",
                            df.format(afterOneDate) + " " + "00:00:00", df.format(afterOneDate) + " " + jtime[1] + ":00", "yyyy-MM-dd HH:mm:ss");
                    if (compare < 0) {
                        if (objType == 1 || objType == 2) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0193", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0955", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                    }
                } else {
                    int compare = compareDate(df.format(workOtDate) + " " + itime[0] + ":00", df.format(workOtDate) + " " + itime[1] + ":00",
                            df.format(shifteDate) + " " + jtime[0] + ":00", df.format(shifteDate) + " " + jtime[1] + ":00", "yyyy-MM-dd HH:mm:ss");
                    if (compare < 0) {
                        if (objType == 1 || objType == 2) {
                            // 加班时间不能和日历班别时间重叠
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0193", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0955", new Object[]{workotCode, itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]}));
                    }
                }
            }
        }
    }

    // 两个时间段不重叠返回1，重叠返回-1
    private int compareDate(String date1, String date2, String date3, String date4, String dateFormt) {
        // Returns 1 when the first range is non-empty and either ends at or before the second
        // begins, or begins at or after the second ends. Every other case returns -1, including a
        // first range whose end is not after its start. Example: 18:00–20:00 against 08:00–17:00
        // gives 1, while 16:00–18:00 gives -1. A value that does not parse in dateFormt becomes a
        // BusinessException.
        DateFormat df = new SimpleDateFormat(dateFormt);
        try {
            Date dt1 = df.parse(date1); //第一段开始时间
            Date dt2 = df.parse(date2); //第一段结束时间
            Date dt3 = df.parse(date3); //第二段开始时间
            Date dt4 = df.parse(date4); //第二段结束时间
            boolean judeTimeFirst = dt1.getTime() < dt2.getTime() && dt2.getTime() <= dt3.getTime();
            boolean judeTimeSecond = dt1.getTime() < dt2.getTime() && dt1.getTime() >= dt4.getTime();
            if (judeTimeFirst || judeTimeSecond) {
                return 1;
            }
            return -1;
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Writes one log entry of type m for the order, with the update row as log_data and the
     * action's button label as remark, which tells submit, confirm and unsubmit apart in the log.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "workot_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    // 结束时间不大于开始时间（跨天）时返回true
    private boolean compareTimeDayUtil(String beginTime, String endTime) {
        // Compares both times as HH:mm on the same day: 22:00–06:00 and 08:00–08:00 give true,
        // while 08:00–17:00 gives false. Callers treat true as a range that runs past midnight. An
        // unparsable time becomes a BusinessException.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            if (sdf.parse(endTime).getTime() > sdf.parse(beginTime).getTime())
                return false;
            else
                return true;
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    // 合并同一天首尾相接的时间段
    private void mergeTime(DataTable cal) {
        // Works on the fixed-shift ranges built in compareWorkDay. Their shift_b and shift_e are
        // yyyy-MM-dd HH:mm:ss strings, so text order is time order.
        DataTable result = new DataTable();
        // 有序的集合
        List<DataRowImpl> calList = new ArrayList<>();
        cal.forEach(row -> {
            calList.add(row);
        });
        // 按照日期和开始时间排序
        Comparator<DataRow> byDate =  Comparator.comparing(dataRow -> {
            return dataRow.getDate("date");
        });
        Comparator<DataRow> byShiftbTime = Comparator.comparing(dataRow -> {
            return dataRow.getString("shift_b");
        });
        // Sorting by the date tag and then by start puts each day's rows in start order, which the
        // merge loop relies on.
        calList.sort(byDate.thenComparing(byShiftbTime));
        cal.clear();
        cal.addRows(calList);
        // 按照日期分组
        Map<Date, List<DataRowImpl>> dayGroup = cal.stream().collect(Collectors.groupingBy(o -> o.getDate("date")));
        // 相同日期
        Set<Date> dayKey = dayGroup.keySet();
        // 每天
        for (Date day : dayKey) {
            // 当前天的数据
            List<DataRowImpl> oneDay = cal.stream().filter(o -> DateTimeUtils.equal(day, o.getDate("date"))).collect(Collectors.toList());
            // 每天的起始结点
            DataRowImpl firstTime = oneDay.get(0);
            // 每天的数据是有序
            for (int i = 1; i < oneDay.size(); i++) {
                // firstTime is extended in place when the next range starts exactly where it ends;
                // otherwise it is closed and the next range starts a new run. Example: D
                // 08:00:00–12:00:00, D 12:00:00–17:00:00 and D 18:00:00–20:00:00 leave D
                // 08:00:00–17:00:00 and D 18:00:00–20:00:00. Ranges that overlap without touching
                // exactly stay separate.
                DataRowImpl nextTime = oneDay.get(i);
                String firstTimeEtime = firstTime.getString("shift_e");
                String nextTimeBtime = oneDay.get(i).getString("shift_b");
                String nextTimeEtime = oneDay.get(i).getString("shift_e");
                if (firstTimeEtime.equals(nextTimeBtime)) {
                    firstTime.setString("shift_e", nextTimeEtime);
                } else {
                    result.add(firstTime);
                    firstTime = nextTime;
                }
            }
            result.add(firstTime);
        }
        // cal's content is replaced by the merged ranges, so the caller's tmpCal holds the result.
        cal.clear();
        cal.addRows(result.getRows());
    }

    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }
}
