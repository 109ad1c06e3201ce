/*
 * Stand-in for SoapUI's SoapMessageBuilder (com.eviware.soapui), which no registry serves: builds a
 * sample request envelope for a binding operation from the WSDL's input message and the XML schemas
 * of its types (document and rpc style), with "?" for each simple value.
 */
package com.eviware.soapui.impl.wsdl.support.soap;

import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Part;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapMessageBuilder {

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String INDENT = "   ";

    private final WsdlContext context;

    public SoapMessageBuilder(WsdlContext context) {
        this.context = context;
    }

    /**
     * The request envelope of the operation in the context's current SOAP version. Without content
     * the body is left empty; without optional elements those with minOccurs="0" are left out.
     */
    public String buildSoapMessageFromInput(BindingOperation operation, boolean buildContent, boolean includeOptional)
            throws Exception {
        Definition definition = context.getDefinition();
        Writer writer = new Writer(definition, includeOptional);
        StringBuilder body = new StringBuilder();
        if (buildContent && operation.getOperation().getInput() != null
                && operation.getOperation().getInput().getMessage() != null) {
            List<?> bodyParts = null;
            String bodyNamespace = null;
            if (operation.getBindingInput() != null) {
                for (Object ext : operation.getBindingInput().getExtensibilityElements()) {
                    if (ext instanceof SOAPBody) {
                        bodyParts = ((SOAPBody) ext).getParts();
                        bodyNamespace = ((SOAPBody) ext).getNamespaceURI();
                    } else if (ext instanceof SOAP12Body) {
                        bodyParts = ((SOAP12Body) ext).getParts();
                        bodyNamespace = ((SOAP12Body) ext).getNamespaceURI();
                    }
                }
            }
            List<?> parts = operation.getOperation().getInput().getMessage().getOrderedParts(bodyParts);
            String depth = INDENT + INDENT;
            if (isRpc(definition, operation)) {
                String ns = bodyNamespace != null ? bodyNamespace : definition.getTargetNamespace();
                String name = writer.prefix(ns) + ":" + operation.getName();
                body.append(depth).append('<').append(name).append(">\n");
                for (Object o : parts) {
                    Part part = (Part) o;
                    writer.writePart(body, part, depth + INDENT);
                }
                body.append(depth).append("</").append(name).append(">\n");
            } else {
                for (Object o : parts) {
                    writer.writePart(body, (Part) o, depth);
                }
            }
        }

        String envNs = context.getSoapVersion().getEnvelopeNamespace();
        StringBuilder out = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"").append(envNs).append('"');
        for (Map.Entry<String, String> ns : writer.prefixes.entrySet()) {
            out.append(" xmlns:").append(ns.getValue()).append("=\"").append(ns.getKey()).append('"');
        }
        out.append(">\n").append(INDENT).append("<soapenv:Header/>\n").append(INDENT).append("<soapenv:Body>\n");
        out.append(body).append(INDENT).append("</soapenv:Body>\n</soapenv:Envelope>");
        return out.toString();
    }

    /** The operation's style, else its binding's, else document. */
    private static boolean isRpc(Definition definition, BindingOperation operation) {
        String style = null;
        for (Object ext : operation.getExtensibilityElements()) {
            if (ext instanceof SOAPOperation) {
                style = ((SOAPOperation) ext).getStyle();
            } else if (ext instanceof SOAP12Operation) {
                style = ((SOAP12Operation) ext).getStyle();
            }
        }
        if (style == null) {
            for (Object b : definition.getAllBindings().values()) {
                Binding binding = (Binding) b;
                if (!binding.getBindingOperations().contains(operation)) {
                    continue;
                }
                for (Object ext : binding.getExtensibilityElements()) {
                    if (ext instanceof SOAPBinding) {
                        style = ((SOAPBinding) ext).getStyle();
                    } else if (ext instanceof SOAP12Binding) {
                        style = ((SOAP12Binding) ext).getStyle();
                    }
                }
            }
        }
        return "rpc".equalsIgnoreCase(style);
    }

    /** Writes sample XML from the schema declarations of a definition and its imports. */
    private static class Writer {
        final Map<String, String> prefixes = new LinkedHashMap<String, String>();
        final Map<QName, Element> elements = new HashMap<QName, Element>();
        final Map<QName, Element> types = new HashMap<QName, Element>();
        final Set<Element> open = new HashSet<Element>();
        final boolean includeOptional;

        Writer(Definition definition, boolean includeOptional) {
            this.includeOptional = includeOptional;
            collect(definition, new HashSet<Object>());
        }

        String prefix(String ns) {
            String prefix = prefixes.get(ns);
            if (prefix == null) {
                prefix = prefixes.isEmpty() ? "ns" : "ns" + prefixes.size();
                prefixes.put(ns, prefix);
            }
            return prefix;
        }

        private void collect(Definition definition, Set<Object> seen) {
            if (!seen.add(definition)) {
                return;
            }
            if (definition.getTypes() != null) {
                for (Object ext : definition.getTypes().getExtensibilityElements()) {
                    if (ext instanceof Schema) {
                        collect((Schema) ext, seen);
                    }
                }
            }
            for (Object imports : definition.getImports().values()) {
                for (Object imp : (List<?>) imports) {
                    if (((Import) imp).getDefinition() != null) {
                        collect(((Import) imp).getDefinition(), seen);
                    }
                }
            }
        }

        private void collect(Schema schema, Set<Object> seen) {
            if (schema == null || !seen.add(schema)) {
                return;
            }
            Element root = schema.getElement();
            String tns = root.getAttribute("targetNamespace");
            for (Element child : children(root)) {
                String name = child.getAttribute("name");
                if ("element".equals(child.getLocalName())) {
                    elements.put(new QName(tns, name), child);
                } else if ("complexType".equals(child.getLocalName()) || "simpleType".equals(child.getLocalName())) {
                    types.put(new QName(tns, name), child);
                }
            }
            List<SchemaReference> references = new ArrayList<SchemaReference>();
            for (Object imports : schema.getImports().values()) {
                for (Object reference : (List<?>) imports) {
                    references.add((SchemaReference) reference);
                }
            }
            for (Object reference : schema.getIncludes()) {
                references.add((SchemaReference) reference);
            }
            for (SchemaReference reference : references) {
                collect(reference.getReferencedSchema(), seen);
            }
        }

        void writePart(StringBuilder out, Part part, String indent) {
            if (part.getElementName() != null) {
                Element element = elements.get(part.getElementName());
                if (element != null) {
                    writeElement(out, element, indent);
                } else {
                    String name = prefix(part.getElementName().getNamespaceURI()) + ":"
                            + part.getElementName().getLocalPart();
                    out.append(indent).append('<').append(name).append(">?</").append(name).append(">\n");
                }
            } else {
                writeContent(out, part.getName(), part.getTypeName(), null, indent);
            }
        }

        private void writeElement(StringBuilder out, Element declaration, String indent) {
            // With optional elements excluded, an element with minOccurs="0" is dropped with no
            // marker; with them included it is written plainly, whereas SoapUI labels such
            // elements with an "Optional" XML comment.
            if (!includeOptional && "0".equals(declaration.getAttribute("minOccurs"))) {
                return;
            }
            if (declaration.hasAttribute("ref")) {
                Element global = elements.get(qname(declaration, declaration.getAttribute("ref")));
                if (global != null) {
                    writeElement(out, global, indent);
                }
                return;
            }
            Element schema = schemaOf(declaration);
            boolean qualified = declaration.getParentNode() == schema
                    || "qualified".equals(declaration.getAttribute("form"))
                    || (!declaration.hasAttribute("form") && "qualified".equals(schema.getAttribute("elementFormDefault")));
            String ns = schema.getAttribute("targetNamespace");
            String name = qualified && ns.length() > 0 ? prefix(ns) + ":" + declaration.getAttribute("name")
                    : declaration.getAttribute("name");
            QName type = declaration.hasAttribute("type") ? qname(declaration, declaration.getAttribute("type")) : null;
            writeContent(out, name, type, declaration, indent);
        }

        /** An element with the given name whose content is the named type or the declaration's inline type. */
        private void writeContent(StringBuilder out, String name, QName typeName, Element declaration, String indent) {
            Element type = typeName != null ? types.get(typeName) : null;
            if (type == null && typeName == null && declaration != null) {
                type = first(declaration, "complexType");
            }
            if (type == null || !"complexType".equals(type.getLocalName())) {
                out.append(indent).append('<').append(name).append(">?</").append(name).append(">\n");
                return;
            }
            StringBuilder inner = new StringBuilder();
            boolean simple = false;
            if (open.add(type)) {
                simple = writeComplex(inner, type, indent + INDENT);
                open.remove(type);
            }
            if (simple) {
                out.append(indent).append('<').append(name).append(">?</").append(name).append(">\n");
            } else if (inner.length() == 0) {
                out.append(indent).append('<').append(name).append("/>\n");
            } else {
                out.append(indent).append('<').append(name).append(">\n").append(inner)
                        .append(indent).append("</").append(name).append(">\n");
            }
        }

        /** Writes the child elements of a complex type; true when it has simple (text) content. */
        private boolean writeComplex(StringBuilder out, Element complexType, String indent) {
            for (Element child : children(complexType)) {
                String kind = child.getLocalName();
                if ("simpleContent".equals(kind)) {
                    return true;
                }
                if ("complexContent".equals(kind)) {
                    for (Element derivation : children(child)) {
                        Element base = types.get(qname(derivation, derivation.getAttribute("base")));
                        if ("extension".equals(derivation.getLocalName()) && base != null && open.add(base)) {
                            writeComplex(out, base, indent);
                            open.remove(base);
                        }
                        writeComplex(out, derivation, indent);
                    }
                } else {
                    writeParticle(out, child, indent);
                }
            }
            return false;
        }

        private void writeParticle(StringBuilder out, Element particle, String indent) {
            String kind = particle.getLocalName();
            if ("element".equals(kind)) {
                writeElement(out, particle, indent);
            } else if ("sequence".equals(kind) || "all".equals(kind)) {
                for (Element child : children(particle)) {
                    writeParticle(out, child, indent);
                }
            } else if ("choice".equals(kind) && !children(particle).isEmpty()) {
                // Only the first alternative of a choice is written, whereas SoapUI writes every
                // alternative under an XML comment telling how many there are to choose from.
                writeParticle(out, children(particle).get(0), indent);
            }
        }

        private static QName qname(Element context, String prefixed) {
            int colon = prefixed.indexOf(':');
            String prefix = colon < 0 ? null : prefixed.substring(0, colon);
            String ns = context.lookupNamespaceURI(prefix);
            return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
        }

        private static Element schemaOf(Element element) {
            Node node = element;
            while (node != null && !"schema".equals(node.getLocalName())) {
                node = node.getParentNode();
            }
            return (Element) node;
        }

        private static Element first(Element parent, String localName) {
            for (Element child : children(parent)) {
                if (localName.equals(child.getLocalName())) {
                    return child;
                }
            }
            return null;
        }

        private static List<Element> children(Element parent) {
            List<Element> list = new ArrayList<Element>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && XSD_NS.equals(n.getNamespaceURI())) {
                    list.add((Element) n);
                }
            }
            return list;
        }
    }
}
