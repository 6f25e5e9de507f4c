/*
 * Maps an image file name to a drawable resource id by turning it into a legal resource name and
 * looking that name up.
 */
package com.zaldaren.officeRush;

import android.content.Context;

public final class DrawableResolver {
  public static int getDrawableId ( String imageName ) {
    String resourceName = imageName.replace ('-', '_').toLowerCase ();    
    // Resource names cannot begin with a digit, so a leading digit gets an "i" prefix.
    if (resourceName.charAt(0) >= '0' && resourceName.charAt(0) <= '9') resourceName = "i" + resourceName;    
    // strip the file extension
    resourceName = resourceName.substring (0, resourceName.length () - 4);

    Context context = OfficeRush.getAppContext();
    int id = context.getResources ().getIdentifier(
        "com.zaldaren.officeRush:drawable/" + resourceName, null, null);
    // A missing resource is logged and returned as 0.
    if (id == 0) System.out.println("Crash: not found " + resourceName);
    return id;
  }  
}
