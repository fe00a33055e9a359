package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsReportDml;

/**
 * 报表
 *
 */
@DbMetaData
public class ImsReportDml extends BaseImsReportDml {
	
}
