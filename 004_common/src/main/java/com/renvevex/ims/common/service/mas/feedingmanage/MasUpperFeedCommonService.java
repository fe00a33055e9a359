/*
 * Provides shared checks for material loading. One method decides whether two work orders may
 * share a material and returns "y" or "n". The other compares a scanned label's SKU code with the
 * process's configured SKU and with the order's SKU options, and throws BusinessException with a
 * page-specific message on a mismatch. Both read master data through checkHelper.checkData and
 * masterDaoHelper. The sharing check also reads the phase parameter bsp0001 through
 * bsPhasePrmService.
 */
package com.renvevex.ims.common.service.mas.feedingmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MAS上料共通方法
 * 
 */
public class MasUpperFeedCommonService extends BaseService {
  
  @Autowired
  protected BsPhasePrmService bsPhasePrmService;
  
  /**
   * 判断工单组内两个工单的材料是否可以共享
   * 
   * @param inParams ：
   * -|aorg_code|组织编号|string|||y
   * -|amtrl_code|材料编号|string|||y
   * -|fm_mo_code|工单编号|string|||y
   * -|to_mo_code|工单编号|string|||y
   */
  public String masGetMtrlIsShareInGrp(DataRow inParams) {
    checkHelper.checkParams(inParams, new String[]{"aorg_code", "amtrl_code", "fm_mo_code", "to_mo_code"}, 5L);
    // isShare starts as "n", and every early exit returns it unchanged. Only the two paths at the
    // end set "y".
    String isShare = "n";
    String orgCode = inParams.getString("aorg_code");
    String mtrlCode = inParams.getString("amtrl_code");
    String fmMoCode = inParams.getString("fm_mo_code");
    String toMoCode = inParams.getString("to_mo_code");
    
    DataRow moP = DataRowImpl.create();
    
    moP.setString("org_code", orgCode);
    moP.setString("mo_code", fmMoCode);
    DataRow bsMo = checkHelper.checkData("bs_mo", moP, 1);
    // bsp0001 is read from the source order's phase only. A value of 0 switches on the row-count
    // test in the query below.
    int bsp0001 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);
    
    DataRow toMoP = DataRowImpl.create();
    toMoP.setString("org_code", orgCode);
    toMoP.setString("mo_code", toMoCode);
    DataRow bsMoTo = checkHelper.checkData("bs_mo", toMoP, 1);
    
    // An empty mo_grp on either order returns "n". existsAndIsEmpty is true only when the key is
    // present and empty.
    boolean fmMoGrpBool = bsMo.existsAndIsEmpty("mo_grp");
    boolean toMoGrpBool = bsMoTo.existsAndIsEmpty("mo_grp");
    if (fmMoGrpBool || toMoGrpBool) {
      return isShare;
    }
    
    String fmMoGrp = bsMo.getString("mo_grp");
    String toMoGrp = bsMoTo.getString("mo_grp");
    // Orders in different groups return "n". equals is called on the source order's group.
    if (!fmMoGrp.equals(toMoGrp)) {
      return isShare;
    }
    
    boolean bsp0001Bool = 0 == bsp0001;
    // When bsp0001 is 0, cn counts the rows of each (order, main_code) pair. Otherwise cn is the
    // literal 1, so the cn > 1 test below can never fire.
    String subSql = bsp0001Bool ? "count(1) cn" : "1 cn";
    // tmp_main finds each main_code under either order that holds this material with tn_qty > 0.
    // The outer query then aggregates all positive rows of those main codes. Example: if main code
    // M on the source order holds this material and one other, cn is 2, and with bsp0001 = 0
    // sharing is refused.
    String sql = 
      "with tmp_main as (\n" + 
        "  select mn_code,main_code   from bs_mn_mtrl \n" + 
        "  where org_code=:aorg_code  and mn_code in (:fm_mo_code,:to_mo_code)\n" + 
        "    and mtrl_code=:amtrl_code   and tn_qty>0   group by mn_code,main_code )\n" + 
        
      "select a.mn_code mo_code,a.main_code,"+subSql+",max(not_merge) not_merge\n" + 
        "from bs_mn_mtrl a \n" + 
        "  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\n" + 
        "where org_code=:aorg_code and a.mn_code in (:fm_mo_code,:to_mo_code)  "
        + "\n  and tn_qty>0 group by a.mn_code,a.main_code";
    DataTable dsMn = masterDaoHelper.select(sql, inParams);
    boolean cn = dsMn.stream().anyMatch(row->row.getLong("cn")>1);
    // not_merge is taken as the maximum per group. Any group whose maximum is "y" refuses sharing.
    boolean notMerge = dsMn.stream().anyMatch(row->"y".equals(row.getString("not_merge")));
    if(cn ||notMerge){
      return isShare;
    }
    
    DataRow p=DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mtrl_code", mtrlCode);
    DataRow bsMtrl=checkHelper.checkData("bs_mtrl",p, 1);
    // Once the checks above pass, a material with is_use_sku "n" is shareable without looking at
    // SKU options.
    if("n".equals(bsMtrl.getString("is_use_sku"))){
      isShare="y";
      return isShare;
    }
    
    // Any SKU option of this material on either order with sku_mn_qty > 0 and sku_type_spcl = 2
    // blocks sharing. If none is found, the result is "y".
    sql="select 1 from bs_mn_opts a    \n" + 
        "  inner join bs_mtrl_sku_dt b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code \n" + 
        "  inner join bs_sku_type_hd c on a.org_code=c.org_code and b.sku_type_code=c.sku_type_code  \n" + 
        "where a.org_code=:aorg_code  \n" + 
        "  and a.mn_code in (:fm_mo_code,:to_mo_code)\n" + 
        "  and a.mtrl_code=:amtrl_code  and a.sku_mn_qty>0\n" + 
        "  and c.sku_type_spcl=2";
    Boolean hasData = masterDaoHelper.hasData(sql, inParams);
    if(!hasData){
      isShare="y";
    }
    return isShare;
  }
  
  /**
   * 上料扫描码带的sku_code和料牌档案的sku_code的校验
   * 
   * @param inParams
   * -|org_code|组织编号|string|||Y
   * -|wp_code|工序编号|string|||y
   * -|mo_code|工单编号|string|||y
   * -|mtrl_code|工序配置材料编号 |string|||y
   * -|wp_code_sku_code|sku编号|string|||n
   * -|lpn_sku_code|sku编号|string|||n
   * -|is_lpn|Y上料,N上料明细页面,通过is_lpn判断是不是上料|string|||y
   */
  public void validateSkuCode(DataRow inParams) {
    // mo_code is required here although the javadoc omits it. An is_lpn of exactly lowercase "y"
    // selects one set of message codes; any other value selects the other set.
    checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code","is_lpn"}, 5L);
    String orgCode=inParams.getString("org_code");
    String moCode=inParams.getString("mo_code");
    String wpCode=inParams.getString("wp_code");
    String lpnMtrlCode=inParams.getString("mtrl_code");
    String lpnSkuCode=inParams.getString("lpn_sku_code");
    String isLpn=inParams.getString("is_lpn");
    // A configured SKU with no scanned SKU fails at once, and so does the reverse. Both branches
    // need the empty key to be present, so an absent key skips them.
    if(inParams.existsAndIsEmpty("wp_code_sku_code")
        && inParams.existsAndNotEmpty("lpn_sku_code")) {
      String msg="";
      if("y".equals(isLpn)){
        msg=messageHelper.getAsFormat("mes.msg.0788", wpCode);
      }else {
        msg=messageHelper.getAsFormat("mes.msg.0790", wpCode);
      }
      throw new BusinessException(msg);
    }else if(inParams.existsAndNotEmpty("wp_code_sku_code")
        && inParams.existsAndIsEmpty("lpn_sku_code")) {
      String wpCodeSkuCode=inParams.getString("wp_code_sku_code");
      String msg="";
      if("y".equals(isLpn)){
        msg=messageHelper.getAsFormat("mes.msg.0787", wpCode, wpCodeSkuCode);
      }else {
        msg=messageHelper.getAsFormat("mes.msg.0791", wpCode, wpCodeSkuCode);
      }
      throw new BusinessException(msg);
    }
    
    //关联bs_mn_opts判断材料lpnMtrlCode是否和sku_code有关联
    String sql="select sku_code from bs_mn_opts \n" + 
        " where org_code=:org_code \n" + 
        " and mn_code=:mo_code \n" + 
        " and mtrl_code=:mtrl_code ";
    DataRow p=DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("mtrl_code", lpnMtrlCode);
    DataTable table = masterDaoHelper.select(sql, p);
    // If the order has no SKU options for this material, the membership test is skipped. Otherwise
    // the scanned SKU must be one of the option codes.
    if(table.isNotEmpty()){
      Set<String> skuCodeSet=table.stream().map(x->x.getString("sku_code")).collect(Collectors.toSet());
      if(!skuCodeSet.contains(lpnSkuCode)){
        String msg="";
        if("y".equals(isLpn)){
          msg=messageHelper.getAsFormat("mes.msg.0789", lpnMtrlCode, lpnSkuCode);
        }else {
          msg=messageHelper.getAsFormat("mes.msg.0792", lpnMtrlCode, lpnSkuCode);
        }
        throw new BusinessException(msg);
      }
    }
    
    //配置SKU跟条码SKU对不上
    if(inParams.existsAndNotEmpty("wp_code_sku_code") 
        && inParams.existsAndNotEmpty("lpn_sku_code")) {
      String wpCodeSkuCode=inParams.getString("wp_code_sku_code");
      String msg="";
      // Last, when both codes are present they must match exactly. StringUtils.equals compares
      // case-sensitively and tolerates null.
      if(!StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
        if("y".equals(isLpn)) {
          msg=messageHelper.getAsFormat("mes.msg.0786", wpCode, wpCodeSkuCode);
        }else {
          msg=messageHelper.getAsFormat("mes.msg.0793", wpCode, wpCodeSkuCode);
        }
        throw new BusinessException(msg);
      }
    }
  }
}
