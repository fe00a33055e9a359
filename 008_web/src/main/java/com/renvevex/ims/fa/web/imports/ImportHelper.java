package com.renvevex.ims.fa.web.imports;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

/**
 * <p>
 * Import Helper
 * 
 */
public interface ImportHelper {

    /**
     * TOP_ROWS
     */
    public static final int TOP_ROWS = 10;

    /**
     * STEP_GET_DATA
     */
    public static final String STEP_GET_DATA = "get_data";

    /**
     * STEP_IMPORT
     */
    public static final String STEP_IMPORT = "import";

    /**
     * RESULT_DATA
     */
    public static final String RESULT_DATA = "result_data";

    /**
     * VIRTUAL_IMPORT_COLUMN
     */
    public static final String VIRTUAL_IMPORT_COLUMN = "virtual_import";

    /**
     * ENABLE_COLUMN_MAP
     */
    public static final String ENABLE_COLUMN_MAP = "enable_column_map";

    /**
     * RESULT_MESSAGE
     */
    public static final String RESULT_MESSAGE = "result_message";

    /**
     * TOTAL_COUNT
     */
    public static final String TOTAL_COUNT = "total_count";

    /**
     * TOTAL_SUCCESS_COUNT
     */
    public static final String TOTAL_SUCCESS_COUNT = "total_success_count";

    /**
     * TOTAL_ERROR_COUNT
     */
    public static final String TOTAL_ERROR_COUNT = "total_error_count";

    /**
     * ORIGINAL_DATA
     */
    public static final String ORIGINAL_DATA = "_original_data_";

    /**
     * Import Data
     * 
     * @param masterDataModel masterDataModel
     * @param params params
     * @return import data
     */
    DataRow importData(final MasterDataModel masterDataModel, final DataRow params);

    /**
     * rebuild Result
     * 
     * @param parserParams parserParams
     * @param result result
     */
    void rebuildResult(final DataRow parserParams, final DataRow result);
}
