/*
 * Builds the third-step material detail table for the first-set flow by barcode. It validates
 * org_code, phase_code and mo_code, copies params, defaults show_mtrl_mp_stat to "0,1,3", and
 * applies base attributes and the order check before calling the first-set table query.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述：分小批液花首套-备料 -供用户选择做的 按条码
 *
 */
public class MasMoMpForMasFirstByLpnService extends BaseMasMoMpForMasFirstService {

    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        //设定默认备料状态
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        //将工步改为默认全部
        setSelectTableThirdAttr(tableParams);
        //工序必须是工单上已存在的工序
        checkStepSelectMoCode(tableParams);

        // The defaults and the check above run first so that this query sees the adjusted
        // tableParams.
        return getMpMnMtrlDtTableForMasMoFirstMp(tableParams);
    }
}
