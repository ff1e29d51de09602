/*
 * Collects the lat and lon attributes of every trkpt and wpt element, in document order, while a
 * SAX parser walks a GPX document. Element text is ignored, and the list is emptied when each
 * document starts, so one handler can serve several parses.
 */
package app.map.ui;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxHandler extends DefaultHandler {

    /**
     * Filled by startElement and handed out by getPoints as the same list object, so a later parse
     * with this handler changes what an earlier caller holds.
     */
    ArrayList<TrackPoint> points=new ArrayList<>();
    String text="";
    /**
     * These flags are set and cleared as trkpt, trk and trkseg open and close. Points are added
     * from attributes alone, whatever the flags hold.
     */
    boolean inPoint = false;
    boolean inTrack = false;
    boolean inSegment = false;
    String buffer="";

    public ArrayList<TrackPoint> getPoints(){
        return points;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName)throws SAXException{
        super.endElement(uri,localName,qName);
        if (localName.equals("name")){

        }else if (localName.equals("trk")){
            inTrack=false;
        }else if (localName.equals("trkseg")){
            inSegment=false;
        }else if (localName.equals("trkpt")){
            inPoint=false;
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

        }else if (localName.equals("trk")){
            inTrack=true;
        }else if (localName.equals("trkseg")){
            inSegment=true;
        }else if (localName.equals("trkpt")){
            inPoint=true;
            // An element missing either attribute is skipped. A present but non-numeric value
            // makes parseDouble throw, which ends the parse.
            if (attributes.getValue("lat")!=null && attributes.getValue("lon")!=null){
                points.add(new TrackPoint(Double.parseDouble(attributes.getValue("lat")),Double.parseDouble(attributes.getValue("lon"))));
            }
        }else if (localName.equals("wpt")){
            inPoint=true;
            if (attributes.getValue("lat")!=null && attributes.getValue("lon")!=null){
                points.add(new TrackPoint(Double.parseDouble(attributes.getValue("lat")),Double.parseDouble(attributes.getValue("lon"))));
            }
        }
    }
}
