/*
 * Holds one permission name string, nested under a permission class.
 */
package com.drarivo.airship_hunter;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.drarivo.airship_hunter.permission.C2D_MESSAGE";
    }
}
