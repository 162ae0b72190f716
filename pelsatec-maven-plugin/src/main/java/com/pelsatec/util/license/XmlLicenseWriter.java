/*
 * Stores credentials in an XML settings file whose ApplicationSettings root holds UserName and
 * SerialNumber elements. When the file is missing, write first creates a skeleton that contains
 * both elements. It then parses the file with DOCTYPE declarations refused and XInclude and entity
 * expansion turned off. It replaces the text of the two elements and writes the whole document
 * back over the same file, so other content in an existing file is carried over. Parser, XPath and
 * transform errors are rethrown wrapped in PelsaTecException, while I/O errors pass through as
 * IOException.
 */
package com.pelsatec.util.license;

import com.pelsatec.PelsaTecException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlLicenseWriter extends LicenseWriter {
    protected XmlLicenseWriter(Path path) {
        super(path);
    }

    @Override
    public void write(String username, String key) throws IOException {
        try {
            File settingsFile = path.toFile();
            if (!settingsFile.exists()) {
                createDefaultXml(settingsFile);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // If the file contains any DOCTYPE declaration, parsing fails with a SAXException,
            // which the catch below wraps.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);

            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(settingsFile);

            // normalize the structure of a doc
            doc.getDocumentElement().normalize();

            XPath xpath = XPathFactory.newInstance().newXPath();

            // The expression selects the first matching element directly under the root, and the
            // new value replaces all of that element's existing text.
            Node usernameNode = (Node) xpath.compile("/ApplicationSettings/UserName").evaluate(doc, XPathConstants.NODE);
            usernameNode.setTextContent(username);

            Node keyNode = (Node) xpath.compile("/ApplicationSettings/SerialNumber").evaluate(doc, XPathConstants.NODE);
            keyNode.setTextContent(key);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // No output properties are set here, so the rewritten file is not indented the way the
            // skeleton written below is.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(settingsFile);
            transformer.transform(source, result);

            System.out.println("Credentials were successfully written into " + path);
        } catch (ParserConfigurationException | XPathExpressionException | SAXException | TransformerException e) {
            throw new PelsaTecException(e.getMessage(), e);
        }
    }

    /**
     * Builds the skeleton document with both credential elements holding a single space, so the
     * XPath lookups in write can find them. Any failure, including a file that cannot be opened,
     * is reported as a PelsaTecException that names the file's absolute path.
     */
    private void createDefaultXml(File settingsFile) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element rootElement = doc.createElement("ApplicationSettings");
            doc.appendChild(rootElement);

            Element userName = doc.createElement("UserName");
            userName.setTextContent(" ");
            rootElement.appendChild(userName);

            Element serialNumber = doc.createElement("SerialNumber");
            serialNumber.setTextContent(" ");
            rootElement.appendChild(serialNumber);

            // Try-with-resources closes the stream before write reopens the same file for parsing.
            try (FileOutputStream output = new FileOutputStream(settingsFile)) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.METHOD, "html");
                transformer.transform(new DOMSource(doc), new StreamResult(output));
            }
        } catch (Exception e) {
            throw new PelsaTecException("Couldn't create " + settingsFile.getAbsolutePath());
        }
    }
}
