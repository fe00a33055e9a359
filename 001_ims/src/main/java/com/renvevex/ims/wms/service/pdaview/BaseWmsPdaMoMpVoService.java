/*
 * Builds the PDA screens for a picking flow keyed by mo code: the start-step form, the scan,
 * recommendation and picking info panels, and the history panels shown after tower, smart center
 * or induct shelf scans. getMpInfos creates an empty PdaHtmlVo, refreshMpInfos fills it from the
 * request params and the row from getRecommendOne, and PdaUtils turns it into the current step's
 * output. setSkipComponentForFirstMpByOneMpAndMoGrp compares a location table with current stock
 * and can attach a component that deletes rows and skips ahead. Several hooks here throw
 * BusinessException, so a subclass has to override them before those paths can run.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Not usable on its own: addMpInfoBefore, getFirstMpMoCompareStr, getMpMnMtrlDtTableForThird and
 * getFirstMpMoMtrllocDtTable all throw unless a subclass overrides them.
 */
public class BaseWmsPdaMoMpVoService extends BaseWmsPdaMpVoService {


    /**
     * Supplies the display names for mtrl_mp_stat values 0 to 3 in the start-step checkbox.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Override
    protected String getScanNewLpnText() {
        return messageHelper.get("wms.msg.1260");
    }

    /**
     * 是否显示所有mo的数据表信息.
     */
    protected boolean showAllMoDateTableInfo(DataRow params) {
        // True only when mo_show_model is exactly "default" and mo_grp is non-empty; a missing
        // mo_show_model reads as blank, so it gives false.
        return StringUtils.equals("default", getStringOrDefaultBlank(params, "mo_show_model"))
                && params.existsAndNotEmpty("mo_grp");
    }

    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Organization and production line come first; the organization defaults to the user's
        // default org for "select", and the line is optional.
        formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code").setSelectorCode("bs_pl").setRequire("n"));

        // The subclass hook runs here, so any components it adds sit between pl_code and the
        // mtrl_mp_stat checkbox in the form's order.
        getPdaHtmlVoByStartStepBeforeForWhole(formComponent);

        /**
         * mtrl_mp_stat的勾选项，状态2默认不勾选.
         */
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("mtrl_mp_stat"))
                .setName("show_mtrl_mp_stat")
                .setRequire("y")
                .addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
                .addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
                .addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
                .addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3), "y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code").setSelectorCode("vi_bs_mo_smt"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.dev_code"))
                        .setName("dev_code").setSelectorCode("bs_dev").setRequire("n"))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("column.sub_code"))
                    .setName("sub_code").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_mn_store_code")
                        .setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
                        .setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.storesub_code"))
                        .setName("storesub_code")
                        .setSelectorCode("bs_storesub")
                        .setRequire("n")
                        .setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
                    .setName("ob_rute").setRequire("n")
                    .addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                    .addParams("pos_code", messageHelper.getColumn("pos_code"))
                    .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0600"))
                    .setName("is_rework_mp").addParams("y", messageHelper.get("is_valid.y"))
                    .addParams("n", messageHelper.get("is_valid.n"), "y")
                    .setDesc(messageHelper.get("wms.msg.1276")));
    }

    /**
     * 扩展点：子类可在此追加开始步骤的表单组件.
     */
    protected void getPdaHtmlVoByStartStepBeforeForWhole(FormComponent formComponent) {

    }

    /**
     * Each call starts from an empty result and vo, so nothing from an earlier screen carries
     * over.
     */
    public DataRow getMpInfos(DataRow params) {
        DataRow result = DataRowImpl.create();
        PdaHtmlVo vo = new PdaHtmlVo();
        refreshMpInfos(params, vo);
        // The step comes from params, so the refreshed panels are rendered for the step the client
        // is on.
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    /**
     * The three panels are added at the end in a fixed order, scan, recommendation, then picking
     * info, which is the order they are shown.
     */
    protected void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
        // The recommendation is fetched once and used twice: rec_data feeds the recommendation
        // panel and main_infos feeds the picking panel, so rec must carry main_infos even when
        // rec_data is absent.
        DataRow rec = getRecommendOne(params);

        // 输入框区显示的数据.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The tower and light lock lines go first, then the subclass's lines, then the external
        // lpn lines, all in the scan panel.
        addTowerAndLightLockInfo(scanInfoComponent, params);
        addMpInfoBefore(params, scanInfoComponent);
        showOrHideExtLpnInfo(scanInfoComponent, params);
        // The scanned lpn and its old quantity show only before saving (is_save absent, empty or
        // "n") and only when scan_lpn_type is 2; for example is_save "y" hides them. The null
        // check keeps getInt from reading a missing type.
        if ((params.notExistsOrIsEmpty("is_save") || "n".equals(params.getString("is_save")))
                && params.existsAndNotNull("scan_lpn_type")
                && 2 == params.getInt("scan_lpn_type")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("scan_lpn"), "lpn")
                    .addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");
        }

        InfoComponent recInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo");
        // With no recommendation, one placeholder line is shown instead, and isMgTypeForLpn picks
        // which message it is.
        if (rec.notExistsOrIsNull("rec_data")) {
            if (isMgTypeForLpn()) {
                recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "rec_lpn");
            } else {
                recInfoComponent.addInfo("", messageHelper.get("wms.msg.1282"), "rec_lpn");
            }
        } else {
            DataRow recData = rec.getObject("rec_data", DataRow.class);
            // Each pair is joined through the "oneandother" format in both label and value, and a
            // missing store or sub code shows as blank instead of failing.
            recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{messageHelper.get("bsp035.1"), messageHelper.getColumn("storesub_code")}),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{getStringOrDefaultBlank(recData, "store_code"), getStringOrDefaultBlank(recData, "storesub_code")}),
                    "store_and_storesub_code");
            recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{messageHelper.get("wms.msg.0475"), messageHelper.getColumn("storeloc_code")}),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{getStringOrDefaultBlank(recData, "storerack_code"), getStringOrDefaultBlank(recData, "storeloc_code")}),
                    "storerack_and_storeloc_code");
            // Tower, light shelf, induct shelf and smart center codes appear only when the
            // recommended row has a non-empty value, so the panel grows or shrinks with the data.
            if (recData.existsAndNotEmpty("tower_code")) {
                addInfo(recInfoComponent, recData, "tower_code");
            }
            if (recData.existsAndNotEmpty("light_shelf_code")) {
                addInfo(recInfoComponent, recData, "light_shelf_code");
            }

            if (recData.existsAndNotEmpty("induct_shelf_code")) {
                recInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"), recData.getString("induct_shelf_code"), "induct_shelf_code");
            }

            if (recData.existsAndNotEmpty("smart_center_store_code")) {
                recInfoComponent.addInfo(messageHelper.get("column.wms_smart_center_store_code"), recData.getString("smart_center_store_code"), "smart_center_store_code");
            }
            // The lpn line is shown only under the same check that chose the placeholder text
            // above.
            if (isMgTypeForLpn()) {
                addInfo(recInfoComponent, recData, "lpn");
            }
            addInfo(recInfoComponent, recData, "lpn_qty");
            addInfo(recInfoComponent, recData, "lotno");
            // The SKU line needs is_use_sku to be exactly "y"; quantity, lot number and material
            // lines are always added.
            if (recData.existsAndNotEmpty("is_use_sku") && "y".equals(recData.getString("is_use_sku"))) {
                addInfo(recInfoComponent, recData, "sku_code");
            }
            addInfo(recInfoComponent, recData, "mtrl_code");
            addInfo(recInfoComponent, recData, "mtrl_name");
            addInfo(recInfoComponent, recData, "mtrl_desc");
        }

        InfoComponent mpInfoComponent = new InfosComponentHandler().build();
        addMainAndMtrlAndSkuAndLotnoInfo(mpInfoComponent, rec, params);

        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(recInfoComponent);
        vo.addInfoComponent(mpInfoComponent);
    }

    /**
     * 添加主料和替代料的信息，以及SKU和批次的信息.
     */
    protected void addMainAndMtrlAndSkuAndLotnoInfo(InfoComponent mpInfoComponent, DataRow rec, DataRow params) {
        // The label and name are set here, so the caller only builds an empty component.
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478"))
                .setName("mpInfo");
        // The list is iterated without a null check, so rec must hold main_infos as a List of
        // rows.
        List<DataRow> mainInfos = rec.getObject("main_infos", List.class);
        // A case-sensitive set of the material codes already given a header line, so a material
        // that repeats across rows, such as one row per lot, gets only one header.
        DataRow showMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRow mainInfo : mainInfos) {
            if (showMtrlRow.notExistsOrIsEmpty(mainInfo.getString("mtrl_code"))) {
                // A row whose mtrl_code equals its main_code is labeled as main material with its
                // code; any other row gets the 0480 label and shows mtrl_code. main_code must be
                // non-null, as equals is called on it.
                if (mainInfo.getString("main_code").equals(mainInfo.getString("mtrl_code"))) {
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0479"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{getStringOrDefaultBlank(mainInfo, "main_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")}));
                } else {
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0480"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{getStringOrDefaultBlank(mainInfo, "mtrl_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")}));
                }
                showMtrlRow.setString(mainInfo.getString("mtrl_code"), "y");
            }

            // Rows with neither SKU nor lot number add only the header; otherwise detail lines
            // follow. For example, material A in lots L1 and L2 gives one header for A and two
            // detail lines.
            if (!mainInfo.existsAndNotEmpty("sku_code")
                    && !mainInfo.existsAndNotEmpty("lotno")) {
                // 无批次和SKU.
                continue;
            }

            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
    }

    protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
        throw new BusinessException(getOverrideFuncExceptionMsg("addMpInfoBefore"));
    }

    protected DataRow getRecommendOne(DataRow params) {
        return getBaseWmsMpService().getRecommendOne(params);
    }

    /**
     * Shows org, mo and tower codes from params; a missing tower code shows as blank.
     */
    @Override
    protected InfoComponent getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(DataRow params) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get
                ("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.tower_code"), PdaUtils.getStringOrBlank(params, "tower_code"));
        return historyInfoComponent;
    }

    @Override
    protected InfoComponent getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent(DataRow params) {
        // Same as the tower panel, but shows the smart center store code, blank if missing.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get
                ("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.wms_smart_center_store_code"), PdaUtils.getStringOrBlank(params, "smart_center_store_code"));
        return historyInfoComponent;
    }

    @Override
    protected InfoComponent getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(DataRow params) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get
                ("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));
        // Unlike the other history panels, the induct shelf line is left out entirely when the
        // code is empty.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"), PdaUtils.getStringOrBlank(params, "induct_shelf_code"));
        }
        return historyInfoComponent;
    }

    /**
     * 设置跳过组件.
     *
     * 1、新的库存数据和当前选中的数据进行对比.
     * 2、如果当前选中的数据不存在，则删除不存在的行并进行跳过.
     */
    protected void setSkipComponentForFirstMpByOneMpAndMoGrp(DataRow params, PdaHtmlVo vo) {

        // The service receives a separate row filled with the entries of params, not params
        // itself.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        DataTable mnMtrlTable = getBaseWmsMpService().getOneMtrlCodeRelationAllMnMtrlDataNew(checkParams);
        DataRow showMainRow = CaseSensitiveDataRowImpl.create();
        // 设置扫描时，需要展示的物料.
        mnMtrlTable.forEach((row)->{
            // Collects mn_code plus main_code keys of materials to be shown; the set is then
            // stored in params as show_main_row before the stock query runs. Later these keys are
            // checked against mo_code plus main_code keys of location rows.
            String key = BsUtils.getKey(row, "mn_code", "main_code");
            showMainRow.setString(key, "y");
        });
        // 设置到参数中.
        params.setObject("show_main_row", showMainRow);

        // 获取库存表中的数据.
        DataTable mpMtrlTable = getMpMnMtrlDtTableForThird(params);
        // The subclass's key columns are used the same way for stock rows, the selected row,
        // location rows and the skip component's primary keys, so all four must carry them.
        String[] compareStr = getFirstMpMoCompareStr();
        // Holds the stock keys and also the cur_loc_exists flag set while filtering below.
        DataRow existsLocRow = CaseSensitiveDataRowImpl.create();
        mpMtrlTable.forEach((row)->{
            String key = BsUtils.getKey(row, compareStr);
            existsLocRow.setString(key, "y");
        });

        // 获取当前的数据.
        DataRow selectRow = getSelectTableRow(params);
        // The key of the row currently selected on the screen, built from the same columns as the
        // stock keys.
        String selectLockey = BsUtils.getKey(selectRow, compareStr);

        // 刷新第一次的mo和主料的库存表数据.
        DataTable locTable = getFirstMpMoMtrllocDtTable(params);
        // collect walks every location row, so the flag check inside the filter sees them all. A
        // row is kept for deletion only if its material is shown and its key is not in stock; rows
        // for materials not shown are never deleted.
        List<DataRow> deleteLocList = locTable.stream().filter((row)-> {
            String key = BsUtils.getKey(row, "mo_code", "main_code");
            String existskey =  BsUtils.getKey(row, compareStr);

            if (StringUtils.equals(selectLockey, existskey)) {
                // 表示循环到了当前的选中行
                // 直接设置存在.
                if (existsLocRow.exists(existskey)) {
                    existsLocRow.setString("cur_loc_exists", "y");
                }
            }
            if (showMainRow.exists(key)) {
                // 是显示的料.
                return existsLocRow.notExists(existskey);
            } else {
                // 不显示.
                return false;
            }
        }).collect(Collectors.toList());

        // Skips only when the selected row is gone from stock and there is something to delete.
        // For example, with selected key K1, stock holding only K2, and location rows K1 and K2
        // both shown, the flag stays "n", the delete list is [K1], and K1 is removed from
        // select_mtrl_table before skipping. If K1 were still in stock, no skip happens even if
        // other rows vanished.
        if ("n".equals(DataRowUtils.getStringOrDef(existsLocRow, "cur_loc_exists", "n"))
                && !deleteLocList.isEmpty()) {
            // The delete list's rows are matched in select_mtrl_table by the compare columns given
            // as primary keys.
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .setTableStepName("select_mtrl_table")
                    .addPrimaryKeys(compareStr)
                    .setSelectRows(deleteLocList));
        }
    }

    /**
     * mo库存中检查当前的选中数据是否存在的字段.
     */
    protected String[] getFirstMpMoCompareStr() {
        // Must return the columns that identify a stock location row; the skip logic builds all
        // its keys from them.
        throw new BusinessException(getOverrideFuncExceptionMsg("getFirstMpMoCompareStr"));
    }

    /**
     * Must return current stock rows; it runs after show_main_row has been put into params.
     */
    protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        throw new BusinessException(getOverrideFuncExceptionMsg("getMpMnMtrlDtTableForThird"));
    }

    /**
     * Must return the location rows for the first mo and main material picking; these are the
     * candidates for deletion.
     */
    protected DataTable getFirstMpMoMtrllocDtTable(DataRow params) {
        throw new BusinessException(getOverrideFuncExceptionMsg("getFirstMpMoMtrllocDtTable"));
    }
}
