/*
 * Checks that SoapUIHelper turns uploaded WSDL bytes into one SoapOperationInfo per bound
 * operation, each with its SOAP version, action and a sample request envelope, and that an upload
 * with no content is refused. The WSDL constant binds a single Add operation twice, once for SOAP
 * 1.1 and once for SOAP 1.2, so exactly two operations are expected.
 */
package com.wellato.mbaas.designer.soapuiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellato.mbaas.designer.exception.CustomException;

import java.util.List;

import org.junit.Test;

public class SoapUIHelperTest {

    /**
     * Add takes a nested Pair of two ints and an optional note string. The Calc11 and Calc12
     * bindings share the Calc portType and use the same address, so the two operations differ only
     * in SOAP version.
     */
    private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:soap12='http://schemas.xmlsoap.org/wsdl/soap12/'"
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:calc' targetNamespace='urn:calc'>"
            + "<types><xs:schema targetNamespace='urn:calc' elementFormDefault='qualified'>"
            + "<xs:complexType name='Pair'><xs:sequence><xs:element name='a' type='xs:int'/>"
            + "<xs:element name='b' type='xs:int'/></xs:sequence></xs:complexType>"
            + "<xs:element name='Add'><xs:complexType><xs:sequence><xs:element name='pair' type='tns:Pair'/>"
            + "<xs:element name='note' type='xs:string' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='AddResponse'><xs:complexType><xs:sequence><xs:element name='sum' type='xs:int'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema></types>"
            + "<message name='AddIn'><part name='parameters' element='tns:Add'/></message>"
            + "<message name='AddOut'><part name='parameters' element='tns:AddResponse'/></message>"
            + "<portType name='Calc'><operation name='Add'><input message='tns:AddIn'/><output message='tns:AddOut'/>"
            + "</operation></portType>"
            + "<binding name='Calc11' type='tns:Calc'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='Add'><soap:operation soapAction='urn:calc#Add'/><input><soap:body use='literal'/></input>"
            + "<output><soap:body use='literal'/></output></operation></binding>"
            + "<binding name='Calc12' type='tns:Calc'><soap12:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='Add'><soap12:operation soapAction='urn:calc#Add'/><input><soap12:body use='literal'/>"
            + "</input><output><soap12:body use='literal'/></output></operation></binding>"
            + "<service name='CalcService'><port name='Calc11' binding='tns:Calc11'>"
            + "<soap:address location='http://localhost/calc'/></port><port name='Calc12' binding='tns:Calc12'>"
            + "<soap12:address location='http://localhost/calc'/></port></service></definitions>";

    @Test
    public void listsTheOperationsOfAnUploadedWsdlWithSampleEnvelopes() throws Exception {
        // The WSDL goes in as UTF-8 bytes with the name calc.wsdl rather than as a URL.
        List<SoapOperationInfo> operations = SoapUIHelper.getInstance().load("calc.wsdl", false, null, WSDL.getBytes("UTF-8"));

        assertEquals(2, operations.size());
        // The order of the returned list is not assumed; the 1.1 operation is picked by its
        // version and the other one is taken as 1.2.
        SoapOperationInfo soap11 = operations.get(0).getVersion().equals("1.1") ? operations.get(0) : operations.get(1);
        SoapOperationInfo soap12 = operations.get(0) == soap11 ? operations.get(1) : operations.get(0);
        assertEquals("Add", soap11.getOperationName());
        assertEquals("urn:calc#Add", soap11.getSoapAction());
        // The SOAP 1.2 operation is listed as Add12, so its name differs from the 1.1 one.
        assertEquals("Add12", soap12.getOperationName());
        // The sample expands Pair inline with ? placeholders, includes the optional note, and
        // indents three spaces per level under the ns prefix for urn:calc.
        assertEquals("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"urn:calc\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <ns:Add>\n"
                + "         <ns:pair>\n"
                + "            <ns:a>?</ns:a>\n"
                + "            <ns:b>?</ns:b>\n"
                + "         </ns:pair>\n"
                + "         <ns:note>?</ns:note>\n"
                + "      </ns:Add>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>", soap11.getInTemplate());
        // The 1.2 sample must equal the 1.1 sample apart from the envelope namespace.
        assertEquals(soap11.getInTemplate().replace("http://schemas.xmlsoap.org/soap/envelope/",
                "http://www.w3.org/2003/05/soap-envelope"), soap12.getInTemplate());
    }

    @Test
    public void anUploadedWsdlWithoutContentIsRefused() throws Exception {
        try {
            // Null content must fail with CustomException before any parsing, carrying exactly
            // this message.
            SoapUIHelper.getInstance().load("calc.wsdl", false, null, null);
            fail();
        } catch (CustomException e) {
            assertEquals("Bad user request. Input WSDL content is empty", e.getMessage());
        }
    }
}
