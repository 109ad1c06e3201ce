/*
 * Stand-in for the middleware runtime's XML connector (com.konylabs.middleware), which no registry
 * serves: calls the operation's URL (see HttpServiceConnector), accepting XML, and reads the outputs from the XML
 * response by XPath, on a document read without namespaces. A param takes the string value of its
 * path, a record the first node it finds, a dataset a record per node, and further records when a
 * param's path finds several nodes below it; a blank path finds the elements named as the output
 * below the enclosing node.
 */
package com.konylabs.middleware.connectors.xml;

import com.konylabs.middleware.connectors.HttpServiceConnector;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;
import com.konylabs.middleware.registry.vo.ServiceParam;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.RequestBuilder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlainXMLConnector extends HttpServiceConnector {

    protected String getContentType(Service service) {
        return "application/xml";
    }

    /** Asks for XML, unless the operation's headers ask for another type. */
    protected void prepare(RequestBuilder builder, Service service) throws ConnectorException {
        if (builder.getFirstHeader("Accept") == null) {
            builder.setHeader("Accept", "application/xml");
        }
    }

    protected Result toResult(String body, List<ServiceParam> outputs) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Node document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        Result result = new Result();
        fill(result, document, outputs, XPathFactory.newInstance().newXPath());
        return result;
    }

    private static void fill(Record record, Node node, List<ServiceParam> outputs, XPath xpath) throws Exception {
        for (ServiceParam output : outputs) {
            String path = StringUtils.isBlank(output.getPath()) ? ".//" + output.getName() : output.getPath();
            if (output.getKind() == ServiceParam.Kind.PARAM) {
                record.setParam(new Param(output.getName(), xpath.evaluate(path, node)));
            } else if (output.getKind() == ServiceParam.Kind.RECORD) {
                Node found = (Node) xpath.evaluate(path, node, XPathConstants.NODE);
                if (found != null) {
                    Record child = new Record();
                    child.setId(output.getName());
                    fill(child, found, output.getChildren(), xpath);
                    record.getRecords().add(child);
                }
            } else {
                NodeList found = (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
                Dataset dataset = new Dataset();
                dataset.setId(output.getName());
                for (int i = 0; i < found.getLength(); i++) {
                    Record child = new Record();
                    fill(child, found.item(i), output.getChildren(), xpath);
                    dataset.setRecord(child);
                    for (int row = 1; row < rows(found.item(i), output.getChildren(), xpath); row++) {
                        Record more = new Record();
                        for (ServiceParam param : output.getChildren()) {
                            if (param.getKind() == ServiceParam.Kind.PARAM) {
                                NodeList values = nodes(param, found.item(i), xpath);
                                more.setParam(new Param(param.getName(), values != null && row < values.getLength()
                                        ? values.item(row).getTextContent() : ""));
                            }
                        }
                        dataset.setRecord(more);
                    }
                }
                record.setDataset(dataset);
            }
        }
    }

    /** The records a dataset's node gives: as many as the nodes that the path of one of its params finds, at least one. */
    private static int rows(Node node, List<ServiceParam> outputs, XPath xpath) {
        int rows = 1;
        for (ServiceParam output : outputs) {
            NodeList values = output.getKind() == ServiceParam.Kind.PARAM ? nodes(output, node, xpath) : null;
            rows = Math.max(rows, values == null ? 0 : values.getLength());
        }
        return rows;
    }

    /** The nodes the param's path finds, or null for a path that is not a node set, such as concat(...). */
    private static NodeList nodes(ServiceParam output, Node node, XPath xpath) {
        try {
            return (NodeList) xpath.evaluate(StringUtils.isBlank(output.getPath()) ? ".//" + output.getName() : output.getPath(),
                    node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            return null;
        }
    }
}
