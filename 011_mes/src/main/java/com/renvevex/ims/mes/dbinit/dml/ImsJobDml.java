package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

/**
 * IMS_JOB表的脚本生成程序.<br>
 */
@DbMetaData
public class ImsJobDml extends BaseImsJobDml {
}
