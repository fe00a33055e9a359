/*
 * Reads and maintains the shelf-device queue table wms_swh_queue, the device and definition rows
 * it points at, and the colour-use records tied to a work order. Definition lookups chain from a
 * stock row to its storage location, then to its device, then to its definition, so a definition
 * type can be resolved from an lpn_id or a storeloc_code. Most queue queries follow one pattern:
 * build SQL in a StringBuilder, skip deleted rows, limit queue_status to a small set, write a
 * created-date bound from server time into the caller's DataRow, then run it through
 * masterDaoHelper. getLockSwhDevCodeByRefCode builds one summary row for a work order, and
 * deleteShelfColourUsedRecordForMp removes a colour-use record only when no open queue row still
 * depends on it. The deprecated light methods validate their input and hand off to
 * LightShelfPostImplService.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.lightshelf.service.LightShelfPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses checkHelper, masterDaoHelper and messageHelper without declaring them here, so they come
 * from BaseService; every query and lookup in the class goes through them.
 */
public class WmsSwhDevService extends BaseService {
  /**
   * Used only to turn a swh_colour_cls value into its display name for the error message in
   * getSwhColourBySwhDmdCode.
   */
  @Autowired
  private ColumnMapHelper columnMapHelper;
  /**
   * Called only by the four deprecated light-on and light-off methods at the end of the class.
   */
  @Autowired
  private LightShelfPostImplService lightShelfPostImplService;

  /**获取电子货架对象*/
  public DataRow getSwhDmdDataRowBySwhDevCode(DataRow params) {
    // Resolves the device row first because the definition is reached only through the device's
    // swh_dmd_code, which is copied into a fresh params row for the bs_swh_dmd lookup.
    DataRow swhDevRow = checkHelper.checkData("bs_swh_dev", params, 1L);
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("swh_dmd_code", swhDevRow.getString("swh_dmd_code"));
    return checkHelper.checkData("bs_swh_dmd", checkParams, 1L);
  }

  /**获取设备类型*/
  public int getSwhDmdTypeByLpnId(String lpnId) {
    // Returned when the stock row has no storeloc_code, or when the resolved definition row has no
    // swh_dmd_type, for example when the location has no device.
    int defaultValue = -1;
    DataRow params = DataRowImpl.create();
    params.setString("lpn_id", lpnId);
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
    if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
      // The stock row itself is passed as the lookup params for bs_storeloc, so the location is
      // matched from the stock row's own columns.
      DataRow bsSwhDmdRow = getSwhDmdDataRowByStorelocCode(bsLpnStockRow);
      if (bsSwhDmdRow.existsAndNotEmpty("swh_dmd_type")) {
        return bsSwhDmdRow.getInt("swh_dmd_type");
      } else {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**获取电子货架定义类型*/
  public int getSwhDmdTypeByStorelocCode(DataRow params) {
    int defaultValue = -1;
    // Yields an empty row when the location has no device, so the type test fails and -1 is
    // returned instead of throwing.
    DataRow bsSwhDmdRow = getSwhDmdDataRowByStorelocCode(params);
    if (bsSwhDmdRow.existsAndNotEmpty("swh_dmd_type")) {
      return bsSwhDmdRow.getInt("swh_dmd_type");
    }
    return defaultValue;
  }

  /**获取电子货架定义*/
  public DataRow getSwhDmdDataRowByStorelocCode(DataRow params) {
    DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 1L);
    // A location without a swh_dev_code gets an empty DataRow rather than null, which lets both
    // callers test fields without a null check.
    if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
      return getSwhDmdDataRowBySwhDevCode(bsStorelocRow);
    }
    return DataRowImpl.create();
  }

  /**获取电子货架颜色名*/
  public String getSwhColourNameBySwhColourCode(String swhColourCode,String swhDmdCode) {

    DataRow params=DataRowImpl.create();
    params.setString("swh_colour_code",swhColourCode);
    params.setString("swh_dmd_code",swhDmdCode);
    // The colour is matched on both the colour code and the definition code, since the colour join
    // in getLockSwhDevCodeByRefCode also pairs these two columns.
    DataRow swhColourRow=checkHelper.checkData("bs_swh_colour",params,1L);
    return swhColourRow.getString("swh_colour_name");
  }

  /**获取一条已锁定状态中的队列数据（其余进度未完成时）*/
  public DataRow getOneLockedQueueByLpnId(DataRow params) {
    // Finds an open queue row for one LPN with swh_op_type 2 and ims_status 0, and only when
    // queue_status is 0 or 1. getOneLockedMtrlBySwhDev and isLockedLpnBySwhDev also accept status
    // 2.
    StringBuilder query = new StringBuilder();
    query.append("select ");
    appendWmsSwhQueueBaseQueryColumn(query);
    query.append("from wms_swh_queue where lpn_id=:lpn_id\n");
    query.append("and (is_del is null or is_del='n')\n");
    query.append("and swh_op_type=2\n");
    query.append("and ims_status=0\n");
    query.append("and queue_status in (0,1)\n");
    // Writes the created_date bind value into the caller's own params row, so the caller sees the
    // added key after the call returns.
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and created_date>=:created_date\n");
    return masterDaoHelper.selectOne(query.toString(), params);
  }

  /**添加wms_swh_queue关联查询字段*/
  private void appendWmsSwhQueueBaseQueryColumn(StringBuilder query) {
    // Column list shared by the two queue selects. The trailing newline on the last line separates
    // it from the "from" clause that callers append next.
    query.append("global_id ,swh_queue_inc ,org_code ,swh_lotno ,swh_dev_code ,swh_dmd_type ,swh_devlayer_no \n");
    query.append(",swh_loc_no ,store_code ,storeloc_code ,ref_code ,swhsrc_type ,mtrl_code ,main_code \n");
    query.append(",lpn_id ,lpn ,ext_lpn ,mo_grp ,swh_op_type ,send_status ,exec_status ,ims_type ,ims_status \n");
    query.append(",is_del ,queue_status ,wp_code ,dev_code ,sub_code ,pos_code ,wu_code\n");
  }

  /**获取一条电子货架中已锁定物料的队列数据*/
  public DataRow getOneLockedMtrlBySwhDev(DataRow params) {
    // Matches by organisation and material rather than by LPN, and returns one row through
    // selectOne.
    StringBuilder query = new StringBuilder();
    query.append("select ");
    appendWmsSwhQueueBaseQueryColumn(query);
    query.append("from wms_swh_queue where org_code=:org_code and mtrl_code=:mtrl_code\n");
    // A non-blank sel_mo_grp takes precedence over ref_code. Without it the query binds ref_code,
    // so the caller must supply one of the two.
    if (params.existsAndNotEmpty("sel_mo_grp")) {
      query.append("and mo_grp=:sel_mo_grp\n");
    } else {
      query.append("and ref_code=:ref_code\n");
    }
    query.append("and (is_del is null or is_del='n')\n");
    query.append("and swh_op_type=2\n");
    query.append("and ims_status=0\n");
    query.append("and queue_status in (0,1,2)\n");
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and created_date>=:created_date\n");
    return masterDaoHelper.selectOne(query.toString(), params);
  }

  /**LPN是否在电子货架设备中有锁定队列*/
  public boolean isLockedLpnBySwhDev(DataRow params) {
    // Uses the same filters as getOneLockedMtrlBySwhDev but keyed by lpn_id, and only tests for
    // existence with select 1 and hasData.
    StringBuilder query = new StringBuilder();
    query.append("select 1 from wms_swh_queue where org_code=:org_code and lpn_id=:lpn_id\n");
    query.append("and (is_del is null or is_del='n')\n");
    if (params.existsAndNotEmpty("sel_mo_grp")) {
      query.append("and mo_grp=:sel_mo_grp\n");
    } else {
      query.append("and ref_code=:ref_code\n");
    }
    query.append("and swh_op_type=2\n");
    query.append("and ims_status=0\n");
    query.append("and queue_status in (0,1,2)\n");
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and created_date>=:created_date\n");
    return masterDaoHelper.hasData(query.toString(), params);
  }

  /**查询队列表当前正在处理中的有效数据*/
  public DataRow getProcessingQueue(DataRow params) {
    // swh_dev_code must be present before anything is built, because the generated SQL always
    // filters on it.
    checkHelper.checkParams(params, "swh_dev_code", 3L);
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("type", "processing");
    // Copies only non-blank values into a fresh row, so the caller's params stay untouched. A
    // blank swh_dmd_type is not copied and is then defaulted to 0 when the SQL is built.
    BsUtils.copyNotBlankValue(params, checkParams,
        new String[] {"swh_dev_code", "org_code", "ref_code", "swh_dmd_type"});
    String sql = getProcessingQueueSqlForSwhDevCode(checkParams);
    return masterDaoHelper.selectOne(sql, checkParams);
  }

  /**读取备货队列表处理中的数据*/
  public String getProcessingQueueSqlForSwhDevCode(DataRow params) {
    // A missing or empty swh_dmd_type is bound as 0, so callers that omit it query type 0 rows
    // only.
    if (params.notExistsOrIsEmpty("swh_dmd_type")) {
      params.setInt("swh_dmd_type", 0);
    }
    params.setString("is_del", "n");
    StringBuilder query = new StringBuilder();
    query.append("select wsq.org_code,wsq.swh_dmd_type,wsq.ref_code,wsq.swh_dev_code,wsq.swh_devlayer_no "
        + ",wsq.swh_queue_inc\n");
    query.append(",wsq.send_status,wsq.updated_by,wsq.swh_lotno,wsq.swh_op_type\n");
    query.append("from wms_swh_queue wsq\n");
    // Device code, send_status 1 and the definition type are always filtered on. org_code is added
    // only when supplied.
    query.append("where wsq.swh_dmd_type=:swh_dmd_type\n");
    query.append("and wsq.send_status=1 and wsq.swh_dev_code =:swh_dev_code\n");
    if (params.existsAndNotEmpty("org_code")) {
      query.append("and wsq.org_code =:org_code\n");
    }
    query.append("and wsq.queue_status in (0,1,2) and (wsq.is_del is null or wsq.is_del =:is_del)\n");
    // Bounds created_date to a window computed from server time with beforeOfDay(...,3) and
    // afterOfDay(...,1). This window is narrower than the 180 passed to beforeOfDay in the other
    // queue queries.
    params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 3));
    params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    query.append("and wsq.created_date between :before_date and :after_date\n");
    return query.toString();
  }

  /**获取表中所有需要处理的队列数据  type为 processing 表示继续处理正在处理中的储位  moAll 表示继续处理当前作业单的所有队列数据
   *                             moAndSwhDevAll 表示 moAll和processing结合*/
  @Deprecated
  public DataTable getAllToBeProcessedQueue(DataRow params) {
    // type is always "processing" here, so only that branch of the switch in
    // getAllToBeProcessedQueueSql is reached from this method.
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("type","processing");
    BsUtils.copyNotBlankValue(params, checkParams,
        new String[] {"swh_dev_code", "org_code", "ref_code"});
    String sql = getAllToBeProcessedQueueSql(checkParams);
    return masterDaoHelper.select(sql, checkParams);
  }

  /**读取备货队列表处理中的数据*/
  @Deprecated
  public String getAllToBeProcessedQueueSql(DataRow params) {
    // Defaults the type to 0 and binds the fixed op type, ims_status and is_del values before the
    // SQL that references them is built.
    if(params.notExistsOrIsEmpty("swh_dmd_type")) {
      params.setInt("swh_dmd_type", 0);
    }
    params.setInt("swh_op_type", 2);
    params.setInt("ims_status", 0);
    params.setString("is_del","n");
    StringBuilder query=new StringBuilder();
    query.append("select wsq.org_code,wsq.swh_dmd_type,wsq.ref_code,wsq.swh_dev_code,bsd.swh_devlayer_grp ,wsq.swh_devlayer_no "
        + ",wsq.swh_queue_inc\n");
    query.append(",wsq.send_status,wsq.updated_by,wsq.swh_lotno,swh_op_type\n");
    query.append("from wms_swh_queue wsq\n");
    query.append(
        "left join bs_swh_devlayer bsd on bsd.swh_devlayer_no =wsq.swh_devlayer_no and bsd.swh_dev_code =wsq.swh_dev_code\n");
    query.append("where wsq.swh_op_type =:swh_op_type and wsq.ims_status =:ims_status and wsq.swh_dmd_type=:swh_dmd_type\n");
    query.append("and wsq.send_status in (0,1) and wsq.exec_status in (0,1)\n");
    query.append("and wsq.queue_status in (0,1,2) and (wsq.is_del is null or wsq.is_del =:is_del)\n");
    params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 3));
    params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    query.append("and wsq.created_date between :before_date and :after_date\n");
    // Each type value adds filters only when its key fields are present. For example, "processing"
    // without swh_dev_code adds nothing, and "moAll" with ref_code adds ref_code and org_code. An
    // unknown type adds no condition.
    if (params.existsAndNotEmpty("type")) {
      switch (params.getString("type")) {
        case "processing":  //查询队列表当前正在处理中的有效数据
          if(params.existsAndNotEmpty("swh_dev_code")){
            query.append("and wsq.swh_dev_code =:swh_dev_code \n");
            query.append("and wsq.send_status=1 \n");
          }
          break;
        case "moAll"://查询备货队列表中待处理的所有数据
          if(params.existsAndNotEmpty("ref_code")) {
            query.append("and wsq.ref_code =:ref_code and wsq.org_code=:org_code \n");
          }
          break;
        case "moAndSwhDevAll":  //查询当前作业单当前电子货架当前正在处理的有效数据
          if(params.existsAndNotEmpty("swh_dev_code")){
            query.append("and wsq.swh_dev_code =:swh_dev_code \n");
            query.append("and wsq.send_status=1 \n");
          }
          if(params.existsAndNotEmpty("ref_code")) {
            query.append("and wsq.ref_code =:ref_code and wsq.org_code=:org_code \n");
          }
          break;
        default:
          //其余情况不追加条件
          break;
      }
    }else { //没有type时只查询队列状态为1、2的数据
      // When no type is given, queue_status is narrowed further to 1 or 2 on top of the 0, 1, 2
      // filter already appended.
      query.append("and wsq.queue_status in (1,2) \n");
    }
    // Ordering by layer number returns the queue in device-layer sequence.
    query.append("order by wsq.swh_devlayer_no \n");
    return query.toString();
  }

  /**查询指定作业单待备货队列数据*/
  public DataTable getMoAllToBeProcessedQueue(DataRow params) {
    // Fixed filter values are written into the caller's params, overwriting any existing
    // swh_op_type, ims_status or is_del.
    params.setInt("swh_op_type", 2);
    params.setInt("ims_status", 0);
    params.setString("is_del","n");
    StringBuilder query=new StringBuilder();
    query.append("select wsq.org_code,wsq.swh_dmd_type,wsq.ref_code,wsq.swh_dev_code,bsd.swh_devlayer_grp ,wsq.swh_devlayer_no "
        + ",wsq.swh_queue_inc\n");
    query.append(",wsq.send_status,wsq.updated_by,wsq.swh_lotno\n");
    query.append("from wms_swh_queue wsq\n");
    query.append(
        "left join bs_swh_devlayer bsd on bsd.swh_devlayer_no =wsq.swh_devlayer_no and bsd.swh_dev_code =wsq.swh_dev_code\n");
    query.append("where wsq.swh_op_type =:swh_op_type and wsq.ims_status =:ims_status\n");
    query.append("and wsq.send_status in (0,1) and wsq.exec_status in (0,1)\n");
    query.append("and wsq.queue_status in (0,1,2) and (wsq.is_del is null or wsq.is_del =:is_del)\n");
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and wsq.created_date>=:created_date\n");
    if (params.existsAndNotEmpty("org_code")) {
      query.append("and wsq.org_code=:org_code \n");
    }
    // sel_mo_grp wins over ref_code. If neither is present, no order filter is added and all open
    // queue rows from the date window are returned.
    if (params.existsAndNotEmpty("sel_mo_grp")) {
      query.append("and wsq.mo_grp=:sel_mo_grp \n");
    }else if(params.existsAndNotEmpty("ref_code")) {
      query.append("and wsq.ref_code =:ref_code \n");
    }
    query.append("order by wsq.swh_devlayer_no \n");
    return masterDaoHelper.select(query.toString(), params);
  }

  /**获取备货单单号关联电子货架信息 --- 此方法指作业单锁库后 通过队列中锁定储位关联电子货架*/
  public DataRow getLockSwhDevCodeByRefCode(DataRow params) {
    // org_code and ref_code are required. Only these two are copied into checkParams, so the
    // device query sees no other caller keys.
    checkHelper.checkParams(params, new String[] {"org_code", "ref_code"}, 3L);
    DataRow checkParams=DataRowImpl.create();
    BsUtils.copyNotBlankValue(params,checkParams,new String[]{"org_code","ref_code"});
    DataRow swhDevCodeRow=DataRowImpl.create();

    // Output keys of the summary row. Each key is set below, to an empty string when nothing
    // matches.
    String ltKey="lock_tower_dev_code";
    String ldhjKey="lock_light_shelf_dev_code";
    String gyhjKey="lock_induct_shelf_dev_code";
    String ctuExtLpnKey="lock_ctu_bind_ext_lpn";
    String zhzycKey = "lock_smart_center_store_dev_code";

    StringBuilder query=new StringBuilder();
    // Grouping by device code and definition type gives one row per device, ordered by device code
    // for the concatenation loop.
    query.append("select bsd.swh_dev_code,dmd.swh_dmd_type\n");
    query.append("from wms_swh_queue wsq\n");
    query.append("inner join bs_lpn_stock bls on bls.lpn_id =wsq.lpn_id\n");
    query.append("inner join bs_mtrl bm on bls.org_code =bm.org_code and bls.mtrl_code =bm.mtrl_code\n");
    query.append("inner join bs_swh_dev bsd on wsq.swh_dev_code=bsd.swh_dev_code\n");
    query.append("inner join bs_swh_dmd dmd on dmd.swh_dmd_code =bsd.swh_dmd_code\n");
    query.append("where 1=1\n");
    query.append("and wsq.ref_code =:ref_code and wsq.org_code=:org_code\n");
    // Only queue rows whose stock still has a positive quantity count as locking a device.
    query.append("and bls.lpn_qty>0\n");
    query.append("and wsq.swh_op_type=2 and wsq.ims_status in (0,1)\n");
    query.append("and wsq.send_status in (0,1) and wsq.exec_status in (0,1)\n");
    query.append("and wsq.queue_status in (0,1,2)\n");
    query.append("and (wsq.is_del='n' or wsq.is_del is null)\n");

    // The two flags narrow by material mg_type: is_mg_type_lpn="y" gives 1, and
    // is_mg_type_mtrl="y" gives 2 or 3. If both are set, both conditions apply together.
    if ("y".equals(getStringOrDefaultBlank(params, "is_mg_type_lpn"))) {
      query.append("and bm.mg_type =1\n");
    }
    if ("y".equals(getStringOrDefaultBlank(params, "is_mg_type_mtrl"))) {
      query.append("and bm.mg_type in (2,3)\n");
    }

    query.append("group by bsd.swh_dev_code,dmd.swh_dmd_type\n");
    query.append("order by bsd.swh_dev_code\n");
    DataTable dataTable=masterDaoHelper.select(query.toString(),checkParams);
    String ltValue="";
    String ldhjValue="";
    String gyhjValue="";
    String zhzycValue = "";
    // Separator used for every concatenated list in the result, read from the message resources.
    String splitStr=messageHelper.get("common.stopsign");
    if(dataTable.isNotEmpty()){
      // Counters start at 1 and increase per appended code. Reaching 4 skips further rows of that
      // type, so each of these two lists holds at most three codes.
      int ind=1;
      int inductInd=1;
      for (DataRowImpl row:dataTable.getRows()) {
        String swhDevCode=row.getString("swh_dev_code");
        // For example, type 1 devices A, B, C, D in code order give ldhjValue "A" + sep + "B" +
        // sep + "C". D is skipped because ind is 4 by then.
        if(1==row.getInt("swh_dmd_type")){
          if(ind==4){
            continue;
          }
          if(StringUtils.isNotBlank(ldhjValue)){
            ldhjValue=ldhjValue+splitStr+swhDevCode;
          }else{
            ldhjValue=swhDevCode;
          }
          ind++;
        }
        if(4==row.getInt("swh_dmd_type")){
          if(inductInd==4){
            continue;
          }
          if(StringUtils.isNotBlank(gyhjValue)){
            gyhjValue=gyhjValue+splitStr+swhDevCode;
          }else{
            gyhjValue=swhDevCode;
          }
          inductInd++;
        }
        // Type 0 and type 5 device codes are joined without any limit. Rows of any other type add
        // nothing to the result.
        if(0==row.getInt("swh_dmd_type")){
          if(StringUtils.isNotBlank(ltValue)){
            ltValue=ltValue+splitStr+swhDevCode;
          }else{
            ltValue=swhDevCode;
          }
        }
        if(5==row.getInt("swh_dmd_type")){
          if(StringUtils.isNotBlank(zhzycValue)){
            zhzycValue=zhzycValue+splitStr+swhDevCode;
          }else{
            zhzycValue=swhDevCode;
          }
        }
      }
    }

    StringBuilder colourQuery=new StringBuilder();
    colourQuery.append("select u.swh_colour_use_id,u.swh_colour_code,c.swh_colour_name,u.is_flash\n");
    colourQuery.append("from bs_swh_colour_use u\n");
    colourQuery.append(
        "left join bs_swh_colour c on c.swh_colour_code =u.swh_colour_code and u.swh_dmd_code =c.swh_dmd_code\n");
    colourQuery.append("where u.ref_code=:ref_code\n");
    // The definition type is bound through checkParams, which is set to 1 here and to 4 for the
    // second colour query.
    colourQuery.append("and exists (select 1 from bs_swh_dmd b where u.swh_dmd_code =b.swh_dmd_code and swh_dmd_type =:swh_dmd_type )\n");
    checkParams.setInt("swh_dmd_type", 1);
    // selectOne takes one colour-use row for the order. Its columns are merged into the result
    // only when a row is found.
    DataRow colourRow=masterDaoHelper.selectOne(colourQuery.toString(),checkParams);
    if(colourRow!=null){
      swhDevCodeRow.addAll(colourRow);
    }

    colourQuery=new StringBuilder();
    // Aliases carry an induct_ prefix so that merging this row does not overwrite the type 1
    // colour columns already added.
    colourQuery.append("select u.swh_colour_use_id induct_swh_colour_use_id,u.swh_colour_code induct_swh_colour_code,c.swh_colour_name induct_swh_colour_name,u.is_flash induct_is_flash\n");
    colourQuery.append("from bs_swh_colour_use u\n");
    colourQuery.append(
        "left join bs_swh_colour c on c.swh_colour_code =u.swh_colour_code and u.swh_dmd_code =c.swh_dmd_code\n");
    colourQuery.append("where u.ref_code=:ref_code\n");
    colourQuery.append("and exists (select 1 from bs_swh_dmd b where u.swh_dmd_code =b.swh_dmd_code and swh_dmd_type =:swh_dmd_type )\n");
    checkParams.setInt("swh_dmd_type", 4);
    DataRow inductColourRow=masterDaoHelper.selectOne(colourQuery.toString(),checkParams);
    if(inductColourRow!=null){
      swhDevCodeRow.addAll(inductColourRow);
    }
    // Device lists are set after the colour merges, so these four keys always hold the values
    // computed above.
    swhDevCodeRow.setString(ltKey,ltValue);
    swhDevCodeRow.setString(ldhjKey,ldhjValue);
    swhDevCodeRow.setString(gyhjKey,gyhjValue);
    swhDevCodeRow.setString(zhzycKey, zhzycValue);

    // Collects prelocked LPNs for the order using the caller's original params and joins them with
    // the same separator.
    String ctuSql="select lpn from bs_agv_storeloc_prelock where ref_code =:ref_code and org_code=:org_code";
    DataTable extLpnsTable=masterDaoHelper.select(ctuSql,params);
    String ctuExtLpnValue="";
    if(extLpnsTable.isNotEmpty()){
      for (DataRowImpl extLpnRow:extLpnsTable.getRows()) {
        String extLlpn=extLpnRow.getString("lpn");
        if(StringUtils.isNotBlank(ctuExtLpnValue)){
          ctuExtLpnValue=ctuExtLpnValue+splitStr+extLlpn;
        }else{
          ctuExtLpnValue=extLlpn;
        }
      }
    }
    swhDevCodeRow.setString(ctuExtLpnKey,ctuExtLpnValue);
    return swhDevCodeRow;
  }

  /**根据作业单获取灯光货架队列数据*/
  public DataTable getAllLightShelvesQueueByLight(DataRow params) {
    // Each of these four wrappers overwrites swh_dmd_type in the caller's params with its own
    // type, then runs the shared query.
    params.setInt("swh_dmd_type", 1);
    return getAllSwhCodeQueueByLightBase(params);
  }

  /**根据作业单获取灯光卷帘货架队列数据*/
  public DataTable getAllInductShelvesQueueByLight(DataRow params) {
    params.setInt("swh_dmd_type", 4);
    return getAllSwhCodeQueueByLightBase(params);
  }

  /**根据作业单获取智慧中央仓队列数据*/
  public DataTable getAllSmartCenterStoreQueueByLight(DataRow params) {
    params.setInt("swh_dmd_type", 5);
    return getAllSwhCodeQueueByLightBase(params);
  }

  /**根据作业单获取灯光料塔队列数据*/
  public DataTable getAllTowerQueueByMp(DataRow params) {
    params.setInt("swh_dmd_type", 0);
    return getAllSwhCodeQueueByLightBase(params);
  }

  /**根据作业单和设备类型获取设备货架队列数据*/
  public DataTable getAllSwhCodeQueueByLightBase(DataRow params) {

    // The op type is fixed to 2 and written into the caller's params.
    params.setInt("swh_op_type", 2);
    StringBuilder query=new StringBuilder();
    query.append("select wsq.swh_dev_code ,wsq.swh_queue_inc ,wsq.storeloc_code, wsq.lpn, wsq.lpn_id, wsq.ims_status, wsq.queue_status, remark\n");
    query.append("from wms_swh_queue wsq\n");
    query.append("where wsq.swh_dmd_type =:swh_dmd_type and wsq.swh_op_type =:swh_op_type\n");
    query.append("and wsq.ims_status =0 and wsq.queue_status in (0,1,2) and (wsq.is_del is null or wsq.is_del ='n')\n");
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and wsq.created_date>=:created_date\n");
    // sel_mo_grp again takes precedence over ref_code. The lpn, lpn_id and device filters are
    // independent and apply only when supplied.
    if (params.existsAndNotEmpty("sel_mo_grp")) {
      query.append("and wsq.mo_grp=:sel_mo_grp \n");
    }else{
      if (params.existsAndNotEmpty("ref_code")) {
        query.append("and wsq.ref_code =:ref_code \n");
      }
    }
    if (params.existsAndNotEmpty("lpn")) {
      query.append("and wsq.lpn=:lpn \n");
    }
    if (params.existsAndNotEmpty("lpn_id")) {
      query.append("and wsq.lpn_id=:lpn_id \n");
    }
    if(params.existsAndNotEmpty("swh_dev_code")){
      query.append("and wsq.swh_dev_code=:swh_dev_code \n");
    }
    return masterDaoHelper.select(query.toString(),params);
  }

  /**获取队列表备货待执行数据(先按物料锁定，无数据时按主料锁定)*/
  public DataTable getLockQueueRecommendInfo(DataRow params, int num) {
    // Tries rows matching the exact material first. If none exist, it retries without the material
    // filter and matches on main_code only.
    DataTable mtrlDataTable=getLockQueueRecommendInfoByMtrl(params,num);
    if(mtrlDataTable.isEmpty()){
      mtrlDataTable=getLockQueueRecommendInfoByMain(params,num);
    }
    return mtrlDataTable;
  }

  /**获取队列表备货待执行数据(根据物料锁定)*/
  private DataTable getLockQueueRecommendInfoByMtrl(DataRow params, int num) {
    return getLockQueueRecommendInfoBase(params,num,true);
  }

  /**获取队列表备货待执行数据(根据主料锁定)*/
  private DataTable getLockQueueRecommendInfoByMain(DataRow params, int num){
    return getLockQueueRecommendInfoBase(params,num,false);
  }

  /**获取队列表备货待执行数据*/
  private DataTable getLockQueueRecommendInfoBase(DataRow params, int num,boolean checkMtrl) {
    // Only queue rows not yet sent (send_status 0) with op type 2 are candidates. Both values are
    // written into the caller's params.
    params.setInt("swh_op_type",2);
    params.setInt("send_status", 0);
    StringBuilder query=new StringBuilder();
    query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn_qty,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.storeloc_code ,bs_lpn_stock.store_code,bs_lpn_stock.fifo_date\n");
    query.append(",bs_lpn_stock.lotno,bs_lpn_stock.sku_code\n");
    query.append(",bs_mtrl_sku_hd.sku_name\n");
    query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku\n");
    query.append(",bs_storeloc.storerack_code,bs_storeloc.storesub_code,bs_storeloc.swh_dev_code\n");
    query.append("from wms_swh_queue wsq\n");
    query.append("inner join bs_lpn_stock on bs_lpn_stock.lpn_id=wsq.lpn_id\n");
    query.append("left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
    query.append("inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
    query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
    query.append("where wsq.send_status=:send_status and wsq.swh_op_type =:swh_op_type\n");
    query.append("and wsq.ref_code =:ref_code and wsq.org_code=:org_code \n");
    // A queue row with a null main_code matches any main_code passed in.
    query.append("and (wsq.main_code=:main_code or wsq.main_code is null)\n");
    if (checkMtrl) {
      query.append("and wsq.mtrl_code=:mtrl_code\n");
    }
    query.append("and (wsq.is_del is null or wsq.is_del ='n')\n");
    query.append("and wsq.ims_status =0 and wsq.queue_status in (0,1,2)\n");
    query.append("and bs_lpn_stock.lpn_qty>0\n");
    // lock_lpn_id, when present, restricts the result to that single stock row.
    if (params.existsAndNotEmpty("lock_lpn_id")) {
      query.append("and bs_lpn_stock.lpn_id=:lock_lpn_id\n");
    }
    params.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    query.append("and wsq.created_date>=:created_date\n");
    query.append("order by bs_storeloc.storeloc_code\n");
    // Results are sorted by location code and capped at num rows by selectTop.
    return masterDaoHelper.selectTop(query.toString(),params,num);
  }

  /**根据作业单号获取主灯光颜色信息*/
  public DataRow getLightColourUseRecordByRefCode(DataRow params) {

    DataTable dataTable=getLightColourUseRecordsByRefCode(params);
    // Returns null, not an empty row, when the order has no colour-use records, so callers must
    // check for null.
    if(dataTable.isEmpty()){
      return null;
    }
    for (DataRowImpl row:dataTable.getRows()) {
      // The row whose swh_dev_code is "-" is the order's main colour record and is preferred.
      // Otherwise the first row returned is used.
      if("-".equals(row.getString("swh_dev_code"))){
        return row;
      }
    }
    return dataTable.get(0);
  }

  /**根据作业单号获取灯光颜色使用记录*/
  public DataTable getLightColourUseRecordsByRefCode(DataRow params) {
    StringBuilder query=new StringBuilder();
    query.append("select global_id ,swh_colour_use_id ,swh_dev_code ,swh_colour_code ,swh_dmd_code ,is_flash ,ref_code from bs_swh_colour_use where ref_code=:ref_code\n");
    // The optional definition filter lets callers limit the records to one shelf definition.
    if (params.existsAndNotEmpty("swh_dmd_code")) {
      query.append(" and swh_dmd_code=:swh_dmd_code");
    }
    return masterDaoHelper.select(query.toString(),params);
  }

  /**获取电子货架使用中的颜色数据*/
  public DataTable getAllLightShelvesColourUseRecordList(DataRow params) {
    // Grouping on colour code yields each in-use colour once per definition.
    String sql = "select swh_colour_code from bs_swh_colour_use where swh_dmd_code=:swh_dmd_code group by swh_colour_code";
    return masterDaoHelper.select(sql, params);
  }

  /**检验灯光货架是否仅有一条数据*/
  public void checkSwhDmdCodeOnlyOne(DataRow params) {
    StringBuilder query=new StringBuilder();
    query.append("select distinct bs_swh_dmd.swh_dmd_code\n");
    query.append("from bs_storeloc\n");
    query.append(
        "inner join bs_swh_dev on bs_storeloc.swh_dev_code =bs_swh_dev.swh_dev_code and bs_swh_dev.org_code =bs_storeloc.org_code\n");
    query.append("inner join bs_swh_dmd on bs_swh_dev.swh_dmd_code =bs_swh_dmd.swh_dmd_code\n");
    // Counts only valid type 1 definitions reached through valid devices and valid locations of
    // the given organisation.
    query.append("where bs_swh_dmd.swh_dmd_type =1 and bs_swh_dmd.is_valid='y' and bs_swh_dev.is_valid='y' and bs_storeloc.is_valid='y'\n");
    query.append("and bs_storeloc.org_code=:org_code \n");
    query.append("group by bs_swh_dmd.swh_dmd_code\n");
    DataTable dataTable=masterDaoHelper.select(query.toString(),params);
    // Exactly one definition must exist. None raises wms.msg.0498, and more than one raises
    // wms.msg.1446 naming the org_code.
    if(dataTable.isEmpty()){
      throw new BusinessException(messageHelper.get("wms.msg.0498"));
    }
    if(dataTable.size()>1){
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.1446",new Object[]{params.getString("org_code")}));
    }
    // On success the definition code is written back into params, which is how callers receive the
    // result.
    params.setString("swh_dmd_code",dataTable.get(0).getString("swh_dmd_code"));
  }

  /**获取灯光货架颜色数据*/
  public DataTable getSwhColourBySwhDmdCode(DataRow params) {
    // Both keys are required. Only valid colours of the given class are returned, and an empty
    // result raises wms.msg.0500 with the class display name.
    checkHelper.checkParams(params,new String[]{"swh_dmd_code","swh_colour_cls"},3L);
    String sql="select global_id ,swh_dmd_code ,swh_colour_code ,swh_colour_name ,swh_colour_cls ,is_valid ,is_preset from bs_swh_colour where swh_dmd_code=:swh_dmd_code and swh_colour_cls=:swh_colour_cls and is_valid='y'";
    DataTable colourDataTable=masterDaoHelper.select(sql,params);
    if(colourDataTable.isEmpty()){
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0500",
          new Object[]{params.getString("swh_dmd_code"), columnMapHelper
              .getColumnValueName("swh_colour_cls", params.getString("swh_colour_cls"))}));
    }
    return colourDataTable;
  }

  /**根据单据号删除备货颜色记录数据*/
  @MasterTransactional
  public void deleteAllLightColourUseRecordByRefCode(DataRow params) {
    // Removes every colour-use record of the order regardless of device or definition.
    String sql="delete from bs_swh_colour_use where ref_code=:ref_code";
    masterDaoHelper.update(sql,params);
  }

  /**删除备货颜色使用表中该备货颜色数据 -- 根据队列中的数据删除*/
  @MasterTransactional
  public void deleteShelfColourUsedRecordForMp(DataRow delParams) {
    //获取队列数据
    DataRow queueRow=checkHelper.checkData("wms_swh_queue",delParams,1L);
    // Only queue rows of type 1 or 4 have colour records to release. Other types return without
    // changes.
    int swhDmdType=queueRow.getInt("swh_dmd_type");
    String swhDevCode=queueRow.getString("swh_dev_code");
    if(1==swhDmdType||4==swhDmdType){
      DataRow checkColourParams=DataRowImpl.create();
      checkColourParams.setString("ref_code",queueRow.getString("ref_code"));
      DataTable colourRecordTable=getLightColourUseRecordsByRefCode(checkColourParams);
      if(!colourRecordTable.isEmpty()){
        //查找主颜色或当前设备的颜色记录
        DataRow colourRecordRow=colourRecordTable.stream().filter(row->"-".equals(row.getString("swh_dev_code"))||swhDevCode.equals(row.getString("swh_dev_code"))).findAny().orElse(null);
        if(colourRecordRow==null){
          return;
        }
        // The main record is kept while any open queue row of the same order, op type and
        // definition type remains. queueRow supplies those bind values.
        if("-"
            .equals(colourRecordRow.getString("swh_dev_code"))){
          String sql="select 1 \n"
              + "from wms_swh_queue\n"
              + "where is_del ='n' and queue_status in (0,1,2)\n"
              + "and swh_op_type =:swh_op_type\n"
              + "and swh_dmd_type =:swh_dmd_type\n"
              + "and ref_code=:ref_code\n";
          //当前作业单的主颜色还有其它备货数据正在执行，故不删除
          if(masterDaoHelper.hasData(sql, queueRow)){
            return;
          }
        }
        // A device-specific record is kept while open queue rows for that same device and order
        // remain.
        if(swhDevCode.equals(colourRecordRow.getString("swh_dev_code"))){
          String sql="select 1 \n"
              + "from wms_swh_queue\n"
              + "where is_del ='n' and queue_status in (0,1,2)\n"
              + "and swh_op_type =:swh_op_type\n"
              + "and swh_dmd_type =:swh_dmd_type\n"
              + "and ref_code=:ref_code\n"
              + "and swh_dev_code=:swh_dev_code";
          //当前设备颜色中还有其它数据需要备货，故不删除
          if(masterDaoHelper.hasData(sql, queueRow)){
            return;
          }
        }
        DataRow delRow=DataRowImpl.create();
        // The record to delete is identified by its swh_colour_use_id, passed under the
        // old_swh_colour_use_id key.
        delRow.setObject("old_swh_colour_use_id",colourRecordRow.getObject("swh_colour_use_id"));
        masterDaoHelper.deleteTable("bs_swh_colour_use",delRow);
      }
    }

  }

  /**获取当前灯光货架熄灯的颜色数据*/
  public DataRow getLightOffColourCodeBySwhDmdCode(DataRow params) {
    DataRow checkParams=DataRowImpl.create();
    checkParams.setString("swh_dmd_code",params.getString("swh_dmd_code"));
    // The light-off colour is the valid colour of class 1 for the definition.
    checkParams.setInt("swh_colour_cls", 1);
    String sql="select swh_colour_code from bs_swh_colour where swh_dmd_code =:swh_dmd_code and is_valid='y' and swh_colour_cls =:swh_colour_cls";
    DataRow lightOffColourRow=masterDaoHelper.selectOne(sql,checkParams);
    if(lightOffColourRow==null){
      // Distinguishes the two failures: class 1 colours that exist but are all invalid raise
      // wms.msg.0904, and no class 1 colour at all raises wms.msg.0903.
      sql="select 1 from bs_swh_colour where swh_dmd_code =:swh_dmd_code and swh_colour_cls =:swh_colour_cls";
      if(masterDaoHelper.hasData(sql,checkParams)){
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0904",new Object[]{checkParams.getString("swh_dmd_code"),messageHelper.get("swh_colour_cls.1")}));
      }
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0903",new Object[]{checkParams.getString("swh_dmd_code"),messageHelper.get("swh_colour_cls.1")}));
    }
    return lightOffColourRow;
  }

  /** 对指定灯光货架指定储位熄灯 --- 已弃用*/
  @Deprecated
  public void lightOffShelfStorelocOne(DataRow params) {
    checkHelper.checkParams(params,new String[]{"org_code","store_code","storeloc_code"},3L);
    DataRow drStoreloc=checkHelper.checkData("bs_storeloc",params,9L);
    // The location's swh_dmd_type is checked against 1 through checkStat before its device code is
    // copied into params for the post service.
    checkHelper.checkStat(drStoreloc,"storeloc_code","swh_dmd_type",1);
    params.setString("swh_dev_code",drStoreloc.getString("swh_dev_code"));
    lightShelfPostImplService.singleStorelocLightOff(params);
  }

  /** 对指定灯光货架指定储位集合熄灯 --- 已弃用*/
  @Deprecated
  public void lightOffShelfStorelocs(DataRow params) {
    checkHelper.checkParams(params,new String[]{"org_code","storeloc_codes"},3L);
    DataTable storelocCodes=params.getObject("storeloc_codes",DataTable.class);
    // is_light_off="y" is what separates this call from lightOnShelfStorelocs, which calls the
    // same detailStorelocLight method without the flag.
    params.setString("is_light_off","y");
    lightShelfPostImplService.detailStorelocLight(params, storelocCodes);
  }

  /** 对指定灯光货架指定储位点灯 --- 已弃用*/
  @Deprecated
  public void lightOnShelfStorelocOne(DataRow params) {
    checkHelper.checkParams(params,new String[]{"org_code","store_code","storeloc_code","swh_colour_code"},3L);
    // Requires a colour code in addition to the location keys, and resolves the location the same
    // way as the light-off variant.
    DataRow drStoreloc=checkHelper.checkData("bs_storeloc",params,9L);

    checkHelper.checkStat(drStoreloc,"storeloc_code","swh_dmd_type",1);

    params.setString("swh_dev_code",drStoreloc.getString("swh_dev_code"));
    lightShelfPostImplService.singleStorelocLight(params);
  }

  /** 对指定灯光货架指定储位集合点灯  --- 已弃用*/
  @Deprecated
  public void lightOnShelfStorelocs(DataRow params) {
    checkHelper.checkParams(params,new String[]{"org_code","storeloc_codes","swh_colour_code"},3L);
    DataTable storelocCodes=params.getObject("storeloc_codes",DataTable.class);
    lightShelfPostImplService.detailStorelocLight(params,storelocCodes);
  }

  /**
   * Returns "" for a missing column, so the "y".equals checks need no null handling.
   */
  private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
    return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
  }
}
