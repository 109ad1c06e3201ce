/*
 * Wraps a single Operation in a field named operation_info, which Gson writes under that same key
 * because the name is not in GsonHelper's rename list.
 */
package com.wellato.mbaas.test.designer;

public class OperationInfo {
    private Operation operation_info;

    public Operation getOperation_info() {
        return operation_info;
    }

    public void setOperation_info(Operation operation_info) {
        this.operation_info = operation_info;
    }
}
