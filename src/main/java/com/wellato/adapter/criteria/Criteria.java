/*
 * Gathers filters in the order they are added; getFilters hands out the live list, not a copy.
 */
package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows what an explore call returns.
 */
public class Criteria {

    private final List<Filter> filters = new ArrayList<Filter>();

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
