// Stand-in for Minecraft 1.12.2's ITextComponent: only what the mod calls.
package net.minecraft.util.text;

import java.util.List;

/**
 * Not Iterable, unlike Minecraft's ITextComponent.
 */
public interface ITextComponent {
    ITextComponent func_150255_a(Style style);

    Style func_150256_b();

    ITextComponent func_150258_a(String text);

    ITextComponent func_150257_a(ITextComponent sibling);

    /** This component's own text, without siblings. */
    String func_150261_e();

    /** The text of this component and all siblings, without formatting codes. */
    String func_150260_c();

    /** The text of this component and all siblings, with the section-sign codes of their styles. */
    String func_150254_d();

    List<ITextComponent> func_150253_a();

    ITextComponent func_150259_f();
}
