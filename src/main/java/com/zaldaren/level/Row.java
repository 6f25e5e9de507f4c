/*
 * Holds the scenes of one grid row, in left-to-right column order.
 */
package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Row
 */
public final class Row
{
    public ArrayList<Scene> scenes = new ArrayList<Scene>();
}
