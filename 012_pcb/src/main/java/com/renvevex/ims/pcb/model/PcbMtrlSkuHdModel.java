/*
 * Backs the master screen for PCB product versions. Each header row is stored in bs_mtrl_sku_hd
 * and its parallel tables, with three child grids for layers, parameters and combined products.
 * The constructor wires the select SQL, default values, field rules and sub-models. The overridden
 * import hooks mark bad Excel rows with an _error_message_ text rather than throwing.
 * beforeUpdateRow and afterUpdate throw BusinessException: the first per row while mapping keys,
 * the second after re-reading the stored child rows of each saved header. A header or layer still
 * referenced by pcb_prod_mi cannot be deleted, and delCheckLayer runs the same layer check on
 * request.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbMtrlSkuHd")
public class PcbMtrlSkuHdModel extends MasterDataModel {
	/**
	 * Turns stored column codes such as lssuance or layer_type into their display names for error
	 * messages and marked import rows.
	 */
	@Autowired
	public ColumnMapHelper columnMapHelper;

	public PcbMtrlSkuHdModel() {
		this.setModelCode("pcb_mtrl_sku_hd");
		this.setTableName("bs_mtrl_sku_hd");
		// The screen keys rows by prod_code and prod_ver, which are aliases of bm.mtrl_code and
		// bmsh.sku_code. The inner joins drop any header that lacks a bs_mtrl_sku_hd_pcb row or an
		// ims_org row. The filter on mtrl_ptype limits the list to material types 2 and 3.
		this.setBaseSelectSql("select bmsh.global_id,bm.mtrl_code prod_code,bm.mtrl_code,bm.mtrl_name prod_name,bm.mtrl_desc prod_desc,"
				+ "\nbm.mtrl_ptype,bmsh.sku_code prod_ver,bmsh.sku_code,"
				+ "bmshp.layer_type,bmshp.layer_count,bmshp.prod_thick,bmshp.pnl_length,bmshp.pnl_width,bmshp.pnl_area_m,bmshp.set_length,bmshp.set_width,bmshp.set_area_m,"
				+ "bmshp.pcs_length,bmshp.pcs_width,bmshp.pcs_area_m,bmshp.pnl_pcs_qty,bmshp.set_pcs_qty,bmshp.pnl_set_qty,bmshp.mo_max_pnl_qty,bmshp.merge_pnl_rd_qty,bmshp.prod_type, "
				+ "bmshp.prod_ipt_degree,bmshp.is_defect_mapping,"
				+ "\nbmsh.is_valid, bmsh.org_code,io.org_name,bmsh.remark,bmsh.created_date,"
				+ "\nbmsh.created_by,bmsh.updated_date,bmsh.updated_by,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom bs_mtrl bm "
				+ "\ninner join bs_mtrl_sku_hd bmsh "
				+ "\non bm.org_code =bmsh.org_code and bm.mtrl_code =bmsh.mtrl_code "
				+ "\ninner join bs_mtrl_sku_hd_pcb bmshp"
				+ "\non bmshp.org_code = bmsh.org_code and bmshp.mtrl_code = bmsh.mtrl_code and bmshp.sku_code = bmsh.sku_code"
				+ "\ninner join ims_org io on io.org_code =bmsh.org_code "
				+ "\nleft join vi_created_name on bmsh.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on bmsh.updated_by=vi_updated_name.user_code"
				+ "\nwhere bm.mtrl_ptype in (2,3) ");

		// Every table listed here is written by insertOrUpdate on save and removed by
		// existsAndDelete when a header is deleted.
		this.setParallelTables(new String[] { "bs_mtrl_sku_hd_pcb", "bs_mtrl_sku_dt" });

		// A new header starts as layer_type 1, the single-layer case that afterUpdate checks for
		// exactly one issuance layer.
		this.setDefaultValueProvider(values -> {
			values.setInt("layer_type", 1);
			values.setInt("prod_type", 0);
			values.setString("is_defect_mapping", "y");
			values.setInt("prod_ipt_degree", 1);
		});

		// 规则
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));

		// A header's prod_code must exist in vi_pcb_prod, so a version can only be added for a
		// known PCB product.
		this.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_pcb_prod",
				CoreUtils.bitOr(521L)));

		// Each number rule passes the column, a flag value and the range zero to the shared
		// quantity maximum.
		this.addVerificationRule(new UpdateNumberVerificationRule("layer_count",
				34816L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("prod_thick",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pnl_length",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pnl_width",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pnl_area_m",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("set_length",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("set_width",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("set_area_m",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pcs_length",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pcs_width",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pcs_area_m",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pnl_pcs_qty",
				65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("set_pcs_qty",
				65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("pnl_set_qty",
				65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("mo_max_pnl_qty",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		this.addVerificationRule(new UpdateNumberVerificationRule("merge_pnl_rd_qty",
				2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

		// Updates match on the screen aliases rather than the stored mtrl_code and sku_code
		// columns; beforeUpdateRow maps one to the other.
		this.setUpdateWhereColumns(new String[] { "org_code", "prod_code", "prod_ver" });

		// Holds the layers of one product version. Its query binds :org_code, :prod_code and
		// :prod_ver, the same names as the header's update key columns.
		SubDataModel pcbProdLayerModel = new SubDataModel("pcb_prod_layer");
		pcbProdLayerModel.setBaseSelectSql("select pcb_prod_layer.*,"
				+ "\nims_org.org_name,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom pcb_prod_layer"
				+ "\nleft join ims_org on pcb_prod_layer.org_code = ims_org.org_code"
				+ "\nleft join vi_created_name on pcb_prod_layer.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on pcb_prod_layer.updated_by=vi_updated_name.user_code"
				+ "\nwhere pcb_prod_layer.org_code=:org_code and pcb_prod_layer.mtrl_code=:prod_code and pcb_prod_layer.sku_code=:prod_ver");
		// A new layer gets process and fold sequence 1 and is marked for issuance with lssuance
		// "y".
		pcbProdLayerModel.setDefaultValueProvider(values -> {
			values.setInt("process_seq", 1);
			values.setInt("fold_seq", 1);
			values.setString("lssuance", "y");
		});
		// Both sequence rules use the integer maximum as their upper bound, not the quantity
		// maximum used for the header fields.
		pcbProdLayerModel.addVerificationRule(new UpdateNumberVerificationRule("process_seq",
				98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		pcbProdLayerModel.addVerificationRule(new UpdateNumberVerificationRule("fold_seq",
				98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

		// Holds the process parameters of one product version. The unit name comes from
		// vi_bs_munit, joined on the same organisation.
		SubDataModel pcbProdParamModel = new SubDataModel("pcb_prod_param");
		pcbProdParamModel.setBaseSelectSql("select pcb_prod_param.*,"
				+ "\nvi_bs_munit.munit_name,"
				+ "\nims_org.org_name,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom pcb_prod_param"
				+ "\nleft join vi_bs_munit on pcb_prod_param.org_code=vi_bs_munit.org_code and pcb_prod_param.unit=vi_bs_munit.munit"
				+ "\nleft join ims_org on pcb_prod_param.org_code = ims_org.org_code"
				+ "\nleft join vi_created_name on pcb_prod_param.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on pcb_prod_param.updated_by=vi_updated_name.user_code"
				+ "\nwhere pcb_prod_param.org_code=:org_code and pcb_prod_param.mtrl_code=:prod_code and pcb_prod_param.sku_code=:prod_ver");

		// Carries the munit-to-unit column pairing into the unit rule, matching the join
		// pcb_prod_param.unit = vi_bs_munit.munit in the query above.
		DataRow unitColumnMap = new DataRowImpl();
		unitColumnMap.setString("munit", "unit");
		pcbProdParamModel
				.addVerificationRule(new UpdateRelationVerificationRule("unit", "vi_bs_munit",
						CoreUtils.bitOr(9L), unitColumnMap));

		// Lists other product versions combined into this one. afterUpdate and afterImport reject
		// a combine row that points back at its own header, or a repeated prod_code and prod_ver
		// pair.
		SubDataModel pcbProdCombineModel = new SubDataModel("pcb_prod_combine");
		pcbProdCombineModel.setBaseSelectSql("select pcb_prod_combine.*,"
				+ "\nims_org.org_name,"
				+ "\nvi_pcb_prod.prod_name,"
				+ "\nvi_pcb_prod.prod_desc,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom pcb_prod_combine"
				+ "\nleft join vi_pcb_prod on pcb_prod_combine.org_code=vi_pcb_prod.org_code and pcb_prod_combine.prod_code=vi_pcb_prod.prod_code"
				+ "\nleft join ims_org on pcb_prod_combine.org_code = ims_org.org_code"
				+ "\nleft join vi_created_name on pcb_prod_combine.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on pcb_prod_combine.updated_by=vi_updated_name.user_code"
				+ "\nwhere pcb_prod_combine.org_code=:org_code and pcb_prod_combine.mtrl_code=:prod_code and pcb_prod_combine.sku_code=:prod_ver");
		// The seq column is numbered automatically, starting from 1.
		pcbProdCombineModel.setAutoIncColumnCode("seq");
		pcbProdCombineModel.setAutoIncBaseNum(1);
		// Besides prod_code, the rule names prod_name and prod_desc, the two vi_pcb_prod columns
		// the query above joins in.
		pcbProdCombineModel
				.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_pcb_prod",
						CoreUtils.bitOr(9L),
						new String[] { "prod_name", "prod_desc" }));
		pcbProdCombineModel
				.addVerificationRule(new UpdateRelationVerificationRule("prod_ver", "vi_pcb_prod_ver",
						CoreUtils.bitOr(9L)));

		// All three children are registered under their model codes. The hooks below tell them
		// apart by comparing against getModel with that code.
		this.add(pcbProdLayerModel);
		this.add(pcbProdParamModel);
		this.add(pcbProdCombineModel);

	}

	/**
	 * Runs for each row of a virtual import, before the row is applied to a child grid.
	 */
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		super.beforeVirtualImportRow(event);
		this.checkVirtualImportRow(event);
		// A layer cannot sit on top of itself. A row whose prod_layer equals its up_layer is
		// rejected with pcb.msg.0015.
		if (event.getModel() == this.getModel("pcb_prod_layer")) {
			DataRow currentRow = event.getCurrentRow();
			String prodLayer = currentRow.getString("prod_layer");
			String upLayer = currentRow.getString("up_layer");
			if (prodLayer.equals(upLayer)) {
				throw new BusinessException(this.messageHelper.get("pcb.msg.0015"));
			}
		}
		// The unit is looked up under the parent header's org_code, since a parameter row is
		// checked against its header's organisation. The returned munit_name is copied onto the
		// row so the grid can show it. An empty unit skips the lookup.
		if (event.getModel() == this.getModel("pcb_prod_param")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			if (currentRow.existsAndNotEmpty("unit")) {
				DataRow params = DataRowImpl.create();
				params.setObject("org_code", parentRow.getObject("org_code"));
				params.setObject("munit", currentRow.getObject("unit"));
				DataRow dataRow = this.checkHelper.checkData("vi_bs_munit", params,
						CoreUtils.bitOr(9L));
				currentRow.setString("munit_name", dataRow.getString("munit_name"));
			}
		}
		// Marks the event as handled once every check above has passed; any failure has already
		// thrown.
		event.setApplied(true);
	}

	/**
	 * Only header rows get the extra check on prod_code and prod_ver; child rows go through the
	 * base checks alone.
	 */
	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		super.beforeImportRow(model, modelDto, dataRow);
		if ("pcb_mtrl_sku_hd".equals(model.getModelCode())) {
			this.checkHelper.checkDataRow(dataRow, new String[] { "prod_code", "prod_ver" },
					3L);
		}
	}

	/**
	 * On the import step of a virtual import, checks the parsed rows in result_data against the
	 * rows already in the grid and against earlier rows of the same file. Failing rows get an
	 * _error_message_ and are skipped. rebuildResult runs in every case.
	 */
	@Override
	protected void afterImport(DataRow importParams, DataRow result) {
		super.afterImport(importParams, result);
		String modelCode = importParams.getString("model_code");
		if ("y".equals(importParams.getString("virtual_import"))
				&& "import".equals(importParams.getString("step"))) {
			if ("pcb_prod_layer".equals(modelCode)) {
				DataTable excelDataTable = result.getObject("result_data",
						DataTable.class);
				// Keys carry a column prefix so that values from different columns cannot collide.
				// For example, prod_layer "L1" gives "prod_layerL1", and up_layer "L1" with
				// fold_seq 2 gives "up_layer_fold_seqL12".
				Set<String> gridDataSet = new HashSet<>(16);
				// The process_seq and issuance rules below apply only when the header's layer_type
				// is 1.
				boolean isMono = (importParams.getInt("layer_type") == 1);
				boolean hasLssuance = false;
				String prodLayerForLssuance = null;
				// Seeds the key set and the issuance holder from the current grid rows, so file
				// rows are checked against them first.
				if (importParams.exists("pcb_prod_layer")) {
					DataTable gridDataTable = importParams.getObject("pcb_prod_layer",
							DataTable.class);
					for (DataRowImpl row : gridDataTable.getRows()) {
						gridDataSet.add("prod_layer" + row.getString("prod_layer"));
						gridDataSet.add("up_layer_fold_seq" + row.getString("up_layer") + row.getString("fold_seq"));
						if (isMono) {
							gridDataSet.add("process_seq" + row.getString("process_seq"));
							if ("y".equals(row.getString("lssuance"))) {
								hasLssuance = true;
								prodLayerForLssuance = row.getString("prod_layer");
							}
						}
					}
				}
				for (DataRowImpl row : excelDataTable.getRows()) {
					String processSeq = "process_seq" + row.getString("process_seq");
					String prodLayer = "prod_layer" + row.getString("prod_layer");
					String upLayerAndFoldSeq = "up_layer_fold_seq" + row.getString("up_layer")
							+ row.getString("fold_seq");
					// Each error branch also swaps lssuance for its display name, so the marked
					// row shows a readable value.
					if (gridDataSet.contains(prodLayer)) {
						row.setString("_error_message_",
								this.checkHelper.getColumnExistsMsg(row, new String[] { "prod_layer" }));
						row.setString("lssuance",
								this.columnMapHelper.getColumnValueName("lssuance", row.getString("lssuance")));
						continue;
					}
					if (gridDataSet.contains(upLayerAndFoldSeq)) {
						row.setString("_error_message_",
								this.checkHelper.getColumnExistsMsg(row, new String[] { "up_layer", "fold_seq" }));
						row.setString("lssuance",
								this.columnMapHelper.getColumnValueName("lssuance", row.getString("lssuance")));
						continue;
					}
					// For a single-layer header, a second issuance layer is reported together with
					// the layer already holding it. That layer may come from the grid or from an
					// earlier file row.
					if (isMono) {
						if (hasLssuance && "y".equals(row.getString("lssuance"))) {
							row.setString("_error_message_",
									messageHelper.getAsFormat("pcb.msg.0041",
											this.checkHelper.getColumnNameAndValue(importParams, "layer_type"),
											prodLayerForLssuance));
							row.setString("lssuance",
									this.columnMapHelper.getColumnValueName("lssuance", row.getString("lssuance")));
							continue;
						} else if (gridDataSet.contains(processSeq)) {
							DataRow dataRow = new DataRowImpl();
							dataRow.setInt("layer_type", importParams.getInt("layer_type"));
							dataRow.setString("process_seq", row.getString("process_seq"));
							row.setString("_error_message_",
									this.checkHelper.getColumnExistsMsg(dataRow, new String[] { "layer_type", "process_seq" }));
							row.setString("lssuance",
									this.columnMapHelper.getColumnValueName("lssuance", row.getString("lssuance")));
							continue;
						}
					}
					// Only rows that passed are added to the keys, so a later duplicate in the
					// same file is caught against them. For example, two file rows with prod_layer
					// "L2" flag the second.
					gridDataSet.add(prodLayer);
					gridDataSet.add(upLayerAndFoldSeq);
					if (isMono) {
						gridDataSet.add(processSeq);
						if ("y".equals(row.getString("lssuance"))) {
							hasLssuance = true;
							prodLayerForLssuance = row.getString("prod_layer");
						}
					}
				}
			}
			// Flags parameter rows under SPC control whose param_top is not greater than
			// param_down. For example, top 5 and down 5 is flagged.
			if ("pcb_prod_param".equals(modelCode)) {
				DataTable excelDataTable = result.getObject("result_data",
						DataTable.class);
				for (DataRow row : excelDataTable.getRows()) {
					if ("y".equals(row.getString("param_ctl"))) {
						//spc控制上限大于等于下限
						if (NumberUtils.lessEqual(row.getNumeric("param_top"), row.getNumeric("param_down"))) {
							row.setString("_error_message_", this.messageHelper.getAsFormat("pcb.msg.0066",
									row.getNumeric("param_down"), row.getNumeric("param_top")));
						}
					}
				}
			}
			// A combine row whose prod_code and prod_ver equal the header's own is flagged, since
			// a version cannot be combined with itself.
			if ("pcb_prod_combine".equals(modelCode)) {
				DataTable excelDataTable = result.getObject("result_data",
						DataTable.class);
				for (DataRowImpl row : excelDataTable.getRows()) {
					if (importParams.getString("prod_code").equals(row.getString("prod_code"))
							&& importParams.getString("prod_ver").equals(row.getString("prod_ver"))) {
						row.setString("_error_message_", this.messageHelper.getAsFormat("pcb.msg.0068",
								importParams.getString("prod_code"), importParams.getString("prod_ver")));
					}
				}
			}
		}
		importHelper.rebuildResult(importParams, result);
	}

	/**
	 * Maps between the screen's prod_* columns and the stored mtrl and sku columns before the
	 * framework writes each row. It also guards header and layer deletes against pcb_prod_mi.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		DataRow currentRow = event.getCurrentRow();
		String updateType = event.getUpdateType();
		final String update = "update";
		final String insert = "insert";
		final String delete = "delete";
		if (event.getModel() == this) {
			// Update and delete match stored rows through the old_* values. These are copied from
			// old_prod_code and old_prod_ver so the parallel tables can be found by mtrl_code and
			// sku_code.
			if (update.equals(updateType) || delete.equals(updateType)) {
				String oldProdVer = currentRow.getString("old_prod_ver");
				currentRow.setString("old_mtrl_code", currentRow.getString("old_prod_code"));
				currentRow.setString("old_sku_code", oldProdVer);
				currentRow.setString("old_sku_name", oldProdVer);
				currentRow.setString("old_sku_type_code", "BOM");
				if (delete.equals(updateType)) {
					//检查在运行版本界面生成产品不能删除
					String sql = "select 1 from pcb_prod_mi"
							+ "\nwhere org_code=:old_org_code and prod_code=:old_mtrl_code and prod_ver=:old_sku_code";
					// The pcb_prod_mi check runs before any parallel row is removed, so a refused
					// delete leaves every table unchanged.
					if (this.masterDaoHelper.hasData(sql, currentRow)) {
						throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0071",
								currentRow.getString("old_mtrl_code"), currentRow.getString("old_sku_code"),
								this.messageHelper.get("model_name_key.pcb_prod_mi")));
					}
					for (String parallelTableName : this.getParallelTables()) {
						this.existsAndDelete(parallelTableName, currentRow);
					}
				}
			}
			if (update.equals(updateType) || insert.equals(updateType)) {
				if (insert.equals(updateType)) {
					// These mappings must come before the duplicate query, which binds :sku_code
					// and :mtrl_code from this row. The version code fills sku_code, sku_name and
					// sku_type_value alike.
					currentRow.setString("mtrl_code", currentRow.getString("prod_code"));
					String prodVer = currentRow.getString("prod_ver");
					currentRow.setString("sku_code", prodVer);
					currentRow.setString("sku_name", prodVer);
					currentRow.setString("sku_type_code", "BOM");
					currentRow.setString("sku_type_value", prodVer);
					String sql = "select * from bs_mtrl_sku_hd\n" + "where sku_code=:sku_code and mtrl_code=:mtrl_code and org_code=:org_code\n";
					if (this.masterDaoHelper.hasData(sql, currentRow)) {
						throw new BusinessException(this.checkHelper.getColumnExistsMsg(currentRow, new String[] { "org_code", "prod_code", "prod_ver" }));
					}
					// Makes sure the shared BOM type header exists for the organisation before
					// this version is saved under sku_type_code "BOM".
					this.insertBsSkuTypeHd(currentRow);
				}
				// Runs on both insert and update, writing the same row into each parallel table.
				this.insertOrUpdate("bs_mtrl_sku_hd_pcb", currentRow);
				this.insertOrUpdate("bs_mtrl_sku_dt", currentRow);
			}
		}
		// A layer row being deleted may carry only old values. getObjectOrOld gathers the four
		// keys so the same check as delCheckLayer can run.
		if (event.getModel() == this.getModel("pcb_prod_layer")) {
			if (delete.equals(updateType)) {
				DataRowImpl params = new DataRowImpl();
				params.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
				params.setObject("mtrl_code", DataRowUtils.getObjectOrOld(currentRow, "mtrl_code"));
				params.setObject("sku_code", DataRowUtils.getObjectOrOld(currentRow, "sku_code"));
				params.setObject("prod_layer", DataRowUtils.getObjectOrOld(currentRow, "prod_layer"));
				this.check(params);
			}
		}
	}

	/**
	 * Runs once per saved header. Row i of dataTable pairs with row i of result's key_values.
	 * Child rules are checked by re-reading the stored child rows, so rows saved earlier in the
	 * same request are included.
	 */
	@Override
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		super.afterUpdate(dataTable, result);
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow kayDr = result.getObject("key_values", DataTable.class).get(i);
			DataRow currentData = dataTable.get(i);
			// Adds the prod_code and prod_ver aliases to the key row so it can also bind queries
			// written with the screen's names.
			kayDr.setString("prod_code", kayDr.getString("mtrl_code"));
			kayDr.setString("prod_ver", kayDr.getString("sku_code"));

			// 删除不校验
			if ("delete".equals(currentData.getString("_update_type_"))) {
				continue;
			}

			DataTable pcbProdLayerDt = new DataTable();
			int layerType;
			// When the request does not carry layer_type, it is read from the stored
			// bs_mtrl_sku_hd_pcb row using org_code plus the key values.
			if (currentData.existsAndNotEmpty("layer_type")) {
				layerType = currentData.getInt("layer_type");
			} else {
				DataRow params = new DataRowImpl().setString("org_code",
						DataRowUtils.getStringOrOld(currentData, "org_code"));
				params.addAll(kayDr);
				layerType = this.checkHelper.checkData("bs_mtrl_sku_hd_pcb", params, 1L)
						.getInt("layer_type");
			}
			// 校验单层结构或双层结构
			if (currentData.existsAndNotEmpty("layer_type") || currentData.exists("pcb_prod_layer")) {
				String sql = "select prod_layer,up_layer,process_seq,fold_seq,lssuance \n" + "from pcb_prod_layer\n"
						+ "where mtrl_code=:mtrl_code \n" + "and sku_code=:sku_code \n" + "and org_code=:org_code \n";
				pcbProdLayerDt = this.masterDaoHelper.select(sql, kayDr);
				int numOfLssuance = 0;
				for (DataRow row2 : pcbProdLayerDt.getRows()) {
					if ("y".equals(row2.getString("lssuance"))) {
						numOfLssuance++;
					}
				}
				// Counts stored layers with lssuance "y". Layer type 2 needs at least two of them,
				// and layer type 1 needs exactly one. For example, type 2 with a single issuance
				// layer throws pcb.msg.0044.
				if (layerType == 2
						&& numOfLssuance <= 1) {
					// 双层结构必须存在多个下单层次
					throw new BusinessException(
							this.messageHelper.getAsFormat("pcb.msg.0044",
									this.columnMapHelper.getColumnValueName("layer_type", layerType)));
				}
				if (layerType == 1) {
					if (numOfLssuance != 1) {
						// 单层结构下达标识
						throw new BusinessException(
								this.messageHelper.getAsFormat("pcb.msg.0070",
										this.columnMapHelper.getColumnValueName("layer_type", layerType)));
					}
					// For layer type 1, process_seq must be unique across the stored layers. The
					// first repeat throws with a message naming layer_type and process_seq.
					Set<Integer> processSeqSet = new HashSet<>(16);
					boolean hasLssuance = false;
					String prodLayer = null;
					for (DataRow row2 : pcbProdLayerDt.getRows()) {
						Integer processSeq = row2.getInt("process_seq");
						if (processSeqSet.contains(processSeq)) {
							// 单层结构工序流水号不能重复
							DataRow dataRow = new DataRowImpl();
							dataRow.setInt("layer_type", layerType);
							dataRow.setInt("process_seq", processSeq);
							throw new BusinessException(this.checkHelper.getColumnExistsMsg(dataRow, new String[] { "layer_type", "process_seq" }));
						}
						processSeqSet.add(processSeq);
						if (hasLssuance && "y".equals(row2.getString("lssuance"))) {
							// 单层结构只能有一层下单
							throw new BusinessException(
									this.messageHelper.getAsFormat("pcb.msg.0041",
											this.columnMapHelper.getColumnValueName("layer_type", layerType),
											prodLayer));
						}
						hasLssuance = ("y".equals(row2.getString("lssuance"))) || hasLssuance;
						if (hasLssuance && prodLayer == null) {
							prodLayer = row2.getString("prod_layer");
						}
					}
				}
			}
			if (currentData.exists("pcb_prod_layer")) {
				// 上层与折叠序号组合不能重复
				Set<String> set = new HashSet<>(16);
				for (DataRow row2 : pcbProdLayerDt.getRows()) {
					// Reads fold_seq as an integer here, where afterImport builds its matching key
					// from the string value.
					String key = "up_layer" + row2.getString("up_layer") + row2.getInt("fold_seq");
					if (set.contains(key)) {
						throw new BusinessException(this.checkHelper.getColumnExistsMsg(row2, new String[] { "up_layer", "fold_seq" }));
					}
					set.add(key);
				}
			}
			if (currentData.exists("pcb_prod_param")) {
				// Applies the same rule as at import: a parameter row under SPC control must have
				// param_top greater than param_down.
				String sql = "select param_ctl,param_top,param_down \n" + "from pcb_prod_param\n"
						+ "where mtrl_code=:mtrl_code \n" + "and sku_code=:sku_code \n" + "and org_code=:org_code \n";
				DataTable pcbProdParamDt = this.masterDaoHelper.select(sql, kayDr);
				for (DataRow row2 : pcbProdParamDt.getRows()) {
					if ("y".equals(row2.getString("param_ctl"))) {
						//spc控制上限大于等于下限
						if (NumberUtils.lessEqual(row2.getNumeric("param_top"), row2.getNumeric("param_down"))) {
							throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0066",
									row2.getNumeric("param_down"), row2.getNumeric("param_top")));
						}
					}
				}
			}
			if (currentData.exists("pcb_prod_combine")) {
				String sql = "select prod_code,prod_ver \n" + "from pcb_prod_combine\n"
						+ "where mtrl_code=:mtrl_code \n" + "and sku_code=:sku_code \n" + "and org_code=:org_code \n";
				DataTable pcbProdCombineDt = this.masterDaoHelper.select(sql, kayDr);
				Set<String> set = new HashSet<>(16);
				// One StringBuilder is reset for each row. For example, prod_code "P1" with
				// prod_ver "A" gives the key "prod_code_and_verP1A".
				StringBuilder dataString = new StringBuilder();
				for (DataRow row2 : pcbProdCombineDt.getRows()) {
					if (kayDr.getString("mtrl_code").equals(row2.getString("prod_code"))
							&& kayDr.getString("sku_code").equals(row2.getString("prod_ver"))) {
						throw new BusinessException(
								this.messageHelper.getAsFormat("pcb.msg.0068", kayDr.getString("mtrl_code"), kayDr.getString("sku_code")));
					}
					dataString.setLength(0);
					dataString.append("prod_code_and_ver").append(row2.getString("prod_code")).append(row2.getString("prod_ver"));
					if (set.contains(dataString.toString())) {
						throw new BusinessException(this.checkHelper.getColumnExistsMsg(row2, new String[] { "prod_code", "prod_ver" }));
					}
					set.add(dataString.toString());
				}
			}
		}
	}

	/**
	 * POST endpoint that vets layer rows before the client deletes them. Each row in delete_data
	 * must carry org_code, mtrl_code, sku_code and prod_layer, and the first layer still in use
	 * throws.
	 */
	@ResponseBody
	@RequestMapping(value = "/delCheckLayer", method = RequestMethod.POST)
	public void delCheckLayer(@RequestBody Params inParam) {
		DataTable deleteDataDt = inParam.getObject("delete_data", DataTable.class);
		for (DataRow deleteData : deleteDataDt.getRows()) {
			this.check(deleteData);
		}
	}

	/**
	 * Returns early when the organisation already has a type header for this sku_type_code. The
	 * fixed fields are written onto the caller's row itself, which beforeUpdateRow then goes on to
	 * use.
	 */
	private void insertBsSkuTypeHd(DataRow params) {
		String sql = "select * from bs_sku_type_hd\n"
				+ "where org_code=:org_code and sku_type_code=:sku_type_code";
		if (this.masterDaoHelper.hasData(sql, params)) {
			return;
		}
		params.setString("sku_type_name", "BOM");
		params.setInt("sku_type_spcl", 3);
		params.setInt("sku_src_type", 1);
		params.setString("is_valid", "y");
		this.masterDaoHelper.insertTable("bs_sku_type_hd", params);
	}

	/**
	 * Throws pcb.msg.0072 when pcb_prod_mi has a row for this organisation, product, version and
	 * layer. The message names the product, version and layer.
	 */
	private void check(DataRow params) {
		//检查在运行版本界面生成产品不能删除
		String sql = "select 1 from pcb_prod_mi\n"
				+ "where org_code=:org_code \n"
				+ "and prod_code=:mtrl_code \n"
				+ "and prod_ver=:sku_code \n"
				+ "and prod_layer=:prod_layer";
		if (this.masterDaoHelper.hasData(sql, params)) {
			throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0072",
					params.getString("mtrl_code"), params.getString("sku_code"), params.getString("prod_layer"),
					this.messageHelper.get("model_name_key.pcb_prod_mi")));
		}
	}

}
