package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Rows are grouped by main_code. Each group then joins the first merged list sharing any
     * mtrl_code, otherwise it starts a new list. Example: A{m1,m2} and B{m2,m3} merge, C{m4} stays
     * apart. A group joins only the first overlapping list, so two lists later linked through one
     * group are not joined. A null main_code makes groupingBy throw.
     */
    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        // 先按主件物料分组，再把含有相同 mtrl_code 的分组合并到一起
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream()
                    .map(x -> x.getString("mtrl_code"))
                    .collect(Collectors.toSet());
            int matchIndex = -1;
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet = tmpList.stream()
                        .map(x -> x.getString("mtrl_code"))
                        .collect(Collectors.toSet());
                currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
                if (currentMergerMtrlCodeSet.size() > 0) {
                    matchIndex = i;
                    break;
                }
            }
            if (matchIndex > -1) {
                mergerList.get(matchIndex).addAll(mtrlCodeRowList);
            } else {
                mergerList.add(mtrlCodeRowList);
            }
        }
        DataTable table = new DataTable();
        for (List<DataRow> tmpList : mergerList) {
            // Only rows marked is_main y, in any case, contribute a main code. Codes are joined
            // with commas and may repeat.
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("is_main"), "y"))
                    .map(x -> x.getString("main_code"))
                    .collect(Collectors.joining(","));
            // Every merged list holds at least one row, so get() always has a value.
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            String mtrlCodes = tmpList.stream().filter(x -> x.existsAndNotEmpty("mtrl_code"))
                    .map(x -> x.getString("mtrl_code"))
                    .collect(Collectors.joining(","));
            // mtrl_spcl is taken from the first row of the merged list only.
            int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
            DataRow p = DataRowImpl.create();
            p.setString("mtrl_codes", mtrlCodes);
            p.setString("main_codes", mainCodes);
            p.setInt("mtrl_spcl", mtrlSpcl);
            p.setNumeric("nn_qtys", nnQtys);
            // The cast requires DataRowImpl.create() to return a DataRowImpl.
            table.add((DataRowImpl) p);
        }
        return table;
    }

    /**
     * 获取工单近 180 天内的用料及用量信息
     */
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and a.mn_src_type =2 \n"
                + " and b.mtrl_spcl in (1,4,5) \n and a.created_date between :created_date1 and :created_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The window runs from 180 days before server time to one day after, so rows created today
        // fall inside it.
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // 计算工单剩余数量，并按参数校验转移工单状态与转移总量
    private void ckStTfMoStatIsWork(DataRow params, DataRow row) {
        // mo_remain_qty is set before the tf_mo_stat check, so it is filled even when the checks
        // are skipped. It is set only when both p_qty and q exist.
        if (row.exists("p_qty") && row.exists("q")) {
            BigDecimal moRemainQty = NumberUtils.subtract(row.getNumeric("p_qty"), row.getNumeric("q"));
            row.setNumeric("mo_remain_qty", moRemainQty);
        }
        if (2 == params.getInt("tf_mo_stat")) { //跳过对转移工单状态的校验
            return;
        }
        //对转移工单状态进行验证
        ckStTfMoStatIsWkConTrol(params, row);
        //对转移策略中工单的转移总量状态进行校验
        ckStTfMoStatIsWkTfSumQty(params, row);
    }

    //根据阶段参数 mesp0097 校验转移数量的上限
    private void ckStTfMoStatIsWkTfSumQtyUp(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 0 不控制
        int mesp0097 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        if (mesp0097 == 0) {
            return;
        }
        BigDecimal pQty = row.getNumeric("p_qty");
        BigDecimal q = row.getNumeric("q");
        String msg1 = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (StringUtils.isNotEmpty(msg1)) {
                msg1 += ("," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            } else {
                msg1 += (messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            }
        }
        if (StringUtils.isNotEmpty(msg1)) {
            msg1 += messageHelper.get("mas.msg.1524");
        }
        // Modes: 1 gives q <= p_qty, 2 gives q <= p_qty + mesp0098, 3 gives q <= p_qty * (1 +
        // mesp0099/100), 4 uses the larger of 2 and 3. Any other value checks nothing.
        boolean f1 = mesp0097 == 1;
        if (f1) {
            // 转移数量不能大于未转移数量
            if (2 == params.getInt("tf_mo_stat")) {
                if (NumberUtils.greater(q, pQty)) {
                    String msg = messageHelper.getAsFormat("mes.msg.0999",
                            new Object[]{msg1, q, pQty});
                    throw new BusinessException(msg);
                }
            } else {
                if (NumberUtils.less(pQty, q)) {
                    String msg = messageHelper.getAsFormat("mes.msg.0272",
                            new Object[]{msg1, q, pQty});
                    throw new BusinessException(msg);
                }
            }

        } else if (mesp0097 == 2) {

            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true); //正负值
            //转移数量不能大于(正负值+未转移数量)
            if (NumberUtils.greater(q, NumberUtils.add(pQty, mesp0098))) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, NumberUtils.add(pQty, mesp0098)});
                throw new BusinessException(msg);
            }

        } else if (mesp0097 == 3) {

            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true); //百分比增减
            //转移数量不能大于未转移数量*(1+百分比)
            if (NumberUtils.greater(q, NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100))))) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100)))});
                throw new BusinessException(msg);
            }

        } else if (mesp0097 == 4) {

            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
            BigDecimal v1 = NumberUtils.add(pQty, mesp0098);
            BigDecimal v2 = NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100)));
            BigDecimal s = null;
            // Example: p_qty 100, mesp0098 5, mesp0099 10 gives v1 105 and v2 110, so the limit is
            // 110.
            if (NumberUtils.greater(v1, v2)) {
                s = v1;
            } else {
                s = v2;
            }
            //转移数量不能大于 未转移数量+正负值 和 未转移数量*(1+百分比) 中的最大者
            if (NumberUtils.greater(q, s)) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, s});
                throw new BusinessException(msg);
            }
        }
    }

    //根据阶段参数 mesp0094 校验转移数量的下限
    private void ckStTfMoStatIsWkTfSumQty(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 0 不控制
        int mesp0094 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0094", true);
        if (mesp0094 == 0) {
            return;
        }
        BigDecimal pQty = row.getNumeric("p_qty");
        BigDecimal q = row.getNumeric("q");
        // The prefix lists wp_code and wu_code joined by a comma. The closing text is added only
        // when at least one of them is present.
        String msg1 = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (StringUtils.isNotEmpty(msg1)) {
                msg1 += ("," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            } else {
                msg1 += (messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            }
        }
        if (StringUtils.isNotEmpty(msg1)) {
            msg1 += messageHelper.get("mas.msg.1524");
        }
        // Modes: 1 gives q >= p_qty, 2 gives q >= p_qty - mesp0095, 3 gives q >= p_qty * (1 -
        // mesp0096/100), 4 uses the smaller of 2 and 3. Any other value checks nothing.
        boolean f1 = mesp0094 == 1;
        if (f1) {
            // 转移数量不能小于计划数量
            if (NumberUtils.greater(pQty, q)) {
                String msg = messageHelper.getAsFormat("mes.msg.0272",
                        new Object[]{msg1, q, pQty});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 2) {
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0095", true); //正负值
            //转移数量不能小于(计划数量-正负值)
            if (NumberUtils.less(q, NumberUtils.subtract(pQty, mesp0095))) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, NumberUtils.subtract(pQty, mesp0095)});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 3) {
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0096", true); //百分比增减
            //转移数量不能小于计划数量*(1-百分比)
            if (NumberUtils.less(q, NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100))))) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100)))});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 4) {

            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0095", true);
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0096", true);
            BigDecimal v1 = NumberUtils.subtract(pQty, mesp0095);
            BigDecimal v2 = NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100)));
            BigDecimal s = null;
            // Example: p_qty 100, mesp0095 5, mesp0096 10 gives v1 95 and v2 90, so the limit is
            // 90.
            if (NumberUtils.less(v1, v2)) {
                s = v1;
            } else {
                s = v2;
            }

            //转移数量不能小于 (计划数量-正负值) 和 计划数量*(1-百分比) 中的最小者
            if (NumberUtils.less(q, s)) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, s});
                throw new BusinessException(msg);
            }
        }
    }

    //根据阶段参数 mesp0089，存在未出库的 LPN 时禁止转移
    private void ckStTfMoStatIsWkConTrol(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 1 管控未出库的 LPN
        int mesp0089 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0089", true);
        if (mesp0089 == 1) {
            // With rcv_type 0 no LPN check is made.
            if (0 == moHd.getInt("rcv_type")) {
                return;
            }
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mn_code", params.getObject("mo_code"));
            String sql = "select global_id,is_rcv,lpn_out_stat\n" +
                    "from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code \n" +
                    "and mn_src_type = 2 and is_rcv = 'n' and lpn_out_stat =:lpn_out_stat ";
            temp.setObject("lpn_out_stat", 1);
            // When counting per process, only LPNs of this wp_code, and of wu_code when given,
            // block the transfer.
            if (2 == moHd.getInt("cal_res_type")) {//统计方式：1工单；2工序
                sql += " and wp_code = :wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and wu_code = :wu_code";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            DataTable dts = masterDaoHelper.select(sql, temp);
            // Any matching LPN row blocks the transfer.
            if (dts.isEmpty()) {
                return;
            }
            String msg1 = messageHelper.getColumn("mo_code") + messageHelper.get("common.colon") + params.getString("mo_code");
            if (2 == moHd.getInt("cal_res_type")) {
                msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
                if (params.existsAndNotEmpty("wu_code")) {
                    msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + " ";
                }
            }
            String msg = messageHelper.getAsFormat("mes.msg.0271", new Object[]{msg1});
            throw new BusinessException(msg);
        }
    }

    // 按工序统计时，计算工单在该工序的计划数量与累计转移数量
    private void ckStTfMoNotCalQty(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        if (2 != calResType) { //统计方式：1工单；2工序
            return;
        }
        String sql = "select a.p_qty,sum(case when b.wp_tqty is null then 0 else b.wp_tqty end)+sum(case when b.wp_rwqty is null then 0 else b.wp_rwqty end) t_qtys,sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scrap_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n " +
                "sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        if (params.existsAndNotEmpty("wu_code")) {
            // The wu_code filter must be appended here, before the bs_mo_tpwp join is added, so it
            // lands in the ON clause of the b join. The wp_code filter sits in the c join instead.
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        sql += "inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code " +
                "and c.wp_code=:wp_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // The inner joins return no row when the MO has no progress for this process.
        if (null == dataRow) {// 某一字段=${Value}未定义
            throw new BusinessException(
                    messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
        }
        row.setObject("ds_wp_wu_qty", dataRow);
        row.setObject("p_qty", dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);//是否计算报废
        BigDecimal q = dataRow.getNumeric("t_qtys");
        if (2 == mesp0114) {//标准加工数量是否计算报废
            q = NumberUtils.subtract(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
        }
        // Rows whose tf_code is '-' or null are progress not yet tied to a transfer. When the
        // caller passes this_tqty or this_scrapqty, those unlinked amounts are taken out and the
        // passed values used in their place. Example with mesp0114 = 2: t_qtys 100, scrap 10,
        // this_tqty 20, this_scrapqty 2, passed 25 and 3 gives 90 - 18 + 25 - 3 = 94.
        if (params.existsAndNotEmpty("this_tqty") || params.existsAndNotEmpty("this_scrapqty")) {
            // 以本次传入的数量替换未关联转移单的数量
            if (1 == mesp0114) {
                q = NumberUtils.subtract(q, dataRow.getNumeric("this_tqty"));
                if (params.existsAndNotEmpty("this_tqty")) {
                    q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                }
            } else {
                q = NumberUtils.subtract(q, NumberUtils.subtract(dataRow.getNumeric("this_tqty"), dataRow.getNumeric("this_scrapqty")));
                if (params.existsAndNotEmpty("this_tqty")) {
                    q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                }
                if (params.existsAndNotEmpty("this_scrapqty")) {
                    q = NumberUtils.subtract(q, params.getNumeric("this_scrapqty"));
                }
            }
        }
        // q is stored before the schedule lookup, so it is kept even when no schedule row exists
        // and the method returns early.
        row.setObject("q", q);
        if (params.existsAndNotEmpty("wu_code")) {//存在工作单元则以排程数量替换上面获取的计划数量
            String tempSql = "select a.p_qty from bs_mo_sched_wp a \n" +
                    "inner join bs_mo_tpwp b on a.org_code =b.org_code \n" +
                    "and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                    "and b.wp_code=:wp_code and a.wu_code=:wu_code \n" +
                    "and a.is_cancel ='n' ";// n未取消
            // temp is reused, so it is cleared to drop the earlier binds before the schedule
            // query.
            temp.clear();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            temp.setObject("wu_code", params.getObject("wu_code"));
            temp.setObject("wp_code", params.getObject("wp_code"));
            DataRow dataRow1 = masterDaoHelper.selectOne(tempSql, temp);
            if (dataRow1 == null) {//没有排程则退出
                return;
            }
            BigDecimal pQty = dataRow1.getNumeric("p_qty");
            // A schedule quantity of zero or less leaves the bs_mo p_qty in place.
            if (NumberUtils.greater(pQty, BigDecimal.ZERO)) {
                row.setObject("p_qty", dataRow1.getObject("p_qty"));
            }
        }
    }

    // 按工单统计时，计算工单的计划数量与累计转移数量
    private void ckStTfMoIsCalQty(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        if (1 != calResType) { //统计方式：1工单；2工序
            return;
        }
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        String sql = " select a.p_qty,sum(case when b.t_qty is null then 0 else b.t_qty end) t_qtys, sum(case when b.scrap_qty is null then 0 else b.scrap_qty end) scrap_qtys,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        row.setObject("ds_wp_qty", dataRow);

        if (null == dataRow) {// 某一字段=${Value}未定义
            throw new BusinessException(
                    messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
        }
        row.setObject("p_qty", dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);//是否计算报废
        BigDecimal q = dataRow.getNumeric("t_qtys");
        // Here mesp0114 = 1 adds scrap to the count, while the per-process path subtracts scrap
        // when it is 2. t_qtys here excludes rework.
        if (1 == mesp0114) {//标准加工数量是否计算报废
            q = NumberUtils.add(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
        }
        // Unlike the per-process path, both unlinked amounts are always replaced, whatever
        // mesp0114 is. Example with mesp0114 = 1: 100 + 10 = 110, minus 20 + 2 gives 88, plus
        // passed 25 and 3 gives 116.
        if (params.existsAndNotEmpty("this_tqty") || params.existsAndNotEmpty("this_scrapqty")) {
            q = NumberUtils.subtract(q, NumberUtils.add(dataRow.getNumeric("this_tqty"), dataRow.getNumeric("this_scrapqty")));
            if (params.existsAndNotEmpty("this_tqty")) {
                q = NumberUtils.add(q, params.getNumeric("this_tqty"));
            }
            if (params.existsAndNotEmpty("this_scrapqty")) {
                q = NumberUtils.add(q, params.getNumeric("this_scrapqty"));
            }
        }
        row.setObject("q", q);
    }


}
