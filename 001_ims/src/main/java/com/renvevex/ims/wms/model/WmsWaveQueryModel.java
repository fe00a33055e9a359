/*
 * Serves a read-only query model over wms_wave, with user names joined for four user columns and
 * the org name added. It has three detail lists: the documents the wave refers to, the material
 * lines of those documents, and the LPN rows. Material lines come from a two-branch union whose
 * quantity source depends on wave_ref_type. Before each select, beforeSelect sets the date1 upper
 * bound used by the material query and a default ordering.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsWaveQuery")
public class WmsWaveQueryModel extends QueryDataModel {
    
    @Autowired
    private MasterDaoHelper masterDaoHelper;
	
	public WmsWaveQueryModel(){
		setModelCode("wms_wave_query");
		// Names wms_wave as the underlying table, while the model code differs from it.
		setTableName("wms_wave");
		//查询
		setBaseSelectSql("select w.* ,bu.user_name pick_bof_name,\n"
		        + "cu.user_name pick_cmp_name,\n"
		        + "r.org_name ,vcn.created_name,vun.updated_name,\n"
		        + "du.user_name out_pick_bof_name,eu.user_name out_pick_cmp_name\n"
		        + "from wms_wave w\n"
		        + "left join ims_user bu on bu.user_code =w.pick_bof_by \n"
		        + "left join ims_user cu on cu.user_code =w.pick_cmp_by \n"
		        + "left join ims_user du on du.user_code =w.out_pick_bof_by  \n"
		        + "left join ims_user eu on eu.user_code =w.out_pick_cmp_by  \n"
		        + "left join ims_org r on r.org_code =w.org_code \n"
		        + "left join vi_created_name vcn on vcn.user_code = w.created_by \n"
		        + "left join vi_updated_name vun on vun.user_code = w.updated_by \n");
		
		//明细参考单据引用
		final SubDataModel wmsWaveMnModel =new SubDataModel("wms_wave_mn");
		// ref_code is also returned as wms_ref_mn_code, the same alias the material query gives
		// mn_code, so documents and their material lines share a column name.
		wmsWaveMnModel.setBaseSelectSql("select wms_wave_mn.*,wms_wave_mn.ref_code wms_ref_mn_code, \n"
		        + "vi_created_name.created_name,\n"
		        + "vi_updated_name.updated_name\n"
		        + "from wms_wave_mn left join vi_created_name on wms_wave_mn.created_by=vi_created_name.user_code\n"
		        + "left join vi_updated_name on wms_wave_mn.updated_by=vi_updated_name.user_code\n"
		        + "where wms_wave_mn.org_code =:org_code and wms_wave_mn.wave_code =:wave_code \n");
		add(wmsWaveMnModel);
		
		//明细参考单据物品
		final SubDataModel wmsWaveMtrlModel =new SubDataModel("wms_wave_mtrl");
		// row_number gives each unioned row a text global_id. Rows whose document has
		// wave_ref_type 7 or 9 take audit_qty from wms_aux_mtrl, and all others take tn_qty from
		// bs_mn_mtrl. Both branches keep only rows created between :created_date and :date1.
		wmsWaveMtrlModel.setBaseSelectSql("select cast(row_number ()over(order by 1) as varchar(128)) global_id,\n"
		        + "org_code,wave_code,mn_code,seq,remark,created_by,created_date,updated_by,\n"
		        + "updated_date ,mtrl_code ,mtrl_name ,mtrl_desc,mtrl_lev,mtrl_spcl,\n"
		        + "tn_qty,wms_ref_mn_code, \n"
		        + "vi_created_name.created_name,\n"
		        + "vi_updated_name.updated_name\n"
		        + "from (\n"
		        + "select w.org_code,w.wave_code,w.mn_code,w.seq,w.remark,\n"
		        + "w.created_by,w.created_date,w.updated_by,w.updated_date ,m.mtrl_code ,\n"
		        + "m.mtrl_name ,m.mtrl_desc,m.mtrl_lev,m.mtrl_spcl,\n"
		        + "a.audit_qty tn_qty,\n"
		        + "w.mn_code wms_ref_mn_code\n"
		        + "from wms_wave_mtrl w \n"
		        + "inner join wms_wave_mn wm on wm.org_code =w.org_code and wm.wave_code =w.wave_code and wm.ref_code =w.mn_code \n"
		        + "left join wms_aux_mtrl a on a.org_code =wm.org_code  and a.wms_aux_code =wm.ref_code and a.seq =w.seq \n"
		        + "left join bs_mtrl m on m.org_code =a.org_code and m.mtrl_code =a.mtrl_code \n"
		        + "where 1=1 \n"
		        + "and w.org_code =:org_code and w.wave_code =:wave_code and wm.wave_ref_type in (7,9)\n"
		        + "and w.created_date between :created_date and :date1 \n"
		        + "union all\n"
		        + "select w.org_code,w.wave_code,w.mn_code,w.seq,w.remark,\n"
		        + "w.created_by,w.created_date,w.updated_by,w.updated_date ,m.mtrl_code ,\n"
		        + "m.mtrl_name ,m.mtrl_desc,m.mtrl_lev,m.mtrl_spcl,\n"
		        + "mm.tn_qty,\n"
		        + "w.mn_code wms_ref_mn_code\n"
		        + "from wms_wave_mtrl w \n"
		        + "inner join wms_wave_mn wm on wm.org_code =w.org_code and wm.wave_code =w.wave_code and w.mn_code =wm.ref_code\n"
		        + "left join bs_mn_mtrl mm on mm.org_code =wm.org_code  and mm.mn_code =wm.ref_code and mm.seq =w.seq\n"
		        + "left join bs_mtrl m on m.org_code =mm.org_code and m.mtrl_code =mm.mtrl_code \n"
		        + "where w.org_code =:org_code and w.wave_code =:wave_code and wm.wave_ref_type not in (7,9) \n"
		        + "and w.created_date between :created_date and :date1 ) wms_wave_mtrl \n"
		        + "left join vi_created_name on wms_wave_mtrl.created_by=vi_created_name.user_code\n"
		        + "left join vi_updated_name on wms_wave_mtrl.updated_by=vi_updated_name.user_code\n"
		        + "where 1=1");
		add(wmsWaveMtrlModel);
		
		//明细参考批次
		final SubDataModel wmsWaveLpnModel =new SubDataModel("wms_wave_lpn");
		// LPN rows take sku, lot number, quantity and store from bs_lpn_stock by lpn_id, and the
		// material name from bs_mtrl by the wave row's own mtrl_code.
		wmsWaveLpnModel.setBaseSelectSql("select w.* ,m.mtrl_name ,m.mtrl_desc ,s.store_code,s.store_name,b.sku_code ,b.lotno ,b.lpn_qty,b.remark, \n"
		        + "vi_created_name.created_name,\n"
		        + "vi_updated_name.updated_name\n"
				+ "from wms_wave_lpn w \n"
				+ "left join bs_lpn_stock b on w.lpn_id =b.lpn_id \n"
			    + "left join bs_store s on s.org_code =w.org_code and b.store_code =s.store_code\n"
                + "left join bs_mtrl m on m.org_code =w.org_code and m.mtrl_code =w.mtrl_code \n"
                + "left join vi_created_name on w.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on w.updated_by=vi_updated_name.user_code\n"
				+ "where w.org_code =:org_code and w.wave_code =:wave_code \n");
		add(wmsWaveLpnModel);
	}
	
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) { 
        // date1 is the server time plus one day, so the created_date range in the material query
        // reaches past rows created today.
        fixedParams.setDate("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // The default ordering applies only when the caller gives none, and a caller's ordering is
        // kept as it is.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
           final String orderBy ="org_code asc,updated_date desc";
           selectParams.setOrderBy(orderBy);
        }
    }
	
}
