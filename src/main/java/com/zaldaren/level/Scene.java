package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Scene
 */
public final class Scene
{
    public ArrayList polygons = new ArrayList();
    public ArrayList furniture = new ArrayList();
    public Avatar avatar = null;
    public ArrayList collectables = new ArrayList();
    public ArrayList portals = new ArrayList();
    public ArrayList exits = new ArrayList();
    public ArrayList lifts = new ArrayList();
    public int rowIndex = 0;
    public int columnIndex = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public boolean empty = false;
    public boolean hasAvatar = false;
}
