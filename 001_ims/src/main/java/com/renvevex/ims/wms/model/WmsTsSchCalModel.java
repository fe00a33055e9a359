/*
 * Maintains the wms_ts_sch_cal calendar headers, each running from bof_cdate to eof_cdate, and
 * their wms_ts_sch_cal_dt store details. It blocks one store from being covered by two calendars
 * whose date ranges overlap. The constructor wires the queries, defaults and permission rules, and
 * beforeUpdateRow and beforeVirtualImportRow then run for each saved or imported row. Header
 * inserts get a generated schcal_code, date changes are validated and rechecked against every
 * stored detail store, and each detail row with a store goes through checkLapRowByStoreCode, which
 * throws a BusinessException on the first conflict.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsTsSchCal")
public class WmsTsSchCalModel extends MasterDataModel {
    /**
     * Injected by Spring and used only to create new schcal_code values on insert.
     */
    @Autowired
    private BsService bsService;

    public WmsTsSchCalModel() {
        setModelCode("wms_ts_sch_cal");
        setBaseSelectSql("select wms_ts_sch_cal.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_sch_cal\n" +
                "left join ims_org on wms_ts_sch_cal.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ts_sch_cal.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ts_sch_cal.updated_by=vi_updated_name.user_code\n");

        setAutoCodeColumns("schcal_code");
        setUpdateWhereColumns("bof_cdate","eof_cdate");


        // New headers default schcal_type and ts_rejob_model to 1.
        setDefaultValueProvider((values) -> {
            values.setInt("schcal_type", 1);
            values.setInt("ts_rejob_model", 1);
        });

        //判断数据权限
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(
                        9L
                )));

        SubDataModel wmsTsSchCalDtModel = new SubDataModel("wms_ts_sch_cal_dt");
        // bs_store is joined on org_code and store_code so each detail shows the store name from
        // its own org. The named parameters tie details to one header by schcal_code and org_code.
        wmsTsSchCalDtModel.setBaseSelectSql("select wms_ts_sch_cal_dt.*,\n" +
                "bs_store.store_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_sch_cal_dt\n" +
                "left join bs_store on wms_ts_sch_cal_dt.org_code = bs_store.org_code \n" +
                "and wms_ts_sch_cal_dt.store_code = bs_store.store_code \n" +
                "left join ims_org on wms_ts_sch_cal_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ts_sch_cal_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ts_sch_cal_dt.updated_by=vi_updated_name.user_code \n" +
                "where wms_ts_sch_cal_dt.schcal_code=:schcal_code and wms_ts_sch_cal_dt.org_code=:org_code");

         //判断数据权限
        wmsTsSchCalDtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(
                        66057L
                ), new String[]{"store_name"}));

        add(wmsTsSchCalDtModel);
    }


    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        // Both flags come from the event's update type string, so any other type leaves both false
        // and skips the header block.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        // The identity check limits this block to header rows; detail rows are handled by the
        // branch further down.
        if (event.getModel() == this && (isInsert || isUpdate)) {
            if (isInsert) {
                // A fresh parameter row passes the numbering rule WMS_SCHCAL_CODE to bsService,
                // and the returned code overwrites schcal_code on the row being inserted.
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "WMS_SCHCAL_CODE");
                event.getCurrentRow().setString("schcal_code", bsService.createCode(params));
            }

            // Checks run only when at least one date column is present on the row, so an update
            // that sends neither date skips both the validation and the overlap recheck.
            if (dataRow.exists("bof_cdate") || dataRow.exists("eof_cdate")) {
                validateBofCdateAndEofCdate(dataRow);
                // Each stored detail store is checked against the new header dates.
                if (isUpdate) {
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("schcal_code", DataRowUtils.getStringOrOld(dataRow, "schcal_code"));
                    queryParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    queryParams.setDate("start_date", DataRowUtils.getDateOrOld(dataRow, "bof_cdate"));
                    queryParams.setDate("end_date", DataRowUtils.getDateOrOld(dataRow, "eof_cdate"));
                    // Every store already saved under this calendar and org is loaded, because
                    // moving the header dates can create overlaps for details that were not edited
                    // themselves.
                    DataTable storeTable = masterDaoHelper.select("select store_code from wms_ts_sch_cal_dt \n"
                            + "where org_code =:org_code and schcal_code =:schcal_code", queryParams);
                    // One parameter row is reused for every store: only store_code changes per
                    // pass, while schcal_code, org_code and the date range stay fixed.
                    for (DataRow storeRow : storeTable.getRows()) {
                        queryParams.setString("store_code", storeRow.getString("store_code"));
                        checkLapRowByStoreCode(queryParams);
                    }
                }
            }

        }

        // Detail rows are recognized by comparing the event's model with the registered child
        // model.
        if (event.getModel() == this.getModel("wms_ts_sch_cal_dt")) {
            DataRow parentRow = event.getParentRow();
            //校验仓库是否重叠
            if (parentRow != null && dataRow.existsAndNotEmpty("store_code")) {
                DataRow queryParams = new DataRowImpl();
                // schcal_code and the date range come from the parent header, but org_code comes
                // from the detail row itself.
                queryParams.setString("schcal_code", DataRowUtils.getStringOrOld(parentRow, "schcal_code"));
                queryParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                queryParams.setString("store_code", dataRow.getString("store_code"));
                queryParams.setDate("start_date", DataRowUtils.getDateOrOld(parentRow, "bof_cdate"));
                queryParams.setDate("end_date", DataRowUtils.getDateOrOld(parentRow, "eof_cdate"));
                checkLapRowByStoreCode(queryParams);
            }
        }

    }

    /**
     * checkVirtualImportRow runs first, then the same store overlap test used for saved detail
     * rows. A conflict throws before the event is marked applied.
     */
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == this.getModel("wms_ts_sch_cal_dt")) {
            DataRow parentRow = event.getParentRow();
            DataRow dataRow = event.getCurrentRow();
            //校验仓库是否重叠
            if (parentRow != null && dataRow.existsAndNotEmpty("store_code")) {
                DataRow queryParams = new DataRowImpl();
                queryParams.setString("schcal_code", DataRowUtils.getStringOrOld(parentRow, "schcal_code"));
                queryParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                queryParams.setString("store_code", dataRow.getString("store_code"));
                queryParams.setDate("start_date", DataRowUtils.getDateOrOld(parentRow, "bof_cdate"));
                queryParams.setDate("end_date", DataRowUtils.getDateOrOld(parentRow, "eof_cdate"));
                checkLapRowByStoreCode(queryParams);
            }
        }

        // Reached only when no check above has thrown.
        event.setApplied(true);

    }


    /**
     * Both header dates and the server date pass through truncateTime before any comparison.
     */
    private void validateBofCdateAndEofCdate(DataRow dataRow) {
        Date bofCdate = CoreUtils.truncateTime(DataRowUtils.getDateOrOld(dataRow, "bof_cdate"));
        Date eofCdate = CoreUtils.truncateTime(DataRowUtils.getDateOrOld(dataRow, "eof_cdate"));
        Date curDate = CoreUtils.truncateTime(masterDaoHelper.getServerDateTime());
        String bofCdateColumnName = messageHelper.getColumn("bof_cdate");
        String eofCdateColumnName = messageHelper.getColumn("eof_cdate");
        // Start-date checks apply only when bof_cdate is on the row. Inserts compare it against
        // the current server date, and rows with a non-empty old_bof_cdate compare it against that
        // previous value, both through checkDateDataRow with the same 4101L argument.
        if (dataRow.exists("bof_cdate")) {
            if ("insert".equals(dataRow.getString("_update_type_"))) {
                checkHelper.checkDateDataRow(dataRow, "bof_cdate", 4101L,
                        CoreUtils.beginOfDate(curDate));
            }

            if (dataRow.existsAndNotEmpty("old_bof_cdate")) {
                checkHelper.checkDateDataRow(dataRow, "bof_cdate", 4101L,
                        CoreUtils.beginOfDate(dataRow.getDate("old_bof_cdate")));
            }

            // Example: a start on day 10 with an end on day 9 fails here, while equal days pass
            // because after is strict.
            BusinessAssertion.isFalse(bofCdate.after(eofCdate), messageHelper.getAsFormat("common.column.value.less.equal",
                    bofCdateColumnName, eofCdateColumnName));
        }
        // When only eof_cdate is sent, this is the check that rejects an end before the start.
        // When both dates are sent, the pair is compared twice, each time with its own message.
        if (dataRow.exists("eof_cdate")) {
            BusinessAssertion.isFalse(eofCdate.before(bofCdate),
                    messageHelper.getAsFormat("common.column.value.greater.equal", eofCdateColumnName, bofCdateColumnName));
        }
    }

    /**
     * Looks for another calendar in the same org that holds the same store and whose range touches
     * the given one. The schcal_code filter excludes the calendar being saved, so it never
     * conflicts with itself.
     */
    private void checkLapRowByStoreCode(DataRow queryParams) {
        String querySql = "select a.store_code,b.schcal_code from wms_ts_sch_cal_dt a inner join wms_ts_sch_cal b \n" +
                " on a.org_code = b.org_code and a.schcal_code = b.schcal_code \n" +
                " where a.store_code =:store_code and a.schcal_code <>:schcal_code \n" +
                " and a.org_code =:org_code \n" +
                " and b.eof_cdate >=:start_date and b.bof_cdate <=:end_date";

        // The two date conditions form an overlap test with inclusive ends. A stored calendar for
        // days 5 to 10 clashes with days 10 to 15, since 10 >= 10 and 5 <= 15, but not with days
        // 11 to 15. Only the first match found is reported.
        DataRow expectRow = masterDaoHelper.selectOne(querySql, queryParams);
        if (expectRow != null) {
            String schcalCode = expectRow.getString("schcal_code");
            String storeCode = queryParams.getString("store_code");
            // The message wms.msg.0059 receives the store code and then the conflicting calendar
            // code.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0059", storeCode, schcalCode));
        }
    }

}
