/*
 * Defines the data model for wms_finace_ctr rows and checks every insert, update and delete before
 * it is written. The constructor sets the list query, which joins in the organisation name,
 * customer name and creator and updater names. It also sets defaults for new rows, relation checks
 * on org_code and cust_code, the auto-coded contract number and extra update-where columns.
 * beforeUpdateRow takes the server date, truncated to the day, as today. It checks the validity
 * dates and the collect year and month against that date, gets a new finace_ctr_code from
 * BsService on insert, and rejects edits or deletion once the contract's validity period has
 * started or ended.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.wms.util.WmsUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 寄售合约维护
 */
@DataModel("wms/wmsFinaceCtr")
public class WmsFinaceCtrModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private FormatHelper formatHelper;

    public WmsFinaceCtrModel() {
        setModelCode("wms_finace_ctr");
        String baseSelectSql = "select wms_finace_ctr.*,\n" +
                "ims_org.org_name,\n" +
                "bs_cust.cust_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_finace_ctr\n" +
                "left join ims_org on wms_finace_ctr.org_code = ims_org.org_code\n" +
                "left join bs_cust on wms_finace_ctr.cust_code = bs_cust.cust_code\n" +
                "left join vi_created_name on wms_finace_ctr.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_finace_ctr.updated_by=vi_updated_name.user_code\n";
        setBaseSelectSql(baseSelectSql);

        // New rows start valid with finace_type 1 and mtrl_ptype 0, while collect_yy and
        // collect_mm start as null rather than zero.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("finace_type", 1);
            values.setNull("collect_yy");
            values.setNull("collect_mm");
            values.setInt("mtrl_ptype", 0);
        });


        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule(
                "cust_code", "bs_cust",
                CoreUtils.bitOr(9L)));

        // finace_ctr_code is filled in beforeUpdateRow on insert from BsService.createCode, not
        // typed by the user.
        this.setAutoCodeColumns("finace_ctr_code");

        this.setUpdateWhereColumns("valid_date", "invalid_date", "collect_yy", "collect_mm");
    }

    /**
     * 验证数据修改
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        final DataRow dataRow = event.getCurrentRow();

        // Only these three update-type strings are recognised; any other type passes through
        // beforeUpdateRow with no checks at all.
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());

        // Truncating the time makes every comparison below day-based: a server time of 14:30
        // becomes 00:00 of the same day, so a valid_date equal to today counts as "not before
        // today".
        final Date curDate = CoreUtils.truncateTime(this.masterDaoHelper.getServerDateTime());

        if (isInsert || isUpdate) {
            final Date validDate = DataRowUtils.getDateOrOld(dataRow, "valid_date");
            final Date invalidDate = DataRowUtils.getDateOrOld(dataRow, "invalid_date");

            // These two values drive the year and month window check further down, which runs for
            // both inserts and updates.
            int collectYy = DataRowUtils.getIntOrOld(dataRow, "collect_yy");
            int collectMm = DataRowUtils.getIntOrOld(dataRow, "collect_mm");

            if (isInsert) {
                this.checkHelper.checkDateDataRow(dataRow, "invalid_date", 5L);
                this.checkHelper.checkDateDataRow(dataRow, "valid_date", 5L);

                this.checkHelper.checkNumberDataRow(dataRow, "collect_yy", 5L);
                this.checkHelper.checkNumberDataRow(dataRow, "collect_mm", 5L);

                // Insert rule: valid_date must be on or after today and not after invalid_date. If
                // it fails while invalid_date is still in the future, the message gives the
                // allowed range from today to invalid_date; otherwise it only says valid_date must
                // be at least today.
                if (dataRow.getDate("valid_date").compareTo(curDate) < 0 ||
                        dataRow.getDate("valid_date").compareTo(dataRow.getDate("invalid_date")) > 0) {
                    if (dataRow.getDate("invalid_date").compareTo(curDate) > 0) {
                        throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.range.error",
                                checkHelper.getColumnNameAndValue(dataRow, "valid_date"),
                                this.formatHelper.formatDate(curDate),
                                this.formatHelper.formatDate(dataRow.getDate("invalid_date"))));
                    }
                    throw new SystemException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                            this.formatHelper.formatDate(dataRow.getDate("valid_date")),
                            this.formatHelper.formatDate(curDate)));
                }

                // Insert rule: invalid_date must be strictly after today and not before
                // valid_date. The message compares invalid_date with valid_date when valid_date is
                // in the future, else with today.
                if (dataRow.getDate("invalid_date").compareTo(curDate) <= 0 ||
                        dataRow.getDate("valid_date").compareTo(dataRow.getDate("invalid_date")) > 0) {
                    if (dataRow.getDate("valid_date").compareTo(curDate) > 0) {
                        throw new SystemException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                                this.formatHelper.formatDate(dataRow.getDate("invalid_date")),
                                this.formatHelper.formatDate(dataRow.getDate("valid_date"))));
                    }
                    throw new SystemException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                            this.formatHelper.formatDate(dataRow.getDate("invalid_date")),
                            this.formatHelper.formatDate(curDate)));
                }
            }

            // The allowed collect window starts three days before valid_date and ends at
            // invalid_date. For example, a valid_date on the 2nd of January moves the start into
            // late December, so minYear is the previous year.
            Date beforeDate = DateTimeUtils.addDays(validDate, -3);
            int minYear = WmsUtils.getYearFromDate(beforeDate);
            int maxYear = WmsUtils.getYearFromDate(invalidDate);

            /**
             *  收货单组成
             *  收货年，在生效日期-3 ， 失效日期之间
             *  收货月，当前收货年为起始年，为生效日期-3的月份，当前收货年为失效日期的年份时，为失效日期的月份
             */
            DataRow checkDataRow = DataRowImpl.create();
            // A separate scratch row carries the value into the range check, so dataRow itself is
            // not changed.
            checkDataRow.setInt("collect_yy", collectYy);
            this.checkHelper.checkNumberDataRow(checkDataRow, "collect_yy", 2053L, minYear, maxYear);

            int minMonth = 1;
            int maxMonth = 12;
            int thisMinMonth = WmsUtils.getMonthFromDate(beforeDate);
            int thisMaxMonth = WmsUtils.getMonthFromDate(invalidDate);
            // Month bounds are narrowed only in the edge years, and years between them allow 1 to
            // 12. For example, a window from December of year Y to March of Y+1 allows month 12
            // only for Y and months 1 to 3 for Y+1. When both edges fall in one year, both bounds
            // apply together.
            if (collectYy == minYear) {
                minMonth = thisMinMonth;
            }
            if (collectYy == maxYear) {
                maxMonth = thisMaxMonth;
            }
            checkDataRow.setInt("collect_mm", collectMm);
            this.checkHelper.checkNumberDataRow(checkDataRow, "collect_mm", 2053L, minMonth, maxMonth);


            // The number is generated only when the event belongs to this model itself. org_code
            // and the rule code FINACE_CTR_CODE are passed to BsService.
            if (event.getModel() == this && isInsert) {
                // 自动生成合约编号
                DataRow params = new DataRowImpl();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("dn_rule_code", "FINACE_CTR_CODE");
                dataRow.setString("finace_ctr_code", this.bsService.createCode(params));
            }

            if (event.getModel() == this && isUpdate) {

                // 当前数据已失效或已过期不能修改
                final Date oldInvalidDate = dataRow.getDate("old_invalid_date");
                // The stored invalid date is read from the old_ column, so a contract that expired
                // today or earlier cannot be edited, whatever new dates are sent.
                if (oldInvalidDate.before(curDate) || oldInvalidDate.equals(curDate)) {
                    throw new BusinessException(this.messageHelper.get("wms.msg.0101"));
                }

                final Date oldValidDate = dataRow.getDate("old_valid_date");
                // Once the stored valid date has been reached, any of these columns appearing in
                // the update row rejects the whole update.
                if (oldValidDate.before(curDate) || oldValidDate.equals(curDate)) {
                    // 生效后不允许修改
                    checkIfExistsThrowException(dataRow, "org_code");

                    checkIfExistsThrowException(dataRow, "finace_ctr_code");

                    checkIfExistsThrowException(dataRow, "finace_name");

                    checkIfExistsThrowException(dataRow, "finace_type");

                    checkIfExistsThrowException(dataRow, "valid_date");

                    checkIfExistsThrowException(dataRow, "invalid_date");

                    checkIfExistsThrowException(dataRow, "finace_assign_date");

                    checkIfExistsThrowException(dataRow, "collect_yy");

                    checkIfExistsThrowException(dataRow, "collect_mm");

                    checkIfExistsThrowException(dataRow, "cust_code");

                    checkIfExistsThrowException(dataRow, "mtrl_ptype");

                    checkIfExistsThrowException(dataRow, "remark");
                }
            }
        }

        if (isDelete) {
            // The stored row is looked up by the old key values. Its valid_date, or the one in the
            // update row, is resolved through WmsUtils.getDateValueFromUpdateAndDb.
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("org_code", dataRow.getString("old_org_code"));
            checkDataRow.setString("finace_ctr_code", dataRow.getString("old_finace_ctr_code"));

            DataRow dbDataRow = this.checkHelper.checkData("wms_finace_ctr", checkDataRow, 1L);

            final Date validDate = WmsUtils.getDateValueFromUpdateAndDb("valid_date", dataRow, dbDataRow);

            // 生效前才能删除，生效后不能删除
            if (validDate.before(curDate) || validDate.equals(curDate)) {
                throw new BusinessException(this.messageHelper.get("wms.msg.0103"));
            }
        }
    }

    /**
     * 不允许修改已生效的数据
     *
     * @param dataRow
     * @param column
     */
    private void checkIfExistsThrowException(DataRow dataRow, String column) {
        // The column's presence in the row counts as a change, even if the sent value equals the
        // stored one.
        if (dataRow.exists(column)) {
            // 字段值修改时校验 合约已生效数据不允许修改
            throw new BusinessException(this.messageHelper.get("wms.msg.0102"));
        }

    }
}
