// Stand-in for Minecraft 1.12.2's ShaderManager: only what the mod calls.
package net.minecraft.client.shader;

import java.util.HashMap;
import java.util.Map;

public class ShaderManager {
    private final Map<String, ShaderUniform> uniforms = new HashMap<>();

    public ShaderUniform func_147991_a(String name) {
        // Creates unknown uniforms; Minecraft returns null.
        return uniforms.computeIfAbsent(name, ShaderUniform::new);
    }
}
