package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能线
 */
public class SmtIntelligenceTranService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 更新bs_mo_prog工单进度表,返回更新的数据参数
     */
    private DataRow updateBsMoProg(String tfCode, DataRow bsMoProgRow, DataRow bsMoRow, DataRow inParams) {
        // Each new value is paired with the row's current value under an old_ key. Only
        // old_org_code, old_mo_code and old_seq carry the key columns; no new values are set for
        // them. The returned row is what insertBsDocLog records as the bs_mo_prog change.
        DataRow p = DataRowImpl.create();
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        BigDecimal thisTqty = inParams.getNumeric("this_t_qty"); // 本次转换数量
        BigDecimal thisScrapQty = inParams.getNumeric("this_scrap_qty"); // 本次报废数量
        BigDecimal thisTopTqty = inParams.getNumeric("this_top_t_qty"); // 本次顶部转换数
        BigDecimal thisBotTqty = inParams.getNumeric("this_bot_t_qty"); // 本次底面转换数
        BigDecimal thisOneQty = inParams.getNumeric("this_oneqty"); // 本次一组转换数量
        BigDecimal thisTwoQty = inParams.getNumeric("this_twoqty"); // 本次二组转换数量
        // These quantities replace the stored ones; they are not added to them. Top, bottom and
        // scrap fall back to zero when absent, but t_qty, one_t_qty and two_t_qty are passed
        // through even when null.
        p.setObject("t_qty", thisTqty);
        p.setObject("old_t_qty", bsMoProgRow.getObject("t_qty"));
        p.setObject("top_t_qty", null != thisTopTqty ? thisTopTqty : BigDecimal.ZERO);
        p.setObject("old_top_t_qty", bsMoProgRow.getObject("top_t_qty"));
        p.setObject("bot_t_qty", null != thisBotTqty ? thisBotTqty : BigDecimal.ZERO);
        p.setObject("old_bot_t_qty", bsMoProgRow.getObject("bot_t_qty"));
        p.setObject("one_t_qty", thisOneQty);
        p.setObject("old_one_t_qty", bsMoProgRow.getObject("one_t_qty"));
        p.setObject("two_t_qty", thisTwoQty);
        p.setObject("old_two_t_qty", bsMoProgRow.getObject("two_t_qty"));
        p.setObject("scrap_qty", null != thisScrapQty ? thisScrapQty : BigDecimal.ZERO);
        p.setObject("old_scrap_qty", bsMoProgRow.getObject("scrap_qty"));
        // tb_date is written only when the column is present but empty, so a start time that is
        // already set is kept. The fill-in value is server time minus 30 minutes, e.g. 10:00 is
        // stored as 09:30.
        if (bsMoProgRow.existsAndIsEmpty("tb_date")) {
            p.setObject("tb_date", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), -30));
            p.setObject("old_tb_date", bsMoProgRow.getObject("tb_date"));
        }
        p.setObject("tb_user", requestHelper.getUser().getUserCode());
        p.setObject("old_tb_user", bsMoProgRow.getObject("tb_user"));
        p.setObject("old_org_code", bsMoProgRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoProgRow.getObject("mo_code"));
        p.setObject("old_seq", bsMoProgRow.getObject("seq"));
        masterDaoHelper.updateTable("bs_mo_prog", p);
        return p;
    }

    /**
     * 向bs_mo_prog工单进度表插入一条数据
     */
    private DataRow insertBsMoProg(String plCode, String tfCode, BigDecimal stdCy, DataRow bsMoRow, DataRow inParams) {
        DataRow p = DataRowImpl.create();
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        // The new row goes after the highest existing seq for this order, e.g. a max of 3 gives
        // seq 4.
        long maxSeq = getMaxSeqFormBsMoProg(orgCode, moCode);
        BigDecimal thisTqty = inParams.getNumeric("this_t_qty"); // 本次转换数量
        BigDecimal thisScrapQty = inParams.getNumeric("this_scrap_qty"); // 本次报废数量
        BigDecimal thisTopTqty = inParams.getNumeric("this_top_t_qty"); // 本次顶部转换数量
        BigDecimal thisBotTqty = inParams.getNumeric("this_bot_t_qty"); // 本次底面转换数
        BigDecimal thisOneQty = inParams.getNumeric("this_oneqty"); // 本次一组转换数量
        BigDecimal thisTwoQty = inParams.getNumeric("this_twoqty"); // 本次二组转换数量
        p.addAll(bsMoRow, new String[]{"org_code", "mo_code"});
        p.setObject("seq", maxSeq + 1);
        p.setObject("pl_code", plCode);
        p.setObject("t_qty", thisTqty);
        p.setObject("top_t_qty", null != thisTopTqty ? thisTopTqty : BigDecimal.ZERO);
        p.setObject("bot_t_qty", null != thisBotTqty ? thisBotTqty : BigDecimal.ZERO);
        p.setObject("scrap_qty", null != thisScrapQty ? thisScrapQty : BigDecimal.ZERO);
        p.setObject("tb_date", masterDaoHelper.getServerDateTime());
        p.setObject("tb_user", requestHelper.getUser().getUserCode());
        p.setObject("one_t_qty", thisOneQty); // 一组转换数量
        p.setObject("two_t_qty", thisTwoQty); // 二组转换数量
        p.setObject("ld_dpart", BigDecimal.ZERO); // 备料分工
        p.setObject("std_cy", stdCy); // 标准循环次数
        // The per-day counters (od_) always start at zero on a new progress row.
        p.setObject("od_t_qty", BigDecimal.ZERO); // 本日转换数量
        p.setObject("od_top_t_qty", BigDecimal.ZERO); // 本日顶部转换
        p.setObject("od_bot_t_qty", BigDecimal.ZERO); // 本日底面转换
        p.setObject("od_one_t_qty", BigDecimal.ZERO); // 本日一组转换
        p.setObject("od_two_t_qty", BigDecimal.ZERO); // 本日二组转换
        masterDaoHelper.insertTable("bs_mo_prog", p);
        return p;
    }

    /**
     * 将回写的单据编号更新到bs_mo_prog工单进度表
     */
    private void updateBsMoProgTfFields(String tfCode, DataRow bsMoProgRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("tf_date", masterDaoHelper.getServerDateTime());
        p.setObject("tf_user", requestHelper.getUser().getUserCode());
        p.setObject("tf_code", tfCode);
        p.setObject("old_org_code", bsMoProgRow.getObject("org_code"));
        p.setObject("old_mo_code", bsMoProgRow.getObject("mo_code"));
        p.setObject("old_seq", bsMoProgRow.getObject("seq"));
        p.setObject("old_tf_date", bsMoProgRow.getObject("tf_date"));
        p.setObject("old_tf_user", bsMoProgRow.getObject("tf_user"));
        p.setObject("old_tf_code", bsMoProgRow.getObject("tf_code"));
        masterDaoHelper.updateTable("bs_mo_prog", p);
    }

    /**
     * 查询等待更新的bs_mo_prog_wp 进度表数据
     */
    private DataTable getWaittingUpdateBsMoProgWpTable(String orgCode, String moCode, int moStat) {
        // The query returns only rows not yet stamped with a tf_code and not cancelled. It skips
        // status 4 and rows already at the target status, so the rows it returns are exactly the
        // ones updateBsMoProgWp still has to move.
        String sql = "select org_code ,mo_code ,seq ,wp_stat ,tf_date ,tf_user ,tf_code ,updated_by ,updated_date\n" +
                " from bs_mo_prog_wp \n" +
                " where org_code=:org_code and mo_code=:mo_code \n" +
                " and tf_code is null and is_cancel='n' \n" +
                " and wp_stat not in (:wp_stat_list) ";
        List<Integer> wpStatList = new ArrayList<>();
        wpStatList.add(4);
        wpStatList.add(moStat);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_stat_list", wpStatList);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 每行数据更新, 作业状态更新为目标工单状态, 更新回写的单据号
     */
    private void updateBsMoProgWp(int moStat, String tfCode, DataTable waittingUpdateBsMoProgwpTable) {
        List<DataRow> updateRowList = new ArrayList<>();
        // Every row gets the same target status and tf_code. Server time is read separately for
        // each row. The old_ values hold the row as it was read.
        waittingUpdateBsMoProgwpTable.forEach(x -> {
            DataRow p = DataRowImpl.create();
            p.setObject("wp_stat", moStat);
            p.setObject("tf_date", masterDaoHelper.getServerDateTime());
            p.setObject("tf_user", requestHelper.getUser().getUserCode());
            p.setObject("tf_code", tfCode);
            p.setObject("old_org_code", x.getObject("org_code"));
            p.setObject("old_mo_code", x.getObject("mo_code"));
            p.setObject("old_seq", x.getObject("seq"));
            p.setObject("old_wp_stat", x.getObject("wp_stat"));
            p.setObject("old_tf_date", x.getObject("tf_date"));
            p.setObject("old_tf_user", x.getObject("tf_user"));
            p.setObject("old_tf_code", x.getObject("tf_code"));
            updateRowList.add(p);
        });
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateRowList);
    }

    /**
     * 插入单据日志
     */
    private void insertBsDocLog(String confirmUserCode, String cause, DataRow bsMoPreTranDataRow, DataRow bsMoUpdateParam, DataRow bsMoProgUpdateParam) {
        String orgCode = bsMoPreTranDataRow.getString("org_code");
        String moCode = bsMoPreTranDataRow.getString("mo_code");
        int mtrlTfType = bsMoPreTranDataRow.getInt("mtrl_tf_type");
        int mtoolTfType = bsMoPreTranDataRow.getInt("mtool_tf_type");
        int postTfType = bsMoPreTranDataRow.getInt("post_tf_type");
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3); // 单据来源类型
        // The raw type codes are turned into their display names before they are formatted into
        // the remark.
        String mtrlTfTypeName = columnMapHelper.getColumnValueName("mtrl_tf_type", mtrlTfType);
        String mtoolTfTypeName = columnMapHelper.getColumnValueName("mtool_tf_type", mtoolTfType);
        String postTfTypeName = columnMapHelper.getColumnValueName("post_tf_type", postTfType);
        StringBuilder remarkSb = new StringBuilder();
        remarkSb.append(messageHelper.getAsFormat("mes.msg.0277",
                new Object[]{mtrlTfTypeName, mtoolTfTypeName, postTfTypeName}));
        // The confirming user and cause go on a second remark line only when a cause is given.
        if (StringUtils.isNotEmpty(cause)) {
            remarkSb.append(System.lineSeparator());
            remarkSb.append(messageHelper.getAsFormat("smt.msg.0743", new Object[]{confirmUserCode, cause}));
        }
        body.setObject("remark", remarkSb.toString());
        bsLogDto.add("bs_mo").addAll(bsMoUpdateParam);
        bsLogDto.add("bs_mo_prog").addAll(bsMoProgUpdateParam);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 生成预扫描信息, 按工单-机台-料箱-位置类型对数据分组, 若smt_mo_prescan_hd中不存在该分组则生成头表及明细.
     */
    private void insertSmtMoPrescan(String orgCode, DataTable smtMoPrescanHdDataTable, List<DataRow> dsPreScanRowList) {
        // This changes the caller's rows in place. A missing or empty pos_type_t becomes 0, and 3
        // is folded into 1, so both map to the same group and header.
        dsPreScanRowList.forEach(x -> {
            if (x.notExistsOrIsEmpty("pos_type_t")) {
                x.setInt("pos_type_t", 0);
            }
            if (x.getInt("pos_type_t") == 3) {
                x.setInt("pos_type_t", 1);
            }
        });
        // The key is the plain concatenation of task, machine, box and position type, e.g. "M1" +
        // "D2" + "S3" + 1 gives "M1D2S31". It must be built in the same field order as the header
        // keys below for the contains check to match.
        Map<String, List<DataRow>> dsPreScanGroupMap = dsPreScanRowList.stream().collect(Collectors.groupingBy(x -> {
            String mnCodeT = x.getString("mn_code_t");
            String devCodeT1 = x.getString("dev_code_t");
            String subCodeT1 = x.getString("sub_code_t");
            int posTypeT1 = x.getInt("pos_type_t");
            return mnCodeT + devCodeT1 + subCodeT1 + posTypeT1;
        }));
        // The existing headers are keyed the same way from mo_code, dev_code, sub_code and
        // pos_type. A group whose key is already here gets no new header and no detail rows.
        List<String> smtMoPrescanHdStrList = smtMoPrescanHdDataTable.stream().map(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_type")).collect(Collectors.toList());
        for (Map.Entry<String, List<DataRow>> entry : dsPreScanGroupMap.entrySet()) {
            String currentGroupKey = entry.getKey();
            if (smtMoPrescanHdStrList.contains(currentGroupKey)) {
                continue;
            }
            List<DataRow> currentGroupDsPreScanRowList = entry.getValue();
            // Header values come from the first row of the group. They are the same for every row
            // in it because they make up the group key.
            DataRow dsPreScanRow = currentGroupDsPreScanRowList.get(0);
            String moCodeT = dsPreScanRow.getString("mn_code_t");
            String devCodeT = dsPreScanRow.getString("dev_code_t");
            String subCodeT = dsPreScanRow.getString("sub_code_t");
            int posTypeT = dsPreScanRow.getInt("pos_type_t");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("dn_rule_code", "SMT_PRESL_CODE");
            // Each new header gets its own code from the SMT_PRESL_CODE numbering rule.
            String preslCode = bsService.createCode(p);
            DataRow insertHdRow = DataRowImpl.create();
            insertHdRow.setObject("org_code", orgCode);
            insertHdRow.setObject("presl_code", preslCode);
            insertHdRow.setObject("mo_code", moCodeT);
            insertHdRow.setObject("wp_code", "-");
            insertHdRow.setObject("dev_code", devCodeT);
            insertHdRow.setObject("sub_code", subCodeT);
            insertHdRow.setObject("pos_type", posTypeT);
            insertHdRow.setObject("presl_stat", 1);
            masterDaoHelper.insertTable("smt_mo_prescan_hd", insertHdRow);
            // Detail seq restarts at 1 for each header and follows the order of the rows within
            // the group.
            int seq = 0;
            List<DataRow> smtMoPrescanDtRowList = new ArrayList<>();
            for (DataRow currentDsPreScanRow : currentGroupDsPreScanRowList) {
                DataRow insertDtRow = DataRowImpl.create();
                insertDtRow.setObject("org_code", orgCode);
                insertDtRow.setObject("presl_code", preslCode);
                seq++;
                insertDtRow.setObject("seq", seq);
                insertDtRow.setObject("pos_code", currentDsPreScanRow.getString("pos_code_t"));
                insertDtRow.setObject("lpn_id", currentDsPreScanRow.getObject("lpn_id"));
                insertDtRow.setObject("main_code", currentDsPreScanRow.getObject("main_code"));
                insertDtRow.setObject("feeder_code", currentDsPreScanRow.getObject("feeder_code"));
                smtMoPrescanDtRowList.add(insertDtRow);
            }
            masterDaoHelper.insertTable("smt_mo_prescan_dt", smtMoPrescanDtRowList);
        }
    }

    /**
     * 更新备料表回写单据编号
     */
    private void updateMesMoMtrlLdTfCode(String orgCode, String moCode, String tfCode) {
        // Only rows without a tf_code, either null or empty, are stamped. Rows already written
        // back keep their existing code.
        String sql = "update mes_mo_mtrl_ld set tf_code=:tf_code " +
                " where org_code=:org_code and mo_code=:mo_code and (tf_code is null or tf_code ='')";
        DataRow p = DataRowImpl.create();
        p.setObject("tf_code", tfCode);
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * 批量更新料盘上料信息, 动作指示为5时将料盘库存标记为已用完
     */
    private void batchUpdateWithUnUseUpList(String orgCode, String tfCode, String moCode, List<DataRow> tmpUnUseUpRowList) {
        // Two batch queries replace per-row lookups. Stock rows are fetched for every lpn_id,
        // although they are only used for rows with tf_m_stat 5.
        Set<Long> mnIncSet = tmpUnUseUpRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());
        Set<String> lpnIdSet = tmpUnUseUpRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
        // 批量查询
        List<DataRow> bsMnLpnRowList = getBsMnLpnBatch(orgCode, new ArrayList<>(mnIncSet));
        List<DataRow> bsLpnStockRowList = getBsLpnStockBatch(orgCode, new ArrayList<>(lpnIdSet));

        // 批量更新
        List<DataRow> tmpUpdateBsMnLpnList = new ArrayList<>();
        List<DataRow> tmpUpdateBsLpnStockList = new ArrayList<>();
        for (DataRow tbResultRow : tmpUnUseUpRowList) {
            long mnInc = tbResultRow.getLong("mn_inc");
            String lpnId = tbResultRow.getString("lpn_id");
            int tfMmStat = tbResultRow.getInt("tf_m_stat");
            Optional<DataRow> bsMnLpnFindFirst = bsMnLpnRowList.stream().filter(x -> x.getLong("mn_inc") == mnInc).findFirst();
            // A mn_inc with no bs_mn_lpn row aborts the whole batch. Updates are only collected
            // here and written after the loop, but log entries for earlier rows have already been
            // inserted by then.
            if (!bsMnLpnFindFirst.isPresent()) {
                String mnIncName = messageHelper.getColumn("mn_inc");
                String msg = messageHelper.getAsFormat("common.undefined.with.org",
                        new Object[]{mnIncName, mnInc, orgCode});
                throw new BusinessException(msg);
            }
            DataRow oldBsMnLpnRow = bsMnLpnFindFirst.get();
            // The action code maps to the loading status as follows: 1 gives 4, 2 gives 1, 3 gives
            // 6 and 5 gives 3. Any other code gives 0.
            int lpnMpStat = 0;
            if (tfMmStat == 1) {
                lpnMpStat = 4;
            }
            if (tfMmStat == 2) {
                lpnMpStat = 1;
            }
            if (tfMmStat == 3) {
                lpnMpStat = 6;
            }
            if (tfMmStat == 5) {
                lpnMpStat = 3;
            }

            DataRow p = DataRowImpl.create();
            p.setObject("tf_code", tfCode);
            p.setObject("mp_stat_t", tbResultRow.getObject("mp_stat_t")); //状态
            p.setObject("tf_m_stat", tbResultRow.getObject("tf_m_stat")); //动作指示
            p.setObject("lpn_mp_stat", lpnMpStat); //上料状态
            p.setObject("mn_code_t", tbResultRow.getObject("mn_code_t")); //任务
            p.setObject("wp_code_t", tbResultRow.getObject("wp_code_t")); //作业
            p.setObject("pl_code_t", tbResultRow.getObject("pl_code_t")); //线别
            p.setObject("dev_code_t", tbResultRow.getObject("dev_code_t")); //机台号
            p.setObject("sub_code_t", tbResultRow.getObject("sub_code_t")); //料箱
            p.setObject("pos_code_t", tbResultRow.getObject("pos_code_t")); //位置
            p.setObject("is_auto_bind", tbResultRow.getObject("is_auto_bind")); //是否自动绑定
            p.setObject("is_check_qty", tbResultRow.getObject("is_check_qty")); //挂料数量是否校验
            p.setObject("check_cause", tbResultRow.getObject("check_cause")); //校验异常原因
            p.setObject("updated_by", requestHelper.getUser().getUserCode());
            p.setObject("updated_date", masterDaoHelper.getServerDateTime());

            p.setObject("old_mn_inc", oldBsMnLpnRow.getObject("mn_inc")); //id
            p.setObject("old_tf_code", oldBsMnLpnRow.getObject("tf_code")); //单据编号
            p.setObject("old_mp_stat_t", oldBsMnLpnRow.getObject("mp_stat_t")); //状态
            p.setObject("old_tf_m_stat", oldBsMnLpnRow.getObject("tf_m_stat")); //动作指示
            p.setObject("old_lpn_mp_stat", oldBsMnLpnRow.getObject("lpn_mp_stat")); //上料状态
            p.setObject("old_mn_code_t", oldBsMnLpnRow.getObject("mn_code_t")); //任务
            p.setObject("old_wp_code_t", oldBsMnLpnRow.getObject("wp_code_t")); //作业
            p.setObject("old_pl_code_t", oldBsMnLpnRow.getObject("pl_code_t")); //线别
            p.setObject("old_dev_code_t", oldBsMnLpnRow.getObject("dev_code_t")); //机台号
            p.setObject("old_sub_code_t", oldBsMnLpnRow.getObject("sub_code_t")); //料箱
            p.setObject("old_pos_code_t", oldBsMnLpnRow.getObject("pos_code_t")); //位置
            p.setObject("old_is_auto_bind", oldBsMnLpnRow.getObject("is_auto_bind")); //是否自动绑定
            p.setObject("old_is_check_qty", oldBsMnLpnRow.getObject("is_check_qty")); //挂料数量是否校验
            p.setObject("old_check_cause", oldBsMnLpnRow.getObject("check_cause")); //校验异常原因
            tmpUpdateBsMnLpnList.add(p);
            if (tfMmStat == 5) {
                Optional<DataRow> bsLpnStockFindFirst = bsLpnStockRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId)).findFirst();
                if (!bsLpnStockFindFirst.isPresent()) {
                    String lpnIdName = messageHelper.getColumn("lpn_id");
                    String msg = messageHelper.getAsFormat("common.undefined.with.org",
                            new Object[]{lpnIdName, lpnId, orgCode});
                    throw new BusinessException(msg);
                }
                DataRow bsLpnStockRow = bsLpnStockFindFirst.get();
                String isUseup = bsLpnStockRow.getString("is_useup");
                // A reel already marked used up gets no second update and no second EVT_MES00006
                // log.
                if (!StringUtils.equals(isUseup, "y")) {
                    DataRow p2 = DataRowImpl.create();
                    p2.setObject("is_useup", "y");
                    p2.setObject("updated_by", requestHelper.getUser().getUserCode());
                    p2.setObject("updated_date", masterDaoHelper.getServerDateTime());
                    p2.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id")); //lpn_id
                    p2.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup")); //IS_USEUP   是否用完
                    tmpUpdateBsLpnStockList.add(p2);

                    BsLogDto bsLogDto = new BsLogDto();
                    DataRow body = bsLogDto.getBody();
                    body.setObject("org_code", orgCode);
                    body.setObject("evt_code", "EVT_MES00006");
                    // The log body copies lpn_id, lpn and mtrl_code from the stock row and adds
                    // the order code.
                    body.addAll(bsLpnStockRow, new String[]{"lpn_id", "lpn", "mtrl_code"});
                    body.setObject("mo_code", moCode);
                    bsLogDto.add("bs_lpn_stock").addAll(p2);
                    bsService.insertBsLog(bsLogDto);
                }
            }
        }
        // Each table is written only when at least one row was collected, so an empty input list
        // writes nothing.
        if (tmpUpdateBsMnLpnList.size() > 0) {
            masterDaoHelper.updateTable("bs_mn_lpn", tmpUpdateBsMnLpnList);
        }
        if (tmpUpdateBsLpnStockList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_stock", tmpUpdateBsLpnStockList);
        }

    }
}
