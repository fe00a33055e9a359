/*
 * Provides endpoints for adjusting a production order's material allocation. checkBeforeSave and
 * save each dispatch on adj_type to a matching service check or save method, with custom interface
 * hooks running before and after the dispatch. save runs its whole body inside checkHelper's
 * master transaction wrapper and validates the bs_mo data before saving. getCommonDataRow and
 * getCommonDataTable dispatch on check_type to lookup methods and throw a BusinessException for
 * unsupported types.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mes.ecnmanage.MesMoMtrllocAdjService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoMtrllocAdj")
public class MesMoMtrllocAdjModel extends MasterDataModel {

    @Autowired
    private MesMoMtrllocAdjService mesMoMtrllocAdjService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    @ResponseBody
    @RequestMapping("/checkBeforeSave")
    public DataRow checkBeforeSave(@RequestBody Params params) {
        // Collects check results from the service methods and the after hook. This row, not
        // params, is returned to the client.
        DataRow result = DataRowImpl.create();
        int adjType = params.getInt("adj_type");
        // The before hook sees only params. The after hook at the end also receives the filled
        // result.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesCheckMoMtrllocBeforeCheckForApi(params));
        // For adj_type values not listed, no service check runs, and the result holds only what
        // the after hook adds.
        switch (adjType) {
            case 4:
            //删除材料
                mesMoMtrllocAdjService.checkDeleteMtrl(params, result);
                break;
            case 5:
            //增加主料
                mesMoMtrllocAdjService.checkAddMain(params, result);
                break;
            case 6:
            //增加补料
                mesMoMtrllocAdjService.checkAddRepFeed(params, result);
                break;
            case 10:
            //增加工序物料
                mesMoMtrllocAdjService.checkWpMtrlAdjust(params, result);
                break;
            case 12:
            //SKU调整
                mesMoMtrllocAdjService.checkSkuAdjust(params, result);
                break;
            case 15:
            //增加非控管材料
                mesMoMtrllocAdjService.checkNotControlAdjust(params, result);
                break;
            case 18:
            //增加用量调整
                mesMoMtrllocAdjService.checkDosageAdjust(params, result);
                break;
            case 19:
            //增加自动补料
                mesMoMtrllocAdjService.checkAutoMaterialFeedAdjust(params, result);
                break;
        }
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesCheckMoMtrllocAfterCheckForApi(params, result));
        return result;

    }

    @ResponseBody
    @RequestMapping("/save")
    public DataRow save(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        checkHelper.doMasterTransactionWrapper(() -> {
            // The before-save hook runs ahead of the bs_mo data check, all within the same wrapper
            // call.
            checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesSaveMoMtrllocBeforeSaveForApi(params));
            // OR-s the listed flag values and the phase-type flag into one BigInteger mask.
            // checkData interprets that mask for bs_mo.
            BigInteger moCheckType = CoreUtils.bitOr(1L, 2048L, 4096L, 8192L, 16777216L, BsCheckType.BsMo.PHASE_TYPE_NOT_SMT_NOT_IMS);
            checkHelper.checkData("bs_mo", params, moCheckType);
            int adjType = params.getInt("adj_type");
            // For an unlisted adj_type nothing is saved, but adj_code is still copied from params
            // and the after hook still runs.
            switch (adjType) {
                case 4:
                //删除材料
                    mesMoMtrllocAdjService.deleteMtrlSave(params);
                    break;
                case 5:
                //增加主料
                    mesMoMtrllocAdjService.addMainSave(params);
                    break;
                case 6:
                //增加补料
                    mesMoMtrllocAdjService.addRepFeedSave(params);
                    break;
                case 10:
                //增加工序物料
                    mesMoMtrllocAdjService.addWpMtrlAdjust(params);
                    break;
                case 12:
                //SKU调整
                    mesMoMtrllocAdjService.addSkuAdjust(params);
                    break;
                case 15:
                //增加非控管材料
                    mesMoMtrllocAdjService.addNotControlAdjust(params);
                    break;
                case 18:
                //增加用量调整
                    mesMoMtrllocAdjService.addDosageAdjust(params);
                    break;
                case 19:
                //增加自动补料
                    mesMoMtrllocAdjService.addAutoMaterialFeedAdjust(params);
                    break;
            }
            // adj_code is read after the save so the client receives whatever value the save left
            // in params.
            result.setString("adj_code", params.getString("adj_code"));
            checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesSaveMoMtrllocAfterSaveForApi(params, result));
        });
        return result;
    }

    @ResponseBody
    @RequestMapping("/getCommonDataRow")
    public DataRow getCommonDataRow(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        // Type 1 returns a fresh row filled by getSmtTjQty, and types 2 to 4 return the service's
        // row directly. Any other value throws, with the message formatted using that check_type.
        int checkType = params.getInt("check_type");
        if (checkType == 1) {
            DataRow result = DataRowImpl.create();
            mesMoMtrllocAdjService.getSmtTjQty(params, result);
            return result;
        }else if (checkType == 2){
            return mesMoMtrllocAdjService.getMoReQty(params);
        }else if (checkType == 3){
            return mesMoMtrllocAdjService.getRecomNnQty(params);
        }else if (checkType == 4){
            return mesMoMtrllocAdjService.getDosageOld(params);
        }else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }

    @ResponseBody
    @RequestMapping("/getCommonDataTable")
    public DataTable getCommonDataTable(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        // Types 1 to 5 each return one lookup table from the service. Any other value throws the
        // same invalid-type BusinessException as getCommonDataRow.
        int checkType = params.getInt("check_type");
        if (checkType == 1) {
            return mesMoMtrllocAdjService.getWpCodeList(params);
        }else if (checkType == 2){
            return mesMoMtrllocAdjService.getSubMoAddMnList(params);
        }else if (checkType == 3){
            return mesMoMtrllocAdjService.getPositionList(params);
        }else if (checkType == 4){
            return mesMoMtrllocAdjService.getNoControlAdjustWpList(params);
        }else if (checkType == 5){
            return mesMoMtrllocAdjService.getAutoMaterialFeedAdjustWpList(params);
        }else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }
}
