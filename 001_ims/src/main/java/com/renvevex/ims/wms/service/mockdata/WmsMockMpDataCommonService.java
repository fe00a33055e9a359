/*
 * Prepares, locks and saves simulated wave-picking data for a given document. checkStoreData and
 * checkMtrlData validate comma-separated owner and material code lists against their master
 * tables. getMtrlKeyDtTable and lockLpnStockByWaveRefType branch on wave_ref_type. Type 1 goes to
 * the production-document service, and type 10 looks up bs_mo and then picks a return-back,
 * universal, SMT or non-IMS service from include_pos and phase_type. Every public method writes
 * extra keys into the caller's params row, and the lock result is read back from params after the
 * delegate has run. checkByWaveRefType and saveByWaveRefType then pass the data to
 * WmsWavePickByLpnService, and saving runs in a master transaction.
 */
package com.renvevex.ims.wms.service.mockdata;

import com.renvevex.ims.common.service.wms.wavemanage.WmsWavePickByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMockMpDataCommonService extends BaseService {

    /**
     * These limits count the entries after splitting on commas and are enforced before any
     * database lookup: 21 owner codes throw at once, while exactly 20 go on to be checked.
     */
    private static final int MAX_STORE_NUM = 20;
    private static final int MAX_MTRL_NUM = 50;

    /**
     * Column name written onto each deduplicated row by getMtrlKeyDtTable, so callers can read the
     * material document key without recomputing it.
     */
    public static final String MTRL_MN_KEY = "mtrl_mn_key";

    /**
     * Key in params where lockLpnStockByWaveRefType looks for the locked LPN stock table once the
     * chosen service has run.
     */
    public static final String LOCK_MP_LPN_STOCK_DATA_TABLE = "lock_mp_lpn_stock_data_table";

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsWavePickByLpnService wmsWavePickByLpnService;

    @Autowired
    private WmsMockMpThreadByMnProdService wmsMockMpThreadByMnProdService;

    @Autowired
    private WmsMockMpThreadByNotImsMoMpService wmsMockMpThreadByNotImsMoMpService;
    @Autowired
    private WmsMockMpThreadBySmtMoMpForDiffService wmsMockMpThreadBySmtMoMpForDiffService;
    @Autowired
    private WmsMockMpThreadByUniversalMoMpForDiffService wmsMockMpThreadByUniversalMoMpForDiffService;
    @Autowired
    private WmsMockMpThreadByReturnBackMoMpService wmsMockMpThreadByReturnBackMoMpService;

    public WmsMockMpDataCommonService() {
        super();
    }

    /**
     * 配货任务模拟，检查货主数据
     */
    public void checkStoreData(final DataRow params) {

        checkHelper.checkParams(params, new String[]{"org_code"
            , "store_codestr"}, 3L);
        String orgCode =  params.getString("org_code");
        //store_codestr 如果是多个用“,“分隔
        String[]  storeList =  params.getString("store_codestr").split(",");

        //最多只能有20个货主
        if(storeList.length > MAX_STORE_NUM){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2091"
                    ,messageHelper.getColumn( "store_code")
                    ,WmsMockMpDataCommonService.MAX_STORE_NUM));
        }
        // A single check row is reused, with store_code overwritten on each pass so that every
        // lookup sees exactly one code. Duplicate codes are simply checked twice.
        DataRow checkParams = DataRowImpl.create()
                .setString( "org_code",orgCode );
        for (String storeCode : storeList) {
            checkHelper.checkData( "bs_store"
                    ,checkParams.setString( "store_code",storeCode )
                    ,66057L );
        }

    }
    /**
     * Same procedure as checkStoreData but for materials: at most 50 codes from mtrl_codestr, each
     * checked against bs_mtrl with option 9L.
     */
    public void checkMtrlData(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"
                , "mtrl_codestr"}, 3L);

        String orgCode =  params.getString("org_code");

        String[]  mtrlList =  params.getString("mtrl_codestr").split(",");


        //最多只能有50个物料
        if(mtrlList.length > MAX_MTRL_NUM){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2091"
                    ,messageHelper.getColumn( "mtrl_code")
                    ,WmsMockMpDataCommonService.MAX_MTRL_NUM));
        }
        DataRow checkParams = DataRowImpl.create()
                .setString( "org_code",orgCode );
        for (String mtrlCode : mtrlList) {
            checkHelper.checkData( "bs_mtrl"
                    ,checkParams.setString( "mtrl_code",mtrlCode )
                    ,9L);
        }

    }

    /**
     * Returns material rows reduced to one per material document key, with that key stored in
     * MTRL_MN_KEY. Any wave_ref_type other than 1 or 10 returns an empty table. The method mutates
     * params: it sets mn_code, and for type 10 it also sets mo_code and merges in every bs_mo
     * column.
     */
    public DataTable getMtrlKeyDtTable(final DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code"
            ,"ref_mn_code"
            ,"wave_ref_type"},3L);

        String orgCode = params.getString( "org_code" );
        String mnCode = params.getString( "ref_mn_code" );
        int waveRefType = params.getInt( "wave_ref_type" );

        // Copies ref_mn_code into mn_code in the shared params row before any delegate reads it.
        params.setString( "mn_code", mnCode);

        final DataTable mtrlKeyDtTable = new DataTable();
        if( 1 == waveRefType ){
            // 按物料单据键去重后作为锁定依据
            DataTable mtrlDtTable = wmsMockMpThreadByMnProdService.getAllotMtrlDtTable(params);
            // The TreeSet compares rows only by their key and keeps the first row for each key,
            // and the list built from it is ordered by key rather than by source order. For
            // example, rows keyed B, A, B give [A, first B]. A null key would make the comparison
            // throw.
            final List<DataRowImpl> mtrlKeyDtList = mtrlDtTable.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing( drMtrlDt-> wmsMockMpThreadByMnProdService.getMtrlMnKey( drMtrlDt))))
                    , ArrayList<DataRowImpl>::new));

            // The key is computed again and stored on each surviving row so that it travels with
            // the row under MTRL_MN_KEY.
            mtrlKeyDtList.forEach( drMtrlDt ->{
                String key = wmsMockMpThreadByMnProdService.getMtrlMnKey( drMtrlDt );
                drMtrlDt.setString( MTRL_MN_KEY, key );
            });
            mtrlKeyDtTable.addRows( mtrlKeyDtList );
        }

        // For type 10, ref_mn_code is also treated as a bs_mo mo_code. That row is fetched with
        // option 1L and merged into params, so the delegate services see its columns.
        if( 10 == waveRefType ){
            params.setString( "mo_code", mnCode );
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString( "org_code", orgCode );
            drBsMo.setString( "mo_code", mnCode );
            drBsMo = checkHelper.checkData( "bs_mo", drBsMo, 1L );
            params.addAll( drBsMo );
            int phaseType = drBsMo.getInt( "phase_type" );
            boolean includePos = 1 == drBsMo.getInt( "include_pos" );
            //不包单时走退回模拟逻辑
            if(!includePos){
                DataTable mtrlDtTable = wmsMockMpThreadByReturnBackMoMpService.getAllotMtrlDtTable(params);
                final List<DataRowImpl> mtrlKeyDtList = mtrlDtTable.stream()
                        .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing( drMtrlDt-> wmsMockMpThreadByReturnBackMoMpService.getMtrlMnKey( drMtrlDt))))
                                , ArrayList<DataRowImpl>::new));

                mtrlKeyDtList.forEach( drMtrlDt ->{
                    String key = wmsMockMpThreadByReturnBackMoMpService.getMtrlMnKey( drMtrlDt );
                    drMtrlDt.setString( MTRL_MN_KEY, key );
                });

                mtrlKeyDtTable.addRows( mtrlKeyDtList );
                return mtrlKeyDtTable;
            }

            // Phase types 1, 2 and 3 each select one service. Any other phase_type returns an
            // empty table without an error, unlike lockLpnStockByWaveRefType, which throws in that
            // case.
            if(1 == phaseType){
                DataTable mtrlDtTable = wmsMockMpThreadByUniversalMoMpForDiffService.getAllotMtrlDtTable(params);
                List<DataRowImpl> mtrlKeyDtList = mtrlDtTable.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing( drMtrlDt-> wmsMockMpThreadByUniversalMoMpForDiffService.getMtrlMnKey( drMtrlDt))))
                        , ArrayList<DataRowImpl>::new));
                mtrlKeyDtList.forEach( drMtrlDt ->{
                    String key = wmsMockMpThreadByUniversalMoMpForDiffService.getMtrlMnKey( drMtrlDt );
                    drMtrlDt.setString( MTRL_MN_KEY, key );
                });
                mtrlKeyDtTable.addRows( mtrlKeyDtList );
            }
            if(2 == phaseType){
                DataTable mtrlDtTable = wmsMockMpThreadBySmtMoMpForDiffService.getAllotMtrlDtTable(params);
                List<DataRowImpl> mtrlKeyDtList = mtrlDtTable.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing( drMtrlDt-> wmsMockMpThreadBySmtMoMpForDiffService.getMtrlMnKey( drMtrlDt))))
                        , ArrayList<DataRowImpl>::new));
                mtrlKeyDtList.forEach( drMtrlDt ->{
                    String key = wmsMockMpThreadBySmtMoMpForDiffService.getMtrlMnKey( drMtrlDt );
                    drMtrlDt.setString( MTRL_MN_KEY, key );
                });
                mtrlKeyDtTable.addRows( mtrlKeyDtList );
            }
            if(3 == phaseType){
                DataTable mtrlDtTable = wmsMockMpThreadByNotImsMoMpService.getAllotMtrlDtTable(params);
                List<DataRowImpl> mtrlKeyDtList = mtrlDtTable.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing( drMtrlDt-> wmsMockMpThreadByNotImsMoMpService.getMtrlMnKey( drMtrlDt))))
                        , ArrayList<DataRowImpl>::new));
                mtrlKeyDtList.forEach( drMtrlDt ->{
                    String key = wmsMockMpThreadByNotImsMoMpService.getMtrlMnKey( drMtrlDt );
                    drMtrlDt.setString( MTRL_MN_KEY, key );
                });
                mtrlKeyDtTable.addRows( mtrlKeyDtList );
            }
        }

        return mtrlKeyDtTable;

    }

    /**
     * 锁定
     */
    public DataTable lockLpnStockByWaveRefType(final  DataRow params){

        checkHelper.checkParams(params, new String[]{"org_code"
                ,"ref_mn_code"
                ,"wave_ref_type"},3L);

        String orgCode =  params.getString( "org_code" );
        String mnCode = params.getString( "ref_mn_code" );
        int waveRefType = params.getInt( "wave_ref_type" );

        params.setString( "ref_code", mnCode );
        params.setString( "is_lock_mg_type_lpn", "y" );

        DataTable lockMpLpnStockTable  = new DataTable();
        if( 1 == waveRefType ){
            wmsMockMpThreadByMnProdService.lockLpnByRecommend( params );
        }
        if( 10 == waveRefType ){
            // The bs_mo row is read here only to choose a branch, and unlike in getMtrlKeyDtTable
            // its columns are not merged into params.
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString( "org_code", orgCode );
            drBsMo.setString( "mo_code", mnCode );
            drBsMo = checkHelper.checkData( "bs_mo", drBsMo, 1L );
            int phaseType = drBsMo.getInt( "phase_type" );
            boolean includePos = 1 == drBsMo.getInt( "include_pos" );

            //不包单时走退回锁定逻辑
            if(!includePos){
                wmsMockMpThreadByReturnBackMoMpService.lockLpnByRecommend( params );
                lockMpLpnStockTable = params.getObject(LOCK_MP_LPN_STOCK_DATA_TABLE,DataTable.class);
                return lockMpLpnStockTable;
            }

            if(1 == phaseType){
                wmsMockMpThreadByUniversalMoMpForDiffService.lockLpnByRecommend( params );
            }else if(2 == phaseType){
                wmsMockMpThreadBySmtMoMpForDiffService.lockLpnByRecommend( params );
            }else if(3 == phaseType){
                wmsMockMpThreadByNotImsMoMpService.lockLpnByRecommend( params );
            }else{
                // An unsupported phase_type stops the lock with a message naming the order's
                // mo_code, its phase_code and the display name of the phase_type value.
                String message = messageHelper.getAsFormat( "bs.msg.1132", drBsMo.getString( "mo_code" )
                        ,drBsMo.getString( "phase_code" )
                        ,columnMapHelper.getColumnValueName( "phase_type"
                                , drBsMo.getInt( "phase_type" ) ) );
                throw new BusinessException( message );
            }
        }

        // For a wave_ref_type other than 1 or 10 no service runs, and the result is whatever
        // params already held under the key.
        lockMpLpnStockTable = params.getObject(LOCK_MP_LPN_STOCK_DATA_TABLE,DataTable.class);
        return lockMpLpnStockTable;
    }

    /**
     * Builds drWaveMtrl as a copy of the stock row plus pmn_code and wave_ref_type. It then sets
     * pick_class 1 and is_skip_over "y" in params and copies in the row's lpn_id and lpn before
     * asking WmsWavePickByLpnService to check the LPN. These keys stay in params after the call
     * returns.
     */
    public void checkByWaveRefType(DataRow params,DataRow drLpnStock){
        checkHelper.checkParams(params, new String[]{"org_code"
                ,"ref_mn_code"
                ,"wave_ref_type"},3L);

        String  mnCode = params.getString( "ref_mn_code" );
        int waveRefType = params.getInt( "wave_ref_type" );

        DataRow drWaveMtrl = DataRowImpl.create().addAll( drLpnStock )
                .setString( "pmn_code", mnCode )
                .setInt( "wave_ref_type", waveRefType );

        params.setInt( "pick_class", 1);
        params.setString( "is_skip_over", "y");
        params.addAll( drLpnStock, new String[]{"lpn_id", "lpn"} );
        wmsWavePickByLpnService.checkLpnByPickAndAlloc( params,drWaveMtrl );
    }

    /**
     * Runs in a master transaction, so everything savePickAndAllocByWaveRefType writes either
     * commits or fails as one unit.
     */
    @MasterTransactional
    public void saveByWaveRefType(final  DataRow params){

        checkHelper.checkParams(params, new String[]{"org_code"
                ,"ref_mn_code"
                ,"wave_ref_type"},3L);

        int waveRefType = params.getInt( "wave_ref_type" );
        String mnCode = params.getString( "ref_mn_code" );
        params.setString( "pmn_code", mnCode );

        setEvtCodeAndOptSrcTypeByWaveRefType(params,waveRefType);
        // For a wave_ref_type with no mapping, such as 10, opt_src_type keeps whatever the caller
        // set. aopt_src_type is copied only when that value is non-empty.
        if( params.existsAndNotEmpty("opt_src_type") ){
            params.setObject( "aopt_src_type", params.getObject( "opt_src_type" ) );
        }
        wmsWavePickByLpnService.savePickAndAllocByWaveRefType( params );
    }

    /**
     * Maps wave_ref_type to an operation source type and event code. Types 1 to 5 give 11 and 13
     * to 16, with EVT_WMS00016 to 00020; type 6 gives 17 with EVT_WMS00046, and type 11 gives 32
     * with EVT_WMS00037. For example, type 3 sets opt_src_type 14 and evt_code EVT_WMS00018, while
     * an unmapped type changes neither value.
     */
    private void setEvtCodeAndOptSrcTypeByWaveRefType(DataRow newParams, int waveRefType){

        if( 1 == waveRefType ){
            newParams.setInt( "opt_src_type", 11 );
            newParams.setString( "evt_code", "EVT_WMS00016" );
        }else if( 2 == waveRefType ){
            newParams.setInt( "opt_src_type", 13 );
            newParams.setString( "evt_code", "EVT_WMS00017" );
        }else if( 3 == waveRefType ){
            newParams.setInt( "opt_src_type", 14 );
            newParams.setString( "evt_code", "EVT_WMS00018" );
        }else if( 4 == waveRefType ){
            newParams.setInt( "opt_src_type", 15 );
            newParams.setString( "evt_code", "EVT_WMS00019" );
        }else if( 5 == waveRefType ){
            newParams.setInt( "opt_src_type", 16 );
            newParams.setString( "evt_code", "EVT_WMS00020" );
        }else if( 6 == waveRefType ){
            newParams.setInt( "opt_src_type", 17 );
            newParams.setString( "evt_code", "EVT_WMS00046" );
        }else if( 11 == waveRefType ){
            newParams.setInt( "opt_src_type", 32 );
            newParams.setString( "evt_code", "EVT_WMS00037" );
        }

    }


}
