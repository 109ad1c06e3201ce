/*
 * Generates an XML request template in which each parameter element sits inside an #if/#end
 * directive, so the element is emitted only when its variable holds a value.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.formom.InputParam;

import java.util.List;

public class XMLHelper {
    public String createXMLString(List<InputParam> params, String rootElement) {
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

        xmlString += "<" + rootElement + ">\n";
        for (InputParam param : params) {
            String xmlElement = param.getId();
            
            // Parameters of the first data type are tested only for being set; all others must
            // also differ from the empty string. For id "city", the element line is
            // "<city>$city</city>".
            if(param.getDataType().equals(InputParam.dataTypes[0])){
                xmlString += "#if( $" + xmlElement + " )\n";
            }else{
                xmlString += "#if( $" + xmlElement + "!=\"\" && $" + xmlElement + " )\n";
            }
            xmlString += "<" + xmlElement + ">$" + xmlElement + "</" + xmlElement + ">\n";
            xmlString += "#end\n";
        }
        xmlString += "</" + rootElement + ">";
        return xmlString;
    }
}
