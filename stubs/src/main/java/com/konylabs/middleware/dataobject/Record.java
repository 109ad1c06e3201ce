/*
 * Stand-in for the middleware runtime's record (com.konylabs.middleware), which no registry serves:
 * params, datasets and nested records, with an id when the record is named.
 */
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

public class Record {

    private String id;
    private final List<Param> params = new ArrayList<Param>();
    private final List<Dataset> datasets = new ArrayList<Dataset>();
    private final List<Record> records = new ArrayList<Record>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Param> getParams() {
        return params;
    }

    public List<Dataset> getDatasets() {
        return datasets;
    }

    public List<Record> getRecords() {
        return records;
    }

    public void setParam(Param param) {
        params.add(param);
    }

    public void setDataset(Dataset dataset) {
        datasets.add(dataset);
    }
}
