/*
 * Rejects post (bs_post) operations by throwing BusinessException when a rule selected by the
 * flags in params' check_type fails. check reads check_type once and then runs independent blocks
 * for flags 512, 1024, 2048 and 4096. Any block may throw, and the first that does ends the call.
 * params holds the request values and dataRow the stored post row, which may be null; the blocks
 * that read dataRow are skipped when it is null. Lookups run through masterDaoHelper with named
 * parameters, and messageHelper builds each message from a message key.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 岗位 数据校验处理<br/>
 * </p> 
 */
public class BsPostCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected MessageHelper messageHelper;
  @Autowired
  protected CheckHelper checkHelper;
  @Autowired
  private MasterDaoHelper masterDaoHelper;

  @Autowired
  private ColumnMapHelper columnMapHelper;

  public String getModelCode() {
    return "bs_post";
  }

  @Override public void check(final DataRow params, final DataRow dataRow) {
    BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
    if (CoreUtils.bitIsSet(checkType, 512) && dataRow != null) {
      // Flag 512 refuses the request when its son_ps_code equals the stored row's parent_ps_code.
      // For example, a stored parent of P1 with son_ps_code P1 is rejected.
      if (params.exists("son_ps_code") && dataRow.getString("parent_ps_code")
          .equals(params.getString("son_ps_code"))) {
        // ps_code in params is overwritten with the child code before the message is built, so the
        // message names the child. The caller's params keep this change after the throw.
        params.setString("ps_code", params.getString("son_ps_code"));
        throw new BusinessException(this.messageHelper
            .getAsFormat("common.column.paternity.not.opt", this.checkHelper.getColumnNameAndValue(params, "ps_code"),
                this.checkHelper.getColumnNameAndValue(dataRow, "parent_ps_code")));
      }
    }
    if (CoreUtils.bitIsSet(checkType, 1024)) {
      // The query binds params directly, so all four codes are first checked by
      // checkHelper.checkParams.
      this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "ps_code"}, 3);
      String sql = "select 1 from bs_mo_mn_post bm\n"
          + "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code and bm.ps_code  =:ps_code\n";
      boolean hasData = this.masterDaoHelper.hasData(sql, params);
      // Flag 1024 requires a bs_mo_mn_post row for this exact org, mo, wp and ps combination; if
      // there is none, the request is rejected.
      if (!hasData) {
        throw new BusinessException(this.messageHelper
            .getAsFormat("mas.msg.0673", params.getString("ps_code"), params.getString("mo_code"),
                params.getString("wp_code")));
      }
    }
    if (CoreUtils.bitIsSet(checkType, 2048)) {
      this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "ps_code"}, 3);
      // A separate bind row lets pstld_stat be fixed at 1 without writing into params.
      DataRow in = new DataRowImpl();
      in.setObject("org_code", params.getObject("org_code"));
      in.setObject("mo_code", params.getObject("mo_code"));
      in.setObject("wp_code", params.getObject("wp_code"));
      in.setObject("pstld_stat", 1);
      String sql = "select mes_mo_post_ld.* \n" + "from mes_mo_post_ld where org_code =:org_code \n"
          + "and mo_code =:mo_code and wp_code =:wp_code and pstld_stat = :pstld_stat \n ";
      // ps_code and wu_code narrow the query only when present and non-empty. If both are empty,
      // any stat-1 record for the mo and wp triggers the rejection.
      if (params.existsAndNotEmpty("ps_code")) {
        sql = sql + " and ps_code =:ps_code ";
        in.setObject("ps_code", params.getObject("ps_code"));
      }
      if (params.existsAndNotEmpty("wu_code")) {
        sql = sql + " and wu_code =:wu_code ";
        in.setObject("wu_code", params.getObject("wu_code"));
      }
      DataRow dts = this.masterDaoHelper.selectOne(sql, in);
      // Flag 2048 rejects when a matching record exists, and columnMapHelper turns its pstld_stat
      // into a display name for the message.
      if (dts != null) {
        throw new BusinessException(this.messageHelper
            .getAsFormat("bs.msg.2739", params.getString("mo_code"), params.getString("wp_code"),
                this.columnMapHelper.getColumnValueName("pstld_stat", dts.getInt("pstld_stat"))));
      }
    }
    // Flag 4096 rejects a change of dept_code. A dept_code that is absent or empty in params
    // passes, and so does one equal to the stored value.
    if (CoreUtils.bitIsSet(checkType, 4096) && dataRow != null && params.existsAndNotEmpty("dept_code")
        && !params.getString("dept_code").equals(dataRow.getString("dept_code"))) {
      String message = this.messageHelper
          .getAsFormat("bs.msg.1243", params.getString("ps_code"), params.getString("dept_code"));
      throw new BusinessException(message);
    }
  }
}
