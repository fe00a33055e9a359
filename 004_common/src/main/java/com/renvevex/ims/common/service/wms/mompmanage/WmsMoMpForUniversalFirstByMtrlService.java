/*
 * Returns the material table for a third-party caller in the universal first flow, scanning by
 * material. It requires only org_code and mo_code and defaults the filter to "0,1,3". The MO is
 * checked with checkMoCodeForThirdQueryMpDt before the first-flow query. Compared management types
 * are limited to 2 and 3.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WmsMoMpForUniversalFirstByMtrlService extends BaseWmsMoMpForUniversalFirstService {

  public DataTable getMpMnMtrlDtTableForThird(DataRow params) {

    checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

    DataRow tableParams = DataRowImpl.create();
    tableParams.addAll(params);

    if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
      tableParams.setString("show_mtrl_mp_stat",
          StringUtils.join(new Integer[]{0, 1, 3}, ","));
    }

    setSelectTableThirdAttr(tableParams);

    //检测参数的正确性
    this.checkMoCodeForThirdQueryMpDt(tableParams);

    return getMpMnMtrlDtTableForUniversalMoFirstMp(tableParams);

  }

  @Override
  protected List<Integer> getCompareMgType() {
    return Arrays.asList(2, 3);
  }
}
