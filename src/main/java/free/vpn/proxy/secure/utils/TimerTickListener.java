package free.vpn.proxy.secure.utils;

/** Told on each tick of App's timer. */
public interface TimerTickListener {
    void onTimerTick();
}
