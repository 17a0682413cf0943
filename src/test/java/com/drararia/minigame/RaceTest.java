package com.drararia.minigame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistryEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** F2: /race, its lobby with stakes, a race from start to payout. */
public class RaceTest {

    /**
     * The game's recipe for planks from a log. The stand-in's recipe registry starts empty, as a
     * server without Minecraft's own recipes would; a race task is a crafting chain, so one recipe
     * gives a one-step task at difficulty 1.
     */
    static final class Planks extends IForgeRegistryEntry.Impl<IRecipe> implements IRecipe {
        @Override
        public ItemStack func_77571_b() {
            return new ItemStack(Blocks.field_150344_f, 4);
        }

        @Override
        public NonNullList<Ingredient> func_192400_c() {
            NonNullList<Ingredient> in = NonNullList.func_191196_a();
            in.add(Ingredient.func_193369_a(new ItemStack(Blocks.field_150364_r)));
            return in;
        }
    }

    private static TestServer server;
    private static Screens play;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start("race");
        play = new Screens(server);
        server.join("Alice", "Bob", "Carol");
        play.run("/eco give Alice 100", "/eco give Bob 100");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Alice (made op) builds an enabled void subworld marked as a race arena in /world menu. */
    static void arena(Screens play) {
        ForgeRegistries.RECIPES.register(new Planks().setRegistryName("minecraft:planks"));
        play.run("/op Alice", "Alice /world menu");
        play.clickLabel("Alice", "Создать подмир");
        play.clickLabel("Alice", "Название", "Арена");
        play.clickLabel("Alice", "Тип мира", "void");
        play.clickLabel("Alice", "Пометка МИНИ-ИГРА", "1");
        play.clickLast("Alice", "Создать подмир");
        play.clickLabel("Alice", "Подмир включён", "1");
    }

    /** Alice hosts a difficulty-1 lobby, Bob joins at the minimum stake and is ready, Alice starts. */
    static String startRace(Screens play) {
        play.run("Alice /race");
        play.clickLabel("Alice", "Создать лобби");
        String lobby = play.clickLabel("Alice", "Сложность", "1");
        assertTrue(lobby, lobby.contains("title:\"§fЦепочка крафта §7— 1 шаг.\""));
        play.run("Bob /race");
        String joined = play.clickLabel("Bob", "§fГонка Alice / Войти");
        assertTrue(joined, joined.contains("[Alice] [DraraRia] Bob зашёл в лобби."));
        play.clickLast("Bob", "Готов");
        return play.clickLast("Alice", "Играть");
    }

    @Test
    public void raceCommand() {
        assertTrue(play.run("/race").contains("[server] This command needs a player."));
        String menu = play.run("Carol /race");
        assertTrue(menu, menu.contains("model={title:\"Квестовая гонка\""));
        assertTrue(play.run("Carol /race submit").contains("[Carol] [DraraRia] Ты сейчас не в игре."));
        assertTrue(play.run("Carol /race arena").contains("[Carol] [DraraRia] Ты сейчас не в игре."));
        assertFalse(play.run("Carol /race leave").contains("[Carol] [DraraRia]"));
    }

    @Test
    public void raceTakesStakesAndPaysTheWinner() {
        arena(play);
        String started = startRace(play);
        assertTrue(started, started.contains(
                "[Bob] [DraraRia] Квестовая гонка началась! Задание: tile.planks.name (1 шаг.) Банк: $20"));
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $90"));
        assertTrue(play.run("Alice /race submit").contains("[Alice] [DraraRia] Игра ещё не началась."));
        play.run("wait 110");
        assertTrue(play.run("Alice /race submit").contains("[Alice] [DraraRia] Не хватает: tile.planks.name (0/1)."));
        play.run("/give Alice minecraft:planks 1");
        String done = play.run("Alice /race submit");
        assertTrue(done, done.contains("[Bob] [DraraRia] Alice выполнил задание! Место: 1"));
        assertTrue(done, done.contains("[Bob] [DraraRia] Итоги гонки «tile.planks.name»:\n"
                + "1. Alice — выполнил за 0 сек +$20\n2. Bob — шагов 0/1 -$10"));
        assertTrue(done, done.contains("[Alice] [DraraRia] Шаг сдан!"));
        assertTrue(play.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $110"));
        assertTrue(play.run("Bob /eco balance").contains("[Bob] [DraraRia] Твой баланс: $90"));
        assertTrue(play.run("Alice /race submit").contains("[Alice] [DraraRia] Ты сейчас не в игре."));
    }
}
