/*
 * Mutable bean of four step names for a PDA screen flow. Each is a String that stays null until it
 * is set.
 */
package com.renvevex.ims.fa.core.pda.util;

/**
 * PDA移动端步骤信息: 上一步, 当前步, 下一步, 返回步.
 */
public class PdaStepModel {

    /**
     * No link between the fields is kept: setting currentStep does not move lastStep or nextStep,
     * so callers set each one.
     */
    private String lastStep;
    private String currentStep;
    private String nextStep;
    private String returnStep;

    public String getLastStep() {
        return lastStep;
    }

    public void setLastStep(String lastStep) {
        this.lastStep = lastStep;
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    public String getNextStep() {
        return nextStep;
    }

    public void setNextStep(String nextStep) {
        this.nextStep = nextStep;
    }

    public String getReturnStep() {
        return returnStep;
    }

    public void setReturnStep(String returnStep) {
        this.returnStep = returnStep;
    }
}
