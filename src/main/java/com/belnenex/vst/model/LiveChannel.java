/*
 * Plain holder for one live channel's name, number and id, whose private fields are reached only
 * through the accessors.
 */
package com.belnenex.vst.model;

/**
 * Carries no Jackson annotation, so the mapper's own settings decide how unknown keys are handled.
 */
public class LiveChannel {
    private String vst_name;
    private int vst_num;
    private int vst_id;
    public int getVst_id() {
        return vst_id;
    }
    public String getVst_name() {
        return vst_name;
    }
    public int getVst_num() {
        return vst_num;
    }
    public void setVst_id(int vst_id) {
        this.vst_id = vst_id;
    }
    public void setVst_name(String vst_name) {
        this.vst_name = vst_name;
    }
    public void setVst_num(int vst_num) {
        this.vst_num = vst_num;
    }
}
