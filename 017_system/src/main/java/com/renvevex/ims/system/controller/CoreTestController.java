/*
 * Exposes POST test endpoints under system/coreTest that exercise framework helpers and answer
 * with DataRow results. Data access goes through masterDaoHelper and the current user through
 * requestHelper, both inherited rather than declared here, while each injected helper serves one
 * endpoint. The base endpoint branches on the request's type value: db runs several reads against
 * ims_locale, and any other value fills constant fields. The other endpoints echo the request with
 * timestamps, bulk insert generated log rows, delegate to the code generation service, or call a
 * service method looked up by class name.
 */
package com.renvevex.ims.system.controller;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.util.PagingSelectProcessor;
import com.renvevex.ims.fa.web.util.ApiComponentHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.system.service.CodeGenerateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * CoreTestController 核心功能测试控制器
 */

@RestController
@RequestMapping("system/coreTest")
public class CoreTestController extends BaseController {

    /**
     * Read only by the non-db branch of the base endpoint.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private CodeGenerateService codeGenerateService;

    /**
     * Supplies the per-row log_code in testBatchInsert.
     */
    @Autowired
    private UuidHelper uuidHelper;

    @Autowired
    private AppBeanContext appBeanContext;

    /**
     * Invokes a service method given its class and method names, in testDynamicBean.
     */
    @Autowired
    private ApiComponentHelper apiComponentHelper;

    @IgnoreAuthorityCheck
    @IgnoreAuthentication
    @RequestMapping(value = "/testNone", method = RequestMethod.POST)
    public DataRow testNone(@RequestBody final Params params) {
        DataRow dataRow = DataRowImpl.create();
        Date currentDateTime = new Date();
        dataRow.setDate("current_time", currentDateTime);
        dataRow.setDate("current_time1", null);
        // The request parameters are copied in after the two date keys are set, and the value
        // addAll returns is what the endpoint answers with.
        return dataRow.addAll(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/base", method = RequestMethod.POST)
    public DataRow test(@RequestBody final Params params) {
        // Starts empty; when the request has no type key, this empty row is returned unchanged.
        DataRow result = Params.create();

        if (params.exists("type")) {
            String type = params.getString("type");
            // Only the exact string db takes the database branch; any other type, null included,
            // falls to the constant branch.
            if ("db".equals(type)) {
                result.setObject("current_date", masterDaoHelper.getServerDateTime());

                DataRow sParams = new DataRowImpl();
                // The named parameter :locale_code in the queries below is bound from sParams,
                // here to zh_CN.
                sParams.setString("locale_code", "zh_CN");

                DataRow selectRow = masterDaoHelper.selectOne("select * from ims_locale where locale_code=:locale_code", sParams);
                // locale_code is copied only when selectOne returned a row; on null the key stays
                // absent.
                if (null != selectRow) {
                    result.setString("locale_code", selectRow.getString("locale_code"));
                }

                // has_data is set to y only when the same query finds data; otherwise the key is
                // left out rather than set to n.
                if (masterDaoHelper.hasData("select * from ims_locale where locale_code=:locale_code", sParams)) {
                    result.setString("has_data", "y");
                }

                // Passes a limit of 10 with descending code order, and select_top records how many
                // rows the table holds.
                DataTable dataTable = masterDaoHelper.selectTop("select * from ims_locale order by locale_code desc", sParams, 10);
                result.setInt("select_top", dataTable.size());

                // Paged read of page 1 at 50 rows per page; the processor lambda receives a
                // DataTable and reads its first row without keeping it, so nothing from this read
                // reaches the result.
                PageConfig pageConfig = new PageConfig();
                pageConfig.setPageNo(1);
                pageConfig.setPageSize(50);
                masterDaoHelper.select("select * from ims_locale order by locale_code", pageConfig, (PagingSelectProcessor) (dataTable1) -> {
                    dataTable1.get(0);
                });
            } else {
                // Fixed sample values that do not depend on the request.
                result.setString("org_code", "001");
                result.setString("model_code", "bs_dev");
                result.setLong("check_type", 1L);
                result.setString("dev_code", "dev720");
                // Checks value 1 for the feed_type column through columnMapHelper; nothing from
                // the check is written to the result.
                columnMapHelper.checkColumnValue("feed_type", "1");
            }
        }

        return result;
    }

    @RequestMapping(value = "/generateCode", method = RequestMethod.POST)
    public DataRow generateCode(@RequestBody final Params params) {
        // Passes the whole request to CodeGenerateService and returns its row as is.
        return codeGenerateService.generateCode(params);
    }

    @IgnoreAuthorityCheck
    @IgnoreAuthentication
    @RequestMapping(value = "/testBatchInsert", method = RequestMethod.POST)
    public DataRow testBatchInsert(@RequestBody final Params params) {
        // Starts at capacity 16 and grows as the 5000 rows are added, all held in memory before
        // the single insert.
        Collection<DataRow> dataRowList = new ArrayList<>(16);
        // The counter runs 1 to 5000 inclusive and is written into remark, so each row can be told
        // apart by that number.
        for (int i = 1; i <= 5000; i++) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("log_code", uuidHelper.next());
            // The server time is read once per row, 5000 reads in all, so rows may carry slightly
            // different log_time values.
            dataRow.setDate("log_time", masterDaoHelper.getServerDateTime());
            dataRow.setString("log_type", "a");
            dataRow.setString("menu_code", "batch");
            // doc_code repeats the row's own log_code, read back from the value set just above.
            dataRow.setString("doc_code", dataRow.getString("log_code"));
            dataRow.setString("client_ip", "127.0.0.1");
            // user_code comes from the current request's user through the inherited requestHelper.
            dataRow.setString("user_code", requestHelper.getUser().getUserCode());
            dataRow.setString("active_url", "/system/imsJob/testJob");
            dataRow.setString("remark", Integer.toString(i));
            dataRowList.add(dataRow);
        }
        // All rows go to ims_log in one insertTable call; the response is a fresh empty row.
        masterDaoHelper.insertTable("ims_log", dataRowList);
        return DataRowImpl.create();
    }

    @IgnoreAuthorityCheck
    @IgnoreAuthentication
    @RequestMapping(value = "/testDynamicBean", method = RequestMethod.POST)
    public DataRow testDynamicBean(@RequestBody final Params params) throws ClassNotFoundException {
        DataRow dataRow = new DataRowImpl();

        // Calls doTest on the class named by this string, passing the still empty dataRow; invoke
        // declares ClassNotFoundException, which this method passes on to its caller.
        DataRow resultRow = apiComponentHelper.invoke("com.renvevex.ims.custom.server.demo.service.wpcl.MesApiService", "doTest", dataRow);
        // The returned row's values are merged into the same dataRow that was passed in, which
        // then becomes the response.
        dataRow.addAll(resultRow);

        return dataRow;
    }

}
