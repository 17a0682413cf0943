package com.drararia.client.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client glue for the scene editor + pixel-paint editor + model auto-capture. */
@SideOnly(Side.CLIENT)
public class EditorClient {

    /** Key that asks the server to open the editor. */
    public static KeyBinding openEditor;

    public static void register() {
        // Key code 66 is the default binding; players can rebind it in the controls menu.
        openEditor = new KeyBinding("key.drararia.editor", 66, "key.categories.drararia");
        ClientRegistry.registerKeyBinding(openEditor);

        ClientV2.on("ed_scene", tag -> {
            // The scene state is stored before any screen opens, so a new GuiSceneEditor starts
            // from the data just received.
            EditorState.receive(tag);
            Minecraft mc = Minecraft.func_71410_x();
            // open only when the server asks for it and the editor isn't already showing
            if (tag.func_74767_n("open") && !(mc.field_71462_r instanceof GuiSceneEditor)) {
                mc.func_147108_a(new GuiSceneEditor());
            }
        });
        // Opens the pixel editor unconditionally, replacing whatever screen is showing. The PNG
        // bytes are passed as null when the tag carries none.
        ClientV2.on("px_edit", tag -> Minecraft.func_71410_x().func_147108_a(
                new GuiPixelEditor(tag.func_74779_i("k"), tag.func_74762_e("size"),
                        tag.func_74764_b("png") ? tag.func_74770_j("png") : null)));
        ClientV2.on("model_capture", ModelCapture::capture);
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent e) {
        // Sends only when no screen is open, so pressing the key while typing in a GUI does not
        // send a request.
        if (openEditor != null && openEditor.func_151468_f() && Minecraft.func_71410_x().field_71462_r == null) {
            // ask the server to open the editor
            ClientV2.send("ed_open", new NBTTagCompound());
        }
    }
}
