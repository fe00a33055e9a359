package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClService extends BaseService {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  @Autowired
  private BsService bsService;
  @Autowired
  private ColumnMapHelper columnMapHelper;
  @Autowired
  private ImportHelper importHelper;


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
    // An lauType not listed below leaves evtCode empty, and both logs are still written with it. A
    // null lauType fails on unboxing in the first comparison.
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
    // Types 4 and 6 log against the work order (mo_code, source type 3); all others log against
    // cl_code with source type 9.
    if (lauType == 6 || lauType == 4) {
      bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("mo_code"));
      bsDocLogDto.getBody().setInt("doc_src_type", 3);
    } else {
      bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("cl_code"));
      bsDocLogDto.getBody().setInt("doc_src_type", 9);
    }
    // The numeric cl_rs is turned into its display name for the remark.
    String clRsValue = columnMapHelper.getColumnValueName("cl_rs", dataRow.getInt("cl_rs"));
    bsDocLogDto.getBody().setObject("remark", clRsValue);
    // The document log is written before the lau_type 7 early return, so it is recorded even when
    // the per-box logs below are skipped.
    bsService.insertBsDocLog(bsDocLogDto);

    // bs_log
    if (lauType == 7) {
      // For lau_type 7 with the MES grant enabled, only the document log is kept and no per-box
      // business log is written here.
      if (grantHelper.enableMes()) {
        //切割备货入库：如果开启enableMES授权，不在这里写BSLOG
        return;
      }
    }
    String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,"
      + "scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq"
      + " from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
    // dataRow must carry org_code and cl_code, since they bind the query parameters.
    DataTable lpns = masterDaoHelper.select(sql, dataRow);
    // Only lau_type 6 builds a box from the input when qc_cl_lpn has none; for other types an
    // empty box table reaches insertBsLog as an empty list.
    if (lauType == 6 && lpns.isEmpty()) {
      // qc_cl_lpn表中没有箱记录时，按入参构建一个箱，lpn_rs从入参dataRow中取
      DataRow lpnRow = DataRowImpl.create();
      // The built row has no lpn, lpn_id or ext_lpn, so those body fields are skipped; its
      // quantity comes from sd_mqty and its result from cl_rs.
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
      // Before and after quantities are the same because confirming a box does not change its
      // quantity.
      bsLogDto.getBody().setObject("lpn_qty_bf", d.getObject("lpn_qty"));
      bsLogDto.getBody().setObject("lpn_qty", d.getObject("lpn_qty"));
      bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("cl_code"));
      if (d.existsAndNotEmpty("ext_lpn")) {
        bsLogDto.getBody().setObject("ext_lpn", d.getObject("ext_lpn"));
      }
      if (dataRow.existsAndNotEmpty("mo_code")) {
        bsLogDto.getBody().setObject("mo_code", dataRow.getObject("mo_code"));
      }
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
        otherRow.setObject("store_code", dataRow.getString("bad_store_code"));
      }
      bsLogDtoList.add(bsLogDto);
    }
    // All boxes are inserted in one batch call.
    bsService.insertBsLog(bsLogDtoList);
  }

  /**
   * 箱拆分就写业务日志 qcs_cl_lpn_created_bs
   */
  public void qcsClLpnCreatedBsLogBySplit(DataRow dataRow, DataRow oldLpnRow,
                                          DataRow newLpnRow, BigDecimal lpnQty) {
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
    // The old box's quantity goes from its current value to that value minus lpnQty, e.g. 100 with
    // a split of 30 logs 100 before and 70 after.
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
    // Both entries share one event code; the old box is logged with lpn_rs 1 and the new one with
    // lpn_rs 2.
    oldOtherRow.setObject("lpn_rs", 1);
    // The two boxes are inserted as separate calls, old box first.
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
    // The new box starts from zero and holds exactly the split quantity, e.g. 0 before and 30
    // after.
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
   * Checks each imported row and maps it to a plan and a box. A failing row gets its message in
   * _error_message_ instead of stopping the import.
   */
  public void importProcBaseCheck(DataRow params, DataRow result) {
    DataTable importData = (DataTable) result.getObject("result_data", DataTable.class);
    DataRow mtrlParams = DataRowImpl.create();
    mtrlParams.setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
    mtrlParams.setString("mtrl_code", DataRowUtils.getStringOrOld(params, "mtrl_code"));
    // The material's mg_type decides how rows find their box: 1 by lpn, 3 by lotno, otherwise the
    // first box of the record.
    DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 9L);

    //取物料的管理类型并set到数据中
    int mgType = mtrlRow.getInt("mg_type");
    params.setInt("mg_type", mgType);
    //按子物料过滤抽检方案
    String innerSql = "";
    // The sub-material join condition is added only when sub_mtrl_code is given, matching the
    // filter added to the where clause.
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

    // The queried tables are stored on params, which is later passed to rebuildResult.
    params.setObject("proc_table", procTable);
    params.setObject("prj_table", prjTable);
    params.setObject("lpn_table", lpnTable);

    // prjTable,lpnTable的查找在循环内按每行的条件过滤
    DataRow clRow = checkHelper.checkData("qc_cl", params, 1L);

    for (int i = 0; i < importData.size(); i++) {
      DataRow drow = importData.get(i);
      // Records the row's position in the import data.
      drow.setInt("err_index", i);
      // Rows that already carry an error are not checked again.
      if (!drow.existsAndNotEmpty("_error_message_")) {
        try {
          checkHelper.checkDataRow(drow, new String[]{"spl_prj_code", "lpn_rs"}, 3L);
          checkHelper.checkNumberDataRow(drow, "lpn_rs", 32768L,
            BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
          // lpn_rs must be 1 or 2.
          checkHelper.checkStat(drow, "spl_prj_code", "lpn_rs", new int[]{1, 2});
          // Takes the first plan with the imported code; when sub_mtrl_code was given, only that
          // sub-material's plans are candidates.
          Optional<DataRowImpl> findFirst = prjTable.stream().filter(e -> Objects
            .equals(drow.getString("spl_prj_code"), e.getString("spl_prj_code"))).findFirst();
          if (!findFirst.isPresent()) {
            throw new BusinessException(
              messageHelper.getAsFormat("qc.msg.0680", new Object[]{drow.getString("spl_prj_code")}));
          }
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
            if (!isNum) {
              throw new BusinessException(
                messageHelper.getAsFormat("qc.msg.0687", new Object[]{messageHelper.getColumn("qc_value")}));
            }
            DataRow stdParams = DataRowImpl.create();
            stdParams.setString("astdvalue", findFirst.get().getString("spl_std"));
            // Parsed only after the numeric check above has passed.
            stdParams.setNumeric("acompvalue", new BigDecimal(drow.getString("qc_value")));
            DataRow stdRes = bsService.valueWithInStdRange(stdParams);
            drow.setInt("lpn_rs", Objects.equals(stdRes.getString("iscomppass"),
              "y") ? 1 : 2);
          }
          //导入时scrap_qty要做一次判断
          if (drow.existsAndNotEmpty("scrap_qty")) {
            checkHelper.checkNumberDataRow(drow, "scrap_qty", 2051L,
              BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
            // For lau_type 8, 7 and 12 the imported scrap quantity is reset to zero, except for
            // types 7 and 12 whose cl_lb_type is 1. The range check above still runs first, so an
            // out-of-range value is rejected even when it would be reset.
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
    // Runs once, after every row has been checked.
    importHelper.rebuildResult(params, result);
  }

}
