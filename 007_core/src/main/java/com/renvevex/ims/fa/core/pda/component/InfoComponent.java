/*
 * Builds a list of label/text rows (InfoEntity) for display, added through the addInfo overloads
 * and adjusted afterwards by the setLast* methods, which act on whichever row was added last.
 * BigDecimal text is turned into a string through a DataRow before it is stored. A lazily created
 * DataRow, autoUpdateInfoNames, maps a row name to the name used for updating it;
 * addAutoUpdateInfoNames and the four-argument addInfo fill it. appendScanInfo switches the
 * component's tag and name before adding a row, so the order of calls decides which tag the
 * component ends up with.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InfoComponent extends BaseComponent {

    /**
     * One display row with public fields; sort defaults to 0, and hide is "n" only when one of the
     * label/text constructors set it.
     */
    public static class InfoEntity {

        public String label;

        public String text;

        public String name;

        public String before;
        public String hide;

        public int sort;

        /**
         * Leaves every field unset, so hide stays null, unlike the other two constructors.
         */
        public InfoEntity() {
            super();
        }

        public InfoEntity(String label, String text) {
            super();
            this.label = label;
            this.text = text;
            this.hide = "n";
        }

        public InfoEntity(String label, String text, String name) {
            super();
            this.label = label;
            this.text = text;
            this.name = name;
            this.hide = "n";
        }

        public String getBefore() {
            return this.before;
        }

        public InfoEntity setBefore(String before) {
            this.before = before;
            return this;
        }

        public String getHide() {
            return this.hide;
        }

        public InfoEntity setHide(String hide) {
            this.hide = hide;
            return this;
        }

        public int getSort() {
            return this.sort;
        }

        public InfoEntity setSort(int sort) {
            this.sort = sort;
            return this;
        }
    }

    public InfoComponent() {
        super();

        setTag("infos");

        infos = new ArrayList<>();
    }

    public InfoComponent(String tag) {
        super();

        setTag(tag);

        infos = new ArrayList<>();
    }

    /**
     * 是否隐藏当前整行，默认否
     *
     * @param isHide
     * @return
     */
    public InfoComponent setLastInfoHide(String isHide) {
        // Does nothing when no row has been added yet; otherwise only the last row changes, so
        // call it right after the addInfo it should affect.
        if (infos != null && infos.size() > 0) {
            infos.get(infos.size() - 1).setHide(isHide);
        }
        return this;
    }

    public InfoComponent setLastSort(int sort) {
        // Same rule as setLastInfoHide: applies to the most recent row and is ignored on an empty
        // list.
        if (infos != null && infos.size() > 0) {
            infos.get(infos.size() - 1).setSort(sort);
        }
        return this;
    }

    public InfoComponent setLastInfoBefore(String before) {
        if (infos != null && infos.size() > 0) {
            infos.get(infos.size() - 1).setBefore(before);
        }
        return this;
    }

    /**
     * A blank row is a row with no label and a single newline as its text.
     */
    public InfoComponent addInfoBlankRow() {
        return addInfo(null, "\n");
    }

    public InfoComponent addInfoBlankRow(String name) {
        return addInfo(null, "\n", name);
    }

    public String url;

    public String getUrl() {
        return this.url;
    }

    public InfoComponent setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Created on first use by the getter or by addAutoUpdateInfoNames, so it is null only until
     * one of them runs, or after setAutoUpdateInfoNames is given null.
     */
    public DataRow autoUpdateInfoNames;

    public DataRow getAutoUpdateInfoNames() {
        if (autoUpdateInfoNames == null) {
            autoUpdateInfoNames = DataRowImpl.create();
        }
        return autoUpdateInfoNames;
    }

    public InfoComponent setAutoUpdateInfoNames(DataRow autoUpdateInfoNames) {
        this.autoUpdateInfoNames = autoUpdateInfoNames;
        return this;
    }

    public InfoComponent addAutoUpdateInfoNames(String... names) {
        if (autoUpdateInfoNames == null) {
            autoUpdateInfoNames = DataRowImpl.create();
        }

        // Each name maps to itself; a repeated name just rewrites the same key.
        for (String name : names) {
            autoUpdateInfoNames.setString(name, name);
        }
        return this;
    }

    public InfoComponent addInfo(InfoEntity infoEntity) {
        infos.add(infoEntity);
        return this;
    }

    public InfoComponent addInfo(Object label, Object text) {
        return addInfo(label, text, null);
    }

    public InfoComponent addInfo(Object label, Object text, String name) {

        // Only BigDecimal text is rerouted: it is stored in a throwaway DataRow under "value" and
        // read back with getString, so the stored text is whatever DataRow produces for that
        // number; other types fall through to toString.
        if (text != null && text instanceof BigDecimal) {
            DataRow row = DataRowImpl.create();
            row.setObject("value", text);
            text = row.getString("value");
        }

        // A null label or text stays null instead of becoming the string "null".
        infos.add(new InfoEntity(label == null ? null : label.toString(), text == null ? null : text.toString(), name));
        return this;
    }

    public InfoComponent addInfo(Object label, Object text, String name, String updateRowName) {
        addInfo(label, text, name);
        // Rows without a name are added but get no mapping; with a name, e.g. ("Qty", 5, "qty",
        // "qtyCol"), the map gets qty -> qtyCol, overwriting any earlier entry for qty.
        if (name != null) {
            getAutoUpdateInfoNames().setString(name, updateRowName);
        }
        return this;
    }

    /**
     * 向已存在的info中追加信息
     * @param label
     * @param text
     * @param name
     * @return
     */
    public InfoComponent appendScanInfo(Object label, Object text, String name) {
        // Each call resets the tag to "appendInfos" and the name to "scanInfo", overriding
        // whatever the constructor or an earlier setTag set.
        setTag("appendInfos");
        setName("scanInfo");
        return addInfo(label, text, name);
    }

    /**
     * Created empty by both constructors; setInfos can replace it, and the add methods assume it
     * is not null.
     */
    private List<InfoEntity> infos;

    public List<InfoEntity> getInfos() {
        return this.infos;
    }

    public InfoComponent setInfos(List<InfoEntity> infos) {
        this.infos = infos;
        return this;
    }

    /**
     * The overrides below only delegate to BaseComponent and return this as an InfoComponent, so
     * chains keep reaching addInfo and the setLast* methods.
     */
    @Override
    public InfoComponent setBaseData(String label, String name) {
        super.setBaseData(label, name);
        return this;
    }

    @Override
    public InfoComponent setBaseData(String tag, String label, String name) {
        super.setBaseData(tag, label, name);
        return this;
    }

    @Override
    public InfoComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public InfoComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public InfoComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public InfoComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public InfoComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public InfoComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    @Override
    public InfoComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public InfoComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public InfoComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }
}
