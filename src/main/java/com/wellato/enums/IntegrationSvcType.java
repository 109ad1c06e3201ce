/*
 * Names five integration service kinds as plain constants with no added behavior.
 */
package com.wellato.enums;

public enum IntegrationSvcType {
    JSON, XML, SOAP, SF, SAP
}
