/*
 * Builds a downloadable export of tabular data and writes it to an HTTP response. Each of the
 * three export overloads follows the same steps. It fills in default export parameters, picks a
 * format handler by the "format" key, and reads rows page by page from an AbstractDataModel, a
 * DynamicQueryModel or an in-memory DataTable. The rows go into export entries, which write files
 * under a new temporary directory named by a fresh id, and a new file starts whenever the current
 * entry reports full. One file within the size limit is sent as it is; otherwise the files are
 * zipped first. The finally block deletes the directory's files once the response has been
 * written.
 */
package com.renvevex.ims.fa.web.export.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModelDesc;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.export.handlers.CsvExportHandler;
import com.renvevex.ims.fa.web.export.handlers.Excel2000PoiExportHandler;
import com.renvevex.ims.fa.web.export.handlers.Excel2007PoiExportHandler;
import com.renvevex.ims.fa.web.export.handlers.TextExportHandler;
import com.renvevex.ims.fa.web.export.util.AbstractExportEntry;
import com.renvevex.ims.fa.web.export.util.AbstractExportHandler;
import com.renvevex.ims.fa.web.export.util.ExportCallback;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.AttHelperIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handlers are registered only in the constructor, because addHandler is private and called
 * nowhere else; after that, every call only reads the map.
 */
public class ExportHelperImpl implements ExportHelper {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Keyed by each handler's getFormat() value, which is also used as the file extension; a
	 * second handler with the same format would replace the first through put.
	 */
	private final Map<String, AbstractExportHandler> handlers = new ConcurrentHashMap<>();

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private MessageHelper messageHelper;

	@Autowired
	private UuidHelper uuidHelper;

	@Autowired
	private FormatHelper formatHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private ConvertHelper convertHelper;

	@Autowired
	private AppBeanContext appBeanContext;

	@Autowired
	private ParamHelper paramHelper;

	/**
	 * Optional bean that stays null when none exists; only the AbstractDataModel overload calls
	 * it, and only after checking for null.
	 */
	@Autowired(required = false)
	private AttHelperIntercept attHelperIntercept;

	/**
	 * The "format" export parameter must equal one of these four handlers' getFormat() values, or
	 * export throws a SystemException with "common.format.not.support".
	 */
	public ExportHelperImpl() {
		addHandler(new TextExportHandler());
		addHandler(new CsvExportHandler());
		addHandler(new Excel2000PoiExportHandler());
		addHandler(new Excel2007PoiExportHandler());
	}

	@Override
	public void export(final AbstractDataModel dataModel,
			final DataRow exportParams, final HttpServletResponse response,
			final ExportCallback exportCallback) {
		// Runs before any parameter is changed or any file is created, so a bad request leaves
		// nothing on disk.
		this.checkHelper.checkParams(exportParams, "format", 3L);

		boolean exportAllPage = false;

		if (exportParams.exists("export_all_page")) {
			exportAllPage = "y".equals(exportParams.getString("export_all_page"));
		}
		// Any value other than exactly "y", such as "Y" or "yes", is stored back as "n", so the
		// handler and entries see a normalised flag.
		exportParams.setString("export_all_page",
				exportAllPage ? "y" : "n");

		// enable_column_map and charset are replaced when absent or empty, while export_columns,
		// file_name_prefix and sub_model_code are filled only when absent, so an explicit empty
		// value for them is kept.
		if (exportParams.notExistsOrIsEmpty("enable_column_map")) {
			exportParams.setString("enable_column_map", "y");
		}

		if (exportParams.notExists("export_columns")) {
			exportParams.setString("export_columns", "");
		}

		if (exportParams.notExists("file_name_prefix")) {
			exportParams.setString("file_name_prefix", "");
		}

		if (exportParams.notExists("sub_model_code")) {
			exportParams.setString("sub_model_code", "");
		}

		if (exportParams.notExistsOrIsEmpty("charset")) {
			exportParams.setString("charset", "UTF-8");
		}

		// The prefix becomes part of every file path built below, so it is passed through
		// getLegalFileName first.
		if (exportParams.existsAndNotEmpty("file_name_prefix")) {
			exportParams.setString("file_name_prefix",
					CoreUtils.getLegalFileName(exportParams.getString("file_name_prefix")));
		}

		AbstractExportHandler exportHandler = this.handlers.get(exportParams
				.getString("format"));

		if (exportHandler == null) {
			throw new SystemException(this.messageHelper.getAsFormat(
					"common.format.not.support",
					new Object[]{exportParams.getString("format")}));
		}

		String subModelCode = exportParams.getString("sub_model_code");

		// This id names the temporary directory and also goes into every file name inside it,
		// including the zip.
		String midName = this.uuidHelper.next();
		String tmpBaseDir = Constants.APP_TMP_DIR + File.separator
				+ "export" + File.separator + midName;
		File fileBaseDir = new File(tmpBaseDir);
		List<AbstractExportEntry> exportEntrys = new ArrayList<>();

		try {
			// If the directory already exists, its plain files are removed before it is deleted
			// and created again.
			if (fileBaseDir.exists()) {
				if (fileBaseDir.isDirectory()) {
					deleteAllFile(fileBaseDir);
				}
				fileBaseDir.delete();
			}
			fileBaseDir.mkdirs();

			SelectParams selectParams = null;

			// The request's query arrives as a JSON string and is converted before use; without it
			// a default SelectParams is queried.
			if (exportParams.existsAndNotEmpty("selectParams")) {
				selectParams = CoreUtils.jsonToObject(
						exportParams.getString("selectParams"),
						SelectParams.class);
				this.convertHelper.convertSelectParams(selectParams);
			} else {
				selectParams = new SelectParams();
			}

			// With all pages, reading restarts at page 1 in pages of 10000 rows; without it, only
			// the page the request named is read, once. includeTotal is "n" because the loop finds
			// the end from a short page, not from a count.
			if (exportAllPage) {
				selectParams.setPageNo(1);
				selectParams.setPageSize(10000);
			}
			selectParams.setIncludeTotal("n");

			// A sub-model export reads a single master row (page 0, size 1) in "complete" select
			// model, then takes that row's nested table stored under the sub-model code.
			if (StringUtils.isNotEmpty(subModelCode)) {
				selectParams.setPageNo(0);
				selectParams.setPageSize(1);
				selectParams.setSelectModel("complete");
			}

			long recordCount = 0;
			boolean eof = false;
			boolean first = true;
			AbstractExportEntry currentEntry = null;

			// Checked against the running total over all pages. With a limit of 20000 and 23000
			// matching rows, pages of 10000 and 10000 reach exactly 20000 and pass, and the third
			// page of 3000 makes 23000 and throws before it is written.
			int maxRecordCount = this.paramHelper
					.getInt("export_max_record_count");

			if (StringUtils.isEmpty(subModelCode)) {
				while (!eof) {
					// formIndex is the row position inside the current page, so it restarts at 0
					// for each page.
					int formIndex = 0;

					// restore the request's conditions if the query dropped them
					boolean mergeConditions = selectParams
							.getConditionGroups().isEmpty()
							&& exportParams.existsAndNotEmpty("selectParams")
							&& StringUtils.isEmpty(subModelCode);

					if (mergeConditions) {
						SelectParams selectP = CoreUtils.jsonToObject(
								exportParams.getString("selectParams"),
								SelectParams.class);
						this.convertHelper.convertSelectParams(selectP);
						for (ConditionGroup conditionGroup : selectP
								.getConditionGroups()) {
							selectParams.add(conditionGroup);
						}
						selectP.clear();
					}

					DataTable dataTable = dataModel.select(selectParams);
					recordCount += dataTable.size();

					// Files already written for earlier pages are not sent; the finally block
					// closes and deletes them.
					if (recordCount > maxRecordCount) {
						throw new SystemException(this.messageHelper
								.getAsFormat("common.export.overflow.limit",
										new Object[]{Integer.valueOf(maxRecordCount)}));
					}

					// on the first page an entry is created even for an empty table
					while ((first) ? formIndex <= dataTable.size()
							: formIndex < dataTable.size()) {
						// File names: with prefix "report", id "abc" and format "csv", the first
						// entry writes report_abc.csv and later ones report_abc_1.csv,
						// report_abc_2.csv, where the suffix is the number of entries created so
						// far.
						if (currentEntry == null) {
							if (exportEntrys.size() == 0) {
								exportParams.setString(
										"file_name",
										tmpBaseDir
												+ File.separator
												+ exportParams
														.getString("file_name_prefix")
												+ "_" + midName + "."
												+ exportHandler.getFormat());
							} else {
								exportParams.setString(
										"file_name",
										tmpBaseDir
												+ File.separator
												+ exportParams
														.getString("file_name_prefix")
												+ "_" + midName + "_"
												+ exportEntrys.size() + "."
												+ exportHandler.getFormat());
							}

							// createEntry receives the same exportParams, so "file_name" has to be
							// set just before this call for the entry to get its own path.
							currentEntry = exportHandler
									.createEntry(exportParams);
							currentEntry.setAppBeanContext(this.appBeanContext);
							currentEntry.setExportCallback(exportCallback);
							currentEntry.setDataModel(dataModel);
							exportEntrys.add(currentEntry);
							first = false;
						}

						// writeDataTable returns how many rows it took, starting at formIndex.
						// When the entry is full it is closed, and the next pass opens a new file
						// that continues from the same formIndex. A count of zero closes the entry
						// and leaves the loop, so the loop cannot spin on a page.
						int writedCount = currentEntry.writeDataTable(
								dataTable, formIndex);
						formIndex += writedCount;
						if (writedCount == 0 || currentEntry.isFull()) {
							currentEntry.close();
							currentEntry = null;
							if (writedCount == 0) {
								break;
							}
						}
					}

					// The loop ends when only one page was asked for, the page came back empty, or
					// it was shorter than the page size. For example, 23000 rows in pages of 10000
					// end on the third page of 3000, while exactly 20000 rows need a third, empty
					// fetch.
					selectParams.setPageNo(selectParams.getPageNo() + 1);
					eof = !exportAllPage
							|| dataTable.isEmpty()
							|| (dataTable.size() < selectParams.getPageSize());
				}
			} else {
				// Only the first master row is looked at. If there is none, or its sub-model value
				// is null, no entry is created and the packaging below builds a zip with no
				// entries.
				DataTable masterTable = dataModel.select(selectParams);

				if (masterTable.size() >= 1 && masterTable.get(0).existsAndNotNull(subModelCode)) {
					DataTable dataTable = masterTable.get(0).getObject(subModelCode, DataTable.class);

					// The whole nested table goes into one entry in a single write; isFull is not
					// consulted here, so this branch never rolls over to a second file.
					recordCount = dataTable.size();

					if (recordCount > maxRecordCount) {
						throw new SystemException(this.messageHelper
								.getAsFormat("common.export.overflow.limit",
										new Object[]{Integer.valueOf(maxRecordCount)}));
					}

					exportParams.setString("file_name",
							tmpBaseDir + File.separator
									+ exportParams.getString("file_name_prefix")
									+ "_" + midName + "."
									+ exportHandler.getFormat());

					currentEntry = exportHandler.createEntry(exportParams);
					currentEntry.setAppBeanContext(this.appBeanContext);
					currentEntry.setExportCallback(exportCallback);
					// The entry gets the sub-model found by its code instead of the master model
					// it was read through.
					currentEntry.setDataModel(dataModel.getModel(subModelCode));
					exportEntrys.add(currentEntry);

					currentEntry.writeDataTable(dataTable, 0);

					currentEntry.close();
					currentEntry = null;
				}
			}

			// Entries are closed here so their files are complete before they are measured, zipped
			// or streamed; close is called on them again in the finally block, so it must allow
			// repeated calls.
			Collection<String> files = new ArrayList<String>(16);
			for (AbstractExportEntry entry : exportEntrys) {
				files.add(entry.getName());
				entry.close();
			}

			if (this.attHelperIntercept != null) {
				// The interceptor sees the parameters and the full paths of all finished files
				// before they are packaged.
				CoreUtils.checkCustomInterfaceCall(() ->
					this.attHelperIntercept.afterExportFile(exportParams, files)
				);
			}

			// One 512 KB buffer is shared by the zip copy and the response copy.
			byte[] buffer = new byte[512 * 1024];

			File exFile = null;

			// A single file is sent unzipped only if its byte length is within
			// export_compress_limit_size kilobytes. With a limit of 2048 that is 2097152 bytes,
			// and a single larger file is still zipped.
			if ((exportEntrys.size() == 1)
					&& (new File(exportEntrys.get(0).getName())).length() <= this.paramHelper
					.getInt("export_compress_limit_size") * 1024) {
				String exportFileName = exportEntrys.get(0).getName();
				exFile = new File(exportFileName);
			} else {
				String exportFileName = tmpBaseDir
						+ File.separator
						+ exportParams.getString("file_name_prefix") + "_"
						+ midName + ".zip";
				exFile = new File(exportFileName);

				try (ZipOutputStream oStream = new ZipOutputStream(
						new FileOutputStream(exFile))) {
					// The comment embeds the SelectParams as JSON after the loop changed it, so
					// the page number it shows is one past the last page read.
					oStream.setComment("created by ims-v6\n\n"
							+ CoreUtils.objectToJson(selectParams));
					for (AbstractExportEntry exportEntry : exportEntrys) {
						// Only the base name goes into the archive, so the temporary directory
						// path is not part of the zip.
						ZipEntry zipEntry = new ZipEntry(new File(exportEntry
								.getName()).getName());
						oStream.putNextEntry(zipEntry);

						try (BufferedInputStream iStream = new BufferedInputStream(
								new FileInputStream(exportEntry.getName()))) {
							int count = 0;
							while ((count = iStream.read(buffer)) > 0) {
								oStream.write(buffer, 0, count);
							}
						}

						oStream.closeEntry();
					}
				}
			}

			try (BufferedInputStream iStream = new BufferedInputStream(
					new FileInputStream(exFile))) {
				OutputStream oStream = response.getOutputStream();

				// The headers are set from the chosen file's name before any body bytes are
				// written to the response.
				this.checkHelper.setDownLoadResponseHeader(response,
						exFile.getName(), iStream.available());

				int count = 0;
				while ((count = iStream.read(buffer)) > 0) {
					oStream.write(buffer, 0, count);
				}
				oStream.flush();
			}
		} catch (Exception e) {
			// Every failure, including the overflow SystemException above, is wrapped in a new
			// SystemException that keeps the original message and cause.
			throw new SystemException(e.getMessage(), e);
		} finally {
			// Each close is tried on its own and IOExceptions are only logged, so one failing
			// entry does not stop the others from closing or the files from being deleted.
			for (AbstractExportEntry entry : exportEntrys) {
				try {
					entry.close();
				} catch (IOException ioe) {
					this.logger.error(ioe.getMessage(), ioe);
				}
			}
			// Runs after streaming has finished, so the temporary files only need to live for the
			// length of this call.
			deleteAllFile(fileBaseDir);
			fileBaseDir.delete();
		}
	}

	/**
	 * Follows the same steps as the AbstractDataModel overload. The parameters and SelectParams
	 * come from modelDesc, and each select passes modelDesc itself to queryModel. No conditions
	 * are merged, entries get a null callback and a null data model, and no interceptor is called.
	 */
	@Override
	public void export(final DynamicQueryModel queryModel,
			final DynamicQueryModelDesc modelDesc, final HttpServletResponse response) {
		DataRow exportParams = modelDesc.getExportParams();

		this.checkHelper.checkParams(exportParams, "format", 3L);

		boolean exportAllPage = false;

		if (exportParams.exists("export_all_page")) {
			exportAllPage = "y".equals(exportParams.getString("export_all_page"));
		}
		exportParams.setString("export_all_page",
				exportAllPage ? "y" : "n");

		if (exportParams.notExistsOrIsEmpty("enable_column_map")) {
			exportParams.setString("enable_column_map", "y");
		}

		if (exportParams.notExists("export_columns")) {
			exportParams.setString("export_columns", "");
		}

		if (exportParams.notExists("file_name_prefix")) {
			exportParams.setString("file_name_prefix", "");
		}

		if (exportParams.notExists("sub_model_code")) {
			exportParams.setString("sub_model_code", "");
		}

		if (exportParams.notExistsOrIsEmpty("charset")) {
			exportParams.setString("charset", "UTF-8");
		}

		if (exportParams.existsAndNotEmpty("file_name_prefix")) {
			exportParams.setString("file_name_prefix",
					CoreUtils.getLegalFileName(exportParams.getString("file_name_prefix")));
		}

		AbstractExportHandler exportHandler = this.handlers.get(exportParams
				.getString("format"));

		if (exportHandler == null) {
			throw new SystemException(this.messageHelper.getAsFormat(
					"common.format.not.support",
					new Object[]{exportParams.getString("format")}));
		}

		String subModelCode = exportParams.getString("sub_model_code");

		String midName = this.uuidHelper.next();
		String tmpBaseDir = Constants.APP_TMP_DIR + File.separator
				+ "export" + File.separator + midName;
		File fileBaseDir = new File(tmpBaseDir);
		List<AbstractExportEntry> exportEntrys = new ArrayList<>();

		try {
			if (fileBaseDir.exists()) {
				if (fileBaseDir.isDirectory()) {
					deleteAllFile(fileBaseDir);
				}
				fileBaseDir.delete();
			}
			fileBaseDir.mkdirs();

			// Paging is set on the SelectParams that modelDesc returns, not on a parsed copy of
			// request JSON.
			SelectParams selectParams = modelDesc.getSelectParams();

			if (exportAllPage) {
				selectParams.setPageNo(1);
				selectParams.setPageSize(10000);
			}
			selectParams.setIncludeTotal("n");

			if (StringUtils.isNotEmpty(subModelCode)) {
				selectParams.setPageNo(0);
				selectParams.setPageSize(1);
				selectParams.setSelectModel("complete");
			}

			long recordCount = 0;
			boolean eof = false;
			boolean first = true;
			AbstractExportEntry currentEntry = null;

			int maxRecordCount = this.paramHelper
					.getInt("export_max_record_count");

			if (StringUtils.isEmpty(subModelCode)) {
				while (!eof) {
					int formIndex = 0;

					// The query takes modelDesc rather than selectParams, so the page advance
					// below reaches the query only through what modelDesc returns.
					DataTable dataTable = queryModel.select(modelDesc);

					recordCount += dataTable.size();

					if (recordCount > maxRecordCount) {
						throw new SystemException(this.messageHelper
								.getAsFormat("common.export.overflow.limit",
										new Object[]{Integer.valueOf(maxRecordCount)}));
					}

					while ((first) ? formIndex <= dataTable.size()
							: formIndex < dataTable.size()) {
						if (currentEntry == null) {
							if (exportEntrys.size() == 0) {
								exportParams.setString(
										"file_name",
										tmpBaseDir
												+ File.separator
												+ exportParams
														.getString("file_name_prefix")
												+ "_" + midName + "."
												+ exportHandler.getFormat());
							} else {
								exportParams.setString(
										"file_name",
										tmpBaseDir
												+ File.separator
												+ exportParams
														.getString("file_name_prefix")
												+ "_" + midName + "_"
												+ exportEntrys.size() + "."
												+ exportHandler.getFormat());
							}

							currentEntry = exportHandler
									.createEntry(exportParams);
							currentEntry.setAppBeanContext(this.appBeanContext);
							// Entries here get neither a callback nor a data model.
							currentEntry.setExportCallback(null);
							currentEntry.setDataModel(null);
							exportEntrys.add(currentEntry);
							first = false;
						}

						int writedCount = currentEntry.writeDataTable(
								dataTable, formIndex);
						formIndex += writedCount;
						if (writedCount == 0 || currentEntry.isFull()) {
							currentEntry.close();
							currentEntry = null;
							if (writedCount == 0) {
								break;
							}
						}
					}

					selectParams.setPageNo(selectParams.getPageNo() + 1);
					eof = !exportAllPage
							|| dataTable.isEmpty()
							|| (dataTable.size() < selectParams.getPageSize());
				}
			} else {
				// As in the other overload, only the first row's nested table under the sub-model
				// code is exported.
				DataTable masterTable = queryModel.select(modelDesc);

				if (masterTable.size() >= 1 && masterTable.get(0).existsAndNotNull(subModelCode)) {
					DataTable dataTable = masterTable.get(0).getObject(subModelCode, DataTable.class);

					recordCount = dataTable.size();

					if (recordCount > maxRecordCount) {
						throw new SystemException(this.messageHelper
								.getAsFormat("common.export.overflow.limit",
										new Object[]{Integer.valueOf(maxRecordCount)}));
					}

					exportParams.setString("file_name",
							tmpBaseDir + File.separator
									+ exportParams.getString("file_name_prefix")
									+ "_" + midName + "."
									+ exportHandler.getFormat());

					currentEntry = exportHandler.createEntry(exportParams);
					currentEntry.setAppBeanContext(this.appBeanContext);
					currentEntry.setExportCallback(null);
					currentEntry.setDataModel(null);
					exportEntrys.add(currentEntry);

					currentEntry.writeDataTable(dataTable, 0);

					currentEntry.close();
					currentEntry = null;
				}
			}

			// Closing before packaging so each file is complete; unlike the model overload, no
			// interceptor is called.
			for (AbstractExportEntry entry : exportEntrys) {
				entry.close();
			}

			byte[] buffer = new byte[512 * 1024];

			File exFile = null;

			// Same rule as elsewhere: one file within export_compress_limit_size kilobytes is sent
			// as it is, and anything else is zipped.
			if ((exportEntrys.size() == 1)
					&& (new File(exportEntrys.get(0).getName())).length() <= this.paramHelper
					.getInt("export_compress_limit_size") * 1024) {
				String exportFileName = exportEntrys.get(0).getName();
				exFile = new File(exportFileName);
			} else {
				String exportFileName = tmpBaseDir
						+ File.separator
						+ exportParams.getString("file_name_prefix") + "_"
						+ midName + ".zip";
				exFile = new File(exportFileName);

				try (ZipOutputStream oStream = new ZipOutputStream(
						new FileOutputStream(exFile))) {
					oStream.setComment("created by ims-v6\n\n"
							+ CoreUtils.objectToJson(selectParams));
					for (AbstractExportEntry exportEntry : exportEntrys) {
						ZipEntry zipEntry = new ZipEntry(new File(exportEntry
								.getName()).getName());
						oStream.putNextEntry(zipEntry);

						try (BufferedInputStream iStream = new BufferedInputStream(
								new FileInputStream(exportEntry.getName()))) {
							int count = 0;
							while ((count = iStream.read(buffer)) > 0) {
								oStream.write(buffer, 0, count);
							}
						}

						oStream.closeEntry();
					}
				}
			}

			try (BufferedInputStream iStream = new BufferedInputStream(
					new FileInputStream(exFile))) {
				OutputStream outputStream = response.getOutputStream();

				this.checkHelper.setDownLoadResponseHeader(response,
						exFile.getName(), iStream.available());

				int count = 0;
				while ((count = iStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, count);
				}
				outputStream.flush();
			}
		} catch (Exception e) {
			// Wraps every failure in a SystemException that keeps the original message and cause.
			throw new SystemException(e.getMessage(), e);
		} finally {
			for (AbstractExportEntry entry : exportEntrys) {
				try {
					entry.close();
				} catch (IOException ioe) {
					this.logger.error(ioe.getMessage(), ioe);
				}
			}
			deleteAllFile(fileBaseDir);
			fileBaseDir.delete();
		}
	}

	/**
	 * Exports a DataTable passed in the "export_table" parameter instead of querying a model. The
	 * table is cut into pages in memory by internalSelect, and sub_model_code is neither defaulted
	 * nor used.
	 */
	@Override
	public void export(final DataRow exportParams,
			final HttpServletResponse response, final ExportCallback exportCallback) {
		this.checkHelper.checkParams(exportParams, "format", 3L);

		// Requires the in-memory table before any defaulting or file work.
		this.checkHelper.checkParams(exportParams, "export_table", 5L);

		boolean exportAllPage = false;
		if (exportParams.exists("export_all_page")) {
			exportAllPage = "y".equals(exportParams.getString("export_all_page"));
		}
		exportParams.setString("export_all_page",
				exportAllPage ? "y" : "n");

		if (exportParams.notExistsOrIsEmpty("enable_column_map")) {
			exportParams.setString("enable_column_map", "y");
		}

		if (exportParams.notExists("export_columns")) {
			exportParams.setString("export_columns", "");
		}

		if (exportParams.notExists("file_name_prefix")) {
			exportParams.setString("file_name_prefix", "");
		}

		if (exportParams.notExistsOrIsEmpty("charset")) {
			exportParams.setString("charset", "UTF-8");
		}

		if (exportParams.existsAndNotEmpty("file_name_prefix")) {
			exportParams.setString("file_name_prefix",
					CoreUtils.getLegalFileName(exportParams.getString("file_name_prefix")));
		}

		DataTable exportTable = exportParams.getObject("export_table", DataTable.class);

		SelectParams selectParams = null;
		if (exportParams.existsAndNotEmpty("selectParams")) {
			selectParams = CoreUtils.jsonToObject(
					exportParams.getString("selectParams"), SelectParams.class);
			this.convertHelper.convertSelectParams(selectParams);
		} else {
			selectParams = new SelectParams();
		}

		// 整表为一页, 不论是否导出全部页都从第 1 页开始
		selectParams.setPageNo(1);

		// The whole table forms one page. With 250 rows, page 1 covers rows 0 to 249. With
		// export_all_page the loop then asks for page 2, which is empty and ends it.
		selectParams.setPageSize(exportTable.size());

		// Unlike the other overloads, the handler lookup comes after selectParams has been built,
		// but still before the temporary directory is created.
		AbstractExportHandler exportHandler = this.handlers.get(exportParams.getString("format"));

		if (exportHandler == null) {
			throw new SystemException(this.messageHelper.getAsFormat("common.format.not.support", new Object[]{exportParams.getString("format")}));
		}

		String midName = this.uuidHelper.next();
		String tmpBaseDir = Constants.APP_TMP_DIR + File.separator + "export" + File.separator + midName;
		File fileBaseDir = new File(tmpBaseDir);
		List<AbstractExportEntry> exportEntrys = new ArrayList<>();

		try {
			if (fileBaseDir.exists()) {
				if (fileBaseDir.isDirectory()) {
					deleteAllFile(fileBaseDir);
				}
				fileBaseDir.delete();
			}
			fileBaseDir.mkdirs();

			AbstractExportEntry currentEntry = null;
			int maxRecordCount = this.paramHelper.getInt("export_max_record_count");

			// The limit is checked once against the whole table before anything is written, so no
			// partial files are made for an oversized table.
			if (exportTable.size() > maxRecordCount) {
				throw new SystemException(this.messageHelper.getAsFormat("common.export.overflow.limit", new Object[]{Integer.valueOf(maxRecordCount)}));
			}

			long recordCount = 0;
			boolean first = true;
			boolean eof = false;

			while (!eof) {
				int formIndex = 0;

				// Each pass takes the current page out of the in-memory table, using the page
				// number and size set above.
				DataTable dataTable = internalSelect(exportTable, selectParams);

				while ((first) ? (formIndex <= dataTable.size()) : (formIndex < dataTable.size())) {
					if (currentEntry == null) {
						if (exportEntrys.size() == 0) {
							exportParams.setString("file_name", tmpBaseDir + File.separator + exportParams.getString("file_name_prefix") + "_" + midName + "." + exportHandler.getFormat());
						} else {
							exportParams.setString("file_name", tmpBaseDir + File.separator + exportParams.getString("file_name_prefix") + "_" + midName + "_" + exportEntrys.size() + "." + exportHandler.getFormat());
						}

						currentEntry = exportHandler.createEntry(exportParams);
						currentEntry.setAppBeanContext(this.appBeanContext);
						currentEntry.setExportCallback(exportCallback);
						// No data model is set on entries here, only the bean context and the
						// callback.
						exportEntrys.add(currentEntry);
						first = false;
					}

					int writeCount = currentEntry.writeDataTable(dataTable,
							formIndex);
					formIndex += writeCount;
					if (writeCount == 0 || currentEntry.isFull()) {
						currentEntry.close();
						currentEntry = null;
						if (writeCount == 0) {
							break;
						}
					}
				}

				selectParams.setPageNo(selectParams.getPageNo() + 1);
				// Without export_all_page the loop makes one pass, and that pass holds the whole
				// table because the page size equals the table size.
				eof = !(exportAllPage) || dataTable.isEmpty()
						|| dataTable.size() < selectParams.getPageSize();
			}

			for (AbstractExportEntry entry : exportEntrys) {
				entry.close();
			}

			byte[] buffer = new byte[512 * 1024];

			File exFile = null;

			// The same size rule decides between sending the single file and building a zip.
			if ((exportEntrys.size() == 1)
					&& (new File(exportEntrys.get(0).getName())).length() <= this.paramHelper
					.getInt("export_compress_limit_size") * 1024) {
				String exportFileName = exportEntrys.get(0).getName();
				exFile = new File(exportFileName);
			} else {
				String exportFileName = tmpBaseDir
						+ File.separator
						+ exportParams.getString("file_name_prefix") + "_"
						+ midName + ".zip";
				exFile = new File(exportFileName);

				try (ZipOutputStream oStream = new ZipOutputStream(
						new FileOutputStream(exFile))) {
					oStream.setComment("created by ims-v6\n\n"
							+ CoreUtils.objectToJson(selectParams));
					for (AbstractExportEntry exportEntry : exportEntrys) {
						ZipEntry zipEntry = new ZipEntry(new File(exportEntry
								.getName()).getName());
						oStream.putNextEntry(zipEntry);

						try (BufferedInputStream iStream = new BufferedInputStream(
								new FileInputStream(exportEntry.getName()))) {
							int count = 0;
							while ((count = iStream.read(buffer)) > 0) {
								oStream.write(buffer, 0, count);
							}
						}

						oStream.closeEntry();
					}
				}
			}

			try (BufferedInputStream iStream = new BufferedInputStream(
					new FileInputStream(exFile))) {
				OutputStream oStream = response.getOutputStream();

				this.checkHelper.setDownLoadResponseHeader(response,
						exFile.getName(), iStream.available());

				int count = 0;
				while ((count = iStream.read(buffer)) > 0) {
					oStream.write(buffer, 0, count);
				}
				oStream.flush();
			}
		} catch (Exception e) {
			// Every failure is wrapped in a SystemException that keeps the original message and
			// cause.
			throw new SystemException(e.getMessage(), e);
		} finally {
			// Closes all entries with per-entry logging and then removes the temporary files,
			// whether or not the export succeeded.
			for (AbstractExportEntry entry : exportEntrys) {
				try {
					entry.close();
				} catch (IOException ioe) {
					this.logger.error(ioe.getMessage(), ioe);
				}
			}
			deleteAllFile(fileBaseDir);
			fileBaseDir.delete();
		}
	}

	private void addHandler(final AbstractExportHandler handler) {
		// The handler's own format string is the key that export looks up from the "format"
		// parameter.
		this.handlers.put(handler.getFormat(), handler);
	}

	private void deleteAllFile(final File dir) {
		// Deletes only the plain files directly inside dir, with no recursion. listFiles returns
		// null when dir is missing or is not a directory, and then nothing is deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	// returns one page of the in-memory table
	private DataTable internalSelect(final DataTable sourceTable,
			final SelectParams selectParams) {
		// Page 2 of size 250 gives startIndex 250 and endIndex 500. Rows past the end of the
		// source are skipped, so the last page can be short and a page beyond the end is empty.
		int startIndex = (selectParams.getPageNo() - 1)
				* selectParams.getPageSize();
		int endIndex = startIndex + selectParams.getPageSize();

		DataTable result = new DataTable();
		// The result keeps the source's columns even when no rows fall inside the page.
		result.getColumns().addAll(sourceTable.getColumns());

		for (int index = startIndex; index < endIndex
		&& index < sourceTable.size(); index++) {
			result.add(sourceTable.getRows().get(index));
		}

		return result;
	}

}
