package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtPreTranService extends BaseService {
  @Autowired
  private BsPhasePrmService bsPhasePrmService;
  private void ngMergeMoTfCkTbTm(DataRow params, DataRow row) {
    ngMergeMoTfGetTbBk(params, row);
    ngMergeMoTfGetTbTm(params, row);
    // For tfy 1 or 4, only the bk and tm data are loaded. The mn options, tb_result handling and
    // smt_mo_rel check are skipped.
    if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
      return;
    }
    ngMergeMoTfGetTmMn(params, row);
    ngMergeMoTfGetTmMnOpts(params, row);
    ngMergeMoTfTbTmTbResult(params, row);
    // smt_mo_rel
    ngMergeMoTfSmtMoRel(params, row);
  }
  private void ngMergeMoTfGetTmMnOpts(DataRow params, DataRow row) {
    String orgCode = params.getString("forg");
    // Only options with a positive sku_mn_qty and a sku_code are read, for the mn given by tm.
    String sql = "select mtrl_code,sku_code,sup_code  \n"
        + "from bs_mn_opts \n"
        + "where org_code=:org_code and mn_code=:tm \n"
        + "and sku_mn_qty>0 and sku_code is not null ";
    DataRow in = new DataRowImpl();
    in.setObject("tm", params.getObject("tm"));
    in.setObject("org_code", orgCode);
    DataTable dts = masterDaoHelper.select(sql, in);
    row.setObject("tm_mn_opts", dts);
  }
  private void ngMergeMoTfSmtMoRel(DataRow params, DataRow row) {
    DataRow in = new DataRowImpl();
    in.setString("model_code", "smt_mo_rel");
    in.setObject("org_code", params.getObject("forg"));
    in.setObject("mo_code", params.getObject("fm"));
    in.setLong("check_type", 0L);
    DataRow dataRow = checkHelper.checkData(in);
    // A non-null check result marks auto_sl as "y" and skips the p_qty and rate test entirely.
    if (null != dataRow) {
      params.setObject("auto_sl", "y");
      return;
    }
    // p_qty control
    DataRow bsMoTmHd = (DataRow) row.getObject("bs_mo_tm_hd", DataRow.class);
    DataRow bsPhaseFmHd = (DataRow) row.getObject("bs_phase_fm_hd", DataRow.class);
    BigDecimal pQty = bsMoTmHd.getNumeric("p_qty");
    int bsp032 = bsPhasePrmService.getInt(bsPhaseFmHd.getString("org_code"),
        bsPhaseFmHd.getString("phase_code"), "mesp0032",
        true);
    // The rate is compared only when p_qty is at most mesp0032. Above that value, auto_sl stays as
    // it was.
    if (NumberUtils.lessEqual(pQty, bsp032)) {
      BigDecimal bsp031 = bsPhasePrmService.getNumeric(bsPhaseFmHd.getString("org_code"),
          bsPhaseFmHd.getString("phase_code"), "mesp0031",
          true);
      BigDecimal tempRate = null;
      DataRow rate = getAnalystReMoData(params);
      // No matching candidate counts as a rate of zero, so auto_sl is then set only when mesp0031
      // is zero or below.
      if (null == rate) {
        tempRate = BigDecimal.ZERO;
      } else {
        tempRate = rate.getNumeric("mes_mtrl_pos_rate");
      }
      if (NumberUtils.greaterEqual(tempRate, bsp031)) {
        params.setObject("auto_sl", "y");
      }
    }
  }
  private DataRow getAnalystReMoData(DataRow params) {
    // 参数
    setAnalystReMoData(params);
    // 取数
    smtAnalystReMoData(params);
    if (params.notExists("ds_tj_mo")) {
      return null;
    }
    DataTable dsTfMo = (DataTable) params.getObject("ds_tj_mo", DataTable.class);
    if (dsTfMo.isEmpty()) {
      return null;
    }
    DataRow t = null;
    // The loop does not stop at a match, so when several rows share the tm code, the last one is
    // returned.
    for (int i = 0; i < dsTfMo.size(); i++) {
      DataRow dataRow = dsTfMo.get(i);
      if (dataRow.getString("mo_code").equals(params.getString("tm"))) {
        t = dataRow;
      }
    }
    return t;
  }
  /**
   * 分析调换车
   *
   * @param params
   */
  private void smtAnalystReMoData(DataRow params) {
    // row 分析 调换车 参数
    DataRow row = new DataRowImpl();
    // 新车，新车料位，旧车料位，旧车料号，旧车有效工站料号
    analystReMoDataParams(params);
    // 调换车，取明细
    analystReGetMo(params, row);
    // 新车
    smtAnalystReDsNewMo(params, row);
    // 旧车料位
    smtAnalystReDsOldMoLoc(params, row);
    // 新车料位
    smtAnalystReDsNewMoLoc(params, row);
    // Every later step needs all three sets. If any one is absent, the method returns and ds_tj_mo
    // is never written to params, so getAnalystReMoData returns null.
    if (row.notExists("ds_new_mo") || row.notExists("ds_old_mo_loc")
        || row.notExists("ds_new_mo_loc")) {
      return;
    }
    // 旧车料号
    analystReDsOldMtrl(row);
    // 旧车有效工站料号
    analystReDsOldWpMtrl(row);
    smtAnalystReForDsNewMo(params, row);
  }
  private void smtAnalystReForDsNewMo(DataRow params, DataRow row) {
    DataTable dts = (DataTable) row.getObject("ds_new_mo", DataTable.class);
    // new_mo_code and the per-candidate values in row are overwritten on each pass.
    dts.forEach(b -> {
      row.setObject("new_mo_code", b.getObject("mo_code"));
      // 新车料位
      analystReForDsNewOneLoc(row);
      // 保留料号
      analystReForDsNewMtrl(row);
      // 保留料数量
      analystReForNewNum(row);
      // 调换程度
      analystReForMtrlRate(row);
      analystReForDsNewPosMtrl(row);
      // pos_mtrl_control
      analystReForNewPosNum(row);
      // 工站占比
      analystReForMtrlWpRate(row);
      // 本地设定
      getLocalPrmData(row);
      // 判定
      // 完全调换
      analystReForIsTfMoStat(params, row);
      // The "end" flag set by the full-swap check settles this candidate. The no-swap check runs
      // only when that flag is absent, and analystReForDsTjMo runs only when neither check sets
      // it. The flag is removed each time because row is shared by every candidate.
      if (row.exists("end")) {
        row.remove("end");
      } else {
        // 不调换
        analystReForNotTfMoStat(params, row);
        if (row.exists("end")) {
          row.remove("end");
        } else {
          // 后续处理
          analystReForDsTjMo(row, b);
        }
      }
    });
    if (row.notExists("ds_tj_mo")) {
      return;
    }
    DataTable dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
    // Candidates are ordered by mes_tj_rate, highest first, so rates 0.3, 0.8, 0.5 come out as
    // 0.8, 0.5, 0.3. The sorted table replaces any ds_tj_mo already in params.
    List<DataRowImpl> datas =
        dsTjMo.stream()
            .sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
            .collect(Collectors.toList());
    DataTable temps = new DataTable();
    temps.addRows(datas);
    params.setObject("ds_tj_mo", temps);
  }
  private void smtAnalystReDsNewMoLoc(DataRow params, DataRow row) {
    DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
    // mo_sched sub
    setPtOrPlList(params);
    List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
    List<String> plList = (List<String>) params.getObject("pl_list", List.class);
    DataRow in = new DataRowImpl();
    in.setObject("org_code", bsMoHd.getObject("org_code"));
    in.setObject("mo_code", bsMoHd.getObject("mo_code"));
    in.setObject("phase_code", bsMoHd.getObject("phase_code"));
    // Only orders created within the last 180 days count, measured from the database server time.
    in.setObject("created_date",
        CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    in.setObject("is_prochk", "y");
    in.setObject("is_cancel", "n");
    String sql = "with tmp_newmo as (\n"
        + "select a.mo_code,a.org_code  \n"
        + "from bs_mo a\n"
        + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
        + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
        + "where a.mo_type in (0,3) \n"
        + "  and a.mo_stat in (1,2,5)\n"
        + "  and a.phase_code=:phase_code  \n"
        + "  and a.is_prochk=:is_prochk  \n"
        + "  and a.include_pos=1   and a.is_cancel=:is_cancel  \n"
        + "  and a.mo_code<>:mo_code \n"
        + "  and a.org_code=:org_code \n"
        + "  and a.created_date >:created_date  ";
    // An empty pt or pl list means no filter on that column.
    if (!ptList.isEmpty()) {
      sql += " and a.pt_code in (:pt_list) ";
      in.setObject("pt_list", ptList);
    }
    if (!plList.isEmpty()) {
      sql += " and b.pl_code in (:pl_list) ";
      in.setObject("pl_list", plList);
    }

    // The schedule date window applies only when no tm is given. With tm, the rows are narrowed to
    // that order after the query instead.
    if (params.notExistsOrIsEmpty("tm")) {
      sql += " and b.pbdate between :start and :end ";

      in.setObject("start", params.getObject("init_pbdate"));
      in.setObject("end", params.getObject("init_pedate"));
    }

    // The group must match exactly. An order without a group is matched only with other orders
    // without a group.
    if (bsMoHd.existsAndNotEmpty("mo_grp")) {
      sql += " and a.mo_grp = :mo_grp";
      in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
    } else {
      sql += " and a.mo_grp is null";
    }

    if (params.existsAndNotEmpty("cust_code")) {
      sql += " and a.cust_code = :cust_code";
      in.setObject("cust_code", params.getObject("cust_code"));
    }
    sql +=
        " )"
            + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
            + "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
            + "from bs_mo_mtrlloc a \n   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code "
            + "and a.org_code=b.org_code\n"
            + "where a.org_code=:org_code \n"
            + "and b.mtrl_spcl in (1,4,5) ";
    String temp =
        " and exists(select 1 from tmp_newmo y "
            + "where a.org_code=y.org_code and a.mo_code=y.mo_code) and exists("
            + "select 1 from bs_mn_mtrl x where a.org_code=x.org_code "
            + "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";
    // When bsp0001 is 0, a material also needs tn_qty above zero. The org comes from params
    // org_code, which setAnalystReMoData copies from forg.
    int bsp0001 =
        bsPhasePrmService.getInt(params.getString("org_code"),
            bsMoHd.getString("phase_code"), "bsp0001",
            true);
    if (0 == bsp0001) {
      temp += " and x.tn_qty>0 ";
    }
    // Closes the bs_mn_mtrl exists clause.
    temp += " ) ";
    sql += temp;
    DataTable dts = masterDaoHelper.select(sql, in);
    // An empty result leaves ds_new_mo_loc unset, which ends the analysis before the old-material
    // steps.
    if (dts.isEmpty()) {
      return;
    }
    // With tm given, only rows of that order are kept. The table is stored even when the filter
    // leaves it empty, so the presence check in smtAnalystReMoData still passes.
    if (params.existsAndNotEmpty("tm")) {
      DataTable dtsTemps = new DataTable();
      if (dts.isNotEmpty()) {
        List<DataRowImpl> list = dts.stream()
            .filter(b -> params.getString("tm").equals(b.getString("mo_code"))).collect(
                Collectors.toList());
        dtsTemps.addRows(list);
      }
      row.setObject("ds_new_mo_loc", dtsTemps);
    } else {
      row.setObject("ds_new_mo_loc", dts);
    }
  }
  private void smtAnalystReDsOldMoLoc(DataRow params, DataRow row) {
    DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
    String sql =
        "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
            + " case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
            + "from bs_mo_mtrlloc a \n"
            + " inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n"
            + "where a.org_code=:org_code \n"
            + "and a.mo_code =:mo_code \n"
            + "and b.mtrl_spcl in (1,4,5)";
    String temp =
        " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code "
            + "\nand a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";

    int bsp0001 =
        bsPhasePrmService.getInt(params.getString("org_code"),
            bsMoHd.getString("phase_code"), "bsp0001",
            true);
    // The whole clause is replaced by the variant that also requires tn_qty above zero.
    if (0 == bsp0001) {
      temp =
          " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
    }
    DataRow in = new DataRowImpl();
    in.setObject("org_code", bsMoHd.getObject("org_code"));
    in.setObject("mo_code", bsMoHd.getObject("mo_code"));
    sql += temp;
    DataTable dts = masterDaoHelper.select(sql, in);
    // An empty result leaves ds_old_mo_loc unset, which ends the analysis before the old-material
    // steps.
    if (dts.isEmpty()) {
      return;
    }
    row.setObject("ds_old_mo_loc", dts);
  }
  private void smtAnalystReDsNewMo(DataRow params, DataRow row) {
    DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
    // With tm given, only that one order is read, with no status, date or group filter. The result
    // is stored even when empty, unlike in the other branch.
    if (params.existsAndNotEmpty("tm")) {
      String sql =
          "select cast (0 as numeric(10,2)) tj_rate,\n"
              + "cast(0 as numeric(10, 2))  mtrl_rate,\n"
              + "cast(0 as numeric(10, 2))  mtrl_wp_rate,\n"
              + "cast(1 as numeric(4))  tj_mtrl_tf_type,\n"
              + "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n"
              + "from bs_mo a\n"
              + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
              + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
              + "where a.org_code =:org_code  and a.mo_code =:mo_code \n"
              + "order by b.pbdate\n";
      DataRow temp = new DataRowImpl();
      temp.addAll(bsMoHd, "org_code");
      temp.setObject("mo_code", params.getObject("tm"));
      DataTable dts = masterDaoHelper.select(sql, temp);
      row.setObject("ds_new_mo", dts);
    } else {
      // mo_sched sub
      setPtOrPlList(params);
      List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
      List<String> plList = (List<String>) params.getObject("pl_list", List.class);
      String sql =
          "select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n"
              + "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n"
              + "cast(0 as numeric(10, 2))  mes_mtrl_pos_rate,\n"
              + "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n"
              + "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n"
              + ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n"
              + "from bs_mo a\n"
              + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
              + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
              + "where a.mo_type in (0,3) \n"
              + "  and a.mo_stat in (1,2,5) \n"
              + "  and a.phase_code=:phase_code \n"
              + "  and a.is_prochk=:is_prochk \n"
              + "  and a.include_pos=1   and a.is_cancel=:is_cancel\n"
              + "  and a.mo_code<>:mo_code\n"
              + "  and a.org_code=:org_code\n"
              + "  and b.pbdate between :start and :end\n"
              + "  and a.created_date >:created_date";
      DataRow in = new DataRowImpl();
      in.setObject("org_code", bsMoHd.getObject("org_code"));
      in.setObject("mo_code", bsMoHd.getObject("mo_code"));
      in.setObject("phase_code", bsMoHd.getObject("phase_code"));
      in.setObject("created_date",
          CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
      in.setObject("start", params.getObject("init_pbdate"));
      in.setObject("end", params.getObject("init_pedate"));
      in.setObject("is_prochk", "y");
      in.setObject("is_cancel", "n");
      if (!ptList.isEmpty()) {
        sql += " and a.pt_code in (:pt_list) ";
        in.setObject("pt_list", ptList);
      }
      if (!plList.isEmpty()) {
        sql += " and b.pl_code in (:pl_list) ";
        in.setObject("pl_list", plList);
      }
      if (bsMoHd.existsAndNotEmpty("mo_grp")) {
        sql += " and a.mo_grp = :mo_grp";
        in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
      } else {
        sql += " and a.mo_grp is null";
      }

      if (params.existsAndNotEmpty("cust_code")) {
        sql += " and a.cust_code = :cust_code";
        in.setObject("cust_code", params.getObject("cust_code"));
      }
      sql += " order by b.pbdate ";
      DataTable dts = masterDaoHelper.select(sql, in);
      if (dts.isEmpty()) {
        return;
      }
      row.setObject("ds_new_mo", dts);
    }
  }
  /**
   * setArGetData must run before setAnalystReMoDataGetDate, because the latter reads mo_sched_hd
   * from the row that setArGetData creates.
   */
  private void setAnalystReMoData(DataRow params) {
    params.setObject("org_code", params.getObject("forg"));
    params.setObject("mo_code", params.getObject("fm"));
    params.setObject("tf_mo_stat", params.getObject("ms"));
    setPtOrPlList(params);
    setArGetData(params);
    setAnalystReMoDataGetDate(params);
  }
  private void setArGetData(DataRow params) {
    // The row and its mo_sched_hd are loaded once and reused on later calls with the same params.
    if (params.notExists("row")) {
      params.setObject("row", DataRowImpl.create());
    }
    DataRow row = (DataRow) params.getObject("row", DataRow.class);
    if (row.notExists("mo_sched_hd")) {
      DataRow in = new DataRowImpl();
      in.setString("model_code", "bs_mo_sched");
      in.setObject("org_code", params.getObject("forg"));
      in.setObject("mo_code", params.getObject("fm"));
      in.setLong("check_type", 1L);
      DataRow dataRow = checkHelper.checkData(in);
      row.setObject("mo_sched_hd", dataRow);
    }
  }
  private void setAnalystReMoDataGetDate(DataRow params) {
    DataRow row = (DataRow) params.getObject("row", DataRow.class);
    DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
    // An explicit init_pbdate_re or init_pedate_re overrides the schedule date.
    if (params.notExistsOrIsEmpty("init_pbdate_re")) {
      params.setObject("init_pbdate", moSchedHd.getObject("pbdate"));
    } else {
      params.setObject("init_pbdate", params.getObject("init_pbdate_re"));
    }
    if (params.notExistsOrIsEmpty("init_pedate_re")) {
      params.setObject("init_pedate", moSchedHd.getObject("pedate"));
    } else {
      params.setObject("init_pedate", params.getObject("init_pedate_re"));
    }
  }
  private void getLocalPrmData(DataRow row) {
    String sql =
        "select global_id,local_prm_value  from bs_local_prm "
            + "where user_code =:user_code and local_prm_code =:local_prm_code ";
    DataRow in = new DataRowImpl();
    in.setObject("user_code", requestHelper.getUser().getUserCode());
    in.setObject("local_prm_code", "smt1150.001");
    // Settings are stored per user under the code smt1150.001.
    DataRow dataRow = masterDaoHelper.selectOne(sql, in);
    // Without a stored setting, fixed defaults are used: rates of 60 and 40, each with a seq of
    // 0.5.
    if (null == dataRow) {
      DataRow temp = new DataRowImpl();
      temp.setObject("comp_mtrl_rate", 60);
      temp.setObject("comp_mtrl_seq", 0.5);
      temp.setObject("comp_mtrl_pos_rate", 40);
      temp.setObject("comp_mtrl_pos_seq", 0.5);
      temp.setObject("stop_mtrl_rate", 60);
      temp.setObject("stop_mtrl_seq", 0.5);
      temp.setObject("stop_mtrl_pos_rate", 40);
      temp.setObject("stop_mtrl_pos_seq", 0.5);
      row.setObject("prm_data", temp);
    } else {
      // The stored value is JSON and is parsed into a row.
      DataRowImpl temp =
          CoreUtils.jsonToObject(dataRow.getString("local_prm_value"), DataRowImpl.class);
      row.setObject("prm_data", temp);
    }
  }
  // tb_result
  private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {
    DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
    // An empty tb_result leaves alist unset in row.
    if (tbResult.isEmpty()) {
      return;
    }
    DataTable alist = new DataTable();
    row.setObject("alist", alist);
    // Any stage may set "end" to skip the remaining stages for this entry. The flag is removed so
    // that the next entry starts clear.
    tbResult.forEach(
        tbReSultSub -> {
          // 获取主副料号
          tbResultGetMtrl(tbReSultSub, row);
          tbResultMtrlLev(row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 判断是否调拨领料
          tbResultIsTmMnNotTbBk(tbReSultSub, row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 生成策略
          tbResultTactics(tbReSultSub, row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 生成子单
          tbResultTbTmSub(tbReSultSub, row);
          tbResultSkuTbTmSub(tbReSultSub, params);
          // Removed so that the next entry does not reuse this entry's sub data.
          row.remove("tb_tm_sub");
        });
  }
}
