/*
 * Handles material changes (disassembly and assembly) one scanned LPN at a time: it lists
 * unfinished BE-side materials and suggests a stock LPN for each, checks a scanned LPN against the
 * current group, then saves by using up BE-side LPN stock and creating new AF-side LPN stock. The
 * public methods share one params DataRow in a fixed order. getPdaMtrlBeList fills
 * CHANGE_MTRL_BE_TABLE. checkLpn reads that table and writes ds_lpn_stock, ds_mtrl_change and
 * ds_mtrl_change_mtrl_be. save consumes those keys and may set is_print, which getPrintTemp then
 * reads. In save, change_type 1 uses up each LPN at once. Any other change_type locks scanned LPNs
 * until every BE row of the group is finished, then settles them all together.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The members used here but not declared (checkHelper, masterDaoHelper, messageHelper,
 * configHelper, requestHelper, uuidHelper) come from BaseService. The injected services below do
 * QR parsing, LPN checks, stock-take lock lookups and LPN splitting.
 */
public class MasMtrlChangeByLpnService extends BaseService {

  /** 根据LPN拆装时，查询的BE物料 List 属性标识 ，CHANGE_MTRL_BE_TABLE */
  public final static String CHANGE_MTRL_BE_TABLE = "change_mtrl_be_table";

  /**
   * 根据LPN拆装时，查询的AF物料的属性标识 ，CHANGE_MTRL_AF_ROW
   */
  public final static String CHANGE_MTRL_AF_ROW = "change_mtrl_af_row";

  /** 系统服务 */
  @Autowired
  private BsService bsService;
  /** BS-机构参数 */
  @Autowired
  private BsOrgPrmService bsOrgPrmService;
  /** 二维码解析服务 */
  @Autowired
  private BsIdQrcodeService bsIdQrcodeService;
  /** LPN 公共服务 */
  @Autowired
  private BsLpnCommonService bsLpnCommonService;
  /** 列映射 */
  @Autowired
  protected ColumnMapHelper columnMapHelper;
  /** LPN 库存 */
  @Autowired
  private BsLpnStockService bsLpnStockService;
  /** 锁定服务 */
  @Autowired
  private WmsTsHdCustomService wmsTsHdCustomService;
  /** 格式化帮助类 */
  @Autowired
  private FormatHelper formatHelper;

  /** LPN拆分服务 */
  @Autowired
  private WmsInStorePartByLpnService wmsInStorePartByLpnService;

  /**
   * 查询拆装单中未完成且按LPN管理的BE方物料列表（最多50条），并为每行推荐可用的LPN
   *
   * @param params 输入参数
   *
   * @return CHANGE_MTRL_BE_TABLE：拆装BE方物料列表
   */
  @Deprecated
  public DataRow getPdaMtrlBeList(DataRow params) {
    // The result holds only the table. Each row of that table is then enriched in place by the
    // loop below, so the caller sees the added columns through result.
    DataRow result = DataRowImpl.create();

    // org_code and mtrl_change_code are required because the query below binds them by name from
    // params.
    checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
    checkHelper.checkParamsAndGetValue(params, "mtrl_change_code", 3L,
        String.class);

    // The join to bs_mtrl with mg_type=1 keeps only materials with that management type, and
    // uncmp_qty>0 drops finished rows. The window row number with the outer rw<=50 filter caps the
    // list at 50 rows.
    String sql = "select * from (\n"
        + "  select m.org_code,m.mtrl_change_code,m.group_no,m.mtrl_code,m.change_qty,m.dosage,m.lotno,\n"
        + "  m.sku_code,m.heat_code,m.cast_no,m.frgd_lotno,m.uncmp_qty,m.cmp_qty,\n"
        + "  b.mtrl_name,b.mtrl_desc,h.sku_name,row_number() over(order by 1) rw\n"
        + "  from mas_mtrl_change_mtrl_be m\n"
        + "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n"
        + "  left join bs_mtrl_sku_hd h on m.org_code=h.org_code and m.mtrl_code=h.mtrl_code and m.sku_code=h.sku_code \n"
        + "  where m.org_code=:org_code \n"
        + "  and m.mtrl_change_code=:mtrl_change_code \n"
        + "  and b.mg_type=1 \n"
        + "  and m.uncmp_qty>0\n"
        + "  order by m.group_no,m.mtrl_code\n"
        + ")x\n"
        + "where x.rw <=50";

    // Named parameters are bound straight from params, so any extra keys in params are ignored by
    // the query.
    DataTable dataTable = masterDaoHelper.select(sql, params);
    result.setObject(CHANGE_MTRL_BE_TABLE, dataTable);

    // For each listed row, the loop collects the other unfinished materials of the same group and
    // suggests an LPN.
    for (DataRow dataRow : dataTable.getRows()) {

      StringBuilder stringBuilder = new StringBuilder("select \n");

      // The string aggregate differs by database: listagg for DM and Oracle, string_agg for
      // PostgreSQL. Both join codes with '、'.
      if (configHelper.getDatabaseType() == DatabaseType.DM || configHelper.getDatabaseType() == DatabaseType.ORACLE) {
        stringBuilder.append("listagg(m.mtrl_code,'、') mtrl_code_list \n");
      } else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
        stringBuilder.append("string_agg(m.mtrl_code,'、') mtrl_code_list \n");
      }

      stringBuilder.append("from mas_mtrl_change_mtrl_be m \n");
      stringBuilder.append("inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code \n");
      // group_no and mtrl_code are bound from the current row rather than from params, so each row
      // gets its own sibling list.
      stringBuilder.append("where m.org_code=:org_code and m.mtrl_change_code=:mtrl_change_code and m.group_no=:group_no\n");
      // The row's own material is left out. For example, if group 1 has unfinished A, B and C, row
      // A gets "B、C".
      stringBuilder.append("and m.uncmp_qty > 0 and m.mtrl_code != :mtrl_code and b.mg_type =1\n");

      DataRow codeListRow = masterDaoHelper.selectOne(stringBuilder.toString(), dataRow);
      // An aggregate without GROUP BY returns one row even when nothing matches, so codeListRow is
      // present and mtrl_code_list is then null.
      dataRow.setString("mtrl_code_list", codeListRow.getString("mtrl_code_list"));
      // store_code is copied from params so getRecommendInfo can limit stock to that warehouse.
      dataRow.setObject("store_code", params.getString("store_code"));

      // Sets recommend_info_bool and, on a hit, storeloc_code, lpn and lpn_qty on the row.
      this.getRecommendInfo(dataRow);
    }
    return result;
  }

  /**
   * 从 bs_lpn_stock 中推荐一个属性匹配、可用且未被盘点锁定的LPN及其储位
   *
   * @param row BE方物料行
   */
  private void getRecommendInfo(DataRow row) {

    // Builds a separate bind row so the '-' placeholders below do not overwrite the BE row's own
    // values.
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", row.getObject("org_code"));
    p.setObject("mtrl_code", row.getObject("mtrl_code"));
    p.setObject("store_code", row.getObject("store_code"));

    // A null attribute becomes "-", matching the SQL's CASE that turns null stock attributes into
    // N'-'. A BE row with no sku_code therefore only matches stock that also has no sku_code.
    if (row.existsAndIsNull("sku_code")) {
      p.setObject("sku_code", "-");
    } else {
      p.setObject("sku_code", row.getObject("sku_code"));
    }

    if (row.existsAndIsNull("lotno")) {
      p.setObject("lotno", "-");
    } else {
      p.setObject("lotno", row.getObject("lotno"));
    }

    if (row.existsAndIsNull("cast_no")) {
      p.setObject("cast_no", "-");
    } else {
      p.setObject("cast_no", row.getObject("cast_no"));
    }

    if (row.existsAndIsNull("heat_code")) {
      p.setObject("heat_code", "-");
    } else {
      p.setObject("heat_code", row.getObject("heat_code"));
    }

    if (row.existsAndIsNull("frgd_lotno")) {
      p.setObject("frgd_lotno", "-");
    } else {
      p.setObject("frgd_lotno", row.getObject("frgd_lotno"));
    }

    // The server time is bound as :date so that stock whose exp_date is at or before now is
    // excluded. Stock with no exp_date always passes.
    p.setObject("date", masterDaoHelper.getServerDateTime());

    // Candidates must have positive quantity, qlty_stat not 1, loc_stat 1, lpn_lock_type 0, and
    // is_rc and is_scrap both 'n'. heat_code, cast_no and frgd_lotno come from the left-joined
    // bs_lpn_stock_mas.
    String sql = "select s.org_code,s.lpn_id,s.storeloc_code,s.lpn,s.lpn_qty\n"
        + "from bs_lpn_stock s \n"
        + "left join bs_lpn_stock_mas st on s.lpn_id=st.lpn_id\n"
        + "where s.mtrl_code =:mtrl_code \n"
        + "and s.store_code=:store_code \n"
        + "and s.org_code=:org_code \n"
        + "and (s.exp_date is null or s.exp_date >:date)\n"
        + "and case when s.sku_code is null then N'-' else s.sku_code end = :sku_code\n"
        + "and case when s.lotno is null then N'-' else s.lotno end = :lotno\n"
        + "and case when st.cast_no is null then N'-' else st.cast_no end = :cast_no\n"
        + "and case when st.heat_code is null then N'-' else st.heat_code end = :heat_code\n"
        + "and case when st.frgd_lotno is null then N'-' else st.frgd_lotno end = :frgd_lotno\n"
        + "and s.lpn_qty >0 and s.qlty_stat<>1 and s.loc_stat=1\n"
        + "and s.lpn_lock_type=0 and s.is_rc='n'  and s.is_scrap='n'";

    DataTable dataTable = masterDaoHelper.select(sql, p);
    // The flag is set to "n" first, so every row carries it even when no candidate qualifies.
    row.setString("recommend_info_bool", "n");
    for (DataRow dataRow : dataTable.getRows()) {
      // The row's stock-take lock is looked up by the candidate's org_code and lpn_id.
      DataRow lockInfo = this.wmsTsHdCustomService
          .getLpnLockInfo(BsUtils.addColumnCodePrefixA(dataRow, "org_code", "lpn_id"));
      // Any value other than "n", including null, counts as locked, and the candidate is skipped.
      if (!"n".equals(lockInfo.getString("is_lock"))) {
        continue;
      }

      row.setString("recommend_info_bool", "y");
      row.setObject("storeloc_code", dataRow.getObject("storeloc_code"));
      row.setObject("lpn", dataRow.getObject("lpn"));
      row.setObject("lpn_qty", dataRow.getObject("lpn_qty"));
      // The first unlocked candidate in query order wins, and later ones are not examined.
      break;
    }
  }

  /**
   * 获取组对应的AF方物料信息，查不到时报错 smt.msg.1307
   *
   * @param changeMtrlRow DataRow 拆装单参数行
   *
   * @return DataRow CHANGE_MTRL_AF_ROW：AF方物料行
   */
  @Deprecated
  public DataRow getMasChangeBeMtrlList(DataRow changeMtrlRow) {
    // Despite the name, this looks up the AF side (mas_mtrl_change_mtrl_af) of one group.
    DataRow result = DataRowImpl.create();

    // All three keys are required. save reaches this with group_no already copied into params from
    // the matched BE row.
    checkHelper.checkParamsAndGetValue(changeMtrlRow, "org_code", 3L, String.class);
    checkHelper.checkParamsAndGetValue(changeMtrlRow, "mtrl_change_code", 3L,
        String.class);
    checkHelper.checkParamsAndGetValue(changeMtrlRow, "group_no", 3L,
        String.class);

    // The bs_mtrl columns mg_type, pack_qty and mtrl_ptype are fetched because save and
    // createLabelCode use them to choose how AF LPNs are generated.
    String sql = "select a.org_code,a.mtrl_change_code,a.group_no,a.change_qty,a.cmp_qty,a.uncmp_qty,a.lotno,a.sku_code,a.mtrl_code,a.heat_code,a.cast_no,a.frgd_lotno,b.mtrl_name,b.mtrl_desc,b.mg_type,b.pack_qty,b.mtrl_ptype \n"
        + "from mas_mtrl_change_mtrl_af a\n"
        + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
        + "where a.org_code=:org_code \n"
        + "and a.mtrl_change_code=:mtrl_change_code \n"
        + "and a.group_no = :group_no";

    DataRow afMtrlRow = masterDaoHelper.selectOne(sql, changeMtrlRow);
    // A group with no AF row fails here with smt.msg.1307. In save this happens before any data is
    // written.
    if (afMtrlRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("smt.msg.1307"));
    }

    result.setObject(CHANGE_MTRL_AF_ROW, afMtrlRow);

    return result;
  }

  /**
   * 校验扫描的LPN，并将 ds_lpn_stock、ds_mtrl_change、ds_mtrl_change_mtrl_be 写回参数
   *
   * @param params 输入参数：org_code、mtrl_change_code、lpn_qrcode、store_code、change_mtrl_be_table
   */
  @Deprecated
  public void checkLpn(DataRow params) {
    //参数校验与获取
    String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
    // Only org_code, mtrl_change_code and lpn_qrcode are checked here. store_code and
    // CHANGE_MTRL_BE_TABLE are read later without a check.
    String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code",
        3L, String.class);
    String lpnQrcode = checkHelper.checkDataRowAndGetValue(params, "lpn_qrcode", 3L,
        String.class);

    // 1. 解析二维码获取 lpn
    DataRow strategyDataRow = DataRowImpl.create();
    strategyDataRow.setString("org_code", orgCode);
    strategyDataRow.setString("lpn_qrcode", lpnQrcode);
    // The scanned QR content is resolved to an LPN string through the organisation's QR parsing.
    String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
    // 2. 不支持混合组盘标签
    params.setString("lpn", lpn);
    // Pack LPNs are rejected. The message shows the display name of lpn_type value 2.
    boolean packLpn = this.bsLpnCommonService.isPackLpn(lpn);
    if (packLpn) {
      String messages = this.messageHelper.getAsFormat("common.column.stat.not.opt", this.messageHelper.get("column.lpn"), lpn, this.messageHelper.get("column.lpn_type"), this.columnMapHelper.getColumnValueName("lpn_type", 2));
      throw new BusinessException(messages);
    }

    // 3. 校验LPN库存属性
    DataRow checkLpnParams = DataRowImpl.create();
    checkLpnParams.setString("org_code", orgCode);
    checkLpnParams.setString("lpn", lpn);
    // The check_type bit mask chooses which stock attributes BsLpnStockService verifies. The
    // returned row becomes ds_lpn_stock.
    checkLpnParams.setLong("check_type", 288304026625L);
    DataRow lpnInfo = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);

    // 4. 校验LPN是否被盘点锁定
    DataRow lockInfo = this.wmsTsHdCustomService
        .getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnInfo, "org_code", "lpn_id"));
    // Only an explicit "y" rejects here. The message gives the stock-take code and the formatted
    // lock date.
    if ("y".equals(lockInfo.getString("is_lock"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247", params.getString("lpn"),
          lockInfo.getString("ts_code"), formatHelper.formatDateTime(lockInfo.getDate("ts_lock_date"))));
    }

    // 5. 按机构参数 bsp132/bsp035 校验保税物料与保税仓
    int bsp132Value = this.bsOrgPrmService.getInt(orgCode, "bsp132", true);
    int bsp035Value = this.bsOrgPrmService.getInt(orgCode, "bsp035", true);
    // The bonded checks run only when org parameter bsp132 is 1 and bsp035 is 2. Otherwise both
    // are skipped.
    if (1 == bsp132Value && 2 == bsp035Value) {
      DataRow in = new DataRowImpl();
      in.setObject("org_code", orgCode);
      in.setObject("mtrl_code", lpnInfo.getObject("mtrl_code"));
      String sql = "select 1 from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code and is_bonded='y'";
      Boolean hasData = masterDaoHelper.hasData(sql, in);
      // Fails with mas.msg.1025 when the LPN's material is marked is_bonded='y' in wms_bs_mtrl.
      BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("mas.msg.1025", lpn, lpnInfo.getObject("mtrl_code")));
      DataRow storeParam = DataRowImpl.create();
      storeParam.setString("org_code", orgCode);
      storeParam.setString("store_code", params.getString("store_code"));
      // checkHelper loads the bs_store row for the store_code in params, with option flags 9.
      DataRow srcStoreDataRow = this.checkHelper.checkData("bs_store", storeParam,
          9L);
      // A bonded store is rejected as well, and the message names both the store and the material.
      if ("y".equals(srcStoreDataRow.getString("is_bonded"))) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", this.messageHelper.get("column.store_code"),
            params.getString("store_code"), this.messageHelper.get("column.mtrl_code"),
            lpnInfo.getObject("mtrl_code")));
      }
    }

    // 6.Begin.校验LPN属于当前组中未完成的BE方物料，且库存属性与BE方物料一致
    DataTable mtrlList = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
    // The first row of the BE table is taken as the current selection, so the table must not be
    // empty. Only its group_no is used below.
    DataRow changeMtrlRow = mtrlList.get(0);
    // The query finds an unfinished BE row of the same group whose material is in the scanned
    // LPN's stock, in the change order's store. Every attribute must match with nulls treated as
    // '-'. Here exp_date and is_scrap are not filtered, unlike the recommendation query.
    String sql = "select wm.global_id,wm.org_code,wm.mtrl_change_code,wm.group_no,wm.mtrl_code,wm.change_qty,\n"
        + "wm.dosage,wm.lotno,wm.sku_code,wm.heat_code,wm.cast_no,wm.frgd_lotno,wm.uncmp_qty,wm.cmp_qty,\n"
        + "wm.remark,wm.created_by,wm.created_date,wm.updated_by,wm.updated_date,\n"
        + "w.store_code,mtrl.mtrl_name,mtrl.mtrl_desc \n"
        + "from mas_mtrl_change_mtrl_be wm \n"
        + "join bs_mtrl mtrl on mtrl.org_code=wm.org_code and mtrl.mtrl_code=wm.mtrl_code \n"
        + "join mas_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code \n"
        + "where  w.mtrl_change_code=:mtrl_change_code  \n"
        + "and wm.uncmp_qty>0 \n"
        + "and wm.group_no=:group_no\n"
        + "And wm.org_code=:org_code\n"
        + "and exists (select 1 from bs_lpn_stock st left join bs_lpn_stock_mas s on s.lpn_id = st.lpn_id \n"
        + "  where st.store_code=w.store_code \n"
        + "  and st.mtrl_code =wm.mtrl_code and st.lpn=:lpn\n"
        + "and st.lpn_qty >0 and st.qlty_stat!=1\n"
        + "   and st.loc_stat=1 and st.lpn_lock_type=0 and st.is_rc='n'\n"
        + "and case when st.sku_code is null then N'-' else st.sku_code end =case when wm.sku_code is null then N'-' else wm.sku_code end\n"
        + "and case when st.lotno is null then N'-' else st.lotno end =case when wm.lotno is null then N'-' else wm.lotno end\n"
        + "and case when s.cast_no is null then N'-' else s.cast_no end =case when wm.cast_no is null then N'-' else wm.cast_no end\n"
        + "and case when s.heat_code is null then N'-' else s.heat_code end =case when wm.heat_code is null then N'-' else wm.heat_code end\n"
        + "and case when s.frgd_lotno is null then N'-' else s.frgd_lotno end =case when wm.frgd_lotno is null then N'-' else wm.frgd_lotno end)";

    DataRow p = DataRowImpl.create();
    p.setObject("mtrl_change_code", mtrlChangeCode);
    p.setObject("group_no", changeMtrlRow.getObject("group_no"));
    p.setObject("org_code", orgCode);
    p.setObject("lpn", lpn);
    DataRow dataRow = masterDaoHelper.selectOne(sql, p);
    // When no BE row of the group fits the LPN, mas.msg.1004 is raised with the LPN and group
    // number.
    BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("mas.msg.1004", lpn,
        changeMtrlRow.getObject("group_no")));
    //6.End

    //7.根据checkHelper方法获取拆装单信息
    DataRow checkP = new DataRowImpl();
    checkP.setString("org_code", orgCode);
    checkP.setString("mtrl_change_code", mtrlChangeCode);
    checkP.setString("store_code", params.getString("store_code"));
    // These are base option flags for checkData on mas_mtrl_change.
    long checkType = 7681L;
    if (params.existsAndNotEmpty("cust_code")) {
      checkP.setString("cust_code", params.getString("cust_code"));
      // Supplying cust_code adds bit 0x2000, for example 7681 | 0x2000 = 15873, so checkData also
      // receives the customer code.
      checkType = checkType | 0x2000L;
    }
    // The returned header row becomes ds_mtrl_change. save reads change_type, cust_code and the
    // status fields from it.
    DataRow mtrlChangeRow = this.checkHelper.checkData("mas_mtrl_change", checkP, checkType);
    //7.end

    // ds_lpn_stock
    params.setObject("ds_lpn_stock", lpnInfo);
    // ds_mtrl_change
    params.setObject("ds_mtrl_change", mtrlChangeRow);
    // ds_mtrl_change_mtrl_be
    params.setObject("ds_mtrl_change_mtrl_be", dataRow);
    //mtrl_code
    params.setObject("mtrl_code", dataRow.getString("mtrl_code"));

    //显示信息
    this.getShowInfo(params);
  }

  /**
   * 保存按LPN拆装：扣减BE方LPN库存，生成AF方LPN库存及相关事务
   *
   * @param params 由 checkLpn 准备的参数
   */
  @Deprecated@MasterTransactional
  public void save(DataRow params) {

    // The same required keys as checkLpn are checked again, and lpn must be the value checkLpn
    // stored.
    String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
    String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code",
        3L, String.class);
    String lpn = checkHelper.checkDataRowAndGetValue(params, "lpn", 3L,
        String.class);

    // ds_lpn_stock
    DataRow lpnInfo = params.getObject("ds_lpn_stock", DataRow.class);
    // ds_mtrl_change
    DataRow dsMtrlChange = params.getObject("ds_mtrl_change", DataRow.class);
    // cust_code from the order header flows into the new AF stock, bs_queue and both material
    // transactions.
    params.setObject("cust_code", dsMtrlChange.getObject("cust_code"));
    // ds_mtrl_change_mtrl_be
    DataRow dsMtrlChangeMtrlBe = params.getObject("ds_mtrl_change_mtrl_be", DataRow.class);
    // group_no from the matched BE row is the key used by getMasChangeBeMtrlList and every group
    // query below.
    params.setObject("group_no", dsMtrlChangeMtrlBe.getObject("group_no"));

    DataTable mtrlList = params.getObject(MasMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, DataTable.class);
    DataRow changeMtrlRow = mtrlList.get(0);

    // The AF row is fetched before any write, so a missing AF definition aborts the save without
    // changes.
    DataRow beAndAf = this.getMasChangeBeMtrlList(params);

    DataRow afRow = beAndAf
        .getObject(MasMtrlChangeByLpnService.CHANGE_MTRL_AF_ROW, DataRow.class);

    // The surplus is split off first so that only the unfinished amount is used up. For example,
    // an LPN of 120 against uncmp_qty 100 gives split_qty 20.
    boolean greater = NumberUtils.greater(lpnInfo.getNumeric("lpn_qty"),
        dsMtrlChangeMtrlBe.getNumeric("uncmp_qty"));

    // LPN数量超过未完成数量时，先拆出多余部分
    if (greater) {
      DataRow p = DataRowImpl.create();
      p.setObject("org_code", orgCode);
      p.setObject("print_type", "new");
      p.setObject("old_lpn_qrcode", lpn);
      p.setObject("split_qty",
          NumberUtils.subtract(lpnInfo.getNumeric("lpn_qty"), dsMtrlChangeMtrlBe.getNumeric("uncmp_qty")));
      // The splitting service moves split_qty onto a new LPN with print_type "new", leaving the
      // scanned LPN at the unfinished amount.
      this.wmsInStorePartByLpnService.checkBeforeSave(p);
      this.wmsInStorePartByLpnService.saveByLpn(p);
      // is_print tells getPrintTemp that a new label was produced.
      params.setObject("is_print", "y");
    }

    // The stock row is read again because the split changed lpn_qty. From here lpnInfo holds the
    // current quantity, for example 100 instead of 120.
    lpnInfo = checkHelper.checkData("bs_lpn_stock", lpnInfo, 1L);

    // The BE row is updated with the reloaded quantity before the branch below. The
    // unfinished-check query in the else branch therefore already sees this change.
    this.updateMasMtrlChangeMtrlBe(dsMtrlChangeMtrlBe, lpnInfo);

    // change_type 1 settles each scanned LPN at once. Any other type waits until the whole group
    // is scanned.
    if (1 == dsMtrlChange.getInt("change_type")) {
      // The stock row is zeroed and unlocked in the database. lpnInfo keeps the old quantity in
      // memory, which the transaction rows below record.
      this.updateBsLpnStock(lpnInfo, params);
      dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
      // The link is marked effective (1), and mtrl_change_type 1 marks it as the BE side.
      this.insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);
      this.insertBsMtrlTranBe(lpnInfo, params);

      // A storage location transaction is written only when the LPN had a location.
      if (lpnInfo.existsAndNotEmpty("storeloc_code")) {
        this.insertBsStorelocTran(params, lpnInfo);
      }

      // An AF material with mg_type 1 and pack_qty above 0 is split into packs. Otherwise one AF
      // row is created. Type 1 sizes the AF stock as lpn_qty divided by dosage.
      if (1 == afRow.getInt("mg_type")
          && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
        this.insertBsLpnStockByTow(1, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
      } else {
        this.insertBsLpnStockByOne(1, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
      }
    } else {
      // The query binds org_code, mtrl_change_code and group_no from params to see whether any BE
      // row of the group is still unfinished.
      String sql = "select 1 from mas_mtrl_change_mtrl_be \n"
          + "where uncmp_qty>0 and group_no=:group_no and mtrl_change_code = :mtrl_change_code and org_code =:org_code";
      Boolean hasData = masterDaoHelper.hasData(sql, params);

      if (hasData) {
        // 组内仍有未完成的BE方物料：锁定LPN，暂不扣减库存
        DataRow updateLpnStock = DataRowImpl.create();
        // Lock type 7, tied to this change code, keeps the LPN out of recommendations and scans,
        // because both require lpn_lock_type 0.
        updateLpnStock.setObject("lpn_lock_type", 7);
        updateLpnStock.setObject("ref_lock_code",
            params.getObject("mtrl_change_code"));
        //oldDataSet
        updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
        updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
        updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
        this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
        //insert bs_log
        this.insertBsLog(updateLpnStock, lpnInfo, params);

        //insert mas_mtrl_change_lpn
        dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
        // Status 0 means not yet effective. The stock stays in place until the last BE row of the
        // group finishes.
        this.insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 0);
      } else {

        // 组内BE方物料已全部完成：关联当前LPN后，扣减组内所有关联LPN并生成AF方LPN
        dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
        // The final LPN is linked as effective first, so the query below returns it together with
        // the earlier locked ones.
        this.insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);
        // All BE-side links of the group are read with the stock's current values. For locked LPNs
        // these values still hold their full quantity.
        sql = "select b.lpn_lock_type,b.ref_lock_code,b.lpn_qty,b.loc_stat,b.storeloc_code,\n"
            + "b.ext_lpn,b.lpn_id,a.org_code,b.mtrl_code,b.lpn,b.store_code,b.lotno,b.sku_code,\n"
            + "a.mtrl_change_code,a.lpn_change_stat from mas_mtrl_change_lpn a\n"
            + "left join bs_lpn_stock b on a.lpn_id = b.lpn_id \n"
            + "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no and a.mtrl_change_type = 1";

        DataTable dataTable = masterDaoHelper.select(sql, params);

        // 扣减关联LPN库存，未生效的关联记录置为已生效
        dataTable.forEach(lpnRow -> {
          this.updateBsLpnStock(lpnRow, params);
          if (lpnRow.existsAndNotEmpty("storeloc_code")) {
            this.insertBsStorelocTran(params, lpnRow);
          }
          if (0 == lpnRow.getInt("lpn_change_stat")) {
            this.updateMasMtrlChangeLpn(lpnRow);
          }
          this.insertBsMtrlTranBe(lpnRow, params);
        });

        // Type 2 makes the AF stock equal the AF row's whole change_qty instead of a quantity
        // derived from the LPN.
        if (1 == afRow.getInt("mg_type")
            && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
          this.insertBsLpnStockByTow(2, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
        } else {
          this.insertBsLpnStockByOne(2, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
        }
      }
    }

    // 更新拆装单状态
    this.updateMasMtrlChange(dsMtrlChange);

    //返回本次拆装数量
    params.setObject("history_change_qty", lpnInfo.getObject("lpn_qty"));
  }

  /**
   * 获取打印标签模板：优先取本地参数中的 label_temp_code，否则取机构参数 bsp014
   *
   * @param params 参数说明
   */
  @Deprecated
  public void getPrintTemp(DataRow params) {
    // Runs only when save split an LPN and set is_print. Otherwise params is left unchanged.
    if (params.notExistsOrIsEmpty("is_print")) {
      return;
    }

    String orgCode = params.getString("org_code");
    String menuCode = this.requestHelper.getMenuCode();

    String alabelTempCode = null;

    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("user_code", requestHelper.getUser().getUserCode());
    // The per-user local parameter key is the menu code and the org code joined by "-".
    dataRow.setString("local_prm_code", menuCode + "-" + orgCode);
    // Flags 0 allow a missing row, and the null check below covers that case.
    DataRow printBsLocalPrmRow = this.checkHelper.checkData("bs_local_prm", dataRow, 0L);

    if (printBsLocalPrmRow != null
        && printBsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
      String localPrmValue = printBsLocalPrmRow.getString("local_prm_value");
      // local_prm_value is parsed as a JSON object, and only its label_temp_code entry is used.
      @SuppressWarnings("unchecked") HashMap<String, String> map = CoreUtils.jsonToObject(localPrmValue, HashMap.class);
      if (map.containsKey("label_temp_code")) {
        alabelTempCode = map.get("label_temp_code");
      }
    }
    // With no template in the local parameter, the org parameter bsp014 is used, and the false
    // flag is passed for it.
    if (StringUtils.isEmpty(alabelTempCode)) {
      alabelTempCode = this.bsOrgPrmService.getString(orgCode,
          "bsp014",
          false);
    }

    // May be null when neither source has a value.
    params.setString("print_temp_code", alabelTempCode);
  }

  /**
   * 扫描的LPN物料与当前选中的BE方物料不同时，切换选中行为该物料
   *
   * @param params 参数说明
   */
  @Deprecated
  public void getShowInfo(DataRow params) {

    // Row 0 of this table is treated as the currently selected BE material.
    DataTable mnMdDtTable = params.getObject(MasMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, DataTable.class);
    DataRow selMnDtRow = mnMdDtTable.get(0);
    // Nothing changes when the scanned material is already selected. mtrl_code here is the value
    // checkLpn copied from the matched BE row.
    if (selMnDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
      return;
    }
    // The list is queried again through getPdaMtrlBeList with the same params, so it keeps the
    // 50-row limit and gets fresh recommendations.
    DataRow changeMtrlBeList = this.getPdaMtrlBeList(params);
    DataTable dataTable = changeMtrlBeList.getObject(MasMtrlChangeByLpnService.CHANGE_MTRL_BE_TABLE, DataTable.class);
    if (dataTable.isEmpty()) {
      // An empty list means no unfinished BE materials are left to work on.
      throw new BusinessException(messageHelper.get("common.not.data.operator"));
    }

    // rownum is the matched row's position in the fresh list. For example, with A, B, C and a scan
    // of C it becomes "2".
    int rownum = 0;
    for (DataRowImpl row : dataTable.getRows()) {
      if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
        // The first row is removed and the match is appended. When the table held one row, the
        // match becomes the new row 0.
        mnMdDtTable.remove(0);
        row.setString("rownum", String.valueOf(rownum));
        mnMdDtTable.add(row);
        break;
      }
      rownum++;
    }
  }

  /**
   * 将拆装LPN关联记录置为已生效
   *
   * @param row 拆装LPN关联记录
   */
  private void updateMasMtrlChangeLpn(DataRowImpl row) {
    DataRow p = DataRowImpl.create();
    // Marks a pending link effective. The old_ keys org_code, mtrl_change_code and lpn_id name the
    // record.
    p.setObject("lpn_change_stat", 1);
    p.setObject("old_lpn_change_stat", row.getObject("lpn_change_stat"));
    p.setObject("old_org_code", row.getObject("org_code"));
    p.setObject("old_mtrl_change_code", row.getObject("mtrl_change_code"));
    p.setObject("old_lpn_id", row.getObject("lpn_id"));
    this.masterDaoHelper.updateTable("mas_mtrl_change_lpn", p);
  }

  /**
   * 写日志的方法
   *
   * @param updateBsLpnStock 变更的LPN库存数据
   * @param logP 变更前的LPN库存数据
   * @param params 参数说明
   */
  private void insertBsLog(DataRow updateBsLpnStock, DataRow logP, DataRow params) {
    BsLogDto bsLogDto = new BsLogDto();
    // Every log entry uses event EVT_MAS0001 and is tied to the change code through ref_trx_code.
    bsLogDto.getBody().setObject("org_code", logP.getObject("org_code"));
    bsLogDto.getBody().setObject("evt_code", "EVT_MAS0001");
    bsLogDto.getBody().setObject("mtrl_code", logP.getObject("mtrl_code"));
    bsLogDto.getBody().setObject("lpn_id", logP.getObject("lpn_id"));
    bsLogDto.getBody().setObject("lpn", logP.getObject("lpn"));

    // Quantity fields are logged only when the update sets lpn_qty, so lock-only updates log none.
    if (updateBsLpnStock.existsAndNotEmpty("lpn_qty")) {
      BigDecimal lpnQty = updateBsLpnStock.getNumeric("lpn_qty");
      BigDecimal oldQty = logP.getNumeric("lpn_qty");
      bsLogDto.getBody().setObject("lpn_qty", lpnQty);
      // 数量未变化（新增LPN）时，lpn_qty_bf=0
      bsLogDto.getBody().setObject("lpn_qty_bf",
          NumberUtils.equal(lpnQty, oldQty) ? BigDecimal.ZERO : oldQty);
    }

    bsLogDto.getBody().setObject("ref_trx_code", params.getObject("mtrl_change_code"));
    // The changed row is passed through BsUtils.exludeEmptyAttr and added under the bs_lpn_stock
    // key.
    bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(updateBsLpnStock));

    this.bsService.insertBsLog(bsLogDto);
  }

  /**
   * 写储位事务的方法
   *
   * @param params  参数说明
   * @param lpnInfo LPN库存数据
   */
  private void insertBsStorelocTran(DataRow params, DataRow lpnInfo) {
    DataRow p = DataRowImpl.create();
    // Each location transaction gets the next value of the loctran_inc sequence.
    p.setLong("loctran_inc", this.masterDaoHelper.getSequenceValue("loctran_inc"));
    p.setObject("org_code", params.getObject("org_code"));
    p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    // opt_src_type 501 is shared by every transaction row this service writes. io_type 2 matches
    // the BE outbound rows.
    p.setObject("opt_src_type", 501);
    p.setObject("trx_qty", lpnInfo.getObject("lpn_qty"));
    p.setObject("io_type", 2);
    p.setObject("lpn_id", lpnInfo.getObject("lpn_id"));
    p.setObject("lpn", lpnInfo.getObject("lpn"));
    p.setObject("mtrl_code", lpnInfo.getObject("mtrl_code"));
    // store_code comes from params, not from the LPN row, so the store scanned in is recorded.
    p.setObject("store_code", params.getObject("store_code"));
    p.setObject("storeloc_code",
        lpnInfo.getObject("storeloc_code"));
    p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
    // group_no is kept as ref_trx_seq, so rows of one group can be traced together.
    p.setObject("ref_trx_seq", params.getObject("group_no"));
    this.masterDaoHelper.insertTable("bs_storeloc_tran", p);
  }

  /**
   * AF方物料按LPN管理且装箱数大于0时，按装箱数拆分生成多个LPN
   *
   * @param changeType 1=按当前LPN数量生成，2=按AF方变更数量生成
   * @param params 接口产生的附加的参数
   * @param afRow AF方物料数据
   * @param lpnInfo 被拆装的LPN库存数据
   * @param dsMtrlChangeMtrlBe BE方物料数据
   */
  private void insertBsLpnStockByTow(int changeType, DataRow params, DataRow afRow, DataRow lpnInfo, DataRow dsMtrlChangeMtrlBe) {
    // 1=LPN数量/用量，2=AF方变更数量
    BigDecimal qty;
    // Type 1 turns the LPN quantity into AF quantity by dosage, rounded to 6 places half-up. For
    // example, 100 / 4 = 25.
    if (1 == changeType) {
      qty = NumberUtils.divide(lpnInfo.getNumeric("lpn_qty"),
          dsMtrlChangeMtrlBe.getNumeric("dosage")).setScale(6, RoundingMode.HALF_UP);
    } else {
      qty = afRow.getNumeric("change_qty");
    }

    // 装箱数
    BigDecimal packQty = afRow.getNumeric("pack_qty");
    // 获取装箱数的商和余数
    BigDecimal[] result = qty.divideAndRemainder(packQty);
    // 整箱lpn的个数
    int total = result[0].intValue();
    // 余数就为最后的那个新lpn的数量
    BigDecimal lastQty = result[1].setScale(6, RoundingMode.HALF_UP);

    //2.准备 AF 方物料的库存数据
    DataRow insertBsLpnStock = DataRowImpl.create();
    // A single row object is reused for every new LPN. The loop overwrites lpn, lpn_id, lpn_qty
    // and init_lqty before each insert.
    insertBsLpnStock.setObject("org_code", afRow.getObject("org_code"));
    // The caller only comes here when mg_type is 1, so lpn_type is 1 in this path.
    int lpnType = 1 == afRow.getInt("mg_type") ? 1 : 0;
    insertBsLpnStock.setObject("lpn_type", lpnType);
    insertBsLpnStock.setObject("qlty_stat",
        2);
    insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
    insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
    insertBsLpnStock.setObject("fifo_date", this.masterDaoHelper.getServerDateTime());
    insertBsLpnStock
        .setObject("lpn_lock_type", 0);
    insertBsLpnStock.setObject("loc_stat", 1);
    // AF方物料信息
    insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
    insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
    insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));
    // Sets mf_date, replaces the fifo_date set above with mf_date, and may set exp_date.
    setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);
    insertBsLpnStock.setObject("is_scrap", "n");
    insertBsLpnStock.setObject("is_return", "n");
    insertBsLpnStock.setObject("is_useup", "n");
    insertBsLpnStock.setObject("msd_stat", 0);
    insertBsLpnStock.setObject("sp_stat", 0);
    insertBsLpnStock.setObject("is_rc", "n");

    // 3.批量生成整箱lpn
    for (int i = 0; i < total; i++) {
      // 生成标签码lpn
      String lpnCode = this.createLabelCode(afRow);
      insertBsLpnStock.setObject("lpn", lpnCode);
      // A fresh UUID per insert keeps lpn_id unique even though the row is reused.
      insertBsLpnStock.setObject("lpn_id", this.uuidHelper.next());
      insertBsLpnStock.setObject("lpn_qty", packQty);
      insertBsLpnStock.setObject("init_lqty", packQty);
      this.masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
      this.insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
      this.insertBsLpnStockMas(insertBsLpnStock, afRow);
      // mtrl_change_type 2 on afRow marks the new links as AF side.
      afRow.setObject("mtrl_change_type", 2);
      this.insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
      // A new row per LPN is filled by insertBsQueue and then read by insertBsMtrlTranAf, so the
      // queue entry and the transaction share one trx_code.
      DataRow p = DataRowImpl.create();
      this.insertBsQueue(params, insertBsLpnStock, p);
      this.insertBsMtrlTranAf(p);
    }
    // 4.余数生成最后一个lpn
    if (NumberUtils.greater(lastQty, BigDecimal.ZERO)) {
      String lpnCode = this.createLabelCode(afRow);
      insertBsLpnStock.setObject("lpn_id", this.uuidHelper.next());
      insertBsLpnStock.setObject("lpn", lpnCode);
      insertBsLpnStock.setObject("lpn_qty", lastQty);
      insertBsLpnStock.setObject("init_lqty", lastQty);
      this.masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
      this.insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
      this.insertBsLpnStockMas(insertBsLpnStock, afRow);
      afRow.setObject("mtrl_change_type", 2);
      this.insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
      DataRow p = DataRowImpl.create();
      this.insertBsQueue(params, insertBsLpnStock, p);
      this.insertBsMtrlTranAf(p);
    }

    // 5.更新拆装单AF物料，按本次生成的总数量计算
    insertBsLpnStock.setObject("lpn_qty", qty);
    this.updateMasMtrlChangeMtrlAf(changeType, afRow, insertBsLpnStock);
  }

  /**
   * 插入AF方的物料事务（入库）
   *
   * @param insertBsQueue 已插入的 bs_queue 数据
   */
  private void insertBsMtrlTranAf(DataRow insertBsQueue) {
    //bs_mtrl_tran
    DataRow p = DataRowImpl.create();
    // Every field except tran_inc, trx_type, trx_date, trx_by and the flags comes from the queue
    // row, keeping the two records consistent.
    p.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
    p.setObject("org_code", insertBsQueue.getObject("org_code"));
    p.setObject("trx_code", insertBsQueue.getObject("trx_code"));
    p.setObject("trx_seq", insertBsQueue.getObject("trx_seq"));
    p.setObject("trx_type", "MAS0001");
    p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    p.setObject("opt_src_type", 501);
    p.setObject("lpn_id", insertBsQueue.getObject("lpn_id"));
    p.setObject("lpn", insertBsQueue.getObject("lpn"));
    p.setObject("mtrl_code", insertBsQueue.getObject("mtrl_code"));
    p.setObject("store_code", insertBsQueue.getObject("store_code"));
    p.setObject("erp_lotno", insertBsQueue.getObject("erp_lotno"));
    p.setObject("sku_code", insertBsQueue.getObject("sku_code"));
    p.setObject("cust_code", insertBsQueue.getObject("cust_code"));
    p.setObject("ref_trx_code", insertBsQueue.getObject("ref_trx_code"));
    p.setObject("ref_trx_seq", insertBsQueue.getObject("ref_trx_seq"));
    // The transaction quantity is the queue row's quantity, which is the new LPN's lpn_qty.
    p.setObject("trx_qty", insertBsQueue.getObject("quantity"));
    // io_type 1 marks AF rows as inbound, in contrast to 2 on the BE rows.
    p.setObject("io_type", 1);
    p.setObject("is_vmtran", "n");
    this.masterDaoHelper.insertTable("bs_mtrl_tran", p);
  }

  /**
   * 生成单个AF方LPN
   *
   * @param changeType 1=按当前LPN数量生成，2=按AF方变更数量生成
   * @param params 接口产生的附加的参数
   * @param afRow AF方物料数据
   * @param lpnInfo 要被拆装的lpn对应的数据
   * @param dsMtrlChangeMtrlBe BE方物料数据
   */
  private void insertBsLpnStockByOne(int changeType, DataRow params, DataRow afRow, DataRow lpnInfo, DataRow dsMtrlChangeMtrlBe) {
    //1.程序自动生成 AF 方物料的标签
    DataRow insertBsLpnStock = DataRowImpl.create();
    // createLabelCode returns null unless the AF material has mg_type 1, so non-LPN AF stock is
    // inserted without an lpn code.
    String lpnCode = this.createLabelCode(afRow);
    insertBsLpnStock.setObject("lpn", lpnCode);

    //2.准备 AF 方物料的库存数据
    insertBsLpnStock.setObject("org_code", params.getObject("org_code"));
    // Unlike the pack path, org_code comes from params here. save fills params and afRow from the
    // same organisation.
    insertBsLpnStock.setObject("lpn_id", this.uuidHelper.next());
    int lpnType =
        1 == afRow.getInt("mg_type") ? 1 : 0;
    insertBsLpnStock.setObject("lpn_type", lpnType);
    insertBsLpnStock.setObject("qlty_stat",
        2);
    insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
    insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
    insertBsLpnStock.setObject("fifo_date", this.masterDaoHelper.getServerDateTime());
    insertBsLpnStock
        .setObject("lpn_lock_type", 0);
    // 1=LPN数量/用量，2=AF方变更数量
    BigDecimal qty;
    // Type 1 sizes the AF LPN as lpn_qty divided by dosage through NumberUtils.divide, for example
    // 100 / 4 = 25. Type 2 uses the AF row's whole change_qty.
    if (1 == changeType) {
      qty = NumberUtils.divide(lpnInfo.getNumeric("lpn_qty"),
          dsMtrlChangeMtrlBe.getNumeric("dosage"));
    } else {
      qty = afRow.getNumeric("change_qty");
    }

    insertBsLpnStock.setObject("lpn_qty", qty);
    insertBsLpnStock.setObject("init_lqty", qty);
    insertBsLpnStock.setObject("loc_stat", 1);
    // AF方物料信息
    insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
    insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
    insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));
    // Must run after mtrl_code is set, though the shelf-life query reads afRow directly.
    setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);
    insertBsLpnStock.setObject("is_scrap", "n");
    insertBsLpnStock.setObject("is_return", "n");
    insertBsLpnStock.setObject("is_useup", "n");
    insertBsLpnStock.setObject("msd_stat", 0);
    insertBsLpnStock.setObject("sp_stat", 0);
    insertBsLpnStock.setObject("is_rc", "n");
    this.masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
    this.insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
    this.insertBsLpnStockMas(insertBsLpnStock, afRow);
    afRow.setObject("mtrl_change_type", 2);
    this.insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);

    // The AF totals are updated with this LPN's quantity before the queue and inbound transaction
    // are written.
    this.updateMasMtrlChangeMtrlAf(changeType, afRow, insertBsLpnStock);

    DataRow p = DataRowImpl.create();
    this.insertBsQueue(params, insertBsLpnStock, p);
    this.insertBsMtrlTranAf(p);
  }

  /**
   * 给拆装物料设置生产日期以及有效期的方法
   *
   * @param changeType 1=取当前LPN的生产日期，2=取组内关联LPN的最大生产日期
   * @param lpnInfo 被拆装的LPN库存数据
   * @param insertBsLpnStock 需要插入的lpn数据
   * @param params 接口产生的附加的参数
   * @param afRow AF方物料数据
   */
  private void setMfDateAndExpDate(int changeType, DataRow lpnInfo, DataRow insertBsLpnStock, DataRow params, DataRow afRow) {
    //生产日期，取不到时用服务器时间
    if (1 == changeType) {
      // Type 1 takes the scanned LPN's production date. When it is empty, server time is used.
      insertBsLpnStock.setObject("mf_date",
          lpnInfo.existsAndNotEmpty("mf_date")
              ? lpnInfo.getObject("mf_date")
              : this.masterDaoHelper.getServerDateTime());
    } else {
      // Type 2 takes the latest production date among all LPNs linked to the group, on both sides.
      // It binds org_code, mtrl_change_code and group_no from params.
      String sql = "select max(b.mf_date) mf_date from mas_mtrl_change_lpn a\n"
          + "left join bs_lpn_stock b on a.lpn_id = b.lpn_id\n"
          + "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no";

      // MAX without GROUP BY always returns one row, so dataRow is present and mf_date is null
      // when nothing matched.
      DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
      insertBsLpnStock.setObject("mf_date",
          dataRow.existsAndNotEmpty("mf_date")
              ? dataRow.getObject("mf_date")
              : this.masterDaoHelper.getServerDateTime());
    }
    //先进先出日期取生产日期
    insertBsLpnStock
        .setObject("fifo_date", insertBsLpnStock.getObject("mf_date"));
    // Shelf life comes from the AF material's bs_sl entry. MAX again always yields one row.
    String sql = "select max(b.shelf_life) shelf_life from bs_mtrl a\n"
        + "inner join bs_sl b on a.org_code = b.org_code and a.sl_code = b.sl_code\n"
        + "where a.org_code =:org_code and a.mtrl_code =:mtrl_code";

    DataRow dataRow = this.masterDaoHelper.selectOne(sql, afRow);
    // 失效日期
    if (dataRow.existsAndNotEmpty("shelf_life")) {
      int shelfLife = dataRow.getInt("shelf_life");
      // A shelf life of 0 or less, or none at all, leaves exp_date unset. A value of 30 sets
      // exp_date to fifo_date plus 30 days.
      if (shelfLife > 0) {
        Date expDate = DateTimeUtils
            .addDays(insertBsLpnStock.getDate("fifo_date"), shelfLife);
        insertBsLpnStock.setObject("exp_date", expDate);
      }
    }
  }

  /**
   * 插入拆装BE方的物料事务（出库）
   *
   * @param dataRow 拆装BE方LPN数据
   * @param params 接口产生的附加的参数
   */
  private void insertBsMtrlTranBe(DataRow dataRow, DataRow params) {
    //bs_mtrl_tran
    DataRow codeParams = DataRowImpl.create();
    codeParams.setString("org_code", dataRow.getString("org_code"));
    codeParams.setString("dn_rule_code", "BS_TRX_CODE");
    // Each outbound row gets a new code from rule BS_TRX_CODE, and trx_seq is always 1.
    String trxCode = this.bsService.createCode(codeParams);

    DataRow p = DataRowImpl.create();
    p.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
    p.setObject("org_code", dataRow.getObject("org_code"));
    p.setObject("trx_code", trxCode);
    p.setObject("trx_seq", 1);
    p.setObject("trx_type", "MAS0001");
    p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    p.setObject("opt_src_type", 501);
    p.setObject("lpn_id", dataRow.getObject("lpn_id"));
    p.setObject("lpn", dataRow.getObject("lpn"));
    p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
    p.setObject("store_code", dataRow.getObject("store_code"));
    p.setObject("erp_lotno", dataRow.getObject("lotno"));
    p.setObject("sku_code", dataRow.getObject("sku_code"));
    p.setObject("cust_code", params.getObject("cust_code"));
    p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
    // The row passed in is the pre-update snapshot, so trx_qty is the quantity used up, not the
    // zero written to stock.
    p.setObject("trx_qty", dataRow.getObject("lpn_qty"));
    // io_type 2 marks BE consumption as outbound.
    p.setObject("io_type", 2);
    p.setObject("ref_trx_seq", params.getObject("group_no"));
    p.setObject("is_vmtran", "n");
    this.masterDaoHelper.insertTable("bs_mtrl_tran", p);
  }

  /**
   * 插入LPN的库存子表 bs_lpn_stock_mas
   *
   * @param insertBsLpnStock 插入的lpn库存数据
   * @param afRow AF拆装物料数据
   */
  private void insertBsLpnStockMas(DataRow insertBsLpnStock, DataRow afRow) {
    DataRow insertLpnStockMas = DataRowImpl.create();
    insertLpnStockMas.setObject("org_code", insertBsLpnStock.getObject("org_code"));
    insertLpnStockMas.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
    // The AF row's heat_code, cast_no and frgd_lotno are stored here. These are the attributes
    // that recommendation and scan matching read from bs_lpn_stock_mas.
    insertLpnStockMas.setObject("heat_code", afRow.getObject("heat_code"));
    insertLpnStockMas.setObject("cast_no", afRow.getObject("cast_no"));
    insertLpnStockMas.setObject("frgd_lotno", afRow.getObject("frgd_lotno"));
    this.masterDaoHelper.insertTable("bs_lpn_stock_mas", insertLpnStockMas);
  }

  /**
   * 插入bs_queue
   *
   * @param params 接口产生的附加的参数
   * @param insertBsLpnStock 插入的lpn库存数据
   * @param p 待填充并插入的队列数据
   */
  private void insertBsQueue(DataRow params, DataRow insertBsLpnStock, DataRow p) {
    //bs_queue
    p.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
    p.setObject("org_code", params.getObject("org_code"));
    DataRow codeParams = DataRowImpl.create();
    codeParams.setString("org_code", params.getString("org_code"));
    codeParams.setString("dn_rule_code", "BS_TRX_CODE");
    // A new BS_TRX_CODE per queue entry. insertBsMtrlTranAf reuses it instead of making its own.
    p.setObject("trx_code", this.bsService.createCode(codeParams));
    p.setObject("trx_seq", 1);
    p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    p.setObject("trx_type", "MAS0001");
    p.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
    p.setObject("lpn", insertBsLpnStock.getObject("lpn"));
    p.setObject("mtrl_code", insertBsLpnStock.getObject("mtrl_code"));
    p.setObject("store_code", params.getObject("store_code"));
    p.setObject("quantity", insertBsLpnStock.getObject("lpn_qty"));
    p.setObject("erp_lotno", insertBsLpnStock.getObject("lotno"));
    p.setObject("sku_code", insertBsLpnStock.getObject("sku_code"));
    p.setObject("cust_code", params.getObject("cust_code"));
    p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
    p.setObject("ref_trx_seq", params.getObject("group_no"));
    p.setObject("opt_src_type", 501);
    // The queue entry starts unposted: trx_post 'n', post_num 0, merge_qty 0 and is_del 'n'.
    p.setObject("o_inf_type", 1);
    p.setObject("merge_qty", BigDecimal.ZERO);
    p.setObject("trx_post", "n");
    p.setObject("post_num", BigDecimal.ZERO);
    p.setObject("is_del", "n");
    this.masterDaoHelper.insertTable("bs_queue", p);
  }

  /**
   * 更新拆装单的信息
   *
   * @param dsMtrlChange DataRow 拆装单的数据
   */
  private void updateMasMtrlChange(DataRow dsMtrlChange) {
    //先判断拆装单中BE的物料是否完成
    String sql = "select a.org_code ,a.mtrl_change_code ,a.mtrl_change_stat from mas_mtrl_change a\n"
        + "where exists(select 1 from mas_mtrl_change_mtrl_be where org_code =a.org_code and mtrl_change_code = a.mtrl_change_code and uncmp_qty >0)\n"
        + "and a.org_code =:org_code and a.mtrl_change_code = :mtrl_change_code";
    DataRow dataRow = this.masterDaoHelper.selectOne(sql, dsMtrlChange);
    DataRow updateMasMtrlChange = DataRowImpl.create();
    // No unfinished BE rows means the order is closed: status 3, audit status 3, and the closing
    // user and time are recorded.
    if (dataRow == null) {
      updateMasMtrlChange.setObject("mas_audit_stat", 3);
      updateMasMtrlChange.setObject("close_by", this.requestHelper.getUser().getUserCode());
      updateMasMtrlChange.setObject("close_date", this.masterDaoHelper.getServerDateTime());
      updateMasMtrlChange.setObject("mtrl_change_stat", 3);

    } else {
      // Otherwise the order is set to in progress (2), and the close fields keep their old values
      // through the old_ pairs.
      updateMasMtrlChange.setObject("mtrl_change_stat", 2);
    }

    //old
    updateMasMtrlChange
        .setObject("old_mtrl_change_stat", dsMtrlChange.getObject("mtrl_change_stat"));
    updateMasMtrlChange.setObject("old_org_code", dsMtrlChange.getObject("org_code"));
    updateMasMtrlChange
        .setObject("old_mtrl_change_code", dsMtrlChange.getObject("mtrl_change_code"));
    updateMasMtrlChange
        .setObject("old_mas_audit_stat", dsMtrlChange.getObject("mas_audit_stat"));
    updateMasMtrlChange
        .setObject("old_close_by", dsMtrlChange.getObject("close_by"));
    updateMasMtrlChange
        .setObject("old_close_date", dsMtrlChange.getObject("close_date"));
    this.masterDaoHelper.updateTable("mas_mtrl_change", updateMasMtrlChange);

    // The IMS log is written only when the status changes, for example 1 to 2 on the first save,
    // but not on later saves that stay at 2.
    if (updateMasMtrlChange.getInt("mtrl_change_stat") != dsMtrlChange
        .getInt("mtrl_change_stat")) {
      DataRow logParams = new DataRowImpl();
      logParams.setString("log_type", "m");
      logParams.setObject("log_data", updateMasMtrlChange);
      logParams.setString("doc_code", CoreUtils.getColumnValue(dsMtrlChange, "mtrl_change_code"));
      this.masterDaoHelper.insertImsLog(logParams);
    }
  }

  /**
   * 新增拆装关联表
   *
   * @param changeMtrlRow 对应的拆装信息
   * @param bsLpnStock 对应的lpn库存信息
   * @param changeStat 0=未生效；1=已生效
   */
  private void insertMasMtrlChangeLpn(DataRow changeMtrlRow, DataRow bsLpnStock, int changeStat) {
    // mtrl_change_type is read from the change row, so callers set it beforehand: 1 for BE rows, 2
    // for AF rows.
    DataRow insertChangeLpn = DataRowImpl.create();
    insertChangeLpn.setObject("org_code", changeMtrlRow.getObject("org_code"));
    insertChangeLpn.setObject("mtrl_change_code", changeMtrlRow.getObject("mtrl_change_code"));
    insertChangeLpn.setObject("group_no", changeMtrlRow.getObject("group_no"));
    insertChangeLpn.setObject("mtrl_change_type", changeMtrlRow.getObject("mtrl_change_type"));
    insertChangeLpn.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
    insertChangeLpn.setObject("lpn", bsLpnStock.getObject("lpn"));
    insertChangeLpn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
    // qty records the stock row's lpn_qty at link time. For BE rows this is the quantity before
    // zeroing.
    insertChangeLpn.setObject("qty", bsLpnStock.getObject("lpn_qty"));
    insertChangeLpn.setObject("lpn_change_stat", changeStat);
    this.masterDaoHelper.insertTable("mas_mtrl_change_lpn", insertChangeLpn);
  }

  /**
   * 更新拆装 AF 拆装明细表(mas_mtrl_change_mtrl_af)
   *
   * @param changeType 2=全部完成，否则按本次LPN数量累加
   * @param changeMtrlRowAf AF方物料数据
   * @param insertBsLpnStock 本次生成的lpn库存数据
   */
  private void updateMasMtrlChangeMtrlAf(int changeType, DataRow changeMtrlRowAf, DataRow insertBsLpnStock) {
    DataRow updateAf = DataRowImpl.create();
    // Type 2 marks the AF row fully complete no matter what quantity was generated.
    if (2 == changeType) {
      updateAf.setObject("cmp_qty", changeMtrlRowAf.getObject("change_qty"));
      updateAf.setObject("uncmp_qty", BigDecimal.ZERO);
    } else {
      // Otherwise the totals accumulate. With change_qty 50, cmp_qty 20 and uncmp_qty 30, a new
      // quantity of 25 gives cmp_qty 45 and uncmp_qty 5.
      updateAf.setObject("cmp_qty",
          NumberUtils.add(changeMtrlRowAf.getNumeric("cmp_qty"), insertBsLpnStock.getNumeric("lpn_qty")));
      BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowAf.getNumeric("uncmp_qty"),
          insertBsLpnStock.getNumeric("lpn_qty"));
      // uncmp_qty never goes below zero. 30 minus 40 is stored as 0.
      updateAf.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO) ? BigDecimal.ZERO : uncmpQty);
    }
    // oldData
    updateAf
        .setObject("old_cmp_qty", changeMtrlRowAf.getObject("cmp_qty"));
    updateAf
        .setObject("old_uncmp_qty",
            changeMtrlRowAf.getObject("uncmp_qty"));
    updateAf
        .setObject("old_org_code", changeMtrlRowAf.getObject("org_code"));
    updateAf
        .setObject("old_mtrl_change_code",
            changeMtrlRowAf.getObject("mtrl_change_code"));
    updateAf
        .setObject("old_group_no", changeMtrlRowAf.getObject("group_no"));
    // Keyed by org_code, mtrl_change_code and group_no through the old_ values.
    this.masterDaoHelper.updateTable("mas_mtrl_change_mtrl_af", updateAf);
  }

  /**
   * 更新 be 明细表信息（mas_mtrl_change_mtrl_be）的已完成数量和未完成数量
   *
   * @param changeMtrlRowBe 当前BE物料
   * @param bsLpnStock lpn库存对应的信息
   */
  private void updateMasMtrlChangeMtrlBe(DataRow changeMtrlRowBe, DataRow bsLpnStock) {
    DataRow updateMtrlBe = DataRowImpl.create();
    // With uncmp_qty 100 and an LPN of 60, cmp_qty grows by 60 and uncmp_qty becomes 40.
    updateMtrlBe.setObject("cmp_qty",
        NumberUtils.add(changeMtrlRowBe.getNumeric("cmp_qty"), bsLpnStock.getNumeric("lpn_qty")));
    BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowBe.getNumeric("uncmp_qty"),
        bsLpnStock.getNumeric("lpn_qty"));
    // Clamped at zero in the same way as the AF update.
    updateMtrlBe.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO) ? BigDecimal.ZERO : uncmpQty);

    updateMtrlBe
        .setObject("old_cmp_qty", changeMtrlRowBe.getObject("cmp_qty"));
    updateMtrlBe
        .setObject("old_uncmp_qty",
            changeMtrlRowBe.getObject("uncmp_qty"));
    updateMtrlBe
        .setObject("old_org_code", changeMtrlRowBe.getObject("org_code"));
    updateMtrlBe
        .setObject("old_mtrl_change_code",
            changeMtrlRowBe.getObject("mtrl_change_code"));
    updateMtrlBe
        .setObject("old_group_no", changeMtrlRowBe.getObject("group_no"));
    updateMtrlBe
        .setObject("old_mtrl_code",
            changeMtrlRowBe.getObject("mtrl_code"));
    // The key includes mtrl_code, so only the matched BE material of the group changes.
    this.masterDaoHelper.updateTable("mas_mtrl_change_mtrl_be", updateMtrlBe);
  }

  /**
   * 生成AF方物料的标签码，非LPN管理的物料返回 null
   *
   * @param afRow 对应的AF方物料数据
   *
   * @return 生成的lpn
   */
  private String createLabelCode(DataRow afRow) {
    // 按 mtrl_ptype 选择标签规则参数
    if (1 == afRow.getInt("mg_type")) {
      String prmValue = null;
      // mtrl_ptype 2 or 3 takes the label rule from org parameter bsp181. Any other value uses
      // bsp182.
      if (2 == afRow.getInt("mtrl_ptype")
          || 3 == afRow.getInt("mtrl_ptype")) {
        prmValue = this.bsOrgPrmService
            .getString(afRow.getString("org_code"), "bsp181", true);
      } else {
        prmValue = this.bsOrgPrmService
            .getString(afRow.getString("org_code"), "bsp182", true);
      }
      DataRow p = DataRowImpl.create();
      p.setString("label_rule_code", prmValue);
      // Exactly one code is requested, and sup_code is passed as an empty string.
      p.setInt("count", 1);
      p.setString("mtrl_code",
          afRow.getString("mtrl_code"));
      p.setString("org_code", afRow.getString("org_code"));
      p.setString("sup_code", "");
      String newLpn = this.bsService.createLabelCode(p).get(0);
      // The new code is checked by the LPN service before it is returned and inserted.
      this.bsLpnCommonService.checkAutoCreateLpn(afRow, newLpn);
      return newLpn;
    }
    return null;
  }

  /**
   * 解锁LPN并清空库存、储位和外部条码
   *
   * @param lpnInfo LPN库存信息
   * @param params 接口产生的附加的参数
   */
  private void updateBsLpnStock(DataRow lpnInfo, DataRow params) {
    DataRow updateLpnStock = DataRowImpl.create();
    // Clears any lock, including the type 7 lock set while the group waited.
    updateLpnStock.setObject("lpn_lock_type", 0);
    updateLpnStock.setNull("ref_lock_code");
    //库存变成0
    updateLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
    //在库状态置为2
    updateLpnStock.setObject("loc_stat", 2);
    //储位清空
    updateLpnStock.setNull("storeloc_code");
    //外部条码清空
    updateLpnStock.setNull("ext_lpn");
    //old
    updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
    updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
    // The old_ values come from the row passed in. The new values are not compared against them
    // here.
    updateLpnStock.setObject("old_lpn_qty", lpnInfo.getObject("lpn_qty"));
    updateLpnStock.setObject("old_loc_stat", lpnInfo.getObject("loc_stat"));
    updateLpnStock.setObject("old_storeloc_code", lpnInfo.getObject("storeloc_code"));
    updateLpnStock.setObject("old_ext_lpn", lpnInfo.getObject("ext_lpn"));
    updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));

    this.masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
    // The log receives the old quantity, so lpn_qty_bf holds the amount used up.
    this.insertBsLog(updateLpnStock, lpnInfo, params);
  }

}
