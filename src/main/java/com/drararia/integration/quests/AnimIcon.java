/*
 * Builds an icon that cycles through frames cut from one vertically stacked PNG strip, picking the
 * frame from the wall clock on every draw. The factory slices the sheet into equal UV bands and
 * wraps them. The JSON form stores only the sheet path, so frame count and timing are not saved.
 */
package com.drararia.integration.quests;

import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Иконка, листающая кадры вертикальной png-полоски по таймеру. */
public class AnimIcon extends Icon {
    /** Собирает анимацию из вертикальной полоски кадров; при ошибке возвращает обычную иконку. */
    public static Icon of(String name, int frames, int frameMs) {
        String path = "drararia:textures/icons/" + name + ".png";
        try {
            Icon base = Icon.getIcon(path);
            // At least one frame is made, even when frames is zero or negative.
            Icon[] list = new Icon[Math.max(1, frames)];
            for (int i = 0; i < list.length; i++) {
                // Frame i covers the band from i/n to (i+1)/n of the texture height. With 8
                // frames, frame 2 spans 0.25 to 0.375.
                list[i] = base.withUV(0, (double) i / list.length, 1,
                        (double) (i + 1) / list.length);
            }
            return new AnimIcon(path, list, frameMs);
        } catch (Throwable t) {
            // Any failure while slicing falls back to the plain, unanimated sheet icon.
            return Icon.getIcon(path);
        }
    }

    /** Путь к спрайт-листу кадров. */
    private final String id;
    private final Icon[] frames;
    private final int frameMs;

    private AnimIcon(String id, Icon[] frames, int frameMs) {
        this.id = id;
        this.frames = frames;
        // Frame duration is clamped to at least 30 ms.
        this.frameMs = Math.max(30, frameMs);
    }

    @Override
    public void draw(int x, int y, int w, int h) {
        // The index is elapsed milliseconds divided by frame length, modulo frame count. With 160
        // ms and 8 frames, time 1000 gives 1000/160 = 6, and 6 % 8 = 6.
        int i = (int) ((System.currentTimeMillis() / frameMs) % frames.length);
        frames[i].draw(x, y, w, h);
    }

    @Override
    public JsonElement getJson() {
        return new JsonPrimitive(id);
    }
}
