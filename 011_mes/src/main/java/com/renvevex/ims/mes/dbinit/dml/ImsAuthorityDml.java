/*
 * Extends the base authority list with one more entry, "reprint", which the constructor adds once
 * the base constructor has run.
 */
package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsAuthorityDml;

/**
 * ImsAuthority表的功能描述.<br>
 */
@DbMetaData
public class ImsAuthorityDml extends BaseImsAuthorityDml {
	public ImsAuthorityDml() {
		super();
		/** 此处添加自定义权限点 */
		/*=== mes工程 === Begin ===*/
		add("reprint", 1, "n", "补打");
		/*=== mes工程 === End ===*/
	}
}
