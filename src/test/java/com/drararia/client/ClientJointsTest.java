package com.drararia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;
import com.drararia.gui.GuiHandler;
import com.drararia.network.PacketHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client side never runs here, so these check its joints with the server: what the server sends
 * has a client handler, GUI ids pair with client screens, and what the client's keys, windows, ESC menu
 * and settings send is read by the server.
 */
public class ClientJointsTest {

    /**
     * The server is shared by every test. A test that changes a player's settings puts them back
     * before it ends.
     */
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.start("client");
        s.join("Alice", "Bob");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    /** Every message the server sent in these jobs is registered with a client-side handler. */
    @Test
    public void serverMessagesHaveClientHandlers() throws Exception {
        // Bob leaves and joins again so that the server sends its join and login messages once
        // more within this output.
        String out = s.run("leave Bob", "join Bob", "Bob /login secret123", "Bob /shop", "Bob /bank",
                "Bob /world menu", "Bob /trade Alice", "Alice /trade accept", "Bob /trade cancel");
        Set<String> sent = new TreeSet<>();
        Matcher m = Pattern.compile("\\] <- (Packet\\w+) \\{").matcher(out);
        while (m.find()) sent.add(m.group(1));
        // Checks that these messages were really sent, so the side check below cannot pass on an
        // empty set.
        assertTrue(sent.toString(), sent.containsAll(List.of("PacketSubworldSync", "PacketUi", "PacketShopSync",
                "PacketAuctionSync", "PacketPlayerState", "PacketRoles", "PacketTradeState", "PacketV2")));
        // sideOf returns null for a message that was never registered, so this assertion also
        // fails for that case.
        for (String name : sent) assertEquals(name, Side.CLIENT, sideOf(name));
    }

    /** Each GUI id the server opens a container for gives the matching client screen. */
    @Test
    public void guiIdsOpenClientScreens() {
        // Stone is set under each spot where a block is used. Each block is given to Alice, used
        // at y 63, and then used at y 64. Last comes a trade, which opens its container.
        String out = s.run("/setblock 20 63 20 minecraft:stone", "/tp Alice 21 64 22",
                "/give Alice drararia:market", "Alice use 20 63 20", "Alice use 20 64 20",
                "/setblock 22 63 20 minecraft:stone", "/give Alice drararia:vendor", "Alice use 22 63 20",
                "Alice use 22 64 20", "/setblock 24 63 20 minecraft:stone", "/give Alice drararia:vending",
                "Alice use 24 63 20", "Alice use 24 64 20", "Alice /trade Bob", "Bob /trade accept", "Alice /trade cancel");
        EntityPlayerMP alice = FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al()
                .func_152612_a("Alice");
        // Only one-digit GUI ids match this pattern.
        Matcher m = Pattern.compile("\\[Alice\\] <- OpenGui \\{modGuiId=(\\d), windowId=\\d+, container=(\\w+), "
                + "x=(-?\\d+), y=(-?\\d+), z=(-?\\d+)\\}").matcher(out);
        Set<String> pairs = new TreeSet<>();
        while (m.find()) {
            // The client handler is called directly with Alice as the player. It must give a
            // screen for every id the server opened.
            Object screen = new GuiHandler().getClientGuiElement(Integer.parseInt(m.group(1)), alice,
                    alice.field_70170_p, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)));
            assertNotNull(m.group(), screen);
            // The set removes repeated opens and keeps the pairs in sorted order, which the
            // expected string below follows.
            pairs.add(m.group(2) + "-" + screen.getClass().getSimpleName());
        }
        assertEquals("[ContainerMarket-GuiMarket, ContainerTrade-GuiTrade, ContainerVending-GuiVending, ContainerVendor-GuiVendor]",
                pairs.toString());
    }

    /** The shop (K), trade (J), worlds and editor (F8) keys and the inventory tabs ask the server. */
    @Test
    public void keysOpenShopAndWorlds() throws Exception {
        NBTTagCompound trade = lastWindow(s.run("Alice send PacketSubworldAction action=2 arg=PLAYERS"));
        assertEquals("Магазин", trade.func_74779_i("title"));
        assertEquals("Игроки", selectedTab(trade));
        assertEquals("Аукцион", selectedTab(lastWindow(s.run("Alice send PacketSubworldAction action=2 arg=AUCTION"))));
        // PacketOpenShop hands its tab number on as text.
        assertEquals("Профиль", selectedTab(lastWindow(s.run("Alice send PacketSubworldAction action=2 arg=1"))));
        assertEquals("Миры", lastWindow(s.run("Alice send PacketSubworldAction action=0 arg=")).func_74779_i("title"));
        // Alice is no operator, so she is refused. After /op, Bob gets the empty scene.
        String editor = s.run("Alice send PacketV2Action type=ed_open data={}", "/op Bob",
                "Bob send PacketV2Action type=ed_open data={}");
        assertTrue(editor, editor.contains("[Alice] [DraraRia] Редактор сцены — только для админов."));
        assertTrue(editor, editor.contains("[Bob] <- PacketV2 {type=ed_scene, data={open:1b,o:[],undo:0,redo:0}}"));
    }

    /** A click on a window element sends back the window, revision and element id of the model. */
    @Test
    public void windowClickUsesModelIds() throws Exception {
        NBTTagCompound shop = lastWindow(s.run("Alice /shop"));
        String id = tabId(shop, "Профиль");
        // The window id and revision come from the model, just as a client would send them back.
        NBTTagCompound next = lastWindow(s.run("Alice send PacketUiAction window=" + shop.func_74762_e("win")
                + " revision=" + shop.func_74762_e("rev") + " id=" + id + " button=0 shift=false value="));
        assertEquals("Профиль", selectedTab(next));
    }

    /** The ESC menu's server buttons: a press sends the button id the server listed. */
    @Test
    public void escButtonOpensItsMenu() throws Exception {
        // Registering is what brings the ESC-menu button list.
        String join = s.run("join Dan", "Dan /register secret123 secret123");
        assertTrue(join, join.contains("[Dan] <- PacketV2 {type=esc_buttons, data={b:[{id:\"info\",label:\"Информация сервера\"}]}}"));
        NBTTagCompound menu = lastWindow(s.run("Dan send PacketV2Action type=esc_click data={id:\"info\"}"));
        assertEquals("§6Информация", menu.func_74779_i("title"));
        // Dan leaves so that the other tests see only Alice and Bob.
        s.run("leave Dan");
    }

    /** The request filters of the client settings reach the server, which refuses by them. */
    @Test
    public void settingsFilterTradeRequests() {
        s.run("Bob send PacketClientPrefs trade=none money=all invites=all computers=true flashes=true lang=");
        String out = s.run("Alice /trade Bob");
        assertTrue(out, out.contains("[Alice] [DraraRia] Bob не принимает обмен (клиентские настройки игрока)."));
        // Sets trades back to "all", because the other tests start trades with Bob.
        s.run("Bob send PacketClientPrefs trade=all money=all invites=all computers=true flashes=true lang=");
    }

    // ---- reading what a client would read

    /** The side PacketHandler.init registered the named message for. */
    private static Side sideOf(String name) throws Exception {
        // Reads the private "registrations" list by reflection. Renaming that field or its
        // "messageClass" and "side" fields breaks this lookup.
        Field f = PacketHandler.NET.getClass().getDeclaredField("registrations");
        f.setAccessible(true);
        for (Object r : (List<?>) f.get(PacketHandler.NET)) {
            if (((Class<?>) field(r, "messageClass")).getSimpleName().equals(name)) return (Side) field(r, "side");
        }
        // null means the name was never registered.
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The model of the last window shown in the output. */
    private static NBTTagCompound lastWindow(String out) throws Exception {
        int at = out.lastIndexOf("<- PacketUi {close=false");
        assertTrue(out, at >= 0);
        // 6 is the length of "model=".
        int from = out.indexOf("model=", at) + 6;
        int to = out.indexOf('\n', from);
        // to - 1 drops the brace that closes the packet's braces. For example, "model={a:1}}"
        // gives "{a:1}".
        return JsonToNBT.func_180713_a(out.substring(from, to - 1));
    }

    private static String selectedTab(NBTTagCompound model) {
        // Tag type 10 is a compound, so this reads a list of compounds.
        NBTTagList tabs = model.func_150295_c("tabs", 10);
        for (int i = 0; i < tabs.func_74745_c(); i++) {
            if (tabs.func_150305_b(i).func_74767_n("sel")) return tabs.func_150305_b(i).func_74779_i("label");
        }
        // null when no tab is selected, which then fails the caller's assertEquals.
        return null;
    }

    private static String tabId(NBTTagCompound model, String label) {
        NBTTagList tabs = model.func_150295_c("tabs", 10);
        for (int i = 0; i < tabs.func_74745_c(); i++) {
            if (tabs.func_150305_b(i).func_74779_i("label").equals(label)) return tabs.func_150305_b(i).func_74779_i("id");
        }
        throw new AssertionError("no tab " + label + " in " + model);
    }
}
