/*
 * Seeds selector definitions for the "sup" system: the constructor builds ten rows, each a
 * ScriptParams of type INSERT_OR_UPDATE, and passes each to add inherited from BaseImsSelectorDml.
 * Each row names a selector and gives its source table or join, an optional where_sql fragment,
 * the columns to list, and a result and sort column. Several fragments use named parameters such
 * as :user_code, :org_code, :po_code and :sup_code that the caller must bind. Rows are added in
 * the order written.
 */
package com.renvevex.ims.sup.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
@SuppressWarnings("all")
public class ImsSelectorDml extends BaseImsSelectorDml {

    public ImsSelectorDml() {
        // One local is reused, but each row gets a fresh ScriptParams before its fields are set.
        ScriptParams dataRow = null;
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "bs_sup_mtrltf_bs_sup");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商列表");
        dataRow.setString("list_table_name", "bs_sup\n");
        // Unlike the later user filters, this one has no fallback: a user with no bs_sup_acc row
        // sees no supplier, and is_valid and authe_state must also be bound.
        dataRow.setString("where_sql", "${and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code=bs_sup.sup_code and bs_sup_acc.user_code=:user_code) and is_valid=:is_valid and authe_state=:authe_state}");
        dataRow.setString("list_column", "bs_sup.sup_code,bs_sup.sup_name,bs_sup.authe_state,bs_sup.sup_manage,bs_sup.is_valid");
        dataRow.setString("list_result_column", "sup_code");
        dataRow.setString("list_sort_column", "sup_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_po_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "采购订单列表");
        // Left join keeps orders whose org_code has no ims_org row; ims_org.org_name is then null.
        dataRow.setString("list_table_name", "sup_po_hd left join ims_org on sup_po_hd.org_code = ims_org.org_code");
        // only the suppliers bound to the user; a user without any binding sees all
        dataRow.setString("where_sql", "${ and exists (\n" +
"	with tmp_acc as (\n" +
"		select x.sup_code from bs_sup_acc x where x.user_code=:user_code\n" +
"	)\n" +
"	select 1 from tmp_acc x where sup_po_hd.sup_code=x.sup_code \n" +
"	union \n" +
"	select 1 from tmp_acc x having count(1)=0\n" +
")}");
        // org_name comes from the joined ims_org table, so it is only filled when the order's
        // org_code matches.
        dataRow.setString("list_column", "sup_po_hd.po_code,sup_po_hd.sup_code,sup_po_hd.po_re_msg,sup_po_hd.org_code,ims_org.org_name");
        dataRow.setString("list_result_column", "po_code");
        dataRow.setString("list_sort_column", "po_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_lpn_reg");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商LPN注册列表");
        // bs_mtrl is matched on both org_code and mtrl_code, so the same material code in another
        // org never joins.
        dataRow.setString("list_table_name", "sup_lpn_reg left join ims_org on  sup_lpn_reg.org_code = ims_org.org_code\n" +
"left join bs_mtrl on  sup_lpn_reg.org_code = bs_mtrl.org_code and sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code");
        dataRow.setString("list_column", "sup_lpn_reg.org_code, sup_lpn_reg.lpn, sup_lpn_reg.mtrl_code, sup_lpn_reg.po_code, sup_lpn_reg.sup_code, sup_lpn_reg.sup_mtrl_code, sup_lpn_reg.cust_code, sup_lpn_reg.cust_mtrl_code, sup_lpn_reg.mf_code, sup_lpn_reg.mf_mtrl_code, sup_lpn_reg.country_code, sup_lpn_reg.dc, sup_lpn_reg.lotno, sup_lpn_reg.sku_code, sup_lpn_reg.print_by, sup_lpn_reg.used_by, sup_lpn_reg.remark");
        dataRow.setString("list_result_column", "lpn");
        dataRow.setString("list_sort_column", "lpn");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_po_mtrl_dt_mtrl_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "采购订单物料明细列表");
        // The derived table computes the open quantity per line, for example m_qty 100 and ro_qty
        // 30 give mtrl_qtys 70, and is aliased back to sup_po_mtrl_dt so list_column can use that
        // prefix. The inner join drops lines whose material is missing or not valid, and :org_code
        // and :po_code limit the list to one order.
        dataRow.setString("list_table_name", "(select sup_po_mtrl_dt.global_id,sup_po_mtrl_dt.seq,\n" +
"m_qty - ro_qty mtrl_qtys,\n" +
"sup_po_mtrl_dt.org_code,sup_po_mtrl_dt.po_code,\n" +
"sup_po_mtrl_dt.mtrl_code,sup_po_mtrl_dt.sup_mtrl_code,\n" +
"ims_org.org_name,bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,\n" +
"bs_mtrl.pack_qty, bs_mtrl.munit, bs_mtrl.is_use_sku \n" +
"from sup_po_mtrl_dt \n" +
"inner join bs_mtrl on sup_po_mtrl_dt.org_code = bs_mtrl.org_code and sup_po_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.is_valid ='y'\n" +
"left join ims_org on ims_org.org_code = sup_po_mtrl_dt.org_code \n" +
"where sup_po_mtrl_dt.org_code =:org_code and sup_po_mtrl_dt.po_code =:po_code) sup_po_mtrl_dt");
        dataRow.setString("list_column", "sup_po_mtrl_dt.seq,sup_po_mtrl_dt.org_code,sup_po_mtrl_dt.po_code,sup_po_mtrl_dt.mtrl_code,sup_po_mtrl_dt.sup_mtrl_code,sup_po_mtrl_dt.org_name,sup_po_mtrl_dt.mtrl_name, sup_po_mtrl_dt.mtrl_desc, sup_po_mtrl_dt.pack_qty, sup_po_mtrl_dt.munit, sup_po_mtrl_dt.is_use_sku, sup_po_mtrl_dt.mtrl_qtys");
        dataRow.setString("list_result_column", "mtrl_code");
        dataRow.setString("list_sort_column", "po_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_box_reg");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商箱号注册列表");
        // Materials are matched per org; a missing material, supplier or org leaves its name
        // columns null instead of dropping the box row.
        dataRow.setString("list_table_name", "sup_box_reg left join bs_mtrl on sup_box_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
"and sup_box_reg.org_code = bs_mtrl.org_code\n" +
"left join bs_sup on sup_box_reg.sup_code = bs_sup.sup_code\n" +
"left join ims_org on sup_box_reg.org_code = ims_org.org_code\n");
        dataRow.setString("list_column", "sup_box_reg.box_code,sup_box_reg.org_code,sup_box_reg.mtrl_code,sup_box_reg.sup_code,sup_box_reg.sup_mtrl_code,sup_box_reg.print_by,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_sup.sup_name,ims_org.org_name,sup_box_reg.remark");
        dataRow.setString("list_result_column", "box_code");
        dataRow.setString("list_sort_column", "org_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_asn_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商发货单主列表");
        // ims_user is joined twice, once for the audit user and once under alias ims_user_rec for
        // the receipt-confirm user, so each name can be listed separately.
        dataRow.setString("list_table_name", "sup_asn_hd\n" +
"left join ims_user on sup_asn_hd.audit_user = ims_user.user_code\n" +
"left join ims_user ims_user_rec on sup_asn_hd.rec_cfm_user = ims_user_rec.user_code\n" +
"left join bs_tc on sup_asn_hd.tc_code = bs_tc.tc_code\n" +
"and sup_asn_hd.org_code = bs_tc.org_code\n" +
"left join bs_dn_loc on sup_asn_hd.dn_loc_code = bs_dn_loc.dn_loc_code\n" +
"and sup_asn_hd.org_code = bs_dn_loc.org_code\n" +
"left join bs_sup on sup_asn_hd.sup_code = bs_sup.sup_code\n" +
"left join ims_org on sup_asn_hd.org_code = ims_org.org_code");
        // Same user filter as the purchase order list; for a user bound to suppliers A and B the
        // having branch fails because count is 2, so only rows with sup_code A or B pass.
        dataRow.setString("where_sql", "${ and exists (\n" +
"	with tmp_acc as (\n" +
"		select x.sup_code from bs_sup_acc x where x.user_code=:user_code\n" +
"	)\n" +
"	select 1 from tmp_acc x where sup_asn_hd.sup_code=x.sup_code \n" +
"	union \n" +
"	select 1 from tmp_acc x having count(1)=0\n" +
")}");
        // The two user names get aliases audit_name and rec_cfm_name because both come from
        // columns named user_name.
        dataRow.setString("list_column", "sup_asn_hd.asn_code,sup_asn_hd.dn_loc_code,bs_dn_loc.dn_loc_name,bs_dn_loc.dn_loc,sup_asn_hd.sup_code,bs_sup.sup_name,sup_asn_hd.org_code,ims_org.org_name,sup_asn_hd.tc_code,bs_tc.tc_name,ims_user.user_name as audit_name,ims_user_rec.user_name as rec_cfm_name");
        dataRow.setString("list_result_column", "asn_code");
        dataRow.setString("list_sort_column", "dn_loc_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_asn_mtrl_dt_po_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "采购订单物料明细列表");
        // Only lines with m_qty above ro_qty are kept, and m_qty is replaced by the remainder, for
        // example 50 ordered and 20 received gives m_qty 30. Headers must belong to :sup_code with
        // sup_po_stat 3 and po_de_stat not 3. packing_qtys and total_packing_box are constant zero
        // columns. The left join keeps lines without a bs_mtrl row, with null names.
        dataRow.setString("list_table_name", "(select sup_po_mtrl_dt.global_id,sup_po_mtrl_dt.org_code,sup_po_mtrl_dt.sup_mtrl_code,\n" +
"sup_po_mtrl_dt.po_code,sup_po_mtrl_dt.seq,sup_po_mtrl_dt.mtrl_code,bs_mtrl.mtrl_name,\n" +
"bs_mtrl.mtrl_desc,(sup_po_mtrl_dt.m_qty-sup_po_mtrl_dt.ro_qty) m_qty,0 packing_qtys,0 total_packing_box\n" +
"from sup_po_mtrl_dt\n" +
"inner join sup_po_hd on sup_po_mtrl_dt.org_code=sup_po_hd.org_code and \n" +
"sup_po_mtrl_dt.po_code =sup_po_hd.po_code and sup_po_hd.sup_code =:sup_code and \n" +
"sup_po_hd.sup_po_stat=3 and sup_po_hd.po_de_stat <>3\n" +
"left join bs_mtrl on sup_po_mtrl_dt.org_code =bs_mtrl.org_code and sup_po_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code\n" +
"where sup_po_mtrl_dt.org_code =:org_code and sup_po_mtrl_dt.m_qty > sup_po_mtrl_dt.ro_qty) sup_po_mtrl_dt_1");
        // Every column is read through the alias sup_po_mtrl_dt_1 given to the derived table.
        dataRow.setString("list_column", "sup_po_mtrl_dt_1.global_id,sup_po_mtrl_dt_1.org_code,sup_po_mtrl_dt_1.sup_mtrl_code,sup_po_mtrl_dt_1.po_code,sup_po_mtrl_dt_1.seq,sup_po_mtrl_dt_1.mtrl_code,sup_po_mtrl_dt_1.mtrl_name,sup_po_mtrl_dt_1.mtrl_desc,sup_po_mtrl_dt_1.m_qty,sup_po_mtrl_dt_1.packing_qtys,sup_po_mtrl_dt_1.total_packing_box");
        dataRow.setString("list_result_column", "po_code");
        dataRow.setString("list_sort_column", "po_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_res_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商发货预约列表");
        dataRow.setString("list_table_name", "sup_res_hd left join ims_org on sup_res_hd.org_code = ims_org.org_code \n" +
"left join bs_sup on sup_res_hd.sup_code = bs_sup.sup_code \n" +
"left join bs_dn_loc on sup_res_hd.org_code = bs_dn_loc.org_code and sup_res_hd.dn_loc_code = bs_dn_loc.dn_loc_code\n");
        // Same user filter again, here applied to sup_res_hd.sup_code; with no binding for the
        // user every row passes.
        dataRow.setString("where_sql", "${ and exists (\n" +
"	with tmp_acc as (\n" +
"		select x.sup_code from bs_sup_acc x where x.user_code=:user_code\n" +
"	)\n" +
"	select 1 from tmp_acc x where sup_res_hd.sup_code=x.sup_code \n" +
"	union \n" +
"	select 1 from tmp_acc x having count(1)=0\n" +
")}");
        // audit_user is listed as the raw code here, not joined to ims_user for a name.
        dataRow.setString("list_column", "sup_res_hd.res_code,sup_res_hd.sup_code,bs_sup.sup_name,sup_res_hd.asn_code,sup_res_hd.dn_loc_code,bs_dn_loc.dn_loc_name,bs_dn_loc.dn_loc,sup_res_hd.audit_user,sup_res_hd.org_code,ims_org.org_name,sup_res_hd.remark");
        dataRow.setString("list_result_column", "res_code");
        dataRow.setString("list_sort_column", "res_code");
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "sup");
        dataRow.setString("selector_code", "sup_res_hd_asn_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "供应商发货单列表");
        dataRow.setString("list_table_name", "sup_asn_hd\n" +
"left join bs_dn_loc on sup_asn_hd.org_code = bs_dn_loc.org_code and sup_asn_hd.dn_loc_code = bs_dn_loc.dn_loc_code");
        // An ASN appears only while is_res and is_rec_cfm are 'n' and no sup_res_hd row already
        // points at its asn_code, for the bound org and supplier.
        dataRow.setString("where_sql", "${and is_res = 'n' and sup_asn_hd.org_code =:org_code and sup_asn_hd.sup_code =:sup_code and sup_asn_hd.is_rec_cfm='n' \n" +
"and not exists (select 1 from sup_res_hd where sup_res_hd.asn_code=sup_asn_hd.asn_code)}");
        // dn_loc_name and dn_loc come from the left join and are null when no delivery location
        // matches.
        dataRow.setString("list_column", "sup_asn_hd.asn_code,sup_asn_hd.dn_loc_code,bs_dn_loc.dn_loc_name,bs_dn_loc.dn_loc");
        dataRow.setString("list_result_column", "asn_code");
        dataRow.setString("list_sort_column", "asn_code");
        add(dataRow);
    }
}
