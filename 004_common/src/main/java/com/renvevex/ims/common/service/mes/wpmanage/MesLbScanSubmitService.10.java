package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private AttHelper attHelper;

    /**
     * Fills in and writes back every label touched by one scan: the current labels, their group
     * members, labels created by a merge and scrap-across labels. It also writes the flow,
     * transfer, QC, attribute, attachment and log rows for them.
     */
    private void updateList(DataRow mesWpContext) {
        // 补充LB信息至List
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        mesWpContext.setInt("phase_type", moInfo.getInt("phase_type"));
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        List<DataRow> allMesMoLbs = new ArrayList<>();
        for (DataRow curLb : curLbDataTable.getRows()
        ) {
            allMesMoLbs.add(curLb);
            // The old-value snapshot is taken before any field on the label is changed here. The
            // update rows below read their old_ keys from it, so moving this after the field
            // changes would record post-scan values.
            DataRow oldDataRow = addOldValue(curLb, wpInfo);
            if (null != oldDataRow) {
                curLb.setObject("old_value", oldDataRow);
            }
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow lbGrp : lbsGrpList
                ) {
                    allMesMoLbs.add(lbGrp);
                    DataRow grpOldDataRow = addOldValue(lbGrp, wpInfo);
                    if (null != grpOldDataRow) {
                        lbGrp.setObject("old_value", grpOldDataRow);
                    }
                }
            }
        }
        // 默认不需要进行一个强制报废
        for (DataRow curLb : allMesMoLbs
        ) {
            // Every label starts at "n", so the check below only has to flip matching labels to
            // "y".
            curLb.setString("ng_is_auto_scrap", "n");
        }
        // At this point the list holds only the current labels and their group members. New labels
        // and scrap-across labels are added later and never get ng_is_auto_scrap set. The check
        // runs only when rp_scrap_times is above zero and final_rs is 0.
        if (NumberUtils.greater(wpInfo.getNumeric("rp_scrap_times"), BigDecimal.ZERO) && mesWpContext.getInt("final_rs") == 0) {
            List<String> lbCodeList = allMesMoLbs.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            // 流转记录的创建时间限定在工单创建时间与当前时间+1天之间
            String sql = "select lb_code from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and wp_rs = 0 and wp_flow_stat = 1 and retest_stat = 0 and created_date between :before_date and :after_date";
            // Codes are queried in chunks of 500 to keep the IN list bounded, so 1200 codes run
            // three queries of 500, 500 and 200. The same parameter row is reused, and its lb_code
            // is overwritten on each pass.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            List<DataRowImpl> list = new ArrayList<>();
            for (List<String> grp: grpList
                 ) {
                dataRow.setObject("lb_code", grp);
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                list.addAll(dataTable.getRows());
            }
            // The size of each label's group is how many matching flow records it has. A label is
            // force-scrapped when that count reaches rp_scrap_times. With rp_scrap_times 3, a
            // label with 3 records gets "y" and one with 2 stays "n". Labels with no record stay
            // "n".
            Map<String, List<DataRowImpl>> moMesLbwpGrp = list.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
            for (DataRow curLb : allMesMoLbs
            ) {
                if (moMesLbwpGrp.containsKey(curLb.getString("lb_code")) &&
                        NumberUtils.lessEqual(wpInfo.getNumeric("rp_scrap_times"),
                                moMesLbwpGrp.get(curLb.getString("lb_code")).size())) {
                    // 满足条件则强制报废
                    curLb.setString("ng_is_auto_scrap", "y");
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            // 合批新增
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            for (DataRow newLb : newLbDataTable.getRows()
            ) {
                allMesMoLbs.add(newLb);
                DataRow oldDataRow = addOldValue(newLb, wpInfo);
                if (null != oldDataRow) {
                    newLb.setObject("old_value", oldDataRow);
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
            // 报废合批批次新增
            List<DataRow> scrapLbAcrossList = (List<DataRow>) mesWpContext.getObject("scrap_lb_across", List.class);
            for (DataRow scrapLb : scrapLbAcrossList
            ) {
                allMesMoLbs.add(scrapLb);
                DataRow scrapOldDataRow = addOldValue(scrapLb, wpInfo);
                if (null != scrapOldDataRow) {
                    scrapLb.setObject("old_value", scrapOldDataRow);
                }
            }
        }
        // A batch id is created only when more than one label is involved in total and the context
        // has none yet. A single-label scan leaves bat_lbwp_id unset, and an id already in the
        // context is kept.
        if (allMesMoLbs.size() > 1 && mesWpContext.notExistsOrIsEmpty("bat_lbwp_id")) {
            String batId = uuidHelper.next();
            mesWpContext.setString("bat_lbwp_id", batId);
        }
        checkTransLbs(mesWpContext);
        // 统一填充新标签号和标签类型ID
        String newLbCode = "";
        String newLbtypeCode = "";
        String srcLbCode = "";
        String srcMoCode = "";
        boolean isFinalLb = true;
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbDataTable.size() == 1) {
                newLbCode = newLbDataTable.get(0).getString("lb_code");
                newLbtypeCode = newLbDataTable.get(0).getString("lbtype_code");
            } else {
                newLbCode = "-";
                newLbtypeCode = "-";
            }
            isFinalLb = false;
            if (curLbDataTable.size() == 1) {
                srcLbCode = curLbDataTable.get(0).getString("lb_code");
                srcMoCode = moInfo.getString("mo_code");
            } else {
                // 合批或者拆批
                srcLbCode = "-";
                srcMoCode = moInfo.getString("mo_code");
            }
        }
        String palletCode = null;
        if (mesWpContext.existsAndNotEmpty("pallet_code")) {
            palletCode = mesWpContext.getString("pallet_code");
        }
        List<DataRow> mesMoLbwpQcList = new ArrayList<>();
        List<DataRow> mesMoLbwpTflbList = new ArrayList<>();
        List<DataRow> mesMoTflbList = new ArrayList<>();
        List<DataRow> mesMoLbwpList = new ArrayList<>();
        List<DataRow> mesMoLbwpUnoList = new ArrayList<>();
        List<BsLogDto> bsLogList = new ArrayList<>();
        List<DataRow> mesMoLbTpAttrList = new ArrayList<>();
        // mesp0115 is set on wpInfo only when a cl_code exists and the process does batch QC.
        // Otherwise wpInfo keeps whatever it already held.
        if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))) {
            int mesp0115 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0115", true);
            wpInfo.setInt("mesp0115", mesp0115);
        }
        // 工序ID对应的工序代码
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        // If two process rows share an id, the later row's code wins.
        Map<String, String> map = new HashMap<>(wpList.size());
        for (DataRow bsMoTpwp : wpList) {
            map.put(bsMoTpwp.getString("mo_tpwp_id"), bsMoTpwp.getString("wp_code"));
        }
        // 寻找下一工序
        if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRowImpl> moTpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
            // 寻找下一工序
            String wpCode = wpInfo.getString("wp_code");
            // Inside a parallel group, the search starts from the member with the smallest seq.
            if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                List<DataRow> randomWpGrpList = wpList.stream().filter(b -> b.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
                DataRow firstWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                wpCode = firstWp.getString("wp_code");
            }
            List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(wpCode, "y", moTpstruList);
            // next_wp is set only when there is exactly one successor and it belongs to no group.
            // Otherwise it is left as it was.
            if (null != nextWpList && nextWpList.size() == 1) {
                // 非组工序才能作为下一工序
                if (nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
                    wpInfo.setObject("next_wp", nextWpList.get(0));
                }
            }
        }
        // 需更新的字段
        Set<String> updateFieldList = new HashSet<>();
        // 处理当前标签及其组内标签
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (StringUtils.isNotBlank(palletCode)) {
                curLb.setString("pallet_code", palletCode);
                updateFieldList.add("pallet_code");
            }
            // Transfer fields are filled only for a transfer-label process that passed (wp_rs 1).
            if (wpInfo.getString("is_tf_lb").contentEquals("y") && mesWpContext.getInt("wp_rs") == 1) {
                curLb.setString("new_lb_code", newLbCode);
                curLb.setString("new_lbtype_code", newLbtypeCode);
                updateFieldList.add("new_lb_code");
                updateFieldList.add("new_lbtype_code");
                // "-" is not empty, so is_wp_cmp becomes "y" for a merge into several new labels
                // too.
                if (!StringUtils.isEmpty(newLbCode)) {
                    curLb.setString("is_wp_cmp", "y");
                    updateFieldList.add("is_wp_cmp");
                }
            }
            if (curLb.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLb.getString("mo_tpwp_id"))) {
                // 记录当前工序ID和工序代码
                curLb.setString("cur_mo_tpwp_id", curLb.getString("mo_tpwp_id"));
                curLb.setString("cur_wp_code",map.get(curLb.getString("mo_tpwp_id")));
            }

            updateMesMoLb(mesWpContext, curLb, isFinalLb, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow curLbGrp : lbsGrpList) {
                    if (wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1) {
                        curLbGrp.setString("new_lb_code", newLbCode);
                        curLbGrp.setString("new_lbtype_code", newLbtypeCode);
                        updateFieldList.add("new_lb_code");
                        updateFieldList.add("new_lbtype_code");
                        if (!StringUtils.isEmpty(newLbCode)) {
                            curLbGrp.setString("is_wp_cmp", "y");
                            updateFieldList.add("is_wp_cmp");
                        }
                    }
                    if (curLbGrp.existsAndNotEmpty("mo_tpwp_id") && map.containsKey(curLbGrp.getString("mo_tpwp_id"))) {
                        // 记录当前工序ID和工序代码
                        curLbGrp.setString("cur_mo_tpwp_id", curLbGrp.getString("mo_tpwp_id"));
                        curLbGrp.setString("cur_wp_code",map.get(curLbGrp.getString("mo_tpwp_id")));
                    }
                    updateMesMoLb(mesWpContext, curLbGrp, isFinalLb, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            // 新标签
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            // seq runs across every new label and every source label without resetting. Two new
            // labels made from three source labels number their transfer rows 1 to 6.
            long seq = 0;
            String rmaCode = null;
            // For mo_type 2, all current labels must share one rma_code or the scan fails. The
            // shared value is then copied onto each new label.
            if (moInfo.getInt("mo_type") == 2) {
                if (curLbDataTable.size() > 1) {
                    List<String> rmaCodes = curLbDataTable.stream().map(lb -> lb.getString("rma_code")).collect(Collectors.toList());
                    rmaCodes = rmaCodes.stream().distinct().collect(Collectors.toList());
                    if (rmaCodes.size() > 1) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0861", new Object[0]));
                    } else {
                        rmaCode = rmaCodes.get(0);
                    }
                } else {
                    rmaCode = curLbDataTable.get(0).getString("rma_code");
                }
            }
            for (DataRow newLb : newLbDataTable.getRows()) {
                // New labels start with both cur_rs and final_rs at 1.
                newLb.setInt("cur_rs", 1);
                newLb.setInt("final_rs", 1);
                newLb.setString("src_lb_code", srcLbCode);
                newLb.setString("src_mo_code", srcMoCode);
                // 过站新增的批次src_lb_type都为0
                newLb.setInt("src_lb_type", 0);
                updateFieldList.add("src_lb_code");
                updateFieldList.add("src_mo_code");
                updateFieldList.add("src_lb_type");
                // A log entry is made per new label, and only when a pallet code is given.
                if (StringUtils.isNotBlank(palletCode)) {
                    newLb.setString("pallet_code", palletCode);
                    updateFieldList.add("pallet_code");
                    // 新增批次时，打儿童券
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", mesWpContext.getString("org_code"));
                    bsLogDto.getBody().setString("mo_code", mesWpContext.getString("mo_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_MES00036");
                    bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                    bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                    bsLogDto.getBody().setString("lpn", newLb.getString("lb_code"));
                    bsLogDto.getBody().setString("mtrl_code", moInfo.getString("prod_code"));
                    bsLogDto.getBody().setNumeric("lpn_qty", newLb.getNumeric("lb_qty"));
                    bsLogDto.getBody().setString("ext_lpn", palletCode);
                    bsLogList.add(bsLogDto);
                }
                if (StringUtils.isNotBlank(rmaCode)) {
                    newLb.setString("rma_code", rmaCode);
                    updateFieldList.add("rma_code");
                }
                // 更新新标签
                updateMesMoLb(mesWpContext, newLb, true, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
                for (DataRow curLb : curLbDataTable.getRows()) {
                    seq += 1;
                    mesMoLbwpTflbList.add(addMesMoLbwpTflbDto(wpInfo, curLb, newLb, seq));
                    mesMoTflbList.add(addMesMoTflbDto(wpInfo, curLb, newLb));
                    if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                        for (DataRow lbGrp : lbsGrpList
                        ) {
                            seq += 1;
                            mesMoLbwpTflbList.add(addMesMoLbwpTflbDto(wpInfo, lbGrp, newLb, seq));
                            mesMoTflbList.add(addMesMoTflbDto(wpInfo, lbGrp, newLb));
                        }
                    }
                }
            }
        }
        if (mesWpContext.existsAndNotEmpty("scrap_lb_across")) {
            List<DataRow> scrapLbAcrossList = (List<DataRow>) mesWpContext.getObject("scrap_lb_across", List.class);
            for (DataRow scrapLb : scrapLbAcrossList) {
                // Scrap-across labels are closed out: both results are set to 0 and they are
                // judged with type 3.
                scrapLb.setInt("final_rs", 0);
                scrapLb.setInt("cur_rs", 0);
                scrapLb.setInt("lbwp_ng_judge_type", 3);
                // 更新报废批次
                updateMesMoLb(mesWpContext, scrapLb, true, wpInfo, mesMoLbwpList, mesMoLbwpUnoList, updateFieldList);
            }
        }
        // 取最终批次并刷新工序数据
        List<DataRowImpl> finalLbList = getFinalLbList(mesWpContext, true);
        mesWpContext.setObject("final_lb_list", finalLbList);
        updateWpRndData(mesWpContext);
        lbIsWpCmpCheck(mesWpContext, finalLbList);
        // 结单标记
        updateFieldList.add("is_wp_cmp");
        // 收集QC信息
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            DataTable dataTable = (DataTable) mesWpContext.getObject("lbwp_qcs", DataTable.class);
            if (dataTable.isNotEmpty()) {
				// One QC row is made per label per QC item, so 3 labels and 2 items insert 6 rows,
				// with seq 1 and 2 under each label. Unlike the auto-scrap check, this list now
				// also holds new and scrap-across labels.
				for (DataRow mesMoLb : allMesMoLbs)
				{
					for (int i = 0; i < dataTable.size(); ++i) {
						DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
						mesMoLbwpQcDataRow.addAll(dataTable.get(i));
						mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
						mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
						mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
						mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
						mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						mesMoLbwpQcDataRow.setLong("seq", (long) (i + 1));
						// 未填写抽检项目结果时默认合格（2）
						if (mesMoLbwpQcDataRow.notExistsOrIsEmpty("spl_item_rs"))
						{
							mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
						}
						mesMoLbwpQcList.add(mesMoLbwpQcDataRow);
					}
				}
            }
        }
        // 收集LB_TP_ATTR信息
        if (mesWpContext.existsAndNotEmpty("mes_mo_lb_tp_attr")) {
            DataTable dataTable = (DataTable) mesWpContext.getObject("mes_mo_lb_tp_attr", DataTable.class);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : allMesMoLbs)
                {
                    // Each copy gets its own lb_tp_attr_id, so an attribute row repeated for
                    // several labels does not share a key.
                    for (int i = 0; i < dataTable.size(); ++i) {
                        DataRow mesMoLbTpAttrDataRow = DataRowImpl.create();
                        mesMoLbTpAttrDataRow.addAll(dataTable.get(i));
                        mesMoLbTpAttrDataRow.setString("lb_tp_attr_id", uuidHelper.next());
                        mesMoLbTpAttrDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
                        mesMoLbTpAttrDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoLbTpAttrDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        mesMoLbTpAttrList.add(mesMoLbTpAttrDataRow);
                    }
                }

            }
        }
        // UPDATE INSERT 标签和标签流转信息TP
        if (allMesMoLbs.size() > 0) {
            List<DataRow> updateList = new ArrayList<>(allMesMoLbs.size());
            List<DataRow> addList = new ArrayList<>();
            for (DataRow form : allMesMoLbs) {
                // 如果不是新标签，则顺便更新流转批次的数据
                if ("n".equals(form.getString("is_tf_lb"))) {
                    DataRow mesMoLbwp = (DataRow) form.getObject("mes_mo_lbwp", DataRow.class);
                    mesMoLbwp.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                }
                // Only labels marked is_exist "n" are inserted. Any other label, including one
                // without the flag, takes the update path and needs the old_value set by
                // addOldValue.
                if (form.existsAndNotEmpty("is_exist") && "n".equals(form.getString("is_exist"))) {
                    // 新插入同时插入 bs_lb_unichk
                    if (form.existsAndNotEmpty("bs_lb_unichk")) {
                        DataRow dataRow = (DataRow) form.getObject("bs_lb_unichk", DataRow.class);
                        // These rows are inserted one at a time right away, ahead of the batched
                        // mes_mo_lb inserts.
                        masterDaoHelper.insertTable("bs_lb_unichk", dataRow);
                    }
                    addList.add(form);
                } else {
                    DataRow oldMesMoLb = (DataRow) form.getObject("old_value", DataRow.class);
                    // The update carries the old_ keys for org, mo and label code, plus every
                    // field named in updateFieldList. The begin and end dates are always written.
                    DataRow update = DataRowImpl.create();
                    update.setObject("old_org_code", oldMesMoLb.getObject("old_org_code"));
                    update.setObject("old_mo_code", oldMesMoLb.getObject("old_mo_code"));
                    update.setObject("old_lb_code", oldMesMoLb.getObject("old_lb_code"));
                    update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
                    update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
                    if (updateFieldList.contains("lb_qty")) {
                        update.setObject("old_lb_qty", oldMesMoLb.getObject("old_lb_qty"));
                        update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
                    }
                    if (updateFieldList.contains("mo_tpwp_id")) {
                        update.setObject("old_mo_tpwp_id", oldMesMoLb.getObject("old_mo_tpwp_id"));
                        update.setString("mo_tpwp_id", form.getString("mo_tpwp_id"));
                    }
                    if (updateFieldList.contains("src_lb_code")) {
                        update.setObject("old_src_lb_code", oldMesMoLb.getObject("old_src_lb_code"));
                        update.setString("src_lb_code", form.getString("src_lb_code"));
                    }
                    if (updateFieldList.contains("src_mo_code")) {
                        update.setObject("old_src_mo_code", oldMesMoLb.getObject("old_src_mo_code"));
                        update.setString("src_mo_code", form.getString("src_mo_code"));
                    }
                    if (updateFieldList.contains("src_lb_type")) {
                        update.setObject("old_src_lb_type", oldMesMoLb.getObject("old_src_lb_type"));
                        update.setInt("src_lb_type", form.getInt("src_lb_type"));
                    }
                    if (updateFieldList.contains("is_tf_lb")) {
                        update.setObject("old_is_tf_lb", oldMesMoLb.getObject("old_is_tf_lb"));
                        update.setString("is_tf_lb", form.getString("is_tf_lb"));
                    }
                    if (updateFieldList.contains("new_lb_code")) {
                        update.setObject("old_new_lb_code", oldMesMoLb.getObject("old_new_lb_code"));
                        update.setString("new_lb_code", form.getString("new_lb_code"));
                    }
                    if (updateFieldList.contains("new_lbtype_code")) {
                        update.setObject("old_new_lbtype_code", oldMesMoLb.getObject("old_new_lbtype_code"));
                        update.setString("new_lbtype_code", form.getString("new_lbtype_code"));
                    }
                    if (updateFieldList.contains("pallet_code")) {
                        update.setObject("old_pallet_code", oldMesMoLb.getObject("old_pallet_code"));
                        update.setString("pallet_code", form.getString("pallet_code"));
                    }
                    if (updateFieldList.contains("is_cpx_pack")) {
                        update.setObject("old_is_cpx_pack", oldMesMoLb.getObject("old_is_cpx_pack"));
                        update.setString("is_cpx_pack", form.getString("is_cpx_pack"));
                    }
                    if (updateFieldList.contains("is_wp_cmp")) {
                        update.setObject("old_is_wp_cmp", oldMesMoLb.getObject("old_is_wp_cmp"));
                        update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                    }
                    if (updateFieldList.contains("wp_rs")) {
                        update.setObject("old_wp_rs", oldMesMoLb.getObject("old_wp_rs"));
                        update.setInt("wp_rs", form.getInt("wp_rs"));
                    }
                    if (updateFieldList.contains("lb_grp")) {
                        update.setObject("old_lb_grp", oldMesMoLb.getObject("old_lb_grp"));
                        update.setString("lb_grp", form.getString("lb_grp"));
                    }
                    if (updateFieldList.contains("cur_wvalue")) {
                        update.setObject("old_cur_wvalue", oldMesMoLb.getObject("old_cur_wvalue"));
                        update.setString("cur_wvalue", form.getString("cur_wvalue"));
                    }
                    if (updateFieldList.contains("tmp_lb_grp")) {
                        update.setObject("old_tmp_lb_grp", oldMesMoLb.getObject("old_tmp_lb_grp"));
                        update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
                    }
                    if (updateFieldList.contains("lbwp_id")) {
                        update.setObject("old_lbwp_id", oldMesMoLb.getObject("old_lbwp_id"));
                        update.setString("lbwp_id", form.getString("lbwp_id"));
                    }
                    if (updateFieldList.contains("bat_lbwp_id")) {
                        update.setObject("old_bat_lbwp_id", oldMesMoLb.getObject("old_bat_lbwp_id"));
                        update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
                    }
                    if (updateFieldList.contains("next_mo_tpwp_id")) {
                        update.setObject("old_next_mo_tpwp_id", oldMesMoLb.getObject("old_next_mo_tpwp_id"));
                        update.setString("next_mo_tpwp_id", form.getString("next_mo_tpwp_id"));
                    }
                    if (updateFieldList.contains("next_wp_code")) {
                        update.setObject("old_next_wp_code", oldMesMoLb.getObject("old_next_wp_code"));
                        update.setString("next_wp_code", form.getString("next_wp_code"));
                    }
                    if (updateFieldList.contains("rework_tp_code")) {
                        update.setObject("old_rework_tp_code", oldMesMoLb.getObject("old_rework_tp_code"));
                        update.setString("rework_tp_code", form.getString("rework_tp_code"));
                    }
                    if (updateFieldList.contains("wp_rp_qty")) {
                        update.setObject("old_wp_rp_qty", oldMesMoLb.getObject("old_wp_rp_qty"));
                        update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
                    }
                    if (updateFieldList.contains("wp_mj_qty")) {
                        update.setObject("old_wp_mj_qty", oldMesMoLb.getObject("old_wp_mj_qty"));
                        update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
                    }
                    if (updateFieldList.contains("wp_sp_qty")) {
                        update.setObject("old_wp_sp_qty", oldMesMoLb.getObject("old_wp_sp_qty"));
                        update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
                    }
                    if (updateFieldList.contains("wp_rw_qty")) {
                        update.setObject("old_wp_rw_qty", oldMesMoLb.getObject("old_wp_rw_qty"));
                        update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));
                    }
                    if (updateFieldList.contains("ng_judge_type")) {
                        update.setObject("old_ng_judge_type", oldMesMoLb.getObject("old_ng_judge_type"));
                        update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
                    }
                    if (updateFieldList.contains("wu_code")) {
                        update.setObject("old_wu_code", oldMesMoLb.getObject("old_wu_code"));
                        update.setString("wu_code", form.getString("wu_code"));
                    }
                    if (updateFieldList.contains("dev_code")) {
                        update.setObject("old_dev_code", oldMesMoLb.getObject("old_dev_code"));
                        update.setString("dev_code", form.getString("dev_code"));
                    }
                    if (updateFieldList.contains("rma_code")) {
                        update.setObject("old_rma_code", oldMesMoLb.getObject("old_rma_code"));
                        update.setString("rma_code", form.getString("rma_code"));
                    }
                    updateList.add(update);
                }
            }
            // Existing labels are updated before new ones are inserted, and across_lb_source rows
            // are updated after both.
            masterDaoHelper.updateTable("mes_mo_lb", updateList);
            masterDaoHelper.insertTable("mes_mo_lb", addList);
        }
        // 更新源批次
        if (mesWpContext.existsAndNotEmpty("across_lb_source")) {
            List<DataRow> acrossLbSource = (List<DataRow>) mesWpContext.getObject("across_lb_source", List.class);
            masterDaoHelper.updateTable("mes_mo_lb", acrossLbSource);
        }
        if (mesMoLbwpQcList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcList);
        }
        if (mesMoLbwpTflbList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_tflb", mesMoLbwpTflbList);
        }
        if (mesMoTflbList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_tflb", mesMoTflbList);
        }
        if (mesMoLbwpList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpList);
            if (mesWpContext.existsAndNotEmpty("ims_mes_atts")) {
                // All attachments get one reference id. If the lbwp rows carry more than one
                // bat_lbwp_id, which one is used depends on HashSet iteration order.
                Optional<String> batLbwpId = mesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("bat_lbwp_id")).collect(Collectors.toSet()).stream().findFirst();
                DataTable dataTable = (DataTable) mesWpContext.getObject("ims_mes_atts", DataTable.class);
                for(DataRowImpl att: dataTable.getRows()){
                    att.setString("att_table_name", "ims_mes");
                }
                List<DataRow> imsMesAtts = new ArrayList<>();
                for(DataRow imsAtt: dataTable.getRows()){
                    imsAtt.setString("att_ref_id",batLbwpId.get());
                    imsMesAtts.add(imsAtt);
                }
                masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
                // Each attachment is committed only after its row has been inserted.
                for(DataRow imsAtt:imsMesAtts){
                    attHelper.commit(imsAtt);
                }
            }

            if (mesWpContext.existsAndNotEmpty("ims_mes_ng_atts")) {
                // NG attachments are linked to global_id instead of the batch id, using the same
                // pick-one rule.
                Optional<String> globalId = mesMoLbwpList.stream().map(mesMoLbwp -> mesMoLbwp.getString("global_id")).collect(Collectors.toSet()).stream().findFirst();
                DataTable dataTable = (DataTable) mesWpContext.getObject("ims_mes_ng_atts", DataTable.class);

                for(DataRowImpl att: dataTable.getRows()){
                    att.setString("att_table_name", "ims_mes");
                }
                List<DataRow> imsMesAtts = new ArrayList<>();

                for(DataRow imsAtt: dataTable.getRows()){
                    imsAtt.setString("att_ref_id",globalId.get());
                    imsMesAtts.add(imsAtt);
                }

                masterDaoHelper.insertTable("ims_mes_atts", imsMesAtts);
                for(DataRow imsAtt:imsMesAtts){
                    attHelper.commit(imsAtt);
                }
            }
        }
        if (mesMoLbwpUnoList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoList);
        }
        // 更新LB_TP_ATTR信息
        if (mesMoLbTpAttrList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_tp_attr", mesMoLbTpAttrList);
        }
        // 记录儿童券的日志
        if (bsLogList.size() > 0) {
            bsService.insertBsLog(bsLogList);
        }
        // Accessory labels are handled last. This runs only when both the context and the process
        // define acc_lbs and wp_rs is not 0.
        if (mesWpContext.existsAndNotEmpty("acc_lbs")
                && wpInfo.existsAndNotEmpty("acc_lbs")
                && mesWpContext.getInt("wp_rs") != 0) {
            addAcclbData(mesWpContext);
        }
    }

}
