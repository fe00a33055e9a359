/*
 * Reports hourly board output from smt_wp_board per production order and line, next to the
 * standard cycle value of the order's latest progress record. temp_pqtys sums t_qty per hour
 * bucket, org, order and line, counting only rows whose is_tqty_flag is 'y'. temp_prog picks the
 * highest seq per order in bs_mo_prog. The outer query joins bs_mo_prog back on that seq to read
 * std_cy.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;

@DataModel("smt/smtStdCyQuery")
public class SmtStdCyQueryModel extends QueryDataModel {
    public SmtStdCyQueryModel() {
        setModelCode("smt_std_cy_query");
        setTableName("smt_wp_board");

        // Hour buckets truncate board_date to the hour as text and append ':00:00', so a board at
        // 14:37 lands in the 14:00:00 bucket. row_number() gives each grouped output row a
        // generated global_id, since the grouped rows carry no single id column.
        setBaseSelectSql("with temp_pqtys as( \n" +
						  "  select to_char(a.board_date,'yyyy-mm-dd hh24') || ':00:00' bs_time_interval,\n" +
						  "  sum(a.t_qty) bs_flow_qty,\n" +
						  "  a.org_code,a.mo_code,a.pl_code \n" +
						  "  from smt_wp_board a \n" +
						  "  where 1=1 \n" +
						  "  $[ a.board_date = created_date]\n" +
						  "  $[ a.pl_code= pl_code]\n" +
						  "  $[ a.mo_code = mo_code]\n" +
						  "  and a.is_tqty_flag='y' \n" +
						  "  group by to_char(a.board_date,'yyyy-mm-dd hh24') || ':00:00',a.org_code, a.mo_code, a.pl_code \n" +
						  " order by to_char(a.board_date,'yyyy-mm-dd hh24') || ':00:00' \n" +
						  " ),temp_prog as\n" +
						  " (select max(seq)seq,org_code,mo_code from bs_mo_prog where 1=1 $[mo_code = mo_code]\n" +
						  " group by org_code,mo_code ) \n" +
						  "select row_number()over(order by 1) global_id,a.org_code,a.mo_code,c.mtrl_code prod_code,c.mtrl_name prod_name,c.mtrl_desc prod_desc,b.p_qty, \n" +
						  " d.pl_code,d.pl_name,\n" +
						  " a.bs_time_interval,\n" +
						  " a.bs_flow_qty,\n" +
						  " f.std_cy  \n" +
						  "from temp_pqtys a \n" +
						  " inner join bs_mo b on a.org_code=b.org_code and b.mo_code =a.mo_code \n" +
						  " left join bs_mtrl c on c.org_code =a.org_code and b.prod_code = c.mtrl_code  \n" +
						  " left join bs_pl d on d.org_code =a.org_code and a.pl_code = d.pl_code  \n" +
						  " left join temp_prog  e on e.org_code=a.org_code and b.mo_code =e.mo_code \n" +
						  " left join bs_mo_prog f on f.org_code=a.org_code and b.mo_code =f.mo_code\n" +
						  " and f.seq =e.seq where 1=1");

        setCheckOrgAuthority("n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // Without a caller-supplied order, rows come back in hour-bucket order.
            selectParams.setOrderBy("bs_time_interval");
        }
    }
}
