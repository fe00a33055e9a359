/*
 * Builds the PDA screens for the SMT whole-by-LPN picking flow by filling in hooks that the base
 * class calls at each step. It hands the base class this flow's picking and LPN-lock services and
 * its four data URLs, and it shapes the material table columns and the scan info panel. After a
 * successful LPN scan it compares the locations still listed in the detail data with the selected
 * row. It then either has the front end delete or skip the current row, or removes rows whose
 * locations are gone. When the table empties, it either offers the next order of the group or
 * returns to bill selection, clearing the narrowest filter given.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtWholeByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForWholeService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * wms/wmsMoMpManage/pdaMoMpForSmtWhole
 */
public class WmsPdaMoMpForSmtWholeByLpnVoService extends BaseWmsPdaMoMpForSmtByLpnVoService {

    @Autowired
    private WmsMoMpForSmtWholeByLpnService wmsMoMpForSmtWholeByLpnService;

    @Autowired
    private WmsLockLpnRecThreadBySmtMoMpForWholeService wmsLockLpnRecThreadBySmtMoMpForWholeService;

    /**
     * Gives the base class this flow's picking service; getPdaHtmlVoByEnd also calls the same bean
     * directly to reload material, detail and location data.
     */
    @Override
    protected WmsMoMpForSmtWholeByLpnService getBaseWmsMpService() {
        return wmsMoMpForSmtWholeByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadBySmtMoMpForWholeService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadBySmtMoMpForWholeService;
    }

    /**
     * Each URL getter here gives the base class an endpoint under this flow's path; the
     * material-detail one is also set as the table URL in getPdaHtmlVoByStepSelectMtrlTableBefore.
     */
    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForSmtWhole/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpInfos";
    }

    /**
     * Adds the material-table columns in display order. The second argument is "n" for most
     * columns and "y" only for sku_code, lotno, pos_seq and, in by-material mode,
     * total_loc_out_qty.
     */
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
        tableComponent
                .addColModel("mo_code", "n", null, null)
                .addColModel("dev_code", "n", null, null)
                .addColModel("sub_code", "n", null, null)
                .addColModel("pos_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("main_code", "n", null, null)
                .addColModel("mn_qty", "n", null, null, messageHelper.get("wms.msg.0590"))
                .addColModel("total_mn_qty", "n", null, null, messageHelper.get("wms.msg.0591"))
                .addColModel("total_loc_mn_qty", "n", null, null, messageHelper.get("wms.msg.0592"));
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        // By-material mode needs an order group and either no point-material need or merge
        // strategy 2. For example, with mo_grp set, point material needed and strategy 1, this is
        // false and the column gets "n".
        boolean isCalcByMtrl = params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
        if (isCalcByMtrl) {
            tableComponent.addColModel("total_loc_out_qty", "y", null, null, messageHelper.get("wms.msg.0593"));
        } else {
            tableComponent.addColModel("total_loc_out_qty", "n", null, null, messageHelper.get("wms.msg.0593"));
        }
        tableComponent.addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("dosage", "n", null, null)
                .addColModel("sku_code", "y", null, null)
                .addColModel("lotno", "y", null, null)
                .addColModel("pos_seq", "y", null, null)
                .setNullTableNotToNext("y").setUrl(this.getMpMnMtrlDtTableUrl());
    }

    /**
     * Fills the scan info panel in a fixed order: department, order code, split-model info, device
     * and position, the order group only when given, material code, quantities, and the position
     * need from the selected row's total_loc_mn_qty.
     */
    @Override
    protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
        // 增加登录的部门
        this.addInfo(scanInfoComponent, params, "org_code");
        DataRow selectRow = this.getSelectTableRow(params);
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"), "mo_code");
        // 补充配置维度的信息
        this.addSeqLpnSplitModelInfo(params, scanInfoComponent);
        // Label and value use the same two-part format, so the device/position label pair lines up
        // with the dev_code and pos_code values.
        scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{
                        messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")}),
                messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]{
                        selectRow.getString("dev_code"), selectRow.getString("pos_code")}), "dev_and_pos_code");
        if (params.existsAndNotEmpty("mo_grp")) {
            scanInfoComponent.addInfo(messageHelper.get("column.mo_grp"), params.getString("mo_grp"), "mo_grp");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
        // 更新主物料需求数、替代物料和长尾替代物料及已投料数
        this.updateInfoForMpAndSubQty(params, scanInfoComponent);
        // 位置需求
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.1285"), selectRow.getNumeric("total_loc_mn_qty"), "pos_mn_and_low_qty");
    }


    /**
     * Runs after a successful LPN scan. It returns to scan_lpn with a success dialog that clears
     * the LPN field, then picks at most one follow-up action for the table.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        DialogComponent successDialog = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode"});
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        DataRow selectRow = this.getSelectTableRow(params);
        // The selected row's order code overrides any mo_code already in params. check_mo is set
        // before the copy, so both params and checkParams carry "n".
        params.setString("mo_code", selectRow.getString("mo_code"));
        params.setString("check_mo", "n");
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // In single-order display the order group comes from bs_mo, and only checkParams gets it,
        // so params keeps its own mo_grp for the isDeleteByWeb test. A null lookup leaves the
        // copied mo_grp unchanged.
        if (!this.showAllMoDateTableInfo(params)) {
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 0L);
            if (bsMoRow != null) {
                checkParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
            }
        }
        // Marks every related main row in showMainRow, which is also put into params so the detail
        // query below can use it.
        DataTable mnMtrlTable = this.wmsMoMpForSmtWholeByLpnService.getOneMtrlCodeRelationAllMnMtrlData(checkParams);
        DataRow showMainRow = CaseSensitiveDataRowImpl.create();
        mnMtrlTable.forEach(row -> {
            String key = BsUtils.getKey(row, new String[]{"mn_code", "main_code"});
            showMainRow.setString(key, "y");
        });
        params.setObject("show_main_row", showMainRow);
        // Records each location still present in the detail data, keyed by order, device, sub,
        // position, main and material code. The same key shape is used for selectLockey and the
        // locTable rows.
        DataTable mpMtrlTable = this.wmsMoMpForSmtWholeByLpnService.getMpMnMtrlDtTableForThird(params);
        DataRow existsLocRow = CaseSensitiveDataRowImpl.create();
        mpMtrlTable.forEach(row -> {
            String key = BsUtils.getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code",
                    "main_code", "mtrl_code"});
            existsLocRow.setString(key, "y");
        });
        String selectLockey = BsUtils.getKey(selectRow, new String[]{"mo_code", "dev_code", "sub_code", "pos_code",
                "main_code", "mtrl_code"});
        DataTable locTable = this.wmsMoMpForSmtWholeByLpnService.getAllMoMtrllocDtTable(params);
        // Keeps only the location rows to remove. Rows of other orders are dropped unless all
        // orders are shown, and a row is kept only when its main key is marked and its location is
        // absent from the detail data. The filter also sets cur_loc_exists when it meets the
        // selected location still present; this works because collect runs the filter over every
        // row before the flag is read.
        List<DataRow> deleteLocList = locTable.stream().filter(row -> {
            if (!this.showAllMoDateTableInfo(params)) {
                if (!StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
                    return false;
                }
            }
            String key = BsUtils.getKey(row, new String[]{"mo_code", "main_code"});
            String existskey = BsUtils.getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code",
                    "main_code", "mtrl_code"});
            if (StringUtils.equals(selectLockey, existskey) && existsLocRow.exists(existskey)) {
                existsLocRow.setString("cur_loc_exists", "y");
            }
            if (showMainRow.exists(key)) {
                // 去除明细不存在的
                return existsLocRow.notExists(existskey);
            }
            return false;
        }).collect(Collectors.toList());
        // 按物料计算且当前位置仍在明细中时，由前台删除对应的行
        boolean isDeleteByWeb = (!isPointMtrlNeed || (params.existsAndNotEmpty("mo_grp") && 2 == wmsp0021))
                && existsLocRow.existsAndNotEmpty("cur_loc_exists");
        if (isDeleteByWeb) {
            successDialog.setAfterDialogFn("skip_or_delete_next_row");
            Params tempData = new Params();
            // Prefers total_final_lpn_qty whenever that key exists, even if final_lpn_qty is also
            // set.
            tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty") ? params.getNumeric("total_final_lpn_qty") : params.getNumeric("final_lpn_qty"));
            // Position type 2 drops sub_code and pos_code from the match key, and without a
            // point-material need mtrl_code is dropped too. For example, type 2 without point
            // material matches on mo_code, dev_code and main_code only.
            if (2 == selectRow.getInt("pos_type")) {
                if (isPointMtrlNeed) {
                    tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "main_code", "mtrl_code"});
                } else {
                    tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "main_code"});
                }
            } else {
                if (isPointMtrlNeed) {
                    tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
                } else {
                    tempData.setObject("primary_key", new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                }
            }
            successDialog.setTempData(tempData);
        } else if ("n".equals(DataRowUtils.getStringOrDef(existsLocRow, "cur_loc_exists", "n")) && !deleteLocList.isEmpty()) {
            // 没有当前位置的数据，去除明细中已不存在的位置
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                    .addPrimaryKeys(new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"})
                    .setSelectRows(deleteLocList));
        }
        vo.setDialogComponent(successDialog);
        this.setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Runs when the material table has no rows left. It returns to select_bill and either handles
     * the move to the next order of the group or shows a finishing message.
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        // 是否自动流转下一个制造单
        boolean isSkipToNextMo = false;
        // Auto-advance needs an order group and single-order display. It also needs no device,
        // sub, store or storesub filter, and is_rework_mp "n" or missing.
        if (params.existsAndNotEmpty("mo_grp") && !this.showAllMoDateTableInfo(params) && params.notExistsOrIsEmpty("dev_code")
                && params.notExistsOrIsEmpty("sub_code") && params.notExistsOrIsEmpty("store_code")
                && params.notExistsOrIsEmpty("storesub_code") && "n".equals(DataRowUtils.getStringOrDef(params, "is_rework_mp", "n"))) {
            isSkipToNextMo = true;
        }
        if (isSkipToNextMo) {
            // 制造单组是否存在下一个编码
            String confirmCode = "wms.msg.1218";
            // Without confirm_next_mo, the flow falls through to the normal finishing messages
            // below.
            String nextMoCode = this.getMoGrpNextMo(params, confirmCode);
            if (params.existsAndNotEmpty("confirm_next_mo")) {
                // 执行自动流转
                if (StringUtils.isNotBlank(nextMoCode)) {
                    // With a next order, the dialog passes next_mo_code and stop_step_name
                    // scan_lpn to skip_to_next_mo_mp. A blank code shows message 1305 instead and
                    // clears mo_code.
                    String successMsg = messageHelper.getAsFormat("wms.msg.1219", new Object[]{nextMoCode});
                    Params tempData = new Params();
                    tempData.setString("next_mo_code", nextMoCode);
                    tempData.setString("stop_step_name", "scan_lpn");
                    vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
                            .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                            .setAfterDialogFn("skip_to_next_mo_mp").setTempData(tempData));
                } else {
                    String successMsg = messageHelper.getAsFormat("wms.msg.1305", new Object[]{});
                    vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
                            .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                            .addClearComponent(new String[]{"mo_code"}));
                }
                // Returns early so the standard finishing dialog below is not also built.
                PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
                return;
            }
        }
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
        String successMsg = "";
        // Clears the narrowest filter given. With device and sub set, only sub_code is cleared, so
        // order and device stay; with only a device, dev_code is cleared. A sub without a device
        // falls to the last case and clears mo_code.
        if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
            successMsg = messageHelper.getAsFormat("wms.msg.1297", new Object[]{params.getString("mo_code"),
                    params.getString("dev_code"), params.getString("sub_code")});
            dialogComponent.addClearComponent(new String[]{"sub_code"});
        } else if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
            successMsg = messageHelper.getAsFormat("wms.msg.1298", new Object[]{params.getString("mo_code"),
                    params.getString("dev_code")});
            dialogComponent.addClearComponent(new String[]{"dev_code"});
        } else {
            successMsg = messageHelper.getAsFormat("wms.msg.1299", new Object[]{params.getString("mo_code")});
            dialogComponent.addClearComponent(new String[]{"mo_code"});
        }
        dialogComponent.setMessage(successMsg);
        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds a required order display-mode combo with "default" and "one" options, plus a hidden,
     * optional mo_grp span.
     */
    @Override
    protected void getPdaHtmlVoByStartStepBeforeForWhole(FormComponent formComponent) {
        // 制造单显示模式
        formComponent
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("wms.msg.1306"))
                        .setName("mo_show_model").setRequire("y").addParams("default", messageHelper.get("column.is_def"), "y")
                        .addParams("one", messageHelper.get("wms.msg.1307")).setDesc(messageHelper.get("wms.msg.1308")))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("mo_grp")).setName("mo_grp")
                        .setRequire("n").setHide("y"));
    }

    /**
     * Opts this flow into the seq LPN split model; addMpInfoBefore also adds its info through
     * addSeqLpnSplitModelInfo.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
