package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPreTranService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    // 换料分析：校验业务数据
    private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
        // 校验源工单信息
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // Only an is_prochk of exactly "n" is rejected.
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0220", new Object[] {
                    messageHelper.getColumn("mo_code"), params.getString("fm")
            });
            throw new BusinessException(msg);
        }
        in.clear();
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow phaseRow = checkHelper.checkData(in);
        // The source order's phase must have phase_type 5.
        if (5 != phaseRow.getInt("phase_type")) {
            String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0221", new Object[] {
                    params.getString("fm"), dataRow.getString("phase_code"), value
            });
            throw new BusinessException(msg);
        }
        // These lookups are stored in row for the later steps.
        row.setObject("bs_mo_fm_hd", dataRow);
        row.setObject("bs_phase_fm_hd", phaseRow);

        // 校验源工单的目标工单信息
        if (params.existsAndNotEmpty("tm")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1L);
            DataRow dataRow2 = checkHelper.checkData(in);
            row.setObject("bs_mo_tm_hd", dataRow2);
        }

        // 获取参数
        int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"),
                dataRow.getString("phase_code"), "mesp0121", true);
        row.setObject("mesp_0121", mesp0121);
    }

    // 换料分析参数校验
    private void ngMergeMoTfParams(DataRow params) {
        checkHelper.checkParams(params,
                new String[] { "forg", "fm", "tfy" }, 3L);
    }

    // 分析可替换工单
    private void analystReForDsNewMo(DataRow params, DataRow row) {
        // 遍历新工单最佳用料信息
        DataTable dts = (DataTable) row.getObject("ds_new_mo", DataTable.class);
        // Steps run in this order because each reads keys the previous one wrote into row:
        // new_mo_code, then ds_new_one_loc, then ds_new_mtrl and new_num, and so on. ds_old_mtrl,
        // ds_old_wp_mtrl, old_num and old_wp_num must already be in row, built by
        // analystReDsOldMtrl and analystReDsOldWpMtrl.
        dts.forEach(b -> {
            row.setObject("new_mo_code", b.getObject("mo_code"));
            // 提取当前工单仓位相关数据
            analystReForDsNewOneLoc(row);
            // 提取当前工单物料相关数据抽
            analystReForDsNewMtrl(row);
            // 获取当前工单的新物料数量
            analystReForNewNum(row);
            // 计算当前工单物料满足率
            analystReForMtrlRate(row);
            // 提取当前工单物料+位置抽
            analystReForDsNewWpMtrl(row);
            // 获取新物料+位置数量
            analystReForNewWpNum(row);
            // 计算当前工单物料+位置满足率
            analystReForMtrlWpRate(row);
            // 获取当前人员设定的参数
            getLocalPrmData(row);
            // 如果是可替代的物料
            analystReForIsTfMoStat(params, row);
            // The end flag means the candidate fell below both thresholds. It is removed before
            // returning so the next candidate does not inherit it.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            // 如果是不可替代的物料
            analystReForNotTfMoStat(params, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            // 保存sql结果数据
            analystReForDsTjMo(row, b);
        });

        // 对数据进行排序
        if (row.notExists("ds_tj_mo")) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        DataTable dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
        // Candidates are ranked by score, highest first. Ties keep the order in which they were
        // accepted.
        List<DataRowImpl> datas = dsTjMo.stream()
                .sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        DataTable temps = new DataTable();
        temps.addRows(datas);
        // The ranked result goes into params, not row.
        params.setObject("ds_tj_mo", temps);
    }

    // 计算参数
    private void getLocalPrmData(DataRow row) {
        // 可替代工单物料占比
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";
        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());
        // Saved parameters are kept per user and menu code, as JSON in local_prm_value. If no row
        // exists, the defaults below are used.
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            // 默认值
            DataRow temp = new DataRowImpl();
            // Default thresholds are percentages on the same 0 to 100 scale as the computed rates.
            // Each pair of weights sums to 1, so the score also stays within 0 to 100.
            temp.setObject("comp_mtrl_rate", 60);
            temp.setObject("comp_mtrl_seq", 0.5);
            temp.setObject("comp_mtrl_wp_rate", 40);
            temp.setObject("comp_mtrl_wp_seq", 0.5);
            temp.setObject("stop_mtrl_rate", 60);
            temp.setObject("stop_mtrl_seq", 0.5);
            temp.setObject("stop_mtrl_wp_rate", 40);
            temp.setObject("stop_mtrl_wp_seq", 0.5);
            row.setObject("prm_data", temp);
        } else {
            // 解析已保存的参数
            DataRowImpl temp = (DataRowImpl) CoreUtils.jsonToObject(dataRow.getString("local_prm_value"),
                    DataRowImpl.class);
            row.setObject("prm_data", temp);
        }
    }

    // 保存结果集
    private void analystReForDsTjMo(DataRow row, DataRowImpl b) {
        // 保存结果集
        DataTable dsTjMo = null;
        if (row.exists("ds_tj_mo")) {
            dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
        } else {
            dsTjMo = new DataTable();
        }
        row.setObject("ds_tj_mo", dsTjMo);
        dsTjMo.add(b);
        // b was already added to the table, so values set on it afterwards still show in the
        // result. They come from row, which holds this candidate's rates.
        b.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
        b.setObject("mes_mtrl_wp_rate", row.getObject("mes_mtrl_wp_rate"));
        b.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
        b.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
        b.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
    }

    // 非可替代工单，获取推荐对象
    private void analystReForNotTfMoStat(DataRow params, DataRow row) {
        // 非可替代 2
        if (params.getInt("tf_mo_stat") == 2) {
            DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_wp_rate");
            // 可替代工单物料率满足率
            BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
            // 可替代工单物料+位置满足率
            BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
            // A candidate is dropped only when both rates are below their thresholds; passing
            // either one keeps it. With the default thresholds of 60 and 40, rates of 55 and 45
            // are kept.
            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
            BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_wp_seq");
            // 可替代工单物料率满足率 * a1 + 可替代工单物料+位置满足率 * a2
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq),
                    NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));
            // A kept candidate scores 0 only when its rates are 0 and the thresholds allow that.
            // Such a row gets type 4 instead of 3.
            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 3);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 4);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    // 如果是可替代的物料
    private void analystReForIsTfMoStat(DataRow params, DataRow row) {
        // 如果是可替代的物料 1
        if (params.getInt("tf_mo_stat") == 1) {
            DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_wp_rate");
            // 可替代工单物料率满足率
            BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
            // 可替代工单物料+位置满足率
            BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
            BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_wp_seq");
            // 可替代工单物料率满足率 * a1 + 可替代工单物料+位置满足率 * a2
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq),
                    NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));
            // Same split as the non-replaceable branch, but types 2 and 1 mark the replaceable
            // case.
            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 2);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 1);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    // 计算物料+位置满足率
    private void analystReForMtrlWpRate(DataRow row) {
        long newNum = row.getLong("new_wp_num");
        long oldNum = row.getLong("old_wp_num");
        BigDecimal n1 = BigDecimal.valueOf(newNum);
        BigDecimal n2 = BigDecimal.valueOf(oldNum);
        // The rate is a percentage of the old order's distinct keys. For example, 3 matching keys
        // out of 4 gives 75, which is then compared with thresholds such as 40 or 60.
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_wp_rate", divide);
    }

    // 获取新物料+位置数量
    private void analystReForNewWpNum(DataRow row) {
        DataTable dsOldWpMtrl = (DataTable) row.getObject("ds_old_wp_mtrl", DataTable.class);
        DataTable dsNewWpMtrl = (DataTable) row.getObject("ds_new_wp_mtrl", DataTable.class);
        // new_wp_num is the number of distinct material+location+sku keys found in both the old
        // and the new order. Only the size of count is used, not the rows stored in it.
        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);
        dsOldWpMtrl.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            String wpCode = j.getString("wp_code");

            // Rows with every key part blank are ignored. A row with only some parts null still
            // counts, and Java concatenation puts the text "null" into its key.
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + wpCode + skuCode, j);
        });

        dsNewWpMtrl.forEach(k -> {
            String mtrlCode = k.getString("mtrl_code");
            String skuCode = k.getString("sku_code");
            String wpCode = k.getString("wp_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            // The key must be built in the same mtrl + wp + sku order as in analystReDsOldWpMtrl,
            // or no keys will match.
            String key = mtrlCode + wpCode + skuCode;
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });
        row.setInt("new_wp_num", count.size());
    }

    // 创建新抽
    private void analystReForDsNewWpMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewWpMtrl = new DataTable();
        row.setObject("ds_new_wp_mtrl", dsNewWpMtrl);
        dts.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            String wpCode = j.getString("wp_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            // Rows with the same key overwrite each other, so each material+location+sku appears
            // once. The table's order follows HashMap iteration, not the source rows.
            count.put(mtrlCode + wpCode + skuCode, j);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsNewWpMtrl.add((DataRowImpl) iterator.next().getValue());
        }
    }

    // 计算物料满足率
    private void analystReForMtrlRate(DataRow row) {
        long newNum = row.getLong("new_num");
        long oldNum = row.getLong("old_num");
        BigDecimal n1 = BigDecimal.valueOf(newNum);
        BigDecimal n2 = BigDecimal.valueOf(oldNum);
        // Same percentage as the material+location rate. For example, 9 shared material+sku keys
        // out of 12 old keys gives 75.
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_rate", divide);
    }

    // 获取新物料数量
    private void analystReForNewNum(DataRow row) {
        DataTable dsOldMtrl = (DataTable) row.getObject("ds_old_mtrl", DataTable.class);
        DataTable dsNewMtrl = (DataTable) row.getObject("ds_new_mtrl", DataTable.class);
        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);
        dsOldMtrl.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");

            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + skuCode, j);
        });

        dsNewMtrl.forEach(k -> {
            String mtrlCode = k.getString("mtrl_code");
            String skuCode = k.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            String key = mtrlCode + skuCode;
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });
        row.setInt("new_num", count.size());
    }

    // 创建新抽
    private void analystReForDsNewMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewMtrl = new DataTable();
        row.setObject("ds_new_mtrl", dsNewMtrl);
        dts.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, j);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsNewMtrl.add((DataRowImpl) iterator.next().getValue());
        }
    }

    // 提取当前工单仓位相关数据
    private void analystReForDsNewOneLoc(DataRow row) {
        // This table is rebuilt for every candidate and holds only that candidate order's location
        // rows.
        DataTable dts = (DataTable) row.getObject("ds_new_mo_loc", DataTable.class);
        String newMoCode = row.getString("new_mo_code");
        DataTable dsNewOneLoc = new DataTable();
        row.setObject("ds_new_one_loc", dsNewOneLoc);
        dts.forEach(j -> {
            String moCode = j.getString("mo_code");
            if (newMoCode.equals(moCode)) {
                dsNewOneLoc.add(j);
            }
        });
    }

    // 提取老工单 物料 规格 仓位抽
    private void analystReDsOldWpMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldWpMtrl = new DataTable();
        row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);
        dts.forEach(b -> {
            String mtrlCode = b.getString("mtrl_code");
            String skuCode = b.getString("sku_code");
            String wpCode = b.getString("wp_code");

            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }

            count.put(mtrlCode + wpCode + skuCode, b);
        });
        // 遍历结果集
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsOldWpMtrl.add((DataRowImpl) iterator.next().getValue());
        }
        // old_wp_num is the denominator of mes_mtrl_wp_rate.
        row.setInt("old_wp_num", count.size());
    }

    // 提取老工单 物料 规格抽
    private void analystReDsOldMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldMtrl = new DataTable();
        row.setObject("ds_old_mtrl", dsOldMtrl);
        dts.forEach(b -> {
            String mtrlCode = b.getString("mtrl_code");
            String skuCode = b.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, b);
        });
        // 遍历结果集
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsOldMtrl.add((DataRowImpl) iterator.next().getValue());
        }
        // old_num is the denominator of mes_mtrl_rate.
        row.setInt("old_num", count.size());
    }

    // 重新获取 分配工单中的所有数据
    private void analystReDsNewMoLoc(DataRow params, DataRow row) {

        // mo_hd, the order being analysed, must already be in row.
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // 生成 pt_list、pl_list
        setPtOrPlList(params);
        List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
        List<String> plList = (List<String>) params.getObject("pl_list", List.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        // 创建时间在180天以内
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");
        String sql = "with tmp_newmo as (\n" + "select a.mo_code,a.org_code  \n" + "from bs_mo a\n"
                + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
                + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
                + "where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n"
                + "  and a.is_prochk=:is_prochk  \n"
                + "  and a.include_pos=1   and a.is_cancel=:is_cancel  \n  and a.mo_code<>:mo_code \n"
                + "  and a.org_code=:org_code \n  and b.pbdate between :start and :end\n"
                + "  and a.created_date >:created_date  ";
        // Each IN filter is added only when its list has entries, because an empty IN list is not
        // valid SQL. An empty list means no filter.
        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        // Candidates must share the source order's mo_grp exactly. If the source has none,
        // candidates must have none too.
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql += " and a.mo_grp = :mo_grp";
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql += " and a.mo_grp is null";
        }
        if (params.existsAndNotEmpty("cust_code")) {
            sql += " and a.cust_code = :cust_code";
            in.setObject("cust_code", params.getObject("cust_code"));
        }
        sql += " )" + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
                + "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
                + "from bs_mo_mtrlloc a \n   inner join bs_mtrl b on "
                + "a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" + "where a.org_code=:org_code \n"
                + "and b.mtrl_spcl in (1,4,5) ";
        String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) and "
                + "exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and "
                + "a.mtrl_code=x.mtrl_code";

        // When bsp0001 is 0, only materials with tn_qty above zero are taken. The filter must be
        // added before the exists clause is closed.
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001",
                true);
        if (0 == bsp0001) {
            temp += " and x.tn_qty>0 ";
        }
        temp += " ) ";
        sql += temp;

        DataTable dts = masterDaoHelper.select(sql, in);
        // No candidate order means no analysis, so processing stops here.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator", new Object[] {}));
        }
        row.setObject("ds_new_mo_loc", dts);
    }

}
