/*
 * Registers preset attachment rows for table ims_atts and, for each row carrying binary content, a
 * companion content row in ims_atts_data kept by a second loader. add fills fixed defaults,
 * measures the loaded bytes for att_size, moves the content into a seq 1 row of the inner loader
 * and queues the remaining metadata row. The class does not implement AdditionalDml, so callers
 * must collect getAttDataDml on their own.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.BinaryResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.DelayLoader;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 文件载入元数据对应的数据载入
 * 
 *
 */
public class BaseImsAttsDml extends Dml {
    /**
     * Second loader owns the content rows, keyed by att_code plus seq.
     */
    private Dml attDataDml=new Dml("ims_atts_data");
    
    public BaseImsAttsDml() {
        super("ims_atts");
        setKeyColumns(new String[] {"att_code"});
        attDataDml.setKeyColumns(new String[] {"att_code","seq"});
    }
    
    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // These defaults overwrite any caller values for the same columns, so is_preset always
        // ends up "y".
        dataRow.setString("att_st_type", "d");
        dataRow.setString("compress_flg", "n");
        dataRow.setString("mime_type", "");
        dataRow.setString("model_code", "");
        dataRow.setString("att_spec", "");
        dataRow.setString("is_preset", "y");
        
        // Only rows whose att_data is a binary delay loader are queued; any other row, including
        // one with no att_data, yields an empty ScriptParams that is never queued.
        if(dataRow.existsAndNotNull("att_data") && (dataRow.getObject("att_data") instanceof BinaryResourceDelayLoaderImpl)){
            
            // The loaded data is cast to byte[]; a 2048-byte resource gives att_size 2048, which
            // is then copied to att_raw_size below.
            Object data=((DelayLoader)dataRow.getObject("att_data")).getData();
            byte[] buff=(byte[])data;
            dataRow.setLong("att_size", buff.length);
            
            //核心文件信息也需要插入文件内容表中
            ScriptParams attDataRow=new ScriptParams(ScriptType.INSERT);
            attDataRow.setString("att_code", dataRow.getString("att_code"));
            attDataRow.setInt("seq", 1);
            attDataRow.setObject("att_data", dataRow.getObject("att_data"));
            attDataRow.setLong("att_raw_size", dataRow.getLong("att_size"));
            attDataRow.setString("is_valid", "y");
            
            attDataDml.add(attDataRow);
            // att_data is removed so the ims_atts row carries no content column; the bytes live
            // only in the seq 1 row.
            dataRow.remove("att_data");
            return super.add(dataRow);
        }
        
        return new ScriptParams();
    }
    
    public Dml getAttDataDml() {
        return this.attDataDml;
    }
}
