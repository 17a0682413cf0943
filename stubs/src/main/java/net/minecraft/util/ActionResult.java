// Stand-in for Minecraft 1.12.2's ActionResult: a result type with a value.
package net.minecraft.util;

public class ActionResult<T> {
    private final EnumActionResult type;
    private final T result;

    public ActionResult(EnumActionResult type, T result) {
        this.type = type;
        this.result = result;
    }

    public EnumActionResult func_188397_a() {
        return type;
    }

    public T func_188398_b() {
        return result;
    }

    public static <T> ActionResult<T> newResult(EnumActionResult type, T result) {
        return new ActionResult<>(type, result);
    }
}
