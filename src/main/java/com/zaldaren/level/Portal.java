/*
 * Holds a portal's side text and id; id stays -1 when absent.
 */
package com.zaldaren.level;

/**
 * @class Portal
 */
public final class Portal
{
  public String side = "";
    public int id = -1;
}
