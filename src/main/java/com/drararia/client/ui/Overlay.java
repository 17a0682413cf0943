package com.drararia.client.ui;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Поверхность поверх рабочей области окна-приложения: раскрытый список, выбор цвета,
 * подтверждение действия. {@link GuiWindow} хранит активную в поле {@code overlay}.
 */
@SideOnly(Side.CLIENT)
abstract class Overlay {
    /** Координаты — экранные (включая {@code g.left/top}). */
    abstract void draw(GuiWindow g, int mx, int my, float pt);

    /** Клик: возвращает {@code true}, если событие поглощено (закрывает оверлей при false). */
    abstract boolean click(GuiWindow g, int mx, int my, int button);

    /**
     * Keys, wheel and ticks are ignored unless a subclass overrides them.
     */
    void key(GuiWindow g, char c, int code) { }
    void wheel(int dir) { }
    void tick() { }
}
