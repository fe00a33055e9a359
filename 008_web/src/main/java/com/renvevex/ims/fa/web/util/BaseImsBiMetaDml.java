/*
 * Queues edit-time BI metadata rows into ims_bi_meta together with their dependent rows. These are
 * a name message, a code-only ims_bi_meta_data row, an ims_bi_meta_data_def row holding the
 * content and its MD5 signature, and optionally a menu entry pointing at the BI container URL. add
 * strips all the auxiliary columns before the main row is queued. getArrayDml returns every inner
 * loader, including those nested under the menu loader, so they can run alongside this one.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.util.DigestUtils;

/**
 * 编辑期BI元数据对应的数据载入
 * 
 *
 */
public class BaseImsBiMetaDml extends Dml implements AdditionalDml {
    public static final String URL_PREFIX = "system/biContainer/bi_meta_code/";
    public static final String UI_META_NAME_KEY_PREFIX = "bi_meta_name_key.";

    private BaseImsMessageDml messageDml = new BaseImsMessageDml();
    private Dml biMetaDataDml = new Dml("ims_bi_meta_data");
    private Dml biMetaDataDefDml = new Dml("ims_bi_meta_data_def");
    private BaseImsMenuDml menuDml = new BaseImsMenuDml();

    public BaseImsBiMetaDml() {
        super("ims_bi_meta");
        setKeyColumns(new String[] { "bi_meta_code" });
        setCompareColumns(new String[] { "is_preset", "is_modified" });
        // An existing row counts as changed only when the compared columns differ and its stored
        // is_modified is "n"; rows stored with any other is_modified value are treated as
        // unchanged.
        setColumnCompare(new ColumnCompareImpl() {
            @Override
            public boolean unEqual(final Dml dml, final DataRow existsRow, final ScriptParams writeRow) {
                return (super.unEqual(dml, existsRow, writeRow) && "n".equals(existsRow.getString("is_modified")));
            }
        });
        biMetaDataDml.setKeyColumns(new String[] { "bi_meta_code" });
        biMetaDataDefDml.setKeyColumns(new String[] { "bi_meta_code" });
        // Definition rows are compared on bi_meta_sig alone, which is the digest computed in add.
        biMetaDataDefDml.setCompareColumns(new String[] { "bi_meta_sig" });
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        if (dataRow.existsAndNotEmpty("bi_meta_name")) {
            dataRow.setString("bi_meta_name_key", UI_META_NAME_KEY_PREFIX + dataRow.getString("bi_meta_code"));
            ScriptParams row = messageDml.add(dataRow.getString("bi_meta_name_key"), dataRow.getString("bi_meta_name"));
            row.setString("msg_type", "c");
        }

        // Defaults are filled only for columns that are absent, so values the caller supplied are
        // kept.
        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_modified")) {
            dataRow.setString("is_modified", "n");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // The data row holds only the code; one is queued for each call.
        ScriptParams miRow = new ScriptParams(ScriptType.INSERT);
        miRow.setString("bi_meta_code", dataRow.getString("bi_meta_code"));
        this.biMetaDataDml.add(miRow);

        // Carries the content object and its signature, typed INSERT_OR_UPDATE unlike the plain
        // INSERT data row above.
        ScriptParams miDefRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        miDefRow.setString("bi_meta_code", dataRow.getString("bi_meta_code"));
        miDefRow.setObject("bi_meta_data", dataRow.getObject("bi_meta_data"));
        byte[] buff;
        // Only text delay loaders are hashed, as UTF-8 bytes; anything else, including a missing
        // value, hashes an empty array, so all such rows share one signature.
        if (miDefRow.isNotNull("bi_meta_data")
                && miDefRow.getObject("bi_meta_data") instanceof TextResourceDelayLoaderImpl) {
            TextResourceDelayLoaderImpl loader = miDefRow.getObject("bi_meta_data",
                    TextResourceDelayLoaderImpl.class);
            buff = ((String) loader.getData()).getBytes(StandardCharsets.UTF_8);
        }
        else {
            buff = new byte[0];
        }

        miDefRow.setString("bi_meta_sig", DigestUtils.md5DigestAsHex(buff));
        this.biMetaDataDefDml.add(miDefRow);

        // The presence of any one of these menu columns turns on menu creation for this BI entry.
        boolean isMenu = dataRow.exists("menu_code") || dataRow.exists("menu_sort") || dataRow.exists("menu_name")
                || dataRow.exists("system_code") || dataRow.exists("parent_menu_code")
                || dataRow.exists("support_org");
        if (isMenu) {
            // For code "sales" the URL becomes "system/biContainer/bi_meta_code/sales", and
            // without a non-empty menu_code the menu code is also "sales".
            String url = URL_PREFIX + dataRow.getString("bi_meta_code");
            String menuCode = dataRow.existsAndNotEmpty("menu_code") ? dataRow.getString("menu_code")
                    : dataRow.getString("bi_meta_code");
            // An empty or missing menu_name falls back to bi_meta_name.
            String menuName = dataRow.existsAndNotEmpty("menu_name") ? dataRow.getString("menu_name")
                    : dataRow.getString("bi_meta_name");
            MenuDto menu = new MenuDto(menuCode, dataRow.getInt("menu_sort"), menuName, "i", url, "", true, false, false,
                    dataRow.getString("system_code"), dataRow.getString("parent_menu_code"));
            // A missing or empty support_org defaults to "n"; only exactly "y" turns org support
            // on.
            if (dataRow.notExistsOrIsEmpty("support_org")) {
                dataRow.setString("support_org", "n");
            }
            menu.setSupportOrg("y".equals(dataRow.getString("support_org")));

            // Each BI menu gets select and export authorities, both with service URL ".".
            menu.addAuthority("select", ".");
            menu.addAuthority("export", ".");

            this.menuDml.add(menu);
        }

        // These columns are removed so ims_bi_meta receives only its own columns; the content now
        // lives in the definition row.
        dataRow.remove(new String[] { "bi_meta_name", "bi_meta_data", "menu_code", "menu_sort", "menu_name",
                "system_code", "parent_menu_code", "support_org" });
        return super.add(dataRow);
    }
    
    /**
     * The order is message, data, definition and menu loaders, then the menu loader's own inner
     * loaders; 16 is only the initial capacity.
     */
    public Dml[] getArrayDml() {
        Collection<Dml> dmList = new ArrayList<>(16);
        dmList.add(this.messageDml);
        dmList.add(this.biMetaDataDml);
        dmList.add(this.biMetaDataDefDml);
        dmList.add(this.menuDml);
        for (Dml dml : this.menuDml.getArrayDml()) {
            dmList.add(dml);
        }
        Dml[] arrayDml = new Dml[dmList.size()];
        dmList.toArray(arrayDml);
        return arrayDml;
    }
}
