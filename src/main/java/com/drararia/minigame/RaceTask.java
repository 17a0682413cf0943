package com.drararia.minigame;

import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;

/** Сгенерированное задание гонки: цепочка шагов с потребностями. */
public class RaceTask {

    /** Ключ ресурса + пример стака (для иконки). */
    public static class Need {
        public String key = "";      // ключ предмета для проверки
        public String sample = "";   // пример стака (ItemCodec)
        public String name = "";
        public int count = 1;
        /** Непусто для ресурсов квестовых заданий — проверка через FTB Quests. */
        public String ftb = "";

        public ItemStack icon() {
            ItemStack s = ItemCodec.decode(sample);
            // An undecodable or empty sample gives the shared empty stack.
            return s.func_190926_b() ? ItemStack.field_190927_a : s;
        }
    }

    public static class Step {
        public String title = "";
        public List<Need> needs = new ArrayList<>();
    }

    public String title = "";
    /** Происхождение задания, по умолчанию "recipe". */
    public String source = "recipe";
    public int difficulty = 1;
    public List<Step> steps = new ArrayList<>();
    /** Оценки для превью до старта. */
    public Estimate estimate = new Estimate();

    public static class Estimate {
        /** Сырьё цепочки (ключ → кол-во). */
        public Map<String, Integer> raw = new LinkedHashMap<>();
        public int smelts;
        public int crafts;
        public int seconds;
        /** Оценка неполная. */
        public boolean partial;

        public String rawSummary(int max) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, Integer> e : raw.entrySet()) {
                if (i++ >= max) {
                    // Shows the first max entries and then the count of the rest: 5 entries with
                    // max 3 end with ", …ещё 2".
                    sb.append(", …ещё ").append(raw.size() - max);
                    break;
                }
                if (sb.length() > 0) sb.append(", ");
                sb.append(e.getValue()).append("× ").append(e.getKey());
            }
            // An empty raw map shows a dash instead of an empty line.
            return sb.length() == 0 ? "—" : sb.toString();
        }

        public int rawTotal() {
            int n = 0;
            for (int v : raw.values()) n += v;
            return n;
        }

        public String timeText() {
            // Shows at least one minute, even for a zero estimate.
            return "~" + Fmt.duration(Math.max(60, seconds) * 1000L);
        }

        /** Авто-лимит «на время»: ×1.5 от оценки, с шагом 5 мин, от 5 до maxMinutes. */
        public int autoMinutes(int maxMinutes) {
            // 400 seconds × 1.5 = 10 minutes; 420 seconds give 10.5, round up to 11, then to the
            // next multiple of 5, 15.
            int m = (int) Math.ceil(seconds * 1.5 / 60.0);
            m = (m + 4) / 5 * 5;
            // The maxMinutes limit wins over the floor of 5 if it is set below 5.
            return Math.max(5, Math.min(maxMinutes, m));
        }
    }

    public int totalItems() {
        int n = 0;
        for (Step s : steps)
            for (Need need : s.needs) n += need.count;
        return n;
    }
}
