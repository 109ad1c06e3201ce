/*
 * Returns, as a JSON string inside an OperationResult, an app's consolidated configuration
 * profile. The app profile is read from the workspace and consolidated by ReconfigurationHelper.
 * Each integration service linked to the app is merged with its stored service profile and
 * attached under "integration", with the etag of the service profiles when one exists. Failures
 * never change the HTTP status: the result state carries success or failure.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.helper.ReconfigurationHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/profiles")
public class ConfigurationProfileController {

    private static Logger logger = Logger.getLogger(ConfigurationProfileController.class);
    private ReconfigurationHelper reconfigurationHelper = new ReconfigurationHelper();
    private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
    public static final String PROFILE_ID = "profileId";
    public static final String SERVICES_KEY = "services";
    public static final String DEFAULT_SVCPROFILE_NAME = "services_default";
    public static final String DEFAULT_APPPROFILE_NAME = "default";

    @RequestMapping(value = "/apps/{app_id}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<OperationResult<String>> fetchConsolidatedProfile(
    		@PathVariable("app_id") String appId, @RequestParam(value="envguid", required = false) String environmentId,
            HttpSession httpSession) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.APPLICATION_JSON);

        OperationResult<String> response = new OperationResult<String>();
        OperationResultState state = new OperationResultState();
        String workspaceId = (String) httpSession.getAttribute("workspaceId");
        // Every step shares one try, so a failure in the app or service phase discards the whole
        // payload.
        try {
        			
            JSONObject consolidatedProfile = null;
            
            JSONObject appProfileInWS = reconfigurationHelper.fetchAppProfileFromWS(appId, environmentId, httpSession);
            
            consolidatedProfile = reconfigurationHelper.formConsolidatedAppProfile(appId, environmentId, appProfileInWS, httpSession);
            
            SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
            // Lists only "integration" services associated with this app; orchestration services
            // are not included.
            JSONArray associatedServices = this.waasAPIHelper.getServices(sessionState, appId, "integration");
        		JSONObject svcProfilesInWS =  reconfigurationHelper.fetchSvcProfilesFromWS(environmentId, httpSession);
        		// Stored service profiles live at value.services keyed by service id; with no
        		// "value" an empty map is used, so every service is consolidated from an empty
        		// profile.
        		JSONObject svcProfilesValue = svcProfilesInWS.has("value") ? svcProfilesInWS.getJSONObject("value").getJSONObject(SERVICES_KEY) : new JSONObject(); 
        		JSONObject serviceProfiles = new JSONObject();
        		for(int index = 0; index < associatedServices.length() ; index++ ) {
        			JSONObject service = associatedServices.getJSONObject(index);
        			String serviceId = service.getString("id");
        			JSONObject svcProfile = null;
        			if(svcProfilesValue.has(serviceId)) {
        				svcProfile = svcProfilesValue.getJSONObject(serviceId);
        			}
        			
        			// Services lacking a stored profile get an empty JSONObject rather than null,
        			// for example a new service added since the profiles were saved.
        			JSONObject consolidatedSvcProfile = reconfigurationHelper.formConsolidatedSvcProfile(service, environmentId, 
        					(svcProfile == null ? new JSONObject() : svcProfile), httpSession);
        			serviceProfiles.put(serviceId, consolidatedSvcProfile);
        		}
        		
        		// Guards the case where consolidation yields no app profile, so the integration
        		// block can still be attached.
        		if(consolidatedProfile == null) {
        			consolidatedProfile = new JSONObject();
        		}
        		JSONObject svcConfiguration = new JSONObject();
        		// The etag is passed on only when the workspace supplied one.
        		if(svcProfilesInWS.has("etag")) {
        			svcConfiguration.put("etag", svcProfilesInWS.getString("etag"));
        		}
        		svcConfiguration.put(SERVICES_KEY, serviceProfiles );

        		consolidatedProfile.put("integration", svcConfiguration);
            state.setSuccess(true);
            response.setOperationResultState(state);
            response.setPayload(consolidatedProfile.toString());
        }catch(Exception e){
        		PortalLoggerUtil.log(appId, "Failed to fetch consolidated profile of  app : " + appId + " in workspace " + workspaceId +
        				". Exception -", logger, Level.ERROR, httpSession, e);
        		state.setSuccess(false);
        		state.setDetailedMessage("Failed to fetch consolidated profile");
        		response.setOperationResultState(state);
        }
        // Always 200; callers must check the result state for success.
        return new ResponseEntity<OperationResult<String>>(response,
                responseHeaders, HttpStatus.OK);
    }
}
