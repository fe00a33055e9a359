/*
 * Builds the PDA screens for SMT differential requests by LPN, supplying the SMT-diff service, its
 * LPN lock-thread service and the SMT-diff endpoint URLs. The start step collects the
 * organisation, line, material status filter, SMT work order, device, sub code, store, sub-store
 * and outbound route. The material table loads from getMpMnMtrlDtTableUrl and is keyed on
 * main_code. The info panel then shows the organisation together with the work order, device,
 * position and material taken from the selected row, and is followed by the sequence/LPN
 * split-model info and the quantity info.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtDiffByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForDiffService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description: 按托盘SMT要退
 */
public class WmsPdaMoMpForSmtDiffByLpnVoService extends BaseWmsPdaMoMpForSmtByLpnVoService {
    /**
     * Returned by getBaseWmsMpService, so the inherited flow runs against the SMT-diff by-LPN
     * service.
     */
    @Autowired
    private WmsMoMpForSmtDiffByLpnService wmsMoMpForSmtDiffByLpnService;

    /**
     * Returned by getWmsLockLpnRecThreadInterface for LPN locking on this screen.
     */
    @Autowired
    private WmsLockLpnRecThreadBySmtMoMpForDiffService wmsLockLpnRecThreadBySmtMoMpForDiffService;

    @Override
    protected WmsMoMpForSmtDiffByLpnService getBaseWmsMpService() {
        return wmsMoMpForSmtDiffByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadBySmtMoMpForDiffService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadBySmtMoMpForDiffService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // Each URL getter returns the SMT-diff endpoint for one table or for the info data. The
        // material-table URL is reused in getPdaHtmlVoByStepSelectMtrlTableBefore.
        return "/wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForSmtDiff/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpInfos";
    }

    /**
     * 添加开始步骤的输入框
     *
     * @param formComponent
     */
    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Builds the start form in a fixed order. org_code defaults to the user's default org for
        // "select", and store_code takes its required flag from
        // getPdaHtmlVoByStartStepBeforeForStoreRequire. pl_code, dev_code, sub_code, storesub_code
        // and ob_rute are set optional, while show_mtrl_mp_stat is required. Status options 0, 1
        // and 3 are passed "y" and option 2 is not. ob_rute offers mtrl_code, pos_code and
        // storeloc_code, with mtrl_code passed "y".
        formComponent
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                ).addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl")
                        .setRequire("n")
                ).addComponent(new CheckBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mtrl_mp_stat"))
                        .setName("show_mtrl_mp_stat")
                        .setRequire("y")
                        .addParams(0,
                                columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
                        .addParams(1,
                                columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
                        .addParams(2,
                                columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
                        .addParams(3,
                                columnMapHelper.getColumnValueName("mtrl_mp_stat", 3), "y")
                ).addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("vi_bs_mo_smt")
                ).addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("dev_code"))
                        .setName("dev_code")
                        .setSelectorCode("bs_dev")
                        .setRequire("n")
                ).addComponent(new ComboxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("sub_code"))
                        .setName("sub_code")
                        .setRequire("n")
                ).addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_mn_store_code")
                        .setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
                        .setDesc(messageHelper.get("wms.msg.0470"))
                ).addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("storesub_code"))
                        .setName("storesub_code")
                        .setSelectorCode("bs_storesub")
                        .setRequire("n")
                        .setDesc(messageHelper.get("wms.msg.0471"))
                ).addComponent(new ComboxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("ob_rute"))
                        .setName("ob_rute")
                        .setRequire("n")
                        .addParams("mtrl_code",
                                messageHelper.getColumn("mtrl_code"), "y")
                        .addParams("pos_code",
                                messageHelper.getColumn("pos_code"))
                        .addParams("storeloc_code",
                                messageHelper.getColumn("storeloc_code")));
    }

    /**
     * "物料齐套"表格添加自定义按钮并添加"物料齐套"表格的抽象方法
     *
     * @param params
     * @param tableComponent
     * @param formComponent
     */
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
                                                           FormComponent formComponent) {
        // Adds a label-less show_uncomple checkbox with one "y" option that fires on click, placed
        // in the form beside the material table.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setLabel("")
                .setName("show_uncomple")
                .setTrigger("click")
                .addParams("y", messageHelper.get("wms.msg.0780"))
        );


        // canShow is "n" whenever mo_grp is present and non-empty, for example mo_grp "G1". It is
        // then passed to merge_needqty and merge_mp_qty, giving them the same flag as every other
        // column except wp_code, which always gets "y". The table blocks advancing when empty, is
        // keyed on main_code, and loads from the material-table URL.
        String canShow = params.existsAndNotEmpty("mo_grp") ? "n" : "y";
        //model
        tableComponent.addColModel("mo_code", "n", null, null)
                .addColModel("dev_code", "n", null, null)
                .addColModel("sub_code", "n", null, null)
                .addColModel("pos_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("main_code", "n", null, null)
                .addColModel("wp_code", "y", null, null)
                .addColModel("dosage", "n", null, null)
                .addColModel("needqty", "n", null, null, messageHelper.get("wms.msg.0590"))
                .addColModel("mp_qty", "n", null, null, messageHelper.get("wms.msg.0776"))
                .addColModel("needqty_s", "n", null, null, messageHelper.get("wms.msg.0591"))
                .addColModel("mp_qty_s", "n", null, null, messageHelper.get("wms.msg.0777"))
                .addColModel("merge_needqty", canShow, null, null, messageHelper.get("wms.msg.0778"))
                .addColModel("merge_mp_qty", canShow, null, null, messageHelper.get("wms.msg.0779"))
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .setNullTableNotToNext("y")
                .addPrimaryKeys(new String[]{"main_code"})
                .setUrl(getMpMnMtrlDtTableUrl());

    }

    /**
     * info添加数据
     *
     * @param params
     * @param scanInfoComponent
     */
    @Override
    protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
        //组织
        addInfo(scanInfoComponent, params, "org_code");
        //工单
        DataRow selectRow = getSelectTableRow(params);
        // The work order shown is the one on the selected table row, not the mo_code typed in the
        // start form.
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"),
                selectRow.getString("mo_code"), "mo_code");
        // Inserted after the work order and before device and position, so the split-model info
        // appears in that position in the panel.
        addSeqLpnSplitModelInfo(params, scanInfoComponent);
        //设备和位置信息
        scanInfoComponent.addInfo(
                messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")}),
                messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{selectRow.getString("dev_code"), selectRow.getString("pos_code")}),
                "dev_and_pos_code");
        //物料信息
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"),
                selectRow.getString("mtrl_code"), "mtrl_code");

        // Added last, after the material code, so the request and sub quantities close the info
        // panel.
        updateInfoForMpAndSubQty(params, scanInfoComponent);
    }

    /**
     * Always true for this screen, with no dependence on the request.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
