/*
 * Reads the bundled settings.xml asset with SAX and stores each element's text in FacePartCache
 * under the element's local name, skipping the settings root. loadSettings does the parse and is
 * the only thing that drives the handler methods. The text buffer is renewed at every start tag,
 * so each stored value is the text read since the latest start tag.
 */
package com.zallalin.aplication.template.settings;

import android.content.Context;

import com.zallalin.aplication.template.ads.FacePartCache;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParser extends DefaultHandler {

     /**
      * Collects character data; recreated at every start tag.
      */
     StringBuffer lines = null;

     boolean rootSeen = false;

     boolean parsing = false;
     Context context;

     public SettingsParser(Context context) {
          this.context = context;
     }

     @Override
     public void startElement(String nameSpace, String name, String prefixedName,
                              Attributes atts) {

          // Renewing here means a value like <eyes>2</eyes> is stored as "2", whitespace included
          // as read.
          lines = new StringBuffer();

     }

     @Override
     public void endElement(String nsURI, String localName, String qName) {
          // Every element except the root is stored, including a parent whose buffer holds only
          // text after its last child's start.
          if(!localName.equals("settings"))
          FacePartCache.getInstance().putValue(localName, lines.toString());

     }

     @Override
     public void characters(char[] ch, int start, int length) {
          lines.append(ch, start, length);
     }


     public void loadSettings() throws IOException, ParserConfigurationException, SAXException {
          SAXParserFactory factory = SAXParserFactory.newInstance();
          SAXParser saxParser = factory.newSAXParser();
          Parser xmlParser = saxParser.getParser();
          // ParserAdapter lets the older SAX Parser drive this handler as a ContentHandler.
          ParserAdapter paXMLReader = new ParserAdapter(xmlParser);
          paXMLReader.setContentHandler(this);
          // The asset stream is closed by try-with-resources even when parsing throws; the
          // encoding is set to UTF-8 for it.
          try (InputStream in = context.getResources().getAssets().open("settings.xml")) {
               InputSource is = new InputSource(in);
               is.setEncoding("UTF-8");
               paXMLReader.parse(is);
          }
     }

}
