/**
 * The sync configuration model: JAXB classes for the sync configuration XML, whose element names
 * are also the JSON keys (SyncConfigurationHelper.objectMapper() reads the JAXB annotations).
 * SyncConfiguration.xsd beside these classes is the schema that SchemaValidation checks against.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
