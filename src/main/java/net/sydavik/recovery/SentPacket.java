package net.sydavik.recovery;

import java.util.List;

import net.sydavik.frame.Frame;
import net.sydavik.packet.PacketNumberSpace;

/** What loss detection remembers of a sent packet (RFC 9002 §A.1.1). */
public record SentPacket(long packetNumber, PacketNumberSpace space, long timeSentMs, int size,
        List<Frame> frames, boolean ackEliciting, boolean inFlight) {
}
