// Stand-in for FTBLib's Icon: only what the mod calls (drawing does nothing here).
package com.feed_the_beast.ftblib.lib.icon;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class Icon {
    private String id = "";

    /** The icon of a texture path such as "drararia:textures/items/x.png". */
    public static Icon getIcon(String id) {
        Icon icon = new Icon();
        icon.id = id == null ? "" : id;
        return icon;
    }

    /** The part of the texture between (u0, v0) and (u1, v1); the same icon here. */
    public Icon withUV(double u0, double v0, double u1, double v1) {
        return this;
    }

    public void draw(int x, int y, int w, int h) {
    }

    public JsonElement getJson() {
        return new JsonPrimitive(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
