/*
 * Maintains quality-check orders: a qc_cl header with project rows (qc_cl_prj), container rows
 * (qc_cl_lpn) and measured values (qc_cl_proc). checkQcCl fills and validates a header before it
 * is saved, taking exemption flags and inspection levels from qc_mtrl and qc_mtrl_lev and sample
 * sizes from the sampling-scheme services. submitRow, unSubmitRow and confirmRow then move the
 * order between cl_stat 0, 1 and 3 and set is_audit. splitLpn and splitScrapLpn carve quantity off
 * a container row into a new row and log it, and insertTrxQueue turns judged quantities into
 * bs_queue rows. importProcBaseCheck must run before importProcSplCountCheck, which reads the
 * tables it leaves in params.
 */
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
import java.util.Map;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.util.Optional;
import com.renvevex.ims.fa.core.dao.Params;
import java.util.ArrayList;
import java.util.Iterator;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Date;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * The helpers used here but not declared in this class (checkHelper, messageHelper,
 * masterDaoHelper, requestHelper, uuidHelper and grantHelper) come from BaseService. Every read
 * and write goes through masterDaoHelper, and every business-rule failure is raised as a
 * BusinessException built from a message key. Apart from the logger, the class keeps no state of
 * its own, so all data passes between methods in DataRow objects and database tables.
 */
public class QcClService extends BaseService {
  /**
   * Used only by importProcBaseCheck, to record the exception behind each import row that it marks
   * as failed.
   */
  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  /**
   * Prefix of the synthetic lpn values that splitLpn and splitScrapLpn give to rows split into a
   * package LPN. Those rows hold the real package code in ext_lpn, so any code that finds this
   * text inside lpn reads ext_lpn instead.
   */
  private static final String EXT_LPN_PREFIX = "QCEXT";
  @Autowired
  private BsService bsService;
  @Autowired
  private BsOrgPrmService bsOrgPrmService;
  /**
   * Used by get1916Result to judge a list of measured values against the k or f value that a 1916
   * scheme returns.
   */
  @Autowired
  private QcSplSchCommonService qcSplSchCommonService;
  /**
   * The private getAcre dispatches on spl_sch_type to one of three services: types 1 to 3 go to
   * the 105e service, 5 and 6 go to the 1916 service, and 4 goes to the C0 service.
   */
  @Autowired
  private QcSplSchMilStd105eService qcSplSchMilStd105eService;
  @Autowired
  private QcSplSchC0Service qcSplSchC0Service;
  @Autowired
  private QcSplSchMilStd1916Service qcSplSchMilStd1916Service;
  /**
   * Supplies the per-LPN MRB outcomes that insertTrxQueue sums when it is called with isMrb true.
   */
  @Autowired
  private QcMrbService qcMrbService;
  @Autowired
  private ColumnMapHelper columnMapHelper;
  /**
   * Creates a new work-order label when a lauType 12 split needs a new LPN and none was given.
   */
  @Autowired
  private MesMoLbCommonService mesMoLbCommonService;
  /**
   * Tells whether a code is a package LPN, validates automatically generated codes, and links a
   * package LPN into the LPN tree after a split.
   */
  @Autowired
  private BsLpnCommonService bsLpnCommonService;
  /**
   * Applies MSD handling to the source container's stock after a split when the order's material
   * has is_msd y.
   */
  @Autowired
  private WmsMsdManageService wmsMsdManageService;
  /**
   * Splits a work-order label for lauType 7 when no new LPN was given.
   */
  @Autowired
  private MesBatQcWpScanService mesBatQcWpScanService;
  /**
   * Customer extension points, called through checkHelper.checkCustomInterfaceCall during
   * confirmation and around both split operations.
   */
  @Autowired
  private QcServiceIntercept qcServiceIntercept;
  /**
   * Supplies the current shift for first-article orders in checkQcCl.
   */
  @Autowired
  private QcCommonService qcCommonService;
  /**
   * Rebuilds the import result after the two import checks have written their per-row errors.
   */
  @Autowired
  private ImportHelper importHelper;

  /**
   * Prepares a qc_cl header and its sub-tables for saving. updateType is the literal text insert,
   * update or delete, and delete returns at once. While cl_stat is 0 it derives tspl_ctrl, is_mrb,
   * is_qctrx, is_sts_qc and the inspection levels, and it generates cl_code for some new orders.
   * It makes sure a valid qc_mtrl row exists, then calls commonQcClVaildate and checkQcClSubTable.
   * When a judged, non-exempt order is updated, it also recomputes cl_stat and cl_rs from the
   * project results.
   */
  public void checkQcCl(DataRow dataRow, Integer lauType, String updateType) {
    // The three flags compare updateType against fixed text. Any other value behaves like a plain
    // update without the result recalculation at the end.
    boolean isUpdate = Objects.equals("update", updateType);
    boolean isInsert = Objects.equals("insert", updateType);
    boolean isDelete = Objects.equals("delete", updateType);
    if (isDelete) {//删除
      return;
    }
    // A confirmed order (is_audit y) can be saved again only when out_system_push is present;
    // otherwise message 0115 names the order.
    if (Objects.equals("y", DataRowUtils.getStringOrOldDef(dataRow, "is_audit", "n"))) {
      if (dataRow.notExistsOrIsEmpty("out_system_push")) {
        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115",
                DataRowUtils.getStringOrOld(dataRow, "cl_code")));
      }
    }

    // The time-based level reset runs while the order is still new. As a result, the getQcLev call
    // further down reads levels that have already been lowered if their period has run out.
    if (DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      qcMtrlLevReset(dataRow, lauType);
    }

    // A new order must carry a material and a sent quantity. commonQcClVaildate later replaces
    // sd_mqty with the LPN total when that total is above zero.
    if (isInsert) {
      checkHelper.checkDataRow(dataRow, "mtrl_code", 3L);
      checkHelper.checkDataRow(dataRow, "sd_mqty", 3L);
    }

    // The caller's lauType always overwrites any lau_type already in the row. confirmRow later
    // reads lau_type back from the saved header.
    dataRow.setInt("lau_type", lauType);
    // When mg_type is absent it is filled from bs_mtrl. It steers tspl_ctrl, the LPN conflict
    // checks, and how splits name the new rows.
    if (dataRow.notExistsOrIsEmpty("mg_type")) {
      DataRow params = DataRowImpl.create();
      params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
      params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
      DataRow drow = checkHelper.checkData("bs_mtrl", params, 9L);
      dataRow.setInt("mg_type", drow.getInt("mg_type"));
    }

    // A code is generated from the QC_CL_CODE numbering rule only for new orders that did not come
    // from a source transaction (sd_trx_code empty) and whose lauType is not 2, 3 or 12.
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

    // Applies only to lauTypes 1, 8 and 7. Because && binds tighter than ||, the test reads:
    // tspl_ctrl absent, or (tspl_ctrl present and equal to 2 and cl_stat 0). A stored value of 1
    // is therefore never recomputed here.
    if (Arrays.asList(1, 8, 7).contains(lauType)) {//IQC/OQC/FQC
      boolean canTspl = dataRow.notExistsOrIsEmpty("tspl_ctrl") || dataRow.existsAndNotEmpty("tspl_ctrl")
              && dataRow.getInt("tspl_ctrl") == 2 && DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0;
      if (canTspl) {
        // When the header has no _update_type_, getTsplCtrl looks the flag up from qc_mtrl and the
        // org parameter. Otherwise only mg_type 2 or 3 changes it, forcing it to 2.
        if (!dataRow.existsAndNotEmpty("_update_type_")) {
          getTsplCtrl(dataRow, lauType);
        } else {
          int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
          if (mgType == 3 || mgType == 2) {
            dataRow.setInt("tspl_ctrl", 2);
          }
        }
        // tspl_ctrl 1 requires tspl_type_code, either in the row or as old_tspl_type_code.
        // getTsplCtrl may just have copied it from qc_mtrl.
        if (DataRowUtils.getIntOrOld(dataRow, "tspl_ctrl") == 1
                && dataRow.notExistsOrIsEmpty("tspl_type_code")
                && dataRow.notExistsOrIsEmpty("old_tspl_type_code")) {
          throw new BusinessException(
                  messageHelper.getAsFormat("qc.msg.0218", DataRowUtils.getStringOrOld(dataRow,
                          "cl_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code")));
        }
      }
    }

    // While cl_stat is 0, is_mrb is recalculated on every save: y when org parameter bsp088 lists
    // this lauType, otherwise n. Once the order leaves state 0, the stored flag is left alone.
    boolean canMrb = DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0;
    if (canMrb) {
      String isMrb = "n";
      String isMrbPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp088", false);

      if (BsUtils.includeElement(isMrbPrm, lauType)) {
        isMrb = "y";
      }
      dataRow.setString("is_mrb", isMrb);
    }

    // is_qctrx is set only while it is absent and cl_stat is 0, taken from org parameter bsp150.
    // insertTrxQueue later returns early when it is n.
    if (dataRow.notExistsOrIsEmpty("is_qctrx") && DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      String isQctrx = "n";
      String isQctrxPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp150", false);
      if (BsUtils.includeElement(isQctrxPrm, lauType)) {
        isQctrx = "y";
      }
      dataRow.setString("is_qctrx", isQctrx);
    }

    // For lauTypes listed in bsp090, a missing qc_mtrl row is created with zero controls,
    // exemption n and is_valid y, so the lookup below finds a row. The same parameter later lets
    // such orders have no projects.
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

    // The qc_mtrl row must exist (0129) and be valid (0182). For lauTypes not in bsp090, nothing
    // here creates the row.
    DataRow params = DataRowImpl.create();
    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
    params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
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
    // Counts the project rows that are not being deleted. An order past cl_stat 0 with none left
    // is refused, unless bsp090 lists its lauType.
    DataTable prjTable = dataRow.getObject("qc_cl_prj", DataTable.class);
    List<DataRowImpl> prjList = prjTable.stream().filter(prjItem -> !prjItem.existsAndNotEmpty("_update_type_")
            || !Objects.equals(prjItem.getString("_update_type_"), "delete")).collect(Collectors.toList());
    boolean canEmpty = prjList.isEmpty() && DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0;
    if (canEmpty && !BsUtils.includeElement(needPrjPrm, lauType)) {
      // Picks the column label that names the inspection kind in message 0183. LauTypes without a
      // branch, such as 6, keep the us_iqc label.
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

    // Every save clears is_audit; commonQcClVaildate sets it back to y when an exempt order needs
    // no audit. Orders outside lauTypes 1, 8, 7 and 13 always get level 7 for 1916 and level 1 for
    // 105e.
    dataRow.setString("is_audit", "n");
    if (!Arrays.asList(1, 8, 7, 13).contains(lauType)) {
      dataRow.setInt("qc_lev1916", 7);
      dataRow.setInt("qc_lev105e", 1);
    }
    // Exemption, inspection levels and the shift are re-derived only while the order is new
    // (cl_stat 0). Later saves keep whatever the order already holds.
    if (DataRowUtils.getIntOrOld(dataRow, "cl_stat") == 0) {
      if (Arrays.asList(1, 8, 7, 12, 13).contains(lauType)) {//IQC,OQC,FQC,品质通检验单,PQC
        // is_sts_qc is looked up when the order was pushed from outside, or when neither is_sts_qc
        // nor old_is_sts_qc is present. Because && binds tighter than ||, these are the only two
        // cases. getIsStsQc keeps a value that is already y.
        if (dataRow.existsAndNotEmpty("out_system_push")
                || dataRow.notExistsOrIsEmpty("is_sts_qc") && dataRow.notExistsOrIsEmpty("old_is_sts_qc")) {
          getIsStsQc(dataRow, lauType);
        }
        // A quality-pass order (lauType 12) stays exempt only when its qc_qctp_type row has
        // qctp_spcl 1. The type row must exist for the lookup to succeed.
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
      // Sets qc_lev1916 and qc_lev105e to the defaults 7 and 1, then overrides them from the
      // supplier, customer or material level row. It throws when a targeted material has no usable
      // level row.
      getQcLev(dataRow, lauType);

      //FQ检验单获取当前班别
      if (lauType == 4) {
        // First-article orders (lauType 4) linked to a work order whose bs_mo.pspl_fst_type is 3
        // record the shift that is current at the server time. If no shift is found, the error
        // message shows that time.
        String moCode = DataRowUtils.getStringOrOldDef(dataRow, "mo_code", "");
        if (StringUtils.isNotEmpty(moCode)) {
          String sql = "select phase_code, pspl_fst_type, mo_code from bs_mo where org_code =:org_code and mo_code = :mo_code";
          DataRow selectParams = DataRowImpl.create();
          selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
          selectParams.setString("mo_code", moCode);
          DataRow moRow = masterDaoHelper.selectOne(sql, selectParams);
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
            // shift_code and shift_time are copied unchanged from qcCommonService.getNowShift.
            dataRow.setString("shift_code", shiftRow.getString("shift_code"));//班别代码
            dataRow.setString("shift_time", shiftRow.getString("shift_time"));//班别时间
          }

        }
      }
    }
    // The order of these two calls matters. commonQcClVaildate may replace sd_mqty with the LPN
    // total and set tspl_ctrl, and checkQcClSubTable then sizes the samples and accept/reject
    // numbers from that sd_mqty.
    commonQcClVaildate(dataRow, lauType);
    checkQcClSubTable(dataRow, lauType);

    // Recomputes the result of a submitted order that is being edited, unless it is exempt. Each
    // project row holds 0 (in progress), 1 (pass) or 2 (fail); rows marked for deletion are
    // skipped.
    if (isUpdate && !Objects.equals(DataRowUtils.getStringOrOld(dataRow, "is_sts_qc"), "y")
            && DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0) {
      // Trace: results 1, 2, 0 give cl_rs 2 and cl_stat 2. Results 1, 1 give cl_rs 1 and cl_stat
      // 3, with cl_user and cl_date stamped. Results 0, 0, or no project rows at all, end with
      // cl_stat 1 and cl_rs 0, and the LPN results are reset.
      int clRs = 1;
      boolean qcEnd = true;
      boolean startCheck = false;

      DataTable qcClPrjTable = dataRow.getObject("qc_cl_prj", DataTable.class);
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

      // The judging user and date are cleared first, so a partly judged order never keeps a stale
      // completion stamp.
      dataRow.setNull("cl_user", "cl_date");
      dataRow.setObject("cl_stat", 1);
      // One failing project fixes cl_rs at 2 even while other projects are still open. Otherwise
      // cl_rs stays 0 until every project is judged.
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
      // Nothing is judged yet, so the order drops back to cl_stat 1 and every non-deleted LPN
      // row's lpn_rs is reset to 0 in the request row.
      if (!startCheck) {//未开始检验，重置检验结果
        dataRow.setNull("cl_user", "cl_date");
        dataRow.setObject("cl_stat", 1);
        dataRow.setInt("cl_rs", 0);
        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {
          DataTable dataTableLpn = dataRow.getObject("qc_cl_lpn", DataTable.class);
          for (DataRow lpnRow : dataTableLpn.getRows()) {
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


    /**
     * 提交
     *
     * @param dataRow
     * @param lauType
     */
    public void submitRow(DataRow dataRow, Integer lauType) {
        // Submits a saved order; checkStat is given cl_stat 0 as the required state. Projects and
        // LPN rows are read from the database rather than the request, so only saved details
        // count.
        this.checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 0);
        String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);
        // 检验项目检验
        String sql = "select org_code,cl_code,seq,spl_prj_code,spl_sch_code,spl_lev,aql,spl_sqty," +
                "spl_ac,spl_re,spl_tool_code,val_src_type,spl_std,spl_count,qc_value,spl_ngqty," +
                "spl_item_rs,qc_deal_sol,rsp_user,kvalue1,kvalue2,fvalue,qc_kvalue,qc_fvalue," +
                "sub_mtrl_code from qc_cl_prj where org_code=:org_code and cl_code=:cl_code";
        // With no saved projects, submission is refused unless bsp090 lists the lauType. The label
        // chain only chooses the wording of message 0183.
        DataTable prjs = this.masterDaoHelper.select(sql, dataRow);
        if (prjs.isEmpty()) {
            if (!BsUtils.includeElement(needPrjPrm, lauType)) {
                String columnMsg = messageHelper.getColumn("us_iqc");
                if (lauType == 1) {
                    columnMsg = messageHelper.getColumn("us_iqc");
                } else if (lauType == 2) {
                    columnMsg = messageHelper.getColumn("us_ov");
                } else if (lauType == 3) {
                    columnMsg = messageHelper.getColumn("us_is");
                } else if (lauType == 8) {
                    columnMsg = messageHelper.getColumn("us_oqc");
                } else if (lauType == 7) {
                    columnMsg = messageHelper.getColumn("us_fqc");
                } else if (lauType == 4) {
                    columnMsg = messageHelper.getColumn("us_fq");
                } else if (lauType == 11) {
                    columnMsg = messageHelper.getColumn("us_out");
                } else if (lauType == 10) {
                    columnMsg = messageHelper.getColumn("us_rtqc");
                } else if (lauType == 12) {
                    columnMsg = messageHelper.getColumn("us_qctp");
                } else if (lauType == 13) {
                    columnMsg = messageHelper.getColumn("us_pqc");
                }
                //{orgCode}的物料{mtrlCode}没有配置检验项目,不能操作{lauType}!
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0183", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), columnMsg));
            }
        }
        // The composite check runs only when the first saved project carries a sub-material. That
        // is the case for projects that getPrjDataAndComplexMtrl drew from composite counterparts.
        boolean canSubMtrlCode = prjs.isNotEmpty() && (prjs.get(0).existsAndNotEmpty("sub_mtrl_code")
                || prjs.get(0).existsAndNotEmpty("old_sub_mtrl_code"));
        if (canSubMtrlCode) {
            // Finds the composite groups in which this material appears either as the composite
            // material or as the composite product.
            sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code " +
                    "and a.complex_mtrl_code = b.complex_mtrl_code  where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";
            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            mtrlParams.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
            DataTable mtrlTable = this.masterDaoHelper.select(sql, mtrlParams);
            // Groups the saved projects by sub_mtrl_code, so that each composite counterpart can
            // be checked for at least one project.
            Map<String, List<DataRowImpl>> prjMap = (Map) prjs.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));
            if (!BsUtils.includeElement(needPrjPrm, lauType)) {
                // For each composite row: when this material is the complex_mtrl_code, the row's
                // component mtrl_code must have projects. Otherwise this material is the composite
                // product, and the row's prod_code must have them. Example: material M made of A
                // and B needs projects with sub_mtrl_code A and with sub_mtrl_code B.
                mtrlTable.forEach(d -> {
                    String mtrlKey = "prod_code";
                    if (Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))) {
                        mtrlKey = "mtrl_code";
                    }
                    if (prjMap.get(d.getString(mtrlKey)) == null || prjMap.get(d.getString(mtrlKey)).size() <= 0) {
                        String columnMsg = messageHelper.getColumn("us_iqc");
                        if (lauType == 1) {
                            columnMsg = messageHelper.getColumn("us_iqc");
                        } else if (lauType == 2) {
                            columnMsg = messageHelper.getColumn("us_ov");
                        } else if (lauType == 3) {
                            columnMsg = messageHelper.getColumn("us_is");
                        } else if (lauType == 8) {
                            columnMsg = messageHelper.getColumn("us_oqc");
                        } else if (lauType == 7) {
                            columnMsg = messageHelper.getColumn("us_fqc");
                        } else if (lauType == 4) {
                            columnMsg = messageHelper.getColumn("us_fq");
                        } else if (lauType == 11) {
                            columnMsg = messageHelper.getColumn("us_out");
                        } else if (lauType == 10) {
                            columnMsg = messageHelper.getColumn("us_rtqc");
                        } else if (lauType == 12) {
                            columnMsg = messageHelper.getColumn("us_qctp");
                        } else if (lauType == 13) {
                            columnMsg = messageHelper.getColumn("us_pqc");
                        }
                        // LauTypes 7, 8, 4 and 13 report a missing component with message 0678;
                        // all others use 0168.
                        if (Arrays.asList(7, 8, 4, 13).contains(lauType)) {
                            //{orgCode}的料号{mtrlCode}子件{subMtrlCode}没有配置检验项目,不能操作{lauType}!
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                        }
                        //{orgCode}的物料{mtrlCode}子件{subMtrlCode}没有配置检验项目,不能操作{lauType}!
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                    }
                });
            }
        }

        DataTable lpns = new DataTable();
        // Only lauTypes 1, 4 and 6 entered by hand (no out_system_push) must have LPN rows. For
        // the others lpns stays empty, so the exempt branch below updates no LPN rows for them.
        if (dataRow.notExistsOrIsEmpty("out_system_push") && Arrays.asList(1, 4, 6).contains(lauType)) {
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code," +
                    "init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn " +
                    "where org_code=:org_code and cl_code=:cl_code";
            lpns = this.masterDaoHelper.select(sql, dataRow);
            if (lpns.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0080", dataRow.getString("cl_code")));
            }
        }

        //修改检验单
        DataRow updateParams = new DataRowImpl();
        // Sets cl_stat 1 and stamps the submitting user and server time. The old_ entries carry
        // the key and the values from the request, alongside the new values.
        updateParams.setObject("cl_stat", 1);
        updateParams.setObject("sd_user", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("sd_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
        updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
        updateParams.setObject("old_sd_user", dataRow.getObject("sd_user"));
        // An exempt order skips judging. It goes straight to cl_stat 3 with cl_rs 1, and every
        // saved project and every loaded LPN row is marked 1.
        if (Objects.equals(dataRow.getString("is_sts_qc"), "y")) {
            updateParams.setObject("cl_stat", 3);
            updateParams.setObject("cl_rs", 1);
            updateParams.setObject("old_cl_rs", dataRow.getObject("cl_rs"));
            //将检验单项目部分合 设置成OK
            if (prjs.isNotEmpty()) {
                prjs.forEach(prj -> {
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("spl_item_rs", 1);
                    updatePrjParams.setObject("old_seq", prj.getObject("seq"));
                    updatePrjParams.setObject("old_org_code", prj.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", prj.getObject("cl_code"));
                    updatePrjParams.setObject("old_spl_item_rs", prj.getObject("spl_item_rs"));
                    masterDaoHelper.updateTable("qc_cl_prj", updatePrjParams);
                });
            }

            //将容器检验单项目部分合 设置成OK
            lpns.forEach(lpn -> {
                DataRow updateLpnParams = new DataRowImpl();
                updateLpnParams.setObject("lpn_rs", 1);
                updateLpnParams.setObject("old_seq", lpn.getObject("seq"));
                updateLpnParams.setObject("old_org_code", lpn.getObject("org_code"));
                updateLpnParams.setObject("old_cl_code", lpn.getObject("cl_code"));
                updateLpnParams.setObject("old_lpn_rs", lpn.getObject("lpn_rs"));
                masterDaoHelper.updateTable("qc_cl_lpn", updateLpnParams);
            });
        }

        // Writes the header change, then logs the change set under the localized label of the
        // submit button.
        this.masterDaoHelper.updateTable("qc_cl", updateParams);
        this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 反提交
     *
     * @param params
     * @param dataRow
     */
    public void unSubmitRow(DataRow params, DataRow dataRow) {
        // Reverses a submission. The stored order must be in cl_stat 1, must not come from a
        // source transaction, must still have tspl_stat 0, and must have LPN rows. It resets
        // cl_stat and cl_rs to 0, clears the judging stamp, logs the change, and records the
        // reason in bs_unapply_log.
        DataRow dataRowDb = this.checkHelper.checkData("qc_cl", dataRow, 1L);
        this.checkHelper.checkStat(dataRowDb, "cl_code", "cl_stat", new int[]{1});
        // sd_trx_code is read from the request row, not from the stored row loaded above.
        if (dataRow.existsAndNotEmpty("sd_trx_code")) {
            throw new BusinessException(this.messageHelper.get("qc.msg.0126"));
        }
        String reason = params.getString("reason");
        // The same lookup is repeated so that tspl_stat can be checked on the stored row.
        DataRow clRow = this.checkHelper.checkData("qc_cl", dataRow, 1L);

        this.checkHelper.checkStat(clRow, "cl_code", "tspl_stat", 0);
        // An order without LPN rows cannot be reverted; like submitRow, it reports message 0080.
        String sql = "select 1 from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        if (!this.masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0080", dataRow.getString("cl_code")));
        }

        // The old_ values come from the request row, not from the stored row loaded above.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("cl_stat", 0);
        updateParams.setObject("cl_rs", 0);
        updateParams.setObject("unsd_user", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("unsd_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setNull("cl_user", "cl_date");
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
        updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
        updateParams.setObject("old_cl_rs", dataRow.getObject("cl_rs"));
        updateParams.setObject("old_unsd_user", dataRow.getObject("unsd_user"));
        updateParams.setObject("old_cl_user", dataRow.getObject("cl_user"));
        this.masterDaoHelper.updateTable("qc_cl", updateParams);
        this.insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));

        // 记录BS_UNAPPLY_LOG
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the unapplylog_inc sequence, and the entry links to the order
        // through its global_id. The reason is taken from params exactly as given.
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

    }

    /**
     * 确认功能(单行)
     *
     * @param dataRow
     */
    public void confirmRow(DataRow dataRow) {
        // 根据网页传过来的参数获取QC_CL字段bean
        DataRow dataRowDb = checkHelper.checkData("qc_cl", dataRow, 1L);

        // 检查当前的单据状态
        checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 3);

        // 已确认且外部系统推送标记为空时不允许再次确认
        if (Objects.equals("y", dataRow.getString("is_audit"))
            && dataRow.notExistsOrIsEmpty("out_system_push")) {
            // The order is already confirmed and was not pushed from outside, so a second
            // confirmation is refused. The method requires cl_stat 3 on the request row and reads
            // lau_type from the stored row.
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", dataRow.getString("cl_code")));
        }

        // 获取lau_type
        int lauType = dataRowDb.getInt("lau_type");

        // 获取QC_CL_PRJ信息table
        String sql = "select " +
                "qc_cl_prj.org_code," +
                "qc_cl_prj.cl_code," +
                "qc_cl_prj.seq," +
                "qc_cl_prj.spl_prj_code," +
                "qc_cl_prj.spl_sch_code," +
                "qc_cl_prj.spl_lev," +
                "qc_cl_prj.aql," +
                "qc_cl_prj.spl_sqty," +
                "qc_cl_prj.spl_ac," +
                "qc_cl_prj.spl_re," +
                "qc_cl_prj.spl_tool_code," +
                "qc_cl_prj.val_src_type," +
                "qc_cl_prj.spl_std," +
                "qc_cl_prj.spl_count," +
                "qc_cl_prj.qc_value," +
                "qc_cl_prj.spl_ngqty," +
                "qc_cl_prj.spl_item_rs," +
                "qc_cl_prj.sub_mtrl_code, " +
                "qc_spl_sch.spl_sch_type \n" +
                "from qc_cl_prj \n" +
                "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n" +
                "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
        // Project rows are inner-joined to qc_spl_sch, so a project whose scheme row is missing is
        // invisible to every check below. The same list is reused for the open-project check and
        // for the exemption update, and it is handed back on the request row.
        DataTable prjs = masterDaoHelper.select(sql, dataRow);

        // is_sts_qc为n时校验检验项目及替代物料的检验方案
        if (Objects.equals("n", dataRow.getString("is_sts_qc"))) {
            // 参数bsp090中的作业不用判断检验项目
            String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);
            // 检验项目为空时，不在参数中的作业必须维护质检方案
            if (prjs.isEmpty() && !BsUtils.includeElement(needPrjPrm,lauType)) {
                // A non-exempt order must have projects unless bsp090 lists its lauType.
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0655", dataRow.getString("mtrl_code")));
            }
            // Same composite check as in submitRow: every component of the composite group must
            // have at least one saved project.
            boolean canSubMtrlCode = prjs.isNotEmpty() && (prjs.get(0).existsAndNotEmpty("sub_mtrl_code") || prjs.get(0).existsAndNotEmpty("old_sub_mtrl_code"));
            if(canSubMtrlCode) {
                // 获取当前物料父物料或子物料SQL
                sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a " +
                        "inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code  " +
                        "where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("org_code",DataRowUtils.getStringOrOld(dataRow, "org_code"));
                mtrlParams.setString("mtrl_code",DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
                DataTable mtrlTable = masterDaoHelper.select(sql,mtrlParams);
                Map<String, List<DataRowImpl>> prjMap = (Map) prjs.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));
                // 不需要判断检验项目的作业不需要控制替代料问题
                if (!BsUtils.includeElement(needPrjPrm,lauType)) {
                    // 逐个父物料/子物料执行判断
                    mtrlTable.forEach(d ->{
                        // mtrlKey picks which side of the composite row is this material's
                        // counterpart. A counterpart that has projects returns early from the
                        // lambda and is skipped.
                        String mtrlKey = "prod_code";
                        if (Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))) {
                            mtrlKey = "mtrl_code";
                        }
                        // 判断是否有检验方案，没有的提示错误
                        if (prjMap.get(d.getString(mtrlKey)) != null && prjMap.get(d.getString(mtrlKey)).size() > 0) {
                            return;
                        }
                        String columnMsg = messageHelper.getColumn("us_iqc");
                        if (lauType == 1) {
                            columnMsg = messageHelper.getColumn("us_iqc");
                        } else if (lauType == 2) {
                            columnMsg = messageHelper.getColumn("us_ov");
                        } else if (lauType == 3) {
                            columnMsg = messageHelper.getColumn("us_is");
                        } else if (lauType == 8) {
                            columnMsg = messageHelper.getColumn("us_oqc");
                        } else if (lauType == 7) {
                            columnMsg = messageHelper.getColumn("us_fqc");
                        } else if (lauType == 4) {
                            columnMsg = messageHelper.getColumn("us_fq");
                        } else if(lauType == 11) {
                            columnMsg = messageHelper.getColumn("us_out");
                        } else if(lauType == 10) {
                            columnMsg = messageHelper.getColumn("us_rtqc");
                        } else if (lauType == 12) {
                            columnMsg = messageHelper.getColumn("us_qctp");
                        } else if (lauType == 13) {
                            columnMsg = messageHelper.getColumn("us_pqc");
                        }
                        // Messages are chosen as in submitRow: 0678 for lauTypes 7, 8, 4 and 13,
                        // otherwise 0168.
                        if(Arrays.asList(7, 8, 4,13).contains(lauType)) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"),
                                    d.getString(mtrlKey), columnMsg));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168", DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"),
                                d.getString(mtrlKey), columnMsg));
                    });
                }
            }
        }

        // 非包装LPN的lpn_qty与scrap_qty不能同时大于0
        if (lauType == 2 || lauType == 3) {
            // For lauTypes 2 and 3, a row that is not a package LPN may not hold both a good
            // quantity and a scrap quantity. Synthetic QCEXT rows are judged by their ext_lpn, and
            // a row with no code at all counts as not a package.
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            lpns.forEach(d ->{
                String lpn = d.getString("lpn");
                if (lpn.contains("QCEXT")) {
                   lpn = d.getString("ext_lpn");
                }
                if((StringUtils.isEmpty(lpn) || !bsLpnCommonService.isPackLpn(lpn))
                        && NumberUtils.greater(d.getNumeric("lpn_qty"), BigDecimal.ZERO)
                        && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)
                 ) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0630", d.getString("lpn"), NumberUtils.toStr(d.getNumeric("scrap_qty"))));
                    }
            });
        }


        // 同一ext_lpn下已有合格LPN时，不允许存在报损的LPN
        if (lauType == 13) {
            // For lauType 13, real LPN rows (not QCEXT) are grouped by ext_lpn, and rows without
            // one are ignored. In a group with a passing row that has quantity, any row that
            // failed, or that has zero quantity but some scrap, blocks confirmation. && binds
            // tighter than ||.
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql, dataRow);
            List<DataRowImpl> lpnsList = lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains("QCEXT")).collect(Collectors.toList());
            Map<String, List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn", "")));
            lpnMap.forEach((k,v) ->{
                if (StringUtils.isEmpty(k)) {
                    return;
                }
                Optional<DataRowImpl> firstLpn = v.stream().filter(x -> x.getInt("lpn_rs") == 1 && NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO)).findFirst();
                if (firstLpn.isPresent()) {
                    v.forEach(d ->{
                        if (d.getInt("lpn_rs") == 2 || NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)
                         && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0695",
                                    d.getString("ext_lpn")));
                        }
                    });
                }
            });
        }

        // 存在未判定的检验项目时不允许确认
        if(Objects.equals(dataRow.getString("is_sts_qc"),"n")) {
            // A non-exempt order cannot be confirmed while any project still has spl_item_rs 0;
            // the message names the first such project.
            Optional<DataRowImpl> findFirst = prjs.stream().filter(x ->x.getInt("spl_item_rs") == 0).findFirst();
            if (findFirst.isPresent()) {
                DataRow findRow = findFirst.get();
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0701", dataRow.getString("cl_code"),
                        findRow.getString("spl_prj_code"), columnMapHelper.getColumnValueName("cl_rs", findRow.getInt("spl_item_rs"))));
            }
        }

        // 钩子方法，自定义扩展，用于QC确认时，客户自定义扩展检验
        checkHelper.checkCustomInterfaceCall(()->qcServiceIntercept.qcCheckForClAuditApi(dataRowDb));
        // After the extension hook has checked the stored order, the project list is left on the
        // caller's row under prjs.
        dataRow.setObject("prjs", prjs);
        // 验证通过后更新检验项目及LPN的判定结果
        if (Objects.equals(dataRow.getString("is_sts_qc"), "y")) {
            // 确认时更新QC_CL_PRJ字段“spl_item_rs”为合格：值“0”->“1”(存在)
            if(prjs.isNotEmpty()) {
                // Exempt order: open projects (0) become 1 one at a time; projects already judged
                // keep their result.
                prjs.forEach(prj ->{
                    if (prj.getInt("spl_item_rs") == 0) {
                        DataRow updatePrjParams = new DataRowImpl();
                        updatePrjParams.setObject("spl_item_rs",1);
                        updatePrjParams.setObject("old_seq",prj.getObject("seq"));
                        updatePrjParams.setObject("old_org_code",prj.getObject("org_code"));
                        updatePrjParams.setObject("old_cl_code",prj.getObject("cl_code"));
                        updatePrjParams.setObject("old_spl_item_rs",prj.getObject("spl_item_rs"));
                        masterDaoHelper.updateTable("qc_cl_prj", updatePrjParams);
                    }
                });
            }

            // 更新QC_CL_LPN字段“lpn_rs”为合格：值“0”->“1”(存在)
            DataTable updateTable = new DataTable();
            // LPN rows still at 0 become 1 and are written in a single batch update. Rows already
            // judged keep their result.
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);
            lpns.forEach(lpn ->{
                if (lpn.getInt("lpn_rs") == 0) {
                    DataRow updateLpnParams = new DataRowImpl();
                    updateLpnParams.setObject("lpn_rs",1);
                    updateLpnParams.setObject("old_seq",lpn.getObject("seq"));
                    updateLpnParams.setObject("old_org_code",lpn.getObject("org_code"));
                    updateLpnParams.setObject("old_cl_code",lpn.getObject("cl_code"));
                    updateLpnParams.setObject("old_lpn_rs",lpn.getObject("lpn_rs"));
                    updateTable.add((DataRowImpl) updateLpnParams);
                }
            });
            if(updateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", updateTable.getRows());
            }
        } else {
            DataTable updateTable = new DataTable();
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);

            // Non-exempt order: open LPN rows take the cl_rs from the request, so a failed order
            // marks them 2. With cl_rs 0, nothing is changed.
            if (dataRow.getInt("cl_rs") != 0) {
                lpns.forEach(lpn ->{
                    if (lpn.getInt("lpn_rs") == 0) {
                        DataRow updateLpnParams = new DataRowImpl();
                        updateLpnParams.setObject("lpn_rs",dataRow.getInt("cl_rs"));
                        updateLpnParams.setObject("old_seq",lpn.getObject("seq"));
                        updateLpnParams.setObject("old_org_code",lpn.getObject("org_code"));
                        updateLpnParams.setObject("old_cl_code",lpn.getObject("cl_code"));
                        updateLpnParams.setObject("old_lpn_rs",lpn.getObject("lpn_rs"));
                        updateTable.add((DataRowImpl) updateLpnParams);
                    }
                });
            }
            if(updateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", updateTable.getRows());
            }
        }

        // 同一ext_lpn下已有合格LPN时，清空报损LPN的ext_lpn
        if(lauType != 7 && lauType != 13) {
            // For every lauType except 7 and 13, rows that failed or hold only scrap lose their
            // ext_lpn when another real row under the same ext_lpn passed with quantity. For
            // lauType 13, the same condition blocks confirmation earlier.
            sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataTable lpns = masterDaoHelper.select(sql,dataRow);
            List<DataRowImpl> lpnsList = lpns.stream().filter(row -> row.existsAndNotEmpty("lpn") && !row.getString("lpn").contains("QCEXT")).collect(Collectors.toList());
            Map<String,List<DataRowImpl>> lpnMap = lpnsList.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "ext_lpn" , "")));
            lpnMap.forEach((k,v) ->{
                if (StringUtils.isEmpty(k)) {
                    return;
                }
                Optional<DataRowImpl> firstLpn = v.stream().filter(x ->x.getInt("lpn_rs") == 1 && NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO)).findFirst();
                if (firstLpn.isPresent()) {
                    v.forEach(d -> {
                        if (d.getInt("lpn_rs") == 2 ||
                                NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO) && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                            DataRow updateLpnParams = new DataRowImpl();
                            updateLpnParams.setObject("old_seq" , d.getObject("seq"));
                            updateLpnParams.setObject("old_org_code" , d.getObject("org_code"));
                            updateLpnParams.setObject("old_cl_code" , d.getObject("cl_code"));
                            updateLpnParams.setObject("old_ext_lpn" , d.getObject("ext_lpn"));
                            updateLpnParams.setNull("ext_lpn");
                            masterDaoHelper.updateTable("qc_cl_lpn" , updateLpnParams);
                        }
                    });
                }
            });
        }


        // 传递QC_CL的LPN进BS LOT LOG
        if(!Arrays.asList(3,2).contains(lauType)
                && !(Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2)  ) { // 不良品库房使用 不需要上报BS
            // Writes the document log and the per-LPN business logs from the stored order row read
            // at the start. LauTypes 2 and 3, and MRB orders that failed, are skipped. The LPN
            // rows it reads already carry the results written above.
            qcsClLpnCreatedBsLogByAudit(dataRowDb,lauType);
        }

        // 确认成功后更改qc_cl字段为“是否确认：y”，确认人，确认日期
        DataRow updateParams = new DataRowImpl();
        // Marks the order confirmed with the current user and server time. The old_ entries carry
        // the values from the request.
        updateParams.setObject("is_audit","y");
        updateParams.setObject("audit_user",requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date",masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code",dataRow.getObject("org_code"));
        updateParams.setObject("old_cl_code",dataRow.getObject("cl_code"));
        updateParams.setObject("old_cl_stat",dataRow.getObject("cl_stat"));
        updateParams.setObject("old_is_audit",dataRow.getObject("is_audit"));
        updateParams.setObject("old_audit_user",dataRow.getObject("audit_user"));
        masterDaoHelper.updateTable("qc_cl",updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     *  查询检验项目
     *
     * @param dataRow
     * @param lauType
     * @return
     */
    public DataTable getPrjData(DataRow dataRow, Integer lauType) {
        // Returns only the project list from getPrjDataAndComplexMtrl. The composite fallback and
        // the check_mtrl_prj error still behave as they do there.
        DataRow dataRowResult = getPrjDataAndComplexMtrl(dataRow, lauType);
        return dataRowResult.getObject("prjs", DataTable.class);
    }

	/**
	 * Copies a material's inspection projects (qc_mtrl_prj) into the projects of the listed
	 * orders. Material rows from the chosen value sources replace unjudged order rows of the same
	 * project, and new projects are appended. When 3 is among the sources, unjudged order rows
	 * with no material counterpart are deleted. Deletes and inserts are collected across all
	 * orders and written together at the end, and getAcre recalculates sample sizes, accept/reject
	 * numbers and k/f values per order.
	 */
	public void syncQcClPrjs(DataRow params) {
		// 检测参数，若参数异常，则抛出异常
		checkHelper.checkParams(params, new String[] { "org_code", "mtrl_code", "val_src_type", "cl_codes" }, 3L);
		String orgCode = params.getString("org_code");
		String mtrlCode = params.getString("mtrl_code");
		String sql = "select qc_mtrl_prj.org_code,qc_mtrl_prj.mtrl_code,qc_mtrl_prj.seq,qc_mtrl_prj.spl_prj_code,qc_mtrl_prj.spl_sch_code,qc_mtrl_prj.spl_lev,qc_mtrl_prj.aql,qc_mtrl_prj.fix_spl_sqty,qc_mtrl_prj.spl_ac,qc_mtrl_prj.spl_re,qc_mtrl_prj.spl_tool_code,qc_mtrl_prj.val_src_type,qc_mtrl_prj.spl_std,qc_mtrl_prj.spl_count,qc_mtrl_prj.wp_code,qc_mtrl_prj.us_iqc,qc_mtrl_prj.us_pqc,qc_mtrl_prj.us_ov,qc_mtrl_prj.us_is,qc_mtrl_prj.us_fq,qc_mtrl_prj.us_lq,qc_mtrl_prj.us_ol,qc_mtrl_prj.us_fqc,qc_mtrl_prj.us_oqc,qc_mtrl_prj.us_ldqc,qc_mtrl_prj.us_rtqc,qc_mtrl_prj.us_out,qc_mtrl_prj.us_ol_range,qc_mtrl_prj.sku_code,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name from qc_mtrl_prj inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y' and qc_mtrl_prj.val_src_type in (:type_list) ";
		// val_src_type is text such as 1,2,3. Containing 1 or 2 adds that source to the query
		// filter, while 3 only enables the clearing step below. Example: 1,3 selects source-1 rows
		// and clears stale projects.
		List<Integer> typeList = new ArrayList<>(16);
		if (params.getString("val_src_type").contains("1")) {
			typeList.add(1);
		}
		if (params.getString("val_src_type").contains("2")) {
			typeList.add(2);
		}
		params.setObject("type_list", typeList);
		DataTable prjs = this.masterDaoHelper.select(sql, params);

		DataTable clCodes = params.getObject("cl_codes", DataTable.class);
		// 根据品检类别设置主品检方案的使用情况
		for (DataRow d : prjs.getRows()) {
			// Builds the comma list of lauTypes a material project applies to, from its us_ flags,
			// for BsUtils.includeElement. Example: us_iqc and us_fqc set to y give 1,7,. A project
			// with no flag set gets 1000, which matches none of the lauTypes this class handles.
			String lauStr = "";
			if (Objects.equals("y", d.getString("us_iqc"))) {
				lauStr += "1,";
			}
			if (Objects.equals("y", d.getString("us_ov"))) {
				lauStr += "2,";
			}
			if (Objects.equals("y", d.getString("us_is"))) {
				lauStr += "3,";
			}
			if (Objects.equals("y", d.getString("us_ol"))) {
				lauStr += "6,";
			}
			if (Objects.equals("y", d.getString("us_oqc"))) {
				lauStr += "8,";
			}
			if (Objects.equals("y", d.getString("us_fqc"))) {
				lauStr += "7,";
			}
			if (Objects.equals("y", d.getString("us_fq"))) {
				lauStr += "4,";
			}
			if (Objects.equals("y", d.getString("us_out"))) {
				lauStr += "11,";
			}
			if (Objects.equals("y", d.getString("us_rtqc"))) {
				lauStr += "10,";
			}
			if (Objects.equals("y", d.getString("us_pqc"))) {
				lauStr += "13,";
			}
			if (StringUtils.isEmpty(lauStr)) {
				lauStr += "1000,";
			}
			d.setString("lau_str", lauStr);
		}
		// Collected across all orders. Deletes run before inserts because a replacement row reuses
		// the seq of the row it replaces.
		DataTable deleteTable = new DataTable();
		DataTable insertTable = new DataTable();
		DataTable clearTable = new DataTable();
		// 品检类别设置复制逻辑
		// 更新品检类别对应属性配置
		for (DataRow d : clCodes.getRows()) {
			// 根据品检类别编码获取品检类别数据
			DataRow clParams = DataRowImpl.create();
			clParams.setString("org_code", orgCode);
			clParams.setString("cl_code", d.getString("cl_code"));
			// Every listed order must exist in qc_cl.
			DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
			DataTable clPrjs = new DataTable();
			boolean isSubMtrl = false;

			// When the synced material is a component of the order's composite material, only the
			// order projects recorded under that sub-material are compared, and new rows are
			// stamped with sub_mtrl_code.
			sql = "select mtrl_code,prod_code from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code =:complex_mtrl_code and mtrl_code = :mtrl_code";
			DataRow selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("complex_mtrl_code", clRow.getString("mtrl_code"));
			selectParams.setString("mtrl_code", mtrlCode);
			DataTable mtrlTable = this.masterDaoHelper.select(sql, selectParams);
			selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("cl_code", clRow.getString("cl_code"));
			selectParams.setObject("type_list", typeList);

			if (mtrlTable.isNotEmpty()) {
				isSubMtrl = true;
				// 料号为品检类别复合料号的子料号时，只查询该副料号的品检属性
				sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac,qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj.qc_deal_sol,qc_cl_prj.rsp_user,qc_cl_prj.kvalue1,qc_cl_prj.kvalue2,qc_cl_prj.fvalue,qc_cl_prj.qc_kvalue,qc_cl_prj.qc_fvalue,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \n"
						+ "from qc_cl_prj \n" + "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n"
						+ "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.sub_mtrl_code =:mtrl_code and qc_cl_prj.val_src_type in (:type_list) ";
				selectParams.setString("mtrl_code", mtrlCode);
				clPrjs = this.masterDaoHelper.select(sql, selectParams);
			} else {
				// 根据品检类别编码和品检属性的来源查询品检类别品检属性表
				sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac,qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj.qc_deal_sol,qc_cl_prj.rsp_user,qc_cl_prj.kvalue1,qc_cl_prj.kvalue2,qc_cl_prj.fvalue,qc_cl_prj.qc_kvalue,qc_cl_prj.qc_fvalue,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \n"
						+ "from qc_cl_prj \n" + "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n"
						+ "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.val_src_type in (:type_list) ";
				clPrjs = this.masterDaoHelper.select(sql, selectParams);
			}
			DataTable clMtrlPrjs = new DataTable();
			// Keeps the material projects that apply to this order's lau_type. If the order has a
			// SKU, a project with a SKU is taken only when the SKUs match, while a project without
			// a SKU is always taken. Each kept row is copied so the shared list stays unchanged
			// between orders.
			for (DataRow prjRow : prjs.getRows()) {
				// 将料号品检属性中适用于该品检类别的数据复制到一临时表中
				if (BsUtils.includeElement(prjRow.getString("lau_str"), clRow.getInt("lau_type"))) {
					// 品检类别和料号品检属性都有SKU时，只同步SKU相同的数据
					if (clRow.existsAndNotEmpty("sku_code")) {
						if (prjRow.existsAndNotEmpty("sku_code")) {
							if (Objects.equals(clRow.getString("sku_code"), prjRow.getString("sku_code"))) {
								DataRow clMtrlPrj = DataRowImpl.create();
								clMtrlPrj.addAll(prjRow);
								clMtrlPrjs.add((DataRowImpl) clMtrlPrj);
							}
							continue;
						}
					}
					DataRow clMtrlPrj = DataRowImpl.create();
					clMtrlPrj.addAll(prjRow);
					clMtrlPrjs.add((DataRowImpl) clMtrlPrj);
				}
			}

			// 对比品检类别现有的品检属性与料号品检属性
			DataTable clInsertTable = new DataTable();
			// Matches each existing order project to material projects by spl_prj_code. A match is
			// replaced (old row deleted, material version inserted with the old seq) only when the
			// order row is unjudged and has no qc_value. Matched material rows are removed either
			// way, so a judged project is neither replaced nor duplicated.
			for (DataRow clPrjRow : clPrjs.getRows()) {
				boolean clearFlag = true;
				for (Iterator<DataRowImpl> iterator = clMtrlPrjs.iterator(); iterator.hasNext();) {
					DataRowImpl clMtrlPrjRow = iterator.next();
					if (Objects.equals(clMtrlPrjRow.getString("spl_prj_code"), clPrjRow.getString("spl_prj_code"))) {
						clearFlag = false;
						// 只有品检结果为0且无品检值的明细才被替换
						if (clPrjRow.getInt("spl_item_rs") == 0 && StringUtils.isEmpty(clPrjRow.getString("qc_value"))) {
							// delete 将品检类别中满足条件的明细删除
							DataRow deleteRow = new DataRowImpl();
							deleteRow.setObject("old_org_code", orgCode);
							deleteRow.setObject("old_cl_code", clRow.getObject("cl_code"));
							deleteRow.setObject("old_seq", clPrjRow.getObject("seq"));
							deleteTable.add((DataRowImpl) deleteRow);
							// 将品检类别中满足条件的明细复制到insert,后在统一新增
							clMtrlPrjRow.setLong("seq", clPrjRow.getLong("seq"));
							clInsertTable.add(clMtrlPrjRow);
						}
						iterator.remove();
					}
				}
				// 料号品检属性中已没有的明细，在来源包含3时清除
				if (params.getString("val_src_type").contains("3") && clearFlag && clPrjRow.getInt("spl_item_rs") == 0 && StringUtils.isEmpty(clPrjRow.getString("qc_value"))) {
					DataRow clearRow = new DataRowImpl();
					clearRow.setObject("old_org_code", orgCode);
					clearRow.setObject("old_cl_code", clRow.getObject("cl_code"));
					clearRow.setObject("old_seq", clPrjRow.getObject("seq"));
					clearTable.add((DataRowImpl) clearRow);
				}
			}

			// 计算品检属性中的最大值序号
			long seq = 0;
			// Appended rows continue numbering after the order's current highest seq. Example:
			// with a highest seq of 4, two new projects get 5 and 6.
			sql = "select max(seq) as count from qc_cl_prj where org_code=:org_code and cl_code=:cl_code ";
			selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("cl_code", clRow.getString("cl_code"));
			DataRow countRow = this.masterDaoHelper.selectOne(sql, selectParams);
			if (null != countRow) {
				seq = countRow.getLong("count");
			}
			// 将品检类别品检属性中, 品检属性来源是料号的品检属性明细加入临时表
			for (DataRow clMtrlPrjRow : clMtrlPrjs.getRows()) {
				clMtrlPrjRow.setLong("seq", ++seq);
				clInsertTable.add((DataRowImpl) clMtrlPrjRow);
			}

			for (DataRow clInsertPrjRow : clInsertTable.getRows()) {
				// Initial sample size is the fixed size for scheme type 0 and 1 otherwise. It is
				// overwritten below once getAcre has run.
				if (clInsertPrjRow.getInt("spl_sch_type") == 0 && clInsertPrjRow.existsAndNotEmpty("fix_spl_sqty")) {
					clInsertPrjRow.setNumeric("spl_sqty", clInsertPrjRow.getNumeric("fix_spl_sqty"));
				} else {
					clInsertPrjRow.setNumeric("spl_sqty", BigDecimal.ONE);
				}
				clInsertPrjRow.setString("cl_code", clRow.getString("cl_code"));
				clInsertPrjRow.setInt("spl_item_rs", 0);

				// 获取品检方案相关数据
				DataRow qcSplSchParam = DataRowImpl.create();
				qcSplSchParam.setObject("org_code", clInsertPrjRow.getObject("org_code"));
				qcSplSchParam.setObject("spl_sch_code", clInsertPrjRow.getObject("spl_sch_code"));
				DataRow qcSplSchRow = checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1L);
				// 根据设置的sch判定类型,sqty来计算料号品检属性中ac,re
				Params acReParams = Params.create();

				acReParams.setObject("org_code", clInsertPrjRow.getObject("org_code"));
				acReParams.setObject("mtrl_code", mtrlCode);
				acReParams.setObject("spl_prj_code", clInsertPrjRow.getObject("spl_prj_code"));
				acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
				// 取值方案类型
				acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
				acReParams.setObject("sd_mqty", clRow.getObject("sd_mqty"));
				acReParams.setObject("spl_lev", clInsertPrjRow.getObject("spl_lev"));
				acReParams.setObject("aql", clInsertPrjRow.getObject("aql"));
				acReParams.setObject("qc_lev105e", clRow.getObject("qc_lev105e"));
				acReParams.setObject("qc_lev1916", clRow.getObject("qc_lev1916"));

				// 根据参数，获取品检水准等相关数据
				// 获取品检属性策略的品检方案
				DataRow acReResult = getAcre(acReParams, clRow.getInt("lau_type"));
				// Accept/reject numbers come from the scheme service when it returned them. For
				// type 0, an existing reject number above the order quantity falls back to 0/1.
				// Other scheme types without a result get 0/1.
				if (acReResult.existsAndNotEmpty("spl_re")) {
					// 设置接收数,判退数
					clInsertPrjRow.setObject("spl_ac", acReResult.getObject("spl_ac"));
					clInsertPrjRow.setObject("spl_re", acReResult.getObject("spl_re"));
				} else if (clInsertPrjRow.getInt("spl_sch_type") == 0) {
					if (clInsertPrjRow.existsAndNotEmpty("spl_ac")) {
						if (NumberUtils.greater(new BigDecimal(clInsertPrjRow.getInt("spl_re")), clRow.getNumeric("sd_mqty"))) {
							clInsertPrjRow.setInt("spl_ac", 0);
							clInsertPrjRow.setInt("spl_re", 1);
						}
					}
				} else {
					// 其他类型的方案默认接收数为0,判退数为1
					clInsertPrjRow.setObject("spl_ac", 0);
					clInsertPrjRow.setObject("spl_re", 1);
				}
				// 设置抽样数量,方案类型为0的按单计件时重新计算抽样数
				// 计件时根据料号所对应的品检类别数来更新
				clInsertPrjRow.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
				if (clInsertPrjRow.getInt("spl_sch_type") == 0) {
					if (clInsertPrjRow.existsAndNotEmpty("fix_spl_sqty")) {
						if (NumberUtils.greater(clInsertPrjRow.getNumeric("fix_spl_sqty"), clRow.getNumeric("sd_mqty"))) {
							clInsertPrjRow.setNumeric("spl_sqty", clRow.getNumeric("sd_mqty"));
						} else {
							clInsertPrjRow.setNumeric("spl_sqty", clInsertPrjRow.getNumeric("fix_spl_sqty"));
						}
					}
				}
				// k and f values are copied only when getAcre produced them, which happens for
				// spl_lev 31, 32 or 33.
				if (acReResult.existsAndNotEmpty("qc_kvalue")) {
					clInsertPrjRow.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
				}
				if (acReResult.existsAndNotEmpty("qc_fvalue")) {
					clInsertPrjRow.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
				}
				// 料号为复合料号的子料号时记录副料号

				if (isSubMtrl) {
					clInsertPrjRow.setObject("sub_mtrl_code", mtrlCode);
				}
				insertTable.add((DataRowImpl) clInsertPrjRow);
			}
		}
		// 批量更新品检类别品检属性
		if (deleteTable.isNotEmpty()) {
			this.masterDaoHelper.deleteTable("qc_cl_prj", deleteTable.getRows());
		}
		if (insertTable.isNotEmpty()) {
			this.masterDaoHelper.insertTable("qc_cl_prj", insertTable.getRows());
		}
		if (clearTable.isNotEmpty()) {
			this.masterDaoHelper.deleteTable("qc_cl_prj", clearTable.getRows());
		}
	}

	/**
	 * 根据检查物料与项目得到可用的项目list 和组合检查的物料list
	 *
	 * @param params  mtrl_code,org_code,sku_code
	 * @param lauType 环节
	 * @return
	 */
	public DataRow getPrjDataAndComplexMtrl(DataRow params, Integer lauType) {
		// Returns a row with prjs, the usable material projects for lauType, and mtrls, the
		// composite counterparts when the projects came from them. If the material has no usable
		// project of its own, the projects of its composite counterparts are used instead and
		// stamped with sub_mtrl_code and sub_mtrl_name. Every returned project is renumbered from
		// 1 and reset to unjudged.
		DataRow resultRow = new DataRowImpl();
		DataTable resultTable = new DataTable();
		DataTable mtrlTable = new DataTable();
		// Only projects with a valid qc_mtrl row, an existing scheme and a project master are
		// returned. Tool names and quality-pass codes come from optional left joins.
		String sql = "select qc_mtrl_prj.*,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name,vi_bs_spl_tool.spl_tool_name," +
				"qc_mtrl_prj_mas.qctp_codes from qc_mtrl_prj " +
				"left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code= qc_mtrl_prj.org_code and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq " +
				"inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code " +
				"inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code " +
				"inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code " +
				"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
				"where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y' ";


		// Each lauType filters on its own usage flag. LauType 12 reads us_qctp from
		// qc_mtrl_prj_mas, and a lauType without a branch adds no flag filter. The same clause is
		// reused for the composite query, so both searches apply the same rules.
		String whereSql = "";
		if (lauType == 1) {
			//来料检验
			whereSql += " and qc_mtrl_prj.us_iqc = 'y' ";
		} else if (lauType == 2) {
			//过程检
			whereSql += " and qc_mtrl_prj.us_ov = 'y' ";
		} else if (lauType == 3) {
			//上架质检
			whereSql += " and qc_mtrl_prj.us_is = 'y' ";
		} else if (lauType == 6) {
			//领料质检
			whereSql += " and qc_mtrl_prj.us_ol = 'y' ";
		} else if (lauType == 8) {
			//出货质检
			whereSql += " and qc_mtrl_prj.us_oqc = 'y' ";
		} else if (lauType == 7) {
			//成品质检
			whereSql += " and qc_mtrl_prj.us_fqc = 'y' ";
		} else if (lauType == 4) {
			//系统首检
			whereSql += " and qc_mtrl_prj.us_fq = 'y' ";
		} else if (lauType == 11) {
			//外协
			whereSql += " and qc_mtrl_prj.us_out = 'y' ";
		} else if (lauType == 10) {
			//退料质检
			whereSql += " and qc_mtrl_prj.us_rtqc = 'y' ";
		} else if (lauType == 12) {
			//专检
			whereSql += " and qc_mtrl_prj_mas.us_qctp = 'y' ";
		} else if (lauType == 13) {
			//成品抽检
			whereSql += " and qc_mtrl_prj.us_pqc = 'y' ";
		}

		// With a SKU, projects for that SKU and SKU-neutral projects qualify; without a SKU, only
		// SKU-neutral projects do. A given wp_code likewise admits projects with a matching or
		// unset process code.
		if (params.existsAndNotEmpty("sku_code")) {
			whereSql += " and (qc_mtrl_prj.sku_code is null or qc_mtrl_prj.sku_code = :sku_code) ";
		} else {
			whereSql += "and qc_mtrl_prj.sku_code is null ";
		}
		if (params.existsAndNotEmpty("wp_code")) {
			whereSql += " and (qc_mtrl_prj.wp_code is null or qc_mtrl_prj.wp_code = :wp_code)";
		}

		// Ordering by the material's seq fixes the order in which projects are renumbered below.
		whereSql += " order by qc_mtrl_prj.seq ";

		DataTable prjs = masterDaoHelper.select(sql + whereSql, params);

		// For lauType 12, only projects whose comma-separated qctp_codes contain the requested
		// qctp_code are kept. Example: qctp_codes A,B with qctp_code B is kept; a project with
		// empty qctp_codes is dropped.
		if (lauType == 12 && prjs.isNotEmpty()) {
			//专检只保留qctp_codes中包含qctp_code的项目
			prjs.forEach(d -> {
				if (d.existsAndNotEmpty("qctp_codes")) {
					if (Arrays.asList(d.getString("qctp_codes").split(",")).contains(params.getString("qctp_code"))) {
						d.setString("has_qtcode", "y");
					} else {
						d.setString("has_qtcode", "n");
					}
				} else {
					d.setString("has_qtcode", "n");
				}
			});

			List<DataRowImpl> prjsAll = prjs.stream().filter(x -> StringUtils.equals(x.getString("has_qtcode"), "y")).collect(Collectors.toList());
			prjs.clear();
			prjs.addRows(prjsAll);
		}

		// No direct project was found, so the method searches the composite groups in which this
		// material is the composite material or the composite product.
		if (prjs.isEmpty()) {
			//没有可用的项目,需要判断是不是组合检查
			sql = "select a.mtrl_code,a.prod_code,a.complex_mtrl_code from bs_complex_mtrl a " +
					"inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code " +
					" where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";

			mtrlTable = masterDaoHelper.select(sql, params);

			DataTable complexMtrlPrjs = new DataTable();
			if (mtrlTable.isNotEmpty()) {
				List<String> mtrlCodeList = new ArrayList<>();
				for (DataRow d : mtrlTable.getRows()) {
					// Collects the counterpart codes: the components (mtrl_code) when this
					// material is the composite, otherwise the composite product (prod_code).
					if (Objects.equals(params.getString("mtrl_code"), d.getString("complex_mtrl_code"))) {
						mtrlCodeList.add(d.getString("mtrl_code"));
					} else {
						mtrlCodeList.add(d.getString("prod_code"));
					}
				}
				params.setObject("mtrl_code_list", mtrlCodeList);
				sql = "select qc_mtrl_prj.*,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name,vi_bs_spl_tool.spl_tool_name," +
						"qc_mtrl_prj_mas.qctp_codes from qc_mtrl_prj " +
						"left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code= qc_mtrl_prj.org_code and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq " +
						"inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code " +
						"inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code " +
						"inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code " +
						"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
						"where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code in (:mtrl_code_list) and qc_mtrl.is_valid = 'y' ";

				complexMtrlPrjs = masterDaoHelper.select(sql + whereSql, params);
			}

			// The same quality-pass filter as above, applied to the counterpart projects.
			if (lauType == 12 && complexMtrlPrjs.isNotEmpty()) {
				//专检只保留qctp_codes中包含qctp_code的项目
				complexMtrlPrjs.forEach(d -> {
					if (d.existsAndNotEmpty("qctp_codes")) {
						if (Arrays.asList(d.getString("qctp_codes").split(",")).contains(params.getString("qctp_code"))) {
							d.setString("has_qtcode", "y");
						} else {
							d.setString("has_qtcode", "n");
						}
					} else {
						d.setString("has_qtcode", "n");
					}
				});

				List<DataRowImpl> complexMtrlPrjsAll = complexMtrlPrjs.stream().filter(x -> StringUtils.equals(x.getString("has_qtcode"), "y")).collect(Collectors.toList());
				complexMtrlPrjs.clear();
				complexMtrlPrjs.addRows(complexMtrlPrjsAll);
			}

			if (complexMtrlPrjs.isNotEmpty()) {
				// Each counterpart project records which material it belongs to, and bs_mtrl must
				// contain that material to provide its name.
				complexMtrlPrjs.forEach(prj -> {
					DataRow commParam = DataRowImpl.create();
					commParam.setString("org_code", prj.getString("org_code"));
					commParam.setString("mtrl_code", prj.getString("mtrl_code"));

					DataRow mtrlRow = checkHelper.checkData("bs_mtrl", commParam, 9L);
					prj.setString("sub_mtrl_code", prj.getString("mtrl_code"));
					prj.setString("sub_mtrl_name", mtrlRow.getString("mtrl_name"));
				});
				resultTable.addRows(complexMtrlPrjs.getRows());
			} else {
				// No counterpart projects either, so mtrls is also returned empty.
				mtrlTable = new DataTable();
			}
		} else {
			resultTable = prjs;
		}

		/**
		 * spl_sqty 项目抽检数
		 * spl_item_rs 检验结果
		 * ac	判定数ac
		 * re  判定数re
		 * seq seq
		 */
		if (resultTable.isNotEmpty()) {
			// Each result row gets sample size 1 (unless scheme type 0 has a fixed size),
			// spl_item_rs 0, ac 0, re 1, and seq 1, 2, 3 in result order.
			long seq = 1;
			for (DataRowImpl prj : resultTable.getRows()) {
				if(prj.getInt("spl_sch_type")==0&&prj.existsAndNotEmpty("fix_spl_sqty")){
					prj.setNumeric("spl_sqty",prj.getNumeric("fix_spl_sqty"));
				}else {
					prj.setNumeric("spl_sqty", BigDecimal.ONE);
				}
				prj.setInt("spl_item_rs", 0);
				prj.setInt("ac", 0);
				prj.setInt("re", 1);
				prj.setLong("seq", seq++);
			}
		}else{
		    // An empty result is an error only when the caller set check_mtrl_prj; otherwise empty
		    // tables are returned.
		    if(params.existsAndNotEmpty("check_mtrl_prj")){
				String columnMsg = messageHelper.getColumn("us_iqc");
				if (lauType == 1) {
					//来料检验
					columnMsg = messageHelper.getColumn("us_iqc");
				} else if (lauType == 2) {
					//过程检
					columnMsg = messageHelper.getColumn("us_ov");
				} else if (lauType == 3) {
					//上架质检
					columnMsg = messageHelper.getColumn("us_is");
				} else if (lauType == 8) {
					//出货质检
					columnMsg = messageHelper.getColumn("us_oqc");
				} else if (lauType == 7) {
					//成品质检
					columnMsg = messageHelper.getColumn("us_fqc");
				} else if (lauType == 4) {
					//系统首检
					columnMsg = messageHelper.getColumn("us_fq");
				} else if (lauType == 11) {
					//外协
					columnMsg = messageHelper.getColumn("us_out");
				} else if (lauType == 10) {
					//退料质检
					columnMsg = messageHelper.getColumn("us_rtqc");
				} else if (lauType == 12) {
					//专检质检
					columnMsg = messageHelper.getColumn("us_qctp");
				} else if (lauType == 13) {
					//成品抽检
					columnMsg = messageHelper.getColumn("us_pqc");
				}

				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0183",DataRowUtils.getStringOrOld(params, "org_code"),DataRowUtils.getStringOrOld(params, "mtrl_code"), columnMsg));
			}
		}
		// Normalizes mtrls so that mtrl_code holds the counterpart: rows in which this material is
		// the composite product get prod_code copied into mtrl_code.
		if (mtrlTable.isNotEmpty()) {
			mtrlTable.forEach(d -> {
				if (!Objects.equals(params.getString("mtrl_code"), d.getString("complex_mtrl_code"))) {
					d.setString("mtrl_code", d.getString("prod_code"));
				}
			});
		}
		resultRow.setObject("prjs", resultTable);
		resultRow.setObject("mtrls", mtrlTable);
		return resultRow;
	}

	/**
	 * 获取质检物料相关参数
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow getMtrlParams(DataRow params, Integer lauType) {
		//是否是状态检验
		if (Arrays.asList(1, 8, 7, 12, 13).contains(lauType)) {
			// Fills defaults for a new order form. is_sts_qc is looked up only for lauTypes 1, 8,
			// 7, 12 and 13; the levels are set to 7 and 1; tspl_ctrl comes from getTsplCtrl and is
			// forced to 2 outside lauTypes 1, 8 and 7. The same row is returned.
			getIsStsQc(params, lauType);
		} else {
			params.setString("is_sts_qc", "n");
		}

		params.setInt("qc_lev1916", 7);

		params.setInt("qc_lev105e", 1);

		getTsplCtrl(params, lauType);
		if (!Arrays.asList(1, 8, 7).contains(lauType)) {
			params.setInt("tspl_ctrl", 2);
		}
		return params;
	}

	/**
	 * 获取判定数ac re 抽检数
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow getAcre(DataRow params, Integer lauType) {
		// Public wrapper over the private getAcre that passes params as both the order row and the
		// project row. It returns spl_ac and spl_re, spl_sqty for non-zero scheme types, and
		// qc_kvalue and qc_fvalue when the scheme gave a spl_value. Nothing is written to the
		// database.
		DataRow result = DataRowImpl.create();
		if (!Arrays.asList(1, 8, 7, 13).contains(lauType)) {
			params.setInt("qc_lev1916", 7);
			params.setInt("qc_lev105e", 1);
		}

		DataRow acre = getAcre(params, params, lauType);
		if (acre.existsAndNotEmpty("ac_re")) {
			// ac_re is space-separated: the first token is the accept number and the last is the
			// reject number. Example: 2 3 gives ac 2 and re 3.
			String[] acreArray = acre.getString("ac_re").split(" ");
			result.setInt("spl_ac", Integer.parseInt(acreArray[0]));
			result.setInt("spl_re", Integer.parseInt(acreArray[acreArray.length - 1]));
		}

		// The sample is capped at the order quantity, truncated to an int. Example: spl_qty 13
		// with sd_mqty 8 gives 8, and sd_mqty 7.5 gives 7.
		BigDecimal sdMqty =DataRowUtils.getNumericOrOld(params, "sd_mqty");
		int splQty = acre.getInt("spl_qty");
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(splQty), sdMqty)) {
			splQty = sdMqty.intValue();
		}
		if (DataRowUtils.getIntOrOld(params, "spl_sch_type") != 0 && splQty > 0) {
			result.setNumeric("spl_sqty", BigDecimal.valueOf(splQty));
		}

		// Whichever of the two values the level does not supply is set to zero. Levels other than
		// 31 to 33 leave both unset.
		if (acre.existsAndNotEmpty("spl_value")) {
			//31:k值  32:f值  33:k值与f值以空格分隔
			int splLev = DataRowUtils.getIntOrOld(params, "spl_lev");
			if (splLev == 31) {
				result.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value")));
				result.setNumeric("qc_fvalue", BigDecimal.ZERO);

			} else if (splLev == 32) {
				result.setNumeric("qc_kvalue", BigDecimal.ZERO);
				result.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value")));

			} else if (splLev == 33) {
				result.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value").split(" ")[0]));
				result.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value").split(" ")[1]));
			}
		}
        return result;
	}

	/**
	 * 根据实际检测值计算结果
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow get1916Result(DataRow params, Integer lauType) {
		//验证质检申请单存在
		DataRow clParams = DataRowImpl.create();
		// Judges the measured values of one project against a 1916 k or f criterion. The order's
		// supplier or customer is copied into params so that getQcLev picks the matching level,
		// and getAcre then supplies spl_value. Returns the common service's result row, or a row
		// with err y when the values look unmeasured.
		clParams.setString("org_code", params.getString("org_code"));
		clParams.setString("cl_code", params.getString("cl_code"));
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
		if (clRow.existsAndNotEmpty("sup_code")) {
			params.setString("sup_code", clRow.getString("sup_code"));
		}
		if (clRow.existsAndNotEmpty("cust_code")) {
			params.setString("cust_code", clRow.getString("cust_code"));
		}
		getQcLev(params, lauType);
		DataRow acre = getAcre(params, params, lauType);
		// Values come from the project's saved qc_cl_proc rows. A comma list in qc_value replaces
		// them, and spaces inside each value are removed before parsing.
		String sql = "select qc_value from qc_cl_proc where org_code=:org_code and cl_code=:cl_code and spl_prj_code=:spl_prj_code ";
		DataTable procs = masterDaoHelper.select(sql, params);
		DataRow resultRow = DataRowImpl.create();
		List<BigDecimal> valueList = new ArrayList<>();
		procs.forEach(d -> valueList.add(new BigDecimal(d.getString("qc_value").replace(" ", ""))));
		if (params.existsAndNotEmpty("qc_value")) {
			valueList.clear();
			String[] qcValues = params.getString("qc_value").split(",");
			for (String val : qcValues) {
				valueList.add(new BigDecimal(val.replace(" ", "")));
			}
		}
		// Values count as unmeasured when there is more than one and their mean equals the first
		// value. Example: 5, 5, 5 returns err y, and so does 5, 4, 6, while 4, 5, 6 continues. A
		// single value is never flagged.
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : valueList) {
			sum = NumberUtils.add(sum, value);
		}
		//均值等于第一个值时 认为还没检测
		if (valueList.size() > 1 && NumberUtils.equal(NumberUtils.divide(sum, valueList.size()), valueList.get(0))) {
			resultRow.setString("err", "y");
			return resultRow;
		}
		Integer splLev = params.getInt("spl_lev");
		BigDecimal lowValue = null;
		if (params.existsAndNotEmpty("low_value")) {
			lowValue = params.getNumeric("low_value");
		}
		BigDecimal highValue = null;
		if (params.existsAndNotEmpty("high_value")) {
			highValue = params.getNumeric("high_value");
		}
		// Limits of 999999999 and -999999999 are treated as no limit. specType becomes 2 only when
		// both limits remain; otherwise it is 1.
		if (NumberUtils.equal(new BigDecimal("999999999"), params.getNumeric("high_value"))) {
			highValue = null;
		}
		if (NumberUtils.equal(new BigDecimal("-999999999"), params.getNumeric("low_value"))) {
			lowValue = null;
		}
		Integer specType = 1;
		if (lowValue != null && highValue != null) {
			specType = 2;
		}
		// Levels 31 and 32 judge a single value. Level 33 judges k and f separately, keeps the k
		// result row, copies f_result from the f result, and passes only when both pass. Any other
		// level returns an empty row.
		if (splLev == 31 || splLev == 32) {
			BigDecimal splValue = new BigDecimal(acre.getString("spl_value"));
			resultRow = qcSplSchCommonService.get1916Result(valueList, splValue, splLev, specType, lowValue, highValue);
		} else if (splLev == 33) {
			String[] splValueStrs = acre.getString("spl_value").split(" ");
			BigDecimal splValue = new BigDecimal(splValueStrs[0]);
			resultRow = qcSplSchCommonService.get1916Result(valueList, splValue, 31, specType, lowValue, highValue);
			splValue = new BigDecimal(splValueStrs[1]);
			DataRow resultRow2 = qcSplSchCommonService.get1916Result(valueList, splValue, 32, specType, lowValue, highValue);
			resultRow.setNumeric("f_result", resultRow2.getNumeric("f_result"));
			if (Objects.equals("y", resultRow.getString("result")) && Objects.equals("y", resultRow2.getString("result"))) {
				resultRow.setString("result", "y");
			} else {
				resultRow.setString("result", "n");
			}
		}
		return resultRow;
	}

	/**
	 * Splits lpnQty off one LPN row of an order into a new row judged 2. The source row becomes 1,
	 * with lpn_qty reduced and sng_qty raised. For mg_type 1 the new row gets its own LPN (given,
	 * generated, or a package kept in ext_lpn); otherwise it copies the source codes. Both boxes
	 * are logged, the split hooks are called, and the refreshed LPN list is returned as lpns.
	 */
	@MasterTransactional
	public DataRow splitLpn(DataRow params, Integer lauType) {
		DataRow result = DataRowImpl.create();

		String orgCode = params.getString("org_code");
		String clCode = params.getString("cl_code");

		// valid_model y leaves qc_cl_lpn untouched. The package path skips its update and insert,
		// and the other path returns an empty result right after the check hook.
		String validModel = DataRowUtils.getStringOrOldDef(params, "valid_model", "");

		// 盘点待拆分LPN-默认只拆分部分数量
		long seq = params.getLong("seq");
		BigDecimal lpnQty = params.getNumeric("lpn_qty");

		// mg_type 1 gives the new row an LPN of its own, mg_type 3 keeps the source lot, and any
		// other value copies the source codes.
		int mgType = params.getInt("mg_type"); // mgtype=1 生成新LPN

		String newLpn = params.existsAndNotEmpty("new_lpn") ? params.getString("new_lpn") : null;
		String extLpn = null;
		DataRow lpnParams = DataRowImpl.create();

		// 业务基础校验
		lpnParams.setString("org_code", orgCode);
		lpnParams.setString("cl_code", clCode);
		lpnParams.setLong("seq", seq);
		DataRow lpnRow = checkHelper.checkData("qc_cl_lpn", lpnParams, 1L);

		DataRow clParams = DataRowImpl.create();
		clParams.setString("org_code", orgCode);
		clParams.setString("cl_code", clCode);
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("org_code", orgCode);
		mtrlParams.setString("mtrl_code", clRow.getString("mtrl_code"));
		DataRow bsMtrlOld = checkHelper.checkData("bs_mtrl", mtrlParams,
				11L);

		// For lauType 12 the split may take the whole row; for every other type something must
		// remain. Example with lpn_qty 10: lauType 12 accepts 10, while the others accept only
		// less than 10.
		if (lauType == 12) {
			if (NumberUtils.greater(lpnQty, lpnRow.getNumeric("lpn_qty"))) {
				throw new BusinessException(messageHelper.get("qc.msg.0084"));
			}
		} else {
			if (NumberUtils.greaterEqual(lpnQty, lpnRow.getNumeric("lpn_qty"))) {
				throw new BusinessException(messageHelper.get("qc.msg.0084"));
			}
		}
		// 已拆分产生的LPN不允许再次拆分
		if (lpnRow.existsAndNotEmpty("src_seq")) {
			// A row produced by an earlier split (src_seq set) cannot be split again.
			throw new BusinessException(messageHelper.get("qc.msg.0613"));
		}

		// 校验包装LPN拆分
		String lpn = lpnRow.getString("lpn");
		// QCEXT rows are judged by their ext_lpn, and package LPNs cannot be split.
		if (lpn.contains("QCEXT")) {
			lpn = lpnRow.getString("ext_lpn");
		}
		if (StringUtils.isNotEmpty(lpn) && bsLpnCommonService.isPackLpn(lpn)) {
			throw new BusinessException(
					messageHelper.getAsFormat("qc.msg.0614", lpn));
		}

		// For lauTypes other than 1 and 13, an LPN that is the outer code of a serial tree cannot
		// be split.
		if (lauType != 1 && lauType != 13 && lpnRow.existsAndNotEmpty("lpn")) {
			// 校验bs_sn_tree不允许存在
			String sql = "select 1 from bs_sn_tree where ext_lpn = :lpn and org_code = :org_code";
			lpnParams = DataRowImpl.create();
			lpnParams.setString("org_code", orgCode);
			lpnParams.setString("lpn", lpnRow.getString("lpn"));
			if (masterDaoHelper.hasData(sql, lpnParams)) {
				throw new BusinessException(
						messageHelper.getAsFormat("qc.msg.0639", lpnRow.getString("lpn")));
			}

		}

		boolean isSeq = false;
		// 记录一些原有的LPN信息
		DataRow regRow = null;
		DataRow lotnoRegRow = null;
		DataRow lpnStockRow = null;
		// The source container's stock row is used later for the supplier, maker and customer
		// comparisons and for MSD handling.
		if (lpnRow.existsAndNotEmpty("lpn_id")) {
			DataRow lpnDbParams = DataRowImpl.create();
			lpnDbParams.setString("lpn_id", lpnRow.getString("lpn_id"));
			lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnDbParams, 1L);
		}

		// When no code is given, the new LPN comes from a label partition for lauType 7, a new
		// work-order label of the same label type for lauType 12, or the bsp013 label rule
		// otherwise. Only the last case registers it in bs_lpn_reg as an unused box.
		if (mgType == 1) {
			if (StringUtils.isEmpty(newLpn)) {
				if (lauType == 7) {
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("mo_code", params.getString("mo_code"));
					lbParams.setString("cl_code", clRow.getString("cl_code"));
					lbParams.setString("lb_code", lpnRow.getString("lpn"));
					lbParams.setNumeric("split_qty", lpnQty);
					lbParams.setNumeric("lb_qty", lpnRow.getNumeric("lpn_qty"));

					newLpn = mesBatQcWpScanService.partitionSdclLbForQc(lbParams).getString("lb_code");
				} else if (lauType == 12) { // 工单条码盘点拆分
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("mo_code", params.getString("mo_code"));
					lbParams.setString("lb_code", lpnRow.getString("lpn"));
					DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);

					lbParams = new DataRowImpl();
					lbParams.setString("aorg_code", params.getString("org_code"));
					lbParams.setString("amo_code", params.getString("mo_code"));
					lbParams.setString("albtype_code", lbRow.getString("lbtype_code"));
					lbParams.setInt("alb_numb", 1);
					lbParams.setNumeric("alb_qty", lpnQty);
					DataTable lbTable = mesMoLbCommonService.mesCrtMoLbDataSet(lbParams);
					newLpn = lbTable.get(0).getString("lb_code");
				} else {
					// 取标签码
					String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true);
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("label_rule_code", prmValue);
					lbParams.setInt("count", 1);
					lbParams.setString("mtrl_code", params.getString("mtrl_code"));
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("sup_code", DataRowUtils.getStringOrOldDef(clRow, "sup_code", ""));
					lbParams.setString("country_code", "");
					lbParams.setString("cust_code", DataRowUtils.getStringOrOldDef(clRow, "cust_code", ""));
					newLpn = bsService.createLabelCode(lbParams).get(0);
					// checkAutoCreateLpn validates the generated code before it is registered.
					bsLpnCommonService.checkAutoCreateLpn(params, newLpn);
					DataRow addBsLpnRegRow = DataRowImpl.create();
					addBsLpnRegRow.setObject("org_code", orgCode);
					addBsLpnRegRow.setObject("lpn", newLpn);
					addBsLpnRegRow.setObject("lpn_type", 1);
					addBsLpnRegRow.setObject("lpn_crs_type", 1);
					addBsLpnRegRow.setObject("mtrl_code", params.getString("mtrl_code"));
					addBsLpnRegRow.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""));
					addBsLpnRegRow.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""));
					addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("lpn_qty", lpnQty);
					addBsLpnRegRow.setObject("is_print", "n");
					addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("is_lpn_used", "n");
					addBsLpnRegRow.setObject("is_rma", "n");
					addBsLpnRegRow.setObject("lpn_use_type", 0);
					addBsLpnRegRow.setObject("lpn_nest_type", 0);
					addBsLpnRegRow.setObject("reg_src_type", 1);
					addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("lpn_unit_type", 0);
					addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
					masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
				}
			}
			// 校验 新的LPN是否可以用 bs_lpn_reg
			String sql = "select org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code,sup_code,"
					+ "sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code,"
					+ "country_code,mf_date,dc,lotno,mtrl_qtys,pack_qty,lpn_qty,sku_code,is_print,"
					+ "print_by,print_date,print_cn,is_lpn_used,used_by,used_date,is_rma,lpn_use_type,"
					+ "lpn_nest_type,lpn_loc_stat,lpn_md_code,reg_src_type,lpn_pkg_cap,lpn_unit_type,"
					+ "ro_code from bs_lpn_reg where lpn=:lpn ";
			// Looks the new LPN up in the registry. regRow stays null for an unregistered code,
			// which lauTypes 7 and 12 accept and every other lauType rejects with message 0615.
			DataRow regParams = DataRowImpl.create();
			regParams.setString("lpn", newLpn);
			DataTable regTableRow = masterDaoHelper.select(sql, regParams);
			if (regTableRow.isNotEmpty()) {
				regRow = regTableRow.get(0);
			}

			// lpn_str is the caller's comma list of LPNs already on the order, and the new code
			// must not be one of them.
			String[] lpnStrs = params.getString("lpn_str").split(",");
			if (Arrays.asList(lpnStrs).contains(newLpn)) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0083",newLpn));
			}
			// 校验mes_mo_lb不允许存在
			if ((lauType == 7
					|| lauType == 12)
					&& params.existsAndNotEmpty("new_lpn")) {
				// A code entered by the user for lauType 7 or 12 must not already exist as a
				// work-order label.
				sql = "select 1 from mes_mo_lb where org_code =:org_code and lb_code = :lb_code";
				DataRow lbParams = new DataRowImpl();
				lbParams.setString("org_code", params.getString("org_code"));
				lbParams.setString("lb_code", newLpn);
				if (masterDaoHelper.hasData(sql, lbParams)) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0629", newLpn));

				}
			}

			// 校验新标签码尚未发行! bs_lpn_reg
			if (lauType == 7
					|| lauType == 12) {
				// 工单标签码工单允许重复，数量累计,后面判断regRow为空直接用生成的newLpn生成lpn
			} else if (null == regRow) {
				throw new BusinessException(
						messageHelper.getAsFormat("qc.msg.0615", newLpn));
			} else {
				// 校验新LPN所属组织
				if (regRow.existsAndNotEmpty("org_code")
						&& !Objects.equals(regRow.getString("org_code"),
								orgCode)) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0608",
									newLpn, regRow.getString("org_code")));
				}
				// 非包装lpn校验
				if (regRow.getInt("lpn_type") == 1) {
					// 校验 新的LPN是否已在其它未审核盘点单中使用
					sql = "select b.cl_code from qc_cl_lpn a\n"
							+
							"inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n"
							+
							"where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.lpn=:lpn";
					// A box LPN (lpn_type 1) must not be on another unconfirmed order or in a
					// receiving order, and must not already be marked used.
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("cl_code", clCode);
					lpnParams.setString("lpn", newLpn);
					DataRow clLpnRow = masterDaoHelper
							.selectOne(sql, lpnParams);
					if (null != clLpnRow) {
						throw new BusinessException(messageHelper.getAsFormat("qc.msg.0619",newLpn,clLpnRow.getString("cl_code")));
					}
					// 判断新的LPN是否已存在于wms_ro_lpn_dt中
					sql = "select b.ro_code  from wms_ro_lpn_dt a\n"
							+
							"  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n"
							+
							"  where b.org_code = :org_code and a.lpn = :lpn";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("lpn", newLpn);
					DataRow roLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
					if (null != roLpnRow) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0635",newLpn,roLpnRow.getString("ro_code")));
					}
					// 新的LPN在bs_lpn_reg中is_lpn_used=y,校验不通过！
					if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0185", newLpn));
					}
				}
				// 新的LPN已有库存记录则不允许使用
				DataRow newLpnBsLpnStockRow = checkHelper
						.checkData("bs_lpn_stock", regParams, 0L);
				// The new LPN must have no stock. Any material, SKU or lot already on it must
				// equal the source's, with missing source values compared as empty text.
				if (null != newLpnBsLpnStockRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0186", newLpn));
				}
				// 新LPN已有物料编码且物料编码与当前盘点LPN 的所属物料不符
				if (regRow.existsAndNotEmpty("mtrl_code") &&
						!Objects.equals(regRow.getString("mtrl_code"),
								params.getString("mtrl_code"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0187",
									newLpn, regRow.getString("mtrl_code"),
									lpnRow.getString("lpn"), params.getString("mtrl_code")));
				}

				// 新LPN已有sku且sku与当前盘点LPN 的sku不符
				if (regRow.existsAndNotEmpty("sku_code") &&
						!Objects.equals(regRow.getString("sku_code"),
								DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0188",
									newLpn, regRow.getString("sku_code"),
									lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", "")));
				}

				// 新LPN已有lot且lot与当前盘点LPN 的lot不符
				if (regRow.existsAndNotEmpty("lotno") &&
						!Objects.equals(regRow.getString("lotno"),
								DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0189",
									newLpn, regRow.getString("lotno"),
									lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", "")));
				}

				// Supplier, maker and customer are compared only when the source container has a
				// stock row.
				if (null != lpnStockRow) {
					// 新LPN已有供应商代码且供应商与原盘点LPN 的供应商号不符
					if (regRow.existsAndNotEmpty("sup_code") &&
							!Objects.equals(regRow.getString("sup_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0616",
										newLpn, regRow.getString("sup_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", "")));
					}

					// 新LPN已有厂商号且厂商号与原盘点LPN 的厂商号不符
					if (regRow.existsAndNotEmpty("mf_code") &&
							!Objects.equals(regRow.getString("mf_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0617",
										newLpn, regRow.getString("mf_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", "")));
					}

					// 新LPN已有客户编码且客户编码与原盘点LPN 的客户不符
					if (regRow.existsAndNotEmpty("cust_code") &&
							!Objects.equals(regRow.getString("cust_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0618",
										newLpn, regRow.getString("cust_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", "")));
					}
				}

			}
			// A package LPN (lpn_type 2) cannot take an MSD material or one whose mtrl_spcl is 2
			// or 3. It also must not be the outer code in another receiving order (the order's own
			// sd_trx_code excepted) or in another unconfirmed order.
			if (null != regRow && regRow.getInt("lpn_type") == 2) {
				mtrlParams = DataRowImpl.create();
				mtrlParams.setString("org_code", orgCode);
				mtrlParams.setString("mtrl_code", clRow.getString("mtrl_code"));
				DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 11L);
				// 获取物料表中的是否是msd字段 如果是 msd, 则抛出异常
				if (Objects.equals("y", bsMtrlRow.getString("is_msd"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0620",newLpn,clRow.getString("mtrl_code")));
				}
				// 物料特殊属性mtrl_spcl为2或3时, 抛出异常
				if (bsMtrlRow.getInt("mtrl_spcl") == 2 || bsMtrlRow.getInt("mtrl_spcl") == 3) {
					String mtrlSpclName = this.columnMapHelper.getColumnValueName(
							"mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0621",
									newLpn,clRow.getString("mtrl_code"),mtrlSpclName));
				}

				// 校验 新的LPN是否已其他单据中存在
				sql = "select b.ro_code  from wms_ro_lpn_dt a\n"
						+
						"  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n"
						+
						"  where b.org_code = :org_code and a.ext_lpn = :lpn";
				lpnParams = DataRowImpl.create();
				lpnParams.setString("org_code", orgCode);
				lpnParams.setString("lpn", newLpn);
				if (clRow.existsAndNotEmpty("sd_trx_code")) {
					// 判断新的LPN+外部LPN在其他收货中不允许使用!
					sql = sql + " and b.ro_code <> :ro_code";
					lpnParams.setString("ro_code", clRow.getString("sd_trx_code"));
				}
				DataRow roLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
				if (null != roLpnRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0622",newLpn,roLpnRow.getString("ro_code")));
				}
				// 校验 新的LPN是否已在其它未审核盘点单中使用
				sql = "select b.cl_code from qc_cl_lpn a\n"
						+
						"inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n"
						+
						"where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.ext_lpn=:lpn";
				lpnParams = DataRowImpl.create();
				lpnParams.setString("org_code", orgCode);
				lpnParams.setString("cl_code", clCode);
				lpnParams.setString("lpn", newLpn);
				DataRow clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
				if (null != clLpnRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0623",newLpn,clLpnRow.getString("cl_code")));
				}

				// 获取LPN的状态
				if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
					// 校验新LPN是否其下面有标签码
					sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
					// For a package that is already in use, its node_path is used as a LIKE
					// prefix, so each query covers the package and every tree node whose path
					// starts with it.
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("lpn", newLpn);
					DataRow lpnTree = masterDaoHelper.selectOne(sql, lpnParams);
					if (null != lpnTree) {
						// 一 校验是否已在其它盘点内部LPN中使用
						sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n"
								+
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n"
								+
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code != :cl_code";
						// None of those nodes may be an outer or inner code in another order, and
						// none may be an outer code already passed in this order.
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
						if (null != clLpnRow) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0624",newLpn,clLpnRow.getString("ext_lpn"),clLpnRow.getString("cl_code")));
						}
						// 二 校验是否已在其它盘点包装LPN中使用!
						sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n"
								+
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.lpn=x.lpn \n" +
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code != :cl_code";
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
						if (null != clLpnRow) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0625", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
						}

						// 三 新的LPN下层级的外部LPN已在当前盘点单中使用(lpn_rs=1)则不允许
						sql = "select 1 from qc_cl_lpn a  where exists\n" +
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n"
								+
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code = :cl_code and a.lpn_rs = 1";
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						if (masterDaoHelper.hasData(sql, lpnParams)) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0626", newLpn));
						}

						// 盘点类型为1或13时，判断新的LPN下层级的外部LPN是否已有库存,如果有，则抛出异常
						if (lauType == 1 || lauType == 13) {
							// For lauTypes 1 and 13, no stock may exist anywhere under the
							// package. A second query then looks for stock under it that is not on
							// this order.
							sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a  where exists\n"
									+
									"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path ) ";
							lpnParams = DataRowImpl.create();
							lpnParams.setString("org_code", orgCode);
							lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
							clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
							if (null != clLpnRow) {
								String stockVal = "";
								if (clLpnRow.existsAndNotEmpty("lpn")) {
									stockVal = clLpnRow.getString("lpn");
								} else if (clLpnRow.existsAndNotEmpty("lotno")) {
									stockVal = clLpnRow.getString("lotno");
								} else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
									stockVal = clLpnRow.getString("mtrl_code");
								}
								throw new BusinessException(
										messageHelper.getAsFormat("qc.msg.0627",
												newLpn, stockVal));
							}

							// 判断新的LPN下层级的外部LPN是否已有库存,且不在当前盘点单中,如果有，则抛出异常
							sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a\n" +
									"inner join bs_lpn_tree x on a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
									"left join qc_cl_lpn lpn on lpn.lpn_id =a.lpn_id and lpn.org_code=:org_code\n" +
									"and lpn.cl_code=:cl_code\n" +
									"where x.org_code=:org_code and x.node_path like :node_path\n" +
									"and lpn.lpn_id is null ";
							lpnParams = DataRowImpl.create();
							lpnParams.setString("org_code", orgCode);
							lpnParams.setString("cl_code", clCode);
							lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
							clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
							if (null != clLpnRow) {
								String stockVal = "";
								if (clLpnRow.existsAndNotEmpty("lpn")) {
									stockVal = clLpnRow.getString("lpn");
								} else if (clLpnRow.existsAndNotEmpty("lotno")) {
									stockVal = clLpnRow.getString("lotno");
								} else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
									stockVal = clLpnRow.getString("mtrl_code");
								}
								throw new BusinessException(
										messageHelper.getAsFormat("qc.msg.0628", newLpn,stockVal));
							}
						}
					}
				}
				// Package split: the source row stays judged 1, with lpnQty moved from lpn_qty to
				// sng_qty. The new row gets a synthetic QCEXT lpn with the package code in ext_lpn
				// and is judged 2. Example: lpn_qty 10 split by 3 leaves 7 on the source and puts
				// 3 on the new row.
				if (!Objects.equals("y", validModel)) {
					DataRow updateParams = DataRowImpl.create();
					updateParams.setObject("old_org_code", orgCode);
					updateParams.setObject("old_cl_code", clCode);
					updateParams.setObject("old_seq", seq);
					updateParams.setObject("lpn_rs", 1);
					updateParams.setObject("lpn_qty",
							NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
					updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
					updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
					updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
					updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
					masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

					// The new seq is the order's highest seq plus one.
					sql = "select max(seq) as count from qc_cl_lpn " +
							"where org_code=:org_code and cl_code=:cl_code ";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("cl_code", clCode);
					long count = masterDaoHelper
							.selectOne(sql, lpnParams).getLong("count");
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("org_code", orgCode);
					insertParams.setObject("cl_code", clCode);
					insertParams.setObject("seq", count + 1);
					// The uuid suffix keeps the synthetic code unique when the same package is
					// used more than once.
					insertParams.setObject("lpn", "QCEXT" + newLpn + uuidHelper.next());
					insertParams.setObject("ext_lpn", newLpn);
					insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
					insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
					insertParams.setObject("init_lqty", lpnQty);
					insertParams.setObject("lpn_qty", lpnQty);
					insertParams.setObject("lpn_rs", 2);
					insertParams.setObject("scrap_qty", BigDecimal.ZERO);
					insertParams.setObject("sng_qty", BigDecimal.ZERO);
					insertParams.setObject("tspl_pack_cnt",
							DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
					insertParams.setObject("tspl_qty",
							DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
					insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
					insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
					// ref_lpn, ref_lpn_id and src_seq link the new row to its source. src_seq is
					// what prevents the new row from being split again.
					insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
					insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
					insertParams.setObject("src_seq", lpnRow.getInt("seq"));
					insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
					insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
					insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
					masterDaoHelper.insertTable("qc_cl_lpn", insertParams);
				}
			} else {
				// Not a package, or not registered, so the common path below writes the new row.
				extLpn = null;
				isSeq = true;
			}
		} else {
			isSeq = true;
		}

		// 自定义接口-QC_NG_LPN_SPLIT_CHECK
		DataRow inParams = DataRowImpl.create();
		// The extension check runs before any write of the common path and also sees the chosen
		// new LPN.
		inParams.setString("org_code", orgCode);
		inParams.setString("cl_code", clCode);
		inParams.setString("mtrl_code", clRow.getString("mtrl_code"));
		inParams.setLong("seq", seq);
		inParams.setNumeric("lpn_qty", lpnQty);
		inParams.setInt("lau_type", lauType);
		if (lpnRow.existsAndNotEmpty("lpn")) {
			inParams.setString("src_lpn", lpnRow.getString("lpn"));
		}
		inParams.setString("new_lpn", newLpn);
		checkHelper.checkCustomInterfaceCall(
				() -> qcServiceIntercept.qcNgLpnSplitCheckForApi(inParams));

		// 按序号新增拆分后的盘点LPN记录
		if (isSeq) {
			// mgType=3时沿用原LPN的lotno
			if (mgType == 3) {
				// mg_type 3 reuses the source lot, so the new row's lotno equals the source's.
				newLpn = lpnRow.getString("lotno");
			}

			// valid_model y stops here, before anything is written on this path.
			if (Objects.equals("y", validModel)) {
				return result;
			}

			// Same source update as on the package path: the row is judged 1, with lpn_qty reduced
			// and sng_qty raised by lpnQty.
			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("old_org_code", orgCode);
			updateParams.setObject("old_cl_code", clCode);
			updateParams.setObject("old_seq", seq);
			updateParams.setObject("lpn_rs", 1);
			updateParams.setObject("lpn_qty",
					NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
			updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
			updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
			updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
			updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
			masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

			String sql = "select max(seq) as count from qc_cl_lpn " +
					"where org_code=:org_code and cl_code=:cl_code ";
			lpnParams = DataRowImpl.create();
			lpnParams.setString("org_code", orgCode);
			lpnParams.setString("cl_code", clCode);
			long count = masterDaoHelper
					.selectOne(sql, lpnParams).getLong("count");
			DataRow insertParams = DataRowImpl.create();
			insertParams.setObject("org_code", orgCode);
			insertParams.setObject("cl_code", clCode);
			insertParams.setObject("seq", count + 1);
			// mg_type 1 rows carry the new LPN and no ext_lpn; other rows copy lpn and ext_lpn
			// from the source.
			if (mgType == 1) {
				insertParams.setObject("lpn", newLpn);
			} else {
				insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(lpnRow, "lpn", null));
			}
			insertParams.setObject("ext_lpn",
					DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
			if (mgType == 1) {
				insertParams.setNull("ext_lpn");
			}
			insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
			if (mgType == 3) {
				insertParams.setObject("lotno", newLpn);
			} else {
				insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
			}
			insertParams.setObject("init_lqty", lpnQty);
			insertParams.setObject("lpn_qty", lpnQty);
			insertParams.setObject("lpn_rs", 2);
			insertParams.setObject("scrap_qty", BigDecimal.ZERO);
			insertParams.setObject("sng_qty", BigDecimal.ZERO);
			insertParams.setObject("tspl_pack_cnt",
					DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
			insertParams.setObject("tspl_qty",
					DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
			insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
			insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
			insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
			insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
			insertParams.setObject("src_seq", lpnRow.getInt("seq"));
			insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
			insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
			insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
			masterDaoHelper.insertTable("qc_cl_lpn", insertParams);
		}

		// 如果bs_lpn_reg中找到新LPN未使用，则标识新LPN已使用 is_lpn_used = y
		if (null != regRow &&
				Objects.equals(regRow.getString("is_lpn_used"), "n")) {
			// A registered LPN that was unused is now marked used, and a package is also linked
			// into the LPN tree.
			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("old_org_code", orgCode);
			updateParams.setObject("old_lpn", newLpn);
			updateParams.setObject("old_is_lpn_used", "n");
			updateParams.setObject("is_lpn_used", "y");
			masterDaoHelper.updateTable("bs_lpn_reg", updateParams);
			if (regRow.getInt("lpn_type") == 2) {
				// 如果新的LPN是包装，则创建父子关系。
				DataRow lpnTreeParams = DataRowImpl.create();
				lpnTreeParams.setString("org_code", orgCode);
				lpnTreeParams.setString("ext_lpn", newLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(
						lpnTreeParams);
			}
		}

		// 判断原有的盘点LPN的所属物料为MSD物料，则对原盘点LPN进行MSD处理
		if (null != lpnStockRow &&
				"y".equals(bsMtrlOld.getString("is_msd"))) {
			// For an MSD material, the source container's stock goes through the MSD disposal
			// check and then the disposal itself.
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
		}

		// Log target for the new box: the registry row if one was found, otherwise a row holding
		// only the new lpn (for mg_type 1).
		DataRow newLpnRow = regRow;
		if (null == newLpnRow) {
			newLpnRow = lotnoRegRow;
		}
		if (null == newLpnRow) {
			newLpnRow = DataRowImpl.create();
			if (StringUtils.isNotEmpty(newLpn) &&
					mgType == 1) {
				newLpnRow.setString("lpn", newLpn);
			}
		}
		// Logs the source box dropping and the new box rising by lpnQty, then calls the save hook.
		this.qcsClLpnCreatedBsLogBySplit(clRow, lpnRow, newLpnRow, lpnQty);
		// 自定义接口-QC_NG_LPN_SPLIT_SAVE
		checkHelper.checkCustomInterfaceCall(
				() -> qcServiceIntercept.qcNgLpnSplitSaveForApi(inParams));

		// 返回lpn列表
		String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_mtrl_sku_hd.sku_name from qc_cl_lpn \n" +
				"left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n"
				+
				"left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
				+
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
				+
				"where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
		// LauTypes 2 and 3 also return supplier data, joined from stock through ext_seq.
		if (Arrays.asList(3, 2).contains(lauType)) {
			sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_sup.sup_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name from qc_cl_lpn  \n"
					+
					"left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq  \n"
					+
					"left join bs_lpn_stock on bs_lpn_stock.lpn_id = qc_cl_lpn.ext_seq  \n" +
					"left join bs_sup on bs_lpn_stock.sup_code = bs_sup.sup_code  \n"
					+
					"left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
					+
					"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
					+
					"where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code \n";
		}
		lpnParams = DataRowImpl.create();
		lpnParams.setString("org_code", orgCode);
		lpnParams.setString("cl_code", clCode);
		DataTable lpns = masterDaoHelper.select(sql, lpnParams);
		result.setObject("lpns", lpns);

		return result;
	}

    /**
     * Writes caller-built rows straight into qc_cl, qc_cl_prj and qc_cl_lpn with no business
     * checks, then handles qc_cl_proc by check_type. Type 5 inserts, type 6 updates when
     * update_flag is present and deletes otherwise, and type 7 deletes all values of each listed
     * project. Any other check_type raises an error after the header and detail updates have
     * already been issued. Always returns null.
     */
    @MasterTransactional
    public DataRow editQcData(DataRow params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (params.existsAndNotEmpty("qc_cl")) {
            DataTable tb = params.getObject("qc_cl", DataTable.class);
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                // Each row is copied key by key, so updateTable receives exactly the keys the
                // caller sent, including any old_ keys.
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                masterDaoHelper.updateTable("qc_cl", updateParams);
            });
        }
        if (params.existsAndNotEmpty("qc_cl_prj")) {
            DataTable tb = params.getObject("qc_cl_prj", DataTable.class);
            DataTable upateTable = new DataTable();
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                upateTable.add((DataRowImpl) updateParams);
            });
            if (upateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_prj", upateTable.getRows());
            }
        }
        if (params.existsAndNotEmpty("qc_cl_lpn")) {
            DataTable tb = params.getObject("qc_cl_lpn", DataTable.class);
            DataTable upateTable = new DataTable();
            tb.forEach(row -> {
                DataRow updateParams = DataRowImpl.create();
                row.asMap().forEach((k, v) -> {
                    updateParams.setObject(k, v);
                });
                upateTable.add((DataRowImpl) updateParams);
            });
            if (upateTable.isNotEmpty()) {
                masterDaoHelper.updateTable("qc_cl_lpn", upateTable.getRows());
            }
        }
        if (checkType == 5) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                tb.forEach(row -> {
                    DataRow updateParams = DataRowImpl.create();
                    row.asMap().forEach((k, v) -> {
                        updateParams.setObject(k, v);
                    });
                    masterDaoHelper.insertTable("qc_cl_proc", updateParams);
                });
            }
        }
        else if (checkType == 6) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                if (params.existsAndNotEmpty("update_flag")) {
                    DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                    DataTable upateTable = new DataTable();
                    tb.forEach(row -> {
                        DataRow updateParams = DataRowImpl.create();
                        row.asMap().forEach((k, v) -> {
                            updateParams.setObject(k, v);
                        });
                        upateTable.add((DataRowImpl) updateParams);
                    });
                    if (upateTable.isNotEmpty()) {
                        masterDaoHelper.updateTable("qc_cl_proc", upateTable.getRows());
                    }
                }
                else {
                    DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                    DataTable upateTable = new DataTable();
                    tb.forEach(row -> {
                        DataRow updateParams = DataRowImpl.create();
                        row.asMap().forEach((k, v) -> {
                            updateParams.setObject(k, v);
                        });
                        upateTable.add((DataRowImpl) updateParams);
                    });
                    if (upateTable.isNotEmpty()) {
                        masterDaoHelper.deleteTable("qc_cl_proc", upateTable.getRows());
                    }
                }
            }
        }
        else if (checkType == 7) {
            if (params.existsAndNotEmpty("qc_cl_proc")) {
                DataTable tb = params.getObject("qc_cl_proc", DataTable.class);
                tb.forEach(row -> {
                    // Deletes all values of the project, narrowed to one sub-material when the row
                    // carries sub_mtrl_code.
                    String deleteSql = "delete from qc_cl_proc where org_code=:org_code and cl_code = :cl_code and spl_prj_code=:spl_prj_code";
                    if (row.existsAndNotEmpty("sub_mtrl_code")) {
                        deleteSql += " and sub_mtrl_code=:sub_mtrl_code";
                    }
                    masterDaoHelper.update(deleteSql, row.asMap());
                });
            }
        }
        else {
            throw new BusinessException(
                messageHelper.getAsFormat("common.invalid.operator.type",
                    new Object[]{params.getInt("check_type")}));
        }

        return null;
    }

    /**
     * Lists an order's measured values with project, LPN, sub-material and defect names, ordered
     * by sub_seq. is_sub_mtrl adds a sub-material match to the project join; without it, each
     * value row joins every project with the same code under different sub-materials.
     */
    public DataTable queryProc(DataRow params) {
        String innerSql = "";
        if (params.existsAndNotEmpty("is_sub_mtrl")) {
            innerSql += " and qc_cl_prj.sub_mtrl_code = qc_cl_proc.sub_mtrl_code ";
        }
        String sql = "select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,"
            + "bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n"
            + "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n"
            + innerSql
            + "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n"
            + "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n"
            + "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code "
            + "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code "
            + "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code "
            + "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code order by qc_cl_proc.sub_seq asc";
        return this.masterDaoHelper.select(sql, params);
    }

	/**
	 * Moves a material's inspection level in qc_mtrl_lev (its supplier row, customer row or
	 * material row) according to the qc_spl_rule counts. It picks a rule type from the current
	 * level and cl_rs, counts matching results among the latest audited non-exempt orders, and
	 * steps the 105e or 1916 level when the rule's consecutive or total count is reached. Returns
	 * silently whenever no rule applies.
	 */
	@MasterTransactional
    public void updateQcRule(DataRow mixData,Integer lauType) {
		String mtrlCode = DataRowUtils.getStringOrOld(mixData, "mtrl_code");
		
		DataRow mtrl = DataRowImpl.create();
		mtrl.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		mtrl.setString("mtrl_code", mtrlCode);
		mtrl = checkHelper.checkData("qc_mtrl", mtrl, 9L);
		// Only materials whose qc_lev_target lists this lauType are adjusted.
		String qcLevTarget = mtrl.getString("qc_lev_target");
		if(!BsUtils.includeElement(qcLevTarget, lauType)) {
			return;
		}
		int qcruleType = 0;
		int qcprocType = 0;
		Date qcLevDate105e = null;
		Date qcLevDate1916 = null;
		DataRow mtrlLev = null;
		DataRow mtrlLevSup = null;
		DataRow mtrlLevCust = null; 
		int curQcLev1916Def = 7;
		String sql = "";
		DataRow param = null;
		
		//判断qcproc_type值,为qc_spl_rule表获取规则做准备
		if(lauType == 1) {
			// Maps lauType to the qcproc_type of qc_spl_rule. Other lauTypes stay 0, the same type
			// that is tried as the fallback below.
			qcprocType = 1;
		}else if(lauType == 7) {
			qcprocType = 3;
		}else if(lauType == 8) {
			qcprocType = 2;
		}else if(lauType == 13) {
			qcprocType = 4;
		}
		
		//qc_mtrl_lev表的三种情况(物料、供应商、客户)
		boolean canSupLev = (lauType == 1 || lauType == 13)
				&& (mixData.existsAndNotEmpty("sup_code") || mixData.existsAndNotEmpty("old_sup_code"));
		// Supplier levels apply to lauTypes 1 and 13 and customer levels to 7 and 8. A customer
		// code on a lauType 1 or 13 order switches that order to the customer row.
		boolean canCustLev = (lauType == 7 || lauType == 8)
				&& (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"));
		if(lauType == 1 && (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"))) {
			canSupLev = false;
			canCustLev = true;
		}
		if(lauType == 13 && (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"))) {
			canSupLev = false;
			canCustLev = true;
		}
		//获取qc_mtrl_lev表中相关数据
		if(canSupLev) {
			// A valid supplier or customer row supplies the level-change dates that later limit
			// the history window.
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type"
					+ " and lev_target_value=:lev_target_value";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 1);
			param.setString("lev_target_value", DataRowUtils.getStringOrOld(mixData, "sup_code"));
			mtrlLevSup = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLevSup && rowIsValid(mtrlLevSup)) {
				qcLevDate105e = mtrlLevSup.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLevSup.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLevSup.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLevSup.getDate("qc_lev_date1916"):null;
			}
		}else if(canCustLev) {
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type"
					+ " and lev_target_value=:lev_target_value";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 2);
			param.setString("lev_target_value", DataRowUtils.getStringOrOld(mixData, "cust_code"));
			mtrlLevCust = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLevCust && rowIsValid(mtrlLevCust)) {
				qcLevDate105e = mtrlLevCust.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLevCust.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLevCust.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLevCust.getDate("qc_lev_date1916"):null;
			}
		}
		// Without a valid supplier or customer row, the material row (lev_target_type 0) is used
		// and the other two are cleared. If the material row is missing or invalid too, message
		// 0641 reports an invalid row and 0612 reports that no row exists.
		if((null == mtrlLevSup || !rowIsValid(mtrlLevSup)) && (null == mtrlLevCust || !rowIsValid(mtrlLevCust))) {
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type ";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 0);
			mtrlLev = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLev && rowIsValid(mtrlLev)) {
				mtrlLevSup = null;
				mtrlLevCust = null;
				qcLevDate105e = mtrlLev.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLev.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLev.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLev.getDate("qc_lev_date1916"):null;
			}else {
				if((null != mtrlLevSup && !rowIsValid(mtrlLevSup))
						|| (null != mtrlLevCust && !rowIsValid(mtrlLevCust))) {
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641",mtrlCode,lauTypeValue,lauTypeValue));
				}else if(null != mtrlLev){
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641",mtrlCode,lauTypeValue,lauTypeValue));
				}else {
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0612",mtrlCode,lauTypeValue,lauTypeValue));
				}
			}
		}
		//获取qc_cl数据的值
		int splSchType = DataRowUtils.getIntOrOld(mixData, "spl_sch_type");
		String splSchCode = DataRowUtils.getStringOrOld(mixData, "spl_sch_code");
		int clRs = DataRowUtils.getIntOrOld(mixData, "cl_rs");
		// History covers audited, non-exempt orders of the same material. It is narrowed below to
		// orders created since the last level change and to the same supplier or customer.
		sql = "select cl_rs from qc_cl where is_audit = 'y' and is_sts_qc != 'y' and org_code=:org_code and mtrl_code=:mtrl_code ";
		param = DataRowImpl.create();
		param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		param.setString("mtrl_code", mtrlCode);
		// 105e rules: level 1 with pass gives rule 2, level 1 with fail gives rule 1, level 2 with
		// pass gives rule 3, and level 3 with fail gives rule 4. Any other combination means no
		// change.
		if(Arrays.asList(1,2,3).contains(splSchType)) {
			int qcLev105e = DataRowUtils.getIntOrOld(mixData, "qc_lev105e");
			if(null != qcLevDate105e) {
				sql += " and created_date >=:qc_lev105e ";
				param.setDate("qc_lev105e", qcLevDate105e);
			}
			if(1 == qcLev105e && 1 == clRs) {
				qcruleType = 2;
			}else if(1 == qcLev105e && 2 == clRs) {
				qcruleType = 1;
			}else if(2 == qcLev105e && 1 == clRs) {
				qcruleType = 3;
			}else if(3 == qcLev105e && 2 == clRs) {
				qcruleType = 4;
			}
		}else if(Arrays.asList(5,6).contains(splSchType)) {
			// 1916 rules compare the level with 7. Level 7 gives rule 2 on pass and rule 1 on
			// fail. Level 5 with pass gives rule 3, and level 8 with fail gives rule 4. Level 9
			// with pass and level 1 with fail are capped to no change.
			int qcLev1916 = DataRowUtils.getIntOrOld(mixData, "qc_lev1916");
			if(null != qcLevDate1916) {
				sql += " and created_date >=:qc_lev1916 ";
				param.setDate("qc_lev1916", qcLevDate1916);
			}
			if(qcLev1916 >= curQcLev1916Def && 1 == clRs) {
				qcruleType = 2;
			}else if(qcLev1916 <= curQcLev1916Def && 2 == clRs) {
				qcruleType = 1;
			}else if(qcLev1916 < curQcLev1916Def && 1 == clRs) {
				qcruleType = 3;
			}else if(qcLev1916 > curQcLev1916Def && 2 == clRs) {
				qcruleType = 4;
			}
			//检验降低到规定数值不再降低；检验提高到规定数值不再提高
			boolean flag1 = qcruleType == 2 && qcLev1916 == 9;
			boolean flag2 = qcruleType == 1 && qcLev1916 == 1;
			if(flag1 || flag2) {
				qcruleType = 0;
			}
		}
		if(qcruleType == 0) {
			return;
		}
		//从qc_spl_rule中获取相关信息
		String ruleSql = "select qcrule_type from qc_spl_rule where org_code =:org_code and spl_sch_code=:spl_sch_code and qcproc_type in (:qcproc_type_list) group by qcrule_type";
		// If the scheme has rules for this process at all, having fewer than four distinct rule
		// types is a setup error (0199).
		DataRow ruleParam = DataRowImpl.create();
		ruleParam.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		ruleParam.setString("spl_sch_code",splSchCode);
		List<Integer> qcprocTypeList = new ArrayList<>();
		qcprocTypeList.add(qcprocType);
		qcprocTypeList.add(0);
		ruleParam.setObject("qcproc_type_list", qcprocTypeList);
		DataTable qcSplRuleTable = masterDaoHelper.select(ruleSql, ruleParam);
		if(qcSplRuleTable.isNotEmpty() && qcSplRuleTable.size() < 4) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0199",mtrlCode));
		}
		// The rule for this exact process and rule type is preferred, then the same rule type with
		// qcproc_type 0. If neither exists, nothing is adjusted.
		DataRow mtrlSplRuleParam = DataRowImpl.create();
		mtrlSplRuleParam.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		mtrlSplRuleParam.setString("spl_sch_code", splSchCode);
		mtrlSplRuleParam.setInt("qcproc_type", qcprocType);
		mtrlSplRuleParam.setInt("qcrule_type", qcruleType);
		DataRow mtrlSplRule = checkHelper.checkData("qc_spl_rule", mtrlSplRuleParam, 0L);
		if(null == mtrlSplRule) {
			mtrlSplRuleParam.setInt("qcproc_type", 0);
			mtrlSplRule = checkHelper.checkData("qc_spl_rule", mtrlSplRuleParam, 0L);
			if(null == mtrlSplRule) {//没有获取到相关没有调整值
				return;
			}
		}
		
		if(canSupLev && null != mtrlLevSup) {
			sql += " and sup_code =:sup_code ";
			param.setString("sup_code", DataRowUtils.getStringOrOld(mixData, "sup_code"));
		}else if(canCustLev && null != mtrlLevCust) {
			sql += " and cust_code =:cust_code ";
			param.setString("cust_code", DataRowUtils.getStringOrOld(mixData, "cust_code"));
		}
		
		
		// Reads the latest spl_lt_qty results, newest first.
		int splLtQty = mtrlSplRule.getInt("spl_lt_qty");
		sql += " order by created_date desc ";
		DataTable qcSplRuleTable2 = masterDaoHelper.selectTop(sql,param,splLtQty);
		if(qcSplRuleTable2.isEmpty()) {
			return;
		}
		int curSplLtQty1 = 0;
		int curSplLtQty2 = 0;
		boolean ltQtyFlag = false;
		// curSplLtQty1 counts consecutive matching results and resets on a miss, while
		// curSplLtQty2 counts all matches. Example for a pass-counting rule with spl_lt_qty1 3 and
		// spl_lt_qty2 3: pass, pass, fail, pass gives consecutive counts 1, 2, 0, 1 and a total of
		// 3, so the total triggers the change on the fourth row.
		for(DataRow mtrlQc1: qcSplRuleTable2.getRows()) {
			int mtrlQcRs = mtrlQc1.getInt("cl_rs");
			boolean isTrue1 = (qcruleType == 2 || qcruleType == 3) && (mtrlQcRs == 1);
			boolean isTrue2 = (qcruleType == 1 || qcruleType == 4) && (mtrlQcRs == 2);
			if(isTrue1 || isTrue2) {
				curSplLtQty1 ++;
				curSplLtQty2++;
				if(mtrlSplRule.existsAndNotEmpty("spl_lt_qty1")
						&& curSplLtQty1 >= mtrlSplRule.getInt("spl_lt_qty1")) {
					ltQtyFlag = true;
					break;
				}else if(mtrlSplRule.existsAndNotEmpty("spl_lt_qty2") 
						&& curSplLtQty2 >= mtrlSplRule.getInt("spl_lt_qty2")) {
					ltQtyFlag = true;
					break;
				}
			}else {
				curSplLtQty1 = 0;
			}
		}
		if(!ltQtyFlag) {
			return;
		}
		
		//更新qc_mtrl_lev
		if(Arrays.asList(1,2,3).contains(splSchType)) {
			// 105e step: rule 1 sets level 2, rule 2 sets level 3, and rules 3 and 4 set level 1.
			// Today's date is stamped to start the next history window. The supplier, customer or
			// material row is updated, in that order of preference.
			if(canSupLev && null != mtrlLevSup) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
	
				mixData1.setObject("old_org_code",mtrlLevSup.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevSup.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevSup.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLevSup.getObject("qc_lev105e"));
				if(mtrlLevSup.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLevSup.getObject("qc_lev_date105e"));
				}
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else if(canCustLev && null != mtrlLevCust) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
	
				mixData1.setObject("old_org_code",mtrlLevCust.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevCust.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevCust.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLevCust.getObject("qc_lev105e"));
				if(mtrlLevCust.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLevCust.getObject("qc_lev_date105e"));
				}
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLev.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLev.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLev.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLev.getObject("qc_lev105e"));
				if(mtrlLev.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLev.getObject("qc_lev_date105e"));
				}
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}
		}else if(Arrays.asList(5,6).contains(splSchType)) {
			// 1916 step: rules 1 and 4 lower the level by one, and rules 2 and 3 raise it by one.
			// Example: level 7 with rule 2 becomes 8.
			if(canSupLev && null != mtrlLevSup) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLevSup.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevSup.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevSup.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLevSup.getObject("qc_lev1916"));
				if(mtrlLevSup.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLevSup.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLevSup.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLevSup.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else if(canCustLev && null != mtrlLevCust) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLevCust.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevCust.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevCust.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLevCust.getObject("qc_lev1916"));
				if(mtrlLevCust.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLevCust.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLevCust.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLevCust.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLev.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLev.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLev.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLev.getObject("qc_lev1916"));
				if(mtrlLev.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLev.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLev.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLev.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}
		}
    }

    /**
     * 将质检项目处理写入事务队列
     *
     * @param dataRow 质检单参数（org_code、cl_code、mtrl_code，MRB 时含 mrb_code）
     * @param lauType 检验类型
     * @param isMrb   是否为 MRB 评审结果
     */
    public void insertTrxQueue(DataRow dataRow, Integer lauType, boolean isMrb) {
        // Reads the stored order; nothing is queued when its is_qctrx is n.
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        if (Objects.equals(clRow.getString("is_qctrx"), "n")) {
            return;
        }

        // Totals per outcome, summed from the LPN rows. Sample quantity is always counted. For a
        // normal result, scrap, passed (lpn_rs 1) and failed (lpn_rs 2) quantities are summed; for
        // MRB, the MRB row's outcome decides which total each LPN quantity goes to.
        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal clScrapQty = BigDecimal.ZERO;
        BigDecimal samQty = BigDecimal.ZERO;
        BigDecimal acceptQty = BigDecimal.ZERO;
        BigDecimal returnSupQty = BigDecimal.ZERO;
        BigDecimal refuseQty = BigDecimal.ZERO;
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal selectPassInStoreQty = BigDecimal.ZERO;
        BigDecimal selectNgInStoreQty = BigDecimal.ZERO;
        BigDecimal selectNgRefuseQty = BigDecimal.ZERO;
        BigDecimal selectNgReturnSupQty = BigDecimal.ZERO;
        BigDecimal selectNgScrapQty = BigDecimal.ZERO;
        BigDecimal maintainQty = BigDecimal.ZERO;
        BigDecimal reworkQty = BigDecimal.ZERO;
        BigDecimal selectNgMaintainQty = BigDecimal.ZERO;
        BigDecimal selectNgReworkQty = BigDecimal.ZERO;
        //获取明细
        String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        DataTable lpns = masterDaoHelper.select(sql, dataRow);

        for (DataRow d : lpns.getRows()) {
            if (d.existsAndNotEmpty("sam_qty")) {
                samQty = NumberUtils.add(samQty, d.getNumeric("sam_qty"));
            }
        }
        if (!isMrb) {
            for (DataRow d : lpns.getRows()) {
                if (d.existsAndNotEmpty("scrap_qty")) {
                    clScrapQty = NumberUtils.add(clScrapQty, d.getNumeric("scrap_qty"));
                }
                if (d.getInt("lpn_rs") == 1) {
                    passQty = NumberUtils.add(passQty, d.getNumeric("lpn_qty"));
                }
                if (d.getInt("lpn_rs") == 2) {
                    ngQty = NumberUtils.add(ngQty, d.getNumeric("lpn_qty"));
                }
            }
        } else {
            //MRB 评审结果处理
            DataRow mrbParams = DataRowImpl.create();
            mrbParams.setString("org_code", dataRow.getString("org_code"));
            mrbParams.setString("mrb_code", dataRow.getString("mrb_code"));
            DataRow mrbRow = checkHelper.checkData("qc_mrb", mrbParams, 1L);
            // mrb_code and bad_store_code are put on the order row, so insertQueue points
            // ref_trx_code at the MRB and sends failed quantities to the bad store.
            clRow.setString("mrb_code", dataRow.getString("mrb_code"));
            if (mrbRow.existsAndNotEmpty("bad_store_code")) {
                clRow.setString("bad_store_code", mrbRow.getString("bad_store_code"));
            }

            // Get the MRB LPN results
            DataTable mrbLpns = qcMrbService.getMrbLpnResult(dataRow);
            for (DataRow d : mrbLpns.getRows()) {
                if (mrbRow.getInt("mrb_rs") == 1) {// 接收
                    acceptQty = NumberUtils.add(acceptQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 2) {// 退货
                    returnSupQty = NumberUtils.add(returnSupQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 3) {// 拒收
                    refuseQty = NumberUtils.add(refuseQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 4) {// 报废
                    scrapQty = NumberUtils.add(scrapQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 5) {// 挑选入库
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgInStoreQty = NumberUtils.add(selectNgInStoreQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 6) {// 挑选拒收
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgRefuseQty = NumberUtils.add(selectNgRefuseQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 7) {// 挑选退货
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgReturnSupQty = NumberUtils.add(selectNgReturnSupQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 8) {// 挑选报废
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgScrapQty = NumberUtils.add(selectNgScrapQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 100) {// 维修
                    maintainQty = NumberUtils.add(maintainQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 101) {// 重工
                    reworkQty = NumberUtils.add(reworkQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 102) {// 既有合格，又有不合格
                    if (d.getInt("lpn_rs") == 2) {
                        if (d.getInt("ng_deal_type") == 1) {// 维修
                            selectNgMaintainQty = NumberUtils.add(selectNgMaintainQty, d.getNumeric("lpn_qty"));
                        } else if (d.getInt("ng_deal_type") == 2) {// 重工
                            selectNgReworkQty = NumberUtils.add(selectNgReworkQty, d.getNumeric("lpn_qty"));
                        } else if (d.getInt("ng_deal_type") == 3) {//报废
                            selectNgScrapQty = NumberUtils.add(selectNgScrapQty, d.getNumeric("lpn_qty"));
                        }
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                }

                // MRB scrap adds only positive scrap_qty values.
                if (d.existsAndNotEmpty("scrap_qty") && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                    clScrapQty = NumberUtils.add(clScrapQty, d.getNumeric("scrap_qty"));
                }
            }
        }
        DataRow tempRow = DataRowImpl.create();
        DataRow mtrlBoard = DataRowImpl.create();
        // Board multiplier per queued material. A composite material queues each component with
        // its summed board_qty, a composite product queues each prod_code group, and any other
        // material queues itself with 1. Example: components X with board 2 and Y with board 3
        // queue two materials, with quantities doubled and tripled.
        sql = "select mtrl_code,prod_code,board_qty from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        DataTable mtrlTable = masterDaoHelper.select(sql, dataRow);
        if (mtrlTable.isNotEmpty()) {
            Map<String, List<DataRowImpl>> mtrlMap = (Map) mtrlTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "mtrl_code")));
            mtrlMap.forEach((k, v) -> v.forEach(d1 -> {
                mtrlBoard.setLong(k, mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d1.getLong("board_qty") : d1.getLong("board_qty"));
                tempRow.setString(k, k);
            }));
        } else {
            sql = "select a.mtrl_code,a.prod_code,a.board_qty,a.complex_mtrl_code from bs_complex_mtrl a inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code  where a.org_code = :org_code and b.complex_prod_code = :mtrl_code";
            mtrlTable = masterDaoHelper.select(sql, dataRow);
            if (mtrlTable.isNotEmpty()) {
                Map<String, List<DataRowImpl>> mtrlMap = (Map) mtrlTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "prod_code")));
                mtrlMap.forEach((k, v) -> v.forEach(d1 -> {
                    mtrlBoard.setLong(k, mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d1.getLong("board_qty") : d1.getLong("board_qty"));
                    tempRow.setString(k, k);
                }));
            }
        }

        //如果没有复合查询到，直接通过基本查询下来覆盖
        if (mtrlBoard.keySet().size() <= 0) {
            mtrlBoard.setLong(clRow.getString("mtrl_code"), 1L);
            tempRow.setString(clRow.getString("mtrl_code"), clRow.getString("mtrl_code"));
        }


        //事务类型
        String passQtyType = "QCS0015";
        // Default transaction type codes. LauTypes 2, 3, 8, 7 and 13 replace some of them and the
        // source type; other lauTypes keep them with source 83, or 94 for MRB.
        String ngQtyType = "QCS0016";
        String clScrapQtyType = "QCS0017";
        String samQtyType = "QCS0018";
        String acceptQtyType = "QCS0019";
        String returnSupQtyType = "QCS0020";
        String refuseQtyType = "QCS0021";
        String scrapQtyType = "QCS0022";
        String selectPassInStoreQtyType = "QCS0023";
        String selectNgInStoreQtyType = "QCS0024";
        String selectNgRefuseQtyType = "QCS0025";
        String selectNgReturnSupQtyType = "QCS0026";
        String selectNgScrapQtyType = "QCS0027";
        String maintainQtyType = "QCS0040";
        String reworkQtyType = "QCS0041";
        String selectNgMaintainQtyType = "QCS0043";
        String selectNgReworkQtyType = "QCS0044";
        int optSrcType = 83;
        if (isMrb) {
            optSrcType = 94;
        }
        if (lauType == 2) {
            optSrcType = 84;
            passQtyType = "QCS0003";
            ngQtyType = "QCS0004";
            clScrapQtyType = "QCS0005";
        } else if (lauType == 3) {
            optSrcType = 85;
            passQtyType = "QCS0006";
            ngQtyType = "QCS0007";
            clScrapQtyType = "QCS0008";
        } else if (lauType == 8) {//生产工序首检
            if (isMrb) {
                optSrcType = 105;
            } else {
                optSrcType = 90;
            }
            passQtyType = "QCS0012";
            ngQtyType = "QCS0013";
            clScrapQtyType = "QCS0014";
            acceptQtyType = "QCS0028";
            refuseQtyType = "QCS0029";
            scrapQtyType = "QCS0030";
            selectPassInStoreQtyType = "QCS0033";
            selectNgScrapQtyType = "QCS0036";
            maintainQtyType = "QCS0031";
            reworkQtyType = "QCS0032";
            selectNgMaintainQtyType = "QCS0034";
            selectNgReworkQtyType = "QCS0035";
        } else if (lauType == 7) {//生产工序巡检
            if (isMrb) {
                optSrcType = 104;
            } else {
                optSrcType = 89;
            }
            passQtyType = "QCS0009";
            ngQtyType = "QCS0010";
            clScrapQtyType = "QCS0011";
            acceptQtyType = "QCS0037";
            refuseQtyType = "QCS0038";
            scrapQtyType = "QCS0039";
            selectPassInStoreQtyType = "QCS0042";
            selectNgScrapQtyType = "QCS0045";
            maintainQtyType = "QCS0040";
            reworkQtyType = "QCS0041";
            selectNgMaintainQtyType = "QCS0043";
            selectNgReworkQtyType = "QCS0044";
        } else if (lauType == 13) {
            if (isMrb) {
                optSrcType = 127;
            } else {
                optSrcType = 126;
            }
            passQtyType = "QCS0054";
            ngQtyType = "QCS0055";
            clScrapQtyType = "QCS0056";
            acceptQtyType = "QCS0057";
            scrapQtyType = "QCS0058";
            selectPassInStoreQtyType = "QCS0059";
            selectNgInStoreQtyType = "QCS0060";
            selectNgScrapQtyType = "QCS0061";
        }

        // One transaction code per call, with trx_seq running across all materials and outcomes.
        // Example: pass 10 and fail 2 with materials X(2) and Y(3), X iterated first, give seq 1 X
        // pass 20, seq 2 X fail 4, seq 3 Y pass 30 and seq 4 Y fail 6.
        long trxSeq = 1;
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", clRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);//事务批号
        for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
            String mtrlCode = tempRow.getString(entry.getKey());
            if (NumberUtils.greater(passQty, BigDecimal.ZERO)) {
                // The last argument is the LPN result the queued row stands for; a value of 2
                // sends the row to the bad store when one is set.
                insertQueue(clRow, trxSeq++, trxCode, passQtyType, mtrlCode, (Long) entry.getValue(), passQty, optSrcType, 1);
            }
            if (NumberUtils.greater(ngQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, ngQtyType, mtrlCode, (Long) entry.getValue(), ngQty, optSrcType, 2);
            }
            if (NumberUtils.greater(clScrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, clScrapQtyType, mtrlCode, (Long) entry.getValue(), clScrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(samQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, samQtyType, mtrlCode, (Long) entry.getValue(), samQty, optSrcType, 1);
            }
            if (NumberUtils.greater(acceptQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, acceptQtyType, mtrlCode, (Long) entry.getValue(), acceptQty, optSrcType, 1);
            }
            if (NumberUtils.greater(returnSupQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, returnSupQtyType, mtrlCode, (Long) entry.getValue(), returnSupQty, optSrcType, 2);
            }
            if (NumberUtils.greater(refuseQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, refuseQtyType, mtrlCode, (Long) entry.getValue(), refuseQty, optSrcType, 2);
            }
            if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, scrapQtyType, mtrlCode, (Long) entry.getValue(), scrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectPassInStoreQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectPassInStoreQtyType, mtrlCode, (Long) entry.getValue(), selectPassInStoreQty, optSrcType, 1);
            }
            if (NumberUtils.greater(selectNgInStoreQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgInStoreQtyType, mtrlCode, (Long) entry.getValue(), selectNgInStoreQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgRefuseQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgRefuseQtyType, mtrlCode, (Long) entry.getValue(), selectNgRefuseQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgReturnSupQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgReturnSupQtyType, mtrlCode, (Long) entry.getValue(), selectNgReturnSupQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgScrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgScrapQtyType, mtrlCode, (Long) entry.getValue(), selectNgScrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(maintainQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, maintainQtyType, mtrlCode, (Long) entry.getValue(), maintainQty, optSrcType, 2);
            }
            if (NumberUtils.greater(reworkQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, reworkQtyType, mtrlCode, (Long) entry.getValue(), reworkQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgMaintainQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgMaintainQtyType, mtrlCode, (Long) entry.getValue(), selectNgMaintainQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgReworkQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgReworkQtyType, mtrlCode, (Long) entry.getValue(), selectNgReworkQty, optSrcType, 2);
            }
        }
    }

  /**
   * 1、lau_type==1：生成审核通过记录（EVT_QCS000014）
   * 2、lau_type==4，且没有cl_cfm_stat字段值：生成计件合格通过生成记录（副产品）（EVT_QCS000018）
   * 3、lau_type==4，且有cl_cfm_stat字段值：生成计件结果确认生成记录（主产品）（EVT_QCS000019）
   * 4、lau_type==6，且没有cl_cfm_stat字段值：生成计件合格通过生成记录（主产品）（EVT_QCS000021）
   * 5、lau_type==6，且有cl_cfm_stat字段值：生成计件合格通过生成记录（主产品）（EVT_QCS000022）
   * 6、lau_type==7：生成切割-回库计件确认确认（EVT_QCS000023）
   * 7、lau_type==8：生成成品检验-回库计件确认记录（EVT_QCS000025）
   * 8、lau_type==9：生成盲批验收生成记录（EVT_QCS000027）
   * 9、lau_type==10：生成变更判定确认记录（EVT_QCS000028）
   * 10、lau_type==11：生成批次确认记录（EVT_QCS000029）
   * 11、lau_type==12：烟包检验-回库计件确认记录（EVT_QCS000030）
   * 12、lau_type==13：生成盲批IPQC拆托生成记录（EVT_QCS000034）
   */
  public void qcsClLpnCreatedBsLogByAudit(DataRow dataRow, Integer lauType) {
    // Writes one document log plus one business log per LPN row for a confirmed order. LauTypes
    // without a branch, such as 2 and 3, keep an empty event code, and confirmRow does not call
    // this method for them.
    String evtCode = "";
    if (lauType == 1) {
      evtCode = "EVT_QCS000014";
    } else if (lauType == 4) {
      evtCode = "EVT_QCS000018";
      if (dataRow.existsAndNotEmpty("cl_cfm_stat")) {
        evtCode = "EVT_QCS000019";
      }
    } else if (lauType == 6) {
      evtCode = "EVT_QCS000021";
      if (dataRow.existsAndNotEmpty("cl_cfm_stat")) {
        evtCode = "EVT_QCS000022";
      }
    } else if (lauType == 7) {
      evtCode = "EVT_QCS000023";
    } else if (lauType == 8) {
      evtCode = "EVT_QCS000025";
    } else if (lauType == 9) {
      evtCode = "EVT_QCS000027";
    } else if (lauType == 10) {
      evtCode = "EVT_QCS000028";
    } else if (lauType == 11) {
      evtCode = "EVT_QCS000029";
    } else if (lauType == 12) {
      evtCode = "EVT_QCS000030";
    } else if (lauType == 13) {
      evtCode = "EVT_QCS000034";
    }


    // bs_doc_log
    BsLogDto bsDocLogDto = new BsLogDto();
    bsDocLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
    bsDocLogDto.getBody().setObject("evt_code", evtCode);
    // First-article (4) and lauType 6 orders are logged against their work order with doc_src_type
    // 3; all others are logged against the order code with 9. The remark holds the display name of
    // cl_rs.
    if (lauType == 6 || lauType == 4) {
      bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("mo_code"));
      bsDocLogDto.getBody().setInt("doc_src_type", 3);
    } else {
      bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("cl_code"));
      bsDocLogDto.getBody().setInt("doc_src_type", 9);
    }
    String clRsValue = columnMapHelper.getColumnValueName("cl_rs", dataRow.getInt("cl_rs"));
    bsDocLogDto.getBody().setObject("remark", clRsValue);
    bsService.insertBsDocLog(bsDocLogDto);

    // bs_log
    if (lauType == 7) {
      // When MES is licensed, lauType 7 stops after the document log and writes no per-LPN logs.
      if (grantHelper.enableMes()) {
        //切割备货入库：如果开启enableMES授权，不在这里写BSLOG
        return;
      }
    }
    String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,"
      + "scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq"
      + " from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
    DataTable lpns = masterDaoHelper.select(sql, dataRow);
    // A lauType 6 order without LPN rows logs a single container built from sd_mqty and cl_rs.
    if (lauType == 6 && lpns.isEmpty()) {
      // qc_cl_lpn表中没有箱记录时，按入参构建一个箱，lpn_rs从入参dataRow中取
      DataRow lpnRow = DataRowImpl.create();
      lpnRow.setNumeric("lpn_qty", dataRow.getNumeric("sd_mqty"));
      lpnRow.setString("cl_code", dataRow.getString("cl_code"));
      lpnRow.setInt("lpn_rs", dataRow.getInt("cl_rs"));
      lpns.add((DataRowImpl) lpnRow);
    }
    List<BsLogDto> bsLogDtoList = new ArrayList<>();
    for (int i = 0; i < lpns.size(); i++) {
      DataRow d = lpns.get(i);
      BsLogDto bsLogDto = new BsLogDto();
      bsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
      bsLogDto.getBody().setObject("evt_code", evtCode);
      if (d.existsAndNotEmpty("lpn_id")) {
        bsLogDto.getBody().setObject("lpn_id", d.getObject("lpn_id"));
      }
      if (d.existsAndNotEmpty("lpn")) {
        bsLogDto.getBody().setObject("lpn", d.getObject("lpn"));
      }
      bsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));
      // Confirmation does not change quantities, so the quantities before and after are the same.
      bsLogDto.getBody().setObject("lpn_qty_bf", d.getObject("lpn_qty"));
      bsLogDto.getBody().setObject("lpn_qty", d.getObject("lpn_qty"));
      bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("cl_code"));
      if (d.existsAndNotEmpty("ext_lpn")) {
        bsLogDto.getBody().setObject("ext_lpn", d.getObject("ext_lpn"));
      }
      if (dataRow.existsAndNotEmpty("mo_code")) {
        bsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
      }
      // When cl_cfm_stat is present it overrides both cl_rs and lpn_rs in the qc_cl_lpn section.
      DataRow otherRow = bsLogDto.add("qc_cl_lpn");
      otherRow.setObject("cl_code", d.getObject("cl_code"));

      //优先取cl_cfm_stat，其次取cl_rs
      if (dataRow.existsAndNotEmpty("cl_cfm_stat")) {
        otherRow.setObject("cl_rs", dataRow.getObject("cl_cfm_stat"));
      } else {
        otherRow.setObject("cl_rs", dataRow.getObject("cl_rs"));
      }
      if (dataRow.existsAndNotEmpty("mo_code")) {
        otherRow.setObject("mo_code", dataRow.getObject("mo_code"));
      }
      if (dataRow.existsAndNotEmpty("sd_trx_code")) {
        otherRow.setObject("sd_trx_code", dataRow.getObject("sd_trx_code"));
      }
      if (dataRow.existsAndNotEmpty("sd_trx_seq")) {
        otherRow.setObject("sd_trx_seq", dataRow.getObject("sd_trx_seq"));
      }
      if (d.existsAndNotEmpty("lpn")) {
        otherRow.setObject("lpn", d.getObject("lpn"));
      }
      otherRow.setObject("lpn_qty", d.getObject("lpn_qty"));
      if (dataRow.existsAndNotEmpty("cl_cfm_stat")) {
        otherRow.setObject("lpn_rs", dataRow.getObject("cl_cfm_stat"));
      } else {
        otherRow.setObject("lpn_rs", d.getObject("lpn_rs"));
      }

      // 添加业务日志时，需判断该箱是不良则把仓库选为不良仓
      if (otherRow.getInt("lpn_rs") == 2 && dataRow.existsAndNotEmpty("bad_store_code")) {
        // A failed container goes to bad_store_code when the caller's row carries one.
        otherRow.setObject("store_code", dataRow.getString("bad_store_code"));
      }
      bsLogDtoList.add(bsLogDto);
    }
    // All per-LPN logs are written in a single insertBsLog call.
    bsService.insertBsLog(bsLogDtoList);
  }

  /**
   * 箱拆分就写业务日志 qcs_cl_lpn_created_bs
   */
  public void qcsClLpnCreatedBsLogBySplit(DataRow dataRow, DataRow oldLpnRow,
                                          DataRow newLpnRow, BigDecimal lpnQty) {
    // Writes two business logs under event EVT_QCS000012, sent one at a time. The source box drops
    // from lpn_qty by lpnQty with lpn_rs 1, and the new box rises from 0 to lpnQty with lpn_rs 2.
    // Example: source 10 split by 3 logs 10 to 7 and 0 to 3. Quantities come from the source row
    // as it was read before the split.
    String evtCode = "EVT_QCS000012";

    //原箱
    BsLogDto oldBsLogDto = new BsLogDto();
    oldBsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
    oldBsLogDto.getBody().setObject("evt_code", evtCode);
    if (oldLpnRow.existsAndNotEmpty("lpn_id")) {
      oldBsLogDto.getBody().setObject("lpn_id", oldLpnRow.getObject("lpn_id"));
    }
    if (oldLpnRow.existsAndNotEmpty("lpn")) {
      oldBsLogDto.getBody().setObject("lpn", oldLpnRow.getObject("lpn"));
    }
    oldBsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));
    oldBsLogDto.getBody().setObject("lpn_qty_bf", oldLpnRow.getNumeric("lpn_qty"));
    oldBsLogDto.getBody().setObject("lpn_qty", NumberUtils
      .subtract(oldLpnRow.getNumeric("lpn_qty"), lpnQty));
    oldBsLogDto.getBody().setString("ref_trx_code", dataRow.getString("cl_code"));
    if (oldLpnRow.existsAndNotEmpty("ext_lpn")) {
      oldBsLogDto.getBody().setObject("ext_lpn", oldLpnRow.getObject("ext_lpn"));
    }
    if (dataRow.existsAndNotEmpty("mo_code")) {
      oldBsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
    }

    DataRow oldOtherRow = oldBsLogDto.add("qc_cl_lpn");
    oldOtherRow.setObject("old_lpn_qty", oldLpnRow.getNumeric("lpn_qty"));
    oldOtherRow
      .setObject("lpn_qty", NumberUtils.subtract(oldLpnRow.getNumeric("lpn_qty"), lpnQty));
    oldOtherRow.setObject("lpn_rs", 1);
    bsService.insertBsLog(oldBsLogDto);

    //拆出的新箱
    BsLogDto newBsLogDto = new BsLogDto();
    newBsLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
    newBsLogDto.getBody().setObject("evt_code", evtCode);
    if (newLpnRow.existsAndNotEmpty("lpn_id")) {
      newBsLogDto.getBody().setObject("lpn_id", newLpnRow.getObject("lpn_id"));
    }
    if (newLpnRow.existsAndNotEmpty("lpn")) {
      newBsLogDto.getBody().setObject("lpn", newLpnRow.getObject("lpn"));
    }
    newBsLogDto.getBody().setString("mtrl_code", dataRow.getString("mtrl_code"));
    newBsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
    newBsLogDto.getBody().setObject("lpn_qty", lpnQty);
    newBsLogDto.getBody().setString("ref_trx_code", dataRow.getString("cl_code"));
    if (newLpnRow.existsAndNotEmpty("ext_lpn")) {
      newBsLogDto.getBody().setObject("ext_lpn", newLpnRow.getObject("ext_lpn"));
    }
    if (dataRow.existsAndNotEmpty("mo_code")) {
      newBsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
    }

    DataRow newOtherRow = newBsLogDto.add("qc_cl_lpn");
    if (newLpnRow.existsAndNotEmpty("lpn")) {
      newOtherRow.setObject("lpn", newLpnRow.getObject("lpn"));
    }
    newOtherRow.setObject("lpn_qty", lpnQty);
    newOtherRow.setObject("lpn_rs", 2);
    bsService.insertBsLog(newBsLogDto);
  }

  /**
   * First of the two value-import checks. It reads mg_type from bs_mtrl and loads the order's
   * values, projects and LPN rows (narrowed by sub_mtrl_code when given) into params for
   * importProcSplCountCheck. Each import row gets err_index and is checked on its own; any
   * exception is logged and its message stored in _error_message_, so one bad row does not stop
   * the rest.
   */
  public void importProcBaseCheck(DataRow params, DataRow result) {
    DataTable importData = result.getObject("result_data", DataTable.class);
    DataRow mtrlParams = DataRowImpl.create();
    mtrlParams.setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
    mtrlParams.setString("mtrl_code", DataRowUtils.getStringOrOld(params, "mtrl_code"));
    // The lookup uses params itself, which carries org_code and mtrl_code.
    DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 9L);

    //取物料的管理类型并set到数据中
    int mgType = mtrlRow.getInt("mg_type");
    params.setInt("mg_type", mgType);
    //按子物料过滤抽检方案
    String innerSql = "";
    if (params.existsAndNotEmpty("sub_mtrl_code")) {
      innerSql = innerSql + " and qc_cl_prj.sub_mtrl_code = qc_cl_proc.sub_mtrl_code ";
    }
    String sql = "select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,"
      + "qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name"
      + " from qc_cl_proc \n"
      + "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code "
      + "and qc_cl_prj.cl_code = qc_cl_proc.cl_code "
      + "and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n"
      + innerSql
      + "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code "
      + "and qc_cl.cl_code = qc_cl_proc.cl_code \n"
      + "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code "
      + "and qc_cl_lpn.cl_code = qc_cl_proc.cl_code "
      + "and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n"
      + "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code "
      + "and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code "
      + "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code "
      + "and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code "
      + "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ";
    if (params.existsAndNotEmpty("sub_mtrl_code")) {
      sql = sql + " and qc_cl_proc.sub_mtrl_code = :sub_mtrl_code";
    }
    DataTable procTable = masterDaoHelper.select(sql, params);

    // 根据子物料来过滤抽检方案
    sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,"
      + "qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,"
      + "qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac,qc_cl_prj.spl_re,"
      + "qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,"
      + "qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,"
      + "qc_cl_prj.spl_item_rs,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \n"
      + "from qc_cl_prj \n"
      + "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code"
      + " and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n"
      + "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
    if (params.existsAndNotEmpty("sub_mtrl_code")) {
      sql = sql + " and qc_cl_prj.sub_mtrl_code = :sub_mtrl_code";
    }
    DataTable prjTable = masterDaoHelper.select(sql, params);
    sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,"
      + "scrap_qty,sng_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
    DataTable lpnTable = masterDaoHelper.select(sql, params);

    params.setObject("proc_table", procTable);
    params.setObject("prj_table", prjTable);
    params.setObject("lpn_table", lpnTable);

    // prjTable,lpnTable的查找在循环内按每行的条件过滤
    DataRow clRow = checkHelper.checkData("qc_cl", params, 1L);

    // Rows that already carry an error from parsing are left unchanged.
    for (int i = 0; i < importData.size(); i++) {
      DataRow drow = importData.get(i);
      drow.setInt("err_index", i);
      if (!drow.existsAndNotEmpty("_error_message_")) {
        try {
          // spl_prj_code and lpn_rs are required, lpn_rs must be 1 or 2, and the project must
          // exist on the order (0680).
          checkHelper.checkDataRow(drow, new String[]{"spl_prj_code", "lpn_rs"}, 3L);
          checkHelper.checkNumberDataRow(drow, "lpn_rs", 32768L,
            BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
          checkHelper.checkStat(drow, "spl_prj_code", "lpn_rs", new int[]{1, 2});
          Optional<DataRowImpl> findFirst = prjTable.stream().filter(e -> Objects
            .equals(drow.getString("spl_prj_code"), e.getString("spl_prj_code"))).findFirst();
          if (!findFirst.isPresent()) {
            throw new BusinessException(
              messageHelper.getAsFormat("qc.msg.0680", new Object[]{drow.getString("spl_prj_code")}));
          }
          // Each value is attached to an LPN row: by lpn for mg_type 1, by lotno for mg_type 3,
          // and to the first LPN row otherwise. A missing lpn or lot is reported with message
          // 0681.
          if (mgType == 1) {
            checkHelper.checkDataRow(drow, new String[]{"lpn"}, 3L);
            Optional<DataRowImpl> findLpnFirst = lpnTable.stream()
              .filter(e -> Objects.equals(drow.getString("lpn"), e.getString("lpn")))
              .findFirst();
            if (!findLpnFirst.isPresent()) {
              throw new BusinessException(messageHelper.getAsFormat("qc.msg.0681",
                new Object[]{messageHelper.getColumn("lpn"), drow.getString("lpn")}));
            }
            drow.setLong("lpn_seq", findLpnFirst.get().getLong("seq"));
          } else if (mgType == 3) {//批号管理
            checkHelper.checkDataRow(drow, new String[]{"lotno"}, 3L);
            Optional<DataRowImpl> findLpnFirst = lpnTable.stream()
              .filter(e -> Objects.equals(drow.getString("lotno"), e.getString("lotno")))
              .findFirst();
            if (!findLpnFirst.isPresent()) {
              throw new BusinessException(messageHelper.getAsFormat("qc.msg.0681",
                new Object[]{messageHelper.getColumn("lotno"), drow.getString("lotno")}));
            }
            drow.setLong("lpn_seq", findLpnFirst.get().getLong("seq"));
          } else {
            drow.setLong("lpn_seq", lpnTable.get(0).getLong("seq"));
          }
          //根据抽检方案判定结果
          if (findFirst.get().getInt("val_src_type") == 2) {
            //手动录入时检验结果必填
            checkHelper.checkDataRow(drow, new String[]{"qc_value"}, 3L);
            //手动录入时，检验结果必须是个数字
            boolean isNum = CoreUtils.isNumeric(drow.getString("qc_value"));
            // A manually entered project (val_src_type 2) needs a numeric qc_value. The imported
            // lpn_rs is then replaced by the range check against spl_std: 1 inside the range, 2
            // outside.
            if (!isNum) {
              throw new BusinessException(
                messageHelper.getAsFormat("qc.msg.0687", new Object[]{messageHelper.getColumn("qc_value")}));
            }
            DataRow stdParams = DataRowImpl.create();
            stdParams.setString("astdvalue", findFirst.get().getString("spl_std"));
            stdParams.setNumeric("acompvalue", new BigDecimal(drow.getString("qc_value")));
            DataRow stdRes = bsService.valueWithInStdRange(stdParams);
            drow.setInt("lpn_rs", Objects.equals(stdRes.getString("iscomppass"),
              "y") ? 1 : 2);
          }
          //导入时scrap_qty要做一次判断
          if (drow.existsAndNotEmpty("scrap_qty")) {
            // For lau_types 8, 7 and 12 an imported scrap quantity is reset to zero, except for 12
            // and 7 orders with cl_lb_type 1.
            checkHelper.checkNumberDataRow(drow, "scrap_qty", 2051L,
              BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
            if (Arrays.asList(new Integer[]{8, 7, 12})
              .contains(clRow.getInt("lau_type"))) {
              boolean resetScarpQty = true;
              // lau_type为12或7且cl_lb_type为1时保留报废数量
              if ((12 == clRow.getInt("lau_type")
                || 7 == clRow.getInt("lau_type"))
                && clRow.existsAndNotEmpty("cl_lb_type")
                && clRow.getInt("cl_lb_type") == 1) {
                resetScarpQty = false;
              }
              if (resetScarpQty) {
                drow.setNumeric("scrap_qty", BigDecimal.ZERO);
              }
            }
          }

          //选值才需要判断存在，不选不管
          if (drow.existsAndNotEmpty("ng_item_code")) {
            // A defect item is checked against bs_ng_item only when one is given.
            DataRow selectParams = DataRowImpl.create();
            selectParams.setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
            selectParams.setString("ng_item_code", drow.getString("ng_item_code"));
            checkHelper.checkData("bs_ng_item", selectParams, 9L);
          }
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
          drow.setString("_error_message_", ex.getMessage());
        }
      }
    }
    // rebuildResult runs after every row has been checked, so the errors set above appear in the
    // result.
    importHelper.rebuildResult(params, result);
  }

    /**
     * 导入时验证样本数量
     *
     * @param params
     * @param result
     */
    public void importProcSplCountCheck(DataRow params, DataRow result) {
        // Second import check, relying on the mg_type and tables that importProcBaseCheck left in
        // params. It checks scrap against container quantity and sample counts per project and per
        // container, and it computes 1916 results for fully sampled type-6 projects into
        // result.prjs. Errors for a row are joined with <br/> and matched to it through err_index.
        DataTable importData = result.getObject("result_data", DataTable.class);
        int mgType=params.getInt("mg_type");
        DataTable procTable = params.getObject("proc_table", DataTable.class);
        DataTable prjTable = params.getObject("prj_table", DataTable.class);

        DataTable lpnTable = params.getObject("lpn_table", DataTable.class);
        DataRow clRow = checkHelper.checkData("qc_cl", params, 1L);
        Map<Integer, String> errorMap = new HashMap<>(16);
        Map<String,List<DataRowImpl>> lpnMap=null;
        // Groups the imported rows by container: by lpn for mg_type 1, by lotno for 3, and under
        // the single key mtrl_code otherwise.
        if (mgType==1) {
             lpnMap = importData.stream().collect(Collectors.groupingBy(e->e.getString("lpn")));

        } else if(mgType==3){
            lpnMap=importData.stream().collect(Collectors.groupingBy(e->e.getString("lotno")));
        }
        else {
            lpnMap=new HashMap<>();
            lpnMap.put("mtrl_code",importData.getRows());
        }
        //已导入待验证的报废数量
        Map<String,BigDecimal> scrapRow=new HashMap<>(16);
        // Sums imported scrap per group; rows without scrap_qty add nothing.
        lpnMap.entrySet().forEach(e->{
            e.getValue().forEach(d->{
                if(d.existsAndNotEmpty("scrap_qty")){
                    scrapRow.put(e.getKey(),null!=scrapRow.get(e.getKey())?NumberUtils.add(scrapRow.get(e.getKey()),d.getNumeric("scrap_qty")):d.getNumeric("scrap_qty"));
                }
            });
        });
        Map<String,List<DataRowImpl>> finalLpnMap = lpnMap;
        scrapRow.entrySet().forEach(e->{
            StringBuilder sb=new StringBuilder();
            // Scrap above the container's lpn_qty is an error. For mg_type 3 the per-lot
            // comparison runs only when the total also exceeds the first LPN row's quantity; other
            // types compare against the first row alone.
            if(mgType==1){
                lpnTable.forEach(d->{
                    if (Objects.equals(d.getString("lpn"), e.getKey())&&NumberUtils.greater(scrapRow.get(e.getKey()),d.getNumeric("lpn_qty"))){
                        sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("lpn"),d.getString("lpn"),scrapRow.get(e.getKey()),NumberUtils.toStr(d.getNumeric("lpn_qty"))));
                    }
                });
            }else if(mgType==3){
                if(NumberUtils.greater(scrapRow.get(e.getKey()),lpnTable.get(0).getNumeric("lpn_qty"))){
                    lpnTable.forEach(d->{
                        if (Objects.equals(d.getString("lotno"), e.getKey())&&NumberUtils.greater(scrapRow.get(e.getKey()),d.getNumeric("lpn_qty"))){
                            sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("lotno"),d.getString("lotno"),scrapRow.get(e.getKey()),NumberUtils.toStr(d.getNumeric("lpn_qty"))));
                        }
                    });
                }
            }else {
                if (NumberUtils.greater(scrapRow.get(e.getKey()),lpnTable.get(0).getNumeric("lpn_qty"))){
                    sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("mtrl_code"),params.getString("mtrl_code"),scrapRow.get(e.getKey()),NumberUtils.toStr(lpnTable.get(0).getNumeric("lpn_qty"))));
                }
            }
            // The message lands on the group's first imported row, ahead of any message already
            // stored for it.
            if(sb.length()>0){
                int errIndex = finalLpnMap.get(e.getKey()).get(0).getInt("err_index");
                errorMap.put(errIndex,errorMap.get(errIndex)==null?sb.toString():sb.append("<br/>").append(errorMap.get(errIndex)).toString());


            }
        });


        //已导入待验证的样本数量分组
        Map<String,List<DataRowImpl>> importPrjSplQtyMap = importData.stream().collect(Collectors.groupingBy(e->e.getString("spl_prj_code")));
        //已验证的样本数量分组
        Map<String,List<DataRowImpl>> procPrjSplQtyMap = procTable.stream().collect(Collectors.groupingBy(e->e.getString("spl_prj_code")));

        // The samples allowed per project are spl_sqty (truncated) times spl_count. Example: 5
        // times 2 allows 10, so 6 saved plus 5 imported values is an error on the project's first
        // imported row.
        prjTable.forEach(d -> {
            int totalSplQty=d.getNumeric("spl_sqty").intValue()*d.getInt("spl_count");
            int hasSplQty=0;
            if(null!=procPrjSplQtyMap.get(d.getString("spl_prj_code"))){
                hasSplQty+=procPrjSplQtyMap.get(d.getString("spl_prj_code")).size();
            }
            if(null!=importPrjSplQtyMap.get(d.getString("spl_prj_code"))){
                hasSplQty+=importPrjSplQtyMap.get(d.getString("spl_prj_code")).size();
            }
            if(hasSplQty>totalSplQty){
                String errMsg = messageHelper.getAsFormat("qc.msg.0684",d.getString("spl_prj_code"));
                int errIndex = importPrjSplQtyMap.get(d.getString("spl_prj_code")).get(0).getInt("err_index");
                errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
            }
        });
        DataTable prjResTable=new DataTable();
        prjTable.forEach(d -> {
            int totalSplQty=d.getNumeric("spl_sqty").intValue()*d.getInt("spl_count");
            int hasSplQty=0;
            List<DataRowImpl> prjProc = procPrjSplQtyMap.get(d.getString("spl_prj_code"));
            List<DataRowImpl> importProc = importPrjSplQtyMap.get(d.getString("spl_prj_code"));
            List<DataRowImpl> allProc=new ArrayList<>();
            if(null!=prjProc){
                allProc.addAll(prjProc);

            }
            if(null!=importProc){
                allProc.addAll(importProc);
            }
            hasSplQty=allProc.size();
            // Type 6 projects holding exactly the full sample: identical values are rejected
            // (0686). Otherwise the spec range from spl_std, using the last value and the level,
            // bounds get1916Result over all saved and imported values.
            if(d.getInt("spl_sch_type")==6&&allProc.size()>0){
                if(hasSplQty==totalSplQty){
                    boolean sameFlag=true;
                    BigDecimal qcValue=new BigDecimal(allProc.get(0).getString("qc_value"));
                    for (DataRowImpl e : allProc) {
                        if (NumberUtils.notEqual(qcValue,new BigDecimal(e.getString("qc_value")))){
                            sameFlag=false;
                            break;
                        }
                    }
                    if (sameFlag){
                        String errMsg = messageHelper.getAsFormat("qc.msg.0686", d.getString("spl_prj_code"), d.getString("spl_sch_code"), d.getString("spl_std"));
                        int errIndex = importPrjSplQtyMap.get(d.getString("spl_prj_code")).get(0).getInt("err_index");
                        errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
                        return;
                    }
                    DataRow stdParams=DataRowImpl.create();
                    stdParams.setString("astdvalue",d.getString("spl_std"));
                    stdParams.setNumeric("acompvalue",new BigDecimal(allProc.get(allProc.size()-1).getString("qc_value")));
                    stdParams.setInt("asql_lev",d.getInt("spl_lev"));
                    DataRow stdRes = bsService.valueWithInStdRange(stdParams);
                    DataRow prjParams=DataRowImpl.create();
                    prjParams.setString("org_code",params.getString("org_code"));
                    prjParams.setString("mtrl_code",params.getString("mtrl_code"));
                    prjParams.setString("cl_code",params.getString("cl_code"));
                    prjParams.setString("spl_prj_code",d.getString("spl_prj_code"));
                    prjParams.setInt("spl_sch_type",d.getInt("spl_sch_type"));
                    prjParams.setString("spl_sch_code",d.getString("spl_sch_code"));
                    prjParams.setNumeric("sd_mqty",clRow.getNumeric("sd_mqty"));
                    prjParams.setInt("spl_lev",d.getInt("spl_lev"));
                    prjParams.setInt("aql",d.getInt("aql"));
                    prjParams.setNumeric("low_value",new BigDecimal(stdRes.getString("size_min")));
                    prjParams.setNumeric("high_value",new BigDecimal(stdRes.getString("size_max")));
                    prjParams.setString("qc_value",StringUtils.join(allProc.stream().map(e->e.getString("qc_value")).collect(Collectors.toList()),","));
                    DataRow prjRes = get1916Result(prjParams, clRow.getInt("lau_type"));
                    prjRes.setString("spl_prj_code",d.getString("spl_prj_code"));
                    prjResTable.add((DataRowImpl)prjRes);
                }
            }

        });
        // prjs holds one result row per judged project, tagged with its spl_prj_code.
        result.setObject("prjs",prjResTable);
        //已导入待验证的样本按项目,按批号分组
        Map<String,List<DataRowImpl>> importPrjMap = importData.stream().collect(Collectors.groupingBy(e-> {
            if(mgType==1) {
                return e.getString("spl_prj_code") + "," + e.getString("lpn");
            }else if(mgType==2){
                return e.getString("spl_prj_code") + "," + params.getString("mtrl_code");
            }else {
                return e.getString("spl_prj_code") + "," + e.getString("lotno");
            }
        }));
        //已验证的样本数量分组
        Map<String,List<DataRowImpl>> procPrjMap = procTable.stream().collect(Collectors.groupingBy(e->{
            if(mgType==1) {
                return e.getString("spl_prj_code") + "," + e.getString("lpn");
            }else if(mgType==2){
                return e.getString("spl_prj_code") + "," + params.getString("mtrl_code");
            }else {
                return e.getString("spl_prj_code") + "," + e.getString("lotno");
            }
        }));
        // Rows are grouped by project plus container: the lpn for mg_type 1, the material for 2,
        // and lotno otherwise. Saved values with the same key are added to each group's count.
        importPrjMap.entrySet().forEach(e->{
            int lpnCount=e.getValue().size();
            if(null!=procPrjMap.get(e.getKey())){
                lpnCount+=procPrjMap.get(e.getKey()).size();
            }
            String splPrjCode = e.getKey().split(",")[0];
            DataRow prjRow = prjTable.stream().filter(d -> Objects.equals(d.getString("spl_prj_code"), splPrjCode)).findFirst().get();
            DataRow lpnRow = lpnTable.get(0);
            if(mgType==1) {
                lpnRow=lpnTable.stream().filter(d->Objects.equals(d.getString("lpn"),e.getKey().split(",")[1])).findFirst().get();
            }else if(mgType==3){
                lpnRow=lpnTable.stream().filter(d->Objects.equals(d.getString("lotno"),e.getKey().split(",")[1])).findFirst().get();

            }
            // Per container, the value count divided by spl_count (integer division) may not
            // exceed init_lqty rounded up. Example: init_lqty 2.3 rounds up to 3; with spl_count
            // 2, 7 values give 3 and pass, while 8 give 4 and fail.
            BigDecimal lpnQty = lpnRow.getNumeric("init_lqty").setScale(0, RoundingMode.UP);
            String errMsg="";
            if(lpnCount/prjRow.getInt("spl_count")>lpnQty.intValue()) {
                if(mgType==1) {
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("lpn"), lpnRow.getString("lpn"));
                }else if(mgType==2){
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"));
                }else {
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("lotno"), lpnRow.getString("lotno"));
                }
            }
            if (StringUtils.isNotEmpty(errMsg)){
                int errIndex = importPrjMap.get(e.getKey()).get(0).getInt("err_index");
                errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
            }
        });
        // Each collected message replaces the _error_message_ of the row with the matching
        // err_index.
        errorMap.entrySet().forEach(e->{
            importData.forEach(d->{
                if(e.getKey().intValue()==d.getInt("err_index")){
                    d.setString("_error_message_",e.getValue());
                }
            });
        });
        importHelper.rebuildResult(params, result);
    }

    /**
     * 插入消息队列
     *
     * @param clRow        单据
     * @param trxSeq       事务序列
     * @param trxCode      事务代码
     * @param trxType      事务类型
     * @param boardQty     单版数量
     * @param qty          数量
     * @param optSrcType   操作来源类型
     */
    private void insertQueue(DataRow clRow, long trxSeq, String trxCode, String trxType, String mtrlCode,long boardQty, BigDecimal qty, int optSrcType,int lpnRs) {
        // Inserts one bs_queue row whose quantity is qty times boardQty. Supplier, SKU and lot
        // come from the order when present. The reference is the MRB code if the order row carries
        // one, otherwise the order code. Rows start unposted, with trx_post n and post_num 0.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        dataRow.setObject("org_code", clRow.getObject("org_code"));
        dataRow.setObject("trx_code", trxCode);
        dataRow.setObject("trx_seq", trxSeq);
        dataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        dataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        dataRow.setObject("trx_type", trxType);
        dataRow.setObject("o_inf_type", 1);


        dataRow.setObject("mtrl_code", mtrlCode);
        dataRow.setObject("quantity", NumberUtils.multiply(qty, boardQty));
        if (clRow.existsAndNotEmpty("sup_code")) {
            dataRow.setObject("sup_code", clRow.getString("sup_code"));
        }
        // Only rows for failed quantity (lpnRs 2) go to the bad store.
        if (lpnRs==2&&clRow.existsAndNotEmpty("bad_store_code")){
            dataRow.setObject("store_code",clRow.getString("bad_store_code"));
        }
        if(clRow.existsAndNotEmpty("mrb_code")){
            dataRow.setObject("ref_trx_code",clRow.getString("mrb_code"));
        }else{
            dataRow.setObject("ref_trx_code", clRow.getString("cl_code"));
        }
        dataRow.setObject("ref_trx_seq", DataRowUtils.getLongOrOldDef(clRow,"ref_trx_seq",0L));
        dataRow.setObject("merge_qty", BigDecimal.ZERO);
        if (clRow.existsAndNotEmpty("sku_code")) {
            dataRow.setObject("sku_code", clRow.getString("sku_code"));
        }
        if (clRow.existsAndNotEmpty("lotno")) {
            dataRow.setObject("erp_lotno", clRow.getString("lotno"));
        }
        dataRow.setObject("opt_src_type", optSrcType);
        dataRow.setObject("trx_post", "n");
        dataRow.setObject("post_num", 0);
        dataRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", dataRow);

    }

    /**
     * 质检处理单通用校验，并汇总LPN数量
     * @param dataRow
     * @param lauType
     */
    private void commonQcClVaildate(DataRow dataRow, Integer lauType) {
        // Shared save checks: LPN rows are required in some states, exempt orders are completed
        // automatically, tspl_ctrl is forced for mg_type 2 and 3, sd_mqty and pack_cnt are taken
        // from the LPN rows, and LPN conflicts with other orders are refused.
        String isStsQc = DataRowUtils.getStringOrOld(dataRow, "is_sts_qc");

        // 免检、非初始状态或 tspl_ctrl 为 1 时，LPN 明细不能为空
        if (Objects.equals(isStsQc, "y")
                || DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0
                || DataRowUtils.getIntOrOld(dataRow, "tspl_ctrl") == 1) {
            // The LPN table counts as empty when it is missing or has no rows; rows marked for
            // deletion are not subtracted at this point.
            boolean canLpnEmpty = dataRow.notExistsOrIsEmpty("qc_cl_lpn") 
                    || dataRow.existsAndNotEmpty("qc_cl_lpn") && ((DataTable) dataRow.getObject("qc_cl_lpn")).isEmpty();
            if (canLpnEmpty) {
                throw new BusinessException(messageHelper.get("qc.msg.0076"));
            }
        }

        String stsQcNeedAuditPrm = bsOrgPrmService
                .getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp087", false);
        // An exempt order whose lauType is not listed in bsp087 is completed on save. It gets
        // cl_stat 3, cl_rs 1 and is_audit y with user and time stamps, and every project and LPN
        // row is set to 1. The LPN table was required by the check above.
        boolean stsQcNeedAudit = BsUtils.includeElement(stsQcNeedAuditPrm, new Object[] { lauType });
        if (Objects.equals(isStsQc, "y") 
                && !stsQcNeedAudit) {
            dataRow.setInt("cl_stat", 3);
            dataRow.setInt("cl_rs", 1);
            dataRow.setString("is_audit", "y");
            dataRow.setString("audit_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("audit_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("cl_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("cl_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("sd_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("sd_date", masterDaoHelper.getServerDateTime());

            DataTable dataTablePrj = dataRow.getObject("qc_cl_prj", DataTable.class);
            dataTablePrj.forEach(d -> d.setInt("spl_item_rs", 1));

            DataTable dataTableLpn = dataRow.getObject("qc_cl_lpn", DataTable.class);
            dataTableLpn.forEach(d -> d.setInt("lpn_rs", 1));
        }

        int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
        if (mgType == 3 || mgType == 2) {
            dataRow.setInt("tspl_ctrl", 2);
        }
        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {
            DataTable dataTableLpn = dataRow.getObject("qc_cl_lpn", DataTable.class);

            BigDecimal sdLpnQty = BigDecimal.ZERO;
            List<String> lpns = new ArrayList<String>();
            int totalFlag = 0;
            // Totals lpn_qty plus scrap_qty plus sam_qty over the non-deleted rows. Example: rows
            // (10, 1, 0) and (5, 0, 1) give 17 with pack_cnt 2.
            for (DataRow lpnRow : dataTableLpn.getRows()) {
                boolean canTotal = lpnRow.notExistsOrIsEmpty("_update_type_")
                        || lpnRow.existsAndNotEmpty("_update_type_") 
                                && !Objects.equals(lpnRow.getString("_update_type_"), "delete");
                if (canTotal) {
                    totalFlag++;
                    sdLpnQty = NumberUtils.add(sdLpnQty, DataRowUtils.getNumericOrOld(lpnRow, "lpn_qty"));
                    sdLpnQty = NumberUtils.add(sdLpnQty,
                            DataRowUtils.getNumericOrOldDef(lpnRow, "scrap_qty", BigDecimal.ZERO));
                    sdLpnQty = NumberUtils.add(sdLpnQty,
                            DataRowUtils.getNumericOrOldDef(lpnRow, "sam_qty", BigDecimal.ZERO));

                    if (mgType == 1) {
                        lpns.add(DataRowUtils.getStringOrOld(lpnRow, "lpn"));
                    }
                }
            }

            // 批次才验证
            if (mgType == 1
                    && dataRow.notExistsOrIsEmpty("out_system_push") 
                    && Arrays.asList(new Integer[] { 1, 4, 6 }).contains(lauType)) {

                // For hand-entered lauType 1, 4 or 6 orders with mg_type 1, no LPN may be on
                // another unconfirmed order. LPNs are queried in batches of 200 to keep the IN
                // list short.
                String sql = "select qc_cl_lpn.lpn, qc_cl_lpn.cl_code from qc_cl_lpn \n"
                        + "inner join qc_cl on qc_cl.org_code  = qc_cl_lpn.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
                        + "where qc_cl_lpn.lpn in (:lpns) and qc_cl_lpn.org_code = :org_code and qc_cl.is_audit = 'n' and qc_cl.cl_code <> :cl_code";
                DataRow params = DataRowImpl.create();
                params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                params.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));

                List<List<String>> grpList = BsUtils.splitList(lpns, 200);
                for (List<String> lpnList : grpList) {
                    params.setObject("lpns", lpnList);
                    DataRow drow = masterDaoHelper.selectOne(sql, params);
                    if (null != drow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0077", new Object[] {
                                drow.getString("lpn"), drow.getString("cl_code")
                        }));
                    }
                }

                // LauTypes 4 and 6 also refuse an LPN on another confirmed order whose qc_cl_cfm
                // row still has cl_cfm_stat 0. The message depends on that order's lau_type.
                if (lauType == 4 || lauType == 6) {
                    sql = "select qc_cl_lpn.lpn, qc_cl_lpn.cl_code, qc_cl.lau_type from qc_cl_lpn \n"
                            + "   inner join qc_cl on qc_cl.org_code  = qc_cl_lpn.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
                            + "   inner join qc_cl_cfm on qc_cl.org_code  = qc_cl_cfm.org_code and qc_cl.cl_code = qc_cl_cfm.cl_code \n"
                            + "   where qc_cl_lpn.lpn in (:lpns) and qc_cl_lpn.org_code = :org_code and qc_cl.is_audit = 'y' and cl_cfm_stat = 0 and qc_cl.cl_code <> :cl_code";
                    
                    params = DataRowImpl.create();
                    params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
                    for (List<String> lpnList : grpList) {
                        params.setObject("lpns", lpnList);
                        
                        DataRow drow = masterDaoHelper.selectOne(sql, params);
                        if (null != drow) {
                            if (drow.getInt("lau_type") == 4) {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0179", new Object[] {
                                        drow.getString("lpn"), drow.getString("cl_code")
                                }));
                            }
                            else {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0659", new Object[] {
                                        drow.getString("lpn"), drow.getString("cl_code")
                                }));
                            }
                        }
                    }
                }
            }

            // sd_mqty and pack_cnt are replaced only when the total is positive, so an all-zero
            // table keeps the quantity that was entered.
            if (NumberUtils.greater(sdLpnQty, BigDecimal.ZERO)) {
                dataRow.setNumeric("sd_mqty", sdLpnQty);
                dataRow.setInt("pack_cnt", totalFlag);
            }
        }
    }

    /**
     * 获取 新品免检标识<br>
     * */
    private void getTsplCtrl(DataRow dataRow, Integer lauType) {
        // Resolves tspl_ctrl into the row. A value of 1 already present is kept. Otherwise a valid
        // qc_mtrl row supplies the value, where 0 becomes 1 if bsp091 lists the lauType and 2 if
        // not; mg_type 2 or 3 always forces 2. Example: qc_mtrl value 0, bsp091 listing 1, lauType
        // 1 and mg_type 1 give 1. Without a qc_mtrl row the row's own value, or 2, is kept.
        Integer tsplCtrl = DataRowUtils.getIntOrOldDef(dataRow, "tspl_ctrl", 2);
        if (tsplCtrl == 1) {
            return;
        }

        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        
        String sql = "select qc_mtrl.tspl_ctrl,qc_mtrl.tspl_type_code, qc_tspl_type.tspl_type_name "
                + "from qc_mtrl left join qc_tspl_type on qc_tspl_type.org_code = qc_mtrl.org_code and qc_tspl_type.tspl_type_code = qc_mtrl.tspl_type_code "
                + " where qc_mtrl.org_code = :org_code and qc_mtrl.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y'";
        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);
        
        DataRow drow = masterDaoHelper.selectOne(sql, params);
        if (null != drow) {
            tsplCtrl = drow.getInt("tspl_ctrl");
            if (tsplCtrl == 0) {
                tsplCtrl = 2;
                String tsplCtrlPrm = bsOrgPrmService
                        .getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp091", false);
                if (BsUtils.includeElement(tsplCtrlPrm, new Object[] { lauType })) {
                    tsplCtrl = 1;
                }
            }
            // The test-sample type is filled from qc_mtrl only when the row has none.
            if (dataRow.notExistsOrIsEmpty("tspl_type_code") && drow.existsAndNotEmpty("tspl_type_code")) {
                dataRow.setString("tspl_type_code", drow.getString("tspl_type_code"));
                dataRow.setString("tspl_type_name", drow.getString("tspl_type_name"));
            }
        }
        if (dataRow.notExistsOrIsEmpty("mg_type")) {
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
            drow = checkHelper.checkData("bs_mtrl", params, 9L);
            dataRow.setInt("mg_type", drow.getInt("mg_type"));
        }

        int mgType = DataRowUtils.getIntOrOld(dataRow, "mg_type");
        if (mgType == 3 || mgType == 2) {
            tsplCtrl = 2;
        }
        dataRow.setInt("tspl_ctrl", tsplCtrl);
    }

    /**
     * 获取商品免检标识<br>
     * */
    private void getIsStsQc(DataRow dataRow, Integer lauType) {
        // Resolves is_sts_qc into the row. A y already present is kept; otherwise the value starts
        // as n and takes qc_mtrl's value, and then a valid supplier or customer level row, or
        // failing that the material level row, overrides it. Unlike getQcLev, a missing or invalid
        // level row raises nothing.
        String isStsQc = DataRowUtils.getStringOrOldDef(dataRow, "is_sts_qc", "n");
        if (Objects.equals("y", isStsQc)) {
            return;
        }

        dataRow.setString("is_sts_qc", "n");

        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        
        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);

        DataRow drow = checkHelper.checkData("qc_mtrl", params, 0L);
        if (null != drow && rowIsValid(drow)) {
            dataRow.setString("is_sts_qc", drow.getString("is_sts_qc"));
        }
        else {
            return;
        }
        
        if (Objects.equals("y", drow.getString("is_sts_qc"))) {
            return;
        }

        // The level tables are consulted only when qc_lev_target lists the lauType; otherwise the
        // qc_mtrl value stands.
        String qcLevTarget = drow.getString("qc_lev_target");
        if (!BsUtils.includeElement(qcLevTarget, new Object[] { lauType })) {
            return;
        }
        
        DataRow levRow = null;
        // Supplier rows are used for lauTypes 1 and 13 and customer rows for 7 and 8. A customer
        // code moves lauTypes 1 and 13 to customer rows.
        boolean canSupLev = (lauType == 1 || lauType == 13) 
                && (dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code"));
        boolean canCustLev = (lauType == 7 || lauType == 8) 
                && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"));
        if (lauType == 1 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }
        if (lauType == 13 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }

        if (canSupLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 1);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "sup_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }
        else if (canCustLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 2);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }

        if (null == levRow || !rowIsValid(levRow)) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type ";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 0);
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setString("is_sts_qc", levRow.getString("is_sts_qc"));
            }
        }
    }

    /**
     * 获取 质检类型&检验水平<br>
     * */
    private void getQcLev(DataRow dataRow, Integer lauType) {
        // Sets qc_lev1916 and qc_lev105e to 7 and 1 by default, then from the supplier or customer
        // level row, or from the material level row. A material without a valid qc_mtrl row, or
        // whose qc_lev_target does not list the lauType, keeps the defaults.
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");

        DataRow params = DataRowImpl.create();
        params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        params.setString("mtrl_code", mtrlCode);
        DataRow drow = checkHelper.checkData("qc_mtrl", params, 0L);

        dataRow.setInt("qc_lev1916", 7);
        dataRow.setInt("qc_lev105e", 1);
        if (null != drow && rowIsValid(drow)) {
            String qcLevTarget = drow.getString("qc_lev_target");
            if (!BsUtils.includeElement(qcLevTarget, new Object[] { lauType })) {
                return;
            }
        }
        else {
            return;
        }

        DataRow levRow = null;
        boolean canSupLev = (lauType == 1 || lauType == 13) 
                && (dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code"));
        boolean canCustLev = (lauType == 7 || lauType == 8) 
                && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"));
        if (lauType == 1 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }
        if (lauType == 13 && (dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code"))) {
            canSupLev = false;
            canCustLev = true;
        }

        if (canSupLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 1);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "sup_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setInt("qc_lev1916", levRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levRow.getInt("qc_lev105e"));
            }
        }
        else if (canCustLev) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type and lev_target_value=:lev_target_value";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 2);
            params.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
            levRow = masterDaoHelper.selectOne(sql, params);
            if (null != levRow && rowIsValid(levRow)) {
                dataRow.setInt("qc_lev1916", levRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levRow.getInt("qc_lev105e"));
            }
        }

        // Falls back to the material row (lev_target_type 0). When that row cannot be used the
        // call fails: message 0641 when some row exists but is invalid, and 0612 when no row
        // exists.
        if (null == levRow || !rowIsValid(levRow)) {
            String sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid from qc_mtrl_lev where org_code=:org_code and mtrl_code=:mtrl_code and lau_type=:lau_type and lev_target_type=:lev_target_type ";
            params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setInt("lau_type", lauType);
            params.setString("mtrl_code", mtrlCode);
            params.setInt("lev_target_type", 0);
            DataRow levDefRow = masterDaoHelper.selectOne(sql, params);

            if (null != levDefRow && rowIsValid(levDefRow)) {
                dataRow.setInt("qc_lev1916", levDefRow.getInt("qc_lev1916"));
                dataRow.setInt("qc_lev105e", levDefRow.getInt("qc_lev105e"));

            }
            else if (null != levRow && !rowIsValid(levRow)) {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
            else if (null != levDefRow) {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
            else {
                String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType.intValue());
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0612", new Object[] {
                        mtrlCode, lauTypeValue, lauTypeValue
                }));
            }
        }
    }

    /**
     * Validates and sizes the project rows: composite coverage for submitted orders, no mixing of
     * 105e and 1916 schemes, removal of the values of deleted projects, and then accept/reject
     * numbers, sample size and k/f values per row. Finally, an init_lqty of zero on an LPN row is
     * filled from lpn_qty.
     */
    private void checkQcClSubTable(DataRow dataRow, Integer lauType) {

        if (dataRow.existsAndNotEmpty("qc_cl_prj")) {

            DataTable qcClPrjTable = dataRow.getObject("qc_cl_prj", DataTable.class);

            String sql = "select a.prod_code,a.mtrl_code,a.complex_mtrl_code from bs_complex_mtrl a"
                + " inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code "
                + " where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";

            DataRow params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));

            DataTable mtrlTable = masterDaoHelper.select(sql, params);

            // Composite coverage is checked only past cl_stat 0, and only when the first project
            // carries a sub-material.
            boolean canSubMtrlCode = qcClPrjTable.isNotEmpty() && qcClPrjTable.size() > 0 &&
                (qcClPrjTable.get(0).existsAndNotEmpty("sub_mtrl_code") || qcClPrjTable.get(0).existsAndNotEmpty("old_sub_mtrl_code")) &&  DataRowUtils.getIntOrOld(dataRow, "cl_stat") != 0;

            if (canSubMtrlCode) {
                Map<String, List<DataRowImpl>> prjMap = qcClPrjTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "sub_mtrl_code")));

                // Deleted rows are dropped from the grouped lists only, not from the table. A
                // component whose only projects are being deleted therefore counts as uncovered.
                Iterator<Map.Entry<String, List<DataRowImpl>>> entryIterator = prjMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Iterator<DataRowImpl> row2 = entryIterator.next().getValue().iterator();
                    while (row2.hasNext()) {
                        DataRow prjRow = row2.next();
                        if (prjRow.existsAndNotEmpty("_update_type_") && Objects.equals(prjRow.getString("_update_type_"), "delete")) {
                            row2.remove();
                        }
                    }
                }
                String needPrjPrm = bsOrgPrmService.getString(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp090", false);

                if(!BsUtils.includeElement(needPrjPrm, lauType)){
                    mtrlTable.forEach(d -> {
                        String mtrlKey = "prod_code";
                        if(Objects.equals(DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString("complex_mtrl_code"))){
                            mtrlKey = "mtrl_code";
                        }
                        if (prjMap.get(d.getString(mtrlKey)) == null || prjMap.get(d.getString(mtrlKey)).size() <= 0) {
                            String columnMsg = messageHelper.getColumn("us_iqc");
                            if (lauType.intValue() == 1) {
                                columnMsg = messageHelper.getColumn("us_iqc");
                            } else if (lauType.intValue() == 2) {
                                columnMsg = messageHelper.getColumn("us_ov");
                            } else if (lauType.intValue() == 3) {
                                columnMsg = messageHelper.getColumn("us_is");
                            } else if (lauType.intValue() == 8) {
                                columnMsg = messageHelper.getColumn("us_oqc");
                            } else if (lauType.intValue() == 7) {
                                columnMsg = messageHelper.getColumn("us_fqc");
                            } else if (lauType.intValue() == 4) {
                                columnMsg = messageHelper.getColumn("us_fq");
                            } else if (lauType.intValue() == 11)
                                columnMsg = messageHelper.getColumn("us_out");
                            else if (lauType.intValue() == 10)
                                columnMsg = messageHelper.getColumn("us_rtqc");
                            else if (lauType.intValue() == 12)
                                columnMsg = messageHelper.getColumn("us_qctp");
                            else if (lauType.intValue() == 13)
                                columnMsg = messageHelper.getColumn("us_pqc");
                            if (Arrays.asList(7, 8, 4, 13).contains(lauType)) {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0678",
                                    DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0168",
                                    DataRowUtils.getStringOrOld(dataRow, "org_code"), DataRowUtils.getStringOrOld(dataRow, "mtrl_code"), d.getString(mtrlKey), columnMsg));
                            }
                        }
                    });
                }
            }
            if (qcClPrjTable.isNotEmpty()) {

                // 105e-type schemes (types 1 to 3) and 1916-type schemes (5 and 6) may not coexist
                // among the non-deleted projects. The message names the last project of each kind
                // seen when the conflict appears.
                boolean isE = false;
                boolean is1916 = false;

                DataRowImpl old105Row = null, old1916Row = null;
                for (DataRowImpl row2 : qcClPrjTable.getRows()) {
                    if (row2.existsAndNotEmpty("_update_type_") && Objects.equals(row2.getString("_update_type_"), "delete")) {
                    } else {
                        if (Arrays.asList(1, 2, 3).contains(DataRowUtils.getIntOrOld(row2, "spl_sch_type"))) {
                            isE = true;
                            old105Row = row2;
                        }
                        if (6 == DataRowUtils.getIntOrOld(row2, "spl_sch_type") || 5 == DataRowUtils.getIntOrOld(row2, "spl_sch_type")) {
                            is1916 = true;
                            old1916Row = row2;
                        }
                        if (isE && is1916) {
                            String message = messageHelper.getAsFormat("qc.msg.0011",
                                DataRowUtils.getStringOrOld(old105Row, "spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old105Row, "spl_sch_type")),
                                DataRowUtils.getStringOrOld(old1916Row, "spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old1916Row, "spl_sch_type")));
                            throw new BusinessException(message);
                        }
                    }
                }

            }
            // Deleting a project also deletes its saved values, restricted to its sub-material
            // when it has one.
            qcClPrjTable.forEach(d -> {

                if (d.existsAndNotEmpty("_update_type_") && Objects.equals(d.getString("_update_type_"), "delete")) {
                    String sql2 = "delete from qc_cl_proc where org_code=:org_code and cl_code = :cl_code and spl_prj_code=:spl_prj_code";

                    DataRow params2 = DataRowImpl.create();
                    params2.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    params2.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
                    params2.setString("spl_prj_code", DataRowUtils.getStringOrOld(d, "spl_prj_code"));

                    if(d.existsAndNotEmpty("sub_mtrl_code")) {
                        params2.setString("sub_mtrl_code", DataRowUtils.getStringOrOld(d, "sub_mtrl_code"));
                        sql2 = sql2 + " and sub_mtrl_code=:sub_mtrl_code";
                    }

                    masterDaoHelper.update(sql2, params2);
                }


                /*
                 * 检验要素值域检验
                 */
                if (2 == DataRowUtils.getIntOrOld(d, "val_src_type") &&  d.existsAndNotEmpty("spl_std")) {
                    // For manual projects the standard goes through valueWithInStdRange with value
                    // 0 only for its checks; the result is discarded.
                    DataRowImpl comParam = new DataRowImpl();
                    comParam.setString("astdvalue", d.getString("spl_std"));
                    comParam.setInt("acompvalue", 0);
                    bsService.valueWithInStdRange(comParam);
                }

                // Combines the row's scheme with the order's sd_mqty and levels. Rows marked for
                // deletion are sized as well.
                DataRow acre = this.getAcre(dataRow, d, lauType);

                if (acre.existsAndNotEmpty("ac_re")) {
                    String[] acreArray = acre.getString("ac_re").split(" ");

                    d.setInt("spl_ac", Integer.parseInt(acreArray[0]));
                    d.setInt("spl_re", Integer.parseInt(acreArray[acreArray.length - 1]));
                }

                // The scheme size is capped at sd_mqty when sd_mqty is at least 2, and applied
                // only to non-zero scheme types. Any spl_sqty at or above sd_mqty then becomes
                // sd_mqty. Example: sd_mqty 8 with scheme size 13 gives 8, and a type-0 row with
                // spl_sqty 10 also gives 8.
                BigDecimal sdMqty = DataRowUtils.getNumericOrOld(dataRow, "sd_mqty");
                long splQty = acre.getLong("spl_qty");
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(splQty), sdMqty) && NumberUtils.greaterEqual(sdMqty, new BigDecimal(2))) {
                    splQty = sdMqty.longValue();
                }
                if (DataRowUtils.getIntOrOld(d, "spl_sch_type") != 0 && splQty > 0) {
                    d.setNumeric("spl_sqty", BigDecimal.valueOf(splQty));
                }
                if (NumberUtils.greaterEqual(DataRowUtils.getNumericOrOld(d, "spl_sqty"), sdMqty)) {
                    d.setNumeric("spl_sqty", sdMqty);
                }

                // 无抽样方法措施处理
                if (DataRowUtils.getIntOrOld(d, "spl_sch_type") == 0 && d.existsAndNotEmpty("spl_re") && NumberUtils.greater(new BigDecimal(d.getInt("spl_re")), sdMqty)) {
                    // A type-0 reject number above the order quantity falls back to accept 0,
                    // reject 1.
                    d.setInt("spl_ac", 0);
                    d.setInt("spl_re", 1);
                }
                if (acre.existsAndNotEmpty("spl_value")) {
                    int splLev = DataRowUtils.getIntOrOld(d, "spl_lev");

                    if (splLev == 31) {
                        d.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value")));
                        d.setNumeric("qc_fvalue", BigDecimal.ZERO);
                    } else if (splLev == 32) {
                        d.setNumeric("qc_kvalue", BigDecimal.ZERO);
                        d.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value")));
                    } else if (splLev == 33) {
                        d.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value").split(" ")[0]));
                        d.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value").split(" ")[1]));
                    }
                }

            });

        }

        if (dataRow.existsAndNotEmpty("qc_cl_lpn")) {

            DataTable qcClLpnTable = dataRow.getObject("qc_cl_lpn", DataTable.class);

            // An init_lqty of 0 takes lpn_qty; an absent init_lqty stays absent.
            qcClLpnTable.forEach(d -> {
                if (d.existsAndNotEmpty("init_lqty") && NumberUtils.equal(d.getNumeric("init_lqty"), BigDecimal.ZERO)) {
                    d.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                }
            });


        }

    }

    /**
     * Asks the sampling scheme for a sample size (spl_qty), ac_re and an optional spl_value. It
     * uses parentRow for the quantity and levels and dataRow for the scheme, level and AQL.
     * Quantities below 2 immediately give 1 with 0 1, type 7 inspects the whole quantity, and type
     * 0 uses the material project's fixed size.
     */
    private DataRow getAcre(DataRow parentRow, DataRow dataRow, Integer lauType) {
        DataRow result = DataRowImpl.create();

        int splSchType = DataRowUtils.getIntOrOld(dataRow, "spl_sch_type");

        BigDecimal sdMqty = DataRowUtils.getNumericOrOld(parentRow, "sd_mqty");

        if (NumberUtils.equal(sdMqty, BigDecimal.ONE)) {
            result.setLong("spl_qty", 1);
            result.setString("ac_re", "0 1");
            return result;
        }

        if (NumberUtils.less(sdMqty, new BigDecimal(2))) {
            result.setLong("spl_qty", 1);
            result.setString("ac_re", "0 1");
            return result;
        }
        // Type 7 inspects every unit and returns no ac_re. Example: sd_mqty 20 gives 20.
        if (splSchType == 7) {
            result.setLong("spl_qty", NumberUtils.less(sdMqty, BigDecimal.ONE) ? 1 : sdMqty.longValue());
            return result;
        }

        // Type 0 reads fix_spl_sqty for the project of the sub-material, or of the material. A
        // positive value is capped at sd_mqty, anything else gives 1, and no ac_re is returned.
        if (splSchType == 0) {
            String sql = "select fix_spl_sqty from qc_mtrl_prj where org_code =:org_code and spl_prj_code=:spl_prj_code and mtrl_code=:mtrl_code";

            DataRow params = DataRowImpl.create();
            params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
            params.setString("spl_prj_code", DataRowUtils.getStringOrOld(dataRow, "spl_prj_code"));
            if (dataRow.existsAndNotEmpty("sub_mtrl_code")) {
                params.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "sub_mtrl_code"));
            } else {
                params.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
            }
            DataRow drow = masterDaoHelper.selectOne(sql, params);
            if (null != drow) {
                BigDecimal fixSplSqty = BigDecimal.ONE;
                if (NumberUtils.greater(drow.getNumeric("fix_spl_sqty"), BigDecimal.ZERO)) {
                    fixSplSqty = drow.getNumeric("fix_spl_sqty");
                    if (NumberUtils.greater(fixSplSqty, sdMqty)) {
                        fixSplSqty = sdMqty;
                    }
                }
                result.setLong("spl_qty", fixSplSqty.longValue());
            } else {
                result.setLong("spl_qty", 1);
            }
            return result;
        }
        DataRow params = DataRowImpl.create();
        params.setInt("spl_sch_type", splSchType);

        params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
        params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
        params.setInt("spl_lev", DataRowUtils.getIntOrOld(dataRow, "spl_lev"));
        // 105e schemes use qc_lev105e, and 1916 schemes use qc_lev1916.
        int qcLev = DataRowUtils.getIntOrOld(parentRow, "qc_lev105e");
        if (splSchType == 6 || splSchType == 5) {
            qcLev = DataRowUtils.getIntOrOld(parentRow, "qc_lev1916");
        }
        params.setInt("qc_lev", qcLev);
        params.setNumeric("sd_mqty", sdMqty);
        params.setInt("aql", DataRowUtils.getIntOrOld(dataRow, "aql"));

        DataRow acre = null;
        if (Arrays.asList(1, 2, 3).contains(splSchType)) {
            acre = qcSplSchMilStd105eService.getSchResult(params);
        } else if (Arrays.asList(5, 6).contains(splSchType)) {
            acre = qcSplSchMilStd1916Service.getSchResult(params);
        } else if (Arrays.asList(4).contains(splSchType)) {
            acre = qcSplSchC0Service.getSchResult(params);
        }

        // A size of * or of at least sd_mqty means full inspection. Example with sd_mqty 50: 80
        // gives 50, and 13 gives 13.
        if (acre.getString("spl_qty") != null) {
            if (Objects.equals("*", acre.getString("spl_qty")) || NumberUtils.greaterEqual(BigDecimal.valueOf(Long.parseLong(acre.getString("spl_qty"))), sdMqty)) {
                /*
                 *  全检
                 */
                result.setLong("spl_qty", sdMqty.longValue());
            } else {
                result.setLong("spl_qty", Long.parseLong(acre.getString("spl_qty")));
            }
        }
        result.setString("ac_re", acre.getString("ac_re"));

        if (acre.existsAndNotEmpty("spl_value")) {
            result.setString("spl_value", acre.getString("spl_value"));
        }

        return result;
    }

    /**
     * Splits lpnQty of an LPN row's scrap into a new scrap row with lpn_qty 0, scrap_qty lpnQty
     * and lpn_rs 2, lowering scrap_qty and raising sng_qty on the source. The checks, LPN sources
     * and registry rules follow splitLpn, with the differences noted below; there is no
     * valid_model handling here.
     */
    @MasterTransactional
    public DataRow splitScrapLpn(DataRow params, Integer lauType) {
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String clCode = params.getString("cl_code");
        long seq = params.getLong("seq");
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        int mgType = params.getInt("mg_type");

        String newLpn = (params.existsAndNotEmpty("new_lpn") ? params.getString("new_lpn") : null);
        String extLpn = null;

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        dataRow.setLong("seq", seq);
        DataRow lpnRow = checkHelper.checkData("qc_cl_lpn", dataRow, 1);

        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        DataRow clRow = checkHelper.checkData("qc_cl", dataRow, 1);

        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mtrl_code", clRow.getString("mtrl_code"));
        DataRow bsMtrlOld = checkHelper.checkData("bs_mtrl", dataRow, 11L);

        // 拆分数量不能大于来源数量  0608 拆分数量不能大于工单可报废数量
        if (NumberUtils.greater(lpnQty, lpnRow.getNumeric("scrap_qty"))) {
            // Unlike splitLpn, the whole scrap quantity may be split: with scrap 5, a split of 5
            // is allowed and a split of 6 is rejected.
            throw new BusinessException(messageHelper.get("qc.msg.0608"));
        }
        //0613 该LPN已经存在发料拆LPN的行不可拆分
        if (lpnRow.existsAndNotEmpty("src_seq")) {
            throw new BusinessException(messageHelper.get("qc.msg.0613"));
        }
        String lpn = lpnRow.getString("lpn");
        if (StringUtils.contains(lpn, "QCEXT")) {
            lpn = lpnRow.getString("ext_lpn");
        }
        // 0614 lpn: {0} 为包装中间层，不可拆分
        if (StringUtils.isNotEmpty(lpn) && bsLpnCommonService.isPackLpn(lpn)) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0614", lpn));
        }

        // For lauTypes 12 and 7, a given scrap_type may be split off a source row only once.
        if ((lauType == 12 || lauType == 7) && params.existsAndNotEmpty("scrap_type")) {
            String sql= "select a.cl_code " +
                    " from qc_cl_lpn a left join qc_cl_lpn_mas b  \n" +
                    "on a.cl_code = b.cl_code and a.org_code = b.org_code and a.seq = b.seq \n" +
                    "where a.cl_code = :cl_code and b.scrap_type = :scrap_type and a.org_code = :org_code and a.src_seq = :src_seq ";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", params.getString("org_code"));
            selectParams.setString("cl_code", clRow.getString("cl_code"));
            selectParams.setInt("scrap_type", params.getInt("scrap_type"));
            selectParams.setString("src_seq", String.valueOf(seq));

            if (masterDaoHelper.hasData(sql, selectParams)) {
                throw new BusinessException(messageHelper.get("qc.msg.0649"));
            }
        }
        if (lauType != 1 && lauType != 13 && lpnRow.existsAndNotEmpty("lpn")) {
            //0639  查询拆包拆分出来的内层箱码，已拆包的外层箱码是真实存在库存的，但不允许拆分
            String sql = "select 1 from bs_sn_tree where ext_lpn = :lpn and org_code = :org_code";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("lpn", lpnRow.getString("lpn"));
            if (masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0639", lpnRow.getString("lpn")));
            }
        }

        boolean isSeq = false;
        DataRow regRow = null;
        DataRow lotnoRegRow = null;
        DataRow lpnStockRow = null;

        if (lpnRow.existsAndNotEmpty("lpn_id")) {
            dataRow = DataRowImpl.create();
            dataRow.setString("lpn_id", lpnRow.getString("lpn_id"));
            lpnStockRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1);
        }
        if (mgType == 1) {
            if (StringUtils.isEmpty(newLpn)) {
                // Generated labels for the other lauTypes carry no supplier or customer.
                if (lauType != 7 && lauType != 12) {
                    String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true);
                    DataRow labelCodeModel = new DataRowImpl();
                    labelCodeModel.setString("label_rule_code", prmValue);
                    labelCodeModel.setInt("count", 1);
                    labelCodeModel.setString("mtrl_code", params.getString("mtrl_code"));
                    labelCodeModel.setString("org_code", params.getString("org_code"));
                    labelCodeModel.setString("sup_code", "");
                    labelCodeModel.setString("country_code", "");
                    labelCodeModel.setString("cust_code", "");
                    newLpn = bsService.createLabelCode(labelCodeModel).get(0);
                    bsLpnCommonService.checkAutoCreateLpn(params, newLpn);
                    DataRow addBsLpnRegRow = DataRowImpl.create();
                    addBsLpnRegRow.setObject("org_code", orgCode);
                    addBsLpnRegRow.setObject("lpn", newLpn);
                    // 箱
                    addBsLpnRegRow.setObject("lpn_type", 1);
                    addBsLpnRegRow.setObject("lpn_crs_type", 1);
                    addBsLpnRegRow.setObject("mtrl_code", params.getString("mtrl_code"));
                    addBsLpnRegRow.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""));
                    addBsLpnRegRow.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""));
                    addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("lpn_qty", lpnQty);
                    addBsLpnRegRow.setObject("is_print", "n");
                    addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("is_lpn_used", "n");
                    addBsLpnRegRow.setObject("is_rma", "n");
                    addBsLpnRegRow.setObject("lpn_use_type", 0);
                    addBsLpnRegRow.setObject("lpn_nest_type", 0);
                    addBsLpnRegRow.setObject("reg_src_type", 1);
                    addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
                    addBsLpnRegRow.setObject("lpn_unit_type", 0);
                    addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
                    masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
                }else {
                    // For lauType 7 or 12, taking all the scrap of a row that has no good quantity
                    // left makes the row itself scrap of the given type: qc_cl_lpn_mas is upserted
                    // and lpn_rs set to 2. The list is returned with no new row, no log and no
                    // hooks.
                    if (params.existsAndNotEmpty("scrap_type") && NumberUtils.greaterEqual(lpnQty, lpnRow.getNumeric("scrap_qty")) && NumberUtils.equal(lpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)) {
                        DataRow insertParams = DataRowImpl.create();
                        insertParams.setObject("org_code", orgCode);
                        insertParams.setObject("cl_code",clCode );
                        insertParams.setObject("seq", seq);
                        DataRow clLpnMasRow = checkHelper.checkData("qc_cl_lpn_mas", insertParams, 0);
                        if (null != clLpnMasRow) {
                            DataRow updateParams = DataRowImpl.create();
                            updateParams.setObject("old_org_code", orgCode);
                            updateParams.setObject("old_cl_code", clCode);
                            updateParams.setObject("old_seq", seq);
                            updateParams.setObject("old_scrap_type", clLpnMasRow.getObject("scrap_type"));
                            updateParams.setObject("scrap_type", params.getInt("scrap_type"));
                            masterDaoHelper.updateTable("qc_cl_lpn_mas", updateParams);
                        } else {
                            insertParams.setInt("scrap_type", params.getInt("scrap_type"));
                            masterDaoHelper.insertTable("qc_cl_lpn_mas", insertParams);
                        }
                        // LPN拆分NG品的行关闭
                        DataRow updateParams = DataRowImpl.create();
                        updateParams.setObject("old_org_code", orgCode);
                        updateParams.setObject("old_cl_code", clCode);
                        updateParams.setObject("old_seq", seq);
                        updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
                        updateParams.setObject("lpn_rs", 2);
                        masterDaoHelper.updateTable("qc_cl_lpn", updateParams);
                        String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type from qc_cl_lpn left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code " +
                                "and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        DataTable lpns = masterDaoHelper.select(sql, dataRow);
                        result.setObject("lpns", lpns);
                        return result;
                    }
                    if (lauType == 7) {
                        DataRow labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("org_code", params.getString("org_code"));
                        labelCodeModel.setString("mo_code",params.getString("mo_code"));
                        labelCodeModel.setString("cl_code",clRow.getString("cl_code"));
                        labelCodeModel.setString("lb_code",lpnRow.getString("lpn"));
                        labelCodeModel.setNumeric("split_qty", lpnQty);
                        // The label partition here passes init_lqty as the label quantity, where
                        // splitLpn passes lpn_qty.
                        labelCodeModel.setNumeric("lb_qty", lpnRow.getNumeric("init_lqty"));
                        newLpn =  mesBatQcWpScanService.partitionSdclLbForQc(labelCodeModel).getString("lb_code");
                    } else {
                        DataRow labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("org_code", params.getString("org_code"));
                        labelCodeModel.setString("mo_code",params.getString("mo_code"));
                        labelCodeModel.setString("lb_code",lpnRow.getString("lpn"));
                        DataRow lbRow = checkHelper.checkData("mes_mo_lb", labelCodeModel, 1);
                        labelCodeModel = new DataRowImpl();
                        labelCodeModel.setString("aorg_code", params.getString("org_code"));
                        labelCodeModel.setString("amo_code",params.getString("mo_code"));
                        labelCodeModel.setString("albtype_code",lbRow.getString("lbtype_code"));
                        labelCodeModel.setInt("alb_numb", 1);
                        labelCodeModel.setNumeric("alb_qty", lpnQty);
                        DataTable lbTable = mesMoLbCommonService.mesCrtMoLbDataSet(labelCodeModel);
                        newLpn=lbTable.get(0).getString("lb_code");
                    }
                }
            }
            String sql = "select org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code,sup_code,sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code,country_code,mf_date,dc," +
                    "lotno,mtrl_qtys,pack_qty,lpn_qty,sku_code,is_print,print_by,print_date,print_cn,is_lpn_used,used_by,used_date," +
                    "is_rma,lpn_use_type,lpn_nest_type,lpn_loc_stat,lpn_md_code,reg_src_type,lpn_pkg_cap,lpn_unit_type,ro_code from bs_lpn_reg where lpn=:lpn ";
            DataRow regParams = DataRowImpl.create();
            regParams.setString("lpn", newLpn);
            regRow = masterDaoHelper.selectOne(sql, regParams);

            String[] lpnStrs = params.getString("lpn_str").split(",");
            if (Arrays.asList(lpnStrs).contains(newLpn)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0083", newLpn));
            }

            // Only lauType 12 checks an entered code against the work-order labels.
            if (lauType == 12 && params.existsAndNotEmpty("new_lpn")) {
                //0629 {0} 已存在与生产线备库互转!
                sql = "select 1 from mes_mo_lb where org_code =:org_code and lb_code = :lb_code";
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", params.getString("org_code"));
                lbParams.setString("lb_code", newLpn);
                if (masterDaoHelper.hasData(sql, lbParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0629", newLpn));
                }
            }
            // Registry checks as in splitLpn, for lauTypes other than 7 and 12.
            if (lauType != 7 && lauType != 12) {
                if (null == regRow) {
                    // 0615 LPN: {0} 不存在
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0615", newLpn));
                }
                if (regRow.existsAndNotEmpty("org_code") && !Objects.equals(regRow.getString("org_code"), orgCode)) {
                    // BS.0608 LPN已存在 {0} 所属组织为 {1}
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0608", newLpn, regRow.getString("org_code")));
                }
                if (regRow.getInt("lpn_type") == 1) {
                    //查询新lpn在质量通知单中是否存在大
                    sql = "select b.cl_code from qc_cl_lpn a\n" +
                            "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                            "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.lpn=:lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("cl_code", clCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != clLpnRow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0619", newLpn, clLpnRow.getString("cl_code")));
                    }

                    sql = "select b.ro_code  from wms_ro_lpn_dt a\n" +
                            "  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n" +
                            "  where b.org_code = :org_code and a.lpn = :lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow roLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                    if (null != roLpnRow) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0635", newLpn, roLpnRow.getString("ro_code")));
                    }

                    if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                        // 0185 LPN: {0}已使用
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0185", newLpn));
                    }
                }
                // 新LPN不能已有库存
                DataRow newLpnBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", regParams, 0);
                if (null != newLpnBsLpnStockRow) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0186", newLpn));
                }

                if (regRow.existsAndNotEmpty("mtrl_code") && !Objects.equals(regRow.getString("mtrl_code"), params.getString("mtrl_code"))) {
                    //qc.msg.0187  LPN：{0}的物料为：{1}；与原始源LPN：{2}的物料编码：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0187", newLpn, regRow.getString("mtrl_code"), lpnRow.getString("lpn"), params.getString("mtrl_code")));
                }
                if (regRow.existsAndNotEmpty("sku_code") && !Objects.equals(regRow.getString("sku_code"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""))) {
                    //qc.msg.0188  LPN：{0}的SKU为：{1}；与原始源LPN：{2}的SKU：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0188", newLpn, regRow.getString("sku_code"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", "")));
                }
                if (regRow.existsAndNotEmpty("lotno") && !Objects.equals(regRow.getString("lotno"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""))) {
                    //qc.msg.0189 LPN：{0}的批号为：{1}；与原始源LPN：{2}的批号：{3}不一致;
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0189", newLpn, regRow.getString("lotno"), lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", "")));
                }
                if (null != lpnStockRow) {
                    // qc.msg.0616 LPN：{0}的供应商编码为：{1}；与原始源LPN：{2}的供应商编码：{3}不一致;
                    if (regRow.existsAndNotEmpty("sup_code") && !Objects.equals(regRow.getString("sup_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0616", newLpn, regRow.getString("sup_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", "")));
                    }
                    // qc.msg.0617 LPN：{0}的厂商编码为：{1}；与原始源LPN：{2}的厂商编码：{3}不一致!
                    if (regRow.existsAndNotEmpty("mf_code") && !Objects.equals(regRow.getString("mf_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0617", newLpn, regRow.getString("mf_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", "")));
                    }
                    // qc.msg.0618  LPN：{0}的客户编码为：{1}；与原始源LPN：{2}的客户编码：{3}不一致;
                    if (regRow.existsAndNotEmpty("cust_code") && !Objects.equals(regRow.getString("cust_code"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", ""))) {
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0618", newLpn, regRow.getString("cust_code"), lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", "")));
                    }
                }
            }
            if (null != regRow && regRow.getInt("lpn_type") == 2) {
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 11L);
                //qc.msg.0620  LPN：{0}为MSD物料，不可拆分到委外批次物料：{1}
                if (Objects.equals("y", bsMtrlRow.getString("is_msd"))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0620", newLpn, clRow.getString("mtrl_code")));
                }
                //qc.msg.0621  LPN：{0}的物料特殊属性为{2}，不能应用到检查单物料：{1}
                if (bsMtrlRow.getInt("mtrl_spcl") == 2 || bsMtrlRow.getInt("mtrl_spcl") == 3) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0621", newLpn, clRow.getString("mtrl_code"), mtrlSpclName));
                }

                sql = "select b.ro_code  from wms_ro_lpn_dt a\n" +
                        "  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n" +
                        "  where b.org_code = :org_code and a.ext_lpn = :lpn";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("lpn", newLpn);
                if (clRow.existsAndNotEmpty("sd_trx_code")) {
                    sql = sql + " and b.ro_code <> :ro_code";
                    dataRow.setString("ro_code", clRow.getString("sd_trx_code"));
                }
                DataRow roLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != roLpnRow) {
                    //qc.msg.0622  委外条码：{0}已存在出库单：{1}内，不可拆分
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0622", newLpn, roLpnRow.getString("ro_code")));
                }

                //查询来源委外条码在质量通知单中是否存在大
                sql = "select b.cl_code from qc_cl_lpn a\n" +
                        "inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n" +
                        "where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.ext_lpn=:lpn";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("cl_code", clCode);
                dataRow.setString("lpn", newLpn);
                DataRow clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != clLpnRow) {
                    //qc.msg.0623 lpn{0}在质量通知单：{1}中已存在
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0623", newLpn, clLpnRow.getString("cl_code")));
                }

                if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
                    sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("lpn", newLpn);
                    DataRow lpnTree = masterDaoHelper.selectOne(sql, dataRow);

                    if (null != lpnTree) {
                        sql =
                                "select a.cl_code,a.ext_lpn " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code != :cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != clLpnRow) {
                            //qc.msg.0624    LPN{0}的内层外部条码{1}在质量通知单：{2}中已存在
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0624", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
                        }

                        sql =
                                "select a.cl_code,a.ext_lpn " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code != :cl_code";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                        if (null != clLpnRow) {
                            //qc.msg.0625 LPN{0}的内层内部条码{1}在质量通知单：{2}中已存在
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0625", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
                        }

                        sql =
                                "select 1 " +
                                        " from qc_cl_lpn a " +
                                        " where exists\n" +
                                        "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                        "and x.org_code=:org_code and x.node_path like :node_path \n" +
                                        ") " +
                                        " and a.cl_code = :cl_code and a.lpn_rs = 1";
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("cl_code", clCode);
                        dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                        if (masterDaoHelper.hasData(sql, dataRow)) {
                            //qc.msg.0626 : LPN{0}的内层存在未关闭的行，不可拆分到质量通知单
                            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0626", newLpn));
                        }
                        if (lauType == 1 || lauType == 13) {
                            sql = "select a.lpn,a.lotno,a.mtrl_code " +
                                    " from bs_lpn_stock a " +
                                    " where exists\n" +
                                    "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path ) ";
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode);
                            dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                            if (null != clLpnRow) {
                                //qc.msg.0627 LPN{0}的内层存在库存的创客条码{1}，不可拆分到质量通知单
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn")) {
                                    stockVal = clLpnRow.getString("lpn");
                                } else if (clLpnRow.existsAndNotEmpty("lotno")) {
                                    stockVal = clLpnRow.getString("lotno");
                                } else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
                                    stockVal = clLpnRow.getString("mtrl_code");
                                }
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0627", newLpn, stockVal));
                            }
                            sql = "select a.lpn,a.lotno,a.mtrl_code " +
                                    " from bs_lpn_stock a\n" +
                                    "inner join bs_lpn_tree x on a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
                                    "left join qc_cl_lpn lpn on lpn.lpn_id =a.lpn_id and lpn.org_code=:org_code\n" +
                                    "and lpn.cl_code=:cl_code\n" +
                                    "where x.org_code=:org_code and x.node_path like :node_path\n" +
                                    "and lpn.lpn_id is null ";
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode);
                            dataRow.setString("cl_code", clCode);
                            dataRow.setString("node_path", lpnTree.getString("node_path") + "%");
                            clLpnRow = masterDaoHelper.selectOne(sql, dataRow);
                            if (null != clLpnRow) {
                                //qc.msg.0628 LPN{0}的内层存在库存的创客条码{1}，不可拆分到质量通知单
                                String stockVal = "";
                                if (clLpnRow.existsAndNotEmpty("lpn")) {
                                    stockVal = clLpnRow.getString("lpn");
                                } else if (clLpnRow.existsAndNotEmpty("lotno")) {
                                    stockVal = clLpnRow.getString("lotno");
                                } else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
                                    stockVal = clLpnRow.getString("mtrl_code");
                                }
                                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0628", newLpn, stockVal));
                            }
                        }
                    }
                }
                // 更新源LPN数量及拆包总数量
                DataRow updateParams = DataRowImpl.create();
                // Package split: the source loses scrap and gains sng_qty but keeps its result,
                // and a synthetic QCEXT row holds the scrap. For lauType 12 the scrap_type is also
                // stored in qc_cl_lpn_mas, using the same row values.
                updateParams.setObject("old_org_code", orgCode);
                updateParams.setObject("old_cl_code", clCode);
                updateParams.setObject("old_seq", seq);
                updateParams.setObject("scrap_qty", NumberUtils.subtract(lpnRow.getNumeric("scrap_qty"), lpnQty));
                updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
                updateParams.setObject("old_scrap_qty", lpnRow.getObject("scrap_qty"));
                updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
                masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

                sql = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("cl_code", clCode);
                long count = masterDaoHelper.selectOne(sql, dataRow).getLong("count");

                DataRow insertParams = DataRowImpl.create();
                insertParams.setObject("org_code", orgCode);
                insertParams.setObject("cl_code", clCode);
                insertParams.setObject("seq", count + 1);
                insertParams.setObject("lpn", "QCEXT" + newLpn + uuidHelper.next());
                insertParams.setObject("ext_lpn", newLpn);
                insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
                insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
                insertParams.setObject("init_lqty", lpnQty);
                insertParams.setObject("lpn_qty", BigDecimal.ZERO);
                insertParams.setObject("lpn_rs", 2);
                insertParams.setObject("scrap_qty", lpnQty);
                insertParams.setObject("sng_qty", BigDecimal.ZERO);
                insertParams.setObject("tspl_pack_cnt", DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
                insertParams.setObject("tspl_qty", DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
                insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
                insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
                insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
                insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
                insertParams.setObject("src_seq", lpnRow.getInt("seq"));
                insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
                insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
                insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));


                masterDaoHelper.insertTable("qc_cl_lpn", insertParams);

                if (lauType == 12) {
                    insertParams.setInt("scrap_type",params.getInt("scrap_type"));
                    masterDaoHelper.insertTable("qc_cl_lpn_mas",insertParams);
                }
            } else {
                extLpn = null;
                isSeq = true;
            }
        } else {
            isSeq = true;
        }

        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("cl_code", clCode);
        inParams.setString("mtrl_code", clRow.getString("mtrl_code"));
        inParams.setLong("seq", seq);
        inParams.setNumeric("lpn_qty", lpnQty);
        inParams.setInt("lau_type", lauType);
        if (lpnRow.existsAndNotEmpty("lpn")) {
            inParams.setString("src_lpn", lpnRow.getString("lpn"));
        }
        inParams.setString("new_lpn", newLpn);
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcScrapLpnSplitCheckForApi(inParams));

        // Common path. Example: scrap 5 split by 2 leaves scrap 3 on the source and raises its
        // sng_qty by 2, and the new row gets init_lqty 2, lpn_qty 0 and scrap_qty 2.
        if (isSeq) {
            if (mgType == 3) {
                newLpn = lpnRow.getString("lotno");
            }
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_cl_code", clCode);
            updateParams.setObject("old_seq", seq);
            updateParams.setObject("scrap_qty", NumberUtils.subtract(lpnRow.getNumeric("scrap_qty"), lpnQty));
            updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
            updateParams.setObject("old_scrap_qty", lpnRow.getObject("scrap_qty"));
            updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
            masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

            String sql = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("cl_code", clCode);
            long count = masterDaoHelper.selectOne(sql, dataRow).getLong("count");

            DataRow insertParams = DataRowImpl.create();
            insertParams.setObject("org_code", orgCode);
            insertParams.setObject("cl_code", clCode);
            insertParams.setObject("seq", count + 1);
            if (mgType == 1) {
                insertParams.setObject("lpn", newLpn);
            } else {
                insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(lpnRow, "lpn", null));
            }
            insertParams.setObject("ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
            // extLpn is null on this path, so mg_type 1 rows get no ext_lpn.
            if (mgType == 1 && null == extLpn) {
                insertParams.setNull("ext_lpn");
            }
            insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
            if (mgType == 3) {
                insertParams.setObject("lotno", newLpn);
            } else {
                insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
            }
            insertParams.setObject("init_lqty", lpnQty);
            insertParams.setObject("lpn_qty", BigDecimal.ZERO);
            insertParams.setObject("lpn_rs", 2);
            insertParams.setObject("scrap_qty", lpnQty);
            insertParams.setObject("sng_qty", BigDecimal.ZERO);
            insertParams.setObject("tspl_pack_cnt", DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
            insertParams.setObject("tspl_qty", DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
            insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
            insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
            insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
            insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
            insertParams.setObject("src_seq", lpnRow.getInt("seq"));
            insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
            insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
            insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));

            masterDaoHelper.insertTable("qc_cl_lpn", insertParams);

            // A scrap_type given for lauType 12 or 7 is stored on the new row's qc_cl_lpn_mas
            // entry.
            if ((lauType == 12 || lauType == 7) && params.existsAndNotEmpty("scrap_type")) {
                insertParams.setInt("scrap_type", params.getInt("scrap_type"));
                masterDaoHelper.insertTable("qc_cl_lpn_mas", insertParams);
            }
        }

        if (null != regRow && Objects.equals(regRow.getString("is_lpn_used"), "n")) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_lpn", newLpn);
            updateParams.setObject("old_is_lpn_used", "n");
            updateParams.setObject("is_lpn_used", "y");
            masterDaoHelper.updateTable("bs_lpn_reg", updateParams);
            if (regRow.getInt("lpn_type") == 2) {
                DataRow lpnTreeParams = DataRowImpl.create();
                lpnTreeParams.setString("org_code",orgCode);
                lpnTreeParams.setString("ext_lpn",newLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
            }
        }
        // 源物料为MSD时处理其库存LPN
        if (null != lpnStockRow && Objects.equals("y",bsMtrlOld.getString("is_msd"))) {
            DataRow msdParams=DataRowImpl.create();
            msdParams.setString("org_code",lpnStockRow.getString("org_code"));
            msdParams.setString("lpn_id",lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(msdParams);
            wmsMsdManageService.disposePackOrThc(msdParams);
        }
        DataRow newLpnRow = regRow;
        if (null == newLpnRow) {
            newLpnRow = lotnoRegRow;
        }
        // For the log, the new box is identified by its lot for mg_type 3 and by its lpn for
        // mg_type 1.
        if (null == newLpnRow) {
            newLpnRow = DataRowImpl.create();
            if (StringUtils.isNotEmpty(newLpn)) {
                if (mgType == 3) {
                    newLpnRow.setString("lotno", newLpn);
                } else if (mgType == 1) {
                    newLpnRow.setString("lpn", newLpn);
                }
            }
        }
        // Logs as splitLpn does, then calls the NG save hook after the scrap check hook above.
        qcsClLpnCreatedBsLogBySplit(clRow, lpnRow, newLpnRow, lpnQty);
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcNgLpnSplitSaveForApi(inParams));
        String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_mtrl_sku_hd.sku_name from qc_cl_lpn \n" +
                "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code " +
                "and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n" +
                "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                "where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";

        if (Arrays.asList(3, 2).contains(lauType)) {
            sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_sup.sup_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name from qc_cl_lpn  \n" +
                    "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq  \n" +
                    "left join bs_lpn_stock on bs_lpn_stock.lpn_id = qc_cl_lpn.ext_seq  \n" +
                    "left join bs_sup on bs_lpn_stock.sup_code = bs_sup.sup_code  \n" +
                    "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                    "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                    "where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code \n" ;
        }
        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("cl_code", clCode);
        DataTable lpns = masterDaoHelper.select(sql, dataRow);
        result.setObject("lpns", lpns);
        return result;
    }

	/**
	 * Lowers raised inspection levels once their period has passed. It takes the first valid level
	 * row for the order: the customer row when a customer code is present, else the supplier row,
	 * else the material row. When lev_works_days is positive and that many days have passed since
	 * the level date, a 105e level of 3 goes back to 1 and a 1916 level above 7 goes back to 7.
	 */
	private void qcMtrlLevReset(DataRow dataRow, Integer lauType) {
		String selSql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
		+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid "
		+ "from qc_mtrl_lev where is_valid ='y' and org_code = :org_code and mtrl_code = :mtrl_code and lau_type =:lau_type ";
		DataRow para = DataRowImpl.create();
		para.setString("org_code", DataRowUtils.getStringOrOld(dataRow,"org_code"));
		para.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
		para.setInt("lau_type", lauType);
		DataTable mltTabs = new DataTable();
		boolean select = true;
		// Here the customer code takes precedence for every lauType, unlike in getQcLev. The
		// select flag stops the supplier clause from being appended as well.
		if ((dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code")) && select) {//品目检验水平按客户的优先级高
			selSql = selSql + " and lev_target_type = :lev_target_type and lev_target_value =:lev_target_value ";//根据客户
			para.setInt("lev_target_type", 2);
			para.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow,"cust_code"));
			mltTabs = masterDaoHelper.select(selSql, para); 
			select = false;
		}
		if ((dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code")) && select) {
			selSql = selSql + " and lev_target_type = :lev_target_type and lev_target_value =:lev_target_value ";//根据供应商
			para.setInt("lev_target_type", 1);
			para.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow,"sup_code"));
			mltTabs = masterDaoHelper.select(selSql, para);
		}
		if (mltTabs.isEmpty()) {//品目检验水平不存在
			selSql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
			+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid "
			+ "from qc_mtrl_lev where is_valid ='y' and org_code = :org_code and mtrl_code = :mtrl_code and lau_type =:lau_type and lev_target_type = 0 ";
			para = DataRowImpl.create();
			para.setString("org_code", DataRowUtils.getStringOrOld(dataRow,"org_code"));
			para.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
			para.setInt("lau_type", lauType);
			mltTabs = masterDaoHelper.select(selSql, para);
		}
		if (mltTabs.isEmpty()) {//品目检验水平不存在
			return ;
		}
		DataRow mlt = mltTabs.get(0);
		DataRow rs = DataRowImpl.create();
		boolean isQcIf = false;//判断是否更新
		// Example: with lev_works_days 30, a qc_lev105e of 3 set 40 days ago resets to 1 with
		// today's date, while one set 20 days ago is left alone. Both levels can change in the
		// same update.
		if (mlt.existsAndNotEmpty("lev_works_days") && mlt.getLong("lev_works_days")>0) {//品目检验水平有设置生效天数
			rs.setObject("old_org_code", mlt.getString("org_code"));
			rs.setObject("old_mtrl_code", mlt.getString("mtrl_code"));
			rs.setObject("old_seq", mlt.getLong("seq"));
			int days = 0;
			if (mlt.existsAndNotEmpty("qc_lev_date105e")) {
				days = DateTimeUtils.daysBetween(mlt.getDate("qc_lev_date105e"),
						masterDaoHelper.getServerDateTime());
				if (
					days >= mlt.getLong("lev_works_days") 
					&& mlt.getInt("qc_lev105e") == 3) {
					rs.setObject("old_qc_lev105e", 3);
					rs.setObject("qc_lev105e", 1);
					rs.setObject("old_qc_lev_date105e", mlt.getDate("qc_lev_date105e"));
					rs.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
					isQcIf = true;
				}
			}
			if (mlt.existsAndNotEmpty("qc_lev_date1916")) {
				days = DateTimeUtils.daysBetween(mlt.getDate("qc_lev_date1916"),
						masterDaoHelper.getServerDateTime());
				if (days >= mlt.getLong("lev_works_days") 
						&& mlt.getInt("qc_lev1916") > 7) {
					rs.setObject("old_qc_lev1916", mlt.getObject("qc_lev1916"));
					rs.setObject("qc_lev1916", 7);
					rs.setObject("old_qc_lev_date1916", mlt.getDate("qc_lev_date1916"));
					rs.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
					isQcIf = true;
				}
			}
			if (isQcIf) {
				masterDaoHelper.updateTable("qc_mtrl_lev", rs);
			}
		}
	}

	/**
	 * Stores the change set of a status action in the IMS log with log_type m, keyed by the
	 * order's cl_code and described by remark.
	 */
	private void insertLog(DataRow dataRow,  DataRow updateParams, String remark) {
		DataRow rs = new DataRowImpl();
		rs.setString("log_type", "m");
		rs.setObject("log_data", updateParams);
		rs.setString("doc_code", 
				CoreUtils.getColumnValue(dataRow, new String[] { "cl_code" }));
		rs.setString("remark", remark);
		masterDaoHelper.insertImsLog(rs);
	}

	/**
	 * True only when is_valid is present and exactly y; a missing or empty flag counts as invalid.
	 */
	private boolean rowIsValid(DataRow dataRow){
		return dataRow.existsAndNotEmpty("is_valid") 
				&& Objects.equals("y", dataRow.getString("is_valid"));
	}
}
