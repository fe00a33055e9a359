/*
 * Validates and stores work shifts, a master bs_shift row with bs_shift_dt detail rows that hold
 * shift_b/shift_e time ranges. The constructor wires up the master query, the defaults, the rules
 * and the detail sub-model. The update hooks enforce two things: inserted details of a type 1
 * shift lose their wday, and after any master insert or update all saved details are read back and
 * checked for overlapping ranges, where a clash throws BusinessException. The import hook runs the
 * same overlap ideas on uploaded Excel rows against each other and against the rows already in the
 * grid, writing _error_message_ on each failing row instead of throwing. Times are "HH:mm" strings
 * parsed by SimpleDateFormat, so only the time of day is compared; a range whose end is not after
 * its start counts as crossing midnight.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps no state of its own: each check works on the DataTables it is given, and the helpers used
 * below (masterDaoHelper, messageHelper, checkHelper, importHelper) come from MasterDataModel.
 */
@DataModel(value = "bs/bsShift")
public class BsShiftModel extends MasterDataModel {
    public BsShiftModel() {
        super();
        this.setModelCode("bs_shift");
        // Left joins keep a bs_shift row in the result even when no org or user name matches;
        // those added columns are then null.
        this.setBaseSelectSql("select bs_shift.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_shift\n" +
                "left join ims_org on bs_shift.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_shift.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_shift.updated_by=vi_updated_name.user_code\n");
        // New shifts default to is_valid "y" and shift_type 1, so unless type 2 is set, detail
        // inserts get wday cleared (beforeUpdateRow) and the per-day rules apply.
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("shift_type", 1);

        });
        this.setUpdateWhereColumns(new String[]{"shift_type"});

        // These two rules link bs_shift to ims_org through org_code on update and to bs_cal on
        // delete; the checks themselves run in the framework, not in this class.
        this.addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_cal"));

        // The detail query is bound by :shift_code and :org_code, so the detail rows are always
        // loaded for one master shift within one org.
        final SubDataModel bsShiftDtMtrlModel = new SubDataModel("bs_shift_dt");
        bsShiftDtMtrlModel.setBaseSelectSql("select bs_shift_dt.* ,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_shift_dt\n" +
                "left join ims_org on bs_shift_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_shift_dt.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_shift_dt.updated_by = vi_updated_name.user_code\n" +
                "where bs_shift_dt.shift_code = :shift_code and bs_shift_dt.org_code = :org_code");
        // seq is set as the detail table's auto-increment column, with base number 1.
        bsShiftDtMtrlModel.setAutoIncColumnCode("seq");
        bsShiftDtMtrlModel.setAutoIncBaseNum(1);
        this.add(bsShiftDtMtrlModel);
    }

    /**
     * Acts only on detail-row inserts; master rows and detail updates or deletes pass through
     * unchanged after the parent hook.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // Reference comparison against the registered sub-model, so only events raised for
        // bs_shift_dt enter this branch.
        if (event.getModel() == this.getModel("bs_shift_dt")) { // 从表

            // The parent's shift_type is read with getIntOrOld; for type 1 the detail's wday is
            // nulled, which later steers insertNewData to the per-day check.
            if ("insert".equals(event.getUpdateType()) &&
                    DataRowUtils.getIntOrOld(event.getParentRow(), "shift_type") == 1) {
                event.getCurrentRow().setObject("wday", null);
            }
        }
    }

    /**
     * Runs after the master row is written; any BusinessException from the detail checks rejects
     * the save. Deletes skip validation.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        super.afterUpdateRow(event);
        if (event.getModel() == this) {
            final DataRow dataRow = event.getCurrentRow();

            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                DataTable oldDataTable = null;
                // The select orders the rows by shift_b, so row 0 is the earliest shift;
                // insertNewData reads its wday to pick which check to run.
                final String selectSql = "select bs_shift_dt.* \n" +
                        "from bs_shift_dt \n" +
                        "where bs_shift_dt.org_code=:org_code \n" +
                        "and bs_shift_dt.shift_code = :shift_code \n" +
                        "order by bs_shift_dt.shift_b asc";

                // On update the key is copied into a fresh parameter row via getStringOrOld; on
                // insert the current row itself supplies :org_code and :shift_code.
                if ("update".equals(event.getUpdateType())) {
                    final String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                    final String shiftCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "shift_code");
                    final DataRow shiftDtParam = DataRowImpl.create();
                    shiftDtParam.setString("org_code", orgCode);
                    shiftDtParam.setString("shift_code", shiftCode);
                    oldDataTable = masterDaoHelper.select(selectSql, shiftDtParam);
                } else {
                    oldDataTable = masterDaoHelper.select(selectSql, dataRow);
                }
                // A shift without detail rows is not validated, and insertNewData is never handed
                // an empty table, since it reads row 0.
                if (oldDataTable.isNotEmpty()) {
                    this.insertNewData(oldDataTable);
                }
            }
        }
    }

    /**
     * Acts only when step is "import", model_code is "bs_shift_dt" and virtual_import is "y". The
     * flow is field checks on each clean uploaded row, rebuild, overlap checks chosen by
     * shiftType, then rebuild again. Any shiftType other than 1 or 2 gets the field checks only.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step")) &&
                "bs_shift_dt".equals(importParams.getString("model_code")) &&
                "y".equals(importParams.getString("virtual_import"))) {
            new HashMap<>(16);
            // result_data holds the uploaded Excel rows; the bs_shift_dt entry of importParams
            // holds the rows already on the grid that the upload is compared with.
            final DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            final DataTable gridDataTable = importParams.getObject("bs_shift_dt", DataTable.class);
            final int shiftType = importParams.getInt("shift_type");

            excelDataTable.forEach(row -> {
                // Rows the import stage already flagged are skipped, so they keep that first
                // error.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    checkImportJude(row, shiftType);
                }
            });
            // The result is rebuilt here so the field errors show up, and again at the end so the
            // overlap errors written to excelDataTable are included too.
            importHelper.rebuildResult(importParams, result);
            if (Integer.valueOf(2).equals(shiftType)) {
                compareThisWday(excelDataTable, gridDataTable);
            }
            if (Integer.valueOf(1).equals(shiftType)) {
                compareThisDay(excelDataTable, gridDataTable);
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Writes failures to _error_message_ instead of throwing. Each later failure overwrites the
     * message of an earlier one, so a row shows the last problem found. wday is checked only for
     * shiftType 2.
     */
    private void checkImportJude(DataRow row, int shiftType) {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        if (Integer.valueOf(2).equals(shiftType)) {
            try {
                checkHelper.checkDataRow(row, "wday", 3L);
            } catch (Exception e) {
                row.setString("_error_message_", e.getMessage());
            }
        }
        try {
            checkHelper.checkDataRow(row, "shift_b", 3L);
        } catch (Exception e) {
            row.setString("_error_message_", e.getMessage());
        }
        try {
            checkHelper.checkDataRow(row, "shift_e", 3L);
        } catch (Exception e) {
            row.setString("_error_message_", e.getMessage());
        }
        final String shiftBtimeColumn = messageHelper.get("column.shift_b");
        final String shiftEtimeColumn = messageHelper.get("column.shift_e");
        Date otBtimeDate = null;
        Date otEtimeDate = null;
        // Parsing runs even when a field check above failed; a parse error replaces that message
        // with bs.msg.0713 naming the column label and stops the method.
        try {
            otBtimeDate = sp.parse(row.getString("shift_b"));
        } catch (final Exception e) {
            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", shiftBtimeColumn));
            return;
        }
        try {
            otEtimeDate = sp.parse(row.getString("shift_e"));
        } catch (final Exception e) {
            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", shiftEtimeColumn));
            return;
        }
        // 结束时间早于开始时间 检核
        if (Integer.valueOf(2).equals(shiftType) && otBtimeDate.getTime() >= otEtimeDate.getTime()) {
            row.setString("_error_message_",
                    messageHelper.getAsFormat("bs.msg.2386", row.getString("shift_e"), row.getString("shift_b")));
        }
    }

    /**
     * Takes the saved detail rows ordered by shift_b. A non-empty wday on the earliest row selects
     * the per-wday check, otherwise the per-day one. A table that mixes both kinds is judged by
     * that first row alone.
     */
    private void insertNewData(final DataTable dataTable) {
        final String wday = dataTable.get(0).getString("wday");
        if (!wday.isEmpty()) {
            compareThisWday(dataTable);
        } else {
            compareThisDay(dataTable);
        }
    }

    /**
     * Excel 上传  班次类型为按周; 保存信息，校验班次是否正确
     *
     * @param excelTabel    刚刚上传的数据
     * @param gridDataTable 原先grid上数据
     */
    private void compareThisWday(DataTable excelTabel, DataTable gridDataTable) {
        // 判断上传的same day的那条信息有没有导入错误
        DataTable errExcelTabel = new DataTable();
        // Rows that already carry an error are pulled out, so sorting and grouping see only valid
        // rows; they are appended again at the end so they still report. The final order is the
        // valid rows sorted by start, then the failed ones.
        errExcelTabel.addRows(excelTabel.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(o -> {
            excelTabel.remove(o);
        });
        // shift_b is sorted as a string; with two-digit "HH:mm" values this matches time order
        // ("08:30" before "12:00"). Both tables are rewritten in this order.
        final List<DataRowImpl> sortTable = excelTabel.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        excelTabel.clearRows();
        excelTabel.addRows(sortTable);

        final List<DataRowImpl> sortDataTable = gridDataTable.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        gridDataTable.clearRows();
        gridDataTable.addRows(sortDataTable);
        // Within each wday group only neighbours in start order are paired. judeTwoRowTime marks
        // the earlier row of a clashing pair, and grid rows are never marked.
        final Map<String, List<DataRowImpl>> wdayGroup = excelTabel.stream()
                .filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                .collect(Collectors.groupingBy(o -> o.getString("wday")));
        final Set<String> wdayKey = wdayGroup.keySet();
        for (String wday : wdayKey) {
            final List<DataRowImpl> shiftDtList = wdayGroup.get(wday);
            final List<DataRowImpl> sortShiftByShiftb = shiftDtList.stream()
                    .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                    .collect(Collectors.toList());
            // 判断excel上传内部本身
            for (int i = 0; i <= sortShiftByShiftb.size() - 2; i++) {
                final DataRow row = sortShiftByShiftb.get(i);
                final DataRow row2 = sortShiftByShiftb.get(i + 1);
                this.judeTwoRowTime(row, row2, "y");
            }
            // 拿grid数据和excel数据进行比对
            if (gridDataTable.isNotEmpty()) {
                sortShiftByShiftb.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_")).forEach(row -> {
                    for (int i = 0; i < gridDataTable.size(); i++) {
                        final DataRow gridDataRow = gridDataTable.get(i);
                        if (gridDataRow.getInt("wday") == row.getInt("wday")) {
                            this.judeTwoRowTime(row, gridDataRow, "y");
                        }
                    }
                });
            }
        }
        excelTabel.addRows(errExcelTabel.getRows());
    }

    /**
     * 保存时 班次类型为按周的校验
     *
     * @param dataTable 班次明细
     */
    private void compareThisWday(DataTable dataTable) {
        // Save-time variant. It reorders the given table itself, groups it by wday and passes "n"
        // so the first neighbouring clash throws and aborts the save. Example: for one wday,
        // 08:00~12:00 and 11:00~13:00 throw bs.msg.0107 naming "08:00 ~ 12:00" and "11:00 ~
        // 13:00".
        final List<DataRowImpl> sortDataTable = dataTable.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        dataTable.clearRows();
        dataTable.addRows(sortDataTable);
        final Map<String, List<DataRowImpl>> wdayGroup = dataTable.stream()
                .filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                .collect(Collectors.groupingBy(o -> o.getString("wday")));
        final Set<String> wdayKey = wdayGroup.keySet();
        for (String wday : wdayKey) {
            final List<DataRowImpl> shiftDtList = wdayGroup.get(wday);
            final List<DataRowImpl> sortShiftByShiftb = shiftDtList.stream()
                    .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                    .collect(Collectors.toList());
            // 同一天内相邻班次比较
            for (int i = 0; i <= sortShiftByShiftb.size() - 2; i++) {
                final DataRow row = sortShiftByShiftb.get(i);
                final DataRow row2 = sortShiftByShiftb.get(i + 1);
                this.judeTwoRowTime(row, row2, "n");
            }
        }
    }

    /**
     * Compares two ranges with the test noted below. With isImport "y" a clash marks row (the
     * first argument) with bs.msg.0107, showing both ranges as "b ~ e"; otherwise it throws that
     * message.
     */
    private void judeTwoRowTime(DataRow row, DataRow nextRow, String isImport) {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        try {
            final Date shiftBdate = sp.parse(row.getString("shift_b"));
            final Date shiftEdate = sp.parse(row.getString("shift_e"));
            final Date shiftBdateNext = sp.parse(nextRow.getString("shift_b"));
            final Date shiftEdateNext = sp.parse(nextRow.getString("shift_e"));
            // The pair is clear if row starts no earlier than nextRow ends or row ends no later than
            // nextRow starts. So 08:00~12:00 then 12:00~17:00 pass, 08:00~12:30 then 12:00~17:00
            // clash.
            boolean jude = (shiftBdate.getTime() >= shiftEdateNext.getTime()) || (shiftEdate.getTime() <= shiftBdateNext.getTime());
            if (!jude) {
                StringBuilder rowColumValue = new StringBuilder();
                StringBuilder rowColumValueNext = new StringBuilder();
                rowColumValue.append(row.getString("shift_b"))
                        .append(" ~ ")
                        .append(row.getString("shift_e"));
                rowColumValueNext.append(nextRow.getString("shift_b"))
                        .append(" ~ ")
                        .append(nextRow.getString("shift_e"));
                if ("y".equals(isImport)) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0107",
                            rowColumValue.toString(), rowColumValueNext.toString()));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0107",
                            rowColumValue.toString(), rowColumValueNext.toString()));
                }
            }
        } catch (final BusinessException e) {
            // Rethrown on its own so the save-mode clash error goes out to the caller instead of
            // reaching the generic catch below, where it would be dropped.
            throw e;
        } catch (final Exception e) {
            // In import mode a parse failure becomes a BusinessException; in save mode it is
            // ignored and the pair counts as not clashing.
            if ("y".equals(isImport)) {
                throw new BusinessException(e.getMessage(), e);
            }
        }
    }

    /**
     * 核实新建跨天时 用
     *
     * @param dataTable 班次明细
     */
    private void compareThisDay(final DataTable dataTable) {
        // Save-time per-day check. result counts rows that cross midnight, and the second one
        // found throws, naming the first two in table order. For example, 22:00~06:00 and
        // 23:00~01:00 together are rejected.
        int result = 0;
        final List<DataRowImpl> rows = new ArrayList<>();
        for (int i = 0; i < dataTable.size(); i++) {
            final String firstEndTime = dataTable.get(i).getString("shift_e");
            final String firstBeginTime = dataTable.get(i).getString("shift_b");
            final boolean isOverDate = this.compareTimeDayUtil(firstBeginTime, firstEndTime);
            if (isOverDate) {
                result++;
                rows.add((DataRowImpl) dataTable.get(i));
                if (result > 1) {
                    StringBuilder rowColumValue = new StringBuilder();
                    StringBuilder rowColumValueNext = new StringBuilder();
                    rowColumValue.append(rows.get(0).getString("shift_b")).append(" ~ ")
                            .append(rows.get(0).getString("shift_e"));
                    rowColumValueNext.append(rows.get(1).getString("shift_b")).append(" ~ ")
                            .append(rows.get(1).getString("shift_e"));
                    throw new BusinessException(messageHelper
                            .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
                }
            }
        }
        // After sorting by start, every pair i<j goes through compareTimeUtilForDay, which throws
        // when the later row starts before the earlier one ends: 08:00~12:00 with 11:30~14:00
        // fails, with 12:00~14:00 passes.
        final List<DataRowImpl> sortShiftByShiftb = dataTable.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        for (int i = 0; i < sortShiftByShiftb.size(); i++) {
            for (int j = i + 1; j < sortShiftByShiftb.size(); j++) {
                this.compareTimeUtilForDay(sortShiftByShiftb.get(i), sortShiftByShiftb.get(j), "n");
            }
        }
    }

    /**
     * Import-time per-day check. When the grid has rows, each upload row is tested against the
     * grid and, if accepted, appended to it. When the grid is empty, upload rows are tested only
     * among themselves. Failures become row marks, never exceptions, except for time parse errors.
     */
    private void compareThisDay(DataTable excelTabel, DataTable gridDataTable) {
        //取出上传数据中已存在导入错误的数据剔除并放到新的表中 以便最后合并
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(excelTabel.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(o -> {
            excelTabel.remove(o);
        });
        //时间从小到大排列
        final List<DataRowImpl> sortTable =  excelTabel.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        excelTabel.clearRows();
        excelTabel.addRows(sortTable);

        final List<DataRowImpl> sortDataTable =  gridDataTable.stream()
                .sorted(Comparator.comparing(o -> o.getString("shift_b")))
                .collect(Collectors.toList());
        gridDataTable.clearRows();
        gridDataTable.addRows(sortDataTable);
        if (gridDataTable.isNotEmpty()) {
            excelTabel.stream().forEach( row4 -> {
                // For an upload row that crosses midnight: any grid row that also crosses midnight
                // marks it at once; otherwise it is split into b~23:59 and 00:00~e (22:00~06:00
                // becomes 22:00~23:59 and 00:00~06:00) and each part is tested.
                final boolean isOverDate = this.compareTimeDayUtil(row4.getString("shift_b"), row4.getString("shift_e"));
                //excel里开始时间>结束时间的数据时
                if(isOverDate){
                    for (int i1 = 0; i1 < gridDataTable.size(); i1++) {
                        final DataRow gridDataRow = gridDataTable.get(i1);
                        //与grid里的班次时间区间比较,若出现交叉则异常提示
                        if (this.compareTimeDayUtil(gridDataRow.getString("shift_b"), gridDataRow.getString("shift_e"))) {
                            // grid也出现跨天，标记错误
                            StringBuilder rowColumValue1 = new StringBuilder();
                            StringBuilder rowColumValueNext1 = new StringBuilder();
                            rowColumValue1.append(row4.getString("shift_b")).append("~")
                                    .append(row4.getString("shift_e"));
                            rowColumValueNext1.append(gridDataRow.getString("shift_b")).append("~")
                                    .append(gridDataRow.getString("shift_e"));
                            row4.setString("_error_message_", messageHelper
                                    .getAsFormat("bs.msg.0107", rowColumValue1.toString(),
                                            rowColumValueNext1.toString()));

                        } else {
                            //拆分excel跨天数据成两天
                            DataTable overDateTable1            = new DataTable();
                            final DataRowImpl splitOverDateRow1 = new DataRowImpl();
                            splitOverDateRow1.setString("shift_b", row4.getString("shift_b"));
                            splitOverDateRow1.setString("shift_e", "23:59");
                            overDateTable1.add(splitOverDateRow1);
                            final DataRowImpl splitOverDateSecondRow1 = new DataRowImpl();
                            splitOverDateSecondRow1.setString("shift_b", "00:00");
                            splitOverDateSecondRow1.setString("shift_e", row4.getString("shift_e"));
                            overDateTable1.add(splitOverDateSecondRow1);
                            //拆分的excel新数据 逐条与表格里数据进行比较
                            for (int j1 = 0; j1 < overDateTable1.size(); j1++) {
                                final DataRow overDateTableRow = overDateTable1.get(j1);
                                // compareTimeUtilForOverDay marks the split part, not row4; row4
                                // then gets a message with the two whole ranges. The grid loop
                                // does not stop, so a later clashing grid row overwrites the
                                // message.
                                this.compareTimeUtilForOverDay(overDateTableRow, gridDataRow);
                                if (overDateTableRow.existsAndNotEmpty("_error_message_")) {
                                    StringBuilder rowColumValue1 = new StringBuilder();
                                    StringBuilder rowColumValueNext1 = new StringBuilder();
                                    rowColumValue1.append(row4.getString("shift_b")).append("~")
                                            .append(row4.getString("shift_e"));
                                    rowColumValueNext1.append(gridDataRow.getString("shift_b")).append("~")
                                            .append(gridDataRow.getString("shift_e"));
                                    row4.setString("_error_message_", messageHelper
                                            .getAsFormat("bs.msg.0107", rowColumValue1.toString(), rowColumValueNext1.toString()));
                                }
                            }
                        }
                    }
                    if((row4.notExistsOrIsEmpty("_error_message_"))) {
                        //不存在抛错时将excel新数据填入grid班次统一处理比较
                        gridDataTable.add(row4);
                    }
                }else{
                    //excel里开始时间<结束时间的数据时逐条与grid数据进行比较
                    for (int i1 = 0; i1 < gridDataTable.size(); i1++) {
                        // For a normal upload row, grid rows are checked only while row4 is still
                        // unmarked, so its first clash is the one kept.
                        DataTable overDateTable1               = new DataTable();
                        if ((row4.notExistsOrIsEmpty("_error_message_"))) {
                            final DataRow gridDataRow = gridDataTable.get(i1);
                            final String firstEndTime = gridDataRow.getString("shift_e");
                            final String firstBeginTime = gridDataRow.getString("shift_b");
                            //grid上找到班次区间是跨天
                            if (this.compareTimeDayUtil(firstBeginTime, firstEndTime)) {
                                //拆分grid跨天区间再分别与excel数据比较
                                final DataRowImpl splitOverDateRow1 = new DataRowImpl();
                                splitOverDateRow1.setString("shift_b", gridDataRow.getString("shift_b"));
                                splitOverDateRow1.setString("shift_e", "23:59");
                                overDateTable1.add(splitOverDateRow1);
                                final DataRowImpl splitOverDateSecondRow1 = new DataRowImpl();
                                splitOverDateSecondRow1.setString("shift_b", "00:00");
                                splitOverDateSecondRow1.setString("shift_e", gridDataRow.getString("shift_e"));
                                overDateTable1.add(splitOverDateSecondRow1);
                                for (int j1 = 0; j1 < overDateTable1.size(); j1++) {
                                    final DataRow overDateTableRow = overDateTable1.get(j1);
                                    // Here row4 is the first argument, so a clash with either part
                                    // of the cross-midnight grid row marks row4; the message is
                                    // then rewritten to show the grid range first and the whole
                                    // grid range rather than the part.
                                    this.compareTimeUtilForOverDay(row4, overDateTableRow);
                                    if (row4.existsAndNotEmpty("_error_message_")) {
                                        StringBuilder rowColumValue1 = new StringBuilder();
                                        StringBuilder rowColumValueNext1 = new StringBuilder();
                                        rowColumValue1.append(gridDataRow.getString("shift_b")).append("~")
                                                .append(gridDataRow.getString("shift_e"));
                                        rowColumValueNext1.append(row4.getString("shift_b")).append("~")
                                                .append(row4.getString("shift_e"));
                                        row4.setString("_error_message_", messageHelper
                                                .getAsFormat("bs.msg.0107", rowColumValue1.toString(), rowColumValueNext1.toString()));
                                    }
                                }
                            } else {
                                // A grid row that does not cross midnight is compared directly,
                                // and any clash marks row4 with compareTimeUtilForOverDay's own
                                // message.
                                this.compareTimeUtilForOverDay(row4, gridDataRow);

                            }
                        }
                    }
                    // Accepted rows join the grid so later Excel rows are checked against them.
                    if (row4.notExistsOrIsEmpty("_error_message_")) {
                        gridDataTable.add(row4);
                    }
                }
            });
        } else {
            // With no grid rows, rows collects cross-midnight upload rows in start order. Each one
            // after the first is marked, always naming the first two, so at most one such row
            // survives. With 20:00~02:00, 22:00~06:00 and 23:00~01:00, the last two are both
            // marked citing 20:00~02:00 and 22:00~06:00.
            final List<DataRowImpl> rows = new ArrayList<>();
            for (int i = 0; i < excelTabel.size(); i++) {
                final String firstEndTime = excelTabel.get(i).getString("shift_e");
                final String firstBeginTime = excelTabel.get(i).getString("shift_b");
                final boolean isOverDate = this.compareTimeDayUtil(firstBeginTime, firstEndTime);
                //多条数据跨天时重复数据
                if (isOverDate) {
                    rows.add((DataRowImpl) excelTabel.get(i));
                    if (rows.size() > 1) {
                        StringBuilder rowColumValue = new StringBuilder();
                        StringBuilder rowColumValueNext = new StringBuilder();
                        rowColumValue.append(rows.get(0).getString("shift_b")).append(" ~ ")
                                .append(rows.get(0).getString("shift_e"));
                        rowColumValueNext.append(rows.get(1).getString("shift_b")).append(" ~ ")
                                .append(rows.get(1).getString("shift_e"));
                        excelTabel.get(i).setString("_error_message_", messageHelper
                                .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
                    }
                }
            }
            // 非跨天数据之间两两比较
            final List<DataRowImpl> notOverDateList = excelTabel.stream()
                    .filter(o -> o.notExistsOrIsEmpty("_error_message_")
                            && !this.compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))
                    ).collect(Collectors.toList());
            for (int i = 0; i < notOverDateList.size(); i++) {
                for (int j = i + 1; j < notOverDateList.size(); j++) {
                    this.compareTimeUtilForDay(notOverDateList.get(i), notOverDateList.get(j), "y");
                }
            }
            // 将跨天的数据拆分成两天时段 再与之比较
            final boolean excelOverDate = excelTabel.stream()
                    .filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                    .anyMatch(o -> this.compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e")));
            if (excelOverDate) {
                final DataRow overDateRow = excelTabel.stream()
                        .filter(o -> o.notExistsOrIsEmpty("_error_message_")
                                && this.compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))
                        ).collect(Collectors.toList())
                        .get(0);
                final DataTable overDateTable = new DataTable();
                final DataRowImpl splitOverDateRow = new DataRowImpl();
                splitOverDateRow.setString("shift_b", overDateRow.getString("shift_b"));
                splitOverDateRow.setString("shift_e", "23:59");
                overDateTable.add(splitOverDateRow);
                final DataRowImpl splitOverDateSecondRow = new DataRowImpl();
                splitOverDateSecondRow.setString("shift_b", "00:00");
                splitOverDateSecondRow.setString("shift_e", overDateRow.getString("shift_e"));
                overDateTable.add(splitOverDateSecondRow);
                // 逐行跟上传的数据进行比较
                excelTabel.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_") && o != overDateRow)
                        .forEach(row4 -> {
                            for (int i = 0; i < overDateTable.size(); i++) {
                                final DataRow overDateTableRow = overDateTable.get(i);
                                // The split part receives the mark from compareTimeUtilForOverDay,
                                // and it keeps that mark for the rows tested after it; the message
                                // is copied onto overDateRow with the whole ranges.
                                this.compareTimeUtilForOverDay(overDateTableRow, row4);
                                if (overDateTableRow.existsAndNotEmpty("_error_message_")) {
                                    StringBuilder rowColumValue = new StringBuilder();
                                    StringBuilder rowColumValueNext = new StringBuilder();
                                    rowColumValue.append(overDateRow.getString("shift_b")).append("~")
                                            .append(overDateRow.getString("shift_e"));
                                    rowColumValueNext.append(row4.getString("shift_b")).append("~")
                                            .append(row4.getString("shift_e"));
                                    overDateRow.setString("_error_message_", messageHelper
                                            .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
                                }
                            }
                        });
            }
        }
        //将之前取出来的已经抛错的数据合并到整体上传表格用于最后的导入行错误输出
        excelTabel.addRows(errExcelTabel.getRows());
    }

    /**
     * Throws bs.msg.0395, built from the shift_e and shift_b column labels, when beginTime is not
     * strictly before endTime: "18:00","08:00" and "08:00","08:00" both fail. The catch rewraps
     * every exception, this one included, keeping its message.
     */
    private void compareTimeUtil(String beginTime, String endTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            if (sdf.parse(beginTime).getTime() >= sdf.parse(endTime).getTime()) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0395", messageHelper.get("column.shift_e"),
                                messageHelper.get("column.shift_b")));
            }
        } catch (final Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Only nextRow's start is checked against firstRow's end, so callers pass firstRow as the row
     * that starts no later. 08:00~12:00 then 12:00~17:00 passes (12:00 is not before 12:00), and a
     * start of 11:59 clashes. With "y" firstRow is marked; otherwise it throws, and the catch
     * rewraps that too.
     */
    private void compareTimeUtilForDay(DataRow firstRow, DataRow nextRow, String isImport) {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        final String endTime = firstRow.getString("shift_e");
        final String beginTime = nextRow.getString("shift_b");
        try {
            if (sdf.parse(beginTime).getTime() < sdf.parse(endTime).getTime()) {
                StringBuilder rowColumValue = new StringBuilder();
                StringBuilder rowColumValueNext = new StringBuilder();
                rowColumValue.append(firstRow.getString("shift_b")).append("~").append(firstRow.getString("shift_e"));
                rowColumValueNext.append(nextRow.getString("shift_b")).append("~").append(nextRow.getString("shift_e"));
                if ("y".equals(isImport)) {
                    firstRow.setString("_error_message_", messageHelper
                            .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
                } else {
                    throw new BusinessException(messageHelper
                            .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
                }
            }
        } catch (final Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Marks only firstRow. It requires DateTimeUtils.less between firstRow's own start and end, so
     * a firstRow that crosses midnight is never marked. Beyond that it needs less for firstRow's
     * start against nextRow's end and greater for firstRow's end against nextRow's start. Callers
     * supply the split parts of cross-midnight rows so that this requirement holds.
     */
    private void compareTimeUtilForOverDay(DataRow firstRow, DataRow nextRow) {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        final String overEtime = firstRow.getString("shift_e");
        final String overBtime = firstRow.getString("shift_b");
        final String beginTime = nextRow.getString("shift_b");
        final String endTime = nextRow.getString("shift_e");

        try {
            final boolean judeTimeFirst =
                    DateTimeUtils.less(sdf.parse(overBtime), sdf.parse(overEtime)) &&
                            DateTimeUtils.less(sdf.parse(overBtime), (sdf.parse(endTime)));
            final boolean judeTimeSecond =
                    DateTimeUtils.less(sdf.parse(overBtime), sdf.parse(overEtime)) &&
                            DateTimeUtils.greater(sdf.parse(overEtime), sdf.parse(beginTime));

            if (judeTimeFirst && judeTimeSecond) {
                StringBuilder rowColumValue = new StringBuilder();
                StringBuilder rowColumValueNext = new StringBuilder();
                rowColumValue.append(firstRow.getString("shift_b")).append("~").append(firstRow.getString("shift_e"));
                rowColumValueNext.append(nextRow.getString("shift_b")).append("~").append(nextRow.getString("shift_e"));
                firstRow.setString("_error_message_", messageHelper
                        .getAsFormat("bs.msg.0107", rowColumValue.toString(), rowColumValueNext.toString()));
            }
        } catch (final Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Equal times count as crossing midnight: "22:00","06:00" and "08:00","08:00" give true,
     * "08:00","17:00" gives false. A value that fails to parse becomes a BusinessException rather
     * than a row mark.
     */
    private boolean compareTimeDayUtil(String beginTime, String endTime) {//结束时间不大于开始时间(跨天)则true
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        try {
            if (sdf.parse(endTime).getTime() > sdf.parse(beginTime).getTime()) {
                return false;
            } else {
                return true;
            }
        } catch (final Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }
}
