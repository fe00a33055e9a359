package com.renvevex.ims.common.service.mas.wpmanage;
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
public class MasLbScanSubmitService extends BaseService {

    // Parses the diagram JSON: "shapes" become work-point rows, "connectors" become structure rows.
    private void analysisTpstruInfo(String orgCode, String lbTpId, String tpstruInfo) {
        Map map = (Map) CoreUtils.jsonToObject(tpstruInfo, Map.class);
        int i = 0;
        // Both arrays are sized to the full list lengths. Shapes without wp_code are skipped, so
        // rowsTpwp can end with unused null slots.
        DataRow[] rowsTpstru = new DataRow[((ArrayList) map.get("connectors")).size()];
        DataRow[] rowsTpwp = new DataRow[((ArrayList) map.get("shapes")).size()];
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRow rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            if (!customData.containsKey("wp_code")) {
                continue;
            }
            // i advances only when a row is stored, so the filled rows always occupy indexes 0 to
            // i-1 with no gaps.
            rowsTpwp[i] = rowTpwp;
            postTpwpData(customData, rowTpwp);
            i++;
        }
        int j = 0;
        for (Object shapes : (ArrayList) map.get("connectors")) {
            DataRow rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) ((LinkedHashMap) shapes).get("customData");
            rowsTpstru[j] = rowTpstru;
            postTpstruData(customData, rowTpstru);
            j++;
        }
        // Copy only the filled rows into arrays sized to the actual count
        DataRow[] tempTpstru = new DataRow[j];
        // Filled entries sit at the front, so copying by the same index stays inside the smaller
        // array. Every connector is stored, so j equals rowsTpstru.length.
        for (int i1 = 0; i1 < rowsTpstru.length; i1++) {
            if (null != rowsTpstru[i1]) {
                tempTpstru[i1] = rowsTpstru[i1];
            }
        }
        DataRow[] tempTpwp = new DataRow[i];
        for (int i1 = 0; i1 < rowsTpwp.length; i1++) {
            if (null != rowsTpwp[i1]) {
                tempTpwp[i1] = rowsTpwp[i1];
            }
        }
        for (DataRow tpwp : tempTpwp) {
            tpwp.setString("lb_tp_id", lbTpId);
            tpwp.setString("org_code", orgCode);
        }
        for (DataRow tpstru : tempTpstru) {
            tpstru.setString("lb_tp_id", lbTpId);
            tpstru.setString("org_code", orgCode);
        }
        // Previous work-point codes must be resolved before the rows are inserted, so the inserted
        // structure rows carry them.
        setReWpData(tempTpwp, tempTpstru);
        addMesLbTpstru(tempTpstru);
        addMesLbTpwp(tempTpwp);
    }

    // Resolves the previous work-point codes of each structure row from the work-point rows' sequences.
    private void setReWpData(DataRow[] tempTpwp, DataRow[] tempTpstru) {
        // With no work points or no connectors there is nothing to match.
        if (tempTpwp.length == 0 || tempTpstru.length == 0) {
            return;
        }
        for (DataRow dataRow : tempTpstru) {
            if (dataRow.existsAndNotEmpty("pre_tp_clct_seq")) {
                long preTpClctSeq = dataRow.getLong("pre_tp_clct_seq");
                List<DataRow> list = Arrays.stream(tempTpwp)
                        .filter(b -> preTpClctSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                // With no work point at that sequence, continue also skips the pre_tp_seq lookup
                // for this row. Both keep the codes taken from customData.
                if (list.isEmpty()) {
                    continue;
                }
                // The first work point whose tp_seq matches wins.
                dataRow.setObject("pre_clct_wp_code", list.get(0).getObject("wp_code"));
            }
            if (dataRow.existsAndNotEmpty("pre_tp_seq")) {
                long preTpSeq = dataRow.getLong("pre_tp_seq");
                List<DataRow> list = Arrays.stream(tempTpwp)
                        .filter(b -> preTpSeq == b.getLong("tp_seq"))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    continue;
                }
                dataRow.setObject("pre_wp_code", list.get(0).getObject("wp_code"));
            }
        }
    }

    private void postTpwpData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpwp_id", uuidHelper.next());
        // The default is set before the required-key check, so a missing or null group type does
        // not fail it.
        if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")) {
            customData.put("par_wp_grp_type", 0);
        }
        // is_bat_qc, wrule_code and par_wp_grp are copied below but are not required.
        checkCustomData(customData, new String[]{"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"});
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
        if (customData.containsKey("par_wp_grp")) {
            // Concatenation stores the group as text.
            row.setObject("par_wp_grp", customData.get("par_wp_grp") + "");
        }
    }

    private void checkCustomData(LinkedHashMap customData, String[] datas) {
        // A null map or an empty key list skips validation entirely.
        if (null == customData || datas.length == 0) {
            return;
        }
        for (String key : datas) {
            // A null value concatenates to "null", which is not blank. The explicit null check is
            // what rejects it.
            if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key) + "") || null == customData.get(key)) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.getColumn(key)});
                throw new BusinessException(msg);
            }
        }
    }

    private void postTpstruData(LinkedHashMap customData, DataRow row) {
        row.setObject("lb_tpstru_id", uuidHelper.next());
        // tp_seq is the only connector field that must be present.
        if (null == customData.get("tp_seq")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.tp_seq")}));
        }
        row.setObject("tp_seq", customData.get("tp_seq"));
        row.setObject("wp_code", customData.get("wp_code"));
        if (customData.containsKey("pre_tp_seq")) {
            row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
            row.setObject("pre_wp_code", customData.get("pre_wp_code"));
            row.setObject("is_pre_pass", customData.get("is_pre_pass"));
        } else {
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
