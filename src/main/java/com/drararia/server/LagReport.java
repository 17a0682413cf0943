/*
 * Builds a text report of server load for display in chat, as §-colour-coded lines. Tick timing is
 * averaged from the server's per-tick samples and converted to TPS. `build` then walks every
 * loaded world twice. The first pass counts entities and tile entities and finds the chunks with
 * the most entities. The second pass tallies tile entities by class name. The output is a header
 * line, one line per world, totals, the densest chunks and the five most common tile classes.
 */
package com.drararia.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** Диагностика нагрузки сервера: TPS, загруженные чанки, сущности, тайлы. */
public final class LagReport
{

    private LagReport() {}

    /** Средняя продолжительность тика сервера в мс. */
    public static double meanTickMillis()
    {
        MinecraftServer server = ServerServices.server();
        if (server == null || server.field_71311_j == null || server.field_71311_j.length == 0)
        {
            return 0.0;
        }
        long sum = 0;
        int count = 0;
        for (int i = 0; i < server.field_71311_j.length; i++)
        {
            // Samples that are zero or negative are skipped, so unfilled slots do not drag the
            // average down.
            if (server.field_71311_j[i] > 0)
            {
                sum += server.field_71311_j[i];
                count++;
            }
        }
        // The samples are treated as nanoseconds: samples of 40,000,000 and 60,000,000 average to
        // 50,000,000, which gives 50.0 ms.
        return count == 0 ? 0.0 : (sum / (double) count) / 1_000_000.0;
    }

    public static double tps()
    {
        double mean = meanTickMillis();
        if (mean <= 0)
        {
            // With no usable samples the server is reported at the full 20 TPS.
            return 20.0;
        }
        // For example, 100 ms per tick gives 10 TPS, while 25 ms would give 40 and is capped at
        // 20.
        return Math.min(20.0, 1000.0 / mean);
    }

    public static List<String> build(int topChunks)
    {
        List<String> lines = new ArrayList<String>();
        double mean = meanTickMillis();
        lines.add(String.format(Locale.ROOT, "§6=== Нагрузка сервера === §fTPS %.1f §7(%.2f мс/тик)", tps(), mean));

        WorldServer[] worlds = DimensionManager.getWorlds();
        int totalEntities = 0;
        int totalTiles = 0;
        List<String> chunkLines = new ArrayList<String>();
        for (int w = 0; w < worlds.length; w++)
        {
            WorldServer world = worlds[w];
            if (world == null)
            {
                continue;
            }
            int entities = world.field_72996_f.size();
            int tiles = world.field_147482_g.size();
            int chunks = 0;
            try
            {
                // If the chunk count cannot be read, the world line shows 0 chunks rather than
                // aborting the report.
                chunks = world.func_72863_F().func_73152_e();
            }
            catch (Throwable ignored)
            {
            }
            totalEntities += entities;
            totalTiles += tiles;
            lines.add(String.format(Locale.ROOT,
                    "§eDIM %d §f%s§7: сущностей %d, тайлов %d, чанков %d",
                    world.field_73011_w.getDimension(), world.field_73011_w.func_186058_p().func_186065_b(),
                    entities, tiles, chunks));

            // Самые плотные чанки по сущностям.
            Map<Long, int[]> perChunk = new HashMap<Long, int[]>();
            for (int i = 0; i < world.field_72996_f.size(); i++)
            {
                Entity entity = world.field_72996_f.get(i);
                // Packs the chunk X into the high 32 bits and Z into the low 32 bits; masking Z
                // keeps a negative Z such as -1 from sign-extending over the X bits.
                long key = ((long) entity.field_70176_ah << 32) ^ (entity.field_70164_aj & 0xFFFFFFFFL);
                int[] counter = perChunk.get(Long.valueOf(key));
                if (counter == null)
                {
                    // Counter layout is {entity count, chunk X, chunk Z, dimension}, so the
                    // coordinates survive for printing after sorting.
                    counter = new int[] {0, entity.field_70176_ah, entity.field_70164_aj, world.field_73011_w.getDimension()};
                    perChunk.put(Long.valueOf(key), counter);
                }
                counter[0]++;
            }
            List<int[]> sorted = new ArrayList<int[]>(perChunk.values());
            Collections.sort(sorted, new Comparator<int[]>()
            {
                @Override
                public int compare(int[] a, int[] b)
                {
                    // Sorts in descending order of entity count.
                    return b[0] - a[0];
                }
            });
            // Takes at most `topChunks` chunks per world; because the list is sorted descending,
            // the first chunk under 20 entities ends the loop.
            for (int i = 0; i < sorted.size() && i < topChunks; i++)
            {
                int[] c = sorted.get(i);
                if (c[0] < 20)
                {
                    break;
                }
                // Block coordinates are the chunk coordinates times 16, e.g. chunk [3, -2] is
                // shown as blocks 48, -32.
                chunkLines.add(String.format(Locale.ROOT,
                        "  §c%d §7сущностей в чанке §f[%d, %d] §7(блоки %d, %d) DIM %d",
                        c[0], c[1], c[2], c[1] * 16, c[2] * 16, c[3]));
            }
        }
        lines.add("§7Всего: сущностей " + totalEntities + ", тайлов " + totalTiles);
        if (!chunkLines.isEmpty())
        {
            lines.add("§6Самые загруженные чанки:");
            // `chunkLines` holds every world's picks in world order and is not re-sorted, so this
            // cap keeps the first `topChunks` entries, not the global densest.
            for (int i = 0; i < chunkLines.size() && i < topChunks; i++)
            {
                lines.add(chunkLines.get(i));
            }
        }

        // Самые частые типы TileEntity.
        Map<String, Integer> tileTypes = new HashMap<String, Integer>();
        for (int w = 0; w < worlds.length; w++)
        {
            WorldServer world = worlds[w];
            if (world == null)
            {
                continue;
            }
            for (int i = 0; i < world.field_147482_g.size(); i++)
            {
                TileEntity te = world.field_147482_g.get(i);
                // Grouped by simple class name, so tile classes with the same simple name in
                // different packages are counted together.
                String name = te.getClass().getSimpleName();
                Integer prev = tileTypes.get(name);
                tileTypes.put(name, Integer.valueOf(prev == null ? 1 : prev.intValue() + 1));
            }
        }
        List<Map.Entry<String, Integer>> tileList = new ArrayList<Map.Entry<String, Integer>>(tileTypes.entrySet());
        Collections.sort(tileList, new Comparator<Map.Entry<String, Integer>>()
        {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
            {
                return b.getValue().intValue() - a.getValue().intValue();
            }
        });
        if (!tileList.isEmpty())
        {
            lines.add("§6Топ тайлов:");
            // Only the five most numerous tile classes are listed.
            for (int i = 0; i < tileList.size() && i < 5; i++)
            {
                lines.add("  §f" + tileList.get(i).getKey() + " §7x" + tileList.get(i).getValue());
            }
        }
        return lines;
    }
}
