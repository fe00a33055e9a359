/*
 * Lists receipt lines that still have uncompleted quantity, grouped by org, store, receiver,
 * mo_code, material, pt_code and receipt day. One sub-model reopens the lines behind a group, and
 * another lists the stores linked to its mo_code through bs_mn_store. beforeSelect turns the
 * store_code filter into the store_code_list parameter that the master query uses. The detail
 * sub-model chooses its SQL by whether the parent row has a store.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;

@DataModel(value="mas/masStoreRcvQuery")
public class MasStoreRcvQueryModel extends QueryDataModel{
    public MasStoreRcvQueryModel() {
        setModelCode("mas_rcv_mtrl");
        // Only receipts with pmn_audit_stat 2, rcv_stat 0 or 1 and uncmp_qty above zero are
        // counted, and the three quantities are summed per group. global_id is a row_number cast
        // to varchar, so it identifies a row only within one result. The ${...} block keeps lines
        // whose store is in :store_code_list or, for lines with no store, whose mo_code has a
        // bs_mn_store row for a listed store.
        setBaseSelectSql("select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,s.store_code,s.store_name,rm.rcv_by,e.user_name rcv_name,rm.mo_code,rm.mtrl_code,m.mtrl_name,m.mtrl_desc," +
        		"\nr.pt_code,p.pt_name," +
        		"\nto_char(r.rcv_time ,'yyyy-mm-dd') rcv_time," +
                "\nr.org_code,o.org_name, " +
                "\nsum(rm.rcv_mtrl_qty) rcv_mtrl_qty," +
                "\nsum(rm.cmp_qty ) cmp_qty," +
                "\nsum(rm.uncmp_qty ) uncmp_qty" +
        		"\nfrom mas_rcv_mtrl rm " +
        		"\ninner join mas_rcv r on r.rcv_code=rm.rcv_code and r.org_code=rm.org_code" +
        		"\ninner join bs_mtrl m on m.mtrl_code=rm.mtrl_code and rm.org_code=m.org_code " +
        		"\nleft join ims_user e on e.user_code =rm.rcv_by and e.org_code =rm.org_code" +
        		"\nleft join bs_store s on s.store_code=rm.store_code and s.org_code =rm.org_code" +
        		"\nleft join bs_pt p on p.pt_code =r.pt_code and p.org_code =r.org_code" +
                "\nleft join ims_org o on o.org_code =rm.org_code " +
        		"\nwhere r.pmn_audit_stat = 2 and r.rcv_stat in (0,1) " +
        		"\nand rm.uncmp_qty > 0 " +
                "\n${and (rm.store_code in (:store_code_list) " +
                "or (rm.store_code is null  " +
                "  and exists (select 1 from bs_mn_store ms where ms.mn_code=rm.mo_code and ms.org_code=rm.org_code and ms.store_code in (:store_code_list) ))) }"+
                "\n$[rm.rcv_code = rcv_code] " +
        		"\ngroup by r.org_code,o.org_name ,s.store_code ,s.store_name ,rm.rcv_by ,e.user_name ,rm.mo_code ,rm.mtrl_code ,m.mtrl_name,m.mtrl_desc,r.pt_code ,p.pt_name,to_char(r.rcv_time ,'yyyy-mm-dd')\n order by store_code,rcv_by,rcv_time asc ");

        //接收单明细
        SubDataModel subDataModel=new SubDataModel("mas_rcv_mtrl_dt");
        subDataModel.setTableName("mas_rcv_mtrl");
        // Every grouping column of the parent row is bound, and rcv_time is compared by the same
        // yyyy-mm-dd string, so this returns exactly the lines behind one aggregated row.
        subDataModel.setBaseSelectSql("select  rm.global_id,rm.store_code,rm.rcv_by, rm.mo_code,rm.mtrl_code, r.pt_code,r.rcv_time,r.org_code,\n" +
        		"rm.rcv_mtrl_qty,rm.cmp_qty,rm.uncmp_qty,r.rcv_code,r.rcv_stat,o.org_name \n" +
        		"from mas_rcv_mtrl rm \n" +
        		"inner join mas_rcv r on r.rcv_code=rm.rcv_code and r.org_code=rm.org_code\n" +
                "left join ims_org o on o.org_code =rm.org_code \n" +
        		"where r.pmn_audit_stat = 2 and r.rcv_stat in (0,1)\n" +
        		"and rm.uncmp_qty > 0 \n" +
        		"and rm.org_code=:org_code\n" +
        		"and rm.store_code=:store_code  \n" +
        		"and rm.rcv_by =:rcv_by\n" +
        		"and rm.mo_code =:mo_code\n" +
        		"and rm.mtrl_code =:mtrl_code\n" +
        		"and r.pt_code =:pt_code\n" +
        		"and to_char(r.rcv_time ,'yyyy-mm-dd') =:rcv_time ");

        // In SQL, store_code = :store_code never matches a null store. A parent without
        // store_code, or a missing parent row, therefore gets a variant testing rm.store_code is
        // null, which reaches the storeless lines the master query grouped.
        subDataModel.setBaseSelectSqlProvider((eventObject) ->{
            DataRow parentRow =eventObject.getParentRow();
            if(parentRow!=null && eventObject.getParentRow().existsAndNotEmpty("store_code")){
                return subDataModel.getBaseSelectSql();
            }
            String subBaseSelectSql = "select  rm.global_id,rm.store_code,rm.rcv_by, rm.mo_code,rm.mtrl_code, r.pt_code,r.rcv_time,r.org_code,\n"
                	+ "rm.rcv_mtrl_qty,rm.cmp_qty,rm.uncmp_qty,r.rcv_code,r.rcv_stat,o.org_name \n"
            		+ "from mas_rcv_mtrl rm \n"
            		+ "inner join mas_rcv r on r.rcv_code=rm.rcv_code and r.org_code=rm.org_code\n"
                    + "left join ims_org o on o.org_code =rm.org_code \n"
            		+ "where r.pmn_audit_stat = 2 and r.rcv_stat in (0,1)\n"
            		+ "and rm.uncmp_qty > 0 \n"
            		+ "and rm.org_code=:org_code\n"
            		+ "and rm.store_code is null \n"
            		+ "and rm.rcv_by =:rcv_by\n"
            		+ "and rm.mo_code =:mo_code\n"
            		+ "and rm.mtrl_code =:mtrl_code\n"
            		+ "and r.pt_code =:pt_code\n"
            		+ "and to_char(r.rcv_time ,'yyyy-mm-dd') =:rcv_time ";
            return subBaseSelectSql;
        });
		this.add(subDataModel);

		SubDataModel bsMnStoreModel=new SubDataModel("bs_mn_store");
		bsMnStoreModel.setTableName("bs_mn_store");
		// mn_code is aliased as mo_code and matched against the parent's mo_code and org_code, the
		// same link the master query uses to tie storeless lines to stores.
		bsMnStoreModel.setBaseSelectSql("select b.global_id,b.mn_code mo_code,s.store_code ,s.store_name  from bs_mn_store b \n" +
                "join bs_store s on s.store_code=b.store_code and s.org_code =b.org_code\n" +
                "where b.mn_code =:mo_code\n" +
                "and b.org_code =:org_code\n ");
		this.add(bsMnStoreModel);
        
    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        super.beforeSelect(selectParams,fixedParams);
		//处理仓库集合参数
		Collection<ConditionDto> aList = selectParams.getConditionDto("store_code");
		// One condition is taken through getAnyOne; its value moves to fixedParams as
		// store_code_list, and its group is removed from selectParams. The store filter then runs
		// only through the ${...} clause, which also covers storeless lines, rather than as a
		// plain store_code condition.
		if(!aList.isEmpty()){
			ConditionDto conditionDto =CoreUtils.getAnyOne(aList);
			Object value = conditionDto.getCondition().getValue();
			if(value!=null){
				fixedParams.setObject("store_code_list",value);
				selectParams.remove(conditionDto.getGroup());
			}
		}
    }
}
