package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Row
 */
public final class Row
{
    public ArrayList scenes = new ArrayList();
}
