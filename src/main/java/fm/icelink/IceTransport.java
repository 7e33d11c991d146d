package fm.icelink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One UDP socket to one remote address. It sends a STUN Binding request (RFC 5389 header, no
 * attributes) about once a second and answers the peer's, which gives the state and the smoothed
 * round trip time. STUN datagrams are not raised; every other datagram is. There is no candidate
 * gathering: the caller gives the remote address.
 */
public class IceTransport {
    private static ILog _log = Log.getLogger("FM.IceLink.Ice.Transport");

    private static long __magicCookie = 0x2112A442L;

    // Answers older than this (ms) mark the transport disconnected.
    private static int __disconnectTimeout = 3000;

    private DatagramSocket __socket;
    private InetSocketAddress __remoteAddress;
    private List<IAction1<DataBuffer>> __onReceive = new CopyOnWriteArrayList<IAction1<DataBuffer>>();
    private Scheduler __scheduler = new Scheduler();
    private ScheduledItem __checkItem;
    private byte[] __requestId;
    private long __requestTime;
    private long __lastAnswerTime = -1;
    private int __smoothedRoundTripTime = -1;
    private IceTransportState __state = IceTransportState.New;

    /**
     * Binds the socket; port 0 takes any free port.
     */
    public IceTransport(String address, int port) throws IOException {
        __socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public int getLocalPort() {
        return __socket.getLocalPort();
    }

    public IceTransportState getState() {
        return __state;
    }

    /**
     * -1 until the first answer, then the smoothed request-to-answer time in ms.
     */
    public int getSmoothedRoundTripTime() {
        return __smoothedRoundTripTime;
    }

    public void addOnReceive(IAction1<DataBuffer> value) {
        __onReceive.add(value);
    }

    public void removeOnReceive(IAction1<DataBuffer> value) {
        __onReceive.remove(value);
    }

    public void start(String remoteAddress, int remotePort) {
        __remoteAddress = new InetSocketAddress(remoteAddress, remotePort);
        __state = IceTransportState.Connecting;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                receiveLoop();
            }
        }, "IceTransport");
        thread.setDaemon(true);
        thread.start();
        __checkItem = new ScheduledItem(new IActionDelegate1<ScheduledItem>() {
            public String getId() {
                return "fm.icelink.IceTransport.check";
            }

            public void invoke(ScheduledItem item) {
                check();
            }
        }, 0, 1000, ScheduledItem.getUnset(), ScheduledItem.getUnset());
        __scheduler.add(__checkItem);
        __scheduler.start();
    }

    public void stop() {
        __state = IceTransportState.Closed;
        __scheduler.stop();
        __socket.close();
    }

    public void send(DataBuffer dataBuffer) {
        try {
            __socket.send(new DatagramPacket(dataBuffer.getData(), dataBuffer.getIndex(), dataBuffer.getLength(), __remoteAddress));
        }
        catch (IOException ex) {
            _log.debug("Could not send datagram.", ex);
        }
    }

    private synchronized void check() {
        if (__lastAnswerTime != -1 && Scheduler.getCurrentTime() - __lastAnswerTime > __disconnectTimeout && __state == IceTransportState.Connected) {
            __state = IceTransportState.Disconnected;
        }
        __requestId = new byte[12];
        for (int index = 0; index < __requestId.length; index++) {
            __requestId[index] = (byte)LockedRandomizer.next(256);
        }
        __requestTime = Scheduler.getCurrentTime();
        send(stunMessage(0x0001, __requestId));
    }

    private static DataBuffer stunMessage(int type, byte[] transactionId) {
        DataBuffer message = DataBuffer.allocate(20);
        message.write16(0, type);
        message.write32(4, __magicCookie);
        message.writeBytes(8, transactionId);
        return message;
    }

    private void receiveLoop() {
        byte[] bytes = new byte[65536];
        while (!__socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            try {
                __socket.receive(packet);
            }
            catch (IOException ex) {
                return;
            }
            DataBuffer dataBuffer = DataBuffer.wrap(Arrays.copyOf(bytes, packet.getLength()));
            if (dataBuffer.getLength() >= 20 && (dataBuffer.read8(0) & 0xC0) == 0 && dataBuffer.read32(4) == __magicCookie) {
                processStun(dataBuffer);
            }
            else {
                for (IAction1<DataBuffer> action : __onReceive) {
                    action.invoke(dataBuffer);
                }
            }
        }
    }

    /**
     * Answers a Binding request; a Binding answer to the last request gives a round trip time.
     */
    private synchronized void processStun(DataBuffer message) {
        byte[] transactionId = message.subset(8, 12).toArray();
        if (message.read16(0) == 0x0001) {
            send(stunMessage(0x0101, transactionId));
        }
        else if (message.read16(0) == 0x0101 && Arrays.equals(transactionId, __requestId) && __state != IceTransportState.Closed) {
            __lastAnswerTime = Scheduler.getCurrentTime();
            int roundTripTime = (int)(__lastAnswerTime - __requestTime);
            // Smoothed as RFC 6298 smooths TCP's: each sample moves it an eighth of the way.
            __smoothedRoundTripTime = __smoothedRoundTripTime == -1 ? roundTripTime : (7 * __smoothedRoundTripTime + roundTripTime) / 8;
            __state = IceTransportState.Connected;
        }
    }
}
