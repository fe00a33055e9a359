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
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.core.dao.SelectParams;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.Arrays;
import java.util.Collection;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;

/**
 * 工单
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {
    /**
     * This service is used for the discrete cycle time lookup and for SKU checks.
     */
    @Autowired
    private BsService bsService;
    /**
     * 阶段参数服务
     */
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


	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event){
		//如果是自己的数据。
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// A code from the BS_MO_CODE rule is generated only when no wplan_code is given. In
			// either case the custom interface below may still replace mo_code.
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}

			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code",event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code",event.getCurrentRow().getString("mo_code"));
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				// The key is set to null rather than left out, so the interface always gets all
				// four inputs.
				inParams.setNull("awplan_code");
			}
			DataRow outParams = DataRowImpl.create();
			//代码编码的编码接口。
			checkHelper.checkCustomInterfaceCall(()->bsServiceIntercept.bsGetMoCodeApi(inParams,outParams));

			// A non-empty new_mo_code from the custom interface overrides any mo_code set above.
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				event.getCurrentRow().setString("mo_code",outParams.getString("new_mo_code"));
			}
		}

		if (event.getModel() == this &&"insert".equals(event.getUpdateType())) {
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type",1L);
				wplanParams.setString("org_code",event.getCurrentRow().getString("org_code"));
				wplanParams.setString("wplan_code",event.getCurrentRow().getString("wplan_code"));
				DataRow dsWplanDt = checkHelper.checkData(wplanParams);
				// An order is complex only when its work plan has is_vm_wplan = y. An order with
				// no work plan is never complex.
				if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
					event.getCurrentRow().setString("is_complex_mo","y");
				} else {
					event.getCurrentRow().setString("is_complex_mo","n");
				}
			} else {
				event.getCurrentRow().setString("is_complex_mo","n");
			}
			
			String bsPlSmtSql = "select smt_mtrlloc_src \n";
			bsPlSmtSql += "from bs_pl_smt \n";
			bsPlSmtSql += "where org_code = :org_code \n";
			bsPlSmtSql += "and pl_code = :pl_code ";
			
			DataRow bsPlSmtParam = DataRowImpl.create();
			bsPlSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
			bsPlSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
			DataRow bsPlSmtRow = masterDaoHelper.selectOne(bsPlSmtSql, bsPlSmtParam);
			
			String isProchk = "n";
			// With no bs_pl_smt row for this line, isProchk stays n.
			if (bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src")) {//来源排产
				isProchk = "y";
        	}

			// include_pos 0 forces is_prochk to y. The line setting alone decides isProchk, and
			// with it whether prochk_by and prochk_date are filled below.
			if (0 == event.getCurrentRow().getInt("include_pos")) {
				event.getCurrentRow().setString("is_prochk", "y");
			} else {
				event.getCurrentRow().setString("is_prochk", isProchk);
        	}
			if ("y".equals(isProchk)) {
				event.getCurrentRow().setString("prochk_by", requestHelper.getUser().getUserCode());
				event.getCurrentRow().setDate("prochk_date", masterDaoHelper.getServerDateTime());
			}
		}

		// Runs for every event, whatever the model or update type.
		checkBomVer(event);

		if (event.getModel() == getModel("bs_mn_store")) {
			DataRow dataRow = event.getParentRow();
			String moCode = null;

			// On insert the child gets the parent's mo_code as mn_code. On update and delete it
			// goes to old_mn_code instead.
			if ("insert".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
			if ("update".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
			if ("delete".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			DataRow dataRow = event.getParentRow();
			String moCode = null;
			String orgCode = null;

			if ("insert".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
				event.getCurrentRow().setString("mn_code", moCode);
				event.getCurrentRow().setString("org_code", orgCode);
			}
			if ("update".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
				event.getCurrentRow().setString("old_mn_code", moCode);

				// Changing fl_day on a material row first checks, through the service, whether the
				// parent order allows the change.
				if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
					DataRow checkParam = DataRowImpl.create();
					checkParam.setString("org_code", orgCode);
					checkParam.setString("mo_code", moCode);
					bsService.checkMoForChangeFlDay(checkParam);
				}
			}
			if ("delete".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_opts")) {
			boolean jude = "insert".equals(event.getUpdateType())
					|| "update".equals(event.getUpdateType())
					|| "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();

			// Unlike the store and material rows, option rows get mn_code on insert, update and
			// delete alike.
			if (jude) {
				String moCode = null;

				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
				event.getCurrentRow();
			}
		}

		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// When cal_res_type is 1 and the start is not in the future, the start moves to server
			// time plus 3 minutes. The end is then recomputed from that start, p_qty and std_cy.
			// For example, at 10:00 the start becomes 10:03.
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				// 开始时间不晚于当前时间时，直接给默认开始时间
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"),
						masterDaoHelper.getServerDateTime())) {

					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
		            getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
		            // pl_code is passed only when present, so an order without a line is still
		            // computed.
		            if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					}
					// 当前时间加停留时间计算最早的开始时间
		            getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
		            getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
		            getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
		            
		            DataRow result = getPeDateForMo(getPeDateParam);
					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// For other cal_res_type values, a given start is always replaced by server time
				// plus 3 minutes, then checked against server time.
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L,
                    		masterDaoHelper.getServerDateTime());
				}
			}
			
            // Checked against init_pbdate after any change above, so this must stay after the
            // start adjustments.
            if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L,
                		event.getCurrentRow().getDate("init_pbdate"));
			}

			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");

			//阶段类型不为2时，工单首面置为0
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code","bs_phase");
			phasParams.setLong("check_type",1L);
			phasParams.setString("org_code",orgCode);
			phasParams.setString("phase_code",phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			int phaseType = phaseRow.getInt("phase_type");

			// first_bom_side is kept only for phase type 2. Every other phase type resets it to 0.
			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side",0);
			}

			//成套首件数量/成套首件匹配比率/成套首件轮询次数三选一必填
			if (1 == event.getCurrentRow().getInt("pspl_fst_type")
			|| 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
				// For pspl_fst_type 1 or 2, at least one of pspl_fst_pqty, pspl_fst_rate and
				// pspl_fst_times must be above 0. If none is, the insert fails with bs.msg.3036,
				// naming the type.
				boolean leZeroForPsplFstPqty = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"), BigDecimal.ZERO);
				boolean leZeroForPsplFstRate = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"), BigDecimal.ZERO);
				boolean leZeroForPsplFstTimes = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"), BigDecimal.ZERO);
				if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
					String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type",
							event.getCurrentRow().getInt("pspl_fst_type"));
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
							new Object[] { psplFstTypeName }));
				}
			}
		}

		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            // The type is being changed. Each of the three values is taken from the new value, or
            // the stored one if unchanged.
            if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
            	if (1 == event.getCurrentRow().getInt("pspl_fst_type")
            			|| 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
                	boolean leZeroForPsplFstPqty = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
            		boolean leZeroForPsplFstRate = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
            		boolean leZeroForPsplFstTimes = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
            		if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
            			String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type",
            					event.getCurrentRow().getInt("pspl_fst_type"));
            			throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
            					new Object[] { psplFstTypeName }));
					}
				}
			} else {
            	// The type is unchanged but one of the three values is edited. The stored order's
            	// type is read to decide whether the rule applies. For example, with stored type 1
            	// and rate and times at 0, setting pspl_fst_pqty to 0 is rejected.
            	boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty")
						|| event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate")
						|| event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
            	if (needJudge) {
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code", "bs_mo");
					moParam.setLong("check_type", 1L);
					moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					DataRow moRow = checkHelper.checkData(moParam);
					int psplFstType = moRow.getInt("pspl_fst_type");
					if (1 == psplFstType
							|| 2 == psplFstType) {
						boolean leZeroForPsplFstPqty = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_pqty"), BigDecimal.ZERO);
						boolean leZeroForPsplFstRate = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_rate"), BigDecimal.ZERO);
						boolean leZeroForPsplFstTimes = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_times"), BigDecimal.ZERO);
						if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
							String psplFstTypeName = columnMapHelper
									.getColumnValueName("pspl_fst_type", psplFstType);
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
									new Object[] { psplFstTypeName }));
						}
					}
				}
			}
        }
	}

    /**
     * Runs after each row is saved. Steps within the insert branch depend on rows written earlier
     * in the same branch, so their order matters.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Events raised for other models are passed through untouched.
        if(event.getModel() == this) {
            if("insert".equals(event.getUpdateType())) {
                String moCode = event.getCurrentRow().getString("mo_code");
                String orgCode = event.getCurrentRow().getString("org_code");
                int moType = event.getCurrentRow().getInt("mo_type");
                String prodCode = event.getCurrentRow().getString("prod_code");
                DataTable dsMnMtrlForMtrlloc = new DataTable();
                DataTable dsOptsForMtrlloc = new DataTable();
                // Material supplied on the row is checked here and serves as the starting set for
                // the loading-position step. This method does not insert it.
                if(event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
                    dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);
                    // judeMoTyeToBsMnMtrl is called only for mo_type 1 or 2. The call is repeated
                    // for each material source below.
                    if(1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                    judgeMnMtrlTablePointEq(dsMnMtrlForMtrlloc);
                    judgeMnMtrlPoint(dsMnMtrlForMtrlloc,
                            event.getCurrentRow().getString("prod_code"),
                            event.getCurrentRow().getString("org_code"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    dsOptsForMtrlloc = (DataTable) event.getCurrentRow().getObject("bs_mn_opts");
                }
                int bomSide = event.getCurrentRow().getInt("bom_side");
                //加载库房
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    // An insert whose current row has no bs_mn_store rows is refused. The material
                    // checks at 61 and 62 have already run by then.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //读取代工计划主档
                    DataRow wplanParams = DataRowImpl.create();
                    wplanParams.setString("org_code", orgCode);
                    wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    DataRow dsWplanDt = this.getWplanInfo(wplanParams);

                    //计划状态为0时，由代工计划生成工单用料
                    if(0 == dsWplanDt.getInt("wplan_stat")){
                        DataRow param = new DataRowImpl();
                        param.setString("org_code", orgCode);
                        param.setString("mn_code", moCode);
                        param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                        param.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                        param.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                        param.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                        param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                        param.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                        DataRow dataRow = this.bsCrtWplanMnForSmt(param);
                        if(0 == bomSide) {
                            DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
                            DataTable tmpOpts = dataRow.getObject("tmp_opts", DataTable.class);
                            // An empty material list is an error only for mo_type 0. Other types
                            // may carry no material.
                            if(tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                            }
                            // The requirement date is set on generated material before the
                            // material-type and point checks run.
                            this.setFlDayForTmpMn(event.getCurrentRow(), tmpMn);
                            if(1 == moType || 2 == moType) {
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", tmpMn);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            judgeMnMtrlTablePointEq(tmpMn);
                            judgeMnMtrlPoint(tmpMn,
                                    event.getCurrentRow().getString("prod_code"),
                                    event.getCurrentRow().getString("org_code"));
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", tmpMn);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            // The cross check of material against options runs before the inserts
                            // below.
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);

                            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            // Generated rows are added to the tables that go to bsCrtMtrllocForSmt
                            // at 462. Those tables therefore hold every material row created in
                            // this event.
                            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }else{
                            DataTable tmpSideMn = dataRow.getObject("tmp_side_mn", DataTable.class);
                            DataTable tmpSideOpts = dataRow.getObject("tmp_side_opts", DataTable.class);
                            DataTable tmpMn = new DataTable();
                            DataTable tmpOpts = new DataTable();
                            Map<Long, Long> needChangeMnSeq = new HashMap<>(16);

                            // Only rows of the requested board side are kept, and their seq values
                            // are renumbered from 1. The new numbers follow the key order of the
                            // HashMap built by groupingBy, not the old seq order.
                            List<DataRowImpl> tmpSideMnList = tmpSideMn.stream().filter(row -> bomSide == row.getInt("bom_side")).collect(Collectors.toList());
                            Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream().collect(Collectors.groupingBy(row -> row.getLong("seq")));
                            Set<Long> seqKeys = seqRowEqBomSideMap.keySet();
                            long mnSeq = 1L;
                            for(Long seqKey : seqKeys) {
                                needChangeMnSeq.put(seqKey, mnSeq++);
                            }
                            // Options are kept only for seq values that survived the side filter.
                            // They are renumbered through the same map, so each option still
                            // points to its material row.
                            List<DataRowImpl> tmpSideOptsList = tmpSideOpts.stream().filter(row -> seqKeys.contains(row.getLong("seq"))).collect(Collectors.toList());
                            tmpSideMnList.forEach(row -> {
                                row.setInt("mn_src_type", 2);
                                row.setString("not_merge", "n");
                                row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                                row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                                row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                            });
                            tmpSideOptsList.forEach(row -> {
                                row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                                row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                                row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                            });
                            tmpMn.addRows(tmpSideMnList);
                            tmpOpts.addRows(tmpSideOptsList);
                            if(1 == moType || 2 == moType) {
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", tmpMn);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            this.setFlDayForTmpMn(event.getCurrentRow(), tmpMn);
                            this.judgeMnMtrlTablePointEq(tmpMn);
                            this.judgeMnMtrlPoint(tmpMn,
                                    event.getCurrentRow().getString("prod_code"),
                                    event.getCurrentRow().getString("org_code"));
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", tmpMn);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);

                            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }
                    }

                    // When the plan is at status 2 and a single side is requested, that side's
                    // material and options are copied from bs_wplan_mn_mtrl and
                    // bs_wplan_mn_mtrl_opts instead of being generated. Status 0 and status 2
                    // cannot both hold, so at most one of the two plan branches runs.
                    if((2 == dsWplanDt.getInt("wplan_stat")) && (0 != bomSide)) {
                        String tmpSideMnSql = "select bs_wplan_mn_mtrl.* \n" +
                                "from bs_wplan_mn_mtrl \n" +
                                "where org_code=:org_code \n" +
                                "and wplan_code=:wplan_code \n" +
                                "and bom_side=:bom_side";
                        String tmpSideMnOptsSql = " select bs_wplan_mn_mtrl_opts.* \n" +
                                "from bs_wplan_mn_mtrl_opts \n" +
                                "where org_code=:org_code \n" +
                                "and wplan_code=:wplan_code \n" +
                                "and exists(select bs_wplan_mn_mtrl.* \n" +
                                "from bs_wplan_mn_mtrl \n" +
                                "where bs_wplan_mn_mtrl_opts.org_code=bs_wplan_mn_mtrl.org_code \n" +
                                "and bs_wplan_mn_mtrl_opts.wplan_code=bs_wplan_mn_mtrl.wplan_code \n" +
                                "and bs_wplan_mn_mtrl_opts.seq=bs_wplan_mn_mtrl.seq \n" +
                                "and bs_wplan_mn_mtrl.bom_side=:bom_side)";
                        DataRow sideParam = DataRowImpl.create();
                        sideParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        sideParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        sideParam.setInt("bom_side", bomSide);
                        DataTable tmpSideMn = masterDaoHelper.select(tmpSideMnSql, sideParam);
                        DataTable tmpSideMnOpts = masterDaoHelper.select(tmpSideMnOptsSql, sideParam);
                        Map<Long, Long> needChangeMnSeq = new HashMap<>(16);
                        // Here the side filter is done in SQL. The options query uses the same
                        // bom_side in its exists clause, so every option seq has an entry in
                        // needChangeMnSeq.
                        Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMn.stream().collect(Collectors.groupingBy(row -> row.getLong("seq")));
                        Set<Long> seqKeys = seqRowEqBomSideMap.keySet();
                        long mnSeq = 1L;
                        for(Long seqKey : seqKeys) {
                            needChangeMnSeq.put(seqKey, mnSeq++);
                        }
                        // The rows come straight from the plan tables, so org_code and mn_code are
                        // overwritten with this MO before the insert.
                        tmpSideMn.stream().forEach(row -> {
                            row.setString("org_code", orgCode);
                            row.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                            row.setInt("mn_src_type", 2);
                            row.setString("not_merge", "n");
                            row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                            row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                        });
                        tmpSideMnOpts.stream().forEach(row -> {
                            row.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                            row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                            row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                        });
                        if(1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", tmpSideMn);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        this.setFlDayForTmpMn(event.getCurrentRow(), tmpSideMn);
                        this.judgeMnMtrlTablePointEq(tmpSideMn);
                        this.judgeMnMtrlPoint(tmpSideMn,
                                event.getCurrentRow().getString("prod_code"),
                                event.getCurrentRow().getString("org_code"));
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", tmpSideMn);
                        judgeParam.setObject("bs_mn_opts", tmpSideMnOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        masterDaoHelper.insertTable("bs_mn_mtrl", tmpSideMn);
                        masterDaoHelper.insertTable("bs_mn_opts", tmpSideMnOpts);
                        dsMnMtrlForMtrlloc.addRows(tmpSideMn.getRows());
                        dsOptsForMtrlloc.addRows(tmpSideMnOpts.getRows());
                    }
                }
                // Material is generated from the product only when there is neither a plan nor
                // material supplied on the row.
                if(event.getCurrentRow().notExistsOrIsEmpty("wplan_code")
                        && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                    DataRow createDataRow = this.createData(event.getCurrentRow());
                    DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
                    DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
                    for(int i = 0; i < bsMnMtrl.size(); i++) {
                        bsMnMtrl.get(i).setString("mn_code", moCode);
                        bsMnMtrl.get(i).setString("org_code", orgCode);
                        bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                        bsMnMtrl.get(i).setString("not_merge", "n");
                    }
                    // As at 98, an empty result fails only for mo_type 0.
                    if(bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                    }
                    // The second condition always holds here because of 241. So the else branch
                    // runs exactly when createData returned no material.
                    if (bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", bsMnMtrl);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        judgeMnMtrlTablePointEq(bsMnMtrl);
                        judgeMnMtrlPoint(bsMnMtrl,
                                event.getCurrentRow().getString("prod_code"),
                                event.getCurrentRow().getString("org_code"));
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
                        judgeParam.setObject("bs_mn_opts", bsMnOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);

                        masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                        dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                    } else {
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                    }
                    // Options are inserted only when createData returned some and the row carried
                    // none.
                    if (bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")) {
                        masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                        dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
                    }
                }

                //读取线体物料上料来源
                String bsPlSmtSql = "select smt_mtrlloc_src \n" +
                        "from bs_pl_smt \n" +
                        "where org_code = :org_code \n" +
                        "and pl_code = :pl_code ";
                DataRow bsPlSmtParam = DataRowImpl.create();
                bsPlSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                bsPlSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                DataRow bsPlSmtRow = masterDaoHelper.selectOne(bsPlSmtSql, bsPlSmtParam);
                //线体上料来源为1时，is_prochk设为y
                String isProchk = "n";
                // If the line has no bs_pl_smt row, it counts as a source other than 1, so
                // is_prochk stays n.
                if(bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src")) {
                    isProchk = "y";
                }
                event.getCurrentRow().setString("is_prochk", isProchk);
                // prochk_by and prochk_date are set only for y. For n they keep whatever the row
                // already had.
                if("y".equals(isProchk)) {
                    event.getCurrentRow().setString("prochk_by", requestHelper.getUser().getUserCode());
                    event.getCurrentRow().setDate("prochk_date", masterDaoHelper.getServerDateTime());
                }
                //新增到bs_mo_sched
                DataRow schedParam = DataRowImpl.create();
                schedParam.setString("org_code", orgCode);
                schedParam.setString("mo_code", moCode);
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));
                schedParam.setNumeric("person_num", BigDecimal.ZERO);
                schedParam.setString("is_slock", "n");
                // cal_res_type 1 takes std_cy from the row. Any other value reads it through
                // getMoCyForDiscrete by product, phase and route.
                if(1 == event.getCurrentRow().getInt("cal_res_type")) {
                    schedParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    schedParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                masterDaoHelper.insertTable("bs_mo_sched", schedParam);
                // joined_board is checked against the bounds 0 and 500. The second check at 335
                // runs only when phase parameter mesp0093 is 0 or the line's loading source is 1.
                checkHelper.checkNumberDataRow(event.getCurrentRow(), "joined_board",
                        34817L, BigDecimal.ZERO,
                        new BigDecimal(500));
                int mesp0093Value = bsPhasePrmService.getInt(orgCode, event.getCurrentRow().getString("phase_code"), "mesp0093", false);
                if(0 == mesp0093Value
                        || (bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src"))) {
                    checkHelper.checkNumberDataRow(event.getCurrentRow(), "joined_board",
                            98305L, BigDecimal.ZERO,
                            new BigDecimal(500));
                }
                DataRow moSmtParam = DataRowImpl.create();
                moSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                moSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                moSmtParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                moSmtParam.setNumeric("joined_board", event.getCurrentRow().getNumeric("joined_board"));
                moSmtParam.setInt("joined_type", event.getCurrentRow().getInt("joined_type"));
                moSmtParam.setInt("joined_mult", event.getCurrentRow().getInt("joined_mult"));
                moSmtParam.setInt("t_qty_type", event.getCurrentRow().getInt("t_qty_type"));
                moSmtParam.setInt("twoway_whole_type", event.getCurrentRow().getInt("twoway_whole_type"));
                moSmtParam.setInt("lbstat_type", event.getCurrentRow().getInt("lbstat_type"));
                moSmtParam.setString("remark", event.getCurrentRow().getString("remark"));
                // bs_mo_smt is written before the bom_side query at 660, so that query also sees
                // this MO's side.
                masterDaoHelper.insertTable("bs_mo_smt", moSmtParam);
                //查询工单用料
                String mnMtrlSql = "select bs_mn_mtrl.* \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code ";
                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                mnMtrlParam.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                // Material is read back from the table, so the check covers every material row
                // stored for this MO, not only the rows handled above.
                DataTable bsMnMtrlTable = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                DataRow checkParam = DataRowImpl.create();
                checkParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                checkParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                checkParam.setObject("bs_mn_mtrl", bsMnMtrlTable);
                this.checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(checkParam);
                if("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", orgCode);
                    params.setString("mo_code", moCode);
                    params.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    params.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                    params.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    params.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                    this.isComplexMo(params);
                }

                DataRow moProdParam = DataRowImpl.create();
                moProdParam.setString("org_code", orgCode);
                moProdParam.setString("mo_code", moCode);
                moProdParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                // A missing std_cy becomes 0 for bs_mo_prog, while bs_mo_sched at 318 takes the
                // row value as it is.
                if(event.getCurrentRow().notExistsOrIsEmpty("std_cy")) {
                    moProdParam.setNumeric("std_cy", BigDecimal.ZERO);
                }else {
                    moProdParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                }
                DataRow seqParam = DataRowImpl.create();
                seqParam.setString("org_code", orgCode);
                seqParam.setString("mo_code", moCode);
                // The seq chosen here is also passed as aseq to bsCrtMoPrewk at 410.
                moProdParam.setLong("seq", this.getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
                moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
                moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);
                masterDaoHelper.insertTable("bs_mo_prog", moProdParam);
                //工单工序资源配置表
                DataRow bsCrtMoPrewkParam = DataRowImpl.create();
                bsCrtMoPrewkParam.setString("aorg_code", moProdParam.getString("org_code"));
                bsCrtMoPrewkParam.setString("amo_code", moProdParam.getString("mo_code"));
                bsCrtMoPrewkParam.setLong("aseq", moProdParam.getLong("seq"));
                bsCrtMoPrewkParam.setInt("abom_side", event.getCurrentRow().getInt("bom_side"));
                bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
                DataTable dsMtool = new DataTable();
                // Tools are generated only when the row carries no bs_wpmtool_dt. When it does
                // carry it, dsMtool stays empty and every process gets wp_mtld_stat 10 at 538.
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_wpmtool_dt")){
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code", orgCode);
                    mtoolParam.setString("mo_code", moCode);
                    mtoolParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    mtoolParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    mtoolParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    mtoolParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if(dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for(int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code", orgCode);
                            dsMtoolRow.setString("mo_code", moCode);
                            dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                }
                DataTable dsPst = new DataTable();
                // Posts work the same way: when bs_mo_mn_post is on the row, dsPst stays empty and
                // every process gets wp_pstld_stat 10 at 550.
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_mo_mn_post")){
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code", orgCode);
                    postParam.setString("mo_code", moCode);
                    postParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    postParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    postParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    postParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    postParam.setString("tn_flg", "y");
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if(dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for(int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code", orgCode);
                            dsPstRow.setString("mo_code", moCode);
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                }
                // Loading positions are created only when the line's loading source is 1. They are
                // built from the material and options collected in memory during this event.
                if("y".equals(isProchk)){
                    DataRow crtMtrllocForSmtParam = DataRowImpl.create();
                    crtMtrllocForSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    crtMtrllocForSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    crtMtrllocForSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    crtMtrllocForSmtParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                    crtMtrllocForSmtParam.setObject("bs_mn_opts", dsOptsForMtrlloc);
                    DataTable dsMtrlloc = bsService.bsCrtMtrllocForSmt(crtMtrllocForSmtParam).getObject("ds_mtrlloc", DataTable.class);
                    DataRow addMtrllocForSmtParam= DataRowImpl.create();
                    addMtrllocForSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    addMtrllocForSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    addMtrllocForSmtParam.setObject("ds_mtrlloc", dsMtrlloc);
                    bsService.bsAddMtrllocForSmt(addMtrllocForSmtParam);
                }
                //工单产品工艺流程生成与资源配置表、工单工序
                Params paramsReFreshMoTpForMes = new Params();
                paramsReFreshMoTpForMes.setString("org_code", orgCode);
                paramsReFreshMoTpForMes.setString("mo_code", moCode);
                paramsReFreshMoTpForMes.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                paramsReFreshMoTpForMes.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                paramsReFreshMoTpForMes.setString("cust_code", event.getCurrentRow().getString("cust_code"));
                if(event.getCurrentRow().existsAndNotEmpty("bom_ver")){
                    paramsReFreshMoTpForMes.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("tp_code")) {
                    paramsReFreshMoTpForMes.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                    paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                }
                DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
                bsService.insertMoWithPsplFstType(event.getCurrentRow());
                DataTable dsWpWu = new DataTable();
                DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                // Each process row is expanded into one row per work unit with the same wp_code.
                // Example: process A with units U1 and U2 gives two rows. Process B with no units
                // gives one row with wu_code "-" and cn 0.
                Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(row -> row.getString("wp_code")));
                Set<String> dsWuKey = dsWuMap.keySet();
                for(int i = 0; i < dsTpWp.size(); i++) {
                    DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
                    if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                        List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                        for(int j = 0; j < dsWuList.size(); j++) {
                            DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                            String wuCode = dsWuList.get(j).getString("wu_code");
                            int cn = dsWuList.get(j).getInt("cn");
                            // An empty wu_code is stored as "-", the same placeholder used for
                            // processes without units.
                            dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    } else {
                        DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                        String wuCode = "-";
                        int cn = 0;
                        dsWpWuRow.setString("wu_code", wuCode);
                        dsWpWuRow.setInt("cn", cn);
                        dsWpWu.add(dsWpWuRow);
                    }
                }
                DataTable bsMoSchedWpTmpl = new DataTable();
                DataRow getMaxSeqParam = DataRowImpl.create();
                getMaxSeqParam.setString("org_code", orgCode);
                getMaxSeqParam.setString("mo_code", moCode);
                long seqBsMoSchedWp = this.getMaxSql("bs_mo_sched_wp", new String[] {"org_code", "mo_code"}, getMaxSeqParam);
                DataRow getMoProgMaxSeqParam = DataRowImpl.create();
                getMoProgMaxSeqParam.setString("org_code", orgCode);
                getMoProgMaxSeqParam.setString("mo_code", moCode);
                long seqBsMoProgWp = this.getMaxSql("bs_mo_prog_wp", new String[] {"org_code", "mo_code"}, getMoProgMaxSeqParam);
                for(int i = 0; i < dsWpWu.size(); i++) {
                    DataRow dsWpWuRow = dsWpWu.get(i);
                    DataRow bsMoProdWpParam = DataRowImpl.create();
                    bsMoProdWpParam.setString("org_code", orgCode);
                    bsMoProdWpParam.setString("mo_code", moCode);
                    bsMoProdWpParam.setLong("seq", ++seqBsMoProgWp);
                    bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                    bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                    // include_pos 1 gives wp_ld_stat 0. Any other value gives 10.
                    if(1 == event.getCurrentRow().getInt("include_pos")){
                        bsMoProdWpParam.setInt("wp_ld_stat", 0);
                    } else {
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    }
                    if(dsMtool.isEmpty()){
                        bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                    } else {
                        DataTable dsSubMtool = new DataTable();
                        // wp_mtld_stat is 0 only when some tool row has this process's wp_code.
                        List<DataRowImpl> subMtoolList = dsMtool.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                        dsSubMtool.addRows(subMtoolList);
                        if(dsSubMtool.isNotEmpty()){
                            bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        }
                    }
                    if(dsPst.isEmpty()){
                        bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                    } else {
                        DataTable dsSubPst = new DataTable();
                        List<DataRowImpl> subPstList = dsPst.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                        dsSubPst.addRows(subPstList);
                        if(dsSubPst.isNotEmpty()){
                            bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        }
                    }
                    if(1 == event.getCurrentRow().getInt("cal_res_type")){
                        bsMoProdWpParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                    } else {
                        DataRow rowParam = DataRowImpl.create();
                        rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));
                        if(event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                            rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));
                        }
                        if(event.getCurrentRow().existsAndNotEmpty("cy_num")) {
                            rowParam.setNumeric("acy_num", event.getCurrentRow().getNumeric("cy_num"));
                        }
                        rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));
                        rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
                        // The standard cycle is always looked up with side 0 here, whatever
                        // bom_side the MO has.
                        rowParam.setInt("abom_side", 0);
                        rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                        rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                        // 根据工序中是否做异常工序(n)判断设置什么标示位
                        if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            if(stdCyDataTable.isEmpty()) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399", prodCode, dsWpWuRow.getString("wu_code")));
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                            }
                        }else {
                            bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                        }
                    }
                    bsMoProdWpParam.setInt("wp_stat", 1);
                    bsMoProdWpParam.setString("is_cancel", "n");
                    bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                    masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                    BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                    // Only processes with is_ngdeal_wp n get a bs_mo_sched_wp row.
                    if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                        DataRowImpl bsMoSchedWpParam = new DataRowImpl();
                        bsMoSchedWpParam.setString("org_code", orgCode);
                        bsMoSchedWpParam.setString("mo_code", moCode);
                        // The schedule seq is taken before it is incremented, so the first row
                        // gets the value getMaxSql returned. The progress seq at 529 is
                        // incremented first. Marked rows keep the seq given here even though they
                        // are inserted later, at 648.
                        bsMoSchedWpParam.setLong("seq", seqBsMoSchedWp++);
                        bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        //如果工序多行 需要按比例设置 多行值为-1
                        if(dsWpWuRow.getInt("cn") > 1) {
                            bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                        } else {
                            bsMoSchedWpParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        }
                        bsMoSchedWpParam.setDate("wp_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                        bsMoSchedWpParam.setDate("wp_pedate", event.getCurrentRow().getDate("init_pedate"));
                        bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                        bsMoSchedWpParam.setString("is_cancel", "n");
                        bsMoSchedWpTmpl.add(bsMoSchedWpParam);
                        if(NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                            masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                        }
                    }
                }
                // Only the rows marked -1 are picked up again. Rows already inserted at 622 are
                // not touched here.
                List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(row -> NumberUtils.equal(new BigDecimal(-1), row.getNumeric("p_qty"))).collect(Collectors.toList());
                DataTable bsMoSchedWpFinal = new DataTable();
                // Grouping by mo_tpwp_id keeps each split inside one process. Each group's shares
                // add up to the full p_qty of the MO.
                Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(row -> row.getString("mo_tpwp_id")));
                Set<String> moTpWpIdKey = moTpWpId.keySet();
                for(String key : moTpWpIdKey) {
                    List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                    // Sorting by wu_code fixes which work unit gets the remainder, so the same
                    // units always split the same way.
                    moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(row -> row.getString("wu_code"))).collect(Collectors.toList());
                    BigDecimal sumStdCy = moTpWpIdList.stream().map(row -> row.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal otherSumPqty = BigDecimal.ZERO;
                    for(int i = 0; i < moTpWpIdList.size(); i++) {
                        // The last row in wu_code order takes p_qty minus the sum of the earlier
                        // shares. So the shares always add up to p_qty exactly, even though each
                        // earlier share was rounded down.
                        if(i == moTpWpIdList.size() - 1) {
                            moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                        } else {
                            // Splits the MO quantity over the work units of one process in
                            // proportion to their std_cy, cutting each share down to the scale of
                            // ColumnDescDef.INT. Example: p_qty 100 over std_cy 2, 3 and 5 gives a
                            // factor of 100 / 10 = 10 and shares of 20 and 30. The last unit then
                            // takes 100 - 50 = 50. The exact factor depends on NumberUtils.divide.
                            BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                            if(NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                BigDecimal tmpl = NumberUtils.divide(event.getCurrentRow().getNumeric("p_qty"), sumStdCy);
                                moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl)
                                        .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                            moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                            otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                        }
                    }
                    bsMoSchedWpFinal.addRows(moTpWpIdList);
                }
                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // A double-sided MO (bom_side 0) sets the plan straight to status 1, passing 0
                    // as the old status.
                    if(0 == event.getCurrentRow().getInt("bom_side")) {
                        //更新代工计划
                        DataRow wplanParam = DataRowImpl.create();
                        wplanParam.setInt("wplan_stat", 1);
                        wplanParam.setObject("old_wplan_stat", 0);
                        wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                        wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                        masterDaoHelper.updateTable("bs_wplan", wplanParam);
                    } else {
                        //按已生成工单的板面更新代工计划状态
                        String bomSideSql = "select bs_mo_smt.bom_side \n" +
                                "from bs_mo \n" +
                                "left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                                "where bs_mo.org_code=:org_code \n" +
                                "and bs_mo.wplan_code=:wplan_code \n" +
                                "and bs_mo.phase_Code=:phase_code \n" +
                                "group by bs_mo_smt.bom_side";
                        DataRow bomSideParam = DataRowImpl.create();
                        bomSideParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        bomSideParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        bomSideParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                        DataTable dsBomSide = masterDaoHelper.select(bomSideSql, bomSideParam);
                        //标准单身检查
                        DataRow wplanRowParam = DataRowImpl.create();
                        wplanRowParam.setString("model_code", "bs_wplan");
                        wplanRowParam.setLong("check_type", 1L);
                        wplanRowParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        wplanRowParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        DataRow wpalnRow = checkHelper.checkData(wplanRowParam);
                        Map<Integer, List<DataRowImpl>> bomSideMap = dsBomSide.stream().collect(Collectors.groupingBy(row -> row.getInt("bom_side")));
                        Set<Integer> bomSideKeys = bomSideMap.keySet();
                        // The plan counts as complete (status 1) once its MOs for this phase
                        // include side 0, or both side 1 and side 2. Otherwise it gets status 2.
                        // Example: sides {1} give 2, and sides {1, 2} give 1.
                        boolean bomSideJude = bomSideKeys.contains(0) || (bomSideKeys.contains(1) && bomSideKeys.contains(2));
                        DataRow wplanParam = DataRowImpl.create();
                        // The previous status comes from the plan row read through
                        // checkHelper.checkData.
                        wplanParam.setObject("old_wplan_stat", wpalnRow.getInt("wplan_stat"));
                        wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                        wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                        if(bomSideJude) {
                            wplanParam.setInt("wplan_stat", 1);
                        }else {
                            wplanParam.setInt("wplan_stat", 2);
                        }
                        masterDaoHelper.updateTable("bs_wplan", wplanParam);
                    }
                }
                DataRow judgeParam = DataRowImpl.create();
                judgeParam.setString("org_code", orgCode);
                judgeParam.setString("mn_code", moCode);
                // Material and options are read back after all inserts, so the final cross check
                // and importVerification13 see everything stored for this MO.
                String mnOptsSql = bsMoService.getMnOptsSql() +
                        "where bs_mn_opts.org_code = :org_code  \n" +
                        "and bs_mn_opts.mn_code = :mn_code";
                DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql, judgeParam);
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, judgeParam);
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);
                bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
                String mnMtrlJudgeSql = "select bs_mn_mtrl.*,  \n" +
                        "bs_mtrl.mtrl_name, \n" +
                        "bs_mtrl.mtrl_desc, \n" +
                        "bs_mtrl.mtrl_spcl, \n" +
                        "bs_mtrl.mtrl_lev, \n" +
                        "bs_mtrl.munit, \n" +
                        "bs_mtrl.is_use_sku, \n" +
                        "bs_mtrl.is_bomver_ctrl, \n" +
                        "bs_mtrl.mg_type, \n" +
                        "bs_mtrl.is_led \n" +
                        "from bs_mn_mtrl  \n" +
                        "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                        "where bs_mn_mtrl.org_code = :org_code  \n" +
                        "and bs_mn_mtrl.mn_code = :mn_code  ";
                DataTable dsMnMtrljudge = masterDaoHelper.select(mnMtrlJudgeSql, judgeParam);
                if(dsMnMtrljudge.isNotEmpty()) {
                    bsService.importVerification13(dsMnMtrljudge, "n");
                }
                //日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow dataLog = DataRowImpl.create();
                // The log copies the whole current row except the internal _update_type_ key.
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                // The plan entry in the log always records a change from status 0 to 1, whichever
                // branch above ran.
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    otherWpalnRow.setObject("wplan_stat", 1);
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                bsService.insertBsDocLog(bsLogDto);
                bsService.saveBsMoTpwpAttrForMo(event.getCurrentRow());
            }
            if("update".equals(event.getUpdateType())) {
                DataRow moSmtRow = new DataRowImpl();
                moSmtRow.addAll(event.getCurrentRow());
                moSmtRow.remove("old_bom_side");
                masterDaoHelper.updateTable("bs_mo_smt", moSmtRow);
                //加载库房
                String mnStoreSql = "select 1 \n" +
                        "from bs_mn_store \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // On update, store rows are checked in the database rather than on the current
                // row.
                if(!masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // A pl_code present on the current row is treated as a line change.
                boolean plCodeRealChange = event.getCurrentRow().existsAndNotEmpty("pl_code");
                if(plCodeRealChange) {
                    Params changePlCodeParam = new Params();
                    changePlCodeParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePlCodeParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePlCodeParam.setString("old_pl_code", event.getCurrentRow().getString("old_pl_code"));
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    changePlCodeParam.setDate("pbdate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePlCodeParam.setDate("pedate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    DataRow plParam = DataRowImpl.create();
                    plParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    plParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    DataRow plDt = this.getPlDt(plParam);
                    // Only lines with pl_type 1 keep a person count. Other lines use 0, both for
                    // the schedule and for the cycle lookup at 790.
                    if(1 == plDt.getInt("pl_type")) {
                        if(event.getCurrentRow().existsAndNotEmpty("person_num")) {
                            changePlCodeParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                        } else {
                            changePlCodeParam.setNumeric("person_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                        }
                    } else {
                        changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                    }
                    changePlCodeParam.setString("is_slock", "n");
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    rowParam.setString("aprod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    rowParam.setString("aphase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    rowParam.setInt("abom_side", DataRowUtils.getIntOrOld(event.getCurrentRow(), "bom_side"));
                    if(1 == plDt.getInt("pl_type")) {
                        rowParam.setNumeric("acy_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                    }else {
                        rowParam.setNumeric("acy_num", BigDecimal.ZERO);
                    }
                    DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                    // The first standard cycle row is used, so the lookup must return at least one
                    // row.
                    changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    bsService.updatePlCode(changePlCodeParam);
                    bsService.changePlCodeForMoSched(changePlCodeParam);
                }
                // A route change is handled only when both tp_code and old_tp_code are present.
                // bs_mo_tp and bs_mo_tpstru are deleted for the old route only. The other tables
                // lose every row of this MO and are rebuilt below.
                if(event.getCurrentRow().existsAndNotEmpty("tp_code") && event.getCurrentRow().existsAndNotEmpty("old_tp_code")) {
                    String moTpSql = "delete from bs_mo_tp where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
                    String moTpStruSql = "delete from bs_mo_tpstru where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
                    String moLbStdAccSql = "delete from bs_mo_lb_stdacc where org_code = :org_code and mo_code = :mo_code ";
                    String moTpWpSql = "delete from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
                    String moMnMtoolSql = "delete from bs_mo_mn_mtool where org_code = :org_code and mo_code = :mo_code ";
                    String moMnPostSql = "delete from bs_mo_mn_post where org_code = :org_code and mo_code = :mo_code ";
                    String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code ";
                    String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code ";
                    DataRow delParam = DataRowImpl.create();
                    delParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    delParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    delParam.setString("tp_code", event.getCurrentRow().getString("old_tp_code"));
                    masterDaoHelper.update(moTpSql, delParam);
                    masterDaoHelper.update(moTpStruSql, delParam);
                    masterDaoHelper.update(moLbStdAccSql, delParam);
                    masterDaoHelper.update(moTpWpSql, delParam);
                    masterDaoHelper.update(moMnMtoolSql, delParam);
                    masterDaoHelper.update(moMnPostSql, delParam);
                    masterDaoHelper.update(moSchedWpSql, delParam);
                    masterDaoHelper.update(moProgWpSql, delParam);
                    DataTable dsMtool = new DataTable();
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mtoolParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    mtoolParam.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    mtoolParam.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    mtoolParam.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    // Tools are fetched with bom_side 0, while posts at 845 use the MO's own
                    // bom_side.
                    mtoolParam.setInt("bom_side", 0);
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for (int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsMtoolRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                    DataTable dsPst = new DataTable();
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    postParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    postParam.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    postParam.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    postParam.setInt("bom_side", DataRowUtils.getIntOrOld(event.getCurrentRow(), "bom_side"));
                    postParam.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    postParam.setString("tn_flg", "y");
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for (int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsPstRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                    //工单产品工艺流程生成
                    DataTable reFeshBsMoTp = new DataTable();

                    //工单产品流程配置资源表（工单模板）
                    Params paramsReFreshMoTpForMes = new Params();
                    paramsReFreshMoTpForMes.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    paramsReFreshMoTpForMes.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    paramsReFreshMoTpForMes.setString("phase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    paramsReFreshMoTpForMes.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    paramsReFreshMoTpForMes.setString("cust_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "cust_code"));
                    paramsReFreshMoTpForMes.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    paramsReFreshMoTpForMes.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    // When pspl_fst_type is missing from the row, it is read from the stored MO.
                    if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    } else  {
                        DataRow moParam = DataRowImpl.create();
                        moParam.setString("model_code", "bs_mo");
                        moParam.setLong("check_type", 1L);
                        moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataRow moRow = checkHelper.checkData(moParam);
                        int psplFstType = moRow.getInt("pspl_fst_type");
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", psplFstType);
                    }
                    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);//调用刷新工单工艺流程方法
                    DataTable dsWpWu = new DataTable();
                    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                    Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(row -> row.getString("wp_code")));
                    Set<String> dsWuKey = dsWuMap.keySet();
                    for(int i = 0; i < dsTpWp.size(); i++) {
                        DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
                        if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                            List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                            for(int j = 0; j < dsWuList.size(); j++) {
                                DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                                String wuCode = dsWuList.get(j).getString("wu_code");
                                int cn = dsWuList.get(j).getInt("cn");
                                dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                                dsWpWuRow.setInt("cn", cn);
                                dsWpWu.add(dsWpWuRow);
                            }
                        } else {
                            DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                            String wuCode = "-";
                            int cn = 0;
                            dsWpWuRow.setString("wu_code", wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    }
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataRow moRow = checkHelper.checkData(moParam);
                    DataTable bsMoSchedWpTmpl = new DataTable();
                    // The schedule seq starts again at 1 because every bs_mo_sched_wp row of this
                    // MO was deleted at 816.
                    long seq = 1L;
                    for(int i = 0; i < dsWpWu.size(); i++) {
                        DataRow dsWpWuRow = dsWpWu.get(i);
                        DataRow bsMoProdWpParam = DataRowImpl.create();
                        bsMoProdWpParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        bsMoProdWpParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        // getMaxSql is called again for every row, keyed by the org_code and
                        // mo_code of this same row. Each insert at 996 runs before the next call,
                        // so each lookup sees the row written just before.
                        bsMoProdWpParam.setLong("seq", this.getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
                        bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "include_pos")) {
                            bsMoProdWpParam.setInt("wp_ld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        }
                        if (dsMtool.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        } else {
                            DataTable dsSubMtool = new DataTable();
                            List<DataRowImpl> subMtoolList = dsMtool.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                            dsSubMtool.addRows(subMtoolList);
                            if (dsSubMtool.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                            }
                        }
                        if (dsPst.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        } else {
                            DataTable dsSubPst = new DataTable();
                            List<DataRowImpl> subPstList = dsPst.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                            dsSubPst.addRows(subPstList);
                            if (dsSubPst.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                            }
                        }
                        if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")) {
                            bsMoProdWpParam.setNumeric("std_cy", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "std_cy"));
                        } else {
                            DataRow rowParam = DataRowImpl.create();
                            rowParam.setString("aorg_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            // The line code is passed only when old_pl_code is present, that is,
                            // when the line was changed. The person count likewise depends on
                            // old_person_num.
                            if (event.getCurrentRow().existsAndNotEmpty("old_pl_code")) {
                                rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                            }
                            if (event.getCurrentRow().existsAndNotEmpty("old_person_num")) {
                                rowParam.setNumeric("acy_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            rowParam.setString("aprod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                            rowParam.setString("aphase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                            rowParam.setInt("abom_side", 0);
                            rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                            rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                            DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                            // Unlike the insert path, a missing standard cycle gives 0 instead of
                            // an error. The lookup runs for every process, including those with
                            // is_ngdeal_wp y.
                            if (stdCyDataTable.isEmpty()) {
                                bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                            }
                        }
                        // For MOs with mo_stat 2 or 3, processes get wp_stat 2 and are stamped
                        // with the current user and the server time. For other MOs they start at
                        // 1.
                        boolean judgeMoStat = 2 == moRow.getInt("mo_stat") || 3 == moRow.getInt("mo_stat");
                        if(judgeMoStat) {
                            bsMoProdWpParam.setInt("wp_stat", 2);
                            bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                            bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
                        } else {
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        bsMoProdWpParam.setString("is_cancel", "n");
                        bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                        masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                        BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                        if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            DataRow bsMoSchedWpParam = DataRowImpl.create();
                            bsMoSchedWpParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            bsMoSchedWpParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            bsMoSchedWpParam.setLong("seq", seq++);
                            bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                            bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                            //如果工序多行 需要按比例设置 多行值为-1
                            if(dsWpWuRow.getInt("cn") > 1) {
                                bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                            } else {
                                bsMoSchedWpParam.setNumeric("p_qty", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"));
                            }
                            bsMoSchedWpParam.setDate("wp_pbdate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                            bsMoSchedWpParam.setDate("wp_pedate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                            bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                            // person_num is copied only when the row carries it.
                            if(event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                bsMoSchedWpParam.setNumeric("person_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            bsMoSchedWpParam.setString("is_cancel", "n");
                            bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
                            if(NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                            }
                        }
                    }
                    List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(row -> NumberUtils.equal(new BigDecimal(-1), row.getNumeric("p_qty"))).collect(Collectors.toList());
                    DataTable bsMoSchedWpFinal = new DataTable();
                    Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(row -> row.getString("mo_tpwp_id")));
                    Set<String> moTpWpIdKey = moTpWpId.keySet();
                    for(String key : moTpWpIdKey) {
                        List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                        // As at 632, sorting by wu_code fixes which work unit gets the remainder.
                        moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(row -> row.getString("wu_code"))).collect(Collectors.toList());
                        BigDecimal sumStdCy = moTpWpIdList.stream().map(row -> row.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal otherSumPqty = BigDecimal.ZERO;
                        for(int i = 0; i < moTpWpIdList.size(); i++) {
                            if(i == moTpWpIdList.size() - 1) {
                                moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"), otherSumPqty));
                            } else {
                                BigDecimal tmpl = BigDecimal.ZERO;
                                BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                // When every std_cy in the group is zero, each row but the last
                                // gets 0 and the last gets the whole p_qty. Unlike the insert
                                // path, these shares are not rounded down.
                                if(NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                    tmpl = NumberUtils.divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"), sumStdCy);
                                    moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl);
                                }
                                moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                            }
                        }
                        bsMoSchedWpFinal.addRows(moTpWpIdList);
                    }
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                }
                //更新pspl_fst_type
                bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
                bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());
                //日志
                BsLogDto bsLogDto = new BsLogDto();
                // On update, the log keys come from old_org_code and old_mo_code.
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                bsService.insertBsDocLog(bsLogDto);
            }
            boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

            // The bonded checks run on insert and update only when is_bonded is on the row.
            if(insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                /*
                    此事件主要功能是判断当前正在保存的工单是否为保税工单
                 */
                    if(event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                        bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
                    }

                    /*
                        查询工单用料并按阶别参数检查
                     */

                    String mnMtrlSql =  bsMoService.getMnMtrlSql() +
                            "where org_code = :org_code \n" +
                            "and mn_code = :mo_code ";
                    DataRow mnMtrlParam = DataRowImpl.create();
                    mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);

                    if(dsMnMtrl.isNotEmpty()){
                        // This changes the current row: bs_mn_mtrl is replaced with the stored
                        // material before the row goes to checkMnMtrlTableForPhasePrm.
                        event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);
                        bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                    }

                }
            // Deleting the MO also removes its mes_mo_sub_scan rows.
            if("delete".equals(event.getUpdateType())){
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                String moCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code");
                String delSql = "delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code";
                DataRow delParam = DataRowImpl.create();
                delParam.setString("org_code", orgCode);
                delParam.setString("mo_code", moCode);
                masterDaoHelper.update(delSql, delParam);
            }
        }
    }

	/**
	 * 导入后处理
	 */
	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		if ("import".equals(importParams.getString("step"))) {
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data",DataTable.class);
				// Each imported Excel row has its FIFO-day flags set up before the merge, so rows
				// already in the grid are not set up again here.
				excelDataTable.forEach(row5 -> {
					bsService.initImportMtrlFlDay(importParams,row5);
				});
				if(importParams.exists("bs_mn_mtrl")){
					DataTable gridDataTable = importParams.getObject("bs_mn_mtrl",DataTable.class);
					if(!gridDataTable.isEmpty()){
						// Rows already in the grid are merged with the imported ones, so the
						// checks below also catch conflicts between new and existing rows.
						dataTable=gridDataTable.mergeDataTable(excelDataTable);
					}else{
						dataTable=excelDataTable;
					}
				}else{
					dataTable=excelDataTable;
				}


				String orgCode = importParams.getString("org_code");
				String phaseCode = importParams.getString("phase_code");
				String prodCode = importParams.getString("prod_code");
				BigDecimal pQty =importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				int bomSide = importParams.getInt("bom_side");
				int mesp0077Value = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0077", false);
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032",true);
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033",true);
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034",true);
				DataRow checkParam = new DataRowImpl ();
				checkParam.setInt("fl_rule",importParams.getInt("fl_rule"));
				if(importParams.exists("cust_code")){
					checkParam.setString("cust_code",importParams.getString("cust_code"));
				}
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);
				DataRow custInfo = new DataRowImpl ();
				if(importParams.existsAndNotEmpty("cust_code")){
					custInfo = bsService.getCustByCustCode(importParams);
				}
				final DataRow finalCustInfo = custInfo;
				dataTable.forEach(row5 -> {
					row5.setString("org_code", orgCode);
					row5.setString("phase_code", phaseCode);
					row5.setString("prod_code", prodCode);

					DataRow mtrlDt = new DataRowImpl ();
					try {
						DataRow mtrlParam = DataRowImpl.create();
						mtrlParam.setString("mtrl_code", row5.getString("mtrl_code"));
						mtrlParam.setString("org_code", orgCode);
						mtrlDt=getMtrlByMtrlCode(mtrlParam);
					} catch (Exception e){
						row5.setString("_error_message_", e.getMessage());
						// This return only leaves the lambda for this row. The row keeps its
						// error, and every later pass filters it out.
						return;
					}

					// fl_day is filled only for rows marked need_init_fl_day = y. Material level
					// 1, 2 and 3 maps to bsp032, bsp033 and bsp034 (or the customer's fifo_a,
					// fifo_b and fifo_c), and any other level falls back to the third value. If
					// belong_cust is neither y nor n, fl_day is left as it is.
					if(row5.exists("need_init_fl_day") && "y".equals(row5.getString("need_init_fl_day"))){
						int mtrlLev = mtrlDt.getInt("mtrl_lev");
						if(ruleMethod.existsAndNotEmpty("belong_cust")&&"n".equals(ruleMethod.getString("belong_cust"))){
							if(1 == mtrlLev){
								row5.setNumeric("fl_day",fifoA);
							}
							if(2 == mtrlLev){
								row5.setNumeric("fl_day",fifoB);
							}
							if(3 == mtrlLev){
								row5.setNumeric("fl_day",fifoC);
							}
							if(1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev){
								row5.setNumeric("fl_day",fifoC);
							}
						}
						if(ruleMethod.existsAndNotEmpty("belong_cust")&&"y".equals(ruleMethod.getString("belong_cust"))){
							if(1 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_a")));
							}
							if(2 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_b")));
							}
							if(3 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
							if(1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
						}
					}
				});
				// Rows are deduplicated on mtrl_code plus main_code, for example the key "R1,M1".
				// The first row with a key wins. A later row with the same key is flagged only
				// when is_main = n, so a repeated main row passes here.
				List<DataRowImpl> notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				for (DataRowImpl dt : notErrList) {
					List<String> columnCodes = new ArrayList<>();
					if (dt.existsAndNotEmpty("mtrl_code")) {
						columnCodes.add("mtrl_code");
					}
					if (dt.existsAndNotEmpty("main_code")) {
						columnCodes.add("main_code");
					}

					StringBuilder key = new StringBuilder();
					key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
					String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
					if (map.containsKey(key.toString())) {
						if("n".equals(dt.getString("is_main"))){
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
						}
						continue;
					} else {
						map.put(key.toString(), null);
					}
				}

				// The list is filtered again so rows flagged in the pass above are skipped. A
				// substitute row (is_main = n) is rejected when its main_code is the same as its
				// own mtrl_code.
				notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				for (DataRowImpl dt : notErrList) {
					// Only rows that already hold an empty _error_message_ column are checked
					// here. Rows without that column are not.
					if(dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))){
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if(mainCode.equals(mtrlCode)){
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562",mtrlCode));
						}
					}
				}
				// Verifications 02 to 07 run before the main row's values are copied to its
				// substitutes. Verification 08 runs after that copy, so it sees the copied values.
				importVerification02(dataTable, "y");
				importVerification03(dataTable, "y");
				importVerification06(dataTable, "y");
				importVerification04(dataTable, "y");
				importVerification07(dataTable, "y");
				// groupingBy needs a non-null main_code on every error-free row, or it throws a
				// NullPointerException.
				Map<String, List<DataRowImpl>> mainCodeList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.groupingBy(o1 -> o1.getString("main_code")));
				Set<String> mainCodeKey = mainCodeList.keySet();
				for (String mainCode : mainCodeKey) {
					// A group whose main row (is_main = y) was taken out with the error rows is
					// skipped. If there are several, the first one is used.
					DataRow mainRow = mainCodeList.get(mainCode).stream().filter(o1 -> "y".equals(o1.getString("is_main"))).findFirst().orElse(null);
					if (mainRow == null) {
						continue;
					}
					String mainPointStr = mainRow.getString("point_str");
					BigDecimal mainDosage = mainRow.getNumeric("dosage");
					// The copy goes to every substitute row with this main_code, including rows
					// that already carry an error.
					dataTable.stream().filter(o1 -> mainCode.equals(o1.getString("main_code")) && "n".equals(o1.getString("is_main"))).forEach(row5 -> {
						row5.setString("point_str", mainPointStr);
						row5.setNumeric("dosage", mainDosage);
					});
				}
				importVerification08(dataTable, mesp0077Value, orgCode, prodCode, bomSide);
				importVerification13(dataTable,"y");

				int wmsp0002 = bsPhasePrmService.getInt(orgCode,phaseCode,"wmsp0002",true);
				int bsp035 = bsOrgPrmService.getInt(orgCode,"bsp035",true);
				// The bonded check runs only when the org parameter bsp035 is 2 and the phase
				// parameter wmsp0002 is 1.
				if(2 == bsp035 && 1 == wmsp0002){
					importVerification12(dataTable,isBonded);
				}

				// The shared service check runs after the model's own importVerification13 on the
				// same table.
				bsService.importVerification13(dataTable, "y");

				// The row changes and error messages are written back into the import result.
				importHelper.rebuildResult(importParams, result);


			}
			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = result.getObject("result_data",DataTable.class);
				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String isBonded = importParams.getString("is_bonded");
				String phaseCode = importParams.getString("phase_code");
				DataRow checkParam = DataRowImpl.create();
				checkParam.setString("org_code",orgCode);
				checkParam.setString("mo_code",moCode);
				checkParam.setString("phase_code",phaseCode);
				checkParam.setString("is_bonded",isBonded);
				checkParam.setObject("bs_mn_store",subImportDataTable);
				bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
				importHelper.rebuildResult(importParams, result);
			}
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data",DataTable.class);
				if(importParams.exists("bs_mo_rma")){
					DataTable gridDataTable = importParams.getObject("bs_mo_rma",DataTable.class);
					if(!gridDataTable.isEmpty()){
						dataTable=gridDataTable.mergeDataTable(excelDataTable);
					}else{
						dataTable=excelDataTable;
					}
				}else{
					dataTable=excelDataTable;
				}

				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");
				AtomicInteger ai = new AtomicInteger();
				List<String> columnCodes = new ArrayList<>();
				final DataTable finalDataTable = dataTable;
				// Each RMA code must exist as a type-1 LPN attribute on stock of this product in
				// this org, or the row is flagged.
				for (DataRowImpl dt : dataTable.getRows()) {
					String sql = "select lpnattr_value rma_code  \n" +
							"from bs_lpn_attr a \n" +
							"where exists(select 1 from bs_lpn_stock x \n" +
							"where a.lpn_id=x.lpn_id \n" +
							"and x.org_code=:org_code \n" +
							"and mtrl_code=:prod_code \n" +
							"and lpnattr_value=:rma_code)\n" +
							"and a.lpnattr_type=1 \n";
					DataRow rmaParam = DataRowImpl.create();
					rmaParam.setString("org_code", orgCode);
					rmaParam.setString("prod_code", prodCode);
					rmaParam.setString("rma_code", dt.getString("rma_code"));
					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[]{"org_code", "prod_code", "rma_code"}));
					}
					// Only rows that hold an empty _error_message_ column reach the duplicate
					// check. The first row with a given RMA value is accepted and later ones are
					// flagged.
					if (dt.existsAndIsEmpty("_error_message_")) {
						columnCodes.clear();
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
							continue;
						}
						map.put(unique, "y");
						dt.setString("org_code", orgCode);
					}

				}
				importHelper.rebuildResult(importParams, result);
			}
		}
	}

	/**
	 * 后处理
	 */
	@Override
	protected void afterSelect(SelectParams selectParams, final DataRow fixedParams, DataTable dataTable) {
		// Only the "complete" select mode is enriched with first-article data.
		if (!"complete".equals(selectParams.getSelectModel())) {
            return;
        }

		dataTable.forEach(b ->{
			// A MIN aggregate with no GROUP BY always returns one row. When a mo_code has no
			// bs_mo_fst record, the three fields come back null.
			String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, \n" + "min(pspl_fst_rate) pspl_fst_rate, \n" + "min(pspl_fst_times) pspl_fst_times \n" + "from bs_mo_fst \n" + "where org_code=:org_code \n" + "and mo_code=:mo_code";
			DataRow moFstParam = DataRowImpl.create();
			moFstParam.setString("org_code",b.getString("org_code"));
			moFstParam.setString("mo_code",b.getString("mo_code"));
			DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql,moFstParam);
			b.setNumeric("pspl_fst_pqty",bsMoFstRow.getNumeric("pspl_fst_pqty"));
			b.setNumeric("pspl_fst_rate",bsMoFstRow.getNumeric("pspl_fst_rate"));
			b.setNumeric("pspl_fst_times",bsMoFstRow.getNumeric("pspl_fst_times"));
			});

    }

	/**
	 * Only the first row of the bs_mo table is used.
	 */
	private DataRow creatData(final Params params){
		DataTable rows=params.getObject("bs_mo",DataTable.class);
		DataRow row = rows.get(0);
		DataRow result=createData(row);
		return result;
	}

	private DataRow createData(DataRow row) {
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();
		// org_code and prod_code are required before any query runs.
		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);

		StringBuilder querSql = new StringBuilder();
		querSql.append(
				"select a.is_valid, \n" +
				"b.*, \n" +
				"c.mtrl_spcl, \n" +
				"0 nn_qty, \n"+
				"0 tn_qty \n"+
				"from bs_bom a \n" +
				"left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
				"inner join bs_mtrl c on a.org_code = c.org_code and b.mtrl_code = c.mtrl_code \n" +
				"where a.org_code=:org_code \n" +
				"and a.prod_code=:prod_code \n" +
				"and a.is_valid = :is_valid \n");
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");
		int bomSide = row.getInt("bom_side");
		// The row itself is passed as the query parameters, so this binds :is_valid to "y".
		row.setString("is_valid", "y");

		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);

		// For products under BOM-version control, the exact bom_ver is matched. Otherwise only a
		// BOM with a null or empty version is accepted.
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}
		dsBomDt = masterDaoHelper.select(querSql.toString(), row);


		// Because of the left join, a BOM with no material lines yields rows with no bom_id. That
		// case is rejected together with the case of no BOM at all.
		List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
		if(!dsBomDt.isEmpty() && dsBomDtIsNullJude.size()<=0){
			DataRow dealBomDtFirstParam = DataRowImpl.create();
			dealBomDtFirstParam.setObject("row",row);
			dealBomDtFirstParam.setObject("ds_bom_dt",dsBomDt);
			dealDsBomDt(dealBomDtFirstParam);
			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row",row);
			dealBomDtParam.setObject("ds_bom_dt",dsBomDt);
			dealBomDtParam.setObject("mtrl_dt",mtrlDt);
			dealBomDtParam.setString("need_filter_point_str","y");
			dealBomDtParam.setString("is_smt","y");
			dealBomDtParam.setInt("bom_side",bomSide);
			// When not_need_fl_rule is set, fl_rule is forced to 1, mo_code is set to "-", and
			// importVerification04 is skipped below.
			if(row.existsAndNotEmpty("not_need_fl_rule")){
				row.setInt("fl_rule",1);
				row.setString("mo_code","-");
			}
			moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);
			moMnMtrl.forEach(o->{
				o.setString("phase_code",row.getString("phase_code"));
				o.setString("prod_code",row.getString("prod_code"));});

			result.setObject("bs_mn_mtrl",moMnMtrl);
			importVerification02(moMnMtrl, "n");
			importVerification03(moMnMtrl, "n");
			importVerification06(moMnMtrl, "n");
			if(row.notExistsOrIsEmpty("not_need_fl_rule")){
				importVerification04(moMnMtrl, "n");
			}
			importVerification05(moMnMtrl);
			importVerification07(moMnMtrl, "n");
			// The planned quantity check (importVerification11) runs only when the data is
			// created, not on import.
			importVerification11(moMnMtrl, row.getNumeric("p_qty"),"n");
			importVerification13(moMnMtrl,"n");

			Params params = new Params();
			params.setString("org_code",orgCode);
			params.setString("prod_code",prodCode);
			params.setString("phase_code",phaseCode);
			params.setObject("ds_mn_mtrl",moMnMtrl);
			params.setString("tp_code",tpCode);
			params.setString("bom_ver",bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTnForSmt(params);
			result.setObject("bs_mn_opts",tmpOpts);
			return result;

		}else {
			// The error message depends on BOM-version control: with control it names the product,
			// version and org, without it only the product and org.
			if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707",prodCode,bomVer,orgCode));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708",prodCode,orgCode));
			}
		}
	}

    /**
     * Trims SMT BOM detail to the CAD point locations of the BOM side. It only touches rows with
     * mtrl_spcl = 1 and edits ds_bom_dt in place, with clear then addRows, so the caller's table
     * sees the result.
     */
    private void dealDsBomDt(DataRow param) {

        DataTable dsBomDt = param.getObject("ds_bom_dt", DataTable.class);
        DataRow row = param.getObject("row", DataRow.class);

        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String phaseCode = row.getString("phase_code");
        int bomSide = row.getInt("bom_side");

        //mesp0077：贴片物料是否按cad料站过滤
        int mesp0077Value = this.bsPhasePrmService.getInt(orgCode, phaseCode,"mesp0077",false);

        // Side 0 (both sides), or mesp0077 off for this org and phase, leaves the BOM as it is.
        if (0==bomSide || 0==mesp0077Value) {
            return;
        }

        DataTable dsSubBom = new DataTable();

        dsSubBom.addRows(dsBomDt.stream().filter(o -> 1 ==o.getInt("mtrl_spcl")).collect(Collectors.toList()));

        if (dsSubBom.isEmpty()) {
            return;
        }

        //查找cad料站
        String dsCadSql  = "select point_loc \n" +
                "from bs_cad_point \n" +
                "where org_code=:org_code \n" +
                "and prod_code=:prod_code \n" +
                "and side_flag=:bom_side";

        DataRow dsCadParam  = DataRowImpl.create();
        dsCadParam.setString("org_code", orgCode);
        dsCadParam.setString("prod_code", prodCode);
        dsCadParam.setInt("bom_side", bomSide);

        DataTable dsCad = this.masterDaoHelper.select(dsCadSql, dsCadParam);

        // No points for this side. The product must still have a CAD record, otherwise it is an
        // error. If it has one, every mtrl_spcl row is dropped from the BOM.
        if (dsCad.isEmpty()) {
            String existCadSql  = "select 1 \n" +
                    "from bs_cad \n" +
                    "where org_code=:org_code \n" +
                    "and prod_code=:prod_code";

            boolean hasDataCad = this.masterDaoHelper.hasData(existCadSql, dsCadParam);
            if (!hasDataCad) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383",orgCode, prodCode));
            }
            // Rows are matched by seq. The seq list is taken before dsBomDt is cleared.
            List<Long> subSeqList = dsSubBom.stream().map(o -> o.getLong("seq")).collect(Collectors.toList());
            List<DataRowImpl> notEqSeq =  dsBomDt.stream().filter(o -> !subSeqList.contains(o.getLong("seq"))).collect(Collectors.toList());
            dsBomDt.clear();
            dsBomDt.addRows(notEqSeq);
            return;
        }
        //获取物料信息
        DataTable dsMtrl  = new DataTable();
        List<String> mtrlCodeList = dsSubBom.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
        String mtrlSql  = this.bsMoService.getMtrlSql() +
                " where org_code = :org_code and mtrl_code in (:mtrl_code_list)";

        // Material codes go in batches of 500 to bound the size of the IN list. mtrlParam is
        // reused, and only the code list changes per batch.
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        //查询物料信息
        DataRow mtrlParam  = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = this.masterDaoHelper.select(mtrlSql, mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        for (int i = 0; i < dsSubBom.size(); i++) {
            DataRow dsSubBomRow = dsSubBom.get(i);
            boolean judge = dsMtrl.stream().anyMatch(o ->orgCode.equals(o.getString("org_code")) && dsSubBomRow.getString("mtrl_code").equals(o.getString("mtrl_code")));
            // A special row whose material is not found keeps its original point_str and dosage.
            if (judge) {
                List<DataRow> dsMtrlList = dsMtrl.stream().filter(o -> orgCode.equals(o.getString("org_code")) && dsSubBomRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList());
                DataRow mtrlDt = dsMtrlList.get(0);
                String pointStr = dsSubBomRow.getString("point_str");
                // A special row needs a point string. The message depends on whether the material
                // is BOM-version controlled, which adds bom_ver to it.
                if (pointStr.isEmpty()) {
                   if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                       throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2385",dsSubBomRow.getString("mtrl_code"), prodCode, row.getString("bom_ver")));
                   }else {
                       throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2384", dsSubBomRow.getString("mtrl_code"),prodCode));
                   }
                }
                String[] pointArr = pointStr.split(",");
                List<String> pointList = Arrays.asList(pointArr);
                List<String> cadList = dsCad.stream().map(o -> o.getString("point_loc")).collect(Collectors.toList());
                // Keeps the order of point_str and any repeated points. Example: "R1,R2,R3"
                // against CAD points R1 and R3 gives "R1,R3", and dosage becomes 2.
                List<String> existDsCade = pointList.stream().filter(cadList::contains).collect(Collectors.toList());
                // No point is on this side, so the detail row is removed.
                if (existDsCade.isEmpty()) {
                    //删除该明细
                    List<DataRowImpl> notEqSeqResult = dsBomDt.stream().filter(o -> o.getLong("seq") != dsSubBomRow.getLong("seq")).collect(Collectors.toList());
                    dsBomDt.clear();
                    dsBomDt.addRows(notEqSeqResult);
                }else {
                    //重赋值bom明细point_str和dosage
                    String newStr = String.join(",", existDsCade);
                    dsBomDt.stream().filter(o -> dsSubBomRow.getLong("seq") == o.getLong("seq")).forEach(row21 -> {
                        row21.setString("point_str",newStr);
                        row21.setNumeric("dosage", BigDecimal.valueOf(existDsCade.size())) ;
                    });
                }
            }
        }
    }

    /**
     * Splits a complex MO into one MO per child work plan. Children are plans whose vm_wplan_code
     * is this plan, excluding the plan itself. At least two are required: none raises 0540 and one
     * raises 0541.
     */
    private void isComplexMo(DataRow params){

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String prodCode = params.getString("prod_code");
        params.getString("bom_ver");

        String wplanCode = params.getString("wplan_code");
        String phaseCode = params.getString("phase_code");
        String tpCode = params.getString("tp_code");
        int moType = params.getInt("mo_type");
        int bomSide = params.getInt("bom_side");
        BigDecimal pQty = params.getNumeric("p_qty");

        DataRow wplanParam = DataRowImpl.create();

        wplanParam.setString("org_code", orgCode);

        wplanParam.setString("wplan_code", wplanCode);
        String sonWplanSql =
                "select bs_wplan.* \n" +
                "from bs_wplan \n" +
                "where org_code= :org_code \n" +
                "and vm_wplan_code= :wplan_code \n" +
                "and wplan_code<> :wplan_code";

        DataTable dsWplan = this.masterDaoHelper.select(sonWplanSql, wplanParam);
        if (dsWplan.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540",wplanCode));
        }

        if (dsWplan.size() == 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541",wplanCode));
        }

        //生成生产单
        dsWplan.forEach((row) -> {

            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            DataRow regroupWplanParam = DataRowImpl.create();


            regroupWplanParam.setString("org_code", orgCode);
            regroupWplanParam.setString("prod_code", row.getString("prod_code"));
            regroupWplanParam.setString("bom_ver", row.getString("bom_ver"));

            regroupWplanParam.setString("mn_code", moCode);

            regroupWplanParam.setString("tp_code", tpCode);
            regroupWplanParam.setString("wplan_code", row.getString("wplan_code"));
            regroupWplanParam.setString("phase_code", row.getString("phase_code"));
            regroupWplanParam.setInt("mo_type", moType);
            regroupWplanParam.setInt("bom_side", bomSide);
            regroupWplanParam.setNumeric("p_qty", pQty);
            DataRow wplanMnForSmt = this.bsCrtWplanMnForSmt(regroupWplanParam);

            // Side 0 takes the full detail and options. Side 1 or 2 keeps only that side's detail
            // rows, and only the options whose seq belongs to those rows.
            if (0 == bomSide){
                dsSubMn = wplanMnForSmt.getObject("tmp_mn", DataTable.class);
                dsSubOpts =  wplanMnForSmt.getObject("tmp_opts", DataTable.class);

                dsSubMn.stream().forEach(o -> {
                    o.setInt("mn_src_type", 3);
                    o.setString("not_merge", "n");
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });

                dsSubOpts.stream().forEach(o -> {
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });
            } else {
                DataTable tmpSideMn = wplanMnForSmt.getObject("tmp_side_mn", DataTable.class);
                DataTable tmpSideOpts =  wplanMnForSmt.getObject("tmp_side_opts", DataTable.class);
                List<DataRowImpl> tmpSideMnList = tmpSideMn.stream().filter(o -> bomSide==o.getInt("bom_side")).collect(Collectors.toList());
                dsSubMn.addRows(tmpSideMnList);


                Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream().collect(Collectors.groupingBy(o -> o.getLong("seq") ));
                Set<Long> seqKeys = seqRowEqBomSideMap.keySet();

                List<DataRowImpl> tmpSideOptsList = tmpSideOpts.stream().filter(o -> seqKeys.contains(o.getLong("seq"))).collect(Collectors.toList());
                dsSubOpts.addRows(tmpSideOptsList);

                dsSubMn.stream().forEach(o -> {
                            o.setInt("mn_src_type", 2);
                            o.setString("not_merge", "n");
                            o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                        });

                dsSubOpts.stream().forEach(o -> {
                            o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                        });
            }

            String wplanCodeRow = row.getString("wplan_code");
            // A child with no material detail for this side stops the whole split.
            if(dsSubMn.isEmpty()){
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0542", wplanCode,wplanCodeRow));
            }

            DataRow bsMoParam = DataRowImpl.create();
            // Example: child plan W1, phase P1, side 1 gives mo_code "W1-P1-T". Side 2 gives
            // "W1-P1-B". The phase in the code is the parent's, while phase_code stored below is
            // the child's.
            if (1 == bomSide) {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).append("-T").toString());
            } else if (2== bomSide) {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).append("-B").toString());
            } else {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).toString());
            }

            bsMoParam.setString("org_code", row.getString("org_code"));
            //生产单的工序需与包装单对应
            bsMoParam.setString("phase_code", row.getString("phase_code"));

            bsMoParam.setString("wplan_code", row.getString("wplan_code"));

            bsMoParam.setString("erp_mo", row.getString("erp_mo"));

            bsMoParam.setInt("mo_type", row.getInt("mo_type"));

            bsMoParam.setString("prod_code", row.getString("prod_code"));

            bsMoParam.setString("cust_code", row.getString("cust_code"));

            bsMoParam.setNumeric("p_qty", row.getNumeric("p_qty"));

            bsMoParam.setDate("init_pbdate", row.getDate("pbdate"));

            bsMoParam.setDate("init_pedate", row.getDate("pedate"));

            bsMoParam.setDate("delivery_date", row.getDate("delivery_date"));

            bsMoParam.setString("is_outs", row.getString("is_outs"));

            bsMoParam.setString("sup_code", row.getString("sup_code"));

            bsMoParam.setString("bom_ver", row.getString("bom_ver"));

            bsMoParam.setString("prod_sku_code", row.getString("prod_sku_code"));

            bsMoParam.setString("prod_lotno", row.getString("prod_lotno"));

            bsMoParam.setString("mtrl_lotno", row.getString("mtrl_lotno"));

            bsMoParam.setString("is_cancel", "y");

            bsMoParam.setString("is_complex_mo", "n");

            bsMoParam.setString("complex_mo_code", moCode);

            bsMoParam.setString("is_over", "n");

            bsMoParam.setString("is_bonded", "n");

            bsMoParam.setString("is_prochk", "n");

            bsMoParam.setString("is_tf_lock", "n");

            bsMoParam.setString("have_paused", "n");

            bsMoParam.setString("is_mtrlover", "n");

            bsMoParam.setInt("lbcre_type", 10);

            bsMoParam.setNumeric("lb_stdqty", BigDecimal.ZERO);

            bsMoParam.setInt("pspl_fst_type", 0);

            bsMoParam.setInt("cal_res_type", 1);

            bsMoParam.setInt("mo_stat", 1);

            bsMoParam.setInt("fl_rule", 1);

            bsMoParam.setInt("include_pos", 1);
            bsMoParam.setInt("mtrl_mp_stat", 0);
            /** 保存生产单 */
            this.masterDaoHelper.insertTable("bs_mo", bsMoParam);

            /** 物料明细关联到新生产单 */
            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                // Every detail row inserted goes in with mn_src_type 2, overriding the value set
                // in either branch above.
                dsSubMnRow.setInt("mn_src_type", 2);
            }


            // Only MO types 1 and 2 go through this check, and it uses the parent's prod_code, not
            // the child's.
            if (1 == moType || 2 == moType){
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);
                this.bsService.judeMoTyeToBsMnMtrl(judeParams);
            }

            // Both checks run on the detail after mn_code is set and before it is inserted.
            this.judgeMnMtrlTablePointEq(dsSubMn);
            this.judgeMnMtrlPoint(dsSubMn, prodCode, orgCode);

            this.masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
            this.masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });
    }

    /**
     * 按物料代码获取物料
     */
    private DataRow getMtrlByMtrlCode(DataRow params) {
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = this.checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 获取生产单组
     */
    private DataRow getMoGroup(Params params) {
        this.checkHelper.checkParams(params, "org_code",3L);
        this.checkHelper.checkParams(params, "phase_code",3L);

        // 返回结果
        DataRow result = new DataRowImpl();
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.mo_grp \n")
                .append("from bs_mo a \n")
                .append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n")
                .append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n")
                .append("where a.org_code=:org_code \n")
                .append("and a.phase_code=:phase_code \n")
                .append("and a.mo_stat<>4 \n")
                .append("and a.is_cancel='n' \n")
                .append("and a.is_over='n' \n")
                .append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end <> N'-' ");

        // 产线
        if (params.existsAndNotEmpty("pl_code")) {
            // The filter is on the left-joined line, so only MOs scheduled on that line remain.
            querySql.append(" and d.pl_code=:pl_code ");
        }

        querySql.append(" group by a.mo_grp order by a.mo_grp desc ");

        DataTable moGroupTable = this.masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_grp", moGroupTable);
        return result;
    }

    private DataRow getMoGrpTypeByMoGrp(Params params) {
        DataRow result = DataRowImpl.create();
        String sql = "select mo_grp, mo_grp_type \n" +
                "from bs_mo \n" +
                "where org_code = :org_code \n" +
                "and mo_grp = :mo_grp";

        DataRow dsMoParam = DataRowImpl.create();
        dsMoParam.setString("org_code", params.getString("org_code"));
        dsMoParam.setString("mo_grp", params.getString("mo_grp"));
        DataTable bsMo = this.masterDaoHelper.select(sql, dsMoParam);

        // An existing group keeps the type from its first row and becomes read-only. A new group
        // defaults to type 1 and stays editable.
        if (bsMo.isNotEmpty()) {
            result.setInt("mo_grp_type", bsMo.get(0).getInt("mo_grp_type"));
            result.setString("readonly", "y");
        } else {
            result.setInt("mo_grp_type", 1);
            result.setString("readonly", "n");
        }
        return result;
    }

    /**
     * 加入生产单组
     */
    private DataRow addToMoGrps(Params params) {
        // Marks the request as SMT before passing it on.
        params.setString("is_smt", "y");
        return this.bsService.addToMoGrps(params);
    }

    /**
     * 查询生产单组明细
     */
    private DataRow getMoGroupDt(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "mo_grp", 3L);
        // 返回结果
        DataRow result = new DataRowImpl();
        // Asks for group detail of phase type 2.
        params.setInt("phase_type", 2);
        // 获取生产单组
        DataRow groupDtResult = this.bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));
        return result;
    }

    /**
     * 计算相似度
     */
    private DataRow calculateSimilarity(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        return this.getSimilarity(params);
    }

    /**
     * 计算相似度
     */
    private DataRow getSimilarity(Params params) {
        /** 获取生产单组 */
        DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt", DataTable.class);
        List<String> moCodeList = new ArrayList<>();
        int count = 0;
        // An empty group binds a placeholder so the IN list is never empty. count stays 0, and
        // since HAVING count(1)=0 never holds, tmp_same is empty and the rate is 0.
        if (dsMoGrpDt.getRows().size() == 0){
            moCodeList.add("''");
        }else {
            // The rate is the share of distinct materials present in every listed MO. tmp_mtrl
            // groups by MO and material, so a material counts once per MO, and reaching :count
            // means it appears in all of them. Only rows with quantity above 0 count: tn_qty when
            // bsp0001 is '0' or missing, otherwise tn_qty_s. Example: 3 MOs, 10 distinct
            // materials, 4 shared by all three gives 4*100/10 = 40.00.
            moCodeList = dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
            // count is the list size, not the number of distinct MOs found. A duplicated mo_code,
            // or an MO with no qualifying rows, makes :count unreachable, so the rate is 0.
            count = moCodeList.size();
        }

        /** 查询当前生产单组（根据审核参数，过滤掉数量可为0的部件） */
        StringBuilder str = new StringBuilder();
        str.append("with tmp_mtrl as ").append("\n")
                .append("(select a.mo_code, b.mtrl_code ").append("\n")
                .append("from bs_mo a ").append("\n")
                .append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code ").append("\n")
                .append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' ").append("\n")
                .append("where 1=1 and a.org_code=:org_code ").append("\n")
                .append("and a.mo_code in (:mo_code_list) ");
        /** 审核参数过滤是否可为0 */
        str.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 ")
                //分组
                .append("group by a.mo_code,b.mtrl_code), ").append("\n")
                //所有生产单共有的物料
                .append("tmp_same as ( ").append("\n")
                .append("select mtrl_code ").append("\n")
                .append("from tmp_mtrl ").append("\n")
                .append("group by mtrl_code ")
                .append("having count(1)=:count ")
                .append("), ").append("\n")
                // 当前生产单各部件物料所有成分
                .append("tmp_all as ( ").append("\n")
                .append("select mtrl_code from tmp_mtrl ")
                .append("group by mtrl_code ").append(") ").append("\n")
                .append("select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet ").append("\n")
                .append("from (select count(1) all_cn from tmp_all) a left join (select count(1) same_cn from tmp_same) b on 1=1");
        DataRow queryParam = DataRowImpl.create();
        queryParam.setString("org_code", params.getString("org_code"));
        queryParam.setObject("mo_code_list", moCodeList);
        queryParam.setInt("count", count);
        DataRow groupDt = this.masterDaoHelper.selectOne(str.toString(), queryParam);
        return groupDt;
    }

    /*
     *查询可加入工单组的列表
     */
    private DataRow queryMoGrpList(Params params) {
        DataTable bsMoGrpList = params.getObject("bs_mo_grp_list", DataTable.class);
        DataRow result = new DataRowImpl();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" select a.org_code,b.pl_code,a.mo_code,a.phase_code,a.mo_type,f.phase_name,e.mtrl_code prod_code,a.p_qty,b.pbdate,b.pedate,a.pt_code,a.mo_stat,a.mo_mp_stat,a.is_bonded,a.fl_rule,a.mtrl_mp_stat,e.mtrl_name prod_name,e.mtrl_desc prod_desc,a.remark,a.mo_grp, a.mo_grp_type\n");
        sqlBuilder.append("from bs_mo a \n");
        sqlBuilder.append("  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        sqlBuilder.append("  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n");
        sqlBuilder.append("  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='2'\n");//制程类型-SMT
        sqlBuilder.append("where 1=1\n");
        sqlBuilder.append("  and a.org_code=:org_code \n");
        sqlBuilder.append("  and a.mo_stat in (1,2,5) \n");
        sqlBuilder.append("  and a.is_cancel=N'n' \n");
        sqlBuilder.append("  and a.is_over=N'n' \n");
        // Keeps only orders that belong to no group (null or empty mo_grp) or already belong to
        // the group given in :mo_grp.
        sqlBuilder.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
        sqlBuilder.append("and a.mo_type in (0,3) \n");
        sqlBuilder.append(" and a.include_pos= 1  \n");
        sqlBuilder.append("   and a.phase_code=:phase_code\n");
        sqlBuilder.append("   and a.mo_code not in (:mo_code_list) ");
        // The line filter is applied only when pl_code is present and not empty.
        if (params.existsAndNotEmpty("pl_code")) {
            sqlBuilder.append(" and b.pl_code=:pl_code ");
        }
        sqlBuilder.append(" order by a.phase_code,b.pl_code,b.pbdate "); //排序

        DataTable moGrpDt = new DataTable();
        // Mo codes from bs_mo_grp_list are the ones kept out of the result.
        List<String> moCodeList = bsMoGrpList.stream().map( o -> o.getString("mo_code")).collect(Collectors.toList());
        // With no codes to exclude, a single blank is bound so the not in list still has a value
        // and one query runs.
        if (moCodeList.isEmpty()) {
            params.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(sqlBuilder.toString(), params);
        } else {
            // The codes are split by BsUtils.splitList with size 500. The same query runs once per
            // group, and its rows are appended in group order.
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                // This overwrites mo_code_list on the caller's params on each pass, so the caller
                // sees the last group afterwards.
                params.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(sqlBuilder.toString(), params);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }

        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.getRows().get(i);
            // Each returned row gets a new uuid, so the same order gets a different global_id on
            // every call.
            groupRow.setString("global_id", uuidHelper.next());
        }

        result.setObject("mo_grp_dt", moGrpDt);
        return result;
    }

    /*
     *从工单组移除工单
     */
    private DataRow remFromMoGrps(final Params params) {
        return bsService.remFromMoGrps(params);
    }

    /**
     * 工单组保存
     */
    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    public DataRow saveMoGrp(@RequestBody final Params params) {
        // Phase type 2 marks SMT, the same value the group query filters on through bs_phase.
        params.setInt("phase_type", 2);//用来区分是否是SMT

        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
        // A new group code is generated only for "add_group". In every other case mo_grp_code is
        // passed on as an empty string.
        if ("add_group".equals(moGrp)) {
            // 生成mo_grp_code
            DataRow moGrpParams = new DataRowImpl();
            moGrpParams.setString("org_code", params.getString("org_code"));
            moGrpParams.setString("dn_rule_code", "BS_MO_GRP");

            moGrpCode = bsService.createCode(moGrpParams);
        }
        params.setString("mo_grp_code", moGrpCode);
        params.setString("is_smt", "y");
        return bsService.saveMoGrp(params);
    }

    /**
     * SMT工单撤销.
     */
    @ResponseBody
    @RequestMapping(value = "/moCancelForSmt", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow moCancelForSmt(@RequestBody final Params params) {
        // The check runs before any change, and its row supplies the old_* values used in the
        // update and the log.
        DataRow dsMo = bsMoCheckCancelOrDelForSmt(params);

        String dsBindLpnSql = "select lpn_id, lpn, feeder_code \n"
                + "from bs_mn_lpn \n"
                + "where org_code = :org_code \n"
                + "and mn_code = :mo_code \n"
                + "and is_bind= 'y' ";
        DataTable dsBindLpn = masterDaoHelper.select(dsBindLpnSql, params);//已绑定上料位置的料卷
        for (int i = 0; i < dsBindLpn.size(); i++) {

        }

        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("is_cancel", "y");
        updateMoParam.setString("cancel_user", this.requestHelper.getUser().getUserCode());
        // Server time, not client time. The log reuses this same value.
        updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("cancel_cause")) {
            updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
        }
        // The old_* fields carry the values as read before the change, taken from dsMo and the
        // request keys.
        updateMoParam.setObject("old_is_cancel", "n");
        updateMoParam.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        updateMoParam.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        updateMoParam.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        updateMoParam.setObject("old_org_code", params.getString("org_code"));
        updateMoParam.setObject("old_mo_code", params.getString("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getString("is_over"));
        updateMoParam.setObject("old_mo_stat", dsMo.getInt("mo_stat"));
        // 更新工单
        masterDaoHelper.updateTable("bs_mo", updateMoParam);

        // 工单日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_is_cancel", "n");
        otherRow.setObject("is_cancel", "y");
        otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));
        otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));
        otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        // The log takes the cause straight from the request, even when it is absent. The update
        // above sets it only when it is non-empty.
        otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
        bsService.insertBsDocLog(bsLogDto);


        String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n"
                + "from bs_mn_lpn \n"
                + "where org_code = :org_code \n"
                + "and mn_code = :mo_code \n"
                + "and lpn_mp_stat = 1 ";//已装载上线的
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, params);//料卷
        // Every roll still at lpn_mp_stat 1 is moved to 4, with one update and one log entry per
        // roll.
        for (int i = 0; i < dsLpn.size(); i++) {// 可以更新的和不可以更新的，都更新为已卸载
            DataRow dsLpnRow = dsLpn.get(i);
            DataRow updateDsLpnParam = DataRowImpl.create();
            updateDsLpnParam.setInt("lpn_mp_stat", 4);//LPN状态-已卸料
            updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));
            updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);
            // Each roll is logged separately under the same event code as the order.
            insertBsLog(dsLpnRow);//日志

        }
        // Returns the update row, which holds the new cancel values and the old_* values.
        return updateMoParam;
    }

    /**
     * Logs one roll's change of lpn_mp_stat from its read value to 4, keyed by org, lpn_id, lpn
     * and material.
     */
    private void insertBsLog(DataRow dsLpnRow) {
        // insert bs log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);//LPN状态-已卸料
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

	/**
	 * 批量删除
	 */
	@ResponseBody
	@RequestMapping(value = "/delMo", method = { RequestMethod.POST }) //删除
	@MasterTransactional
	public DataRow delMo(@RequestBody final Params params) {
		// Batch delete of MOs. A row with wplan_code expands to every MO of that plan, and a row
		// without one targets its mo_code. Each MO must pass the status, packing, progress, label
		// and queue checks before it is deleted. The result holds the totals and up to four error
		// messages.
		DataRow result = new DataRowImpl();
		DataTable dsDelMo = params.getObject("dsdelmo", DataTable.class);
		List<String> dsDelFalse = new ArrayList<String>();
		int  okNum = 0;
		int ngNum = 0;
		DataTable dsDel = new DataTable();
		String aFlg  = "n";
		StringBuilder errMsg = new StringBuilder();
		DataTable tmpWplan = new DataTable();
		String aWplanCodeOrg = "";
		for(int i=0; i<dsDelMo.size(); i++) {
			DataRow dsDelMoRow = dsDelMo.get(i);
			aFlg = "n";
			String orgCode = dsDelMoRow.getString("org_code");
			String moCode = dsDelMoRow.getString("mo_code");
			String wplanCode;
			if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
				wplanCode = dsDelMoRow.getString("wplan_code");
			} else {
				wplanCode = "";
			}
			dsDelMoRow.getInt("bom_side");
			StringBuilder dsMoSql = new StringBuilder();
			DataTable dsMo = new DataTable();
			DataRow dsMoParam;
			if (!wplanCode.isEmpty()) { //按分配单取出执行的工单
				// Plans already loaded by an earlier row are skipped, so a plan listed on several
				// rows is checked only once.
				boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(o ->
						orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")));
				if (judgeExistWplanCode) {
					continue;
				}
				aWplanCodeOrg = "";
				// Resolves the origin plan whether the given code is itself an origin or a plan
				// derived from one. When an origin is found, every MO under any plan sharing it is
				// fetched, not just those of the given plan.
				String wplanSql = "select max(wplan_code_org) wplan_code_org \n"+
								"from bs_wplan \n"+
								"where org_code = :org_code \n" +
								"and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
				DataRow wplanParam = DataRowImpl.create();
				wplanParam.setString("org_code", orgCode);
				wplanParam.setString("awplan_code", wplanCode);
				DataRow wplanRow = masterDaoHelper.selectOne(wplanSql,wplanParam);
				if (null != wplanRow && wplanRow.existsAndNotEmpty("wplan_code_org")) {
					aWplanCodeOrg = wplanRow.getString("wplan_code_org");
				}
				if (aWplanCodeOrg.isEmpty()) {
					dsMoParam = DataRowImpl.create();
					dsMoParam.setString("org_code", orgCode);
					dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
									"from bs_mo \n"+
									"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
									"where bs_mo.org_code=:org_code \n");
					dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");//按分配单取出执行的工单
					dsMoParam.setString("wplan_code", wplanCode);
					dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
				} else {
					dsMoParam = DataRowImpl.create();
					dsMoParam.setString("org_code",dsDelMoRow.getString("org_code"));
					dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
					dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
									"from bs_mo \n"+
									"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
									"where bs_mo.org_code=:org_code \n" +
									"and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
					dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
				}
			}else{
				dsMoParam = DataRowImpl.create();
				dsMoParam.setString("org_code", orgCode);
				dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
								"from bs_mo \n"+
								"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
								"where bs_mo.org_code=:org_code \n");//按工单取出工单
				dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
				dsMoParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
				dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);

			}
			// Nothing found for this row counts as one failure.
			if (dsMo.isEmpty()) {
				String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code","org_code"});
				// ngNum counts every failure, but only the first four messages (ngNum 0 to 3
				// before the increment) go into errMsg.
				if(ngNum++ <= 3){
					if(errMsg.length() > 0){
						errMsg.append("\n");
					}
					errMsg.append(message);
				}

			} else {
				for (int j = 0; j < dsMo.size(); j++) {
					DataRow dsMoRow = dsMo.get(j);
					// MOs with include_pos 1 and is_prochk "y" cannot be deleted, whatever their
					// status.
					if(1 == dsMoRow.getInt("include_pos") && "y".equals(dsMoRow.getString("is_prochk"))){
						String message = messageHelper.getAsFormat("bs.msg.0751",
								new Object[]{ dsMoRow.getString("mo_code") });
						if(ngNum++ <= 3){
							if(errMsg.length() > 0){
								errMsg.append("\n");
							}
							errMsg.append(message);
						}
						aFlg = "y";
					} else{
						// Only mo_stat 1 may go on to the deeper checks below.
						if(1 != dsMoRow.getInt("mo_stat")) {
							String message = checkHelper.getColumnStatNotOptMsg(dsMoRow,
									"mo_code", "mo_stat");
							if(ngNum++ <= 3){
								if(errMsg.length() > 0){
									errMsg.append("\n");
								}
								errMsg.append(message);
							}
							aFlg = "y";
						}else{
							DataRow checkParam = DataRowImpl.create();
							checkParam.setString("org_code",orgCode);
							checkParam.setString("mo_code",dsMoRow.getString("mo_code"));
							try {
								bsMoCheckCancelOrDelForSmt(checkParam);
							} catch (Exception e) {
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(e.getMessage());
								}
								aFlg = "y";
								continue;
							}
							//判断该工单是否已经包装作业
							String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
							DataRow dsLpnParam = DataRowImpl.create();
							dsLpnParam.setString("org_code",orgCode);
							dsLpnParam.setString("mo_code",dsMoRow.getString("mo_code"));
							// Packing records (bs_mn_lpn keyed by mn_code) block deletion.
							if(masterDaoHelper.hasData(dsLpnSql,dsLpnParam)){
								String message = messageHelper.getAsFormat("bs.msg.0683",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}
							//判断工单进度是否有生产数量
							String dsQtySql = "select 1 \n"+
											"from bs_mo_prog \n"+
											"where org_code=:org_code and mo_code=:mo_code \n"+
											"and t_qty>0 \n"+
											"union all \n"+
											"select 1 \n"+
											"from bs_mo_prog_wp \n"+
											"where org_code=:org_code and mo_code=:mo_code and wp_tqty>0";
							DataRow dsQtyParam = DataRowImpl.create();
							dsQtyParam.setString("org_code",orgCode);
							dsQtyParam.setString("mo_code",dsMoRow.getString("mo_code"));
							// Any produced quantity in bs_mo_prog or bs_mo_prog_wp blocks
							// deletion.
							if(masterDaoHelper.hasData(dsQtySql,dsQtyParam)){
								String message = messageHelper.getAsFormat("bs.msg.0684",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}

							//物料标签判断该工单是否存在SFC单
							String dsLbSql = "select 1 \n"+
											"from mes_mo_lb \n"+
											"where org_code = :org_code \n"+
											"and mo_code = :mo_code";
							DataRow dsLpParam = DataRowImpl.create();
							dsLpParam.setString("org_code",orgCode);
							dsLpParam.setString("mo_code",dsMoRow.getString("mo_code"));
							if(masterDaoHelper.hasData(dsLbSql,dsLpParam)){
								String message = messageHelper.getAsFormat("bs.msg.3029",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}

							//判断该工单是否存在180天内的未过账队列记录
							String dsQueSql = "select 1 \n"+
											"from bs_queue \n"+
											"where org_code = :org_code \n"+
											"and mo_code = :mo_code \n"+
											"and trx_post='n' \n"+
											"and is_del='n' \n"+
											"and trx_date >= :date ";
							DataRow dsQueParam = DataRowImpl.create();
							dsQueParam.setString("org_code",dsMoRow.getString("org_code"));
							dsQueParam.setString("mo_code",dsMoRow.getString("mo_code"));
							// Only unposted queue records from the last 180 days of server time
							// block deletion. Older ones are ignored.
							dsQueParam.setDate("date",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));// 距离当前时间超过180天 不判断
							if(masterDaoHelper.hasData(dsQueSql,dsQueParam)){
								String message = messageHelper.getAsFormat("bs.msg.0752",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}
						}
						// An MO is queued for deletion only while no failure has set aFlg to "y".
						if("n".equals(aFlg)){
							DataRowImpl dsDelRow = new DataRowImpl();
							dsDelRow.setString("org_code",dsMoRow.getString("org_code"));
							dsDelRow.setString("wplan_code",dsMoRow.getString("wplan_code"));
							dsDelRow.setString("mo_code",dsMoRow.getString("mo_code"));
							dsDelRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
							dsDelRow.setInt("mo_stat",dsMoRow.getInt("mo_stat"));
							dsDelRow.setString("is_tf_lock",dsMoRow.getString("is_tf_lock"));
							dsDelRow.setString("is_prochk",dsMoRow.getString("is_prochk"));
							dsDel.add(dsDelRow);
						}

					}
				}
				// Records the plans just fetched, which the check above uses to skip repeats.
				if(!wplanCode.isEmpty()){  //保留临时一次取得的单号，避免每次取得工单信息
					List<String> wplanCodeList = dsMo.stream()
							.map(o -> o.getString("wplan_code")).distinct()
							.collect(Collectors.toList());
					wplanCodeList.forEach(wplanCodeItem->{
						DataRowImpl tempWplanParam = new DataRowImpl();
						tempWplanParam.setString("org_code",orgCode);
						tempWplanParam.setString("wplan_code",wplanCodeItem);
						tmpWplan.add(tempWplanParam);
					});
				}

				//分配单中有工单不可删除时，该分配单取出的工单都不删除
				if("y".equals(aFlg) && !wplanCode.isEmpty()){
					List<String> moList = new ArrayList<String>(16);
					dsMo.forEach(moItem ->moList.add(dsDelMoRow.getString("org_code")+moItem.getString("mo_code")));
					if(!moList.isEmpty()){
						List<DataRowImpl> dsDelList = dsDel.stream().filter(o -> !moList.contains(o.getString("org_code")+o.getString("mo_code"))).collect(Collectors.toList());
						dsDel.clear();
						dsDel.addRows(dsDelList);
					}
				}
			}
		}

		if(dsDel.isEmpty()){
			String message = "";
			if(ngNum == 0) {
				message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
						new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} );
			}else{
				// With errors and nothing left to delete, the whole batch is reported as failed.
				// For example, 5 rows with 2 errors report 0 successes and 5 errors.
				ngNum = dsDelMo.size();
				message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
						new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} ) +"\n"+ errMsg.toString();
			}
			result.setString("result_message",message);
			result.setInt("total_count",dsDelMo.size());
			result.setInt("total_success_count" ,dsDelMo.size()-ngNum);
			result.setInt("total_error_count",ngNum);
			return result;
		}

		// Delete in groups of rows that share org_code and wplan_code, starting from the last row.
		// Each pass removes its whole group, so the loop ends once every group is done. Rows with
		// an empty wplan_code form one group per org.
		while(dsDel.isNotEmpty()){
			int  dsDelSize = dsDel.size();
			DataRow dsDelRow = dsDel.get(dsDelSize-1);
			String  orgCode = dsDelRow.getString("org_code");
			String  wplanCode = dsDelRow.getString("wplan_code");
			DataTable dsSubDel = new DataTable();
			List<DataRowImpl> dsSubDelList = dsDel.stream().filter(o -> wplanCode.equals(o.getString("wplan_code")) && orgCode.equals(o.getString("org_code"))).collect(Collectors.toList());
			dsSubDel.addRows(dsSubDelList);
			for(int j = 0; j<dsSubDel.size(); j++){
				DataRow dsSubDelRow = dsSubDel.get(j);
				bsService.bsInnerDelMo(dsSubDelRow);
				if(wplanCode.isEmpty()){
					okNum++;
				}
			}
			if(!wplanCode.isEmpty()){
				okNum = okNum + dsSubDel.size();
			}
			List<DataRowImpl> newDsDel = dsDel.stream().filter(o -> !(orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")))).collect(Collectors.toList());
			dsDel.clear();
			dsDel.addRows(newDsDel);
		}

		String message = "";
		if(ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} );
		}else{
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} ) + "\n"+ errMsg.toString();
		}
		result.setString("result_message",message);
		result.setInt("total_count",dsDelMo.size());
		result.setInt("total_success_count" ,dsDelMo.size()-ngNum);
		result.setInt("total_error_count",ngNum);
		return result;
	}

	//工单本身删除判断
	private DataRow bsMoCheckCancelOrDelForSmt(DataRow param) {
		// Created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String  orgCode  = param.getString("org_code");
		String moCode = param.getString("mo_code");
		DataTable dsTf = new DataTable();
		DataRow moParams = DataRowImpl.create();
		moParams.setString("model_code","bs_mo");
		moParams.setLong("check_type",1L);
		moParams.setString("org_code",orgCode);
		moParams.setString("mo_code", moCode);
		DataRow dsMo = checkHelper.checkData(moParams);
		//检测数据，如果取消标识为y，报错
		if ("y".equals(dsMo.getString("is_cancel"))) {
			String canCelDate = format.format(dsMo.getDate("cancel_date"));
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514",
					new Object[]{ dsMo.getString("mo_code"),
							dsMo.getString("cancel_user"),
							canCelDate,
							dsMo.getString("cancel_cause")
					}));
		}

		if ("y".equals(dsMo.getString("is_over"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",
					new Object[]{
							dsMo.getString("mo_code")
					}));
		}
		// Only mo_stat 1 or 5 passes here.
		if (1 != dsMo.getInt("mo_stat") &&
				5 != dsMo.getInt("mo_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo,
					"mo_code", "mo_stat"));
		}
        // Open transfers (tf_stat 1) where this MO is the target, or is the source with a
        // non-empty target. A null or '' mo_code_t is mapped to '-' so the source branch leaves it
        // out.
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n" +
						"from bs_mo_tf \n" +
						"where org_code=:org_code and tf_stat=1 \n" +
						"and (mo_code_t=:mo_code or mo_code=:mo_code and (case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
		DataRow dsTfParam = DataRowImpl.create();
		dsTfParam.setString("org_code",orgCode);
		dsTfParam.setString("mo_code",moCode);
		dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
		if (dsTf.isEmpty()) {  //工单转移单
			return dsMo;
		}
		// The MO is the source of an open transfer.
		List<DataRowImpl> dsTfMoList = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors.toList());
		if (dsTfMoList.size() >0) {
			String message = messageHelper.getAsFormat("bs.msg.0697",
					new Object[]{ dsMo.getString("mo_code") });
			throw new BusinessException(message);
		}
		// The MO is the target of an open transfer. The message names the source MO of the first
		// such transfer.
		List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code_t"))).collect(Collectors.toList());
		if (dsTfMoTlist.size() >0) {
			String message = messageHelper.getAsFormat("bs.msg.0698",
					new Object[]{ dsMo.getString("mo_code"),dsTfMoTlist.get(0).getString("mo_code") });
			throw new BusinessException(message);
		}
		return dsMo;
	}

	/**
	 * Removes an order and all its dependent rows, resets its plan and any child-order plans to
	 * status 0, and writes a delete log.
	 */
	@MasterTransactional
	private void delMosData(DataRow dsDelParam, DataRow dsDelRow, String aFlg, List<String> moArr) {
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code", dsDelParam.getString("org_code"));
		delparam.setString("mo_code", dsDelParam.getString("mo_code"));
		delparam.setInt("mo_stat", dsDelParam.getInt("mo_stat"));
		delparam.setString("is_tf_lock", dsDelParam.getString("is_tf_lock"));
		delparam.setString("is_prochk", dsDelParam.getString("is_prochk"));
		
		// The order header is removed only when mo_stat, is_tf_lock and is_prochk all match the
		// given values, but the child deletes below run regardless of whether this one removed a
		// row.
		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code and mo_stat = :mo_stat and is_tf_lock = :is_tf_lock and is_prochk = :is_prochk";
		masterDaoHelper.update(delMoSql, delparam);

		String delMoSmtSql = " delete from bs_mo_smt where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSmtSql, delparam);
		
		String delMoTpSql = " delete from bs_mo_tp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpSql, delparam);
		
		String delMoTpStruSql = " delete from bs_mo_tpstru where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpStruSql, delparam);
		
		String delMoTpWpSql = " delete from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpWpSql, delparam);
		
		String delMoLbStdaccSql = " delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoLbStdaccSql, delparam);
		
		String delMoFstSql = " delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoFstSql, delparam);

		String delMoMtrllocSql = " delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMtrllocSql, delparam);

		String delMoMnMtoolSql = " delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMnMtoolSql, delparam);

		String delMoMnPostSql = " delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMnPostSql, delparam);

		String delMoSchedSql = " delete from bs_mo_sched where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSchedSql, delparam);

		String delMoSchedWpSql = " delete from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSchedWpSql, delparam);

		String delMoProgSql = " delete from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgSql, delparam);

		String delMoProgWpSql = " delete from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgWpSql, delparam);

		String delMoRmaSql = " delete from bs_mo_rma where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoRmaSql, delparam);
		
		// The bs_mn_* tables key on mn_code, which is matched against the order code.
		String delMoStoreSql = " delete from bs_mn_store where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoStoreSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);
		
		String delMoAnalySql = " delete from bs_mo_analy where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoAnalySql, delparam);
		
		String delMnMtrlBakSql = " delete from bs_mn_mtrl_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlBakSql, delparam);
		
		String delMoMtrllocBakSql = " delete from bs_mo_mtrlloc_bak where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMtrllocBakSql, delparam);
		
		String delMnOptsBakSql = " delete from bs_mn_opts_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnOptsBakSql, delparam);
		
		// A complex order owns child orders whose complex_mo_code is this code; each child that
		// has a plan loses its bs_mo, bs_mn_mtrl and bs_mn_opts rows, and its plan is set back to
		// wplan_stat 0.
		if ("y".equals(dsDelRow.getString("is_complex_mo"))) {
			DataRow cmpMoParam = DataRowImpl.create();
			cmpMoParam.setString("org_code", dsDelRow.getString("org_code"));
			cmpMoParam.setString("mo_code", dsDelRow.getString("mo_code"));
			String cmpMoSql = "select org_code,mo_code,wplan_code \n"
					+ "from bs_mo \n"
					+ "where org_code=:org_code and complex_mo_code=:mo_code and wplan_code is not null";
			DataTable dsCmpMo = masterDaoHelper.select(cmpMoSql, cmpMoParam);
			for (int i = 0; i < dsCmpMo.getRows().size(); i++) {
				DataRowImpl dsCmpMoRow = dsCmpMo.getRows().get(i);
				delMoAndMnData(dsCmpMoRow);
				
	            DataRow wplanParams =   DataRowImpl.create();
		        wplanParams .setString("model_code","bs_wplan");
				wplanParams .setLong("check_type",1L);
				wplanParams .setString("org_code",dsCmpMoRow.getString("org_code"));
				wplanParams .setString("wplan_code",dsCmpMoRow.getString("wplan_code"));
				
				DataRow wplanRow = checkHelper.checkData(wplanParams);
				
				DataRow updateWplanParam =DataRowImpl.create();
				updateWplanParam.setInt("wplan_stat", 0);
				// The plan's current status, read just above, goes in as old_wplan_stat together
				// with the old_ key values.
				updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
	            updateWplanParam.setObject("old_org_code", dsCmpMoRow.getString("org_code"));
	            updateWplanParam.setObject("old_wplan_code", dsCmpMoRow.getString("wplan_code"));
				masterDaoHelper.updateTable("bs_wplan", updateWplanParam );
				
			}
		}
		
		// An order without a plan skips the reset but is still logged below.
		if (dsDelRow.existsAndNotEmpty("wplan_code")) {
			String txtOrg = dsDelRow.getString("org_code");
			String txtWplan = dsDelRow.getString("wplan_code");
			StringBuilder str = new StringBuilder();
			String txt = str.append(txtOrg).append("|").append(txtWplan).toString();
			// The key is "org_code|wplan_code", so a plan shared by several orders in one batch is
			// reset and logged only once; moArr is the caller's list and keeps these keys across
			// calls.
			if (!moArr.contains(txt)) {
				// Java passes aFlg by value, so setting it here only steers the log step below;
				// the caller's own value stays unchanged.
				aFlg = "y";
				moArr.add(txt);
			
				DataRow wplanParams =     DataRowImpl.create() ;
		        wplanParams .setString("model_code","bs_wplan");
				wplanParams .setLong("check_type",1L);
				wplanParams .setString("org_code",dsDelRow.getString("org_code"));
				wplanParams .setString("wplan_code",dsDelRow.getString("wplan_code"));
				DataRow wplanRow = checkHelper.checkData(wplanParams) ;
				
				DataRow updateWplanParam = DataRowImpl.create() ;
				updateWplanParam.setInt("wplan_stat", 0);
				updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
	            updateWplanParam.setObject("old_org_code", dsDelRow.getString("org_code"));
	            updateWplanParam.setObject("old_wplan_code", dsDelRow.getString("wplan_code"));
				masterDaoHelper.updateTable("bs_wplan", updateWplanParam );
			
			}
		}
		
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
		bsLogDto.getBody().setString("doc_code", dsDelRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		bsLogDto.getBody().setString("remark", dsDelRow.getString("wplan_code"));
		// The log gets a bs_wplan entry only when this call reset the plan itself, not when an
		// earlier call in the batch already did.
		if ("y".equals(aFlg)) {
			DataRow wplan = DataRowImpl.create();
	        wplan .setString("model_code","bs_wplan");
	        wplan .setLong("check_type",1L);
	        wplan .setString("org_code",dsDelRow.getString("org_code"));
	        wplan .setString("wplan_code",dsDelRow.getString("wplan_code"));
			DataRow wplanData = checkHelper.checkData(wplan );
			DataRow otherRow = bsLogDto.add("bs_wplan");
			otherRow.setObject("old_wplan_stat", wplanData.getInt("wplan_stat"));
			otherRow.setObject("wplan_stat", 0);
		}
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * Used only for child orders of a complex order; clears just the header and the material and
	 * option rows.
	 */
	private void delMoAndMnData(DataRow dsCmpMoRow) {
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code", dsCmpMoRow.getString("org_code"));
		delparam.setString("mo_code", dsCmpMoRow.getString("mo_code"));
		
		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);		
	}

	/**
	 * Production time is p_qty / std_cy * 60, rounded up to the INT column scale; for example,
	 * p_qty 90 and std_cy 60 give 1.5 * 60 = 90.
	 */
	private DataRow getPeDateForMo(Params params) {
		// std_cy is checked before it is used as the divisor below.
		checkHelper.checkNumberDataRow(params, "std_cy", 515L);
		BigDecimal pQty = params.getNumeric("p_qty");
		BigDecimal stdCy = params.getNumeric("std_cy");
		BigDecimal mid = NumberUtils.divide(pQty, stdCy);
		BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(),
				RoundingMode.UP);
		params.setNumeric("pdt_times", pdtTimes);
		return bsService.getPeDateForMo(params);
	}

	/**
	 * Returns the display name of the lowest active analysis type among 1 to 4, or "n" when there
	 * is none.
	 */
	private DataRow getAnalyInfoType() {
		DataRow result = new DataRowImpl();
		String anayInfoTypeSql = "select min(anay_info_type) anay_info_type \n"
				+ "from bs_anay_info \n"
				+ "where anay_info_stat=1 and anay_info_type in (1,2,3,4)";
		DataRow anayInfoTypeRow = masterDaoHelper.selectOne(anayInfoTypeSql);
		// min() over no rows still returns one row with a null value, so an empty value also falls
		// back to "n".
		if (anayInfoTypeRow != null && anayInfoTypeRow.existsAndNotEmpty("anay_info_type")) {
			String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", anayInfoTypeRow.getInt("anay_info_type"));
			result.setObject("anay_info_type", anayInfoType);
		}else {
			result.setObject("anay_info_type", "n");
		}

		return result;
	}

	// 工单拆分
	@ResponseBody
	@MasterTransactional
	@RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
	public DataRow bsMoSplit(@RequestBody final Params params) {

		// 原始信息
		final DataRow dsOrgMo = params.getObject("dsOrgMo", DataRow.class);
		// 新工单信息
		final DataTable dsNewMo = params.getObject("dsNewMo", DataTable.class);
		// Each new row's mo_str links it to its store rows. After the split it holds the generated
		// order code.
		final DataTable dsNewStore = params.getObject("dsNewStore", DataTable.class);
		final String aOrgCode = dsOrgMo.getString("org_code");
		final String aMoCode = dsOrgMo.getString("mo_code");
		dsOrgMo.getInt("mo_stat");
		// 原始工单计划开始日期
		final Date aOrgPbdate = params.getDate("org_pbdate");
		// 原始工单计划结束日期
		final Date aOrgPedate = params.getDate("org_pedate");
		
		// Only new orders on the same line as the original are checked for date overlap, against
		// the original plan dates sent in the request.
		dsNewMo.forEach(row -> {
			if(dsOrgMo
					.getString("pl_code")
					.equals(row.getString("pl_code"))){
				final boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
				if (overLap) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
				}
			}
		});

		// 安装面
		final int bomSide = dsOrgMo.getInt("bom_side");

		if (dsNewMo.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770"));
		}

		/*
		 * 核对拆分信息
		 */
		final Set<String> newMoStrSet = dsNewMo
				.stream()
				.collect(Collectors.groupingBy(o -> o.getString("mo_str")))
				.keySet();

		final Set<String> newStoreMoStrSet = dsNewStore
				.stream()
				.collect(Collectors.groupingBy(o -> o.getString("mo_str")))
				.keySet();

		// Every new order must have at least one store row. Store rows without a matching new
		// order are not rejected here.
		for (final String moStr : newMoStrSet) {
			if (!newStoreMoStrSet.contains(moStr)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
			}
		}

		/*
		 * ds_new_mo 中的每个工单在 ds_new_store 中必须存在，否则报错
		 */
		final List<String> storeMoStrList = dsNewStore
				.stream()
				.map(o -> o.getString("mo_str"))
				.collect(Collectors.toList());

		for (int i = 0; i < dsNewMo.size(); i++) {
			final String moStr = dsNewMo
					.get(i)
					.getString("mo_str");
			if (!storeMoStrList.contains(moStr)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
			}
		}

		/*
		 * 发起拆分
		 */

		BigDecimal aQty = BigDecimal.ZERO;

		// 新工单
		final DataTable tmpMo = new DataTable();
		// 新表 物料
		final DataTable tmpMn = new DataTable();
		final DataTable tmpOpts = new DataTable();
		final DataTable tmpSched = new DataTable();
		final DataTable tmpSmt = new DataTable();

		final DataRow oldMoDsParam = DataRowImpl.create();
		oldMoDsParam.setString("model_code", "bs_mo");
		oldMoDsParam.setLong("check_type", 1);
		oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
		oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
		final DataRow oldMoDs = checkHelper.checkData(oldMoDsParam);
		// Only orders whose mo_stat is 1 or 5 in the database may be split. The stored row is read
		// here, not the request copy.
		if (!(1 == oldMoDs.getInt("mo_stat") || 5 == oldMoDs.getInt("mo_stat"))) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
		}
		// 取消作废的表单不能拆分
		if("y".equals( oldMoDs.getString("is_cancel"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544",oldMoDs.getString("mo_code")));
		}
		// 结案的单据不能拆
		if("y".equals(oldMoDs.getString("is_over"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545",oldMoDs.getString("mo_code")));
		}
		// 锁帐的单据不能拆分
		if("y".equals(oldMoDs.getString("is_tf_lock"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0689",oldMoDs.getString("mo_code")));
		}
		
		// 申请生产数量与实际不符，刷新后重试
		if(NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"),dsOrgMo.getNumeric("p_qty"))){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0546",oldMoDs.getString("mo_code")));
		}
		// 已齐料检查的工单不能拆分
		if (1 == oldMoDs.getInt("include_pos") && "y".equals(oldMoDs.getString("is_prochk"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0751",oldMoDs.getString("mo_code")));
		}
		
		final String anayInfoTypeSql = 
				"select min(anay_info_type) anay_info_type \n" +
				"from bs_anay_info \n" + 
				"where anay_info_stat=1 and anay_info_type in (1,2,3,4)";
		
		// The split is refused while any analysis of type 1 to 4 is in status 1. The message names
		// the lowest such type.
		DataRow dsAnaly = masterDaoHelper.selectOne(anayInfoTypeSql);
		if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
			String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0767", anayInfoType));
		}

		final String moCodeSql = 
				"select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \n" +
				"from bs_mo  \n" + 
				"where bs_mo.org_code = :org_code \n" + 
				"and bs_mo.mo_code_src = :mo_code_src \n";
		final DataRow moCodeParam = DataRowImpl.create();
		moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
		moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
		DataTable moCodeDt=masterDaoHelper.select(moCodeSql,moCodeParam);
		
		int nextSeq = 1;
        if(moCodeDt.isNotEmpty()) {
        	// Picks the existing split with the highest numeric suffix after the last "-". For
        	// example, with MO1-2, MO1-10 and MO1-9 in the table, numbering continues at 11. A
        	// suffix that is not an integer makes parseInt throw.
        	String maxMoCode = moCodeDt.stream().max(Comparator.comparing(dataRow-> //按 mo_code 中"-"后的序号取最大值
               Integer.parseInt(dataRow.getString("mo_code").substring(dataRow.getString("mo_code").lastIndexOf("-")+1)))).get()
               .getString("mo_code");//获取moCode最大值
    		String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-")+1);
    		nextSeq = Integer.parseInt(maxSeq) +1;
        }
        
		// 源头工单尚无拆分出的工单时，新工单序号从1开始
		int dsNewMoSeq = 1;
        
		for (int i = 0; i < dsNewMo.getRows().size(); i++) {

			final DataRow dsNewMoRow = dsNewMo.getRows().get(i);
			// The client-side mo_str is captured before it is overwritten below, because store
			// rows are still matched on the old value.
			final String aMoStr = dsNewMoRow.getString("mo_str");
			final StringBuilder aMoCodeStr = new StringBuilder();
			
			// Without earlier splits numbering starts at 1, and with earlier splits it continues
			// after the highest existing suffix.
			if(moCodeDt.isNotEmpty()) {
				aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
			} else {
				aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
			}

			aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
			dsNewMoRow.setString("mo_str", aMoCodeStr.toString());

			// Every store row carrying the old mo_str is tagged with the generated order code.
			dsNewStore.stream()	
			  .filter(store -> store.getString("mo_str").equals(aMoStr))
			  .forEach(store -> store.setString("mn_code", aMoCodeStr.toString()));

			DataRowImpl tmpMoRow = new DataRowImpl();
			// A new order starts as a copy of every stored column of the original and then
			// overrides code, quantity, line and dates.
			tmpMoRow.addAll(oldMoDs);
			tmpMoRow.setString("mo_code", aMoCodeStr.toString());
			tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));
			tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
			tmpMoRow.setInt("bom_side", bomSide);
			tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
			tmpMoRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
			tmpMoRow.setString("tp_code", dsNewMoRow.getString("tp_code"));

			tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
			tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
			tmpMo.add(tmpMoRow);
			

			DataRowImpl tmpSchedRow = new DataRowImpl();
			tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
			tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
			tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
			tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
			tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
			tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
			tmpSchedRow.setNumeric("person_num", BigDecimal.ZERO);
			tmpSchedRow.setString("is_slock", "n");
			tmpSched.add(tmpSchedRow);

			DataRowImpl tmpSmtRow = new DataRowImpl();
			tmpSmtRow.setString("org_code", dsOrgMo.getString("org_code"));
			tmpSmtRow.setString("mo_code", aMoCodeStr.toString());
			tmpSmtRow.setInt("bom_side", dsOrgMo.getInt("bom_side"));
			tmpSmtRow.setNumeric("joined_board", dsOrgMo.getNumeric("joined_board"));
			tmpSmtRow.setInt("joined_type", dsOrgMo.getInt("joined_type"));
			tmpSmtRow.setInt("joined_mult", dsNewMoRow.getInt("joined_mult"));
			tmpSmtRow.setInt("t_qty_type", dsNewMoRow.getInt("t_qty_type"));
			tmpSmtRow.setInt("twoway_whole_type", dsNewMoRow.getInt("twoway_whole_type"));
			tmpSmtRow.setInt("lbstat_type", dsNewMoRow.getInt("lbstat_type"));
			tmpSmt.add(tmpSmtRow);

		}

		// 原始工单的剩余数量加入dsNewMo
		DataRowImpl dsNewMoParam = new DataRowImpl();
		// The remainder row keeps the original order code and gets the original p_qty minus all
		// new quantities. For example, 1000 − (300 + 200) = 500.
		dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
		dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"),aQty));
		dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
		dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
		dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
		dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
		dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
		dsNewMoParam.setString("tp_code", oldMoDs.getString("tp_code"));
		dsNewMoParam.setInt("joined_mult", oldMoDs.getInt("joined_mult"));
		dsNewMoParam.setInt("t_qty_type", oldMoDs.getInt("t_qty_type"));
		dsNewMoParam.setInt("twoway_whole_type", oldMoDs.getInt("twoway_whole_type"));
		dsNewMoParam.setInt("lbstat_type", oldMoDs.getInt("lbstat_type"));
		dsNewMo.add(dsNewMoParam);
		
		// This can only match the remainder row just appended, since every other row's mo_str was
		// replaced by a generated code, so get(0) always finds it.
		final List<DataRowImpl> oldDsNewMoList = dsNewMo
				.stream()
				.filter(o -> aMoCode.equals(o.getString("mo_str")))
				.collect(Collectors.toList());
		DataRow oldDsNewMoRow = oldDsNewMoList.get(0);

		// The remainder row carries the original plan dates taken from the request.
		oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
		oldDsNewMoRow.setDate("init_pedate", aOrgPedate);

		/*
		 * 处理新单据的物料以及工艺工序
		 * 先构建原始单据的物料数据及工序绑定
		 */
		// 原始工单物料
		final DataRow mtrlDsParams = DataRowImpl.create();
		mtrlDsParams.setString("org_code", aOrgCode);
		mtrlDsParams.setString("mn_code", aMoCode);
		final String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
		DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql,mtrlDsParams);
		

		final DataRow optDsParams = DataRowImpl.create();
		optDsParams.setString("org_code", aOrgCode);
		optDsParams.setString("mn_code", aMoCode);
		final String optDsSql = "select a.*,0 fp_qty from bs_mn_opts a where org_code =:org_code and mn_code=:mn_code order by seq,sku_mn_qty";
		DataTable optDs = masterDaoHelper.select(optDsSql,optDsParams);
		
		
		/*
		 * 按主料组循环处理物料，把组内物料分配到各新工单
		 */
		while (mtrlDs.isNotEmpty()) {
			final String aMainCode = mtrlDs
					.get(0)
					.getString("main_code");
			
			DataTable subMtrlDs = new DataTable();
			final List<DataRowImpl> subMtrl = mtrlDs
					.stream()
					.filter(mtrl -> aMainCode.equals(mtrl.getString("main_code")))
					.collect(Collectors.toList());
			
			subMtrlDs.addRows(subMtrl);
			
			final List<DataRowImpl> isMainList = subMtrl
					.stream()
					.filter(mtrl -> "y".equals(mtrl.getString("is_main")))
					.collect(Collectors.toList());
			
			// 主料组必须有主料
			if( isMainList.size() == 0){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.getRows().get(0).getString("mtrl_code"), aMainCode));
			}
			BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
			// 用量不允许为0
			if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
			}
			
			BigDecimal  aTnQtys =subMtrlDs
					.
					stream()
					.
					map(o -> o.getNumeric("tn_qty"))
					.
					reduce(BigDecimal.ZERO,BigDecimal::add);
			
			BigDecimal  aNnQtys = subMtrlDs
					.
					stream()
					.
					map(o -> o.getNumeric("nn_qty"))
					.
					reduce(BigDecimal.ZERO,BigDecimal::add);

			// 源头工单数量
			BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");
			
			for (int i = 0; i < dsNewMo.size(); i++) {
				
				String nnFull = "";
				String tnFull = "";
				
				// Allocated totals restart at zero for each order, because the remainder rule
				// works within one order.
				BigDecimal aFpNn = BigDecimal.ZERO;
				BigDecimal aFpTn = BigDecimal.ZERO;
				
				// nnFull is "y" only when the group's nn_qty sum equals dosage × source p_qty
				// exactly. For example, dosage 2 and p_qty 1000 require a sum of 2000.
				boolean equalsFlag = NumberUtils.equal(aNnQtys, NumberUtils.multiply(adosage, aSrcPqty));
				if (equalsFlag) {
					nnFull = "y";
				} else {
					nnFull = "n";
				}
				
				boolean biggerFlag = NumberUtils.equal(aTnQtys, NumberUtils.multiply(adosage, aSrcPqty));
				if (biggerFlag) {
					tnFull = "y";
				} else {
					tnFull = "n";
				}
				// aQty is reused here to mean the group's requirement for this order, dosage × the
				// order's p_qty. Its earlier value, the sum of new quantities, has already been
				// used for the remainder row.
				aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));
				
				// 按 tn_qty 升序排序
				List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs
						.stream()
						.sorted(Comparator.comparing(dataRow -> dataRow.getNumeric("tn_qty")))
						.collect(Collectors.toList());
				
				// Sorting by tn_qty ascending puts the row with the largest tn_qty last, and that
				// last row takes the rounding remainder.
				subMtrlDs.clear(); //先将subMtrlDs清空,再放入排序后的记录
				subMtrlDs.addRows(subMtrlDsAfterSort);
				
				// 循环主料组内物料
				for (int j = 0; j < subMtrlDs.size(); j++) {
					
					final DataRow subMtrlDsRow = subMtrlDs.get(j);
					BigDecimal annQty = BigDecimal.ZERO;
					BigDecimal atnQty = BigDecimal.ZERO;
					
					// dsNewMo holds the new orders first and the remainder row last, so by the
					// time the source order is reached, fp_nn and fp_tn in mtrlDs already hold
					// everything given to the new orders. The source order then keeps the original
					// quantity minus that total.
					final boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(aMoCode );
					BigDecimal aTnQty = BigDecimal.ZERO;
					
					// 原始工单
					if(moCodeFlag){
						
						String isSrc = "y";
						int subMtrlSeq = subMtrlDs.get(j).getInt("seq");
						// 序号过滤
						final List<DataRowImpl> mtrlDsSomeSeq = mtrlDs
				        .stream()
				        .filter(x -> x.getInt("seq") == subMtrlSeq)
				        .collect(Collectors.toList());
						// Takes the first mtrlDs row with this seq, which is where the allocation
						// loop stored fp_nn and fp_tn.
						DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
						
						// What remains for the source order is the original tn_qty minus the
						// amount already allocated, floored at zero. For example, 500 with 380
						// allocated leaves 120.
						aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
						BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));  
						
						if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
							aTnQty = BigDecimal.ZERO;
						}
						if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
							nnQty = BigDecimal.ZERO;
						}
						
						final DataRowImpl tmpMnParam = new DataRowImpl();
						tmpMnParam.addAll(subMtrlDsRow);
						tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
						tmpMnParam.setNumeric("nn_qty",nnQty);
						tmpMnParam.setNumeric("tn_qty",aTnQty);
						tmpMnParam.setString("org_code", aOrgCode);
						tmpMnParam.setLong("seq", subMtrlDsRow.getLong("seq"));
						tmpMn.add(tmpMnParam);
						
						final DataRow funSplitMnOptsParam = DataRowImpl.create();
						funSplitMnOptsParam.setString("mo_code",
								dsNewMo.getRows().get(i).getString("mo_str"));
						funSplitMnOptsParam.setString("is_src", isSrc);
						funSplitMnOptsParam.setInt("seq", subMtrlDsRow.getInt("seq"));
						funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
						bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);

					}else{
						
						// 组内最后一条物料分配剩余数量
						if(j == subMtrlDs.size() -1){
							
							// When the group's nn total exactly covers dosage × source p_qty, the
							// last row gets aQty minus what the earlier rows received, so
							// truncation never loses quantity. For example, aQty 600 with an
							// earlier row at 240 leaves 360 for the last row.
							if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
								annQty = NumberUtils.subtract(aQty, aFpNn);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.getRows().get(j).getNumeric("nn_qty"),dsNewMo.getRows().get(i).getNumeric("p_qty"));
								annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							// Rounding uses whole-number precision only when both the source
							// quantity and this row's dosage are integers, otherwise QTY
							// precision. RoundingMode.DOWN truncates, so an allocation can never
							// exceed its exact share.
							boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.getRows().get(j).getNumeric("dosage"));
							if (isInt) {
								annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
							
							if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
								atnQty = NumberUtils.subtract(aQty, aFpTn);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"),dsNewMo.get(i).getNumeric("p_qty"));
								atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							if (isInt) {
								atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
							
							// tn_qty for the last row is raised to at least nn_qty.
							if (NumberUtils.less(atnQty, annQty)) {
								atnQty = annQty;
							}
							
						} else {
							if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
								// In a full group, each earlier row gets its share of the order
								// requirement in proportion to its own nn_qty. For example, 800 /
								// 2000 × 600 = 240.
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"),aQty);
								annQty = NumberUtils.divide(multiplyResult, aNnQtys);
							} else {
								// In a group that is not full, the row's quantity is scaled by new
								// p_qty / source p_qty. For example, 500 × 300 / 1000 = 150.
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"),dsNewMo.getRows().get(i).getNumeric("p_qty"));
								annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.getRows().get(j).getNumeric("tn_qty"),aQty);
								atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
							} else {
								BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.getRows().get(j).getNumeric("tn_qty"),dsNewMo.getRows().get(i).getNumeric("p_qty"));
								atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
							}
							
							boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
							if (isInt) {
								annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
								atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
							} else {
								annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
								atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
							}
						}
						
						
						final DataRowImpl tmpMnRow = new DataRowImpl();
						tmpMnRow.setString("mn_code", dsNewMo.getRows().get(i).getString("mo_str"));
						tmpMnRow.setNumeric("nn_qty", annQty);
						tmpMnRow.setNumeric("tn_qty", atnQty);
						tmpMnRow.setString("org_code", subMtrlDs.getRows().get(j).getString("org_code"));
						tmpMnRow.setInt("seq", subMtrlDs.getRows().get(j).getInt("seq"));
						
						// 赋值
						tmpMnParamSet(tmpMnRow,subMtrlDs.getRows().get(j));
						tmpMn.add(tmpMnRow);
						
						// Adds this allocation to the matching seq row in mtrlDs. The source-order
						// branch relies on these running totals, so dropping this loop would leave
						// the source order with its full original quantity.
						for (int k = 0; k < mtrlDs.size(); k++) {
							int mtrlSeq = mtrlDs.get(k).getInt("seq");
							if(subMtrlDs.get(j).getInt("seq") == mtrlSeq){
								mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
								mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
							}
						}
						
						// 累计已分配数量
						aFpNn = NumberUtils.add(aFpNn, annQty); 
						aFpTn = NumberUtils.add(aFpTn, atnQty);
						
						String isSrc = "n";
						
						final DataRow paramsRow = new DataRowImpl();
						paramsRow.setString("mo_code", dsNewMo.getRows().get(i).getString("mo_str"));
						paramsRow.setString("is_src", isSrc);
						paramsRow.setInt("seq", subMtrlDs.getRows().get(j).getInt("seq"));
						paramsRow.setNumeric("atnQty",atnQty);
						
						bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
					}
					
				}
				
			}
			
			// 根据main_code 删除已处理的主料组
			final List<DataRowImpl> mtrlDsList = mtrlDs
					.stream()
					.filter(m -> !aMainCode.equals(m.getString("main_code")))
					.collect(Collectors.toList());
			// Removes the processed main_code group only after every order has been handled,
			// because the source-order branch still reads those rows.
			mtrlDs.clear();
			mtrlDs.addRows(mtrlDsList);
		}
		
		if (tmpMn.isNotEmpty()) {
			updateTmpMn(tmpMn);
		}

		// 获取MO 计划
		final DataRow allMoParam = DataRowImpl.create();
		allMoParam.setString("org_code", aOrgCode);
		allMoParam.setString("mo_code", aMoCode);
		// is_cancel is only referenced by the two with-queries below. The other queries ignore it.
		allMoParam.setString("is_cancel", "n");

		final String bsMoTpSql = bsMoService.getMoTpSql() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoTpDs = masterDaoHelper.select(bsMoTpSql, allMoParam);

		final String bsMoTpstruSql = bsMoService.getMoTpStruSql() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoTpstruDs = masterDaoHelper.select(bsMoTpstruSql, allMoParam);

		final String bsMoTpWpSql = bsMoService.getMoTpWpSql() + " where org_code = :org_code and mo_code = :mo_code";
		masterDaoHelper.select(bsMoTpWpSql, allMoParam);

		final String bsMoLbStdaccSql = bsMoService.getMoLbStdacc() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoLbStdaccDs = masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);

		final String bsMoFstSql = bsMoService.getMoFst() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoFstDs = masterDaoHelper.select(bsMoFstSql, allMoParam);

		final String bsMoMnMtoolSql = bsMoService.getMoMnMtool() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoMnMtoolDs = masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);

		final String bsMoMnPostSql = bsMoService.getMoMnPost() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoMnPostDs = masterDaoHelper.select(bsMoMnPostSql, allMoParam);

		final String bsMoRmaSql = bsMoService.getMoRma() + " where org_code = :org_code and mo_code = :mo_code";
		final DataTable bsMoRmaDs = masterDaoHelper.select(bsMoRmaSql, allMoParam);

		// Keeps only the latest seq row per mo_tpwp_id and wu_code, and only rows whose is_cancel
		// matches "n".
		final String dsProgWpSql = "with tmp_seq as ( \n" +
				"select max(seq) seq \n" +
				"from bs_mo_prog_wp \n" + 
				"where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n" + 
				"select bs_mo_prog_wp.* from \n" + 
				"bs_mo_prog_wp  \n" + 
				"where org_code=:org_code \n" + 
				"and mo_code=:mo_code \n" + 
				"and exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
		DataTable dsProgWp = masterDaoHelper.select(dsProgWpSql, allMoParam);

		final String dsSchedWpSql =
				"with tmp_seq as \n" + 
				"(select max(seq) seq \n" + 
				"from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n" + 
				"select bs_mo_sched_wp.* \n" + 
				"from bs_mo_sched_wp \n" + 
				"where org_code=:org_code \n" + 
				"and mo_code=:mo_code \n" + 
				"and exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
		DataTable dsSchedWp = masterDaoHelper.select(dsSchedWpSql, allMoParam);

		final String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
		DataTable dsTpWp = masterDaoHelper.select(dsTpWpSql, allMoParam);

		final DataRow getMoPrewkDsParam = DataRowImpl.create();
		getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
		getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
		getMoPrewkDsParam.setLong("aseq", -1);
		getMoPrewkDsParam.setInt("abom_side", bomSide);
		DataRow getMoPrewkDsResult = bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
		int amoprewkStat = getMoPrewkDsResult.getInt("amoprewk_stat");
		DataTable dsItem = getMoPrewkDsResult.getObject("ds_item", DataTable.class);

		// 拆分数据写入数据库
		final DataRow splitParam = DataRowImpl.create();
		splitParam.setObject("ds_new_mo", dsNewMo);
		splitParam.setObject("ds_org_mo", dsOrgMo);
		splitParam.setObject("old_ds_new_mo_row", oldDsNewMoRow);
		splitParam.setObject("ds_sched_wp", dsSchedWp);
		splitParam.setObject("ds_tp_wp", dsTpWp);
		splitParam.setObject("tmp_mo", tmpMo);
		splitParam.setObject("tmp_sched", tmpSched);
		splitParam.setObject("tmp_mn", tmpMn);
		splitParam.setObject("tmp_smt", tmpSmt);
		splitParam.setObject("bs_mo_tp_ds", bsMoTpDs);
		splitParam.setObject("bs_mo_tp_stru_ds", bsMoTpstruDs);
		splitParam.setObject("bs_mo_mn_mtool_ds", bsMoMnMtoolDs);
		splitParam.setObject("bs_mo_mn_post_ds", bsMoMnPostDs);
		splitParam.setObject("bs_mo_fst_ds", bsMoFstDs);
		splitParam.setObject("bs_mo_lb_stdacc_ds", bsMoLbStdaccDs);
		splitParam.setObject("ds_new_store", dsNewStore);
		splitParam.setObject("ds_prog_wp", dsProgWp);
		splitParam.setObject("ds_mo_rma", bsMoRmaDs);
		splitParam.setObject("tmp_opts", tmpOpts);
		splitParam.setInt("bom_side", bomSide);
		splitParam.setObject("ds_item", dsItem);
		splitParam.setInt("amoprewk_stat", amoprewkStat);
		bsService.smtSplitDtForDataBase(splitParam);

		/*
		 * 拆分后更新生产工单齐料状态
		 */

		boolean judge = "n".equals(dsOrgMo.getString("is_prochk")) && 1 == dsOrgMo.getInt("include_pos");
		if (!judge) {
			final DataRow mtrlMpStatParam = DataRowImpl.create();
			mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
			mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
			mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
			final DataRow mtrlMpStatResult = bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
			final int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");

			// Compares against the stored status. The update and the log run only when the
			// recomputed value differs.
			if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
				final DataRow dataRow = DataRowImpl.create();
				dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
				dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
				dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
				dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
				masterDaoHelper.updateTable("bs_mo", dataRow);

				// 写日志
				final BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
				bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
				bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
				bsLogDto.getBody().setInt("doc_src_type", 3);

				DataRow otherRow = bsLogDto.add("bs_mo");
				otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
				otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
				bsService.insertBsDocLog(bsLogDto);
			}
		}

		/*
		 * 刷新可用生产数量
		 */

		final List<DataRowImpl> dsNewMoPqty = dsNewMo
				.stream()
				.filter(o -> o.getString("mo_str").equals(dsOrgMo.getString("mo_code")))
				.collect(Collectors.toList());

		final BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
		bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty,
				121);

		return params;
	}

    // 拆分工单：校验产线时间是否重叠，生成新工单行及其库位数据
    private DataRow splitDt(Params params) {
        // Inputs are bs_mo (the order being split), split_param (the new values), new_mo_dt (rows
        // already split off) and num. The result holds mo_dt and bs_mo_store_dt. This method only
        // reads from the database and never writes.
        DataRow result = new DataRowImpl();
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = params.getObject("split_param", DataRow.class);
        DataTable newMoDt = params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");


        // The old dates come from split_param, not from bs_mo.
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");

        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");


        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");

        // The new dates are checked against the old schedule only when the line stays the same. An
        // empty new_pl_code skips this check and the other line overlap checks as well.
        if(!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)){
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if(overLap){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548"));
            }
        }

        StringBuilder str = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // With num 2 this gives "新工单-2". num must make the label unique among the split rows,
        // because store rows match on it.
        moDt.setString("mo_str",str.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));

        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        if(splitParam.existsAndNotEmpty("new_pt_code")){
            DataRow row4 = DataRowImpl.create();
            row4.setString("org_code", bsMo.getString("org_code"));
            row4.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt = getPtDt(row4);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if(splitParam.existsAndNotEmpty("new_pl_code")){
            DataRow row5 = DataRowImpl.create();
            row5.setString("org_code", bsMo.getString("org_code"));
            row5.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt = getPlDt(row5);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }

        BigDecimal stdCy = BigDecimal.ZERO;
        // With cal_res_type 1 the cycle time is taken from the split input. Any other value looks
        // it up from product, phase and the new tp_code.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        }else{
            DataRow moCyForDiscreteParam = DataRowImpl.create();
            moCyForDiscreteParam.setString("org_code", bsMo.getString("org_code"));
            moCyForDiscreteParam.setString("prod_code", bsMo.getString("prod_code"));
            moCyForDiscreteParam.setString("phase_code", bsMo.getString("phase_code"));
            moCyForDiscreteParam.setString("tp_code", splitParam.getString("new_tp_code"));

            DataRow stdCyRow = bsService.getMoCyForDiscrete(moCyForDiscreteParam);
            moDt.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }


        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);


        moDt.setString("tp_code", splitParam.getString("new_tp_code"));
        // Unlike the part and line lookups, the tp lookup runs even when new_tp_code is empty.
        DataRow row8 = DataRowImpl.create();
        row8.setString("org_code", bsMo.getString("org_code"));
        row8.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(row8);
        moDt.setString("tp_name", tpDt.getString("tp_name"));


        moDt.setInt("joined_mult", splitParam.getInt("new_joined_mult"));
        moDt.setInt("t_qty_type", splitParam.getInt("new_t_qty_type"));
        moDt.setInt("twoway_whole_type", splitParam.getInt("new_twoway_whole_type"));
        moDt.setInt("lbstat_type", splitParam.getInt("new_lbstat_type"));

        if(!newPlCode.isEmpty()){
            // This lists the schedules of other open orders in the same org on the new line. Open
            // means mo_stat 1, 2, 3 or 5, not over and not cancelled. The order being split is
            // excluded, so its own old schedule does not count as a clash. The first overlapping
            // schedule aborts the split and reports its mo_code.
            String dsMosSql = "select bs_mo_sched.org_code, \n" +
                    " bs_mo_sched.mo_code, \n" +
                    " bs_mo_sched.pl_code, \n" +
                    " bs_mo_sched.pbdate, \n" +
                    " bs_mo_sched.pedate  \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_mo on bs_mo.mo_code = bs_mo_sched.mo_code and bs_mo.org_code = bs_mo_sched.org_code \n" +
                    "where bs_mo.mo_stat in (1,2,3,5) \n" +
                    "and bs_mo.is_over = 'n' \n" +
                    "and bs_mo.is_cancel  = 'n' \n" +
                    "and bs_mo.org_code = :org_code \n" +
                    "and bs_mo.mo_code <> :mo_code \n" +
                    "and bs_mo_sched.pl_code = :pl_code";

            DataRow dsMosParam = DataRowImpl.create();
            dsMosParam.setString("org_code", bsMo.getString("org_code"));
            dsMosParam.setString("pl_code", newPlCode);
            dsMosParam.setString("mo_code", bsMo.getString("mo_code"));
            DataTable dsMos = masterDaoHelper.select(dsMosSql, dsMosParam);
            for (int i = 0; i < dsMos.size(); i++) {

                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");

                if(BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690",dsMos.get(i).getString("mo_code")));

                }
            }
        }

        // This checks against orders already split off in this session. Only a row on the same
        // non-empty line whose dates overlap the new dates aborts the split, and the message names
        // that row's mo_str.
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");

            boolean flag = !newPlCode.isEmpty()&& !newDtPlCode.isEmpty() &&newPlCode.equals(newDtPlCode) && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);

            if(flag){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", moStr));
            }

        }

        //拆分工单的时候复制生产行库
        DataTable bsMnStore = new DataTable();
        // If the part is unchanged, the original order's own store rows are copied from
        // bs_mn_store, where mn_code holds the mo_code. Otherwise the new part's default stores
        // are taken from bs_pt_store.
        if(bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))){
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code",bsMo.getString("org_code"));
            mnStoreParam.setString("mn_code",bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // The selected rows are reused and extended in place rather than copied. Each one
                // gets a fresh global_id.
                DataRowImpl storeRow = (DataRowImpl)mnstoreDt.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                // The store rows are tied to the new order row only through mo_str, because no
                // mo_code exists yet.
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                // pt_name is taken from split_param here, while moDt gets its pt_name from the
                // bs_pt lookup.
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));

                bsMnStore.add(storeRow);
            }

        }else{
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code";

            DataRow ptStoreParam = DataRowImpl.create();
            ptStoreParam.setString("org_code", bsMo.getString("org_code"));
            ptStoreParam.setString("pt_code",splitParam.getString("new_pt_code"));
            DataTable dsStore = masterDaoHelper.select(ptStoreSql, ptStoreParam);

            for (int i = 0; i < dsStore.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl)dsStore.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }

        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);

        return result;

    }

    private DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();

        String tQtySql = "select sum(t_qty) t_qty_s\n" +
                "from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";

        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);

        // The count is zero only when selectOne returns no row. Otherwise it is whatever the sum
        // column holds.
        if (tQtysRow != null ) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
        }else {
            result.setObject("count", BigDecimal.ZERO);
        }
        return result;

    }

    /**
     * This copies a fixed set of fields from the old order onto the temporary row. mo_code,
     * pl_code, pt_code, p_qty and the schedule dates are not among them, so the caller has to set
     * those.
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {

        //这边是先把旧数据set进去
        tmpMoRow.setString("org_code",oldMoDs.getString("org_code"));
        tmpMoRow.setString("phase_code",oldMoDs.getString("phase_code"));
        tmpMoRow.setString("wplan_code",oldMoDs.getString("wplan_code"));
        tmpMoRow.setString("erp_mo",oldMoDs.getString("erp_mo"));
        tmpMoRow.setInt("mo_type",oldMoDs.getInt("mo_type"));
        tmpMoRow.setString("prod_code",oldMoDs.getString("prod_code"));
        tmpMoRow.setString("cust_code",oldMoDs.getString("cust_code"));
        tmpMoRow.setDate("delivery_date",oldMoDs.getDate("delivery_date"));
        tmpMoRow.setString("is_outs",oldMoDs.getString("is_outs"));
        tmpMoRow.setString("sup_code",oldMoDs.getString("sup_code"));
        tmpMoRow.setString("bom_ver",oldMoDs.getString("bom_ver"));
        tmpMoRow.setInt("cal_res_type",oldMoDs.getInt("cal_res_type"));
        tmpMoRow.setString("tp_code",oldMoDs.getString("tp_code"));
        tmpMoRow.setInt("mo_stat",oldMoDs.getInt("mo_stat"));
        tmpMoRow.setInt("mo_mp_stat",oldMoDs.getInt("mo_mp_stat"));
        tmpMoRow.setDate("mo_mp_bdate",oldMoDs.getDate("mo_mp_bdate"));
        tmpMoRow.setDate("mo_mp_edate",oldMoDs.getDate("mo_mp_edate"));
        tmpMoRow.setNumeric("pm_dpart",oldMoDs.getNumeric("pm_dpart"));
        tmpMoRow.setInt("mtrl_mp_stat",oldMoDs.getInt("mtrl_mp_stat"));
        tmpMoRow.setInt("mo_omtrl_type",oldMoDs.getInt("mo_omtrl_type"));
        tmpMoRow.setString("is_over",oldMoDs.getString("is_over"));
        tmpMoRow.setString("mo_grp",oldMoDs.getString("mo_grp"));
        tmpMoRow.setString("is_bonded",oldMoDs.getString("is_bonded"));
        tmpMoRow.setString("is_prochk",oldMoDs.getString("is_prochk"));
        tmpMoRow.setString("prochk_by",oldMoDs.getString("prochk_by"));
        tmpMoRow.setDate("prochk_date",oldMoDs.getDate("prochk_date"));
        tmpMoRow.setString("prod_sku_code",oldMoDs.getString("prod_sku_code"));
        tmpMoRow.setString("prod_lotno",oldMoDs.getString("prod_lotno"));
        tmpMoRow.setString("sku_src",oldMoDs.getString("sku_src"));
        tmpMoRow.setString("mtrl_lotno",oldMoDs.getString("mtrl_lotno"));
        tmpMoRow.setString("is_cancel",oldMoDs.getString("is_cancel"));
        tmpMoRow.setDate("cancel_date",oldMoDs.getDate("cancel_date"));
        tmpMoRow.setString("cancel_user",oldMoDs.getString("cancel_user"));
        tmpMoRow.setString("cancel_cause",oldMoDs.getString("cancel_cause"));
        tmpMoRow.setInt("fl_rule",oldMoDs.getInt("fl_rule"));
        tmpMoRow.setInt("rcv_type",oldMoDs.getInt("rcv_type"));
        tmpMoRow.setInt("rcv_stat",oldMoDs.getInt("rcv_stat"));
        tmpMoRow.setDate("rcv_bdate",oldMoDs.getDate("rcv_bdate"));
        tmpMoRow.setDate("rcv_edate",oldMoDs.getDate("rcv_edate"));
        tmpMoRow.setInt("include_pos",oldMoDs.getInt("include_pos"));
        tmpMoRow.setString("is_tf_lock",oldMoDs.getString("is_tf_lock"));
        tmpMoRow.setDate("tf_lock_date",oldMoDs.getDate("tf_lock_date"));
        tmpMoRow.setString("is_complex_mo",oldMoDs.getString("is_complex_mo"));
        tmpMoRow.setString("complex_mo_code",oldMoDs.getString("complex_mo_code"));
        tmpMoRow.setString("vm_store_code",oldMoDs.getString("vm_store_code"));
        tmpMoRow.setString("have_paused",oldMoDs.getString("have_paused"));
        tmpMoRow.setString("is_mtrlover",oldMoDs.getString("is_mtrlover"));
        tmpMoRow.setString("mo_code_src",oldMoDs.getString("mo_code_src"));
        tmpMoRow.setInt("lbcre_type",oldMoDs.getInt("lbcre_type"));
        tmpMoRow.setString("init_lbtype_code",oldMoDs.getString("init_lbtype_code"));
        tmpMoRow.setNumeric("lb_stdqty",oldMoDs.getNumeric("lb_stdqty"));
        tmpMoRow.setString("lbrule_code",oldMoDs.getString("lbrule_code"));
        tmpMoRow.setString("olbrule_code",oldMoDs.getString("olbrule_code"));
        tmpMoRow.setInt("pspl_fst_type",oldMoDs.getInt("pspl_fst_type"));
        tmpMoRow.setString("label_temp_code",oldMoDs.getString("label_temp_code"));
        tmpMoRow.setString("remark",oldMoDs.getString("remark"));
        
    }

    /**
     * Only the summed nn_qty_s and tn_qty_s are copied, not nn_qty, tn_qty or mn_code.
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {

        tmpMnParam.setInt("mn_src_type",subMtrlDsRow.getInt("mn_src_type"));
        tmpMnParam.setString("mtrl_code",subMtrlDsRow.getString("mtrl_code"));
        tmpMnParam.setNumeric("dosage",subMtrlDsRow.getNumeric("dosage"));
        tmpMnParam.setNumeric("nn_qty_s",subMtrlDsRow.getNumeric("nn_qty_s"));
        tmpMnParam.setNumeric("tn_qty_s",subMtrlDsRow.getNumeric("tn_qty_s"));
        tmpMnParam.setString("is_main",subMtrlDsRow.getString("is_main"));
        tmpMnParam.setString("main_code",subMtrlDsRow.getString("main_code"));
        tmpMnParam.setString("point_str",subMtrlDsRow.getString("point_str"));
        tmpMnParam.setNumeric("fl_day",subMtrlDsRow.getNumeric("fl_day"));
        tmpMnParam.setString("third_rwn",subMtrlDsRow.getString("third_rwn"));
        tmpMnParam.setString("not_merge",subMtrlDsRow.getString("not_merge"));
        tmpMnParam.setNumeric("audit_uncmp_qty",subMtrlDsRow.getNumeric("audit_uncmp_qty"));
        tmpMnParam.setNumeric("audit_cmp_qty",subMtrlDsRow.getNumeric("audit_cmp_qty"));
        tmpMnParam.setString("remark",subMtrlDsRow.getString("remark"));

    }

    /**
     * Rows are grouped by mn_code and then by main_code, and every row in a group gets that
     * group's totals in nn_qty_s and tn_qty_s. For example, two rows with the same mn_code and
     * main_code and nn_qty 3 and 5 both end up with nn_qty_s 8. Collectors.groupingBy throws on a
     * null key, so mn_code and main_code must be non-null. BigDecimal.add also throws on null, so
     * nn_qty and tn_qty must be set on every row.
     */
    private void updateTmpMn(DataTable tmpMn) {
        // 实现分组和求和
        Map<String, List<DataRowImpl>> mnCodeMap = (Map) tmpMn.stream()
                .collect(Collectors.groupingBy(o -> o.getString("mn_code")));

        // 遍历每个 mn_code 组，并对 nn_qty 和 tn_qty 进行求和
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        for (String mnCode : mnCodeKeys) {
            // 获取当前 mn_code 下的所有记录
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);

            // 在当前 mn_code 下按照 main_code 进行分组
            Map<String, List<DataRowImpl>> mainCodeMap = mnCodeList.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("main_code")));

            // 遍历每个 main_code 组并进行求和
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                // 获取当前 main_code 下的所有记录
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);

                // 对 nn_qty 和 tn_qty 进行求和
                BigDecimal nnQtys = mainCodeList.stream()
                        .map(o -> o.getNumeric("nn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                BigDecimal tnQtys = mainCodeList.stream()
                        .map(o -> o.getNumeric("tn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);


                // 更新 tmpMn 中符合条件的记录
                tmpMn.stream()
                        .filter(o -> mnCode.equals(o.getString("mn_code"))
                                && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {

                            // 设置求和后的结果
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);

                        });
            }
        }

    }

    /**
     * The check is delegated to bsService with the params unchanged.
     */
    private DataRow checkSkuData(Params params) {
        //SKU相关信息
        return bsService.checkSkuData(params);
    }

    /**
     * This returns true when truncating bs down to the scale given by INT's precision leaves a
     * value equal to bs. bs must not be null.
     */
    private boolean isIntValue(BigDecimal bs) {
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    //根据组织和编码获取信息--参数校验
    private DataRow getPtDt(DataRow row) {
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * A fresh row is built here, so the caller's params are left unchanged, unlike getPtDt.
     */
    private DataRow getPhasePrmByPhaseCode(DataRow params) {
        DataRow phasPrmParams = DataRowImpl.create();
        phasPrmParams.setString("model_code", "bs_phase_prm");
        phasPrmParams.setLong("check_type", 1L);

        phasPrmParams.setString("org_code", params.getString("org_code"));
        phasPrmParams.setString("phase_code", params.getString("phase_code"));
        phasPrmParams.setString("phase_prm_code", params.getString("phase_prm_code"));

        DataRow result = checkHelper.checkData(phasPrmParams);

        return result;
    }

    /**
     * Only cust_code is passed; no org_code is set on the lookup.
     */
    private DataRow getCustByCustCode(DataRow params) {

        DataRow custParams = DataRowImpl.create();
        custParams.setString("model_code", "bs_cust");
        custParams.setLong("check_type", 1L);

        custParams.setString("cust_code", params.getString("cust_code"));

        DataRow result = checkHelper.checkData(custParams);
        return result;
    }

    /**
     * 获取工作规划信息
     *
     * @param params 含组织编号和工作规划编号
     * @return 工作规划数据
     */
    private DataRow getWplanInfo(DataRow params) {
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", params.getString("org_code"));
        wplanParams.setString("wplan_code", params.getString("wplan_code"));
        DataRow result = checkHelper.checkData(wplanParams);
        return result;
    }

    /**
     * 检查bom版本号是否有效
     *
     * @param event 行更新事件
     */
    private void checkBomVer(UpdateRowEventObject event) {
        // Only events from this model are checked.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow prodRow = checkHelper.checkData(params);
                // If is_bomver_ctrl is "y", bom_ver is required and must exist for the product. If
                // it is "n", bom_ver must be empty. Any other value passes without a check.
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    // The parameters are cleared before reuse so that no key from the product
                    // lookup is carried into the BOM version lookup.
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl")) && currentRow.isNotNull("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow prodRow = checkHelper.checkData(params);
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl")) && currentRow.isNotNull("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                }
            }
        }
    }

    /**
     * 导入校验1：物料编号是否存在
     *
     * @param dt Excel导入数据
     */
    private void importVerification01(DataTable dt) {
        dt.forEach(row -> {
            // Rows that already have an error are skipped. A failed check does not stop the loop;
            // its message is stored on the row instead.
            if (row.notExistsOrIsEmpty("_error_message_")) {
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("model_code", "bs_mtrl");
                mtrlParams.setLong("check_type", 9L);
                mtrlParams.setString("org_code", row.getString("org_code"));
                mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
                try {
                    checkHelper.checkData(mtrlParams);
                } catch (Exception e) {
                    row.setString("_error_message_", e.getMessage());
                }
            }
        });
    }

    /**
     * 导入校验2
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification02(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        // Rows that already carry an error are set aside so the service only sees rows that are
        // still valid. They are re-appended afterwards, which moves them to the end of the table.
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验3
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification03(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验4
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification04(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Bom表中相同物料编号和相同板面代号的主料记录已存在！
     */
    private void importVerification05(DataTable dataTable) {
        //list转为map
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // The first pass registers every mtrl_code-main_code pair at 0. The second pass counts
        // occurrences and throws on the second one, so the whole import stops instead of marking
        // the row. A null part becomes "null" in the key, so two rows that both lack main_code
        // count as the same pair.
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow row = dataTable.getRows().get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow mnRow = dataTable.getRows().get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer count = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, count + 1);
            }
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", mnRow.getString("mtrl_code"), mnRow.getString("main_code")));
            }
        }
    }

    /**
     * 导入校验6
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验7
     *
     * @param dataTable Excel导入数据
     * @param isImport  是否导入
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 导入校验8：校验主料贴装点
     */
    private void importVerification08(DataTable dataTable, int mesp0077Value, String orgCode, String prodCode, int bomSide) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        judgePointMethod(dataTable, mesp0077Value, orgCode, prodCode, bomSide);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 判断贴装点是否符合条件
     *
     * @param dataTable   Excel导入数据
     * @param mesp0077    参数。为1时用量必须等于贴装点数
     * @param orgCode     组织编码
     * @param prodCode    产品编码
     * @param bomSideFlag BOM面
     */
    private void judgePointMethod(DataTable dataTable, int mesp0077, String orgCode, String prodCode, int bomSideFlag) {
        // Excel导入数据中所有主料
        List<DataRowImpl> isMainList = dataTable.stream().filter((o) -> "y".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str"))
                .collect(Collectors.toList());

        // 产品已导入CAD数据
        String cadPointSql = "select \n"
                + "org_code, \n" + "prod_code, \n" + "point_loc, \n"
                + "side_flag, \n" + "x_point, \n" + "y_point, \n" + "r_point \n"
                + "from bs_cad_point \n" + "where org_code = :org_code \n"
                + "and prod_code = :prod_code";
        DataRow cadParam = DataRowImpl.create();
        cadParam.setString("org_code", orgCode);
        cadParam.setString("prod_code", prodCode);
        DataTable cadPointTable = masterDaoHelper.select(cadPointSql, cadParam);
        List<String> cadPointList = cadPointTable.stream().map((o) -> o.getString("point_loc")).collect(Collectors.toList());

        // Each rule returns as soon as it writes a message, so a row gets at most one error and
        // the earlier rule wins. The order is: repeats within the row, points missing from CAD,
        // wrong board side, points shared with another main row, then dosage.
        isMainList.forEach(mainRow -> {
            // 校验规则 相同主料贴装点重复
            String samePoint = getSamePoints(mainRow.getString("point_str"));
            if (StringUtils.isNotBlank(samePoint)) {
                String errMsg = messageHelper.getAsFormat("bs.msg.0033", samePoint);
                mainRow.setString("_error_message_", errMsg);
                return;
            }

            String pointStr = mainRow.getString("point_str");
            String[] pointStrArr = pointStr.split(",");
            List<String> pointStrList = Arrays.asList(pointStrArr);

            StringBuilder notExistPoint = new StringBuilder();
            pointStrList.forEach(o -> {
                if (!cadPointList.contains(o)) {
                    // Only the last character is removed afterwards, so the trailing separator is
                    // fully trimmed only if common.stopsign is one character.
                    notExistPoint.append(o).append(messageHelper.get("common.stopsign"));
                }
            });
            if (notExistPoint.length() > 0) {
                notExistPoint.deleteCharAt(notExistPoint.length() - 1);
                String errMsg = messageHelper.getAsFormat("bs.msg.2371", mainRow.getString("main_code"), notExistPoint.toString());
                mainRow.setString("_error_message_", errMsg);
                return;
            }

            // A bomSide of 0 skips the side comparison entirely.
            if (0 != bomSideFlag) {
                StringBuilder notEqBomSidePoint = new StringBuilder();
                AtomicInteger cadSideFlag = new AtomicInteger();
                pointStrList.forEach(o -> {
                    // Taking get(0) cannot fail here because every point already passed the CAD
                    // existence check above. If a location has several CAD rows, only the first is
                    // compared.
                    DataRow cadPointRow = cadPointTable.stream().filter(cadRow -> o.equals(cadRow.getString("point_loc"))).collect(Collectors.toList()).get(0);
                    if (cadPointRow != null && bomSideFlag != cadPointRow.getInt("side_flag")) {
                        // Only the last mismatching CAD side is kept. The message names that one
                        // side even when the points differ.
                        cadSideFlag.set(cadPointRow.getInt("side_flag"));
                        notEqBomSidePoint.append(o).append(",");
                    }
                });
                if (notEqBomSidePoint.length() > 0) {
                    notEqBomSidePoint.deleteCharAt(notEqBomSidePoint.length() - 1);
                    String sidFlagName = columnMapHelper.getColumnValueName("side_flag", cadSideFlag.intValue());
                    String errMsg = messageHelper.getAsFormat("bs.msg.2387", mainRow.getString("main_code"), notEqBomSidePoint.toString(), sidFlagName);
                    mainRow.setString("_error_message_", errMsg);
                    return;
                }
            }

            // 校验规则 不同主料贴装点重复
            List<DataRowImpl> otherIsMain = isMainList.stream().filter((o) -> !mainRow.getString("main_code").equals(o.getString("main_code"))).collect(Collectors.toList());
            for (DataRow otherMainRow : otherIsMain) {
                String otherMainRowPt = otherMainRow.getString("point_str");
                String samePtStr = getSamePoints(mainRow.getString("point_str"), otherMainRowPt);
                if (StringUtils.isNotBlank(samePtStr)) {
                    String errMsg = messageHelper.getAsFormat("bs.msg.0034", samePtStr, otherMainRow.getString("mtrl_code"));
                    mainRow.setString("_error_message_", errMsg);
                    return;
                }
            }

            // When mesp0077 is 1, dosage must equal the number of listed points. For example,
            // "R1,R2,R3" needs a dosage of 3.
            if (1 == mesp0077 && NumberUtils.notEqual(mainRow.getNumeric("dosage"), pointStrList.size())) {
                String errMsg = messageHelper.getAsFormat("bs.msg.2388", mainRow.getString("main_code"), mainRow.getString("dosage"), pointStrList.size());
                mainRow.setString("_error_message_", errMsg);
            }
        });
    }

    /**
     * Reports each location that occurs more than once, listed once however often it repeats. A
     * value is appended only at the position that has exactly one later equal, so "R1,R2,R1,R1"
     * gives "R1". Blank means no repeats.
     */
    private String getSamePoints(String locStr) {
        int count = 0;
        String[] pointArr = locStr.split(",");

        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < pointArr.length; j++) {
            for (int k = j + 1; k < pointArr.length; k++) {
                if (pointArr[j].equals(pointArr[k])) {
                    count++;
                }
            }
            if (count == 1) {
                sb.append(pointArr[j]).append(",");
            }
            count = 0;
        }

        sb = String.valueOf(sb).endsWith(",") ? new StringBuilder(sb.substring(0, sb.length() - 1)) : sb;
        return sb.toString();
    }

    /**
     * The set starts with the other row's points, so add() returns false for any current point the
     * other row also uses. Example: "R1,R2" against "R2,R3" gives "R2". A point repeated within
     * the current row would also be reported, but the caller rejects such rows first.
     */
    private String getSamePoints(String curLocStr, String otherLocStr) {
        String samePtStr = "";
        String[] curPtArr = curLocStr.split(",");
        String[] otherPtArr = otherLocStr.split(",");

        Set<String> samePtSet = new HashSet<String>(Arrays.asList(otherPtArr));
        List<String> samePtList = Arrays.stream(curPtArr).filter(i -> !samePtSet.add(i)).collect(Collectors.toList());
        if (samePtList.size() > 0) {
            samePtStr = StringUtils.join(samePtList, ",");
        }

        return samePtStr;
    }

    private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification13(DataTable dataTable, String isImport) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter((o) -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dataTable.remove(row));
        // 物料特性为4时，用量必须是1
        dataTable.forEach(row -> {
            // If isImport is not "y", the first offending row aborts with an exception. If it is
            // "y", the offending row is marked and the loop goes on.
            if (4 == row.getInt("mtrl_spcl") && NumberUtils.notEqual(BigDecimal.ONE, row.getNumeric("dosage"))) {
                String mtrlSpclValue = columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"));
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2978", row.getString("mtrl_code"), mtrlSpclValue));
                } else {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2978", row.getString("mtrl_code"), mtrlSpclValue));
                }
            }
        });

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 判断保税属性
     *
     * @param dt       Excel导入数据
     * @param isBonded 保税标识
     */
    private void importVerification12(DataTable dt, String isBonded) {
        // 保存有错误信息的excel数据
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dt.stream().filter((o) -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        // 从excel所有数据中删除有错误信息的数据
        errExcelTabel.forEach(row -> dt.remove(row));

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取校验字段最大值重新排序
     *
     * @param tableName 表名称
     * @param refCodes  校验字段集合
     * @param param     参数对象
     * @return 字段最大值
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder str = new StringBuilder();
        // Builds "where a= :a and b= :b and " and then drops the trailing four characters "and ".
        // Every refCode must be a key in param.
        str.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        // Returns max(seq) + 1. For example, a max of 7 gives 8 and a max of 0 gives 1.
        if (0L == result.get(0).getLong("seq")) {
            return 1;
        } else {
            return result.get(0).getLong("seq") + 1;
        }
    }

    /**
     * 客户的FIFO规则属于该生产单的FIFO规则
     *
     * @param params 生产单FIFO规则fl_rule、客户编号cust_code
     * @return
     */
    private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        return checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    /**
     * 客户的FIFO规则属于该生产单的FIFO规则
     *
     * @param params 生产单FIFO规则fl_rule、客户编号cust_code
     * @return 返回belong_cust与bs_cust行数据
     */
    private DataRow checkCustFifoRuleBelongMoFifoRuleMethod(Params params) {
        DataRow result = new DataRowImpl();

        int moFlRule = params.getInt("fl_rule");

        // An empty cust_code always gives belong_cust "n" and a null bs_cust.
        if (params.notExistsOrIsEmpty("cust_code")) {
            result.setString("belong_cust", "n");
            result.setObject("bs_cust", null);
        }

        // 根据客户编码获取客户FIFO规则
        if (params.existsAndNotEmpty("cust_code")) {
            DataRow custParams = DataRowImpl.create();
            custParams.setString("model_code", "bs_cust");
            custParams.setLong("check_type", 1L);
            custParams.setString("cust_code", params.getString("cust_code"));
            DataRow custRow = checkHelper.checkData(custParams);
            int custFifoRule = custRow.getInt("fifo_rule");

            // 如果客户的FIFO规则属于该生产单的FIFO规则则返回 y
            if (custFifoRule == moFlRule) {
                result.setString("belong_cust", "y");
                result.setObject("bs_cust", custRow);
            } else {
                result.setString("belong_cust", "n");
                result.setObject("bs_cust", null);
            }
        }
        return result;
    }

    /**
     * 展示分析单数据表
     *
     * @param params 入参
     * @return 结果集
     */
    private DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();
        // 根据工作规划编码查询出分析单编码
        if (params.exists("is_wplan")) {
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan_analy");
            wplanParams.setLong("check_type", 0L);
            wplanParams.setString("org_code", params.getString("org_code"));
            wplanParams.setString("wplan_code", params.getString("analy_ref_code"));
            DataRow dsWplanDt = checkHelper.checkData(wplanParams);
            if (dsWplanDt != null) {
                params.setString("analy_code", dsWplanDt.getString("analy_code"));
            } else {
                // A null analy_code makes the "= :analy_code" condition match nothing in SQL, so
                // the result is an empty table.
                params.setString("analy_code", null);
            }
        }
        // 根据生产编码查出分析单编码
        if (params.exists("is_mo")) {
            DataRow moParams = DataRowImpl.create();
            moParams.setString("model_code", "bs_mo_analy");
            moParams.setLong("check_type", 0L);
            moParams.setString("org_code", params.getString("org_code"));
            moParams.setString("mo_code", params.getString("analy_ref_code"));
            DataRow dsMoDt = checkHelper.checkData(moParams);
            if (dsMoDt != null) {
                params.setString("analy_code", dsMoDt.getString("analy_code"));
            } else {
                params.setString("analy_code", null);
            }
        }
        // The inner join leaves out log rows whose material is not in bs_mtrl.
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n"
                + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name \n" + "from wms_analy_log \n"
                + " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n"
                + "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n"
                + "where wms_analy_log.org_code = :org_code\n" + "  and wms_analy_log.analy_code = :analy_code\n"
                + "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" + "  and wms_analy_log.analy_ref_type = :analy_ref_type\n"
                + "order by wms_analy_log.mtrlfull_stat desc";
        DataTable wmsAnalyLogTable = masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);
        return result;
    }

	/**
	 * 工单锁库
	 */
	@ResponseBody
	@RequestMapping(value = "/moCalIsLockstock", method = {RequestMethod.POST})
	public DataRow moCalIsLockstock(@RequestBody Params params) {
		DataRow result = new DataRowImpl();
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
		StringBuilder errMsg = new StringBuilder();
		int totalCount = dsMo.getRows().size();
		int okNum = 0;
		int ngNum = 0;
		for (int i = 0; i < dsMo.getRows().size(); i++) {
			DataRow dsMoRow = dsMo.getRows().get(i);
			String orgCode = dsMoRow.getString("org_code");
			String moCode = dsMoRow.getString("mo_code");
			//检查mo
			DataRow moParam = DataRowImpl.create();
			moParam.setString("model_code", "bs_mo");
			moParam.setLong("check_type", 1L);
			moParam.setString("org_code", orgCode);
			moParam.setString("mo_code", moCode);
			// This lookup sits outside the try, so if it throws, the whole request ends instead of
			// that row counting as one failure.
			DataRow moRow = checkHelper.checkData(moParam);

			int moStat = moRow.getInt("mo_stat");
			String isCancel = moRow.getString("is_cancel");
			String isOver = moRow.getString("is_over");

			try {
				//检查mo_sched
				DataRow moSchedParam = DataRowImpl.create();
				moSchedParam.setString("model_code", "bs_mo_sched");
				moSchedParam.setLong("check_type", 1L);
				moSchedParam.setString("org_code", orgCode);
				moSchedParam.setString("mo_code", moCode);
				DataRow moSchedRow = checkHelper.checkData(moSchedParam);

				String isSlock = moSchedRow.getString("is_slock");
				String slockUser = moSchedRow.getString("slock_user");
				String slockDate = "";
				if(moSchedRow.existsAndNotEmpty("slock_date")) {
				    // slock_date goes into the message only when present; otherwise the message
				    // gets an empty string in that slot.
				    slockDate = sp.format(moSchedRow.getDate("slock_date"));
                }
				// The lock check runs before the status, cancel and finish checks, so an already
				// locked row reports who locked it and when, not its state.
				if ("y".equals(isSlock)) {
					DataRow imsUserParam = DataRowImpl.create();
					imsUserParam.setString("model_code", "ims_user");
					imsUserParam.setLong("check_type", 1L);
					imsUserParam.setString("user_code", slockUser);
					DataRow userInfo = checkHelper.checkData(imsUserParam);
					String slockName = userInfo.getString("user_name");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", new Object[]{moCode, slockUser, slockName, slockDate}));
				}

				//检查工单状态
				boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
				if (judeStat) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
				}

				//检查是否取消
				boolean judeCancel = "y".equals(isCancel);
				if (judeCancel) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
				}

				//检查是否结束
				boolean judeOver = "y".equals(isOver);
				if (judeOver) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
				}

				//修改mo_sched
				DataRow moSchedUpdateParam = DataRowImpl.create();
				moSchedUpdateParam.setObject("is_slock", "y");
				// The lock is stamped with the current request user and the server clock, not the
				// client's time.
				moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
				moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
				moSchedUpdateParam.setObject("old_org_code", orgCode);
				moSchedUpdateParam.setObject("old_mo_code", moCode);
				// The old_ values carry the bs_mo_sched state as it was read above, next to the
				// new values.
				moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
				moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
				moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
				masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode);
				bsLogDto.getBody().setString("evt_code", "EVT_BS00032");
				bsLogDto.getBody().setString("doc_code", moCode);
				bsLogDto.getBody().setString("remark", dsMoRow.getString("remark"));
				bsLogDto.getBody().setInt("doc_src_type", 3);
				// The log detail holds the same field set passed to updateTable, old_ values
				// included.
				bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
				bsService.insertBsDocLog(bsLogDto);

				insertLog(moSchedRow, moSchedUpdateParam, "m");
				okNum++;
			} catch (Exception ex) {
				// ngNum is tested before it is incremented, so failures 0 to 3 pass: only the
				// first four messages are kept, but every failure is counted.
				if (ngNum++ <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}
		String message = "";
		// The success count is totalCount minus failures. For example, 10 rows with 3 failures
		// report 10, 7, 3, with up to four error lines appended.
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", totalCount - ngNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

	/**
	 * 工单锁库取消
	 */
	@ResponseBody
	@RequestMapping(value = "/moCalIsLockstockCancl", method = {RequestMethod.POST})
	public DataRow moCalIsLockstockCancl(@RequestBody Params params) {
		DataRow result = new DataRowImpl();
		DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
		StringBuilder errMsg = new StringBuilder();
		int totalCount = dsMo.getRows().size();
		int okNum = 0;
		int ngNum = 0;
		for (int i = 0; i < dsMo.size(); i++) {
			DataRow dsMoRow = dsMo.get(i);
			String orgCode = dsMoRow.getString("org_code");
			String moCode = dsMoRow.getString("mo_code");
			//检查mo
			DataRow moParam = DataRowImpl.create();
			moParam.setString("model_code", "bs_mo");
			moParam.setLong("check_type", 1L);
			moParam.setString("org_code", orgCode);
			moParam.setString("mo_code", moCode);
			DataRow moRow = checkHelper.checkData(moParam);

			int moStat = moRow.getInt("mo_stat");
			String isCancel = moRow.getString("is_cancel");
			String isOver = moRow.getString("is_over");

			try {
				//检查mo_sched
				DataRow moSchedParam = DataRowImpl.create();
				moSchedParam.setString("model_code", "bs_mo_sched");
				moSchedParam.setLong("check_type", 1L);
				moSchedParam.setString("org_code", orgCode);
				moSchedParam.setString("mo_code", moCode);
				DataRow moSchedRow = checkHelper.checkData(moSchedParam);

				String isSlock = moSchedRow.getString("is_slock");
				moSchedRow.getString("slock_user");
				moSchedRow.getDate("slock_date");
				// Only an is_slock of exactly "n" is rejected here; any other value, empty
				// included, goes on to be unlocked.
				if ("n".equals(isSlock)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724", new Object[]{moCode}));
				}

				//检查工单状态
				boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
				if (judeStat) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
				}

				//检查是否取消
				boolean judeCancel = "y".equals(isCancel);
				if (judeCancel) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
				}

				//检查是否结束
				boolean judeOver = "y".equals(isOver);
				if (judeOver) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
				}

				//修改mo_sched
				DataRow moSchedUpdateParam = DataRowImpl.create();
				// Unlocking clears slock_user and slock_date to null along with setting is_slock
				// to "n".
				moSchedUpdateParam.setObject("is_slock", "n");
				moSchedUpdateParam.setObject("slock_user", null);
				moSchedUpdateParam.setObject("slock_date", null);
				moSchedUpdateParam.setObject("old_org_code", orgCode);
				moSchedUpdateParam.setObject("old_mo_code", moCode);
				moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
				moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
				moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
				masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode);
				bsLogDto.getBody().setString("evt_code", "EVT_BS00033");
				bsLogDto.getBody().setString("doc_code", moCode);
				// Unlike the lock event, this log body carries no remark.
				bsLogDto.getBody().setInt("doc_src_type", 3);
				bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
				bsService.insertBsDocLog(bsLogDto);

				insertLog(moSchedRow, moSchedUpdateParam, "m");
				okNum++;
			} catch (Exception ex) {
				// As in the lock endpoint, at most four error messages are appended, while ngNum
				// counts every failure.
				if (ngNum++ <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}
		String message = "";
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", totalCount - ngNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

    /**
     * 选择Mo后获取第一个面
     */
    @ResponseBody
    @RequestMapping(value = "/getMoBomSide", method = {RequestMethod.POST})
    public DataRow getMoBomSide(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "wplan_code", 3L);
        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        //检验bs_wplan
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", orgCode);
        wplanParams.setString("wplan_code", wplanCode);
        DataRow wplanRow = checkHelper.checkData(wplanParams);
        //TOP_BOT
        boolean judeTopBot = 1 == wplanRow.getInt("first_bom_side") && 0 == wplanRow.getInt("wplan_stat");
        if (judeTopBot) {
            result.setInt("bom_side", 1);
        }
        //BOT_TOP
        boolean judeBotTop = 2 == wplanRow.getInt("first_bom_side") && 0 == wplanRow.getInt("wplan_stat");
        if (judeBotTop) {
            result.setInt("bom_side", 2);
        }
        return result;
    }

    /**
     * 验证Wplan中bomSide是否与mo中bomSide匹配
     */
    private DataRow checkWplanSmtBomSide(Params params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "wplan_code", 3L);
        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        int bomSide = params.getInt("bom_side");
        String moSql = "select org_code, mo_code \n" +
                "from bs_mo \n" +
                "where org_code = :org_code and wplan_code = :wplan_code ";
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", orgCode);
        moParam.setString("wplan_code", wplanCode);
        DataTable moTable = masterDaoHelper.select(moSql, moParam);
        String errorMsg = "";

        // With no work orders on the plan, the loop does nothing and the result is pass = "y".
        for (int i = 0; i < moTable.size(); i++) {
            DataRow moRow = moTable.get(i);
            //校验mo_smt
            DataRow moSmtParams = DataRowImpl.create();
            moSmtParams.setString("model_code", "bs_mo_smt");
            moSmtParams.setLong("check_type", 1L);
            moSmtParams.setString("org_code", moRow.getString("org_code"));
            moSmtParams.setString("mo_code", moRow.getString("mo_code"));
            DataRow moSmtRow = checkHelper.checkData(moSmtParams);
            int smtBomSide = moSmtRow.getInt("bom_side");
            //判断传入bomSide与mo中bomSide相等
            boolean bomSideJude = smtBomSide == bomSide;
            if (bomSideJude) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }

            //判断0与1or2
            boolean paramBomSideOverAll = 0 == bomSide && (1 == smtBomSide || 2 == smtBomSide);
            if (paramBomSideOverAll) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }

            //判断1or2与0
            boolean moSmtBomSideOverAll = 0 == smtBomSide && (1 == bomSide || 2 == bomSide);
            if (moSmtBomSideOverAll) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }
        }
        result.setString("pass", "y");
        return result;
    }

    /**
     * Returns the side opposite to the first matched work order's bom_side: 1 gives 2, any other
     * value gives 1. With no work orders, not is "y" and bom_side is 0.
     */
    private DataRow judeWplanHaveData(Params params) {
        DataRow result = new DataRowImpl();
        String moSql = "select bs_mo.*, bs_mo_smt.bom_side \n" +
                "from bs_mo \n" +
                "left join bs_mo_smt on bs_mo_smt.org_code = bs_mo.org_code and bs_mo_smt.mo_code = bs_mo.mo_code \n" +
                "where bs_mo.org_code = :org_code \n" +
                "and bs_mo.wplan_code = :wplan_code";
        // The same query runs twice, once to test for rows and once to fetch them; only the first
        // row's bom_side is used.
        if (masterDaoHelper.hasData(moSql, params)) {
            result.setString("not", "n");
            DataTable moTable = masterDaoHelper.select(moSql, params);
            int bomSide = moTable.get(0).getInt("bom_side");
            if (1 == bomSide) {
                result.setInt("bom_side", 2);
            } else {
                result.setInt("bom_side", 1);
            }
        } else {
            result.setString("not", "y");
            result.setInt("bom_side", 0);
        }
        return result;
    }

    /**
     * log_data receives the update field set; doc_code is read from dataRow's mo_code.
     */
    public void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "mo_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 判断工单BOM是否有PCB并且为0
     */
    private void checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(DataRow row) {
        DataTable bsMnMtrl = row.getObject("bs_mn_mtrl", DataTable.class);
        if (bsMnMtrl.isEmpty()) {
            return;
        }
        int mespp0009 = bsPhasePrmService.getInt(row.getString("org_code"), row.getString("phase_code"), "mespp0009", true);
        DataTable isPcbMtrlTable = new DataTable();
        String mtrlSql = "select org_code, \n" +
                "mtrl_code, \n" +
                "mtrl_spcl, \n" +
                "is_valid \n" +
                "from bs_mtrl \n" +
                "where org_code = :org_code \n" +
                "and mtrl_code in (:mtrl_code_list)";
        DataTable dsMtrl = new DataTable();
        DataRow mtrlParam = DataRowImpl.create();
        // Every material is looked up under the first line's org_code.
        mtrlParam.setString("org_code", bsMnMtrl.get(0).getString("org_code"));
        List<String> mtrlCodeList = bsMnMtrl.stream().map(o -> o.getString("mtrl_code")).distinct().collect(Collectors.toList());
        if (!mtrlCodeList.isEmpty()) {
            // Distinct codes are queried in batches from BsUtils.splitList with size 500. If each
            // batch holds 500, 1200 codes take three queries.
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }

        for (int i = 0; i < bsMnMtrl.size(); i++) {
            DataRow mnMtrlRow = bsMnMtrl.get(i);
            //Mn mtrl不为空 @物料档
            if(dsMtrl.stream().noneMatch(o -> mnMtrlRow.getString("mtrl_code").equals(o.getString("mtrl_code")))){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(mnMtrlRow, "mtrl_code", "org_code"));
            }
            DataRow mtrl = dsMtrl.stream().filter(o -> mnMtrlRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
            //Is_valid=y
            boolean isValid = "y".equals(mtrl.getString("is_valid"));
            BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(mtrl, "mtrl_code", "org_code"));
            //过滤PCB
            if (4 == mtrl.getInt("mtrl_spcl")) {
                isPcbMtrlTable.add((DataRowImpl) mnMtrlRow);
            }
        }
        // isPcb is true when no line has mtrl_spcl 4.
        boolean isPcb = isPcbMtrlTable.isEmpty();
        boolean tnQtyIsZore = false;
        if (isPcbMtrlTable.isNotEmpty()) {
            //根据main_code分组
            Map<String, List<DataRowImpl>> mainCodeList = isPcbMtrlTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKey = mainCodeList.keySet();
            for (String mainCode : mainCodeKey) {
                List<DataRowImpl> bsMnMtrlList = mainCodeList.get(mainCode);
                //判断主对象tn_qty为0
                boolean mainCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "y".equals(o.getString("is_main"))).allMatch(o -> NumberUtils.equal(o.getNumeric("tn_qty"), BigDecimal.ZERO));
                //判断替换对象tn_qty为0
                boolean mtrlCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "n".equals(o.getString("is_main"))).allMatch(o -> NumberUtils.equal(o.getNumeric("tn_qty"), BigDecimal.ZERO));
                // One all-zero group is enough to set tnQtyIsZore; the remaining groups cannot
                // reset it.
                if (mainCodeTnQtyEqZore && mtrlCodeTnQtyEqZore) {
                    tnQtyIsZore = true;
                }
            }
        }
        boolean judge = 0 == mespp0009 && (isPcb || tnQtyIsZore);
        if(judge){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0791"));
        }
    }

    /**
     * 校验仓库档
     */
    private DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

    private DataRow judgeMtrlMgType(Params params) {
        return bsService.judgeMtrlMgType(params);
    }

    /**
     * Regroups the plan and, for sides 1 and 2, also builds the side plan. All four tables are
     * always put into the result.
     */
    private DataRow bsCrtWplanMnForSmt(DataRow param) {
        DataRow result = new DataRowImpl();
        //中间表
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        //副面中间表
        DataTable tmpSideMn = new DataTable();
        DataTable tmpSideOpts = new DataTable();

        //重组生产计划并计算底层成品需求数
        DataRow regroupWplanResult = bsService.regroupWplanForSmt(param);
        //取得regroup_wplan程序生成的中间表数据
        tmpMn = regroupWplanResult.getObject("tmp_mn", DataTable.class);
        tmpOpts = regroupWplanResult.getObject("tmp_opts", DataTable.class);

        // Only sides 1 and 2 build a side plan. For any other value, tmp_side_mn and tmp_side_opts
        // are returned as new empty tables.
        if (param.getInt("bom_side") == 1 || param.getInt("bom_side") == 2) {
            //生成副面生产计划
            tmpOpts.stream().forEach(row -> row.setNumeric("fp_qty", BigDecimal.ZERO));
            // These keys are written into the caller's param row and stay there after the call.
            param.setObject("bs_wplan_mn_mtrl", tmpMn);
            param.setObject("bs_wplan_mn_opts", tmpOpts);

            DataRow bomSideWplanResult = bsService.createBomSideWplan(param);
            tmpSideMn = bomSideWplanResult.getObject("tmp_side_mn", DataTable.class);
            tmpSideOpts = bomSideWplanResult.getObject("tmp_side_opts", DataTable.class);
        }

        //双面不双面都会返回，差别只是双面多返回一双面计划
        result.setObject("tmp_mn", tmpMn);
        result.setObject("tmp_opts", tmpOpts);
        result.setObject("tmp_side_mn", tmpSideMn);
        result.setObject("tmp_side_opts", tmpSideOpts);

        return result;
    }

    private DataRow judgeNeedAsk(Params param) {
        DataRow result = new DataRowImpl();
        int bomSide = param.getInt("bom_side");
        String orgCode = param.getString("org_code");
        String wplanCode = param.getString("wplan_code");

        StringBuilder sql = new StringBuilder();
        sql.append("select bs_mo.* \n");
        sql.append(" from bs_mo \n");
        sql.append("left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n");
        sql.append("where bs_mo.org_code = :org_code \n");
        sql.append("and bs_mo.wplan_code = :wplan_code \n");
        sql.append("and bs_mo_smt.bom_side = :bom_side ");

        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", orgCode);
        sqlParam.setString("wplan_code", wplanCode);
        // Each side looks for work orders of the same org and plan on the opposite side, so side 1
        // checks side 2 and side 2 checks side 1. An existing order there gives ask "n", and none
        // gives "y".
        if (1 == bomSide) {
            sqlParam.setInt("bom_side", 2);
            if (masterDaoHelper.hasData(sql.toString(), sqlParam)) {
                result.setString("ask","n");
            }else {
                result.setString("ask","y");
            }
        }
        if (2 == bomSide) {
            sqlParam.setInt("bom_side", 1);
            if (masterDaoHelper.hasData(sql.toString(), sqlParam)) {
                result.setString("ask","n");
            }else {
                result.setString("ask","y");
            }
        }

        // For a bom_side other than 1 or 2, the result has no "ask" key.
        return result;
    }

    /**
     * Sets fl_day on each tmp_mn row from the material level. The days come from the customer
     * record when the rule belongs to the customer, otherwise from the org parameters.
     */
    private void setFlDayForTmpMn(DataRow param, DataTable tmpMn) {
        // These three org parameters give the A, B and C days used when the rule is not tied to
        // the customer.
        BigDecimal fifoA = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp032", true);
        BigDecimal fifoB = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp033", true);
        BigDecimal fifoC = bsOrgPrmService.getNumeric(param.getString("org_code"), "bsp034", true);

        //通过cust_code获取cust档案 再取得对应的先进先出规则，并判断该规则是否与客户有关系，再赋值
        Params checkCustParam = new Params();
        checkCustParam.setInt("fl_rule", param.getInt("fl_rule"));
        if (param.exists("cust_code"))
            checkCustParam.setString("cust_code", param.getString("cust_code"));
        DataRow ruleMethod = checkCustFifoRuleBelongMoFifoRuleMethod(checkCustParam);
        DataRow custInfo = new DataRowImpl();
        if (param.existsAndNotEmpty("cust_code"))
            custInfo = getCustByCustCode(param);
        final DataRow finalCustInfo = custInfo;

        DataTable dsMtrl = new DataTable();
        List<String> mtrlCodeList = tmpMn.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
        //分组取数，防止in语句内元素过多
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append(bsMoService.getMtrlSql());
        mtrlSql.append(" where org_code = :org_code and mtrl_code in (:mtrl_code_list)");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", param.getString("org_code"));
        // Codes go to the IN list in groups split at size 500, and the rows from every group are
        // appended to dsMtrl.
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = masterDaoHelper.select(mtrlSql.toString(), mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        //fifoA,fifoB,fifoC   ----  组织参数bsp032,bsp033,bsp034的值
        tmpMn.forEach(mnRow -> {
            // When several bs_mtrl rows match, the mtrl_lev of the first one is used.
            boolean judge = dsMtrl.stream().anyMatch(o -> param.getString("org_code").equals(o.getString("org_code"))
                    && mnRow.getString("mtrl_code").equals(o.getString("mtrl_code")));
            if (judge) {
                //mtrlRow为mtrl_code对应的bs_mtrl中的一行数据
                DataRow mtrlRow = dsMtrl.stream().filter(o -> param.getString("org_code").equals(o.getString("org_code"))
                        && mnRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);

                int mtrlLev = mtrlRow.getInt("mtrl_lev");
                //先进先出规则与客户有关时，取客户档案的天数
                if (ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))) {
                    //A
                    if (1 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
                    }
                    //B
                    if (2 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
                    }
                    //C
                    if (3 == mtrlLev) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                    }
                    //mtrl_lev非1,2,3时
                    if (!(1 == mtrlLev) && !(2 == mtrlLev) && !(3 == mtrlLev)) {
                        mnRow.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                    }
                }
                //先进先出规则与客户无关时，取组织参数的天数
                if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))) {
                    //A
                    if (1 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoA);
                    }
                    //B
                    if (2 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoB);
                    }
                    //C
                    if (3 == mtrlLev) {
                        mnRow.setNumeric("fl_day", fifoC);
                    }
                    //mtrl_lev非1,2,3时
                    if (!(1 == mtrlLev) && !(2 == mtrlLev) && !(3 == mtrlLev)) {
                        mnRow.setNumeric("fl_day", fifoC);
                    }

                }
            }
        });

    }

    /*
     * 非主料号的点位信息必须与其主料号的点位信息完全一致
     */
    private void judgeMnMtrlTablePointEq(DataTable dataTable) {
        List<DataRowImpl> notMainList = dataTable.stream().filter(o -> "n".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str")).collect(Collectors.toList());
        notMainList.forEach(row -> {
            String mainCode = row.getString("main_code");
            // Every non-main row with point_str needs a row whose mtrl_code is its main_code and
            // whose is_main is "y". Without one, get(0) fails on the empty list.
            DataRowImpl mainCodeRow = dataTable.stream().filter(o -> mainCode.equals(o.getString("mtrl_code")) && "y".equals(o.getString("is_main"))).collect(Collectors.toList()).get(0);
            String pointCode = mainCodeRow.getString("point_str");
            // A main row without point_str also counts as a mismatch, since equals against null is
            // false.
            boolean jude = (row.notExistsOrIsEmpty("point_str") && mainCodeRow.existsAndNotEmpty("point_str")) || !row.getString("point_str").equals(pointCode);
            if (jude) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code")));
            }
        });
    }

    /**
     * 验证同一组主副料号的料号点位区域不可重叠。
     */
    private void judgeMnMtrlPoint(DataTable dataTable, String prodCode, String orgCode) {
        DataTable dsMtrl = new DataTable();
        StringBuilder mtrlSql = new StringBuilder();
        mtrlSql.append("select org_code, \n");
        mtrlSql.append("mtrl_code, \n");
        mtrlSql.append("mtrl_spcl, \n");
        mtrlSql.append("is_valid \n");
        mtrlSql.append("from bs_mtrl \n");
        mtrlSql.append("where org_code = :org_code \n");
        mtrlSql.append("and mtrl_code in (:mtrl_code_list)");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        List<String> mtrlCodeList = dataTable.stream().map(o -> o.getString("mtrl_code")).distinct().collect(Collectors.toList());
        // The query runs only when there are codes. An empty table leaves dsMtrl empty, and both
        // loops do nothing.
        if (!mtrlCodeList.isEmpty()) {
            //分组取数，防止in语句内元素过多
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList,500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql.toString(), mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }
        //从cad数据中取得point_loc，若不存在cad数据时，点位不需要验证在cad数据中
        StringBuilder cadSql = new StringBuilder();
        cadSql.append("select org_code,prod_code from bs_cad where org_code = :org_code and prod_code = :prod_code");
        DataRow bsCadParam = DataRowImpl.create();
        bsCadParam.setString("org_code", orgCode);
        bsCadParam.setString("prod_code", prodCode);
        DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql.toString(), bsCadParam);
        List<String> cadPointStrList = new ArrayList<>(16);
        // With no bs_cad header, or with a header but no points, the list stays empty and the CAD
        // check below is skipped.
        if (bsCadDataRow != null) {
            //获取cad中的点位
            String cadPointSql = bsMoService.getCadPointSql() + "where org_code =:org_code \n" +
                    "and prod_code = :prod_code";
            DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
            //收集cad数据的点位
            result.stream().forEach(o -> cadPointStrList.add(o.getString("point_loc")));
        }
        Map<String, List<String>> locStrSplitMap = new HashMap<>(16);
        //for循环验证point_str
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            //验证料号是否存在
            row.setString("org_code", orgCode);
            if (!dsMtrl.stream().anyMatch(o -> row.getString("mtrl_code").equals(o.getString("mtrl_code")))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(row, "mtrl_code", "org_code"));
            }else {
                DataRow mtrlRow = dsMtrl.stream().filter(o-> row.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
                //验证料号是否停用
                boolean isValid = "y".equals(mtrlRow.getString("is_valid"));
                // A disabled material fails here, before any point check.
                BusinessAssertion.isTrue(isValid,checkHelper.getColumnNotEnableMsg(mtrlRow, "mtrl_code", "org_code"));
                boolean flag = "y".equals(row.getString("is_main")) && 1 == mtrlRow.getInt("mtrl_spcl") && row.existsAndNotEmpty("point_str");
                if (flag) {
                    DataRow pointParam = DataRowImpl.create();
                    pointParam.setString("point_str", row.getString("point_str"));
                    pointParam.setString("split_char", null);
                    pointParam.setString("range_char", null);
                    DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                    int locNum = pointRow.getInt("loc_num");
                    String locStr = pointRow.getString("loc_str");
                    //校验dosage和工单点位是否一致
                    if (NumberUtils.notEqual(row.getNumeric("dosage"), new BigDecimal(locNum))) {
                        String errMsg = messageHelper.getAsFormat("bs.msg.0534", row.getString("mtrl_code"), row.getNumeric("dosage"), locNum);
                        throw new BusinessException(errMsg);
                    }
                    //校验工单点位是否重复
                    StringBuilder str = new StringBuilder();
                    String[] locStrSplit = locStr.split(",");
                    // Counts each location. Any location that appears more than once is listed,
                    // joined by the stop sign text, and the row is rejected.
                    List<String> collect = Arrays.stream(locStrSplit).collect(Collectors.toMap(e -> {
                        return e;
                    }, e -> 1, Integer::sum)).entrySet().stream().filter(entry -> {
                        return entry.getValue() > 1;
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        for (String isImport : collect) {
                            if (str.length() > 0) {
                                str.append(messageHelper.get("common.stopsign"));
                            }
                            str.append(isImport);
                        }
                        String errMsg = messageHelper.getAsFormat("bs.msg.0535", row.getString("mtrl_code"), str.toString());
                        throw new BusinessException(errMsg);
                    }
                    //cad存在时，找出工单中未设定于cad档案的点位
                    if (!cadPointStrList.isEmpty()){
                        StringBuilder notDefinStr = new StringBuilder();
                        Arrays.asList(locStrSplit).forEach(o -> {
                            if (!cadPointStrList.contains(o)){
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                        // A CAD mismatch does not throw. It marks the main row and its sub rows
                        // with the message, and a row that already carries an error message keeps
                        // its first one.
                        if (notDefinStr.length() > 0 && !notDefinStr.toString().isEmpty()) {
                            if (row.notExistsOrIsEmpty("_error_message_")) {
                                //料号存在未设定于CAD档的点位时，标记该主料及其副料的错误信息
                                String errMsg = messageHelper.getAsFormat("bs.msg.0537", row.getString("mtrl_code"), notDefinStr.toString(), prodCode);
                                // Sub rows are those that share this main_code, have is_main "n"
                                // and a mtrl_code different from main_code.
                                dataTable.stream().filter(o -> row.getString("main_code").equals(o.getString("main_code")) && "n".equals(o.getString("is_main")) && !o.getString("mtrl_code").equals(o.getString("main_code"))).forEach(o -> o.setString("_error_message_", errMsg));
                                row.setString("_error_message_", errMsg);
                            }
                        }

                    }
                    // Entries are keyed by main_code, so a later main row with the same main_code
                    // replaces the earlier entry.
                    locStrSplitMap.put(row.getString("main_code"), Arrays.asList(locStrSplit));
                }
            }
        }
        //不同主料号之间的点位不可重叠
        for (int j = 0; j < dataTable.size(); j++) {
            DataRow row = dataTable.get(j);
            row.setString("org_code", orgCode);
            // get(0) cannot fail here, because the first loop already threw for any code missing
            // from bs_mtrl.
            DataRow mtrlRow = dsMtrl.stream().filter(o-> row.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
            boolean flag = "y".equals(row.getString("is_main")) && 1 == mtrlRow.getInt("mtrl_spcl") && row.existsAndNotEmpty("point_str");
            StringBuilder str = new StringBuilder();
            if (flag) {
                DataRow pointParam = DataRowImpl.create();
                pointParam.setString("split_char", null);
                pointParam.setString("range_char", null);
                pointParam.setString("point_str", row.getString("point_str"));
                DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                String locStr = pointRow.getString("loc_str");
                // The map holds only the last qualifying row per main_code, so the current row's
                // locations are expanded again from point_str.
                String[] locStrSplit = locStr.split(",");
                if (!locStrSplitMap.isEmpty()) {
                    // Removing the current main code for good means each pair of main codes is
                    // compared only once: the earlier row checks the later one, and the later one
                    // no longer sees the earlier.
                    locStrSplitMap.remove(row.getString("main_code"));
                    Set<String> mainCodeKeys = locStrSplitMap.keySet();
                    for (String mainCodeKey : mainCodeKeys) {
                        HashSet<String> set1 = new HashSet<>(locStrSplitMap.get(mainCodeKey));
                        HashSet<String> set2 = new HashSet<>(Arrays.asList(locStrSplit));
                        List<String> collect2 = set1.stream().filter(set2::contains).collect(Collectors.toList());
                        // Only the first main code found to overlap is reported, because the loop
                        // throws on it.
                        if (!collect2.isEmpty()) {
                            for (String isImport : collect2) {
                                if (str.length() > 0) {
                                    str.append(messageHelper.get("common.stopsign"));
                                }
                                str.append(isImport);
                            }
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536", row.getString("mtrl_code"), str.toString());
                            throw new BusinessException(errMsg);
                        }
                    }

                }
            }
        }
    }

    /**
     * group_dt is written into the caller's params before the check is delegated.
     */
    private DataRow checkMoGrpDtHaveChange(Params params) {
        DataRow groupDtRow = getMoGroupDt(params);
        DataTable groupDt = groupDtRow.getObject("group_dt", DataTable.class);
        params.setObject("group_dt", groupDt);
        return bsService.checkMoGrpDtHaveChange(params);
    }

    /**
     * Builds the T-count type recommendation for a line and BOM side. It returns "base_info" and
     * "recommend_info" rows whose keys are localized column labels, not field codes.
     */
    private DataRow tQtyTypeRecommend(final Params params) {
        DataRow result = new DataRowImpl();
        //取制程数据
        DataRow plParams = DataRowImpl.create();
        plParams.setString("model_code", "bs_pl_smt");
        plParams.setLong("check_type", 0);
        plParams.setString("org_code", params.getString("org_code"));
        plParams.setString("pl_code", params.getString("pl_code"));
        // Both lookups use check_type 0 and may return null when no row matches. Every use of dsPl
        // in the default branch checks it for null first.
        DataRow dsPl = checkHelper.checkData(plParams);

        DataRow plInfoParams = DataRowImpl.create();
        plInfoParams.setString("model_code", "bs_pl");
        plInfoParams.setLong("check_type", 0);
        plInfoParams.setString("org_code", params.getString("org_code"));
        plInfoParams.setString("pl_code", params.getString("pl_code"));
        DataRow plInfo = checkHelper.checkData(plInfoParams);


        DataRow bsInfo = CaseSensitiveDataRowImpl.create();
        DataRow recommendInfo = CaseSensitiveDataRowImpl.create();
        //如果制程不为双轨、部件模型不为1或面次不为0，则直接给出默认T数介型别
        boolean notPass = dsPl == null || "n".equals(dsPl.getString("is_twoway")) || 1 != dsPl.getInt("dev_model") || 0 != params.getInt("bom_side");
        // The point analysis runs only for a dual-track line with dev_model 1 and bom_side 0.
        // Every other combination, including a missing SMT line record, gets a fixed default here.
        if (notPass) {
            bsInfo.setString(messageHelper.get("column.pl_code"), params.getString("pl_code"));
            if (plInfo != null) {
                bsInfo.setString(messageHelper.get("column.pl_name"), plInfo.getString("pl_name"));
            }
            //填充制程信息
            if (dsPl == null) {
                bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", "n"));
            } else {
                bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", dsPl.getString("is_twoway")));
                if ("y".equals(dsPl.getString("is_twoway"))) {
                    bsInfo.setString(messageHelper.get("column.dev_model"), columnMapHelper.getColumnValueName("dev_model", dsPl.getInt("dev_model")));
                }
            }
            //面次
            bsInfo.setString(messageHelper.get("column.bom_side"), columnMapHelper.getColumnValueName("bom_side", params.getInt("bom_side")));
            //是否双轨，值为“y”，部件模型为1，面次为1或2
            boolean passJudge = dsPl != null && "y".equals(dsPl.getString("is_twoway")) && 1 == dsPl.getInt("dev_model") && (1 == params.getInt("bom_side") || 2 == params.getInt("bom_side"));
            // This can only hold when bom_side is nonzero, because bom_side 0 with the other
            // conditions met goes to the point analysis. An example is bom_side 2 on a dual-track,
            // dev_model 1 line, which gives type 4. Everything else gives type 0.
            if (passJudge) {
                //T数介型别默认为4
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 4));
            } else {
                //T数介型别默认为0
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 0));
            }
            // This branch returns early, so none of the point fields are added for default
            // recommendations.
            result.setObject("base_info", bsInfo);
            result.setObject("recommend_info", recommendInfo);
            return result;
        } else {
            //是否双轨，值为“y”，部件模型为1，面次为0

            //T数介型别推荐逻辑及步骤
            //型防对不为空则取bs_wplan_mn_mtrl中主件点位字串，为空则由部件计算取得，并取CAD点位表该品号点位
            //判断点位字符串的值是否在CAD点位表里，存在的情况下取该点位的面次字段，分别记录第一个顶面与底面点位
            //若顶面有一个点、底面有一个点，则推荐T数介型别3
            //若只有一面有点，无找不到的点位则推荐T数介型别4，否则给出提示信息


            DataRow judgeWplanCode = DataRowImpl.create();

            judgeWplanCode.setString("wplan_code", params.getString("wplan_code"));
            judgeWplanCode.setString("org_code", params.getString("org_code"));
            judgeWplanCode.setString("prod_code", params.getString("prod_code"));
            judgeWplanCode.setString("bom_ver", params.getString("bom_ver"));
            judgeWplanCode.setString("phase_code", params.getString("phase_code"));
            judgeWplanCode.setInt("bom_side", params.getInt("bom_side"));
            // tp_code and p_qty are only needed when the parts are computed instead of read from
            // wplan_code.
            if (params.notExistsOrIsEmpty("wplan_code")) {
                judgeWplanCode.setString("tp_code", params.getString("tp_code"));
                judgeWplanCode.setNumeric("p_qty", params.getNumeric("p_qty"));
            }

            // This throws a BusinessException instead of returning empty tables. Past this call,
            // both tables hold at least one row.
            DataRow judgeResult = judgeTQtyTypeRecommendWplanCodeIsEmpty(judgeWplanCode);

            DataTable dsPointStr = judgeResult.getObject("ds_point_str", DataTable.class);
            DataTable dsCad = judgeResult.getObject("ds_cad", DataTable.class);

            // Empty string means "not found yet". Each variable keeps only the first matching
            // point.
            String topLoc = "";
            String botLoc = "";
            String eLoc = "";
            boolean needReturn = false;
            //判断每个点位是否在CAD点位表内
            for (int i = 0; i < dsPointStr.size(); i++) {
                DataRow dsPointStrRow = dsPointStr.get(i);
                // Points are compared exactly as split, with no trimming. "R1, R2" yields " R2",
                // which will not match a CAD point_loc of "R2".
                String[] arr = dsPointStrRow.getString("point_str").split(",");
                for (int j = 0; j < arr.length; j++) {
                    String loc = arr[j];
                    // When a point appears in several CAD rows, only the first row's side_flag
                    // counts. Side flags other than 1 and 2 are neither top nor bottom.
                    List<DataRowImpl> someLoc = dsCad.stream().filter(o -> loc.equals(o.getString("point_loc"))).collect(Collectors.toList());
                    if (someLoc.isEmpty()) {
                        //若不在，取第一个出现的不在的值用于前台展示收集不到点位的点
                        if (eLoc.isEmpty()) {
                            eLoc = loc;
                        }
                        continue;
                    }
                    if (1 == someLoc.get(0).getInt("side_flag") && topLoc.isEmpty()) {
                        topLoc = loc;
                    }
                    if (2 == someLoc.get(0).getInt("side_flag") && botLoc.isEmpty()) {
                        botLoc = loc;
                    }
                    // The scan stops as soon as one top and one bottom point are known. Unknown
                    // points after that are never seen, so eLoc may stay empty even if some exist.
                    if (topLoc.isEmpty() || botLoc.isEmpty()) {
                        continue;
                    } else {
                        needReturn = true;
                        break;
                    }
                }
                if (needReturn) {
                    break;
                }
            }


            bsInfo.setString(messageHelper.get("column.pl_code"), params.getString("pl_code"));
            bsInfo.setString(messageHelper.get("column.pl_name"), plInfo.getString("pl_name"));
            bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", dsPl.getString("is_twoway")));
            bsInfo.setString(messageHelper.get("column.dev_model"), columnMapHelper.getColumnValueName("dev_model", dsPl.getInt("dev_model")));
            bsInfo.setString(messageHelper.get("column.bom_side"), columnMapHelper.getColumnValueName("bom_side", params.getInt("bom_side")));
            bsInfo.setString(messageHelper.get("bs.msg.2938"), topLoc);
            bsInfo.setString(messageHelper.get("bs.msg.2939"), botLoc);
            // The unknown-point row is shown whenever a point was unmatched or either side is
            // still missing, even if eLoc is empty.
            boolean displayJudge = !eLoc.isEmpty() || topLoc.isEmpty() || botLoc.isEmpty();
            if (displayJudge) {
                bsInfo.setString(messageHelper.get("bs.msg.2940"), eLoc);
            }
            //若顶面有一个点、底面有一个点，则推荐T数介型别3
            if (!topLoc.isEmpty() && !botLoc.isEmpty()) {
                // Both sides found gives type 3, even if an unknown point was also recorded.
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 3));
            }
            //只有一面有点：无找不到的点位则推荐T数介型别4，否则给出提示信息
            boolean temp = (!topLoc.isEmpty() && botLoc.isEmpty()) || (topLoc.isEmpty() && !botLoc.isEmpty());
            // Exactly one side found and no unknown point gives type 4. If neither side has a
            // point, recommend_info gets no t_qty_type entry.
            boolean existJudge = temp && eLoc.isEmpty();
            if (existJudge) {
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 4));
            }
            // One side found plus an unknown point gives a warning message in place of a type
            // value.
            boolean existJudgeSecond = temp && !eLoc.isEmpty();
            if (existJudgeSecond) {
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), messageHelper.get("bs.msg.2941"));
            }

        }
        result.setObject("base_info", bsInfo);
        result.setObject("recommend_info", recommendInfo);
        return result;
    }

    /**
     * Returns "ds_point_str" (main-part rows with point strings) and "ds_cad" (CAD points for the
     * product). Either source being empty raises a BusinessException.
     */
    private DataRow judgeTQtyTypeRecommendWplanCodeIsEmpty(final DataRow params) {
        DataRow result = new DataRowImpl();

        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        String prodCode = params.getString("prod_code");
        DataTable dsPointStr = new DataTable();
        if (params.existsAndNotEmpty("wplan_code")) {
            //若指定型防对单身该T代码点位字符串不为空，否则报错
            String dsPointStrSql = "select point_str \n" +
                "from bs_wplan_mn_mtrl \n" +
                "where org_code = :org_code \n" +
                "and wplan_code = :wplan_code \n" +
                "and is_main = :is_main \n" +
                "and point_str is not null \n" +
                "and bom_side = :bom_side";
            DataRow dsPoinStrParam = DataRowImpl.create();
            dsPoinStrParam.setString("org_code", params.getString("org_code"));
            dsPoinStrParam.setString("wplan_code", params.getString("wplan_code"));
            dsPoinStrParam.setString("is_main", "y");
            // The caller only reaches this path with bom_side 0, so the side is fixed here instead
            // of read from params.
            dsPoinStrParam.setInt("bom_side", 0);
            dsPointStr = masterDaoHelper.select(dsPointStrSql, dsPoinStrParam);
            if (dsPointStr.isEmpty()) {
                //点位字串不存在时报错
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2935", new Object[]{orgCode, wplanCode}));
            }
        } else {
            //计算部件
            params.setString("not_need_fl_rule", "y");
            // This mutates the caller's params by adding not_need_fl_rule. The caller passes a row
            // it built itself for this call.
            DataRow createDataRow = createData(params);
            DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);

            //取部件单身中点位字串不为空的主件
            dsPointStr.addRows(bsMnMtrl.stream().filter(o -> "y".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str")).collect(Collectors.toList()));
            // The error message differs depending on whether a BOM version was given, so the user
            // sees which lookup failed.
            if (dsPointStr.isEmpty()) {
                //若bom_ver参数为空
                if (params.notExistsOrIsEmpty("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2936", new Object[]{orgCode, prodCode}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2937", new Object[]{orgCode, prodCode, params.getString("bom_ver")}));
                }
            }
        }
        //若CAD点位表中点位资料为空则报错
        String dsCadSql = "select point_loc,side_flag \n" +
            "from bs_cad_point \n" +
            "where org_code=:org_code \n" +
            "and prod_code=:prod_code\n";
        // params is bound directly, so org_code and prod_code must be present even on the
        // wplan_code path.
        DataTable dsCad = masterDaoHelper.select(dsCadSql, params);
        if (dsCad.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383", new Object[]{orgCode, prodCode}));
        }
        result.setObject("ds_cad", dsCad);
        result.setObject("ds_point_str", dsPointStr);
        return result;
    }

    /**
     * 资料层统一调用入口
     *
     * @param params params
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/getMoSmtData", method = RequestMethod.POST)
    public DataRow getMoSmtData(@RequestBody Params params) {
        // check_type selects the operation. Values 1 to 30 each dispatch to one handler, and value
        // 25 is the T-count recommendation.
        this.checkHelper.checkParams(params, "check_type", 3L);
        final int checkType = params.getInt("check_type");

        if (checkType == 1) {
            return bsService.querBsPtStore(params);
        }
        if (checkType == 2) {
            return getPeDateForMo(params);
        }
        if (checkType == 3) {
            return bsService.judeTpCodeIsReadOnly(params);
        }
        if (checkType == 4) {
            return bsService.getLbcreTypeValue(params);
        }
        if (checkType == 5) {
            return splitDt(params);
        }
        if (checkType == 6) {
            return reportSumTqty(params);
        }
        if (checkType == 7) {
            return getMoGroupDt(params);
        }
        if (checkType == 8) {
            return queryMoGrpList(params);
        }
        if (checkType == 9) {
            return calculateSimilarity(params);
        }
        if (checkType == 10) {
            return addToMoGrps(params);
        }
        if (checkType == 11) {
            return remFromMoGrps(params);
        }
        if (checkType == 12) {
            return checkSkuData(params);
        }
        if (checkType == 13) {
            return checkCustFifoRuleBelongMoFifoRule(params);
        }
        if (checkType == 14) {
            return bsShowAnalyDataForm(params);
        }
        if (checkType == 15) {
            return getMoGroup(params);
        }
        if (checkType == 16) {
            return checkStoreCode(params);
        }
        if (checkType == 17) {
            return judgeMtrlMgType(params);
        }
        if (checkType == 18) {
            return creatData(params);
        }
        if (checkType == 19) {
            return getMoGrpTypeByMoGrp(params);
        }
        if (checkType == 20) {
            return getAnalyInfoType();
        }
        if (checkType == 21) {
            return checkWplanSmtBomSide(params);
        }
        if (checkType == 22) {
            return judeWplanHaveData(params);
        }
        if (checkType == 23) {
            return judgeNeedAsk(params);
        }
        if (checkType == 24) {
            return checkMoGrpDtHaveChange(params);
        }
        if (checkType == 25) {
            return tQtyTypeRecommend(params);
        }
        if (checkType == 26) {
            return bsService.getPbDateFoPlOrPt(params);
        }
        if (checkType == 27) {
            return bsService.frmShowBsTpStru(params);
        }
        if (checkType == 28) {
            return bsService.frmShowMoTpStru(params);
        }
        if (checkType == 29) {
            return bsService.beforSaveImportVerification11(params);
        }
        if (checkType == 30) {
            return bsService.bsGetDefaultTpCode(params);
        }

        // Any other check_type, including values outside 1–30, is rejected with the received value
        // in the message.
        throw new BusinessException(
            messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
    }
}
