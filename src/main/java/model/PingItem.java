package model;

/**
 * One pinged DNS server: its display name, its address and the ping result (the average in ms,
 * or a message when there was no answer).
 */
public class PingItem {
    private final String name;
    private final String address;
    private final String latency;

    public PingItem(String name, String address, String latency) {
        this.name = name;
        this.address = address;
        this.latency = latency;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getLatency() {
        return latency;
    }
}
