package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 主数据-工单工艺表
 */
@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpwpMas新增
     *
     * @param event
     */
    private void masterDisMasUpBsMoTpwpMasAdd(UpdateRowEventObject event) {
        Object addBsMoTpwpList = requestHelper.getAttribute("add_bs_mo_tpwp_list");
        if (null == addBsMoTpwpList) {
            return;
        }
        List<DataRow> addBsMoTpwpList1 = (List<DataRow>) addBsMoTpwpList;
        if (addBsMoTpwpList1.isEmpty()) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        DataTable addDatas = new DataTable();
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setObject("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        String sql = "select team_code from bs_mo_mas where org_code =:org_code and mo_code =:mo_code ";
        // Can be null when bs_mo_mas has no row for the order; team_code is then left off every
        // inserted row.
        DataRow dataTpRow = masterDaoHelper.selectOne(sql, temp);
        addBsMoTpwpList1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            addDatas.add(add);
            String moTpwpId = b.getString("mo_tpwp_id");
            String wcCode = this.getMoWcCode(temp, b);
            add.setString("mo_tpwp_id", moTpwpId);
            add.setString("org_code", temp.getString("org_code"));
            if (StringUtils.isNotBlank(wcCode)) {
                add.setString("wc_code", wcCode);
            }
            if (null != dataTpRow && StringUtils.isNotBlank(dataTpRow.getString("team_code"))) {
                add.setString("team_code", dataTpRow.getString("team_code"));
            }
        });
        if (addDatas.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_tpwp_mas", addDatas.getRows());
        }
    }

    private String getMoWcCode(DataRow temp, DataRow b) {
        String moTpwpId = b.getString("mo_tpwp_id");
        // Keeps only mo_tpwp_id values that map to exactly one distinct wc_code through their work
        // units. An id reached through two work centers has countnum 2 and gets no wc_code. The
        // query depends only on org_code and mo_code; matching against the given row happens in
        // memory below.
        String sql = "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id)\n" +
                "over (partition by n.mo_tpwp_id) countnum from \n" +
                "    (select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n" +
                "    join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                "    join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
                "    where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
                "    and bw.wc_code is not null) n )x \n" +
                "    where x.countnum=1";
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            List<DataRowImpl> list = (List) dts.stream().filter(k -> k.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (!list.isEmpty()) {
                return list.get(0).getString("wc_code");
            }
        }
        // An empty string means no single work center was found; the caller then leaves wc_code
        // unset.
        return "";
    }

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpwpMas删除
     *
     * @param event
     */
    private void masterDisMasUpBsMoTpwpMasDel(UpdateRowEventObject event) {
        Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
        if (null == deleteBsMoTpwpListTemp) {
            return;
        }
        List<DataRow> deleteBsMoTpwpList = (List<DataRow>) deleteBsMoTpwpListTemp;
        if (deleteBsMoTpwpList.isEmpty()) {
            return;
        }
        // Rows are removed by id only within the current row's org_code.
        String delSql = "delete from bs_mo_tpwp_mas\n" +
                "where mo_tpwp_id in (:ids) and org_code =:org_code ";
        List<String> ids = new ArrayList<>();
        deleteBsMoTpwpList.forEach(b -> {
            ids.add(b.getString("mo_tpwp_id"));
        });
        if (!ids.isEmpty()) {
            DataRow currentRow = event.getCurrentRow();
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            temp.setObject("ids", ids);
            masterDaoHelper.update(delSql, temp);
        }
    }

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpMas
     *
     * @param event
     */
    private void masterDisposeMasUpBsMoTpMas(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean flag = false;
        DataRow temp = new DataRowImpl();
        temp.setString("old_org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setString("old_mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        temp.setString("old_tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
        if (currentRow.existsAndNotEmpty("auto_in")) {
            flag = true;
            temp.setObject("old_auto_in", currentRow.getObject("old_auto_in"));
            temp.setObject("auto_in", currentRow.getObject("auto_in"));
        }
        // autoin_store_code also counts when it is explicitly null, so clearing the store is
        // written. auto_in and std_time are only written when non-empty.
        if (currentRow.existsAndNotEmpty("autoin_store_code") || currentRow.existsAndIsNull("autoin_store_code")) {
            flag = true;
            temp.setObject("old_autoin_store_code", currentRow.getObject("old_autoin_store_code"));
            temp.setObject("autoin_store_code", currentRow.getObject("autoin_store_code"));
        }
        if (currentRow.existsAndNotEmpty("std_time")) {
            flag = true;
            temp.setObject("old_std_time", currentRow.getObject("old_std_time"));
            temp.setObject("std_time", currentRow.getObject("std_time"));
        }
        // bs_mo_tp_mas is updated only when at least one of the three columns came with the
        // change.
        if (flag) {
            masterDaoHelper.updateTable("bs_mo_tp_mas", temp);
        }
        Object upTpstrus = requestHelper.getAttribute("all_tpstrus");
        if (null == upTpstrus) {
            return;
        }
        List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
        if (upTpstrus1.isEmpty()) {
            return;
        }
        // Sorted by tp_seq descending, so the first row is the last step. For example, tp_seq 10,
        // 20 and 30 gives the row with 30.
        List<DataRow> datas = upTpstrus1.stream().sorted(Comparator.comparing(j -> j.getLong("tp_seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRow dataRow = datas.get(0);
        //选中“是否自动进站”时，最终工序工作内容为随机取用件（原物料）时系统内容检查
        if (temp.existsAndNotEmpty("auto_in") && "y".equals(temp.getString("auto_in")) &&
                //验证原材料取用批次
                dataRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == dataRow.getInt("is_rnd_wp_type")) {
            //不可以勾选是否自动进站
            String msg = messageHelper.getAsFormat("mas.msg.2131", new Object[]{dataRow.getString("wp_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 主数据-dis工单工艺表-MasPhase
     *
     * @param event
     */
    private void masterDisposeMasPhase(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        // Runs only for rows that already carry old org and order codes.
        if (currentRow.notExistsOrIsEmpty("old_org_code")
                || currentRow.notExistsOrIsEmpty("old_mo_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        //查询工单、检查工单是否存在
        in.setString("model_code", "bs_mo");
        in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        in.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(in);
        //查询工序、检查工序是否存在
        in = DataRowImpl.create();
        in.setString("model_code", "bs_phase");
        in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setString("phase_code", mo.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phase = checkHelper.checkData(in);
        // phase_type 5 flags the current row with is_mas_check_ng = y.
        if (5 == phase.getInt("phase_type")) {
            currentRow.setString("is_mas_check_ng", "y");
        }

    }

    /**
     * 检查SMT工序的工序参数 mesp0010
     *
     * @param event 更新行事件参数
     */
    private void checkPhaseSmt(UpdateRowEventObject event) {
        if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
            return;
        }
        DataRow parentRow = event.getParentRow();
        String phaseCode = "";
        String orgCode = "";
        // On update the stored old_ codes are written back into the parent row before checkData.
        // This makes the lookup and the later org_code read use the stored key instead of an
        // edited one.
        if ("update".equals(event.getUpdateType())) {
            phaseCode = parentRow.getString("old_phase_code");
            orgCode = parentRow.getString("old_org_code");
            parentRow.setString("org_code", orgCode);
            parentRow.setString("phase_code", phaseCode);
        } else {
            phaseCode = parentRow.getString("phase_code");
            orgCode = parentRow.getString("org_code");
        }
        DataRow dataRow = this.checkHelper.checkData("bs_phase", parentRow, 1L);
        // Only phase_type 2 goes on to the mesp0010 checks.
        if (2 != dataRow.getInt("phase_type")) {
            return;
        }
        //查询工序参数 mesp0010
        String mesp0010 = this.bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
        if (StringUtils.isBlank(mesp0010)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0436",
                            new Object[]{messageHelper.get("phase_prm_name_key.mesp0010"), phaseCode}
                    )
            );
        }
        //参数配置的工作内容须属于当前工序
        DataRow wpRow = new DataRowImpl();
        wpRow.setString("org_code", parentRow.getString("org_code"));
        wpRow.setString("wp_code", mesp0010);
        // The work content named by mesp0010 must exist and belong to the same phase as the row.
        DataRow wpData = this.checkHelper.checkData("bs_wp", wpRow, 9L);
        if (!phaseCode.equals(wpData.getString("phase_code"))) {
            String columnPhaseCode = this.messageHelper.get("column.phase_code");
            String mesage10 = this.messageHelper.get("phase_prm_name_key.mesp0010");
            String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{mesage10, mesp0010, columnPhaseCode, wpData.getString("phase_code")}
            );
            throw new BusinessException(message);
        }

    }

    /**
     * 新增或修改时处理工艺流程
     *
     * @param event    更新行事件参数
     */
    private void masterDisposeBsMoTpstru(UpdateRowEventObject event) {
        if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
            return;
        }
        this.masterModifyBsMoTpStruOrBsMoTpwp(event);
    }

    /**
     * 设置更新数据
     *
     * @param event    更新行事件参数
     */
    private void masterModifyBsMoTpStruOrBsMoTpwp(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        String tpstruInfo = currentRow.getString("tpstru_info");
        // tpstru_info is JSON with a "shapes" array of steps and a "connectors" array of links.
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);

        List<DataRowImpl> newMoTpstruList = new ArrayList<>();
        List<DataRowImpl> newMoTpwpList = new ArrayList<>();
        //处理节点
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRowImpl rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) (((LinkedHashMap) shapes).get("customData"));
            // Group containers (groupNoOrder, groupAnyone) and shapes without wp_code are not
            // steps.
            if (customData.containsKey("wp_code") && !"groupNoOrder".equals(String.valueOf(((LinkedHashMap) shapes).get("type"))) && !"groupAnyone".equals(String.valueOf(((LinkedHashMap) shapes).get("type")))) {
                newMoTpwpList.add(rowTpwp);
                this.postTpwpData(event, customData, rowTpwp);
            }
        }

        // 处理节点集合里，是否存在“是否采集维修记录”等于是的节点
        List<DataRowImpl> clctWpList = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return "y".equals(bsMoTpwp.getString("is_clct_wp"));
        }).collect(Collectors.toList());
        // At least one step must have is_clct_wp = y.
        if (clctWpList.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1182", new Object[]{}));
        }
        // smt_subqty_type 为 1 或 2 的节点最多只能有一个
        List<DataRow> temp = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return bsMoTpwp.getInt("smt_subqty_type") == 1 || bsMoTpwp.getInt("smt_subqty_type") == 2;
        }).collect(Collectors.toList());
        // At most one step may have smt_subqty_type 1 or 2.
        if (temp.size() > 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3109", new Object[]{}));
        }
        Map<String, List<DataRow>> wpByGrp = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return bsMoTpwp.existsAndNotEmpty("par_wp_grp");
        }).collect(Collectors.groupingBy(bsMoTpwp -> {
            return bsMoTpwp.getString("par_wp_grp");
        }));
        // Every connector's tp_seq and pre_tp_seq must match a step here, or get(0) below fails.
        // When two steps share a tp_seq, only the first is used.
        Map<Long, List<DataRow>> wpByTpseq = newMoTpwpList.stream().collect(Collectors.groupingBy(bsMoTpwp -> {
            return bsMoTpwp.getLong("tp_seq");
        }));

        //处理流程
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRowImpl rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) (((LinkedHashMap) shapes).get("customData"));
            newMoTpstruList.add(rowTpstru);

            this.postTpstruData(event, customData, rowTpstru);
        }
        //处理流程 bs_mo_tpstru   bs_mo_tpwp

        setReWpData(newMoTpwpList, newMoTpstruList);


        //为同一分组内的其他节点补充流程
        List<DataRowImpl> otherAddList = new ArrayList<>();
        // A connector from an NG-handling step into a grouped step is repeated for every other
        // step of that group. Example: group G holds A(10), B(20) and C(30), and connector N→A has
        // N with is_ngdeal_wp y. This adds N→B and N→C.
        for (DataRowImpl newMoTpstru : newMoTpstruList) {
            //获取当前节点
            DataRow curWpInfo = wpByTpseq.get(newMoTpstru.getLong("tp_seq")).get(0);
            //获取上一个节点
            DataRow preWpInfo = wpByTpseq.get(newMoTpstru.getLong("pre_tp_seq")).get(0);
            //判断：当前节点属于分组，且上一个节点的 is_ngdeal_wp 为是
            if (curWpInfo.existsAndNotEmpty("par_wp_grp") && "y".equals(preWpInfo.getString("is_ngdeal_wp"))) {
                String parWpGrp = curWpInfo.getString("par_wp_grp");
                if (wpByGrp.containsKey(parWpGrp)) {
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if (bsMoTpwp.getString("wp_code").equals(curWpInfo.getString("wp_code"))) {
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        // The copy keeps all fields of the original connector; only the target
                        // step is replaced.
                        add.addAll(newMoTpstru);
                        add.setLong("tp_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("wp_code", bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }

        // This is the reverse case: a connector from a grouped step into an NG-handling step. With
        // the same group, A→N adds B→N and C→N, and the collect-sequence fields follow the new
        // source.
        for (DataRowImpl newMoTpstru : newMoTpstruList) {
            //获取当前节点
            DataRow curWpInfo = wpByTpseq.get(newMoTpstru.getLong("tp_seq")).get(0);
            //获取上一个节点
            DataRow preWpInfo = wpByTpseq.get(newMoTpstru.getLong("pre_tp_seq")).get(0);
            //判断：当前节点的 is_ngdeal_wp 为是，且上一个节点属于分组
            if ("y".equals(curWpInfo.getString("is_ngdeal_wp")) && preWpInfo.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = preWpInfo.getString("par_wp_grp");
                if (wpByGrp.containsKey(parWpGrp)) {
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if (bsMoTpwp.getString("wp_code").equals(preWpInfo.getString("wp_code"))) {
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        add.addAll(newMoTpstru);
                        add.setLong("pre_tp_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("pre_wp_code", bsMoTpwp.getString("wp_code"));
                        add.setLong("pre_tp_clct_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("pre_clct_wp_code", bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }
        // The added rows are appended only after both passes, so they are never expanded again.
        if (otherAddList.size() > 0) {
            newMoTpstruList.addAll(otherAddList);
        }
        // Ids are assigned after the copies are made, so each copied connector gets its own
        // bs_mo_tpstru_id instead of sharing the original's.
        for (DataRow bsMoTpstru : newMoTpstruList) {
            //生成主键
            bsMoTpstru.setString("bs_mo_tpstru_id", this.uuidHelper.next());
        }
        for (DataRow bsMoTpwp : newMoTpwpList) {
            //没有主键时生成主键
            if (bsMoTpwp.notExistsOrIsEmpty("mo_tpwp_id")) {
                bsMoTpwp.setString("mo_tpwp_id", this.uuidHelper.next());
            }
        }
        this.save(currentRow, newMoTpstruList, newMoTpwpList);
    }

}
