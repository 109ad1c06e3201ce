package com.wellato.sync.syncconfig;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks a sync configuration XML against SyncConfiguration.xsd.
 */
public class SchemaValidation {

	private static final String XSD = "SyncConfiguration.xsd";

	/**
	 * Appends one line per schema error to errors and returns true when there was none.
	 */
	public boolean ValidSyncConfigwithXsd(InputStream syncConfig, final StringBuffer errors) throws SAXException, IOException {
		// The schema is looked up beside this class and compiled again on every call.
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(SchemaValidation.class.getResource(XSD)).newValidator();
		// Only errors added by this call count, so errors may already hold earlier text.
		final int errorsBefore = errors.length();
		validator.setErrorHandler(new ErrorHandler() {
			// Warnings are ignored and never make the configuration invalid.
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) {
				append(errors, e);
			}

			// Rethrowing stops validation at once; the catch below records the error.
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		try {
			validator.validate(new StreamSource(syncConfig));
		} catch (SAXParseException e) {
			// not well-formed XML: validation stops at the first such error
			append(errors, e);
		}
		return errors.length() == errorsBefore;
	}

	private static void append(StringBuffer errors, SAXParseException e) {
		errors.append("Line ").append(e.getLineNumber()).append(": ").append(e.getMessage()).append('\n');
	}
}
