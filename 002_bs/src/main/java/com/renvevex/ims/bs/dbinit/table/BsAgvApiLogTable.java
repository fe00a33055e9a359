/*
 * Declares the schema of the bs_agv_api_log table for the bs system, one row per AGV interface
 * call with its request and response payloads, timing, status and related task, container and
 * robot codes. The constructor names the table and system, registers twenty-one columns, sets
 * month-based partitioning on created_date, and then adds a primary key and six secondary indexes.
 * Columns built with a third argument of false differ from two-argument ones such as
 * callback_method and remark, and every column given a default here uses the false form.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
 * Agv接口日志表
 *
 */
@DbMetaData
public class BsAgvApiLogTable extends Table {

    public BsAgvApiLogTable() {
        super("bs_agv_api_log", "AGV接口日志表");
        setSystemCode("bs");

        addColumn(new Column("agv_log_code", BsColumnDescDef.AGV_LOG_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // setDefValue is chained on what addColumn returns, so each default applies only to the
        // column just added; rcs_type, agv_type and initiator_type default to 1, while
        // agv_api_type defaults to 0.
        addColumn(new Column("rcs_type", BsColumnDescDef.RCS_TYPE, false)).setDefValue(1);
        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE, false)).setDefValue(1);
        addColumn(new Column("agv_api_type", BsColumnDescDef.AGV_API_TYPE, false)).setDefValue(0);
        addColumn(new Column("initiator_type", BsColumnDescDef.INITIATOR_TYPE, false)).setDefValue(1);
        addColumn(new Column("callback_method", BsColumnDescDef.CALLBACK_METHOD));
        addColumn(new Column("client_ip", BsColumnDescDef.CLIENT_IP));
        addColumn(new Column("local_date", BsColumnDescDef.LOCAL_DATE, false));
        addColumn(new Column("request_id", BsColumnDescDef.REQUEST_ID));
        addColumn(new Column("request_url", BsColumnDescDef.REQUEST_URL, false));
        addColumn(new Column("request_data", BsColumnDescDef.REQUEST_DATA, false));
        addColumn(new Column("response_data", BsColumnDescDef.RESPONSE_DATA));
        // resp_time_cost defaults to BigDecimal.ZERO rather than an integer, while the two status
        // columns that follow default to 0.
        addColumn(new Column("resp_time_cost", BsColumnDescDef.RESP_TIME_COST, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("resp_status", BsColumnDescDef.RESP_STATUS, false)).setDefValue(0);
        addColumn(new Column("result_status", BsColumnDescDef.RESULT_STATUS, false)).setDefValue(0);
        addColumn(new Column("result_msg", BsColumnDescDef.RESULT_MSG));
        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE));
        addColumn(new Column("main_lpn", BsColumnDescDef.MAIN_LPN));
        addColumn(new Column("rt_robot_code", BsColumnDescDef.RT_ROBOT_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // 按月分区
        setPartitionColumnCode("created_date");
        // created_date is the partition column even though this constructor never adds it with
        // addColumn.
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);

        // agv_log_code alone is the primary key, so each log row needs its own code; each of the
        // six non-unique indexes below covers a single column: api type, request id, URL, RCS
        // task, main LPN and robot code.
        addIndex(new Index("pk_bs_agv_api_log", IndexType.PRIMARY_KEY, new String[]{"agv_log_code"}));
        addIndex(new Index("ix_bs_agv_api_log_1", IndexType.NON_UNIQUE, new String[]{"agv_api_type"}));
        addIndex(new Index("ix_bs_agv_api_log_2", IndexType.NON_UNIQUE, new String[]{"request_id"}));
        addIndex(new Index("ix_bs_agv_api_log_3", IndexType.NON_UNIQUE, new String[]{"request_url"}));
        addIndex(new Index("ix_bs_agv_api_log_4", IndexType.NON_UNIQUE, new String[]{"rcs_task_code"}));
        addIndex(new Index("ix_bs_agv_api_log_5", IndexType.NON_UNIQUE, new String[]{"main_lpn"}));
        addIndex(new Index("ix_bs_agv_api_log_6", IndexType.NON_UNIQUE, new String[]{"rt_robot_code"}));
    }

}
