package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads order materials, loading detail, LPN records and phase parameters for SMT processing.
 * Every query is scoped by org_code and the order code.
 */
public class SmtIntelligenceTranService extends BaseService {

    private Logger logger = LoggerFactory.getLogger(SmtIntelligenceTranService.class);

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * 查询工单材料取主材料
     *
     * @return
     */
    private DataTable getMoMnMtrl(String orgCode, String moCode) {
        // The inner join drops main materials that have no bs_mtrl row, so mtrl_lev is present on
        // every returned row. mn_code is matched against the order code.
        String sql = "select a.main_code ,a.dosage ,b.mtrl_lev  \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code and a.mn_code=:mo_code and a.is_main ='y' \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单材料领料明细
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoMtrlLd(String orgCode, String moCode) {
        // The inner query sums one row per main_code, dev_code, sub_code and pos_code. Where
        // ld_stat is 3 it counts used_qty in place of ld_qty. The outer window sums then repeat
        // the main_code totals on every row. For example, two positions of one main_code with
        // ld_qty 100 and 50 both carry ld_qtys 150.
        String sql = "select main_code,dev_code,sub_code,pos_code,ld_qty,used_qty,loss_qty,is_online_check, \n" +
                " sum(ld_qty) over (partition by main_code)ld_qtys, \n" +
                " sum(used_qty) over (partition by main_code) used_qtys, \n" +
                " sum(loss_qty) over (partition by main_code) loss_qtys \n" +
                " from (select a.main_code,a.dev_code,a.sub_code,a.pos_code,sum(case when a.ld_stat=3 then a.used_qty else a.ld_qty end) ld_qty, \n" +
                " sum(a.used_qty) used_qty, \n" +
                " sum(loss_qty) loss_qty, \n" +
                " b.is_online_check \n" +
                " from mes_mo_mtrl_ld a \n" +
                " left join (select main_code,max(is_online_check) as is_online_check from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code \n" +
                " and ld_date between :ld_date1 and :ld_date2 \n" +
                " group by main_code )b on a.main_code =b.main_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null and ld_date between :ld_date1 and :ld_date2 \n" +
                " group by a.main_code,a.dev_code,a.sub_code,a.pos_code,b.is_online_check) x ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The window runs from 180 days before to 1 day after the server time, and the server time
        // is read once per bound.
        p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单是否存在smt_mo_rel记录
     * @param orgCode
     * @param moCode
     * @return
     */
    private boolean isMoRel(String orgCode, String moCode) {
        // True when at least one smt_mo_rel row exists for the order.
        String sql = "select 1 from smt_mo_rel smr where " +
                "org_code =:org_code " +
                "and mo_code =:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return this.masterDaoHelper.hasData(sql, p);
    }

    /**
     * 查询工单每个上料记录的最后一笔领料明细
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoLdLpn(String orgCode, String moCode) {
        // For each mn_inc only the row with the highest ld_inc is kept, and that row is taken as
        // the last loading record.
        String sql = "select ld_inc,ld_stat from mes_mo_mtrl_ld a \n" +
                " inner join (select max(ld_inc) max_ld_inc from mes_mo_mtrl_ld where org_code=:org_code \n" +
                " and mo_code=:mo_code group by mn_inc)b on a.ld_inc =b.max_ld_inc \n" +
                " where org_code=:org_code and mo_code=:mo_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询绑定的LPN
     *
     * @return
     */
    private DataTable getMoBindBsMnLpn(String orgCode, String moCode) {
        // Only bound records (is_bind 'y') whose mn_out_date lies between 180 days ago and one day
        // ahead of server time are returned.
        String sql = "select org_code, pl_code ,mn_inc ,mn_code ,dev_code ,sub_code ,pos_code, wp_code ,\n" +
                " mtrl_code ,main_code ,is_main ,lpn_mp_stat ,lpn_id ,lpn ,feeder_code ,is_bind ,bind_by ,bind_date ,\n" +
                " unbind_by ,unbind_date  \n" +
                " from bs_mn_lpn a \n" +
                " where org_code=:org_code and mn_code=:mo_code \n" +
                " and is_bind ='y' and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询已经用完的lpnId mn_inc
     *
     * @return
     */
    private DataTable getMoUseUpLpnId(String orgCode, String moCode) {
        // Only the newest mn_inc of each lpn_id is tested. An LPN whose earlier record had
        // lpn_mp_stat 3 but whose latest record does not is left out. Unlike the other bs_mn_lpn
        // queries, this one has no date window.
        String sql = "select a.mn_inc from bs_mn_lpn a \n" +
                " inner join ( \n" +
                "        select max(mn_inc) max_mn_inc \n" +
                "                from bs_mn_lpn \n" +
                "                where org_code=:org_code and mn_code=:mo_code \n" +
                "                group by lpn_id \n" +
                "            ) b  on a.mn_inc=b.max_mn_inc \n" +
                " where org_code=:org_code and mn_code=:mo_code and a.lpn_mp_stat=3 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 查询工单未用完LPN的剩余数量
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getMoTbUseQty(String orgCode, String moCode) {
        // Each record is filtered on its own, not only the latest per lpn_id as in
        // getMoUseUpLpnId, so one lpn_id can appear more than once.
        String sql = "select mn_inc ,lpn_id,lpn,remain_qty  \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code and lpn_mp_stat <>3 \n" +
                " and mn_out_date between :mn_out_date1 and :mn_out_date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Batch query to retrieve bs_mn_lpn records
     *
     * @param orgCode Organization code
     * @param mnIncList List of mn_inc IDs
     * @return List of bs_mn_lpn records
     */
    private List<DataRow> getBsMnLpnBatch(String orgCode, List<Long> mnIncList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select \n" +
                " mn_inc ,org_code ,mn_code ,lpn_id ,lpn ,mtrl_code ,main_code ,is_main ,mtrl_spcl ,lotno , \n" +
                " sku_code ,is_cmp_sku ,lpn_mp_stat ,is_rcv ,rcv_by ,rcv_date ,is_rc ,remain_qty ,mn_out_way ,is_out_qc , \n" +
                " wp_code ,pl_code ,dev_code ,wu_code ,sub_code ,pos_code ,pos_type ,dosage ,is_bind ,feeder_code , \n" +
                " mn_code_t ,wp_code_t ,pl_code_t ,dev_code_t ,wu_code_t ,sub_code_t ,pos_code_t ,mp_stat_t ,is_auto_bind  , \n" +
                " is_check_qty  ,check_cause ,online_check_date  ,tf_code ,tf_m_stat \n" +
                " from bs_mn_lpn where org_code=:org_code and mn_inc in(:mn_inc_list) ";

        List<Long> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < mnIncList.size(); i++) {
            tmpList.add(mnIncList.get(i));
            // Each query gets at most 500 ids in its IN list. For example, 1203 ids run three
            // queries of 500, 500 and 203, and the last chunk is sent when i reaches the final
            // index. An empty list runs no query and returns an empty list. Duplicate ids that
            // fall into different chunks return the same row more than once.
            if (++segIndex >= 500 || i >= mnIncList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setObject("mn_inc_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                // tmpList is cleared only after select has returned, so the same list is reused
                // for the next chunk.
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * Batch query to retrieve bs_lpn_stock records
     *
     * @param orgCode Organization code
     * @param lpnIdList List of lpn_id
     * @return List of bs_lpn_stock records
     */
    private List<DataRow> getBsLpnStockBatch(String orgCode, List<String> lpnIdList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select \n" +
                " lpn_id ,org_code ,lpn ,lpn_type ,mtrl_code ,init_lqty ,lpn_qty ,loc_stat ,qlty_stat , \n" +
                " store_code ,storeloc_code ,lotno ,exp_date ,cust_code ,cust_mtrl_code ,is_scrap ,is_useup ,\n" +
                " msd_stat ,sp_stat ,ext_lpn ,review_times ,is_rc ,lpn_lock_type ,ref_lock_code ,sku_code \n" +
                " from bs_lpn_stock where org_code=:org_code and lpn_id in(:lpn_id_list) ";

        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < lpnIdList.size(); i++) {
            tmpList.add(lpnIdList.get(i));
            // Same 500-id chunking as getBsMnLpnBatch. 1001 lpn ids run three queries of 500, 500
            // and 1, and an empty list runs none.
            if (++segIndex >= 500 || i >= lpnIdList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setObject("lpn_id_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * 读取阶段参数:bsp0001
     */
    private int getBsp001(String orgCode, String phaseCode) {
        // Unlike the mesp readers below, this takes no default value.
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        return bsp001;
    }

    /**
     * 读取阶段参数:mesp0045,默认:0
     */
    private int getMesp0045(String orgCode, String phaseCode) {
        int mesp0045 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0045", 0);
        return mesp0045;
    }

    /**
     * 读取阶段参数:mesp0089,默认:1
     */
    private int getMesp0089(String orgCode, String phaseCode) {
        int mesp0089 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0089", 1);
        return mesp0089;
    }

    /**
     * 读取阶段参数:mesp0094,默认:0
     */
    private int getMesp0094(String orgCode, String phaseCode) {
        int mesp0094 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0094", 0);
        return mesp0094;
    }

    /**
     * 读取阶段参数:mesp0095,默认:0
     */
    private BigDecimal getMesp0095(String orgCode, String phaseCode) {
        BigDecimal mesp0095 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0095", BigDecimal.ZERO);
        return mesp0095;
    }

    /**
     * 读取阶段参数:mesp0096,默认:0
     */
    private BigDecimal getMesp0096(String orgCode, String phaseCode) {
        BigDecimal mesp0096 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0096", BigDecimal.ZERO);
        return mesp0096;
    }

    /**
     * 读取阶段参数:mesp0097,默认:1
     */
    private int getMesp0097(String orgCode, String phaseCode) {
        int mesp0097 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0097", 1);
        return mesp0097;
    }

    /**
     * 读取阶段参数:mesp0098,默认:0
     */
    private BigDecimal getMesp0098(String orgCode, String phaseCode) {
        BigDecimal mesp0098 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0098", BigDecimal.ZERO);
        return mesp0098;
    }

    /**
     * 读取阶段参数:mesp0099,默认:0
     */
    private BigDecimal getMesp0099(String orgCode, String phaseCode) {
        BigDecimal mesp0099 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0099", BigDecimal.ZERO);
        return mesp0099;
    }

    /**
     * 读取阶段参数:mesp0038,默认:0
     */
    private int getMesp0038(String orgCode, String phaseCode) {
        int mesp0038 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0038", 0);
        return mesp0038;
    }

    /**
     * 读取阶段参数:mesp0039,默认:0
     */
    private int getMesp0039(String orgCode, String phaseCode) {
        int mesp0039 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0039", 0);
        return mesp0039;
    }

    /**
     * 读取阶段参数:mesp0040,默认:0
     */
    private int getMesp0040(String orgCode, String phaseCode) {
        int mesp0040 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0040", 0);
        return mesp0040;
    }

    /**
     * 读取阶段参数:mesp0041,默认:0
     */
    private BigDecimal getMesp0041(String orgCode, String phaseCode) {
        BigDecimal mesp0041 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0041", BigDecimal.ZERO);
        return mesp0041;
    }

    /**
     * 读取阶段参数:mesp0042,默认:0
     */
    private BigDecimal getMesp0042(String orgCode, String phaseCode) {
        BigDecimal mesp0042 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0042", BigDecimal.ZERO);
        return mesp0042;
    }

    /**
     * 读取阶段参数:mesp0043,默认:0
     */
    private BigDecimal getMesp0043(String orgCode, String phaseCode) {
        BigDecimal mesp0043 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0043", BigDecimal.ZERO);
        return mesp0043;
    }

    /**
     * 读取阶段参数:mesp0044,默认:0
     */
    private int getMesp0044(String orgCode, String phaseCode) {
        int mesp0044 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0044", 0);
        return mesp0044;
    }

    /**
     * 读取阶段参数:mesp0034,默认:0
     */
    private int getMesp0034(String orgCode, String phaseCode) {
        int mesp0034 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0034", 0);
        return mesp0034;
    }

    /**
     * 读取阶段参数:mesp0114,默认值:1
     */
    private int getMesp0114(String orgCode, String phaseCode) {
        int mesp0114 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0114", 1);
        return mesp0114;
    }

    /**
     * 判断级剩余损耗计算类型是否是:2-标准+提取
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsStandardAndExtr(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        boolean result = false;
        // The map must hold an entry for mtrlLev. A missing key unboxes null and throws
        // NullPointerException before the level is tested, so the BusinessException below is
        // reached only for a level that is in the map but outside 1 to 3.
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 2) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 判断级剩余损耗计算类型是否是:1-标准
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsStandard(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        boolean result = false;
        // Same lookup rule as isReCalTypeIsStandardAndExtr: a missing key fails on unboxing before
        // the level check.
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 1) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 判断级剩余损耗计算类型是否是:0-不计算
     *
     * @param mtrlLev
     * @param abcReCalRemainQtyTypeMap
     * @return
     */
    private boolean isReCalTypeIsNo(int mtrlLev, Map<Integer, Integer> abcReCalRemainQtyTypeMap) {
        boolean result = false;
        // Same lookup rule as the other two checks. Levels 1, 2 and 3 all compare against the same
        // value, and only other levels throw.
        int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
        if (mtrlLev == 1) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else if (mtrlLev == 2) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else if (mtrlLev == 3) {
            if (mtrlLevReCalType == 0) {
                result = true;
            }
        } else {
            throw new BusinessException("Unknow mtrl_lev:[" + mtrlLev + "]");
        }
        return result;
    }

    /**
     * 获取最大步序
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private long getMaxSeqFormBsMoProg(String orgCode, String moCode) {
        String sql = "select max(seq) max_seq \n" +
                " from bs_mo_prog \n" +
                " where org_code = :org_code \n" +
                " and mo_code = :mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // Returns 0 only when selectOne gives back no row.
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        if (dataRow != null) {
            return dataRow.getLong("max_seq");
        }

        return 0;
    }

    /**
     * 调用结余料下架
     *
     * @param params
     */
    private void invokeOffline(DataRow params) {
        // org_code and lpn_id are required, and the check runs before any value is read.
        this.checkHelper.checkParams(params, new String[]{"org_code", "lpn_id"}, 5l);

        String orgCode = params.getString("org_code");
        String lpnId = params.getString("lpn_id");
        // rq and loss_rate are optional. They are copied as arq and awastage_t only when present,
        // so the offline service sees the key as absent, not null.
        BigDecimal rq = params.existsAndNotEmpty("rq") ? params.getNumeric("rq") : null;
        BigDecimal lossRate = params.existsAndNotEmpty("loss_rate") ? params.getNumeric("loss_rate") : null;

        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        if (null != rq) {
            p.setObject("arq", rq);
        }
        if (null != lossRate) {
            p.setObject("awastage_t", lossRate);
        }
        debug("invoke [mesLpnOfflineService.checkLpnOffline/saveLpnOffline],params:[{}]", p.toString());
        // The same row2 goes to both calls, so whatever checkLpnOffline writes into it reaches
        // saveLpnOffline. The check runs first, and if it throws, nothing is saved.
        DataRow row2 = DataRowImpl.create();
        this.mesLpnOfflineService.checkLpnOffline(p, row2);
        this.mesLpnOfflineService.saveLpnOffline(p, row2);
    }

    /**
     * 调用实际投产用料标准+提取
     *
     * @param orgCode
     * @param prodCode
     * @param bomSide
     * @param plCode
     * @param phaseCode
     * @return
     */
    private DataTable invokeBsGetStdCyDataSet(String orgCode, String prodCode, int bomSide, String plCode,
                                              String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("aprod_code", prodCode);
        p.setObject("abom_side", bomSide);
        p.setObject("apl_code", plCode);
        p.setObject("aphase_code", phaseCode);
        DataTable tmpTable = new DataTable();
        try {
            tmpTable = bsService.bsGetStdCyDataSet(p);
        } catch (Exception e) {
        }

        return tmpTable;
    }

    /**
     * 获取工单预扫描表数据
     *
     * @param orgCode
     * @param moCode
     * @param preslStat
     */
    private DataTable getSmtMoPrescanHdData(String orgCode, String moCode, int preslStat) {
        // Only rows whose presl_stat equals the given value are returned.
        String sql = "select mo_code ,wp_code ,dev_code ,sub_code ,pos_type ,presl_stat \n" +
                " from smt_mo_prescan_hd \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code \n" +
                " and presl_stat=:presl_stat";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("presl_stat", preslStat);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 检查产线
     *
     * @param orgCode
     * @param plCode
     * @return
     */
    private DataRow getBsPlSmt(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        DataRow resultRow = checkHelper.checkData("bs_pl_smt", p, 0L);
        return resultRow;
    }

    private void debug(String log, Object... objs) {
        if (logger.isDebugEnabled()) {
            logger.debug(log, objs);
        }
    }
}
