package com.wellato.adapter.metadata.model;

/**
 * How many records of each side a relationship joins.
 */
public enum RelationType {
    /**
     * There is no many-to-many constant.
     */
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE
}
