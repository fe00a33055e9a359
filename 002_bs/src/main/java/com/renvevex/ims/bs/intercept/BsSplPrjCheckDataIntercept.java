/*
 * Checks sampling projects (bs_spl_prj) before an operation goes ahead. Every rule needs the
 * stored project row, so with a null dataRow the call passes. Flags 512 and 2048 pass spl_prj_type
 * and an expected value of 0 or 1 to checkHelper.checkStat. Flag 1024 requires a bs_spc_std link
 * between the project and the material given in params. Flag 4096 rejects the operation when
 * pcb_medic_check_dt already has a matching row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsSplPrjCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected CheckHelper checkHelper;

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  @Autowired
  protected MessageHelper messageHelper;

  public String getModelCode() {
    return "bs_spl_prj";
  }

  @Override public void check(final DataRow params, final DataRow dataRow) {

    BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
    if (dataRow != null) {
      if (CoreUtils.bitIsSet(checkType, 512)) {
        this.checkHelper.checkStat(dataRow, "spl_prj_code", "spl_prj_type", 0);
      }

      if (CoreUtils.bitIsSet(checkType, 1024)) {
        // mtrl_code has to come from the request, so checkHelper.checkParams checks it before the
        // lookup.
        this.checkHelper.checkParams(params, new String[]{"mtrl_code"}, 3);
        String sql =
            "select 1 from bs_spc_std where org_code=:org_code and mtrl_code=:mtrl_code and spl_prj_code =:spl_prj_code";
        // The binds mix both sources: org_code and spl_prj_code come from the stored project, and
        // mtrl_code comes from params.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", dataRow.getString("org_code"));
        p.setObject("mtrl_code", params.getString("mtrl_code"));
        p.setObject("spl_prj_code", dataRow.getString("spl_prj_code"));
        Boolean flag = this.masterDaoHelper.hasData(sql, p);
        BusinessAssertion.isTrue(flag, this.messageHelper
            .getAsFormat("bs.msg.2696", params.getString("mtrl_code"), dataRow.getString("spl_prj_code"),
                dataRow.getString("org_code")));
      }
      // Flag 2048 is skipped when the stored spl_prj_type is empty.
      if (CoreUtils.bitIsSet(checkType, 2048) && dataRow != null && dataRow.existsAndNotEmpty("spl_prj_type")) {
        this.checkHelper.checkStat(dataRow, "spl_prj_code", "spl_prj_type", 1);
      }
      // The stored row must have both wp_code and dev_code for this rule to run.
      if (CoreUtils.bitIsSet(checkType, 4096) && dataRow != null && (dataRow.existsAndNotEmpty("wp_code")) && dataRow
          .existsAndNotEmpty("dev_code")) {
        String sql = "select 1 from pcb_medic_check_dt p \n"
            + "where p.org_code=:org_code and p.wp_code = :wp_code and p.dev_code = :dev_code and p"
            + ".spl_prj_code=:spl_prj_code";
        // The query binds params, so org_code, wp_code, dev_code and spl_prj_code are taken from
        // the request values, not from the stored row.
        DataRow drPcbWsDt = this.masterDaoHelper.selectOne(sql, params);
        if (drPcbWsDt != null) {
          throw new BusinessException(
              this.checkHelper.getColumnExistsMsg(params, new String[]{"spl_prj_code"}));
        }
      }
    }
  }
}
