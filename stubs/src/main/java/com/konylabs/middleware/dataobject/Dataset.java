/*
 * Stand-in for the middleware runtime's dataset (com.konylabs.middleware), which no registry serves:
 * a named list of records.
 */
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

public class Dataset {

    private String id;
    private final List<Record> records = new ArrayList<Record>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Record> getRecords() {
        return records;
    }

    public void setRecord(Record record) {
        records.add(record);
    }
}
