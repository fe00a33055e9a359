/*
 * Builds the quality-control module's menu tree and per-page access entries as seed data. The
 * constructor creates one MenuDto for each directory (type m) and each page (type i), attaches
 * authority entries to it, and passes it to the inherited add method. Each entry names its parent
 * by id in the last argument. The tree therefore runs from qc1000 through directories such as
 * qc1100 to pages with dotted ids such as qc1100.001, and every chain ends at qc1000. Authorities
 * come in four forms: by model class alone, by model class with an explicit action array, by
 * action plus model class plus path suffix, or by action plus literal path. The report pages near
 * the end repeat select-level entries that the inspection and review pages register for
 * themselves.
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.qc.model.QcClBeCheckQueryModel;
import com.renvevex.ims.qc.model.QcClFqcModel;
import com.renvevex.ims.qc.model.QcClFqcQueryModel;
import com.renvevex.ims.qc.model.QcClFstQcCfmModel;
import com.renvevex.ims.qc.model.QcClFstQcModel;
import com.renvevex.ims.qc.model.QcClIqcModel;
import com.renvevex.ims.qc.model.QcClIqcQueryModel;
import com.renvevex.ims.qc.model.QcClIscModel;
import com.renvevex.ims.qc.model.QcClMasFqcModel;
import com.renvevex.ims.qc.model.QcClOlConfirmModel;
import com.renvevex.ims.qc.model.QcClOqcModel;
import com.renvevex.ims.qc.model.QcClOqcQueryModel;
import com.renvevex.ims.qc.model.QcClOutQcModel;
import com.renvevex.ims.qc.model.QcClOvcModel;
import com.renvevex.ims.qc.model.QcClPqcModel;
import com.renvevex.ims.qc.model.QcClQueryCounModel;
import com.renvevex.ims.qc.model.QcClQueryModel;
import com.renvevex.ims.qc.model.QcClReturnMtrlQcModel;
import com.renvevex.ims.qc.model.QcClWpQcModel;
import com.renvevex.ims.qc.model.QcEamHdModel;
import com.renvevex.ims.qc.model.QcEamItemModel;
import com.renvevex.ims.qc.model.QcExceedMtrlBoardModel;
import com.renvevex.ims.qc.model.QcExceedMtrlInspectModel;
import com.renvevex.ims.qc.model.QcFirstTestAlertReportBoardModel;
import com.renvevex.ims.qc.model.QcInMtrlInspectModel;
import com.renvevex.ims.qc.model.QcIpqcAlertReportBoardModel;
import com.renvevex.ims.qc.model.QcMoMtrlLdBoardModel;
import com.renvevex.ims.qc.model.QcMrbFqcModel;
import com.renvevex.ims.qc.model.QcMrbIqcModel;
import com.renvevex.ims.qc.model.QcMrbIscModel;
import com.renvevex.ims.qc.model.QcMrbMasFqcModel;
import com.renvevex.ims.qc.model.QcMrbOqcModel;
import com.renvevex.ims.qc.model.QcMrbOvcModel;
import com.renvevex.ims.qc.model.QcMrbPqcModel;
import com.renvevex.ims.qc.model.QcMrbQueryBoardModel;
import com.renvevex.ims.qc.model.QcMrbQueryModel;
import com.renvevex.ims.qc.model.QcMrbWpQcModel;
import com.renvevex.ims.qc.model.QcMtrlModel;
import com.renvevex.ims.qc.model.QcMtrlSampleModel;
import com.renvevex.ims.qc.model.QcOlChkLvModel;
import com.renvevex.ims.qc.model.QcOlChkTypeModel;
import com.renvevex.ims.qc.model.QcOlClsModel;
import com.renvevex.ims.qc.model.QcOlDocModel;
import com.renvevex.ims.qc.model.QcOlDocTypeModel;
import com.renvevex.ims.qc.model.QcOlFrqModel;
import com.renvevex.ims.qc.model.QcOlPlModel;
import com.renvevex.ims.qc.model.QcOlPlQfModel;
import com.renvevex.ims.qc.model.QcQctpTypeModel;
import com.renvevex.ims.qc.model.QcSlDlModel;
import com.renvevex.ims.qc.model.QcSplRuleModel;
import com.renvevex.ims.qc.model.QcSplSchCoModel;
import com.renvevex.ims.qc.model.QcSplSchModel;
import com.renvevex.ims.qc.model.QcSplTypeModel;
import com.renvevex.ims.qc.model.QcTsplTypeModel;
import com.renvevex.ims.qc.model.QcUnCheckBoardModel;

/**
 * 质量控制系统的菜单及其权限初始化数据。
 * 菜单类型："m" 为目录，"i" 为界面。
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

	/**
	 * Everything is registered in this constructor and the class has no other method, so the full
	 * menu set exists once an instance is built. Entries reach the inherited collection in exactly
	 * the order of the add calls below.
	 */
	public ImsMenuDml() {
		// A single reference is reused for every entry. Each new MenuDto must be configured and
		// passed to add before the variable is reassigned; otherwise that entry and its
		// authorities never reach the collection, and nothing reports it.
		MenuDto menuDto;
		// 一级：qc质量控制系统
		menuDto = new MenuDto("qc1000", 25, "质量控制系统", 
				   "m","","pg-icon-zhiliangguanli",true,true,true,"qc","");
		this.add(menuDto);
				
		// 质量基础资料维护
		menuDto = new MenuDto("qc1050", 4, "质量基础资料维护", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// Page entries use type i, a path of the form qc/pageName and flags true,false,false. The
		// last argument names the directory created just above, here qc1050. The second argument
		// for the pages of this directory steps by three, from 1 for .001 to 40 for .014.
		menuDto = new MenuDto("qc1050.001", 1, "样本量字码维护", 
				"i","qc/qcSplSchCo","",true,false,false,"qc","qc1050");
		// The explicit array gives this page select, export and modify only. Most other pages use
		// the single-argument form, which leaves the action set to MenuDto.
		menuDto.addAuthority(QcSplSchCoModel.class, new String[] { "select","export","modify" });
		this.add(menuDto);

		menuDto = new MenuDto("qc1050.002", 4, "开箱方式维护", 
				"i","qc/qcTsplType","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcTsplTypeModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.003", 7, "抽样方案维护", 
				"i","qc/qcSplSch","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcSplSchModel.class);
		// The three-argument form takes the action first, then the model class, then a path suffix
		// that starts with a slash. Here modify is extended with /initSplSch on top of the
		// class-level entries added by the line before.
		menuDto.addAuthority("modify",QcSplSchModel.class, "/initSplSch");	
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.004", 10, "检验加严放宽规则维护", 
				"i","qc/qcSplRule","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcSplRuleModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.005", 13, "检验分类维护", 
				"i","qc/qcSplType","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcSplTypeModel.class);
		// Two lookups are filed under select, while /updateQcMtrl and /valueWithInStdRange are
		// filed under modify. The action chosen for each suffix decides which action it is grouped
		// with on this page.
		menuDto.addAuthority("select",QcSplTypeModel.class, "/getQcMtrlList");	
		menuDto.addAuthority("select",QcSplTypeModel.class, "/getQcMtrlPrj");	
		menuDto.addAuthority("modify",QcSplTypeModel.class, "/updateQcMtrl");
		// /valueWithInStdRange is registered under modify on three models in this file: this one,
		// QcMtrlModel and QcEamItemModel. Each page lists it against its own model class.
		menuDto.addAuthority("modify",QcSplTypeModel.class, "/valueWithInStdRange");		
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.006", 16, "物料检验基础维护", 
				"i","qc/qcMtrl","",true,false,false,"qc","qc1050");
		// This page mixes five lookups under select with /updateQcCl and /valueWithInStdRange
		// under modify. A new endpoint added to this page needs a matching line here, filed under
		// the right action.
		menuDto.addAuthority(QcMtrlModel.class);
		menuDto.addAuthority("select",QcMtrlModel.class, "/getQcClList");
		menuDto.addAuthority("modify",QcMtrlModel.class, "/updateQcCl");
		menuDto.addAuthority("select",QcMtrlModel.class, "/getSplTypeDt");
		menuDto.addAuthority("modify",QcMtrlModel.class, "/valueWithInStdRange");	
		menuDto.addAuthority("select",QcMtrlModel.class, "/getQctp");
		menuDto.addAuthority("select",QcMtrlModel.class, "/getSplTypeAtts");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.007", 19, "EAM检验项目维护", 
				"i","qc/qcEamItem","",true,false,false,"qc","qc1050");
		// The EAM item page adds one suffix to its class-level entries. The EAM header page under
		// qc1800 registers its own lookup /getQcEamItemAtts on QcEamHdModel, not on this model.
		menuDto.addAuthority(QcEamItemModel.class);
		menuDto.addAuthority("modify",QcEamItemModel.class, "/valueWithInStdRange");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.008", 22, "巡线项目维护", 
				"i","qc/qcOlCls","",true,false,false,"qc","qc1050");
		// Pages qc1050.008 to qc1050.014, like qc1050.002 and qc1050.004 before them, register
		// only the class-level authority, with no path suffixes.
		menuDto.addAuthority(QcOlClsModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.009", 25, "巡线频率维护", 
				"i","qc/qcOlFrq","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcOlFrqModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.010", 28, "巡线稽核项星级维护", 
				"i","qc/qcOlChkLv","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcOlChkLvModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.011", 31, "巡线稽核项类别维护", 
				"i","qc/qcOlChkType","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcOlChkTypeModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.012", 34, "巡线稽核单类型维护", 
				"i","qc/qcOlDocType","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcOlDocTypeModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.013", 37, "巡线稽核明细维护", 
				"i","qc/qcOlDoc","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcOlDocModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1050.014", 40, "物料检验样品维护", 
				"i","qc/qcMtrlSample","",true,false,false,"qc","qc1050");
		menuDto.addAuthority(QcMtrlSampleModel.class);
		this.add(menuDto);
		
		// 来料检验管理
		menuDto = new MenuDto("qc1100", 8, "来料检验管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// Inspection pages from here on repeat a common suffix set. Under select they register
		// /selectQcClData, /queryProc and /getMtrlStdAtts, and under modify /editQcData, with
		// /splitLpn, /splitScrapLpn, /getPrintData or /getLbInfo added on some. The query pages
		// near the end copy the select-level part of each page's set.
		menuDto = new MenuDto("qc1100.001", 1, "IQC来料检验", 
				"i","qc/qcClIqc","",true,false,false,"qc","qc1100");
		menuDto.addAuthority(QcClIqcModel.class);
		menuDto.addAuthority("select",QcClIqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClIqcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClIqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClIqcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getPrintData");
		this.add(menuDto);
		
		// MRB review pages follow their own pattern. Under select they register /getMrbLpnData and
		// /getClStdAtts, and under modify /pickLpn, /splitLpn and /pickComplete. None of the
		// modify-level review paths reappear in the MRB query page.
		menuDto = new MenuDto("qc1100.003", 4, "IQC来料检验MRB评审", 
				"i","qc/qcMrbIqc","",true,false,false,"qc","qc1100");
		menuDto.addAuthority(QcMrbIqcModel.class);
		menuDto.addAuthority("select",QcMrbIqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbIqcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbIqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbIqcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbIqcModel.class, "/getClStdAtts");
		// This is the literal-path form, with no model class. The string equals the IQC inspection
		// page's path qc/qcClIqc plus /getPrintData, so this review page carries a select entry on
		// that page's print path rather than registering a print suffix on its own model.
		menuDto.addAuthority("select","qc/qcClIqc/getPrintData");
		this.add(menuDto);
	
		// 超期物料管理
		menuDto = new MenuDto("qc1200", 12, "超期物料管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1200.001", 1, "超期物料送检", 
				"i","qc/qcExceedMtrlInspect","",true,false,false,"qc","qc1200");
		// Like the in-stock submission page qc1300.001, this page lists select, modify and export
		// explicitly. It then adds /confirmInspect under modify.
		menuDto.addAuthority(QcExceedMtrlInspectModel.class, new String[] { "select","modify","export" });
		menuDto.addAuthority("modify",QcExceedMtrlInspectModel.class, "/confirmInspect");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1200.002", 4, "超期复检", 
				"i","qc/qcClOvc","",true,false,false,"qc","qc1200");
		menuDto.addAuthority(QcClOvcModel.class);
		menuDto.addAuthority("select",QcClOvcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOvcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClOvcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClOvcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("modify",QcClOvcModel.class, "/splitLpn");
		// /splitScrapLpn appears only on four inspection pages: overdue, in-stock, process-step
		// and machining FQC. It is always filed under modify, and no query page lists it.
		menuDto.addAuthority("modify",QcClOvcModel.class, "/splitScrapLpn");
		menuDto.addAuthority("select",QcClOvcModel.class, "/getPrintData");
		this.add(menuDto);
		
		// The id suffix .004 comes with the value 5, which lies between .002 (4) and .003 (7). The
		// id suffix and the second argument are set independently of each other.
		menuDto = new MenuDto("qc1200.004", 5, "超期复检MRB评审", 
				"i","qc/qcMrbOvc","",true,false,false,"qc","qc1200");
		menuDto.addAuthority(QcMrbOvcModel.class);
		menuDto.addAuthority("select",QcMrbOvcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbOvcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbOvcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbOvcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbOvcModel.class, "/getClStdAtts");
		// This is the same literal print-path pattern as the IQC review page, pointing at this
		// directory's overdue inspection page qc/qcClOvc.
		menuDto.addAuthority("select","qc/qcClOvc/getPrintData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1200.003", 7, "延长保质期申请单维护", 
				"i","qc/qcSlDl","",true,false,false,"qc","qc1200");
		// This is the only place where the add action is paired with a model class. /getLpnStock
		// is filed under add before the class-level entries are attached.
		menuDto.addAuthority("add",QcSlDlModel.class, "/getLpnStock");
		menuDto.addAuthority(QcSlDlModel.class);
		this.add(menuDto);
		
		// 在库检验管理
		menuDto = new MenuDto("qc1300", 16, "在库检验管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1300.001", 1, "在库物料送检", 
				"i","qc/qcInMtrlInspect","",true,false,false,"qc","qc1300");
		// This line uses the same explicit select, modify and export set as the overdue submission
		// page qc1200.001, with /confirmInspect added under modify on the next line.
		menuDto.addAuthority(QcInMtrlInspectModel.class, new String[] { "select","modify","export" });
		menuDto.addAuthority("modify",QcInMtrlInspectModel.class, "/confirmInspect");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1300.002", 4, "在库检验", 
				"i","qc/qcClIsc","",true,false,false,"qc","qc1300");
		menuDto.addAuthority(QcClIscModel.class);
		menuDto.addAuthority("select",QcClIscModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClIscModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClIscModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClIscModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("modify",QcClIscModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClIscModel.class, "/splitScrapLpn");
		menuDto.addAuthority("select",QcClIscModel.class, "/getPrintData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1300.003", 7, "在库检验MRB评审", 
				"i","qc/qcMrbIsc","",true,false,false,"qc","qc1300");
		menuDto.addAuthority(QcMrbIscModel.class);
		menuDto.addAuthority("select",QcMrbIscModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbIscModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbIscModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbIscModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbIscModel.class, "/getClStdAtts");
		// The literal path targets the in-stock inspection page qc/qcClIsc. As a result, the
		// review page lists no /getPrintData on its own model.
		menuDto.addAuthority("select","qc/qcClIsc/getPrintData");
		this.add(menuDto);
	
		// 过程检验管理
		menuDto = new MenuDto("qc1400", 16, "过程检验管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1400.001", 1, "首件检验", 
				"i","qc/qcClFstQc","",true,false,false,"qc","qc1400");
		menuDto.addAuthority(QcClFstQcModel.class);
		menuDto.addAuthority("select",QcClFstQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClFstQcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClFstQcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClFstQcModel.class, "/editQcData");
		// /getLbInfo is registered only on this page and again in the pending query. This page
		// registers no /getPrintData, so the pending query lists no print entry for this model
		// either.
		menuDto.addAuthority("select",QcClFstQcModel.class, "/getLbInfo");
		menuDto.addAuthority("select",QcClFstQcModel.class, "/getMtrlStdAtts");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1400.002", 4, "首件检验确认", 
				"i","qc/qcClFstQcCfm","",true,false,false,"qc",	"qc1400");
		// Here the page-specific suffixes come before the class-level call. The batch confirmation
		// is filed under modify, and the two lookups under select.
		menuDto.addAuthority("modify",QcClFstQcCfmModel.class, "/batchFstQcCfm");
		menuDto.addAuthority("select",QcClFstQcCfmModel.class,"/getFstQcCfmInfo");
		menuDto.addAuthority("select",QcClFstQcCfmModel.class,"/getPrjData");
		menuDto.addAuthority(QcClFstQcCfmModel.class);
		this.add(menuDto);
		
		// This page has flags false,true,false and a path under qc/qcPda, the same shape as the
		// two pages under qc2000. Its authorities are all literal paths under qc/qcIpqc, not under
		// its own path qc/qcPdaClIpqc, and no model class is registered for it.
		menuDto = new MenuDto("qc1400.003", 7, "制程巡检", 
				"i","qc/qcPdaClIpqc","",false,true,false,"qc",	"qc1400");
		menuDto.addAuthority("select","qc/qcIpqc/ipqcCheck");
		menuDto.addAuthority("select","qc/qcIpqc/getClIpqcDt");
		// Attachment paths are split by action: upload under add, download under select and
		// removal under delete. This delete is the only delete action registered in the file.
		menuDto.addAuthority("add","qc/qcIpqc/ipqcCheck/upLoadAtt");
		menuDto.addAuthority("select","qc/qcIpqc/ipqcCheck/downLoadAtt");
		menuDto.addAuthority("delete","qc/qcIpqc/ipqcCheck/deleteAtt");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1400.004", 10, "制程巡检确认", 
				"i","qc/qcClOlConfirm","",true,false,false,"qc",	"qc1400");
		// This page follows the same layout as the first-article confirmation page: a batch
		// confirmation under modify, /getQcOlCfmInfo and /getPrjData under select, and the
		// class-level entries last.
		menuDto.addAuthority("modify",QcClOlConfirmModel.class, "/batchQcOlCfm");
		menuDto.addAuthority("select",QcClOlConfirmModel.class,"/getQcOlCfmInfo");
		menuDto.addAuthority("select",QcClOlConfirmModel.class,"/getPrjData");
		menuDto.addAuthority(QcClOlConfirmModel.class);
		this.add(menuDto);
		
		// 工序过程检验管理
		menuDto = new MenuDto("qc1450", 22, "工序过程检验管理", 
				"m","","",true,true,true,"mas","qc1400");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1450.001", 1, "工序过程检验类型维护", 
				"i","qc/qcQctpType","",true,false,false,"mas","qc1450");
		menuDto.addAuthority(QcQctpTypeModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1450.002", 4, "工序过程检验", 
				"i","qc/qcClWpQc","",true,false,false,"mas","qc1450");
		menuDto.addAuthority(QcClWpQcModel.class);
		menuDto.addAuthority("select",QcClWpQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClWpQcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClWpQcModel.class, "/splitScrapLpn");
		menuDto.addAuthority("modify",QcClWpQcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/getPrintData");
		this.add(menuDto);
		
		// This review page lists /getPrintData twice: once on its own model, and once through the
		// literal path on the process-step inspection page qc/qcClWpQc. The FQC and machining FQC
		// review pages below do the same.
		menuDto = new MenuDto("qc1450.003", 8, "工序过程检验MRB评审", 
				"i","qc/qcMrbWpQc","",true,false,false,"mas","qc1450");
		menuDto.addAuthority(QcMrbWpQcModel.class);
		menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbWpQcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbWpQcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbWpQcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getClStdAtts");
		menuDto.addAuthority("select","qc/qcClWpQc/getPrintData");
		this.add(menuDto);
		
		// FQC检验管理
		menuDto = new MenuDto("qc1500", 24, "FQC检验管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// The FQC inspection page uses the common suffix set with /splitLpn and /getPrintData, and
		// without /splitScrapLpn.
		menuDto = new MenuDto("qc1500.001", 1, "FQC最终检验", 
				"i","qc/qcClFqc","",true,false,false,"qc","qc1500");
		menuDto.addAuthority(QcClFqcModel.class);
		menuDto.addAuthority("select",QcClFqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClFqcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClFqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClFqcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClFqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClFqcModel.class, "/getPrintData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1500.002", 4, "FQC MRB评审", 
				"i","qc/qcMrbFqc","",true,false,false,"qc","qc1500");
		menuDto.addAuthority(QcMrbFqcModel.class);
		menuDto.addAuthority("select",QcMrbFqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbFqcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbFqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbFqcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbFqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcMrbFqcModel.class, "/getClStdAtts");
		menuDto.addAuthority("select","qc/qcClFqc/getPrintData");
		this.add(menuDto);
		
		// 生产入库检验管理
		menuDto = new MenuDto("qc1520", 25, "生产入库检验管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1520.001", 1, "生产入库检验", 
				"i","qc/qcClPqc","",true,false,false,"qc","qc1520");
		menuDto.addAuthority(QcClPqcModel.class);
		menuDto.addAuthority("select",QcClPqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClPqcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClPqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClPqcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClPqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClPqcModel.class, "/getPrintData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1520.002", 4, "生产入库检验MRB评审", 
				"i","qc/qcMrbPqc","",true,false,false,"qc","qc1520");
		menuDto.addAuthority(QcMrbPqcModel.class);
		menuDto.addAuthority("select",QcMrbPqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbPqcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbPqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbPqcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbPqcModel.class, "/getClStdAtts");
		menuDto.addAuthority("select","qc/qcClPqc/getPrintData");
		this.add(menuDto);
		
		
		// 机加类FQC检验管理
		menuDto = new MenuDto("qc1550", 24, "机加类FQC检验管理", 
				"m","","",true,true,true,"mas","qc1000");
		this.add(menuDto);
		
		// The machining FQC page registers the fullest form of the common set: both split paths,
		// /editQcData, the lookups and /getPrintData.
		menuDto = new MenuDto("qc1550.001", 1, "机加类FQC最终检验", 
				"i","qc/qcClMasFqc","",true,false,false,"mas","qc1550");
		menuDto.addAuthority(QcClMasFqcModel.class);
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClMasFqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClMasFqcModel.class, "/splitScrapLpn");
		menuDto.addAuthority("modify",QcClMasFqcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/getPrintData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1550.002", 4, "机加类FQC MRB评审", 
				"i","qc/qcMrbMasFqc","",true,false,false,"mas","qc1550");
		menuDto.addAuthority(QcMrbMasFqcModel.class);
		menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbMasFqcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbMasFqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbMasFqcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getClStdAtts");
		menuDto.addAuthority("select","qc/qcClMasFqc/getPrintData");
		this.add(menuDto);
		
		// OQC检验管理
		menuDto = new MenuDto("qc1600", 28, "OQC检验管理", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// Neither OQC page registers /getPrintData or a literal print path. Accordingly, the query
		// pages below list no print entry for either OQC model.
		menuDto = new MenuDto("qc1600.001", 1, "OQC出货检验", 
				"i","qc/qcClOqc","",true,false,false,"qc","qc1600");
		menuDto.addAuthority(QcClOqcModel.class);
		menuDto.addAuthority("select",QcClOqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOqcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClOqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcClOqcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClOqcModel.class, "/getMtrlStdAtts");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1600.002", 4, "OQC MRB评审", 
				"i","qc/qcMrbOqc","",true,false,false,"qc","qc1600");
		menuDto.addAuthority(QcMrbOqcModel.class);
		menuDto.addAuthority("select",QcMrbOqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("modify",QcMrbOqcModel.class, "/pickLpn");
		menuDto.addAuthority("modify",QcMrbOqcModel.class, "/splitLpn");
		menuDto.addAuthority("modify",QcMrbOqcModel.class, "/pickComplete");
		menuDto.addAuthority("select",QcMrbOqcModel.class, "/getClStdAtts");
		this.add(menuDto);
		
		// 巡线管理
		menuDto = new MenuDto("qc1700", 32, "巡线管理", 
				"m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// The two patrol pages register only their class-level authority, with no suffixes.
		menuDto = new MenuDto("qc1700.001", 1, "巡线单维护", 
				"i","qc/qcOlPl","",true,false,false,"qc","qc1700");
		menuDto.addAuthority(QcOlPlModel.class);
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1700.002", 4, "巡线问题维护", 
				"i","qc/qcOlPlQf","",true,false,false,"qc","qc1700");
		menuDto.addAuthority(QcOlPlQfModel.class);
		this.add(menuDto);
		
		// EAM检验管理
		menuDto = new MenuDto("qc1800", 36, "EAM检验管理", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1800.001", 1, "EAM检验单维护", 
				"i","qc/qcEamHd","",true,false,false,"qc","qc1800");
		// The header page registers /updateItemRs and /checkQcValue under modify and the
		// item-attribute lookup under select, all on QcEamHdModel. Its class-level entries are
		// added last.
		menuDto.addAuthority("modify",QcEamHdModel.class,"/updateItemRs");
		menuDto.addAuthority("modify",QcEamHdModel.class,"/checkQcValue");
		menuDto.addAuthority("select",QcEamHdModel.class,"/getQcEamItemAtts");
		menuDto.addAuthority(QcEamHdModel.class);
		this.add(menuDto);
		
		// 其它检验
		menuDto = new MenuDto("qc1900", 40, "其它检验", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// The outbound and returned-material pages register the common set without /splitLpn and
		// without /getPrintData. Their entries in the pending query match that reduced set.
		menuDto = new MenuDto("qc1900.001", 1, "出库检验", 
				"i","qc/qcClOutQc","",true,false,false,"qc","qc1900");
		menuDto.addAuthority(QcClOutQcModel.class);
		menuDto.addAuthority("select",QcClOutQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClOutQcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/getMtrlStdAtts");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc1900.002", 4, "退料检验", 
				"i","qc/qcClReturnMtrlQc","",true,false,false,"qc","qc1900");
		menuDto.addAuthority(QcClReturnMtrlQcModel.class);
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/queryProc");
		menuDto.addAuthority("modify",QcClReturnMtrlQcModel.class, "/editQcData");
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/getMtrlStdAtts");
		this.add(menuDto);
				
		// 其它
		menuDto = new MenuDto("qc2000", 44, "其它", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
				
		// Both pages here use the false,true,false flag shape and a qc/qcPda path. Each is given
		// one literal select path under qc/qcOtherManager and no model class. Their second
		// arguments are 1 and 2 rather than a stride of three.
		menuDto = new MenuDto("qc2000.001", 1, "检验抽样", 
			"i","qc/qcPdaCheckSample","",false,true,false,"qc","qc2000");
		menuDto.addAuthority("select","qc/qcOtherManager/qcPdaCheckSample");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc2000.002", 2, "测试标本取样", 
				"i","qc/qcPdaStandSample","",false,true,false,"qc","qc2000");
		menuDto.addAuthority("select","qc/qcOtherManager/qcPdaStandSample");
		this.add(menuDto);
		
		// 报表管理
		menuDto = new MenuDto("qc2100", 804, "报表管理", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
		
		// This is a read-only page. Its own model gets select and export, and every extra entry
		// for the IQC, OQC and FQC models is filed under select, including /getPrintData. None of
		// those models' modify suffixes are repeated here.
		menuDto = new MenuDto("qc2100.001", 1, "综合检验单查询", 
				"i","qc/qcClQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcClQueryModel.class, new String[] { "select","export" });
		menuDto.addAuthority("select",QcClIqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClIqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClOqcModel.class,"/selectQcClData");
		menuDto.addAuthority("select",QcClOqcModel.class,"/queryProc");
		menuDto.addAuthority("select",QcClOqcModel.class,"/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClFqcModel.class,"/selectQcClData");
		menuDto.addAuthority("select",QcClFqcModel.class,"/queryProc");
		menuDto.addAuthority("select",QcClFqcModel.class,"/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClFqcModel.class,"/getPrintData");
		this.add(menuDto);
			
		// The FQC, OQC and IQC query pages share one pattern: their own model with select and
		// export, /select on QcClQueryCounModel, and /selectQcClData on the matching inspection
		// model.
		menuDto = new MenuDto("qc2100.002", 4, "FQC检验查询", 
				"i","qc/qcClFqcQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcClFqcQueryModel.class, new String[] { "select", "export" });
		menuDto.addAuthority("select",QcClQueryCounModel.class, "/select");
		menuDto.addAuthority("select",QcClFqcModel.class, "/selectQcClData");
		this.add(menuDto);
		
		menuDto = new MenuDto("qc2100.003", 7, "OQC检验查询", 
				"i","qc/qcClOqcQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcClOqcQueryModel.class, new String[] { "select", "export" });
		menuDto.addAuthority("select",QcClQueryCounModel.class, "/select");
		menuDto.addAuthority("select",QcClOqcModel.class, "/selectQcClData");
		this.add(menuDto);

		// This page covers all eight review models from the MRB pages. Each gets /select,
		// /getMrbLpnData and /getClStdAtts under select. /getPrintData is listed only for the FQC,
		// process-step and machining FQC review models, the three whose own pages register it on
		// their model.
		menuDto = new MenuDto("qc2100.004", 10, "MRB查询", 
				"i","qc/qcMrbQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcMrbQueryModel.class, new String[] { "select", "export" });
		menuDto.addAuthority("select",QcMrbIqcModel.class, "/select");
		menuDto.addAuthority("select",QcMrbIqcModel.class, "/getMrbLpnData");
		menuDto.addAuthority("select",QcMrbIqcModel.class, "/getClStdAtts");
		menuDto.addAuthority("select",QcMrbFqcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbFqcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbFqcModel.class, "/getPrintData");
	    menuDto.addAuthority("select",QcMrbFqcModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbOqcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbOqcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbOqcModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbPqcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbPqcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbPqcModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbOvcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbOvcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbOvcModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbIscModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbIscModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbIscModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbWpQcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getPrintData");
	    menuDto.addAuthority("select",QcMrbWpQcModel.class, "/getClStdAtts");
	    menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/select");
	    menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getMrbLpnData");
	    menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getPrintData");
	    menuDto.addAuthority("select",QcMrbMasFqcModel.class, "/getClStdAtts");
	    this.add(menuDto);
			
		menuDto = new MenuDto("qc2100.005", 13, "IQC来料检验查询", 
				"i","qc/qcClIqcQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcClIqcQueryModel.class, new String[] { "select", "export" });
		menuDto.addAuthority("select",QcClQueryCounModel.class, "/select");
		menuDto.addAuthority("select",QcClIqcModel.class, "/selectQcClData");
		this.add(menuDto);
		
		// This page mirrors the select-level suffixes of twelve models. Each gets an explicit
		// /select plus the read suffixes that its own page registers, and a print entry appears
		// only where that page has one. A new read suffix on an inspection page reaches this query
		// only if a matching line is added here.
		menuDto = new MenuDto("qc2100.007", 19, "综合待检查询", 
				"i","qc/qcClBeCheckQuery","",true,false,false,"qc","qc2100");
		menuDto.addAuthority(QcClBeCheckQueryModel.class, new String[] { "select", "export" });
		menuDto.addAuthority("select",QcClIqcModel.class, "/select");
		menuDto.addAuthority("select",QcClIqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClIqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClIqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClOvcModel.class, "/select");
		menuDto.addAuthority("select",QcClOvcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOvcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClOvcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClOvcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClIscModel.class, "/select");
		menuDto.addAuthority("select",QcClIscModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClIscModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClIscModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClIscModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClFstQcModel.class, "/select");
		menuDto.addAuthority("select",QcClFstQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClFstQcModel.class,"/queryProc");
		// /getLbInfo is copied from the first-article page in place of /getPrintData, matching
		// that page's own set.
		menuDto.addAuthority("select",QcClFstQcModel.class,"/getLbInfo");
		menuDto.addAuthority("select",QcClFstQcModel.class,"/getMtrlStdAtts");
		// The patrol confirmation model contributes its two lookups, not the common inspection
		// set, because that is what its page at qc1400.004 registers.
		menuDto.addAuthority("select",QcClOlConfirmModel.class, "/select");
		menuDto.addAuthority("select",QcClOlConfirmModel.class,"/getQcOlCfmInfo");
		menuDto.addAuthority("select",QcClOlConfirmModel.class,"/getPrjData");
		menuDto.addAuthority("select",QcClFqcModel.class, "/select");
		menuDto.addAuthority("select",QcClFqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClFqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClFqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClFqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClOqcModel.class, "/select");
		menuDto.addAuthority("select",QcClOqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClOqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/select");
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/queryProc");
		// For the returned-material and outbound models, the entries stop at /getMtrlStdAtts
		// because their pages register no print path.
		menuDto.addAuthority("select",QcClReturnMtrlQcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/select");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClOutQcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClPqcModel.class, "/select");
		menuDto.addAuthority("select",QcClPqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClPqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClPqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClPqcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/select");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClWpQcModel.class, "/getPrintData");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/select");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/selectQcClData");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/queryProc");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/getMtrlStdAtts");
		menuDto.addAuthority("select",QcClMasFqcModel.class, "/getPrintData");
		this.add(menuDto);
		
		// 看板管理
		menuDto = new MenuDto("qc2200", 800, "看板管理", "m","","",true,true,true,"qc","qc1000");
		this.add(menuDto);
				
		// Board pages register only their own model, with select and export and no path suffixes.
		// No board adds a modify, add or delete entry.
		menuDto = new MenuDto("qc2200.001", 1, "综合待检看板", 
						"i","qc/qcUnCheckBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcUnCheckBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);
		
		menuDto = new MenuDto("qc2200.002", 4, "接料检验预警看板", 
				"i","qc/qcMoMtrlLdBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcMoMtrlLdBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);
		
		menuDto = new MenuDto("qc2200.003", 7, "未审核MRB看板", 
				"i","qc/qcMrbQueryBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcMrbQueryBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);
		
		menuDto = new MenuDto("qc2200.004", 10, "制程巡检看板", 
				"i","qc/qcIpqcAlertReportBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcIpqcAlertReportBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);
		
		// Among the boards the second argument runs 1, 4, 7, 10, 14, 18, stepping by three and
		// then by four.
		menuDto = new MenuDto("qc2200.005", 14, "首件检验预警看板", 
				"i","qc/qcFirstTestAlertReportBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcFirstTestAlertReportBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);
		
		// The matching working page is the overdue submission page qc1200.001. It uses a different
		// model, QcExceedMtrlInspectModel, with select, modify and export, whereas this board has
		// select and export only.
		menuDto = new MenuDto("qc2200.006", 18, "超期物料看板", 
				"i","qc/qcExceedMtrlBoard","",true,false,false,"qc","qc2200");
		menuDto.addAuthority(QcExceedMtrlBoardModel.class, new String[] { "select","export" });
		this.add(menuDto);

	}
}
