/*
 * Holds a polygon's image, its scaled PointF nodes and a fixed-width flag.
 */
package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Polygon
 */
public final class Polygon
{
    public String image = "";
    public ArrayList nodes = new ArrayList();
    public boolean fixedWidth = false;
}
