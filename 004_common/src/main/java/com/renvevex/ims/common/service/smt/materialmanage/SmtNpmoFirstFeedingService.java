/*
 * Runs a first-feeding pre-scan at an SMT machine for one work order, device and board side. It
 * validates the context, lists the material positions, and checks each scanned lpn against its
 * last dispatch record, the material configuration, sharing inside a work-order group and feeder
 * binding. After each step it returns a next_step code for the page, and at the end it writes a
 * pre-scan header and details and updates bs_mn_lpn. All state between calls travels in the
 * caller's params row: pos_dt_table (row 0 is the selected position), scan_lpn_row_list (one row
 * per accepted lpn), orig_mn_inc, is_need_bind, err_proof_type and pos_dt_size. checkBeforeSave
 * must run on the same params before save, because it stores the bs_mn_lpn_datatable that save
 * reads.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class SmtNpmoFirstFeedingService extends BaseService {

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
  private BsRcService bsRcService;

  @Autowired
  private BsPhasePrmService bsPhasePrmService;

  @Autowired
  private BsLpnStockService bsLpnStockService;

  @Autowired
  private SmtInternalService smtInternalService;

  @Autowired
  private SmtEquipCommonService smtEquipCommonService;

  @Autowired
  private EamSpareCommonService eamSpareCommonService;

  @Autowired
  private WmsMsdManageService wmsMsdManageService;

  @Autowired
  private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

  @Autowired
  private MesBorrowCommonService mesBorrowCommonService;

  @Autowired
  private SmtOtherManageCommonService smtOtherManageCommonService;

  @Autowired
  private MesUpperFeedCommonService mesUpperFeedCommonService;

  @Autowired
  private SmtOnlineStoreService smtOnlineStoreService;

  /**
   * Key of the position table built by queryPosDetail. getCurrentPosCodeDetailsRow reads row 0 of
   * the table stored under this key as the position the user has selected, and
   * checkPosDtTableIsSame compares its row count with pos_dt_size.
   */
  public static final String POS_DT_TABLE = "pos_dt_table";

  /**
   * Key of the table that collects one row per accepted lpn during a single operation.
   * getTableObjFromParam creates it on first access. Its size compared with pos_dt_size decides
   * when the last position has been scanned, and checkBeforeSave and save iterate over it.
   */
  public static final String SCAN_LPN_ROW_LIST = "scan_lpn_row_list";

  /**
   * 检查组织、产线、工单、机台及机型，并把机型的绑定与防呆设置写回参数
   *
   * @param params
   *          org_code pl_code mo_code dev_code，返回时写入 is_need_bind joinl_type err_proof_type dmd_code
   * @return mo_db dev_db 信息
   */
  public DataRow checkStepSelectMoCode(final DataRow params) {

    // 检查组织
    checkHelper.checkData("ims_org", params, 9L);

    // 检查产线
    DataRow checkParams = DataRowImpl.create();
    // Only org and line codes are copied. The extra _stat_values_in_phase_type entry passes 2 as
    // the allowed phase_type, the same phase type that scanLpnFindMo requires for both line and
    // work order.
    BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "pl_code"});
    checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
    checkHelper.checkData("bs_pl", checkParams, 4137L);

    // 检查工单
    DataRow checkMoParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[]{"org_code", "pl_code", "mo_code"});
    checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
    // The work order must also have mo_stat 1 or 5, the same pair scanLpnFindMo places in its
    // mo_stat list.
    checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{1, 5}));
    DataRow moDb = checkHelper.checkData("bs_mo", checkMoParams, 1099563145249L);

    // 检查机台及机型
    DataRow checkDevParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, new String[]{"org_code", "dev_code", "mo_code"});
    // The device is looked up with mo_code among the keys, and the row it returns supplies
    // dmd_code for the model lookup that follows.
    DataRow devDb = checkHelper.checkData("bs_dev", checkDevParams, 8388617L);

    DataRow dmdParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(dmdParams, devDb, new String[]{"org_code", "dmd_code"});
    DataRow dmdDb = checkHelper.checkData("bs_dev_md", dmdParams, 9L);

    // These model settings are written into the caller's params rather than returned. checkScanLpn
    // depends on this side effect, and validateWithDmdBindFeederErrorProofProcess later reads
    // err_proof_type and is_need_bind from the same params without querying again.
    params.setInt("joinl_type", dmdDb.getInt("joinl_type"));
    params.setString("is_need_bind", dmdDb.getString("is_need_bind"));
    params.setInt("err_proof_type", dmdDb.getInt("err_proof_type"));
    params.setString("dmd_code", dmdDb.getString("dmd_code"));

    // checkScanLpn copies these two rows into its extParam as mo_db and dev_db so that later
    // checks reuse them instead of querying again.
    DataRow result = DataRowImpl.create();
    result.setObject("mo_db", moDb);
    result.setObject("dev_db", devDb);

    return result;
  }

  /**
   * 扫描条码，根据条码最后一次调度信息找出对应的产线、工单、机台和板面
   *
   * @param params org_code, scan_lpn_find_mo_code
   * @return org_code, pl_code, mo_code, dev_code, sub_code
   */
  public DataRow scanLpnFindMo(final Params params) {
    // Both org_code and the scanned text are mandatory; the scanned text is a QR code that getLpn
    // turns into an lpn under the org's strategy.
    String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

    // 获取条码
    String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);
    DataRow strategyDataRow = DataRowImpl.create();
    strategyDataRow.setString("org_code", orgCode);
    strategyDataRow.setString("lpn_qrcode", lpnQrcode);
    String lpn = bsIdQrcodeService.getLpn(strategyDataRow);

    // checkSeqLpn runs before the stock lookup, so a malformed lpn is rejected before any
    // bs_lpn_stock query.
    bsLpnCommonService.checkSeqLpn(lpn, orgCode);
    // 检查条码主表
    DataRow lpnStockParam = DataRowImpl.create();
    lpnStockParam.setString("org_code", orgCode);
    lpnStockParam.setString("lpn", lpn);
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
    // The stock row's org is compared with the request org, and a mismatch raises a message that
    // names both the lpn and the org found.
    if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0125", lpn, bsLpnStockRow.getString("org_code")));
    }
    // 检查库位状态
    if (1 == bsLpnStockRow.getInt("loc_stat")) {
      String msg = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lpn"),
          bsLpnStockRow.getString("lpn"), messageHelper.getColumn("loc_stat"),
          columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")));
      throw new BusinessException(msg);
    }

    /*
     * 1.1 获取该lpn最后一次调度信息
     */
    DataRow bsParams = DataRowImpl.create();
    // bsGetLpnLastMnInfo takes parameter names prefixed with "a" (aorg_code, alpn_id), the same
    // convention used in every other call to it in this class.
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
    // 获取条码调度信息
    DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
    BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
    // 检查条码调度来源类型
    if (2 != dsLpnMnRow.getInt("mn_src_type")) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
    }
    /*
     * 1.2 检查该工单的阶段类型
     */
    DataRow checkMoParams = DataRowImpl.create();
    checkMoParams.setString("org_code", orgCode);
    checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
    DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);
    // phase_type 2 matches the filter applied to the line in checkStepSelectMoCode and in the SQL
    // below.
    if (2 != moDataRow.getInt("phase_type")) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", lpn,
          dsLpnMnRow.getString("mn_code"), columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type"))));
    }
    // 检查条码调度的所属组织是否等于用户组织
    if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", lpn,
          moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
    }

    /*
     * 1.3 检查产线是否有效且阶段类型相符
     */
    DataRow plParams = DataRowImpl.create();
    // The line comes from the dispatch record, not from the request. It must be valid and joined
    // through bs_phase to a phase of type 2; a null result rejects the lpn.
    BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[]{"org_code"});
    plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
    plParams.setObject("phase_type", 2);
    plParams.setObject("is_valid", "y");
    String plSql = " select bs_pl.pl_code  from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code  where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
    DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
    if (plDataRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
    }

    /*
     * 1.4 检查用户产线权限
     */
    DataRow paramsPower = DataRowImpl.create();
    // The permission check reuses the same message text as an invalid line, passed through
    // _error_message_, so the user sees one message for both causes.
    paramsPower.setString("org_code", orgCode);
    paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
    paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
    String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
    paramsPower.setString("_error_message_", msg);
    bsService.bsCheckUserPlPower(paramsPower);

    // pl_code is stored in params before the next block copies org_code and pl_code from params
    // into moParams.
    params.setString("pl_code", plDataRow.getString("pl_code"));
    /*
     * 1.5 检查工单
     */
    DataRow moParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[]{"org_code", "pl_code"});
    moParams.setObject("phase_type", 2);
    moParams.setObject("is_prochk", "y");
    List<Integer> statList = new ArrayList<>(16);
    statList.add(Integer.valueOf(1));
    statList.add(Integer.valueOf(5));
    moParams.setObject("mo_stat", statList);
    moParams.setObject("is_over", "n");
    moParams.setObject("is_cancel", "n");
    moParams.setObject("include_pos", 1);
    moParams.setObject("is_vm_dev", "n");
    moParams.setObject("is_need_bind", "y");
    moParams.setObject("is_prod_scan", "n");
    moParams.setObject("is_scan_pass", "y");

    moParams.setObject("mo_code", moDataRow.getString("mo_code"));
    moParams.setObject("pl_code", plDataRow.getString("pl_code"));
    moParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

    // The work order must be pro-checked, have mo_stat 1 or 5, be neither over nor cancelled, have
    // include_pos 1, phase type 2 and be scheduled on this line. The exists subquery also needs at
    // least one mes_mo_sub_scan row with is_prod_scan 'n' whose device and side have no active
    // pre-scan header (presl_stat 1, pos_type 1 or 3). The left join combined with "b.mo_code is
    // null" keeps only the sides without such a header.
    String moSql = " select bs_mo.mo_code  from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk \n and bs_mo.mo_stat in(:mo_stat) and bs_mo.is_over =:is_over \n and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos \n and bs_phase.phase_type=:phase_type \n and bs_mo.mo_code=:mo_code \n and bs_mo_sched.pl_code=:pl_code \n and exists( \n   select 1 \n   from mes_mo_sub_scan a \n   left join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \n   and a.dev_code=b.dev_code and a.sub_code=b.sub_code \n   and b.presl_stat=1 and b.pos_type in (1,3)\n   where a.org_code=bs_mo.org_code \n   and a.mo_code=bs_mo.mo_code \n   and b.mo_code is null\n   and a.is_prod_scan='n' )\n";
    DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
    if (moCheckDataRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
    }
    // mo_code from the query replaces whatever the caller sent, so the device and side checks
    // below run against the work order the lpn is dispatched to.
    params.setString("mo_code", moCheckDataRow.getString("mo_code"));
    /*
     * 1.6 检查机台
     */
    DataRow devParams = DataRowImpl.create();
    devParams.setObject("org_code", params.getString("org_code"));
    devParams.setObject("mo_code", params.getString("mo_code"));
    devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
    devParams.setObject("is_valid", "y");
    // The same anti-join is applied per device: for example, if device D1 has only sides that
    // already carry an active pre-scan header, no row returns and the lpn is rejected with
    // smt.msg.0132.
    String devSql = " select bs_dev.dev_code from bs_dev  where bs_dev.org_code=:org_code and bs_dev.is_valid =:is_valid and bs_dev.dev_code =:dev_code and exists( \n   select 1 \nfrom mes_mo_sub_scan a \n   left join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \n   and a.dev_code=b.dev_code and a.sub_code=b.sub_code \n   and b.presl_stat=1 and b.pos_type in (1,3)\n   where a.org_code=:org_code \n   and a.mo_code=:mo_code \n   and b.mo_code is null\n   and a.is_prod_scan='n' \n   and a.dev_code=bs_dev.dev_code)\n";
    DataRow devRow = masterDaoHelper.selectOne(devSql, devParams);
    if (devRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0132", lpn, dsLpnMnRow.getString("dev_code")));
    }
    params.setString("dev_code", devRow.getString("dev_code"));
    /*
     * 1.7 检查板面
     */
    DataRow subParams = DataRowImpl.create();
    subParams.setObject("org_code", params.getString("org_code"));
    subParams.setObject("mo_code", params.getString("mo_code"));
    subParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
    subParams.setObject("sub_code", dsLpnMnRow.getString("sub_code"));
    // The final check narrows the anti-join to the dispatch record's side. The resulting org,
    // line, work order, device and side are copied into the result, which prefills the page.
    String subSql = " select distinct a.sub_code \nfrom mes_mo_sub_scan a \nleft join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \nand a.dev_code=b.dev_code \nand a.sub_code=b.sub_code and b.presl_stat=1 and b.pos_type in (1,3)\nwhere a.org_code=:org_code \nand a.dev_code=:dev_code \nand a.is_prod_scan='n' \nand b.mo_code is null \nand a.mo_code=:mo_code\nand a.sub_code=:sub_code";
    DataRow subRow = masterDaoHelper.selectOne(subSql, subParams);
    if (subRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0133", lpn, dsLpnMnRow.getString("sub_code")));
    }
    params.setString("sub_code", subRow.getString("sub_code"));
    DataRow result = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});

    return result;
  }

  /**
   * 查询工单在指定机台板面上的料站位置明细
   *
   * @param params org_code, mo_code, dev_code, sub_code
   * @return pos_dt_table 数据
   */
  public DataRow queryPosDetail(DataRow params) {
    // All four keys are mandatory. The same method is reused by checkPosDtTableIsSame to count
    // positions again just before saving.
    checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code"}, 3L);

    // Only main-material rows (is_main 'y') with pos_type 1 or 3 are listed. The left join to
    // bs_dev_md_pos supplies pos_seq for ordering, so a position missing from the device model
    // still appears, with a null pos_seq whose place in the order depends on the database.
    String sql = " select a.pl_code,a.mo_code,a.mtrl_code,e.mtrl_name,e.mtrl_desc,a.dev_code,a.sub_code,a.pos_code,a.main_code,a.is_main,a.sku_code,a.dosage,a.pos_type,a.wp_code,f.pos_seq\nfrom bs_mo_mtrlloc a\n  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n  inner join bs_mtrl e on a.org_code=e.org_code and a.mtrl_code=e.mtrl_code\n  left join bs_dev_md_pos f on a.org_code=f.org_code and b.dmd_code=f.dmd_code and a.sub_code=f.sub_code and a.pos_code=f.pos_code\nwhere a.org_code=:org_code\n  and a.mo_code=:mo_code\n  and a.is_main='y'\n  and a.pos_type in (1,3)\n  and a.dev_code=:dev_code\n  and a.sub_code=:sub_code\norder by f.pos_seq";
    DataTable dateTable = masterDaoHelper.select(sql, params);
    DataRow result = DataRowImpl.create();
    // The caller keeps this table as pos_dt_table and sends it back with the selected position
    // moved to row 0.
    result.setObject(POS_DT_TABLE, dateTable);

    return result;
  }

  /**
   * 查询首次投料页面中 sub_code 的下拉选项（不显示已经预扫过的板面）
   * 
   * @param params
   * @return
   * 
   * <pre>
   * org_code,mo_code,dev_code
   * </pre>
   */
  public DataTable queryNpmoDevSubCode(DataRow params) {
    DataTable result = new DataTable();
    checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code"}, 3L);

    // Lists the distinct sides of the device that are not yet production-scanned and have no
    // active pre-scan header. It uses the same anti-join as scanLpnFindMo, so a side disappears
    // once save writes its header.
    String sql = " select distinct a.sub_code \nfrom mes_mo_sub_scan a \nleft join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \nand a.dev_code=b.dev_code \nand a.sub_code=b.sub_code and b.presl_stat=1 and b.pos_type in (1,3)\nwhere a.org_code=:org_code \nand a.dev_code=:dev_code \nand a.is_prod_scan='n' \nand b.mo_code is null \nand a.mo_code=:mo_code\n  order by sub_code ";
    DataTable dateTable = masterDaoHelper.select(sql, params);
    // With no side available the method returns an empty table with no column attributes set.
    if (dateTable.isNotEmpty()) {

      dateTable.stream().forEach(x -> {
        DataRowImpl tmp = new DataRowImpl();
        tmp.setString("label", x.getString("sub_code"));
        tmp.setString("value", x.getString("sub_code"));
        // A single available side is preselected. With one row selected is 'y'; with two or more
        // rows every option is 'n'.
        if (dateTable.size() == 1) {
          tmp.setString("selected", "y");
        } else {
          tmp.setString("selected", "n");
        }
        result.add(tmp);
      });
      // The three option columns are declared with type "s" only after rows exist.
      result.setColumnAttribute(new ColumnAttribute("value", "s"));
      result.setColumnAttribute(new ColumnAttribute("label", "s"));
      result.setColumnAttribute(new ColumnAttribute("selected", "s"));
    }
    return result;
  }

  /**
   * 根据输入的飞达编号查找其对应的条码<br/>
   *
   * @param params:<br/>
   *        org_code,mo_code,dev_code,pos_dt_table,feeder_code_to_find_lpn(飞达输入框的值)<br/>
   * @return lpn_id, lpn（找到的条码，未找到时为空）<br/>
   *         pos_code_unbind_tip 当前位置未绑定时的提示语<br/>
   */
  public DataRow feederCodeToFindLpn(DataRow params) {
    // pos_dt_table must be present because the selected position decides the expected feeder
    // suffix and the bound-lpn lookup.
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "feeder_code_to_find_lpn", "pos_dt_table"}, 5L);

    DataRow r = DataRowImpl.create();
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String devCode = params.getString("dev_code");
    DataRow currentPosCodeDetailsRow = getCurrentPosCodeDetailsRow(params);
    String posCode = currentPosCodeDetailsRow.getString("pos_code");

    DataRow p = DataRowImpl.create();
    // feeder_code_to_find_lpn存了输入框的飞达编号
    String oid = params.getString("feeder_code_to_find_lpn");
    // A feeder code already recorded on a scanned row in this operation is rejected. Rows get
    // feeder_code from checkScanLpn (copied from params) or from invokeFeederBind.
    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    List<String> feederCodeList = scanLpnRowListTable.stream().map(e -> e.getString("feeder_code")).collect(Collectors.toList());
    if (feederCodeList.contains(oid)) {
      String msg = messageHelper.getAsFormat("smt.msg.0635", oid);
      throw new BusinessException(msg);
    }
    // 检验飞达编号的格式
    boolean isCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
    if (!isCorrect) {
      String msg = messageHelper.getAsFormat("smt.msg.0134");
      throw new BusinessException(msg);
    }

    // 拆分飞达编号的前缀（备件编号）与后缀
    String sid = smtEquipCommonService.getFeederCodePrefix(oid);
    String px = smtEquipCommonService.getFeederCodeSuffix(oid);

    p.setString("org_code", orgCode);
    p.setString("spare_code", sid);
    DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
    if (bsSpareRow == null) {
      p.setString("feeder_code", sid);
      String msg = checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "feeder_code"});
      throw new BusinessException(msg);
    }

    // 检验备件机型类型必须为飞达
    String smdCode = bsSpareRow.getString("smd_code");
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("smd_code", smdCode);
    // Both the spare model and its feeder settings must exist. The feeder row is kept because
    // getFeederSfxByPosCode needs it to compute the suffix expected for a position.
    DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 5L);
    DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
    int smdType = bsSpareMdRow.getInt("smd_type");
    if (smdType != 2) {
      String smdTypeName = columnMapHelper.getColumnValueName("smd_type", smdType);
      String msg = messageHelper.getAsFormat("smt.msg.0135", sid, smdCode, smdTypeName);
      throw new BusinessException(msg);
    }

    /*
     * 验证备件状态 + 使用次数与天数校验
     */
    bsSpareRow.setString("feeder_code", bsSpareRow.getString("spare_code"));
    checkHelper.checkStat(bsSpareRow, "feeder_code", "spare_stat", 0);
    String fedBindFlg = bsSpareRow.getString("fed_bind_flg");
    DataRow invokeResult = null;
    // When fed_bind_flg is "000000" and EAM is enabled, the spare also goes through the EAM online
    // check. In both branches the usage-times-and-days check runs last, and a non-empty warnMsg
    // from it aborts the lookup.
    if (StringUtils.equals(fedBindFlg, "000000")) {
      if (enableEam()) {
        invokeResult = invokeEamCheckSpareForOnline(orgCode, sid);
      }
      invokeResult = invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow);
    } else {
      invokeResult = invokeBsCheckSpareTimesAndDays(orgCode, bsSpareRow, bsSpareMdRow);
    }
    if (invokeResult.existsAndNotEmpty("warnMsg")) {
      String warnMsg = invokeResult.getString("warnMsg");
      throw new BusinessException(warnMsg);
    }

    p.clear();
    p.setString("org_code", orgCode);
    p.setString("dev_code", devCode);
    // The device model must need binding and must have a non-zero fed_bind_type; without both
    // there is no suffix rule to compare the entered code against.
    DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);
    String dmdCode = bsDevRow.getString("dmd_code");

    p.clear();
    p.setString("org_code", orgCode);
    p.setString("dmd_code", dmdCode);
    DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);
    DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
    String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
    if (StringUtils.equals(isNeedBind, "n")) {
      String msg = messageHelper.getAsFormat("smt.msg.0136", bsDevMdRow.getString("dmd_code"));
      throw new BusinessException(msg);
    }
    int fedBindType = bsDevMdSmtRow.getInt("fed_bind_type");
    if (fedBindType == 0) {
      String fedBindTypeName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
      String msg = messageHelper.getAsFormat("smt.msg.0270", bsDevMdRow.getString("dmd_code"), fedBindTypeName);
      throw new BusinessException(msg);
    }

    /*
     * 查找当前选定位置已绑定的条码
     */
    DataRow curPosCodeBindLpnRow = getCurrentPosCodeBindLpn(orgCode, currentPosCodeDetailsRow);
    DataRow finalBsMnLpnRow = null;
    // Case 1: the position already has a bound feeder. The entered code must be that feeder's
    // prefix plus the suffix computed for the bound position. For example, bound prefix F100 and
    // computed suffix S give "F100-S". The comparison is case-sensitive.
    if (null != curPosCodeBindLpnRow && curPosCodeBindLpnRow.existsAndNotEmpty("feeder_code")) {
      String fid = curPosCodeBindLpnRow.getString("feeder_code");
      /*
       * 1.当前位置已有绑定飞达的条码，输入的飞达编号必须与该位置应有的飞达编号一致
       */
      p.clear();
      p.setString("org_code", orgCode);
      p.setString("spare_code", fid);
      DataRow fidBsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
      if (fidBsSpareRow == null) {
        p.setString("feeder_code", fid);
        String msg = checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "feeder_code"});
        throw new BusinessException(msg);
      }
      String fidSmdCode = fidBsSpareRow.getString("smd_code");
      p.clear();
      p.setString("org_code", orgCode);
      p.setString("smd_code", fidSmdCode);
      DataRow fidBsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
      p.clear();
      p.setObject("fed_bind_type", fedBindType);
      p.setObject("pos_code", curPosCodeBindLpnRow.getObject("pos_code"));
      p.setObject("bs_spare_md_feeder_row", fidBsSpareMdFeederRow);
      String fidSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);
      // The suffix rule uses the device model's fed_bind_type together with the bound feeder's own
      // model settings, not the settings of the entered feeder.
      String idealFeederCode = fid + "-" + fidSuffix;
      if (StringUtils.equals(idealFeederCode, oid)) {
        finalBsMnLpnRow = curPosCodeBindLpnRow;
      } else {
        String msg = messageHelper.getAsFormat("smt.msg.0702", fid, curPosCodeBindLpnRow.getObject("dev_code"),
            curPosCodeBindLpnRow.getObject("pos_code"));
        throw new BusinessException(msg);
      }
    } else if (StringUtils.equals(fedBindFlg, "000000")) {
      /*
       * 2.当前位置未绑定，查找该飞达180天内处于待换绑状态的条码，取同工单且物料仍配置在该位置的第一条
       */
      DataTable m1Table = getStayChangeBindBsMnLpn(orgCode, sid);
      if (m1Table.isNotEmpty()) {
        List<DataRow> sameMoCodeM1List = m1Table.stream().filter(x -> StringUtils.equals(x.getString("mn_code_t"), moCode)).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sameMoCodeM1List)) {
          for (DataRow x : sameMoCodeM1List) {
            String m1DevCode = x.getString("dev_code");
            String m1SubCode = x.getString("sub_code");
            String m1PosCode = x.getString("pos_code");
            String m1MtrlCode = x.getString("mtrl_code");
            DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, m1DevCode, m1SubCode, m1PosCode, m1MtrlCode);
            if (tmpTable.isNotEmpty()) {
              finalBsMnLpnRow = x;
              break;
            }
          }
        }
      }

      /*
       * 3.没有找到待换绑条码，则输入的飞达后缀必须与当前位置相符
       */
      if (null == finalBsMnLpnRow) {
        p.clear();
        p.setObject("fed_bind_type", fedBindType);
        p.setObject("pos_code", posCode);
        p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
        String idealOidSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);

        if (!StringUtils.equals(idealOidSuffix, px)) {
          String msg = messageHelper.getAsFormat("smt.msg.0703", idealOidSuffix);
          throw new BusinessException(msg);
        }

        // 回传当前位置未绑定的提示语
        String posCodeUnbindTip = messageHelper.getAsFormat("smt.msg.0708", devCode, posCode);
        r.setString("pos_code_unbind_tip", posCodeUnbindTip);
      }
    } else {
      /*
       * 4.查找该飞达180天内已绑定且状态为1或2的条码
       */
      DataTable m2Table = getMpStatOrRackBindBsMnLpn(orgCode, sid);
      if (m2Table.isEmpty()) {
        String msg = messageHelper.getAsFormat("smt.msg.0704", sid);
        throw new BusinessException(msg);
      }
      // 只取同工单、同机台、同位置且状态为1，并且物料仍配置在该位置的第一条
      String currentSelectedRowDevCode = currentPosCodeDetailsRow.getString("dev_code");
      String currentSelectedRowPosCode = currentPosCodeDetailsRow.getString("pos_code");
      // The comparison key is the plain concatenation of work order, device and position. For
      // example, MO1, D1 and 12 give "MO1D112". Only status 1 rows are accepted.
      String tmp1 = moCode + currentSelectedRowDevCode + currentSelectedRowPosCode;
      List<DataRowImpl> samePosCodeM2List = m2Table.stream().filter(x -> {
        String m2Tmp = x.getString("mn_code") + x.getString("dev_code") + x.getString("pos_code");
        int tmpLpnMpStat = x.getInt("lpn_mp_stat");
        return StringUtils.equals(m2Tmp, tmp1) && tmpLpnMpStat == 1;
      }).collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(samePosCodeM2List)) {
        for (DataRowImpl x : samePosCodeM2List) {
          String m2DevCode = x.getString("dev_code");
          String m2SubCode = x.getString("sub_code");
          String m2PosCode = x.getString("pos_code");
          String m2MtrlCode = x.getString("mtrl_code");
          DataTable tmpTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, m2DevCode, m2SubCode, m2PosCode, m2MtrlCode);
          if (tmpTable.isNotEmpty()) {
            finalBsMnLpnRow = x;
            break;
          }
        }
      }
      // When nothing matches, the error names the first row, which has the highest lpn_mp_stat
      // because of the query's descending order.
      if (null == finalBsMnLpnRow) {
        DataRow m2FirstRow = m2Table.get(0);
        String msg = messageHelper.getAsFormat("smt.msg.0705", sid, m2FirstRow.getString("mn_code"), m2FirstRow.getString("dev_code"),
            m2FirstRow.getString("pos_code"));
        throw new BusinessException(msg);
      }
    }
    String lpnId = null;
    String lpn = null;
    // A found row is written back into params: lpn_id, lpn, orig_mn_inc, the full entered feeder
    // code and its prefix. checkScanLpn then copies spare_code and feeder_code onto the new
    // scanned row.
    if (null != finalBsMnLpnRow) {
      lpnId = finalBsMnLpnRow.getString("lpn_id");
      lpn = finalBsMnLpnRow.getString("lpn");
      params.setString("lpn_id", lpnId);
      params.setString("lpn", lpn);
      params.setLong("orig_mn_inc", finalBsMnLpnRow.getLong("mn_inc"));
      params.setString("feeder_code", oid);// 填回输入的飞达编号
      params.setString("spare_code", sid);// 填回飞达编号前缀
    }
    // lpn_id and lpn are null only in the case 2 fallback, where the page receives
    // pos_code_unbind_tip instead.
    r.setString("lpn_id", lpnId);
    r.setString("lpn", lpn);
    return r;
  }


  /**
   * 检验扫描的条码，并把投料需要的条码信息写回参数与已扫描列表<br/>
   * 同时生成静电与极性提示语
   *
   * @param params ： mo_code,pl_code,org_code,lpn_qrcode,dev_code,sub_code；若传入了spare_code,feeder_code，则一并写入已扫描列表
   */
  public void checkScanLpn(final DataRow params) {
    // sub_code is not in the required list, but checkSubPresl and the device and side queries read
    // it from params.
    checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode"}, 3L);

    // extParam carries database rows from one check to the next: mo_db, dev_db, bs_lpn_stock_db,
    // mtrl_db, and bs_mo_mtrlloc_table, which checkBsMnLpn adds for the polarity tip.
    DataRow extParam = DataRowImpl.create();

    /**
     * 1)获取lpn
     */
    DataRow inParams = DataRowImpl.create();
    inParams.setString("org_code", params.getString("org_code"));
    inParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
    // The resolved lpn is stored in params because checkSubPresl and checkLpnStock read it from
    // there.
    String lpn = bsIdQrcodeService.getLpn(inParams);
    params.setString("lpn", lpn);

    /**
     * 2)检查工单、产线、机台
     */
    DataRow moRet = checkStepSelectMoCode(params);
    extParam.setObject("mo_db", moRet.getObject("mo_db", DataRow.class));
    extParam.setObject("dev_db", moRet.getObject("dev_db", DataRow.class));

    /**
     * 3）检查机台板面
     */
    checkSubPresl(params, extParam);

    /**
     * 4）检查lpn基本属性
     */
    DataRow bsLpnStockDb = checkLpnStock(params, extParam);
    extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);

    /**
     * 5）检查lpn物料属性
     */
    DataRow bsMtrl = checkLpnMtrl(params, extParam);
    params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
    params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
    params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
    extParam.setObject("mtrl_db", bsMtrl);

    /**
     * 6）检查是否可以合料
     */
    DataRow mergeMoRet = checkMergeMo(params, extParam);
    params.setString("is_share", mergeMoRet.getString("is_share"));


    /**
     * 7）检查条码调度状态
     */
    DataRow mnLpnRet = checkBsMnLpn(params, extParam);
    DataRow m3 = mnLpnRet.getObject("m3", DataRow.class);
    params.setLong("orig_mn_inc", m3.getLong("mn_inc"));
    params.setString("lpn_id", m3.getString("lpn_id"));
    params.setInt("lpn_mp_stat", m3.getInt("lpn_mp_stat"));
    params.setObject("remain_qty", m3.getObject("remain_qty"));

    // unused_flag decides in validateWithDiffLpnMpStat whether an lpn from another work order is
    // borrowed whole without asking for a quantity.
    String unusedFlag = getUnusedFlag(mergeMoRet.getString("is_share"), params.getString("mo_code"), m3);
    params.setString("unused_flag", unusedFlag);

    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    DataRow existsScanLpnRow = null;
    // The loop keeps scanning after a match, so with duplicate lpn_ids the last matching row is
    // kept.
    for (DataRow scanLpnRow : scanLpnRowListTable.getRows()) {
      if (m3.getString("lpn_id").equals(scanLpnRow.getString("lpn_id"))) {
        existsScanLpnRow = scanLpnRow;
      }
    }
    // 已在扫描列表中的条码不再重复加入
    if (existsScanLpnRow == null) {
      DataRow curPosDtRow = getCurrentPosCodeDetailsRow(params);
      curPosDtRow.setString("lpn_id", m3.getString("lpn_id"));
      curPosDtRow.setString("lpn", lpn);
      curPosDtRow.setLong("mn_inc", m3.getLong("mn_inc"));
      curPosDtRow.setInt("lpn_mp_stat", m3.getInt("lpn_mp_stat"));
      curPosDtRow.setObject("remain_qty", m3.getObject("remain_qty"));
      // A feeder found by feederCodeToFindLpn (spare_code in params) takes precedence. Otherwise
      // the dispatch record's feeder_code becomes the row's spare_code, which insertSmtMoPrescanDt
      // later stores as feeder_code.
      if (params.existsAndNotEmpty("spare_code")) {
        BsUtils.setColumnCodeAndValueFromRow(curPosDtRow, params, new String[]{"spare_code", "feeder_code"});
      } else if (m3.existsAndNotEmpty("feeder_code")) {
        curPosDtRow.setString("spare_code", m3.getString("feeder_code"));
      }
      scanLpnRowListTable.add((DataRowImpl) curPosDtRow);
    }
    params.setObject(SCAN_LPN_ROW_LIST, scanLpnRowListTable);

    // 1.物料为静电物料时提示
    DataTable moMtrllocTable = extParam.getObject("bs_mo_mtrlloc_table", DataTable.class);
    String esdTip = createEsdTipMsg(bsMtrl);

    // 2.该位置配置了极性时提示
    String poleValueTip = createPoleValueTipMsg(moMtrllocTable);
    // For example, with both tips the text is warning + ESD tip + line separator + polarity tip;
    // with only a polarity tip it is warning + polarity tip; with neither it is empty.
    StringBuilder esdAndPoleTip = new StringBuilder();
    if (StringUtils.isNotEmpty(esdTip) || StringUtils.isNotEmpty(poleValueTip)) {
      String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
      if (StringUtils.isNotEmpty(esdTip)) {
        esdAndPoleTip.append(warningMsg).append(esdTip);
      }
      if (StringUtils.isNotEmpty(poleValueTip)) {
        if (esdAndPoleTip.length() > 0) {
          esdAndPoleTip.append(System.lineSeparator());
        } else {
          esdAndPoleTip.append(warningMsg);
        }
        esdAndPoleTip.append(poleValueTip);
      }
    }
    params.setString("pole_value_tip", esdAndPoleTip.toString());
  }

  /**
   * 从线边仓出库当前位置的物料
   * 
   * @param params
   *        org_code, mo_code, dev_code, sub_code, pos_code, swh_opt_side, pos_type, mtrl_code
   * @return ds_loc_bind_row
   */
  public DataRow onlineStoreOut(DataRow params) {
    // Eight keys are required. swh_opt_side goes into the queue row, and mtrl_code is the first
    // material searched for.
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code", "pos_type", "mtrl_code", "swh_opt_side"}, 7L);
    DataRow resultRow = DataRowImpl.create();
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");
    String posCode = params.getString("pos_code");
    int posType = params.getInt("pos_type");
    String mtrlCode = params.getString("mtrl_code");

    // 1.查询该位置是否已有绑定的条码
    String sql = "select lpn \n from bs_mn_lpn \n where org_code=:org_code and mn_code=:mn_code \n and dev_code=:dev_code and sub_code=:sub_code \n and pos_code=:pos_code and is_bind =:is_bind \n";
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mn_code", moCode);
    p.setObject("dev_code", devCode);
    p.setObject("sub_code", subCode);
    p.setObject("pos_code", posCode);
    p.setObject("is_bind", "y");
    DataRow dsBindRow = masterDaoHelper.selectOne(sql, p);

    if (null != dsBindRow && dsBindRow.existsAndNotEmpty("lpn")) {
      String lpn = dsBindRow.getString("lpn");
      String errMsg = messageHelper.getAsFormat("smt.msg.1394", lpn, devCode, posCode);
      throw new BusinessException(errMsg);
    }

    // 2.查询该位置所有物料
    DataTable samePosCodeMtrllocTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode, null);

    // The requested material goes first and every configured material is appended, so the list can
    // hold the requested code twice.
    List<String> mtrlCodes = new ArrayList<>();
    mtrlCodes.add(mtrlCode);
    if (samePosCodeMtrllocTable.isNotEmpty()) {
      Set<String> tmpSet = samePosCodeMtrllocTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
      mtrlCodes.addAll(tmpSet);
    }

    // 3.查询线边仓中可供该位置使用的条码
    p.clear();
    p.setObject("aorg_code", orgCode);
    p.setObject("amo_code", moCode);
    p.setObject("apos_type", posType);
    p.setObject("amtrl_codes", mtrlCodes);
    p.setObject("amesp0003", 0);// 默认0
    p.setObject("adev_code", devCode);
    p.setObject("asub_code", subCode);
    p.setObject("apos_code", posCode);

    // The line-side store service returns candidate lpns for this position under
    // ds_loc_bind_table; an empty table means nothing can be taken out.
    DataRow tmpResultRow = smtOnlineStoreService.smtGetLpnWithSwhForLD(p);
    DataTable dsLocBindTable = tmpResultRow.getObject("ds_loc_bind_table", DataTable.class);

    if (dsLocBindTable.isEmpty()) {
      String errMsg = messageHelper.getAsFormat("smt.msg.1395", moCode, devCode, subCode, posCode);
      throw new BusinessException(errMsg);
    }

    // 4.取第一条，获取料仓设备机型类型
    DataRow dsLocBindRow = dsLocBindTable.get(0);
    String swhDevCode = dsLocBindRow.getString("swh_dev_code");
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("swh_dev_code", swhDevCode);
    DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", p, 7L);
    p.setObject("swh_dmd_code", bsSwhDevRow.getObject("swh_dmd_code"));
    DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", p, 7L);
    int swhDmdType = bsSwhDmdRow.getInt("swh_dmd_type");

    // 5.插入料仓出库队列
    checkHelper.doMasterTransactionWrapper(() -> insertWmsSwhQueue(params, swhDmdType, dsLocBindRow));
    resultRow.setObject("ds_loc_bind_row", dsLocBindRow);

    return resultRow;
  }

  /**
   * Builds one wms_swh_queue row from the chosen candidate. The work order goes into ref_code,
   * swh_op_type is 10, swhsrc_type is 0, and every status column starts at 0 with is_del 'n'. The
   * lot number comes from rule WMS_SWH_LOTNO and the key from sequence swh_queue_inc.
   */
  private void insertWmsSwhQueue(DataRow params, int swhDmdType, DataRow dsLocBindRow) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    int swhOptSide = params.getInt("swh_opt_side");
    DataRow updateP = DataRowImpl.create();
    updateP.setObject("org_code", orgCode);
    updateP.setObject("store_code", "-");
    updateP.setObject("storeloc_code", dsLocBindRow.getObject("onlineloc_code"));
    updateP.setObject("swh_dev_code", dsLocBindRow.getObject("swh_dev_code"));
    updateP.setObject("swh_devlayer_no", dsLocBindRow.getObject("swh_devlayer_no"));
    updateP.setObject("swh_loc_no", dsLocBindRow.getObject("swh_loc_no"));
    updateP.setObject("mtrl_code", dsLocBindRow.getObject("mtrl_code"));
    updateP.setObject("lpn_id", dsLocBindRow.getObject("lpn_id"));
    updateP.setObject("lpn", dsLocBindRow.getObject("lpn"));
    updateP.setObject("mn_inc", dsLocBindRow.getObject("mn_inc"));
    updateP.setObject("swh_area", dsLocBindRow.getObject("swh_area"));
    updateP.setObject("swh_loc_layer", dsLocBindRow.getObject("swh_loc_layer"));
    updateP.setObject("ref_code", moCode);
    updateP.setObject("swh_op_type", 10);
    updateP.setObject("swhsrc_type", 0);
    updateP.setObject("swh_opt_side", swhOptSide);
    DataRow ruleParams = new DataRowImpl();
    ruleParams.setString("org_code", orgCode);
    ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");

    String swhLotno = bsService.createCode(ruleParams);
    updateP.setObject("swh_queue_inc", masterDaoHelper.getSequenceValue("swh_queue_inc"));
    updateP.setObject("swh_lotno", swhLotno);
    updateP.setObject("swh_dmd_type", swhDmdType);

    updateP.setObject("send_status", 0);
    updateP.setObject("exec_status", 0);
    updateP.setObject("ims_type", 2);
    updateP.setObject("ims_status", 0);
    updateP.setObject("ims_time", BigDecimal.ZERO);
    updateP.setObject("is_del", "n");
    updateP.setObject("queue_status", 0);

    masterDaoHelper.insertTable("wms_swh_queue", updateP);
  }

  /**
   * 检验条码调度信息：位置占用、物料配置、返修、调度状态、收料、剩余数量、外检、工单归属、绑定位置及SKU一致性
   * 
   * @param params
   * @param extParam
   * @return m3 条码最后一次调度信息
   */
  private DataRow checkBsMnLpn(DataRow params, DataRow extParam) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");
    String mtrlCode = params.getString("mtrl_code");
    DataRow moDb = extParam.getObject("mo_db", DataRow.class);
    DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);
    DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
    String lpn = bsLpnStockDb.getString("lpn");

    String isShare = params.getString("is_share");

    DataRow result = DataRowImpl.create();
    // The selected position supplies device, side, position and work-process code. Note that the
    // bound-lpn query below mixes dev_code from params with the side and position from this row.
    DataRow curPosDtRow = getCurrentPosCodeDetailsRow(params);
    String selectedDevCode = curPosDtRow.getString("dev_code");
    String selectedSubCode = curPosDtRow.getString("sub_code");
    String selectedPosCode = curPosDtRow.getString("pos_code");
    String selectedWpCode = curPosDtRow.getString("wp_code");
    // 该位置已绑定其他条码时不允许投入
    DataTable bindMpStatTable = getPosCodeBindMpStatBsMnLpn(orgCode, moCode, devCode, selectedSubCode, selectedPosCode);
    if (bindMpStatTable.isNotEmpty()) {
      String lpnFinal = lpn;
      Optional<DataRowImpl> findFirst = bindMpStatTable.stream().filter(x -> {
        return !StringUtils.equals(x.getString("lpn"), lpnFinal);
      }).findFirst();
      if (findFirst.isPresent()) {
        DataRow tmpRow = findFirst.get();
        String msg = messageHelper.getAsFormat("smt.msg.0706", tmpRow.getString("lpn"));
        throw new BusinessException(msg);
      }
    }
    // 该物料必须配置在选定位置
    DataTable samePosCodeMtrllocTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, selectedDevCode, selectedSubCode, selectedPosCode,
        mtrlCode);
    if (samePosCodeMtrllocTable.isEmpty()) {
      String msg = messageHelper.getAsFormat("smt.msg.0143", lpn, selectedDevCode, selectedPosCode);
      throw new BusinessException(msg);
    }
    DataRow bsParams = DataRowImpl.create();
    bsParams.setString("aorg_code", orgCode);
    bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
    // 获取条码调度信息
    DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
    if (m3 == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126", lpn));
    }
    // Lpns with is_rc 'y' are rejected. The message includes the rc_code from
    // bsGetRcCodeForOnlineLpn, or a generic lpn message when no rc_code is found.
    if (m3.existsAndNotEmpty("is_rc") && "y".equals(m3.getString("is_rc"))) {
      DataRow rcParam = DataRowImpl.create();
      rcParam.setString("aorg_code", m3.getString("org_code"));
      rcParam.setObject("amn_inc", m3.getObject("mn_inc"));
      DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
      String msg = messageHelper.getAsFormat("smt.msg.0218", m3.getString("lpn"), rcRow.getString("rc_code"));
      if (rcRow.notExistsOrIsEmpty("rc_code")) {
        msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), m3.getString("lpn"));
      }
      throw new BusinessException(msg);
    }

    // Only lpn_mp_stat 1 or 6 can be fed; the other branches below assume one of these two values.
    int lpnMpStat = m3.getInt("lpn_mp_stat");
    String mnCode = m3.getString("mn_code");
    if (1 != lpnMpStat && 6 != lpnMpStat) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0505", lpn, columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat)));
    }

    // A work order with a non-zero rcv_type needs the lpn to be received; is_rcv 'n' is rejected.
    if (0 != moDb.getInt("rcv_type") && "n".equals(m3.getString("is_rcv"))) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0510", lpn));
    }
    // 状态为1时剩余数量必须大于0
    if (1 == lpnMpStat && NumberUtils.lessEqual(m3.getNumeric("remain_qty"), BigDecimal.ZERO)) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0461", lpn, m3.getNumeric("remain_qty")));
    }

    // 本工单条码需外检时检查外检状态
    if (moCode.equals(mnCode) && "y".equals(m3.getString("is_out_qc"))) {
      DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", m3, 0L);
      if (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0) {
        throw new BusinessException(messageHelper.getAsFormat("smt.msg.0508", lpn));
      }
    }

    /*
     * 判断条码是否归属于本工单
     */
    boolean flag = (1 == lpnMpStat && moCode.equals(mnCode))
        || (6 == lpnMpStat && moCode.equals(m3.getString("mn_code_t")));
    if (!flag) {
      DataRow lpnMoParam = DataRowImpl.create();
      lpnMoParam.setString("org_code", m3.getString("org_code"));
      lpnMoParam.setString("mo_code", m3.getString("mn_code"));
      DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
      // 不属于同一工单组
      if (moDb.notExistsOrIsEmpty("mo_grp") || !moDb.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"))) {
        String blMoCode = m3.getString("mn_code");
        if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
          throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
        }
        checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", 6);
      }
      // 物料不共享
      if ("n".equals(isShare)) {
        String blMoCode = m3.getString("mn_code");
        if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
          throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
        }
        checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", 6);
      }
    }
    /*
     * 条码已绑定时，必须是本工单且为同一机台、工站、板面、位置
     */
    if (1 == lpnMpStat && StringUtils.equals(m3.getString("is_bind"), "y")) {
      String tmpDevCode = m3.getString("dev_code");
      String tmpPosCode = m3.getString("pos_code");
      String tmpWpCode = m3.getString("wp_code");
      if (!moCode.equals(m3.getString("mn_code"))) {
        String msg = messageHelper.getAsFormat("smt.msg.0265", lpn, mnCode, tmpDevCode, tmpPosCode);
        throw new BusinessException(msg);
      }
      flag = devCode.equals(tmpDevCode) && selectedWpCode.equals(tmpWpCode) && subCode.equals(m3.getString("sub_code"))
          && selectedPosCode.equals(tmpPosCode);
      if (!flag) {
        String msg = messageHelper.getAsFormat("smt.msg.0707", lpn, tmpDevCode, tmpPosCode);
        throw new BusinessException(msg);
      }
    }
    // 物料启用SKU时检查SKU一致性
    if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
      DataRow crtSkuParam = DataRowImpl.create();
      BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{"org_code", "mo_code"});
      BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, samePosCodeMtrllocTable.get(0), new String[]{"mtrl_code", "main_code"});
      DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
      int tag = crtSkuTet.getInt("tag");
      if (tag == 1) {
        for (DataRow mtrllocRow : samePosCodeMtrllocTable.getRows()) {
          // 条码或位置任一方有sku_code时才校验
          if (bsLpnStockDb.existsAndNotEmpty("sku_code") || mtrllocRow.existsAndNotEmpty("sku_code")) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mo_code", moCode);
            p.setString("dev_code", mtrllocRow.getString("dev_code"));
            p.setString("pos_code", mtrllocRow.getString("pos_code"));
            p.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
            p.setString("main_code", mtrllocRow.getString("main_code"));
            p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
            p.setString("pos_code_sku_code", mtrllocRow.getString("sku_code"));
            smtEquipCommonService.checkSkuCode(p);
          }
        }
      }
    }

    // The configured rows are put into extParam so checkScanLpn can build the polarity tip without
    // another query.
    result.setObject("m3", m3);
    extParam.setObject("bs_mo_mtrlloc_table", samePosCodeMtrllocTable);
    return result;
  }

  /**
   * 判断条码是否为其他工单未使用过的共享料
   * 
   * @param isShare is_share
   * @param moCode mo_code
   * @param m3 条码信息
   * @return y/n
   */
  private String getUnusedFlag(String isShare, String moCode, DataRow m3) {
    String unusedFlag = "n";
    String orgCode = m3.getString("org_code");
    String mnCode = m3.getString("mn_code");
    String lpnId = m3.getString("lpn_id");
    int lpnMpStat = m3.getInt("lpn_mp_stat");
    BigDecimal lpnInitQty = m3.getNumeric("lpn_init_qty");
    BigDecimal remainQty = m3.getNumeric("remain_qty");
    // Any mes_mo_mtrl_ld row for the lpn marks it as already used.
    String sql = "select 1 \n from mes_mo_mtrl_ld \n  where org_code=:org_code \n  and lpn_id=:lpn_id ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("lpn_id", lpnId);
    DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
    // 'y' requires all five conditions. For example, dispatched to MO2 while feeding MO1, shared,
    // status 1, lpn_init_qty 5000 and remain_qty 5000, and no load rows gives 'y'; remain_qty 4999
    // gives 'n'.
    if (!StringUtils.equals(moCode, mnCode) && StringUtils.equals(isShare, "y") && lpnMpStat == 1
        && NumberUtils.equal(lpnInitQty, remainQty) && null == tmpRow) {
      unusedFlag = "y";
    }

    return unusedFlag;
  }

  /**
   * 检查工单组合料条件，获取物料在工单组中是否共享
   *
   * @param params
   * @param extParam
   * @return is_share：工单不属于工单组时为 n
   */
  private DataRow checkMergeMo(DataRow params, DataRow extParam) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String mtrlCode = params.getString("mtrl_code");
    DataRow moDb = extParam.getObject("mo_db", DataRow.class);
    DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
    String isShare = "n";

    // 如果该工单隶属于某个工单组
    if (moDb.existsAndNotEmpty("mo_grp")) {
      DataRow mtrlParam = DataRowImpl.create();
      BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, new String[]{"org_code", "mo_code"});
      // 条码的物料
      mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));

      // The lpn's material must have at least one bs_mn_mtrl row under this work order, which also
      // makes the later get() on the max safe.
      String sql = "select a.tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
      DataTable bsMnMtrlTable = masterDaoHelper.select(sql, mtrlParam);
      BusinessAssertion.isTrue(bsMnMtrlTable.isNotEmpty(),
          messageHelper.getAsFormat("smt.msg.0507", mtrlParam.getString("mtrl_code"), moCode));

      // 参数为0且最大需求数量为0时不能投入
      int bsp0001Value = bsPhasePrmService.getInt(orgCode, moDb.getString("phase_code"), "bsp0001", false);
      // The comparator never returns 0, but for a less-or-equal pair it reports a as smaller, so
      // max still yields the largest tn_qty. For example, rows with 0 and 10 give 10.
      BigDecimal maxTnQty = bsMnMtrlTable.stream().map(x -> x.getNumeric("tn_qty")).max((a, b) -> {
        return NumberUtils.lessEqual(a, b) ? -1 : 1;
      }).get();
      // Feeding is refused only when phase parameter bsp0001 is 0 and the largest required
      // quantity is also 0.
      boolean assignFlag = (bsp0001Value == 0) && (NumberUtils.equal(maxTnQty, BigDecimal.ZERO));
      BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", mtrlParam.getString("mtrl_code"), moCode));
      // Sharing is decided against every other work order in the group using params mtrl_code,
      // which checkScanLpn set from the lpn's bs_mtrl row.
      isShare = invokeSmtGetMtrlIsShareinGrp(orgCode, moCode, moDb.getString("mo_grp"), mtrlCode);
    }

    DataRow result = DataRowImpl.create();
    result.setString("is_share", isShare);
    return result;
  }

  /**
   * 获取条码物料信息，MSD物料检查是否过期
   * 
   * @param params 包含org_code
   * @return bs_mtrl信息
   */
  private DataRow checkLpnMtrl(DataRow params, DataRow extParam) {
    String orgCode = params.getString("org_code");
    DataRow moDb = extParam.getObject("mo_db", DataRow.class);
    DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);

    DataRow mtrlParam = DataRowImpl.create();
    mtrlParam.setString("org_code", orgCode);
    mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
    DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

    // MSD materials first go through the overdue check. Then, unless phase parameter mesp0001
    // includes element 1, the lpn's msd_stat must be 1.
    if ("y".equals(bsMtrl.getString("is_msd"))) {
      smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
      String mesp0001 = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"), "mesp0001", false);

      boolean b = BsUtils.includeElement(mesp0001, 1);
      if (!b && 1 != bsLpnStockDb.getInt("msd_stat")) {
        String msg = messageHelper.getAsFormat("smt.msg.0503", bsLpnStockDb.getString("lpn"));
        throw new BusinessException(msg);
      }
    }
    return bsMtrl;
  }

  /**
   * 检查板面、条码是否已预扫、本次操作中是否重复
   * 
   * @param params 包含org_code, lpn, mo_code, dev_code, sub_code
   * @return 空结果
   */
  private DataRow checkSubPresl(DataRow params, DataRow extParam) {
    String lpn = params.getString("lpn");
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");

    /**
     * 板面是否有未生产扫描的记录
     */
    String sql = " select 1 \nfrom mes_mo_sub_scan a \nwhere a.org_code=:org_code \nand a.mo_code=:mo_code \nand a.is_prod_scan='n'\nand a.dev_code=:dev_code\nand a.sub_code=:sub_code ";
    boolean hasSubScanData = masterDaoHelper.hasData(sql, params);
    if (!hasSubScanData) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0415", devCode, subCode));
    }
    sql = " select 1 \nfrom mes_mo_sub_scan a \nleft join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \nand a.dev_code=b.dev_code and a.sub_code=b.sub_code \nand b.presl_stat=1 and b.pos_type in (1,3)\nwhere a.org_code=:org_code \nand a.mo_code=:mo_code \n  and b.mo_code is null\nand a.is_prod_scan='n' \nand a.dev_code=:dev_code\nand a.sub_code=:sub_code";
    boolean hasPreslData = masterDaoHelper.hasData(sql, params);
    if (!hasPreslData) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0416", devCode, subCode));
    }
    /**
     * 条码是否已预扫
     */
    bsLpnCommonService.checkSeqLpn(lpn, orgCode);
    // params serve directly as the lookup keys here, with org_code and the resolved lpn.
    DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", params, 1L);
    // An lpn already on an active pre-scan detail of the same work order and device is rejected,
    // and the message names the position it was pre-scanned to.
    sql = " select a.* \nfrom smt_mo_prescan_dt a \ninner join smt_mo_prescan_hd h on a.org_code = h.org_code and a.presl_code = h.presl_code\nwhere a.lpn_id=:lpn_id and h.org_code=:org_code and h.mo_code=:mo_code and h.dev_code=:dev_code and h.presl_stat=1";
    DataRow lpnPrescanParams = DataRowImpl.create();
    lpnPrescanParams.setString("org_code", orgCode);
    lpnPrescanParams.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
    lpnPrescanParams.setString("mo_code", moCode);
    lpnPrescanParams.setString("dev_code", devCode);
    DataRow preslLpnDataRow = masterDaoHelper.selectOne(sql, lpnPrescanParams);
    if (preslLpnDataRow != null) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0417", lpn, moCode, devCode, preslLpnDataRow.getString("pos_code")));
    }
    // 本次操作中，是否已扫过这个条码
    if (params.notExistsOrIsEmpty("not_check_lpn_repeat")) {
      DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
      List<String> scanLpnList = scanLpnRowListTable.stream().map(e -> e.getString("lpn")).collect(Collectors.toList());
      if (scanLpnList.contains(lpn)) {
        String msg = messageHelper.getAsFormat("smt.msg.0638", lpn);
        throw new BusinessException(msg);
      }
      params.setString("not_check_lpn_repeat", "y");
    }

    DataRow result = DataRowImpl.create();
    return result;
  }

  /**
   * 检查条码有效性
   * 
   * @param params 包含org_code, lpn
   * @return bs_lpn_stock信息
   */
  private DataRow checkLpnStock(DataRow params, DataRow extParam) {
    String orgCode = params.getString("org_code");
    String lpn = params.getString("lpn");
    DataRow moDb = extParam.getObject("mo_db", DataRow.class);
    // The sequence check repeats the one in checkSubPresl before the stock row is fetched.
    bsLpnCommonService.checkSeqLpn(lpn, orgCode);
    DataRow bsLpnStockParams = DataRowImpl.create();
    bsLpnStockParams.setString("org_code", orgCode);
    bsLpnStockParams.setString("lpn", lpn);
    DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 288971068417L);

    return bsLpnStockDb;

  }

  /**
   * 验证当前用户是否有确认权限，无权限时报错
   * 
   * @param params ：org_code
   */
  public void validateConfirmAuthority(final DataRow params) {
    String orgCode = params.getString("org_code");
    // Both the org-scoped and the unscoped "confirm" permission are required; missing either one
    // raises a message naming the user.
    boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
    boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
    if (!authorBool || !authorBoolMenu) {
      String userCode = requestHelper.getUser().getUserCode();
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", userCode));
    }
  }

  /**
   * 输入投料数前的检查：权限与条码校验
   * 
   * @param params
   */
  public void checkBfInvokeQdOrBorrowInputQty(final DataRow params) {
    // 1.验证权限
    validateConfirmAuthority(params);
    // 2.条码校验
    checkScanLpn(params);
  }

  /**
   * 输入投料数后进行转料保存，再进入飞达绑定流程
   * 
   * @param params org_code, lpn_id, inventory_qty, mo_code, pl_code, dev_code, sub_code, pos_dt_table, scan_lpn_row_list, is_need_bind
   * @return next_step
   */
  public DataRow checkAndInvokeTranMtrlQd(final DataRow params) {
    // The key must be present, but a zero or negative value is caught only by the explicit test
    // further down.
    BigDecimal inventoryQty = checkHelper.checkDataRowAndGetValue(params, "inventory_qty", 3L, BigDecimal.class);
    String isNeedBind = params.getString("is_need_bind");
    String moCode = params.getString("mo_code");
    /*
     * 1.获取条码信息
     */
    DataRow bsParams = DataRowImpl.create();
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", params.getString("lpn_id"));
    // 获取条码调度信息
    DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
    // 条码已投入本工单时不允许再次投入
    if (m3.getInt("lpn_mp_stat") == 1 && moCode.equals(m3.getString("mn_code"))) {
      // A status-1 lpn already dispatched to this work order has been fed, so a second transfer is
      // refused.
      String msg = messageHelper.getAsFormat("smt.msg.0492", m3.getString("lpn"));
      throw new BusinessException(msg);
    }
    BigDecimal qty = params.getNumeric("inventory_qty");
    // For example, inventory_qty 0 gives the "greater than zero" message, which shows the column
    // label and the value.
    if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
      throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
          (messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty))));
    }

    // 获取当前工单信息
    DataRow moParam = DataRowImpl.create();
    moParam.setString("org_code", params.getString("org_code"));
    moParam.setString("mo_code", params.getString("mo_code"));
    DataRow curMoDb = checkHelper.checkData("bs_mo", moParam, 3L);

    String orgCode = params.getString("org_code");
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");
    DataRow curPosDtRow = getCurrentPosCodeDetailsRow(params);
    String posCode = curPosDtRow.getString("pos_code");
    // The configured row for the lpn's material at the selected position is required; row 0 is
    // used, which relies on checkBsMnLpn having found at least one such row during scanning.
    DataTable mtrllocDataTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode, m3.getString("mtrl_code"));
    // 取第一个
    DataRow mtrllocRow = mtrllocDataTable.get(0);
    DataRow result = DataRowImpl.create();
    /*
     * 2.校验转料数量
     */
    DataRow p = DataRowImpl.create();
    // The transfer quantity is checked against the lpn's dispatch record, identified by mn_inc,
    // before anything is saved.
    p.setObject("org_code", params.getString("org_code"));
    p.setObject("phase_code", curMoDb.getObject("phase_code"));
    p.setObject("mo_code", params.getString("mo_code"));
    p.setObject("lpn_id", m3.getObject("lpn_id"));
    p.setObject("lpn", m3.getObject("lpn"));
    p.setObject("mn_inc", m3.getObject("mn_inc"));
    p.setObject("qty", params.getObject("inventory_qty"));
    mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);
    /*
     * 3.保存转料
     */
    p.clear();
    // The save carries the target position from the configured row in the _t fields, opt_src_type
    // 103 and is_wrqueue 'n'.
    BsUtils.setColumnCodeAndValueFromRow(p, curMoDb, new String[]{"org_code", "mo_code", "phase_type"});
    BsUtils.setColumnCodeAndValueFromRow(p, m3, new String[]{"lpn_id", "lpn", "mn_inc", "feeder_code"});
    p.setObject("qty", params.getObject("inventory_qty"));
    p.setObject("pl_code_t", params.getObject("pl_code"));
    p.setObject("main_code", mtrllocRow.getObject("main_code"));
    p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
    p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
    p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
    p.setObject("wp_code_t", mtrllocRow.getObject("wp_code"));
    p.setObject("is_wrqueue", "n");
    p.setObject("opt_src_type", 103);
    String sourceMsg = messageHelper.get("smt.msg.1387");

    // Lpns with SN children are restricted to a whole, untouched reel; the child lpn list is
    // passed on only when it is not empty.
    List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
    if (!snList.isEmpty()) {
      p.setObject("sn_list", snList);
    }

    mesTranMtrlQdCommonService.tranMtrlQdSave(p);

    // 获取更新后条码最新数据
    bsParams.clear();
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", m3.getString("lpn_id"));
    // The transfer can change the lpn's last dispatch record, so it is read again before the scan
    // list and the QC check use it.
    m3 = bsService.bsGetLpnLastMnInfo(bsParams);

    // 更新扫描列表中的mn_inc
    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    for (DataRow scanLpnRow : scanLpnRowListTable.getRows()) {
      if (m3.getString("lpn_id").equals(scanLpnRow.getString("lpn_id"))) {
        scanLpnRow.setObject("mn_inc", m3.getObject("mn_inc"));
        break;
      }
    }
    // 条码需外检但未完成外检时报错
    if (m3.existsAndNotEmpty("is_out_qc") && "y".equals(m3.getString("is_out_qc"))) {
      DataRow mnLpnQcParam = DataRowImpl.create();
      mnLpnQcParam.setObject("mn_inc", m3.getObject("mn_inc"));
      DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnQcParam, 0L);
      if (mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", m3.getString("lpn")));
      }
    }
    // The binding flow reads is_dmd_need_bind, so the model's is_need_bind is copied under that
    // name first.
    params.setString("is_dmd_need_bind", isNeedBind);
    DataRow dbfRet = validateWithDmdBindFeederProcess(params);
    if (dbfRet.existsAndNotEmpty("next_step")) {
      result.setString("next_step", dbfRet.getString("next_step"));
    }

    return result;
  }

  /**
   * 输入投料数后进行整卷借用，再进入飞达绑定流程
   * 
   * <pre>
   * org_code
   * lpn_id
   * inventory_qty
   * mo_code
   * pl_code
   * dev_code
   * sub_code
   * pos_dt_table
   * scan_lpn_row_list
   * is_need_bind
   * </pre>
   * 
   * @param params
   * @return next_step
   */
  public DataRow checkAndInvokeWholeBorrow(final DataRow params) {
    /*
     * 1.校验输入投料数有效性
     */
    checkHelper.checkDataRowAndGetValue(params, "inventory_qty", 3L, BigDecimal.class);
    // Same checks as checkAndInvokeTranMtrlQd, but the lpn is moved by a whole-lpn borrow instead
    // of a transfer.
    String isNeedBind = params.getString("is_need_bind");
    String moCode = params.getString("mo_code");
    /*
     * 2.获取条码信息
     */
    DataRow bsParams = DataRowImpl.create();
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", params.getString("lpn_id"));
    // 获取条码调度信息
    DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
    // 条码已投入本工单时不允许再次投入
    if (m3.getInt("lpn_mp_stat") == 1 && moCode.equals(m3.getString("mn_code"))) {
      String msg = messageHelper.getAsFormat("smt.msg.0492", m3.getString("lpn"));
      throw new BusinessException(msg);
    }
    BigDecimal qty = params.getNumeric("inventory_qty");
    if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
      throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
          (messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty))));
    }

    DataRow result = DataRowImpl.create();
    DataRow p = DataRowImpl.create();
    p.setString("org_code", params.getString("org_code"));
    p.setString("mo_code", params.getString("mo_code"));
    // The current work order must exist; its mo_code becomes the borrow target mo_code_t.
    DataRow curMoDb = checkHelper.checkData("bs_mo", p, 3L);

    String orgCode = params.getString("org_code");
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");
    DataRow curPosDtRow = getCurrentPosCodeDetailsRow(params);
    String posCode = curPosDtRow.getString("pos_code");
    DataTable mtrllocDataTable = getBsMoMtrllocWithSamePosCodeAndMtrlCode(orgCode, moCode, devCode, subCode, posCode, m3.getString("mtrl_code"));
    // 取第一个
    DataRow mtrllocRow = mtrllocDataTable.get(0);

    /*
     * 3.校验借用数量
     */
    p.clear();
    // The borrow parameters target the selected line, device, side and position, with opt_src_type
    // 103 as in the transfer.
    p.setObject("org_code", params.getObject("org_code"));
    p.setObject("pl_code_t", params.getObject("pl_code"));
    p.setObject("mo_code_t", curMoDb.getObject("mo_code"));
    p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
    p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
    p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
    p.setObject("lpn_id", m3.getObject("lpn_id"));
    p.setObject("lpn", m3.getObject("lpn"));
    p.setObject("mn_inc", m3.getObject("mn_inc"));
    p.setObject("qty", params.getObject("inventory_qty"));
    p.setObject("opt_src_type", 103);
    smtOtherManageCommonService.wholeLpnBorrowValidateQty(p);


    String sourceMsg = messageHelper.get("smt.msg.1384");

    List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
    if (!snList.isEmpty()) {
      p.setObject("sn_list", snList);
    }

    // The borrow is saved with the same parameter row that passed the quantity check, plus sn_list
    // when there are SN children.
    smtOtherManageCommonService.wholeLpnBorrowSave(p);

    // 获取更新后条码最新数据
    bsParams.clear();
    bsParams.setString("aorg_code", params.getString("org_code"));
    bsParams.setString("alpn_id", m3.getString("lpn_id"));
    // Re-read so the scan list gets the mn_inc of the record that results from the borrow.
    m3 = bsService.bsGetLpnLastMnInfo(bsParams);

    // 更新扫描列表中的mn_inc
    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    for (DataRow scanLpnRow : scanLpnRowListTable.getRows()) {
      if (m3.getString("lpn_id").equals(scanLpnRow.getString("lpn_id"))) {
        scanLpnRow.setObject("mn_inc", m3.getObject("mn_inc"));
        break;
      }
    }
    // 条码需外检但未完成外检时报错
    if (m3.existsAndNotEmpty("is_out_qc") && "y".equals(m3.getString("is_out_qc"))) {
      DataRow mnLpnQcParam = DataRowImpl.create();
      mnLpnQcParam.setObject("mn_inc", m3.getObject("mn_inc"));
      DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnQcParam, 0L);
      if (mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", m3.getString("lpn")));
      }
    }
    params.setString("is_dmd_need_bind", isNeedBind);
    DataRow dbfRet = validateWithDmdBindFeederProcess(params);
    if (dbfRet.existsAndNotEmpty("next_step")) {
      result.setString("next_step", dbfRet.getString("next_step"));
    }

    return result;
  }

  private List<String> validateAndGetSnList(BigDecimal qty, DataRow lpnBsMnLpnRow, String sourceMsg) {
    // The SN check looks for bs_mn_sn_tree rows whose mn_inc and ext_lpn equal this record's
    // mn_inc and lpn.
    long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
    String extLpn = lpnBsMnLpnRow.getString("lpn");
    BigDecimal lpnInitQty = lpnBsMnLpnRow.getNumeric("lpn_init_qty");
    BigDecimal remainQty = lpnBsMnLpnRow.getNumeric("remain_qty");
    String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
    DataRow p = DataRowImpl.create();
    p.setObject("mn_inc", mnInc);
    p.setObject("ext_lpn", extLpn);
    Boolean hasSn = masterDaoHelper.hasData(sql, p);
    // 有SN时只允许整卷投入
    boolean initQtyEqRemainQtyBool = NumberUtils.equal(lpnInitQty, remainQty);
    boolean qtyEqInitQtyBool = initQtyEqRemainQtyBool && NumberUtils.equal(qty, lpnInitQty);
    if (hasSn && (!initQtyEqRemainQtyBool || (initQtyEqRemainQtyBool && !qtyEqInitQtyBool))) {
      String errMsg = messageHelper.getAsFormat("smt.msg.1310", extLpn, qty, lpnInitQty, sourceMsg);
      throw new BusinessException(errMsg);
    }
    // 获取SN集合信息
    List<DataRow> resultRowList = new ArrayList<>();
    // The recursive call fills the list with descendant rows, and their lpn values become sn_list;
    // an empty list leaves sn_list unset.
    smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);
    return resultRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
  }

  /**
   * 根据条码调度状态决定下一步：<br/>
   * 1. 状态为6：需检查数量时输入数量转料，否则直接按剩余数量转料<br/>
   * 2. 状态为1且属于本工单：直接进入飞达绑定流程<br/>
   * 3. 未使用过的共享料：按剩余数量整卷借用<br/>
   * 4. 其他情况：输入数量后整卷借用<br/>
   * 
   * @param params mo_code, orig_mn_inc, is_need_bind
   * @return next_step
   */
  public DataRow validateWithDiffLpnMpStat(DataRow params) {
    // orig_mn_inc comes from checkScanLpn or feederCodeToFindLpn, and the record is reloaded from
    // it so its status reflects the database now.
    checkHelper.checkParams(params, new String[]{"mo_code", "orig_mn_inc", "is_need_bind"}, 3L);
    String moCode = params.getString("mo_code");
    String isNeedBind = params.getString("is_need_bind");
    long mnInc = params.getLong("orig_mn_inc");
    DataRow m3 = getBsMnLpnByMnInc(mnInc);
    int lpnMpStat = m3.getInt("lpn_mp_stat");
    params.setString("is_dmd_need_bind", isNeedBind);
    DataRow r = DataRowImpl.create();
    // Status 6: with is_check_qty 'y' the page must ask for a quantity; otherwise the whole
    // remain_qty is transferred at once and the binding flow continues.
    if (6 == lpnMpStat) {
      if ("y".equals(m3.getString("is_check_qty"))) {
        r.setString("next_step", "input_qty_to_qd");
      } else {
        params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
        checkAndInvokeTranMtrlQd(params);
        DataRow dbfRet = validateWithDmdBindFeederProcess(params);
        if (dbfRet.existsAndNotEmpty("next_step")) {
          r.setString("next_step", dbfRet.getString("next_step"));
        }
      }
    } else if (1 == lpnMpStat && moCode.equals(m3.getString("mn_code"))) {
      // Own status-1 lpn: binding is requested only if the model needs it and the lpn is not yet
      // bound; otherwise is_dmd_need_bind is forced to 'n' so the flow goes straight to
      // error-proofing.
      if ("y".equals(isNeedBind) && !"y".equals(m3.getString("is_bind"))) {
        params.setString("is_dmd_need_bind", isNeedBind);
      } else {
        params.setString("is_dmd_need_bind", "n");
      }
      params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
      DataRow dbfRet = validateWithDmdBindFeederProcess(params);
      if (dbfRet.existsAndNotEmpty("next_step")) {
        r.setString("next_step", dbfRet.getString("next_step"));
      }

    } else if ("y".equals(params.getString("unused_flag"))) {
      // An unused shared lpn from another work order is borrowed whole with its remain_qty as the
      // quantity.
      params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
      checkAndInvokeWholeBorrow(params);
      DataRow dbfRet = validateWithDmdBindFeederProcess(params);
      if (dbfRet.existsAndNotEmpty("next_step")) {
        r.setString("next_step", dbfRet.getString("next_step"));
      }
    } else {
      // Any other lpn needs a quantity from the user before the whole borrow.
      r.setString("next_step", "input_qty_to_whole_borrow");
    }
    return r;
  }

  /**
   * 飞达绑定流程：机型需要绑定且当前位置未绑定时，确定要绑定的飞达编号并绑定，否则进入防呆检查流程
   * 
   * @param params org_code, mo_code, dev_code, sub_code, is_dmd_need_bind, orig_mn_inc, scan_feeder_checkbox, feeder_code_to_find_lpn, feeder_code_to_bind
   * @return next_step scan_feeder_to_bind / scan_feeder_to_check / end
   */
  public DataRow validateWithDmdBindFeederProcess(DataRow params) {
    String isDmdNeedBind = params.getString("is_dmd_need_bind");
    String scanFeederCheckBox = params.existsAndNotEmpty("scan_feeder_checkbox") ? params.getString("scan_feeder_checkbox") : null;
    String orgCode = params.getString("org_code");
    long mnInc = params.getLong("orig_mn_inc");
    // The record is reloaded by orig_mn_inc, so is_auto_bind and feeder_code reflect that dispatch
    // row.
    DataRow m3 = getBsMnLpnByMnInc(mnInc);
    DataRow r = DataRowImpl.create();

    DataRow curPosDtRow = getCurrentPosCodeDetailsRow(params);
    DataRow curPosCodeBindLpnRow = getCurrentPosCodeBindLpn(orgCode, curPosDtRow);
    // 仅在当前位置没有绑定记录时进行飞达绑定
    if ("y".equals(isDmdNeedBind) && curPosCodeBindLpnRow == null) {
      String finalFeederCode = null;
      if ("y".equals(scanFeederCheckBox)) {
        // 勾选了扫描飞达时，使用输入框中的飞达编号
        finalFeederCode = params.getString("feeder_code_to_find_lpn");
      } else {
        // Without auto-bind the user must scan the feeder to bind.
        String isAutoBind = m3.getString("is_auto_bind");
        if (!StringUtils.equals(isAutoBind, "y")) {
          r.setString("next_step", "scan_feeder_to_bind");
          return r;
        }
        // 同前缀其他位置绑定的飞达与本条码飞达一致时，按当前位置计算飞达编号
        String isSame = isNextPosCodeBindFeederIsSame(params, m3);
        if (StringUtils.equals(isSame, "y") && m3.existsAndNotEmpty("feeder_code")) {
          String spareCode = m3.getString("feeder_code");
          DataRow p = DataRowImpl.create();
          p.setString("org_code", params.getString("org_code"));
          p.setString("spare_code", spareCode);
          p.setString("dmd_code", params.getString("dmd_code"));
          p.setString("pos_code", curPosDtRow.getString("pos_code"));
          finalFeederCode = getIdealFeederCode(p);
        } else if (params.notExistsOrIsEmpty("feeder_code_to_bind")) {
          r.setString("next_step", "scan_feeder_to_bind");
          return r;
        } else {
          finalFeederCode = params.getString("feeder_code_to_bind");
        }
      }
      // An empty result from any path sends the page back to scan a feeder.
      if (StringUtils.isBlank(finalFeederCode)) {
        r.setString("next_step", "scan_feeder_to_bind");
        return r;
      }
      // 飞达绑定
      invokeFeederBind(params, finalFeederCode);
      String isAutoBind = m3.getString("is_auto_bind");
      // The error-proof check is skipped only when the user scanned the feeder (checkbox 'y') and
      // the lpn is not auto-bound; that path only asks whether the last position was reached.
      boolean needScanFeederCheck = StringUtils.equals(isAutoBind, "y") || !"y".equals(params.getString("scan_feeder_checkbox"));
      if (needScanFeederCheck) {
        // 进入防呆检查流程
        DataRow dbfErrProofRet = validateWithDmdBindFeederErrorProofProcess(params);
        if (dbfErrProofRet.existsAndNotEmpty("next_step")) {
          r.setString("next_step", dbfErrProofRet.getString("next_step"));
        }
      } else {
        String isPosLast = isLpnLastPos(params);
        if ("y".equals(isPosLast)) {
          r.setString("next_step", "end");
        }
      }
      // next_step defaults to end when neither branch set it.
      if (r.notExistsOrIsNull("next_step")) {
        r.setString("next_step", "end");
      }
    } else {
      DataRow dbfErrProofRet = validateWithDmdBindFeederErrorProofProcess(params);
      if (dbfErrProofRet.existsAndNotEmpty("next_step")) {
        r.setString("next_step", dbfErrProofRet.getString("next_step"));
      }
    }
    return r;
  }

  /**
   * 根据备件编号和位置计算应有的飞达编号
   * 
   * @param params 包含spare_code, org_code, dmd_code, pos_code
   * @return 备件编号-位置后缀
   */
  private String getIdealFeederCode(DataRow params) {
    // Computes the full feeder code as the spare code, a hyphen, and the suffix that
    // getFeederSfxByPosCode derives from the device model's fed_bind_type, the position and the
    // feeder model. For example, F100 gives F100-S for suffix S.
    String idealFeederCode = null;
    String spareCode = params.getString("spare_code");
    String orgCode = params.getString("org_code");
    String dmdCode = params.getString("dmd_code");
    String posCode = params.getString("pos_code");

    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("spare_code", spareCode);
    // An unknown spare code raises the same undefined-feeder message as feederCodeToFindLpn.
    DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
    if (bsSpareRow == null) {
      p.setString("feeder_code", spareCode);
      String msg = checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "feeder_code"});
      throw new BusinessException(msg);
    }
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("smd_code", bsSpareRow.getString("smd_code"));
    DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);

    p.clear();
    p.setString("org_code", orgCode);
    p.setString("dmd_code", dmdCode);
    DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
    p.clear();
    p.setObject("fed_bind_type", bsDevMdSmtRow.getObject("fed_bind_type"));
    p.setObject("pos_code", posCode);
    p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
    String suffix = smtEquipCommonService.getFeederSfxByPosCode(p);
    idealFeederCode = spareCode + "-" + suffix;

    return idealFeederCode;
  }

  /**
   * 防呆检查流程：防呆类型为2或3且需要绑定时，下一步扫描飞达检查；否则结束
   * 
   * @param params err_proof_type, is_need_bind
   * @return next_step scan_feeder_to_check / end
   */
  public DataRow validateWithDmdBindFeederErrorProofProcess(DataRow params) {
    // err_proof_type and is_need_bind are the values checkStepSelectMoCode wrote into params.
    int errProofType = params.getInt("err_proof_type");
    String isNeedBind = params.getString("is_need_bind");
    DataRow r = DataRowImpl.create();
    String nextStep = null;
    List<Integer> errProofTypeList = new ArrayList<>(16);
    errProofTypeList.add(Integer.valueOf(2));
    errProofTypeList.add(Integer.valueOf(3));
    // Error-proof types 2 and 3 on a model that needs binding require scanning the bound feeder.
    if (errProofTypeList.contains(errProofType) && "y".equals(isNeedBind)) {
      nextStep = "scan_feeder_to_check";
    } else {
      // isLpnLastPos requires pos_dt_size and scan_lpn_row_list and raises an error when either is
      // missing.
      String isPosLast = isLpnLastPos(params);
      if ("y".equals(isPosLast)) {
        nextStep = "end";
      }
    }
    // Falls back to end, so the method returns only scan_feeder_to_check or end.
    if (StringUtils.isBlank(nextStep)) {
      nextStep = "end";
    }
    r.setString("next_step", nextStep);
    return r;
  }

  /**
   * 扫描飞达，检查其与条码绑定的飞达及位置是否一致
   * 
   * @param params org_code, mo_code, dev_code, lpn_id, lpn, feeder_code_to_check
   */
  public void scanFeederToCheck(DataRow params) {
    // lpn_id and lpn identify the lpn just bound; the scanned feeder code is checked against its
    // current dispatch record.
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "lpn_id", "lpn", "feeder_code_to_check"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String lpnId = params.getString("lpn_id");
    String lpn = params.getString("lpn");

    DataRow p = DataRowImpl.create();
    String oid = params.getString("feeder_code_to_check");

    boolean formatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
    if (!formatCorrect) {
      String msg = messageHelper.getAsFormat("smt.msg.0134");
      throw new BusinessException(msg);
    }
    // Same prefix and suffix split as in feederCodeToFindLpn. The prefix must exist as a spare,
    // and its feeder model is needed for the suffix rule.
    String sid = smtEquipCommonService.getFeederCodePrefix(oid);
    String px = smtEquipCommonService.getFeederCodeSuffix(oid);

    // 1.检验飞达的存在性
    p.setString("org_code", orgCode);
    p.setString("spare_code", sid);
    DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
    if (bsSpareRow == null) {
      p.setString("feeder_code", sid);
      String msg = checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "feeder_code"});
      throw new BusinessException(msg);
    }
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("smd_code", bsSpareRow.getString("smd_code"));
    DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);

    // 2.检查条码调度信息
    DataRow lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
    if (null == lpnLastBsMnLpnRow) {
      String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
      throw new BusinessException(msg);
    }
    if (lpnLastBsMnLpnRow.existsAndNotEmpty("is_rc") && "y".equals(lpnLastBsMnLpnRow.getString("is_rc"))) {
      DataRow rcParam = DataRowImpl.create();
      rcParam.setString("aorg_code", lpnLastBsMnLpnRow.getString("org_code"));
      rcParam.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
      DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
      String msg = messageHelper.getAsFormat("smt.msg.0218", lpnLastBsMnLpnRow.getString("lpn"), rcRow.getString("rc_code"));
      if (rcRow.notExistsOrIsEmpty("rc_code")) {
        msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), lpnLastBsMnLpnRow.getString("lpn"));
      }
      throw new BusinessException(msg);
    }
    checkHelper.checkStat(lpnLastBsMnLpnRow, "lpn", "lpn_mp_stat", 1);
    String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
    if (!StringUtils.equals(moCode, mnCode)) {
      String msg = messageHelper.getAsFormat("smt.msg.0273", lpn, moCode);
      throw new BusinessException(msg);
    }

    String bsMnLpnIsBind = lpnLastBsMnLpnRow.getString("is_bind");
    if (!StringUtils.equals(bsMnLpnIsBind, "y")) {
      String msg = messageHelper.getAsFormat("smt.msg.0141", lpn);
      throw new BusinessException(msg);
    }

    // 3.比对飞达是否正确
    String bsMnLpnDevCode = lpnLastBsMnLpnRow.getString("dev_code");
    String bsMnLpnPosCode = lpnLastBsMnLpnRow.getString("pos_code");
    String bsMnLpnFeederCode = lpnLastBsMnLpnRow.getString("feeder_code");
    // The bound feeder_code holds only the prefix (invokeFeederBind binds with the prefix), so it
    // is compared with the scanned prefix.
    if (!StringUtils.equals(bsMnLpnFeederCode, sid)) {
      String msg = messageHelper.getAsFormat("smt.msg.0138", bsMnLpnDevCode, bsMnLpnPosCode, bsMnLpnFeederCode, sid);
      throw new BusinessException(msg);
    }
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("dev_code", bsMnLpnDevCode);
    // The device and model come from the dispatch record, not from the request's dev_code.
    DataRow bsMnLpnDevBsDevRow = checkHelper.checkData("bs_dev", p, 5L);
    String dmdCode = bsMnLpnDevBsDevRow.getString("dmd_code");

    p.clear();
    p.setString("org_code", orgCode);
    p.setString("dmd_code", dmdCode);
    // A missing device model gets its own message naming the lpn and model, instead of the generic
    // check error.
    DataRow devMdRow = checkHelper.checkData("bs_dev_md", p, 0L);
    if (null == devMdRow) {
      String msg = messageHelper.getAsFormat("smt.msg.0710", lpn, bsMnLpnDevBsDevRow.getString("dmd_code"));
      throw new BusinessException(msg);
    }

    DataRow devMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);

    // 4.机型必须需要绑定飞达
    String isNeedBind = devMdSmtRow.getString("is_need_bind");
    // The model must need binding ('y', any case) and must have a non-zero fed_bind_type, or no
    // suffix can be computed.
    if (!StringUtils.equalsIgnoreCase(isNeedBind, "y")) {
      String msg = messageHelper.getAsFormat("smt.msg.0136", devMdSmtRow.getString("dmd_code"));
      throw new BusinessException(msg);
    }

    // 5.按位置计算飞达后缀并比对
    checkHelper.checkStatNot(devMdSmtRow, "dmd_code", "fed_bind_type", 0);
    p.clear();
    p.setObject("fed_bind_type", devMdSmtRow.getObject("fed_bind_type"));
    p.setObject("pos_code", lpnLastBsMnLpnRow.getObject("pos_code"));
    p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
    String suffix = smtEquipCommonService.getFeederSfxByPosCode(p);
    // The scanned code is compared case-insensitively with the prefix plus the computed suffix.
    // For example, f100-s matches F100-S, while a different suffix reports the expected and
    // scanned suffixes.
    String targetFeederCode = sid + "-" + suffix;
    if (!StringUtils.equalsIgnoreCase(targetFeederCode, oid)) {
      String msg = messageHelper.getAsFormat("smt.msg.0139", bsMnLpnDevCode, bsMnLpnPosCode, suffix, px);
      throw new BusinessException(msg);
    }
  }

  /**
   * 按mn_inc获取条码调度记录
   * 
   * @param mnInc
   * @return bs_mn_lpn 记录
   */
  private DataRow getBsMnLpnByMnInc(long mnInc) {
    DataRow p = DataRowImpl.create();
    p.setLong("mn_inc", mnInc);
    // Fetches the bs_mn_lpn row whose mn_inc equals the given value.
    DataRow m3 = checkHelper.checkData("bs_mn_lpn", p, 5L);
    return m3;
  }


  /**
   * 进行飞达绑定
   * 
   * @param params
   *        org_code, lpn_id, pl_code, mo_code, dev_code, sub_code, scan_lpn_row_list
   */
  public void invokeFeederBind(DataRow params, String finalFeederCode) {
    // When the lpn is missing from the scan list this is a new empty row, so the feeder fields set
    // on it are not stored in the list.
    DataRow curScanLpnRow = getCurScanLpnRowFromParams(params);
    String spareCode = smtEquipCommonService.getFeederCodePrefix(finalFeederCode);

    // Both the scan row and params get the full code and its prefix; insertSmtMoPrescanDt later
    // stores the prefix.
    curScanLpnRow.setString("feeder_code", finalFeederCode);
    curScanLpnRow.setString("spare_code", spareCode);
    params.setString("feeder_code", finalFeederCode);
    params.setString("spare_code", spareCode);

    DataRow lastMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(params.getString("org_code"), curScanLpnRow.getString("lpn_id"));
    // 1.判断条码是否调度到当前工单
    String curMoCode = params.getString("mo_code");
    // Binding needs the lpn dispatched to the current work order; feeding steps such as the
    // transfer or borrow are expected to have done that.
    if (!curMoCode.equals(lastMnLpnRow.getString("mn_code"))) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.0511", curScanLpnRow.getString("lpn"), lastMnLpnRow.getString("mn_code")));
    }
    // 2.当前位置与条码调度记录的位置不一致时，更新调度位置
    String curDevCode = params.getString("dev_code");
    String curSubCode = params.getString("sub_code");
    String curPosCode = curScanLpnRow.getString("pos_code");
    // When the dispatch record's device, side or position differs from the selection, the record
    // is moved to the selected position before the bind validations run.
    boolean sameDevSubPos = curDevCode.equals(lastMnLpnRow.getString("dev_code")) && curSubCode.equals(lastMnLpnRow.getString("sub_code"))
        && curPosCode.equals(lastMnLpnRow.getString("pos_code"));
    if (!sameDevSubPos) {
      DataRow updateParams = DataRowImpl.create();
      BsUtils.setColumnCodeAndValueFromRow(updateParams, params, new String[]{"pl_code", "dev_code", "sub_code"});
      updateParams.setObject("pos_code", curScanLpnRow.getObject("pos_code"));
      smtOtherManageCommonService.updateBsMnLpnPosOfNpmoFirstFeeding(updateParams, lastMnLpnRow);
    }

    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});
    BsUtils.setColumnCodeAndValueFromRow(p, curScanLpnRow, new String[]{"pos_code", "lpn", "lpn_id"});
    p.setObject("main_code", curScanLpnRow.getString("main_code"));

    // 3.对条码进行验证
    smtEquipCommonService.feederBindValidateLpn(p);

    // Feeder validation receives the full code with its suffix, while the bind itself stores only
    // the prefix.
    p.setObject("feeder_code", finalFeederCode);// 验证时使用完整飞达编号
    // 4.对飞达进行验证
    smtEquipCommonService.feederBindValidateFeeder(p);
    p.setString("feeder_code", curScanLpnRow.getString("spare_code"));// 绑定时使用飞达编号前缀
    // 5.进行飞达绑定
    smtEquipCommonService.feederBind(p);
  }

  private boolean enableEam() {
    boolean b = grantHelper.enableEam();
    return b;
  }

  /**
   * 获取参数中的table对象，不存在时新建并放回参数
   * 
   * @param params 请求对象
   * @param objName obj名称
   * @return obj内容，一定是table类型
   */
  private DataTable getTableObjFromParam(DataRow params, String objName) {
    // When the key is missing or existsAndNotEmpty is false, a new empty table is put into params,
    // so rows the caller adds later are visible through params.
    DataTable table = new DataTable();
    if (params.existsAndNotEmpty(objName)) {
      table = params.getObject(objName, DataTable.class);
    } else {
      params.setObject(objName, table);
    }

    return table;
  }

  /**
   * 返回当前选择的一行位置明细
   * 
   * @param params
   * @return 当前选择的一行位置明细
   */
  private DataRow getCurrentPosCodeDetailsRow(DataRow params) {
    // Returns row 0 itself, not a copy, so changes made to it by callers also change pos_dt_table.
    DataTable table = params.getObject(POS_DT_TABLE, DataTable.class);
    // 请求参数中的第一行即为当前选择的行
    DataRow selectedRow = table.get(0);

    return selectedRow;
  }

  /**
   * 返回当前扫描到的lpn的信息
   * 
   * @param params
   * @return 扫描列表中的对应行，不存在时返回空行
   */
  private DataRow getCurScanLpnRowFromParams(DataRow params) {
    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    String lpnId = params.getString("lpn_id");

    DataRow curScanLpnRow = null;
    // Matches on lpn_id from params; the first matching row is returned.
    Optional<DataRowImpl> scanLpnRowOpt = scanLpnRowListTable.stream().filter(e -> lpnId.equals(e.getString("lpn_id"))).findFirst();
    if (!scanLpnRowOpt.isPresent()) {
      curScanLpnRow = DataRowImpl.create();
    } else {
      curScanLpnRow = scanLpnRowOpt.get();
    }
    return curScanLpnRow;
  }

  /**
   * 调用EAM验证备件是否可上线
   * 
   * @param orgCode
   * @param spareCode
   * @return 运行结果返回值
   */
  private DataRow invokeEamCheckSpareForOnline(String orgCode, String spareCode) {
    // asmd_type 2 is the same spare model type that feederCodeToFindLpn requires of the feeder.
    DataRow p = DataRowImpl.create();
    p.setObject("aorg_code", orgCode);
    p.setObject("aspare_code", spareCode);
    p.setObject("asmd_type", 2);
    return eamSpareCommonService.eamCheckSpareForOnline(p);
  }

  /**
   * 验证备件使用次数与天数
   * 
   * @param orgCode
   * @param dsSpareRow
   * @param dsSpareMdRow
   * @return 运行结果返回值
   */
  private DataRow invokeBsCheckSpareTimesAndDays(String orgCode, DataRow dsSpareRow, DataRow dsSpareMdRow) {
    // The spare and spare-model rows are passed whole; the result may carry warnMsg, which the
    // caller turns into an error.
    DataRow p = DataRowImpl.create();
    p.setObject("aorg_code", orgCode);
    p.setObject("dsspare", dsSpareRow);
    p.setObject("dsSmd", dsSpareMdRow);
    p.setObject("asmd_type", 2);
    return bsService.bsCheckSpareTimesAndDays(p);
  }

  /**
   * Uses the detail row's mtrl_code as main_code, so only the main material's binding is found.
   * The date test is a strict greater-than, while the other 180-day queries use greater-or-equal.
   * selectOne gives null when no row is bound.
   */
  private DataRow getCurrentPosCodeBindLpn(String orgCode, DataRow currentPosCodeDetailsRow) {
    String moCode = currentPosCodeDetailsRow.getString("mo_code");
    String devCode = currentPosCodeDetailsRow.getString("dev_code");
    String subCode = currentPosCodeDetailsRow.getString("sub_code");
    String posCode = currentPosCodeDetailsRow.getString("pos_code");
    String mtrlCode = currentPosCodeDetailsRow.getString("mtrl_code");
    String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty,mn_code_t \n from bs_mn_lpn \n where \n org_code =:org_code \n and mn_code =:mo_code \n and dev_code =:dev_code \n and sub_code =:sub_code \n and pos_code =:pos_code \n and main_code =:mtrl_code \n and is_bind ='y' \n and mn_out_date >:mn_out_date ";
    // 查询当前位置180天内已绑定的条码
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    p.setObject("dev_code", devCode);
    p.setObject("sub_code", subCode);
    p.setObject("pos_code", posCode);
    p.setObject("mtrl_code", mtrlCode);
    p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    DataRow bindLpnRow = masterDaoHelper.selectOne(sql, p);
    return bindLpnRow;
  }

  /**
   * 获取该飞达180天内状态为6的条码，按mp_stat_t倒序
   * 
   * @param orgCode
   * @param feederCode
   * @return 条码调度信息
   */
  private DataTable getStayChangeBindBsMnLpn(String orgCode, String feederCode) {

    // Rows of this feeder prefix with lpn_mp_stat 6 from the last 180 days, ordered by mp_stat_t
    // descending so that feederCodeToFindLpn tries them in that order.
    String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty,mn_code_t \n from bs_mn_lpn \n where org_code =:org_code \n and feeder_code =:feeder_code \n and mn_out_date >=:mn_out_date \n and lpn_mp_stat =6 \n order by mp_stat_t desc ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("feeder_code", feederCode);
    // 查询180天内的记录
    p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

    return masterDaoHelper.select(sql, p);
  }

  /**
   * A null or empty mtrlCode leaves out the material filter, returning every material at the
   * position; the bound mtrl_code parameter is then simply not referenced.
   */
  private DataTable getBsMoMtrllocWithSamePosCodeAndMtrlCode(String orgCode, String moCode, String devCode, String subCode, String posCode, String mtrlCode) {
    String sql = "select * \n from bs_mo_mtrlloc \n where org_code =:org_code \n and mo_code =:mo_code \n and dev_code =:dev_code \n and sub_code =:sub_code \n and pos_code=:pos_code \n";
    if (StringUtils.isNotEmpty(mtrlCode)) {
      sql += " and mtrl_code =:mtrl_code ";
    }
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    p.setObject("dev_code", devCode);
    p.setObject("sub_code", subCode);
    p.setObject("pos_code", posCode);
    p.setObject("mtrl_code", mtrlCode);

    return masterDaoHelper.select(sql, p);
  }

  /**
   * 获取该飞达180天内已绑定且状态为1或2的条码，按状态倒序
   * 
   * @param orgCode
   * @param feederCode 飞达编号
   * @return 条码调度信息
   */
  private DataTable getMpStatOrRackBindBsMnLpn(String orgCode, String feederCode) {

    // Descending lpn_mp_stat puts status 2 rows before status 1 rows, which decides the row named
    // in feederCodeToFindLpn's error.
    String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty \n from bs_mn_lpn \n where org_code =:org_code \n and is_bind ='y' \n and feeder_code =:feeder_code \n and lpn_mp_stat in(1,2) \n and mn_out_date>=:mn_out_date \n order by lpn_mp_stat desc ";

    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("feeder_code", feederCode);
    // 查询180天内的记录
    p.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

    return masterDaoHelper.select(sql, p);
  }

  /**
   * An empty excludeMoCode returns every work order in the group.
   */
  private DataTable getAllMoInSameMoGrp(String orgCode, String moGrp, String excludeMoCode) {
    DataRow p = DataRowImpl.create();
    StringBuilder sql = new StringBuilder("select mo_code \n from bs_mo \n where org_code=:org_code \n and mo_grp =:mo_grp \n");
    if (StringUtils.isNotEmpty(excludeMoCode)) {
      sql.append(" and mo_code <> :exclude_mo_code ");
      p.setString("exclude_mo_code", excludeMoCode);
    }
    p.setString("org_code", orgCode);
    p.setString("mo_grp", moGrp);
    return masterDaoHelper.select(sql.toString(), p);
  }

  /**
   * 获取物料在工单组中是否共享：逐个与组内其他工单比较，遇到不共享即返回 n
   * 
   * @param orgCode
   * @param moCode 当前工单号
   * @param moGrp 当前工单号对应工单组
   * @param mtrlCode 当前使用物料号
   * @return is_share，组内没有其他工单时为 y
   */
  private String invokeSmtGetMtrlIsShareinGrp(String orgCode, String moCode, String moGrp, String mtrlCode) {
    // 获取工单组中所有其它工单（除当前工单）
    DataTable tmpTable = getAllMoInSameMoGrp(orgCode, moGrp, moCode);
    // Defaults to 'y', so a group with no other work order shares everything. Each other work
    // order is asked in query order and the loop stops at the first 'n'. For example, with MO2
    // answering 'y' and MO3 answering 'n', the result is 'n'.
    DataRow p = DataRowImpl.create();
    p.setString("aorg_code", orgCode);
    p.setString("amtrl_code", mtrlCode);
    p.setString("fm_mo_code", moCode);
    String isShare = "y";
    for (DataRowImpl x : tmpTable.getRows()) {
      p.setString("to_mo_code", x.getString("mo_code"));
      DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
      isShare = resultRow.getString("is_share");
      if (StringUtils.equalsIgnoreCase(isShare, "n")) {
        break;
      }
    }
    return isShare;
  }

  /**
   * 获取工单在指定机台、板面、位置180天内已绑定且状态为1的条码
   * 
   * @param orgCode org_code
   * @param moCode mo_code
   * @param devCode dev_code
   * @param subCode sub_code
   * @param posCode pos_code
   * @return 已绑定条码
   */
  private DataTable getPosCodeBindMpStatBsMnLpn(String orgCode, String moCode, String devCode, String subCode, String posCode) {
    // Bound status-1 lpns of one position of the work order from the last 180 days; checkBsMnLpn
    // rejects the scan if any of them is a different lpn.
    String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty \n from bs_mn_lpn \n where org_code=:org_code \n and mn_code=:mo_code \n and dev_code=:dev_code \n and sub_code =:sub_code \n and pos_code =:pos_code \n and is_bind ='y' \n and lpn_mp_stat =1 \n and mn_out_date >=:mn_out_date \n";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("dev_code", devCode);
    p.setString("sub_code", subCode);
    p.setString("pos_code", posCode);
    p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    return masterDaoHelper.select(sql, p);
  }

  /**
   * 判断同前缀其他位置已绑定的飞达是否都与本条码的飞达一致
   * 
   * @param params 包含org_code,mo_code,dev_code,sub_code
   * @param bsMnLpnRow 包含feeder_code
   * @return y or n
   */
  private String isNextPosCodeBindFeederIsSame(DataRow params, DataRow bsMnLpnRow) {
    // The position is taken from the scanned row, not from pos_dt_table. Other positions on the
    // same device and side whose code starts with the same prefix are compared.
    DataRow curScanLpnRow = getCurScanLpnRowFromParams(params);
    String posCode = curScanLpnRow.getString("pos_code");
    String isSame = "y";
    String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty \n from bs_mn_lpn \n where org_code =:org_code \n and mn_code=:mo_code \n and dev_code=:dev_code \n and sub_code=:sub_code \n and pos_code like :pos_code_prefix \n and is_bind ='y' \n and pos_code <>:pos_code \n and mn_out_date >=:mn_out_date \n";
    String posCodePrefix = smtEquipCommonService.getPosCodePrefix(posCode);
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", params.getObject("org_code"));
    p.setObject("mo_code", params.getObject("mo_code"));
    p.setObject("dev_code", params.getObject("dev_code"));
    p.setObject("sub_code", params.getObject("sub_code"));
    // The prefix comes from smtEquipCommonService.getPosCodePrefix and is matched with LIKE, while
    // the current position itself is excluded.
    p.setObject("pos_code_prefix", posCodePrefix + "%");
    p.setObject("pos_code", curScanLpnRow.getObject("pos_code"));
    p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

    DataTable tmpTable = masterDaoHelper.select(sql, p);
    if (tmpTable.isNotEmpty()) {
      String feederCode = bsMnLpnRow.getString("feeder_code");
      // Any bound neighbour with a different feeder code, ignoring case, gives 'n'. No neighbours
      // gives 'y'. For example, neighbours on F100 and F100 with the lpn on F100 give 'y', and one
      // neighbour on F200 gives 'n'.
      for (DataRowImpl x : tmpTable.getRows()) {
        String nextPosFeederCode = x.getString("feeder_code");
        if (!StringUtils.equalsIgnoreCase(feederCode, nextPosFeederCode)) {
          isSame = "n";
        }
      }
    }
    return isSame;
  }

  /**
   * 判断已扫描的条码数是否已达到位置明细的行数
   * 
   * @param params pos_dt_size, scan_lpn_row_list
   * @return y/n
   */
  public String isLpnLastPos(DataRow params) {
    // For example, pos_dt_size 5 with five scanned rows gives 'y'; four gives 'n'. Both keys are
    // required even when the result is not used.
    checkHelper.checkParams(params, new String[]{"pos_dt_size", "scan_lpn_row_list"}, 3L);
    String flag = "n";
    long posDtSize = params.getLong("pos_dt_size");
    DataTable scanLpnRowListTable = getTableObjFromParam(params, SCAN_LPN_ROW_LIST);
    if (scanLpnRowListTable.size() >= posDtSize) {
      flag = "y";
    }
    return flag;
  }

  public void checkBeforeSave(final DataRow params) {
    // Runs on the same params that save receives, and leaves bs_mn_lpn_datatable in them for save.
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "scan_lpn_row_list"}, 3L);
    DataTable scanLpnRowList = params.getObject(SCAN_LPN_ROW_LIST, DataTable.class);

    // 检查当前位置明细数量与页面上的一致
    checkPosDtTableIsSame(params);

    // The current bs_mn_lpn rows are loaded by the mn_inc values in the scan list, which is why
    // the transfer and borrow steps refresh mn_inc on the scanned rows.
    DataTable bsMnLpnDataTable = bsLpnCommonService.queryBsMnLpnByMnIncList(scanLpnRowList);
    params.setObject("bs_mn_lpn_datatable", bsMnLpnDataTable);

    for (DataRow scanLpnRow : scanLpnRowList.getRows()) {
      // Each scanned row is matched by mn_inc; when none matches, Optional.get throws
      // NoSuchElementException.
      Optional<DataRowImpl> mnLpnDbOpt = bsMnLpnDataTable.stream().filter(e -> e.getLong("mn_inc") == scanLpnRow.getLong("mn_inc")).findFirst();
      DataRowImpl curMnLpnDb = mnLpnDbOpt.get();
      checkSingleLpnBeforeSave(params, scanLpnRow, curMnLpnDb);
    }
  }

  private void checkPosDtTableIsSame(DataRow params) {
    // The page's position count must still equal the current count. For example, 8 positions on
    // the page and 9 now in the configuration is rejected.
    int oldPosDtSize = checkHelper.checkParamsAndGetValue(params, "pos_dt_size", 3L, Integer.class);
    DataRow posDetailRow = queryPosDetail(params);
    int curPosDtSize = posDetailRow.getObject(POS_DT_TABLE, DataTable.class).size();
    if (curPosDtSize != oldPosDtSize) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.0499", params.getString("mo_code"), params.getString("dev_code"), params.getString("sub_code")));
    }
  }

  /**
   * 保存首次投料预扫数据
   *
   * @param params org_code,mo_code,dev_code,sub_code,scan_lpn_row_list,bs_mn_lpn_datatable
   */
  @MasterTransactional
  public void save(final DataRow params) {
    // bs_mn_lpn_datatable is required, so checkBeforeSave must have run on these params first. The
    // annotation runs the whole save in one master transaction.
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "scan_lpn_row_list", "bs_mn_lpn_datatable"}, 3L);

    DataTable scanLpnRowList = params.getObject(SCAN_LPN_ROW_LIST, DataTable.class);
    DataTable bsMnLpnDataTable = params.getObject("bs_mn_lpn_datatable", DataTable.class);

    // 1.获取板面扫描记录
    DataRow mesMoSubScanDb = checkHelper.checkData("mes_mo_sub_scan", params, 3L);
    params.setObject("mes_mo_sub_scan_db", mesMoSubScanDb);

    // 2.插入预扫主表
    String smtPreslCode = insertSmtMoPrescanHd(params);
    params.setString("smt_presl_code", smtPreslCode);

    for (int i = 0; i < scanLpnRowList.size(); i++) {
      DataRow scanLpnRow = scanLpnRowList.get(i);
      Optional<DataRowImpl> mnLpnDbOpt = bsMnLpnDataTable.stream().filter(e -> e.getLong("mn_inc") == scanLpnRow.getLong("mn_inc")).findFirst();
      DataRowImpl curMnLpnDb = mnLpnDbOpt.get();
      // scan_seq is 1-based in list order and becomes the detail seq, so the scan order is
      // preserved.
      scanLpnRow.setObject("scan_seq", i + 1);
      saveSingle(params, scanLpnRow, curMnLpnDb);
    }
  }

  private void checkSingleLpnBeforeSave(DataRow params, DataRow scanLpnRow, DataRow curMnLpnDb) {
    // The material must still be configured at the scanned position, and the lpn's current
    // lpn_mp_stat must be 1.
    String devCode = scanLpnRow.getString("dev_code");
    String posCode = scanLpnRow.getString("pos_code");
    String sql = "select mtrlloc_id \n from bs_mo_mtrlloc \n where org_code =:org_code \n and mo_code =:mo_code \n and dev_code =:dev_code \n and sub_code=:sub_code \n and pos_code=:pos_code \n and mtrl_code=:mtrl_code ";
    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "dev_code", "sub_code"});
    p.setString("pos_code", scanLpnRow.getString("pos_code"));
    p.setString("mtrl_code", scanLpnRow.getString("mtrl_code"));
    DataTable ldDataTable = masterDaoHelper.select(sql, p);

    if (ldDataTable.isEmpty()) {
      String msg = messageHelper.getAsFormat("smt.msg.0143", scanLpnRow.getString("lpn"), p.getString("dev_code"), p.getString("pos_code"));
      throw new BusinessException(msg);
    }
    checkHelper.checkStat(curMnLpnDb, "lpn", "lpn_mp_stat", 1);

    String isNeedBind = params.getString("is_need_bind");
    int posType = curMnLpnDb.getInt("pos_type");
    String isBind = curMnLpnDb.getString("is_bind");
    String lpn = curMnLpnDb.getString("lpn");
    // When binding is needed, a position of type 1 or 3 whose lpn is still unbound blocks the
    // save, with a message naming device, position and lpn.
    if (StringUtils.equalsIgnoreCase(isNeedBind, "y") && (posType == 1 || posType == 3)
        && StringUtils.equalsIgnoreCase(isBind, "n")) {
      String msg = messageHelper.getAsFormat("smt.msg.0636", devCode, posCode, lpn);
      throw new BusinessException(msg);
    }
  }

  private void saveSingle(DataRow params, DataRow scanLpnRow, DataRow curMnLpnDb) {
    String orgCode = params.getString("org_code");
    String lpnId = curMnLpnDb.getString("lpn_id");
    DataRow mtrlParam = DataRowImpl.create();
    // The material row decides whether the MSD handling runs before any update.
    BsUtils.setColumnCodeAndValueFromRow(mtrlParam, curMnLpnDb, new String[]{"org_code", "mtrl_code"});
    DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", mtrlParam, 5L);
    // 1.如果是msd物料，进行msd处理
    if (StringUtils.equalsIgnoreCase(bsMtrlDb.getString("is_msd"), "y")) {
      invokeWmsToDealWithMsd(orgCode, lpnId);
    }
    // 获取条码库存记录
    DataRow lpnParam = DataRowImpl.create();
    // Steps run in order: MSD handling, dissolving the outer package, updating bs_mn_lpn,
    // inserting the detail and logging. The log receives the update row, including its old_
    // values.
    BsUtils.setColumnCodeAndValueFromRow(lpnParam, curMnLpnDb, new String[]{"org_code", "lpn_id"});
    DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", lpnParam, 5L);
    // 2.解除外包装关系
    dissolveExtLpnRelationship(params, bsLpnStockDb);
    // 3.更新bs_mn_lpn
    DataRow updateBsMnLpnRow = updateBsMnLpn(params, scanLpnRow, curMnLpnDb);
    // 4.插入预扫明细
    insertSmtMoPrescanDt(params, scanLpnRow);
    // 5.记录日志
    insertBsLog(params, scanLpnRow, curMnLpnDb, updateBsMnLpnRow);
  }

  /**
   * 插入首次投料预扫主表 smt_mo_prescan_hd
   * 
   * @param params
   * @return 预扫单号
   */
  private String insertSmtMoPrescanHd(DataRow params) {
    DataRow mesMoSubScanDb = params.getObject("mes_mo_sub_scan_db", DataRow.class);
    // 生成预扫单号
    DataRow p = new DataRowImpl();
    // The pre-scan code comes from numbering rule SMT_PRESL_CODE for the org.
    p.setString("dn_rule_code", "SMT_PRESL_CODE");
    p.setString("org_code", params.getString("org_code"));
    String smtPreslCode = bsService.createCode(p);

    DataRow insertHdRow = DataRowImpl.create();
    insertHdRow.setObject("org_code", params.getObject("org_code"));
    insertHdRow.setObject("presl_code", smtPreslCode);
    insertHdRow.setObject("mo_code", mesMoSubScanDb.getObject("mo_code"));
    insertHdRow.setObject("wp_code", mesMoSubScanDb.getObject("wp_code"));
    insertHdRow.setObject("dev_code", mesMoSubScanDb.getObject("dev_code"));
    insertHdRow.setObject("sub_code", mesMoSubScanDb.getObject("sub_code"));

    // presl_stat 1 and pos_type 1 are values the anti-join queries look for, so once saved this
    // side no longer appears in queryNpmoDevSubCode or scanLpnFindMo.
    insertHdRow.setObject("pos_type", 1);
    insertHdRow.setObject("presl_stat", 1);
    masterDaoHelper.insertTable("smt_mo_prescan_hd", insertHdRow);
    return smtPreslCode;
  }

  /**
   * @param params
   * @param scanLpnRow
   * @param curMnLpnDb
   * @param updateBsMnLpnRow
   */
  private void insertBsLog(DataRow params, DataRow scanLpnRow, DataRow curMnLpnDb, DataRow updateBsMnLpnRow) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    BsLogDto bsLogDto = new BsLogDto();
    bsLogDto.getBody().setObject("org_code", orgCode);
    // The log uses event code EVT_MES00005 and attaches the bs_mn_lpn update row under a bs_mn_lpn
    // section.
    bsLogDto.getBody().setObject("evt_code", "EVT_MES00005");
    bsLogDto.getBody().setObject("lpn_id", curMnLpnDb.getObject("lpn_id"));
    bsLogDto.getBody().setObject("lpn", curMnLpnDb.getObject("lpn"));
    bsLogDto.getBody().setObject("mtrl_code", curMnLpnDb.getObject("mtrl_code"));
    bsLogDto.getBody().setObject("mo_code", moCode);
    DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
    otherBsLogRow.addAll(updateBsMnLpnRow);
    bsService.insertBsLog(bsLogDto);
  }

  /**
   * @param params
   * @param scanLpnRow
   */
  private void insertSmtMoPrescanDt(DataRow params, DataRow scanLpnRow) {
    String smtPreslCode = params.getString("smt_presl_code");
    DataRow insertDtRow = DataRowImpl.create();
    insertDtRow.setObject("org_code", params.getObject("org_code"));
    insertDtRow.setObject("presl_code", smtPreslCode);
    insertDtRow.setObject("seq", scanLpnRow.getObject("scan_seq"));
    insertDtRow.setObject("pos_code", scanLpnRow.getObject("pos_code"));
    insertDtRow.setObject("lpn_id", scanLpnRow.getObject("lpn_id"));
    insertDtRow.setObject("main_code", scanLpnRow.getObject("main_code"));
    // The feeder column gets the prefix held in spare_code, and is left unset when the lpn had no
    // feeder.
    if (scanLpnRow.existsAndNotEmpty("spare_code")) {
      insertDtRow.setObject("feeder_code", scanLpnRow.getObject("spare_code"));
    }
    masterDaoHelper.insertTable("smt_mo_prescan_dt", insertDtRow);
  }

  /**
   * 按扫描行更新条码调度记录的位置信息，old_ 字段为更新前的值
   * 
   * @param params
   * @param scanLpnRow
   * @param curMnLpnDb
   * @return 更新行
   */
  private DataRow updateBsMnLpn(DataRow params, DataRow scanLpnRow, DataRow curMnLpnDb) {
    DataRow updateRow = DataRowImpl.create();
    updateRow.setObject("wp_code", scanLpnRow.getObject("wp_code"));
    updateRow.setObject("dev_code", scanLpnRow.getObject("dev_code"));
    updateRow.setObject("sub_code", scanLpnRow.getObject("sub_code"));
    updateRow.setObject("pos_code", scanLpnRow.getObject("pos_code"));
    updateRow.setObject("is_main", scanLpnRow.getObject("is_main"));
    updateRow.setObject("main_code", scanLpnRow.getObject("main_code"));
    updateRow.setObject("dosage", scanLpnRow.getObject("dosage"));
    updateRow.setObject("pos_type", scanLpnRow.getObject("pos_type"));
    updateRow.setObject("sku_code", scanLpnRow.getObject("sku_code"));
    // is_cmp_sku becomes 'y' exactly when the scanned row carries a sku_code, and mp_stat_t is
    // reset to 0.
    updateRow.setObject("is_cmp_sku", scanLpnRow.existsAndNotEmpty("sku_code") ? "y" : "n");

    updateRow.setObject("mp_stat_t", 0);

    // The old_ set also carries mn_inc, status, remain_qty, is_rc and mn_code from the record
    // loaded in checkBeforeSave, and the row is returned so the log can record it.
    updateRow.setObject("old_mn_inc", curMnLpnDb.getObject("mn_inc"));
    updateRow.setObject("old_lpn_mp_stat", curMnLpnDb.getObject("lpn_mp_stat"));
    updateRow.setObject("old_remain_qty", curMnLpnDb.getObject("remain_qty"));
    updateRow.setObject("old_is_rc", curMnLpnDb.getObject("is_rc"));

    updateRow.setObject("old_wp_code", curMnLpnDb.getObject("wp_code"));
    updateRow.setObject("old_dev_code", curMnLpnDb.getObject("dev_code"));
    updateRow.setObject("old_sub_code", curMnLpnDb.getObject("sub_code"));
    updateRow.setObject("old_pos_code", curMnLpnDb.getObject("pos_code"));
    updateRow.setObject("old_pos_type", curMnLpnDb.getObject("pos_type"));
    updateRow.setObject("old_main_code", curMnLpnDb.getObject("main_code"));
    updateRow.setObject("old_is_main", curMnLpnDb.getObject("is_main"));
    updateRow.setObject("old_dosage", curMnLpnDb.getObject("dosage"));
    updateRow.setObject("old_sku_code", curMnLpnDb.getObject("sku_code"));
    updateRow.setObject("old_is_cmp_sku", curMnLpnDb.getObject("is_cmp_sku"));

    updateRow.setObject("old_mp_stat_t", curMnLpnDb.getObject("mp_stat_t"));
    updateRow.setObject("old_mn_code", curMnLpnDb.getObject("mn_code"));
    masterDaoHelper.updateTable("bs_mn_lpn", updateRow);
    return updateRow;
  }

  /**
   * 清除条码的外包装号并删除对应包装关系
   *
   * @param params
   * @param bsLpnStockRow
   */
  private void dissolveExtLpnRelationship(DataRow params, DataRow bsLpnStockRow) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    // Nothing happens when the lpn has no ext_lpn. Otherwise ext_lpn is set to null on the stock
    // row, and the pack relations for that outer lpn under this org and work order are deleted.
    if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
      Object extLpn = bsLpnStockRow.getObject("ext_lpn");
      DataRow p = DataRowImpl.create();
      p.setNull("ext_lpn");
      p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
      p.setObject("old_ext_lpn", extLpn);
      masterDaoHelper.updateTable("bs_lpn_stock", p);

      p.clear();
      p.setObject("org_code", orgCode);
      p.setObject("mo_code", moCode);
      p.setObject("ext_lpn", extLpn);
      bsLpnCommonService.deletePackRelationForBack(p);
    }
  }

  /**
   * MSD物料拆包处理：先校验，再处理
   * 
   * @param orgCode
   * @param lpnId
   */
  private void invokeWmsToDealWithMsd(String orgCode, String lpnId) {
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("lpn_id", lpnId);
    // The check runs on the same parameters before the disposal.
    wmsMsdManageService.checkDisposePackOrThc(p);
    wmsMsdManageService.disposePackOrThc(p);
  }

  /**
   * 该位置物料配置了极性时，返回极性提示语
   * 
   * @param bsMoMtrllocTable 该工单同位置下所有物料
   * @return 提示语，无极性时为 null
   */
  private String createPoleValueTipMsg(DataTable bsMoMtrllocTable) {
    String tip = null;
    // The first configured row with a pole_value gives the tip; with none the result is null,
    // which checkScanLpn treats like an empty tip.
    Optional<DataRowImpl> findFirstOptional = bsMoMtrllocTable.stream().filter(x -> x.existsAndNotEmpty("pole_value")).findFirst();
    if (findFirstOptional.isPresent()) {
      DataRowImpl findFirstRow = findFirstOptional.get();
      String poleValue = findFirstRow.getString("pole_value");
      tip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
    }
    return tip;
  }

  /**
   * 物料为静电物料时返回静电提示语
   * 
   * @param lpnBsMtrlRow
   * @return 提示语，非静电物料时为空字符串
   */
  private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
    String tip = "";
    // Returns an empty string unless is_esd is 'y'; the tip shows the material code.
    if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
      String isEsd = lpnBsMtrlRow.getString("is_esd");
      if ("y".equals(isEsd)) {
        tip = messageHelper.getAsFormat("smt.msg.1390", lpnBsMtrlRow.getString("mtrl_code"));
      }
    }
    return tip;
  }
}
