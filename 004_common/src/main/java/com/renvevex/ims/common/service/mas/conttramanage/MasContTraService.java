/*
 * Looks up lines of an audited container transfer order and container quantity stock, for picking
 * with or without a transfer order. Each method builds a fixed SQL text with named parameters,
 * runs it through the inherited masterDaoHelper, and wraps the resulting DataTable in a new
 * DataRow under a fixed key. The three detail lookups differ only in their cont_mg_type filter:
 * none, 1 or 2. The two stock lookups pick one of two queries by whether scan_code_cont_md_code is
 * given. No state is kept between calls.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

public class MasContTraService extends BaseService {
	/**
	 * 反查调拨单明细
	 * 
	 * params: cont_tra_code:调拨单号;org_code组织代码
	 * 
	 * return { mas_cont_tra_dt_table:数据表}
	 */
	public DataRow getContTraDt(DataRow params) {
		// The joins match on both org_code and the code column, so rows of another organization
		// never mix in. The inner join to mas_cont_md drops any line whose model has no row with
		// is_valid 'y'. Only lines with a positive uncmp_qty, on a header whose
		// cont_tra_audit_stat is 2, are returned.
		String sql = "select d.*,b.cont_md_name, b.cont_md_type\n"
				+ "from mas_cont_tra_dt d \n"
				+ "join mas_cont_tra a on a.cont_tra_code =d.cont_tra_code and a.org_code =d.org_code \n"
				+ "inner join mas_cont_md b on d.org_code=b.org_code and d.cont_md_code=b.cont_md_code\n"
				+ "where d.org_code=:org_code \n"
				+ "and d.cont_tra_code =:cont_tra_code \n"
				+ "and d.uncmp_qty>0\n"
				+ "and b.is_valid ='y'\n" + "and a.cont_tra_audit_stat=2\n";
		DataTable dataTable;
		// When max_top is present and not null, selectTop caps the row count; for example,
		// max_top=10 yields at most 10 lines. Otherwise every matching line is returned.
		if (params.existsAndNotNull("max_top"))
			dataTable = masterDaoHelper.selectTop(sql, params, params.getInt("max_top"));
		else
			dataTable = masterDaoHelper.select(sql, params);
		// All three detail lookups use the same result key, so a caller reads their output the
		// same way.
		DataRow result = DataRowImpl.create();
		result.setObject("mas_cont_tra_dt_table", dataTable);
		return result;
	}
	/**
	 *  反查调拨单明细:获取器具的
	 * 
	 * params: cont_tra_code:调拨单号;org_code组织代码
	 * 
	 * return { mas_cont_tra_dt_table:数据表}
	 */
	public DataRow getContTraDtId(DataRow params) {
		// This is the same query as getContTraDt, plus b.cont_mg_type=1, so only lines whose model
		// has management type 1 are returned.
		String sql = "select d.*,b.cont_md_name, b.cont_md_type\n"
				+ "from mas_cont_tra_dt d \n"
				+ "join mas_cont_tra a on a.cont_tra_code =d.cont_tra_code and a.org_code =d.org_code \n"
				+ "inner join mas_cont_md b on d.org_code=b.org_code and d.cont_md_code=b.cont_md_code\n"
				+ "where d.org_code=:org_code \n"
				+ "and d.cont_tra_code =:cont_tra_code \n"
				+ "and d.uncmp_qty>0\n"
				+ "and b.cont_mg_type=1\n"
				+ "and b.is_valid ='y'\n" + "and a.cont_tra_audit_stat=2\n";
		DataTable dataTable;
		if (params.existsAndNotNull("max_top"))
			dataTable = masterDaoHelper.selectTop(sql, params, params.getInt("max_top"));
		else
			dataTable = masterDaoHelper.select(sql, params);
		DataRow result = DataRowImpl.create();
		result.setObject("mas_cont_tra_dt_table", dataTable);
		return result;
	}
	/**
	 * 反查调拨数量明细:获取器具的
	 * 
	 * params: cont_tra_code:调拨单号;org_code组织代码
	 * 
	 * return { mas_cont_tra_dt_table:数据表}
	 */
	public DataRow getContTraDtQty(DataRow params) {
		// This is the same query as getContTraDt, plus b.cont_mg_type=2.
		String sql = "select d.*,b.cont_md_name, b.cont_md_type\n"
				+ "from mas_cont_tra_dt d \n"
				+ "join mas_cont_tra a on a.cont_tra_code =d.cont_tra_code and a.org_code =d.org_code \n"
				+ "inner join mas_cont_md b on d.org_code=b.org_code and d.cont_md_code=b.cont_md_code\n"
				+ "where d.org_code=:org_code \n"
				+ "and d.cont_tra_code =:cont_tra_code \n"
				+ "and d.uncmp_qty>0\n"
				+ "and b.cont_mg_type=2\n"
				+ "and b.is_valid ='y'\n" + "and a.cont_tra_audit_stat=2\n";
		DataTable dataTable;
		if (params.existsAndNotNull("max_top"))
			dataTable = masterDaoHelper.selectTop(sql, params, params.getInt("max_top"));
		else
			dataTable = masterDaoHelper.select(sql, params);
		DataRow result = DataRowImpl.create();
		result.setObject("mas_cont_tra_dt_table", dataTable);
		return result;
	}
	/**
	 * 获取器具数量库存
	 * 
	 * params: org_code:组织代码;src_store_code:原仓库代码;scan_code:货位代码或器具型号;
	 * cont_tra_code:调拨单号;scan_code_cont_md_code:扫描的是否为器具型号
	 * 
	 * return { mas_cont_stock_table:数据表}
	 */
	public DataRow getMasContTraStock(DataRow params) {
		String sql = "";
		// Only the presence of a non-empty scan_code_cont_md_code is tested, not its value. When
		// it is set, scan_code is matched as a model code; otherwise it is matched as a storage
		// location code.
		if (params.existsAndNotEmpty("scan_code_cont_md_code")) {
			// Stock rows are joined to the order's lines by model code. A stock row therefore
			// appears once for each open line of that model on the order, carrying that line's
			// uncmp_qty and cont_tra_qty. Only rows with cont_qty > 0 and cont_stat 0 are
			// included, and this branch has no cont_mg_type filter.
			sql = "select s.num_stock_id,s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type,d.uncmp_qty ,d.cont_tra_qty\n"
					+ "from mas_cont_num_stock s \n"
					+ "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n"
					+ "join mas_cont_tra_dt d on d.cont_md_code =s.cont_md_code and d.org_code =s.org_code \n"
					+ "where  d.cont_tra_code =:cont_tra_code\n"
					+ "and d.uncmp_qty>0\n"
					+ "and s.store_code =:store_code\n"
					+ "and s.org_code =:org_code\n"
					+ "and s.cont_md_code=:cont_md_code\n"
					+ "and m.is_valid='y'\n" + "and s.cont_qty >0 and s.cont_stat=0\n";
		} else {
			// This returns every stock row at the scanned location in the source store whose model
			// has cont_mg_type=2 and an open line on the order.
			sql = "select s.num_stock_id,s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type,d.uncmp_qty ,d.cont_tra_qty \n"
					+ "from mas_cont_num_stock s \n"
					+ "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n"
					+ "join mas_cont_tra_dt d on d.cont_md_code =s.cont_md_code and d.org_code =s.org_code \n"
					+ "where  d.cont_tra_code =:cont_tra_code \n"
					+ "and d.uncmp_qty>0\n"
					+ "and s.storeloc_code =:storeloc_code and s.store_code =:store_code \n"
					+ "and s.org_code =:org_code\n"
					+ "and m.cont_mg_type=2\n"
					+ "and m.is_valid='y'\n"
					+ "and s.cont_qty >0 and s.cont_stat=0\n";
		}
		DataRow result = DataRowImpl.create();
		// The incoming keys are renamed for binding: src_store_code becomes store_code. scan_code
		// is bound to both storeloc_code and cont_md_code, and the chosen SQL reads only one of
		// them.
		DataRow p = new DataRowImpl();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("store_code", params.getObject("src_store_code"));
		p.setObject("cont_tra_code", params.getObject("cont_tra_code"));
		p.setObject("storeloc_code", params.getObject("scan_code"));
		p.setObject("cont_md_code", params.getObject("scan_code"));
		// There is no max_top handling here; all matching stock rows are returned.
		DataTable dataTable = masterDaoHelper.select(sql, p);
		result.setObject("mas_cont_stock_table", dataTable);
		return result;
	}
	/**
	 * 获取器具数量库存(无调拨单)
	 * 
	 * params: org_code:组织代码;src_store_code:原仓库代码;scan_code:货位代码或器具型号;
	 * scan_code_cont_md_code:扫描的是否为器具型号
	 * 
	 * return { mas_cont_stock_table:数据表}
	 */
	public DataRow getMasContTraStockNoDoc(DataRow params) {
		String sql = "";
		// These are the same two branches as getMasContTraStock, without the join to transfer
		// lines. There is no cont_tra_code filter, and no uncmp_qty or cont_tra_qty column is
		// returned.
		if (params.existsAndNotEmpty("scan_code_cont_md_code")) {
			sql = "select s.num_stock_id,s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type \n"
					+ "from mas_cont_num_stock s \n"
					+ "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n"
					+ "where s.store_code =:store_code\n"
					+ "and s.org_code =:org_code\n"
					+ "and s.cont_md_code=:cont_md_code\n"
					+ "and m.is_valid='y'\n"
					+ "and s.cont_qty >0 and s.cont_stat=0\n";
		} else {
			sql = "select s.num_stock_id,s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type \n"
					+ "from mas_cont_num_stock s \n"
					+ "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n"

					+ "where s.storeloc_code =:storeloc_code and s.store_code =:store_code \n"
					+ "and s.org_code =:org_code\n"
					+ "and m.cont_mg_type=2\n"
					+ "and m.is_valid='y'\n"
					+ "and s.cont_qty >0 and s.cont_stat=0\n";
		}
		DataRow result = DataRowImpl.create();
		// The same renaming is used as in getMasContTraStock, minus cont_tra_code.
		DataRow p = new DataRowImpl();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("store_code", params.getObject("src_store_code"));
		p.setObject("storeloc_code", params.getObject("scan_code"));
		p.setObject("cont_md_code", params.getObject("scan_code"));
		DataTable dataTable = masterDaoHelper.select(sql, p);
		result.setObject("mas_cont_stock_table", dataTable);
		return result;
	}
}
