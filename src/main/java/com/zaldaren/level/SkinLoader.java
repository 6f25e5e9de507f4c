/*
 * Maps a numeric skin id to one of ten XML resources and parses that resource into a Level holding
 * size, jump height, image names and run-animation data. The constructor only picks the resource
 * id, and loadSkin then opens and reads it with a pull parser. loadSkin dispatches on each start
 * tag's name, copies the attributes it recognises into the Level, and prints any others to
 * standard output. Any exception while parsing makes loadSkin return null, and the parser is
 * closed on every path.
 */
package com.zaldaren.level;

import android.content.res.XmlResourceParser;

import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

import org.xmlpull.v1.XmlPullParser;

public final class SkinLoader
{
    /**
     * Resource id of the skin XML, set once by the constructor; any id outside 0–9 leaves it at 0.
     */
    int skinResId;
    
    public SkinLoader(int id){
    	skinResId=0;
    	// Ids 0–4 pick the five plain skins and ids 5–9 pick their _dark counterparts in the same
    	// order, so id n+5 is the dark form of id n.
    	switch(id){
    	case 0:
    		skinResId=R.xml.security;
    		break;
    	case 1:
    		skinResId=R.xml.manager;
    		break;
    	case 2:
    		skinResId=R.xml.chief;
    		break;
    	case 3:
    		skinResId=R.xml.janitor;
    		break;
    	case 4:
    		skinResId=R.xml.secretary;
    		break;
    	case 5:
    		skinResId=R.xml.security_dark;
    		break;
    	case 6:
    		skinResId=R.xml.manager_dark;
    		break;
    	case 7:
    		skinResId=R.xml.chief_dark;
    		break;
    	case 8:
    		skinResId=R.xml.janitor_dark;
    		break;
    	case 9:
    		skinResId=R.xml.secretary_dark;
    		break;
    	}
	}

    /**
     * Unknown attributes are only reported and never abort the parse.
     */
    private static void logUnknownAttribute(final String name) {
        System.out.println(">>>>>>>> Unknown skin attribute: " + name);
    }
    
    /**
     * Only jump is multiplied by scale, and width and height stay as written. The cast truncates,
     * so jump="125" with scale 0.75 gives 93.75, which becomes 93.
     */
    public final Level loadSkin(float scale) {
        // Opening the resource happens outside the try, so a failure here propagates to the caller
        // instead of producing null.
        final XmlResourceParser xml = OfficeRush.getAppContext().getResources().getXml(this.skinResId);
        final Level skin = new Level();
        try {
            // Starts at the parser's current event and advances with next() until END_DOCUMENT.
            // Only start tags are acted on, and nesting is ignored, so a known tag counts wherever
            // it appears. A repeated tag overwrites the earlier value, except frame.
            for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("skin")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("width")) {
                                // parseInt throws on a non-integer value, and the catch below
                                // turns that into a null result for the whole skin.
                                skin.width = Integer.parseInt(xml.getAttributeValue(i));
                            }
                            else if (xml.getAttributeName(i).equals("height")) {
                                skin.height = Integer.parseInt(xml.getAttributeValue(i));
                            }
                            else if (xml.getAttributeName(i).equals("jump")) {
                                skin.jump = (int) (Integer.parseInt(xml.getAttributeValue(i))*scale);
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                        
                    }
                    else if (xml.getName().equals("stopped")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("img")) {
                                skin.stoppedImage = xml.getAttributeValue(i);
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                    }
                    else if (xml.getName().equals("flyup")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("img")) {
                                skin.flyUpImage = xml.getAttributeValue(i);
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                    }
                    else if (xml.getName().equals("flydown")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("img")) {
                                skin.flyDownImage = xml.getAttributeValue(i);
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                    }
                    else if (xml.getName().equals("run")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("duration")) {
                                // The duration may be fractional because it is parsed as a double.
                                skin.runDuration = Double.parseDouble(xml.getAttributeValue(i));
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                    }
                    else if (xml.getName().equals("frame")) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("img")) {
                                // Each frame tag appends, so the frames keep document order and a
                                // repeated image name is added again.
                                skin.frames.add(xml.getAttributeValue(i));
                            }
                            else {
                                logUnknownAttribute(xml.getAttributeName(i));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception discards the partly filled Level.
            return null;
        }
        finally {
            // Also runs when the catch returns null, so the parser is released on both paths.
            xml.close();
        }
        return skin;
    }
}
