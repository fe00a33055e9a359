package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The checks share state through cql. ckStTfMo stores mo_hd, which every other check reads, so it
 * has to run first. The quantity loaders store p_qty and q, which the bound checks then compare.
 */
public class MasSmartTranService extends BaseService {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 按MES参数MESP0097校验转移数量q的上限：
     * 1 不超过p_qty；2 不超过p_qty加MESP0098；3 不超过p_qty上浮MESP0099%；4 取2、3中较大者
     */
    private void ckStTfMoStatIsWkTfSumQtyUp(DataRow prm,DataRow cql){
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0097 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0097",true);
        // A value of 0 turns the check off. Values outside 1 to 4 also pass without any check.
        if(0 == mesp0097) return;
        BigDecimal pQty = cql.getNumeric("p_qty");
        BigDecimal q = cql.getNumeric("q");
        String msg1 = "";
        // The location prefix lists wp_code, then wu_code after a comma. It gets the mas.msg.1524
        // suffix only when at least one of them is present; otherwise the messages start empty.
        if(prm.existsAndNotEmpty("wp_code")) msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + prm.getString("wp_code");
        if(prm.existsAndNotEmpty("wu_code")) {
            if(StringUtils.isNotEmpty(msg1)) {
                msg1 += "," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }else {
                msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }
        }
        if(StringUtils.isNotEmpty(msg1)) msg1 += messageHelper.get("mas.msg.1524");
        boolean isMode1 = (1 == mesp0097);
        if(isMode1){
            // Both branches reject the same case, q above p_qty. tf_mo_stat 2 only selects message
            // mes.msg.0999 instead of mes.msg.0272.
            if(2 == prm.getInt("tf_mo_stat")){
                if(NumberUtils.greater(q,pQty)){
                    String msg =  messageHelper.getAsFormat("mes.msg.0999",new Object[]{msg1,q,pQty});
                    throw new BusinessException(msg);
                }
            }else{
                if(NumberUtils.less(pQty,q)){
                    String msg =  messageHelper.getAsFormat("mes.msg.0272",new Object[]{msg1,q,pQty});
                    throw new BusinessException(msg);
                }
            }
        }else if(2 == mesp0097){   // + i
            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0098",true);
            // Mode 2 allows a fixed surplus: p_qty 100 and mesp0098 5 give a limit of 105.
            if(NumberUtils.greater(q,NumberUtils.add(pQty,mesp0098))){
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,NumberUtils.add(pQty,mesp0098)});
                throw new BusinessException(msg);
            }
        }else if(3 == mesp0097){  // +k%
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0099",true);
            // Mode 3 allows a percentage surplus: p_qty 100 and mesp0099 10 give 100 × 1.10 = 110.
            // A q equal to the limit passes because the comparison is strict.
            if(NumberUtils.greater(q,NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100))))){
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100)))});
                throw new BusinessException(msg);
            }
        }else if(4 == mesp0097) { // max(+i,+k%)
            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0098",true);
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0099",true);
            BigDecimal v1 = NumberUtils.add(pQty,mesp0098);
            BigDecimal v2 = NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100)));
            BigDecimal s = null;
            // Mode 4 takes the looser of the two limits. With the numbers above, max(105, 110) =
            // 110.
            if(NumberUtils.greater(v1,v2)){
                s = v1;
            }else{
                s = v2;
            }
            if(NumberUtils.greater(q,s)) {
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,s});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 按MES参数MESP0094校验转移数量q的下限：
     * 1 不低于p_qty；2 不低于p_qty减MESP0095；3 不低于p_qty下浮MESP0096%；4 取2、3中较小者
     */
    private void ckStTfMoStatIsWkTfSumQty(DataRow prm, DataRow cql){
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0094 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0094",true);
        if(0 == mesp0094) return;
        BigDecimal pQty = cql.getNumeric("p_qty");
        BigDecimal q = cql.getNumeric("q");
        String msg1 = "";
        if(prm.existsAndNotEmpty("wp_code")) msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + prm.getString("wp_code");
        if(prm.existsAndNotEmpty("wu_code")) {
            if(StringUtils.isNotEmpty(msg1)) {
                msg1 += "," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }else {
                msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }
        }
        if(StringUtils.isNotEmpty(msg1)) msg1 += messageHelper.get("mas.msg.1524");
        boolean isMode1 = (1 == mesp0094);
        if(isMode1){
            // 应转入数量不能超过拟转出数量，否则不能转移
            if(NumberUtils.greater(pQty,q)){
                String msg =  messageHelper.getAsFormat("mes.msg.0272",new Object[]{msg1,q,pQty});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 2){
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0095",true);
            // Mode 2 allows a fixed shortfall: p_qty 100 and mesp0095 5 give a floor of 95.
            if(NumberUtils.less(q,NumberUtils.subtract(pQty,mesp0095))){
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,NumberUtils.subtract(pQty,mesp0095)});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 3){
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0096",true);
            // Mode 3 allows a percentage shortfall: p_qty 100 and mesp0096 10 give 100 × 0.90 =
            // 90.
            if(NumberUtils.less(q,NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100))))){
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100)))});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 4){
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0095",true);
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0096",true);
            BigDecimal v1 = NumberUtils.subtract(pQty,mesp0095);
            BigDecimal v2 = NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100)));
            BigDecimal s = null;
            // Mode 4 takes the lower of the two floors: min(95, 90) = 90. A q equal to the floor
            // passes.
            if(NumberUtils.less(v1,v2)) {
                s = v1;
            }else{
                s = v2;
            }
            if(NumberUtils.less(q,s)) {
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,s});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * MESP0089=1时，检查工单是否存在已发出但未接收的LPN，存在则不能转移。
     */
    private void ckStTfMoStatIsWkConTrol(DataRow prm,DataRow cql){
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0089 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0089",true);
        if(mesp0089 == 1){

            // MOs with rcv_type 0 are exempt from the open-LPN check even when mesp0089 is 1.
            if(0 == hd.getInt("rcv_type")) return;
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code",prm.getObject("org_code"));
            // The LPN table keys the MO as mn_code, so mo_code is bound under that name.
            temp.setObject("mn_code",prm.getObject("mo_code"));
            String sql = "select global_id,is_rcv,lpn_out_stat\n" +
                "from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code \n" +
                "and mn_src_type = 2 and is_rcv = 'n' and lpn_out_stat =:lpn_out_stat ";
            temp.setObject("lpn_out_stat", 1);
            // When the MO counts by work process, only LPNs of the given wp_code, and of wu_code
            // if one is passed, block the transfer. The message below names the same filters.
            if(2 == hd.getInt("cal_res_type")){
                sql += " and wp_code = :wp_code ";
                temp.setObject("wp_code",prm.getObject("wp_code"));
                if(prm.existsAndNotEmpty("wu_code")){
                    sql += " and wu_code = :wu_code";
                    temp.setObject("wu_code",prm.getObject("wu_code"));
                }
            }

            DataTable dts = masterDaoHelper.select(sql,temp);
            if(dts.isEmpty()) return;
            String msg1 = messageHelper.getColumn("mo_code") + messageHelper.get("common.colon")+ prm.getString("mo_code");
            if(2 == hd.getInt("cal_res_type")){
                msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wp_code")
                    + messageHelper.get("common.colon")+ prm.getString("wp_code");
                if(prm.existsAndNotEmpty("wu_code")){
                    msg1+= messageHelper.get("common.stopsign") +  messageHelper.getColumn("wu_code")
                        + messageHelper.get("common.colon")+ prm.getString("wu_code") + " ";
                }
            }
            String msg =  messageHelper.getAsFormat("mes.msg.0271",new Object[]{msg1});
            throw new BusinessException(msg);
        }
    }

    /**
     * Loads the planned quantity p_qty and the transferred quantity q for MOs with cal_res_type 2,
     * summed per work process and per work unit if one is given. t_qtys adds the reworked quantity
     * wp_rwqty to wp_tqty, counting nulls as 0.
     */
    private void ckStTfMoNotCalQty(DataRow prm, DataRow cql)
    {
        DataRow hd = cql.getObject("mo_hd", DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if(2 != calResType)
            return;
        String sql = "select a.p_qty,sum(case when b.wp_tqty is null then 0 else b.wp_tqty end)+sum(case when b.wp_rwqty is null then 0 else b.wp_rwqty end) t_qtys," +
                "sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scrap_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", prm.getObject("org_code"));
        temp.setObject("mo_code", prm.getObject("mo_code"));
        temp.setObject("wp_code", prm.getObject("wp_code"));
        if(prm.existsAndNotEmpty("wu_code")){
            // The work-unit filter is appended before the join to bs_mo_tpwp, so it extends the ON
            // clause of the bs_mo_prog_wp join. Appending it later would place it after GROUP BY
            // and break the statement. Because both joins are inner, an MO with no matching
            // progress row yields no row and raises the undefined error below.
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", prm.getObject("wu_code"));
        }
        sql += "inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code " +
                "where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if(null == dataRow)
        {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[] {
                    checkHelper.getColumnNameAndValue(temp, new String[] {
                            "org_code", "mo_code"
                    })
            }));
        } else
        {
            cql.setObject("ds_wp_wu_qty", dataRow);
            cql.setObject("p_qty", dataRow.getObject("p_qty"));
            int mesp0114 = bsPhasePrmService.getInt(hd.getString("org_code"), hd.getString("phase_code"), "mesp0114", true);
            BigDecimal q = dataRow.getNumeric("t_qtys");
            if(2 == mesp0114)
                q = NumberUtils.subtract(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
            if(prm.existsAndNotEmpty("this_tqty") || prm.existsAndNotEmpty("this_scrapqty")) {
                if(1 != mesp0114) {
                    // For mesp0114 other than 1, the stored pending net quantity (this_tqty minus
                    // this_scrapqty, from rows whose tf_code is '-' or null) is swapped for the
                    // caller's values. Example with mesp0114 = 2: t_qtys 50 and scrap_qtys 5 give
                    // 45; stored pending 10 and 2 with passed 12 and 3 give 45 - 8 + 12 - 3 = 46.
                    q = NumberUtils.subtract(q, NumberUtils.subtract(dataRow.getNumeric("this_tqty"), dataRow.getNumeric("this_scrapqty")));
                    if(prm.existsAndNotEmpty("this_tqty"))
                        q = NumberUtils.add(q, prm.getNumeric("this_tqty"));
                    if(prm.existsAndNotEmpty("this_scrapqty"))
                        q = NumberUtils.subtract(q, prm.getNumeric("this_scrapqty"));
                } else {
                    // With mesp0114 = 1 only the good quantity is swapped and scrap is left out:
                    // t_qtys 50, stored this_tqty 10 and passed 12 give 52.
                    q = NumberUtils.subtract(q, dataRow.getNumeric("this_tqty"));
                    if(prm.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, prm.getNumeric("this_tqty"));
                    }
                }
            }
            cql.setObject("q", q);
            if(prm.existsAndNotEmpty("wu_code"))
            {
                String tempSql = "select a.p_qty from bs_mo_sched_wp a \ninner join bs_mo_tpwp b on a.org_code =b.org_code \nand a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \nwhere a.org_code=:org_code and a.mo_code=:mo_code \nand b.wp_code=:wp_code and a.wu_code=:wu_code \nand a.is_cancel ='n' ";
                // temp is cleared so the bindings of the summary query do not carry over into this
                // one.
                temp.clear();
                temp.setObject("org_code", prm.getObject("org_code"));
                temp.setObject("mo_code", prm.getObject("mo_code"));
                temp.setObject("wu_code", prm.getObject("wu_code"));
                temp.setObject("wp_code", prm.getObject("wp_code"));
                DataRow dataRow1 = masterDaoHelper.selectOne(tempSql, temp);
                if(dataRow1 == null)
                    return;
                BigDecimal pQty = dataRow1.getNumeric("p_qty");
                // The work unit's scheduled quantity replaces the MO-level p_qty only when a
                // non-cancelled schedule row exists and its value is above zero. Otherwise the
                // p_qty set above stays. Returning early is fine because q is already stored.
                if(NumberUtils.greater(pQty, BigDecimal.ZERO))
                    cql.setObject("p_qty", dataRow1.getObject("p_qty"));
            }
        }
    }

    /**
     * Counterpart for cal_res_type 1: the quantities are summed over the whole MO from bs_mo_prog.
     */
    private void ckStTfMoIsCalQty(DataRow prm, DataRow cql) {
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if (1!=calResType)return;

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",prm.getObject("org_code"));
        temp.setObject("mo_code",prm.getObject("mo_code"));


        // A left join is used here, so an MO without any progress rows still returns one row. No
        // row comes back only when the MO itself does not exist for the org.
        String sql = " select a.p_qty,sum(case when b.t_qty is null then 0 else b.t_qty end) t_qtys, sum(case when b.scrap_qty is null then 0 else b.scrap_qty end) scrap_qtys,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        // ds_wp_qty is stored before the null check, so it is set to null when the MO is missing,
        // just before the exception is thrown.
        cql.setObject("ds_wp_qty",dataRow);
        if(null == dataRow)
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",new Object[]{checkHelper.getColumnNameAndValue(temp,new String[]{"org_code","mo_code"})
            }));
        cql.setObject("p_qty",dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(hd.getString("org_code"),hd.getString("phase_code"),"mesp0114",true);
        //MESP0114=1时转移数量包含报废数量
        BigDecimal q = dataRow.getNumeric("t_qtys");
        if(1 == mesp0114) q = NumberUtils.add(dataRow.getNumeric("t_qtys"),dataRow.getNumeric("scrap_qtys"));
        if(prm.existsAndNotEmpty("this_tqty") || prm.existsAndNotEmpty("this_scrapqty")){
            // The stored pending good and scrap quantities are replaced by the caller's values.
            // Example with mesp0114 = 1: t_qtys 50 plus scrap_qtys 5 give 55; stored pending 10
            // and 2 with passed 12 and 3 give 55 - 12 + 12 + 3 = 58.
            q = NumberUtils.subtract(q,NumberUtils.add(dataRow.getNumeric("this_tqty"),dataRow.getNumeric("this_scrapqty")));
            if(prm.existsAndNotEmpty("this_tqty")){
                q = NumberUtils.add(q,prm.getNumeric("this_tqty"));
            }
            if(prm.existsAndNotEmpty("this_scrapqty")){
                q = NumberUtils.add(q,prm.getNumeric("this_scrapqty"));
            }
        }
        cql.setObject("q",q);
    }

    /**
     * cal_res_type=2时校验必须输入wp_code
     */
    private void ckStTfMoCal(DataRow prm,DataRow cql){
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if(2 == calResType){
            checkHelper.checkParams(prm,new String[]{"wp_code"},3L);
        }
    }

    /**
     * 校验工单及排程并加载工单过程、加工工位过程和排程工位数据
     */
    private void ckStTfMo(DataRow prm,DataRow cql){
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", prm.getObject("org_code"));
        in.setObject("mo_code", prm.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(in);
        cql.setObject("mo_hd",mo);
        in.clear();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", prm.getObject("org_code"));
        in.setObject("mo_code", prm.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow sched = checkHelper.checkData(in);
        cql.setObject("mo_sched_hd",sched);

        // The target MO mo_code_t is checked only when it is given, and is stored as mo_hd_new.
        if(prm.existsAndNotEmpty("mo_code_t")) {
            in.clear();
        	in.setObject("model_code", "bs_mo");
        	in.setObject("org_code", prm.getObject("org_code"));
        	in.setObject("mo_code", prm.getObject("mo_code_t"));
        	in.setLong("check_type", 9L);
        	DataRow dataRow = checkHelper.checkData(in);
        	cql.setObject("mo_hd_new",dataRow);
        }
        // in is cleared so the three queries below bind only org_code and mo_code.
        in.clear();
        in.setObject("org_code",prm.getObject("org_code"));
        in.setObject("mo_code",prm.getObject("mo_code"));
        String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable progs = masterDaoHelper.select(sql,in);
        cql.setObject("bs_mo_progs",progs);
        String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
            "a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
            "a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
            "from bs_mo_prog_wp a \n" +
            "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
            "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
            "where a.org_code =:org_code and a.mo_code =:mo_code  ";
        DataTable progwps = masterDaoHelper.select(sql1,in);
        cql.setObject("bs_mo_prog_wps",progwps);

        // Only non-cancelled schedule rows are loaded.
        String sql2 = "select p_qty,seq, mo_tpwp_id, wu_code, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel" +
                " from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and is_cancel = 'n' ";
        DataTable scheds = masterDaoHelper.select(sql2,in);
        cql.setObject("mo_sched_wp_hds",scheds);
    }

    /**
     * 校验必填参数
     */
    private void ckStTfParams(DataRow prm){
        checkHelper.checkParams(prm,new String[]{
            "org_code",
            "mo_code",
            "tf_mo_stat",
            "mtrl_tf_type",
            "mtool_tf_type",
            "post_tf_type"},3L);

    }

    private void upSmartTranTf(DataRow prm)
    {
        //***入参必填校验
        ckStTfParams(prm);
        DataRow cql = (DataRow)prm.getObject("row",DataRow.class);
        upStTfMo(prm);
        upStTfBsMo(prm, cql);
        upStTfBmpw(prm, cql);
        upStTfBmp(prm, cql);
        upStTfBsMoTf(prm, cql);
        upSmartTranTfGetTbResult(prm, cql);
        upStTfDsWpQty(prm, cql);
        upStTfBsMoProgWp(prm, cql);
        upStTfBsMoProgWpNtx(prm, cql);
        upStTfBsMoStatNtx(prm, cql);
        upStTfBsMoProg(prm, cql);
        upStTfLog(prm, cql);

    }
}
