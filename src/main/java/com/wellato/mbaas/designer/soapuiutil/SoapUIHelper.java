/*
 * Turns a WSDL into a list of SoapOperationInfo entries, each with a sample input envelope, an
 * operation name, a SOAPAction and a SOAP version. A lazily created singleton first points
 * SoapUI's log4j configuration at a file, taken either from the "waas.home" directory or from a
 * temporary copy of a classpath resource. load then reads the WSDL through KWsdlContext, so proxy
 * settings and uploaded content apply. Ports with a SOAP address are walked first; only when there
 * are none does it fall back to every binding. One context and one message builder are shared
 * across operations, so the context's SOAP version must be set before each operation is built.
 */
package com.wellato.mbaas.designer.soapuiutil;

import com.eviware.soapui.impl.wsdl.support.soap.SoapMessageBuilder;
import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.portal.entity.Proxy;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SoapUIHelper {
    /**
     * Created only by getInstance, whose synchronization keeps construction to one thread at a
     * time.
     */
    private static SoapUIHelper instance = null;
    private static final String soapUILogFileName = "soapui-log4j.xml";

    /**
     * Runs once per successful singleton creation and only sets the system property
     * "soapui.log4j.config"; nothing else is kept.
     */
    private SoapUIHelper() throws Exception {
        // Point SoapUI at its log4j configuration file
        String cloudconfigFilePath = System.getProperty("waas.home");
        
        InputStream resourceStream = null;
        try {
            if (!StringUtils.isBlank(cloudconfigFilePath)) {
                // The path is concatenated directly, so waas.home must end with a separator; for
                // example, "/opt/waas/" yields "/opt/waas/soapui-log4j.xml".
                String logFilePath = cloudconfigFilePath + soapUILogFileName;
                System.setProperty("soapui.log4j.config", logFilePath);
            } else {
                resourceStream = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(soapUILogFileName);
                if (resourceStream == null) {
                    throw new Exception("Could not read file: " + soapUILogFileName);
                }

                // copy the classpath resource to a temp file
                File tempFile = File.createTempFile("soapui-log4j", ".xml");
                FileUtils.copyInputStreamToFile(resourceStream, tempFile);
                resourceStream.close();

                System.setProperty("soapui.log4j.config", tempFile.getAbsolutePath());
                tempFile.deleteOnExit();
            }
        } finally {
            // Also closes the stream when the copy or file creation throws; closing it a second
            // time after a successful copy has no effect.
            IOUtils.closeQuietly(resourceStream);
        }
    }

    /**
     * A failed construction is logged and rethrown, and instance stays null, so the next call
     * tries again.
     */
    public static synchronized SoapUIHelper getInstance() throws Exception {
        if (instance == null) {
            try {
                instance = new SoapUIHelper();
            } catch (Exception e) {
                DesignerLoggerUtil.logError("Could not initialize SoapUI logging", "",
                    "SoapUIHelper", "getInstance", e.getMessage(), e);
                instance = null;
                throw e;
            }
        }

        return instance;
    }

    public ArrayList<SoapOperationInfo> load(String wsdlUrl, boolean useHttpProxy, Proxy proxy,
        byte[] content) throws Exception {

        ArrayList<SoapOperationInfo> soapOperationList = new ArrayList<SoapOperationInfo>();
        // The context and the builder below are shared by every operation in this WSDL.
        KWsdlContext wsdlctx = new KWsdlContext(wsdlUrl, useHttpProxy, proxy, content);

        SoapMessageBuilder smg = new SoapMessageBuilder(wsdlctx);
        Definition def = wsdlctx.getDefinition();

        ArrayList<Port> ports = getValidPorts(def);

        // Without a port that has a SOAP address, fall back to the operations of all bindings
        if (ports.size() > 0) {
            Iterator portItr = ports.iterator();
            while (portItr.hasNext()) {
                Port port = (Port) portItr.next();
                String soapVersion = getSoapVersion(port);
                // Pins the version before the port's operations are built, so their envelopes
                // match the port's address type. Ports from getValidPorts always carry a SOAP or
                // SOAP 1.2 address, so the version here is never null.
                wsdlctx.setSoapVersion(getSoapVersionFromString(soapVersion));
                // The postfix keeps names distinct when the same operation is exposed through both
                // a SOAP 1.1 port and a SOAP 1.2 port.
                String versionPostFix = getVersionPostFix(soapVersion);
                Iterator opItr = port.getBinding().getBindingOperations().iterator();
                while (opItr.hasNext()) {
                    BindingOperation op = (BindingOperation) opItr.next();
                    soapOperationList.add(createSoapOperation(op, wsdlctx, soapVersion, smg,
                        versionPostFix));
                } // while (opItr.hasNext())
            } // while (portItr.hasNext())
        } else {
            // Fallback for a WSDL without usable ports: the version is read from each operation's
            // own extensibility elements instead.
            Map bindingsMap = def.getBindings();
            Set bindings = bindingsMap.keySet();
            Iterator bindingsIterator = bindings.iterator();
            while (bindingsIterator.hasNext()) {
                QName qName = (QName) bindingsIterator.next();
                Binding bindingInfo = (Binding) bindingsMap.get(qName);
                Iterator opItr = bindingInfo.getBindingOperations().iterator();
                while (opItr.hasNext()) {
                    BindingOperation op = (BindingOperation) opItr.next();
                    Map<String, String> soapAttributes = getSoapAttributes(op);
                    SoapVersion soapVersionObject = getSoapVersionFromString(soapAttributes
                        .get("soapVersion"));
                    wsdlctx.setSoapVersion(soapVersionObject);
                    soapOperationList.add(createSoapOperation(op, wsdlctx,
                        soapAttributes.get("soapVersion"), smg, soapAttributes.get("versionPostFix")));
                } // end while for bindings
            } // end while for allBindings
        }
        return soapOperationList;
    }

    /**
     * Unlike getSoapAction, this loop does not stop at the first match, so the last SOAP operation
     * element wins. With neither element present, both values stay null; the version then resolves
     * to SOAP 1.1, and concatenation appends the text "null" to the operation name.
     */
    private static Map<String, String> getSoapAttributes(BindingOperation operation) {
        Map<String, String> soapAttributes = new HashMap<String, String>();
        String soapVersion = null;
        String versionPostFix = null;
        Iterator pExtItr = operation.getExtensibilityElements().iterator();
        while (pExtItr.hasNext()) {
            ExtensibilityElement element = (ExtensibilityElement) pExtItr.next();
            if (element instanceof SOAPOperation) {
                soapVersion = SoapOperationInfo.SOAP_VERSION_1_1;
                versionPostFix = "";
            } else if (element instanceof SOAP12Operation) {
                soapVersion = SoapOperationInfo.SOAP_VERSION_1_2;
                versionPostFix = soapVersion.replaceAll("\\.", "");
            }
        }
        soapAttributes.put("versionPostFix", versionPostFix);
        soapAttributes.put("soapVersion", soapVersion);
        return soapAttributes;
    }

    /**
     * The input template is built with whatever SOAP version the context holds at that moment,
     * which is why callers set it first.
     */
    private static SoapOperationInfo createSoapOperation(BindingOperation op, KWsdlContext wsdlctx,
        String soapVersion, SoapMessageBuilder smg, String versionPostFix) throws Exception {

        SoapOperationInfo operationInfo = new SoapOperationInfo();
        operationInfo.setInTemplate(getSoapInputMessage(op, smg));
        operationInfo.setOperationName(op.getName() + versionPostFix);
        operationInfo.setSoapAction(getSoapAction(op));
        operationInfo.setVersion(soapVersion);
        return operationInfo;
    }

    /**
     * Versions other than 1.1 lose their dots, and the result is appended to the operation name.
     */
    private static String getVersionPostFix(String soapVersion) {
        if (SoapOperationInfo.SOAP_VERSION_1_1.equals(soapVersion)) {
            return "";
        } else {
            return soapVersion.replaceAll("\\.", "");
        }
    }

    /**
     * Any value other than exactly "1.2", including null, maps to SOAP 1.1.
     */
    private static SoapVersion getSoapVersionFromString(String soapVersion) {
        if ("1.2".equals(soapVersion)) {
            return SoapVersion.Soap12;
        }
        return SoapVersion.Soap11;
    }

    /**
     * Takes the location of the first SOAP 1.1 or SOAP 1.2 address element. It returns null when
     * neither is present or the location itself is null.
     */
    private static String getEndPointURL(Port port) {
        String endPtURL = null;
        Iterator pExtItr = port.getExtensibilityElements().iterator();
        while (pExtItr.hasNext()) {
            ExtensibilityElement element = (ExtensibilityElement) pExtItr.next();
            if (element instanceof SOAPAddress) {
                endPtURL = ((SOAPAddress) element).getLocationURI();
                break;
            } else if (element instanceof SOAP12Address) {
                endPtURL = ((SOAP12Address) element).getLocationURI();
                break;
            }
        }
        return endPtURL;
    }

    /**
     * Applies the same element test, in the same order, as getEndPointURL, so any port accepted by
     * getValidPorts gets a version.
     */
    private static String getSoapVersion(Port port) {
        String soapVersion = null;
        Iterator pExtItr = port.getExtensibilityElements().iterator();
        while (pExtItr.hasNext()) {
            ExtensibilityElement element = (ExtensibilityElement) pExtItr.next();
            if (element instanceof SOAPAddress) {
                soapVersion = SoapOperationInfo.SOAP_VERSION_1_1;
                break;
            } else if (element instanceof SOAP12Address) {
                soapVersion = SoapOperationInfo.SOAP_VERSION_1_2;
                break;
            }
        }
        return soapVersion;
    }

    private static String getSoapAction(BindingOperation operation) {
        String actionURI = null;
        Iterator pExtItr = operation.getExtensibilityElements().iterator();
        while (pExtItr.hasNext()) {
            ExtensibilityElement element = (ExtensibilityElement) pExtItr.next();
            if (element instanceof SOAPOperation) {
                actionURI = ((SOAPOperation) element).getSoapActionURI();
                break;
            } else if (element instanceof SOAP12Operation) {
                actionURI = ((SOAP12Operation) element).getSoapActionURI();
                break;
            }
        }
        return actionURI;
    }

    /**
     * Collects the ports of all services and keeps only those with a non-null SOAP endpoint. An
     * empty result sends load to its binding fallback.
     */
    private static ArrayList<Port> getValidPorts(Definition def) {
        ArrayList<Port> portList = new ArrayList<Port>();
        Map servicesMap = def.getAllServices();
        Iterator itr = servicesMap.keySet().iterator();
        while (itr.hasNext()) {
            QName sQName = (QName) itr.next();
            Service svc = (Service) servicesMap.get(sQName);

            Map portsMap = svc.getPorts();
            Iterator portItr = portsMap.keySet().iterator();
            while (portItr.hasNext()) {
                String portName = (String) portItr.next();
                Port port = (Port) portsMap.get(portName);
                String endPtURL = getEndPointURL(port);
                if (endPtURL != null) {
                    portList.add(port);
                }
            }
        }
        return portList;
    }

    private static String getSoapInputMessage(BindingOperation operation, SoapMessageBuilder smg)
        throws Exception {
        return smg.buildSoapMessageFromInput(operation, true, true);
    }

}
