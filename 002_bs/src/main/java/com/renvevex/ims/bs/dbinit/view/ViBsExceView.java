/*
 * Declares view vi_bs_exce, which gives each ims_org row other than '.' the full set of exce_code
 * entries. Rows stored under org_code '.' act as a template copied to every such org, and an org's
 * own bs_exce rows override that template.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsExceView extends View {

   public ViBsExceView() {
      super("vi_bs_exce", "异常编码视图");
      // The full join on org_code and exce_code merges the two sides column by column and takes
      // the org value unless it is null. For example, an org row naming E1 as X beats the template
      // name Y. A template-only E2 still appears for the org, with null remark and audit columns.
      // Type columns are matched by org, so they depend on the org's own bs_exce_type rows. Rows
      // with no updated_date sort last and the rest sort newest first.
      setBody("with tmp_src as (\n" +
            "  select global_id,exce_code,exce_name,exce_type_code,exce_clas,is_valid from bs_exce where org_code='.'\n" +
            "),\n" +
            "tmp_orgexce as( \n" +
            "  select a.org_code,a.org_name,b.*\n" +
            "  from ims_org a\n" +
            "    inner join tmp_src b on 1=1\n" +
            "  where a.org_code<>'.'\n" +
            "),\n" +
            "tmp_exce as (\n" +
            "select   " +
            "case when a.global_id is null then b.global_id else a.global_id end global_id, " +
            "  case when a.org_code is null then b.org_code else a.org_code end org_code ,\n" +
            "  case when a.exce_code is null then b.exce_code else a.exce_code end exce_code ,\n" +
            "  case when a.exce_name is null then b.exce_name else a.exce_name end exce_name,\n" +
            "  case when a.exce_type_code is null then b.exce_type_code else a.exce_type_code end exce_type_code,\n" +
            "  case when a.exce_clas is null then b.exce_clas else a.exce_clas end exce_clas,\n" +
            "  case when a.is_valid is null then b.is_valid else a.is_valid end is_valid,a.remark,\n" +
            "\ta.created_by,a.created_date,a.updated_by,a.updated_date\n" +
            "from (select * from bs_exce where org_code<>'.')a\n" +
            "  full join tmp_orgexce b on a.org_code=b.org_code and a.exce_code=b.exce_code  \n" +
            ")\n" +
            "select a.*,b.exce_type_name,b.exce_class,b.qd_type,b.exce_mtype,b.exce_stats\n" +
            "from tmp_exce a \n" +
            "  left join bs_exce_type b on a.exce_type_code=b.exce_type_code and a.org_code=b.org_code\n" +
            "order by case when a.updated_date is null then 1 else 0 end, a.updated_date\t desc");
   }

}
