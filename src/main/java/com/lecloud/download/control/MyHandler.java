/*
 * SAX handler that keeps the text of a location element in the reply parsed by
 * DownloadCenter.parseDownloadUrl; the URL is read with getDownloadurl after parsing completes.
 */
package com.lecloud.download.control;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MyHandler extends DefaultHandler {
    final DownloadCenter downloadCenter;

    private String downloadUrl;

    private StringBuilder buffer;

    MyHandler(DownloadCenter downloadCenter) {
        super();
        this.downloadCenter = downloadCenter;
    }

    public String getDownloadurl() {
        return downloadUrl;
    }

    @Override
    public void startDocument() throws SAXException {

        super.startDocument();

        // Starts empty, so a document without location yields "" rather than null.
        downloadUrl = new String();
        buffer = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);
        // Cleared at each start tag, so the buffer holds only text after the most recently opened
        // element.
        buffer.setLength(0);

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        super.characters(ch, start, length);
        buffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // A later location element overwrites an earlier value.
        if (localName.equals("location")) {
            downloadUrl = buffer.toString();
        }
    }

}
