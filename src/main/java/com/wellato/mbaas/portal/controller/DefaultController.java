/*
 * Handles the portal's root-level requests: the main "apps" page, JSON lookups and file downloads
 * or exports. Most endpoints delegate wholly to the injected DefaultHandler; those that write to
 * HttpServletResponse return void and leave the response body to the handler or helper.
 * Orchestration services and jar class names are fetched here through WaasAPIHelper and
 * ServicesHelper. JSON endpoints answer 200 and report failures through the OperationResult state
 * or payload.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.handler.DefaultHandler;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/")
public class DefaultController {

	@Autowired
	DefaultHandler defaultHandler;
	private static Logger log = Logger.getLogger(DefaultController.class);
	private ServicesHelper servicesHelper = new ServicesHelper();
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
  
	/**
	 * Ignores the session and always renders the "apps" view.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getProjects(HttpSession httpSession) {
		ModelAndView appModel = null;
        appModel = new ModelAndView("apps");
		return appModel;
	}

	@RequestMapping(value = "packagedApp/{appId}", method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> getPackagedApp(@PathVariable("appId") String appId,
			@RequestParam("environmentId") String environmentId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
	    // The handler builds the whole result, success and failure alike; this method only adds
	    // JSON headers.
	    OperationResult<String> response = defaultHandler.getPackagedApp(appId, environmentId, httpSession);

	    return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(value = "environments", method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> getEnvironmentDetails(HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.APPLICATION_JSON);
	    OperationResult<String> response = defaultHandler.getEnvironmentDetails(httpSession);
	    
	    return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
	}


	@RequestMapping(value = "orchestration", method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> getAllOrchestrationServices(HttpSession httpSession) {
		
		// Read before the try so it is available for the error log.
		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.APPLICATION_JSON);
	    OperationResult<String> response = null;
		try {
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			// A null app id lists orchestration services across the workspace rather than for one
			// app.
			JSONArray services = this.waasAPIHelper.getServices(sessionState, null, "orchestration");
			response = new OperationResult<String>(services.toString(), null);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, log, workspaceId, "getAllOrchestrationServices",
					"Exception getting orchestration services.", e);
			// On any failure the error is logged and an empty string payload is returned, still
			// with status 200.
			response = new OperationResult<String>(new String(), null);
		}
		
	    return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
	}


	/**
	 * projectid is used only as the log key; jarid selects the artifact whose classes are listed.
	 */
	@RequestMapping(value = "classes", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> getClassNamesFromJar(@RequestParam("jarid") Integer artifactId,
			@RequestParam("projectid") String projectId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.APPLICATION_JSON);

	    OperationResult<String> response = new OperationResult<String>();
	    OperationResultState state = new OperationResultState();
	    try{
	    		List<String> classNames = this.servicesHelper.getClassListInJar(httpSession, artifactId);
	    		state.setSuccess(true);
	    		response.setOperationResultState(state);
	    		// Class names are serialised as a JSON array string, for example ["a.B","c.D"].
	    		response.setPayload(new JSONArray(classNames).toString());
	    }catch(Exception e) {
	    		PortalLoggerUtil.log(projectId, "Failed to fetch classnames in jar. Exception -", log, Level.ERROR,
	    				httpSession, e);
	    		state.setSuccess(false);
	    		// The exception's own message goes to the caller and may be null.
	    		state.setDetailedMessage(e.getMessage());
	    		response.setOperationResultState(state);
	    }
	    return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(value = "sync/{appid}/{platform}", method = RequestMethod.GET)
	public void exportSyncClientCode(@PathVariable("appid") String appid,
	          @PathVariable("platform") String platform, @RequestParam("environmentGuid") String environmentGuid,
	          HttpSession httpSession, HttpServletResponse httpServletResponse) {
      
      // The handler writes the generated client code straight to the servlet response.
      defaultHandler.exportSyncClientCode(appid, platform, environmentGuid, httpSession, httpServletResponse);

	}

	@RequestMapping(value = "messaging/{appid}/{platform}", method = RequestMethod.GET)
	public void downloadCertificate(@PathVariable("appid") String appid,
			@PathVariable("platform") String platform, @RequestParam("fileName") String fileName, 
	          HttpSession httpSession, HttpServletResponse httpServletResponse) {

      // fileName is passed through to the handler, which writes the certificate to the response.
      defaultHandler.downloadCertificate(appid, platform, fileName, httpSession, httpServletResponse);

	}
  
	@RequestMapping(value = "apps/export", method = RequestMethod.GET)
	public void exportApplication(@RequestParam("appName") String appName,
			HttpSession httpSession, HttpServletResponse response) {
    
     try {
       // The helper streams the exported app into the response.
       waasAPIHelper.exportApp(httpSession, response, appName);
     }
     catch(IOException e) {
       PortalLoggerUtil.log(appName, "Failed to export app - " + appName,
             			log, Level.ERROR, httpSession, e);
     }		
    
	}
  
  @RequestMapping(value = "clientbins/{appid}/{id}/content", method = RequestMethod.GET)
	public void downloadClientBinary(@PathVariable("appid") String appId,
			@PathVariable("id") String clientBinId, @RequestParam("fileName") String fileName, 
          HttpSession httpSession, HttpServletResponse httpServletResponse) {

      // The handler streams the client binary to the response.
      defaultHandler.downloadClientBinary(appId, clientBinId, fileName, httpSession, httpServletResponse);
    
	}

	/**
	 * Three path segments, so "apps/export" with two does not match here.
	 */
	@RequestMapping(value = "{service_type}/{service_id}/export", method = RequestMethod.GET)
	public void exportServiceDefn(@PathVariable("service_type") String serviceType, @PathVariable("service_id") String serviceId,
			@RequestParam ("service_name") String serviceName, 
		HttpSession httpSession, HttpServletResponse response) {

      defaultHandler.exportServiceDefn(serviceType, serviceId, serviceName, httpSession, response);
    
	}

	/**
	 * Generation output is written by the handler into the servlet response.
	 */
	@RequestMapping(value = "apps/{appid}/appgen", method = RequestMethod.GET)
	public void generateApp(@PathVariable("appid") String appid, 
				@RequestParam("envguid") String envguid, 
				@RequestParam(value = "generatemodels", required = false, defaultValue = "false") Boolean modelonly, 
				HttpSession httpSession, HttpServletResponse httpServletResponse) {
	  
      defaultHandler.generateApp(appid, envguid, modelonly, httpSession, httpServletResponse);
    
	}
  
  @RequestMapping(value = "getAppNameFromZip", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> getAppNameFromZip(@RequestParam(value = "appZip",required = true) MultipartFile importingAppZip, 
      HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
	    // The uploaded zip is required; the handler reads the app name and sets the result state.
	    OperationResult<String> response =  defaultHandler.getAppNameFromZip(importingAppZip, httpSession);
		
    	return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
  
    }
}
