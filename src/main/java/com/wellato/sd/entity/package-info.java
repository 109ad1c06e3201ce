/**
 * The service-definition model: the servicedef XML (JAXB, field access) that the designer forms,
 * controllers and the test-operation runtime build and read, and the object service JSON
 * (Jackson) that the connectors build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.wellato.sd.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
