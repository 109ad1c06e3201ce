/*
 * Wraps an untyped list of header parameters that starts empty; setParam swaps in the given list
 * object rather than copying its entries.
 */
package com.wellato.mbaas.designer.test.sync;

import java.util.ArrayList;
import java.util.List;

public class InputHeader {
    List Param;

    public InputHeader() {
        Param = new ArrayList();
    }

    public List getParam() {
        return Param;
    }

    public void setParam(List param) {
        Param = param;
    }

}
