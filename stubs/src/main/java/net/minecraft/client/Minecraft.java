// Stand-in for Minecraft 1.12.2's Minecraft: only what the mod calls.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.LanguageManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public WorldClient field_71441_e;
    public EntityPlayerSP field_71439_g;
    public GuiScreen field_71462_r;
    public FontRenderer field_71466_p = new FontRenderer();
    public GameSettings field_71474_y = new GameSettings();
    public EntityRenderer field_71460_t = new EntityRenderer();
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public File field_71412_D = new File(".");

    private final TextureManager textureManager = new TextureManager();
    private final IResourceManager resourceManager = new IResourceManager() {};
    private final Framebuffer framebuffer = new Framebuffer(854, 480, true);
    private final RenderManager renderManager = new RenderManager();
    private final RenderItem renderItem = new RenderItem();
    private final BlockRendererDispatcher blockRenderer = new BlockRendererDispatcher();
    private final SoundHandler soundHandler = new SoundHandler();
    private final LanguageManager languageManager = new LanguageManager();
    private Entity renderViewEntity;

    public static Minecraft func_71410_x() { return INSTANCE; }

    public static int func_175610_ah() { return 0; }

    /**
     * This only stores the screen, while the real client also closes the previous screen and, on
     * null, may open a menu instead.
     */
    public void func_147108_a(GuiScreen screen) { field_71462_r = screen; }

    /**
     * The task is dropped without running, while the real client queues it for the main thread, or
     * runs it at once when already there, and returns a future.
     */
    public void func_152344_a(Runnable task) { }

    public TextureManager func_110434_K() { return textureManager; }

    public IResourceManager func_110442_L() { return resourceManager; }

    public Framebuffer func_147110_a() { return framebuffer; }

    public RenderManager func_175598_ae() { return renderManager; }

    public RenderItem func_175599_af() { return renderItem; }

    public BlockRendererDispatcher func_175602_ab() { return blockRenderer; }

    public SoundHandler func_147118_V() { return soundHandler; }

    public LanguageManager func_135016_M() { return languageManager; }

    public NetHandlerPlayClient func_147114_u() { return null; }

    public Entity func_175606_aa() { return renderViewEntity; }

    public void func_175607_a(Entity entity) { renderViewEntity = entity; }

    public boolean func_71387_A() { return false; }

    public boolean func_147113_T() { return false; }

    public void func_110436_a() { }
}
