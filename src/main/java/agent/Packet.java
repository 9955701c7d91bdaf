/*
 * Builds a packet as a 44-byte header followed by the payload. The header holds two constants,
 * seq, packetType, the payload length, and the static clientId and serverId shared by all
 * packets, then 16 zero bytes.
 */
package agent;

import multime.MultiME;

public class Packet implements Sendable
{
    static {
        MultiME.classLoaded("agent.Packet");
    }

    /**
     * Shared by every packet; staticSuperCleaningRoutine resets both to 0.
     */
    static int clientId = 0;
    static int serverId = 0;
    public int packetType;
    /**
     * Empty by default, so toBytes then yields the 44-byte header alone.
     */
    public byte[] payload = new byte[0];
    int seq;

    public Packet() {}

    public Packet(int type)
    {
        packetType = type;
    }

    public byte[] toBytes()
    {
        // For example, a 21-byte payload gives 65 bytes.
        byte[] data = new byte[44 + payload.length];
        int pos = 0;

        ConfigLoader.writeInt(data, pos, 0xDEADBEEF);
        pos += 4;
        ConfigLoader.writeInt(data, pos, 0x00010009);
        pos += 4;
        ConfigLoader.writeInt(data, pos, seq);
        pos += 4;
        ConfigLoader.writeInt(data, pos, packetType);
        pos += 4;
        ConfigLoader.writeInt(data, pos, payload.length);
        pos += 4;
        ConfigLoader.writeInt(data, pos, clientId);
        pos += 4;
        ConfigLoader.writeInt(data, pos, serverId);
        // Skips 4 bytes for serverId plus 16 left at zero by the allocation, so the payload starts
        // at 44.
        pos += 20;
        System.arraycopy(payload, 0, data, pos, payload.length);

        return data;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.Packet");
    }

    public static void staticSuperCleaningRoutine() {
        clientId = 0;
        serverId = 0;
    }

}
