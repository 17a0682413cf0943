// Stand-in's vanilla recipes: a few of Minecraft 1.12.2's crafting and smelting recipes, as plain data.
package standin;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistryEntry;

/**
 * Minecraft's own recipes that a server holds before any mod loads: crafting recipes in
 * {@code ForgeRegistries.RECIPES} (under the game's recipe names), smelting in {@code FurnaceRecipes}.
 * Only a handful, enough for crafting chains of one to three steps: log → planks → sticks → tools and
 * torches, cobblestone → furnace and stone pickaxe, and two through the furnace (iron ore → iron ingot
 * → iron pickaxe and compass, cobblestone → stone → stone button).
 */
final class VanillaRecipes {

    private VanillaRecipes() {
    }

    /**
     * Crafting: recipe name, output, output count, then the ingredients as "[N ]item[:meta]", one for
     * each of N grid cells; an ingredient without a meta takes any.
     */
    static void register() {
        craft("oak_planks", "planks", 4, "log:0");
        craft("stick", "stick", 4, "2 planks");
        craft("crafting_table", "crafting_table", 1, "4 planks");
        craft("chest", "chest", 1, "8 planks");
        craft("wooden_pickaxe", "wooden_pickaxe", 1, "3 planks", "2 stick");
        craft("torch", "torch", 4, "coal", "stick");
        craft("furnace", "furnace", 1, "8 cobblestone");
        craft("stone_pickaxe", "stone_pickaxe", 1, "3 cobblestone", "2 stick");
        craft("stone_button", "stone_button", 1, "stone:0");
        craft("iron_pickaxe", "iron_pickaxe", 1, "3 iron_ingot", "2 stick");
        craft("compass", "compass", 1, "4 iron_ingot", "redstone");

        // Smelting: input (any meta), output, experience.
        smelt("iron_ore", "iron_ingot", 0.7F);
        smelt("cobblestone", "stone", 0.1F);
    }

    private static void craft(String name, String output, int count, String... ingredients) {
        NonNullList<Ingredient> cells = NonNullList.func_191196_a();
        for (String in : ingredients) {
            int space = in.indexOf(' ');
            int n = space < 0 ? 1 : Integer.parseInt(in.substring(0, space));
            Ingredient ing = Ingredient.func_193369_a(stack(in.substring(space + 1), 1));
            for (int i = 0; i < n; i++) cells.add(ing);
        }
        // Each recipe is a plain list of cells, so the pickaxes and other patterned recipes match
        // in any arrangement, unlike Minecraft, whose shaped recipes need their pattern.
        Recipe recipe = new Recipe(stack(output + ":0", count), cells);
        ForgeRegistries.RECIPES.register(recipe.setRegistryName("minecraft", name));
    }

    private static void smelt(String input, String output, float xp) {
        FurnaceRecipes.func_77602_a().func_151394_a(stack(input, 1), stack(output + ":0", 1), xp);
    }

    /** "item" is any meta (32767), "item:meta" that one. */
    private static ItemStack stack(String id, int count) {
        int colon = id.indexOf(':');
        String name = colon < 0 ? id : id.substring(0, colon);
        Item item = Item.func_111206_d("minecraft:" + name);
        if (item == null) throw new IllegalStateException("no vanilla item " + name + " for a recipe");
        return new ItemStack(item, count, colon < 0 ? 32767 : Integer.parseInt(id.substring(colon + 1)));
    }

    /** A recipe as the race reads it: its output and one ingredient a grid cell used. */
    private static final class Recipe extends IForgeRegistryEntry.Impl<IRecipe> implements IRecipe {
        private final ItemStack output;
        private final NonNullList<Ingredient> ingredients;

        Recipe(ItemStack output, NonNullList<Ingredient> ingredients) {
            this.output = output;
            this.ingredients = ingredients;
        }

        @Override
        public ItemStack func_77571_b() {
            return output;
        }

        @Override
        public NonNullList<Ingredient> func_192400_c() {
            return ingredients;
        }
    }
}
