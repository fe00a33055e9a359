package com.renvevex.ims.pcb.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

/**
 * 应用系统类生成的Dml数据
 *
 */
@DbMetaData
public class ImsJobDml extends BaseImsJobDml {

}
