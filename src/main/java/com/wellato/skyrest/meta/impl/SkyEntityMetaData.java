/*
 * Holds a business object's metadata for the adapter. Its lists start empty and have no setters,
 * so they are filled in place through their getters, while path, binary and the timestamp and
 * soft-delete metadata are set directly. toXML writes the object as one BusinessObject element,
 * escaping names with commons-lang's escapeXml but writing type, length and relation type as their
 * plain string forms. The JsonTypeName tag marks it as skyEntityMetadataRuntime in polymorphic
 * JSON.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.LastModifiedTimestampFieldMetadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.metadata.model.SoftDeleteMetadata;
import com.wellato.adapter.metadata.model.UniqueKeyMetaData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A business object of a data object: its fields and keys, its relationships, and what may be done
 * with it. The related entities are its children (the targets of its one-to-one and one-to-many
 * relationships), named only.
 */
@JsonTypeName("skyEntityMetadataRuntime")
public class SkyEntityMetaData extends EntityMetadata {

    private String path;
    private boolean binary;
    private EntityPermissions permission = new EntityPermissions();
    /**
     * toXML marks a field as a primary key when this list contains it by equals, so the same field
     * objects, or equal ones, must be added here as to the field list.
     */
    private List<FieldMetadata> primaryKeyMetaData = new ArrayList<FieldMetadata>();
    private List<UniqueKeyMetaData> uniqueKeyMetaData = new ArrayList<UniqueKeyMetaData>();
    private List<EntityMetadata> relatedEntityMetaData = new ArrayList<EntityMetadata>();
    private List<RelationshipMetadata> relationships = new ArrayList<RelationshipMetadata>();
    private LastModifiedTimestampFieldMetadata lastModifiedTimestampFieldMetadata;
    private SoftDeleteMetadata softDeleteFieldMetadata;

    /** The path of this business object under the instance URL. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public EntityPermissions getPermission() {
        return permission;
    }

    public List<FieldMetadata> getPrimaryKeyMetaData() {
        return primaryKeyMetaData;
    }

    public List<UniqueKeyMetaData> getUniqueKeyMetaData() {
        return uniqueKeyMetaData;
    }

    public List<EntityMetadata> getRelatedEntityMetaData() {
        return relatedEntityMetaData;
    }

    public List<RelationshipMetadata> getRelationships() {
        return relationships;
    }

    public LastModifiedTimestampFieldMetadata getLastModifiedTimestampFieldMetadata() {
        return lastModifiedTimestampFieldMetadata;
    }

    public void setLastModifiedTimestampFieldMetadata(LastModifiedTimestampFieldMetadata lastModifiedTimestampFieldMetadata) {
        this.lastModifiedTimestampFieldMetadata = lastModifiedTimestampFieldMetadata;
    }

    public SoftDeleteMetadata getSoftDeleteFieldMetadata() {
        return softDeleteFieldMetadata;
    }

    public void setSoftDeleteFieldMetadata(SoftDeleteMetadata softDeleteFieldMetadata) {
        this.softDeleteFieldMetadata = softDeleteFieldMetadata;
    }

    /** The business object as XML: its fields, then its relationships. */
    public String toXML() {
        // The name is escaped because it sits inside a double-quoted attribute: a"b becomes
        // a&quot;b. A null name comes back null from escapeXml and is appended as the text null.
        StringBuilder xml = new StringBuilder("<BusinessObject name=\"").append(escape(getName())).append("\">");
        for (FieldMetadata field : getFieldMetaData()) {
            // Type and length go in unescaped through their string forms, and primaryKey is true
            // or false. For example, a field named id with length 10 that is in the key list gives
            // name="id", length="10" and primaryKey="true".
            xml.append("<Field name=\"").append(escape(field.getName())).append("\" type=\"").append(field.getType())
                    .append("\" length=\"").append(field.getLength()).append("\" primaryKey=\"")
                    .append(primaryKeyMetaData.contains(field)).append("\"/>");
        }
        // Each relationship must carry its related entity; a null getRelatedEntityMetaData makes
        // the getName call throw NullPointerException.
        for (RelationshipMetadata relationship : relationships) {
            xml.append("<Relationship relatedObject=\"").append(escape(relationship.getRelatedEntityMetaData().getName()))
                    .append("\" type=\"").append(relationship.getRelationType()).append("\"/>");
        }
        // With no fields and no relationships, the result is just the open and close tags, as in
        // <BusinessObject name="Order"></BusinessObject>.
        return xml.append("</BusinessObject>").toString();
    }

    /**
     * Delegates to commons-lang's escapeXml, which turns &, <, >, " and ' into entities and
     * returns null for null.
     */
    private static String escape(String text) {
        return StringEscapeUtils.escapeXml(text);
    }
}
