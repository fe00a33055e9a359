/*
 * Resolves a scanned user code into the user record and copies that user's organisation into the
 * request row for later steps.
 */
package com.renvevex.ims.common.service.mes.dctmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

public class UserPageParamService extends BaseService {
  public void mesUserCodeScanPage(DataRow dataRow) {
    // 1,用户必输参数检查
    checkHelper.checkParams(dataRow, new String[]{"user_code"}, 3L);
    // 2,校验和获取用户信息
    DataRow imsUserDataRow = new DataRowImpl();
    imsUserDataRow.setString("model_code", "ims_user");
    imsUserDataRow.setString("user_code", dataRow.getString("user_code"));
    imsUserDataRow.setLong("check_type", 1L);
    // The query row is replaced by what checkData returns, so user_info below holds the fetched
    // user record, not the query.
    imsUserDataRow = checkHelper.checkData(imsUserDataRow);

    dataRow.setObject("user_info", imsUserDataRow);
    // org_code comes from the user record and overwrites any org_code the caller sent.
    dataRow.setObject("org_code", imsUserDataRow.getString("org_code"));
  }
}
