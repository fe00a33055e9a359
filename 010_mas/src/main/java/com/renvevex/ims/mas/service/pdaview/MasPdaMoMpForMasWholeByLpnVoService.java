/*
 * Adapts the shared WholeVo PDA flow to the by-LPN service and rebuilds the end screen so the
 * material selection table matches what remains after an issue. getPdaHtmlVoByEnd reloads material
 * and location data for the selected row's mo_code and finds the locations that no longer appear
 * in the mp material table. Then, depending on two strategy values, it either has the success
 * dialog ask the client to skip or delete the next row, or attaches a skip component that drops
 * the vanished rows.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasWholeByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasWholeByLpnVoService extends BaseMasPdaMoMpForMasWholeVoService {

    @Autowired
    private MasMoMpForMasWholeByLpnService masMoMpForMasWholeByLpnService;

    @Override
    protected MasMoMpForMasWholeByLpnService getBaseWmsMpService() {
        return masMoMpForMasWholeByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasWhole/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasWhole/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasWhole/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasWhole/getMpInfos";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).addClearComponent(new String[] { "lpn_qrcode" });

        // Both strategy values are read once: isPointMtrlNeed decides whether mtrl_code joins the
        // delete keys, and wmsp0021 equal to 2 lets a non-empty mo_grp switch on per-material
        // calculation.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);

        // params is mutated here, taking mo_code from the selected row and check_mo "n", so these
        // values reach the later service calls, setHistoryInfoComponent and the final conversion.
        DataRow selectRow = getSelectTableRow(params);
        params.setString("mo_code", selectRow.getString("mo_code"));
        params.setString("check_mo", "n");
        DataTable mnMtrlTable = masMoMpForMasWholeByLpnService.getOneMtrlCodeRelationAllMnMtrlData(params);
        // Marks each mn_code plus main_code key of the related material rows with "y"; the row is
        // placed on params as show_main_row before the next two service calls receive params.
        DataRow showMainRow = CaseSensitiveDataRowImpl.create();
        mnMtrlTable.forEach(row -> {
            String key = BsUtils.getKey(row, new String[] { "mn_code", "main_code" });
            showMainRow.setString(key, "y");
        });
        params.setObject("show_main_row", showMainRow);
        DataTable mpMtrlTable = masMoMpForMasWholeByLpnService.getMpMnMtrlDtTableForThird(params);
        // Holds the six-part keys (mo_code, dev_code, wp_code, wu_code, main_code, mtrl_code)
        // found in the mp material table; the same row later carries the cur_loc_exists marker.
        DataRow existsLocRow = CaseSensitiveDataRowImpl.create();
        mpMtrlTable.forEach(row -> {
            String key = BsUtils.getKey(row, new String[] { "mo_code", "dev_code",
                    "wp_code", "wu_code", "main_code",
                    "mtrl_code" });
            existsLocRow.setString(key, "y");
        });
        String selectLockey = BsUtils.getKey(selectRow, new String[] { "mo_code", "dev_code",
                "wp_code", "wu_code", "main_code", "mtrl_code" });
        DataTable locTable = masMoMpForMasWholeByLpnService.getAllMoMtrllocDtTable(params);
        // Keeps a location row for deletion when it is in scope (all mos shown, or the same
        // mo_code as params), its mo_code plus main_code key is in showMainRow, and its six-part
        // key is absent from existsLocRow. The filter also sets cur_loc_exists, so collect must
        // finish before that marker is read below.
        List<DataRow> deleteLocList = locTable.stream().filter(row -> {
            if (showAllMoDateTableInfo(params)
                    || StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {
                String key = BsUtils.getKey(row, new String[] { "mo_code", "main_code" });
                String existskey = BsUtils.getKey(row, new String[] { "mo_code", "dev_code",
                        "wp_code", "wu_code", "main_code",
                        "mtrl_code" });
                if (StringUtils.equals(selectLockey, existskey) && existsLocRow.exists(existskey)) {
                    existsLocRow.setString("cur_loc_exists", "y");
                }
                if (showMainRow.exists(key)) {
                    return existsLocRow.notExists(existskey);
                }
            }
            return false;
        }).collect(Collectors.toList());
        // Example: isPointMtrlNeed false gives true at once; with isPointMtrlNeed true, mo_grp
        // "G1" and wmsp0021 2 it is true, but wmsp0021 1 or an empty mo_grp makes it false.
        boolean isCalcByMtrl = !isPointMtrlNeed
                || (params.existsAndNotEmpty("mo_grp")
                        && 2 == wmsp0021);
        boolean isDeleteByWeb = isCalcByMtrl && existsLocRow.existsAndNotEmpty("cur_loc_exists");

        if (isDeleteByWeb) {
            successDialog.setAfterDialogFn("skip_or_delete_next_row");
            Params tempData = new Params();
            // Uses total_final_lpn_qty whenever that key exists in params, even if it is empty,
            // and falls back to final_lpn_qty otherwise.
            tempData.setNumeric("out_qty",
                    params.exists("total_final_lpn_qty")
                            ? params.getNumeric("total_final_lpn_qty")
                            : params.getNumeric("final_lpn_qty"));
            // pos_type 2 leaves wp_code and wu_code out of the key the client matches on, and
            // mtrl_code is added only when isPointMtrlNeed is true; pos_type 2 without it gives
            // mo_code, dev_code and main_code.
            if (2 == selectRow.getInt("pos_type")) {
                if (isPointMtrlNeed) {
                    tempData.setObject("primary_key", new String[] { "mo_code",
                            "dev_code", "main_code", "mtrl_code" });
                } else {
                    tempData.setObject("primary_key", new String[] { "mo_code",
                            "dev_code", "main_code" });
                }
            } else {
                if (isPointMtrlNeed) {
                    tempData.setObject("primary_key", new String[] { "mo_code",
                            "dev_code", "wp_code", "wu_code",
                            "main_code", "mtrl_code" });
                } else {
                    tempData.setObject("primary_key",
                            new String[] { "mo_code", "dev_code", "wp_code",
                                    "wu_code", "main_code" });
                }
            }
            successDialog.setTempData(tempData);
        } else if ("n".equals(
                DataRowUtils.getStringOrDef(existsLocRow, "cur_loc_exists", "n"))
                && !deleteLocList.isEmpty()) {
            // Runs only when the selected location was not found (the marker defaults to "n") and
            // some rows vanished; those rows are removed by all six key fields whatever pos_type
            // is. If neither branch applies, only the plain success dialog is sent.
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .setTableStepName("select_mtrl_table")
                    .addPrimaryKeys(
                            new String[] { "mo_code", "dev_code", "wp_code",
                                    "wu_code", "main_code", "mtrl_code" })
                    .setSelectRows(deleteLocList));
        }
        vo.setDialogComponent(successDialog);
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
