/*
 * Provides plain read and save access to client printer rows in bs_client_printer, joined with the
 * creator and updater names; it defines no validation rules or save hooks of its own.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

/**
  * @Description：客户端打印机
  * @Project：IMS2.0
  */
@DataModel("bs/bsClientPrinter")
public class BsClientPrinterModel extends MasterDataModel {

	public BsClientPrinterModel() {
		setModelCode("bs_client_printer");
		setBaseSelectSql("select bs_client_printer.*,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_client_printer\n"
				+ "left join vi_created_name on bs_client_printer.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_client_printer.updated_by=vi_updated_name.user_code\n");

		// The provider sets no values, so new rows receive no preset defaults from this model.
		setDefaultValueProvider(values -> {

		});
	}

}
