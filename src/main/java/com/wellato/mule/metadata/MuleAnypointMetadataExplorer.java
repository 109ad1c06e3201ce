/*
 * Lists MuleSoft API metadata as a tree for the adapter framework. The top-level explore checks
 * the context for a RAML stream under RAML_SOURCE and, if there is one, returns that RAML's
 * resources through RamlResourceReader. Without it, the top-level explore calls the Anypoint
 * repository for the organization id held on the context and returns one API group per entry. The
 * explore that takes a parent turns an API group into its version groups, and a version group into
 * the resources of the RAML fetched from its files/root path. Failures reach the handler through
 * onError rather than being thrown.
 */
package com.wellato.mule.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.JSONMetadataFormatter;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.mule.adapter.MuleDataAdapter;
import com.wellato.mule.metadata.model.MuleAnypointApiEntityGroupMetadata;
import com.wellato.mule.metadata.model.MuleAnypointVersionEntityGroupMetadata;
import com.wellato.mule.metadata.model.MuleEntityMetadata;
import com.wellato.mule.metadata.model.MuleFieldMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Explores MuleSoft APIs. With a RAML source on the context (session token "raml_source"), the top
 * level is the resources of that RAML. Otherwise it is the APIs of the signed-in Anypoint
 * organization; below an API come its versions, and below a version the resources of the version's
 * RAML definition. Resources come back complete, so fetchDetails hands them back as they are.
 */
public class MuleAnypointMetadataExplorer implements MetadataExplorer {

    /**
     * Session token key; a stream stored under it switches the top level from the organization's
     * APIs to the resources of that RAML.
     */
    public static final String RAML_SOURCE = "raml_source";

    /**
     * Built once per explorer and returned by every getMetadataFormatter call, configured with the
     * Mule entity and field metadata classes.
     */
    private final MetadataFormatter metadataFormatter = new JSONMetadataFormatter(MuleEntityMetadata.class,
            MuleFieldMetadata.class);

    @Override
    public void explore(Context context, Criteria criteria, AsyncHandler<List<Metadata>> handler) {
        try {
            // The token must be an InputStream or absent.
            InputStream ramlSource = (InputStream) context.getSessionToken(RAML_SOURCE);
            if (ramlSource != null) {
                // The stream is read once; the bytes go back on the context for the next explore.
                byte[] raml = IOUtils.toByteArray(ramlSource);
                context.putSessionToken(RAML_SOURCE, new ByteArrayInputStream(raml));
                // The bytes are decoded as UTF-8; an invalid or non-1.0 RAML makes read throw
                // DataAdapterException, which goes to onError below.
                handler.onSuccess(RamlResourceReader.read(new String(raml, StandardCharsets.UTF_8)), context);
                // Returning here keeps the organization's APIs from being listed as well.
                return;
            }
            // The organization id is stored on each group, so the child explore can build its
            // paths from the group alone.
            String organizationId = (String) context.getSessionToken(MuleDataAdapter.ORGANIZATION_ID);
            // For organization "o1" this fetches /apiplatform/repository/v2/organizations/o1/apis,
            // whose JSON object must hold an "apis" array.
            JSONArray apis = new JSONObject(MuleDataAdapter.get(context, organizationPath(organizationId))).getJSONArray("apis");
            List<Metadata> groups = new ArrayList<Metadata>();
            for (int i = 0; i < apis.length(); i++) {
                JSONObject api = apis.getJSONObject(i);
                // String.valueOf accepts a numeric or a string id, so an id of 42 becomes "42".
                Metadata group = new MuleAnypointApiEntityGroupMetadata(organizationId, String.valueOf(api.get("id")),
                        api.getString("name"));
                // The null default leaves the description unset when the entry has none.
                group.setDescription(api.optString("description", null));
                groups.add(group);
            }
            handler.onSuccess(groups, context);
        } catch (IOException e) {
            // The IOException is reported as a DataAdapterException, so the handler gets one error
            // type.
            handler.onError(new DataAdapterException("Failed to read the RAML source: " + e.getMessage()), context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
        }
    }

    @Override
    public void explore(Context context, Criteria criteria, Metadata parent, AsyncHandler<List<Metadata>> handler) {
        try {
            // The kind of parent decides the request: an API lists versions, a version fetches its
            // RAML.
            if (parent instanceof MuleAnypointApiEntityGroupMetadata) {
                MuleAnypointApiEntityGroupMetadata api = (MuleAnypointApiEntityGroupMetadata) parent;
                // For organization "o1" and API "7" the path is
                // /apiplatform/repository/v2/organizations/o1/apis/7/versions.
                String path = organizationPath(api.getOrganizationId()) + "/" + api.getApiId() + "/versions";
                JSONArray versions = new JSONObject(MuleDataAdapter.get(context, path)).getJSONArray("versions");
                List<Metadata> versionList = new ArrayList<Metadata>();
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.getJSONObject(i);
                    // The organization and API ids are carried into the version group so its own
                    // explore can build the file path.
                    versionList.add(new MuleAnypointVersionEntityGroupMetadata(api.getOrganizationId(), api.getApiId(),
                            String.valueOf(version.get("id")), version.getString("name"), version.optString("description", null)));
                }
                handler.onSuccess(versionList, context);
            } else if (parent instanceof MuleAnypointVersionEntityGroupMetadata) {
                MuleAnypointVersionEntityGroupMetadata version = (MuleAnypointVersionEntityGroupMetadata) parent;
                // For version "3" of API "7" this ends in /apis/7/versions/3/files/root, and the
                // response body is parsed as RAML text.
                String path = organizationPath(version.getOrganizationId()) + "/" + version.getApiId() + "/versions/"
                        + version.getVersionId() + "/files/root";
                handler.onSuccess(RamlResourceReader.read(MuleDataAdapter.get(context, path)), context);
            } else {
                // Any other parent, including the resource entities the reader returns, has no
                // children.
                handler.onError(new DataAdapterException("Nothing to explore below " + parent.getName()), context);
            }
        } catch (DataAdapterException e) {
            handler.onError(e, context);
        }
    }

    @Override
    public void fetchDetails(Context context, Metadata metadata, AsyncHandler<Metadata> handler) {
        // Nothing is fetched; the given metadata goes straight back.
        handler.onSuccess(metadata, context);
    }

    @Override
    public MetadataFormatter getMetadataFormatter() {
        return metadataFormatter;
    }

    /**
     * Shared prefix of the API listing, versions and file paths.
     */
    private static String organizationPath(String organizationId) {
        return "/apiplatform/repository/v2/organizations/" + organizationId + "/apis";
    }
}
