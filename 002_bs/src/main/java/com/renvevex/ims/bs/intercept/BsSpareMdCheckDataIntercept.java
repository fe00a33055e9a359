/*
 * Checks spare-part models (bs_spare_md) against their type fields and against audit records in
 * eam_au_smd_hd and eam_au_smd_dt. Every rule needs the stored model row, so with a null dataRow
 * nothing is checked. Each flag in check_type runs its own rule, in order. Flags 512 through 4096
 * pass smd_type or smd_mg_type and an expected value to checkHelper. Flags 8192 through 32768
 * require a matching audit row to exist and assert on it with an eam message.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 备件型号校验及数据装载<br/>
 * </p> 
 */
public class BsSpareMdCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected CheckHelper checkHelper;
  @Autowired
  protected MessageHelper messageHelper;
  @Autowired
  protected MasterDaoHelper masterDaoHelper;

  public String getModelCode() {
    return "bs_spare_md";
  }

  @Override public void check(final DataRow params, final DataRow dataRow) {
    BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
    if (dataRow != null) {
      if (CoreUtils.bitIsSet(checkType, 512)) {
        // Flags 512 and 1024 hand the same column and value 2 to checkStatNot and checkStat, so
        // each is the opposite test of the other.
        this.checkHelper.checkStatNot(dataRow, "smd_code", "smd_type", 2);
      }
      if (CoreUtils.bitIsSet(checkType, 1024)) {
        this.checkHelper.checkStat(dataRow, "smd_code", "smd_type", 2);
      }
      if (CoreUtils.bitIsSet(checkType, 2048)) {
        this.checkHelper.checkStat(dataRow, "smd_code", "smd_mg_type", 1);
      }
      if (CoreUtils.bitIsSet(checkType, 4096)) {
        this.checkHelper.checkStat(dataRow, "smd_code", "smd_mg_type", 2);
      }
      if (CoreUtils.bitIsSet(checkType, 8192)) {
        // Only audit headers with audit_type 2 and audit_stat 2, and details with cmp_qty above
        // zero, count here.
        String sql = "select 1 from eam_au_smd_hd a\n"
            + "inner join eam_au_smd_dt b on a.org_code = b.org_code and a.audit_code = b.audit_code\n" + "where\n"
            + "  a.org_code = :org_code\n" + "  and b.smd_code = :smd_code\n" + "  and a.audit_type = 2\n"
            + "  and a.audit_stat = 2\n" + "  and b.cmp_qty>0\n" + "  and a.updated_date >=:date";
        // The cutoff comes from the database server's clock through CoreUtils.beforeOfDay with
        // 180. It is written into dataRow so that the same row can serve as the bind source, and
        // the date key stays on the caller's row afterwards.
        dataRow.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(hasData, messageHelper
            .getAsFormat("eam.msg.0362",dataRow.getString("smd_code")));
      }
      if (CoreUtils.bitIsSet(checkType, 16384)) {
        // Flag 16384 needs a detail row with enable_eam_rtn 'y'. Flag 32768 adds eam_rtn_stat
        // other than 2.
        String sql = "select 1 from eam_au_smd_dt where smd_code = :smd_code and org_code = :org_code and enable_eam_rtn ='y'";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(hasData, messageHelper
            .getAsFormat("eam.msg.0363",dataRow.getString("smd_code")));
      }
      if (CoreUtils.bitIsSet(checkType, 32768)) {
        String sql = "select 1 from eam_au_smd_dt where smd_code = :smd_code and org_code = :org_code and enable_eam_rtn ='y' and eam_rtn_stat <> 2";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(hasData, messageHelper
            .getAsFormat("eam.msg.0364",dataRow.getString("smd_code")));
      }
    }

  }
}
