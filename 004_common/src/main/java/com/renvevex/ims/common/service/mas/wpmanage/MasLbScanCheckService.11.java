package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    private void checkRevokeMoWp(DataRow mesWpContext){
        DataTable curLbDataTable=(DataTable)mesWpContext.getObject("cur_lbs", DataTable.class);
        // Returning here leaves lbwp_info, wu_info and dev_info unset in the context.
        if(curLbDataTable.isEmpty()) return;//没有批次时，不用处理后续逻辑
        DataRow lbInfo=mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo=mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbwpInfo=null;
        List<DataRowImpl> moTpwpList=(List<DataRowImpl>)mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRow> findByMoTpwpId=moTpwpList.stream().filter(w->w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        // Only the first matching step is used; further rows with the same mo_tpwp_id are ignored.
        if(findByMoTpwpId.size()>0){ lbwpInfo=findByMoTpwpId.get(0);}
        //检查条前工序
        if(isTfLb(moTpwpList, lbInfo) && lbInfo.existsAndIsEmpty("src_lb_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", lbInfo.getString("lb_code")));
        //检查工序工位
        if(lbwpInfo==null) {
            if (!lbInfo.existsAndNotEmpty("mo_tpwp_id")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            String masLb = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";//从当前工艺工序表中重新取一条记录
            lbwpInfo = masterDaoHelper.selectOne(masLb, lbInfo);//当前工艺工序
            if(lbwpInfo==null) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            // The fallback row is keyed by lb_tpwp_id, so mo_tpwp_id is copied in to keep
            // lbwp_info shaped like rows from mo_tpwps.
            lbwpInfo.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
        //检查锁定状态
        for (DataRow curLb:curLbDataTable.getRows()){
            // wp_rs of 0 rejects the batch, and so does a quantity of zero or less.
            if(curLb.getInt("wp_rs") == 0) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", curLb.getString("lb_code")));
            if(NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0845", curLb.getString("lb_code")));
            //同组批次检查
            if(curLb.existsAndNotEmpty("grp_other_lbs")){/*同组批次*/
                int mainLbWpRs=curLb.getInt("wp_rs");
                // A batch with a next step recorded is compared by next_mo_tpwp_id, otherwise by
                // mo_tpwp_id; line 58 derives each group member's step the same way, so both rules
                // must stay identical or matching groups would be rejected.
                String mainMoTpwpId=curLb.existsAndIsEmpty("next_mo_tpwp_id")?curLb.getString("mo_tpwp_id"):curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                	DataRow lbGrp = iterator.next();
                	if(lbGrp.getInt("wp_rs") == 0) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", lbGrp.getString("lb_code")));
                	if(NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", lbGrp.getString("lb_code")));
                	String grpMoTpwpId=lbGrp.existsAndIsEmpty("next_mo_tpwp_id")?lbGrp.getString("mo_tpwp_id"):lbGrp.getString("next_mo_tpwp_id");
                	// Every batch in the group must resolve to the main batch's step; the first
                	// mismatch aborts the whole scan.
                	if(!mainMoTpwpId.equals(grpMoTpwpId)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", lbGrp.getString("lb_grp")));//同组批次在不同当前工艺工序
                	int grpLbWpRs=lbGrp.getInt("wp_rs");
                	// Group members must carry exactly the main batch's wp_rs, not merely a
                	// non-zero value.
                	if(mainLbWpRs!=grpLbWpRs) throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", lbGrp.getString("lb_grp")));//同组批次锁定状态不一致
                	if(isTfLb(moTpwpList, lbGrp) && curLb.existsAndIsEmpty("src_Lb_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", lbGrp.getString("lb_code")));
            	}
            }
        }

        moInfo.setString("is_check_wu", mesWpContext.getString("is_check_wu"));
        lbwpInfo.setString("is_check_wu", mesWpContext.getString("is_check_wu"));
        String wuCode=lbInfo.getString("wu_code");
        DataRow wuInfo=getWuByWp(moInfo, lbwpInfo,wuCode);

        // When no work unit is found, wu_info and wu_code keep whatever the context already held.
        if(null !=wuInfo) {
            wuCode=wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info",wuInfo);
            mesWpContext.setString("wu_code",wuInfo.getString("wu_code"));
        }

        DataRow devInfo = getDevByWu(wuInfo);
        if(null !=devInfo){
            mesWpContext.setObject("dev_info",devInfo);
            mesWpContext.setString("dev_code",devInfo.getString("dev_code"));
            mesWpContext.setString("dev_name",devInfo.getString("dev_name"));
        }else{
            // Only dev_name is cleared; dev_info and dev_code keep earlier values.
            mesWpContext.setString("dev_name",null);
        }

        String masLb ="select org_code,wp_flow_qty,lb_code,isrp_tpwp,rp_code,lb_stat,wp_flow_stat from mes_mo_lb_mas where mo_code =:mo_code and lb_code =:lb_code and org_code =:org_code\n";

        DataRow lbRow=masterDaoHelper.selectOne(masLb, lbInfo);

        if(null !=lbRow){
            // Any quantity already in flow at a step blocks the scan.
            if(NumberUtils.greater(lbRow.getNumeric("wp_flow_qty"),BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mas.msg.0311",lbInfo.getString("lb_code"),lbwpInfo.getString("wp_code")));
            // A paired batch outside the pairing process passes only when is_rp_merge is present
            // and not "n".
            if(lbRow.existsAndNotEmpty("rp_code") && "n".equals(lbRow.getString("isrp_tpwp")) && (mesWpContext.notExistsOrIsEmpty("is_rp_merge") || mesWpContext.getString("is_rp_merge").equals("n"))){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0623",lbInfo.getString("lb_code")));
            }
            //当前工位为配对工艺的首个采集工位时不做此检查
            Boolean check=true;
            DataRow tpFirstWp=getRpTpFirstWp(lbRow);
            // getRpTpFirstWp returns an empty row rather than null when there is no rp_code, so
            // the wp_code test decides whether the skip applies.
            if (tpFirstWp !=null && lbwpInfo!=null && tpFirstWp.existsAndNotEmpty("wp_code")){
                 if(lbwpInfo.getString("wp_code").equals(tpFirstWp.getString("wp_code")))
                     check=false;
            }

            // Rejects only when all hold: paired, inside the pairing process, lb_stat 0,
            // wp_flow_stat 0 and the scanned batch's wp_rs is 99.
            if(check && lbRow.existsAndNotEmpty("rp_code") && "y".equals(lbRow.getString("isrp_tpwp")) && 0==lbRow.getInt("lb_stat") && 0==lbRow.getInt("wp_flow_stat") && 99==lbInfo.getInt("wp_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0313",lbInfo.getString("lb_code")));
            }
        }

        if(lbInfo.existsAndNotEmpty("mo_tpwp_id")){
            String subListSql="select m.* from mes_mo_lbwp_sub m \n"+
                    "where m.lb_code =:lb_code \n"+
                    "and m.mo_tpwp_id =:mo_tpwp_id\n"+
                    "and m.check_stat =2\n";
            DataRow lbwpSubRow=masterDaoHelper.selectOne(subListSql, lbInfo);
            if(lbwpSubRow !=null && lbwpSubRow.existsAndNotEmpty("cl_code")){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0726",lbInfo.getString("lb_code"),lbwpSubRow.getString("cl_code")));
            }
        }

        // Only batches already racked (lb_uprack_stat = 1) are blocked.
        String heatLb="select lb_code,lb_uprack_stat from mas_heat_lb where lb_code =:lb_code and org_code =:org_code and lb_uprack_stat =1\n";
        DataRow heatRow=masterDaoHelper.selectOne(heatLb, lbInfo);
        if(null  !=heatRow) throw new BusinessException(checkHelper.getColumnStatNotOptMsg(heatRow, "lb_code", "lb_uprack_stat"));//lb_uprack_stat=批次上架状态为已上架不能操作
    }
    /**
     * Returns an empty row when rp_code is missing or no process matches.
     */
    private DataRow getRpTpFirstWp(DataRow params) {
        DataRow res = new DataRowImpl();
        if (params.notExistsOrIsEmpty("rp_code")) {
            return res;
        }
        String tpSql = " select lb_tp_id from mas_lb_tp where rp_code =:rp_code and org_code=:org_code\n";
        DataRow rowTp = masterDaoHelper.selectOne(tpSql, params);
        if(null !=rowTp) {
            // Ordered by seq so that row 0 is the first collecting step.
            String sql = "select * from mas_lb_tpwp where lb_tp_id  = :lb_tp_id and is_clct_wp = 'y' order by seq";
            DataTable table = masterDaoHelper.select(sql, rowTp);
            res = table.get(0);
        }
        return res;
    }
    private void checkWpDraw(DataRow moInfo,DataRow wpInfo){
        // masp0012 is read per organisation and phase; 0 turns the drawing check off.
        int orgPrmValue = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"), "masp0012",true);
        if(0 == orgPrmValue) return;//参数关闭时不校验
        //校验当前订单 工序 是否需要图纸
        String wpDrawSql="select d.* from mas_wp_draw_hd m\n"+
                "join mas_wp_draw_dt d on d.org_code=m.org_code and d.prod_code=m.prod_code and d.tp_code=m.tp_code\n"+
                "join bs_mo b on b.prod_code =m.prod_code and m.tp_code=b.tp_code and b.org_code=m.org_code\n"+
                "where b.mo_code =:mo_code \n"+
                "and m.org_code =:org_code\n"+
                "and (d.wp_code is null or d.wp_code=:wp_code) \n"+
                "and m.is_valid='y'\n";
        DataRow wpDrawParams=new DataRowImpl();
        wpDrawParams.setString("org_code", moInfo.getString("org_code"));
        wpDrawParams.setString("mo_code", moInfo.getString("mo_code"));
        wpDrawParams.setString("wp_code", wpInfo.getString("wp_code"));
        // This first query ignores bom_ver and only asks whether any valid drawing applies to the
        // step; a null wp_code in the detail applies to every step.
        if(!masterDaoHelper.hasData(wpDrawSql, wpDrawParams)) return;//当前工序不卡图纸
        //校验当前订单，图纸是否已校验
        String sql="select d.* from mas_wp_draw_hd m\n"+
                "join mas_wp_draw_dt d on d.org_code=m.org_code and d.prod_code=m.prod_code and d.tp_code=m.tp_code\n"+
                "join bs_mo b on b.prod_code =m.prod_code and m.tp_code=b.tp_code and b.org_code=m.org_code\n"+
                "where b.mo_code =:mo_code\n"+
                "and m.org_code =:org_code\n"+
                "and (d.bom_ver is null or b.bom_ver = d.bom_ver)\n"+
                "and (d.wp_code is null or d.wp_code=:wp_code) \n"+
                "and m.is_valid='y'\n"+
                "and not exists (select * from mas_draw_check c where d.draw_code =c.draw_code and c.mo_code=b.mo_code)\n";

        DataRow drawParams=new DataRowImpl();
        drawParams.setString("org_code", moInfo.getString("org_code"));
        drawParams.setString("mo_code", moInfo.getString("mo_code"));
        drawParams.setString("wp_code", wpInfo.getString("wp_code"));
        // Fails when any applicable drawing for the order's BOM version has no mas_draw_check row
        // for this order.
        if(masterDaoHelper.hasData(sql, drawParams)) throw new BusinessException(messageHelper.getAsFormat("mas.msg.0590", moInfo.getString("org_code"), wpInfo.getString("wp_code")));//还未执行图纸校验，不允许过账
    }
}
