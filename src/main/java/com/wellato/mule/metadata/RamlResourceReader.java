/*
 * Parses RAML 1.0 text with the RAML parser and flattens its resource tree into
 * MuleEntityMetadata, each parent before its nested resources. read validates the text and works
 * out the base URI, then addResources walks the tree. For each method, addMethod sets a
 * permission, the field and header lists, the query parameters and the response schema. jsonBody
 * picks a request or response body, and fields draws its properties from a JSON schema or from a
 * RAML object type. fieldType and jsonFieldType map RAML types and JSON schema types to FieldType.
 * Every member is static and keeps no state between calls.
 */
package com.wellato.mule.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.mule.metadata.model.MuleEntityMetadata;
import com.wellato.mule.metadata.model.MuleFieldMetadata;
import com.wellato.mule.metadata.model.MuleHttpHeaderMetadata;
import com.wellato.mule.metadata.model.MuleQueryParameterMetadata;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.raml.v2.api.RamlModelBuilder;
import org.raml.v2.api.RamlModelResult;
import org.raml.v2.api.model.v10.api.Api;
import org.raml.v2.api.model.v10.bodies.Response;
import org.raml.v2.api.model.v10.datamodel.ArrayTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.BooleanTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.DateTimeOnlyTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.DateTimeTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.DateTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.ExternalTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.FileTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.IntegerTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.NumberTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.ObjectTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.TimeOnlyTypeDeclaration;
import org.raml.v2.api.model.v10.datamodel.TypeDeclaration;
import org.raml.v2.api.model.v10.methods.Method;
import org.raml.v2.api.model.v10.resources.Resource;
import org.raml.v2.api.model.v10.system.types.MarkdownString;

/**
 * Reads the resources of a RAML 1.0 definition, nested ones included, as MuleEntityMetadata named by
 * their full path. Body fields come from RAML object types or from JSON schemas.
 */
public class RamlResourceReader {

    /**
     * Only the first validation message goes into the exception, even when the parser reports
     * several.
     */
    public static List<Metadata> read(String raml) throws DataAdapterException {
        // "api.raml" is only the location name under which the parser sees the text.
        RamlModelResult result = new RamlModelBuilder().buildApi(new StringReader(raml), "api.raml");
        if (result.hasErrors()) {
            throw new DataAdapterException("Invalid RAML: " + result.getValidationResults().get(0).getMessage());
        }
        if (!result.isVersion10()) {
            throw new DataAdapterException("Only RAML 1.0 definitions can be read");
        }
        Api api = result.getApiV10();
        // A RAML without baseUri yields "", so entity URLs are the bare resource paths.
        String baseUri = api.baseUri() == null ? "" : api.baseUri().value();
        if (api.version() != null) {
            baseUri = baseUri.replace("{version}", api.version().value());
        }
        List<Metadata> entities = new ArrayList<Metadata>();
        // One trailing slash is removed because every resourcePath begins with "/", which would
        // otherwise double it.
        addResources(api.resources(), StringUtils.removeEnd(baseUri, "/"), entities);
        return entities;
    }

    /**
     * Recursive and pre-order: each resource is added before its nested ones, all into the same
     * list.
     */
    private static void addResources(List<Resource> resources, String baseUri, List<Metadata> entities) {
        for (Resource resource : resources) {
            MuleEntityMetadata entity = new MuleEntityMetadata();
            // The full path, such as "/users/{id}", tells apart nested resources that share a
            // relative URI.
            entity.setName(resource.resourcePath());
            // RAML defaults the display name to the relative URI, which says less than the full path.
            String displayName = resource.displayName() == null ? null : resource.displayName().value();
            // For example, a nested "/{id}" without its own displayName has display name "/{id}"
            // and gets none; a null display name is set as null.
            if (!resource.relativeUri().value().equals(displayName)) {
                entity.setDisplayName(displayName);
            }
            entity.setDescription(text(resource.description()));
            entity.setUrl(baseUri + resource.resourcePath());
            // Keyed by name in first-declared order: a parameter declared by several methods
            // appears once, holding the last method's declaration.
            Map<String, MuleQueryParameterMetadata> queryParameters = new LinkedHashMap<String, MuleQueryParameterMetadata>();
            for (Method method : resource.methods()) {
                addMethod(entity, method, queryParameters);
            }
            entity.setQueryParameters(new ArrayList<MuleQueryParameterMetadata>(queryParameters.values()));
            entities.add(entity);
            // Nested resources get the same base URI, because resourcePath is already the full
            // path.
            addResources(resource.resources(), baseUri, entities);
        }
    }

    /** Where a resource has both PUT and PATCH, the first one declared gives the updatable fields and headers. */
    private static void addMethod(MuleEntityMetadata entity, Method method, Map<String, MuleQueryParameterMetadata> queryParameters) {
        // RAML method names are lower case, which the comparisons below and the schema key rely
        // on.
        String verb = method.method();
        for (TypeDeclaration parameter : method.queryParameters()) {
            queryParameters.put(parameter.name(), new MuleQueryParameterMetadata(parameter.name(),
                    text(parameter.description()), parameter.defaultValue(), fieldType(parameter).name()));
        }
        List<MuleHttpHeaderMetadata> headers = new ArrayList<MuleHttpHeaderMetadata>();
        for (TypeDeclaration header : method.headers()) {
            headers.add(new MuleHttpHeaderMetadata(header.name(), text(header.description()), header.defaultValue()));
        }
        // The JSON body is preferred, otherwise the first; with no body, fields returns null.
        List<MuleFieldMetadata> requestFields = fields(jsonBody(method.body()));
        TypeDeclaration response = null;
        // The first 2xx response that has a body wins: a 201 without a body is passed over for a
        // later 200 with one.
        for (Response candidate : method.responses()) {
            if (response == null && candidate.code().value().startsWith("2")) {
                response = jsonBody(candidate.body());
            }
        }
        if (response != null) {
            // A schema is stored, under the verb, only when a success response has a body.
            entity.setSchema(verb, schema(response));
        }
        EntityPermissions permission = entity.getPermission();
        // GET exposes the response fields, the other verbs their request fields; verbs such as
        // head or options set no permission.
        if ("get".equals(verb)) {
            permission.setReadable(true);
            entity.setReadableFields(fields(response));
            entity.setReadableHeaders(headers);
        } else if ("post".equals(verb)) {
            permission.setCreatable(true);
            entity.setCreatableFields(requestFields);
            entity.setCreatableHeaders(headers);
        } else if (("put".equals(verb) || "patch".equals(verb)) && !permission.isUpdatable()) {
            permission.setUpdatable(true);
            entity.setUpdatableFields(requestFields);
            entity.setUpdatableHeaders(headers);
        } else if ("delete".equals(verb)) {
            permission.setDeletable(true);
            entity.setDeletableFields(requestFields);
            entity.setDeletableHeaders(headers);
        }
    }

    /** The JSON body of the list, or its first body, or null. */
    private static TypeDeclaration jsonBody(List<TypeDeclaration> bodies) {
        for (TypeDeclaration body : bodies) {
            // A body's name is its media type, so "application/json" and
            // "application/vnd.api+json" both match.
            if (body.name().contains("json")) {
                return body;
            }
        }
        return bodies.isEmpty() ? null : bodies.get(0);
    }

    private static JSONObject schema(TypeDeclaration body) {
        JSONObject schema = jsonSchema(body);
        // Without a usable JSON schema only the kind is given, e.g. {"type":"array"} for an array
        // type.
        return schema != null ? schema : new JSONObject().put("type", body instanceof ArrayTypeDeclaration ? "array" : "object");
    }

    private static JSONObject jsonSchema(TypeDeclaration body) {
        // Only external types carry schema content that might be JSON.
        if (!(body instanceof ExternalTypeDeclaration)) {
            return null;
        }
        try {
            return new JSONObject(((ExternalTypeDeclaration) body).schemaContent());
        } catch (JSONException e) {
            // an XML schema
            return null;
        }
    }

    /** The fields of a body, or of the items of an array body; null without a body. */
    private static List<MuleFieldMetadata> fields(TypeDeclaration body) {
        if (body == null) {
            return null;
        }
        List<MuleFieldMetadata> fields = new ArrayList<MuleFieldMetadata>();
        JSONObject schema = jsonSchema(body);
        if (schema != null) {
            // For {"type":"array","items":{"properties":{"id":{"type":"integer"}}}} the items are
            // used, giving one INT field "id".
            if ("array".equals(schema.optString("type"))) {
                schema = schema.optJSONObject("items");
            }
            JSONObject properties = schema == null ? null : schema.optJSONObject("properties");
            // A schema without properties gives an empty list, not null.
            for (String name : properties == null ? new ArrayList<String>() : properties.keySet()) {
                JSONObject property = properties.getJSONObject(name);
                fields.add(field(name, property.optString("description", null),
                        jsonFieldType(property.optString("type"), property.optString("format"))));
            }
            return fields;
        }
        // Reached for non-external types: an array is read through its item type.
        TypeDeclaration type = body instanceof ArrayTypeDeclaration ? ((ArrayTypeDeclaration) body).items() : body;
        // Non-object types, such as a string body, give an empty list.
        if (type instanceof ObjectTypeDeclaration) {
            for (TypeDeclaration property : ((ObjectTypeDeclaration) type).properties()) {
                fields.add(field(property.name(), text(property.description()), fieldType(property)));
            }
        }
        return fields;
    }

    private static MuleFieldMetadata field(String name, String description, FieldType type) {
        MuleFieldMetadata field = new MuleFieldMetadata();
        field.setName(name);
        field.setDescription(description);
        field.setType(type);
        return field;
    }

    private static FieldType fieldType(TypeDeclaration type) {
        // Integer is tested before number, so integer types map to INT and not DOUBLE.
        if (type instanceof IntegerTypeDeclaration) {
            return FieldType.INT;
        } else if (type instanceof NumberTypeDeclaration) {
            return FieldType.DOUBLE;
        } else if (type instanceof BooleanTypeDeclaration) {
            return FieldType.BOOLEAN;
        } else if (type instanceof DateTypeDeclaration) {
            return FieldType.DATE;
        } else if (type instanceof DateTimeTypeDeclaration || type instanceof DateTimeOnlyTypeDeclaration) {
            return FieldType.DATETIME;
        } else if (type instanceof TimeOnlyTypeDeclaration) {
            return FieldType.TIME;
        } else if (type instanceof FileTypeDeclaration) {
            return FieldType.BINARY;
        }
        // Anything else, including strings, objects and arrays, becomes STRING.
        return FieldType.STRING;
    }

    private static FieldType jsonFieldType(String type, String format) {
        // The type is tested before the format: "string" with "date-time" gives DATETIME, but
        // "integer" with "date" gives INT.
        if ("integer".equals(type)) {
            return FieldType.INT;
        } else if ("number".equals(type)) {
            return FieldType.DOUBLE;
        } else if ("boolean".equals(type)) {
            return FieldType.BOOLEAN;
        } else if ("date".equals(format)) {
            return FieldType.DATE;
        } else if ("date-time".equals(format)) {
            return FieldType.DATETIME;
        } else if ("time".equals(format)) {
            return FieldType.TIME;
        }
        return FieldType.STRING;
    }

    private static String text(MarkdownString markdown) {
        // A missing description or display text stays null.
        return markdown == null ? null : markdown.value();
    }
}
