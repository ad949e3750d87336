package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * A motorcycle brand, as the server lists it (brands, brand/{id}). Stored in table BRAND.
 */
public class Brand extends SugarRecord {

    // column BRAND_ID
    @Expose
    public int brandId;

    @Expose
    public String codeEOS;

    @Expose
    public String description;

    // column IS_STORE_VISIBLE, stored as 1/0
    @Expose
    public boolean isStoreVisible;

    public Brand() {
    }
}
