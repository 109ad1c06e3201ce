package com.wellato.mule.metadata.model;

import com.wellato.adapter.metadata.model.FieldMetadata;

/**
 * A property of a resource's request or response body.
 */
public class MuleFieldMetadata extends FieldMetadata {
}
