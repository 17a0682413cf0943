/*
 * Builds an admin-only screen with two modes, chosen on every build by the `camera` id. If the id
 * is null or `CameraManager.get` cannot find it, the screen shows the list of all cameras;
 * otherwise it shows an edit card for that camera. Every control on the card writes straight into
 * the shared `SceneCamera` fields and then calls `CameraManager.changed`. Setting the id opens a
 * card, and clearing it returns to the list.
 */
package com.drararia.camera;

import com.drararia.npc.Npc;
import com.drararia.npc.NpcManager;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Карточка камеры: просмотр, посадка игроков, фиксация кадра, слежение, FOV, опции. */
public class CameraScreen extends UiScreen {
    /**
     * Id of the camera whose card is open, or null for the list. It is kept as an id rather than
     * an object so each build looks the camera up again.
     */
    @Nullable
    private String camera;

    public CameraScreen(EntityPlayerMP player, @Nullable String camera) {
        super(player);
        this.camera = camera;
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        // If the camera was deleted elsewhere, the lookup gives null, so the stale id is dropped
        // and the list is drawn instead.
        SceneCamera c = camera == null ? null : CameraManager.get(camera);
        if (c == null) {
            camera = null;
            list(ui);
            return;
        }
        // Going back only clears the id, so the next build falls through to the list.
        ui.back(() -> camera = null);
        ui.title("🎥 " + c.title())
                .subtitle(String.format("&7%.1f %.1f %.1f · FOV %.0f°", c.x, c.y, c.z, c.fov))
                .icon(new ItemStack(Items.field_151061_bv));

        // The screen is closed before the view starts, so the player is left watching through the
        // camera.
        ui.sideButton("Посмотреть", new ItemStack(Items.field_151061_bv), 2, () -> {
            close();
            CameraManager.view(player, c, 0);
        }).tip("Сам посмотришь через камеру; Shift — выйти");
        ui.sideButton("Камера = мой взгляд", new ItemStack(Items.field_151111_aL), 1, () -> {
            // Copies the admin's coordinate, angle and dimension fields into the camera. The y
            // value gets an added offset so the frame starts from the player's eye level.
            c.x = player.field_70165_t;
            c.y = player.field_70163_u + player.func_70047_e();
            c.z = player.field_70161_v;
            c.yaw = player.field_70177_z;
            c.pitch = player.field_70125_A;
            c.dim = player.field_71093_bK;
            CameraManager.changed(c);
            toast("Камера поставлена туда, куда ты смотришь.");
        });
        // The confirm dialog guards the click. After deletion the id is cleared so the screen
        // returns to the list.
        ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3, () -> {
            CameraManager.delete(c);
            camera = null;
        }).confirm("Удалить камеру «" + c.title() + "»?");

        ui.header("Переключить игроков на камеру");
        ui.note(1, "Игрок увидит мир через эту камеру и не сможет ходить. Вернуть — кнопкой ниже, "
                + "шагом &fcamera off&f или Shift (если разрешено).");
        // The entered text and the camera go to `CameraManager.targets`. Each returned player is
        // switched to the camera, and then the whole list goes to `notifyView` so the admin gets
        // one report.
        ui.field("Игрок", "Ник — Enter", "", value -> {
            List<EntityPlayerMP> who = CameraManager.targets(player, value, c);
            for (EntityPlayerMP target : who)
                CameraManager.view(target, c, 0);
            CameraManager.notifyView(player, c, who);
        }).picker("player");
        ui.buttons().add("Всех в этом мире", 2, () -> {
            // Same flow as the nickname field, but with the fixed selector "@a".
            List<EntityPlayerMP> who = CameraManager.targets(player, "@a", c);
            for (EntityPlayerMP target : who)
                CameraManager.view(target, c, 0);
            CameraManager.notifyView(player, c, who);
        }).confirm("Переключить всех игроков этого мира на камеру?");
        List<EntityPlayerMP> viewers = CameraManager.viewers(c);
        if (!viewers.isEmpty()) {
            // The header shows the viewer count, for example "2" for two viewers.
            ui.header("Сейчас смотрят", viewers.size() + "");
            for (EntityPlayerMP viewer : viewers)
                ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&f" + viewer.func_70005_c_())
                        .button("Вернуть", 4, () -> CameraManager.stop(viewer));
            ui.buttons().add("Вернуть всех", 4, () -> {
                // Viewers are fetched again at click time rather than reusing the list captured
                // during the build, so anyone who started or stopped watching since then is
                // handled correctly.
                for (EntityPlayerMP target : CameraManager.viewers(c))
                    CameraManager.stop(target);
            });
        }

        ui.header("Кадр");
        ui.field("Название", "", c.name, value -> {
            // The name is trimmed, so a name of only spaces becomes empty and `title()` falls back
            // to the id.
            c.name = value.trim();
            CameraManager.changed(c);
        }).clearable().max(40);
        // The slider bounds 10–150 match the fov clamp in `SceneCamera.normalize`. The pitch
        // slider likewise matches its −90..90 clamp.
        ui.slider("Поле зрения (FOV)", "Меньше — «зум», больше — широкий угол", c.fov, 10, 150, 1, "°", value -> {
            c.fov = (float) value;
            CameraManager.changed(c);
        });
        ui.slider("Поворот", "Куда смотрит по горизонтали", c.yaw, -180, 180, 1, "°", value -> {
            c.yaw = (float) value;
            CameraManager.changed(c);
        });
        ui.slider("Наклон", "-90 — вверх, 90 — вниз", c.pitch, -90, 90, 1, "°", value -> {
            c.pitch = (float) value;
            CameraManager.changed(c);
        });
        ui.slider("Крен", "Наклон кадра вбок", c.roll, -180, 180, 1, "°", value -> {
            c.roll = (float) value;
            CameraManager.changed(c);
        });
        // The options are stored as "" for none, "viewer", or "npc:<id>", matching the format
        // documented on `SceneCamera.track`.
        Ui.Select track = ui.select("Следить", "Камера сама поворачивается к цели", c.track, value -> {
            c.track = value;
            CameraManager.changed(c);
        }).option("", "Нет", "Смотрит, куда поставили").option("viewer", "За тем, кто смотрит",
                "Как камера наблюдения");
        for (Npc n : NpcManager.all()) {
            // Only NPCs in the camera's dimension are offered as targets.
            if (n.dim == c.dim)
                track.option("npc:" + n.id, "NPC: " + ChatUtil.strip(ChatUtil.color(n.name)), n.id);
        }

        ui.header("Как показывать");
        ui.toggle("Прятать интерфейс", "Хотбар, здоровье, прицел", c.hideHud, on -> {
            c.hideHud = on;
            CameraManager.changed(c);
        });
        ui.toggle("Кинополосы", "Чёрные полосы сверху и снизу", c.bars, on -> {
            c.bars = on;
            CameraManager.changed(c);
        });
        ui.toggle("Можно выйти (Shift)", "Иначе — только шагом или админом", c.allowExit, on -> {
            c.allowExit = on;
            CameraManager.changed(c);
        });
        // Transition is stored in ticks but edited in seconds at 20 ticks per second. The default
        // 15 shows as 0.75 s, and choosing 1.25 s stores round(25.0) = 25.
        ui.slider("Плавный переход", "0 — сразу", c.transition / 20.0, 0, 5, 0.25, " с", value -> {
            c.transition = (int) Math.round(value * 20);
            CameraManager.changed(c);
        });

        ui.header("В программах");
        ui.text("&7Шаг &fcamera " + c.id
                + " 5&7 — показать камеру 5 секунд, &fcamera " + c.id
                + "&7 — пока не выключат, &fcamera off&7 — вернуть. Команда: &f/camera view "
                + c.id + " <ник|@a>&7.");
    }

    private void list(Ui ui) {
        ui.title("Камеры").icon(new ItemStack(Items.field_151061_bv));
        ui.text("&7Камера — точка обзора в мире. Переключи на неё игрока (или всех) — он увидит мир "
                + "её глазами: камера наблюдения, показ арены, кадр сюжета. В редакторе сцены (F8) "
                + "камера видна значком с пирамидой обзора — её можно двигать и поворачивать мышью.");
        // The new camera's id is stored, so the next build opens its card at once.
        ui.buttons().add("+ Камера здесь (мой взгляд)", 2, () -> camera = CameraManager.create(player).id);
        SceneCamera mine = CameraManager.viewing(player);
        // The exit button appears only while the admin is viewing some camera.
        if (mine != null)
            ui.buttons().add("Выйти из камеры", 4, () -> CameraManager.stop(player));
        for (SceneCamera c : CameraManager.all()) {
            int n = CameraManager.viewers(c).size();
            ui.row(new ItemStack(Items.field_151061_bv),
                    "&f" + c.title() + (n > 0 ? " &a· смотрят: " + n : ""))
                    .line(String.format("&7%s %.0f %.0f %.0f · FOV %.0f°",
                            WorldNames.nameOf(c.dim), c.x, c.y, c.z, c.fov))
                    .onClick(() -> camera = c.id)
                    .button("👁", 2, () -> {
                        // The dimension check throws before `close()`, so a refused view leaves
                        // the screen open.
                        if (c.dim != player.field_71093_bK)
                            throw new UiError("Камера в другом мире.");
                        close();
                        CameraManager.view(player, c, 0);
                    });
        }
    }
}
