package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService  extends BaseService  {

    /**
     * Parses the diagram JSON, whose "shapes" are work points and whose "connectors" are links,
     * and inserts both sets of rows under lbTpId and orgCode. Both lists must be present in the
     * JSON.
     */
    private void analysisTpstruInfo(String orgCode, String lbTpId, String tpstruInfo) {
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);
        int i = 0;
        int j = 0;
        DataRow[] rowsTpstru = new DataRow[((ArrayList) map.get("connectors")).size()];
        DataRow[] rowsTpwp = new DataRow[((ArrayList) map.get("shapes")).size()];
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRow rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            if (!customData.containsKey("wp_code")){
                continue;
            }
            rowsTpwp[i] = rowTpwp;
            postTpwpData(customData, rowTpwp);
            i++;
        }
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRow rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            rowsTpstru[j] = rowTpstru;
            postTpstruData(customData, rowTpstru);
            j++;
        }
        DataRow[] tempTpstru = new DataRow[j];
        for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
            if (null != rowsTpstru[i1]) {
                tempTpstru[i1] = rowsTpstru[i1];
            }
        }
        // Kept shapes fill rowsTpwp from index 0 without gaps, so any nulls are at the tail and
        // the copy fits in length i.
        DataRow[] tempTpwp = new DataRow[i];
        for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
            if (null != rowsTpwp[i1]) {
                tempTpwp[i1] = rowsTpwp[i1];
            }
        }
        // 设置前置相关依赖
        setReWpData(tempTpwp,tempTpstru);

        // 将构造的数据转换成DataRow数组进行增加处理
        //  如果前一个作业点是不合格处理的，然后当前作业点有拆分分组，然后新增一条连接线，连接线的出口出点是前一个作业点，进入点是对应的拆分多作业点流程
        //  开始进行拆分判断
        // parWPgrp分组
        Map<String,List<DataRow>> wpByGrp = Arrays.asList(tempTpwp).stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")).collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getString("par_wp_grp")));
        Map<Long,List<DataRow>> wpByTpseq = Arrays.asList(tempTpwp).stream().collect(Collectors.groupingBy(bsMoTpwp -> bsMoTpwp.getLong("tp_seq")));

        List<DataRow> otherAddList = new ArrayList<>();
        for(DataRow newBsTpstru:tempTpstru){
            // Each connector's tp_seq and pre_tp_seq must match some shape's tp_seq. Only the
            // first shape with that seq is used.
            DataRow curWpInfo =   wpByTpseq.get(newBsTpstru.getLong("tp_seq")).get(0);
            DataRow preWpInfo =   wpByTpseq.get(newBsTpstru.getLong("pre_tp_seq")).get(0);
            // A connector coming out of an NG-deal point into a member of a parallel group gets a
            // copy for every other member of that group. For example, with group g = A(tp_seq 3),
            // B(4), C(5), a connector from NG point 2 into A adds copies for B and C.
            if(curWpInfo.existsAndNotEmpty("par_wp_grp") && "y".equals( preWpInfo.getString("is_ngdeal_wp")) ){
                String parWpGrp = curWpInfo.getString("par_wp_grp");
                if(wpByGrp.containsKey(parWpGrp)){
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if(bsMoTpwp.getString("wp_code").equals(curWpInfo.getString("wp_code"))){
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        // The copy keeps all fields, including pre_tp_seq and pre_wp_code. It gets
                        // a new id and the sibling's tp_seq and wp_code.
                        add.addAll(newBsTpstru);
                        add.setString("lb_tpstru_id",uuidHelper.next());
                        add.setLong("tp_seq",bsMoTpwp.getLong("tp_seq"));
                        add.setString("wp_code",bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }
        // Added copies go before the original connectors in the insert array.
        if(otherAddList.size() > 0 ){
            List<DataRow> bsTpStruList = new ArrayList<>();
            bsTpStruList.addAll(otherAddList);
            bsTpStruList.addAll(Arrays.asList(tempTpstru));
            tempTpstru = bsTpStruList.toArray(new DataRow[0]);
        }

        // Stamping runs after the copies are made, so the copies get lb_tp_id and org_code too.
        for (DataRow tpwp : tempTpwp) {
            tpwp.setString("lb_tp_id", lbTpId);
            tpwp.setString("org_code", orgCode);
        }
        for (DataRow tpstru : tempTpstru) {
            tpstru.setString("lb_tp_id", lbTpId);
            tpstru.setString("org_code", orgCode);
        }
        addMesLbTpstru(tempTpstru);
        addMesLbTpwp(tempTpwp);
    }

    /**
     * Overwrites pre_clct_wp_code and pre_wp_code with the wp_code of the shape whose tp_seq
     * matches, replacing the values sent in the connector.
     */
    private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
        if(tempTpwp.length == 0 || tempTpstru.length == 0){
            return ;
        }
        for(DataRow dataRow : tempTpstru){
            if(dataRow.existsAndNotEmpty("pre_tp_clct_seq")){
                long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpClctSeq == b.getLong("tp_seq")).collect(Collectors.toList());
                if(list.isEmpty()){
                    // When the collect seq matches no shape, this also skips the pre_tp_seq lookup
                    // for this connector.
                    continue;
                }
                dataRow.setObject("pre_clct_wp_code",list.get(0).getObject("wp_code"));
            }
            if(dataRow.existsAndNotEmpty("pre_tp_seq")){
                long preTpSeq = dataRow.getLong("pre_tp_seq");
                List<DataRow> list = Arrays.stream(tempTpwp).filter(b -> preTpSeq == b.getLong("tp_seq")).collect(Collectors.toList());
                if(list.isEmpty()){
                    continue;
                }
                dataRow.setObject("pre_wp_code",list.get(0).getObject("wp_code"));
            }
        }
    }

    private void postTpwpData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpwp_id",uuidHelper.next());
        // Defaults the group type to 0 so the required-field check below accepts an absent value.
        if(!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
            customData.put("par_wp_grp_type",0);
        }
        checkCustomData(customData, new String[]{"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb","rnd_wp_nu",
                "rnd_wp_de", "rnd_ctl_type","is_auto_rp","bat_qc_rnd_type","rnd_wp_type","par_wp_grp_type",
                "cl_lev_type", "lbwp_dpart_type", "is_retest","is_rnd_wp_type","seq"});
        row.setObject("wp_code", customData.get("wp_code"));
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("seq", customData.get("seq"));
        row.setObject("is_clct_wp", customData.get("is_clct_wp"));
        row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
        row.setObject("is_bat_exec", customData.get("is_bat_exec"));
        row.setObject("is_rex_bat", customData.get("is_rex_bat"));
        row.setObject("is_tf_lb", customData.get("is_tf_lb"));
        row.setObject("is_bat_qc", customData.get("is_bat_qc"));
        row.setObject("cl_lev_type", customData.get("cl_lev_type"));
        row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
        row.setObject("is_retest", customData.get("is_retest"));
        row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
        row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
        row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
        row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
        row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
        row.setObject("is_auto_rp", customData.get("is_auto_rp"));
        row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
        row.setObject("wrule_code", customData.get("wrule_code"));
        row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));

        if(customData.containsKey("par_wp_grp")){
            // Stored as a string so numeric and text group ids collapse to the same grouping key.
            row.setObject("par_wp_grp", customData.get("par_wp_grp")+"");
        }
    }

    private void checkCustomData(LinkedHashMap customData, String[] datas) {
        if(null == customData || datas.length == 0){
            return;
        }
        for (String key : datas) {
            // A null value becomes "null" after concatenation, which is not blank, so null is
            // checked separately.
            if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key)+"") || null == customData.get(key)) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.getColumn(key)});
                throw new BusinessException(msg);
            }
        }
    }

    private void postTpstruData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpstru_id", uuidHelper.next());
        // Rejects a connector without tp_seq before any row is inserted.
        if(null == customData.get("tp_seq")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",new Object[]{messageHelper.get("column.tp_seq")}));
        }
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("wp_code", customData.get("wp_code"));
        if (customData.containsKey("pre_tp_seq")) {
            row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
            row.setObject("pre_wp_code", customData.get("pre_wp_code"));
            row.setObject("is_pre_pass", customData.get("is_pre_pass"));
        } else {
            // A connector with no predecessor is treated as coming from seq 0 with the predecessor
            // already passed.
            row.setObject("pre_tp_seq", 0);
            row.setObject("is_pre_pass", "y");
        }
        if (customData.containsKey("pre_tp_clct_seq")) {
            row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
            row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
            row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
        } else {
            row.setObject("pre_tp_clct_seq", 0);
            row.setObject("is_pre_clct_pass", "y");
        }
    }


    private void addMesLbTpwp(DataRow[] rowsTpwp) {
        masterDaoHelper.insertTable("mes_lb_tpwp", rowsTpwp);
    }

    private void addMesLbTpstru(DataRow[] rows) {
        masterDaoHelper.insertTable("mes_lb_tpstru", rows);
    }

}
