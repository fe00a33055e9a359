/*
 * Builds the material detail table for the third step by barcode. It requires org_code, phase_code
 * and mo_code and works on a copy of params. It then fills defaults and checks the chosen order
 * through base-class helpers before running the base table query.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 小批量齐套备料-配套 -供用户选择做的 按条码
 */
public class MasMoMpForMasDiffByLpnService extends BaseMasMoMpForMasDiffService {

    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        //设定默认备料状态
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // Without a filter, rows in mp states 0, 1 and 3 are shown, joined as "0,1,3".
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        //将工步改为默认全部
        setSelectTableThirdAttr(tableParams);
        //check是否选择的工单和之前的是同一个主工单
        checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTableForMasMoDiffMp(tableParams);
    }
}
