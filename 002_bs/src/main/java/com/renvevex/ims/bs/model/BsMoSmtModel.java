package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;
	@Autowired
	private BsMoService bsMoService;
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	
	private static final String ADD_GROUP = "add_group";	// 新增工单组
	
	public static final int ERROR_MESSAGE_COUNT = 3;// 错误信息一次抛出的数量
	
	public BsMoSmtModel() {
		// The model code is bs_mo. The SMT-specific columns reach the select only through the left
		// join on bs_mo_smt, so they are null for an order with no bs_mo_smt row.
		setModelCode("bs_mo");
		// The inner query keeps only orders whose phase has phase_type 2. Because it is an inner
		// join, an order with no matching bs_phase row is dropped as well. The derived table is
		// aliased bs_mo, so every outer join on bs_mo sees this filtered set. That set includes
		// pl_code, person_num and std_cy from bs_mo_sched, which are null when the order has no
		// schedule row. pbdate and pedate fall back to init_pbdate and init_pedate when the
		// schedule dates are null. Each outer left join must match at most one row per order, or
		// the order is returned more than once. pspl_fst_pqty, pspl_fst_rate and pspl_fst_times
		// are constant zeros cast to numeric(20,6), not read from any table.
		setBaseSelectSql("select bs_mo.*,a.user_name prochk_name,vi_bs_prod.prod_name,vi_bs_prod.mg_type,vi_bs_prod.prod_desc,vi_bs_prod.prod_model, bs_mo_smt.bom_side, bs_mo_smt.joined_board, \n" +
				"bs_mo_smt.joined_type, bs_mo_smt.joined_mult, bs_mo_smt.t_qty_type, bs_mo_smt.twoway_whole_type, bs_mo_smt.lbstat_type, \n" +
				"bs_cust.cust_name,bs_wplan.prod_lotno as wplan_prod_lotno,bs_sup.sup_name,bs_pt.pt_name,bs_pl.pl_name, bs_pl_smt.is_twoway, bs_pl_smt.dev_model," +
				"bs_tp.tp_name,bs_lbtype.lbtype_name init_lbtype_name,bs_lbrule.lbrule_name,bs_pl.pl_type,bs_store.store_name as vm_store_name," +
				"bs_mtrl_sku_hd.sku_name as prod_sku_name,bs_olbrule.olbrule_name,bs_label_temp.label_temp_name,ims_org.org_name,\n" +
				"cast (0 as numeric(20,6)) pspl_fst_pqty, \n" +
				"cast (0 as numeric(20,6)) pspl_fst_rate, \n" +
				"cast (0 as numeric(20,6)) pspl_fst_times, \n" +
				"bs_wplan.first_bom_side, \n" +
				"bs_mo_analy.mtrlfull_stat, \n" +
				"bs_mo_analy.analy_code, \n" +
				"bs_mo_analy.mtrlfull_bqty, \n" +
				"bs_mo_sched.is_slock, \n" +
				"bs_mo_sched.slock_user, \n" +
				"ims_user.user_name slock_name, \n" +
				"bs_mo_sched.slock_date, \n" +
			    "bs_wplan_analy.alloc_code, \n" +
			    "vi_created_name.created_name,\n" +
			    "vi_updated_name.updated_name\n" +
				"from (with tmp_mo as (\n" +
				"  select a.*,b.phase_name \n" +
				"from bs_mo a\n" +
				"    inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n" +
				"where b.phase_type= 2 \n" +
				")\n" +
				"select a.*,c.pl_code,c.person_num,c.std_cy,\n" +
				"case when c.pbdate is null then a.init_pbdate else c.pbdate end pbdate, \n" +
				"case when c.pedate is null then a.init_pedate else c.pedate end pedate\n" +
				"from tmp_mo a\n" +
				"left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
				") bs_mo \n" +
				"left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n" +
				"left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" +
				"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" +
				"left join bs_sup on  bs_sup.sup_code = bs_mo.sup_code \n" +
				"left join bs_pt on  bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n" +
				"left join bs_pl on  bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo.pl_code \n" +
				"left join bs_pl_smt on bs_pl_smt.org_code = bs_mo.org_code and bs_pl_smt.pl_code = bs_mo.pl_code \n" +
				"left join bs_store on  bs_store.org_code = bs_mo.org_code and bs_store.store_code = bs_mo.vm_store_code \n" +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo.org_code and bs_mtrl_sku_hd.mtrl_code=bs_mo.prod_code and bs_mtrl_sku_hd.sku_code = bs_mo.prod_sku_code \n" +
				"left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
				"left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
				"left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n" +
				"left join bs_lbrule on bs_lbrule.org_code = bs_mo.org_code and bs_lbrule.lbrule_code = bs_mo.lbrule_code \n" +
				"left join bs_olbrule on bs_olbrule.org_code = bs_mo.org_code and bs_olbrule.olbrule_code = bs_mo.olbrule_code \n" +
				"left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo.label_temp_code \n" +
				"left join bs_wplan_analy on bs_mo.org_code=bs_wplan_analy.org_code and bs_mo.wplan_code=bs_wplan_analy.wplan_code \n"+
                " left join bs_mo_analy on bs_mo.org_code=bs_mo_analy.org_code and bs_mo.mo_code=bs_mo_analy.mo_code \n"+
                " left join ims_user on ims_user.user_code = bs_mo_sched.slock_user \n" +
				"left join ims_user a on a.user_code = bs_mo.prochk_by \n" +
				"left join bs_wplan on bs_wplan.org_code = bs_mo.org_code and bs_wplan.wplan_code = bs_mo.wplan_code \n" +
				"left join bs_mo_smt on bs_mo_smt.org_code = bs_mo.org_code and bs_mo_smt.mo_code = bs_mo.mo_code \n");
		// Defaults for a new order. bom_side, joined_board, joined_type, joined_mult, t_qty_type,
		// twoway_whole_type and lbstat_type are read back from the bs_mo_smt join in the select,
		// not from bs_mo.
		setDefaultValueProvider(values->{
			values.setInt("mo_type", 0); // 制单类型
			values.setInt("include_pos",1); // 含POS机
			values.setString("is_outs", "n"); 	// 外单
			values.setInt("mo_stat", 1);		// 工单生产状态
			values.setInt("mo_mp_stat", 0);		// 工单投产状态
			values.setInt("mtrl_mp_stat", 0);		// 工单物料投产状态
			values.setInt("mo_omtrl_type", 0);		// 机外物料准备类型
			values.setString("is_over", "n");		// 完结操作
			values.setString("is_bonded", "n");		// 保税状态
			values.setString("is_prochk", "n");		// 评审状态
			values.setString("is_cancel", "n");		// 作废状态
			values.setInt("fl_rule", 1);
			values.setInt("rcv_type",0);
			values.setInt("rcv_stat",0);
			values.setString("is_tf_lock","n");	// 工时是否锁定
			values.setString("is_complex_mo","n");	// 是否复合工单
			values.setString("have_paused","n"); 	// 是否已暂停过
			values.setString("is_mtrlover","n"); 	// 是否超领
			values.setInt("lbcre_type",10);  //标签生成方式
			values.setInt("pspl_fst_type",0);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setInt("bom_side",0); //默认0：双面工单
			values.setNumeric("joined_board", BigDecimal.ZERO);
			values.setInt("joined_type",0);
			values.setInt("joined_mult",1);
			values.setInt("t_qty_type",0);
			values.setInt("twoway_whole_type",2);
			values.setInt("lbstat_type",1);
			values.setInt("moprewk_stat",0);//返工处理
		});
		setUpdateWhereColumns("phase_code","is_bonded","prod_code","tp_code","bom_ver","bom_side","pl_code","pl_name",
				"cust_code","cal_res_type","std_cy","p_qty","init_pbdate","init_pedate","include_pos","wplan_code",
				"pspl_fst_pqty","pspl_fst_rate","pspl_fst_times");
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("wplan_code", "bs_wplan", CoreUtils.bitOr(12297L)));
		// The select above also requires the phase to have phase_type 2, so an order saved with a
		// phase of another type passes this check but does not appear in this model's list.
		addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(1033L)));
		addVerificationRule(new UpdateNumberVerificationRule("p_qty",512L));

		// This goes with supportAtt = true on the @DataModel annotation.
		add(new ImsAttsDataModel());

		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		// bs_mn_store keeps the order code in mn_code. Aliasing it to mo_code gives the row the
		// same key name as the header. Like every sub-model here, the where clause binds :org_code
		// and :mo_code.
		bsMnStoreModel.setBaseSelectSql("select bs_mn_store.global_id,bs_mn_store.mn_code as mo_code, bs_mn_store.org_code,bs_mn_store.store_code,\n" +
				"bs_mn_store.created_by , \n" +
				"bs_mn_store.created_date , \n" +
				"bs_mn_store.updated_by , \n" +
				"bs_mn_store.updated_date , \n" +
				"bs_store.store_name, \n" +
				"ims_org.org_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mn_store.remark \n" +
				"from bs_mn_store \n" +
				"left join ims_org on bs_mn_store.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n" +
				"left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n" +
				"where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:mo_code\n");
		// store_name, passed with the store_code check, is the same column the select joins in
		// from bs_store.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66057L),new String[]{"store_name"}));
		add(bsMnStoreModel);

		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		bsMnMtrlModel.setBaseSelectSql("select bs_mn_mtrl.* ,\n"
                +"bs_mtrl.mtrl_name, \n"
                +"bs_mtrl.mtrl_desc, \n"
				+"bs_mtrl.mtrl_spcl, \n"
                +"bs_mtrl.mtrl_lev, \n"
                +"bs_mtrl.munit, \n"
                +"bs_mtrl.is_use_sku, \n"
                +"bs_mtrl.is_bomver_ctrl, \n"
                +"bs_mtrl.mg_type, \n"
                +"ims_org.org_name, \n"
                +"vi_created_name.created_name, \n"
                +"vi_updated_name.updated_name, \n"
                +"bs_mtrl.is_led \n"
                +"from bs_mn_mtrl \n"
                +"left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n"
                +"left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n"
                +"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
                +"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n");

		// seq is numbered from base 1, so the first material line gets 1 and the next 2.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		// mtrl_lev defaults to 3 here and is also one of the bs_mtrl columns named with the
		// mtrl_code check below.
		bsMnMtrlModel.setDefaultValueProvider(values->{ values.setString("not_merge", "n");
			values.setInt("mn_src_type", 2);
			values.setInt("mtrl_lev", 3);
		});
		// The listed columns are the ones the select joins in from bs_mtrl for each material line.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L),new String[]{"mtrl_name","mtrl_desc","is_led","is_use_sku","mtrl_spcl","mtrl_lev","mg_type","is_bomver_ctrl"}));
		// nn_qty and tn_qty are bounded from zero to DbConstants.QTY_MAX_VALUE. The fl_day rule
		// below and the p_qty rule on the header pass no bounds.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty",2048L,BigDecimal.valueOf(0L), DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty",2048L,BigDecimal.valueOf(0L), DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day",36864L));
	   add(bsMnMtrlModel);
	   
       SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
	   // is_main and main_code come from the bs_mn_mtrl line with the same org, order code,
	   // material and seq. An option row whose seq matches no material line shows them as null.
	   bsMnOptsModel.setBaseSelectSql(
			    "select bs_mn_opts.* ,\n"
				+"bs_mn_mtrl.is_main, \n"
                +"bs_mn_mtrl.main_code, \n"
	            +"bs_mtrl.mtrl_desc, \n"
			    +"bs_mtrl.mtrl_name, \n"
			    +"bs_sup.sup_name, \n"
                +"bs_mtrl.is_use_sku, \n"
                +"bs_mtrl.is_bomver_ctrl, \n"
                +"bs_mtrl.mg_type, \n"
                +"bs_mtrl.mtrl_lev, \n"
                +"bs_mtrl_sku_hd.sku_name, \n"
                +"ims_org.org_name, \n"
                +"vi_created_name.created_name, \n"
                +"vi_updated_name.updated_name, \n"
                +"bs_mtrl.is_led \n"
	            +"from bs_mn_opts \n"
                +"left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n"
                +"left join bs_sup on  bs_sup.sup_code = bs_mn_opts.sup_code \n"
                +"left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n"
                +"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n"
		    	+"left join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n"
	            +"and bs_mn_opts.mtrl_code = bs_mn_mtrl.mtrl_code \n"
	    		+"and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code \n"
	    		+" and bs_mn_mtrl.seq = bs_mn_opts.seq \n"
		    	+" left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mn_opts.org_code \n"
		    	+"and bs_mtrl_sku_hd.mtrl_code = bs_mn_opts.mtrl_code \n"
		    	+"and bs_mtrl_sku_hd.sku_code = bs_mn_opts.sku_code \n"
		    	+"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n");
        // The counter here is sub_seq, not seq. seq must stay equal to the parent bs_mn_mtrl
        // line's seq, because the select joins on it to fetch is_main and main_code.
        bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);
		
		add(bsMnOptsModel);
		
		
		// No counter column and no defaults are set for bs_mo_rma.
		SubDataModel bsMoRmaModel = new SubDataModel("bs_mo_rma");
		bsMoRmaModel.setBaseSelectSql(
				"select bs_mo_rma.*, \n" +
			    "vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"ims_org.org_name \n" +
				"from bs_mo_rma \n" +
				"left join ims_org on bs_mo_rma.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_rma.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_rma.updated_by=vi_updated_name.user_code\n" +
				"where bs_mo_rma.org_code=:org_code and bs_mo_rma.mo_code = :mo_code \n");
		add(bsMoRmaModel);

		// bs_mtool_md is joined twice: once on mmd_code for mmd_name, and once as a on
		// main_mmd_code for main_mmd_name.
		SubDataModel bsMoMnMtool = new SubDataModel("bs_mo_mn_mtool");
		bsMoMnMtool.setBaseSelectSql("select bs_mo_mn_mtool.*,ims_org.org_name, \n" +
				"bs_wp.wp_name, \n" +
				"bs_mtool_md.mmd_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"a.mmd_name as main_mmd_name \n" +
				"from bs_mo_mn_mtool \n" +
				"left join ims_org on bs_mo_mn_mtool.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_mn_mtool.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_mn_mtool.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_mn_mtool.org_code and bs_wp.wp_code = bs_mo_mn_mtool.wp_code \n" +
				"left join bs_mtool_md on bs_mtool_md.org_code = bs_mo_mn_mtool.org_code and bs_mtool_md.mmd_code = bs_mo_mn_mtool.mmd_code \n" +
				"left join bs_mtool_md a on a.org_code = bs_mo_mn_mtool.org_code and a.mmd_code = bs_mo_mn_mtool.main_mmd_code \n" +
				"where bs_mo_mn_mtool.org_code=:org_code and bs_mo_mn_mtool.mo_code = :mo_code\n");
		bsMoMnMtool.setAutoIncColumnCode("seq");
		bsMoMnMtool.setAutoIncBaseNum(1);
		bsMoMnMtool.setDefaultValueProvider(values->{
			values.setString("is_main_mmd", "y");
			values.setNumeric("dosage", BigDecimal.ZERO);
		});
		
		add(bsMoMnMtool);

		SubDataModel bsMoMnPost = new SubDataModel("bs_mo_mn_post");
		bsMoMnPost.setBaseSelectSql("select bs_mo_mn_post.*, \n" +
                "ims_org.org_name, \n" +
                "bs_wp.wp_name, \n" +
				"bs_post.ps_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "bs_gop.gop_name\n" +
                "from bs_mo_mn_post \n" +
                "left join ims_org on bs_mo_mn_post.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo_mn_post.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo_mn_post.updated_by=vi_updated_name.user_code\n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_mn_post.org_code and bs_wp.wp_code = bs_mo_mn_post.wp_code \n" +
                "left join bs_post on bs_post.org_code = bs_mo_mn_post.org_code and bs_post.ps_code = bs_mo_mn_post.ps_code \n" +
                "left join bs_gop on bs_gop.org_code = bs_mo_mn_post.org_code and bs_gop.gop_code = bs_mo_mn_post.gop_code \n" +
		      "where bs_mo_mn_post.org_code = :org_code and bs_mo_mn_post.mo_code = :mo_code");
		bsMoMnPost.setAutoIncColumnCode("seq");
		bsMoMnPost.setAutoIncBaseNum(1);
		bsMoMnPost.setDefaultValueProvider(values->{
			values.setInt("std_pnum", 0);
		});
		
		add(bsMoMnPost);

		SubDataModel bsMoMtrlloc = new SubDataModel("bs_mo_mtrlloc");
		// dev_name is '-' when dev_code is '-'. When no bs_dev row matched, bs_dev.dev_code is
		// null, the comparison is not true, and the name is also '-'.
		bsMoMtrlloc.setBaseSelectSql("select bs_mo_mtrlloc.*,ims_org.org_name,bs_wp.wp_name,bs_pl.pl_name, \n" +
		         "case when bs_dev.dev_code != N'-' then bs_dev.dev_name else N'-' end as dev_name, \n" + 
				 "bs_mtrl.mtrl_name, \n" +
                 "vi_created_name.created_name, \n" +
                 "vi_updated_name.updated_name, \n" +
                 "bs_mtrl_sku_hd.sku_name \n" +
				 "from bs_mo_mtrlloc \n" +
                 "left join ims_org on bs_mo_mtrlloc.org_code = ims_org.org_code\n" +
                 "left join vi_created_name on bs_mo_mtrlloc.created_by=vi_created_name.user_code\n" +
                 "left join vi_updated_name on bs_mo_mtrlloc.updated_by=vi_updated_name.user_code\n" +
				 "left join bs_wp on bs_wp.org_code = bs_mo_mtrlloc.org_code and bs_wp.wp_code = bs_mo_mtrlloc.wp_code \n" +
                 "left join bs_pl on bs_pl.org_code = bs_mo_mtrlloc.org_code and bs_pl.pl_code = bs_mo_mtrlloc.pl_code \n" +
                 "left join bs_dev on bs_dev.org_code = bs_mo_mtrlloc.org_code and bs_dev.dev_code = bs_mo_mtrlloc.dev_code \n" +
                 "left join bs_mtrl on bs_mtrl.org_code = bs_mo_mtrlloc.org_code and bs_mtrl.mtrl_code = bs_mo_mtrlloc.mtrl_code \n" +
                 "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mo_mtrlloc.sku_code \n" +
                 "where bs_mo_mtrlloc.org_code = :org_code and bs_mo_mtrlloc.mo_code = :mo_code");
		bsMoMtrlloc.setAutoIncColumnCode("seq");
		bsMoMtrlloc.setAutoIncBaseNum(1);
		bsMoMtrlloc.setDefaultValueProvider(values->{
			values.setInt("std_pnum", 0);
		});
		
	   add(bsMoMtrlloc);
	   
	   SubDataModel bsMoSchedWp = new SubDataModel("bs_mo_sched_wp");
	   // wp_code and wp_name come through bs_mo_tpwp by mo_tpwp_id, not from bs_mo_sched_wp
	   // itself. A schedule row whose mo_tpwp_id matches nothing shows both as null.
	   bsMoSchedWp.setBaseSelectSql("select bs_mo_sched_wp.*,ims_org.org_name,bs_wp.wp_name,bs_wu.wu_name, \n" +
			                        "vi_created_name.created_name, \n" +
                                    "vi_updated_name.updated_name, \n" +
                                    "bs_mo_tpwp.wp_code \n" +
                                    "from bs_mo_sched_wp \n" +
                                    "left join ims_org on bs_mo_sched_wp.org_code = ims_org.org_code\n" +
			                        "left join vi_created_name on bs_mo_sched_wp.created_by=vi_created_name.user_code\n" +
                                    "left join vi_updated_name on bs_mo_sched_wp.updated_by=vi_updated_name.user_code\n" +
                                    "left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_sched_wp.mo_tpwp_id \n" +
			                        "left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code \n" +
			                        "left join bs_wu on bs_wu.org_code = bs_mo_sched_wp.org_code and bs_wu.wu_code = bs_mo_sched_wp.wu_code \n" +
		                            "where bs_mo_sched_wp.org_code = :org_code and bs_mo_sched_wp.mo_code = :mo_code");
        bsMoSchedWp.setAutoIncColumnCode("seq");
		bsMoSchedWp.setAutoIncBaseNum(1);
		bsMoSchedWp.setDefaultValueProvider(values->{
			values.setNumeric("std_pnum", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setString("is_cancel", "n");
		});
		
		add(bsMoSchedWp);
		
		SubDataModel bsMoProg = new SubDataModel("bs_mo_prog");	
		// ims_user is joined twice: on tb_user for tb_user_name, and as a on tf_user for
		// tf_user_name.
		bsMoProg.setBaseSelectSql("select bs_mo_prog.*,ims_org.org_name,bs_pl.pl_name, \n" +
				                  "ims_user.user_name tb_user_name, \n" +
		                          "vi_created_name.created_name, \n" +
		                          "vi_updated_name.updated_name, \n" +
		                          "a.user_name tf_user_name \n" +
		                          "from bs_mo_prog \n" +
		                          "left join ims_org on bs_mo_prog.org_code = ims_org.org_code\n" +
                                  "left join vi_created_name on bs_mo_prog.created_by=vi_created_name.user_code\n" +
		                          "left join vi_updated_name on bs_mo_prog.updated_by=vi_updated_name.user_code\n" +
                                  "left join bs_pl on bs_pl.org_code = bs_mo_prog.org_code and bs_pl.pl_code = bs_mo_prog.pl_code \n" +
                                  "left join ims_user on ims_user.user_code = bs_mo_prog.tb_user \n" +
                                  "left join ims_user a on a.user_code = bs_mo_prog.tf_user \n" +
		                          "where bs_mo_prog.org_code = :org_code and bs_mo_prog.mo_code = :mo_code");
		bsMoProg.setAutoIncColumnCode("seq");
		bsMoProg.setAutoIncBaseNum(1);
		// The old_* quantities start at zero, like the current quantities they sit beside.
		bsMoProg.setDefaultValueProvider(values->{
			values.setNumeric("t_qty", BigDecimal.ZERO);
			values.setNumeric("top_t_qty", BigDecimal.ZERO);
			values.setNumeric("bot_t_qty", BigDecimal.ZERO);
			values.setNumeric("one_t_qty", BigDecimal.ZERO);
			values.setNumeric("two_t_qty", BigDecimal.ZERO);
			values.setNumeric("scrap_qty", BigDecimal.ZERO);
			values.setNumeric("ld_dpart", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setNumeric("old_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_top_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_bot_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_one_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_two_t_qty", BigDecimal.ZERO);
		});
		
		add(bsMoProg);
		
		SubDataModel bsMoProgWp = new SubDataModel("bs_mo_prog_wp");	
		// wu_name tests bs_mo_prog_wp.wu_code, not the joined row. A wu_code of '-' or null gives
		// '-'. A code with no matching bs_wu row gives null.
		bsMoProgWp.setBaseSelectSql("select bs_mo_prog_wp.*, \n" +
				                    "ims_org.org_name,bs_wp.wp_name, \n" +
		                            "case when bs_mo_prog_wp.wu_code != N'-' then bs_wu.wu_name else N'-' end as wu_name,bs_mo_tpwp.wp_code, \n" +
                                    "vi_created_name.created_name, \n" +
		                            "vi_updated_name.updated_name, \n" +
		                            "ims_user.user_name tb_user_name,a.user_name tf_user_name \n" +
		                            "from bs_mo_prog_wp \n" +
		                            "left join ims_org on bs_mo_prog_wp.org_code = ims_org.org_code\n" +
                                    "left join vi_created_name on bs_mo_prog_wp.created_by=vi_created_name.user_code\n" +
                                    "left join vi_updated_name on bs_mo_prog_wp.updated_by=vi_updated_name.user_code\n" +
				                    "left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_prog_wp.mo_tpwp_id \n" +
		                            "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
		                            "left join bs_wu on bs_wu.org_code = bs_mo_prog_wp.org_code and bs_wu.wu_code = bs_mo_prog_wp.wu_code \n" +
		                            "left join ims_user on ims_user.user_code = bs_mo_prog_wp.tb_user \n" +
		                            "left join ims_user a on a.user_code = bs_mo_prog_wp.tf_user \n" +
		                            "where bs_mo_prog_wp.org_code = :org_code and bs_mo_prog_wp.mo_code = :mo_code");
		bsMoProgWp.setAutoIncColumnCode("seq");
		bsMoProgWp.setAutoIncBaseNum(1);
		bsMoProgWp.setDefaultValueProvider(values->{
			values.setInt("wp_ld_stat",0);
			
			values.setInt("wp_mtld_stat",0);
			values.setInt("wp_pstld_stat",0);
			values.setInt("wp_stat",1);
			values.setString("is_cancel","n");
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setNumeric("wp_tqty", BigDecimal.ZERO);
			values.setNumeric("wp_psqty", BigDecimal.ZERO);
			values.setNumeric("wp_fpsqty", BigDecimal.ZERO);
			values.setNumeric("wp_ngqty", BigDecimal.ZERO);
			values.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
			values.setNumeric("wp_scqty", BigDecimal.ZERO);
			values.setNumeric("wp_rwqty", BigDecimal.ZERO);
			values.setNumeric("wp_mjqty", BigDecimal.ZERO);
			values.setNumeric("wp_flqty", BigDecimal.ZERO);
			values.setNumeric("wp_clqty", BigDecimal.ZERO);
		});
		
		add(bsMoProgWp);
		
		SubDataModel bsMoTpwp = new SubDataModel("bs_mo_tpwp");
		bsMoTpwp.setBaseSelectSql("select bs_mo_tpwp.*, \n" +
                "ims_org.org_name,bs_wp.wp_name, \n" +
				"bs_tp.tp_name bs_rework_tp_name,\n" +
                "bs_lbtype.lbtype_name new_lbtype_name, \n" +
                "bs_lbrule.lbrule_name, \n" +
                "bs_olbrule.olbrule_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "bs_label_temp.label_temp_name \n" +
                "from bs_mo_tpwp \n" +
                "left join ims_org on bs_mo_tpwp.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo_tpwp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo_tpwp.updated_by=vi_updated_name.user_code\n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
				"left join bs_tp on bs_tp.org_code = bs_mo_tpwp.org_code and bs_tp.tp_code = bs_mo_tpwp.rework_tp_code \n" +
                "left join bs_lbtype on bs_lbtype.org_code = bs_mo_tpwp.org_code and bs_lbtype.lbtype_code = bs_mo_tpwp.new_lbtype_code \n" +
                "left join bs_lbrule on bs_lbrule.org_code = bs_mo_tpwp.org_code and bs_lbrule.lbrule_code = bs_mo_tpwp.lbrule_code \n" +
                "left join bs_olbrule on bs_olbrule.org_code = bs_mo_tpwp.org_code and bs_olbrule.olbrule_code = bs_mo_tpwp.olbrule_code \n" +
                "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo_tpwp.label_temp_code \n" +
                "where bs_mo_tpwp.org_code = :org_code and bs_mo_tpwp.mo_code = :mo_code");
		
		// tp_seq is numbered from base 1. The attribute sub-model below sorts by this column
		// through its join on mo_tpwp_id.
		bsMoTpwp.setAutoIncColumnCode("tp_seq");
		bsMoTpwp.setAutoIncBaseNum(1);
		
		bsMoTpwp.setDefaultValueProvider(values->{
			values.setString("is_clct_wp", "y"); 			// 是否收集WP工时
			values.setString("is_ngdeal_wp", "y"); 			// 是否需要处理WP
			values.setString("is_bat_exec","n");			// 是否需要批量过站
			values.setString("is_rex_bat","n"); 			// 是否需要执行REX数据批量生成
			values.setString("is_tf_lb","n"); 			// 是否需要发标签
			values.setString("is_bat_qc","n");
			values.setInt   ("cl_lev_type",0); 			// 清线等级类型 0-一般 1-重点 2-高级
			values.setInt   ("lbwp_dpart_type",0); 		// 生管标签维修工位拼板类型 0-单个板 1-拼板 2-其他
			values.setString("is_retest","n");
			values.setInt   ("is_rnd_wp_type",0);		// 是否需要工位抽检
			values.setInt   ("rnd_wp_type",100);			// 工位抽检比例
			values.setInt   ("rnd_wp_nu",0);				// 即时抽检数
			values.setInt   ("rnd_wp_de",0);				// 隔次抽检数
			values.setInt   ("rnd_ctl_type",0);			// 抽检控制类型
			values.setString("is_auto_rp","n");			// 不良自动维修
			values.setInt   ("bat_qc_rnd_type",1);		// 批首抽样方式1=全部；2=随机抽样
			values.setInt   ("par_wp_grp_type",0);
			values.setInt   ("lbcre_type",10);	// 标签生成方式
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			values.setString("is_pspl_fst","n");
		});
		
		add(bsMoTpwp);

		SubDataModel bsMoTpWpAttr = new SubDataModel("bs_mo_tpwp_attr");
		bsMoTpWpAttr.setBaseSelectSql("select bs_mo_tpwp_attr.*, \n" +
				                      "bs_wp.wp_name, \n" +
				                      "bs_mo_tpwp.tp_seq, \n" +
				                      "vi_created_name.created_name, \n" +
				                      "vi_updated_name.updated_name, \n" +
				                      "bs_wp_mas.wp_kind \n" +
				                      "from bs_mo_tpwp_attr \n" +
				                      "left join ims_org on bs_mo_tpwp_attr.org_code = ims_org.org_code \n" +
				                      "left join vi_created_name on bs_mo_tpwp_attr.created_by=vi_created_name.user_code\n" +
                                      "left join vi_updated_name on bs_mo_tpwp_attr.updated_by=vi_updated_name.user_code\n" +
				                      "left join bs_wp on bs_wp.org_code = bs_mo_tpwp_attr.org_code and bs_wp.wp_code = bs_mo_tpwp_attr.wp_code \n" +
				                      "left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n" +
				                      "left join bs_mo_tpwp on bs_mo_tpwp_attr.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id and bs_mo_tpwp_attr.org_code = bs_mo_tpwp.org_code \n" +
				                      "where bs_mo_tpwp_attr.org_code = :org_code and bs_mo_tpwp_attr.mo_code = :mo_code");
		
		bsMoTpWpAttr.setDefaultValueProvider(values->{
			values.setString("tp_attr_required", "n");
		});
		// tp_seq is taken from the joined bs_mo_tpwp row, not from bs_mo_tpwp_attr. Attributes
		// therefore list in route-step order, then by attribute code within a step.
		bsMoTpWpAttr.setOrderBy("tp_seq asc, tp_attr_code asc");
		add(bsMoTpWpAttr);
	}

}
