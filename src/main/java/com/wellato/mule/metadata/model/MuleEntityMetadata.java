/*
 * Holds what RamlResourceReader collects for a resource. addMethod sets, per allowed operation,
 * the field and header lists, merges query parameters across methods and stores response schemas
 * by verb. The permission object is created with the entity and changed in place through
 * getPermission, since there is no setter. The schemas map is excluded from Jackson and is reached
 * only through getSchema.
 */
package com.wellato.mule.metadata.model;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.json.JSONObject;

/**
 * A resource of a RAML definition: its address, the methods it allows, and for each method the body
 * fields and headers it takes, its query parameters, and the JSON schema of its response. A list is
 * null where the method takes no such thing.
 */
public class MuleEntityMetadata extends EntityMetadata {

    /**
     * The base URI joined with the resource's full path.
     */
    private String url;
    /**
     * Never replaced; callers change the returned object.
     */
    private EntityPermissions permission = new EntityPermissions();
    /**
     * Set for GET: null when the GET has no successful response body.
     */
    private List<MuleFieldMetadata> readableFields;
    private List<MuleFieldMetadata> creatableFields;
    /**
     * Taken from the first of PUT or PATCH that the resource declares.
     */
    private List<MuleFieldMetadata> updatableFields;
    private List<MuleFieldMetadata> deletableFields;
    private List<MuleHttpHeaderMetadata> readableHeaders;
    private List<MuleHttpHeaderMetadata> creatableHeaders;
    private List<MuleHttpHeaderMetadata> updatableHeaders;
    private List<MuleHttpHeaderMetadata> deletableHeaders;
    /**
     * One entry per parameter name across all the resource's methods.
     */
    private List<MuleQueryParameterMetadata> queryParameters;
    @JsonIgnore
    private Map<String, JSONObject> schemas = new HashMap<String, JSONObject>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public EntityPermissions getPermission() {
        return permission;
    }

    public List<MuleFieldMetadata> getReadableFields() {
        return readableFields;
    }

    public void setReadableFields(List<MuleFieldMetadata> readableFields) {
        this.readableFields = readableFields;
    }

    public List<MuleFieldMetadata> getCreatableFields() {
        return creatableFields;
    }

    public void setCreatableFields(List<MuleFieldMetadata> creatableFields) {
        this.creatableFields = creatableFields;
    }

    public List<MuleFieldMetadata> getUpdatableFields() {
        return updatableFields;
    }

    public void setUpdatableFields(List<MuleFieldMetadata> updatableFields) {
        this.updatableFields = updatableFields;
    }

    public List<MuleFieldMetadata> getDeletableFields() {
        return deletableFields;
    }

    public void setDeletableFields(List<MuleFieldMetadata> deletableFields) {
        this.deletableFields = deletableFields;
    }

    public List<MuleHttpHeaderMetadata> getReadableHeaders() {
        return readableHeaders;
    }

    public void setReadableHeaders(List<MuleHttpHeaderMetadata> readableHeaders) {
        this.readableHeaders = readableHeaders;
    }

    public List<MuleHttpHeaderMetadata> getCreatableHeaders() {
        return creatableHeaders;
    }

    public void setCreatableHeaders(List<MuleHttpHeaderMetadata> creatableHeaders) {
        this.creatableHeaders = creatableHeaders;
    }

    public List<MuleHttpHeaderMetadata> getUpdatableHeaders() {
        return updatableHeaders;
    }

    public void setUpdatableHeaders(List<MuleHttpHeaderMetadata> updatableHeaders) {
        this.updatableHeaders = updatableHeaders;
    }

    public List<MuleHttpHeaderMetadata> getDeletableHeaders() {
        return deletableHeaders;
    }

    public void setDeletableHeaders(List<MuleHttpHeaderMetadata> deletableHeaders) {
        this.deletableHeaders = deletableHeaders;
    }

    public List<MuleQueryParameterMetadata> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(List<MuleQueryParameterMetadata> queryParameters) {
        this.queryParameters = queryParameters;
    }

    /** The JSON schema (an org.json JSONObject) of the response of the method of that lower-case name, or null. */
    public Object getSchema(String method) {
        // Typed as Object, though it holds JSONObject values; for example, "delete" gives null
        // when its success response has no body.
        return schemas.get(method);
    }

    public void setSchema(String method, JSONObject schema) {
        schemas.put(method, schema);
    }
}
