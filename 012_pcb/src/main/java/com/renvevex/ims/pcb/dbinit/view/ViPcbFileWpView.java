/*
 * Defines the database view vi_pcb_file_wp, which returns each bs_wp_pcb row with the wp_name of
 * the bs_wp row that has the same org_code and wp_code, under the alias file_wp_name.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbFileWpView extends View {

    public ViPcbFileWpView() {
        super("vi_pcb_file_wp", "转档工序视图");
        String sql = "select bs_wp.wp_name file_wp_name,bs_wp_pcb.*  from bs_wp \n" +
                "inner join bs_wp_pcb on bs_wp.org_code=bs_wp_pcb.org_code\n" +
                "and bs_wp.wp_code =bs_wp_pcb.wp_code\n";
        setBody(sql);
    }

}
