package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {

    /** 阶段参数 */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;



    /**
     * 获取订单所有线材
     */
    public List<DataRowImpl> getMoMtrlLdsByMo(DataRow moInfo,DataRow wpInfo,String wuCode){
        // Writes the time window into wpInfo, so the caller's row keeps before_date and after_date
        // afterwards. It runs from the order's created_date to one day past server time, limiting
        // rows to this order's lifetime.
        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql ="select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code, pl_code, dev_code, wu_code, sub_code,"+
                " pos_code, pos_type, mtrl_code, mtrl_spcl, dosage, is_main, main_code,"+
                " lpn_id, lpn, ld_stat, feeder_code, ld_qty, ld_by, ld_date,"+
                " used_qty, loss_qty, remain_qty, suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty,"+
                " mod_used_qty, is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat, mtrlld_src"+
                " from mes_mo_mtrl_ld\n"+
                " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code"+
                " and created_date between :before_date and :after_date";
        DataTable mesMoMtrlLdDataTable = masterDaoHelper.select(sql, wpInfo);
        if(mesMoMtrlLdDataTable.isNotEmpty()){
            List<DataRowImpl> mesMoMtrlLdList = (List) mesMoMtrlLdDataTable.stream().filter(m -> {
                // Keeps rows with ld_stat 1, and rows with ld_stat 2 only when mtrlld_src is 1;
                // all other states are dropped.
                return m.getInt("ld_stat") == 1 || (m.getInt("ld_stat") == 2 && m.getInt("mtrlld_src") == 1);
            }).collect(Collectors.toList());

            // A null, empty or "-" wuCode means no work-unit filter. checkProgWp passes null to
            // get loads from every unit.
            if(StringUtils.isNotEmpty(wuCode) && !"-".equals(wuCode)){
                mesMoMtrlLdList = mesMoMtrlLdList.stream().filter(m ->{
                    return wuCode.equals(m.getString("wu_code"));
                }).collect(Collectors.toList());
            }

            return mesMoMtrlLdList;
        }
        // Only reached when the table is empty, so an empty row list is returned instead of null.
        return mesMoMtrlLdDataTable.getRows();
    }

    /**
     * 获取需求位置线材
     */
    public List<DataRowImpl> getMoMtrlLdsByLoc(DataRow bsMoMtrllocForm,List<DataRowImpl> mesMoMtrlLdForms){
        // Null or empty input is handed back as is, so callers can get null.
        if(mesMoMtrlLdForms==null || mesMoMtrlLdForms.size()<1){
            return mesMoMtrlLdForms;
        }

        // Matches are ordered by the ld_date string in natural order. This is earliest first only
        // where that string format sorts by time.
        return mesMoMtrlLdForms.stream().filter(m -> {
            return this.equals(bsMoMtrllocForm, m);
        }).sorted(Comparator.comparing(
                j -> j.getString("ld_date"),
                Comparator.naturalOrder()
        )).collect(Collectors.toList());
    }
    /**
     * A load matches a location when main_code and wp_code are equal, the pl_code test passes, and
     * dev, sub and pos codes are equal. Either row null gives false. The load's main_code and
     * wp_code must not be null.
     */
    private boolean equals(DataRow loc,DataRow mtrlLd){
        if(null==loc || null==mtrlLd){
            return false;
        }
        if(!mtrlLd.getString("main_code").equals(loc.getString("main_code")) ||
                !mtrlLd.getString("wp_code").equals(loc.getString("wp_code")) ||
                !(loc.existsAndNotEmpty("pl_code") || loc.getString("pl_code").equals(mtrlLd.getString("pl_code"))) ||
                !this.compareEquals(mtrlLd.getString("dev_code"),loc.getString("dev_code")) ||
                !this.compareEquals(mtrlLd.getString("sub_code"),loc.getString("sub_code")) ||
                !this.compareEquals(mtrlLd.getString("pos_code"),loc.getString("pos_code"))){
            return false;
        }
        return true;
    }
    /**
     * Null and empty both become "", so a missing code matches an empty one; (null, "") gives
     * true.
     */
    private boolean compareEquals(String source,String target){
        if(StringUtils.isEmpty(source))source="";
        if(StringUtils.isEmpty(target))target="";
        return source.equals(target);
    }



    /**
     * 校验可编程工位
     * 	1.需求治具是否上机
     * 	2.需求岗位是否上岗
     * 	3.需求位置是否全部上料
     */
    public void checkProgWp(DataRow moInfo,DataRow wpInfo,List<DataRowImpl> curLbs){

        // Orders with cal_res_type 2 skip every check at a work position flagged as the
        // NG-handling position.
        if(moInfo.getInt("cal_res_type")==2&& "y".equals(wpInfo.getString("is_ngdeal_wp"))){
            return;
        }
        if(moInfo.getInt("mo_stat")==4){
            //订单完工
            return;
        }
        DataRow bsMoProgWpDataRow = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if(null!=bsMoProgWpDataRow){
            if(bsMoProgWpDataRow.getInt("wp_stat")==4){
                //工位完工
                return;
            }
        }

        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = wpInfo.getString("wp_code");

        String wuCode = bsMoProgWpDataRow.getString("wu_code");

        // The queries below bind :before_date, :after_date and :wu_code from wpInfo, so these must
        // be set first.
        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        wpInfo.setString("wu_code", wuCode);

        String sql = "";

        //判断治具是否上机
        if(bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10){
            // The tool check runs only when wp_mtld_stat is neither 1 nor 10.
            sql= "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";

            DataTable bsMoMnMtoolDataTable = this.masterDaoHelper.select(sql, wpInfo);

            sql= "select ml.eam_main_code mmd_code from mes_mo_eam ml\n"+
                    " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.wu_code =:wu_code and ml.is_rel_mo = 'y' and ml.eam_src = 2"+
                    " and ml.created_date between :before_date and :after_date";
            DataTable mesMoMtoolLdDataTable = this.masterDaoHelper.select(sql, wpInfo);

            List<String> mmdCodes = new ArrayList<>();
            if(bsMoMnMtoolDataTable.isNotEmpty() && bsMoMnMtoolDataTable.size()>0){
                List<DataRowImpl> bsMoMnMtoolList = bsMoMnMtoolDataTable.getRows();
                for(DataRow bsMoMnMtoolDataRow :bsMoMnMtoolList){

                    List<DataRow> findByMnMtool = null;
                    if(mesMoMtoolLdDataTable.isNotEmpty() && mesMoMtoolLdDataTable.size()>0){
                        findByMnMtool = (List) mesMoMtoolLdDataTable.stream().filter(m ->{
                            // A required tool counts as loaded when a mes_mo_eam row for this work
                            // unit has the same code.
                            return m.getString("mmd_code").contentEquals(bsMoMnMtoolDataRow.getString("mmd_code"));
                        }).collect(Collectors.toList());

                    }

                    // Null means no tools are loaded at all, so every required tool is recorded as
                    // missing.
                    if(null==findByMnMtool || findByMnMtool.size()<1){
                        mmdCodes.add(bsMoMnMtoolDataRow.getString("mmd_code"));
                    }
                }

                if(mmdCodes!=null && mmdCodes.size()>0){
                    // "-" means no work unit, so the message without a unit code is used. Only the
                    // first missing code is reported.
                    if("-".equals(wuCode)){
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0776", orgCode,moCode,wpCode,mmdCodes.get(0)));
                    }else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0896", orgCode,moCode,wpCode,wuCode,mmdCodes.get(0)));
                    }
                }

                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0850", orgCode,moCode,wpCode));
                }else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1177", orgCode,moCode,wpCode,wuCode));
                }


            }
        }

        //判断岗位
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat")!=1 && bsMoProgWpDataRow.getInt("wp_pstld_stat")!=10;
        // The post check runs only when wp_pstld_stat is neither 1 nor 10.
        if(checkPostBool){

            //岗位表
            sql = "select bm.ps_code, bm.std_pnum from bs_mo_mn_post bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnPostDataTable = this.masterDaoHelper.select(sql, wpInfo);

            sql = "select ml.wu_code, ml.ps_code from mes_mo_post_ld ml\n"+
                    " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1"+
                    " and ml.created_date between :before_date and :after_date";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, wpInfo);

            List<String> psCodes = new ArrayList<>();
            if(bsMoMnPostDataTable.isNotEmpty() && bsMoMnPostDataTable.size()>0){
                List<DataRowImpl> bsMoMnPostList = bsMoMnPostDataTable.getRows();
                // When phase parameter mesp0116 is 1, a post must also be staffed to std_pnum. For
                // example, std_pnum 3 with two matching rows records the post.
                Integer mesP0116 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0116", false);
                for (DataRow bsMoMnPostDataRow:bsMoMnPostList){
                    long stdPnum = bsMoMnPostDataRow.getLong("std_pnum");
                    List<DataRow> findByMnPost =null;
                    if(mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size()>0){
                        findByMnPost = (List) mesMoPostLdDataTable.stream().filter(m ->{
                            // The query does not filter on wu_code, so rows are limited here to
                            // the programmable position's unit.
                            return m.getString("ps_code").equals(bsMoMnPostDataRow.getString("ps_code")) && bsMoProgWpDataRow.getString("wu_code").equals(m.getString("wu_code"));
                        }).collect(Collectors.toList());
                    }

                    if(null==findByMnPost || findByMnPost.size()==0){
                        //岗位没找到
                        psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                    }else{

                        if(mesP0116.intValue()==1){
                            //报工岗位既要满足上岗，也要满足数量
                            if(findByMnPost.size()<stdPnum){
                                //岗位数量不满足
                                psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                            }
                        }
                    }
                }
                if(psCodes!=null && psCodes.size()>0){
                    if("-".equals(wuCode)){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0851", orgCode,moCode,wpCode,psCodes.get(0)));
                    }else {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1146", orgCode,moCode,wpCode,bsMoProgWpDataRow.getString("wu_code"),psCodes.get(0)));
                    }

                }

            }
        }


        //判断需求位置是否全部上料
        if(moInfo.getInt("phase_type") == 2 || bsMoProgWpDataRow.getInt("wp_ld_stat")==10|| moInfo.getInt("mo_stat")==4){
            // The material check is skipped for phase_type 2, wp_ld_stat 10 or a completed order.
            return;
        }

        boolean validateMtrl = false;
        // The check runs only if some label has is_lb_cl exactly "n". An empty label list or
        // labels without the field skip it.
        for(DataRow lbForm:curLbs){
            if(lbForm.existsAndNotEmpty("is_lb_cl") && "n".equals(lbForm.getString("is_lb_cl"))){
                //非中断备

                validateMtrl = true;
                break;
            }
        }

        if(!validateMtrl){
            //中断备，不进行投料校验
            return;
        }

        // Rows are ranked by the main material's mtrl_spcl in the order 1, 4, 5, 2, 3. Only the
        // first failing code is reported, so this order decides which one the user sees.
        sql="select bmm.mtrlloc_id, bmm.org_code, bmm.mo_code, bmm.wp_code, bmm.pl_code, bmm.dev_code,"+
                " bmm.sub_code, bmm.pos_code, bmm.mtrl_code, bmm.is_main, bmm.main_code,"+
                " bmm.dosage, bmm.point_str, bmm.sku_code, bmm.pos_type, bmm.fed_desc,"+
                " bmm.top_dosage, bmm.bot_dosage, bmm.fbl_cmp, bmm.nctl_ld, bmm.verb_code,"+
                " bmm.pole_value, bmm.track_num, bmm.is_mixed, bmm.locgrp_flag, bmm.prod_dosage\n"+
                " from bs_mo_mtrlloc bmm\n"+
                " left join bs_mtrl bm on bmm.org_code = bm.org_code and bmm.main_code = bm.mtrl_code\n"+
                " where bmm.org_code =:org_code and bmm.mo_code =:mo_code and bmm.wp_code =:wp_code"+
                " and bmm.created_date between :before_date and :after_date"+
                " order by "+
                " case "+
                " bm.mtrl_spcl"+
                " when 1 then 1 when 4 then 2 when 5 then 3 when 2 then 4 when 3 then 5"+
                " end";

        DataTable bsMoMtrllocDataTable = masterDaoHelper.select(sql, wpInfo);

        // Null wuCode includes loads from all work units.
        List<DataRowImpl> mesMoMtrlLdList = getMoMtrlLdsByMo(moInfo, wpInfo, null);

        List<String> mtrlCodes = new ArrayList<>();
        List<String> notLdmtrlCodes = new ArrayList<>();

        if(bsMoMtrllocDataTable.isNotEmpty() && bsMoMtrllocDataTable.size()>0){
            List<DataRowImpl> bsMoMtrllocList = bsMoMtrllocDataTable.getRows();
            for(DataRow bsMoMtrllocDataRow :bsMoMtrllocList){
                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
                // nctl_ld must not be null. Main rows with nctl_ld "y" are skipped. A substitute
                // is skipped too when its main row is also main with nctl_ld "y".
                if(nctlLd.equals("y")){
                    if(!"n".equals(bsMoMtrllocDataRow.getString("is_main"))){
                        continue;
                    }

                    String mainCode = bsMoMtrllocDataRow.getString("main_code");

                    List<DataRowImpl> temp = bsMoMtrllocList.stream().filter(bsMoMtrlLoc->{
                        return bsMoMtrlLoc.getString("mtrl_code").equals(mainCode) && "y".equals(bsMoMtrlLoc.getString("is_main")) &&  "y".equals(bsMoMtrlLoc.getString("nctl_ld"));
                    }).collect(Collectors.toList());
                    if(temp.size()>0){
                        continue;
                    }
                }

                List<DataRowImpl> findByLoc = getMoMtrlLdsByLoc(bsMoMtrllocDataRow, mesMoMtrlLdList);

                if(null!=findByLoc && findByLoc.size()>=1 ){

                    // Drops loads that require load QC and have ld_qc_qlty 0. If none remain, the
                    // location counts as loaded but not inspected.
                    Iterator<DataRowImpl> iterator = findByLoc.iterator();
                    while (iterator.hasNext()){
                        DataRowImpl mesMoMtrlLdDataRow = iterator.next();

                        String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
                        Integer ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
                        if(isLdQc.equals("y") && ldQcQlty.intValue()==0){
                            iterator.remove();
                        }
                    }

                    if(null!=findByLoc && findByLoc.size()>=1){
                        //已经找到线材，不进行处理
                        continue;
                    }else{
                        //线材未检验，记录线材编码
                        notLdmtrlCodes.add(bsMoMtrllocDataRow.getString("mtrl_code"));
                    }
                }else{
                    // No load at all records main_code, while uninspected loads record mtrl_code.
                    mtrlCodes.add(bsMoMtrllocDataRow.getString("main_code"));
                }
            }

            // Uninspected loads are reported before missing ones.
            if(notLdmtrlCodes!=null && notLdmtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0853", orgCode,moCode,wpCode,notLdmtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1178", orgCode,moCode,wpCode,wuCode,notLdmtrlCodes.get(0)));
                }
            }

            if(mtrlCodes!=null && mtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0854", orgCode,moCode,wpCode,mtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1179", orgCode,moCode,wpCode,wuCode,mtrlCodes.get(0)));
                }
            }
        }
    }

    /**
     * 获取下次工位
     */
    public List<DataRowImpl> getNextLbwps(int i,String wpCode,String isPass,DataRow mesWpContext){
        // The counter is raised before the depth test. With 3 tpstru rows, null is returned once i
        // exceeds 9; the caller at the recursive step accepts null.
        i++;

        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

        //限制递归深度
        if(i > 2 && i > tpstruList.size()*tpstruList.size()){
            return null;
        }
        List<DataRowImpl> nextWpList = new ArrayList<>();

        List<DataRowImpl> bsMoTpwpForms = this.getNextClctWp(0, mesWpContext.getString("mo_code"), wpCode, isPass, tpstruList);

        // If the context's own position is among the next ones, the direct list is returned
        // without expanding sampling positions.
        if(mesWpContext.existsAndNotEmpty("wp_code")){
            if(bsMoTpwpForms!=null && bsMoTpwpForms.size()>0){
                List<DataRow> findByWpCode = bsMoTpwpForms.stream().filter(b -> {
                    return b.getString("wp_code").equals(mesWpContext.getString("wp_code"));
                }).collect(Collectors.toList());
                if(null!=findByWpCode && findByWpCode.size()>0){
                    //存在循环
                    return bsMoTpwpForms;
                }
            }
        }

        for(DataRowImpl bsMoTpwpDataRow : bsMoTpwpForms){
            // Every next position is added, NG ones included, but NG positions are never expanded.
            nextWpList.add(bsMoTpwpDataRow);
            if("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))){
                continue;
            }
            // Sampling positions are expanded. rnd_wp_type 0 or any other value always expands; 1
            // and 2 expand only when jumpEnable returns true.
            if(bsMoTpwpDataRow.getInt("is_rnd_wp_type")==2){
                //抽检工位

                //判断是否满足条件
                if(bsMoTpwpDataRow.getInt("rnd_wp_type")==0){
                    //不进行判断
                }else if(bsMoTpwpDataRow.getInt("rnd_wp_type")==1){
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if(!hasJump){
                        continue;
                    }
                }else if(bsMoTpwpDataRow.getInt("rnd_wp_type")==2){
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if(!hasJump){
                        continue;
                    }
                }

                // Recurses through the overload with excludeNg "y", so NG positions found past a
                // sampling position are left out.
                List<DataRowImpl> rndNextWpList =  getNextLbwps(bsMoTpwpDataRow.getString("wp_code"), "y", mesWpContext,"y");
                if(null!=rndNextWpList && rndNextWpList.size()>0){
                    nextWpList.addAll(rndNextWpList);
                }
            }
        }
        return nextWpList;
    }
    /**
     * 获取下次工位：excludeNg=y时过滤NG工位
     */
    public List<DataRowImpl> getNextLbwps(String wpCode,String isPass,DataRow mesWpContext,String excludeNg) {
        List<DataRowImpl> nextWpList =  this.getNextLbwps(0, wpCode, "y", mesWpContext);
        if("y".equals(excludeNg)){
            //过滤NG工位
            nextWpList = nextWpList.stream().filter(nextWp ->{
                // Only is_ngdeal_wp exactly "n" is kept, so rows with the field null or missing
                // are dropped too.
                return "n".equals(nextWp.getString("is_ngdeal_wp"));
            }).collect(Collectors.toList());
        }
        return nextWpList;
    }

}
