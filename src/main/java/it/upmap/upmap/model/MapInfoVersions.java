package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * A version of a mapping of the catalogue (mapping/{id} "mappingsVersions"). Stored in table
 * MAP_INFO_VERSIONS.
 */
public class MapInfoVersions extends SugarRecord {

    @Expose
    @Column(name = "mappingId")
    public int mappingId;

    @Expose
    public String version;

    // the binary's name, spelt as the server spells the key
    @Expose
    public String binayName;

    public MapInfoVersions() {
    }
}
