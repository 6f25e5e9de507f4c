/*
 * Turns a level XML resource into a LevelData tree of rows, scenes and the objects placed in each
 * scene. loadLevel walks the file with a pull parser and creates an object for each recognised
 * start tag. It attaches that object to the most recently created parent, held in the current*
 * fields, so the order of tags in the file decides the nesting. Lengths and coordinates are
 * multiplied by the loader's accumulated scale as they are read. After a successful parse,
 * positionScenes gives every scene its grid indices and pixel offset and records where the avatar
 * sits. The same LevelData instance is reused and returned on every call.
 */
package com.zaldaren.level;

import android.content.res.XmlResourceParser;
import android.graphics.PointF;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.engine.core.Screen;
import com.zaldaren.officeRush.OfficeRush;
import com.zaldaren.officeRush.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * @class LevelLoader
 */
public final class LevelLoader
{
    /**
     * Single result object shared by every call. loadLevel clears only its rows, so tile sizes,
     * sounds, background and similar values keep what an earlier load set unless the new file sets
     * them again.
     */
    LevelData levelData = new LevelData();
    /**
     * The current* fields hold the element of each kind created most recently; child tags attach
     * to them. They are never reset, not even between loads.
     */
    SpriteState currentFurniture;
    Polygon currentPolygon;
    Row currentRow;
    Scene currentScene;
    Avatar currentAvatar = null;
    Exit currentExit;
    Collectable currentCollectable;
    Portal currentPortal;
    PointF currentNode;
    Lift currentLift;

    /**
     * Scale that is applied to all constants
     */
    private float scale = 2.f;


    /**
     * Loads the level with the specified ID
     *
     * @param scale factor the current scale is multiplied by
     * @param levelId index into the level resources, or 100 for the tutorial
     * @return LevelData object holding all level data, or null if parsing failed
     */
    public LevelData loadLevel(float scale, int levelId)
    {
        // The global level index and its change notification are updated before the file is
        // opened, so they change even when parsing fails later and null is returned.
        GameState.currentLevel = levelId;

        GameState.onLevelChanged();

        // The argument multiplies the stored value instead of replacing it, so calls compound:
        // from 2, a call with 1.5 gives 3 and a second call with 1.5 gives 4.5.
        this.scale *= scale;

        // Rows from a previous load are dropped here, so the new file's rows do not pile up behind
        // them.
        levelData.rows.clear();

        XmlResourceParser xml = null;

        // 100 selects the tutorial resource; any other value indexes levelIds, which has 30
        // entries. A value outside 0 to 29 throws ArrayIndexOutOfBoundsException here, before the
        // try block, so it propagates instead of returning null.
        if(levelId != 100)
        {
          xml = OfficeRush.getAppContext().getResources().getXml(levelIds[levelId]);
        }
        else
            xml = OfficeRush.getAppContext().getResources().getXml(R.xml.security_tutorial);


        // The tutorial level keeps the previous manager flag
        if(levelId != 100)
        {
            // Only the resource at levelIds[12] marks a manager level; every other indexed level
            // clears the flag.
            if(levelIds[levelId] == R.xml.manager_01_x)
            {
                levelData.managerLevel = true;
            }
            else
                levelData.managerLevel = false;
        }


        // Any exception while reading, such as a non-numeric value, a child tag with no parent yet
        // or malformed XML, ends the load with null. Objects already added to levelData stay
        // there, and positionScenes is not run.
        try
        {
            // The loop reacts only to START_TAG events and ignores end tags and text, so no stack
            // of open elements is kept and nesting comes purely from tag order.
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    boolean handled;
                    // Tag names are matched exactly and case-sensitively; unrecognised tags are
                    // skipped, but the tags nested inside them are still processed.
                    if (xml.getName().equals("puzzle"))
                    {
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            // handled only stops further name comparisons once an attribute
                            // matches; unlisted attribute names are ignored, and if an attribute
                            // name repeated, the later value would overwrite the earlier.
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("tilewidth"))
                            {
                                // Tile size is scaled and then truncated: tilewidth 45 with scale
                                // 1.5 gives 67.5, stored as 67.
                                levelData.tileWidth = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("tileheight"))
                            {
                                levelData.tileHeight = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("tilespacing"))
                            {
                                // The attribute's value is never read; its presence alone sets the
                                // spacing to 5 pixels per 320 pixels of screen width. A 640-wide
                                // screen gives 10, and a 480-wide screen gives 7.5, truncated to
                                // 7. Without the attribute, spacing is not assigned here.
                                levelData.tileSpacing = (int) (5.0 * (Screen.width / 320.0));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("rows"))
                            {
                                // Row and column counts are stored as read, unscaled, and are not
                                // compared with the number of row and scene tags; positionScenes
                                // walks the actual lists instead.
                                levelData.rowCount = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("cols"))
                            {
                                levelData.columnCount = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("rateseconds"))
                            {
                                // rateseconds and maxscore are plain counts, so they skip the
                                // scale factor.
                                levelData.rateSeconds = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("bgsound"))
                            {
                                // Sound names and the background are kept as raw strings.
                                levelData.bgSound = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("deathsound"))
                            {
                                levelData.deathSound = xml.getAttributeValue(i);
                                handled = true;
                            }
                            
                            if(!handled && xml.getAttributeName(i).equals("maxscore"))
                            {
                                levelData.maxScore = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }
                            
                            if(!handled && xml.getAttributeName(i).equals("background"))
                            {
                                levelData.background = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }
                    }
                    else if(xml.getName().equals("row"))
                    {
                        // Each row tag appends a new Row in file order, and its position in the
                        // list later becomes its row index.
                        currentRow = new Row();
                        levelData.rows.add(currentRow);
                    }
                    else if(xml.getName().equals("scene"))
                    {
                        // A scene is added to whichever row was created last. On a loader that has
                        // not yet seen any row tag, currentRow is null, and the resulting
                        // NullPointerException makes loadLevel return null.
                        currentScene = new Scene();
                        
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("empty"))
                            {
                                // Boolean.parseBoolean gives true only for "true" in any letter
                                // case; any other text, including "1", gives false.
                                currentScene.empty = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }
                        }

                        currentRow.scenes.add(currentScene);
                    }
                    else if(xml.getName().equals("polygon"))
                    {
                        // Polygons, furniture, avatars, collectables, portals, exits and lifts all
                        // attach to the last scene created, so in the file they must come after
                        // their scene tag.
                        currentPolygon = new Polygon();

                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentPolygon.image = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("fixedWidth"))
                            {
                                // Unlike coordinates, fixedWidth is a flag and passes through
                                // unscaled.
                                currentPolygon.fixedWidth = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }
                        }

                        currentScene.polygons.add(currentPolygon);
                    }
                    else if(xml.getName().equals("node"))
                    {
                        currentNode = new PointF();

                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                // Node coordinates stay fractional in the PointF: x 15 with scale
                                // 1.5 gives 22.5.
                                currentNode.x = Integer.parseInt(xml.getAttributeValue(i)) * this.scale;
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentNode.y = Integer.parseInt(xml.getAttributeValue(i)) * this.scale;
                                handled = true;
                            }
                        }

                        // Nodes join the last polygon created, so a node tag must follow the
                        // polygon it belongs to.
                        currentPolygon.nodes.add(currentNode);
                    }
                    else if(xml.getName().equals("furniture"))
                    {
                        currentFurniture = new SpriteState();

                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentFurniture.imagePath = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                // Furniture x and y are stored without truncation, while width and
                                // height are cast to int. With scale 1.5, x 15 gives 22.5 but
                                // width 15 gives 22.
                                currentFurniture.x = Integer.parseInt(xml.getAttributeValue(i)) * this.scale;
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentFurniture.y = Integer.parseInt(xml.getAttributeValue(i)) * this.scale;
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("width"))
                            {
                                currentFurniture.width = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("height"))
                            {
                                currentFurniture.height = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("obstacle"))
                            {
                                currentFurniture.obstacle = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("background"))
                            {
                                currentFurniture.background = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("flip"))
                            {
                                // flip is kept as raw text; no orientation is worked out here.
                                currentFurniture.flip = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }

                        currentScene.furniture.add(currentFurniture);
                    }
                    else if(xml.getName().equals("avatar"))
                    {
                        // A scene holds a single avatar, so a second avatar tag in the same scene
                        // replaces the first.
                        currentAvatar = new Avatar();

                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentAvatar.imagePath = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                // Avatar, collectable, exit and lift coordinates are truncated to
                                // whole pixels after scaling, unlike furniture and node
                                // coordinates.
                                currentAvatar.x = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentAvatar.y = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("width"))
                            {
                                currentAvatar.width = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("height"))
                            {
                                currentAvatar.height = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("obstacle"))
                            {
                                currentAvatar.obstacle = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("config"))
                            {
                                currentAvatar.config = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }

                        currentScene.avatar = currentAvatar;
                        // hasAvatar is set together with avatar; positionScenes tests avatar
                        // itself.
                        currentScene.hasAvatar = true;
                    }
                    else if(xml.getName().equals("collectable"))
                    {
                        currentCollectable = new Collectable();
                        
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentCollectable.imagePath = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                currentCollectable.x = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentCollectable.y = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("width"))
                            {
                                currentCollectable.width = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("height"))
                            {
                                currentCollectable.height = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("obstacle"))
                            {
                                currentCollectable.obstacle = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("imgc"))
                            {
                                currentCollectable.collectedImage = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("sound"))
                            {
                                currentCollectable.sound = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }
                        
                        // Collectables, portals, exits and lifts are appended in file order, so a
                        // scene can hold any number of each.
                        currentScene.collectables.add(currentCollectable);
                    }
                    else if(xml.getName().equals("portal"))
                    {
                        currentPortal = new Portal();
                        
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("side"))
                            {
                                currentPortal.side = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("id"))
                            {
                                // A portal without an id attribute keeps the -1 default from
                                // Portal; a non-numeric id makes the whole load return null.
                                currentPortal.id = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }
                        }
                        
                        currentScene.portals.add(currentPortal);
                    }
                    else if(xml.getName().equals("exit"))
                    {
                        currentExit = new Exit();
                        
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentExit.imagePath = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                currentExit.x = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentExit.y = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("width"))
                            {
                                currentExit.width = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("height"))
                            {
                                currentExit.height = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("obstacle"))
                            {
                                currentExit.obstacle = Boolean.parseBoolean(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("animation"))
                            {
                                currentExit.animation = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("frames"))
                            {
                                // frames is a count and is not scaled.
                                currentExit.frames = Integer.parseInt(xml.getAttributeValue(i));
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("sound"))
                            {
                                currentExit.sound = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }
                        
                        currentScene.exits.add(currentExit);
                    }
                    else if(xml.getName().equals("lift"))
                    {
                        currentLift = new Lift();
                        
                        for (int i = 0; i < xml.getAttributeCount(); i++)
                        {
                            handled = false;

                            if (!handled && xml.getAttributeName(i).equals("img"))
                            {
                                currentLift.image = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("x"))
                            {
                                // The value is truncated to an int before it is stored in the
                                // float posX, so lift positions are whole numbers as well.
                                currentLift.posX = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("y"))
                            {
                                currentLift.posY = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("width"))
                            {
                                currentLift.width = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("height"))
                            {
                                currentLift.height = (int) (Integer.parseInt(xml.getAttributeValue(i)) * this.scale);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("label"))
                            {
                                currentLift.label = xml.getAttributeValue(i);
                                handled = true;
                            }

                            if (!handled && xml.getAttributeName(i).equals("where"))
                            {
                                // The where attribute is stored as text in target; it is not
                                // resolved to a scene here.
                                currentLift.target = xml.getAttributeValue(i);
                                handled = true;
                            }
                        }
                        
                        currentScene.lifts.add(currentLift);
                    }
                }

                // next() moves to the following event and throws on malformed XML, which the catch
                // turns into a null return.
                eventType = xml.next();
            }
        }
        catch (Exception e)
        {
            // Return no level if parsing fails
            return null;
        }
        finally
        {
            // Runs on both the normal path and the null-returning path, so the parser is released
            // either way; xml is non-null here because both branches above assign it.
            xml.close();
        }
                
        // Positions are computed only after every row and scene exists, because each scene needs
        // its final index in the finished lists.
        this.positionScenes();

        // This is the loader's own instance, so a later loadLevel call on the same loader changes
        // the object returned here.
        return this.levelData;
    }


    /**
     * Assigns grid and pixel positions to all scenes and records the scene holding the avatar
     */
    private void positionScenes()
    {
        // Rows are visited in list order, which is file order, so i is the position of the row tag
        // among all row tags.
        for(int i = 0; i < levelData.rows.size(); i++)
        {
            Row row = (Row) levelData.rows.get(i);

            for(int ii = 0; ii < row.scenes.size(); ii++)
            {
                Scene scene = (Scene) row.scenes.get(ii);

                // Grid position
                scene.rowIndex = i;
                // Column indices restart at 0 in every row, so rows may hold different numbers of
                // scenes.
                scene.columnIndex = ii;

                // Pixel position
                scene.pixelX = levelData.tileSpacing + levelData.tileWidth * ii + levelData.tileSpacing * ii;
                // Every cell is preceded by one spacing gap: pixelX = spacing + column *
                // (tileWidth + spacing). With tileWidth 300 and spacing 10, column 2 starts at 10
                // + 600 + 20 = 630. pixelY follows the same rule, using tileHeight and the row
                // index.
                scene.pixelY = levelData.tileSpacing + levelData.tileHeight * i + levelData.tileSpacing * i;

                // If several scenes have an avatar, the last one in row-major order wins; if none
                // has one, avatarRow and avatarColumn keep their earlier values.
                if(scene.avatar != null)
                {
                    levelData.avatarColumn = ii;
                    levelData.avatarRow = i;
                }
            }
        }
    }
    
    /**
     * Level resources IDs
     */
    int[] levelIds = new int[]
    {
        // Security
        R.xml.security_01a, R.xml.security_02a, R.xml.security_03a, R.xml.security_04a, R.xml.security_05a, R.xml.security_6_bonus_x,
        // Secretary
        R.xml.secretary_01a, R.xml.secretary_02a, R.xml.secretary_03a, R.xml.secretary_05a, R.xml.secretary_04_x, R.xml.secretary_6_bonus_x,
        // Manager
        R.xml.manager_01_x, R.xml.manager_03, R.xml.manager_02, R.xml.manager_04, R.xml.manager_05, R.xml.manager_6_bonus_fix,
        //Chief
        R.xml.chief_00, R.xml.chief_01, R.xml.chief_02, R.xml.chief_03, R.xml.chief_04, R.xml.chief_6_bonus,
        // Cleaner
        R.xml.cleaner_04,R.xml.cleaner_02, R.xml.cleaner_01_x2, R.xml.cleaner_05, R.xml.cleaner_03d, R.xml.cleaner_6_bonus_x
    };
}
