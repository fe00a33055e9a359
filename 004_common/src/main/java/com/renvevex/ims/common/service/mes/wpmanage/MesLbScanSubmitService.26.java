package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Date;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

  /**
   * Lists the labels sharing a rnd_grp with lbCode for this order, work-point and cl_code, leaving
   * out lbCode itself and any label already in a mes_mo_sin_lb record of the same order; distinct
   * collapses repeats from the joins.
   */
  private List<DataRowImpl> getLbListByClCode(String orgCode, String clCode, Integer clLevType,
      String moCode, String moTpwpId, String lbCode) {
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", orgCode);
    dataRow.setString("mo_code", moCode);
    dataRow.setString("cl_code", clCode);
    dataRow.setString("mo_tpwp_id", moTpwpId);
    dataRow.setString("lb_code", lbCode);

    // 层级类型为 2 时按 ext_lb_code 匹配
    String lbName = "lb_code";
    // clLevType must not be null, since intValue() is called on it; any value other than 2 matches
    // on lb_code.
    if (2 == clLevType.intValue()) {
      lbName = "ext_lb_code";
    }
    String sql =
        "select distinct  mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr.rnd_grp " +
            "  from mes_mo_sdcl mms\n" +
            "  left join mes_mo_sdcl_lb mmsl on mmsl.org_code = mms.org_code and mmsl.sdcl_code = mms.sdcl_code\n"
            +
            "  left join mes_mo_rndlb mmr on mmr.lb_code = mmsl.${lb_code} and mmr.mo_code = mms.mo_code and mmr.org_code = mms.org_code\n"
            +
            " left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.org_code = mms.org_code and mmr2.mo_code = mms.mo_code and mmr2.lb_code != mmsl.${lb_code}\n"
            +
            " left join mes_mo_lb mml on mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code and mml.org_code = mmr2.org_code\n"
            +
            " where mms.org_code =:org_code and mms.cl_code =:cl_code and mms.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmsl.${lb_code} =:lb_code "
            +
            " and not exists (select mmsl.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mms.org_code = mms2.org_code and mms.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)  ";

    // A column name cannot be a bind parameter, so it goes into the SQL text; lbName is only ever
    // one of the two fixed names above.
    sql = sql.replace("${lb_code}", lbName);

    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
    return dataTable.getRows();
  }

  /**
   * 获取 cur_lbs 中最早的 lbwp_pbdate 作为开始日期
   */
  private Date getFirstTfLbData(DataRow mesWpContext) {
    Date date = null;
    DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
    // Returns null when cur_lbs has no rows; on equal dates the first row seen is kept, since
    // after() is strict.
    for (DataRow mesMoLbDataRow : curLbDataTable.getRows()) {
      if (date == null) {
        date = mesMoLbDataRow.getDate("lbwp_pbdate");
      } else {
        if (date.after(mesMoLbDataRow.getDate("lbwp_pbdate"))) {
          date = mesMoLbDataRow.getDate("lbwp_pbdate");
        }
      }
    }
    return date;
  }
}
