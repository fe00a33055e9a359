/*
 * Checks the feeder slots reported in an IoT message against the work order's main material
 * locations for one device. It opens exception records for reported slots that are not in the
 * plan, and closes open ones for slots that now match. checkSubAndPosData first passes a chain of
 * guards: a "std" subtype with feeders present, exce_068 being valid, the order including
 * positions, the line's SMT material source, and the device model's check flag. It then marks
 * matched planned rows through a flg column and keeps only the unmatched feeders. For each
 * unmatched feeder with no open exception, it inserts a row and sends a stop command. Finally it
 * closes earlier open exceptions whose slot was both planned and reported, sending a start
 * command.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtProduceExc068Service extends BaseService {

    /**
     * Sends the stop and start commands that follow each exception insert or close.
     */
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Needs aiot_data, bs_pl, bs_dev, bs_mo and org_code in commonParams; bs_pl_smt is optional
     * and is looked up when absent.
     */
    public void checkSubAndPosData(final DataRow commonParams) {
        BaseMessage iotBaseMessage = commonParams.getObject("aiot_data", BaseMessage.class);
        Map<?, ?> bodyMap = (Map<?, ?>) iotBaseMessage.getBody();
        DataRow bsPlRow = commonParams.getObject("bs_pl", DataRow.class);
        DataRow bsDevRow = commonParams.getObject("bs_dev", DataRow.class);
        DataRow bsMoRow = commonParams.getObject("bs_mo", DataRow.class);
        // Processing goes on only when the body has a non-null feeders entry and subType equals
        // "std"; any other message leaves everything untouched.
        boolean isReturn = !bodyMap.containsKey("feeders")
             || bodyMap.get("feeders") == null
             || !"std".equals(CurrencyMapUtils.getString(bodyMap, "subType"));
        if (isReturn) {
             return;
        }
        String exceSql = "select exce_code from bs_exce where org_code = :org_code " +
                "and exce_code =:exce_code and is_valid = :is_valid ";
        DataRow bsExceParams = DataRowImpl.create();
        bsExceParams.setObject("org_code", commonParams.getString("org_code"));
        bsExceParams.setObject("exce_code", "exce_068");
        bsExceParams.setObject("is_valid", "y");
        // Returns unless exception code exce_068 is defined and valid ("y") for the organisation.
        if (!masterDaoHelper.hasData(exceSql, bsExceParams)) {
            return;
        }
        // Only work orders whose include_pos is 1 are checked.
        if (1 != (bsMoRow.getInt("include_pos"))) {
            return;
        }
        DataRow bsPlSmtRow = DataRowImpl.create();
        // Reuses a preloaded bs_pl_smt row when the caller supplied one; otherwise it is fetched
        // by organisation and line code.
        if (commonParams.existsAndNotEmpty("bs_pl_smt")) {
            bsPlSmtRow = commonParams.getObject("bs_pl_smt", DataRow.class);
        } else {
            DataRow bsPlSmtParam = DataRowImpl.create();
            bsPlSmtParam.setObject("org_code", commonParams.getString("org_code"));
            bsPlSmtParam.setObject("pl_code", bsPlRow.getObject("pl_code"));
            bsPlSmtRow = checkHelper.checkData("bs_pl_smt", bsPlSmtParam, 0L);
        }
        //如果没有产线SMT信息或者产线SMT物料来源为1 则直接返回
        boolean isRtn = (null == bsPlSmtRow)
             || (bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src") && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src"));
        if (isRtn) {
             return;
        }
        //判断设备型号是否需要校验线体位
        DataRow bsDevMdSmtParam = DataRowImpl.create();
        bsDevMdSmtParam.setObject("org_code", commonParams.getString("org_code"));
        bsDevMdSmtParam.setObject("dmd_code", bsDevRow.getString("dmd_code"));
        DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", bsDevMdSmtParam, 0L);
        //判断是否需要校验
        if (null == bsDevMdSmtRow || !"y".equals(bsDevMdSmtRow.getString("is_chk_prcline"))) {
             return;
        }
        // 查询子阶次位
        String sql = "select sub_code,pos_code, 0 flg from bs_mo_mtrlloc "
                + "where org_code =:org_code \n"
                + " and mo_code = :mo_code and is_main = :is_main and dev_code = :dev_code";
        DataRow bsMoMtrllocParam = DataRowImpl.create();
        bsMoMtrllocParam.setObject("org_code", commonParams.getString("org_code"));
        bsMoMtrllocParam.setObject("mo_code", bsMoRow.getString("mo_code"));
        bsMoMtrllocParam.setObject("is_main", "y");
        bsMoMtrllocParam.setObject("dev_code", bsDevRow.getString("dev_code"));
        DataTable dsLocTable = masterDaoHelper.select(sql, bsMoMtrllocParam);

        //查询上报的子阶次位
        List<Map> smtFeederPosDtos = (List<Map>) CurrencyMapUtils.getObject(bodyMap, "feeders");

        // When the order has no planned locations for this device, every reported feeder counts as
        // unmatched and goes on to the exception step.
        if (!dsLocTable.isEmpty()) {
             List<Map> newSmtFeederPosDtos = new ArrayList<>(16);
             // An AtomicReference is used because the lambda cannot assign a local variable; it
             // holds the match result for the current feeder only.
             AtomicReference<Boolean> isDel = new AtomicReference<>(false);
             smtFeederPosDtos.forEach(feederMap -> {
                  String asubCode = CurrencyMapUtils.getString(feederMap, "subId");
                  String aposCode = CurrencyMapUtils.getString(feederMap, "posLoc");
                  // Reset for every feeder, since the same holder is shared across all iterations.
                  isDel.set(false);
                  // Stops at the first planned row with equal sub and pos codes. Example: planned
                  // (S1,P1),(S1,P2), reported (S1,P1),(S2,P9): row (S1,P1) gets flg 1 and only
                  // (S2,P9) is kept.
                  for (int i = 0; i < dsLocTable.getRows().size(); i++) {
                       DataRow dsLocRow = dsLocTable.get(i);
                       if (dsLocRow.getString("sub_code").equals(asubCode) &&
                               dsLocRow.getString("pos_code").equals(aposCode)) {
                            isDel.set(true);
                            //标志存在
                            dsLocRow.setObject("flg", 1);
                            break;
                       }
                  }
                  if (!isDel.get()) {
                       //剔除存在物料单子阶次位的数据
                       newSmtFeederPosDtos.add(feederMap);
                  }
             });
             smtFeederPosDtos = newSmtFeederPosDtos;
        }
        //查询工单对应的异常处理表,遍历生成异常信息
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", commonParams.getObject("org_code"));
        queryData.setObject("mo_code", bsMoRow.getObject("mo_code"));
        queryData.setObject("dev_code", bsDevRow.getObject("dev_code"));
        queryData.setObject("exce_code", "exce_068");
        queryData.setObject("exce_hand_stat", 0);
        String adsMoSql = " select a.global_id, a.exce_hand_cmp_date, a.exce_hand_user, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
           " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.exce_hand_stat \n" +
           " from bs_exce_handle a\n" +
           " where a.org_code = :org_code and a.exce_code = :exce_code \n" +
           " and a.exce_hand_stat = :exce_hand_stat and a.doc_code = :mo_code and a.dev_code = :dev_code";
        // Loads the exceptions still open (state 0) for this order and device; new rows are
        // appended to this table below.
        DataTable adsExceTabel = masterDaoHelper.select(adsMoSql, queryData);
        smtFeederPosDtos.forEach(feederMap -> {
             String asubCode = CurrencyMapUtils.getString(feederMap, "subId");
             String aposCode = CurrencyMapUtils.getString(feederMap, "posLoc");
             //处理新增的异常
             List<? extends DataRowImpl> exitExceListRow = adsExceTabel.stream().filter(adsExceRow -> {
                  return Objects.equals(adsExceRow.getString("sub_code"), asubCode) && Objects.equals(adsExceRow.getString("pos_code"), aposCode);
             }).collect(Collectors.toList());
             if (exitExceListRow.isEmpty()) {
                  DataRow addData = DataRowImpl.create();
                  // The primary key comes from the exce_hand_inc sequence, taken before the
                  // insert.
                  addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                  addData.setObject("org_code", commonParams.getString("org_code"));
                  addData.setObject("exce_code", "exce_068");
                  addData.setObject("doc_code", bsMoRow.getString("mo_code"));
                  addData.setObject("pl_code", bsPlRow.getString("pl_code"));
                  addData.setObject("dev_code", bsDevRow.getString("dev_code"));
                  addData.setObject("sub_code", asubCode);
                  addData.setObject("pos_code", aposCode);
                  addData.setObject("exce_hand_stat", 0);
                  addData.setInt("exce_src", 0);
                  addData.setObject("exce_info", messageHelper.getAsFormat("smt.msg.1406"));
                  //添加异常处理
                  checkHelper.doMasterTransactionWrapper(() -> masterDaoHelper.insertTable("bs_exce_handle", addData));
                  // A failed stop command is only logged; the inserted exception stays in place
                  // and the loop goes on.
                  try {
                       DataRow params = DataRowImpl.create();
                       params.setObject("org_code", addData.getString("org_code"));
                       params.setObject("exce_hand_inc", addData.getObject("exce_hand_inc"));
                       params.setObject("exce_code", "exce_068");
                       params.setObject("mo_code", addData.getString("doc_code"));
                       params.setObject("dev_code", addData.getString("dev_code"));
                       iotExceHandleManageService.sendStopCommandByExce(params);
                  } catch (Exception e) {
                       logger.error(e.getMessage(), e);
                  }
                  // The "-1" key marks the row as created in this call, so the closing step skips
                  // it. Appending it stops a later feeder with the same slot from inserting again.
                  addData.setObject("exce_hand_inc", "-1");
                  adsExceTabel.getRows().add((DataRowImpl) addData);
             }
        });

        //待关闭的异常
        List<DataRow> removeExceList = adsExceTabel.stream().filter(adsExceRow -> {
             return !Objects.equals("-1", adsExceRow.getString("exce_hand_inc"));
        }).collect(Collectors.toList());
        removeExceList.forEach(removeRow -> {
             // Closes an exception only when its slot is in the plan and was reported now (flg 1).
             // Example: open (S1,P1) with planned flg 1 is closed, while open (S2,P9) outside the
             // plan stays open.
             for (int i = 0; i < dsLocTable.size(); i++) {
                  DataRow adsRow = dsLocTable.get(i);
                  boolean isOk = (adsRow.getString("sub_code").equals(removeRow.getString("sub_code"))) &&
                          (adsRow.getString("pos_code").equals(removeRow.getString("pos_code"))) &&
                          (1 == adsRow.getInt("flg"));
                  if (isOk) {
                       DataRow updateParams = DataRowImpl.create();
                       updateParams.setInt("exce_hand_stat", 1);
                       // The close date is the database server time, and the closing user comes
                       // from the current request.
                       updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                       updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
                       BsUtils.setOldColumnCodeAndValueFromRow(updateParams, removeRow, "exce_hand_stat", "exce_hand_user", "exce_hand_inc");
                       checkHelper.doMasterTransactionWrapper(() -> masterDaoHelper.updateTable("bs_exce_handle", updateParams));
                       try {
                            DataRow params = DataRowImpl.create();
                            params.setObject("org_code", removeRow.getString("org_code"));
                            params.setObject("exce_hand_inc", removeRow.getObject("exce_hand_inc"));
                            params.setObject("mo_code", removeRow.getObject("doc_code"));
                            // A failed start command is only logged, after the close has already
                            // been written.
                            iotExceHandleManageService.sendStartCommandByExce(params);
                       } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                       }
                  }
             }
        });
   }
}
