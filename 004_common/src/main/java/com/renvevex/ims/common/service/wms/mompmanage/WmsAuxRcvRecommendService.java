/*
 * Adapts the shared request-recommendation flow to receipt requests by overriding its hooks.
 * recommendBefore checks the inputs and uses the material as main_code. The request and order rows
 * are reused from params when already loaded, and each sets mo_code or phase_type for later hooks.
 * The material rows are narrowed to the requested material, and out quantities come from the
 * material's prepared-box info.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能描述：返修进出料申请推荐库存 - 推荐
 */
public class WmsAuxRcvRecommendService extends BaseWmsAuxRecommendService {

    @Autowired
    private WmsAuxRcvCountService wmsAuxRcvCountService;

    @Override
    public DataRow recommend(DataRow checkParams) {
        // Wraps the base recommend with start and end debug logs that include the elapsed
        // milliseconds.
        logger.debug("------RECOMMEND：aux申请单start - recommend参数如下：{}", checkParams);
        long time1 = System.currentTimeMillis();
        DataRow result = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：aux申请单end ，耗时：{}。", (time2 - time1));
        return result;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() { return "check_user_mtrl_power_for_aux_rcv_mp"; }

    @Override
    protected void recommendBefore(DataRow checkParams) {
        this.checkHelper.checkParams(checkParams, new String[]{
                "recommend_type", "org_code", "wms_aux_code"
                , "mtrl_code" // 必填参数
        }, 5L);
        // The requested material doubles as main_code.
        checkParams.setString("main_code", checkParams.getString("mtrl_code"));
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() { return "_mn_mtrl_row_key_"; }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        // Runs the repair rule interface through checkCustomInterfaceCall.
        this.checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.wmsFlRuleForRepairApi(checkParams));
    }

    @Override
    protected DataRow checkDataWmsAux(DataRow params) {
        DataRow wmsAuxRow;
        // A wms_aux_row already in params saves a lookup. Either way, the row's mn_code is copied
        // to mo_code.
        if( params.notExistsOrIsEmpty("wms_aux_row") ) {
            wmsAuxRow = this.checkHelper.checkData("wms_aux", params, 1L);
        } else {
            wmsAuxRow = params.getObject("wms_aux_row", DataRow.class);
        }
        params.setString("mo_code", wmsAuxRow.getString("mn_code"));
        return wmsAuxRow;
    }

    @Override
    protected DataRow checkDataWmsAuxMn(DataRow params) {
        DataRow bsMoRow;
        // bs_mo_row is reused the same way, and its phase_type is written back into params.
        if( params.notExistsOrIsEmpty("bs_mo_row") ) {
            bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        params.setInt("phase_type", bsMoRow.getInt("phase_type"));
        return bsMoRow;
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        List<DataRowImpl> list = wmsAuxRcvCountService.getMnMtrlTable(params);
        // Keeps only rows whose mtrl_code equals the requested one; for example, rows for A and B
        // with B requested leave only B.
        return list.stream()
                .filter(row -> row.getString("mtrl_code").equals(params.getString("mtrl_code")))
                .collect(Collectors.toList());
    }

    @Override
    public void getRecMnMtrlListByBase(DataRow params, List<DataRowImpl> mnMtrlList) {
        DataRow checkParams = DataRowImpl.create();
        // Only non-blank values of these four keys reach the lookup, so empty inputs are omitted
        // rather than passed as blanks.
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "phase_code", "org_code", "mtrl_code"});
        DataTable bsMnLpnTable = wmsAuxRcvCountService.getBsMnLpnInfo(checkParams);
        logger.debug("------RECOMMEND：获取主料下的当前物料的所有备料信息 - getBsMnLpnInfo ：{}", bsMnLpnTable.size());
        wmsMnMpCountService.setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
    }

    @Override
    protected DataRow getMnMainAndMtrlSkuQtyAndMpInfo(DataRow checkParams) {
        // Returns an empty row for this flow.
        return DataRowImpl.create();
    }

    @Override
    protected boolean isControlSkuSame() { return true; }
    
}
