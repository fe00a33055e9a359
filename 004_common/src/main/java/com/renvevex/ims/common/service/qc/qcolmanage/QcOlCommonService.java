/*
 * Creates quality-check plan headers (qc_ol_pl) and their detail rows (qc_ol_pl_dt) from
 * configured check documents, per production line. moChangeOlPl does this on demand for one line
 * and MO, using frequency type 1 documents. qcOlJob handles frequency types 2 to 5 and
 * qcOlCustomJob handles type 6, each for the lowest-coded MO of every line in status 2 or 3.
 * Details are grouped under one header per document type, or per type and frequency code in the
 * jobs, and each header code comes from bsService. The jobs choose a check time (a shift start
 * found by getPlClass and timeInRange, a weekday, a day of month, or now), skip a key when a
 * header with that time already exists, and collect per-line errors into the returned DataRow
 * instead of throwing.
 */
package com.renvevex.ims.common.service.qc.qcolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * masterDaoHelper and checkHelper are not declared here, so they come from BaseService; every
 * query, insert and update in this class goes through masterDaoHelper.
 */
public class QcOlCommonService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());	
	
	/**
	 * Used only for createCode, always with org_code and dn_rule_code OL_PL_CODE, to get a new
	 * ol_pl_code for each header row.
	 */
	@Autowired
	private BsService bsService;

	/* 换产换型或重新开机自动创建数据 */
    public void moChangeOlPl(DataRow params) {
    	// Builds, for one line and MO, one header per document type and one detail row per
    	// matching document; returns without writing anything when no document matches. params is
    	// reused as a local further down, after its three values have been copied out.
    	if(logger.isDebugEnabled()) {
    		logger.debug("invoke method:[{}] begin, params:[{}]", "moChangeOlPl()", CoreUtils.objectToJson(params));
    	}    	
    	
    	// All three values read below are validated before any query runs.
    	this.checkHelper.checkParams(params, "org_code", 3L);
    	this.checkHelper.checkParams(params, "mo_code", 3L);
    	this.checkHelper.checkParams(params, "pl_code", 3L);    	

    	String orgCode = params.getString("org_code");
    	String moCode = params.getString("mo_code");
    	String plCode = params.getString("pl_code");
    	
    	// The pl_code filter wraps both sides in commas so only whole list entries match:
    	// ol_pl_codes 'L12,L3' becomes ',L12,L3,', which does not contain ',L1,', so line L1 is
    	// not matched by L12. Entries are not trimmed, so 'L1, L2' never matches L2. Only valid
    	// documents of valid doc types in org_code are returned.
    	String sql = "select f.ol_doc_type_code,f.ol_doc_type_name,a.ol_doc_code,a.ol_doc_content,b.ol_cls_code,b.ol_cls_name, d.ol_chk_lv_code,d.ol_chk_lv_key," 
    			   + "e.ol_chk_type_code,e.ol_chk_type_name,c.ol_frq_code,c.ol_frq_type,a.org_code \r\n" 
    			   + "from qc_ol_doc a \r\n" 
    			   + "inner join qc_ol_cls b on a.org_code = b.org_code and a.ol_cls_code=b.ol_cls_code \r\n" 
    			   + "inner join qc_ol_frq c on a.org_code = c.org_code and a.ol_frq_code=c.ol_frq_code \r\n"
    			   + "inner join qc_ol_chk_lv d on a.org_code = d.org_code and a.ol_chk_lv_code=d.ol_chk_lv_code \r\n"
    			   + "inner join qc_ol_chk_type e on a.org_code = e.org_code and a.ol_chk_type_code=e.ol_chk_type_code \r\n"
    			   + "inner join qc_ol_doc_type f on a.org_code = f.org_code and a.ol_doc_type_code=f.ol_doc_type_code \r\n"
    			   + "where a.org_code= :org_code and a.is_valid='y' and c.ol_frq_type= 1 and f.is_valid='y' and ',' || f.ol_pl_codes || ',' like '%,' || :pl_code || ',%'";    	    	
    	
    	DataRow selectParams = DataRowImpl.create();
    	selectParams.setString("org_code", orgCode);
    	selectParams.setString("pl_code", plCode);
    	DataTable qcOlDocForms = this.masterDaoHelper.select(sql, selectParams);
    	if (qcOlDocForms.isEmpty()) return;
    	
    	// Maps ol_doc_type_code to the header code created for it in this call, so every document
    	// of one type lands under the same header.
    	DataRow keyMap = CaseSensitiveDataRowImpl.create();
    	for (DataRow qcOlDocForm:qcOlDocForms.getRows()) {
    		// A type already in keyMap has its header, so only this document's detail row is
    		// added.
    		if (keyMap.existsAndNotNull(qcOlDocForm.getString("ol_doc_type_code"))) {
    			DataRow insertParams = DataRowImpl.create();
    	    	insertParams.setObject("org_code", orgCode);
    	    	insertParams.setObject("ol_pl_code", keyMap.getString(qcOlDocForm.getString("ol_doc_type_code")));
    	    	insertParams.setObject("ol_doc_code", qcOlDocForm.getString("ol_doc_code"));
    	    	insertParams.setObject("ol_cls_code", qcOlDocForm.getString("ol_cls_code"));
    	    	insertParams.setObject("ol_chk_lv_code", qcOlDocForm.getString("ol_chk_lv_code"));
    	    	insertParams.setObject("ol_chk_type_code", qcOlDocForm.getString("ol_chk_type_code"));
    	    	insertParams.setObject("ol_pl_rs", 0);
    	    	
    	    	this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertParams);
    		}else {    			
    			// First document of its type: create the header, remember its code, then add this
    			// document's detail.
    			DataRow insertParams = DataRowImpl.create();
    			insertParams.setObject("org_code", orgCode);
    			
    			params = new DataRowImpl();
    			params.setString("org_code", orgCode);
    			params.setString("dn_rule_code", "OL_PL_CODE");
    			insertParams.setString("ol_pl_code", this.bsService.createCode(params));

    			insertParams.setString("pl_code", plCode);
    			insertParams.setString("mo_code", moCode);
    			insertParams.setString("ol_doc_type_code", qcOlDocForm.getString("ol_doc_type_code"));
    			insertParams.setString("ol_frq_code", qcOlDocForm.getString("ol_frq_code"));
    			// New headers start with ol_pl_stat 1, is_audit n and ol_pl_src 0. The jobs'
    			// duplicate check only looks at headers with ol_pl_src 0.
    			insertParams.setInt("ol_pl_stat", 1);
    			insertParams.setString("is_audit", "n");
    			insertParams.setInt("ol_pl_src", 0);
    			this.masterDaoHelper.insertTable("qc_ol_pl", insertParams);
    			// Must be stored before the next row is read; otherwise a second document of the
    			// same type would get a header of its own.
    			keyMap.setString(qcOlDocForm.getString("ol_doc_type_code"), insertParams.getString("ol_pl_code"));
    			
    			DataRow insertPlDtParams = DataRowImpl.create();
    			insertPlDtParams.setObject("org_code", orgCode);
    			insertPlDtParams.setObject("ol_pl_code", keyMap.getString(qcOlDocForm.getString("ol_doc_type_code")));
    			insertPlDtParams.setObject("ol_doc_code", qcOlDocForm.getString("ol_doc_code"));
    			insertPlDtParams.setObject("ol_cls_code", qcOlDocForm.getString("ol_cls_code"));
    			insertPlDtParams.setObject("ol_chk_lv_code", qcOlDocForm.getString("ol_chk_lv_code"));
    			insertPlDtParams.setObject("ol_chk_type_code", qcOlDocForm.getString("ol_chk_type_code"));
    			insertPlDtParams.setObject("ol_pl_rs", 0);
    			this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertPlDtParams);
    		}    		
    	}
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("invoke method:[{}] complete", "moChangeOlPl()");
    	}
    }
    
    /* 自动调度任务定时创建数据 */
    public DataRow qcOlJob() {
    	// Each document gets at most one header per line and key per run. result holds only errors
    	// added by addJobException and comes back as created when no line fails or nothing
    	// matches.
    	if (logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin.", "qcOlPlJob()");
    	}

    	DataRow result = DataRowImpl.create();
    	// Per-run state keyed by pl_code, ol_doc_type_code and ol_frq_code. An entry with chk_date
    	// set carries the ol_pl_code created this run. An entry without chk_date marks a key with
    	// no header this run. Later documents of the key then either add a detail to that header
    	// or are skipped.
    	DataTable atable = new DataTable();
    	
    	//文件表单明细取值(频率类型为 2-按小时、3-按班次、4-按周、5-按月 时)    	
    	String sql = "select f.ol_doc_type_code,f.ol_doc_type_name,a.ol_doc_code,a.ol_doc_content, " 
    			   + "b.ol_cls_code,b.ol_cls_name, d.ol_chk_lv_code,d.ol_chk_lv_key," 
    			   + "e.ol_chk_type_code, e.ol_chk_type_name,c.ol_frq_code,c.ol_frq_type,c.ol_frq_point,f.ol_pl_codes,a.org_code \r\n" 
    			   + "from qc_ol_doc a \r\n" 
    			   + "inner join qc_ol_cls b on a.org_code = b.org_code and a.ol_cls_code=b.ol_cls_code \r\n" 
    			   + "inner join qc_ol_frq c on a.org_code = c.org_code and a.ol_frq_code=c.ol_frq_code \r\n"
    			   + "inner join qc_ol_chk_lv d on a.org_code = d.org_code and a.ol_chk_lv_code=d.ol_chk_lv_code \r\n"
    			   + "inner join qc_ol_chk_type e on a.org_code = e.org_code and a.ol_chk_type_code=e.ol_chk_type_code \r\n"
    			   + "inner join qc_ol_doc_type f on a.org_code = f.org_code and a.ol_doc_type_code=f.ol_doc_type_code \r\n"
    			   + "where a.is_valid='y' and c.ol_frq_type in (2,3,4,5) and f.is_valid='y'\n";
    	// No org filter: every org's qualifying documents are read at once and matched to lines
    	// through their doc type's ol_pl_codes.
    	DataTable qcOlDocForms = this.masterDaoHelper.select(sql);    	
    	if (qcOlDocForms.isEmpty()) return result;
    	
    	//当前在产工单PL_CODE与表单绑定
    	sql = "select * from (select a.org_code, a.mo_code,c.pl_code,c.pt_code,c.fix_shift_code, \r\n"
    		+ "row_number() over(partition by c.pl_code order by c.pl_code,a.mo_code) rw from bs_mo a \r\n"
    		+ "inner join bs_mo_sched b on a.org_code = b.org_code and a.mo_code=b.mo_code \r\n"
    		+ "inner join bs_pl c on a.org_code = c.org_code and b.pl_code=c.pl_code \r\n"
    		+ "where a.mo_stat in (2, 3) ) x where x.rw = 1";
    	
    	// One row per pl_code. Among its MOs in status 2 or 3 joined through bs_mo_sched,
    	// row_number keeps the lowest mo_code. A line running M2 and M5 is processed once, and new
    	// headers get mo_code M2.
    	DataTable bsMoQcsForms = this.masterDaoHelper.select(sql);
    	if (bsMoQcsForms.isEmpty()) return result;
    	
    	// Each line has its own try, so an exception on one line is logged and recorded and the
    	// next line still runs.
    	for (DataRow bsMoQcsForm:bsMoQcsForms.getRows()) {
    		try {
	    		String aplCode = bsMoQcsForm.getString("pl_code");
	    		DataTable qcOlDocFormsChk = new DataTable();
	    		
	    		for (DataRow qcOlDocForm:qcOlDocForms.getRows()) {
					// Whole-entry match on the comma-split ol_pl_codes, the same rule moChangeOlPl
					// applies in SQL. A null ol_pl_codes throws here and ends this line's pass
					// through the catch.
					if (Arrays.asList(qcOlDocForm.getString("ol_pl_codes").split(",")).contains(bsMoQcsForm.getString("pl_code"))) {
						qcOlDocFormsChk.add((DataRowImpl)qcOlDocForm);
					}
				}
	    		if (qcOlDocFormsChk.isEmpty()) continue;
	    		
	    		for (DataRow qcOlDocFormsCk:qcOlDocFormsChk.getRows()) {    		
	    			DataRow atableForm = null; 
	    			
	        		// Linear search of atable for this line's key; the first match is used.
	        		for (DataRow atableRow:atable.getRows()) {
	        			if (Objects.equals(atableRow.getString("pl_code"), aplCode) 
	        					&& Objects.equals(atableRow.getString("ol_doc_type_code"), qcOlDocFormsCk.getString("ol_doc_type_code")) 
	        					&& Objects.equals(atableRow.getString("ol_frq_code"), qcOlDocFormsCk.getString("ol_frq_code"))) {
	        				atableForm = atableRow;
	        				break;
	        			}        			
	        		}
	
	        		if (null != atableForm) {
	        			// A missing chk_date means this run made no header for the key: no
	        			// schedule hit, no shift found, or the header already existed. This
	        			// document is skipped as well.
	        			if (atableForm.notExistsOrIsNull("chk_date")) continue;
	        			
	        			//新增该条表单下的详细点检明细
	        	    	DataRow insertParams = DataRowImpl.create();
	        	    	insertParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	        	    	insertParams.setObject("ol_pl_code", atableForm.getString("ol_pl_code"));
	        	    	insertParams.setObject("ol_doc_code", qcOlDocFormsCk.getString("ol_doc_code"));
	        	    	insertParams.setObject("ol_cls_code", qcOlDocFormsCk.getString("ol_cls_code"));
	        	    	insertParams.setObject("ol_chk_lv_code", qcOlDocFormsCk.getString("ol_chk_lv_code"));
	        	    	insertParams.setObject("ol_chk_type_code", qcOlDocFormsCk.getString("ol_chk_type_code"));
	        	    	insertParams.setObject("ol_pl_rs", 0);
	        	    	this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertParams);
	        				        			
	        		} else {
	        			// First document of the key in this run. The entry is added to atable
	        			// before the schedule is checked, so every early continue below still
	        			// leaves a marker without chk_date, and later documents of the key are
	        			// skipped.
	        			atableForm = DataRowImpl.create();
	        			atableForm.setString("pl_code", aplCode);
	        			atableForm.setString("ol_doc_type_code", qcOlDocFormsCk.getString("ol_doc_type_code"));
	        			atableForm.setString("ol_frq_code", qcOlDocFormsCk.getString("ol_frq_code"));        			
	        			
	        			boolean create = false;
	        			atable.add((DataRowImpl)atableForm);        			
	        			
	        			// Server date at 00:00:00 with milliseconds left as read; weekly and
	        			// monthly checks use it as chk_date.
	        			Calendar calendarCur = Calendar.getInstance();
	        			calendarCur.setTime(this.masterDaoHelper.getServerDateTime());
	        			calendarCur.set(Calendar.HOUR_OF_DAY, 0);
	        			calendarCur.set(Calendar.MINUTE, 0);
	        			calendarCur.set(Calendar.SECOND, 0);
	        			
	        	    	if (qcOlDocFormsCk.getInt("ol_frq_type")==2 || qcOlDocFormsCk.getInt("ol_frq_type")==3) {	        	    		
	        	    		//--根据班次按时间计算取值
	        	    		Date adate = this.getPlClass(bsMoQcsForm.getString("pt_code"), bsMoQcsForm.getString("fix_shift_code"));
	                		if (null==adate) continue;
	        	    		
	                		if (qcOlDocFormsCk.getInt("ol_frq_type")==2) {
	                			//--按小时
	            	    		BigDecimal ahourd = CoreUtils.differenceOfHour(adate, this.masterDaoHelper.getServerDateTime());
	            	    		// Counts whole intervals since shift start; intValue drops any
	            	    		// fraction, so a quotient of 2.75 gives 2.
	            	    		Integer ahour = NumberUtils.divide(ahourd, qcOlDocFormsCk.getNumeric("ol_frq_point")).intValue();
	            	    		// No header is made until the first full interval since shift
	            	    		// start has passed.
	            	    		if (ahour==0) {
	            	    			continue;
	            	    		}
	            	    		
	            	    		// chk_date is the start of the latest interval: shift start 08:00,
	            	    		// ol_frq_point 2 and ahour 2 give 10:00 + 2 = 12:00 (08:00 + 4
	            	    		// hours).
	            	    		Calendar acal = Calendar.getInstance();
	            	    		acal.setTime(adate);
	            	    		acal.add(Calendar.HOUR_OF_DAY, ahour*qcOlDocFormsCk.getNumeric("ol_frq_point").intValue());
	        	    			atableForm.setDate("chk_date", acal.getTime());	        	    			
	        	    		} else {
	        	    			//--按班次
	        	    			atableForm.setDate("chk_date", adate);
	        	    		}
	        	    		// For types 2 and 3 chk_date stays fixed within one interval or shift,
	        	    		// so later runs in that period hit the duplicate check below.
	        	    		create = true;	        	    		
	        	    	} else if (qcOlDocFormsCk.getInt("ol_frq_type")==4) {
	        	    		//--按周
	        	    		int week=calendarCur.get(Calendar.DAY_OF_WEEK)-1;
	        	    		// DAY_OF_WEEK runs Sunday 1 to Saturday 7. Subtracting 1 and mapping 0
	        	    		// to 7 gives Monday 1 to Sunday 7, so a Sunday check needs
	        	    		// ol_frq_point 7.
	        	    		if (week==0) {
	        	    			week=7;
	        	    		}	        	    		
	        	    		// A header is created only on the configured weekday.
	        	    		if (week==qcOlDocFormsCk.getNumeric("ol_frq_point").intValue()) {
	        	    			create = true;
	        	    			atableForm.setDate("chk_date", calendarCur.getTime());
	        	    		}	        	    		
	        	    	} else if (qcOlDocFormsCk.getInt("ol_frq_type")==5) {
	        	    		//--按月        	    		
	        	    		if (calendarCur.get(Calendar.DAY_OF_MONTH)==qcOlDocFormsCk.getNumeric("ol_frq_point").intValue()) {
	        	    			create = true;
	        	    			atableForm.setDate("chk_date", calendarCur.getTime());
	        	    		} else {
	        	    			//--当天取值超过当月最大天数        	    			
	        	    			int mdays=calendarCur.getActualMaximum(Calendar.DAY_OF_MONTH); //当月有多少天
	        	    			// A point past this month's length moves to the month's last day.
	        	    			// Point 31 in a 30-day month creates on the 30th, and point 30 in
	        	    			// February creates on the 28th or 29th.
	        	    			if (qcOlDocFormsCk.getNumeric("ol_frq_point").intValue() > mdays) {
	        	    				if (calendarCur.get(Calendar.DAY_OF_MONTH)==mdays) {
	        	    					create = true;
	        	    					atableForm.setDate("chk_date", calendarCur.getTime());
	        	    				}        	    				
	        	    			}
	        	    		}        	    		
	        	    	}
	        	    	
	        	    	if (create) {
	        	    		// Looks for an ol_pl_src 0 header with the same line, doc type,
	        	    		// frequency and created_date to the second. Both sides use the same
	        	    		// layout, so reruns at one schedule point find the existing header.
	        	    		sql = "select 1 from qc_ol_pl where pl_code= :pl_code and ol_doc_type_code= :ol_doc_type_code "
	            		    + "and ol_frq_code= :ol_frq_code and to_char(created_date,'yyyy-mm-dd hh24:mi:ss') = :chk_date and ol_pl_src=0";

	            	    	DataRow params = DataRowImpl.create();
	            	    	params.setString("pl_code", atableForm.getString("pl_code"));
	            	    	params.setString("ol_doc_type_code", atableForm.getString("ol_doc_type_code"));
	            	    	params.setString("ol_frq_code", atableForm.getString("ol_frq_code"));
	            	    	params.setString("chk_date", CoreUtils.formatDate(atableForm.getDate("chk_date"), "yyyy-MM-dd HH:mm:ss"));
	            	    	if (!this.masterDaoHelper.hasData(sql, params)) {
	            	    		//新增一条点检
	            	    		DataRow insertParams = DataRowImpl.create();
	            	    		insertParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	            	    		
	            	    		params = new DataRowImpl();
	        	        		params.setString("org_code", qcOlDocFormsCk.getString("org_code"));
	        	        		params.setString("dn_rule_code", "OL_PL_CODE");
	            	    		insertParams.setString("ol_pl_code", this.bsService.createCode(params));
	            	    		
	            	    		insertParams.setString("pl_code", bsMoQcsForm.getString("pl_code"));
	            	    		insertParams.setString("mo_code", bsMoQcsForm.getString("mo_code"));
	            	    		insertParams.setString("ol_doc_type_code", qcOlDocFormsCk.getString("ol_doc_type_code"));
	            	    		insertParams.setString("ol_frq_code", qcOlDocFormsCk.getString("ol_frq_code"));
	            	    		insertParams.setInt("ol_pl_stat", 1);
	            	    		insertParams.setString("is_audit", "n");
	            	    		insertParams.setInt("ol_pl_src", 0);
	            	    		// created_date carries the schedule point, not the insert time,
	            	    		// which is what the duplicate check compares.
	            	    		insertParams.setDate("created_date", atableForm.getDate("chk_date"));
	            	    		this.masterDaoHelper.insertTable("qc_ol_pl", insertParams);
	            	    		
	            	    		// created_date is written again through updateTable, with the new
	            	    		// code and org given as old_ key fields. The duplicate check
	            	    		// depends on the stored created_date equalling chk_date.
	            	    		DataRow updateParams = DataRowImpl.create();
	            	    		updateParams.setObject("old_ol_pl_code", insertParams.getObject("ol_pl_code")); 
	            	    		updateParams.setObject("old_org_code", insertParams.getObject("org_code")); 
	            	    		updateParams.setObject("created_date", atableForm.getDate("chk_date"));
	            	    		this.masterDaoHelper.updateTable("qc_ol_pl", updateParams);
	            	    		
	            	    		// Recording the code lets later documents of this key attach their
	            	    		// details to this header.
	            	    		atableForm.setString("ol_pl_code", insertParams.getString("ol_pl_code"));
	            	    		
	            	    		DataRow insertPlDtParams = DataRowImpl.create();
	                			insertPlDtParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	                			insertPlDtParams.setObject("ol_pl_code", atableForm.getString("ol_pl_code"));
	                			insertPlDtParams.setObject("ol_doc_code", qcOlDocFormsCk.getString("ol_doc_code"));
	                			insertPlDtParams.setObject("ol_cls_code", qcOlDocFormsCk.getString("ol_cls_code"));
	                			insertPlDtParams.setObject("ol_chk_lv_code", qcOlDocFormsCk.getString("ol_chk_lv_code"));
	                			insertPlDtParams.setObject("ol_chk_type_code", qcOlDocFormsCk.getString("ol_chk_type_code"));
	                			insertPlDtParams.setObject("ol_pl_rs", 0);
	                			this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertPlDtParams);
	            	    		
	            	    	} else {
	            	    		// A header already exists for this point. Clearing chk_date makes
	            	    		// the remaining documents of the key skip, so nothing is added to
	            	    		// the existing header.
	            	    		atableForm.setNull("chk_date");
	            	    	}

	            	    	atable.remove(atableForm);
	            	    	atable.add((DataRowImpl)atableForm);
	        	    	}	        	    	
	        		}
	    		}	    		
    		}catch(Exception e) {    		
	    		logger.error(e.getMessage(), e);
    			// The exception goes into result and the loop continues with the next line.
    			this.checkHelper.addJobException(result, e);
    		}    		
    	}

    	return result;
    }
    
    /* 自动调度任务定时创建数据 */
    public DataRow qcOlCustomJob() {
    	// Same flow as qcOlJob but for frequency type 6 and with no schedule test. Each key of
    	// each line gets a header whose chk_date is the current server time to the second, unless
    	// one with that exact second already exists.
    	if (logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin.", "qcOlCustomJob()");
    	}
    	
    	DataRow result = DataRowImpl.create();
    	// Same per-run key state as in qcOlJob: chk_date set with ol_pl_code, or cleared to make
    	// later documents of the key skip.
    	DataTable atable = new DataTable();
    	
    	//文件表单明细取值(频率类型为 6-自定义时间)    	
    	String sql = "select f.ol_doc_type_code,f.ol_doc_type_name,a.ol_doc_code,a.ol_doc_content, " 
    			   + "b.ol_cls_code,b.ol_cls_name, d.ol_chk_lv_code,d.ol_chk_lv_key," 
    			   + "e.ol_chk_type_code, e.ol_chk_type_name,c.ol_frq_code,c.ol_frq_type,c.ol_frq_point,f.ol_pl_codes,a.org_code \r\n" 
    			   + "from qc_ol_doc a \r\n" 
    			   + "inner join qc_ol_cls b on a.org_code = b.org_code and a.ol_cls_code=b.ol_cls_code \r\n" 
    			   + "inner join qc_ol_frq c on a.org_code = c.org_code and a.ol_frq_code=c.ol_frq_code \r\n"
    			   + "inner join qc_ol_chk_lv d on a.org_code = d.org_code and a.ol_chk_lv_code=d.ol_chk_lv_code \r\n"
    			   + "inner join qc_ol_chk_type e on a.org_code = e.org_code and a.ol_chk_type_code=e.ol_chk_type_code \r\n"
    			   + "inner join qc_ol_doc_type f on a.org_code = f.org_code and a.ol_doc_type_code=f.ol_doc_type_code \r\n"
    			   + "where a.is_valid='y' and c.ol_frq_type = 6 and f.is_valid='y'\n";
    	DataTable qcOlDocForms = this.masterDaoHelper.select(sql);    	
    	if (qcOlDocForms.isEmpty()) return result;
    	
    	//当前在产工单PL_CODE与表单绑定
    	sql = "select * from (select a.org_code, a.mo_code,c.pl_code,c.pt_code,c.fix_shift_code, \r\n"
    		+ "row_number() over(partition by c.pl_code order by c.pl_code,a.mo_code) rw from bs_mo a \r\n"
    		+ "inner join bs_mo_sched b on a.org_code = b.org_code and a.mo_code=b.mo_code \r\n"
    		+ "inner join bs_pl c on a.org_code = c.org_code and b.pl_code=c.pl_code \r\n"
    		+ "where a.mo_stat in (2,3) ) x where x.rw = 1";
    	
    	// One row per pl_code, kept by the lowest mo_code, as in qcOlJob.
    	DataTable bsMoQcsForms = this.masterDaoHelper.select(sql);
    	if (bsMoQcsForms.isEmpty()) return result;    	
    	
    	for (DataRow bsMoQcsForm:bsMoQcsForms.getRows()) {
    		try {
	    		String aplCode = bsMoQcsForm.getString("pl_code");
	    		DataTable qcOlDocFormsChk = new DataTable();
	    		
	    		for (DataRow qcOlDocForm:qcOlDocForms.getRows()) {
					// Whole-entry match on the comma-split ol_pl_codes; a null value throws and is
					// handled by the catch for this line.
					if (Arrays.asList(qcOlDocForm.getString("ol_pl_codes").split(",")).contains(bsMoQcsForm.getString("pl_code"))) {
						qcOlDocFormsChk.add((DataRowImpl)qcOlDocForm);
					}
				}
	    		if (qcOlDocFormsChk.isEmpty()) continue;
	    		
	    		for (DataRow qcOlDocFormsCk:qcOlDocFormsChk.getRows()) {    		
	    			DataRow atableForm = null; 
	    			
	        		for (DataRow atableRow:atable.getRows()) {
	        			if (Objects.equals(atableRow.getString("pl_code"), aplCode) 
	        					&& Objects.equals(atableRow.getString("ol_doc_type_code"), qcOlDocFormsCk.getString("ol_doc_type_code")) 
	        					&& Objects.equals(atableRow.getString("ol_frq_code"), qcOlDocFormsCk.getString("ol_frq_code"))) {
	        				atableForm = atableRow;
	        				break;
	        			}        			
	        		}
	
	        		if (null != atableForm) {
	        			// Skips documents of a key whose header already existed for this second.
	        			if (atableForm.notExistsOrIsNull("chk_date")) continue;
	        			
	        			//新增该条表单下的详细点检明细
	        	    	DataRow insertParams = DataRowImpl.create();
	        	    	insertParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	        	    	insertParams.setObject("ol_pl_code", atableForm.getString("ol_pl_code"));
	        	    	insertParams.setObject("ol_doc_code", qcOlDocFormsCk.getString("ol_doc_code"));
	        	    	insertParams.setObject("ol_cls_code", qcOlDocFormsCk.getString("ol_cls_code"));
	        	    	insertParams.setObject("ol_chk_lv_code", qcOlDocFormsCk.getString("ol_chk_lv_code"));
	        	    	insertParams.setObject("ol_chk_type_code", qcOlDocFormsCk.getString("ol_chk_type_code"));
	        	    	insertParams.setObject("ol_pl_rs", 0);
	        	    	this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertParams);
	        				        			
	        		} else {
	        			atableForm = DataRowImpl.create();
	        			atableForm.setString("pl_code", aplCode);
	        			atableForm.setString("ol_doc_type_code", qcOlDocFormsCk.getString("ol_doc_type_code"));
	        			atableForm.setString("ol_frq_code", qcOlDocFormsCk.getString("ol_frq_code"));        			
	        			
	        			// Added before the insert so later documents of the key find it.
	        			atable.add((DataRowImpl)atableForm);        			
	        			
	        			Calendar calendarCur = Calendar.getInstance();
	        			calendarCur.setTime(this.masterDaoHelper.getServerDateTime());
	        			// Milliseconds are cleared so chk_date matches the second-precision
	        			// comparison. A rerun within the same second finds this header, and one in
	        			// a later second creates another.
	        			calendarCur.set(Calendar.MILLISECOND, 0);
	        			atableForm.setDate("chk_date", calendarCur.getTime());
	        			
	        			sql = "select 1 from qc_ol_pl where pl_code= :pl_code and ol_doc_type_code= :ol_doc_type_code "
	            		   + "and ol_frq_code= :ol_frq_code and to_char(created_date,'yyyy-mm-dd hh24:mi:ss') = :chk_date and ol_pl_src=0";

	            	    	DataRow params = DataRowImpl.create();
	            	    	params.setString("pl_code", atableForm.getString("pl_code"));
	            	    	params.setString("ol_doc_type_code", atableForm.getString("ol_doc_type_code"));
	            	    	params.setString("ol_frq_code", atableForm.getString("ol_frq_code"));
	            	    	params.setString("chk_date", CoreUtils.formatDate(atableForm.getDate("chk_date"), "yyyy-MM-dd HH:mm:ss"));
	            	    	if (!this.masterDaoHelper.hasData(sql, params)) {
	            	    		//新增一条点检
	            	    		DataRow insertParams = DataRowImpl.create();
	            	    		insertParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	            	    		
	            	    		params = new DataRowImpl();
	        	        		params.setString("org_code", qcOlDocFormsCk.getString("org_code"));
	        	        		params.setString("dn_rule_code", "OL_PL_CODE");
	            	    		insertParams.setString("ol_pl_code", this.bsService.createCode(params));
	            	    		
	            	    		insertParams.setString("pl_code", bsMoQcsForm.getString("pl_code"));
	            	    		insertParams.setString("mo_code", bsMoQcsForm.getString("mo_code"));
	            	    		insertParams.setString("ol_doc_type_code", qcOlDocFormsCk.getString("ol_doc_type_code"));
	            	    		insertParams.setString("ol_frq_code", qcOlDocFormsCk.getString("ol_frq_code"));
	            	    		insertParams.setInt("ol_pl_stat", 1);
	            	    		insertParams.setString("is_audit", "n");
	            	    		insertParams.setInt("ol_pl_src", 0);
	            	    		insertParams.setDate("created_date", atableForm.getDate("chk_date"));
	            	    		this.masterDaoHelper.insertTable("qc_ol_pl", insertParams);
	            	    		
	            	    		DataRow updateParams = DataRowImpl.create();
	            	    		updateParams.setObject("old_ol_pl_code", insertParams.getObject("ol_pl_code")); 
	            	    		updateParams.setObject("old_org_code", insertParams.getObject("org_code")); 
	            	    		updateParams.setObject("created_date", atableForm.getDate("chk_date"));
	            	    		this.masterDaoHelper.updateTable("qc_ol_pl", updateParams);
	            	    		
	            	    		atableForm.setString("ol_pl_code", insertParams.getString("ol_pl_code"));
	            	    		
	            	    		DataRow insertPlDtParams = DataRowImpl.create();
	                			insertPlDtParams.setObject("org_code", qcOlDocFormsCk.getString("org_code"));
	                			insertPlDtParams.setObject("ol_pl_code", atableForm.getString("ol_pl_code"));
	                			insertPlDtParams.setObject("ol_doc_code", qcOlDocFormsCk.getString("ol_doc_code"));
	                			insertPlDtParams.setObject("ol_cls_code", qcOlDocFormsCk.getString("ol_cls_code"));
	                			insertPlDtParams.setObject("ol_chk_lv_code", qcOlDocFormsCk.getString("ol_chk_lv_code"));
	                			insertPlDtParams.setObject("ol_chk_type_code", qcOlDocFormsCk.getString("ol_chk_type_code"));
	                			insertPlDtParams.setObject("ol_pl_rs", 0);
	                			this.masterDaoHelper.insertTable("qc_ol_pl_dt", insertPlDtParams);
	            	    		
	            	    	} else {
	            	    		// An existing header for this second: the key's remaining
	            	    		// documents are skipped.
	            	    		atableForm.setNull("chk_date");
	            	    	}

	            	    	atable.remove(atableForm);
	            	    	atable.add((DataRowImpl)atableForm);
	        		}
	    		}
    		}catch(Exception e) {    		
	    		logger.error(e.getMessage(), e);
    			// Recorded in result; the next line still runs.
    			this.checkHelper.addJobException(result, e);
    		}
    	}

    	return result;
    }
    
    /**
     * Returns the start of the shift containing the current server time, or null when none does. A
     * non-empty fixShiftCode takes priority. Otherwise the calendar of plant ptCode for yesterday
     * and today is used, so ptCode is read only in that branch.
     */
    private Date getPlClass(String ptCode, String fixShiftCode) {
    	Date curDate = this.masterDaoHelper.getServerDateTime();  
    	Calendar calendarCur = Calendar.getInstance();
    	calendarCur.setTime(curDate);
    	// Seconds are cleared so a fixed-shift result falls on a whole minute.
    	calendarCur.set(Calendar.SECOND, 0);
    	
    	if (StringUtils.isNotEmpty(fixShiftCode)) {
    		// Detail rows of the fixed shift, looked up by shift_code alone across orgs and
    		// ordered by wday, then start time.
    		String sql = "select a.shift_type,b.shift_b,b.shift_e,b.wday from bs_shift a "
    				   + "inner join bs_shift_dt b on a.org_code = b.org_code and a.shift_code=b.shift_code "
    				   + "where a.shift_code=:shift_code order by wday,b.shift_b";
    		
    		DataRow params = DataRowImpl.create();
    		params.setString("shift_code", fixShiftCode);
    		DataTable bsShiftDtForms = this.masterDaoHelper.select(sql, params);
    		// No detail rows means no shift start can be found.
    		if (bsShiftDtForms.isEmpty()) return null;
    		
    		// shift_type is read from the first row only. For type 2, rows whose wday is not today
    		// (Monday 1 to Sunday 7) are removed from the table.
    		if (Objects.equals(bsShiftDtForms.get(0).getInt("shift_type"), 2)) {
				//周班次
				Iterator<DataRowImpl> iterator =  bsShiftDtForms.getRows().iterator();
				while (iterator.hasNext()) {
					DataRow bsShiftDtForm = iterator.next();
					int week=calendarCur.get(Calendar.DAY_OF_WEEK)-1;
	        	    if (week==0) {
	        	    	week=7;
	        	    }
					if (bsShiftDtForm.getInt("wday")!=week) 
						iterator.remove();
				}
			}
    		
    		// The first remaining row whose range holds the current time decides.
    		for (DataRow bsShiftDtForm:bsShiftDtForms.getRows()) {
    			if (this.timeInRange(calendarCur, bsShiftDtForm.getString("shift_b"), bsShiftDtForm.getString("shift_e"))) {
    				String btime = bsShiftDtForm.getString("shift_b").replace(":", "");
    				String etime = bsShiftDtForm.getString("shift_e").replace(":", "");
    					
    				// Bounds as HHmm integers: 20:00 and 08:00 become 2000 and 800. Start above
    				// end marks a shift over midnight. At 02:15 (215) such a shift began
    				// yesterday, so the date steps back a day and the result is yesterday at
    				// 20:00.
    				Integer btimei = Integer.valueOf(btime);
    				Integer etimei = Integer.valueOf(etime);
    					
    				//跨零点且已过零点, 班次始于前一天
    				if (btimei.intValue() > etimei.intValue() && calendarCur.get(Calendar.HOUR_OF_DAY) * 100 + calendarCur.get(Calendar.MINUTE) < btimei.intValue()) { 
    					calendarCur.add(Calendar.DATE, -1);
    				}
    				
    				// Hours and minutes come from shift_b as HH:mm; a value without a colon
    				// throws.
    				calendarCur.set(Calendar.HOUR_OF_DAY, Integer.valueOf(bsShiftDtForm.getString("shift_b").split(":")[0]));
    				calendarCur.set(Calendar.MINUTE, Integer.valueOf(bsShiftDtForm.getString("shift_b").split(":")[1]));
    				return calendarCur.getTime();
    			}
    		}
    	} else {
    		// Plant calendar rows from yesterday 00:00 to today 23:59, newest day first, then by
    		// shift start. Yesterday is included so a night shift that began before midnight is
    		// still found.
    		String sql = "select a.shift_code,a.cal_date,b.shift_b,b.shift_e from bs_cal a "
        			   + "inner join bs_shift_dt b on a.org_code = b.org_code and a.shift_code=b.shift_code "
        			   + "where a.pt_code=:pt_code and a.cal_date between :begin and :end order by a.cal_date desc ,b.shift_b ";
        
        	Date beginDate = CoreUtils.beginOfDate(CoreUtils.beforeOfDay(curDate, 1));
        
        	Calendar calendarEn = Calendar.getInstance();
        	calendarEn.setTime(curDate);
        	calendarEn.set(Calendar.HOUR_OF_DAY, 23);
        	calendarEn.set(Calendar.MINUTE, 59);
        
        	DataRow params = DataRowImpl.create();
        	params.setString("pt_code", ptCode);
        	params.setDate("begin", beginDate);
        	params.setDate("end", calendarEn.getTime());
        	DataTable bsCalQcOlForms = this.masterDaoHelper.select(sql, params);
        	// With no calendar for this plant, the same range is searched over every plant's
        	// calendar; if that is empty too, there is no shift.
        	if (bsCalQcOlForms.isEmpty()) {
        		sql = "select a.shift_code,a.cal_date,b.shift_b,b.shift_e from bs_cal a "
	        		+ "inner join bs_shift_dt b on a.org_code = b.org_code and a.shift_code=b.shift_code "
	        		+ "where a.cal_date between :begin and :end order by a.cal_date desc ,b.shift_b ";

        		params = DataRowImpl.create();
	        	params.setDate("begin", beginDate);
	        	params.setDate("end", calendarEn.getTime());
	        	bsCalQcOlForms = this.masterDaoHelper.select(sql, params); 
	        	
	        	if (bsCalQcOlForms.isEmpty()) return null;
        	}
        	
        	// Rows are tried newest day first; the first row whose range holds now and passes the
        	// day test below decides.
        	for (DataRow bsCalQcOlForm:bsCalQcOlForms.getRows()) {
        		if (this.timeInRange(calendarCur, bsCalQcOlForm.getString("shift_b"), bsCalQcOlForm.getString("shift_e"))) {
        			Calendar calendarCalDate = Calendar.getInstance();
        			calendarCalDate.setTime(bsCalQcOlForm.getDate("cal_date"));
        			
        			String btime = bsCalQcOlForm.getString("shift_b").replace(":", "");
        			String etime = bsCalQcOlForm.getString("shift_e").replace(":", "");
        			
        			int hour = calendarCur.get(Calendar.HOUR_OF_DAY);
        			int min  = calendarCur.get(Calendar.MINUTE);
        			// Zero-padded HHmm, so 9:05 becomes "0905" and parses to 905.
        			Integer curTime = Integer.valueOf((String.valueOf(hour).length()==1 ? "0" : "") + hour + (String.valueOf(min).length()==1 ? "0" : "") + min);
        				
        			Integer btimei = Integer.valueOf(btime);
        			Integer etimei = Integer.valueOf(etime);
        				
        			//同天 或 跨天的后半天
        			if (calendarCur.get(Calendar.DAY_OF_MONTH)==calendarCalDate.get(Calendar.DAY_OF_MONTH)) {
        				// cal_date is today; only the day of month is compared. For an overnight
        				// shift with now before its start, now is in the after-midnight part
        				// belonging to yesterday's row. This row is skipped so yesterday's row can
        				// match.
        				if (btimei.intValue() > etimei.intValue()) {
        					if (curTime < btimei.intValue()) {
        						continue;
        					}
        				}
    	    				
        				// Today's calendar date at the shift start.
        				calendarCalDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(bsCalQcOlForm.getString("shift_b").split(":")[0]));
        				calendarCalDate.set(Calendar.MINUTE, Integer.valueOf(bsCalQcOlForm.getString("shift_b").split(":")[1]));
	    	    		return calendarCalDate.getTime();
	    	    		
        			} else {
        				// cal_date is yesterday, so only an overnight shift in its after-midnight
        				// part applies. With shift 22:00–06:00 and now 03:00, 300 < 2200 gives
        				// yesterday at 22:00. A daytime shift of yesterday never returns here.
        				if (btimei.intValue() > etimei.intValue()) {
	    	    				
    	    				if (curTime < btimei.intValue()) {
    	    					calendarCalDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(bsCalQcOlForm.getString("shift_b").split(":")[0]));
    	    					calendarCalDate.set(Calendar.MINUTE, Integer.valueOf(bsCalQcOlForm.getString("shift_b").split(":")[1]));
    	    					return calendarCalDate.getTime();
    	    				}
	    	    		}
        			}
        		}
        	}
    	}
    	return null;
    }
    
    /**
     * Tests whether chkTime's hour and minute fall in [btime, etime), both given as HH:mm; a start
     * after the end wraps over midnight. For 20:00–08:00, both 02:15 and 21:00 are inside and
     * 12:00 and 08:00 are not. Equal start and end give false for every time.
     */
    private boolean timeInRange(Calendar chkTime, String btime, String etime) {
    	btime = btime.replace(":", "");
		etime = etime.replace(":", "");
    	
    	int hour = chkTime.get(Calendar.HOUR_OF_DAY);
		int min  = chkTime.get(Calendar.MINUTE);
		// Zero-padded HHmm string parsed to an int, equal to hour*100+minute: 9:05 gives 905.
		Integer curTime = Integer.valueOf((String.valueOf(hour).length()==1 ? "0" : "") + hour + (String.valueOf(min).length()==1 ? "0" : "") + min);
			
		Integer btimei = Integer.valueOf(btime);
		Integer etimei = Integer.valueOf(etime);
			
		// The first test covers ranges within one day, the second covers ranges that wrap over
		// midnight.
		boolean inRange = btimei.intValue() <= curTime.intValue() && curTime.intValue() < etimei.intValue() ||
		                  btimei.intValue() > etimei.intValue() && (curTime.intValue() >= btimei.intValue() || curTime.intValue() < etimei.intValue());
			
		if (inRange) {
			return true;
		}
    	return false;
    }	
}
