/*
 * Checks spare-part records (bs_spare) before an operation goes ahead. getSql loads the stored
 * spare together with fields from its model (bs_spare_md). check applies whichever check_type
 * flags are set, from 512 up to 131072. Each flag is a separate power of two, so several can be
 * combined; for example, 4608 = 4096 + 512 runs both the spare_stat rule and the smd_mg_type rule.
 * The rules run in the order written, and the first one that fails throws. Every rule needs the
 * stored row, so with a null dataRow the call passes.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 *  备件档案校验及数据装载<br/>
 * </p> 
 */
public class BsSpareCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected CheckHelper checkHelper;
  @Autowired
  private MessageHelper messageHelper;

  public String getModelCode() {
    return "bs_spare";
  }

  public String getSql(DataRow params) {
    // The left join keeps a spare whose smd_code has no model row, with the model columns then
    // null. That is why the smd_mg_type rules test for a non-empty value first.
    String sql = "select bs_spare.*,bs_spare_md.smd_name,bs_spare_md.smd_type,bs_spare_md.smd_mg_type,bs_spare_md"
        + ".is_spare_rcvtn, \n"
        + " bs_spare_md.scrap_warn_times,bs_spare_md.scrap_warn_days  from bs_spare \n"
        + "left join bs_spare_md on bs_spare.org_code=bs_spare_md.org_code \n"
        + "and bs_spare.smd_code=bs_spare_md.smd_code \n"
        + "where bs_spare.org_code=:org_code and bs_spare.spare_code=:spare_code";
    return sql;
  }

  @Override public void check(DataRow params, DataRow dataRow) {
    BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
    if (CoreUtils.bitIsSet(checkType, 4096L) && dataRow != null && dataRow.exists("spare_stat")) {
      // Flag 4096 allows only spare_stat 0 or 1, and it is checked only when the column is
      // present.
      boolean flag = dataRow.getInt("spare_stat") == 0 || dataRow.getInt("spare_stat") == 1;
      BusinessAssertion.isTrue(flag, this.checkHelper.getColumnStatNotOptMsg(dataRow, "spare_code", "spare_stat"));
    }
    if (CoreUtils.bitIsSet(checkType, 512L) && dataRow != null && dataRow.existsAndNotEmpty("smd_mg_type")) {
      // Flags 512 and 1024 require smd_mg_type 2 and 1 respectively. A spare whose model is
      // missing skips both.
      boolean smdMgType = dataRow.getInt("smd_mg_type") == 2;
      BusinessAssertion.isTrue(smdMgType, this.checkHelper.getColumnStatNotOptMsg(dataRow, "smd_code", "smd_mg_type"));
    }
    if (CoreUtils.bitIsSet(checkType, 1024L) && dataRow != null && dataRow.existsAndNotEmpty("smd_mg_type")) {
      boolean smdMgType = dataRow.getInt("smd_mg_type") == 1;
      BusinessAssertion.isTrue(smdMgType, this.checkHelper.getColumnStatNotOptMsg(dataRow, "smd_code", "smd_mg_type"));
    }
    if (CoreUtils.bitIsSet(checkType, 8192L) && dataRow != null) {
      // Flag 8192 allows spare_stat 0 or 6.
      boolean flag = dataRow.getInt("spare_stat") == 0 || dataRow.getInt("spare_stat") == 6;
      BusinessAssertion.isTrue(flag, this.checkHelper.getColumnStatNotOptMsg(dataRow, "spare_code", "spare_stat"));
    }
    if (dataRow != null && CoreUtils.bitIsSet(checkType, 16384L)) {
      this.checkHelper.checkStat(dataRow, "spare_code", "smd_type", 2);
    }
    // Flag 32768 rejects a different smd_code in params, and passes when params has none.
    if (CoreUtils.bitIsSet(checkType, 32768L) && dataRow != null && params.existsAndNotEmpty("smd_code")
        && !params.getString("smd_code").equals(dataRow.getString("smd_code"))) {
      throw new BusinessException(this.messageHelper
          .getAsFormat("bs.msg.2483", dataRow.getString("spare_code"), dataRow.getString("smd_code")));
    }
    // Flags 65536 and 131072 reject a change of store_code or storeloc_code in the same way. Both
    // use message bs.msg.2480, with the changed column named in it.
    if (CoreUtils.bitIsSet(checkType, 65536L) && dataRow != null && params.existsAndNotEmpty("store_code")
        && !params.getString("store_code").equals(dataRow.getString("store_code"))) {
      String mdCodeMsg = this.checkHelper.getColumnNameAndValue(params, "store_code");
      throw new BusinessException(this.messageHelper
          .getAsFormat("bs.msg.2480", dataRow.getString("spare_code"), mdCodeMsg));
    }

    if (CoreUtils.bitIsSet(checkType, 131072L) && dataRow != null && params.existsAndNotEmpty("storeloc_code")
        && !params.getString("storeloc_code").equals(dataRow.getString("storeloc_code"))) {
      String mdCodeMsg = this.checkHelper.getColumnNameAndValue(params, "storeloc_code");
      throw new BusinessException(this.messageHelper
          .getAsFormat("bs.msg.2480", dataRow.getString("spare_code"), mdCodeMsg));
    }
  }
}
