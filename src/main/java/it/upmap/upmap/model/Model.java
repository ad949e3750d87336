package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * A motorcycle model of a brand (models?brandId, model/{codeEOS}). Stored in table MODEL.
 */
public class Model extends SugarRecord {

    // column MODEL_ID
    @Expose
    public int modelId;

    // column BRAND_ID
    @Expose
    public int brandId;

    @Expose
    public String codeEOS;

    @Expose
    public String description;

    // The server sends it as "true"/"false"; only "true" models are kept
    @Expose
    public String isStoreVisible;

    // "WATER" or "OIL"
    @Expose
    public String dashboardTempType;

    // Integer values written as strings; "0" means the dashboards use their defaults
    @Expose
    public String dashboardRotationsAlertValue;

    @Expose
    public String dashboardRotationsMaxValue;

    @Expose
    public String dashboardTempAlertValue;

    public Model() {
    }
}
