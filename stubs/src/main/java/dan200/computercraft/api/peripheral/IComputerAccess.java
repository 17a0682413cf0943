// Stand-in for ComputerCraft's IComputerAccess: the calling computer, its id and its event queue.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    int getID();

    void queueEvent(String event, Object[] arguments);
}
