/*
 * Serves read-only views of production-order transfer data. The constructor sets up a query model
 * over the transfer header table bs_mo_tf and attaches three child result sets: in-plant material
 * lots, and two transfer-material lists that differ only by tf_m_stat. The getMoInfo endpoint is
 * separate from the model. It validates org_code and mo_code, adds the caller's locale to the same
 * Params object, and runs twelve raw selects through masterDaoHelper with that shared object. It
 * then packs every resulting table into one DataRow under a fixed key.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the code "mes/mesMoTfQuery". The inherited query machinery runs the
 * base select and each sub-model added in the constructor. getMoInfo is a separate POST handler
 * that builds its result by hand rather than through the model.
 */
@DataModel("mes/mesMoTfQuery")
public class MesMoTfQueryModel extends QueryDataModel {
	/**
	 * Executes every ad hoc select in getMoInfo, binding the named :parameters from the Params
	 * object passed with each call.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;


	/**
	 * Configures the model once, at construction. It sets the model code, the target table and the
	 * header select, then creates three SubDataModel instances, giving each its own SQL and
	 * ordering before calling add. Each sub-model must be fully configured before add is called,
	 * because add is the only link between it and this model.
	 */
	public MesMoTfQueryModel(){
		setModelCode("mes_mo_tf_query");
		setTableName("bs_mo_tf");

		// Every lookup is a left join, so a transfer row is still returned when a product, line,
		// user or org record is missing, with the joined name columns set to null. Product and
		// line lookups match on org_code as well as the code, because codes are scoped per
		// organisation. User lookups match on user_code alone. The _t joins resolve the target
		// product and line from prod_code_t and pl_code_t into the bs_prod_name_t and bs_pl_name_t
		// columns.
		setBaseSelectSql(
					"select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
					"bu.user_name bs_btf_user_name,\n" +
					"tu.user_name bs_tf_user_name,\n" +
					"prodt.mtrl_name bs_prod_name_t,\n" +
					"plt.pl_name bs_pl_name_t,\n" +
					"pl.pl_name,\n"+
					"r.org_name ,vcn.created_name,vun.updated_name\n" +
					"from bs_mo_tf m \n" +
					"left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
					"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
					"left join ims_user bu on bu.user_code =m.btf_user \n" +
					"left join ims_user tu on tu.user_code =m.tf_user \n" +
					"left join bs_mtrl prodt on prodt.org_code =m.org_code and prodt.mtrl_code =m.prod_code_t \n" +
					"left join bs_pl plt on plt.org_code =m.org_code and plt.pl_code =m.pl_code_t \n" +
					"left join ims_org r on r.org_code =m.org_code \n" +
					"left join vi_created_name vcn on vcn.user_code = m.created_by \n" + 
					"left join vi_updated_name vun on vun.user_code = m.updated_by \n");
		

		//厂内拆盘子表
		SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
		// Lots for the order, taken from bs_mn_lpn where mn_code equals the :mo_code parameter.
		// Only rows with mn_src_type 2 and lpn_mp_stat 4 or 6 are kept. The return-material list
		// in getMoInfo uses the same table and source type but statuses 4 and 5. A lot in status 6
		// therefore appears here and not there, and a lot in status 5 appears there and not here.
		// The query needs both :org_code and :mo_code to be bound.
		bsMnLpnModel.setBaseSelectSql(
			"select m.*,mo.mo_code ,mt.mtrl_name ,mt.mtrl_desc ,pl.pl_name ,dev.dev_name ,wu.wu_name ,wp.wp_name ,\n" +
					"ou.user_name mn_out_name,\n" +
					"ru.user_name rcv_name,\n" +
					"lu.user_name ld_name,\n" +
					"bu.user_name bs_bind_by_name,\n" +
					"uu.user_name bs_ud_by_name,\n" +
					"bku.user_name bs_bk_by_name,\n" +
					"ubu.user_name bs_unbind_by_name,\n" +
					"mmt.mtrl_name main_name,\n" +
					"mmt.mtrl_desc main_desc,\n" +
					"sku.sku_name ,spare.spare_code bs_feeder_code,spare.spare_name bs_feeder_name,\n" +
					"r.org_name ,vcn.created_name,vun.updated_name\n" +
					"from bs_mn_lpn m \n" +
					"left join bs_mo mo on m.org_code =mo.org_code and mo.mo_code = m.mn_code\n" +
					"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
					"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
					"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
					"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
					"left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
					"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
					"left join bs_mtrl_sku_hd sku on sku.org_code =m.org_code and sku.mtrl_code =m.mtrl_code and sku.sku_code =m.sku_code \n" +
					"left join ims_user ou on ou.user_code =m.mn_out_by \n" +
					"left join ims_user ru on ru.user_code =m.rcv_by \n" +
					"left join ims_user lu on lu.user_code =m.ld_by \n" +
					"left join ims_user bu on bu.user_code =m.bind_by \n" +
					"left join ims_user uu on uu.user_code =m.ud_by \n" +
					"left join ims_user bku on bku.user_code =m.bk_by \n" +
					"left join ims_user ubu on ubu.user_code =m.unbind_by \n" +
					"left join bs_spare spare on spare.org_code =m.org_code and spare .spare_code =m.feeder_code \n" +
					"left join ims_org r on r.org_code =m.org_code \n" +
					"left join vi_created_name vcn on vcn.user_code = m.created_by \n" + 
					"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
					"where 1=1 and m.org_code =:org_code and m.mn_code =:mo_code\n" +
					"and m.mn_src_type =2 and m.lpn_mp_stat in (4,6) \n");
		// Sorts the lots by mn_inc ascending, so rows come back in insertion-counter order rather
		// than in database order.
		bsMnLpnModel.setOrderBy("mn_inc asc");
		// Attaches the lot list to this model under the name bs_mn_lpn.
		add(bsMnLpnModel);
		// transfer materials with tf_m_stat 3
		SubDataModel bsMoTfMtrlModel = new SubDataModel("bs_mo_tf_mtrl");
		// Transfer materials of one transfer, keyed only by :tf_code, with tf_m_stat 3. The header
		// join to bs_mo_tf uses tf_code alone, with no org_code. Target product data is reached in
		// two steps: first the target order tmo from mo_code_t, then its prod_code into tprod. The
		// product shown as bs_prod_name_t is therefore the target order's product, exposed as
		// prod_code_t. If mo_code_t has no matching order, all three target-product columns are
		// null.
		bsMoTfMtrlModel.setBaseSelectSql(
			"select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
					"mt.mtrl_name ,mt.mtrl_desc ,pl.pl_name ,dev.dev_name ,wu.wu_name ,wp.wp_name ,\n" +
					"mmt.mtrl_name main_name,\n" +
					"mmt.mtrl_desc main_desc,\n" +
					"t.tf_mo_stat ,\n" +
					"tprod.mtrl_code prod_code_t,\n"+
					"tprod.mtrl_name bs_prod_name_t,\n" +
					"tprod.mtrl_desc bs_prod_desc_t,\n" +
					"tpl.pl_name bs_pl_name_t,\n" +
					"twp.wp_name mes_target_wp_name,\n" +
					"tdev.dev_name bs_dev_name_t, \n" +
					"r.org_name ,vcn.created_name,vun.updated_name\n" +
					"from bs_mo_tf_mtrl m \n" +
					"left join bs_mo_tf t on t.tf_code =m.tf_code \n" +
					"left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
					"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
					"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
					"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
					"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
					"left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code\n" +
					"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
					"left join bs_mo tmo on tmo.org_code =m.org_code and tmo.mo_code =m.mo_code_t \n" +
					"left join bs_mtrl tprod on tprod.org_code =tmo.org_code and tprod.mtrl_code =tmo.prod_code \n" +
					"left join bs_pl tpl on tpl.org_code =m.org_code and tpl.pl_code =m.pl_code_t \n" +
					"left join bs_wp twp on twp.org_code =m.org_code and twp.wp_code =m.wp_code_t \n" +
					"left join bs_dev tdev on tdev.org_code =m.org_code and tdev.dev_code =m.dev_code_t \n" +
					"left join ims_org r on r.org_code =m.org_code \n" +
					"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
					"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
					"where 1=1 and m.tf_code =:tf_code and m.tf_m_stat =3\n");
		// Orders the transfer materials by the mn_inc column of bs_mo_tf_mtrl.
		bsMoTfMtrlModel.setOrderBy("mn_inc asc");
		// Registers the status-3 list under the name bs_mo_tf_mtrl.
		add(bsMoTfMtrlModel);

		// transfer materials with tf_m_stat 4
		SubDataModel bsMnLpnTwoModelModel = new SubDataModel("bs_mo_tf_mtrl_two");
		// Uses the same select as the status-3 list, except that the filter is tf_m_stat 4. A
		// change to the joins or columns of one of these two queries has to be repeated in the
		// other, or the two lists will stop matching column for column.
		bsMnLpnTwoModelModel.setBaseSelectSql(
			"select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
					"mt.mtrl_name ,mt.mtrl_desc ,pl.pl_name ,dev.dev_name ,wu.wu_name ,wp.wp_name ,\n" +
					"mmt.mtrl_name main_name,\n" +
					"mmt.mtrl_desc main_desc,\n" +
					"t.tf_mo_stat ,\n" +
					"tprod.mtrl_code prod_code_t,\n"+
					"tprod.mtrl_name bs_prod_name_t,\n" +
					"tprod.mtrl_desc bs_prod_desc_t,\n" +
					"tpl.pl_name bs_pl_name_t,\n" +
					"twp.wp_name mes_target_wp_name,\n" +
					"tdev.dev_name bs_dev_name_t, \n" +
					"r.org_name ,vcn.created_name,vun.updated_name\n" +
					"from bs_mo_tf_mtrl m \n" +
					"left join bs_mo_tf t on t.tf_code =m.tf_code \n" +
					"left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
					"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
					"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
					"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
					"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
					"left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code\n" +
					"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
					"left join bs_mo tmo on tmo.org_code =m.org_code and tmo.mo_code =m.mo_code_t \n" +
					"left join bs_mtrl tprod on tprod.org_code =tmo.org_code and tprod.mtrl_code =tmo.prod_code \n" +
					"left join bs_pl tpl on tpl.org_code =m.org_code and tpl.pl_code =m.pl_code_t \n" +
					"left join bs_wp twp on twp.org_code =m.org_code and twp.wp_code =m.wp_code_t \n" +
					"left join bs_dev tdev on tdev.org_code =m.org_code and tdev.dev_code =m.dev_code_t \n" +
					"left join ims_org r on r.org_code =m.org_code \n" +
					"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
					"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
					"where 1=1 and m.tf_code =:tf_code and m.tf_m_stat =4\n");

		// Uses the same mn_inc ascending order as the status-3 list, so the two lists line up when
		// shown side by side.
		bsMnLpnTwoModelModel.setOrderBy("mn_inc asc");
		// Registers the list under bs_mo_tf_mtrl_two, which keeps it apart from the status-3 rows
		// that share the same table.
		add(bsMnLpnTwoModelModel);
	}

	/**
	 * Returns twelve detail tables for one production order in a single response. Every select
	 * reads the same Params object, and each table is stored in the result row under its own key.
	 * All queries filter on :org_code and :mo_code, so every table describes the same order.
	 */
	@ResponseBody
	@RequestMapping(value = "/getMoInfo", method = RequestMethod.POST)
	public DataRow getMoInfo(@RequestBody Params params) {
		// Runs first, before any SQL, so a request missing org_code or mo_code is rejected before
		// any query runs.
		checkHelper.checkParams(params, new String[]{"org_code","mo_code"},1L);
		DataRow result = new DataRowImpl();
		DataTable selectdt = new DataTable();

		// Exception-handling records whose doc_code equals the order code. The exce_name column
		// prefers the localized text from ims_message for the request locale. For example, if the
		// exception's exce_name_key has a message row for the current locale_code, im.msg_key is
		// non-null and msg_value is returned. If there is no such row, the left join leaves
		// msg_key null and bs_exce.exce_name is used instead. Rows are ordered by org_code and
		// then by created_date.
		String getMesMoExce = "select m.*,mo.mo_code ,prod .mtrl_code prod_code,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
				"wp.wp_name ,pl.pl_name ,dev.dev_name ,\n" +
				"hu.user_name bs_exc_hand_user_name,\n" +
				"case when im.msg_key is not null then im.msg_value else ex.exce_name end exce_name ,et.exce_type_code ,et.exce_type_name ,et.qd_type ,et.exce_mtype ,\n" +
				"mt.mtrl_name,mt.mtrl_desc ,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from bs_exce_handle m\n" +
				"left join bs_mo mo on m.org_code =mo.org_code and m.doc_code =mo.mo_code \n" +
				"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join ims_user hu on hu.user_code =m.exce_hand_user \n" +
				"left join bs_exce ex on ex.org_code =m.org_code and ex.exce_code =m.exce_code \n" +
				"left join ims_message im on ex.exce_name_key=im.msg_key and im.locale_code=:locale_code \n" +
				"left join bs_exce_type et on et.org_code =ex.org_code and et.exce_type_code =ex.exce_type_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n"+
				"where 1=1 and m.org_code =:org_code and m.doc_code =:mo_code \n" +
				"order by m.org_code asc,m.created_date asc ";
		// Writes locale_code into the shared params before the first select, because that query
		// binds :locale_code in its message join. The later queries do not reference this key, and
		// it stays in params for all of them.
		params.setObject("locale_code",  requestHelper.getLocaleCode());
		// Runs the exception query. This is the only query that needs the locale key added just
		// above.
		DataTable mesMoExce = masterDaoHelper.select(getMesMoExce, params);


		// Returned material for the order: bs_mn_lpn rows with mn_src_type 2 and lpn_mp_stat 4 or
		// 5. Unlike the lot sub-model, this query also resolves the out and in store names from
		// out_store_code and in_store_code. Product name and description come through the order's
		// prod_code, not from the lot row. Rows are ordered by mn_inc.
		String getMesMoReturnMtrl = "select m.*,mo.mo_code,prod.mtrl_name prod_name,mo.prod_code,prod.mtrl_desc bs_prod_desc,\n" +
				"mt.mtrl_name ,mt.mtrl_desc ,pl.pl_name ,dev.dev_name ,wu.wu_name ,wp.wp_name ,\n" +
				"ost.store_name out_store_name,\n" +
				"ist.store_name in_store_name,\n" +
				"ou.user_name mn_out_name,\n" +
				"ru.user_name rcv_name,\n" +
				"lu.user_name ld_name,\n" +
				"bu.user_name bs_bind_by_name,\n" +
				"uu.user_name bs_ud_by_name,\n" +
				"bku.user_name bs_bk_by_name,\n" +
				"ubu.user_name bs_unbind_by_name,\n" +
				"mmt.mtrl_name main_name,\n" +
				"mmt.mtrl_desc main_desc,\n" +
				"sku.sku_name ,spare.spare_name feeder_name,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from bs_mn_lpn m \n" +
				"left join bs_mo mo on m.org_code =mo.org_code and mo.mo_code = m.mn_code\n" +
				"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_store ist on ist.org_code =m.org_code and ist.store_code =m.in_store_code \n" +
				"left join bs_store ost on ost.org_code =m.org_code and ost.store_code =m.out_store_code \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
				"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
				"left join bs_mtrl_sku_hd sku on sku.org_code =m.org_code and sku.mtrl_code =m.mtrl_code and sku.sku_code =m.sku_code \n" +
				"left join ims_user ou on ou.user_code =m.mn_out_by \n" +
				"left join ims_user ru on ru.user_code =m.rcv_by \n" +
				"left join ims_user lu on lu.user_code =m.ld_by \n" +
				"left join ims_user bu on bu.user_code =m.bind_by \n" +
				"left join ims_user uu on uu.user_code =m.ud_by \n" +
				"left join ims_user bku on bku.user_code =m.bk_by \n" +
				"left join ims_user ubu on ubu.user_code =m.unbind_by \n" +
				"left join bs_spare spare on spare.org_code =m.org_code and spare .spare_code =m.feeder_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n"+
				"where m.org_code =:org_code and m.mn_code =:mo_code\n" +
				"and m.mn_src_type =2 and m.lpn_mp_stat in (4,5)\n" +
				"order by m.mn_inc asc ";
		// Executes the returned-material select with the same org_code and mo_code.
		DataTable mesMoReturnMtrl = masterDaoHelper.select(getMesMoReturnMtrl, params);

		// Material location rows of the order from bs_mo_mtrlloc, ordered by wp_code so that
		// entries for the same process step are grouped together.
		String getMesMoMtrlloc = "select m.*,wp.wp_name ,pl.pl_name ,dev.dev_name ,mt.mtrl_name ,mt.mtrl_desc ,\n" +
				"mmt.mtrl_name main_name,\n" +
				"mmt.mtrl_desc main_desc,\n" +
				"sku.sku_name ,r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from bs_mo_mtrlloc m\n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
				"left join bs_mtrl_sku_hd sku on sku.org_code =m.org_code and sku.mtrl_code =m.mtrl_code and sku.sku_code =m.sku_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code  =:mo_code \n" +
				"order by m.wp_code asc ";
		// Executes the material-location select.
		DataTable mesMoMtrlloc = masterDaoHelper.select(getMesMoMtrlloc, params);

		// Device OEE records of the order from mes_dev_oee, in ascending oee_date order, with line
		// and device names resolved.
		String getMesMoDevOee = "select m.*,pl.pl_name ,dev.dev_name ,r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_dev_oee m \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code \n" +
				"order by m.oee_date asc ";
		// Executes the OEE select.
		DataTable mesMoDevOee = masterDaoHelper.select(getMesMoDevOee, params);

		// Loading records from mes_mo_mtrl_ld, kept only when loss_qty is greater than zero. Rows
		// with zero loss are excluded, and so are rows with a null loss, because a null comparison
		// is not true. Rows are ordered by ld_inc.
		String getMesMoFeederUsed = "select m.*,wp.wp_name ,pl.pl_name ,dev.dev_name ,r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_mtrl_ld m \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.loss_qty >0\n" +
				"order by m.ld_inc asc \n";
		// Executes the loss-filtered loading select.
		DataTable mesMoFeederUsed = masterDaoHelper.select(getMesMoFeederUsed, params);


		// Reads the same mes_mo_mtrl_ld table as the previous query, but filters on a non-null
		// feeder_code instead of on loss. A record with a feeder and a positive loss therefore
		// appears in both tables. Rows are sorted by feeder_code, so entries for one feeder are
		// adjacent.
		String getMesMoDevPl = "select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
				"mt.mtrl_name ,mt.mtrl_desc ,pl.pl_name ,dev.dev_name ,wu.wu_name ,wp.wp_name ,\n" +
				"lu.user_name ld_name,\n" +
				"uu.user_name bs_ud_by_name,\n" +
				"mmt.mtrl_name main_name,\n" +
				"mmt.mtrl_desc main_desc,\n" +
				"sku.sku_name ,spare.spare_name feeder_name,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_mtrl_ld m \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
				"left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
				"left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
				"left join bs_mtrl_sku_hd sku on sku.org_code =m.org_code and sku.mtrl_code =m.mtrl_code and sku.sku_code =m.sku_code \n" +
				"left join bs_spare spare on spare.org_code =m.org_code and spare .spare_code =m.feeder_code \n" +
				"left join ims_user lu on lu.user_code =m.ld_by \n" +
				"left join ims_user uu on uu.user_code =m.ud_by \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.feeder_code is not null \n" +
				"order by m.feeder_code asc";
		// Executes the feeder list select.
		DataTable mesMoDevPl = masterDaoHelper.select(getMesMoDevPl, params);


		// Process records from mes_mo_lbwp with wp_rs 0 for the order. The twp.is_ngdeal_wp='n'
		// condition sits in the WHERE clause. Because of that, the left join to bs_mo_tpwp behaves
		// like an inner join: records with no matching process step are dropped. The qc join keeps
		// its spl_item_rs=2 condition inside ON, so a record without such a check item still
		// appears, with null ng and sampling fields. A record with several such items repeats once
		// per item.
		String getMesMoBadQc = "select m.global_id,m.lbwp_id,m.org_code,m.mo_code,m.lb_code,m.lb_qty,\n" +
				"m.lb_sku_code,m.lbtype_code,m.lb_grp,m.tmp_lb_grp,m.mo_tpwp_id,m.pl_code,\n" +
				"m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,m.wp_rs,m.ng_judge_type,\n" +
				"m.next_mo_tpwp_id,m.is_tf_lb,m.new_lbtype_code,m.new_lb_code,m.src_lb_code,\n" +
				"m.src_mo_code,m.src_lb_type,m.is_split_lb,m.wp_rp_qty,m.wp_mj_qty,m.wp_sp_qty,\n" +
				"m.wp_rw_qty,m.cur_wvalue,m.wp_flow_stat,m.retest_stat,m.is_wp_cmp,m.bat_lbwp_id,\n" +
				"m.et_side,m.track_num,m.sd_cl_user,m.sd_cl_date,m.pallet_code,m.rework_tp_code,\n" +
				"m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,mo.phase_code,\n" +
				"mo.tp_code,mo.prod_code,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,pl.pl_name ,\n" +
				"tp.tp_name ,ph.phase_name ,twp.wp_code,wp.wp_name ,lt.lbtype_name ,\n" +
				"ni.ng_item_code ,ni.ng_item_name ,qc.spl_point_loc,sp.spl_prj_code ,sp.spl_prj_name ,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_lbwp m\n" +
				"left join mes_mo_lbwp_qc qc on qc.lbwp_id =m.lbwp_id and spl_item_rs=2\n" +
				"left join bs_ng_item ni on ni.org_code =m.org_code and ni.ng_item_code =qc.ng_item_code \n" +
				"left join bs_spl_prj sp on sp.org_code =m.org_code and sp.spl_prj_code =qc.spl_prj_code \n" +
				"left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_tp tp on tp.org_code =mo.org_code and tp.tp_code =mo.tp_code \n" +
				"left join bs_phase ph on ph.org_code =mo.org_code and ph.phase_code =mo.phase_code \n" +
				"left join bs_mo_tpwp twp on twp.mo_tpwp_id=m.mo_tpwp_id and twp.mo_code =m.mo_code \n" +
				"left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =twp.wp_code \n" +
				"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
				"left join bs_lbtype lt on lt.org_code =m.org_code and lt.lbtype_code =m.lbtype_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n"+
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.wp_rs =0 and twp.is_ngdeal_wp='n' \n" +
				"order by m.created_date asc\n";
		// Executes the process-record select.
		DataTable mesMoBadQc = masterDaoHelper.select(getMesMoBadQc, params);

		// CAD points of the order's product. Inner joins link bs_cad_point to bs_cad and bs_mtrl,
		// and link the product to the order through bs_mo.prod_code. Points come back only when a
		// CAD header, the product and the order all exist. Every point defined for that product is
		// returned, ordered by point_loc.
		String getMesMoCad = "select m.*,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from bs_cad_point m \n" +
				"inner join bs_cad c on c.org_code =m.org_code and c.prod_code =m.prod_code \n" +
				"inner join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
				"inner join bs_mo mo on mo.org_code =prod.org_code and mo.prod_code =prod.mtrl_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where 1=1 and m.org_code =:org_code and mo.mo_code =:mo_code\n" +
				"order by m.point_loc asc \n";
		// Executes the CAD point select.
		DataTable mesMoCad = masterDaoHelper.select(getMesMoCad, params);

		// Bill-of-material lines from bs_mn_mtrl, where mn_code equals the order code, in seq
		// order. Two lines of this string carry SQL "--" comments. They only work because each of
		// those lines ends with "\n", which closes the comment. Removing that newline would
		// comment out the rest of the line, and with it the remaining select columns on that line.
		String getMesMoBom =
				"select m.*,mt.mtrl_name ,mt.mtrl_desc ,mt.mtrl_spcl ,mt.mg_type ,mt.is_use_sku,\n" +
						"mmt.mtrl_name main_name,--主料名称\n" +
						"mmt.mtrl_desc main_desc,--主料规格\n" +
						"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from bs_mn_mtrl m \n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_mtrl mmt on mmt.org_code =m.org_code and mmt.mtrl_code =m.main_code \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
				"left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
				"where 1=1 and m.org_code =:org_code and m.mn_code =:mo_code \n" +
				"order by m.seq asc \n";
		// Executes the bill-of-material select.
		DataTable mesMoBom = masterDaoHelper.select(getMesMoBom, params);
		// Usage records from wms_sruse for the order. Lot attributes such as dc, lotno, storage
		// location and expiry date are joined from bs_lpn_stock by lpn_id alone. Rows are ordered
		// by sr_sdate.
		String getMesMoSolderGlue = "select m.*,pl.pl_name ,mt.mtrl_name ,mt.mtrl_desc ,mt.prod_model ,\n" +
				"st.store_name ,l.dc ,l.lotno ,l.storeloc_code ,l.exp_date ,l.ro_date ,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from wms_sruse m \n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
				"left join bs_store st on st.org_code =m.org_code and st.store_code =m.store_code \n" +
				"left join bs_lpn_stock l on l.lpn_id =m.lpn_id \n" +
				"left join ims_org r on r.org_code =m.org_code \n" +
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by \n"+
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code \n" +
				"order by m.sr_sdate asc \n";
		// Executes the usage select.
		DataTable mesMoSolderGlue = masterDaoHelper.select(getMesMoSolderGlue, params);

		// The temp_frock CTE combines three equipment kinds into one column set, chosen by
		// eam_src. Source 2 reads bs_mtool and its model, source 1 reads bs_dev, and source 3
		// reads bs_spare. eam_md_type adds 20 to the mtool model type and 40 to the spare model
		// type, and leaves the device type as is. For example, a type of 1 becomes 21 for an mtool
		// and 41 for a spare. Each branch uses distinct, so repeated mes_mo_eam rows yield one
		// lookup row per item.
		String getMesMoEam = "with temp_frock as (select distinct m.mo_code ,m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
				"mt.mtool_name eam_frock_name,\n" +
				"md.mmd_code eam_md_code,\n" +
				"md.mmd_name eam_md_name,\n" +
				"md.mmd_type + 20 eam_md_type\n" +
				"from mes_mo_eam m \n" +
				"left join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n" +
				"left join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.eam_src =2\n" +
				"union all\n" +
				"select distinct m.mo_code ,m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
				"mt.dev_name eam_frock_name,\n" +
				"md.dmd_code eam_md_code,\n" +
				"md.dmd_name eam_md_name,\n" +
				"md.dmd_type eam_md_type\n" +
				"from mes_mo_eam m \n" +
				"left join bs_dev mt on mt.org_code =m.org_code and mt.dev_code =m.eam_code \n" +
				"left join bs_dev_md md on md.org_code =mt.org_code and md.dmd_code =mt.dmd_code\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.eam_src =1\n" +
				"union all\n" +
				"select distinct m.mo_code ,m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
				"mt.spare_name eam_frock_name,\n" +
				"md.smd_code eam_md_code,\n" +
				"md.smd_name eam_md_name,\n" +
				"md.smd_type + 40 eam_md_type\n" +
				"from mes_mo_eam m \n" +
				"left join bs_spare mt on mt.org_code =m.org_code and mt.spare_code =m.eam_code \n" +
				"left join bs_spare_md md on md.org_code =mt.org_code and md.smd_code =mt.smd_code\n" +
				"where 1=1 and m.org_code =:org_code and m.mo_code =:mo_code and m.eam_src =3\n" +
				")\n" +
				"select m.*,\n" +
				" m.eam_src eam_frock_src,\n" +
				"f.eam_frock_code,\n" +
				"f.eam_frock_name,\n" +
				"f.eam_md_code,\n" +
				"f.eam_md_name,\n" +
				"f.eam_md_type,\n" +
				"pl.pl_name ,cs.cust_code ,cs.cust_name ,bp.phase_code ,bp.phase_name ,bp.phase_type ,\n" +
				"tf.mtool_tf_type  ,dev.dev_name mes_rel_dev_name,\n" +
				"ru.user_name eam_rel_name,\n" +
				"uu.user_name eam_un_rel_name,\n" +
				"mo.prod_code ,pd.prod_name,pd.prod_desc,mo.mo_stat ,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_eam m \n" +
				"inner join temp_frock f on f.org_code =m.org_code and f.eam_frock_code = m.eam_code and f.mo_code=m.mo_code and f.eam_src = m.eam_src \n" +
				"left join bs_spare mt on mt.org_code =m.org_code and mt.spare_code =m.eam_code \n" +
				"left join bs_spare_md md on md.org_code =mt.org_code and md.smd_code =mt.smd_code\n" +
				"left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
				"left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
				"left join vi_bs_prod pd on pd.org_code=mo.org_code and pd.prod_code=mo.prod_code \n"+
				"left join bs_cust cs on cs.cust_code =mo.cust_code \n" +
				"left join bs_phase bp on bp.org_code = mo.org_code and bp.phase_code =mo.phase_code \n" +
				"left join bs_mo_tf tf on tf.tf_code =m.tf_code \n" +
				"left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.rel_dev_code\n" +
				"left join ims_user ru on ru.user_code =m.rel_by \n" +
				"left join ims_user uu on uu.user_code =m.un_rel_by \n" +
				"left join ims_org r on r.org_code =m.org_code \n"+
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"order by m.moeam_inc asc \n";
		// The outer query has no WHERE clause. Its only limit to the order comes from the inner
		// join with temp_frock, which is filtered by org_code and mo_code. That join also drops
		// rows whose eam_src is not 1, 2 or 3. Runs the whole CTE query with the shared params.
		DataTable mesMoEam = masterDaoHelper.select(getMesMoEam, params);


		// Repair records from mes_mo_lbwp_rp. The order filter uses columns of the joined lbwp
		// row, so repair rows with no matching process record are excluded. The repair step comes
		// from the record's mo_tpwp_id, and the next step comes from next_mo_tpwp_id. The repair
		// time and repairer (cmprp_date, rp_by) are the lbwp creation data. Hand-over data joins
		// mes_mo_rpho by bk_lbwp_id, so several hand-over rows repeat the repair line. Rows are
		// ordered by seq only, across all process records.
		String getMesMoLbwprp = "select m.global_id,m.lbwp_id,m.seq,m.mo_tpwp_id,m.ng_item_code,m.spl_point_loc,m.spl_item_value,m.ng_cause,m.rp_meth_code,m.rp_tool_code,m.is_chg_part,m.opart_mtrl_code,m.opart_code,m.oacclb_code,m.npart_mtrl_code,m.npart_code,m.nacclb_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,lbwp.lb_code,lbwp.mo_code,mo.org_code,lbwp.wp_rs,lbwp.lb_qty,lbwp.wp_sp_qty ,\n" +
				"mo.erp_mo ,mo.p_qty ,mo.prod_code,mo.cust_code ,mo.tp_code ,mo.pt_code ,\n" +
				"prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
				"cust.cust_name ,tp.tp_name ,pt.pt_name ,rpwp.wp_code mes_rp_wp_code,rpwp.wp_name mes_rp_wp_name, n.ng_item_name,\n" +
				"nextwp.wp_code mes_rp_next_wp_code,\n" +
				"nextwp.wp_name mes_rp_next_wp_name,\n" +
				"vm.rp_meth_name,vt.rp_tool_name,\n" +
				"om.mtrl_name mes_opart_mtrl_name,\n" +
				"om.mtrl_desc mes_opart_mtrl_desc,\n" +
				"nm.mtrl_name mes_npart_mtrl_name,\n" +
				"nm.mtrl_desc mes_npart_mtrl_desc,\n" +
				"rh.gv_date ,rh.gv_user ,rh.rpbk_date ,rh.rpbk_user,\n" +
				"gu.user_name mes_gv_user_name,\n" +
				"bu.user_name mes_bk_user_name,\n" +
				"lbwp.created_date cmprp_date,\n" +
				"lbwp.created_by rp_by,\n" +
				"vrn.created_name rp_name,\n" +
				"r.org_name ,vcn.created_name,vun.updated_name\n" +
				"from mes_mo_lbwp_rp m\n" +
				"left join mes_mo_lbwp lbwp on lbwp.lbwp_id = m.lbwp_id\n" +
				"left join bs_mo_tpwp tpwp on tpwp.mo_tpwp_id =lbwp.mo_tpwp_id \n" +
				"left join bs_mo_tpwp nextpwp on nextpwp.mo_tpwp_id =lbwp.next_mo_tpwp_id \n" +
				"left join bs_mo mo on mo.org_code =lbwp.org_code and mo.mo_code =lbwp.mo_code \n" +
				"left join bs_mtrl prod on prod.org_code =mo.org_code and prod .mtrl_code =mo.prod_code \n" +
				"left join bs_cust cust on cust.cust_code=mo.cust_code \n" +
				"left join bs_ng_item n on n.org_code =lbwp.org_code and n.ng_item_code =m.ng_item_code\n" +
				"left join bs_tp tp on tp.org_code =mo.org_code and tp.tp_code =mo.tp_code \n" +
				"left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n" +
				"left join bs_wp rpwp on rpwp .org_code =tpwp.org_code and rpwp .wp_code =tpwp.wp_code \n" +
				"left join bs_wp nextwp on nextwp .org_code =nextpwp.org_code and nextwp .wp_code =nextpwp.wp_code \n" +
				"left join vi_bs_rp_meth vm on vm.org_code=lbwp.org_code and vm.rp_meth_code=m.rp_meth_code\n" +
				"left join vi_bs_rp_tool vt on vt.org_code=lbwp.org_code and vt.rp_tool_code= m.rp_tool_code\n" +
				"left join bs_mtrl om on om.org_code =lbwp.org_code and om.mtrl_code =m.opart_mtrl_code \n" +
				"left join bs_mtrl nm on nm.org_code =lbwp.org_code and nm.mtrl_code =m.npart_mtrl_code\n" +
				"left join mes_mo_rpho rh on rh.bk_lbwp_id =m.lbwp_id \n" +
				"left join ims_user gu on gu.user_code =rh.gv_user\n" +
				"left join ims_user bu on bu.user_code =rh.rpbk_user\n" +
				"left join vi_created_name vrn on vrn.user_code = lbwp.created_by \n" +
				"left join ims_org r on r.org_code =lbwp.org_code \n"+
				"left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
				"left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
				"where lbwp.org_code =:org_code and lbwp.mo_code =:mo_code\n" +
				"order by m.seq asc";
		// Executes the repair select. This is the last query, and all twelve tables are now
		// loaded.
		DataTable mesMoLbwprp = masterDaoHelper.select(getMesMoLbwprp, params);

		// Stores each table under a fixed key in the returned row. Anything reading the response
		// must use these exact key names, so renaming a key changes the response format.
		result.setObject("mes_mo_exce", mesMoExce);
		result.setObject("mes_mo_return_mtrl", mesMoReturnMtrl);
		result.setObject("mes_mo_mtrlloc", mesMoMtrlloc);
		result.setObject("mes_mo_dev_oee", mesMoDevOee);
		result.setObject("mes_mo_feeder_used", mesMoFeederUsed);
		result.setObject("mes_mo_dev_pl", mesMoDevPl);
		result.setObject("mes_mo_bad_qc", mesMoBadQc);
		result.setObject("mes_mo_cad", mesMoCad);
		result.setObject("mes_mo_bom", mesMoBom);
		result.setObject("mes_mo_solder_glue", mesMoSolderGlue);
		result.setObject("mes_mo_eam", mesMoEam);
		result.setObject("mes_mo_lbwprp", mesMoLbwprp);
		// Returns the row holding all twelve tables. A query that matches nothing still
		// contributes its key, with whatever table the helper returned for no rows.
		return result;
	}
}
