package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchC0Service;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchCommonService;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd105eService;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd1916Service;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClService extends BaseService {
  private final Logger logger = LoggerFactory.getLogger(getClass());
  private static final String EXT_LPN_PREFIX = "QCEXT";
  @Autowired
  private BsService bsService;
  @Autowired
  private BsOrgPrmService bsOrgPrmService;
  @Autowired
  private QcSplSchCommonService qcSplSchCommonService;
  @Autowired
  private QcSplSchMilStd105eService qcSplSchMilStd105eService;
  @Autowired
  private QcSplSchC0Service qcSplSchC0Service;
  @Autowired
  private QcSplSchMilStd1916Service qcSplSchMilStd1916Service;
  @Autowired
  private QcMrbService qcMrbService;
  @Autowired
  private ColumnMapHelper columnMapHelper;
  @Autowired
  private MesMoLbCommonService mesMoLbCommonService;
  @Autowired
  private BsLpnCommonService bsLpnCommonService;
  @Autowired
  private WmsMsdManageService wmsMsdManageService;
  @Autowired
  private MesBatQcWpScanService mesBatQcWpScanService;
  @Autowired
  private QcServiceIntercept qcServiceIntercept;
  @Autowired
  private QcCommonService qcCommonService;
  @Autowired
  private ImportHelper importHelper;

  public void checkQcCl(DataRow dataRow, Integer lauType, String updateType) {
    boolean isUpdate = Objects.equals("update", updateType);
    boolean isInsert = Objects.equals("insert", updateType);
    boolean isDelete = Objects.equals("delete", updateType);
    // A delete skips every check and default below.
    if (isDelete) {//删除
      return;
    }
    // This check reads is_audit before it is reset to n further down, so an audited row can only
    // be saved again when it comes with out_system_push.
    if (Objects.equals("y", DataRowUtils.getStringOrOldDef(dataRow, "is_audit", "n"))) {
      if (dataRow.notExistsOrIsEmpty("out_system_push")) {
        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115",
                DataRowUtils.getStringOrOld(dataRow, "cl_code")));
      }
    }

    if (DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      qcMtrlLevReset(dataRow, lauType);
    }

    if (isInsert) {
      checkHelper.checkDataRow(dataRow, "mtrl_code", 3L);
      checkHelper.checkDataRow(dataRow, "sd_mqty", 3L);
    }

    dataRow.setInt("lau_type", lauType);
    // mg_type is looked up from bs_mtrl when absent, because the tspl_ctrl rule below depends on
    // it.
    if (dataRow.notExistsOrIsEmpty("mg_type")) {
      DataRow params = DataRowImpl.create();
      params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
      params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
      DataRow drow = checkHelper.checkData("bs_mtrl", params, 9L);
      dataRow.setInt("mg_type", drow.getInt("mg_type"));
    }

    // Only inserts without sd_trx_code get a number from rule QC_CL_CODE, and it replaces any
    // cl_code on the row; lau types 2, 3 and 12 never get one here.
    if (isInsert && dataRow.notExistsOrIsEmpty("sd_trx_code")
            && lauType != 2 // OV检验
            && lauType != 3 // IS检验
            && lauType != 12) {//品质通检验单
      //生成品质单号
      DataRow params = new DataRowImpl();
      params.setString("org_code", dataRow.getString("org_code"));
      params.setString("dn_rule_code", "QC_CL_CODE");
      dataRow.setString("cl_code", bsService.createCode(params));
    }

    if (Arrays.asList(1, 8, 7).contains(lauType)) {//IQC/OQC/FQC
      // && binds tighter than ||, so this is true when tspl_ctrl is empty, or when it is 2 and
      // cl_stat is 0; a filled tspl_ctrl other than 2 is never recalculated.
      boolean canTspl = dataRow.notExistsOrIsEmpty("tspl_ctrl") || dataRow.existsAndNotEmpty("tspl_ctrl")
              && dataRow.getInt("tspl_ctrl") == 2 && DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0;
      if (canTspl) {
        // Rows without _update_type_ get tspl_ctrl from getTsplCtrl; edited rows only have it
        // forced to 2 for mg_type 2 or 3.
        if (!dataRow.existsAndNotEmpty("_update_type_")) {
          getTsplCtrl(dataRow, lauType);
        } else {
          int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
          if (mgType == 3 || mgType == 2) {
            dataRow.setInt("tspl_ctrl", 2);
          }
        }
        // A tspl_ctrl of 1 needs a tspl type code, either new or old.
        if (DataRowUtils.getIntOrOld(dataRow, "tspl_ctrl") == 1
                && dataRow.notExistsOrIsEmpty("tspl_type_code")
                && dataRow.notExistsOrIsEmpty("old_tspl_type_code")) {
          throw new BusinessException(
                  messageHelper.getAsFormat("qc.msg.0218", DataRowUtils.getStringOrOld(dataRow,
                          "cl_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code")));
        }
      }
    }

    // is_mrb is overwritten on every save while cl_stat is 0, whereas is_qctrx below is filled
    // only when empty.
    boolean canMrb = DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0;
    if (canMrb) {
      String isMrb = "n";
      String isMrbPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp088", false);

      if (BsUtils.includeElement(isMrbPrm, lauType)) {
        isMrb = "y";
      }
      dataRow.setString("is_mrb", isMrb);
    }

    if (dataRow.notExistsOrIsEmpty("is_qctrx") && DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      String isQctrx = "n";
      String isQctrxPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp150", false);
      if (BsUtils.includeElement(isQctrxPrm, lauType)) {
        isQctrx = "y";
      }
      dataRow.setString("is_qctrx", isQctrx);
    }

    // When bsp090 lists this lau type, a default qc_mtrl row is inserted if none exists, so the
    // required lookup below cannot fail for a missing row.
    String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);
    if (BsUtils.includeElement(needPrjPrm, lauType)) {
      DataRow params = DataRowImpl.create();
      params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
      params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
      DataRow mtrlRow = checkHelper.checkData("qc_mtrl", params, 0L);
      if (null == mtrlRow) {
        DataRow insertParams = DataRowImpl.create();
        insertParams.setObject("org_code", dataRow.getString("org_code"));
        insertParams.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertParams.setObject("tspl_ctrl", 0);
        insertParams.setObject("ipqc_type", 0);
        insertParams.setObject("ipqc_dpart", BigDecimal.ZERO);
        insertParams.setObject("ipqc_tqty", BigDecimal.ZERO);
        insertParams.setObject("pspl_fst_type", 0);
        insertParams.setObject("pspl_fst_pqty", BigDecimal.ZERO);
        insertParams.setObject("pspl_fst_rate", BigDecimal.ZERO);
        insertParams.setObject("pspl_fst_times", BigDecimal.ZERO);
        insertParams.setObject("is_pspl_lst", "n");
        insertParams.setObject("is_sts_qc", "n");
        insertParams.setObject("is_valid", "y"); // 有效
        masterDaoHelper.insertTable("qc_mtrl", insertParams);
      }
    }

    DataRow params = DataRowImpl.create();
    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
    params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
    // Without such a row, or with an invalid one, the save is rejected.
    DataRow mtrlRow = checkHelper.checkData("qc_mtrl", params, 0L);
    if (null == mtrlRow) {
      throw new BusinessException(
              messageHelper.getAsFormat("qc.msg.0129", DataRowUtils.getStringOrOld(dataRow, "mtrl_code")));
    }

    if (!rowIsValid(mtrlRow)) {
      throw new BusinessException(messageHelper.getAsFormat("qc.msg.0182",
              DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"))
      );
    }
    DataTable prjTable = dataRow.getObject("qc_cl_prj");
    // Keeps every project row not marked delete.
    List<DataRowImpl> prjList = prjTable.stream().filter(prjItem -> !prjItem.existsAndNotEmpty("_update_type_")
            || !Objects.equals(prjItem.getString("_update_type_"), "delete")).collect(Collectors.toList());
    // An empty project list is rejected only after inspection has started (cl_stat not 0) and only
    // when bsp090 does not list the lau type.
    boolean canEmpty = prjList.isEmpty() && DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0;
    if (canEmpty && !BsUtils.includeElement(needPrjPrm, lauType)) {
      // Lau types not listed below fall back to the IQC column label.
      String columnMsg = messageHelper.getColumn("us_iqc");
      if (lauType == 1) {//IQC
        columnMsg = messageHelper.getColumn("us_iqc");
      } else if (lauType == 2) {//OV检验
        columnMsg = messageHelper.getColumn("us_ov");
      } else if (lauType == 3) {//IS检验
        columnMsg = messageHelper.getColumn("us_is");
      } else if (lauType == 8) {//OQC
        columnMsg = messageHelper.getColumn("us_oqc");
      } else if (lauType == 7) {//FQC
        columnMsg = messageHelper.getColumn("us_fqc");
      } else if (lauType == 4) {//FQ
        columnMsg = messageHelper.getColumn("us_fq");
      } else if (lauType == 11) {//出货单
        columnMsg = messageHelper.getColumn("us_out");
      } else if (lauType == 10) {
        columnMsg = messageHelper.getColumn("us_rtqc");
      } else if (lauType == 12) {//品质通检验单
        columnMsg = messageHelper.getColumn("us_qctp");
      } else if (lauType == 13) {//PQC
        columnMsg = messageHelper.getColumn("us_pqc");
      }
      throw new BusinessException(
              messageHelper.getAsFormat("qc.msg.0183", DataRowUtils.getStringOrOld(dataRow, "org_code"),
                      DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), columnMsg));
    }

    // Every save clears the audit flag.
    dataRow.setString("is_audit", "n");
    // Lau types other than IQC, OQC, FQC and PQC always get these fixed levels.
    if (!Arrays.asList(1, 8, 7, 13).contains(lauType)) {
      dataRow.setInt("qc_lev1916", 7);
      dataRow.setInt("qc_lev105e", 1);
    }
    if (DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      if (Arrays.asList(1, 8, 7, 12, 13).contains(lauType)) {//IQC,OQC,FQC,品质通检验单,PQC
        // Same precedence rule: pushed rows always recompute is_sts_qc; other rows only do so when
        // both the new and the old value are empty.
        if (dataRow.existsAndNotEmpty("out_system_push")
                || dataRow.notExistsOrIsEmpty("is_sts_qc") && dataRow.notExistsOrIsEmpty("old_is_sts_qc")) {
          getIsStsQc(dataRow, lauType);
        }
        // For lau type 12 the statistical flag survives only when the qctp type has qctp_spcl 1.
        if (lauType == 12 && Objects.equals("y", dataRow.getString("is_sts_qc"))) {
          //品质通类型的qctp_spcl不为1时，is_sts_qc改为n
          DataRow tpTypeParams = DataRowImpl.create();
          tpTypeParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
          tpTypeParams.setString("qctp_code", DataRowUtils.getStringOrOld(dataRow, "qctp_code"));
          DataRow qcQctpTypeDb = checkHelper.checkData("qc_qctp_type", tpTypeParams, 1L);
          if (qcQctpTypeDb.getInt("qctp_spcl") != 1) {
            dataRow.setString("is_sts_qc", "n");
          }
        }
      }
      // Runs after is_sts_qc is settled for this row.
      getQcLev(dataRow, lauType);

      //FQ检验单获取当前班别
      if (lauType == 4) {
        String moCode = DataRowUtils.getStringOrOldDef(dataRow, "mo_code", "");
        if (StringUtils.isNotEmpty(moCode)) {
          String sql = "select phase_code, pspl_fst_type, mo_code from bs_mo where org_code =:org_code and mo_code = :mo_code";
          DataRow selectParams = DataRowImpl.create();
          selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
          selectParams.setString("mo_code", moCode);
          DataRow moRow = masterDaoHelper.selectOne(sql, selectParams);
          // Type 3 means shift first and last piece, so the current shift must exist at server
          // time, otherwise the save fails.
          if (moRow.getInt("pspl_fst_type") == 3) {//班别首末件
            //获取当前时点的班别
            DataRow shiftParams = DataRowImpl.create();
            shiftParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            shiftParams.setString("mo_code", moCode);
            DataRow shiftRow = qcCommonService.getNowShift(shiftParams);
            if (null == shiftRow) {
              throw new BusinessException(
                      messageHelper.getAsFormat("qc.msg.0673",
                              DateTimeUtils.format(masterDaoHelper.getServerDateTime(),
                                      "yyyy-MM-dd HH:mm:ss")));
            }
            dataRow.setString("shift_code", shiftRow.getString("shift_code"));//班别代码
            dataRow.setString("shift_time", shiftRow.getString("shift_time"));//班别时间
          }

        }
      }
    }
    commonQcClVaildate(dataRow, lauType);
    checkQcClSubTable(dataRow, lauType);

    // The conclusion is recomputed only on update, for non-statistical rows whose inspection has
    // begun.
    if (isUpdate && !Objects.equals(DataRowUtils.getStringOrOld(dataRow, "is_sts_qc"), "y")
            && DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0) {
      int clRs = 1;
      boolean qcEnd = true;
      boolean startCheck = false;

      DataTable qcClPrjTable = dataRow.getObject("qc_cl_prj", DataTable.class);
      // Worked example: items 1,0,2 give cl_rs 2 and cl_stat 2; items 1,1 give cl_rs 1 and cl_stat
      // 3; items 0,0 give cl_rs 0 and cl_stat 1. Rows marked delete are ignored.
      for (DataRow prjRow : qcClPrjTable.getRows()) {
        if (prjRow.existsAndNotEmpty("_update_type_")
                && Objects.equals(prjRow.getString("_update_type_"), "delete")) {
          continue;
        }
        if (DataRowUtils.getIntOrOld(prjRow, "spl_item_rs") == 0) {//进行中
          qcEnd = false;
          continue;
        }
        if (DataRowUtils.getIntOrOld(prjRow, "spl_item_rs") == 2) {//不合格
          clRs = 2;
          startCheck = true;
          continue;
        }
        if (DataRowUtils.getIntOrOld(prjRow, "spl_item_rs") == 1) {//合格
          startCheck = true;
        }
      }

      // Status 1 with no user and date is the default; the blocks below raise it to 2 or 3.
      dataRow.setNull("cl_user", "cl_date");
      dataRow.setObject("cl_stat", 1);
      // One failed item fixes the conclusion at 2 even while other items are still open; a pass of
      // 1 is only set once every item has finished.
      if (clRs == 2 || qcEnd) {
        dataRow.setInt("cl_rs", clRs);
      } else {
        dataRow.setInt("cl_rs", 0);//未检验结束且无不合格项目时结论为0
      }

      if (qcEnd) {//检验结束
        dataRow.setString("cl_user", requestHelper.getUser().getUserCode());
        dataRow.setDate("cl_date", masterDaoHelper.getServerDateTime());
        dataRow.setInt("cl_stat", 3);
      }
      if (!qcEnd && startCheck) {//检验中
        dataRow.setInt("cl_stat", 2);
      }
      // Runs after the qcEnd block, so an empty or all-deleted project list (qcEnd true,
      // startCheck false) ends at cl_stat 1 with no user or date, not 3.
      if (!startCheck) {//未开始检验，重置检验结果
        dataRow.setNull("cl_user", "cl_date");
        dataRow.setObject("cl_stat", 1);
        dataRow.setInt("cl_rs", 0);
        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {
          DataTable dataTableLpn = dataRow.getObject("qc_cl_lpn", DataTable.class);
          for (DataRow lpnRow : dataTableLpn.getRows()) {
            // Deleted LPN rows keep their lpn_rs; every other row goes back to 0.
            boolean canEdit = lpnRow.notExistsOrIsEmpty("_update_type_") || lpnRow.existsAndNotEmpty(
                    "_update_type_") && !Objects.equals(lpnRow.getString("_update_type_"), "delete");
            if (canEdit) {
              lpnRow.setObject("lpn_rs", 0);
            }
          }
        }
      }
    }
  }

}
