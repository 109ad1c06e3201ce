package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Where a param's value comes from; SourceValue then names the constant, attribute, filter
 * ("object.filter"), relationship path or collection.
 */
@XmlEnum
public enum ParamSourceType {
	CONSTANT, ATTRIBUTE, FILTER, RELATIONSHIP, COLLECTION
}
