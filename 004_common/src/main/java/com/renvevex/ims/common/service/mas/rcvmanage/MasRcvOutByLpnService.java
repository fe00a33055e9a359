/*
 * Adds a list query that requires four keys, runs the inherited checkStepSelectMoCode on a
 * separate row filled from params, and returns the inherited getMpMnMtrlDtTable result.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public class MasRcvOutByLpnService extends BaseMasRcvOutService {

    /**
     * 为第三方列表汇总
     */
    public DataTable getRcvOutMtrlDtTableForThird(DataRow params) {

        checkHelper.checkParams(params, new String[]{"org_code", "rcv_code", "store_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTable(tableParams);
    }

}
