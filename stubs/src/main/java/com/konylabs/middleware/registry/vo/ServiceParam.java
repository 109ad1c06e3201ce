/*
 * Stand-in for the middleware runtime's service parameters (com.konylabs.middleware), which no
 * registry serves: an input (name, encode) or an output param, dataset or record (name, the path
 * the value is read from, its target scope and, for datasets and records, its children).
 */
package com.konylabs.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

public class ServiceParam {

    public enum Kind {
        PARAM, DATASET, RECORD
    }

    private final Kind kind;
    private final String name;
    private String path;
    private String target;
    private boolean encode;
    private final List<ServiceParam> children = new ArrayList<ServiceParam>();

    public ServiceParam(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isEncode() {
        return encode;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public List<ServiceParam> getChildren() {
        return children;
    }
}
