/*
 * Takes a scanned label off a heat rack. checkLbCode resolves the scanned code to its label
 * record. It rejects labels with lb_stat 1 and labels with no racked heat-lb row. It then adds the
 * label row, the heat-lb row, the rack-up header and the rack name to the caller's DataRow.
 * saveData reads mas_heat_lb_row and mas_heat_uprack_row from that same row, so checkLbCode must
 * run on it first. saveData deletes the heat-lb entry, inserts a rack-down record and lowers the
 * rack-up totals.
 */
package com.renvevex.ims.common.service.mas.heatdownrackmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasHeatDownrackService extends BaseService {
  
  @Autowired
  private ColumnMapHelper columnMapHelper;
  
  /**
   * 扫描条码
   * 
   * @param params
   * -|org_code|组织编号 |string|||y
   * -|lb_qrcode|条码 |string|||y
   */
  public DataRow checkLbCode(DataRow params) {
    // Only org_code and lb_qrcode are required; every other value is read from the database.
    checkHelper.checkParams(params, new String[]{"org_code", "lb_qrcode"}, 3L);
    // 取条码原身数据
    DataRow lbInfo = getMesMoLbData(params);
    // getMesMoLbData has already thrown for an unknown label or a zero quantity. Here a label
    // whose lb_stat is 1 is also refused, and the message shows the status name from
    // columnMapHelper.
    if(lbInfo.getInt("lb_stat") == 1) {
      throw new BusinessException(messageHelper.getAsFormat("mas.msg.0572", 
          lbInfo.getString("lb_code"), columnMapHelper.getColumnValueName("lb_stat", lbInfo.getInt("lb_stat"))));
    }
    //retL|table|static|int|body|static|int|lb_row|条码档案表数据|DataRow|||DataRow
    //retL|string|static|int|body|static|int|lb_code|条码|string|||
    //retL|string|static|int|body|static|int|mo_code|条码对应工单|string|||
    //retL|numeric|static|int|body|static|int|downrack_qty|数量|numeric|||
    params.setObject("lb_row", lbInfo);
    params.setObject("lb_code", lbInfo.getString("lb_code"));
    params.setObject("mo_code", lbInfo.getString("mo_code"));
    // downrack_qty here is the label's lb_qty, read as a string. saveData records uprack_qty from
    // the heat-lb row instead.
    params.setObject("downrack_qty", lbInfo.getString("lb_qty"));
    // 取mas_heat_lb数据库里的数据 通过条码和组织判断
    String heatLbSql = "select * from mas_heat_lb where org_code=:org_code and lb_code=:lb_code and lb_uprack_stat =1 ";
    // Only a heat-lb row with lb_uprack_stat = 1 counts. A label without one gets mas.msg.0779.
    DataRow heatLbparams = new DataRowImpl();
    heatLbparams.setString("org_code",params.getString("org_code"));
    heatLbparams.setString("lb_code", lbInfo.getString("lb_code"));
    DataRow heatLbRow = masterDaoHelper.selectOne(heatLbSql,heatLbparams);
    if(heatLbRow==null){
      throw new BusinessException(messageHelper.getAsFormat("mas.msg.0779", lbInfo.getString("lb_code")));
    }
    //retL|table|static|int|body|static|int|mas_heat_lb_row|mas_heat_lb表数据|DataRow|||DataRow
    //retL|string|static|int|body|static|int|heat_flow_code|炉管单号 |string|||
    params.setObject("mas_heat_lb_row", heatLbRow);
    params.setObject("heat_flow_code", heatLbRow.getString("heat_flow_code"));
    
    //通过mas_heat_lb行数据取mas_heat_uprack表数据
    DataRow heatUprack = checkHelper.checkData("mas_heat_uprack", heatLbRow, 1L);
    
    //retL|table|static|int|body|static|int|mas_heat_uprack_row|mas_heat_uprack表数据|DataRow|||DataRow
    //retL|string|static|int|body|static|int|heat_rack_code|炉架号|string|||
    params.setObject("mas_heat_uprack_row", heatUprack);
    params.setObject("heat_rack_code", heatUprack.getString("heat_rack_code"));
    //取mas_heat_rack表的数据
    DataRow heatRack = checkHelper.checkData("mas_heat_rack", heatUprack, 9L);
    // The heat-lb row supplied the lookup values for the rack-up header. That header now supplies
    // them for the rack master, and only heat_rack_name is copied from it.
    params.setObject("heat_rack_name", heatRack.getString("heat_rack_name"));
    return params;
  }
  
  public void saveData(DataRow params) {
    DataRow masHeatLbRow = params.getObject("mas_heat_lb_row", DataRow.class);
    DataRow masHeatUprackRow = params.getObject("mas_heat_uprack_row", DataRow.class);
    DataRow lbRow = params.getObject("lb_row", DataRow.class);
    
    //删除mas_heat_lb中的数据
    DataRow delRow = DataRowImpl.create();
    delRow.setString("old_org_code", masHeatLbRow.getString("org_code"));
    delRow.setString("old_heat_flow_code", masHeatLbRow.getString("heat_flow_code"));
    delRow.setString("old_lb_code", masHeatLbRow.getString("lb_code"));
    // The delete targets the heat-lb row by org, flow and label, with lb_uprack_stat 1, using the
    // values read in checkLbCode.
    delRow.setInt("old_lb_uprack_stat", 1);
    masterDaoHelper.deleteTable("mas_heat_lb", delRow);
    
    //插入mas_heat_lb_down中的数据
    DataRow downParams = DataRowImpl.create();
    downParams.setObject("org_code", masHeatLbRow.getString("org_code"));
    downParams.setObject("heat_flow_code", masHeatLbRow.getString("heat_flow_code"));
    downParams.setObject("lb_code", masHeatLbRow.getString("lb_code"));
    downParams.setObject("mo_code", params.getString("mo_code"));
    downParams.setObject("mo_tpwp_id", masHeatLbRow.getString("mo_tpwp_id"));
    // The rack-down record copies the racked quantity and weight from the heat-lb row. It uses
    // that row's created_date as uprack_date and masterDaoHelper.getServerDateTime() as
    // downrack_date.
    downParams.setObject("downrack_qty", masHeatLbRow.getNumeric("uprack_qty"));
    downParams.setObject("lb_wqty", masHeatLbRow.getNumeric("lb_wqty"));
    downParams.setObject("uprack_date", masHeatLbRow.getDate("created_date"));
    downParams.setObject("downrack_date", masterDaoHelper.getServerDateTime());
    masterDaoHelper.insertTable("mas_heat_lb_down", downParams);
    
    // lb_wqty is handed back to the caller through params.
    params.setNumeric("lb_wqty", masHeatLbRow.getNumeric("lb_wqty"));
    
    DataRow uprackParam = DataRowImpl.create();
    
    // 变更mas_heat_uprack表中的数据
    BigDecimal totalUprackQty = NumberUtils.subtract(masHeatUprackRow.getNumeric("total_uprack_qty"),
        masHeatLbRow.getNumeric("uprack_qty"));
    // The header totals drop by this label's share. Example: total_uprack_qty 100 and uprack_qty
    // 40 give 60 and leave uprack_stat unchanged. An uprack_qty of 100 gives 0 and sets
    // uprack_stat to 3. total_heat_wqty drops by lb_wqty in the same way.
    uprackParam.setObject("total_uprack_qty", totalUprackQty);
    BigDecimal totalHeatWqty = NumberUtils.subtract(masHeatUprackRow.getNumeric("total_heat_wqty"),
        masHeatLbRow.getNumeric("lb_wqty"));
    uprackParam.setObject("total_heat_wqty", totalHeatWqty);
    if (NumberUtils.equal(totalUprackQty ,BigDecimal.ZERO)){
      uprackParam.setObject("uprack_stat", 3);
    }
    
    // The old_ values carry the header as read in checkLbCode, including its previous totals and
    // status.
    uprackParam.setObject("old_org_code", masHeatUprackRow.getObject("org_code"));
    uprackParam.setObject("old_heat_flow_code", masHeatUprackRow.getObject("heat_flow_code"));
    uprackParam.setObject("old_total_uprack_qty", masHeatUprackRow.getObject("total_uprack_qty"));
    uprackParam.setObject("old_total_heat_wqty", masHeatUprackRow.getObject("total_heat_wqty"));
    uprackParam.setObject("old_uprack_stat", masHeatUprackRow.getObject("uprack_stat"));
    masterDaoHelper.updateTable("mas_heat_uprack", uprackParam);
  }

  public void checkStepOrgCode(DataRow params) {
    // Validates the org in params against ims_org through checkHelper.checkData.
    checkHelper.checkData("ims_org", params, 9L);
  }
  
  /**
   * Maps the scanned lb_qrcode to lb_code. All related tables are left-joined, so missing order,
   * line, product, customer, process or mes_mo_lb_mas rows leave those columns null rather than
   * dropping the label.
   */
  private DataRow getMesMoLbData(DataRow params) {
    DataRow lbParams = new DataRowImpl();
    lbParams.setString("org_code", params.getString("org_code"));
    lbParams.setString("lb_code", params.getString("lb_qrcode"));

    // Rows are ordered by created_date descending, so the most recent label record comes first.
    String sql =
        "select mml.*, bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, mo.mo_stat, mo.cust_code, cust.cust_name, bmt.wp_code, wp.wp_name,\n" + 
        " mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,mes_mo_lb_mas.wp_pass_qty ,mes_mo_lb_mas.lb_is_out ,mes_mo_lb_mas.scrap_type ,mes_mo_lb_mas.isrp_tpwp ,mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat,mes_mo_lb_mas.lb_stat \n" + 
        " from mes_mo_lb mml\n" + 
        "  left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n" + 
        "  left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n" + 
        "  left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n" + 
        "  left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n" + 
        "  left join bs_cust cust on cust.cust_code = mo.cust_code\n" + 
        "  left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n" +
        " left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n" +
        "  left join mes_mo_lb_mas on mes_mo_lb_mas.org_code=mml.org_code and mes_mo_lb_mas.mo_code =mml.mo_code and mes_mo_lb_mas.lb_code=mml.lb_code \n" + 
        "  where mml.lb_code =:lb_code and mml.org_code =:org_code order by mml.created_date desc\n";
    DataRow mesMoLb = masterDaoHelper.selectOne(sql, lbParams);
    if (mesMoLb == null) {
      // Copies the scanned code into lb_code so the undefined-value message can name it. This
      // changes the caller's params.
      params.setString("lb_code", params.getString("lb_qrcode"));
      // 条码未维护
      throw new BusinessException(
          checkHelper.getColumnUndefinedMsg(params, "lb_code", "org_code"));
    }
    // A label whose quantity equals zero is refused with bs.msg.2727.
    if (NumberUtils.equal(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
      // 条码数量为0
      throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", mesMoLb.getString("lb_code")));
    }
    //retL|numeric|static|int|head|static|int|lb_qty|料牌数量 |numeric|||
    params.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
    //retL|string|static|int|head|static|int|mo_code|工单 |string|||
    params.setString("mo_code", mesMoLb.getString("mo_code"));
    // Before returning the row, this method also writes lb_qty and mo_code into the caller's
    // params.
    return mesMoLb;
  }
  
}
