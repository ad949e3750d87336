package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * A mapping of the catalogue (mapping/{id}). Stored in table MAP_INFO and looked up by the column
 * "mappingId".
 */
public class MapInfo extends SugarRecord {

    @Expose
    @Column(name = "mappingId")
    public int mappingId;

    @Expose
    public String modelCodeEos;

    // ECO, PERF, TERM, ORIG or CIRCUIT
    @Expose
    public String mapType;

    @Expose
    public String name;

    @Expose
    public String description;

    // taken from the first entry of mappingsVersions by processDataToStore
    public String version;
    public String binaryName;

    // read from the JSON only; not a column
    @Expose
    @Ignore
    public List<MapInfoVersions> mappingsVersions;

    public MapInfo() {
    }

    /**
     * Flattens the nested versions into this record's columns before it is stored: the first
     * version gives version and binary name, and the mapping id when the object lacks one.
     */
    public void processDataToStore() {
        if (mappingsVersions != null && mappingsVersions.size() > 0) {
            MapInfoVersions first = mappingsVersions.get(0);
            if (first != null) {
                version = first.version;
                binaryName = first.binayName;
                if (mappingId == 0) {
                    mappingId = first.mappingId;
                }
            }
        }
        mappingsVersions = null;
    }
}
