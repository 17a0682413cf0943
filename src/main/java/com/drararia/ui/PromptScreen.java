/*
 * Collects one text value on a compact screen with a labelled field, an optional icon and an
 * optional question line. The field's change callback keeps value up to date, and both Enter and
 * the «Готово» footer route through submit, which hands the player and value to done. The cancel
 * footer sets the finished flag the same way submit does, and callers read it through finished().
 */
package com.drararia.ui;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Ввод одного значения в текстовое поле. Enter или «Готово» передают значение
 * в Done; «Отмена» вызывает cancel, а без него закрывает экран.
 */
public class PromptScreen extends UiScreen {

    public interface Done {

        void accept(EntityPlayerMP player, String value);
    }

    private final String title;
    private final String question;
    private final String label;
    private final String placeholder;
    private final ItemStack icon;
    private final Done done;
    @Nullable
    private final Runnable cancel;
    private final int maxLength;

    /**
     * Starts as initial, or "" when initial is null, and is overwritten on every edit through the
     * field's change callback.
     */
    private String value;
    private boolean finished;

    public PromptScreen(EntityPlayerMP player, String title, String question, String label,
                        String initial, String placeholder, ItemStack icon, int maxLength,
                        Done done, @Nullable Runnable cancel) {
        super(player);
        this.title = title;
        this.question = question;
        this.label = label;
        this.value = initial == null ? "" : initial;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.icon = icon == null ? ItemStack.field_190927_a : icon;
        this.maxLength = maxLength;
        this.done = done;
        this.cancel = cancel;
    }

    /**
     * Короткий ввод без иконки и подсказки-заполнителя, до 256 символов.
     */
    public static void ask(EntityPlayerMP player, String title, String question,
                           String initial, Done done) {
        new PromptScreen(player, title, question, "Значение", initial, "",
                ItemStack.field_190927_a, 256, done, null).open();
    }

    @Override
    protected void build(Ui ui) {
        ui.title(title).compact();
        if (!icon.func_190926_b()) {
            ui.icon(icon);
        }
        if (!question.isEmpty()) {
            ui.text(question);
        }
        ui.field(label, "Enter — готово", value, v -> value = v)
                .placeholder(placeholder).max(maxLength).onEnter(this::submit);
        ui.footer("Отмена", 0, () -> {
            // finished is set before cancel runs, so cancel already sees finished() as true.
            finished = true;
            if (cancel != null) {
                cancel.run();
            } else {
                close();
            }
        });
        ui.footer("Готово", 2, this::submit);
    }

    /**
     * done runs before finished is set and before closing; the close is skipped when
     * UiManager.isCurrent(this) is false after done returns.
     */
    private void submit() {
        done.accept(player, value);
        finished = true;
        if (UiManager.isCurrent(this)) {
            close();
        }
    }

    public boolean finished() {
        return finished;
    }
}
