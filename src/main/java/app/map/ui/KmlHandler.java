/*
 * Gathers the text of coordinates elements nested in a LineString inside a Placemark while a SAX
 * parser walks a KML document, then turns that text into track points when the document ends.
 * startElement and endElement keep three nesting flags, characters appends text only while all
 * three are set, and endDocument splits the gathered text into points.
 */
package app.map.ui;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler {
    ArrayList<TrackPoint> points=new ArrayList<>();
    String text="";
    boolean inCoordinates = false;
    boolean inPlacemark = false;
    boolean inLineString = false;
    /**
     * Holds the text of every matching coordinates element, concatenated, until endDocument parses
     * it.
     */
    String coordinates="";

    public ArrayList<TrackPoint> getPoints(){
        return points;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text = new String(ch, start, length);
        if (text.isEmpty()) return;
        if (inPlacemark && inLineString && inCoordinates) {
            // All text is kept, the whitespace between tuples included, however the parser
            // splits it into chunks.
            coordinates+=text;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Tuples are lon,lat or lon,lat,alt, separated by whitespace. For example, "10.5,50.2,300"
        // becomes a point at latitude 50.2 and longitude 10.5, and the altitude is dropped. Empty
        // text trims to one empty token with a single field, so it adds no point.
        String[] latlons = coordinates.trim().split("\\s+");
        for(String latlon:latlons){
            String[] ll=latlon.split(",");
            if (ll.length>1){
                // A tuple that is present but not numeric makes parseDouble throw out of
                // endDocument, so the whole parse fails.
                points.add(new TrackPoint(Double.parseDouble(ll[1]),Double.parseDouble(ll[0])));
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri,localName,qName);
        if (localName.equals("name")){

        }else if (localName.equals("Placemark")){
            inPlacemark=false;
        }else if (localName.equals("LineString")){
            inLineString=false;
        }else if (localName.equals("coordinates")){
            inCoordinates=false;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        points.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("name")){

        }else if (localName.equals("Placemark")){
            inPlacemark=true;
        }else if (localName.equals("LineString")){
            inLineString=true;
        }else if (localName.equals("coordinates")){
            inCoordinates=true;
        }
    }
}
