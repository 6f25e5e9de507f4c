/*
 * Holds everything placed in one grid cell of a level. LevelLoader fills the lists while parsing,
 * and positionScenes then sets the grid indices and pixel offsets.
 */
package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Scene
 */
public final class Scene
{
    public ArrayList<Polygon> polygons = new ArrayList<Polygon>();
    public ArrayList<SpriteState> furniture = new ArrayList<SpriteState>();
    public Avatar avatar = null;
    public ArrayList<Collectable> collectables = new ArrayList<Collectable>();
    public ArrayList<Portal> portals = new ArrayList<Portal>();
    public ArrayList<Exit> exits = new ArrayList<Exit>();
    public ArrayList<Lift> lifts = new ArrayList<Lift>();
    public int rowIndex = 0;
    public int columnIndex = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public boolean empty = false;
    /**
     * Set to true only when an avatar tag is parsed, at the same moment as avatar.
     */
    public boolean hasAvatar = false;
}
