/*
 * Builds an admin-only settings screen for the shared effect parameters of the two special portal
 * styles, black hole and monolith. The same static section builder is also public, so a single
 * portal's own overrides can reuse it by passing a region. The screen adds navigation, style tabs,
 * a reset-all action and a note, then delegates to that builder. The builder renders each
 * HoleParams section as typed controls, and every edit goes through set. set writes either the
 * style's global values or the region's own map.
 */
package com.drararia.region;

import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

public class PortalFxScreen extends UiScreen {

    private String style;

    public PortalFxScreen(EntityPlayerMP player, String style) {
        super(player);
        // Any value other than "monolith", including null, becomes "blackhole", so style always
        // holds one of exactly two values.
        this.style = "monolith".equals(style) ? "monolith" : "blackhole";
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        // Back always leads to the portals tab of the worlds screen, whichever style is open.
        ui.back(() -> new WorldsScreen(player, WorldsScreen.Tab.PORTALS).open());
        ui.title("Настройка для всех").subtitle(styleTitle(style)).icon(UiIcons.glitch());

        // переключение вида
        ui.tab("Чёрные дыры", UiIcons.glitch(), "blackhole".equals(style), () -> style = "blackhole");
        // The tab callbacks only reassign the style field; the subtitle, confirm text and sections
        // read it at build time.
        ui.tab("Монолиты", UiIcons.portal(), "monolith".equals(style), () -> style = "monolith");

        ui.sideLabel("&8Действия");
        // The reset lambda reads the style field when clicked, while the confirm text was fixed
        // from style when the screen was built.
        ui.sideButton("Сбросить всё", new ItemStack(Blocks.field_150335_W), 3, () -> {
            HoleParams.resetGlobal(style);
            toast("Вернул значения по умолчанию.");
        }).confirm("Вернуть все настройки «" + styleTitle(style) + "» по умолчанию? Свои настройки отдельных порталов останутся.");

        ui.note(1, "Это значения для всех порталов этого вида. У любого портала можно поменять их только для него: "
                + "меню портала → вкладка «Эффекты».");

        // A null region makes every control below edit the style's global defaults rather than one
        // portal.
        build(ui, this, style, null);
    }

    static String styleTitle(String style) {
        // Mirrors the constructor's fallback: anything but "monolith" is titled as black holes.
        return "monolith".equals(style) ? "Монолиты" : "Чёрные дыры";
    }

    /** Разделы настроек {@code style} — для {@code region == null} это значения по умолчанию,
     * для региона — "как у всех" и собственные переопределения. */
    public static void build(Ui ui, UiScreen screen, String style, @Nullable Region region) {
        section(ui, screen, style, region, HoleParams.Section.EFFECTS,
                region == null ? "Эффекты" : "Эффекты — только для этого портала");
        section(ui, screen, style, region, HoleParams.Section.LOOK,
                region == null ? "Вид по умолчанию" : "Вид: цвет, диск, размер, что внутри");

        if (region != null) {
            ui.buttons().add("Всё как у всех", 0, () -> {
                // Nulling fx drops every override at once; disabled() above treats null and empty
                // alike since both mean no overrides.
                region.fx = null;
                RegionManager.changed();
            }).disabled(region.fx == null || region.fx.isEmpty())
              .confirm("Убрать все свои настройки этого портала?");
        }
    }

    private static void section(Ui ui, UiScreen screen, String style, @Nullable Region region,
                                HoleParams.Section section, String header) {
        List<HoleParams.Param> params = HoleParams.params(style, section);
        // A section with no parameters for this style gets neither a header nor controls.
        if (params.isEmpty()) return;

        ui.header(header);

        // Disk and inside mode are read once per section from the effective value (region's or
        // global), so dependent rows are hidden consistently.
        boolean diskOn = region != null ? HoleParams.flag(region, HoleParams.DISK)
                : HoleParams.global(style, HoleParams.DISK) != 0;
        int inside = (int) (region != null ? HoleParams.get(region, HoleParams.INSIDE)
                : HoleParams.global(style, HoleParams.INSIDE));

        for (HoleParams.Param p : params) {
            // Зависимости: параметры диска — только при включённом диске, цвет внутри — только
            // при варианте 2, сила притяжения — только при включённом притяжении.
            if (p.key.startsWith("disk_") && !diskOn) continue;
            // The inside colour only makes sense for inside variant 2; any other variant hides it.
            if (p == HoleParams.INSIDE_COLOR && inside != 2) continue;
            if (p == HoleParams.PULL_POWER && !(region != null ? HoleParams.flag(region, HoleParams.PULL)
                    : HoleParams.global(style, HoleParams.PULL) != 0)) continue;

            double value = region != null ? HoleParams.get(region, p) : HoleParams.global(style, p);
            // For a region "own" means it overrides the shared value; globally it means the value
            // differs from the style default. Either way the label gets a marker and a reset
            // button.
            boolean own = region != null ? HoleParams.own(region, p) : HoleParams.globalChanged(style, p);
            String label = p.title + (own ? " &b•" : "");
            String desc = p.desc;
            // Inherited values show the shared value in the description; an empty description gets
            // no leading separator.
            if (region != null && !own) {
                desc = (desc.isEmpty() ? "" : desc + ". ")
                        + "&8Как у всех: " + p.format(HoleParams.global(style, p));
            }
            String resetTip = region != null ? "Вернуть «как у всех» (" + p.format(HoleParams.global(style, p)) + ")"
                    : "Вернуть по умолчанию (" + p.format(p.def(style)) + ")";
            // Passing null to set removes the override, or restores the default for global edits.
            Ui.Click reset = () -> set(style, region, p, null);

            switch (p.type) {
                case BOOL: {
                    // Booleans are stored as 1.0 or 0.0; any nonzero stored value shows as on.
                    Ui.Prop prop = ui.toggle(label, desc, value != 0, on -> set(style, region, p, on ? 1.0 : 0.0));
                    if (own) prop.reset(resetTip, reset);
                    break;
                }
                case COLOR: {
                    // Colours are stored as the int RGB cast to double; max 7 fits "#RRGGBB", and
                    // unparsable text raises a UiError shown to the user.
                    Ui.Field f = ui.field(label, desc, Ui.hex((int) value), text -> {
                        Integer c = Ui.parseColor(text);
                        if (c == null) throw new UiError("Цвет в виде #RRGGBB, например #A6BFFF.");
                        set(style, region, p, (double) c);
                    }).picker("color").max(7);
                    if (own) f.reset(resetTip, reset);
                    break;
                }
                case CHOICE: {
                    List<String[]> choices = p.choices;
                    // Choices are keyed by their index as a string (0, 1, 2…); the stored double
                    // is rounded to pick the current option, and each label is the second element
                    // of its entry.
                    Ui.Select sel = ui.select(label, desc, Integer.toString((int) Math.round(value)),
                            v -> {
                                try {
                                    set(style, region, p, (double) Integer.parseInt(v));
                                } catch (NumberFormatException e) {
                                    throw new UiError("Не понял вариант.");
                                }
                            });
                    for (int i = 0; i < choices.size(); i++) {
                        sel.option(Integer.toString(i), choices.get(i)[1]);
                    }
                    if (own) sel.reset(resetTip, reset);
                    break;
                }
                default: {
                    // All remaining types become integer fields bounded by min and max truncated
                    // to long; only PERCENT gets the unit suffix.
                    String unit = p.type == HoleParams.Type.PERCENT ? ", %" : "";
                    Ui.Field f = ui.number(label + unit, desc, Math.round(value),
                            (long) p.min, (long) p.max, v -> set(style, region, p, (double) v));
                    if (own) f.reset(resetTip, reset);
                    break;
                }
            }
        }
    }

    /** {@code null} — сбросить (у портала — обратно "как у всех"). */
    private static void set(String style, @Nullable Region region, HoleParams.Param p, @Nullable Double v) {
        // Global edits go straight to HoleParams; region edits also call RegionManager.changed.
        if (region == null) {
            HoleParams.setGlobal(style, p, v);
        } else {
            HoleParams.setOwn(region, p, v);
            RegionManager.changed();
        }
    }
}
