/*
 * Maintains wms_ro_reprint rows, LPN labels with print flags and a print count, and serves their
 * printing. The constructor sets defaults for new rows, relation checks on code columns, range
 * checks on quantities and the update where columns. beforeUpdateRow adds per-row checks on save:
 * the material code and manufacture date are checked, and the LPN must not already be in
 * bs_lpn_stock. Updating or deleting a row whose is_print is "y" is refused. getPrintData
 * validates the label template and re-reads the selected rows by global_id in chunked IN queries,
 * then passes the result through two custom hooks. updatePrintData marks up to 1000 rows of a
 * single organization as printed and raises their print count.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * LPN补印资料模型
 * Data model of LPN reprint
 *
 */
@DataModel("wms/wmsRoReprint")
public class WmsRoReprintModel extends MasterDataModel {

    /** 标签打印存取接口 */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /** wms自定义接口 */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    public WmsRoReprintModel() {
        setModelCode("wms_ro_reprint");
        // The base query uses the full table name, so the where clause appended in getPrintData
        // also refers to wms_ro_reprint.
        setBaseSelectSql(" select wms_ro_reprint.*,\n"
                + "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.is_led,bs_mtrl.is_msd,bs_mtrl.is_use_sku,bs_mtrl_sku_hd.sku_name,\n"
                + "bs_mf.mf_name,bs_cust.cust_name,bs_sup.sup_name,bs_country.country_name, \n"
                + "ims_org.org_name, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name, \n"
                + "ims_print_user.user_name print_name \n"
                + "from wms_ro_reprint \n"
                + "left join bs_sup on wms_ro_reprint.sup_code = bs_sup.sup_code \n"
                + "left join bs_cust on wms_ro_reprint.cust_code = bs_cust.cust_code \n"
                + "left join bs_mf on wms_ro_reprint.mf_code = bs_mf.mf_code \n"
                + "left join ims_org on wms_ro_reprint.org_code = ims_org.org_code \n"
                + "left join bs_country on wms_ro_reprint.country_code = bs_country.country_code \n"
                + "left join bs_mtrl on wms_ro_reprint.mtrl_code = bs_mtrl.mtrl_code and wms_ro_reprint.org_code = bs_mtrl.org_code \n"
                + "left join bs_mtrl_sku_hd on wms_ro_reprint.mtrl_code = bs_mtrl_sku_hd.mtrl_code and wms_ro_reprint.org_code = bs_mtrl_sku_hd.org_code \n"
                + "and  wms_ro_reprint.sku_code = bs_mtrl_sku_hd.sku_code\n"
                + "left join ims_user ims_print_user on wms_ro_reprint.print_by=ims_print_user.user_code \n"
                + "left join vi_created_name on wms_ro_reprint.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on wms_ro_reprint.updated_by=vi_updated_name.user_code ");
        // New rows start valid, not printed and not RMA; starting with is_print "n" keeps them
        // editable, since checkLatestPrintStat refuses updates and deletes only when is_print is
        // "y".
        setDefaultValueProvider(rowInfo -> {
            rowInfo.setString("is_valid", "y");
            rowInfo.setString("is_print", "n");
            rowInfo.setString("is_rma", "n");
        });

        // Each relation rule ties a code column to its master table with flags combined by
        // CoreUtils.bitOr; sku_code is the only one given a different flag set.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_mtrl_code", "bs_sup_mtrltf",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_mtrl_code", "bs_cust_mtrltf",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_mtrl_code", "bs_mf_mtrltf",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd",
                CoreUtils.bitOr(32777L)));
        // The quantity rules bound lpn_qty and pack_qty between zero and
        // DbConstants.QTY_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("lpn_qty", 65536L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pack_qty", 2048L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        setUpdateWhereColumns("org_code", "sup_code", "cust_code", "mf_code", "mtrl_code");
    }

    /**
     * 检查并获取BS-LPN在库存明细
     * check and get BS LPN stock information
     *
     * @param params 输入参数
     */
    @ResponseBody
    @RequestMapping(value = "/checkStockExistLpn", method = RequestMethod.POST)
    public void checkStockExistLpn(@RequestBody Params params) {
        // Returns nothing when the LPN is absent from bs_lpn_stock and throws wms.msg.0055 when it
        // is present, so the client can check an LPN before saving.
        checkBsLpnStockExistLpn(params);
    }

    /**
     * 获取wms LPN补印打印数据
     * get reprint data
     *
     * @param params 输入参数
     * @return 打印结果
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody Params params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        //检查标签打印数据
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        //查询打印所需的基本信息
        String baseSelSql = getBaseSelectSql() + " where wms_ro_reprint.global_id in (:global_list)";
        // The template is validated before select_data is read, so a failed template check stops
        // the call before any query runs.
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        //获取具体LPN信息
        DataRow dataRow = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        //每500条数据循环查询一次
        List<String> globalList = new ArrayList<>(16);
        // The counter ii triggers a query when it reaches 500 or at the last row. For example, 3
        // selected rows give a single query at i = 2 with all 3 ids, and an empty selection runs
        // no query and leaves printDataTable empty.
        for (int i = 0, ii = 0; i < selectDataTable.size(); i++) {
            globalList.add(selectDataTable.get(i).getString("global_id"));
            if (++ii >= 500 || i >= selectDataTable.size() - 1) {
                dataRow.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(baseSelSql, dataRow);
                // Each chunk's rows are appended to the combined table and its column attributes
                // copied across, so the final table matches the shape of what the queries
                // returned.
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                // Cleared only after the select has run, so the ids of a finished chunk are not
                // sent again with the next one.
                globalList.clear();
            }
        }
        checkHelper.translationColumnMap(printDataTable);
        printDataTable.setTableName("wms_ro_reprint");
        result.setObject("print_datas", printDataTable);
        //自定义接口获取LPN补印的标签打印数据
        checkHelper.checkCustomInterfaceCall(() ->wmsServiceIntercept.getPrintDataOfWmsRoReprint(params, result));
        //调用自定义接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * 打印后更新数据
     * update print data after print
     *
     * @param params 输入参数
     * @return 更新信息
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody Params params) {
        //检查参数
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        //检查打印数量合法性
        BusinessAssertion.isTrue(selectData.size() <= 1000, messageHelper.get("wms.msg.2375"));
        //检查组织机构唯一性
        boolean diffOrgFlag = selectData.stream()
                .map(row -> row.getString("org_code"))
                .distinct().count() <= 1;
        BusinessAssertion.isTrue(diffOrgFlag, messageHelper.get("bs.msg.2435"));
        //组织更新数据
        List<DataRow> updateList = new ArrayList<>();
        // For each selected row, BsUtils copies the listed columns into a fresh update row, and
        // the print columns are then overwritten with the new print state.
        for (DataRow row : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row,
                    new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});
            updateRow.setObject("is_print", "y");
            // Records the current user and the server time rather than client values as who
            // printed the label and when.
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Raises the stored count by one, for example from 2 to 3; the count comes from the
            // submitted row, not from a fresh read.
            updateRow.setObject("print_cn", row.getLong("print_cn") + 1);
            updateList.add(updateRow);
        }
        // All rows are written in one updateTable call inside the master transaction, and the same
        // list is echoed back as update_list.
        masterDaoHelper.updateTable("wms_ro_reprint", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject updateRowEventObject) {
        // The update type string decides which checks below apply; other type values skip every
        // check.
        boolean isInsert = "insert".equals(updateRowEventObject.getUpdateType());
        boolean isUpdate = "update".equals(updateRowEventObject.getUpdateType());
        boolean isDelete = "delete".equals(updateRowEventObject.getUpdateType());

        DataRow currentRow = updateRowEventObject.getCurrentRow();

        // The checks run only when the event's model is this instance.
        if (updateRowEventObject.getModel() == this) {
            if (isInsert || isUpdate) {
                // mtrl_code and mf_date are checked whenever the column is present, even if empty,
                // while the LPN stock check runs only for a non-empty lpn.
                if (currentRow.exists("mtrl_code")) {
                    checkHelper.checkDataRow(currentRow, "mtrl_code", 2L);
                }
                if (currentRow.exists("mf_date")) {
                    checkHelper.checkDateDataRow(currentRow, "mf_date", 131076L, masterDaoHelper.getServerDateTime());
                }
                if (currentRow.existsAndNotEmpty("lpn")) {
                    checkBsLpnStockExistLpn(currentRow);
                }
            }
            // Updates and deletes both require the stored row to be unprinted; inserts skip this
            // check.
            if (isDelete || isUpdate) {
                this.checkLatestPrintStat(currentRow);
            }
        }
    }

    /**
     * 检查LPN编号不在库存中
     * check bsLpnStock does not exists
     *
     * @param dataRow 当前更新数据
     */
    private void checkBsLpnStockExistLpn(DataRow dataRow) {
        // A null result means the LPN is not in stock, and the method returns quietly; a found
        // stock row raises wms.msg.0055 with the LPN.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
        if (bsLpnStockRow == null) {
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0055", dataRow.getString("lpn")));
    }

    /**
     * 检查是否已被打印
     * check is Print
     *
     * @param dataRow 当前更新数据
     */
    private void checkLatestPrintStat(DataRow dataRow) {
        DataRow tmpParam = DataRowImpl.create();
        // The lookup key holds only lpn, filled by BsUtils from the current row, so the stored
        // reprint row is found by LPN alone.
        BsUtils.setColumnCodeAndValueFromRowOrOld(tmpParam, dataRow, new String[]{"lpn"});
        DataRow wmsRoPrintRow = checkHelper.checkData("wms_ro_reprint", tmpParam, 1L);
        String isPrint = wmsRoPrintRow.getString("is_print");
        // Only "y" blocks the change; "n" or any other value lets the update or delete go ahead.
        if ("y".equals(isPrint)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0054", tmpParam.getString("lpn")));
        }
    }
}
