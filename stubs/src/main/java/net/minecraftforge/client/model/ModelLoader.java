// Stand-in for Forge 1.12.2's ModelLoader: only what the mod calls.
package net.minecraftforge.client.model;

public class ModelLoader {
}
