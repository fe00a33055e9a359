/*
 * Collects what one PDA screen response carries: a step model, a form, lists of tables, buttons
 * and info components, one dialog, one cache component, one skip component and the column codes to
 * take from cached data. List fields stay null until the first add call creates them, so code that
 * reads them must allow for null. Set methods replace a whole list or a single component. PdaUtils
 * builds or receives one of these per response and stores it in the result row under pda_html_vo.
 */
package com.renvevex.ims.fa.core.pda.util;

import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * PDA移动端UI构建VO对象
 *
 *
 */
public class PdaHtmlVo {
    private PdaStepModel   stepModel;
    private FormComponent  formComponent;
    private List<TableComponent> tableComponents;
    private List<ButtonComponent> buttonComponents;
    private List<InfoComponent> infoComponents;
    private DialogComponent dialogComponent;
    private CacheComponent cacheComponent;
    private SkipComponent skipComponent;
    private List<String>    pdaDataRepeatColumns;

    public List<String> getPdaDataRepeatColumns() {
        return pdaDataRepeatColumns;
    }

    public void setPdaDataRepeatColumns(List<String> pdaDataRepeatColumns) {
        this.pdaDataRepeatColumns = pdaDataRepeatColumns;
    }

    // 新增从缓存中需要取的属性值
    public PdaHtmlVo addPdaDataRepeatColumns(String... repeatColumnCodes) {
        // Each code is kept once, in the order first added; adding "a", "b", "a" to an empty list
        // gives [a, b]. contains() makes each add scan the whole list.
        if (this.pdaDataRepeatColumns == null) {
            this.pdaDataRepeatColumns = new ArrayList<>();
        }
        for (String repeatColumnCode : repeatColumnCodes) {
            if (!this.pdaDataRepeatColumns.contains(repeatColumnCode)) {
                this.pdaDataRepeatColumns.add(repeatColumnCode);
            }
        }
        return this;
    }

    // 设置步骤属性
    public PdaHtmlVo addStep(String lastStep, String currentStep, String nextStep, String returnStep) {
        // A new step model replaces the old one instead of being changed in place, so a step model
        // obtained earlier through getStepModel keeps its old values.
        PdaStepModel newStepModel = new PdaStepModel();
        newStepModel.setLastStep(lastStep);
        newStepModel.setCurrentStep(currentStep);
        newStepModel.setNextStep(nextStep);
        newStepModel.setReturnStep(returnStep);
        this.stepModel = newStepModel;
        return this;
    }

    /**
     * Unlike the four-argument overload, this returns void and stores the caller's object itself,
     * so later changes to that object are seen here.
     */
    public void addStep(PdaStepModel stepModel) {
        this.stepModel = stepModel;
    }

    // 创建按钮并显示
    public void addShowButtonComponent(String... names) {
        // Each name gives a new ButtonComponent with hide "n" and only a name. Repeating a name
        // adds a second button, since there is no duplicate check as in addPdaDataRepeatColumns.
        for (String name : names) {
            ButtonComponent buttonComponent = new ButtonComponent();
            buttonComponent.setHide("n");
            buttonComponent.setName(name);
            addButtonComponent(buttonComponent);
        }
    }

    public PdaHtmlVo addButtonComponent(ButtonComponent buttonComponent) {
        if (buttonComponents == null) {
            buttonComponents = new ArrayList<>();
        }
        buttonComponents.add(buttonComponent);
        return this;
    }

    public PdaHtmlVo addInfoComponent(InfoComponent infoComponent) {
        if (infoComponents == null) {
            infoComponents = new ArrayList<>();
        }
        infoComponents.add(infoComponent);
        return this;
    }

    public PdaHtmlVo addTableComponent(TableComponent tableComponent) {
        if (tableComponents == null) {
            tableComponents = new ArrayList<>();
        }
        tableComponents.add(tableComponent);
        return this;
    }

    public SkipComponent getSkipComponent() {
        return skipComponent;
    }

    public void setSkipComponent(SkipComponent skipComponent) {
        this.skipComponent = skipComponent;
    }

    public CacheComponent getCacheComponent() {
        return cacheComponent;
    }

    public void setCacheComponent(CacheComponent cacheComponent) {
        this.cacheComponent = cacheComponent;
    }

    public DialogComponent getDialogComponent() {
        return dialogComponent;
    }

    public void setDialogComponent(DialogComponent dialogComponent) {
        this.dialogComponent = dialogComponent;
    }

    public List<InfoComponent> getInfoComponents() {
        return infoComponents;
    }

    public void setInfoComponents(List<InfoComponent> infoComponents) {
        this.infoComponents = infoComponents;
    }

    public List<ButtonComponent> getButtonComponents() {
        return buttonComponents;
    }

    public void setButtonComponents(List<ButtonComponent> buttonComponents) {
        this.buttonComponents = buttonComponents;
    }

    public PdaStepModel getStepModel() {
        return stepModel;
    }

    public void setStepModel(PdaStepModel stepModel) {
        this.stepModel = stepModel;
    }

    public FormComponent getFormComponent() {
        return formComponent;
    }

    /**
     * setFormComponent returns the vo for chaining, while the other setters in this class return
     * void.
     */
    public PdaHtmlVo setFormComponent(FormComponent formComponent) {
        this.formComponent = formComponent;
        return this;
    }

    public List<TableComponent> getTableComponents() {
        return tableComponents;
    }

    public void setTableComponents(List<TableComponent> tableComponents) {
        this.tableComponents = tableComponents;
    }
}
