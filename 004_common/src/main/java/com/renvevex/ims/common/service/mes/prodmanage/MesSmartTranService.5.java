package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks whether enough lot material is on hand to move a work order across a process step or
 * phase. Each check writes "mq_flag" or "flag_mpqtys_tns" plus a "material_data" table of
 * shortages into row. A shortage row has bs_tran_qty_a as demand, bs_tran_qty_b as available and
 * bs_tran_qty_c as their difference.
 */
public class MesSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 未生产工序转阶时，按主物料计算需转移物料的缺料信息
     * @param params
     * @param row
     */
    private void ckStTfMoCalResNotProgWpn(DataRow params, DataRow row) {
        // Main materials (is_main 'y') of special types 1, 4 and 5 that this process step needs at
        // this work unit.
        String sql = "select a.main_code ,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code  and a.is_main ='y'\n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("wp_code",params.getObject("wp_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable nqs = masterDaoHelper.select(sql, temp);

        //去掉没有生产过的工序需要转换的主物料
        String sql2 =  "select a.main_code  from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
            "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
            "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
            "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
        // Main codes also used by other steps of the order that are not in state 4 and have no
        // tf_code are passed to remove. This keeps them out of this step's demand.
        DataTable tempWpMain = masterDaoHelper.select(sql2,temp);
        if(tempWpMain.isNotEmpty()){
            tempWpMain.forEach(b->{
                String mainCode = b.getString("main_code");
                List<DataRowImpl> msins = (List) nqs.stream().filter(k->k.getString("main_code").equals(mainCode)).collect(Collectors.toList());
                if(msins.size() > 0)
                    nqs.remove(msins);
            });
        }

        // If no main-material demand is left, the step passes, and material_data is not set.
        if(nqs.isEmpty()){
            row.setObject("mq_flag",true);
            return;
        }
        // Available quantity per main code is initial quantity minus the two booked quantities,
        // for source type 2 and this work unit. mn_code is bound to the order code.
        String sql1 = "select bs_mn_lpn.main_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5) and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code  \n" +
            "group by bs_mn_lpn.main_code";
        temp.clear();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable mqs = masterDaoHelper.select(sql1, temp);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable materialData = new DataTable();
        if(nqs.isNotEmpty()){
             List<DataRowImpl> list = (List) nqs.stream().distinct().collect(Collectors.toList());
             list.forEach(b->{
                 DataRowImpl material = new DataRowImpl();
                 String mtrlCode = b.getString("main_code");
                 BigDecimal dosage = b.getNumeric("dosage");
                 // Demand is finished quantity times dosage. Example: q 50 with dosage 2 gives
                 // 100. A demand of zero is skipped.
                 BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"),dosage);
                 if(NumberUtils.equal(nq,BigDecimal.ZERO)){
                     return;
                 }
                 List<DataRowImpl> temps = (List) mqs.stream().filter(k->mtrlCode.equals(k.getString("main_code"))).collect(Collectors.toList());
                 // With no stock row, the full demand is short and 0 is recorded as available.
                 if(temps.size() == 0){
                     flag.set(false);
                     material.setObject("main_code", mtrlCode);
                     material.setObject("bs_tran_qty_a", nq);   //需求数量
                     material.setObject("bs_tran_qty_b", 0);    //可用数量
                     material.setObject("bs_tran_qty_c", nq);
                     material.setObject("global_id", uuidHelper.next());
                     materialData.add(material);
                     return;
                 }
                 BigDecimal mq = temps.get(0).getNumeric("qty");
                 // Only a strict shortfall is recorded. Example: need 100, have 60, short 40.
                 // Equal stock passes.
                 if(NumberUtils.less(mq,nq)){
                     flag.set(false);
                     material.setObject("main_code", mtrlCode);
                     material.setObject("bs_tran_qty_a", nq);
                     material.setObject("bs_tran_qty_b", mq);
                     material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq,mq));
                     material.setObject("global_id", uuidHelper.next());
                     materialData.add(material);
                 }
             });
        }
        // false if any material was short.
        row.setObject("mq_flag",flag.get());
        row.setObject("material_data",materialData);
    }

    /**
     * 未生产工序转阶时，按物料编码计算需转移物料的缺料信息
     * @param params
     * @param row
     */
    private void ckStTfMoCalResNotProgWpy(DataRow params, DataRow row) {
        // Same check as the main-code variant, but all materials are keyed by mtrl_code, without
        // the is_main filter or the removal of other steps' codes.
        String sql = "select a.mtrl_code,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code \n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("wp_code",params.getObject("wp_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable nqs = masterDaoHelper.select(sql, temp);
        // Available quantity here is summed per material code rather than per main code.
        String sql1 = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code \n" +
            "group by bs_mn_lpn.mtrl_code ";
        temp.clear();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable mqs = masterDaoHelper.select(sql1, temp);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable materialData = new DataTable();
        if(nqs.isNotEmpty()){
            List<DataRowImpl> list = (List) nqs.stream().distinct().collect(Collectors.toList());
            list.forEach(b->{
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("mtrl_code");
                BigDecimal dosage = b.getNumeric("dosage");
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"),dosage);
                if(NumberUtils.equal(nq,BigDecimal.ZERO)){
                    return;
                }
                List<DataRowImpl> temps = (List) mqs.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                if(temps.size() == 0){
                    flag.set(false);
                    // The material code is stored under "main_code" so both variants give shortage
                    // rows of the same shape.
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);   //需求数量
                    material.setObject("bs_tran_qty_b", 0);    //可用数量
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    return;
                }
                BigDecimal mq = temps.get(0).getNumeric("qty");
                if(NumberUtils.less(mq,nq)){
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", mq);
                    material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq,mq));
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                }
            });
        }
        row.setObject("mq_flag",flag.get());
        row.setObject("material_data",materialData);
    }
    /**
     * 工序转移-> 工序转阶判断物料是否需要转移
     * @param params
     * @param row
     */
    private void ckStTfMoCalRes(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0045 =  bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
        // A mesp0045 value of 0 turns the material check off, and the step is ended at once.
        if(0 == mesp0045){
            //不做处理
            params.setObject("end","y");
            return;
        }
        // Orders with tf_mo_stat 2 return without setting "end" and without any check.
        if(2 == params.getInt("tf_mo_stat")){
            return;
        }
        row.setInt("mesp0045", mesp0045);
        //计算工单用料量及转移批量，剩余用料量与批量比较
        if(1 == moHd.getInt("cal_res_type")){
            //判断批量和用料数量 如果满足生成直接放过 不满足进入判断
            ckStTfMoCalResCr(params, row);
            // If the stock covers the demand, the step ends here. Otherwise the shortage goes to
            // the mesp0045 handling.
            Boolean flag = (Boolean)row.getObject("flag_mpqtys_tns",Boolean.class);
            if(flag){
                params.setObject("end","y");
                return;
            }
            ckStTfMoCalResThr(params, row);
        }
    }

    /**
     * 判断要转阶的工单是否满足转阶条件逻辑3
     * @param params
     * @param row
     */
    private void ckStTfMoCalResThr(DataRow params, DataRow row) {
        // Works as a two-pass toggle. The first call publishes the shortages and sets end_tips.
        // The next call finds end_tips, removes it and returns without publishing again.
        if(params.exists("end_tips")){
            params.remove("end_tips");
            return;
        }
        int mesp0045 = row.getInt("mesp0045");
        // A mesp0045 value of 1 lets the transfer go on despite the shortage, and 2 stops it. Any
        // other value leaves params unchanged.
        if(1 == mesp0045){
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if(2 == mesp0045){
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
    }

    /**
     * 判断要转阶的工单是否满足转阶条件逻辑2
     * step1. 获取累计完工数
     * step2. 计算齐套比例  cr= 累计完工数 / 批量
     * step3. cr >= 1 时 cr 取 1，按参数 bsp0001 走接拍串阶或拍串阶的判断
     * step4. cr < 1 时走拍串阶的判断
     * @param params
     * @param row         工序转移的参数
     */
    private void ckStTfMoCalResCr(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        BigDecimal q = row.getNumeric("q");//累计完工
        BigDecimal pQty = row.getNumeric("p_qty");//工单批量
        BigDecimal cr = NumberUtils.divide(q, pQty); //齐套比列
        // Ratios of 1 or more are capped at 1, so demand never goes past the full requirement.
        // Example: q 120 with p_qty 100 gives cr 1.
        if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
            cr = BigDecimal.ONE;
            row.setNumeric("cr", cr);
            int bs0001 =   bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);//0是接拍串阶
            // A bsp0001 value of 0 selects the per-lot check. Any other value, and any ratio below
            // 1, use the prorated check.
            if(0 == bs0001){
                ckStTfMoCalResCrY(params, row);
            }else{
                ckStTfMoCalResCrN(params, row);
            }
        } else {
            ckStTfMoCalResCrN(params, row);
        }
    }

    /**
     * 接拍串阶
     * @param params
     * @param row
     */
    private void ckStTfMoCalResCrY(DataRow params, DataRow row){
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        // Unlike the step checks, the over-booked quantity is not subtracted and the work unit is
        // not filtered.
        String sql = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty) qty  from bs_mn_lpn \n" +
                "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
                "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
                "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code\n" +
                " and bs_mn_lpn.mn_out_date between :mn_out_date1 and :mn_out_date2  group by bs_mn_lpn.mtrl_code ";
        temp.setObject("mn_code",params.getObject("mo_code"));
        // Only lots issued from 180 days before server time up to one day after it count as
        // available.
        temp.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        temp.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        DataTable dts = masterDaoHelper.select(sql,temp);
        // The requirement is summed per material and main-code pair, so one material can appear
        // under several main codes.
        String sql1 = "select bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code ,sum(nn_qty) qty  from bs_mn_mtrl \n" +
            "left join bs_mtrl on bs_mn_mtrl.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_mtrl.org_code =:org_code and mn_code =:mn_code group by bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code";
        DataTable mtrlDts = masterDaoHelper.select(sql1,temp);
        // Starts as true, and any shortage below sets it to false.
        row.setObject("flag_mpqtys_tns",true);//齐套比列>1 能/不能转本阶
        DataTable materialData = new DataTable();
        List<String> listMtrlCamp=new ArrayList<String>();

        mtrlDts.forEach(b->{
            DataRowImpl material = new DataRowImpl();
            String mtrlCode = b.getString("mtrl_code");
            String mainCode = b.getString("main_code");
            BigDecimal tns = b.getNumeric("qty");//单机台用量
            // Materials with zero requirement are not checked.
            if(NumberUtils.equal(tns,BigDecimal.ZERO))
                return;
            List<DataRowImpl> temps = (List) dts.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());

            // With no lot for the material, the whole requirement is short and available is 0.
            if(temps.size() == 0){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);   //需求数量
                material.setObject("bs_tran_qty_b", 0);      //可用数量
                material.setObject("bs_tran_qty_c", tns);
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
                return;
            }
            BigDecimal mpQtys = BigDecimal.ZERO;
            // The lot total for a material is credited only to the first demand row of that
            // material. Later rows with the same mtrl_code but another main_code compare against
            // zero, so one stock total is not counted twice. This is also why summing
            // bs_tran_qty_b in the merge below gives the lot total once.
            if(!listMtrlCamp.contains(b.getString("mtrl_code")))
            {
                listMtrlCamp.add(b.getString("mtrl_code"));
                mpQtys = temps.get(0).getNumeric("qty");//批号总量
            }
            if(NumberUtils.less(mpQtys,tns)){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns,mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        });
        row.setObject("material_data",materialData);

        // 按物料编码合并缺料信息
        if(materialData.isNotEmpty()){
            List<String> temps = new ArrayList<>();
            DataTable materialDatas = new DataTable();
            // Merges shortage rows by mtrl_code. Main codes are joined with commas and the three
            // quantities are summed. Only the first row per material is kept. Example: M1 short 10
            // under A and 5 under B gives one row with main_code "A,B" and bs_tran_qty_c 15.
            materialData.forEach(b->{
               String mtrlCode = b.getString("mtrl_code");
               List<DataRowImpl> list = (List) materialData.stream().filter(k->k.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                DataRowImpl tempM = new DataRowImpl();
                tempM.setObject("mtrl_code",mtrlCode);
                String mains = "";
                BigDecimal qtyA = BigDecimal.ZERO;
                BigDecimal qtyB = BigDecimal.ZERO;
                BigDecimal qtyC = BigDecimal.ZERO;
               for (DataRowImpl dataRow : list) {
                   String mainCode = dataRow.getString("main_code");
                  mains+=mainCode+",";
                  qtyA = NumberUtils.add(qtyA,dataRow.getNumeric("bs_tran_qty_a"));
                  qtyB = NumberUtils.add(qtyB,dataRow.getNumeric("bs_tran_qty_b"));
                  qtyC = NumberUtils.add(qtyC,dataRow.getNumeric("bs_tran_qty_c"));
               }
               // The filtered list always holds b itself, so mains ends with at least one "x," and
               // dropping the last character leaves the plain joined codes.
               mains = mains.substring(0,mains.length()-1);
               tempM.setObject("main_code",mains);
                tempM.setObject("bs_tran_qty_a",qtyA);
                tempM.setObject("bs_tran_qty_b",qtyB);
                tempM.setObject("bs_tran_qty_c",qtyC);
                tempM.setObject("global_id", uuidHelper.next());
                if(!temps.contains(mtrlCode)){
                    temps.add(mtrlCode);
                    materialDatas.add(tempM);
                }
            });
            row.setObject("material_data",materialDatas);
        }


    }


    /**
     * 拍串阶
     * step1. 查询工单用料情况，循环检查每一项物料是否有对应的批号物料
     * step2. 查询每项物料是否满足批量需求,生成物料信息
     * @param params
     * @param row         工序转移的参数
     */
    private void ckStTfMoCalResCrN(DataRow params, DataRow row) {
        /** 可领用量 */
        DataTable mpqtyTable = this.getMtrlMpQty(params.getString("org_code"), params.getString("mo_code"));
        /** 物料需求量 */
        DataTable bsMnMtrlNnQtyTable = this.getBsMnMtrlNnQty(params.getString("org_code"), params.getString("mo_code"));
        DataTable mainCodesNnQtysTable = this.mergerMainCode(new ArrayList(bsMnMtrlNnQtyTable.getRows()));
        // Starts as true, and any main-code group short of stock sets it to false.
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        List<DataRow> rows = (List<DataRow>) (List) mainCodesNnQtysTable.getRows();
        for (DataRow row1:rows){
            List<BigDecimal> mpqtysList = new ArrayList<>();
            DataRowImpl material = new DataRowImpl();
            BigDecimal nnQtys = row1.getNumeric("nn_qtys");
            String mainCodes = row1.getString("main_codes");
            String mtrlCodes = row1.getString("mtrl_codes");
            String[] mainCodeArr = StringUtils.split(mainCodes,",");
            StringUtils.split(mtrlCodes,",");
            for (String mainCode: mainCodeArr){
                //如果可领用量为空时，设置可领用量为0
                if(mpqtyTable.isEmpty()){
                    mpqtysList.add(BigDecimal.ZERO);
                }else{
                    List<DataRowImpl> list = (List) mpqtyTable.stream().filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                            .collect(Collectors.toList());
                    //如果可领用量中不存在需求单所需的主物料时
                    if(list.isEmpty()){
                        mpqtysList.add(BigDecimal.ZERO);
                    }else{
                        //筛选出当前主物料的可领用量
                        BigDecimal currentMainCodeMpQty = (BigDecimal) mpqtyTable.stream().filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                                .map(x -> null==x.getNumeric("mpqty")?BigDecimal.ZERO:x.getNumeric("mpqty"))
                                .reduce((x,y) -> NumberUtils.add(x,y))
                                .get();
                        mpqtysList.add(currentMainCodeMpQty);
                    }
                }
            }
            BigDecimal mpQtys = mpqtysList.stream().reduce((x,y) -> NumberUtils.add(x,y)).get();
            BigDecimal tns = null;
            // "cr" is set only when finished quantity reached the batch, and then capped to 1. In
            // that case the full requirement is the demand.
            if(row.existsAndNotEmpty("cr") && NumberUtils.equal(row.getNumeric("cr"), BigDecimal.ONE)){
                tns = nnQtys;
            }else{
                // Demand is prorated to what has been finished. Example: nn_qtys 200, q 30, p_qty
                // 100 gives tns 60.
                tns = NumberUtils.divide(NumberUtils.multiply(nnQtys, row.getNumeric("q")),row.getNumeric("p_qty"));
            }
            if (mainCodeArr.length>0){
                // Duplicates are removed only after mpQtys has been summed. A main code listed
                // twice still adds its stock twice. The stored main_code is a String[] here, not a
                // string, and its order is not kept.
                Set<String> set = new HashSet<>(Arrays.asList(mainCodeArr));
                mainCodeArr =set.toArray(new String[0]);
            }
            if(NumberUtils.less(mpQtys,tns)){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("main_code", mainCodeArr);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns,mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        }
        row.setObject("material_data",materialData);
    }

    //获取工序的可领用量
    private DataTable getMtrlMpQty(String orgCode, String moCode){
        // Per-lot available quantity is initial minus booked. Lots are limited to material types
        // 1, 4 and 5 and to the same 180-day issue window. Rows are returned per lot, not summed.
        String sql = "select a.mtrl_code , \n" +
                " a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n" +
                " (a.lpn_init_qty -a.bk_qty) mpqty \n" +
                " from bs_mn_lpn a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and b.mtrl_spcl in (1,4,5) \n" +
                " and a.mn_out_date between :mn_out_date1 and :mn_out_date2";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        return masterDaoHelper.select(sql, p);
    }

}
