package com.wellato.adapter.metadata.model;

/**
 * The field that records when a record last changed, with the format of its values.
 */
public class LastModifiedTimestampFieldMetadata extends FieldMetadata {

    /**
     * Kept as given by the back end. It is not parsed here.
     */
    private String timeStampFormat;

    public String getTimeStampFormat() {
        return timeStampFormat;
    }

    public void setTimeStampFormat(String timeStampFormat) {
        this.timeStampFormat = timeStampFormat;
    }
}
