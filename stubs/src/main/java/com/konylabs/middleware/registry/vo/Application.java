/*
 * Stand-in for the middleware runtime's service definition root (com.konylabs.middleware), which no
 * registry serves: bound with JAXB; the elements under it are kept as they were read.
 */
package com.konylabs.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "application")
public class Application {

    @XmlAnyElement
    private List<Object> content = new ArrayList<Object>();
}
