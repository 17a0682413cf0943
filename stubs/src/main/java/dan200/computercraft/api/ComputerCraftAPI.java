// Stand-in for ComputerCraft's ComputerCraftAPI: only what the mod calls (a peripheral provider's registration).
package dan200.computercraft.api;

import dan200.computercraft.api.peripheral.IPeripheralProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComputerCraftAPI {
    /** The providers registered so far, in order; the stand-in's computers ask them for a block's peripheral. */
    public static final List<IPeripheralProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ComputerCraftAPI() {}

    public static void registerPeripheralProvider(IPeripheralProvider provider) {
        PROVIDERS.add(provider);
    }
}
