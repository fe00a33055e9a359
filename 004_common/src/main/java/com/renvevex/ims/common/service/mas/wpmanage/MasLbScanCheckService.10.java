package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {

    /**
     * Returns the processes the label may be scanned at next, also putting retest_wps into the
     * context when the label already has a current process.
     */
    private List<DataRowImpl> getLbWps(DataRow mesWpContext, DataRow lbInfo, List<DataRowImpl> mesMoLbwpUnos) {
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);

        List<DataRowImpl> nextWpList = new ArrayList<>();

        DataRowImpl lbwpInfo = lbInfo.getObject("lbwp_info", DataRowImpl.class);

        if (lbInfo.existsAndIsEmpty("mo_tpwp_id")) {
            if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {//返工区拆出来的条码，需要收集返工具体工序
                // Only the first process with the matching id is used; no match leaves the list
                // empty.
                List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
                    nextWpList.add(findByMoTpwpId.get(0));
                }
            } else {
                // Every process flagged as first is offered, so there can be several.
                List<DataRowImpl> firstWps = moTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).collect(Collectors.toList());
                nextWpList.addAll(firstWps);
            }
        } else {

            List<DataRowImpl> retestWpList = null; //需要复测的工序
            // A wp_rs of 0 skips the retest lookup, and null is then written into the context,
            // replacing any earlier value.
            if (lbInfo.getInt("wp_rs") != 0) { //非入站扫描
                retestWpList = getPrevRetestWps(lbInfo.getString("org_code"), lbInfo.getString("mo_code"), lbInfo.getString("lb_code"), moTpwpList);
            }

            mesWpContext.setObject("retest_wps", retestWpList);

            //如果是暂停工序，则不需要扫描出站条码
            boolean pass = (lbInfo.getInt("wp_rs") != 99 && 1 == lbInfo.getInt("wp_flow_stat")) || (null != lbwpInfo && lbwpInfo.getString("is_clct_wp").equals("n"));
            if (pass) {
                // Only a wp_rs of 1 counts as a pass; every other result is passed on as "n".
                String isPass = lbInfo.getInt("wp_rs") == 1 ? "y" : "n";
                DataRow curWpInfo = lbwpInfo;

                //如果是随机命中的工序，且不是第一道命中的工序，则以第一道命中工序为当前工序
                if (null != curWpInfo && curWpInfo.existsAndNotEmpty("par_wp_grp") && curWpInfo.getInt("par_wp_grp_type") == 2) {
                    List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(lbwpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
                    DataRow firstRandomWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                    if (!firstRandomWp.getString("mo_tpwp_id").equals(curWpInfo.getString("mo_tpwp_id"))) {
                        curWpInfo = firstRandomWp;
                    }
                }

                //并行工序也需要要先完成(手动命中)，再如果随机命中
                String parWpGrp = null;
                if (null != lbwpInfo  && lbwpInfo.existsAndNotEmpty("par_wp_grp") && lbwpInfo.getInt("par_wp_grp_type") == 1) {
                    parWpGrp = lbwpInfo.getString("par_wp_grp");
                }

                //如果是并行组中的某道工序，并且其他工序没有完成到，则继续扫该并行组的其他工序，或者该组全部工序扫完，则扫随机命中
                List<DataRowImpl> nextParWps = new ArrayList<>();
                // Remaining parallel members are offered only on a pass; once every member has a
                // rework record, the next step is looked up from the group's lowest-seq member.
                if (!StringUtils.isEmpty(parWpGrp) && lbInfo.getInt("wp_rs") == 1) {
                    String finalParWpGrp = parWpGrp;

                    List<DataRow> parWpGrps = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(finalParWpGrp)).collect(Collectors.toList());

                    nextParWps = getParWpGrpWps(parWpGrp, moTpwpList, mesMoLbwpUnos);
                    if (nextParWps == null || nextParWps.size() < 1) {
                        DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                        curWpInfo = firstParWp;
                    }
                }


                String wpCode = null;
                if (null != curWpInfo) {
                    wpCode = curWpInfo.getString("wp_code");
                }
                List<DataRowImpl> bsMoTpwps  = new ArrayList<>();
                if (nextParWps != null && nextParWps.size() > 0) {
                    bsMoTpwps = nextParWps;
                } else {
                    bsMoTpwps = getNextLbwps(0, wpCode, isPass, mesWpContext);
                }


                if (bsMoTpwps == null) {
                    bsMoTpwps = new ArrayList<>();
                }

                if (retestWpList != null && retestWpList.size() > 0) {
                    bsMoTpwps.addAll(retestWpList);
                }

                // A set next_mo_tpwp_id overrides every candidate found above, including retest
                // processes; the list is cleared and holds at most that one process.
                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    bsMoTpwps.clear();
                    List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                    if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
                        bsMoTpwps.add(findByBsMoTpwpId.get(0));
                    }
                }

                // With no candidates the scan is rejected; a label marked is_wp_cmp gets its own
                // message key.
                if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
                    if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{lbInfo.getString("lb_code")}));
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
                }

                DataRowImpl curNextWp = null;
                for (DataRowImpl bsMoTpwp : bsMoTpwps) {
                    nextWpList.add(bsMoTpwp);
                    if (bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))) {
                        curNextWp = bsMoTpwp;
                    }
                }

                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    if (curNextWp == null) {
                        List<String> nextWpCodeList = nextWpList.stream().map(b -> b.getString("wp_code") + "：" + b.getString("wp_name")).collect(Collectors.toList());
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0843", new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
                    }
                    // The result is narrowed to the one designated process.
                    nextWpList = new ArrayList<>();
                    nextWpList.add(curNextWp);
                }
            } else {
                // When the label does not move on, its current process row is returned, which may
                // be null.
                nextWpList.add(lbwpInfo);
            }
        }

        return nextWpList;
    }

    //根据条码编号，获得指定工单里面的条码已返工的工序，便于排除
    private List<DataRowImpl> getMesMoLbwpUnos(DataRow moInfo, DataTable curLbDataTable) {
        List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbwpUnoList = new ArrayList<>(lbCodeList.size() * 2);
        // Codes are split into batches of 500 for the IN list; 1200 labels give three queries of
        // 500, 500 and 200, all sharing one parameter row.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

        DataRow dataRow = DataRowImpl.create();
        //命令参数
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the order's creation date to one day past the current server time.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.lb_code, m.mo_tpwp_id\n from mes_mo_lbwp_uno m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbwpUnoList.addAll(dataTable.getRows());
        }
        return mesMoLbwpUnoList;
    }

    /**
     * 查询条码所有需要的工序（包含就工序，从条码进度表来取数据）
     *
     * @param orgCode 组织编号
     * @param moCode  工单编号
     * @param lbCodes 条码编号列表
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLbs(String orgCode, String moCode, List<String> lbCodes) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setObject("lb_code", lbCodes);
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        DataTable dataTable = new DataTable();

        // Label codes are queried in batches of 200 and the results appended, so the ORDER BY
        // holds within each batch only, not across the combined table.
        List<List<String>> grpList = BsUtils.splitList(lbCodes, 200);
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.*,n'y' self_lbwp,b.lb_work_type lb_stat from mes_mo_lbwp m\n left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n left join mes_mo_lb_mas lb on m.org_code = lb.org_code and m.mo_code=lb.mo_code \n and m.lb_code = lb.lb_code \n left join mes_mo_lb molb on m.org_code = molb.org_code and m.mo_code=molb.mo_code \n and m.lb_code = molb.lb_code \n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) \n and not exists (select 1 from mes_mo_lbcl_dt \n where lbwp_id = m.lbwp_id) and m.rework_tp_code is null and \n (b.lb_work_type = 2 or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n or (b.lb_work_type = 1\n and lb.lb_stat = 1 and (lb.wp_flow_qty = 0 or lb.wp_flow_qty is null ) and molb.lbwp_id =\n m.lbwp_id) \n ) and b.rp_code is null \n order by  case when m.lbwp_pedate is not null then m.lbwp_pedate else m.lbwp_pbdate \n end desc, m.wp_rs desc, a.tp_seq desc";

            DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(grpDataTable.getRows());
        }

        if (dataTable.isNotEmpty()) {
            // Rows with retest_stat 1 are dropped unless wp_rs is 0, so inbound rows always stay;
            // an empty result is returned as is.
            return dataTable.stream().filter(m -> m.getInt("retest_stat") != 1 || m.getInt("wp_rs") == 0).collect(Collectors.toList());
        }
        return dataTable.getRows();
    }

    /**
     * 查询条码所有需要的工序（包含当前工序，从条码进度表来取数据）
     *
     * @param orgCode   组织编号
     * @param moCode    工单编号
     * @param lbCodes   条码编号列表
     * @param moTpwpId  当前工序
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLbsRp(String orgCode, String moCode, List<String> lbCodes, String moTpwpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setObject("lb_code", lbCodes);
        // This id is only used by the lb_work_type 3 branch and is not part of the required-field
        // check.
        dataRow.setObject("mo_tpwp_id", moTpwpId);

        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        DataTable dataTable = new DataTable();

        List<List<String>> grpList = BsUtils.splitList(lbCodes, 200);
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.*,N'y' self_lbwp,b.rp_code,lb.lb_stat from mes_mo_lbwp m\n left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n left join mes_mo_lb_mas lb on m.org_code = lb.org_code and m.mo_code=lb.mo_code and m.lb_code = lb.lb_code \n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and not exists (select 1 from mes_mo_lbcl_dt \n where lbwp_id = m.lbwp_id) and m.rework_tp_code is null and \n (((b.lb_work_type = 2  or a.is_bat_qc = 'y' or a.is_tf_lb = 'y') and b.rp_code is null ) or (b.lb_work_type = 3 and m.wp_rs = 1 and m.mo_tpwp_id=:mo_tpwp_id )) \n order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc, wp_rs desc, a.tp_seq desc";

            DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(grpDataTable.getRows());
        }

        if (dataTable.isNotEmpty()) {
            return dataTable.stream().filter(m -> m.getInt("retest_stat") != 1 || m.getInt("wp_rs") == 0).collect(Collectors.toList());
        }
        return dataTable.getRows();
    }

    /**
     * 查询条码所有需要的工序（包含就工序）
     *
     * @param orgCode  组织编号
     * @param moCode   工单编号
     * @param lbCode   条码编号
     * @param endDate  未使用
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String lbCode, Date endDate) {
        // endDate is ignored; this is the single-label form of getLbwpsByLbs.
        List<String> lbCodes = Arrays.asList(lbCode);
        return getLbwpsByLbs(orgCode, moCode, lbCodes);
    }

    //找出条码已完成但还需要复测的工序
    private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode, List<DataRowImpl> moTpwpList) {
        List<DataRowImpl> prevRetestWps = new ArrayList<>();

        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());

        if (findRetestWps != null && findRetestWps.size() > 0) {
            List<DataRowImpl> lbwpForms = getLbwpsByLb(orgCode, moCode, lbCode, null);

            if (lbwpForms != null && lbwpForms.size() > 0) {
                lbwpForms = lbwpForms.stream().filter(l -> l.getInt("retest_stat") == 0 && l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());

                for (DataRow lbwpForm : lbwpForms) {
                    List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (findLbWps != null && findLbWps.size() > 0) {
                        DataRowImpl lbwpInfo = findLbWps.get(0);
                        // Rows arrive latest first, so returning here keeps only retest processes
                        // finished after the most recent type change and ignores everything older.
                        if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {//已换型，不需要复测
                            return prevRetestWps;
                        }

                        List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                        if (isRetestWps != null && isRetestWps.size() > 0) {
                            // Each process is added once even if the label has several finished
                            // rows for it.
                            List<DataRow> hasExists = prevRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                            if (hasExists != null && hasExists.size() >= 1) {
                                continue;
                            }
                            prevRetestWps.add(lbwpInfo);
                        }
                    }
                }
                return prevRetestWps;
            }
        }
        return prevRetestWps;
    }

    //填充下一组并行组的工序
    private List<DataRowImpl> fillNextParWpGrpWps(DataRow lbInfo, List<DataRowImpl> nextWpList, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        if (nextWpList == null || nextWpList.size() < 1) {
            return nextWpList;
        }

        //如果是非成功条码则不需要扫并行工序
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.getInt("wp_rs") != 1) {
            return nextWpList;
        }

        List<DataRowImpl> parWpGrps = new ArrayList<>();


        for (DataRow nextWp : nextWpList) {
            if (nextWp.existsAndNotEmpty("par_wp_grp")) {
                List<DataRowImpl> findByParWpGrp = getParWpGrpWps(nextWp.getString("par_wp_grp"), wpList, mesMoLbwpUnoDtos);

                if (findByParWpGrp != null && findByParWpGrp.size() > 0) {
                    for (DataRowImpl grpWp : findByParWpGrp) {
                        List<DataRow> findByBsMoTpwpId = parWpGrps.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                        if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                            continue;
                        }
                        parWpGrps.add(grpWp);
                    }
                }
            }
        }

        for (DataRowImpl grpWp : parWpGrps) {
            List<DataRow> findByBsMoTpwpId = nextWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                continue;
            }
            nextWpList.add(grpWp);
        }

        return nextWpList;
    }

    //取并行组中尚未返工扫描过的工序
    private List<DataRowImpl> getParWpGrpWps(String parWpGrp, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        List<DataRowImpl> parWpGrps = new ArrayList<>();

        if (StringUtils.isNotBlank(parWpGrp)) {
            parWpGrps = wpList.stream().filter(b -> b.existsAndNotEmpty("par_wp_grp") && b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());

            if (parWpGrps.size() > 0 && mesMoLbwpUnoDtos.size() > 0) {
                Iterator<DataRowImpl> iterator = parWpGrps.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl grpWp = iterator.next();
                    // Matching is by mo_tpwp_id alone, so a rework record from any label in the
                    // list removes the process for every label.
                    List<DataRow> findByBsMoTpwpId = mesMoLbwpUnoDtos.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() > 0) {
                        iterator.remove();
                    }
                }
            }
        }

        return parWpGrps;
    }

    //是否换型
    private boolean isTfLb(List<DataRowImpl> moTpwpList, DataRow lbInfo) {
        //当跨条码检索条码属性时，跳过换型检查
        if (lbInfo.existsAndNotEmpty("is_lb_across") && "y".equals(lbInfo.getString("is_lb_across"))) {
            // Labels read across codes are never treated as type-changed.
            return false;
        }

        List<DataRow> findTfLbtypes = moTpwpList.stream().filter(w -> w.existsAndNotEmpty("new_lbtype_code") && w.getString("is_tf_lb").equals("y") && w.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))).collect(Collectors.toList());
        return findTfLbtypes.size() > 0;
    }

}
