package com.wellato.adapter.criteria;

/**
 * One condition of a Criteria: the named property compared with a value.
 */
public class Filter {

    /**
     * EQ is the only comparison, so every filter tests equality.
     */
    public enum FilterType {
        EQ
    }

    private final String name;
    private final String value;
    private final FilterType filterType;

    /**
     * No argument is checked, so any of them may be null.
     */
    public Filter(String name, String value, FilterType filterType) {
        this.name = name;
        this.value = value;
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public FilterType getFilterType() {
        return filterType;
    }
}
