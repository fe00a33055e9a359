package com.renvevex.ims.pcb.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

/**
 * 界面元数据
 */
@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {

}
