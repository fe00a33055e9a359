package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工装智能调度Service
 */
public class MesSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 检查 工装调拨是否需要生成不带单号的数据
     * @param params
     * @param row
     */
    private void ckMdTfNotDsMtoolMn(DataRow params, DataRow row) {
        // A deal type of 1 or 3 was already decided for the whole transfer, so no per-row handling
        // is needed.
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==1) return;//校验已经不需要做这一步处理了
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==3) return;//校验已经不需要做这一步处理了
        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);
        // With no ledger rows the decision covers the whole transfer: types 1 and 2 transfer out,
        // 3 and 4 transfer in. Other types leave the deal type unchanged.
        if(dsMtoolMn.isEmpty()) {
            //判断是需要转调出还是转调入
            if(params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 2) row.setInt("t_mtool_deal_type", 1);//转换调出
            if(params.getInt("mtool_tf_type") == 4 || params.getInt("mtool_tf_type") == 3) row.setInt("t_mtool_deal_type", 3);//转换调入
        } else {
            DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
            //按主工装+工序+单元缓存在线数
            Map<String, Long> aList = new HashMap(dsMtoolLd.size());
            // The cache is stored in row so the per-ld helpers can read and update it.
            row.setObject("a_list", aList);
            dsMtoolLd.forEach((ld)->{
                boolean isTf = false;//不需要调出
                // The flag is reset for each ld so a transfer-in decision from the previous row
                // does not carry over.
                row.setObject("is_tf", isTf);
                // The match tables are recreated for each ld because the matching methods only
                // append to them.
                DataTable dsMtoolMnMatch = new DataTable();//工装台账
                DataTable dsMoSchedWpMatch = new DataTable();//工单排程的工序
                row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
                row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);

                //取得于此相关的工装管理记录
                this.ckMdTfNotDsMtoolMnFor(params, row, ld);

                //根据当前工序的在线数判断是否需要调入
                this.ckMdTfNotDpmDmswmNot(params, row, ld);
            });
        }
    }
    /**
     * 判断当前的排程是否运行需要调出生成一条临时数据
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDpmDmswmNot(DataRow params, DataRow row, DataRowImpl ld) {
        Map<String, Long> aList = row.getObject("a_list", Map.class);
        DataTable dsMoSchedWpMatch =  row.getObject("ds_mo_sched_wp_match", DataTable.class);
        // If no schedule matched, the count step is skipped and the deal type is set with is_tf
        // still false.
        if(dsMoSchedWpMatch.isEmpty()) {
            this.ckMdTfNotDpmDmswmNotIsTf(params, row, ld);
            return;
        }
        //ld 的工序工装 与 mn
        DataTable dsMtoolMnMatch = row.getObject("ds_mtool_mn_match", DataTable.class);
        // A non-empty schedule match implies at least one ledger match, because schedules are
        // matched only right after a ledger row is added to ds_mtool_mn_match, so get(0) has a row
        // here.
        String mainMmdCode = dsMtoolMnMatch.get(0).getString("main_mmd_code");
        row.setString("main_mmd_code", mainMmdCode);
        String wpCode = ld.getString("wp_code");
        String wuCode = ld.getString("wu_code");
        //获取当前工序在线数
        String sql;
        // This is the cache key for the online count per main tool, process and unit. The cache is
        // shared by every ld handled in one call, so increments made for earlier rows count
        // against later ones.
        String pww = mainMmdCode + wpCode + wuCode;
        boolean key = aList.containsKey(pww);
        long onlineqty = 0;
        if(!key) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
            temp.setObject("wp_code", ld.getObject("wp_code"));
            temp.setObject("main_mmd_code", mainMmdCode);
            temp.setObject("is_rel_mo", "y");
            sql = "select count(1) onlineqty from mes_mo_eam where org_code=:org_code \n" +
                    "and mo_code=:mo_code_t and wp_code=:wp_code \n" +
                    "and eam_main_code =:main_mmd_code and is_rel_mo =:is_rel_mo";
            // The unit filter takes wu_code from params, not from ld. Without it, the count covers
            // all units of the process.
            if(params.existsAndNotEmpty("wu_code")){
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
            aList.put(pww, dataRow.getLong("onlineqty"));
            onlineqty = dataRow.getLong("onlineqty");
        } else {
            //当前工序存在已经记录则需要直接从缓存获取数据
            onlineqty = aList.get(pww);
        }
        DataRow dsPostMnMatch = dsMtoolMnMatch.get(dsMtoolMnMatch.size() -1);//获取工序的最后数据
        BigDecimal stdPunm = dsPostMnMatch.getNumeric("dosage");//标准可用量
        // The dosage of the last matched ledger row is the limit. With dosage 2 and a cached count
        // of 1, the count becomes 2 and this ld is marked for transfer in. The next ld with the
        // same key then sees 2 >= 2 and is not marked.
        if(!NumberUtils.greaterEqual(BigDecimal.valueOf(onlineqty), stdPunm)) {
            //当前工序在线数自增
            onlineqty += 1;
            aList.put(pww, onlineqty);
            row.setObject("is_tf", true);//调入生成
        }
        this.ckMdTfNotDpmDmswmNotIsTf(params, row, ld);
    }

    /**
     * 工装是否需要转调返回 不需要给不满足的工装调入需要根据工序的数量生成
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDpmDmswmNotIsTf(DataRow params, DataRow row, DataRowImpl ld) {
        // The is_tf flag wins and gives 2. Otherwise type 2 gives 1 and type 3 gives 3. Any other
        // type keeps the 0 selected by the logistics query.
        Boolean isTf = row.getObject("is_tf", Boolean.class);
        if(isTf) {
            ld.setInt("mtool_deal_type", 2);//返回转换调入
        } else {
            if(2 == params.getInt("mtool_tf_type")) ld.setInt("mtool_deal_type", 1);//返回转换调出
            if(3 == params.getInt("mtool_tf_type")) ld.setInt("mtool_deal_type", 3);//返回转换调入
        }
        ld.setObject("tf_code", params.getObject("tf_code"));
    }
    /**
     * 匹配 工装物流 与 工序工装台账，并获取匹配工序的排程
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDsMtoolMnFor(DataRow params, DataRow row, DataRowImpl ld) {
        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);
        String mmdCode = ld.getString("mmd_code");
        String wpCode = ld.getString("wp_code");
        dsMtoolMn.forEach((mn)->{
            //检查工序是否匹配
            String mmdCodek = mn.getString("mmd_code");
            String wpCodek = mn.getString("wp_code");
            if(!(mmdCode+wpCode).equals((mmdCodek+wpCodek))) return;
            DataTable dsMtoolMnMatch = row.getObject("ds_mtool_mn_match", DataTable.class);
            dsMtoolMnMatch.add(mn);
            // The order matters. The schedule query fills ds_mo_sched_wp for this ledger row's
            // process, and the next call reads it.
            this.ckMdTfNotDsMtoolMnDmsw(params, row, mn);
            this.ckMdTfNotDsMtoolMnDmswFor(params, row, ld, mn);
        });
    }

    /**
     * 匹配 排程 与 物流
     * @param params
     * @param row
     * @param ld
     * @param mn
     */
    private void ckMdTfNotDsMtoolMnDmswFor(DataRow params, DataRow row, DataRowImpl ld, DataRowImpl mn) {
        DataTable dsMoSchedWp = row.getObject("ds_mo_sched_wp", DataTable.class);
        DataTable dsMoSchedWpMatch = row.getObject("ds_mo_sched_wp_match", DataTable.class);
        for(int i=0; i<dsMoSchedWp.size(); i++) {
            DataRow dataRow = dsMoSchedWp.get(i);
            //匹配是否匹配出单元
            DataRowImpl temp = new DataRowImpl();
            temp.addAll(dataRow);
            // A schedule matches when neither side has a unit or both have the same unit. A
            // schedule with a unit never matches an ld without one, and only the first match is
            // kept.
            if(ld.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
                dsMoSchedWpMatch.add(temp);
                break;
            } else if(dataRow.existsAndNotEmpty("wu_code") && ld.existsAndNotEmpty("wu_code")
                    && StringUtils.equals(dataRow.getString("wu_code"), ld.getString("wu_code"))) {
                dsMoSchedWpMatch.add(temp);
                break;
            }

        }

    }
    /**
     * 检查 工序 获取排程
     * @param params
     * @param row
     * @param mn
     */
    private void ckMdTfNotDsMtoolMnDmsw(DataRow params, DataRow row, DataRowImpl mn) {
        String sql;
        sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id,\n" +
                "a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num,\n" +
                "a.is_cancel, a.remark, a.created_by, a.created_date, a.updated_by,\n" +
                "a.updated_date from bs_mo_sched_wp a \n" +
                "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and b.wp_code=:wp_code and a.is_cancel ='n'  ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        temp.setObject("wp_code", mn.getObject("wp_code"));
        // The schedule is looked up on the target work order mo_code_t. Each ledger row replaces
        // the previous result.
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_sched_wp", dts);
    }

    /**
     * 检查 工装调拨 如果是工序待投产，工序的开始结束时间都相等则默认没有工装使用到这个工序则自动转调出工装
     * @param params
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEm(DataRow params, DataRow row){
        // The value 0 means no whole-transfer decision. The ledger path below keeps it at 0.
        row.setInt("t_mtool_deal_type", 0);
        //下面是根据临时的处理方式
        if(params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 4) {
            //判断是需要转调出还是转调入
            if(params.getInt("mtool_tf_type") == 1) row.setInt("t_mtool_deal_type", 1);//转换调出
            if(params.getInt("mtool_tf_type") == 4) row.setInt("t_mtool_deal_type", 3);//转换调入
        } else if(params.getInt("mtool_tf_type") == 2 || params.getInt("mtool_tf_type") == 3){
            //正式的处理方式，包含台账和工序
            boolean f1 = params.notExistsOrIsEmpty("mo_code_t");//没有重新定位到其他mo
            // If there is no target work order or this check returns true, the transfer is
            // converted directly without the per-process ledger.
            boolean f2 = this.checkMoProgWpStat(params, row);//没有匹配的工序
            if(f1 || f2) {
                //判断是需要转调出还是转调入
                if(params.getInt("mtool_tf_type") == 2) row.setInt("t_mtool_deal_type", 1);//转换调出
                if(params.getInt("mtool_tf_type") == 3) row.setInt("t_mtool_deal_type", 3);//转换调入
                return;//不需要做其他事情
            }
            //以下情况都需要转调出 要再次转调入
            //从数据库查询满足条件的mo工序
            this.ckMdTfDsMtoolLdIsEmWpList(row);
            //从数据库查询
            this.ckMdTfDsMtoolLdIsEmDsMtoolMn(params, row);
            //工装调入
            this.ckMdTfDsMtoolLdIsEmDs(row);
        }
    }

    /**
     * 初始化 DS_MTOOL_MN_MATCH 和 DS_MO_SCHED_WP_MATCH
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmDs(DataRow row) {
        DataTable dsMtoolMnMatch = new DataTable();//工装台账
        DataTable dsMoSchedWpMatch = new DataTable();//工单排程的工序
        row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
        row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
    }

    /**
     * 从数据库查询满足条件的mo工序
     * @param params
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmDsMtoolMn(DataRow params, DataRow row) {
        List<String> wpList = row.getObject("wp_list", List.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("wp_list", wpList);
        // Processes with a live progress row are excluded: wp_mtld_stat 10, not cancelled and
        // without tf_code.
        String sql = "select a.org_code, a.mo_code, a.seq,a.wp_code,\n" +
                "a.mmd_code, a.is_main_mmd, a.main_mmd_code,a.dosage from bs_mo_mn_mtool a " +
                "where a.org_code=:org_code and a.mo_code=:mo_code_t  and a.wp_code in (:wp_list)\n" +
                "and not exists  (select 1 from bs_mo_prog_wp x \n" +
                "  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" +
                "  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_mtld_stat=10 \n" +
                "  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mtool_mn", dts);
    }
    /**
     * 工装物流中的工序列表
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmWpList(DataRow row) {
        DataTable dsPostLd = row.getObject("ds_mtool_ld", DataTable.class);
        // The map removes duplicate wp_code values, so each process appears once in wp_list. The
        // list order follows HashMap iteration, not the logistics order.
        Map<String, Object> wpMap = new HashMap<>(dsPostLd.size());
        dsPostLd.forEach((ld)->{
            wpMap.put(ld.getString("wp_code"), ld);
        });
        List<String> wpList = new ArrayList<>(dsPostLd.size());
        row.setObject("wp_list", wpList);
        Iterator<String> iterator = wpMap.keySet().iterator();
        while(iterator.hasNext()) {
            wpList.add(iterator.next());
        }
    }

    /**
     * 检查 工装调拨 获取 工装物流
     */
    private void ckMdTfDsMtoolLd(DataRow params,  DataRow row){
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql = "select a.moeam_inc, a.org_code, a.mo_code, a.pl_code, a.eam_code,\n" +
                "a.eam_src, a.is_tail_cmp, a.last_msg_date, a.tf_code, a.is_rel_mo,\n" +
                "a.rel_by, a.rel_date, a.un_rel_by, a.un_rel_date, a.this_used_times,\n" +
                "a.tot_used_times, a.uk_used_times, a.first_panel_qty, a.last_panel_qty,\n" +
                "a.wp_code, a.wu_code, a.rel_dev_code, a.eam_is_main, a.eam_main_code,\n" +
                "a.is_set_zero, a.set_zero_rqdate, a.iot_flag_stat, a.mes_usemo_date,\n" +
                "0 as mtool_deal_type,bs_mtool_md.mmd_code  from mes_mo_eam a\n" +
                "left join bs_mtool on  bs_mtool.org_code = a.org_code \n" +
                "and bs_mtool.mtool_code = a.eam_code \n" +
                "left join bs_mtool_md on bs_mtool_md.org_code = bs_mtool.org_code \n" +
                "and bs_mtool_md.mmd_code = bs_mtool.mmd_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and a.eam_src=:eam_src and a.is_rel_mo=:is_rel_mo ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("is_rel_mo", "y");
        temp.setObject("eam_src", 2);
        // Process and unit filters apply only when cal_res_type is 2. For other types every tool
        // bound to the work order is returned.
        if(2 == calResType) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql = sql + " and a.wp_code=:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and a.wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        // With no bound tools the run is ended. ds_mtool_ld is then not set by this call.
        if(dts.isEmpty()) {
            //没有数据直接结束
            params.setObject("end", "y");
            return;
        }
        row.setObject("ds_mtool_ld", dts);
    }

    /**
     * 检查 工装调拨 通用参数
     */
    private void ckMdTfParams(DataRow params) {
        String[] fields = {"org_code", "mo_code", "mtool_tf_type", "tf_code"};
        checkHelper.checkParams(params, fields, 3L);
        // A stale end flag from an earlier pass is cleared so it does not stop this run.
        if(params.exists("end")) params.remove("end");
        //校验结束 初始化在调拨过程中使用到的变量
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
            //获取工单
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);//设置工单
        }
    }
    /**
     * 工装调拨 初始化row并记录开始时间
     * @param params
     */
    private void checkSmartTranTfCache(DataRow params) {
        // Start time is stamped on every call, even when row already exists.
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setDate("s_time", new Date());
    }
    /**
     * 检查 工装调拨 判断工单是不需要智能机制的
     */
    private void ckStTfMoCalResNot(DataRow params,  DataRow row) {
        //判断工单的自算工时属性来判断是不是自算工时工单，是的则不处理
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // A self-calculated work order returns without setting end, so the caller is not stopped
        // by this check.
        if(1 == moHd.getInt("cal_res_type")) {
            return;
        }
        //判断阶段参数是否启用工装智能调拨
        String orgCode = params.getString("org_code");
        String phaseCode=moHd.getString("phase_code");
        int mesp0045= bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0045",true);
        // When the phase parameter is 0 the run is ended.
        if(mesp0045 == 0){
            params.setObject("end","y");
            return;
        }
        //如果变更方式是全企业备件退回，则不处理
        if(2 == params.getInt("tf_mo_stat")) {
            return;
        }
        //按单元
        if(params.existsAndNotEmpty("wu_code")) {
            //当前工序启动后，工序关联的工装是否有被其他工序使用
            this.ckStTfMoCalResNotProgWp(params, row);
            //判断数据处理不需要向下继续执行
            if(params.exists("end")) return;
        }
        //当工单有送了“需要转结构的主备件”到当前工单的某个工序，其他的工序和工单是否已经投入生产
        //查询
        String sql;
        sql = "select a.global_id,a.main_code,a.mtrl_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code =:wp_code ";
        DataRow temp;
        temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        DataTable wpMain = masterDaoHelper.select(sql, temp);//当前工特征1,4,5的主料
        row.setObject("wp_main", wpMain);

        String sql1;
        sql1 = "select a.main_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
                "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
                "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
        // The same bind row is reused, so wp_code excludes the current process here.
        DataTable tempWpMain = masterDaoHelper.select(sql1, temp);//其他工序是否有使用此工序的主料并且未领用完成
        if(tempWpMain.isNotEmpty()) {
            //获取不满足条件的工装
            tempWpMain.forEach((tempRow)->{
                String mainCode = tempRow.getString("main_code");//取备件编号
                //查询组装工序中是否有此工装
                List<DataRowImpl> msins = wpMain.stream().filter((mainRow)-> {
                    return mainRow.getString("main_code").equals(mainCode);
                }).collect(Collectors.toList());
                if(msins.size()>0)  wpMain.remove(msins);
            });
        }
        // An empty main material list ends the run.
        if(wpMain.isEmpty()) {
            params.setObject("end", "y");//当前其他工序已投产，且没有添加主备件
            return;
        }
        //当前工序启动后，工序调入的主料是否被其他 激活或者完成 的工序用到
        this.ckStTfMoCalResNotWpMain(params, row);

    }



}
