/*
 * Checks and carries out SMT first-feeding confirmation for a production order.
 * scanFirstAffirmLpnFindMo starts from a scanned container code and walks container stock, the
 * container's latest document, the order, its phase and its production line, returning org_code,
 * pl_code and mo_code for the later steps. checkBeforeSave checks the order and then the pending
 * feeding rows, and getPreFirstAffirmMtrlDt lists the newest preload row per station. save takes
 * the pending smt_feds_preld rows (fed_sl_stat 1) from getDsPre, runs a fill-up or a first feeding
 * for each, marks each row 2 or 3, and writes a document log. The caller's params row is shared
 * state: pl_code, mo_code, pos_code, success_msg and error_msg are written back into it.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtInvokeCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Description     : smt首上料确认作业
 */
public class SmtFeederFirstAffirmService extends BaseService {

  @Autowired
  private BsOrgPrmService bsOrgPrmService;
  @Autowired
  private BsIdQrcodeService bsIdQrcodeService;
  @Autowired
  private ColumnMapHelper columnMapHelper;
  @Autowired
  private BsLpnCommonService bsLpnCommonService;
  @Autowired
  private BsService bsService;
  @Autowired
  private SmtEquipCommonService smtEquipCommonService;
  /**
   * Runs the actual fill-up and first-feeding operations for each pending preload row in save.
   */
  @Autowired
  private SmtInvokeCommonService smtInvokeCommonService;

  /**
   * 检查首上料确认作业，扫描工单后的检查
   */
  public void checkStepSelectMoCode(final DataRow params) {
    // Checks run in order: organisation, then production line, then order, each through
    // checkHelper.checkData with its own numeric code.
    checkHelper.checkData("ims_org", params,
        9L);
    // 检查产线
    DataRow checkParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(checkParams, params,
        new String[]{
            "org_code",
            "pl_code"});
    // Only phase type 2 is allowed, the same phase_type value the SQL in scanFirstAffirmLpnFindMo
    // filters on.
    checkParams.setObject("_stat_values_in_phase_type",
        Collections.singletonList(2));
    checkHelper.checkData("bs_pl", checkParams,
        4137L);
    // 检查工单
    DataRow checkMoParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params,
        new String[]{
            "org_code",
            "pl_code", "mo_code"});
    checkMoParams.setObject("_stat_values_in_phase_type",
        Collections.singletonList(2));
    // Order status 2 or 3 passes here, but save accepts only mo_stat 2, so an order in status 3
    // passes this check and is then rejected at save.
    checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
    checkHelper.checkData("bs_mo", checkMoParams, 303192097L);
  }

  /**
   * 首上料确认作业，扫描锁帐扫码后，系统自动找出工单，和产线
   */
  public DataRow scanFirstAffirmLpnFindMo(final Params params) {
    String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",
        3L, String.class);
    // 扫码的值
    String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code",
        3L, String.class);
    // 根据扫码值解析容器
    DataRow strategyDataRow = DataRowImpl.create();
    strategyDataRow.setString("org_code", orgCode);
    strategyDataRow.setString("lpn_qrcode", lpnQrcode);
    // Turns the scanned string into a container code; everything after this point uses lpn, not
    // the raw scan.
    String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
    DataRow lpnStockParam = DataRowImpl.create();
    lpnStockParam.setString("org_code", orgCode);
    lpnStockParam.setString("lpn", lpn);
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam,
        3L);
    // orgCode is the receiver, so a stock row whose org_code is null also counts as a mismatch and
    // raises smt.msg.0125.
    if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", lpn,
          bsLpnStockRow.getString("org_code")));
    }
    // loc_stat 1 blocks the scan; the message shows the display name of that status value from
    // columnMapHelper.
    if (1 == bsLpnStockRow.getInt("loc_stat")) {
      String msg;
      // 容器:LPN锁账状态不允许操作.
      msg = messageHelper.getAsFormat("common.column.stat.not.opt",
          messageHelper.getColumn("lpn"),
          bsLpnStockRow.getString("lpn"),
          messageHelper.getColumn("loc_stat"),
          columnMapHelper.getColumnValueName("loc_stat",
              bsLpnStockRow.getString("loc_stat")));
      throw new BusinessException(msg);
    }
    // 查询容器最近的单据信息
    DataRow bsParams = DataRowImpl.create();
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
    // aorg_code and alpn_id are the key names passed to bsGetLpnLastMnInfo; the lookup uses the
    // lpn_id from the stock row, not the scanned code.
    DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
    BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
    // 单据来源类型是 工单的单据才允许使用
    if (2 != dsLpnMnRow.getInt("mn_src_type")) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
    }
    //获取工单信息
    DataRow checkMoParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(checkMoParams, dsLpnMnRow,
        new String[]{
            "org_code"});
    checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
    DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams,
        1L);
    //获取阶段信息
    DataRow phaseParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(phaseParams, moDataRow,
        new String[]{
            "org_code",
            "phase_code"});
    DataRow phaseDataRow = checkHelper.checkData("bs_phase", phaseParams,
        1L);
    // The order's phase must have type 2, the same value used in every later line and order query.
    if (2 != phaseDataRow.getInt("phase_type")) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0128", lpn,
              dsLpnMnRow.getString("mn_code"),
              columnMapHelper
                  .getColumnValueName("phase_type", phaseDataRow.getString("phase_type"))));
    }
    if (!orgCode.equals(moDataRow.getString("org_code"))) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0129", lpn, moDataRow.getString("mo_code"),
              moDataRow.getString("org_code")));
    }
    //判断平台是否存在且有效,阶段类型是否匹配
    DataRow plParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(plParams, params,
        new String[]{"org_code"});
    // The line code comes from the container's last document, not from the request, so the line
    // returned to the caller is the one that document was issued on.
    plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
    plParams.setObject("phase_type", 2);
    plParams.setObject("is_valid", "y");
    //走手动sql
    String plSql =
        " select bs_pl.pl_code " + " from bs_pl" + " left join bs_phase on"
            + " bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code "
            + " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
    // The WHERE clause tests bs_phase.phase_type, so a line with no matching bs_phase row is
    // dropped despite the left join and ends in smt.msg.0130.
    DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
    if (plDataRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
    }
    // 判断平台权限
    DataRow paramsPower = DataRowImpl.create();
    paramsPower.setString("org_code", orgCode);
    paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
    paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
    // Checks the current user's permission on the line just found; its return value is not read.
    bsService.bsCheckUserPlPower(paramsPower);
    //通过上述验证，将适合SMT的平台回传前端，后续作业依靠他
    params.setString("pl_code", plDataRow.getString("pl_code"));
    DataRow moParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(moParams, params,
        new String[]{"org_code", "pl_code"});
    moParams.setObject("phase_type", 2);
    moParams.setObject("is_prochk", "y");
    List<Integer> statList = new ArrayList<Integer>(16);
    statList.add(2);
    statList.add(3);
    moParams.setObject("mo_stat", statList);
    moParams.setObject("is_over", "n");
    moParams.setObject("is_cancel", "n");
    moParams.setObject("include_pos", 1);
    moParams.setObject("is_vm_dev", "n");
    moParams.setObject("is_need_bind", "y");
    moParams.setObject("is_prod_scan", "n");
    moParams.setObject("is_scan_pass", "y");
    moParams.setObject("mo_code", moDataRow.getString("mo_code"));
    // date1 is derived from server time with 180, and the EXISTS clause uses it as the lower bound
    // on created_date of the preload rows.
    moParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    //走手动sql
    String moSql = " select bs_mo.mo_code " + " from bs_mo" + " left join bs_phase on"
        + " bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code "
        + " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk and bs_mo.mo_stat in(:mo_stat) and bs_mo.is_over =:is_over and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos and bs_phase.phase_type=:phase_type "
        + " and bs_mo.mo_code=:mo_code "
        + " and exists(select 1 from smt_feds_preld x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.fed_sl_stat=1 and x.created_date>=:date1 )";
    // Matches only when the order has at least one smt_feds_preld row in fed_sl_stat 1 within the
    // date bound, that is, something still waits for first feeding.
    DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
    if (moCheckDataRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
    }
    //把查询出来的工单编码赋值给mo_code
    params.setString("mo_code", moCheckDataRow.getString("mo_code"));
    // 把平台返回
    DataRow result = DataRowImpl.create();
    // Only the three keys are copied, so other values written into params do not reach the caller
    // through the result.
    BsUtils.setColumnCodeAndValueFromRow(result, params,
        new String[]{
            "org_code", "pl_code", "mo_code"});
    return result;
  }

  /**
   * 获取需要执行首上料的单据
   */
  public DataTable getPreFirstAffirmMtrlDt(final DataRow params) {
    // Lists the newest preload row for each device, sub and position of the order on the line.
    checkHelper.checkParams(params,
        new String[]{"org_code", "mo_code", "pl_code"},
        3L);
    DataRow selectParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(selectParams, params,
        new String[]{
            "org_code", "mo_code", "pl_code"});
    selectParams.setObject("is_main", "y");
    // The window runs from date1 (computed with 60) to date2 (computed with -1) around server
    // time; getDsPre uses the same bounds, so both methods see the same range of preload rows.
    selectParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
    selectParams.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
    // 每个站位只取最新的一条上料记录
    String sql = " with tmp_pre as (\n" +
        "  select dev_code,sub_code,pos_code,lpn,iot_mf_dev_sn,smt_preld_inc,mn_inc,lpn_id,remark,\n" +
        " created_date,fed_sl_stat,row_number() over(   partition by dev_code,sub_code,pos_code order by dev_code,\n" +
        "   sub_code,pos_code,smt_preld_inc desc  ) rw, fed_opt_type\n" +
        " from smt_feds_preld \n" +
        " where org_code=:org_code \n" +
        " and mo_code=:mo_code \n" +
        " and pl_code=:pl_code \n" +
        " and created_date between :date1 and :date2 )\n" +
        "select b.dev_code,b.sub_code,b.pos_code,a.lpn,a.iot_mf_dev_sn,\n" +
        "a.created_date,a.smt_preld_inc,a.mn_inc,a.lpn_id,a.remark, a.fed_sl_stat,a.fed_opt_type\n" +
        "from (select * from tmp_pre where rw=1 ) a \n" +
        "left join (  \n" +
        "  select distinct dev_code,sub_code,pos_code  \n" +
        "  from bs_mo_mtrlloc \n" +
        "  where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) and is_main=:is_main ) b\n" +
        " on a.dev_code=b.dev_code and a.sub_code=b.sub_code \n" +
        " and a.pos_code=b.pos_code \n" +
        " order by b.dev_code,b.sub_code,b.pos_code\n";
    // Columns from bs_mo_mtrlloc are null for stations missing from the order's main position list
    // (pos_type 1 or 3), and such rows sort by those null columns.
    return masterDaoHelper.select(sql, selectParams);
  }

  /**
   * 检查首上料确认作业，选择完工单后，明细选中
   */
  public void checkStepSelectCheckTable(final DataRow params) {
    // 查询前未首上料单据
    DataTable feederDtTable = getPreFirstAffirmMtrlDt(params);
    // Uses the same query as the screen list, so an order with no preload rows in the window fails
    // with smt.msg.0160 before the selection is read.
    if (feederDtTable.isEmpty()) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0160", params.getString("mo_code")));
    }
    //获取明细中选中的数据
    DataTable selectCheckDtTable = params.getObject("feeder_pre_mtrl_table", DataTable.class);
    //获取第一条数据
    DataRow selectDtRow = selectCheckDtTable.get(0);
    //记录选中数据的站位
    params.setString("pos_code", selectDtRow.getString("pos_code"));
  }

  /**
   * 首次开始前调用的方法，将种种流程合一。
   */
  public void checkBeforeSave(final DataRow params) {
    //先校验工单
    checkStepSelectMoCode(params);
    //再校验首上料信息
    checkStepSelectCheckTable(params);
  }

  /**
   * 保存方法，调用各类服务。
   */
  public void save(final DataRow params) {
    // Relies on pl_code and mo_code being present in params, as scanFirstAffirmLpnFindMo places
    // them there.
    checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"},
        3L);
    //获取必要的参数数据。
    String orgCode = params.getString("org_code");
    String plCode = params.getString("pl_code");
    String moCode = params.getString("mo_code");
    // okNum and ngNum count processed rows; together they make the total in the summary message.
    int okNum = 0;
    int ngNum = 0;
    // errMsg keeps at most the first three failure texts for the caller, while errMsgRemark keeps
    // every failure for the log.
    StringBuilder errMsg = new StringBuilder();
    StringBuilder errMsgRemark = new StringBuilder();
    // 查询未执行的首上料记录
    DataTable dsPreTable = getDsPre(params);
    if (dsPreTable.isEmpty()) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0160", moCode));
    }
    // 校验工单状态
    DataRow moParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(moParams, params,
        new String[]{"org_code", "mo_code"});
    DataRow moRow = checkHelper.checkData("bs_mo", moParams, 1L);
    // Saving needs order status 2 exactly; status 3, accepted by checkStepSelectMoCode, is
    // rejected here.
    boolean isOk = 2 == moRow.getInt("mo_stat");
    BusinessAssertion.isTrue(isOk, checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
    // One scan row per device and sub-code; its is_prod_scan flag decides below whether a station
    // gets a fill-up or a first feeding.
    String scanSql = "select org_code,mo_code,dev_code,sub_code,is_prod_scan "
        + "from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code ";
    DataRow scanParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(scanParams, params,
        new String[]{"org_code", "mo_code"});
    DataTable scanTable = masterDaoHelper.select(scanSql, scanParams);
    if (scanTable.isEmpty()) {
      // With no scan rows at all, nothing can be matched, so the method stops; the message chosen
      // depends on the order's is_prochk flag.
      if ("n".equals(moRow.getString("is_prochk"))) {
        throw new BusinessException(messageHelper.getAsFormat("smt.msg.0161", moCode));
      } else {
        throw new BusinessException(messageHelper.getAsFormat("smt.msg.0162", moCode));
      }
    }
    boolean isUp;
    for (int i = 0; i < dsPreTable.size(); i++) {
      // Reset for each row; becomes true only after a first feeding succeeds, which is the only
      // case that updates mes_mo_sub_scan.
      isUp = false;
      DataRow dsPre = dsPreTable.get(i);
      DataRow preParams = DataRowImpl.create();
      BsUtils.setColumnCodeAndValueFromRow(preParams, params,
          new String[]{"org_code"});
      preParams.setObject("smt_preld_inc", dsPre.getObject("smt_preld_inc"));
      // Reloads the preload row by its increment so its current values can be passed as old values
      // in the update.
      DataRow fedsPreld = checkHelper.checkData("smt_feds_preld", preParams, 1L);
      DataRow upPreRow = DataRowImpl.create();
      // 工单料站表中没有对应站位 更新单据状态 跳过
      if (dsPre.existsAndIsEmpty("dev_code")) {
        upPreRow.setObject("fed_sl_stat", 3);
        String msg = messageHelper.getAsFormat("smt.msg.0167");
        // The check comes before ngNum++, so failures 1 to 3 reach errMsg. Example: five failures
        // give three lines in errMsg and five in errMsgRemark.
        if (ngNum < 3) {
          errMsg.append(msg).append("\n");
        }
        errMsgRemark.append(msg).append("\n");
        upPreRow.setObject("remark", msg);
        BsUtils.setOldColumnCodeAndValueFromRow(upPreRow, fedsPreld,
            new String[]{
                "org_code", "smt_preld_inc", "fed_sl_stat", "remark"});
        masterDaoHelper.updateTable("smt_feds_preld", upPreRow);
        ngNum++;
        continue;
      }
      // 查找机台槽位的扫描记录
      Optional<DataRowImpl> isFed = scanTable.stream()
          .filter(scan -> Objects.equals(scan.getString("dev_code"), dsPre.getString("dev_code")) &&
              Objects.equals(scan.getString("sub_code"), dsPre.getString("sub_code")))
          .findFirst();
      if (isFed.isPresent()) {
        boolean isTr = false;
        String msg = "";
        // A sub-code already marked y gets a fill-up; any other value gets a first feeding.
        if ("y".equals(isFed.get().getString("is_prod_scan"))) {
          // 补料
          try {
            // 补料调用
            DataRow fillUpParam = DataRowImpl.create();
            fillUpParam.setString("org_code", orgCode);
            fillUpParam.setString("lpn", dsPre.getString("lpn"));
            fillUpParam.setString("mo_code", moCode);
            fillUpParam.setString("dev_code", dsPre.getString("dev_code"));
            fillUpParam.setString("sub_code", dsPre.getString("sub_code"));
            fillUpParam.setString("pos_code", dsPre.getString("pos_code"));
            fillUpParam.setObject("mn_inc", dsPre.getObject("mn_inc"));
            fillUpParam.setString("pl_code", plCode);
            fillUpParam.setString("sku_code", dsPre.getString("sku_code"));
            smtInvokeCommonService.invokeMtrlFillUp(fillUpParam);
            isTr = true;
          } catch (Exception e) {
            msg = e.getMessage();
          }
        } else {
          // 首上料
          try {
            DataRow firstParam = DataRowImpl.create();
            firstParam.setString("org_code", orgCode);
            firstParam.setString("mo_code", moCode);
            firstParam.setString("pl_code", plCode);
            firstParam.setString("dev_code", dsPre.getString("dev_code"));
            firstParam.setString("sub_code", dsPre.getString("sub_code"));
            firstParam.setString("pos_code", dsPre.getString("pos_code"));
            firstParam.setString("lpn_id", dsPre.getString("lpn_id"));
            firstParam.setString("lpn", dsPre.getString("lpn"));
            firstParam.setString("sku_code", dsPre.getString("sku_code"));
            firstParam.setString("mtrl_code", dsPre.getString("mtrl_code"));
            firstParam.setObject("mn_inc", dsPre.getObject("mn_inc"));
            firstParam.setString("feeder_code", dsPre.getString("feeder_code"));
            smtInvokeCommonService.invokeFirstFeeding(firstParam);
            isTr = true;
            isUp = true;
          } catch (Exception e) {
            msg = e.getMessage();
          }
        }
        if (isTr) {
          okNum++;
          // Only a successful first feeding reaches this branch; a fill-up leaves the scan table
          // unchanged.
          if (isUp) {
            // 首上料成功更新扫描表
            DataRow scanParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanParam, isFed.get(),
                new String[]{
                    "org_code", "mo_code", "dev_code", "sub_code"});
            DataRow scanRow = checkHelper.checkData("mes_mo_sub_scan", scanParam, 1L);
            // The row is read again and updated only while it is still n.
            if ("n".equals(scanRow.getString("is_prod_scan"))) {
              DataRow upScanRow = DataRowImpl.create();
              upScanRow.setObject("is_prod_scan", "y");
              BsUtils.setOldColumnCodeAndValueFromRow(upScanRow, scanRow,
                  new String[]{
                      "org_code", "mo_code", "dev_code", "sub_code", "is_prod_scan"});
              masterDaoHelper.updateTable("mes_mo_sub_scan", upScanRow);
            }
          }
          // Success marks the preload row 2; failure below marks it 3, so either way it drops out
          // of the next getDsPre query.
          upPreRow.setObject("fed_sl_stat", 2);
        } else {
          if (ngNum < 3) {
            errMsg.append(msg).append("\n");
          }
          errMsgRemark.append(msg).append("\n");
          upPreRow.setObject("fed_sl_stat", 3);
          upPreRow.setObject("remark", msg);
          // old_remark is set here by hand because the old-value copy below covers only org_code,
          // smt_preld_inc and fed_sl_stat.
          upPreRow.setObject("old_remark", fedsPreld.getObject("remark"));
          ngNum++;
        }
        BsUtils.setOldColumnCodeAndValueFromRow(upPreRow, fedsPreld,
            new String[]{
                "org_code", "smt_preld_inc", "fed_sl_stat"});
        masterDaoHelper.updateTable("smt_feds_preld", upPreRow);
      } else {
        // 机台槽位没有扫描记录
        String msg = messageHelper.getAsFormat("smt.msg.0163",
            dsPre.getString("iot_mf_dev_sn"), dsPre.getString("dev_code"), dsPre.getString("sub_code"));
        if (ngNum < 3) {
          errMsg.append(msg).append("\n");
        }
        errMsgRemark.append(msg).append("\n");
        ngNum++;
      }
    }
    // The log entry is written once per save, after the loop, with event EVT_MES00039 and the
    // order as the document.
    BsLogDto bsLogDto = new BsLogDto();
    bsLogDto.getBody().setString("org_code", orgCode);
    bsLogDto.getBody().setString("evt_code", "EVT_MES00039");
    bsLogDto.getBody().setString("doc_code", moCode);
    bsLogDto.getBody().setInt("doc_src_type", 3);
    // Example: four rows with three successes give the arguments 4, 3, 1 to smt.msg.0164.
    String remark =
        messageHelper.getAsFormat("smt.msg.0164", okNum + ngNum, okNum, ngNum) + "\n";
    if (ngNum > 0) {
      remark += messageHelper.get("smt.msg.0451");
      bsLogDto.getBody().setString("remark", remark + errMsgRemark);
    } else {
      bsLogDto.getBody().setString("remark", remark);
    }
    bsService.insertBsDocLog(bsLogDto);
    // success_msg is set even when some rows failed; error_msg is added only when at least one
    // failure text was collected.
    params.setString("success_msg", remark);
    if (StringUtils.isNotBlank(errMsg)) {
      params.setString("error_msg", remark + errMsg);
    }
  }

  /**
   * 获取待执行的首上料记录
   */
  private DataTable getDsPre(final DataRow params) {
    // Unlike getPreFirstAffirmMtrlDt, there is no row_number here, so every status-1 row in the
    // window is returned, even several for one station.
    DataRow preParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(preParams, params,
        new String[]{
            "org_code", "pl_code", "mo_code"});
    preParams.setObject("fed_sl_stat", 1);
    preParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
    preParams.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
    preParams.setObject("is_main", "y");
    // 查询当前工单 正常上料的 站位物料编码
    String sql = "select b.dev_code,b.sub_code,b.pos_code,b.mtrl_code,a.lpn,a.iot_mf_dev_sn,a.created_date,a.feeder_code,b.sku_code,\n" +
        "a.smt_preld_inc,a.mn_inc,lpn_id,a.remark,\n" +
        "case when a.iot_mf_dev_sn is null then 'n' else 'y' end flg\n" +
        "from (\n" +
        "   select dev_code,sub_code,pos_code,pl_code,lpn,iot_mf_dev_sn,smt_preld_inc,\n" +
        "   mn_inc, lpn_id,remark,created_date,feeder_code\n" +
        "   from smt_feds_preld where org_code=:org_code and mo_code=:mo_code and pl_code=:pl_code\n" +
        "    and fed_sl_stat = :fed_sl_stat\n" +
        "   and created_date between :date1 and :date2\n" +
        "  ) a \n" +
        "left join (\n" +
        " select dev_code,sub_code,pos_code,mtrl_code,sku_code  from bs_mo_mtrlloc\n" +
        " where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) \n" +
        " and is_main=:is_main\n" +
        " ) b on a.dev_code = b.dev_code\n" +
        " and a.sub_code=b.sub_code and a.pos_code=b.pos_code \n " +
        "order by b.dev_code,b.sub_code,b.pos_code\n";
    return masterDaoHelper.select(sql, preParams);
  }

}
