/*
 * Keeps the spare (device) master data in table bs_spare: a joined select that adds the org,
 * creator, updater, spare-model, store, supplier, manufacturer and other names; defaults for new
 * rows; relation, number and delete-reference rules; and save hooks. Before a row of this model is
 * inserted or updated, the hooks check its store, its location state and its dates. After the
 * save, the stored row is reloaded and rejected if another spare in the same org already has that
 * manufacturer serial number. The POST endpoint getPrintData loads the selected spares by
 * global_id, expands feeder-type spares into one label row per feeder suffix, formats dates for
 * one print tool type, and passes the result through an intercept hook.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsSpare", supportAtt = true)
public class BsSpareModel extends MasterDataModel {
    /**
     * These three injected collaborators are used only by getPrintData, to validate the label
     * template, to format dates and to run the custom print-data hook.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    public BsSpareModel() {
        setModelCode("bs_spare");

        // Each join matches the spare's code columns, and most of them also match org_code, so
        // each joined name comes from the same org as the spare; the left joins keep a spare whose
        // codes have no match, with null names.
        String baseSelectSql = "select bs_spare.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + " bs_spare_md.smd_name,bs_spare_md.smd_type,bs_spare_md.smd_mg_type, "
                + " bs_store.store_name,bs_sup.sup_name,bs_mf.mf_name,bs_pl.pl_name,bs_wp.wp_name "
                + "from bs_spare\n"
                + "left join ims_org on bs_spare.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_spare.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_spare.updated_by=vi_updated_name.user_code\n"
                + " left join bs_spare_md on bs_spare.org_code=bs_spare_md.org_code and  bs_spare.smd_code=bs_spare_md.smd_code " +
                " left join bs_store on bs_store.org_code=bs_spare.org_code and bs_store.store_code=bs_spare.store_code " +
                " left join bs_storeloc on bs_storeloc.org_code=bs_spare.org_code and bs_storeloc.storeloc_code=bs_spare.storeloc_code and bs_storeloc.store_code = bs_spare.store_code " +
                " left join bs_pl on bs_pl.org_code=bs_spare.org_code and bs_pl.pl_code=bs_spare.pl_code " +
                " left join bs_wp on bs_wp.org_code=bs_spare.org_code and bs_wp.wp_code=bs_spare.wp_code " +
                " left join bs_sup on bs_sup.sup_code=bs_spare.sup_code " +
                " left join bs_mf on bs_mf.mf_code=bs_spare.mf_code\n";

        setBaseSelectSql(baseSelectSql);
        // Values a new row starts with unless it supplies its own; loc_stat 1 means the insert
        // check on loc_stat 2 does not fire for a row that leaves it unset.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("fed_bind_flg","000000");
            values.setInt("spare_src_type", 0);
            values.setInt("spare_stat", 0);
            values.setInt("loc_stat", 1);
            values.setInt("mdt_pas_stat", 0);
            values.setString("is_sick", "n");
        });
        // store_code is registered as the only update where-column for this model.
        setUpdateWhereColumns(new String[]{"store_code"});

        // Each relation rule ties a code column to the table it must match, with the flag value
        // passed through CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(66569L)));
        addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc",
                CoreUtils.bitOr(1033L)));
        addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md",
                CoreUtils.bitOr(4105L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf",
                CoreUtils.bitOr(9L)));
        // Both usage counters are held between zero and DbConstants.INT_MAX_VALUE, under flag
        // value 2049.
        addVerificationRule(new UpdateNumberVerificationRule("uk_used_times", 2049L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("tot_used_times", 2049L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));

        // 删除备件时，如果被生产、设备引用到，则不能删除
        DataRow row = DataRowImpl.create();
        // The row maps this model's spare_code onto the referencing column, eam_code in mes_mo_eam
        // and ref_code in eam_uk_hd, because those tables name the column differently.
        row.setString("spare_code", "eam_code");
        addVerificationRule(
                new DeleteReferenceVerificationRule("mes_mo_eam", row));
        DataRow row2 = DataRowImpl.create();
        row2.setString("spare_code", "ref_code");
        addVerificationRule(
                new DeleteReferenceVerificationRule("eam_uk_hd", row2));

        // No column mapping is given for eam_au_spare_dt, so this rule is built with the table
        // name alone.
        addVerificationRule(new DeleteReferenceVerificationRule("eam_au_spare_dt"));

        // The attachment child model is registered here; the save hooks below compare
        // event.getModel() with this so that its rows are not run through the spare checks.
        add(new ImsAttsDataModel());
    }



    /**
     * 检查【制造商设备序列号】是否重复
     *
     * @param row 待检查的备件数据
     */
    private void checkSameMfDevSn(DataRow row) {
        // The spare_code<> condition leaves out the record being saved. For example, if spare A
        // already has serial X, re-saving A passes, but saving spare B with serial X in the same
        // org throws. The same serial in a different org is allowed.
        String sql = "select bs_spare.spare_code,bs_spare.mf_dev_sn,bs_spare.org_code  from bs_spare " +
                " where bs_spare.org_code=:org_code and bs_spare.mf_dev_sn=:mf_dev_sn and bs_spare.spare_code<>:spare_code ";
        DataRow sameDataRow = this.masterDaoHelper.selectOne(sql, row);
        if (sameDataRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(sameDataRow, "mf_dev_sn")));
        }
    }

    /**
     * 校验设备(备件)的制造日期、购买日期、入库日期
     * <p>入库日期与制造日期比较</p>
     * <p>入库日期与购买日期比较</p>
     * <p>购买日期与入库日期比较</p>
     * <p>制造日期、购买日期、入库日期与系统当前日期比较</p>
     *
     * @param row 页面提交数据
     */
    private void checkSpareDate(DataRow row) {
        // The server time, not the client clock, is the reference for the "not after today" style
        // checks.
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        // mf_date and pur_date are checked against the server time whenever present, before the
        // early return below, so a row with only mf_date is still checked once and then returns.
        if (row.existsAndNotEmpty("mf_date")) {
            this.checkHelper.checkDateDataRow(row, "mf_date", 131073L, currentDate);
        }
        if (row.existsAndNotEmpty("pur_date")) {
            this.checkHelper.checkDateDataRow(row, "pur_date", 131073L, currentDate);
        }
        // 制造日期
        Date pdDate = row.existsAndNotEmpty("mf_date") ? row.getDate("mf_date") : null;
        // 购买日期
        Date purDate = row.existsAndNotEmpty("pur_date") ? row.getDate("pur_date") : null;
        // 入库日期
        Date inDate = row.existsAndNotEmpty("in_date") ? row.getDate("in_date") : null;
        // Without a purchase date or a stock-in date there is nothing to compare pairwise, so the
        // remaining checks are skipped.
        if (purDate == null && inDate == null) {
            return;
        }
        // The purchase date is checked against the stock-in date only when both are given.
        if (purDate != null && inDate != null) {
            this.checkHelper.checkDateDataRow(row, "pur_date", 8192L, inDate);
        }
        // The stock-in date is checked against the server time, then against each of the
        // manufacture and purchase dates that is present, all under the flag values shown.
        if (inDate != null) {
            this.checkHelper.checkDateDataRow(row, "in_date", 131072L, currentDate);
            if (pdDate != null) {
                this.checkHelper.checkDateDataRow(row, "in_date", 4096L, pdDate);
            }
            if (purDate != null) {
                this.checkHelper.checkDateDataRow(row, "in_date", 4096L, purDate);
            }

        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The parent checks run first, so these spare-specific checks only see rows that passed
        // them.
        super.beforeUpdateRow(event);
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());

        if (event.getModel() == this) {
            // 新增校验仓库是否有效
            if (isInsert) {
                // The store check runs only on insert; an update does not re-validate store_code
                // here.
                this.checkHelper.checkDataRow(row, "store_code", 3L);
                // 【在库状态】为2时，【存储货位】必须为空
                boolean storelocCodeError =row.getInt("loc_stat")==2 &&row.existsAndNotEmpty("storeloc_code");
                if (storelocCodeError) {
                    throw new BusinessException(messageHelper.get("mas.msg.0830"));
                }
            }
            // The date checks run on both insert and update, but not for other update types such
            // as delete.
            if (isUpdate||isInsert) {
                this.checkSpareDate(row);
            }


        }
    }



    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                DataRow parentRow = event.getParentRow();
                // Org and spare codes are taken from the parent row through getStringOrOld, and
                // the stored bs_spare record is then fetched with them.
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                String spareCode = DataRowUtils.getStringOrOld(parentRow, "spare_code");
                DataRow mainParam = DataRowImpl.create();
                mainParam.setString("org_code", orgCode);
                mainParam.setString("spare_code", spareCode);
                // The record is reloaded from bs_spare after the save, so the duplicate check uses
                // the values actually stored rather than only the submitted fields.
                DataRow mainRow = checkHelper.checkData("bs_spare", mainParam, 3L);
                // The serial-number check runs only when the submitted row carries a non-empty
                // mf_dev_sn.
                if (dataRow.existsAndNotEmpty("mf_dev_sn")) {
                    checkSameMfDevSn(mainRow);
                }
            }

        }
    }

    /**
     *  获取设备(备件)基础信息打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // 获取勾选的打印的基础数据
        this.checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        // The label-template check returns the result row that is filled in and returned at the
        // end; its prt_tool_type chooses the date formatting below.
        DataRow result = this.bsLabelPrintService.checkLabelTempData(params);
        // Same joins as the model's base select, plus bs_spare_md_feeder on org_code and smd_code,
        // which supplies feed_type and the four feed_sfx columns used to expand feeder rows.
        String baseSelectSql=
                "select bs_spare.*,\n" + "ims_org.org_name,\n" + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name,\n"
                + "bs_spare_md_feeder.feed_type,\n" +"bs_spare_md_feeder.feed_sfx_0,\n"+"bs_spare_md_feeder.feed_sfx_1,\n"+"bs_spare_md_feeder.feed_sfx_2,\n"+"bs_spare_md_feeder.feed_sfx_3,\n"+ " bs_spare_md.smd_name,bs_spare_md.smd_type,bs_spare_md.smd_mg_type, "
                + " bs_store.store_name,bs_sup.sup_name,bs_mf.mf_name,bs_pl.pl_name,bs_wp.wp_name "
                + "from bs_spare\n"
                + "left join ims_org on bs_spare.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_spare.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_spare.updated_by=vi_updated_name.user_code\n"
                + "left join bs_spare_md on bs_spare.org_code=bs_spare_md.org_code and  bs_spare.smd_code=bs_spare_md.smd_code " +
                "left join bs_store on bs_store.org_code=bs_spare.org_code and bs_store.store_code=bs_spare.store_code " +
                "left join bs_storeloc on bs_storeloc.org_code=bs_spare.org_code and bs_storeloc.storeloc_code=bs_spare.storeloc_code and bs_storeloc.store_code = bs_spare.store_code " +
                "left join bs_pl on bs_pl.org_code=bs_spare.org_code and bs_pl.pl_code=bs_spare.pl_code " +
                "left join bs_wp on bs_wp.org_code=bs_spare.org_code and bs_wp.wp_code=bs_spare.wp_code " +
                "left join bs_sup on bs_sup.sup_code=bs_spare.sup_code " +
                "left join bs_mf on bs_mf.mf_code=bs_spare.mf_code\n"
                + "left join bs_spare_md_feeder on bs_spare.org_code=bs_spare_md_feeder.org_code and  bs_spare.smd_code=bs_spare_md_feeder.smd_code" ;

        String sql = baseSelectSql +" where bs_spare.global_id in (:global_list)";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        DataTable needAddTable = new DataTable();

        // The selected global_ids are gathered into globalList and sent as the :global_list IN
        // parameter.
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;

        // A query runs whenever segIndex has reached 500 or the last selected row is reached; each
        // result is merged into printDataTable along with its column attributes, and globalList is
        // cleared for the next ids. For example, three selected rows give one query with three ids
        // at index 2. An empty select_data runs no query and leaves printDataTable empty.
        for (int index = 0; index < selectDataTable.size(); ++index) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            ++segIndex;
            if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = this.masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        // 针对打印进行特殊处理
        for (DataRowImpl dataRow : printDataTable.getRows()) {
            // smd_type为2时按供料器拆分打印行
            if (dataRow.existsAndNotEmpty("smd_type") && 2 == dataRow.getInt("smd_type")) {
                // A spare model of type 2 must have a feeder record; without one, the call fails
                // with bs.msg.3035, naming the display value of smd_type and the smd_code.
                String spareMdFeederSql="select 1 from bs_spare_md_feeder where org_code = :org_code and smd_code = :smd_code";
                DataRow judgeParam = DataRowImpl.create();
                judgeParam.setString("org_code", dataRow.getString("org_code"));
                judgeParam.setString("smd_code", dataRow.getString("smd_code"));
                // 无供料器信息记录
                if(!this.masterDaoHelper.hasData(spareMdFeederSql, judgeParam)) {
                    String smdTypeValue = this.columnMapHelper.getColumnValueName("smd_type", dataRow.getInt("smd_type"));
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3035", new Object[]{smdTypeValue, dataRow.getString("smd_code")}));
                }
                // feed_type为1：生成一个编号
                if(1 == dataRow.getInt("feed_type")) {
                    StringBuilder spareCode = new StringBuilder();

                    // 装置编号-子单位号
                    spareCode.append(dataRow.getString("spare_code")).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                        spareCode.append(0);
                    } else {
                        spareCode.append(dataRow.getString("feed_sfx_0"));
                    }

                    dataRow.setString("spare_code", spareCode.toString());
                    needAddTable.add(dataRow);
                }
                // feed_type为2：生成三个编号
                if(2 == dataRow.getInt("feed_type")) {
                    StringBuilder spareCode = new StringBuilder();
                    // The original code is saved before dataRow's spare_code is rewritten, because
                    // the extra rows must be built from the bare code and not from S01-0.
                    String spareCodeConst = dataRow.getString("spare_code");

                    // 装置编号-子单位号
                    spareCode.append(dataRow.getString("spare_code")).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                        spareCode.append(0);
                    } else {
                        spareCode.append(dataRow.getString("feed_sfx_0"));
                    }
                    dataRow.setString("spare_code", spareCode.toString());
                    needAddTable.add(dataRow);

                    DataRowImpl fistFeedRow = new DataRowImpl();
                    StringBuilder firstSpareCode = new StringBuilder();
                    firstSpareCode.append(spareCodeConst).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                        firstSpareCode.append(1);
                    } else {
                        firstSpareCode.append(dataRow.getString("feed_sfx_1"));
                    }
                    // addAll copies every column of the now-relabelled dataRow; the following
                    // setString then replaces spare_code with this row's own suffix.
                    fistFeedRow.addAll(dataRow);
                    fistFeedRow.setString("spare_code", firstSpareCode.toString());
                    needAddTable.add(fistFeedRow);

                    DataRowImpl secondFeedRow = new DataRowImpl();
                    StringBuilder secondSpareCode = new StringBuilder();
                    secondSpareCode.append(spareCodeConst).append("-");
                    // The third label of this type takes feed_sfx_2, falling back to 2.
                    if (dataRow.existsAndIsEmpty("feed_sfx_2")) {
                        secondSpareCode.append(2);
                    } else {
                        secondSpareCode.append(dataRow.getString("feed_sfx_2"));
                    }
                    secondFeedRow.addAll(dataRow);
                    secondFeedRow.setString("spare_code", secondSpareCode.toString());
                    needAddTable.add(secondFeedRow);
                }
                // feed_type为3：生成四个编号
                if(3 == dataRow.getInt("feed_type")) {
                    StringBuilder spareCode = new StringBuilder();
                    String spareCodeConst = dataRow.getString("spare_code");

                    // 装置编号-子单位号
                    spareCode.append(dataRow.getString("spare_code")).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                        spareCode.append(0);
                    } else {
                        spareCode.append(dataRow.getString("feed_sfx_0"));
                    }
                    dataRow.setString("spare_code", spareCode.toString());
                    needAddTable.add(dataRow);

                    DataRowImpl fistFeedRow = new DataRowImpl();
                    StringBuilder firstSpareCode = new StringBuilder();
                    firstSpareCode.append(spareCodeConst).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                        firstSpareCode.append(1);
                    } else {
                        firstSpareCode.append(dataRow.getString("feed_sfx_1"));
                    }
                    fistFeedRow.addAll(dataRow);
                    fistFeedRow.setString("spare_code", firstSpareCode.toString());
                    needAddTable.add(fistFeedRow);

                    DataRowImpl thirdFeedRow = new DataRowImpl();
                    StringBuilder thirdSpareCode = new StringBuilder();
                    thirdSpareCode.append(spareCodeConst).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_2")) {
                        thirdSpareCode.append(2);
                    } else {
                        thirdSpareCode.append(dataRow.getString("feed_sfx_2"));
                    }
                    thirdFeedRow.addAll(dataRow);
                    thirdFeedRow.setString("spare_code", thirdSpareCode.toString());
                    needAddTable.add(thirdFeedRow);

                    DataRowImpl secondFeedRow = new DataRowImpl();
                    StringBuilder secondSpareCode = new StringBuilder();
                    secondSpareCode.append(spareCodeConst).append("-");
                    if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                        secondSpareCode.append(3);
                    } else {
                        secondSpareCode.append(dataRow.getString("feed_sfx_3"));
                    }
                    secondFeedRow.addAll(dataRow);
                    secondFeedRow.setString("spare_code", secondSpareCode.toString());
                    needAddTable.add(secondFeedRow);
                }
            } else {
                needAddTable.add(dataRow);
            }
        }
        // When at least one row was collected, the fetched rows are replaced by the expanded list,
        // which keeps the order of the fetched rows with each spare's feeder rows next to each
        // other.
        if(needAddTable.isNotEmpty()) {
            printDataTable.clear();
            printDataTable.addRows(needAddTable.getRows());
        }

        this.checkHelper.translationColumnMap(printDataTable);
        // Only for prt_tool_type 3 are these date columns replaced by strings formatted with
        // formatHelper.formatDateTime; other tool types receive the raw date values.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, this.formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        printDataTable.setTableName("bs_spare");
        result.setObject("print_datas", printDataTable);
        // The request URI is put on params before the hook runs, so the custom print-data call
        // receives it with the params and the result row.
        params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.bsServiceIntercept.bsGetWebPrintDataApi(params, result);
        });
        // The result is returned after the hook call, with print_datas holding the table named
        // bs_spare.
        return result;
    }
}
