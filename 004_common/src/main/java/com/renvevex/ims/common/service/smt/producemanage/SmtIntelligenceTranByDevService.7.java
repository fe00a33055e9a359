package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks fed quantities against the limits configured for the work order's phase, and collects
 * picked-quantity, dosage and material rows for that order.
 */
public class SmtIntelligenceTranByDevService extends BaseService {

    // query all mtrl's mpqtys.
    private DataTable getMtrlMpQtysGroupByMtrlCode(String orgCode, String moCode) {
        // For each material, mpqtys = sum(lpn_init_qty - bk_qty). For example, 500 picked with 20
        // returned gives 480. Only mtrl_spcl 1 and 4 are included.
        String sql = "select a.mtrl_code , \n a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n sum(a.lpn_init_qty - a.bk_qty) mpqtys  \n from bs_mn_lpn a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and b.mtrl_spcl in (1,4) \n and a.mn_out_date between :mn_out_date1 and :mn_out_date2 " +
                "group by a.org_code ,a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The window runs from 180 days before the server time to 1 day after it. Rows outside it
        // are ignored, so older picking records do not count.
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // if do not have the mtrlData, create a empty data row
    private DataRow getEmptyMpQtysRow(String mtrlCode) {
        // A zero quantity lets a material with no picked rows still take part in the sums and
        // differences.
        DataRow r = DataRowImpl.create();
        r.setObject("mtrl_code", mtrlCode);
        r.setObject("mpqtys", BigDecimal.ZERO);
        return r;
    }

    // query mtrlloc's dosage in specifications.
    private DataTable getMtrllocDosage(String orgCode, String moCode) {
        String sql = "select a.mtrl_code, a.main_code, a.is_main, \n a.top_dosage , \n a.bot_dosage , \n a.dosage \n from bs_mo_mtrlloc a \n where a.org_code=:org_code \n and a.mo_code=:mo_code \n and a.created_date between :created_date1 and :created_date2";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // query mtrlloc's dosage in specifications. as a group
    private DataTable getMtrllocDosagesGroupByMtrlCode(String orgCode, String moCode) {
        // Dosages are summed over all locations of a material, giving one row per mtrl_code.
        String sql = "select a.mtrl_code, \n sum(a.top_dosage) top_dosages, \n sum(a.bot_dosage) bot_dosages, \n sum(a.dosage) dosages \n from bs_mo_mtrlloc a \n where a.org_code=:org_code \n and a.mo_code=:mo_code \n and a.created_date between :created_date1 and :created_date2 \n group by a.org_code,a.mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // if do not have the mtrlloc data, create a empty dataRow.
    private DataRow getEmptyMtrllocDosagesRow(String mtrlCode) {
        // The zero dosages keep later arithmetic working for a material that has no location rows.
        DataRow r = DataRowImpl.create();
        r.setObject("mtrl_code", mtrlCode);
        r.setObject("top_dosages", BigDecimal.ZERO);
        r.setObject("bot_dosages", BigDecimal.ZERO);
        r.setObject("dosages", BigDecimal.ZERO);
        return r;
    }

    // query bsMnMtrlRow nn_qty with mn_src_type 2;
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n from bs_mn_mtrl a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and a.mn_src_type =2 \n and b.mtrl_spcl in (1,4) \n and a.created_date between :created_date1 and :created_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // query bsMnMtrlRow nn_qty with mn_src_type 2 as a group;
    private DataTable getBsMnMtrlNnQtysGroupMtrlCode(String orgCode, String moCode) {
        // The grouping also includes main_code and is_main, so one material can still appear in
        // several rows.
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl  ,sum(a.nn_qty)nn_qtys \n from bs_mn_mtrl a \n inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n where a.org_code =:org_code \n and a.mn_code =:mo_code \n and a.mn_src_type =2 \n and b.mtrl_spcl in (1,4) \n and a.created_date between :created_date1 and :created_date2 \n group by a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_spcl ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // create a new dataRow with "mtrl_code","mtrl_spcl","is_main","main_code","tns","mpqtys" & "lack_qty".
    private DataRow createSummaryMtrlRow(String mtrlCode, String mainCode, String isMain, int mtrlSpcl, BigDecimal tns,
                                         BigDecimal mpqtys) {
        DataRow t = DataRowImpl.create();
        t.setObject("mtrl_code", mtrlCode);
        t.setObject("mtrl_spcl", mtrlSpcl);
        t.setObject("is_main", isMain);
        t.setObject("main_code", mainCode);
        t.setObject("tns", tns);
        t.setObject("mpqtys", mpqtys);
        // lack_qty is the absolute difference, so a shortage and a surplus both come out positive.
        // mpqtys 80 or 120 against tns 100 each give 20.
        t.setObject("lack_qty", NumberUtils.subtract(mpqtys, tns).abs());
        return t;
    }

    // 检查所投料数量上下限
    public void checkQtyUpperAndLowerLimit(DataRow params) {
        // All six keys are required before any lookup is made.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "tf_mo_stat", "atype", "p_qty", "qtys"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        int tfMoStat = params.getInt("tf_mo_stat");
        int atype = params.getInt("atype");
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal qtys = params.getNumeric("qtys");
        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // The order's phase_code selects which parameter values every limit below is read from.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        String phaseCode = bsMoRow.getString("phase_code");
        // The lower-limit checks run only when tf_mo_stat is 1. The upper-limit checks below
        // always run.
        if (tfMoStat == 1) {
            // Mode 1 rejects any qtys different from pQty. When mesp0097 is also 1, the same
            // equality check runs again below with the same message codes.
            int mesp0094 = getMesp0094(orgCode, phaseCode);
            // 校验投料数量必须等于计划数量
            if ((mesp0094 == 1) && (NumberUtils.notEqual(pQty, qtys))) {
                // atype picks the message variant, 1 or 2, with every other value falling to the
                // default. The message is formatted with qtys and the limit that was broken.
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0734";
                } else if (atype == 2) {
                    errCode = "smt.msg.0735";
                } else {
                    errCode = "smt.msg.0733";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, pQty);
                throw new BusinessException(msg);
            }
            // 校验下限，投料上限无限制
            if (mesp0094 == 2) {
                BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode);
                // Fixed floor: with pQty 1000 and mesp0095 50, the floor is 950. 949 fails, and
                // 950 passes because only a strictly smaller value is rejected.
                BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val);
                if (NumberUtils.less(qtys, tmp)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                    throw new BusinessException(msg);
                }
            }
            // 校验下限(按百分比)，投料上限无限制
            if (mesp0094 == 3) {
                BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode);
                // Percentage floor: with mesp0096 5, this is 1000 * (1 - 0.05) = 950.
                BigDecimal tmp = NumberUtils.divide(mesp0096Val, 100);
                tmp = NumberUtils.subtract(BigDecimal.ONE, tmp);
                tmp = NumberUtils.multiply(pQty, tmp);
                if (NumberUtils.less(qtys, tmp)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                    throw new BusinessException(msg);
                }
            }
            // 取校验下限校验下限(固定值)和校验下限(百分比)的小值来控制下限
            if (mesp0094 == 4) {
                BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode);
                BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val);
                BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode);
                BigDecimal tmp2 = NumberUtils.divide(mesp0096Val, 100);
                tmp2 = NumberUtils.subtract(BigDecimal.ONE, tmp2);
                tmp2 = NumberUtils.multiply(pQty, tmp2);
                // Mode 4 keeps the lower of the two floors, which is the looser bound. Fixed 50
                // gives 950 and 10% gives 900, so 900 applies.
                BigDecimal min = NumberUtils.less(tmp, tmp2) ? tmp : tmp2;
                if (NumberUtils.less(qtys, min)) {
                    String errCode = null;
                    if (atype == 1) {
                        errCode = "smt.msg.0736";
                    } else if (atype == 2) {
                        errCode = "smt.msg.0737";
                    } else {
                        errCode = "smt.msg.0738";
                    }
                    String msg = messageHelper.getAsFormat(errCode, qtys, min);
                    throw new BusinessException(msg);
                }
            }
        }
        // 投料上限控制
        int mesp0097Val = getMesp0097(orgCode, phaseCode);
        // 校验投料数量必须等于计划数量
        if ((mesp0097Val == 1) && (NumberUtils.notEqual(qtys, pQty))) {
            String errCode = null;
            if (atype == 1) {
                errCode = "smt.msg.0734";
            } else if (atype == 2) {
                errCode = "smt.msg.0735";
            } else {
                errCode = "smt.msg.0733";
            }
            String msg = messageHelper.getAsFormat(errCode, qtys, pQty);
            throw new BusinessException(msg);
        }
        // 校验上限，下限无限制
        if (mesp0097Val == 2) {
            BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode);
            // Fixed ceiling: with pQty 1000 and mesp0098 50, the ceiling is 1050. Only a value
            // strictly greater is rejected.
            BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val);
            if (NumberUtils.greater(qtys, tmp)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                throw new BusinessException(msg);
            }
        }
        // 校验上限(按百分比)，下限无限制
        if (mesp0097Val == 3) {
            BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode);
            // Percentage ceiling: with mesp0099 10, this is 1000 * (1 + 0.10) = 1100.
            BigDecimal tmp = NumberUtils.divide(mesp0099Val, 100);
            tmp = NumberUtils.add(BigDecimal.ONE, tmp);
            tmp = NumberUtils.multiply(pQty, tmp);
            if (NumberUtils.greater(qtys, tmp)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, tmp);
                throw new BusinessException(msg);
            }
        }
        // 校验上限(固定值)和校验上限(百分比)'取其大值'来控制上限
        if (mesp0097Val == 4) {
            BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode);
            BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val);
            BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode);
            BigDecimal tmp2 = NumberUtils.divide(mesp0099Val, 100);
            tmp2 = NumberUtils.add(BigDecimal.ONE, tmp2);
            tmp2 = NumberUtils.multiply(pQty, tmp2);
            // Mode 4 keeps the higher of the two ceilings, which is the looser bound. 1050 and
            // 1100 give 1100.
            BigDecimal max = NumberUtils.greater(tmp, tmp2) ? tmp : tmp2;
            if (NumberUtils.greater(qtys, max)) {
                String errCode = null;
                if (atype == 1) {
                    errCode = "smt.msg.0740";
                } else if (atype == 2) {
                    errCode = "smt.msg.0741";
                } else {
                    errCode = "smt.msg.0739";
                }
                String msg = messageHelper.getAsFormat(errCode, qtys, max);
                throw new BusinessException(msg);
            }
        }
    }

    // 根据ldInc获取mes工单追溯实绩，取wpet_inc最大的一条。
    private DataTable getMesMoWpEtByLdInc(String orgCode, long ldInc) {
        // This returns the rows whose wpet_inc equals the largest one found for this org and
        // ld_inc within the date window. If none match, max is NULL and the result is empty.
        String sql = "select * from mes_mo_wp_et \n where wpet_inc =( \n select max(wpet_inc) from mes_mo_wp_et \n where org_code =:org_code and ld_inc =:ld_inc \n and created_date between :date1 and :date2 \n ) ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("ld_inc", ldInc);
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // retrieve the moProgTable which tfCode is not null nor '-'.
    private DataTable getMoProg(String orgCode, String moCode) {
        // Unlike the other queries, this one has no date window.
        String sql = "select * from bs_mo_prog \n where org_code=:org_code \n and mo_code=:mo_code \n and tf_code is not null and tf_code <> '-' ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        DataTable table = masterDaoHelper.select(sql, p);
        return table;
    }

    // judge tQtyType is in Targets
    private boolean isTqtyInTarget(int tQtyType, int ... targetType) {
        boolean result = false;
        // Passing no target types gives false.
        if ((null != targetType) && (targetType.length > 0)) {
            result = Arrays.stream(targetType).anyMatch(t -> t == tQtyType);
        }
        return result;
    }

    private void checkParamsWithTqtyType(int tQtyType, DataRow params) {
        debug("tQtyType:[{}]", tQtyType);
        // These checks are additive for each type. Types 0 and 1 need the single quantity and
        // scrap. Types 2 and 3 need the top and bottom quantities, and 3 also needs
        // trace_one_is_top. Type 4 needs the one and two quantities. Any other type adds no
        // required keys.
        if (isTqtyInTarget(tQtyType, 0, 1)) {
            checkHelper.checkParams(params, new String[]{"this_t_qty", "this_scrap_qty"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 2)) {
            checkHelper.checkParams(params, new String[]{"this_top_t_qty", "this_bot_t_qty"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 3)) {
            checkHelper.checkParams(params, new String[]{"this_top_t_qty", "this_bot_t_qty", "trace_one_is_top"}, 5L);
        }
        if (isTqtyInTarget(tQtyType, 4)) {
            checkHelper.checkParams(params, new String[]{"this_oneqty", "this_twoqty"}, 5L);
        }
    }

    // judge tQtyType is a top/bottom type (2 or 3).
    private boolean tQtyTypeIsTopAndBot(int tQtyType) {
        // True only for type 2 or 3.
        if (tQtyType != 2 && tQtyType != 3) {
            return false;
        }
        return true;
    }

    // when mesp0089 is on, the MO must have no unreceived picking records.
    private void tfMoStatMesp0089Control(DataRow bsMoRow) {
        String orgCode = bsMoRow.getString("org_code");
        String moCode = bsMoRow.getString("mo_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int rcvType = bsMoRow.getInt("rcv_type");
        int mesp0089 = getMesp0089(orgCode, phaseCode);
        // The check applies only when mesp0089 is 1 and rcv_type is 1 or 2. Other receive types
        // skip it.
        if ((mesp0089 == 1) && (rcvType == 1 || rcvType == 2)) {
            // <没有未接收的领料实绩>
            boolean b = hasUnIsRcvBsMnLpnRow(orgCode, moCode);
            if (b) {
                String msg = messageHelper.getAsFormat("mes.msg.0464", moCode);
                throw new BusinessException(msg);
            }
        }
    }

    // 是否有未接收的领料实绩
    private boolean hasUnIsRcvBsMnLpnRow(String orgCode, String moCode) {
        // A single pending row is enough to block. A pending row has mn_src_type 2, lpn_out_stat 1
        // and is_rcv 'n', and falls inside the date window.
        String sql = "select mn_inc,is_rcv from \n bs_mn_lpn where org_code =:org_code \n and mn_code=:mo_code \n and mn_src_type =2 \n and lpn_out_stat=1 \n and is_rcv ='n' \n and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.hasData(sql, p);
    }

    // 按 mainCode 分组，物料有交集的组合并，汇总每组的 nn_qty。
    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        // Every row needs a non-null main_code, because groupingBy rejects null keys with a
        // NullPointerException.
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream().collect(Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        // The merge is a single greedy pass over the main_code groups. A group joins only the
        // first merged list that shares a mtrl_code with it, and two existing lists are never
        // joined later. With A{x}, B{y} and C{x,y} taken in that order, the result is [A+C] and
        // [B]. groupingBy fixes no iteration order, so the grouping can differ between runs.
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
            int matchIndex = -1;
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet= tmpList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
                // retainAll works on a set built fresh for this comparison, so the merged list
                // itself is not changed.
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
            // Only rows with is_main 'y' contribute here, so the result can repeat a code or be an
            // empty string.
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equals(x.getString("is_main"), "y")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
            // Each merged list holds at least one group from groupingBy, so it is never empty and
            // get() always has a value.
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            // The first row's mtrl_spcl stands for the whole merged group.
            int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
            DataRow p = DataRowImpl.create();
            p.setString("main_codes", mainCodes);
            p.setInt("mtrl_spcl", mtrlSpcl);
            p.setNumeric("nn_qtys", nnQtys);
            table.add((DataRowImpl) p);
        }
        return table;
    }
}
