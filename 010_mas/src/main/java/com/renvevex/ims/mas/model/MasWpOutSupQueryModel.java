/*
 * Aggregates work-process outsourcing orders whose out_status is 2 or 3 into one row per supplier,
 * product and work process, with totals for outsourced, shipped, received and returned quantities.
 * A child model lists the detail rows behind one such row. The main query has three filters, on
 * wp_out_code, mo_code and lb_code. Each filter is an exists subquery tied to the outer row's
 * supplier, organization, work process and product, so it keeps or drops a whole group rather than
 * trimming the rows summed in it. beforeSelect supplies a default sort.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;

@DataModel("mas/masWpOutSupQuery")
public class MasWpOutSupQueryModel extends QueryDataModel {

	public MasWpOutSupQueryModel() {
		setModelCode("mas_wp_out");
		// Joining each order to its detail rows repeats the order's wp_out_qty once per detail, so
		// details are numbered per org_code and wp_out_code and only dt_rn = 1 adds to
		// t_wp_out_qty. An order of 100 with three detail rows adds 100, not 300, while detail
		// quantities are summed row by row. global_id is a generated row number. org_code is not
		// in the group by, so matching groups from different organizations merge into one row.
		setBaseSelectSql("""
				select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,
				w.sup_code,s.sup_name,
				mo.prod_code,m.mtrl_name prod_name,m.mtrl_desc prod_desc,
				w.wp_code,wp.wp_name,
				sum(case when d.dt_rn = 1 then w.wp_out_qty else 0 end) t_wp_out_qty,
				sum(d.out_dt_qty) t_ship_qty,
				sum(d.rcv_qty) t_rcv_qty,
				sum(d.return_qty) t_return_qty\s
				from mas_wp_out w\s
				join (select dt.*,row_number() over(partition by dt.org_code,dt.wp_out_code order by dt.global_id) dt_rn from mas_wp_out_dt dt) d on w.org_code = d.org_code and w.wp_out_code = d.wp_out_code\s
				join bs_sup s on s.sup_code = w.sup_code\s
				join bs_mo mo on mo.org_code = w.org_code and mo.mo_code = w.mo_code\s
				join bs_mtrl m on m.org_code = mo.org_code and m.mtrl_code = mo.prod_code\s
				join bs_wp wp on wp.org_code = w.org_code and wp.wp_code = w.wp_code\s
				where w.out_status in (2,3)
				 $@ and exists (select 1 from mas_wp_out ww\s
				join mas_wp_out_dt dd on ww.org_code = dd.org_code and ww.wp_out_code = dd.wp_out_code\s
				join bs_mo mom on mom.org_code = ww.org_code and mom.mo_code = ww.mo_code\s
				where ww.out_status in (2,3)
				and ww.sup_code = w.sup_code\s
				and ww.org_code = w.org_code\s
				and ww.wp_code = w.wp_code\s
				and mom.prod_code = mo.prod_code\s
				$[ww.wp_out_code = wp_out_code]\s
				)#
				 $@ and exists (select 1 from mas_wp_out ww\s
				join mas_wp_out_dt dd on ww.org_code = dd.org_code and ww.wp_out_code = dd.wp_out_code\s
				join bs_mo mom on mom.org_code = ww.org_code and mom.mo_code = ww.mo_code\s
				where ww.out_status in (2,3)
				and ww.sup_code = w.sup_code\s
				and ww.org_code = w.org_code\s
				and ww.wp_code = w.wp_code\s
				and mom.prod_code = mo.prod_code\s
				$[ww.mo_code = mo_code]
				)#
				 $@ and exists (select 1 from mas_wp_out ww\s
				join mas_wp_out_dt dd on ww.org_code = dd.org_code and ww.wp_out_code = dd.wp_out_code\s
				join bs_mo mom on mom.org_code = ww.org_code and mom.mo_code = ww.mo_code\s
				where ww.out_status in (2,3)
				and ww.sup_code = w.sup_code\s
				and ww.org_code = w.org_code\s
				and ww.wp_code = w.wp_code\s
				and mom.prod_code = mo.prod_code\s
				$[dd.lb_code = lb_code]
				)#
				group by w.sup_code,w.wp_code,mo.prod_code,m.mtrl_name,m.mtrl_desc,wp.wp_name,s.sup_name""");
		setCheckOrgAuthority("n");

		SubDataModel subDataModel = new SubDataModel("mas_wp_out_dt");
		// Binds :sup_code, :wp_code and :prod_code, the three grouping keys of the parent row, and
		// renames out_dt_qty to ship_qty to line up with the parent's t_ship_qty.
		subDataModel.setBaseSelectSql("""
				select w.wp_out_code,w.mo_code,w.out_status,w.wp_out_stat,
				w.wp_out_qty,d.global_id,d.wp_out_dt_id,d.out_dt_qty ship_qty,d.rcv_qty,d.return_qty,
				d.lb_code,d.out_lb_stat,d.out_cmp_date,
				d.created_by ship_by,vi_created_name.created_name ship_name,d.created_date ship_time
				from mas_wp_out w\s
				join mas_wp_out_dt d on w.org_code = d.org_code and w.wp_out_code = d.wp_out_code\s
				join bs_mo mo on mo.org_code = w.org_code and mo.mo_code = w.mo_code\s
				left join vi_created_name on d.created_by=vi_created_name.user_code\s
				where w.out_status in (2,3)
				and w.sup_code =:sup_code
				and w.wp_code =:wp_code
				and mo.prod_code =:prod_code
				""");
		add(subDataModel);
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Fills the sort only when the caller gave none, ordering by the grouping keys.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("sup_code asc,prod_code asc,wp_code asc");
		}
	}
}
