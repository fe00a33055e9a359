/*
 * Manages storage locations as master data, with a child list of materials assigned to each
 * location. The constructor sets up several things: the main select with joined display names,
 * default values for new rows, and reference and relation checks. It also registers the
 * bs_storeloc_mtrl sub-model with its own select and material check. After each insert or update
 * of a material row, afterUpdateRow checks the location, then compares the location classes of all
 * rows holding the same material in the same store and organization, and rejects some mixes.
 * getDsSwh answers a POST request telling the client whether a location should be read-only, based
 * on its swh_dmd_type.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 库位
 */
@DataModel("bs/bsStoreloc")
public class BsStorelocModel extends MasterDataModel {

    public BsStorelocModel() {
        super();
        setModelCode("bs_storeloc");
        // Every joined table is left joined, so a location whose spec, subzone, rack, store or
        // organization is missing still appears, with that name column null. Subzone, rack, spec
        // and store are matched on org_code as well as their code, and subzone and rack also on
        // store_code, so a same-coded record in another organization or store is not picked up.
        setBaseSelectSql("select bs_storeloc.*,\n" +
                "bs_specs_hd.specs_name, \n" +
                "bs_storesub.storesub_name,\n" +
                "bs_storerack.storerack_name,\n" +
                "bs_store.store_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_storeloc\n" +
                "left join ims_org on bs_storeloc.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_storeloc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_storeloc.updated_by=vi_updated_name.user_code\n" +
                "left join bs_specs_hd on bs_storeloc.specs_code =bs_specs_hd.specs_code and bs_storeloc.org_code =bs_specs_hd.org_code \n" +
                "left join bs_storesub on bs_storeloc.storesub_code = bs_storesub.storesub_code and bs_storeloc.org_code = bs_storesub.org_code and bs_storesub.store_code = bs_storeloc.store_code\n" +
                "left join bs_storerack on bs_storeloc.storerack_code = bs_storerack.storerack_code and bs_storeloc.org_code = bs_storerack.org_code and bs_storerack.store_code = bs_storeloc.store_code\n" +
                "left join bs_store on bs_store.store_code = bs_storeloc.store_code and bs_store.org_code = bs_storeloc.org_code\n"
        );
        // Each new location starts valid (is_valid y), with storeloc_type 1, is_swh_loc n and
        // swh_loc_stat 0.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("storeloc_type", 1);
            values.setString("is_swh_loc", "n");
            values.setInt("swh_loc_stat", 0);
        });
        // Deletion is checked against bs_lpn_stock, and each listed code column is checked against
        // its own table. The long values are flags passed through CoreUtils.bitOr, and store_code
        // gets a different flag value from the other four relations.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(65545L)));
        addVerificationRule(new UpdateRelationVerificationRule("storesub_code", "bs_storesub",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("storerack_code", "bs_storerack",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("specs_code", "bs_specs_hd",
                CoreUtils.bitOr(9L)));
        // swh_loc_layer must fall between zero and DbConstants.INT_MAX_VALUE, checked with flag
        // 2048.
        addVerificationRule(new UpdateNumberVerificationRule("swh_loc_layer", 2048L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // The child select binds :storeloc_code, :org_code and :store_code, so it returns only the
        // material rows of one location in one store and organization, joined with material name
        // and description.
        SubDataModel bsStorelocMtrlModel = new SubDataModel("bs_storeloc_mtrl");
        bsStorelocMtrlModel.setBaseSelectSql("select bs_storeloc_mtrl.*, \n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_mtrl.mtrl_name, \n" +
                "bs_mtrl.mtrl_desc \n" +
                "from bs_storeloc_mtrl\n" +
                "left join ims_org on bs_storeloc_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_storeloc_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_storeloc_mtrl.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on bs_store.store_code = bs_storeloc_mtrl.store_code and bs_store.org_code = bs_storeloc_mtrl.org_code\n" +
                "left join bs_mtrl on bs_storeloc_mtrl.mtrl_code = bs_mtrl.mtrl_code and bs_storeloc_mtrl.org_code = bs_mtrl.org_code\n" +
                "where bs_storeloc_mtrl.storeloc_code = :storeloc_code \n" +
                "and bs_storeloc_mtrl.org_code = :org_code \n" +
                "and bs_storeloc_mtrl.store_code = :store_code" );
        add(bsStorelocMtrlModel);
        // The material relation check is added to the child model only, so it applies to material
        // rows; it also lists mtrl_name and mtrl_desc, the two columns the child select joins from
        // bs_mtrl.
        bsStorelocMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), new String[] {"mtrl_name", "mtrl_desc"}));
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Only changes to the material child model are handled, found by reference equality with
        // the registered sub-model, and only for insert and update. Deletes and changes to
        // location rows themselves pass through with no check here.
        if (event.getModel() == this.getModel("bs_storeloc_mtrl")) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                DataRow param = DataRowImpl.create();

                // The four key values are read from the changed row with
                // DataRowUtils.getStringOrOld; they feed both the location check and the
                // same-material query below.
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                String storeCode = DataRowUtils.getStringOrOld(dataRow,"store_code");
                String storelocCode = DataRowUtils.getStringOrOld(dataRow, "storeloc_code");
                String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
                //校验库位
                DataRow storelocParam = DataRowImpl.create();
                storelocParam.setString("model_code", "bs_storeloc");
                storelocParam.setLong("check_type", 32769L);
                storelocParam.setString("org_code",orgCode);
                storelocParam.setString("store_code",storeCode);
                storelocParam.setString("storeloc_code",storelocCode);
                // The location check runs with check_type 32769 against the row's organization,
                // store and location; its return value is not used here.
                checkHelper.checkData(storelocParam);

                param.setString("org_code", orgCode);
                param.setString("store_code", storeCode);
                param.setString("mtrl_code", mtrlCode);
                // Unlike the child select, this query has no storeloc_code filter: it gathers
                // every location-material row for the same material, store and organization. The
                // where clause tests columns of the joined ims_org, bs_store and bs_mtrl, so rows
                // whose organization, store or material have no match in those tables are left
                // out.
                String selectSql = "select bs_storeloc_mtrl.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc \n" +
                        "from "+ event.getModel().getTableName() +" left join ims_org on bs_storeloc_mtrl.org_code = ims_org.org_code \n" +
                        "left join bs_store on bs_store.store_code = bs_storeloc_mtrl.store_code and bs_store.org_code = bs_storeloc_mtrl.org_code\n" +
                        "left join bs_mtrl on bs_storeloc_mtrl.mtrl_code = bs_mtrl.mtrl_code and bs_storeloc_mtrl.org_code = bs_mtrl.org_code\n" +
                        " where ims_org.org_code=:org_code \n" +
                        "and bs_store.store_code = :store_code \n" +
                        "and bs_mtrl.mtrl_code = :mtrl_code";

                DataTable resultTable = masterDaoHelper.select(selectSql, param);

                // With zero or one matching row there is nothing to compare, so no class check is
                // made.
                if (resultTable.size() > 1) {
                    Map<Integer, List<DataRowImpl>> storelocClass = resultTable.stream().collect(Collectors.groupingBy(o->o.getInt("storeloc_class")));
                    Set<Integer> storelocClassKyes = storelocClass.keySet();
                    //库位类别恰好只有普通库位(1)和高库位(2)两种时才允许新增
                    boolean judge = storelocClassKyes.size()==2 && storelocClassKyes.contains(2) && storelocClassKyes.contains(1);
                    // Traced by the set of storeloc_class values found. {1,2} passes. {1,3} or
                    // {1,2,3} throws bs.msg.0204. {3}, {2,3} or {2} throws bs.msg.0321. Any set
                    // with neither 2 nor 3, such as {1}, throws nothing. Both messages are
                    // formatted with the material code and store code.
                    if (!judge) {
                        if (storelocClassKyes.contains(3) && storelocClassKyes.contains(1)) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0204", mtrlCode, storeCode));
                        } else if (storelocClassKyes.contains(3)) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0321", mtrlCode, storeCode));
                        } else if (storelocClassKyes.contains(2)) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0321", mtrlCode, storeCode));
                        }
                    }
                }
            }
        }
    }
    //根据分拣区用途判断库位是否只读
    @ResponseBody
    @RequestMapping(value = "/getDsSwh", method = RequestMethod.POST)
    public DataRow getDsSwh(@RequestBody Params params) {
        //返回参数
        DataRow result=new DataRowImpl();
        //校验参数params
        DataRow storelocParam = DataRowImpl.create();
        storelocParam.setString("model_code", "bs_storeloc");
        storelocParam.setLong("check_type", 0L);
        storelocParam.setString("org_code", params.getString("org_code"));
        storelocParam.setString("store_code", params.getString("store_code"));
        storelocParam.setString("storeloc_code", params.getString("storeloc_code"));
        // Here check_type 0 is used and the returned row is kept. The answer is readonly y only
        // when a row comes back, its swh_dmd_type is present and not empty, and
        // BsUtils.allowScanStorelocForSwhDmdType returns false for that type. A null row or a
        // missing type falls through to readonly n. For example, a row whose type the helper
        // rejects yields y, while the same row without swh_dmd_type yields n.
        DataRow bsStorelocRow = checkHelper.checkData(storelocParam);
        //判断分拣区用途
        if(bsStorelocRow!=null&&bsStorelocRow.existsAndNotEmpty("swh_dmd_type")&&!BsUtils.allowScanStorelocForSwhDmdType(bsStorelocRow.getInt("swh_dmd_type"))){
            //只读 y 是
            result.setString("readonly", "y");
            return result;
        }
        //只读 n 否
        result.setString("readonly", "n");
        return result;
    }
}
