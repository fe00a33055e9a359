package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtPreTranService extends BaseService {
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
    
    /**
     * Sets the *_t target fields of one result row from a tb_tm_sub row. If tb_tm_sub is empty, no
     * target is set and alist is left unchanged.
     */
    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub, DataRow params) {
    	DataRow row=(DataRow) params.getObject("row",DataRow.class);
    	String isUseSku=tbReSultSub.getString("is_use_sku");
    	if("y".equals(isUseSku)) {
    		preTfGetTmSkuMtrlLoc(tbReSultSub, params);
    		DataTable tbTmSub=(DataTable)row.getObject("tb_tm_sub", DataTable.class);
    		// For a SKU material with exactly one candidate, that candidate is taken without the
    		// location matching below.
    		if(tbTmSub.size()==1) {
    			addAlist(tbReSultSub, tbTmSub.get(0), row);
    			return;
    		}    		
    	}
    	DataTable tbTmSub=(DataTable)row.getObject("tb_tm_sub", DataTable.class);
    	// First try the target location that matches the result row's own dev/pos/sub
    	for(int i=0;i<tbTmSub.size();i++) {
    		String m1=tbReSultSub.getString("dev_code");
    		String m2=tbReSultSub.getString("pos_code");
    		String m3=tbReSultSub.getString("sub_code");
    		String n1=tbTmSub.get(i).getString("dev_code");
    		String n2=tbTmSub.get(i).getString("pos_code");
    		String n3=tbTmSub.get(i).getString("sub_code");
    		String t1=m1+m2+m3;
    		String t2=n1+n2+n3;
    		if(t1.equals(t2)) {
    			DataTable alist=(DataTable)row.getObject("alist",DataTable.class);
    			AtomicBoolean flagAlist=new AtomicBoolean(true);
    			alist.forEach(k->{
    				String k1=k.getString("dev_code");
    				String k2=k.getString("pos_code");
    				String k3=k.getString("sub_code");
    				String temp2=k1+k2+k3;
    				if(t2.equals(temp2)) {
    					flagAlist.set(false);
    				}
    			});
    			int lpnMpStat=tbReSultSub.getInt("lpn_mp_stat");
    			// An exact location match is taken when it is not yet in alist, when the LPN has
    			// lpn_mp_stat 2, or when the row is bound. A bound row can therefore share a
    			// location already in alist.
    			if(flagAlist.get() || 2==lpnMpStat || "y".equals(tbReSultSub.getString("is_bind"))) {
    				addAlist(tbReSultSub, tbTmSub.get(i), row);
        			return;
    			}    			
    		}
    	}
    	// Otherwise take the first target location not yet in alist, or the last one
    	for(int i=0;i<tbTmSub.size();i++) {
    		String m1=tbTmSub.get(i).getString("dev_code");
    		String m2=tbTmSub.get(i).getString("pos_code");
    		String m3=tbTmSub.get(i).getString("sub_code");
    		DataTable alist=(DataTable)row.getObject("alist",DataTable.class);
			AtomicBoolean flagAlist=new AtomicBoolean(true);
			String tempAlist1=m1+m2+m3;
			alist.forEach(k->{
				String k1=k.getString("dev_code");
				String k2=k.getString("pos_code");
				String k3=k.getString("sub_code");
				String temp2=k1+k2+k3;
				if(tempAlist1.equals(temp2)) {
					flagAlist.set(false);
				}
			});
			// The last candidate is taken even if it is already in alist, so any non-empty
			// tb_tm_sub always yields a target.
			if(flagAlist.get() || tbTmSub.size()-1==i) {
				addAlist(tbReSultSub, tbTmSub.get(i), row);
    			return;
			}
    	}
    }
           
    /**
     * mn_code_t and mo_code_t both take the target's mo_code.
     */
    private void addAlist(DataRow tbReSultSub,DataRow data,DataRow row) { 
		
		tbReSultSub.setObject("mn_code_t", data.getObject("mo_code"));
    	tbReSultSub.setObject("mo_code_t", data.getObject("mo_code"));
    	tbReSultSub.setObject("wp_code_t", data.getObject("wp_code"));
    	tbReSultSub.setObject("pl_code_t", data.getObject("pl_code"));
    	
    	tbReSultSub.setObject("dev_code_t", data.getObject("dev_code"));
    	tbReSultSub.setObject("sub_code_t", data.getObject("sub_code"));
    	tbReSultSub.setObject("pos_code_t", data.getObject("pos_code"));
    	tbReSultSub.setObject("pos_type_t", data.getObject("pos_type"));
    	String[] fleds=new String[] {"sub_code_t","sub_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"};
    	// pos_code_final becomes "y" only when all eight keys exist and the target pl/dev/sub/pos
    	// all equal the current ones.
    	if(isExistss(tbReSultSub,fleds) 
    			&& StringUtils.equals(tbReSultSub.getString("dev_code_t"), tbReSultSub.getString("dev_code"))
    			&& StringUtils.equals(tbReSultSub.getString("sub_code_t"), tbReSultSub.getString("sub_code"))
    			&& StringUtils.equals(tbReSultSub.getString("pos_code_t"), tbReSultSub.getString("pos_code"))
    			&& StringUtils.equals(tbReSultSub.getString("pl_code_t"), tbReSultSub.getString("pl_code"))) {
    		tbReSultSub.setObject("pos_code_final", "y");
    	}
    	DataTable alist=null;
    	if(row.notExists("alist")) {
    		alist=new DataTable();
    	}else {
    		alist=(DataTable)row.getObject("alist", DataTable.class);
    	}
    	// The first target goes into an empty list here. The filter below then finds it, so it is
    	// not added a second time.
    	if(alist.isEmpty()) {
    		alist.add((DataRowImpl)data);
    	}
    	String m1=data.getString("dev_code");
    	String m2=data.getString("pos_code");
    	String temp1=m1+m2;
    	// Entries are kept unique by dev_code+pos_code only, while the lookups above compare
    	// dev+pos+sub.
    	List<DataRowImpl> alists=alist.stream().filter(k->{
    		String t1=k.getString("dev_code")+k.getString("pos_code");
    		return t1.equals(temp1);
    	}).collect(Collectors.toList());
    	if(alists.isEmpty()) {
    		alist.add((DataRowImpl)data);
    	}
	}

	/**
	 * Returns true only if every key is present. An empty array gives true.
	 */
	private boolean isExistss(DataRow tbReSultSub,String[] fleds) {
		boolean flag=true;
		for(String fled:fleds) {
			if(tbReSultSub.notExists(fled)) {
				flag=false;
			}
		}
		return flag;
	}

	/**
	 * Appends to tb_tm_sub every tb_tm row of this material whose mtrl_code+main_code pair also
	 * occurs in tm_mn. tb_tm_sub is created only when absent, so rows from earlier calls stay. If
	 * tm_mn is empty, nothing is added.
	 */
	private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {
    	String mtrlCode=tbReSultSub.getString("mtrl_code");
    	DataTable tbTm=(DataTable) row.getObject("tb_tm",DataTable.class);
    	DataTable tmMn=(DataTable) row.getObject("tm_mn",DataTable.class);
    	DataTable temp=new DataTable();
    	if(row.notExists("tb_tm_sub")) {
    		row.setObject("tb_tm_sub", temp);
    	}
    	tbTm.forEach(b->{
    		if(mtrlCode.equals(b.getString("mtrl_code"))) {
    			String mainCode1=b.getString("main_code");
    			String temp1=mtrlCode+mainCode1;
    			if(tmMn.isNotEmpty()) {
    				// The map holds a single key, so containsKey is just an equality test against
    				// temp1.
    				Map<String,Boolean> m=new HashMap<>();
        			m.put(temp1, Boolean.TRUE);
        			boolean f=false;
        			for(DataRowImpl k:tmMn.getRows()){
        				String temp2=k.getString("mtrl_code")+k.getString("main_code");
        				if(m.containsKey(temp2)) {
        					f=true;
        					break;
        				}
					}
        			if(f) {
        				((DataTable)row.getObject("tb_tm_sub", DataTable.class)).add(b);
        			}
        			return;
    			}
    		}
    	});
    }

	/**
	 * Sets "end" when bsp0001 is 0, mesp0033 is 1, and some main_code used by this material
	 * appears in at least two tm_mn rows. Only the first such main_code is counted.
	 */
	private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {
		String mtrlCode=tbReSultSub.getString("mtrl_code");
		DataRow bsMoFmHd=(DataRow) row.getObject("bs_mo_fm_hd",DataRow.class);
		DataTable tmMn=(DataTable) row.getObject("tm_mn",DataTable.class);
		AtomicInteger count=new AtomicInteger(0);
		String orgCode=tbReSultSub.getString("org_code");
		String phaseCode=bsMoFmHd.getString("phase_code");
		int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
	    int bsp033 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0033", true);
		if(tmMn.isNotEmpty()) {			
			List<DataRowImpl> tmMtrls=tmMn.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
			if(tmMtrls.isEmpty()) {
				return;
			}else{
				for(DataRowImpl d:tmMtrls) {
					String mainCode=d.getString("main_code");
					List<DataRowImpl> tmMains=tmMn.stream().filter(b->mainCode.equals(b.getString("main_code"))).collect(Collectors.toList());
					if(tmMains.size()>=2) {
						count.set(tmMains.size());
						break;
					}
				}
				if(0==bsp001 && bsp033==1 && count.get()>=2) {
					row.setObject("end", "y");
					return;
				}
			}
		}
	}

	/**
	 * Sets "end" when the material is absent from tm_mn, or present in both tm_mn and tb_bk.
	 */
	private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
		String mtrlCode=tbReSultSub.getString("mtrl_code");
		DataTable tmMn=(DataTable) row.getObject("tm_mn",DataTable.class);
		DataTable tbBk=(DataTable) row.getObject("tb_bk",DataTable.class);
		AtomicBoolean t1=new AtomicBoolean(true);
		AtomicBoolean t2=new AtomicBoolean(false);
		tmMn.forEach(j->{
			if(j.get("mtrl_code").equals(mtrlCode)) {
				t1.set(false);
			}
		});
		if(!t1.get()) {
			tbBk.forEach(j->{
				if(j.get("mtrl_code").equals(mtrlCode)) {
					t2.set(true);
				}
			});
		}
		if(t1.get() || t2.get()) {
			row.setObject("end", "y");
		}
	}

	private void tbResultMtrlLev(DataRow row) {
		DataRow bsMtrlResultHd=(DataRow) row.getObject("bs_mtrl_result_hd",DataRow.class);
		DataRow cr=(DataRow) row.getObject("cr",DataRow.class);
		// mtrl_lev 1 reads wmsp0007, 2 reads wmsp0008, and any other value, including 0, reads
		// wmsp0009.
		int mtrlLev=bsMtrlResultHd.getInt("mtrl_lev");
		String temp=null;
		if(1==mtrlLev) {
			temp="wmsp0007";
		}else if(2==mtrlLev) {
			temp="wmsp0008";
		}else {
			temp="wmsp0009";
		}
		// A missing or empty parameter ends the row, the same as a value for which
		// includeElement(value, 1) is false.
		if(cr.notExistsOrIsEmpty(temp)) {
			row.setObject("end", "y");
			return;
		}
		String value = cr.getString(temp);
		if (!BsUtils.includeElement(value, 1)) {
			row.setObject("end","y");
		}
	}

	/**
	 * Stores bs_mtrl_result_hd, which tbResultMtrlLev reads, so this must run first.
	 */
	private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", tbReSultSub.getObject("org_code"));
		in.setObject("mtrl_code", tbReSultSub.getObject("mtrl_code"));
		in.setLong("check_type",9L);
		DataRow dataRow=checkHelper.checkData(in);
		row.setObject("bs_mtrl_result_hd", dataRow);
	}


    
	private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {
		// The LIKE test matches any nthd_type containing the character 3. For example, "13" and
		// "35" both match.
		String sql="select mtrl_code from mes_nthd_mtrl where org_code=:forg and nthd_type like '%3%'";
		DataTable dts=masterDaoHelper.select(sql, params);
		row.setObject("tb_bk", dts);
	}

	private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {
		DataRow bsMoFmHd=(DataRow) row.getObject("bs_mo_fm_hd",DataRow.class);
		String orgCode=params.getString("forg");
		String phaseCode=bsMoFmHd.getString("phase_code");
		int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		// With bsp0001 = 0 the test uses tn_qty, otherwise tn_qty_s. Only pairs with a quantity
		// above zero are kept, and GROUP BY removes duplicate pairs. tbResultTactics reads the
		// same bsp0001.
		String sql="select  a.mtrl_code,a.main_code  from bs_mn_mtrl a \n" + 
				"where a.org_code=:forg and a.mn_code=:tm and case when :p13=0 \n" + 
				"then a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";
		DataRow in=new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		in.setObject("p13", p13);
		DataTable dts=masterDaoHelper.select(sql, in);
		row.setObject("tm_mn", dts);
	}

	private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {
		// With no "tm", tb_tm is left unset on row.
		if(params.notExistsOrIsEmpty("tm")) {
			return;
		}
		String sql="select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n" + 
				"case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n" + 
				"c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" + 
				"from bs_mo_mtrlloc a \n" + 
				"inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" + 
				"inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" + 
				"where a.org_code=:forg  and c.mo_code=:tm   and b.mtrl_spcl in (1,4,5)   \n" + 
				"order by a.dev_code,a.sub_code";
		DataRow in=new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable dts=masterDaoHelper.select(sql, in);
		row.setObject("tb_tm", dts);
	}

	private void ngMergeMoTfGetTbResult(DataRow params) {
		// When lpn_mp_stat is 2, remain_qty comes from the active load record (ld_stat 1). Within
		// a device and slot the rows are ordered by pos_seq, then lpn_mp_stat 2 before 1, newest
		// ld_inc first, then bound rows first.
		String sql="select a.mn_code_t as mo_code_t,a.pl_code,a.mn_code as mo_code,a.wp_code,a.org_code,b.mtrl_code,\n" + 
				"a.global_id,a.is_bind,a.lpn_id,a.lpn,a.lpn_mp_stat,\n" + 
				"a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.is_main,\n" + 
				"a.main_code,c.is_use_sku, case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n" + 
				" 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,c.is_led,c.mtrl_name,c.mtrl_desc,c.munit,a.mn_out_way,a.feeder_code,a.check_cause,att.lpnattr_type   \n" + 
				"from bs_mn_lpn a \n" + 
				"inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code\n" + 
				"left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code\n" + 
				"left join bs_dev d  on a.dev_code = d.dev_code and a.org_code=d.org_code\n" + 
				"left join bs_dev_md_pos e on d.dmd_code = e.dmd_code and a.sub_code=e.sub_code and a.pos_code=e.pos_code and a.org_code=e.org_code\n" + 
				"left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n"+
				" left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"+
				"where a.org_code=:forg and a.mn_code=:fm and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  order by a.dev_code,a.sub_code,e.pos_seq,a.lpn_mp_stat desc,f.ld_inc desc,a.is_bind desc";
		DataRow in=new DataRowImpl();
		in.addAll(params,new String[]{"forg","fm"});
		DataTable dts=masterDaoHelper.select(sql, in);
		if(dts.isNotEmpty()) {
			// Target fields start empty so that addAlist alone fills them.
			dts.forEach(b->{
				b.setObject("mn_code_t", "");
				b.setObject("wp_code_t", "");
				b.setObject("pl_code_t", "");
				
				b.setObject("dev_code_t", "");
				b.setObject("sub_code_t", "");
				b.setObject("pos_code_t", "");
				b.setObject("pos_type_t", "");
				b.setObject("mp_stat_t", 0);
				b.setObject("pos_code_final", "n");
				b.setObject("is_auto_bind", "n");
				// is_check_qty and check_cause are reset unless fns_mo_flg is given with a value
				// other than "n".
				if(params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
					b.setObject("is_check_qty", "n");
					b.setNull("check_cause");
				}
				b.setObject("auto_sl", "n");
				b.setObject("is_check_force" , "n");
			});
		}
		params.setObject("tb_result", dts);
	}

	private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code",params.getObject("fm"));
		in.setLong("check_type",1L);
		DataRow dataRow=checkHelper.checkData(in);
		// The source MO must not have is_prochk "n", and its phase must have phase_type 2.
		// Otherwise the transfer stops with a message.
		if("n".equals(dataRow.getString("is_prochk"))) {
			String msg=messageHelper.getAsFormat("mes.msg.0220", new Object[] {messageHelper.getColumn("mo_code"),params.getString("fm")});
			throw new BusinessException(msg);
		}
		in.clear();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("phase_code",dataRow.getObject("phase_code"));
		in.setLong("check_type",9L);
		DataRow phaseRow=checkHelper.checkData(in);
		if(2!=phaseRow.getInt("phase_type")) {
			String value=columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
			String msg=messageHelper.getAsFormat("mes.msg.0221", new Object[] {params.getString("fm"),dataRow.getString("phase_code"),value});
			throw new BusinessException(msg);
		}
		row.setObject("bs_mo_fm_hd", dataRow);
		row.setObject("bs_phase_fm_hd",phaseRow);
		// The target MO is checked and stored only when "tm" is supplied.
		if(params.existsAndNotEmpty("tm")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code",params.getObject("tm"));
			in.setLong("check_type",1L);
			DataRow dataRow2=checkHelper.checkData(in);
			row.setObject("bs_mo_tm_hd", dataRow2);
		}
		int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121", true);
        // The key here is "mesp_0121", not the parameter code "mesp0121".
        row.setObject("mesp_0121", mesp0121);
	}

	private void ngMergeMoTfParams(DataRow params) {
		// All six keys are required before any lookup runs.
		checkHelper.checkParams(params, new String[]{"forg","fm","tfy","ms","fk","fc"}, 3L);
		
	}


	/**
	 * Runs the analysis chain once per new MO against one shared row, so new_mo_code and other
	 * values are overwritten on each pass. Fails when no MO reached ds_tj_mo.
	 */
	private void analystReForDsNewMo(DataRow params, DataRow row) {
		DataTable dts=(DataTable) row.getObject("ds_new_mo",DataTable.class);
		dts.forEach(b->{
			row.setObject("new_mo_code", b.getObject("mo_code"));
			analystReForDsNewOneLoc(row);
			analystReForDsNewMtrl(row);
			analystReForNewNum(row);
			analystReForMtrlRate(row);
			analystReForDsNewPosMtrl(row);
			analystReForNewPosNum(row);
			analystReForMtrlWpRate(row);
			getLocalPrmData(row);
			analystReForIsTfMoStat(params, row);
			// A return inside this lambda skips only the current MO, like continue. The "end" flag
			// must be removed first, or every later MO would stop at this check too.
			if(row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForNotTfMoStat(params, row);
			if(row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForDsTjMo(row, b);
		});
		if(row.notExists("ds_tj_mo")) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}
		DataTable dsTjMo=(DataTable) row.getObject("ds_tj_mo",DataTable.class);
		// Highest mes_tj_rate first
		List<DataRowImpl> datas=dsTjMo.stream().sorted(Comparator.comparing((j)->j.getNumeric("mes_tj_rate"),Comparator.reverseOrder())).collect(Collectors.toList());
		
		DataTable temps=new DataTable();
		temps.addRows(datas);
		params.setObject("ds_tj_mo", temps);
	}
	

    
}
