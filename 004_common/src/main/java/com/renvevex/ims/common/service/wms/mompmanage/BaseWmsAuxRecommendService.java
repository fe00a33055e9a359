/*
 * Recommendation base for auxiliary documents that replaces the MO check with a header check and a
 * detail check supplied by subclasses. checkDataBsMo stores the header row in params under
 * WMS_AUX_ROW_KEY, and getLockQueueRecommendInfo reads it back. checkDataBsMo must therefore run
 * first on the same params.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public abstract class BaseWmsAuxRecommendService extends BaseWmsRecommendService {

    protected static final String WMS_AUX_ROW_KEY = "_wms_aux_row_key_";

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        //校验辅助单据，并把单据信息存入参数供后续使用
        DataRow wmsAuxRow = this.checkDataWmsAux(params);
        // aux_type and mn_src_type are copied onto params so later steps can read them without the
        // header row.
        params.setInt("aux_type", wmsAuxRow.getInt("aux_type"));
        params.setInt("mn_src_type", wmsAuxRow.getInt("mn_src_type"));
        params.setObject(WMS_AUX_ROW_KEY, wmsAuxRow);
        // The detail check runs only after params carry the header row, so it can use that row.
        return this.checkDataWmsAuxMn(params);
    }

    /**
     * 验证wms辅助单据
     *
     * @return 返回：wmsAuxRow 单据信息
     */
    protected abstract DataRow checkDataWmsAux(DataRow params);

    /**
     * 验证wms辅助单据明细
     */
    protected abstract DataRow checkDataWmsAuxMn(DataRow params);

    @Override
    protected DataTable getLockQueueRecommendInfo(DataRow params, int num) {
        DataRow checkParams = this.getWmsAuxRecBaseCheckRow(params);
        return super.getLockQueueRecommendInfo(checkParams, num);
    }

    protected DataRow getWmsAuxRecBaseCheckRow(DataRow params) {
        DataRow wmsAuxRow = params.getObject(WMS_AUX_ROW_KEY, DataRow.class);
        DataRow checkParams = DataRowImpl.create();
        // A copy is built so the caller's params keep their own mo_grp and mo_code. The auxiliary
        // code is used as both ref_code and mn_code.
        checkParams.addAll(params);
        checkParams.setString("ref_code", wmsAuxRow.getString("wms_aux_code"));
        checkParams.setString("mn_code", checkParams.getString("ref_code"));
        checkParams.setNull("mo_grp", "mo_code");
        return checkParams;
    }

}
