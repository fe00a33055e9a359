/*
 * Checks patient records (bs_pt) against mas_rcv_base before an operation goes ahead. getSql loads
 * the stored patient by org_code and pt_code. check runs only when that stored row exists, and it
 * may apply two independent flags from check_type. Both lookups bind the stored row rather than
 * params, so org_code and pt_code come from the database record and not from the request.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 病人档案 数据校验处理<br/>
 * </p> 
 */
public class BsPtCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected MessageHelper messageHelper;
  @Autowired
  private CheckHelper checkHelper;
  @Autowired
  private BsService bsService;
  @Autowired
  protected RequestHelper requestHelper;
  @Autowired
  private MasterDaoHelper masterDaoHelper;
  @Autowired
  private ColumnMapHelper columnMapHelper;

  public String getModelCode() {
    return "bs_pt";
  }

  @Override public String getSql(final DataRow params) {
    String sql = "select bs_pt.global_id,bs_pt.org_code,bs_pt.pt_code,bs_pt.pt_name,bs_pt.is_valid,bs_pt.remark,bs_pt"
        + ".created_by,bs_pt.created_date,bs_pt.updated_by,bs_pt.updated_date from "
        + "bs_pt where bs_pt.org_code =:org_code and bs_pt.pt_code = :pt_code ";
    return sql;
  }

  @Override public void check(final DataRow params, final DataRow dataRow) {
    // With no stored row, neither flag is checked and the call passes.
    BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
    if (dataRow != null) {
      if (CoreUtils.bitIsSet(checkType, 512)) {
        checkPtExistMasRcvBase(dataRow);
      }
      if (CoreUtils.bitIsSet(checkType, 1024)) {
        checkPtExistAndValidMasRcvBase(dataRow);
      }
    }
  }

  /**
   * Used by flag 512. It requires at least one mas_rcv_base row for the patient, whatever that
   * row's is_valid value, and the message names only the pt_code.
   */
  private void checkPtExistMasRcvBase(DataRow dataRow) {
    String querySql = " select 1 from mas_rcv_base where org_code=:org_code and pt_code =:pt_code \n";
    boolean hasData = masterDaoHelper.hasData(querySql, dataRow);
    if (!hasData) {
      throw new BusinessException(messageHelper.getAsFormat("mas.msg.1121", dataRow.getString("pt_code")));
    }
  }

  /**
   * Used by flag 1024. It is stricter than the 512 check because the mas_rcv_base row must also
   * have is_valid 'y'. The message lists both org_code and pt_code with their column names, as
   * built by checkHelper.
   */
  private void checkPtExistAndValidMasRcvBase(DataRow dataRow) {
    String querySql =
        " select 1 from mas_rcv_base where org_code=:org_code and pt_code =:pt_code and is_valid ='y' \n";
    boolean hasData = masterDaoHelper.hasData(querySql, dataRow);

    if (!hasData) {
      String columnMsg = this.checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "pt_code"});
      throw new BusinessException(messageHelper.getAsFormat("mas.msg.1128", columnMsg));
    }
  }

}
