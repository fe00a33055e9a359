package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 检查连批对应的基本信息
     * @param mesWpContext 提交的相关参数
     */
    @SuppressWarnings("unchecked")
	public void mesLbCodeInfo(final DataRow mesWpContext) {
        String isLbwpByGrp = "n";  // 连批 是否连批作业
        // 根据工单号加载工单信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            final DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            if (null != moInfo) {
                mesWpContext.setObject("mo_info", moInfo);
                mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
                mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
            }
        }
        if(mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")){
            final DataRow wpInfo = this.getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
            // The work process turns on group mode only when the caller left is_lbwp_by_grp empty.
            // A caller's explicit value wins.
            if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") && "y".equals(wpInfo.getString("is_bat_exec"))) {
                isLbwpByGrp = "y";
            }
        }

        if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
            isLbwpByGrp = "y";
        }
        // Normalised to "y" or "n", because later checks compare against both literals.
        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
        final List<DataRowImpl> curLbs = new ArrayList<>();

        DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 未传入批次时按临时批次组加载批次
        if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
            // Loading by temporary group needs mo_code, because lots are matched by order and the
            // window starts at the order's creation date.
            checkHelper.checkParams(mesWpContext, new String[] {"mo_code"}, 3L);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            // The upper bound is one day past server time, so lots created today are included.
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String lbSql = "select lb_code from mes_mo_lb\nwhere org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp and created_date between :before_date and :after_date";
            DataTable dataTable =  masterDaoHelper.select(lbSql, mesWpContext);
            // An unknown or empty temporary group is an error rather than an empty scan.
            if (dataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0800", new Object[] {mesWpContext.getString("tmp_lb_grp")}));
            } else {
                curLbsDataTable = dataTable;
                mesWpContext.setObject("cur_lbs", curLbsDataTable);
            }
        }

        if(curLbsDataTable.isNotEmpty()){
            //判断重复添加相同的批次
            final HashSet<String> repeat = new HashSet<>(); //记录下已经存在hashset中的对象数据
            for (DataRow mesMoLbDataRow : curLbsDataTable.getRows()) {
                // HashSet.add returns false on a repeat, so the first duplicated lot code is
                // reported.
                if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0801", new Object[] {mesMoLbDataRow.getString("lb_code")}));
                }
            }
            final List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            // Every loaded lot gets the product code of its own order. The current order's code
            // comes from mo_info; other orders are read from bs_mo.
            Map<String, List<DataRowImpl>> mesMoLbByMoCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            if (mesMoLbByMoCode.size() > 0){
                for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbByMoCode.entrySet()){
                    String moCode = entry.getKey();
                    List<DataRowImpl> mesMoLbList = entry.getValue();
                    String prodCode = null;
                    if (moCode.equals(moInfo.getString("mo_code"))){
                        prodCode = moInfo.getString("prod_code");
                    }else{
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", moCode);
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", dataRow,1L);
                        prodCode = bsMoDataRow.getString("prod_code");
                    }
                    for (DataRow mesMoLb : mesMoLbList){
                        mesMoLb.setString("prod_code", prodCode);
                    }
                }
            }
            Map<String, List<DataRowImpl>> mesMoLbByLbCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
            // Only a present but empty init_lbtype_code is rejected; a missing key passes.
            if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
            }
            // Rejects an order whose routing has a transfer step switching back to the order's
            // initial lot type. Only the first such step is reported.
            String sql = "select a.mo_code, a.wp_code, a.new_lbtype_code\n" +
                    " from bs_mo_tpwp a\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y' and a.new_lbtype_code is not null" +
                    " and exists (select 1 from bs_mo x where x.org_code = a.org_code and x.mo_code = a.mo_code and x.init_lbtype_code = a.new_lbtype_code)";
            DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, moInfo);
            if (bsMoTpwpDataTable.isNotEmpty()){
                DataRow dataRow = bsMoTpwpDataTable.get(0);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1199", new Object[] {dataRow.getString("mo_code"), dataRow.getString("new_lbtype_code"), dataRow.getString("wp_code")}));
            }

            // Re-read because line 74 may have replaced cur_lbs.
            DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (final Iterator iterator = newCurLbDataTable.getRows().iterator(); iterator.hasNext();) {
                final DataRow curLb = (DataRow) iterator.next();
                String lbCode = curLb.getString("lb_code");
                // Set on the context so the undefined message at 189 can name org_code, mo_code
                // and lb_code.
                mesWpContext.setString("lb_code", lbCode);

                DataRowImpl lbInfo = null;
                if (mesMoLbByLbCode.containsKey(lbCode)) {
                    lbInfo = mesMoLbByLbCode.get(lbCode).get(0);
                }
                // For mo_type 2, a lot not found or owned by another order is traced back by
                // checkCustomerReturnLb. The found lot's product code is passed on when there is
                // one.
                if(moInfo.getInt("mo_type") == 2 && (null == lbInfo || !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code")))) {
                    // 客户退回批次追溯对应工单
                    lbInfo = this.checkCustomerReturnLb(moInfo, lbCode, null != lbInfo ? lbInfo.getString("prod_code") : null);
                }
                // 批次属于其他工单时处理跨单返回
                if (null != lbInfo && lbInfo.getInt("wp_rs") == 0 && lbInfo.getInt("ng_judge_type") == 4
                        && moInfo.getInt("mo_type") == 1 && !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
                    if (!lbInfo.getString("prod_code").equals(moInfo.getString("prod_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886", new Object[] {lbCode,
                                columnMapHelper.getColumnValueName("mo_type", 1)}));
                    }
                    //过滤掉原始批次相同批次组, 添加用于连批作业
                    List<DataRow> acrossLbSource = new ArrayList<>(); //跨单返回值
                    List<DataRow> otherGrpLbs = new ArrayList<>();
                    //处理连批
                    if ("y".equals(isLbwpByGrp) && lbInfo.existsAndNotEmpty("lb_grp")) {
                        final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                        if(null != map && map.size() > 0) {
                            if (null == map.get(lbInfo.getString("lb_grp"))) {
                                // The lot is skipped and never reaches cur_lbs when its group
                                // entry is missing or already set to null at line 209 or 227. Once
                                // a group has been handled through one scanned lot, the other
                                // scanned lots of that group are dropped here.
                                continue;
                            }
                            final List<DataRow> grpLbs = map.get(lbInfo.getString("lb_grp"));
                            otherGrpLbs = grpLbs.stream().filter(lb -> !lbCode.equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                            // 校验当前批次与相同批次组的其余批次
                            if(otherGrpLbs.size()>0) {
                                checkLbAndGrpLbAsSample(lbInfo, otherGrpLbs);
                            }
                        }
                    }
                    //处理跨单返回
                    lbInfo = this.checkInsideReturnLb(moInfo, lbInfo, acrossLbSource);
                    //被影响到的其余相同批次组批次，添加标记
                    if (acrossLbSource.size() > 0 && otherGrpLbs.size() > 0) {
                        for (DataRow lbGrp : otherGrpLbs) {
                            DataRow updateDataRow = DataRowImpl.create();
                            updateDataRow.setObject("old_org_code", lbGrp.getObject("org_code"));
                            updateDataRow.setObject("old_mo_code", lbGrp.getObject("mo_code"));
                            updateDataRow.setObject("old_lb_code", lbGrp.getObject("lb_code"));
                            updateDataRow.setObject("old_is_chg_lb", lbGrp.getObject("is_chg_lb"));
                            updateDataRow.setObject("old_chg_mo_code", lbGrp.getObject("chg_mo_code"));
                            updateDataRow.setObject("old_chglb_user", lbGrp.getObject("chglb_user"));
                            updateDataRow.setString("is_chg_lb", "y");
                            updateDataRow.setString("chglb_user", requestHelper.getUser().getUserCode());
                            updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
                            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
                            acrossLbSource.add(updateDataRow);
                        }
                    }
                    if (acrossLbSource.size() > 0) {
                        // Written only when non-empty, so an empty list never replaces a value
                        // already in the context.
                        mesWpContext.setObject("across_lb_source", acrossLbSource);
                    }
                }
                // 工单中未找到批次，查找外部批次
                if (null == lbInfo) {
                    lbInfo = this.checkExternalLb(moInfo, lbCode);
                }
                if (null == lbInfo) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] {"org_code", "mo_code", "lb_code"}));
                }
                this.addLbMasInfo(lbInfo);
                final DataRowImpl curLbDb = lbInfo;
                // Sums only the other lots of the group, never the current one. With other lots of
                // quantity 10 and 5, lb_grp_capacity becomes 15. It stays 0 when group mode is off
                // or the group has no other lots.
                BigDecimal totalCapacity = BigDecimal.valueOf(0L);
                // 普通连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp") && "n".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("lb_grp"))) {
                            // Same consumption check for the ordinary-group branch; a lot whose
                            // group was consumed by an earlier lot is left out of cur_lbs.
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        // Stored on the lot so the loop at 267 can copy this scan's inputs to
                        // every other lot of the group.
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        // Marks the group as consumed in the shared lbs_by_grp map, so later
                        // scanned lots of the same group take the continue at 151, 199 or 217.
                        // Their quantities are already counted in this lot's lb_grp_capacity.
                        map.put(curLbDb.getString("lb_grp"), null);
                    }
                }
                // 临时批次组连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("tmp_lb_grp") && "y".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("tmp_lb_grp"))) {
                            // Temporary-group counterpart of line 199; the map is keyed by
                            // tmp_lb_grp here instead of lb_grp.
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("tmp_lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        map.put(curLbDb.getString("tmp_lb_grp"), null);
                    }
                }
                // 批次组其余批次的数量合计
                lbInfo.setNumeric("lb_grp_capacity", totalCapacity);

                // 备注
                if (curLb.existsAndNotEmpty("lbwp_remark")) {
                    curLbDb.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                }

                if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                    curLbDb.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                }

                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    curLbDb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                }
                if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                    curLbDb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                }
                // Values sent with the scan take precedence over the lot's own and the context
                // defaults below.
                if (curLb.existsAndNotEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", curLb.getInt("cur_rs"));
                }
                if (curLb.existsAndNotEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", curLb.getInt("final_rs"));
                }
                // 批次解绑标志
                if ("y".equals(curLbDb.getString("is_tf_lb"))) {
                    if (curLbDb.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                        curLbDb.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                    }
                }
                // 结果参数处理 未设置时取作业上下文的值
                if (curLbDb.notExistsOrIsEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                }
                if (curLbDb.notExistsOrIsEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", mesWpContext.getInt("final_rs"));
                }
                // Scan inputs are copied to the other group lots, but their cur_rs and final_rs
                // are only defaulted, never taken from the caller.
                if(curLbDb.existsAndNotEmpty("grp_other_lbs")) {
                    final List<DataRow> grpOtherLbs = (List<DataRow>) curLbDb.getObject("grp_other_lbs", List.class);
                    for (final DataRow lbGrp : grpOtherLbs) {
                        if (curLb.existsAndNotEmpty("lbwp_remark")) {
                            lbGrp.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                        }

                        if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                            lbGrp.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                        }

                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                            lbGrp.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                        }
                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                            lbGrp.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                        }

                        if (lbGrp.notExistsOrIsEmpty("cur_rs")) {
                            lbGrp.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                        }
                        if (lbGrp.notExistsOrIsEmpty("final_rs")) {
                            lbGrp.setInt("final_rs", mesWpContext.getInt("final_rs"));
                        }

                        // 批次组批次解绑标志
                        if (lbGrp.existsAndNotEmpty("is_tf_lb") && lbGrp.getString("is_tf_lb").contentEquals("y")) {
                            if (lbGrp.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                                lbGrp.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                            }
                        }
                    }
                }
                // A lot transferred to a different code is rejected unless is_unbind_lbwp is set
                // to something other than "n". The flag can only come from the caller, at line
                // 257.
                if (curLbDb.existsAndNotEmpty("new_lb_code") && !curLbDb.getString("new_lb_code").equals(curLbDb.getString("lb_code"))) {
                    if (curLbDb.notExistsOrIsEmpty("is_unbind_lbwp") || curLbDb.getString("is_unbind_lbwp").equals("n")) {
                        String newLbCode = curLbDb.getString("new_lb_code");
                        // "-" means the lot was split into codes held in mes_mo_tflb, so the real
                        // codes are looked up for the message.
                        if ("-".equals(newLbCode)) {
                            sql = "select new_lb_code from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                            DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbDb.asMap());
                            if (mesMoTflbDataTable.isNotEmpty()) {
                                List<String> newLbCodeList = (List<String>)mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                                        .collect(Collectors.toList());
                                // At most three successor codes go into the message. Five rows
                                // give the first three joined with "、". With no rows the message
                                // shows "-" itself.
                                if (newLbCodeList.size() > 3) {
                                    newLbCodeList = newLbCodeList.subList(0, 3);
                                }
                                newLbCode = String.join("、", newLbCodeList);
                            }
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbDb.getString("lb_code"), newLbCode}));
                    }
                }
                // A lot already moved to another order cannot be scanned; chg_mo_code names that
                // order in the message.
                if ("y".equals(curLbDb.getString("is_chg_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0807", new Object[] {curLbDb.getString("lb_code"), curLbDb.getString("chg_mo_code")}));
                }
                curLbs.add(curLbDb);
            }
        }
        // cur_lbs is replaced with the enriched lot rows; the first of them becomes lb_info.
        DataTable dataTable = new DataTable();
        dataTable.addRows(curLbs);
        mesWpContext.setObject("cur_lbs", dataTable);
        final DataRow firstLbInfo = curLbs.get(0);
        mesWpContext.setObject("lb_info", curLbs.get(0));
        // Without cl_code, a first lot that already completed this work process and was
        // transferred is rejected. The lookup excludes tf_src_type 2 and 3 and joins with ","
        // instead of "、".
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && "y".equals(curLbs.get(0).getString("is_wp_cmp"))
                && "y".equals(firstLbInfo.getString("is_tf_lb")) && firstLbInfo.existsAndNotEmpty("new_lb_code")) {
            String newLbCode = firstLbInfo.getString("new_lb_code");
            if ("-".equals(newLbCode)) {
                final String sql = "select new_lb_code from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
                DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbs.get(0).asMap());
                if (mesMoTflbDataTable.isNotEmpty()) {
                    List<String> newLbCodeList = (List<String>)mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                            .collect(Collectors.toList());
                    if (newLbCodeList.size() > 3) {
                        newLbCodeList = newLbCodeList.subList(0, 3);
                    }
                    newLbCode = String.join(",", newLbCodeList);
                }
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbs.get(0).getString("lb_code"), newLbCode}));
        }
        // The front and back board check is skipped when cl_code is given or wp_type is 9 or 7. A
        // returned order replaces the context's order fields, so everything from line 361 on uses
        // that order.
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && (mesWpContext.notExistsOrIsEmpty("wp_type")
                || (mesWpContext.getInt("wp_type") != 9 && mesWpContext.getInt("wp_type") != 7))) {//wp_type 为 9 或 7 时不判断
            final DataRow otherSmtMoDataRow = this.checkLbIdIsSmtMoFrontAndBack((DataRow)mesWpContext.getObject("mo_info", DataRow.class), curLbs.get(0));
            if (null != otherSmtMoDataRow) {
                mesWpContext.setObject("mo_info", otherSmtMoDataRow);
                mesWpContext.setString("mo_code", otherSmtMoDataRow.getString("mo_code"));
                mesWpContext.setInt("mo_type", otherSmtMoDataRow.getInt("mo_type"));
                mesWpContext.setString("prod_code", otherSmtMoDataRow.getString("prod_code"));
                mesWpContext.setString("prod_name", otherSmtMoDataRow.getString("prod_name"));
                mesWpContext.setString("phase_code", otherSmtMoDataRow.getString("phase_code"));
                mesWpContext.setString("pl_code", otherSmtMoDataRow.getString("pl_code"));
            }
        }
        // Re-read because line 352 may have switched the order.
        final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
        }
        final List<DataRowImpl> wpList = this.getWpList(moInfo);
        mesWpContext.setObject("mo_tpwps", wpList);
        // Uses the context mo_code, which may differ from the scanned one after line 353.
        final List<DataRowImpl> tpstruList = this.getTpstruList(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), wpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);
        //wp_type 为空或者不等于9 都要进行校验
        if (mesWpContext.notExistsOrIsEmpty("wp_type") || mesWpContext.getInt("wp_type") != 9) {
            this.lbAcrossMoWp(mesWpContext);
        }
        checkLbMasInfo(mesWpContext);

        //判断批次是否返工
        DataRow dataRow = DataRowImpl.create();
        // A copy of the first lot, so the query binds its org_code, mo_code and lb_code.
        dataRow.addAll(curLbs.get(0));
        String sql = "select global_id from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        // is_rework is only ever set to "y" here, never cleared.
        if (masterDaoHelper.hasData(sql, dataRow)) {
            mesWpContext.setString("is_rework", "y");
        }
        // Checked last, so a rejected lot has already changed cur_lbs, lb_info and possibly
        // is_rework in the context.
        if (curLbs.get(0).existsAndNotEmpty("lb_is_out") && "y".equals(curLbs.get(0).getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", new Object[] {curLbs.get(0).getString("lb_code")}));
        }
    }

}
