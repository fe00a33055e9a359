/*
 * Exposes a master data model over mes_mo_sdcl rows whose production order belongs to a phase of
 * type 5, with the label lines in mes_mo_sdcl_flb as a sub-model and mes_mo_sdcl_flb_mas as a
 * parallel table holding each line's scrap_type. Three POST endpoints split a label line, build
 * label print data, and then record that a label was printed; disposePartition returns a
 * print_result that updatePrintData later reads back for new_lb_code. beforeSelect rewrites any
 * lb_code filter into a lookup of matching sdcl codes. beforeUpdateRow runs the MES inspection
 * services when a master row is updated, and keeps the parallel table in step when sub-model lines
 * are saved or deleted.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasQcReturnService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the path mas/masBatchCheck, which prefixes the three request mappings
 * below.
 */
@DataModel("mas/masBatchCheck")
public class MasBatchCheckModel extends MasterDataModel {

  @Autowired private MesMoLbCommonService mesMoLbCommonService;

  @Autowired private BsLabelPrintService bsLabelPrintService;

  @Autowired private MesBatQcWpScanService mesBatQcWpScanService;

  @Autowired private MasQcReturnService masQcReturnService;

  @Autowired private MesMoLbService mesMoLbService;

  @Autowired private MasServiceIntercept masServiceIntercept;

  /**
   * Builds the model definition once: model code, base query with the phase_type = 5 filter,
   * parallel table, org verification rule, cl_rs as the update condition column, and the
   * label-line sub-model.
   */
  public MasBatchCheckModel() {

    // 模型代码
    setModelCode("mes_mo_sdcl");

    // 加载基础查询语句
    setBaseSelectSql(
        " select mes_mo_sdcl.*, bs_pl.pl_code, \n"
            + " bs_pl.pl_name, \n"
            + " bs_phase.phase_type, \n"
            + " vi_bs_prod.prod_code, \n"
            + " vi_bs_prod.prod_name, \n"
            + " sd_tpwp.wp_code sd_wp_code, \n"
            + " sd_wp.wp_name sd_wp_name, \n"
            + " qc_tpwp.wp_code qc_wp_code, \n"
            + " qc_wp.wp_name qc_wp_name, \n"
            + " sdu.user_name sd_user_name, \n"
            + " qc.user_name cl_user_name, \n"
            + " io.org_name,\n"
            + " vi_created_name.created_name,\n"
            + " vi_updated_name.updated_name\n"
            + " from \n"
            + " mes_mo_sdcl \n"
            + " left join bs_mo on bs_mo.org_code=mes_mo_sdcl.org_code and bs_mo.mo_code = mes_mo_sdcl.mo_code \n"
            + " left join bs_mo_tpwp sd_tpwp on mes_mo_sdcl.org_code=sd_tpwp.org_code and mes_mo_sdcl.sd_mo_tpwp_id = sd_tpwp.mo_tpwp_id \n"
            + " left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n"
            + " left join bs_pl on bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo_sched.pl_code \n"
            + " left join bs_wp sd_wp on sd_wp.org_code=mes_mo_sdcl.org_code and sd_wp.wp_code = sd_tpwp.wp_code \n"
            + " left join bs_mo_tpwp qc_tpwp on mes_mo_sdcl.org_code=qc_tpwp.org_code and mes_mo_sdcl.qc_mo_tpwp_id = qc_tpwp.mo_tpwp_id \n"
            + " left join bs_wp qc_wp on qc_wp.org_code=mes_mo_sdcl.org_code and qc_wp.wp_code = qc_tpwp.wp_code \n"
            + " left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n"
            + " left join ims_user sdu on mes_mo_sdcl.sd_cl_user=sdu.user_code \n"
            + " left join ims_user qc on mes_mo_sdcl.ck_cl_user=qc.user_code \n"
            + " left join vi_bs_prod on bs_mo.org_code=vi_bs_prod.org_code and bs_mo.prod_code = vi_bs_prod.prod_code \n"
            + " left join vi_created_name on mes_mo_sdcl.created_by=vi_created_name.user_code\n"
            + " left join vi_updated_name on mes_mo_sdcl.updated_by=vi_updated_name.user_code\n"
            + " left join ims_org io on io.org_code = mes_mo_sdcl.org_code"
            + " where bs_phase.phase_type = 5\n");

    // Names the table whose rows beforeUpdateRow deletes alongside each deleted sub-model line.
    setParallelTables(new String[] {"mes_mo_sdcl_flb_mas"});

    // 注册单据后续验证规则
    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

    // 设置更新条件字段
    setUpdateWhereColumns(new String[] {"cl_rs"});

    // 处理子模型-接收子模型数据对象
    SubDataModel sdclLbDt = new SubDataModel("mes_mo_sdcl_flb");

    // Joins mes_mo_sdcl_flb_mas on org, lb_code and sdcl_code so each line carries its scrap_type,
    // and exposes lb_qty a second time as ls_lb_qty; rows are limited by the :org_code and
    // :sdcl_code parameters.
    sdclLbDt.setBaseSelectSql(
        " select mes_mo_sdcl_flb.*,mas.scrap_type, mes_mo_sdcl_flb.lb_qty ls_lb_qty, io.org_name,\n"
            + " vi_created_name.created_name,\n"
            + " vi_updated_name.updated_name\n"
            + "  from mes_mo_sdcl_flb\n"
            + " left join vi_created_name on mes_mo_sdcl_flb.created_by=vi_created_name.user_code\n"
            + " left join vi_updated_name on mes_mo_sdcl_flb.updated_by=vi_updated_name.user_code\n"
            + " left join ims_org io on io.org_code = mes_mo_sdcl_flb.org_code \n"
            + " left join mes_mo_sdcl_flb_mas mas on mas.org_code = mes_mo_sdcl_flb.org_code \n "
            + "and mas.lb_code=mes_mo_sdcl_flb.lb_code and mas.sdcl_code=mes_mo_sdcl_flb.sdcl_code \n"
            + " where mes_mo_sdcl_flb.org_code =:org_code and mes_mo_sdcl_flb.sdcl_code = :sdcl_code ");
    // Registers the sub-model under mes_mo_sdcl_flb, the name beforeUpdateRow looks it up by with
    // getModel.
    add(sdclLbDt);
  }

  /**
   * 分割
   */
  @ResponseBody
  @RequestMapping(value = "/disposePartition", method = RequestMethod.POST)
  public DataRow disposePartition(@RequestBody final Params params) {

    // Checks for the four keys the split needs before the permission check and any data access.
    checkHelper.checkParams(params, new String[] {"org_code", "sdcl_code", "lb_code", "spin_qty"}, 3L);
    // 检测用户权限
    authorityHelper.checkUrl("modify", params.getString("org_code"));

    DataRow result = DataRowImpl.create();

    // Loads the stored label line identified by params; its lb_qty is the quantity being split.
    DataRow flbDataRow =
        checkHelper.checkData(
            "mes_mo_sdcl_flb",
            params,
            1L);

    // The service reads split_qty and lb_qty, so spin_qty 30 on a line of lb_qty 100 reaches it as
    // split_qty 30, lb_qty 100.
    params.setNumeric("split_qty", params.getNumeric("spin_qty"));
    params.setNumeric("lb_qty", flbDataRow.getNumeric("lb_qty"));
    // Runs the split and returns the new label row, whose lb_code is echoed to the caller below.
    DataRow newMesMoLbDataRow = mesBatQcWpScanService.partitionSdclLb(params);

    String flbSql =
        " select * \n"
            + " from mes_mo_sdcl_flb where org_code=:org_code and sdcl_code=:sdcl_code";

    DataRow flbParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRowOrOld(flbParams, params, new String[] {"org_code", "sdcl_code"});

    // Re-reads all lines of the same sdcl code after the split, so the caller gets the table as it
    // now stands.
    DataTable newTable = masterDaoHelper.select(flbSql, flbParams);

    // Wraps the new label row in a one-row DataTable so it can be returned as new_lb_table next to
    // the plain row.
    DataRowImpl newLb = new DataRowImpl();
    newLb.addAll(newMesMoLbDataRow);
    DataTable lbTable = new DataTable();
    lbTable.getRows().add(newLb);
    result.setObject("new_lb_table", lbTable);
    // Carries the new label code inside params, which is returned as print_result and later sent
    // back to updatePrintData.
    params.setObject("new_lb_code", newMesMoLbDataRow.getString("lb_code"));
    result.setObject("print_result", params);

    result.setObject("new_table", newTable);
    result.setObject("new_lb_data", newMesMoLbDataRow);
    return result;
  }

  /**
   * 获得标签打印的数据
   */
  @ResponseBody
  @PostMapping("/getPrintData")
  public DataRow getPrintData(@RequestBody final Params params) {

    // Checks for org_code, print_method and select_data before the permission check.
    checkHelper.checkParams(params, new String[] {"org_code", "print_method", "select_data"}, 3L);
    // Assigned only once, so it stays effectively final and can be captured by the lambda passed
    // to checkCustomInterfaceCall.
    DataRow result;
    // 检测用户权限
    authorityHelper.checkUrl("select", params.getString("org_code"));
    // Only the first selected row is used, to pick the print template; the other rows still travel
    // in params to checkLabelTempData.
    DataTable selectData = params.getObject("select_data", DataTable.class);
    DataRow printParams = DataRowImpl.create();
    // 组织代码
    printParams.setString("org_code", params.getString("org_code"));
    // 首行的批号
    printParams.setString("lb_code", selectData.get(0).getString("lb_code"));
    // 获取批号打印模板及数据
    DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
    // 设置临时模板信息到打印结构
    params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
    // 标签打印通用方法
    result = bsLabelPrintService.checkLabelTempData(params);
    // 设置表名
    DataTable printDataTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
    // Renames the label print table to mes_mo_lb before it is returned as print_datas.
    printDataTable.setTableName("mes_mo_lb");
    result.setObject("print_datas", printDataTable);
    // 启动接口服务
    params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
    // Gives the custom interface hook the request URI, the params (now with label_temp_code) and
    // the assembled result; the hook runs after the result is complete.
    checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));
    return result;
  }

  /**
   * 更新打印信息
   */
  @ResponseBody
  @PostMapping("/updatePrintData")
  public DataRow updatePrintData(@RequestBody final Params params) {
    // Expects the print_result that disposePartition returned, which holds org_code, mo_code and
    // new_lb_code.
    checkHelper.checkParams(params, new String[] {"print_result"}, 3L);
    // 取得表单数据
    DataRow printResult = params.getObject("print_result", DataRow.class);
    // 检测用户权限
    authorityHelper.checkUrl("modify", printResult.getString("org_code"));
    // Builds a lookup for the mes_mo_lb row of the newly created label, keyed by org_code, mo_code
    // and new_lb_code.
    DataRow temp = new DataRowImpl();
    temp.setString("model_code", "mes_mo_lb");
    temp.setObject("lb_code", printResult.getObject("new_lb_code"));
    BsUtils.setColumnCodeAndValueFromRow(
        temp, printResult, new String[] {"org_code", "mo_code"});
    temp.setLong("check_type", 1L);
    // Loads the current label row; its print_times is the base for the increment below.
    DataRow oldMoLbRow = checkHelper.checkData(temp);
    DataRow upRow = new DataRowImpl();
    // Copies these columns from the current label row as old values, so the update targets that
    // row and knows its previous print fields.
    BsUtils.setOldColumnCodeAndValueFromRow(
        upRow,
        oldMoLbRow,
        new String[] {"global_id", "is_print", "print_user", "print_date", "print_times", "org_code", "mo_code", "lb_code"});
    upRow.setObject("is_print", "y");
    upRow.setObject("print_user", requestHelper.getUser().getUserCode());
    upRow.setObject("print_date", masterDaoHelper.getServerDateTime());
    // Increments the print counter, for example 2 becomes 3.
    upRow.setObject("print_times", NumberUtils.add(oldMoLbRow.getNumeric("print_times"), BigDecimal.ONE));
    // Writes the print flag, user, server time and counter to mes_mo_lb; the same row is returned
    // to the caller.
    masterDaoHelper.updateTable("mes_mo_lb", upRow);
    return upRow;
  }

  @Override
  protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
    // Applies the lb_code rewrite before every query on this model.
    checkLbCodeFindClRow(selectParams, fixedParams);
  }

  /**
   * 更新数据之前-自定义主子模型保存逻辑
   *
   * @param event event
   */
  @Override
  protected void beforeUpdateRow(UpdateRowEventObject event) {
    // 检测是否更新数据  是 : true  否 : false
    final boolean isIns = "update".equals(event.getUpdateType());
    // 当前行数据
    final DataRow currentRow = event.getCurrentRow();

    // 检测是否为当前模型
    if (event.getModel() == this && isIns) {
      // 执行其他保存操作

      DataRow commonRow = DataRowImpl.create();
      // Takes org_code and sdcl_code from the saved values, or from the old values when they were
      // not changed.
      BsUtils.setColumnCodeAndValueFromRowOrOld(
          commonRow,
          currentRow,
          new String[] {"org_code", "sdcl_code"});
      // Reads the stored sdcl row before this save; it supplies the prior status and the mo_code
      // and cl_code passed to the services.
      DataRow sdClRow = checkHelper.checkData("mes_mo_sdcl",  commonRow,  1L);
      // Every master update sets the status to 3 and keeps the stored status as old_sdcl_stat.
      currentRow.setInt("sdcl_stat", 3);
      currentRow.setInt("old_sdcl_stat", sdClRow.getInt("sdcl_stat"));

      // 组装处理参数
      DataRow mesMoSdclDataRow = DataRowImpl.create();
      BsUtils.setColumnCodeAndValueFromRow(
          mesMoSdclDataRow,
          sdClRow,
          new String[] {"org_code", "mo_code", "cl_code", "sdcl_code"});
      // cl_rs comes from the submitted value or, if absent, the old value, so the services always
      // get a result.
      mesMoSdclDataRow.setInt("cl_rs", DataRowUtils.getIntOrOld(currentRow, "cl_rs"));

      // SDCL_DTS
      DataTable sdclLbTable =
          event.getSourceDataTable().getExt().getObject("flb_talbe", DataTable.class);
      // The label lines arrive in the extension data under the key flb_talbe and are passed on as
      // sdcl_dts.
      mesMoSdclDataRow.setObject("sdcl_dts", sdclLbTable);

      // 添加前端传过来的附件
      if (currentRow.existsAndNotEmpty("ims_mes_atts")) {
        DataTable imsMesAtts =
            currentRow.getObject("ims_mes_atts", DataTable.class);
        mesMoSdclDataRow.setObject("ims_mes_atts", imsMesAtts);
      }

      // Removed after being handed to the services, so the master row that is saved afterwards no
      // longer carries the attachment table.
      currentRow.remove("ims_mes_atts");

      // 执行MES完成报检操作
      mesBatQcWpScanService.qcSdLbsForMes(mesMoSdclDataRow);
      // 更新批号信息
      mesBatQcWpScanService.updateQcMesMoLb(mesMoSdclDataRow);

      // 处理出货检验批号
      masQcReturnService.qcMasFqcLb(mesMoSdclDataRow);
    }

    // 根据更新类型 检测是否插入数据  true : 插入  false : 非插入
    boolean isInsert = "insert".equals(event.getUpdateType());

    // 根据更新类型 检测是否更新数据  true : 更新  false : 非更新
    boolean isUpdate = "update".equals(event.getUpdateType());

    // 根据更新类型 检测是否删除数据  true : 删除  false : 非删除
    boolean isDelete = "delete".equals(event.getUpdateType());

    // 获取当前行
    DataRow dataRow = event.getCurrentRow();

    // This second part is separate from the master logic: it applies only to rows of the
    // label-line sub-model, for any update type.
    if (event.getModel() == this.getModel("mes_mo_sdcl_flb")) {
      // scrap_type lives in the parallel table, not in mes_mo_sdcl_flb, so a non-empty value is
      // written there on insert or update.
      if ((isInsert || isUpdate) && dataRow.existsAndNotEmpty("scrap_type")) {
        insertOrUpdate("mes_mo_sdcl_flb_mas", dataRow);
      }
      // On update, the line's stored updated_by is read before it is overwritten and kept as
      // old_updated_by.
      if (isUpdate) {
        // 获取组织代码
        String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        // 获取批号
        String lbCode = DataRowUtils.getStringOrOld(dataRow, "lb_code");
        // 获取异动编号
        String sdclCode = DataRowUtils.getStringOrOld(dataRow, "sdcl_code");
        // 封装请求参数
        DataRow check = new DataRowImpl();
        // Key values fall back to old values so an update that leaves the key unchanged still
        // finds the stored line.
        check.setString("org_code", orgCode);
        check.setString("lb_code", lbCode);
        check.setString("sdcl_code", sdclCode);
        // 查询数据
        DataRow oldFlbRow = checkHelper.checkData("mes_mo_sdcl_flb", check, 1L);
        // 设置上一次更新人的信息
        dataRow.setObject("old_updated_by", oldFlbRow.getString("updated_by"));
      }
      // On delete, the matching row is removed from each parallel table, so no scrap_type row
      // stays behind for a deleted line.
      if (isDelete) {
        for (String parallelTableName : getParallelTables()) {
          // 删除数据
          existsAndDelete(parallelTableName, dataRow);
        }
      }
    }
  }

  /**
   * 获取返回参数
   */
  private DataTable getPrintResult(final DataRow params) {
    DataTable dts = new DataTable();

    DataRow printResult = params.getObject("print_result", DataRow.class);
    DataRowImpl temp = new DataRowImpl();
    temp.setObject("lb_code", printResult.getObject("new_lb_code"));
    BsUtils.setColumnCodeAndValueFromRow(temp, printResult, new String[] {"org_code", "mo_code"});
    DataRow oldMoLbRow = checkHelper.checkData("mes_mo_lb", temp, 1L);
    temp.setObject("sdcl_code", printResult.getObject("sdcl_code"));
    // 查询表数据
    DataRow sdclRow = checkHelper.checkData("mes_mo_sdcl", temp, 1L);
    // 合并数据
    oldMoLbRow.addAll(sdclRow);
    DataRow sdclFlRow = checkHelper.checkData("mes_mo_sdcl_flb", temp, 1L);
    // 合并数据
    oldMoLbRow.addAll(sdclFlRow);

    dts.getRows().add((DataRowImpl) oldMoLbRow);
    return dts;
  }

  /**
   * 根据批号查询异动单
   */
  private void checkLbCodeFindClRow(SelectParams selectParams, DataRow fixedParams) {
    // Returns at once when no lb_code filter was given, leaving the query unchanged.
    Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("lb_code");
    if (conditionDtos.isEmpty()) {
      return;
    }
    // Only the one condition chosen by getAnyOne is rewritten; its operator becomes sql, so its
    // value is inserted as a raw SQL fragment.
    ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
    conditionDto.getCondition().setCustom("n");
    conditionDto.getCondition().setOperator("sql");
    DataRow params = new DataRowImpl();
    // Concatenation turns the filter value into a string; a null value becomes the text null.
    params.setObject("lb_code", conditionDto.getCondition().getValue() + "");
    // Limits the search to the organisations the user may query.
    params.setObject(
        "org_code_list", authorityHelper.getWhereOrgList("select"));

    // Finds sdcl codes in status 2 or 3 with a line whose lb_code or ext_lb_code equals the
    // entered label, newest first.
    String sqlStr =
        " select mes_mo_sdcl.sdcl_code from mes_mo_sdcl "
            + " left join mes_mo_sdcl_flb on mes_mo_sdcl.org_code = mes_mo_sdcl_flb.org_code "
            + "and mes_mo_sdcl.sdcl_code = mes_mo_sdcl_flb.sdcl_code "
            + " where mes_mo_sdcl.org_code in (:org_code_list) and "
            + "mes_mo_sdcl.sdcl_stat in (2,3) and (mes_mo_sdcl_flb.lb_code=:lb_code or mes_mo_sdcl_flb.ext_lb_code=:lb_code) "
            + " order by mes_mo_sdcl.created_date desc";
    DataTable cfmDts = masterDaoHelper.select(sqlStr, params);
    if (cfmDts.isEmpty()) {
      // With no match the filter becomes 1 = 0, so the query returns no rows instead of ignoring
      // the label filter.
      conditionDto.getCondition().setValue(" 1 = 0 ");
    } else {
      // For example, a label found on sdcl codes A and B yields the list [A, B], bound as
      // :sdcl_codes in the fragment below.
      List<String> sdclCodes = cfmDts.stream().map(e -> e.getString("sdcl_code")).collect(Collectors.toList());
      fixedParams.setObject("sdcl_codes", sdclCodes);
      // The exists fragment joins to the outer row through the alias xx on org_code and sdcl_code
      // and keeps only the codes found above.
      conditionDto
          .getCondition()
          .setValue(
              "exists (select 1 from mes_mo_sdcl ms\n"
                  + "where xx.org_code = ms.org_code and xx.sdcl_code = ms.sdcl_code and\n"
                  + " ms.sdcl_code in(:sdcl_codes))");
    }
  }
}
