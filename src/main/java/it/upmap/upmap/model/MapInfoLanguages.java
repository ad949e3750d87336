package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * The texts of a mapping version in one language (mapping/{id} "mappingsLanguages").
 * Stored in table MAP_INFO_LANGUAGES and looked up by the column "mappingId".
 */
public class MapInfoLanguages extends SugarRecord {

    @Expose
    @Column(name = "mappingId")
    public int mappingId;

    @Expose
    public String language;

    @Expose
    public String name;

    @Expose
    public String description;

    public MapInfoLanguages() {
    }

    public void setMappingId(int mappingId) {
        this.mappingId = mappingId;
    }
}
