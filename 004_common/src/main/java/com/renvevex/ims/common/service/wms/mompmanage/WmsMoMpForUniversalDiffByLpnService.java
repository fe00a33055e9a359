/*
 * Returns the material table for a third-party caller in the universal difference flow, scanning
 * by package. It requires org_code, phase_code and mo_code, and defaults the status filter to
 * "0,1,3". It sets the third-party table attributes and checks the MO on a copy of params, then
 * runs the difference query.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.apache.commons.lang3.StringUtils;

public class WmsMoMpForUniversalDiffByLpnService extends BaseWmsMoMpForUniversalDiffService {
  public DataTable getMpMnMtrlDtTableForThird(DataRow params) {

    checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code"}, 3L);

    DataRow tableParams = DataRowImpl.create();
    tableParams.addAll(params);

    if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
      tableParams.setString("show_mtrl_mp_stat",
          StringUtils.join(new Integer[]{0, 1, 3}, ","));
    }

    setSelectTableThirdAttr(tableParams);

    //检测参数的正确性
    checkStepSelectMoCode(tableParams);

    return getMpMnMtrlDtTableForUniversalMoDiffMp(tableParams);
  }
}
